package com.torlelin.image.agent.qtpaddin;

import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * A native button.
 */
@Component
public class MButton extends MObject {

	public MButton(Collection<Property> properties, Collection<Property> descriptionProperties, String xPath, ObjectID id, ObjectID.InitSource src) {
		super(properties, descriptionProperties, xPath, id, src);
	}
}

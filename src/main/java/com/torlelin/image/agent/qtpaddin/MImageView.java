package com.torlelin.image.agent.qtpaddin;

import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * A native image view.
 */
@Component
public class MImageView extends MObject {

	public MImageView(Collection<Property> properties, Collection<Property> descriptionProperties, String xPath, ObjectID id, ObjectID.InitSource src) {
		super(properties, descriptionProperties, xPath, id, src);
	}
}

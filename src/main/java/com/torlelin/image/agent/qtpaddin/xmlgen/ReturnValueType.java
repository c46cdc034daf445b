package com.torlelin.image.agent.qtpaddin.xmlgen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The return type of an operation in the add-in environment file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReturnValueType {

	@XmlElement(name = "Type")
	public Type type;
}

package com.torlelin.image.agent.qtpaddin.xmlgen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One argument of an operation in the add-in environment file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Argument {

	@XmlAttribute(name = "Name")
	public String name;

	@XmlAttribute(name = "IsMandatory")
	public boolean isMandatory;

	@XmlAttribute(name = "Direction")
	public String direction;

	@XmlAttribute(name = "DefaultValue")
	public String defaultValue;

	@XmlElement(name = "Type")
	public Type type;
}

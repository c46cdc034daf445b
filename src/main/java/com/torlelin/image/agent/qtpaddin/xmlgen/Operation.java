package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One operation (method) of a class in the add-in environment file, with its arguments and return
 * type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Operation {

	@XmlAttribute(name = "Name")
	public String name;

	@XmlElement(name = "Description")
	public String description;

	@XmlElement(name = "Argument")
	public List<Argument> argument;

	@XmlElement(name = "ReturnValueType")
	public ReturnValueType returnValueType;
}

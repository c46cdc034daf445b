package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The operations of a class in the add-in environment file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TypeInfo {

	@XmlElement(name = "Operation")
	public List<Operation> operation;
}

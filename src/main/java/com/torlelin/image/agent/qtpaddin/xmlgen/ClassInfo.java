package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One test object class of the add-in environment file: its name, base class, icon, description,
 * default operation, properties and operations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClassInfo {

	@XmlAttribute(name = "Name")
	public String name;

	@XmlAttribute(name = "BaseClassInfoName")
	public String baseClassInfoName;

	@XmlAttribute(name = "DefaultOperationName")
	public String defaultOperationName;

	@XmlElement(name = "Description")
	public String description;

	@XmlElement(name = "IconInfo")
	public IconInfo iconInfo;

	@XmlElement(name = "TypeInfo")
	public TypeInfo typeInfo;

	@XmlElement(name = "Properties")
	public Properties properties;

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Properties {

		@XmlElement(name = "Property")
		public List<Property> property;

		@XmlAccessorType(XmlAccessType.FIELD)
		public static class Property {

			@XmlAttribute(name = "Name")
			public String name;

			@XmlAttribute(name = "ForDescription")
			public Boolean forDescription;

			@XmlElement(name = "Description")
			public String description;

			@XmlElement(name = "Type")
			public Type type;
		}
	}
}

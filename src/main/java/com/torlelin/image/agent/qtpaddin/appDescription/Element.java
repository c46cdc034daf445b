package com.torlelin.image.agent.qtpaddin.appDescription;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One object of a test object description, as XML: its type, name and index, its description
 * properties, and the child object nested inside it. E.g.
 * {@code <Element type="MDevice" name="dev"><Property name="name" value="dev" RegExp="false"/><Element .../></Element>}
 */
@XmlRootElement(name = "Element")
@XmlAccessorType(XmlAccessType.FIELD)
public class Element {

	@XmlElement(name = "Property")
	protected List<Property> property;
	@XmlElement(name = "Element")
	protected Element element;
	@XmlAttribute(name = "type")
	protected String type;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "index")
	protected String index;

	/**
	 * The live list: properties are added to it directly.
	 */
	public List<Property> getProperty() {
		if (property == null) {
			property = new ArrayList<Property>();
		}
		return property;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element value) {
		this.element = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String value) {
		this.index = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Property {

		@XmlAttribute(name = "name")
		protected String name;
		@XmlAttribute(name = "value")
		protected String value;
		@XmlAttribute(name = "RegExp")
		protected Boolean regExp;

		public String getName() {
			return name;
		}

		public void setName(String value) {
			this.name = value;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * An absent attribute reads as false.
		 */
		public boolean getRegExp() {
			return regExp != null && regExp.booleanValue();
		}

		public void setRegExp(Boolean value) {
			this.regExp = value;
		}
	}
}

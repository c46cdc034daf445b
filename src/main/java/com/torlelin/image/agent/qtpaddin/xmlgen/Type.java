package com.torlelin.image.agent.qtpaddin.xmlgen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The type of a property, argument or return value in the add-in environment file that
 * EnvironmentBuilder writes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Type {

	@XmlAttribute(name = "VariantType")
	public VariantType variantType;

	public enum VariantType {
		Void, Boolean, Integer, Decimal, String, Variant, Function;

		/**
		 * Maps a Java simple type name (e.g. "int", "Integer", "String") or a type name of the web
		 * environment to its variant type; anything unknown is a Variant.
		 */
		public static VariantType getValueOf(String name) {
			if (name == null) {
				return Variant;
			}
			for (VariantType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			switch (name.toLowerCase()) {
			case "int":
			case "long":
			case "short":
			case "byte":
				return Integer;
			case "double":
			case "float":
			case "number":
				return Decimal;
			case "bool":
				return Boolean;
			case "char":
			case "character":
				return String;
			default:
				return Variant;
			}
		}
	}
}

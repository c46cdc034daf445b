package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type$VariantType;

import java.util.Map;

public class AbstractTestableObject$Property {
	protected static final long serialVersionUID = 7853139141305824128L;
	private boolean regex = false;
	public Class<? extends AbstractTestableObject> clazz = null;
	private final String name;
	private final Object value;
	public String webClazzName;

	/**
	 * "o_index" becomes "index". Other names are lowercased with spaces turned into underscores.
	 * getValue runs here so a value that does not convert throws at construction. The web-class
	 * constructor below skips this check.
	 */
	public AbstractTestableObject$Property(String name, Object value,
			Class<? extends AbstractTestableObject> clazz) {
		if (name.equals("o_index")) {
			this.name = "index";
		} else {
			this.name = name.replace(" ", "_").toLowerCase();
		}
		this.value = value;
		this.clazz = clazz;
		this.getValue();
	}

	public AbstractTestableObject$Property(String name, Object value,
			String webClazzName) {
		this.webClazzName = webClazzName;
		this.value = value;
		if (name.equals("o_index")) {
			this.name = "index";
		} else {
			this.name = name.replace(" ", "_").toLowerCase();
		}
	}

	/**
	 * Locator-style names are never treated as regular expressions, whatever setRegex set.
	 */
	public boolean isRegex() {
		switch (this.name) {
		case "o_index":
		case "css":
		case "html_id":
		case "html_tag":
		case "xpath":
		case "index":
			return false;
		case "href":
			return false;
		}
		return this.regex;
	}

	public void setRegex(boolean value) {
		this.regex = value;
	}

	public DeviceType getDeviceType() {
		if (this.name.startsWith("android_")) {
			return DeviceType.ANDROID;
		}
		if (this.name.startsWith("wp_")) {
			return DeviceType.WP8;
		}
		if (this.name.startsWith("ios_")) {
			return DeviceType.IOS_APP;
		}
		if (this.name.startsWith("bb_")) {
			return DeviceType.BB;
		}
		return DeviceType.UNKNOWN;
	}

	@SuppressWarnings("unchecked")
	public Type$VariantType getType() {
		String fixedName = getName().toLowerCase();
		Map<String, AbstractTestableObject$PropertyMeta> propsMeta = null;
		if (this.clazz == null) {
			try {
				propsMeta = AbstractTestableObject.getPropsMeta(this.webClazzName);
			} catch (Exception e) {
				AbstractTestableObject.log.error("No PropertyMeta found for web class " + this.webClazzName, e);
			}
		} else {
			propsMeta = AbstractTestableObject.getPropsMeta(this.clazz);
		}
		AbstractTestableObject$PropertyMeta propMeta = propsMeta == null ? null : propsMeta.get(fixedName);

		Type$VariantType retVal = propMeta != null ? ((AbstractTestableObject$PropertyMeta) propMeta).type : null;
		if (retVal == null) {
			switch (fixedName) {
			case "predicate":
				return Type$VariantType.Function;

			case "on_screen":
			case "visible":
			case "disabled":
			case "enabled":
			case "checked":
			case "has_dimension":
			case "in_viewport":
				return Type$VariantType.Boolean;

			case "index":
			case "o_index":
			case "abs_x":
			case "abs_y":
			case "width":
			case "height":
			case "dev_x":
			case "dev_y":
			case "dev_width":
			case "dev_height":
				return Type$VariantType.Integer;
			}
		} else {
			return retVal;
		}
		return Type$VariantType.String;
	}

	public String getName() {
		// Strips one platform prefix, e.g. "ios_label" becomes "label".
		String retVal = this.name.toLowerCase().replace(" ", "_");
		if (retVal.startsWith("android_"))
			retVal = retVal.substring(8);
		else if (retVal.startsWith("wp_"))
			retVal = retVal.substring(3);
		else if (retVal.startsWith("ios_"))
			retVal = retVal.substring(4);
		else if (retVal.startsWith("bb_")) {
			retVal = retVal.substring(3);
		}
		return retVal;
	}

	public String toString() {
		return "[" + this.name + ", " + this.value + "]";
	}

	public Object getValue() {
		if (this.value == null)
			return null;
		// For Boolean, "0", 0, false and "false" in any case give false, and anything else gives
		// true, e.g. "no". For Integer the value goes through Double and is truncated, so "3.7"
		// gives 3 and non-numeric text throws.
		switch (getType()) {
		case Boolean:
			if ((this.value.equals("0")) || (this.value.equals(Integer.valueOf("0"))) || (this.value.equals(false))
					|| ("false".equalsIgnoreCase(this.value.toString()))) {
				return false;
			}
			return true;
		case Integer:
			return Integer.valueOf(((Double) Double.valueOf(this.value.toString())).intValue());

		case Decimal:
			return Double.valueOf(this.value.toString());

		case String:
		case Function:
			return this.value.toString();
		}
		return this.value;
	}
}

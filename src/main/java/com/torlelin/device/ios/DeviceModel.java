/*
 * Maps device identifiers such as "iPad4,4", display labels and extra alias spellings to model
 * constants, each carrying the display name that toString returns. Static tables are filled once
 * at class load: identifiers map one to one, labels are derived from those entries, and aliases
 * cover other spellings. parse tries these tables in a fixed order and returns a model for any
 * non-null name.
 */
package com.torlelin.device.ios;

import java.util.HashMap;
import java.util.Map;

public enum DeviceModel {
	iPhone1_1("iPhone 1"), iPhone1_2("iPhone 3G"), iPhone2_1("iPhone 3GS"),
	iPhone3_1("iPhone 4"), iPhone3_2("iPhone 4"), iPhone3_3("iPhone 4"),
	iPhone4_1("iPhone 4S"),
	iPhone5_1("iPhone 5"), iPhone5_2("iPhone 5"),
	iPhone5_3("iPhone 5c"), iPhone5_4("iPhone 5c"),
	iPhone6_1("iPhone 5s"), iPhone6_2("iPhone 5s"), iPhone7_1("iPhone 6+"),
	iPhone7_2("iPhone 6"),
	iPod1_1("iPod 1"), iPod2_1("iPod 2"), iPod3_1("iPod 3"),
	iPod4_1("iPod 4"), iPod5_1("iPod 5"),
	iPad1_1("iPad"), iPad2_1("iPad 2"), iPad2_2("iPad 2"),
	iPad2_3("iPad 2"), iPad2_4("iPad 2"), iPad2_5("iPad Mini"), iPad2_6("iPad Mini"), iPad2_7("iPad Mini"),
	iPad3_1("iPad 3"), iPad3_2("iPad 3"), iPad3_3("iPad 3"), iPad3_4("iPad 4"), iPad3_5("iPad 4"), iPad3_6("iPad 4"),
	iPad4_1("iPad Air"), iPad4_2("iPad Air"), iPad4_3("iPad Air"),
	iPad4_4("iPad mini 2"), iPad4_5("iPad mini 2"), iPad4_6("iPad mini 2"),
	iPad4_7("iPad mini 3"), iPad4_8("iPad mini 3"), iPad4_9("iPad mini 3"),
	iPad5_3("iPad Air 2"), iPad5_4("iPad Air 2");

	/**
	 * Several constants share one name, e.g. iPhone3_1, iPhone3_2 and iPhone3_3 all show "iPhone
	 * 4".
	 */
	private final String displayName;
	private static Map<String, DeviceModel> modelsByIdentifier = new HashMap<>();
	/**
	 * Built from modelsByIdentifier, so a label shared by several constants maps back to only one
	 * of them.
	 */
	private static Map<String, DeviceModel> modelsByLabel = new HashMap<>();
	/**
	 * Keys match exactly, so case and spacing matter; that is why both "iPad3" and "iPad 3" are
	 * listed.
	 */
	private static Map<String, DeviceModel> aliases = new HashMap<>();

	static {
		aliases.put("iPhone/iPod (3/4/5/6)", iPhone5_1);
		aliases.put("iphone", iPhone5_1);
		aliases.put("iPad", iPad4_1);
		aliases.put("iPad2", iPad2_1);
		aliases.put("iPad 3", iPad3_1);
		aliases.put("iPad3", iPad3_1);
		aliases.put("iPad (3/4/Air)", iPad3_1);
		aliases.put("iPad Mini", iPad2_5);
		aliases.put("iPadMini", iPad2_5);
		aliases.put("iPhone/iPod (3/4/5)", iPhone5_1);
		aliases.put("iPad (3/4/Air)", iPad3_1);
	}

	static {
		modelsByIdentifier.put("iPhone1,1", iPhone1_1);
		modelsByIdentifier.put("iPhone1,2", iPhone1_2);
		modelsByIdentifier.put("iPhone2,1", iPhone2_1);
		modelsByIdentifier.put("iPhone3,1", iPhone3_1);
		modelsByIdentifier.put("iPhone3,2", iPhone3_2);
		modelsByIdentifier.put("iPhone3,3", iPhone3_3);
		modelsByIdentifier.put("iPhone4,1", iPhone4_1);
		modelsByIdentifier.put("iPhone5,1", iPhone5_1);
		modelsByIdentifier.put("iPhone5,2", iPhone5_2);
		modelsByIdentifier.put("iPhone5,3", iPhone5_3);
		modelsByIdentifier.put("iPhone5,4", iPhone5_4);
		modelsByIdentifier.put("iPhone6,1", iPhone6_1);
		modelsByIdentifier.put("iPhone6,2", iPhone6_2);
		modelsByIdentifier.put("iPhone7,1", iPhone7_1);
		modelsByIdentifier.put("iPhone7,2", iPhone7_2);
		modelsByIdentifier.put("iPod1,1", iPod1_1);
		modelsByIdentifier.put("iPod2,1", iPod2_1);
		modelsByIdentifier.put("iPod3,1", iPod3_1);
		modelsByIdentifier.put("iPod4,1", iPod4_1);
		modelsByIdentifier.put("iPod5,1", iPod5_1);
		modelsByIdentifier.put("iPad1,1", iPad1_1);
		modelsByIdentifier.put("iPad2,1", iPad2_1);
		modelsByIdentifier.put("iPad2,2", iPad2_2);
		modelsByIdentifier.put("iPad2,3", iPad2_3);
		modelsByIdentifier.put("iPad2,4", iPad2_4);
		modelsByIdentifier.put("iPad2,5", iPad2_5);
		modelsByIdentifier.put("iPad2,6", iPad2_6);
		modelsByIdentifier.put("iPad2,7", iPad2_7);
		modelsByIdentifier.put("iPad3,1", iPad3_1);
		modelsByIdentifier.put("iPad3,2", iPad3_2);
		modelsByIdentifier.put("iPad3,3", iPad3_3);
		modelsByIdentifier.put("iPad3,4", iPad3_4);
		modelsByIdentifier.put("iPad3,5", iPad3_5);
		modelsByIdentifier.put("iPad3,6", iPad3_6);
		modelsByIdentifier.put("iPad4,1", iPad4_1);
		modelsByIdentifier.put("iPad4,2", iPad4_2);
		modelsByIdentifier.put("iPad4,3", iPad4_3);
		modelsByIdentifier.put("iPad4,4", iPad4_4);
		modelsByIdentifier.put("iPad4,5", iPad4_5);
		modelsByIdentifier.put("iPad4,6", iPad4_6);
		modelsByIdentifier.put("iPad4,7", iPad4_7);
		modelsByIdentifier.put("iPad4,8", iPad4_8);
		modelsByIdentifier.put("iPad4,9", iPad4_9);
		modelsByIdentifier.put("iPad5,3", iPad5_3);
		modelsByIdentifier.put("iPad5,4", iPad5_4);

		// Every constant has an identifier entry, so every display name gets a label; for a shared
		// label, which constant is kept follows the map's iteration order.
		for (DeviceModel model : modelsByIdentifier.values()) {
			modelsByLabel.put(model.displayName, model);
		}
	}

	private DeviceModel(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns the display name, not the enum name, e.g. "iPhone 6+" for iPhone7_1.
	 */
	public static String labelOf(DeviceModel model) {
		return model.toString();
	}

	/**
	 * Lookup order: identifier ("iPhone6,1"), display label ("iPhone 5s"), alias ("iphone"), then
	 * enum constant name ("iPad4_4"); a name matching none, such as "foo", yields iPad2_7, and
	 * only null returns null.
	 */
	public static DeviceModel parse(String name) {
		if (name == null) {
			return null;
		}

		DeviceModel model = modelsByIdentifier.get(name);
		if (model == null) {
			model = modelsByLabel.get(name);
		}
		if (model == null) {
			model = aliases.get(name);
		}
		if (model == null) {
			try {
				model = valueOf(name);
			} catch (IllegalArgumentException e) {
				// not a known model type
			}
		}
		if (model == null) {
			// unknown names fall back to a default model
			model = iPad2_7;
		}
		return model;
	}

	@Override
	public final String toString() {
		return displayName;
	}

	/**
	 * Case-insensitive prefix test on the display name, so "iPad mini 2" and "iPad Air" count
	 * while iPod models do not.
	 */
	public final boolean isIpad() {
		return displayName != null && displayName.toLowerCase().startsWith("ipad");
	}
}

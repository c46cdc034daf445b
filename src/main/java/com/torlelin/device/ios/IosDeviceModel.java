/*
 * Maps iOS hardware identifiers, display names and legacy labels to enum constants, and answers
 * device-class questions about a constant. Three static tables are filled once at class load and
 * consulted in turn by convert. Most predicates compare constant identity, so a new model must be
 * added to them by hand. isPad and isPlusModel read the display name instead and pick up new
 * constants without changes.
 */
package com.torlelin.device.ios;

import java.util.HashMap;
import java.util.Map;

/**
 * Constant names mirror hardware identifiers with the comma written as an underscore; UNKNOWN
 * stands for a value that no table holds. toString returns the display name, and several
 * constants share one.
 */
public enum IosDeviceModel {
    iPhone1_1 ("iPhone 1"),
    iPhone1_2 ("iPhone 3G"),
    iPhone2_1 ("iPhone 3GS"),
    iPhone3_1 ("iPhone 4"),
    iPhone3_2 ("iPhone 4"),
    iPhone3_3 ("iPhone 4"),
    iPhone4_1 ("iPhone 4S"),
    iPhone5_1 ("iPhone 5"),
    iPhone5_2 ("iPhone 5"),
    iPhone5_3 ("iPhone 5c"),
    iPhone5_4 ("iPhone 5c"),
    iPhone6_1 ("iPhone 5s"),
    iPhone6_2 ("iPhone 5s"),
    iPhone7_1 ("iPhone 6+"),
    iPhone7_2 ("iPhone 6"),
    iPhone8_1 ("iPhone 6s"),
    iPhone8_2 ("iPhone 6s+"),
    iPhone8_4 ("iPhone SE"),
    iPhone9_1 ("iPhone 7"),
    iPhone9_2 ("iPhone 7+"),
    iPhone9_3 ("iPhone 7"),
    iPhone9_4 ("iPhone 7+"),
	iPhone10_1 ("iPhone 8"),
	iPhone10_4 ("iPhone 8"),
	iPhone10_2 ("iPhone 8+"),
	iPhone10_5 ("iPhone 8+"),
	iPhone10_3 ("iPhone X"),
	iPhone10_6 ("iPhone X"),
    iPod1_1   ("iPod 1"),
    iPod2_1   ("iPod 2"),
    iPod3_1   ("iPod 3"),
    iPod4_1   ("iPod 4"),
    iPod5_1   ("iPod 5"),
    iPod7_1   ("iPod 6"),
    iPad1_1   ("iPad"),
    iPad2_1   ("iPad 2"),
    iPad2_2   ("iPad 2"),
    iPad2_3   ("iPad 2"),
    iPad2_4   ("iPad 2"),
    iPad2_5   ("iPad Mini"),
    iPad2_6   ("iPad Mini"),
    iPad2_7   ("iPad Mini"),
    iPad3_1   ("iPad 3"),
    iPad3_2   ("iPad 3"),
    iPad3_3   ("iPad 3"),
    iPad3_4   ("iPad 4"),
    iPad3_5   ("iPad 4"),
    iPad3_6   ("iPad 4"),
    iPad4_1   ("iPad Air"),
    iPad4_2   ("iPad Air"),
    iPad4_3   ("iPad Air"),
    iPad4_4   ("iPad mini 2"),
    iPad4_5   ("iPad mini 2"),
    iPad4_6   ("iPad mini 2"),
    iPad4_7   ("iPad mini 3"),
    iPad4_8   ("iPad mini 3"),
    iPad4_9   ("iPad mini 3"),
    iPad5_1   ("iPad mini 4"),
    iPad5_2   ("iPad mini 4"),
    iPad5_3   ("iPad Air 2"),
    iPad5_4   ("iPad Air 2"),
    iPad6_7   ("iPad Pro"),
    iPad6_8   ("iPad Pro"),
    iPad6_3   ("iPad Pro (9.7-inch)"),
    iPad6_4   ("iPad Pro (9.7-inch)"),
	iPad6_11   ("iPad (5th generation)"),
	iPad6_12   ("iPad (5th generation)"),
	iPad7_1   ("iPad Pro (12.9-inch)"),
	iPad7_2   ("iPad Pro (12.9-inch)"),
	iPad7_3   ("iPad Pro (10.5-inch)"),
	iPad7_4   ("iPad Pro (10.5-inch)"),
	UNKNOWN   ("Unknown");

    private final String modelName;
    /**
     * Compared against the lower-cased display name, so it must stay lower case.
     */
    public final static String IPAD_PREFFIX = "ipad";
    public final static String PLUS_SUFFIX = "+";
    
    /**
     * Maps each hardware identifier to its constant. Each constant except UNKNOWN has exactly one
     * key here, spelled with a comma, e.g. "iPad6,11" for iPad6_11.
     */
    private static Map<String, IosDeviceModel> convert  = new HashMap<String, IosDeviceModel>();
    /**
     * Maps each display name to a constant and is derived from convert. A shared name keeps
     * whichever constant HashMap iteration puts last, so "iPhone 4" maps to one of iPhone3_1,
     * iPhone3_2 or iPhone3_3 with no fixed choice. UNKNOWN is absent.
     */
    private static Map<String, IosDeviceModel> invert   = new HashMap<String, IosDeviceModel>();
    /**
     * Older free-form labels, consulted only after the first two maps miss.
     */
    private static Map<String, IosDeviceModel> backwardCompatibility   = new HashMap<String, IosDeviceModel>();

    static {
        // Enum constants are fully built before this block runs, so every referenced constant
        // already carries its display name.
        backwardCompatibility.put("iPhone/iPod (3/4/5/6)", IosDeviceModel.iPhone5_1);
        backwardCompatibility.put("iphone", IosDeviceModel.iPhone5_1);
        backwardCompatibility.put("iPad", IosDeviceModel.iPad4_1);
        backwardCompatibility.put("iPad2", IosDeviceModel.iPad2_1);
        backwardCompatibility.put("iPad 3", IosDeviceModel.iPad3_1);
        backwardCompatibility.put("iPad3", IosDeviceModel.iPad3_1);
        backwardCompatibility.put("iPad (3/4/Air)", IosDeviceModel.iPad3_1);
        backwardCompatibility.put("iPad Mini", IosDeviceModel.iPad2_5);
        backwardCompatibility.put("iPadMini", IosDeviceModel.iPad2_5);
        backwardCompatibility.put("iPhone/iPod (3/4/5)", IosDeviceModel.iPhone5_1);
        convert.put("iPhone1,1", IosDeviceModel.iPhone1_1);
        convert.put("iPhone1,2", IosDeviceModel.iPhone1_2);
        convert.put("iPhone2,1", IosDeviceModel.iPhone2_1);
        convert.put("iPhone3,1", IosDeviceModel.iPhone3_1);
        convert.put("iPhone3,2", IosDeviceModel.iPhone3_2);
        convert.put("iPhone3,3", IosDeviceModel.iPhone3_3);
        convert.put("iPhone4,1", IosDeviceModel.iPhone4_1);
        convert.put("iPhone5,1", IosDeviceModel.iPhone5_1);
        convert.put("iPhone5,2", IosDeviceModel.iPhone5_2);
        convert.put("iPhone5,3", IosDeviceModel.iPhone5_3);
        convert.put("iPhone5,4", IosDeviceModel.iPhone5_4);
        convert.put("iPhone6,1", IosDeviceModel.iPhone6_1);
        convert.put("iPhone6,2", IosDeviceModel.iPhone6_2);
        convert.put("iPhone7,1", IosDeviceModel.iPhone7_1);
        convert.put("iPhone7,2", IosDeviceModel.iPhone7_2);
        convert.put("iPhone8,1", IosDeviceModel.iPhone8_1);
        convert.put("iPhone8,2", IosDeviceModel.iPhone8_2);
        convert.put("iPhone8,4", IosDeviceModel.iPhone8_4);
        convert.put("iPhone9,1", IosDeviceModel.iPhone9_1);
        convert.put("iPhone9,2", IosDeviceModel.iPhone9_2);
        convert.put("iPhone9,3", IosDeviceModel.iPhone9_3);
        convert.put("iPhone9,4", IosDeviceModel.iPhone9_4);
		convert.put("iPhone10,1", IosDeviceModel.iPhone10_1);
		convert.put("iPhone10,4", IosDeviceModel.iPhone10_4);
		convert.put("iPhone10,2", IosDeviceModel.iPhone10_2);
		convert.put("iPhone10,5", IosDeviceModel.iPhone10_5);
		convert.put("iPhone10,3", IosDeviceModel.iPhone10_3);
		convert.put("iPhone10,6", IosDeviceModel.iPhone10_6);
        convert.put("iPod1,1", IosDeviceModel.iPod1_1);
        convert.put("iPod2,1", IosDeviceModel.iPod2_1);
        convert.put("iPod3,1", IosDeviceModel.iPod3_1);
        convert.put("iPod4,1", IosDeviceModel.iPod4_1);
        convert.put("iPod5,1", IosDeviceModel.iPod5_1);
        convert.put("iPod7,1", IosDeviceModel.iPod7_1);

        convert.put("iPad1,1", IosDeviceModel.iPad1_1);
        convert.put("iPad2,1", IosDeviceModel.iPad2_1);
        convert.put("iPad2,2", IosDeviceModel.iPad2_2);
        convert.put("iPad2,3", IosDeviceModel.iPad2_3);
        convert.put("iPad2,4", IosDeviceModel.iPad2_4);
        convert.put("iPad2,5", IosDeviceModel.iPad2_5);
        convert.put("iPad2,6", IosDeviceModel.iPad2_6);
        convert.put("iPad2,7", IosDeviceModel.iPad2_7);
        convert.put("iPad3,1", IosDeviceModel.iPad3_1);
        convert.put("iPad3,2", IosDeviceModel.iPad3_2);
        convert.put("iPad3,3", IosDeviceModel.iPad3_3);
        convert.put("iPad3,4", IosDeviceModel.iPad3_4);
        convert.put("iPad3,5", IosDeviceModel.iPad3_5);
        convert.put("iPad3,6", IosDeviceModel.iPad3_6);
        convert.put("iPad4,1", IosDeviceModel.iPad4_1);
        convert.put("iPad4,2", IosDeviceModel.iPad4_2);
        convert.put("iPad4,3", IosDeviceModel.iPad4_3);
        convert.put("iPad4,4", IosDeviceModel.iPad4_4);
        convert.put("iPad4,5", IosDeviceModel.iPad4_5);
        convert.put("iPad4,6", IosDeviceModel.iPad4_6);
        convert.put("iPad4,7", IosDeviceModel.iPad4_7);
        convert.put("iPad4,8", IosDeviceModel.iPad4_8);
        convert.put("iPad4,9", IosDeviceModel.iPad4_9);
        convert.put("iPad5,1", IosDeviceModel.iPad5_1);
        convert.put("iPad5,2", IosDeviceModel.iPad5_2);
        convert.put("iPad5,3", IosDeviceModel.iPad5_3);
        convert.put("iPad5,4", IosDeviceModel.iPad5_4);
        convert.put("iPad6,7", IosDeviceModel.iPad6_7);
        convert.put("iPad6,8", IosDeviceModel.iPad6_8);
        convert.put("iPad6,3", IosDeviceModel.iPad6_3);
        convert.put("iPad6,4", IosDeviceModel.iPad6_4);
		convert.put("iPad6,11", IosDeviceModel.iPad6_11);
		convert.put("iPad6,12", IosDeviceModel.iPad6_12);
		convert.put("iPad7,1", IosDeviceModel.iPad7_1);
		convert.put("iPad7,2", IosDeviceModel.iPad7_2);
		convert.put("iPad7,3", IosDeviceModel.iPad7_3);
		convert.put("iPad7,4", IosDeviceModel.iPad7_4);
        // Runs after convert is complete, so anything added to convert later would not appear in
        // invert.
        for (IosDeviceModel iosType : convert.values()) {
        	invert.put(iosType.modelName, iosType);
        }

        
    }

    /**
     * Stores the display name that toString returns.
     */
    IosDeviceModel (String modelName) {
        this.modelName = modelName;
    }

    /**
     * Returns the display name, not the constant name; a null argument throws
     * NullPointerException.
     */
    public static String getIosType (IosDeviceModel iPhone) {
        return iPhone.toString();
    }

    /**
     * Lookup order is hardware id, display name, legacy name, then constant name. Any unmatched
     * non-null value yields UNKNOWN, so only null input returns null.
     */
    public static IosDeviceModel convert(String value) {
        if (value == null) {
        	return null;
        }
        // Exact, case-sensitive match: "iPhone9,3" gives iPhone9_3, but "iphone9,3" misses.
        IosDeviceModel ret = convert.get(value);
        if (ret == null) {
        	// Display names are checked before legacy labels, so "iPad" resolves to iPad1_1 rather
        	// than its legacy mapping to iPad4_1.
        	ret = invert.get(value);
        }
        if (ret == null) {
        	// For example, "iphone" and "iPhone/iPod (3/4/5)" both give iPhone5_1.
        	ret = backwardCompatibility.get(value);
        }
        if (ret == null) {
        	try {
        		// valueOf needs the exact constant name, such as "iPad7_3". Its exception only
        		// means there is no match, so the lookup falls through.
        		ret = IosDeviceModel.valueOf(value);
        	} catch (IllegalArgumentException ex) {
        	}
        }
        if (ret == null) {
        	// For example, "Unknown" misses every map, and valueOf fails because the constant is
        	// named UNKNOWN, so this fallback supplies it.
        	ret = IosDeviceModel.UNKNOWN;
        }
        return ret;
    }

    @Override
    public String toString () {
        // Returns the display name, so toString and name() differ. Only name() round-trips through
        // valueOf, though convert accepts both.
        return modelName;
    }

    /**
     * Covers identifiers 7,1, 7,2, 8,1 and 8,2, i.e. the iPhone 6, 6+, 6s and 6s+ constants;
     * iPhone SE (8,4) is excluded.
     */
    private boolean isIPhone6() {
        return this == IosDeviceModel.iPhone7_1 || this == IosDeviceModel.iPhone7_2 ||
                this == IosDeviceModel.iPhone8_1 || this == IosDeviceModel.iPhone8_2;
    }
    /**
     * Covers all four iPhone9 identifiers, i.e. the iPhone 7 and 7+ constants.
     */
    private boolean isIPhone7() {
    	return this == IosDeviceModel.iPhone9_1 || this == IosDeviceModel.iPhone9_2 ||
    	this == IosDeviceModel.iPhone9_3 || this == IosDeviceModel.iPhone9_4;
    }
    
    
    /**
     * True for exactly 14 constants: six iPad Pro, four iPhone 6 family and four iPhone 7
     * constants. iPhone 8 and X constants return false.
     */
    public boolean needsNativeScaleRateAdaptation() {
    	return isIpadPro() || isIPhone6() || isIPhone7();
    }
    /**
     * Only the two identifiers 8,1 and 8,2 return true; iPhone8_4 does not.
     */
    public boolean supportForceTouch() {
        return this == IosDeviceModel.iPhone8_1 || this == IosDeviceModel.iPhone8_2;
    }
    /**
     * Uses an identity list, not the display name, so iPad6_3 and iPad6_4 are excluded even though
     * their names contain "iPad Pro".
     */
    private boolean isIpadPro() {
        return this == IosDeviceModel.iPad6_7 || this == IosDeviceModel.iPad6_8 || this == IosDeviceModel.iPad7_1
        || this == IosDeviceModel.iPad7_2 || this == IosDeviceModel.iPad7_3 || this == IosDeviceModel.iPad7_4;
    }
    
    /**
     * For example, "iPad mini 2" lower-cases to "ipad mini 2" and matches, while iPod names and
     * "Unknown" do not.
     */
    public boolean isPad() {
        return modelName != null && modelName.toLowerCase().startsWith(IPAD_PREFFIX);
    }
    
    /**
     * True for names ending in "+", e.g. "iPhone 7+" and "iPhone 6s+"; "iPhone 8" gives false.
     */
    public boolean isPlusModel() {
        return modelName != null && modelName.endsWith(PLUS_SUFFIX);
    }
    
    /**
     * Halves the offset only for iPhone7_2 and iPhone8_1 (the iPhone 6 and 6s constants), using
     * integer division, so 3 gives 1 and 4 gives 2. All other constants, including the plus
     * models, get the value unchanged.
     */
    public int getDeviceScreenOffset(int nativeWidthScale) {
        if (this == IosDeviceModel.iPhone7_2 ||
                this == IosDeviceModel.iPhone8_1) {
            return nativeWidthScale / 2;
        }
        
        return nativeWidthScale;
    }
}

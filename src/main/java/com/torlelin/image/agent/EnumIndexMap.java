/*
 * Maps each ModeType constant to its 1-based position; the table is sized from copyValues, and
 * each entry is stored at constant minus one, so values 1 to 3 fill slots 0 to 2 with 1 to 3.
 */
package com.torlelin.image.agent;

public final class EnumIndexMap
{
    public static final int[] ordinalMap;

    static {
        ordinalMap = new int[ModeType.copyValues().length];
        try {
            EnumIndexMap.ordinalMap[ModeType.MODE_FIRST - 1] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            EnumIndexMap.ordinalMap[ModeType.MODE_SECOND - 1] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {}
        try {
            EnumIndexMap.ordinalMap[ModeType.MODE_THIRD - 1] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError3) {}
    }
}

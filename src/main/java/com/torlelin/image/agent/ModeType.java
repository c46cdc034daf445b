/*
 * Defines three int mode constants, 1 to 3, and hands out their list.
 */
package com.torlelin.image.agent;

public final class ModeType
{
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    public static final int MODE_THIRD = 3;
    private static final int[] values;

    static {
        values = new int[] { 1, 2, 3 };
    }

    public static int[] copyValues() {
        // A copy is returned, so callers cannot change the shared array.
        return (int[])ModeType.values.clone();
    }
}

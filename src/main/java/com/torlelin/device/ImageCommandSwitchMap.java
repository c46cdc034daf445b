/*
 * Holds a table indexed by ElementOperation ordinal that gives six operations the case numbers 1
 * to 6 for switch statements; every other ordinal stays 0.
 */
package com.torlelin.device;

import com.torlelin.image.ElementOperation;

class ImageCommandSwitchMap {
    /**
     * The array is sized from ElementOperation.values(), so there is one slot per constant and no
     * lookup goes out of range.
     */
    static final int[] $SwitchMap$com$experitest$image$ElementCommand = new int[ElementOperation.values().length];

    static {
        // Each assignment has its own catch, so if a constant is missing at run time only that
        // entry stays 0 and class initialisation still succeeds.
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.SEND_TEXT.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.SWIPE_TEXT.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.GET_PROPERTY.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError3) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.TABLE_GET_ROWS.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError4) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.TABLE_SCROLL_TO_ROW.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError5) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.SET_PROPERTY.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError6) {}
    }
}

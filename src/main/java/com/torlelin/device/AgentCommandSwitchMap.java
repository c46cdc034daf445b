/*
 * Holds two lookup tables, each indexed by enum ordinal, that turn ElementOperation and SourceType
 * constants into small case numbers for switch statements elsewhere in the package. Both arrays
 * are filled once, in the static initializer, when the class is first initialized.
 */
package com.torlelin.device;

import com.torlelin.appsetup.SourceType;
import com.torlelin.image.ElementOperation;

/**
 * Maps ElementCommand and ApplicationSource ordinals to case numbers. Constants not listed stay 0
 * in their table.
 */
class AgentCommandSwitchMap {
    /**
     * This table is sized and filled inside the static block, after the element table is complete,
     * so SourceType.values() is read only at that point.
     */
    static final int[] $SwitchMap$com$experitest$common$ApplicationSource;
    /**
     * There is one slot per ElementOperation constant, and each unset slot keeps the default 0,
     * which matches none of the listed cases.
     */
    static final int[] $SwitchMap$com$experitest$image$ElementCommand = new int[ElementOperation.values().length];

    static {
        // Each assignment is guarded, so a constant absent at run time leaves its slot at 0 rather
        // than stopping class initialization.
        try {
            // For example, SEND_TEXT gets 1 here, so a switch on this table at SEND_TEXT.ordinal()
            // takes its first case.
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.SEND_TEXT.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.GET_PROPERTY.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.TABLE_GET_ROWS.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError3) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.SET_PROPERTY.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError4) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.SET_PICKER.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError5) {}
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.TABLE_SCROLL_TO_ROW.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError6) {}
        // The array length follows SourceType.values() at initialization, so a constant with no
        // entry below still has a slot, holding 0.
        $SwitchMap$com$experitest$common$ApplicationSource = new int[SourceType.values().length];
        try {
            $SwitchMap$com$experitest$common$ApplicationSource[SourceType.CLOUD_FROM_APPLICATION_MANAGER.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError7) {}
        try {
            $SwitchMap$com$experitest$common$ApplicationSource[SourceType.LOCAL_FROM_APPLICATION_MANAGER.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError8) {}
        try {
            $SwitchMap$com$experitest$common$ApplicationSource[SourceType.LOCAL_FROM_PATH.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError9) {}
    }
}

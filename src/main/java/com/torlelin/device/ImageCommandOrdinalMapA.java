package com.torlelin.device;

import com.torlelin.image.ElementOperation;

final class ImageCommandOrdinalMapA {
    /**
     * Maps each ElementCommand ordinal to a case number 1-6; unlisted commands stay 0. Sized from
     * values(), so every ordinal has a slot.
     */
    static final int[] $SwitchMap$com$experitest$image$ElementCommand = new int[ElementOperation.values().length];

    static {
        try {
            // Each entry is guarded separately, so a constant missing at run time leaves only its
            // own slot 0.
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.SEND_TEXT.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.SWIPE_TEXT.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.GET_PROPERTY.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.TABLE_GET_ROWS.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.TABLE_SCROLL_TO_ROW.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.SET_PROPERTY.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {
        }
    }
}

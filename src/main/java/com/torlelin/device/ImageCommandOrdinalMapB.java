package com.torlelin.device;

import com.torlelin.image.ElementOperation;

final class ImageCommandOrdinalMapB {
    /**
     * Same ordinal lookup as ImageCommandOrdinalMapA with different numbering: SWIPE_TEXT is
     * absent and stays 0, and TABLE_SCROLL_TO_ROW comes last.
     */
    static final int[] $SwitchMap$com$experitest$image$ElementCommand = new int[ElementOperation.values().length];

    static {
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.SEND_TEXT.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.GET_PROPERTY.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.TABLE_GET_ROWS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.SET_PROPERTY.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$experitest$image$ElementCommand[ElementOperation.TABLE_SCROLL_TO_ROW.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }
    }
}

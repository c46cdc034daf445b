package com.torlelin.device.ios;

import com.torlelin.imagestudio.LogEntryBuilder;

/**
 * Takes one string value for copyField. LogEntryBuilder's String setters fit this shape through
 * method references.
 */
interface FieldSetter {
    LogEntryBuilder set(String a);
}

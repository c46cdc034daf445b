package com.torlelin.uiautomator.test.monitor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that the agent implements on its own for code shared with the UiAutomator server
 * (standalone "STA_" monitoring), where the device side has its own implementation.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface StaUiAutomatorCommonDifferent {
}

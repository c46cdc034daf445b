/*
 * Checked exception thrown by UnSupportedCommand.act; it adds no constructor or message of its
 * own.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnSupportedCommandException extends Exception {
    private static Logger _log = LoggerFactory.getLogger(UnSupportedCommandException.class);

}

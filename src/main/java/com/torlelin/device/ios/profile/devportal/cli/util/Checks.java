package com.torlelin.device.ios.profile.devportal.cli.util;

import com.torlelin.device.ios.profile.devportal.accounts.model.AccountState;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Argument checks, console input and small text helpers of the developer portal tools.
 */
public class Checks {

    private static BufferedReader in;

    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static <T> T requireNotNull(T value, String message) {
        return requireNonNull(value, message);
    }

    public static synchronized String readLine() {
        Console console = System.console();
        if (console != null) {
            return console.readLine();
        }
        try {
            if (in == null) {
                in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            }
            return in.readLine();
        } catch (IOException e) {
            throw new RuntimeException("Failed to read from the console", e);
        }
    }

    /**
     * Reads without echo where a console is attached.
     */
    public static char[] readPassword() {
        Console console = System.console();
        if (console != null) {
            return console.readPassword();
        }
        String line = readLine();
        return line == null ? null : line.toCharArray();
    }

    /**
     * One device a line, "udid,deviceName"; blank lines are skipped and a line without a name
     * gives a device named after its udid.
     */
    public static List<AccountState> readDevices(File file) {
        List<AccountState> devices = new ArrayList<>();
        try {
            for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] fields = line.split(",", 2);
                String udid = fields[0].trim();
                devices.add(fields.length > 1 ? new AccountState(udid, fields[1].trim()) : new AccountState(udid));
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to read devices file " + file, e);
        }
        return devices;
    }

    /**
     * Pads with spaces on the right to the given width, or cuts the text to it.
     */
    public static String pad(String text, int width) {
        return StringUtils.rightPad(StringUtils.left(String.valueOf(text), width), width);
    }

    /**
     * Derives a password from a value: the hex SHA-256 digest, so the same value always gives the
     * same password.
     */
    public static String encrypt(String value) {
        return value == null ? null : DigestUtils.sha256Hex(value);
    }
}

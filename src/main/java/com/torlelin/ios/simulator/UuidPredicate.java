package com.torlelin.ios.simulator;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Whether a serial number is a UUID (8-4-4-4-12 hexadecimal digits), as simulator udids are.
 */
public class UuidPredicate implements Predicate<String> {
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    public static boolean isUuid(String serialNumber) {
        return serialNumber != null && UUID.matcher(serialNumber).matches();
    }

    @Override
    public boolean test(String serialNumber) {
        return isUuid(serialNumber);
    }
}

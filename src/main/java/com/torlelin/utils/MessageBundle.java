/*
 * Serves text from one properties resource on the classpath, loaded on first use and cached in a
 * static field. getString looks up a key, expands ${name} references to other keys recursively,
 * and applies String.format only when arguments are given; getStringArray splits the raw value on
 * commas without any expansion.
 */
package com.torlelin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MessageBundle {

    private static Logger _log = Logger.getLogger(MessageBundle.class);

    private static final String LIST_SEPARATOR = ",";

    /**
     * Null until the first getProperties call; the synchronized method makes that first load
     * happen once.
     */
    private static Properties properties = null;

    //loads the resource properties and caches them.
    public synchronized static Properties getProperties() {
        // If loading fails, the empty Properties object stays cached and later calls do not retry.
        if (null == properties) {
            properties = new Properties();
            try (InputStream in = MessageBundle.class.getClassLoader().getResourceAsStream("com/torlelin/device/utils/resources.properties")) {
                properties.load(in);
            } catch (IOException e) {
                _log.fatal("Unable to load resource file", e);
            }
        }
        return properties;
    }

    /**
     * get property
     */
    public static String getString(String key, Object... args) {
        // These asserts take effect only when the JVM runs with assertions enabled.
        assert (!key.isEmpty());
        String message = getProperty(key);
        message = formatMessage(message, args);
        assert (hasText(message));
        return message;
    }

    /**
     * Looks up a property and recursively replaces the ${...} references in it with the values of the referenced properties
     */
    private static String getProperty(String message) {
        // Unknown keys yield null, which getString then passes on to formatMessage.
        String tmp= getProperties().getProperty(message);
        if (tmp == null)
            return null;
        message = tmp;
        int fromIndex = 0;
        int begin = message.indexOf("${", fromIndex);
        int end = message.indexOf('}', begin);
        // Example: with a="x${b}y" and b="Q", the pattern "${b}" is found, b resolves to "Q" and
        // the result is "xQy".
        while (begin != -1 && end != -1 && begin < end) {
            final String pattern = message.substring(begin, end + 1);
            //replace the reference with the referenced value
            final String value = getProperty(message.substring(begin + 2, end)); //2 for "${"
            if (value != null) {
                // replace substitutes every occurrence of the same reference at once.
                message = message.replace(pattern, value);
                // Scanning resumes after the inserted value, which has already been expanded by
                // the recursive call.
                fromIndex = begin + value.length();
            } else {
                // An unknown reference stays in the text literally and scanning continues past its
                // closing brace.
                fromIndex = end + 1;
            }
            begin = message.indexOf("${", fromIndex);
            // When begin is -1 the brace search starts at index 0, but the loop condition still
            // ends the loop.
            end = message.indexOf('}', begin);
        }
        return message;
    }

    private static String formatMessage(String message, Object... args) {
        if (args != null && args.length != 0) {
            // Example: "Copying %s" with the argument "Log files" gives "Copying Log files";
            // without arguments the text is returned untouched, so a literal % needs no escaping.
            return String.format(message, args);
        }
        return message;
    }

    /**
     * get a comma separated list from the resource bundle
     */
    public static String[] getStringArray(String key) {
        assert (!key.isEmpty());
        String categoriesString = getProperties().getProperty(key);
        assert (hasText(categoriesString));
        // No trimming is done, so "a, b" yields "a" and " b".
        return categoriesString.split(LIST_SEPARATOR);
    }

    public static boolean hasText(String str) {
        return ((str != null) && (!str.isEmpty()));
    }
}

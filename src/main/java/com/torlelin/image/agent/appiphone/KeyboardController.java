/*
 * Types text on the iOS on-screen keyboard by tapping keys located in UI dumps. For each
 * character, sendKeys uses classifyChar to pick the layout that holds it and switches to that
 * layout through transitionTo, which taps mode keys such as shift or 'more, numbers'. tapKey then
 * finds the key by XPath in that layout's cached dump and clicks its centre. detectKeyboardState
 * takes a fresh dump and caches it under the layout it recognises, so each layout is dumped lazily
 * the first time it is needed. currentKeyboard carries the assumed layout from one character to
 * the next.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.Device;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.utils.Waiter;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class KeyboardController {

    private static Logger _log = Logger.getLogger(KeyboardController.class);

    /**
     * classifyChar compares one-character strings, so only the single-character entries matter for
     * lookup, and multi-character labels such as 'shift' never match. Order across the arrays
     * matters: '.' is found here first and so classifies as letters.
     */
    public final String[] letterKeys = {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d", "f", "g", "h",
            "j", "k", "l", "shift", "z", "x", "c", "v", "b", "n", "m", "Delete",
            "more, numbers",
            "Next keyboard", "space", ".", "go"};

    /**
     * Characters also found in symbolKeys, such as ',', '?', the double quote and the apostrophe,
     * classify as NUMBERS because this array is checked first.
     */
    public final String[] numberKeys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-",
            "/", ":", ";", "(", ")", "&", "@", "\"", "more, symbols", ".", ",", "?", "!", "'",
            "Delete", "more, letters", "Next keyboard", "space", ".", "go"};

    public final String[] symbolKeys = {"[", "]", "{", "}", "#", "%", "^", "*", "+", "=",
            "_", "\\", "|", "~", "<", ">", "$", "\u20ac", "\u00a3", "\"", "more, numbers",
            ".", ",", "?", "!", "'", "Delete", "more, letters", "Next keyboard", "space",
            ".", "go"};


    private Device device;

    /**
     * Last dump seen for each layout; ENGLISH_CAP shares the ENGLISH entry. Entries are only added
     * or overwritten, never removed.
     */
    HashMap<KeyboardMode, ViewNode> keyboardDumps = new HashMap<KeyboardMode, ViewNode>();
    /**
     * Last dump taken by detectKeyboardState; sendKeys declares a local variable of the same name.
     */
    ViewNode currentDump = null;

    KeyboardMode currentKeyboard;
    /**
     * Pause in ms after each key lookup, before the click.
     */
    long sleepMillis = 50;

    public KeyboardController(Device device) {
        this.device = device;
    }

    public void sendKeys(String keyContent) {
        // A fresh dump comes first, so the assumed layout matches the screen before any key is
        // tapped; an ERROR result makes the first transitionTo call throw.
        currentKeyboard = detectKeyboardState();

        for (int i = 0; i < keyContent.length(); i++) {
            char currentChar = 0;
            // Tokens are matched case-insensitively, and i skips the rest of the token so the
            // loop's i++ lands past it. Example 'ab{BKSP}c': at i=2 the token is read, i becomes
            // 7, and the next pass reads 'c' at 8.
            if (keyContent.substring(i).toLowerCase().startsWith("{bksp}")) {
                currentChar = 8;
                i += 5;
            } else if (keyContent.substring(i).toLowerCase().startsWith("\r\n")) {
                currentChar = '\n';
                i += 1;
            } else if (keyContent.substring(i).toLowerCase().startsWith("\r")) {
                currentChar = '\n';
            } else if (keyContent.substring(i).toLowerCase().startsWith("{enter}")) {
                currentChar = '\n';
                i += 6;
            } else {
                currentChar = keyContent.charAt(i);
            }

            KeyboardMode targetState = null;
            // Space, backspace and Enter are tapped on the letters layout; every other character
            // goes to whichever layout classifyChar names.
            if (currentChar == ' ' || currentChar == 8 || currentChar == '\n') targetState = KeyboardMode.ENGLISH;
            else targetState = classifyChar(currentChar);

            transitionTo(currentKeyboard, targetState);
            // From here on, the controller assumes the screen shows targetState.
            currentKeyboard = targetState;

            // Dumps lazily if this layout has none cached; detectKeyboardState stores the dump
            // under the layout it actually sees, which may differ from the assumed one.
            if ((currentKeyboard == KeyboardMode.ENGLISH || currentKeyboard == KeyboardMode.ENGLISH_CAP) && !keyboardDumps.containsKey(KeyboardMode.ENGLISH))
                detectKeyboardState();
            if (currentKeyboard == KeyboardMode.NUMBERS && !keyboardDumps.containsKey(KeyboardMode.NUMBERS))
                detectKeyboardState();
            if (currentKeyboard == KeyboardMode.SYMBOLS && !keyboardDumps.containsKey(KeyboardMode.SYMBOLS))
                detectKeyboardState();
            if (currentKeyboard == KeyboardMode.UNKNOWN && !keyboardDumps.containsKey(KeyboardMode.UNKNOWN))
                detectKeyboardState();

            ViewNode currentDump = null;

            switch (currentKeyboard) {
                case ENGLISH:
                // ENGLISH_CAP has no cache slot of its own and reads the ENGLISH dump.
                case ENGLISH_CAP:
                    currentDump = keyboardDumps.get(KeyboardMode.ENGLISH);
                    break;
                case NUMBERS:
                    currentDump = keyboardDumps.get(KeyboardMode.NUMBERS);
                    break;
                case SYMBOLS:
                    currentDump = keyboardDumps.get(KeyboardMode.SYMBOLS);
                    break;
                case UNKNOWN:
                    currentDump = keyboardDumps.get(KeyboardMode.UNKNOWN);
                    break;
                default:
                    break;
            }

            // Enter taps whichever of 'go', 'next' or 'done' exists. Other characters match a key
            // labelled in either case, so 'a' gives @text='A' or @text='a'.
            if (currentChar == '\n') tapKey(currentDump, "//*[@class='UIAKeyboard']/*[@text='go' or @text='next' or @text='done']", true);
            else if (currentChar == ' ') tapKey(currentDump, "//*[@class='UIAKeyboard']/*[@text='space']", true);
            else if (currentChar == 8)
                tapKey(currentDump, "//*[@class='UIAKeyboard']/*[@text='Delete']", true);
            else
                tapKey(currentDump, "//*[@class='UIAKeyboard']/*[@text=" + xpathLiteral(Character.toUpperCase(currentChar)) + " or @text=" + xpathLiteral(Character.toLowerCase(currentChar)) + "]", true);

            // After one capital the keyboard is assumed to be back on lowercase letters, so the
            // next capital taps shift again.
            if (currentKeyboard == KeyboardMode.ENGLISH_CAP) currentKeyboard = KeyboardMode.ENGLISH;
        }
    }

    /**
     * With detect false, a missing key throws at once; transitionTo uses this mode for its mode
     * keys. With detect true, tapKey next searches every cached dump and switches to the first
     * layout holding the key. Failing that, it walks ENGLISH, NUMBERS, SYMBOLS and UNKNOWN,
     * switching to and dumping any layout not yet cached, until it finds a match or throws.
     */
    private void tapKey(ViewNode dump, String xpath, boolean detect) {
        ViewNode[] dumps = ElementLocator.getInstance().findElements(xpath, dump, true, false);
        if (dumps != null && dumps.length == 0) {
        }

        // The pause runs whether or not the key was found.
        Waiter.sleep(sleepMillis);

        if (dumps == null || dumps.length == 0) {
            if (!detect) {
                throw new InternalException(null, "Cannot identify keyboard state", InternalException.INTERNAL_ERROR);
            } else {
                boolean found = false;
                // HashMap order is unspecified, so when several cached layouts hold the key, which
                // one is switched to is not fixed.
                for (KeyboardMode state : keyboardDumps.keySet()) {
                    dumps = ElementLocator.getInstance().findElements(xpath, keyboardDumps.get(state), true, false);
                    if (dumps != null && dumps.length > 0) {
                        // The screen is switched to the layout whose cached dump matched, and
                        // dumps now holds that dump's elements.
                        transitionTo(currentKeyboard, state);
                        currentKeyboard = state;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // Each fallback step dumps only a layout still missing from the cache, then
                    // searches that layout's dump.
                    if (!keyboardDumps.containsKey(KeyboardMode.ENGLISH)) {
                        transitionTo(currentKeyboard, KeyboardMode.ENGLISH);
                        detectKeyboardState();
                        currentKeyboard = KeyboardMode.ENGLISH;
                        dump = keyboardDumps.get(KeyboardMode.ENGLISH);
                    }
                    dumps = ElementLocator.getInstance().findElements(xpath, keyboardDumps.get(KeyboardMode.ENGLISH), true, false);
                    if (dumps == null || dumps.length == 0) {
                        if (!keyboardDumps.containsKey(KeyboardMode.NUMBERS)) {
                            transitionTo(currentKeyboard, KeyboardMode.NUMBERS);
                            detectKeyboardState();
                            currentKeyboard = KeyboardMode.NUMBERS;
                            dump = keyboardDumps.get(KeyboardMode.NUMBERS);
                        }
                        dumps = ElementLocator.getInstance().findElements(xpath, keyboardDumps.get(KeyboardMode.NUMBERS), true, false);
                        if (dumps == null || dumps.length == 0) {
                            if (!keyboardDumps.containsKey(KeyboardMode.SYMBOLS)) {
                                transitionTo(currentKeyboard, KeyboardMode.SYMBOLS);
                                detectKeyboardState();
                                currentKeyboard = KeyboardMode.SYMBOLS;
                                dump = keyboardDumps.get(KeyboardMode.SYMBOLS);
                            }
                            dumps = ElementLocator.getInstance().findElements(xpath, keyboardDumps.get(KeyboardMode.SYMBOLS), true, false);
                            if (dumps == null || dumps.length == 0) {
                                if (!keyboardDumps.containsKey(KeyboardMode.UNKNOWN)) {
                                    transitionTo(currentKeyboard, KeyboardMode.UNKNOWN);
                                    detectKeyboardState();
                                    currentKeyboard = KeyboardMode.UNKNOWN;
                                    dump = keyboardDumps.get(KeyboardMode.UNKNOWN);
                                }
                                dumps = ElementLocator.getInstance().findElements(xpath, keyboardDumps.get(KeyboardMode.UNKNOWN), true, false);
                                if (dumps == null || dumps.length == 0) {
                                    // All four layouts were searched without a match.
                                    throw new InternalException(null, "Fail to recover keyboard state", InternalException.INTERNAL_ERROR);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Clicks the centre of the first match using integer division: bounds x=10, y=600, width
        // 30 and height 40 give (25, 620).
        device.clickElement(null, -1, dumps[0].getBounds().x + dumps[0].getBounds().width / 2, dumps[0].getBounds().y + dumps[0].getBounds().height / 2, 1, false, 100);
    }

    // Takes a fresh UI dump, stores it for the detected keyboard layout and returns that layout
    private KeyboardMode detectKeyboardState() {
        ViewNode[] dumps;
        // The probes below match key labels through @text, taken from a dump with native, web and
        // text content.
        DumpOptions dumpRequest = DumpOptions.builder().includeNative(true).includeWeb(true).includeText(true).build();
        // One retry after 200 ms; a second failure propagates to the caller.
        try {
            currentDump = device.getDump(dumpRequest);
        } catch (Exception e) {
            Waiter.sleep(200);
            currentDump = device.getDump(dumpRequest);
        }

        // A null dump fails with InternalException instead of being probed.
        if (currentDump == null) {
            throw new InternalException(null, "Cannot perfrom UI dump", InternalException.INTERNAL_ERROR);
        }

        // Probe order decides the result: 'q' means lowercase letters, 'Q' capitals (cached under
        // ENGLISH), '1' numbers, '[' symbols, and 'Next keyboard' alone means UNKNOWN. The first
        // match wins.
        dumps = ElementLocator.getInstance().findElements("//*[@class='UIAKeyboard']/*[@text='q']", currentDump, true, false);
        if (dumps != null && dumps.length > 0) {
            keyboardDumps.put(KeyboardMode.ENGLISH, currentDump);
            return KeyboardMode.ENGLISH;
        }

        dumps = ElementLocator.getInstance().findElements("//*[@class='UIAKeyboard']/*[@text='Q']", currentDump, true, false);
        if (dumps != null && dumps.length > 0) {
            keyboardDumps.put(KeyboardMode.ENGLISH, currentDump);
            return KeyboardMode.ENGLISH_CAP;
        }

        dumps = ElementLocator.getInstance().findElements("//*[@class='UIAKeyboard']/*[@text='1']", currentDump, true, false);
        if (dumps != null && dumps.length > 0) {
            keyboardDumps.put(KeyboardMode.NUMBERS, currentDump);
            return KeyboardMode.NUMBERS;
        }

        dumps = ElementLocator.getInstance().findElements("//*[@class='UIAKeyboard']/*[@text='[']", currentDump, true, false);
        if (dumps != null && dumps.length > 0) {
            keyboardDumps.put(KeyboardMode.SYMBOLS, currentDump);
            return KeyboardMode.SYMBOLS;
        }

        dumps = ElementLocator.getInstance().findElements("//*[@class='UIAKeyboard']/*[@text='Next keyboard']", currentDump, true, false);
        if (dumps != null && dumps.length > 0) {
            keyboardDumps.put(KeyboardMode.UNKNOWN, currentDump);
            return KeyboardMode.UNKNOWN;
        }

        // ERROR caches nothing, and transitionTo throws when given it as the current state.
        return KeyboardMode.ERROR;
    }

    /**
     * If the current layout has no cached dump, one is taken first and the detected layout
     * replaces currentState. Letters reach numbers with 'more, numbers', and reach symbols through
     * numbers. Numbers and symbols return with 'more, letters' and switch between each other
     * directly. UNKNOWN is entered and left with 'Next keyboard' from letters only, so other
     * routes to or from it pass through ENGLISH.
     */
    private void transitionTo(KeyboardMode currentState, KeyboardMode targetState) {
        if ((currentState == KeyboardMode.ENGLISH || currentState == KeyboardMode.ENGLISH_CAP) && !keyboardDumps.containsKey(KeyboardMode.ENGLISH))
            currentState = detectKeyboardState();
        if (currentState == KeyboardMode.NUMBERS && !keyboardDumps.containsKey(KeyboardMode.NUMBERS)) currentState = detectKeyboardState();
        if (currentState == KeyboardMode.SYMBOLS && !keyboardDumps.containsKey(KeyboardMode.SYMBOLS)) currentState = detectKeyboardState();
        if (currentState == KeyboardMode.UNKNOWN && !keyboardDumps.containsKey(KeyboardMode.UNKNOWN)) currentState = detectKeyboardState();

        if (currentState == KeyboardMode.ENGLISH || currentState == KeyboardMode.ENGLISH_CAP) {
            if (currentState == targetState) {
                // Do nothing
            } else if (targetState == KeyboardMode.ENGLISH || targetState == KeyboardMode.ENGLISH_CAP) {
                // Between lowercase and capitals, a single shift tap toggles.
                tapKey(keyboardDumps.get(KeyboardMode.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='shift']", false);
            } else if (targetState == KeyboardMode.NUMBERS) {
                tapKey(keyboardDumps.get(KeyboardMode.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='more, numbers']", false);
            } else if (targetState == KeyboardMode.SYMBOLS) {
                tapKey(keyboardDumps.get(KeyboardMode.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='more, numbers']", false);
                // Passing NUMBERS while no numbers dump is cached makes the recursive call dump
                // first, so 'more, symbols' is found in a fresh dump.
                transitionTo(KeyboardMode.NUMBERS, KeyboardMode.SYMBOLS);
            } else if (targetState == KeyboardMode.UNKNOWN) {
                tapKey(keyboardDumps.get(KeyboardMode.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='Next keyboard']", false);
            } else {
                throw new InternalException(null, "Unsupported keyboard transfer", InternalException.INTERNAL_ERROR);
            }
        } else if (currentState == KeyboardMode.NUMBERS) {
            if (currentState == targetState) {
                // Do nothing
            } else if (targetState == KeyboardMode.ENGLISH || targetState == KeyboardMode.ENGLISH_CAP) {
                tapKey(keyboardDumps.get(KeyboardMode.NUMBERS), "//*[@class='UIAKeyboard']/*[@text='more, letters']", false);
                // 'more, letters' is assumed to land on lowercase, so a capital target needs a
                // further shift.
                if (targetState == KeyboardMode.ENGLISH_CAP) transitionTo(KeyboardMode.ENGLISH, KeyboardMode.ENGLISH_CAP);
            } else if (targetState == KeyboardMode.SYMBOLS) {
                tapKey(keyboardDumps.get(KeyboardMode.NUMBERS), "//*[@class='UIAKeyboard']/*[@text='more, symbols']", false);
            } else if (targetState == KeyboardMode.UNKNOWN) {
                transitionTo(KeyboardMode.NUMBERS, KeyboardMode.ENGLISH);
                transitionTo(KeyboardMode.ENGLISH, KeyboardMode.UNKNOWN);
            } else {
                throw new InternalException(null, "Unsupported keyboard transfer", InternalException.INTERNAL_ERROR);
            }
        } else if (currentState == KeyboardMode.SYMBOLS) {
            if (currentState == targetState) {
                // Do nothing
            } else if (targetState == KeyboardMode.ENGLISH || targetState == KeyboardMode.ENGLISH_CAP) {
                tapKey(keyboardDumps.get(KeyboardMode.SYMBOLS), "//*[@class='UIAKeyboard']/*[@text='more, letters']", false);
                if (targetState == KeyboardMode.ENGLISH_CAP) transitionTo(KeyboardMode.ENGLISH, KeyboardMode.ENGLISH_CAP);
            } else if (targetState == KeyboardMode.NUMBERS) {
                tapKey(keyboardDumps.get(KeyboardMode.SYMBOLS), "//*[@class='UIAKeyboard']/*[@text='more, numbers']", false);
            } else if (targetState == KeyboardMode.UNKNOWN) {
                transitionTo(KeyboardMode.SYMBOLS, KeyboardMode.ENGLISH);
                transitionTo(KeyboardMode.ENGLISH, KeyboardMode.UNKNOWN);
            } else {
                throw new InternalException(null, "Unsupported keyboard transfer", InternalException.INTERNAL_ERROR);
            }
        } else if (currentState == KeyboardMode.UNKNOWN) {
            if (currentState == targetState) {
                // Do nothing
            } else if (targetState == KeyboardMode.ENGLISH || targetState == KeyboardMode.ENGLISH_CAP) {
                tapKey(keyboardDumps.get(KeyboardMode.UNKNOWN), "//*[@class='UIAKeyboard']/*[@text='Next keyboard']", false);
                if (targetState == KeyboardMode.ENGLISH_CAP) transitionTo(KeyboardMode.ENGLISH, KeyboardMode.ENGLISH_CAP);
            } else if (targetState == KeyboardMode.NUMBERS) {
                transitionTo(KeyboardMode.UNKNOWN, KeyboardMode.ENGLISH);
                transitionTo(KeyboardMode.ENGLISH, KeyboardMode.NUMBERS);
            } else if (targetState == KeyboardMode.SYMBOLS) {
                transitionTo(KeyboardMode.UNKNOWN, KeyboardMode.ENGLISH);
                transitionTo(KeyboardMode.ENGLISH, KeyboardMode.SYMBOLS);
            } else {
                throw new InternalException(null, "Unsupported keyboard transfer", InternalException.INTERNAL_ERROR);
            }
        } else {
            // ERROR, or a null current state, lands here.
            throw new InternalException(null, "Unsupported keyboard transfer", InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * Checked in order: exact letter, then letter after lowercasing (so 'Q' gives ENGLISH_CAP),
     * then numbers, then symbols; anything else, such as 'é', is UNKNOWN.
     */
    public KeyboardMode classifyChar(char currentChar) {
        String c = String.valueOf(currentChar);
        for (String s : letterKeys) if (c.equals(s)) return KeyboardMode.ENGLISH;
        for (String s : letterKeys) if (c.toLowerCase().equals(s)) return KeyboardMode.ENGLISH_CAP;
        for (String s : numberKeys) if (c.equals(s)) return KeyboardMode.NUMBERS;
        for (String s : symbolKeys) if (c.equals(s)) return KeyboardMode.SYMBOLS;

        _log.debug("Unknown key: " + currentChar);
        return KeyboardMode.UNKNOWN;
    }

    // Quotes a single character as an XPath string literal
    private static String xpathLiteral(char c) {
        // XPath 1.0 string literals have no escapes, so an apostrophe is wrapped in double quotes
        // and every other character in single quotes.
        return c == '\'' ? "\"'\"" : "'" + c + "'";
    }
}

package com.torlelin.image.agent.appiphone;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.utils.Waiter;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Types text on the iOS on-screen keyboard by tapping keys found in UI dumps. Before each
 * character it switches between the letter, number, symbol and other layouts.
 */
public class KeyboardController {

    private static Logger _log = Logger.getLogger(KeyboardController.class);

    /**
     * classifyChar checks letters first, so "." counts as a letter-layout key. Multi-character
     * labels such as "Delete" or "space" never match a single character.
     */
    public final String[] letterKeys = {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d", "f", "g", "h",
            "j", "k", "l", "shift", "z", "x", "c", "v", "b", "n", "m", "Delete",
            "more, numbers",
            "Next keyboard", "space", ".", "go"};

    /**
     * The double quote is listed here and in symbolKeys. Because numbers are checked first, it
     * maps to NUMBERS.
     */
    public final String[] numberKeys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-",
            "/", ":", ";", "(", ")", "&", "@", "\"", "more, symbols", ".", ",", "?", "!", "'",
            "Delete", "more, letters", "Next keyboard", "space", ".", "go"};

    public final String[] symbolKeys = {"[", "]", "{", "}", "#", "%", "^", "*", "+", "=",
            "_", "\\", "|", "~", "<", ">", "$", "\u20ac", "\u00a3", "\"", "more, numbers",
            ".", ",", "?", "!", "'", "Delete", "more, letters", "Next keyboard", "space",
            ".", "go"};


    private AgentDevice device;

    /**
     * One cached dump per layout. The capitalised letter layout is stored under ENGLISH, so
     * ENGLISH_CAP never has its own entry.
     */
    HashMap<KeyboardState, ViewNode> keyboardDumps = new HashMap<KeyboardState, ViewNode>();
    ViewNode currentDump = null;

    KeyboardState currentKeyboard;
    /**
     * Pause taken before every tap.
     */
    long sleepMillis = 50;

    public KeyboardController(AgentDevice device) {
        this.device = device;
    }

    /**
     * Recognises {bksp} and {enter} in any letter case, and both CR and CRLF as tokens. Space,
     * backspace and return are always typed from the letter layout.
     */
    public void sendKeys(String keyContent) {
        currentKeyboard = detectKeyboardState();

        for (int i = 0; i < keyContent.length(); i++) {
            char currentChar = 0;
            if (keyContent.substring(i).toLowerCase().startsWith("{bksp}")) {
                currentChar = 8;
                // Together with the loop increment, this skips all 6 characters of "{bksp}". In
                // the same way, i += 6 skips the 7 characters of "{enter}".
                i += 5;
            } else if (keyContent.substring(i).toLowerCase().startsWith("\r\n")) {
                currentChar = '\n';
                // Skips both characters of CRLF, so only one return key is tapped.
                i += 1;
            } else if (keyContent.substring(i).toLowerCase().startsWith("\r")) {
                currentChar = '\n';
                i += 1;
            } else if (keyContent.substring(i).toLowerCase().startsWith("{enter}")) {
                currentChar = '\n';
                i += 6;
            } else {
                currentChar = keyContent.charAt(i);
            }

            KeyboardState targetState = null;
            if (currentChar == ' ' || currentChar == 8 || currentChar == '\n') targetState = KeyboardState.ENGLISH;
            else targetState = classifyChar(currentChar);

            transitionTo(currentKeyboard, targetState);
            currentKeyboard = targetState;

            // The layout has just been switched. If there is no cached dump for it yet, one is
            // captured now so that key positions are known.
            if ((currentKeyboard == KeyboardState.ENGLISH || currentKeyboard == KeyboardState.ENGLISH_CAP) && !keyboardDumps.containsKey(KeyboardState.ENGLISH))
                detectKeyboardState();
            if (currentKeyboard == KeyboardState.NUMBERS && !keyboardDumps.containsKey(KeyboardState.NUMBERS))
                detectKeyboardState();
            if (currentKeyboard == KeyboardState.SYMBOLS && !keyboardDumps.containsKey(KeyboardState.SYMBOLS))
                detectKeyboardState();
            if (currentKeyboard == KeyboardState.UNKNOWN && !keyboardDumps.containsKey(KeyboardState.UNKNOWN))
                detectKeyboardState();

            ViewNode currentDump = null;

            switch (currentKeyboard) {
                case ENGLISH:
                case ENGLISH_CAP:
                    currentDump = keyboardDumps.get(KeyboardState.ENGLISH);
                    break;
                case NUMBERS:
                    currentDump = keyboardDumps.get(KeyboardState.NUMBERS);
                    break;
                case SYMBOLS:
                    currentDump = keyboardDumps.get(KeyboardState.SYMBOLS);
                    break;
                case UNKNOWN:
                    currentDump = keyboardDumps.get(KeyboardState.UNKNOWN);
                    break;
                default:
                    break;
            }

            // The return key may be labelled go, next or done, depending on the field.
            if (currentChar == '\n') tapKey(currentDump, "//*[@class='UIAKeyboard']/*[@text='go' or @text='next' or @text='done']", true);
            else if (currentChar == ' ') tapKey(currentDump, "//*[@class='UIAKeyboard']/*[@text='space']", true);
            else if (currentChar == 8)
                tapKey(currentDump, "//*[@class='UIAKeyboard']/*[@text='Delete']", true);
            else
                tapKey(currentDump, "//*[@class='UIAKeyboard']/*[@text='" + Character.toUpperCase(currentChar) + "' or @text='" + Character.toLowerCase(currentChar) + "']", true);

            // The tracked state assumes shift covers one letter only, so it falls back to ENGLISH
            // after a capital.
            if (currentKeyboard == KeyboardState.ENGLISH_CAP) currentKeyboard = KeyboardState.ENGLISH;
        }
    }

    /**
     * With detect false, a key missing from the dump is an error. With detect true, the cached
     * layouts are searched, then each uncached layout is visited and captured in the order
     * ENGLISH, NUMBERS, SYMBOLS, UNKNOWN. An exception is thrown only if none of them holds the
     * key.
     */
    private void tapKey(ViewNode dump, String xpath, boolean detect) {
        ViewNode[] dumps = ElementLocator.getInstance().findElements(xpath, dump, true, false);
        if (dumps != null && dumps.length == 0) {
        }

        Waiter.sleep(sleepMillis);

        if (dumps == null || dumps.length == 0) {
            if (!detect) {
                throw new InternalException(null, "Cannot identify keyboard state", InternalException.INTERNAL_ERROR);
            } else {
                boolean found = false;
                // HashMap order decides which cached layout wins when more than one holds the key.
                for (KeyboardState state : keyboardDumps.keySet()) {
                    dumps = ElementLocator.getInstance().findElements(xpath, keyboardDumps.get(state), true, false);
                    if (dumps != null && dumps.length > 0) {
                        transitionTo(currentKeyboard, state);
                        currentKeyboard = state;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    if (!keyboardDumps.containsKey(KeyboardState.ENGLISH)) {
                        transitionTo(currentKeyboard, KeyboardState.ENGLISH);
                        detectKeyboardState();
                        currentKeyboard = KeyboardState.ENGLISH;
                        dump = keyboardDumps.get(KeyboardState.ENGLISH);
                    }
                    dumps = ElementLocator.getInstance().findElements(xpath, keyboardDumps.get(KeyboardState.ENGLISH), true, false);
                    if (dumps == null || dumps.length == 0) {
                        if (!keyboardDumps.containsKey(KeyboardState.NUMBERS)) {
                            transitionTo(currentKeyboard, KeyboardState.NUMBERS);
                            detectKeyboardState();
                            currentKeyboard = KeyboardState.NUMBERS;
                            dump = keyboardDumps.get(KeyboardState.NUMBERS);
                        }
                        dumps = ElementLocator.getInstance().findElements(xpath, keyboardDumps.get(KeyboardState.NUMBERS), true, false);
                        if (dumps == null || dumps.length == 0) {
                            if (!keyboardDumps.containsKey(KeyboardState.SYMBOLS)) {
                                transitionTo(currentKeyboard, KeyboardState.SYMBOLS);
                                detectKeyboardState();
                                currentKeyboard = KeyboardState.SYMBOLS;
                                dump = keyboardDumps.get(KeyboardState.SYMBOLS);
                            }
                            dumps = ElementLocator.getInstance().findElements(xpath, keyboardDumps.get(KeyboardState.SYMBOLS), true, false);
                            if (dumps == null || dumps.length == 0) {
                                if (!keyboardDumps.containsKey(KeyboardState.UNKNOWN)) {
                                    transitionTo(currentKeyboard, KeyboardState.UNKNOWN);
                                    detectKeyboardState();
                                    currentKeyboard = KeyboardState.UNKNOWN;
                                    dump = keyboardDumps.get(KeyboardState.UNKNOWN);
                                }
                                dumps = ElementLocator.getInstance().findElements(xpath, keyboardDumps.get(KeyboardState.UNKNOWN), true, false);
                                if (dumps == null || dumps.length == 0) {
                                    throw new InternalException(null, "Fail to recover keyboard state", InternalException.INTERNAL_ERROR);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Taps the centre of the first match, using integer division. For bounds x=10, width=31,
        // the tap lands at x=25.
        device.tap(null, -1, dumps[0].getBounds().x + dumps[0].getBounds().width / 2, dumps[0].getBounds().y + dumps[0].getBounds().height / 2, 1, false, 100);
    }

    // Takes a fresh UI dump, stores it for the detected keyboard layout and returns that layout
    private KeyboardState detectKeyboardState() {
        ViewNode[] dumps;
        DumpOptions dumpRequest = DumpOptions.builder().includeNative(true).includeWeb(true).includeText(true).build();
        try {
            // A failed dump is retried once after 200 ms. If the retry fails, its exception
            // reaches the caller.
            currentDump = device.dump(dumpRequest);
        } catch (Exception e) {
            Waiter.sleep(200);
            currentDump = device.dump(dumpRequest);
        }

        if (currentDump == null) {
            throw new InternalException(null, "Cannot perfrom UI dump", InternalException.INTERNAL_ERROR);
        }

        // The probe order matters. Lowercase q, then uppercase Q, then 1, then [, then Next
        // keyboard. The first hit decides the layout.
        dumps = ElementLocator.getInstance().findElements("//*[@class='UIAKeyboard']/*[@text='q']", currentDump, true, false);
        if (dumps != null && dumps.length > 0) {
            keyboardDumps.put(KeyboardState.ENGLISH, currentDump);
            return KeyboardState.ENGLISH;
        }

        dumps = ElementLocator.getInstance().findElements("//*[@class='UIAKeyboard']/*[@text='Q']", currentDump, true, false);
        if (dumps != null && dumps.length > 0) {
            keyboardDumps.put(KeyboardState.ENGLISH, currentDump);
            return KeyboardState.ENGLISH_CAP;
        }

        dumps = ElementLocator.getInstance().findElements("//*[@class='UIAKeyboard']/*[@text='1']", currentDump, true, false);
        if (dumps != null && dumps.length > 0) {
            keyboardDumps.put(KeyboardState.NUMBERS, currentDump);
            return KeyboardState.NUMBERS;
        }

        dumps = ElementLocator.getInstance().findElements("//*[@class='UIAKeyboard']/*[@text='[']", currentDump, true, false);
        if (dumps != null && dumps.length > 0) {
            keyboardDumps.put(KeyboardState.SYMBOLS, currentDump);
            return KeyboardState.SYMBOLS;
        }

        dumps = ElementLocator.getInstance().findElements("//*[@class='UIAKeyboard']/*[@text='Next keyboard']", currentDump, true, false);
        if (dumps != null && dumps.length > 0) {
            keyboardDumps.put(KeyboardState.UNKNOWN, currentDump);
            return KeyboardState.UNKNOWN;
        }

        // No dump is cached for ERROR, and transitionTo throws if it receives this state.
        return KeyboardState.ERROR;
    }

    private void transitionTo(KeyboardState currentState, KeyboardState targetState) {
        // The current layout needs a cached dump before it can be tapped. A fresh detection may
        // also replace the assumed current state.
        if ((currentState == KeyboardState.ENGLISH || currentState == KeyboardState.ENGLISH_CAP) && !keyboardDumps.containsKey(KeyboardState.ENGLISH))
            currentState = detectKeyboardState();
        if (currentState == KeyboardState.NUMBERS && !keyboardDumps.containsKey(KeyboardState.NUMBERS)) currentState = detectKeyboardState();
        if (currentState == KeyboardState.SYMBOLS && !keyboardDumps.containsKey(KeyboardState.SYMBOLS)) currentState = detectKeyboardState();
        if (currentState == KeyboardState.UNKNOWN && !keyboardDumps.containsKey(KeyboardState.UNKNOWN)) currentState = detectKeyboardState();

        // Routes: letters and numbers switch directly. Letters reach symbols through numbers.
        // Numbers and symbols reach the other keyboard through letters, and the other keyboard
        // reaches numbers and symbols through letters.
        if (currentState == KeyboardState.ENGLISH || currentState == KeyboardState.ENGLISH_CAP) {
            if (currentState == targetState) {
                // Do nothing
            } else if (targetState == KeyboardState.ENGLISH || targetState == KeyboardState.ENGLISH_CAP) {
                // Moving between ENGLISH and ENGLISH_CAP in either direction taps shift.
                tapKey(keyboardDumps.get(KeyboardState.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='shift']", false);
            } else if (targetState == KeyboardState.NUMBERS) {
                tapKey(keyboardDumps.get(KeyboardState.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='more, numbers']", false);
            } else if (targetState == KeyboardState.SYMBOLS) {
                tapKey(keyboardDumps.get(KeyboardState.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='more, numbers']", false);
                transitionTo(KeyboardState.NUMBERS, KeyboardState.SYMBOLS);
            } else if (targetState == KeyboardState.UNKNOWN) {
                tapKey(keyboardDumps.get(KeyboardState.ENGLISH), "//*[@class='UIAKeyboard']/*[@text='Next keyboard']", false);
            } else {
                throw new InternalException(null, "Unsupported keyboard transfer", InternalException.INTERNAL_ERROR);
            }
        } else if (currentState == KeyboardState.NUMBERS) {
            if (currentState == targetState) {
                // Do nothing
            } else if (targetState == KeyboardState.ENGLISH || targetState == KeyboardState.ENGLISH_CAP) {
                tapKey(keyboardDumps.get(KeyboardState.NUMBERS), "//*[@class='UIAKeyboard']/*[@text='more, letters']", false);
                if (targetState == KeyboardState.ENGLISH_CAP) transitionTo(KeyboardState.ENGLISH, KeyboardState.ENGLISH_CAP);
            } else if (targetState == KeyboardState.SYMBOLS) {
                tapKey(keyboardDumps.get(KeyboardState.NUMBERS), "//*[@class='UIAKeyboard']/*[@text='more, symbols']", false);
            } else if (targetState == KeyboardState.UNKNOWN) {
                transitionTo(KeyboardState.NUMBERS, KeyboardState.ENGLISH);
                transitionTo(KeyboardState.ENGLISH, KeyboardState.UNKNOWN);
            } else {
                throw new InternalException(null, "Unsupported keyboard transfer", InternalException.INTERNAL_ERROR);
            }
        } else if (currentState == KeyboardState.SYMBOLS) {
            if (currentState == targetState) {
                // Do nothing
            } else if (targetState == KeyboardState.ENGLISH || targetState == KeyboardState.ENGLISH_CAP) {
                tapKey(keyboardDumps.get(KeyboardState.SYMBOLS), "//*[@class='UIAKeyboard']/*[@text='more, letters']", false);
                if (targetState == KeyboardState.ENGLISH_CAP) transitionTo(KeyboardState.ENGLISH, KeyboardState.ENGLISH_CAP);
            } else if (targetState == KeyboardState.NUMBERS) {
                tapKey(keyboardDumps.get(KeyboardState.SYMBOLS), "//*[@class='UIAKeyboard']/*[@text='more, numbers']", false);
            } else if (targetState == KeyboardState.UNKNOWN) {
                transitionTo(KeyboardState.SYMBOLS, KeyboardState.ENGLISH);
                transitionTo(KeyboardState.ENGLISH, KeyboardState.UNKNOWN);
            } else {
                throw new InternalException(null, "Unsupported keyboard transfer", InternalException.INTERNAL_ERROR);
            }
        } else if (currentState == KeyboardState.UNKNOWN) {
            if (currentState == targetState) {
                // Do nothing
            } else if (targetState == KeyboardState.ENGLISH || targetState == KeyboardState.ENGLISH_CAP) {
                tapKey(keyboardDumps.get(KeyboardState.UNKNOWN), "//*[@class='UIAKeyboard']/*[@text='Next keyboard']", false);
                if (targetState == KeyboardState.ENGLISH_CAP) transitionTo(KeyboardState.ENGLISH, KeyboardState.ENGLISH_CAP);
            } else if (targetState == KeyboardState.NUMBERS) {
                transitionTo(KeyboardState.UNKNOWN, KeyboardState.ENGLISH);
                transitionTo(KeyboardState.ENGLISH, KeyboardState.NUMBERS);
            } else if (targetState == KeyboardState.SYMBOLS) {
                transitionTo(KeyboardState.UNKNOWN, KeyboardState.ENGLISH);
                transitionTo(KeyboardState.ENGLISH, KeyboardState.SYMBOLS);
            } else {
                throw new InternalException(null, "Unsupported keyboard transfer", InternalException.INTERNAL_ERROR);
            }
        } else {
            throw new InternalException(null, "Unsupported keyboard transfer", InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * For example, 'a' gives ENGLISH, 'A' gives ENGLISH_CAP, '5' gives NUMBERS and '#' gives
     * SYMBOLS. A character in no list gives UNKNOWN, and that layout is reached through Next
     * keyboard.
     */
    public KeyboardState classifyChar(char currentChar) {
        String c = String.valueOf(currentChar);
        for (String s : letterKeys) if (c.equals(s)) return KeyboardState.ENGLISH;
        for (String s : letterKeys) if (c.toLowerCase().equals(s)) return KeyboardState.ENGLISH_CAP;
        for (String s : numberKeys) if (c.equals(s)) return KeyboardState.NUMBERS;
        for (String s : symbolKeys) if (c.equals(s)) return KeyboardState.SYMBOLS;

        _log.debug("Unknown key: " + currentChar);
        return KeyboardState.UNKNOWN;
    }
}

/*
 * Turns a Java AWT key event, or a character plus a virtual key code, into the name of an Android
 * key code such as KEYCODE_A. The character is mapped first: letters and digits by rule,
 * punctuation through a table where shifted symbols share their base key. A non-zero key code that
 * names a special key then overrides that result. With no key code and no character match, the
 * character itself is checked against the same special keys, and null comes back when nothing
 * matches.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class KeycodeMapper {

    protected static Logger _log = Logger.getLogger(KeycodeMapper.class);

    /**
     * Interpret keycode event to android keyboard
     *
     * @param keyEvent java keyEvent
     * @return Android keycode
     */
    public static String keyEventToKeycode(final KeyEvent keyEvent) {
        // Example: typing 'q' with key code VK_Q yields KEYCODE_Q, since VK_Q is not one of the
        // overriding codes.
        return charToKeycode(keyEvent.getKeyChar(), keyEvent.getKeyCode());
    }

    /**
     * Interpret a character to keycode input
     *
     * @param ch key character
     * @param keyCode keycode
     * @return Android keycode
     */
    public static String charToKeycode(final char ch, final int keyCode) {
        // Logs the numeric value of the character, for example 65 for 'A'.
        _log.debug(Integer.valueOf(ch));
        String codeStr = null;
        if (Character.isLetter(ch)) {
            // Letters are upper-cased: 'q' gives KEYCODE_Q.
            codeStr = "KEYCODE_" + Character.toUpperCase(ch);
        } else if (Character.isDigit(ch)) {
            // Subtracting '0' turns the digit into its number: '7' gives 7, so KEYCODE_7.
            codeStr = "KEYCODE_" + (ch - '0');
        } else {
            // Symbols that share a key with another character map to that key's unshifted code, so
            // '!' gives KEYCODE_1 and '?' gives KEYCODE_SLASH; a character not listed leaves
            // codeStr null.
            switch (ch) {
                case '~':
                    codeStr = "KEYCODE_GRAVE";
                    break;
                case '`':
                    codeStr = "KEYCODE_GRAVE";
                    break;
                case '!':
                    codeStr = "KEYCODE_1";
                    break;
                case '@':
                    codeStr = "KEYCODE_AT";
                    // 77
                    break;
                case '#':
                    codeStr = "KEYCODE_3";
                    break;
                case '$':
                    codeStr = "KEYCODE_4";
                    break;
                case '%':
                    codeStr = "KEYCODE_5";
                    break;
                case '^':
                    codeStr = "KEYCODE_6";
                    break;
                case '&':
                    codeStr = "KEYCODE_7";
                    break;
                case '*':
                    codeStr = "KEYCODE_STAR";
                    break;
                case '(':
                    codeStr = "KEYCODE_9";
                    break;
                case ')':
                    codeStr = "KEYCODE_0";
                    break;
                case '-':
                    codeStr = "KEYCODE_MINUS";
                    break;
                case '_':
                    codeStr = "KEYCODE_MINUS";
                    break;
                case '=':
                    codeStr = "KEYCODE_EQUALS";
                    break;
                case '+':
                    // '+' has its own code rather than sharing KEYCODE_EQUALS with '='.
                    codeStr = "KEYCODE_PLUS";
                    break;
                case '?':
                    codeStr = "KEYCODE_SLASH";
                    break;
                case '/':
                    codeStr = "KEYCODE_SLASH";
                    break;
                case '<':
                    codeStr = "KEYCODE_COMMA";
                    break;
                case '>':
                    codeStr = "KEYCODE_PERIOD";
                    break;
                case '{':
                    codeStr = "KEYCODE_LEFT_BRACKET";
                    break;
                case '[':
                    codeStr = "KEYCODE_LEFT_BRACKET";
                    break;
                case '}':
                    codeStr = "KEYCODE_RIGHT_BRACKET";
                    break;
                case ']':
                    codeStr = "KEYCODE_RIGHT_BRACKET";
                    break;
                case '|':
                    codeStr = "KEYCODE_BACKSLASH";
                    break;
                case '\\':
                    codeStr = "KEYCODE_BACKSLASH";
                    break;
                case ';':
                    codeStr = "KEYCODE_SEMICOLON";
                    break;
                case ':':
                    codeStr = "KEYCODE_SEMICOLON";
                    break;
                case '\'':
                    codeStr = "KEYCODE_APOSTROPHE";
                    break;
                case '"':
                    codeStr = "KEYCODE_APOSTROPHE";
                    break;
                case ',':
                    codeStr = "KEYCODE_COMMA";
                    break;
                case '.':
                    codeStr = "KEYCODE_PERIOD";
                    break;
                // Only '\n' maps to enter; '\r' is not listed and VK_ENTER is not among the key
                // codes below, so it gives null.
                case '\n':
                    codeStr = "KEYCODE_ENTER";
                    break;
                case ' ':
                    codeStr = "KEYCODE_SPACE";
                    break;
                case '\b':
                    codeStr = "KEYCODE_DEL";
                    break;
                case '\t':
                    codeStr = "KEYCODE_TAB";
                    break;
            }
        }
        // A non-zero key code replaces the character result only when it matches one of the keys
        // below; otherwise the character result stands. Example: ESC with VK_ESCAPE gives
        // KEYCODE_BACK whatever the character mapping was.
        if (keyCode != 0) {
            // The checks are separate ifs, but a key code equals only one constant, so at most one
            // assignment happens.
            if (keyCode == KeyEvent.VK_HOME) {
                codeStr = "KEYCODE_HOME";
            }
            if (keyCode == KeyEvent.VK_PAGE_UP) {
                codeStr = "KEYCODE_MENU"; // use pageUp for menu
            }
            if (keyCode == KeyEvent.VK_PAGE_DOWN) {
                codeStr = "KEYCODE_STAR";// use pageDown for *
            }
            if (keyCode == KeyEvent.VK_ESCAPE) {
                codeStr = "KEYCODE_BACK"; //use ESC for back
            }
            if (keyCode == KeyEvent.VK_F3) {
                codeStr = "KEYCODE_CALL"; //use f3 for call
            }
            if (keyCode == KeyEvent.VK_F4) {
                codeStr = "KEYCODE_ENDCALL"; //use f4 for end call
            }
            if (keyCode == KeyEvent.VK_F5) {
                codeStr = "KEYCODE_SEARCH"; //use f5 for search
            }
            if (keyCode == KeyEvent.VK_F7) {
                codeStr = "KEYCODE_POWER"; //f7 for power
            }
            if (keyCode == KeyEvent.VK_RIGHT) {
                codeStr = "KEYCODE_DPAD_RIGHT";
            }
            if (keyCode == KeyEvent.VK_LEFT) {
                codeStr = "KEYCODE_DPAD_LEFT";
            }
            if (keyCode == KeyEvent.VK_UP) {
                codeStr = "KEYCODE_DPAD_UP";
            }
            if (keyCode == KeyEvent.VK_DOWN) {
                codeStr = "KEYCODE_DPAD_DOWN";
            }
            // AWT reports both shift keys as VK_SHIFT, so either one comes out as
            // KEYCODE_SHIFT_LEFT.
            if (keyCode == KeyEvent.VK_SHIFT) {
                codeStr = "KEYCODE_SHIFT_LEFT";
            }

        } else if (codeStr == null) {
            // no key code: the character carries the same virtual key values as above
            switch (ch) {
                // This switch runs only when the character mapping gave no result, so characters
                // such as 'r' (114) or '\'' (39) keep their own mapping. Unmapped characters such
                // as ESC (27) come out as the special keys below.
                case 27:
                    codeStr = "KEYCODE_BACK";
                    break;
                case 16:
                    codeStr = "KEYCODE_SHIFT_LEFT";
                    break;
                case 33:
                    codeStr = "KEYCODE_MENU";
                    break;
                case 34:
                    codeStr = "KEYCODE_STAR";
                    break;
                case 114:
                    codeStr = "KEYCODE_CALL";
                    break;
                case 118:
                    codeStr = "KEYCODE_POWER";
                    break;
                case 36:
                    codeStr = "KEYCODE_HOME";
                    break;
                case 115:
                    codeStr = "KEYCODE_ENDCALL";
                    break;
                case 116:
                    codeStr = "KEYCODE_SEARCH";
                    break;
                case 39:
                    codeStr = "KEYCODE_DPAD_RIGHT";
                    break;
                case 37:
                    codeStr = "KEYCODE_DPAD_LEFT";
                    break;
                case 38:
                    codeStr = "KEYCODE_DPAD_UP";
                    break;
                case 40:
                    codeStr = "KEYCODE_DPAD_DOWN";
                    break;
            }
        }

        // Null when no rule matched, so callers get no key name for that input.
        return codeStr;
    }
}

/*
 * Turns an AWT key event into an Android KEYCODE_ name, or null when no rule matches. The typed
 * character is tried first: letters, digits and a fixed punctuation table. Shifted symbols map to
 * the key that produces them, so '#' gives KEYCODE_3. If the event has no key code and no
 * character matched, some characters stand for device buttons instead. With a nonzero key code,
 * the listed navigation and function keys replace any result from the character.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class KeyCodeMapper {

	private static Logger _log = Logger.getLogger(KeyCodeMapper.class);

	public static String toKeyCode(KeyEvent event) {
		char i = event.getKeyChar();
		int keyCode = event.getKeyCode();
		String result = null;
		_log.debug(Integer.valueOf(i));
		if (Character.isLetter(i)) {

			// Letters are upper-cased, so 'a' and 'A' both give KEYCODE_A; isLetter also accepts
			// non-ASCII letters, which produce names with that letter.
			result = new StringBuilder().append("KEYCODE_").append(Character.toUpperCase(i)).toString();
		} else if (Character.isDigit(i)) {
			// Subtracting 48, the code of '0', turns the character into its value; for example '7'
			// (55) gives KEYCODE_7.
			result = new StringBuilder().append("KEYCODE_").append(i - 48).toString();
		} else {
			switch (i) {
			case ':':
			case ';':
				result = "KEYCODE_SEMICOLON";
				break;
			case '=':
				result = "KEYCODE_EQUALS";
				break;
			case '+':
				result = "KEYCODE_PLUS";
				break;
			case '<':
			case ',':
				result = "KEYCODE_COMMA";
				break;
			case '_':
			case '-':
				result = "KEYCODE_MINUS";
				break;
			case '>':
			case '.':
				result = "KEYCODE_PERIOD";
				break;
			case '?':
			case '/':
				result = "KEYCODE_SLASH";
				break;
			case '`':
			case '~':
				result = "KEYCODE_GRAVE";
				break;
			case '[':
			case '{':
				result = "KEYCODE_LEFT_BRACKET";
				break;
			case '\\':
			case '|':
				result = "KEYCODE_BACKSLASH";
				break;
			case ']':
			case '}':
				result = "KEYCODE_RIGHT_BRACKET";
				break;
			case '\'':
			case '"':
				result = "KEYCODE_APOSTROPHE";
				break;
			case '*':
				result = "KEYCODE_STAR";
				break;
			case ' ':
				result = "KEYCODE_SPACE";
				break;
			case '@':
				result = "KEYCODE_AT";
				break;
			// Shifted digit symbols map to the digit key they share on a standard layout, while
			// '*' and '@' have their own codes.
			case '!':
				result = "KEYCODE_1";
				break;
			case '#':
				result = "KEYCODE_3";
				break;
			case '$':
				result = "KEYCODE_4";
				break;
			case '%':
				result = "KEYCODE_5";
				break;
			case '^':
				result = "KEYCODE_6";
				break;
			case '&':
				result = "KEYCODE_7";
				break;
			case '(':
				result = "KEYCODE_9";
				break;
			case ')':
				result = "KEYCODE_0";
				break;
			case '\n':
				result = "KEYCODE_ENTER";
				break;
			case '\b':
				result = "KEYCODE_DEL";
				break;
			case '\t':
				result = "KEYCODE_TAB";
			}

		}
		
		// without a virtual key code the character itself selects the device key
		if (keyCode==0 && result == null)
			switch (i) {
			// With key code 0 this applies only when the character gave no result, so 'r' keeps
			// KEYCODE_R while ESC (27) gives KEYCODE_BACK.
			case 27:
				result = "KEYCODE_BACK";
				break;
			case '!':
				result = "KEYCODE_MENU";
				break;
			case 'r':
				result = "KEYCODE_CALL";
				break;
			case 's':
				result = "KEYCODE_ENDCALL";
				break;
			case 't':
				result = "KEYCODE_SEARCH";
				break;
			case 'v':
				result = "KEYCODE_POWER";
				break;
			case '\'':
				result = "KEYCODE_DPAD_RIGHT";
				break;
			case '%':
				result = "KEYCODE_DPAD_LEFT";
				break;
			case '&':
				result = "KEYCODE_DPAD_UP";
				break;
			case '(':
				result = "KEYCODE_DPAD_DOWN";
				break;
			case '"':
				result = "KEYCODE_STAR";
				break;
			case 16:
				result = "KEYCODE_SHIFT_LEFT";
				break;
			case '$':
				result = "KEYCODE_HOME";
			}
		else if (keyCode!=0)
			{
			// These checks run whenever the key code is nonzero and are not chained, so a match
			// overwrites any result from the character; for example, a Home key press gives
			// KEYCODE_HOME.
			if (keyCode==KeyEvent.VK_HOME ) 
					result = "KEYCODE_HOME";
			if (keyCode==KeyEvent.VK_PAGE_UP) 
					result = "KEYCODE_MENU";
			if (keyCode==KeyEvent.VK_PAGE_DOWN) 
					result = "KEYCODE_STAR";
			if (keyCode==KeyEvent.VK_ESCAPE ) 
					result = "KEYCODE_BACK";
			if (keyCode==KeyEvent.VK_F3 ) 
					result = "KEYCODE_CALL";
			if (keyCode==KeyEvent.VK_F4 ) 
					result = "KEYCODE_ENDCALL";
			if (keyCode==KeyEvent.VK_F5 ) 
					result = "KEYCODE_SEARCH";
			if (keyCode==KeyEvent.VK_F7 ) 
					result = "KEYCODE_POWER";
			if (keyCode==KeyEvent.VK_RIGHT) 
					result = "KEYCODE_DPAD_RIGHT";
			if (keyCode==KeyEvent.VK_LEFT) 
					result = "KEYCODE_DPAD_LEFT";
			if (keyCode==KeyEvent.VK_UP) 
					result = "KEYCODE_DPAD_UP";
			if (keyCode==KeyEvent.VK_DOWN) 
					result = "KEYCODE_DPAD_DOWN";
			if (keyCode==KeyEvent.VK_SHIFT) 
					result = "KEYCODE_SHIFT_LEFT";
		}
		return result;
	}
}

/*
 * Converts a one-character string, or a braced key name, into a key code and meta state. The
 * private constructor makes parse the only way to create an instance. Unknown input throws a
 * RuntimeException.
 */
package com.torlelin.device;

public final class KeyStroke2 {
	public int keyCode = -1;
	public int metaState = 0;

	private KeyStroke2(int keyCode, int metaState){
		this.keyCode = keyCode;
		this.metaState = metaState;
	}
	
	// key codes and meta states as sent to the device; meta state 1 adds shift
	public static KeyStroke2 parse(String s) {
		// Longer strings must be one of the braced names, matched ignoring case, so "{ENTER}"
		// gives 66. An empty string fails at charAt(0) below.
		if (s.length() > 1) {
			String lower = s.toLowerCase();

			if ("{escape}".equals(lower)) return new KeyStroke2(111, 0);
			
			if ("{enter}".equals(lower)) return new KeyStroke2(66, 0);
			if ("{home}".equals(lower)) return new KeyStroke2(3, 0);
			if ("{insert}".equals(lower)) return new KeyStroke2(124, 0);
			if ("{menu}".equals(lower)) return new KeyStroke2(82, 0);
			// {f2} returns the same code as {menu}.
			if ("{f2}".equals(lower)) return new KeyStroke2(82, 0);
			if ("{switch}".equals(lower)) return new KeyStroke2(95, 0);
			if ("{zoom_in}".equals(lower)) return new KeyStroke2(168, 0);
			if ("{zoom_out}".equals(lower)) return new KeyStroke2(169, 0);
			// {paste} is the only named key with a non-zero meta state.
			if ("{paste}".equals(lower)) return new KeyStroke2(50, 28672);			

			
			throw new RuntimeException("Unknow char number: " + s);
		}
		
		char ch = s.charAt(0);
		
		if (Character.isDigit(ch))
		{
			// '0' to '9' map to 7 to 16; for example, '5' gives 12.
			return new KeyStroke2(ch - '0' + 7, 0);
		}
		else if (ch >= 'a' && ch <= 'z')
		{
			// 'a' to 'z' map to 29 to 54; for example, 'c' gives 31. Upper-case letters reuse
			// these codes with meta 1.
			return new KeyStroke2(ch - 'a' + 29, 0);
		}
		else if (ch >= 'A' && ch <= 'Z')
		{
			return new KeyStroke2(ch - 'A' + 29, 1);
		}
		else {
			switch (ch)
			{
				case ' ': return new KeyStroke2(62, 0);
				case '\t': return new KeyStroke2(61, 0);
				case '\n': return new KeyStroke2(66, 0);
				
				// These shifted symbols reuse digit codes: '$' is 11, the code for '4', and ')' is
				// 7, the code for '0'.
				case '$': return new KeyStroke2(11, 1);
				case '%': return new KeyStroke2(12, 1);
				case '^': return new KeyStroke2(13, 1);
				case '&': return new KeyStroke2(14, 1);
				// '*', '+', '@' and '#' get their own codes with no shift, unlike the other
				// digit-row symbols.
				case '*': return new KeyStroke2(17, 0);
				case '(': return new KeyStroke2(16, 1);
				case ')': return new KeyStroke2(7, 1);
				case '!': return new KeyStroke2(8, 1);
				case '-': return new KeyStroke2(69, 0);
				case '_': return new KeyStroke2(69, 1);
				case '=': return new KeyStroke2(70, 0);
				case '+': return new KeyStroke2(81, 0);
				case '`': return new KeyStroke2(68, 0);
				case '~': return new KeyStroke2(68, 1);
				case '[': return new KeyStroke2(71, 0);
				case '{': return new KeyStroke2(71, 1);
				case ']': return new KeyStroke2(72, 0);
				case '}': return new KeyStroke2(72, 1);
				case '\\': return new KeyStroke2(73, 0);
				case '|': return new KeyStroke2(73, 1);
				case ';': return new KeyStroke2(74, 0);
				case ':': return new KeyStroke2(74, 1);
				case '\'': return new KeyStroke2(75, 0);
				case '"': return new KeyStroke2(75, 1);
				case ',': return new KeyStroke2(55, 0);
				case '<': return new KeyStroke2(55, 1);
				case '.': return new KeyStroke2(56, 0);
				case '>': return new KeyStroke2(56, 1);
				case '/': return new KeyStroke2(76, 0);
				case '?': return new KeyStroke2(76, 1);
				case '@': return new KeyStroke2(77, 0);
				case '#': return new KeyStroke2(18, 0);
				
				default:
					// This message gives the character's numeric value, while the multi-character
					// branch shows the string itself.
					throw new RuntimeException("Unknow char number: " + (int) ch);
			}
		}
	}



}

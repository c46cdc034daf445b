// Stand-in for org.restlet.data.CharacterSet (Restlet framework, not served by Maven Central):
// the character encoding of a body.
package org.restlet.data;

import java.nio.charset.Charset;

public final class CharacterSet {

	public static final CharacterSet UTF_8 = new CharacterSet("UTF-8");

	private final String name;

	private CharacterSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Charset toCharset() {
		return Charset.forName(name);
	}

	@Override
	public String toString() {
		return name;
	}
}

// Stand-in for org.restlet.representation.Representation (Restlet framework, not served by Maven
// Central): the body of a request or response, with its media type and character set.
package org.restlet.representation;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;

public abstract class Representation {

	private MediaType mediaType;
	private CharacterSet characterSet;

	protected Representation(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public CharacterSet getCharacterSet() {
		return characterSet;
	}

	public void setCharacterSet(CharacterSet characterSet) {
		this.characterSet = characterSet;
	}

	/**
	 * The charset to decode or encode the body with; UTF-8 when none is set.
	 */
	protected Charset charset() {
		return characterSet == null ? StandardCharsets.UTF_8 : characterSet.toCharset();
	}

	public abstract String getText() throws IOException;

	/**
	 * The text of a body, or null when there is none or it cannot be read.
	 */
	public static String textOf(Representation entity) {
		if (entity == null) {
			return null;
		}
		try {
			return entity.getText();
		} catch (IOException e) {
			return null;
		}
	}
}

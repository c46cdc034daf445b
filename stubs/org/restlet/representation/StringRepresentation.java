// Stand-in for org.restlet.representation.StringRepresentation (Restlet framework, not served by
// Maven Central): a body held as text.
package org.restlet.representation;

import org.restlet.data.MediaType;

public class StringRepresentation extends Representation {

	private final String text;

	public StringRepresentation(CharSequence text, MediaType mediaType) {
		super(mediaType);
		this.text = text == null ? null : text.toString();
	}

	@Override
	public String getText() {
		return text;
	}
}

// Stand-in for org.restlet.representation.InputRepresentation (Restlet framework, not served by
// Maven Central): a body read from a stream.
package org.restlet.representation;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.restlet.data.MediaType;

public class InputRepresentation extends Representation {

	private final InputStream stream;

	public InputRepresentation(InputStream stream, MediaType mediaType) {
		super(mediaType);
		this.stream = stream;
	}

	public InputStream getStream() {
		return stream;
	}

	/**
	 * Reads the rest of the stream; a stream can be read only once.
	 */
	@Override
	public String getText() throws IOException {
		return stream == null ? null : IOUtils.toString(stream, charset());
	}
}

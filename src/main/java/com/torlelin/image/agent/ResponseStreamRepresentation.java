package com.torlelin.image.agent;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/**
 * The body of an XML-RPC response over REST: the XML-RPC server writes the response into
 * {@link #getOut()}, and the body is the text written there.
 */
class ResponseStreamRepresentation extends Representation {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	ResponseStreamRepresentation() {
		super(MediaType.TEXT_XML);
	}

	OutputStream getOut() {
		return out;
	}

	@Override
	public String getText() {
		return new String(out.toByteArray(), charset());
	}
}

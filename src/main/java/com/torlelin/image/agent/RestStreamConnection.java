/*
 * Adapts a Restlet request and response to the XML-RPC server stream connection. The request body
 * is read as the input stream, and output goes through a response entity installed when the
 * connection is created.
 */
package com.torlelin.image.agent;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.xmlrpc.common.ServerStreamConnection;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;

public class RestStreamConnection implements ServerStreamConnection {

	private final Request request;
	private final Response response;

	private final InputRepresentation requestEntity;
	private final ResponseStreamRepresentation responseEntity;

	protected RestStreamConnection(Request request, Response response) {
		this.request = request;
		this.response = response;

		Representation requestEntity = this.request.getEntity();
		// Only stream-backed request entities are accepted; any other entity type makes
		// construction fail with a RuntimeException.
		if (requestEntity instanceof InputRepresentation) {
			this.requestEntity = (InputRepresentation) requestEntity;
		} else {
			throw new RuntimeException(
					"Internal error - could not convert rest request to stream.");
		}

		this.responseEntity = new ResponseStreamRepresentation();

		// The entity is set in the constructor, so whatever is later written to newOutputStream
		// becomes the response body.
		this.response.setEntity(responseEntity);
	}

	@Override
	public InputStream newInputStream() {
		return requestEntity.getStream();
	}

	@Override
	public OutputStream newOutputStream() {
		return responseEntity.getOut();
	}

	@Override
	public void close() {
		// nothing to close here
	}

}

// Stand-in for org.restlet.Response (Restlet framework, not served by Maven Central): the status
// and body that a restlet writes for a request.
package org.restlet;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

public class Response {

	private Status status = Status.SUCCESS_OK;
	private Representation entity;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Representation getEntity() {
		return entity;
	}

	public void setEntity(Representation entity) {
		this.entity = entity;
	}

	/**
	 * The body as text, or null when there is no body or it cannot be read.
	 */
	public String getEntityAsText() {
		return Representation.textOf(entity);
	}
}

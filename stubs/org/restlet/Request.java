// Stand-in for org.restlet.Request (Restlet framework, not served by Maven Central): an HTTP
// request with its method, addresses, routing attributes and body.
package org.restlet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

public class Request {

	private final Method method;
	private final Reference resourceRef;
	private final Reference hostRef;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private final Representation entity;

	/**
	 * @param method the HTTP method
	 * @param resourceUri the full address of the resource
	 * @param entity the body, or null
	 */
	public Request(Method method, String resourceUri, Representation entity) {
		this.method = method;
		this.resourceRef = new Reference(resourceUri);
		this.hostRef = new Reference(Reference.hostPart(resourceUri));
		this.entity = entity;
	}

	public Method getMethod() {
		return method;
	}

	public Reference getResourceRef() {
		return resourceRef;
	}

	public Reference getHostRef() {
		return hostRef;
	}

	/**
	 * The values that routing took from the address (for example "sessionId"); callers may add to
	 * it.
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Representation getEntity() {
		return entity;
	}

	/**
	 * The body as text, or null when there is no body or it cannot be read.
	 */
	public String getEntityAsText() {
		return Representation.textOf(entity);
	}
}

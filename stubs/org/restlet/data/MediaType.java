// Stand-in for org.restlet.data.MediaType (Restlet framework, not served by Maven Central): the
// content type of a body.
package org.restlet.data;

public final class MediaType {

	public static final MediaType APPLICATION_JSON = new MediaType("application/json");
	public static final MediaType TEXT_XML = new MediaType("text/xml");

	private final String name;

	private MediaType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}

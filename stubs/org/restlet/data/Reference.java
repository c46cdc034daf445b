// Stand-in for org.restlet.data.Reference (Restlet framework, not served by Maven Central): an
// address (URI) of a resource or host.
package org.restlet.data;

public class Reference {

	private final String uri;

	public Reference(String uri) {
		this.uri = uri;
	}

	/**
	 * The scheme and authority of an address, e.g. "http://host:8889" for
	 * "http://host:8889/wd/hub/session". An address without "//" is returned as it is.
	 */
	public static String hostPart(String uri) {
		if (uri == null) {
			return null;
		}
		int start = uri.indexOf("//");
		if (start < 0) {
			return uri;
		}
		int end = uri.indexOf('/', start + 2);
		return end < 0 ? uri : uri.substring(0, end);
	}

	@Override
	public String toString() {
		return uri;
	}
}

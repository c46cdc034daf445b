// Stand-in for org.restlet.data.Status (Restlet framework, not served by Maven Central): an HTTP
// status code.
package org.restlet.data;

public final class Status {

	public static final Status SUCCESS_OK = new Status(200);
	public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405);
	public static final Status SERVER_ERROR_INTERNAL = new Status(500);

	private final int code;

	private Status(int code) {
		this.code = code;
	}

	/**
	 * The status for an HTTP code; the constants above are returned for their own codes.
	 */
	public static Status valueOf(int code) {
		switch (code) {
		case 200:
			return SUCCESS_OK;
		case 405:
			return CLIENT_ERROR_METHOD_NOT_ALLOWED;
		case 500:
			return SERVER_ERROR_INTERNAL;
		default:
			return new Status(code);
		}
	}

	public int getCode() {
		return code;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Status && ((Status) o).code == code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	@Override
	public String toString() {
		return Integer.toString(code);
	}
}

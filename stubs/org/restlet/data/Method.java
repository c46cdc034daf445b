// Stand-in for org.restlet.data.Method (Restlet framework, not served by Maven Central): an HTTP
// method name such as GET or POST.
package org.restlet.data;

public class Method {

	private final String name;

	public Method(String name) {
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

// Stand-in for org.restlet.Restlet (Restlet framework, not served by Maven Central): the base
// class of the handlers that a Restlet router calls with each request and its response.
package org.restlet;

public class Restlet {

	/**
	 * Called for every request routed to this restlet. The base class has no state to prepare, so
	 * subclasses do all of the handling.
	 */
	public void handle(Request request, Response response) {
	}
}

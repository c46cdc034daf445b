/*
 * Contract for three ways of sending a request: a raw HTTP request, a MapCommand posted to a URI,
 * and a form body posted to a URL.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface NativeHttpClient {

	HttpResponse execute(HttpUriRequest request);

	String postCommand(URI uri, MapCommand cmd);
	
	String postFormData(String url, String body);

}

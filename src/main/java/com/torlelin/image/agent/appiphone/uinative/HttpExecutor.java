/*
 * Single-method abstraction for executing an HTTP request, implemented by SimpleHttpClient and
 * UsbHttpClient.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface HttpExecutor {
	public HttpResponse execute(HttpUriRequest request) throws IOException;
}

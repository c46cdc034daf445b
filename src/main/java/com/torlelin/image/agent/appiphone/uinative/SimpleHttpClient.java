/*
 * Sends HTTP requests over the network through a lazily built pooled client stored in the
 * inherited httpClient field.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class SimpleHttpClient extends UiRequestSender implements HttpExecutor {

	@Override
	protected final synchronized void init() {
		if (this.httpClient == null) {
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 60000);
			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
					SchemeRegistryFactory.createDefault());
			cm.setMaxTotal(10);
			cm.setDefaultMaxPerRoute(20);

			this.httpClient = new DefaultHttpClient(cm, params);
		}
	}

	@Override
	public final synchronized HttpResponse execute(HttpUriRequest request) throws IOException {
		init();
		return httpClient.execute(request);
	}

	
}

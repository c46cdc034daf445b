/*
 * Sends requests through one shared Apache HttpClient, which is built lazily with a thread-safe
 * pooled connection manager unless setClient supplied one first. The client reference is read
 * under the object's lock, but the request runs outside it, so several threads can send requests
 * over the pool at once.
 */
package com.torlelin.image.agent.appiphone.uinative;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class PooledHttpClient extends CommandClient implements NativeHttpClient {

	/**
	 * A client set before the first request is kept, because init only builds one when none is
	 * present.
	 */
	public void setClient(HttpClient client) {
		httpClient = client;
	}
	
	@Override
	protected  synchronized void init() {
		if (httpClient == null) {
			BasicHttpParams params = new BasicHttpParams();
			// 10 s to connect and 60 s per read. The per-route limit of 20 exceeds the total of
			// 10, so the total cap governs.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 60000);
			ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(
					SchemeRegistryFactory.createDefault());
			mgr.setMaxTotal(10);
			mgr.setDefaultMaxPerRoute(20);
			httpClient = new DefaultHttpClient(mgr, params);
		}
	}
	
	@Override
	@SneakyThrows
	public HttpResponse execute(HttpUriRequest request) {
		HttpClient client;
		synchronized (this) {
			init();
			client = httpClient;
		}
		return client.execute(request);
	}

}

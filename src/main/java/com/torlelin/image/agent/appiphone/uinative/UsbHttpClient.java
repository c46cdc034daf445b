/*
 * Sends HTTP requests either over a socket opened through a DeviceBridge or, when no socket is
 * opened, over ordinary network connections. create picks the mode and init lazily builds the
 * matching client. execute and sendFormRequest take turns on a shared lock, so their requests do
 * not interleave on the one socket.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.image.agent.iphone.iosbridge.PortType;
import com.torlelin.logging.LoggerFactory;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.log4j.Logger;

public class UsbHttpClient extends UiRequestSender implements HttpExecutor {

	/**
	 * The socket itself when there is one, otherwise a private object.
	 */
	private final Object lock;

	public Socket socket;

	private static Logger _log = LoggerFactory.getLogger(UsbHttpClient.class);

	private UsbHttpClient(Socket socket) {
		this.socket = socket;
		if (socket != null) {
			lock = socket;
		} else {
			lock = new Object();
		}
	}

	@Override
	public final synchronized void init() {
		if (this.httpClient == null) {
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 2000);
			HttpConnectionParams.setSoTimeout(params, 60000);

			// With a socket, an 'http' scheme on port 80 is registered whose factory returns that
			// socket, under NoopConnectionManager; both modes use a 2-second connect timeout.
			if (socket != null) {
				ClientConnectionManager conMng = new NoopConnectionManager();
				SchemeSocketFactory socketFactory = new ClientSocketFactory(this);
				Scheme scheme = new Scheme("http", 80, socketFactory);
				conMng.getSchemeRegistry().register(scheme);
				this.httpClient = new DefaultHttpClient(conMng, params);
			} else {
				this.httpClient = new DefaultHttpClient(params);
			}
		}
	}

	public static synchronized UsbHttpClient create(DeviceBridge bridge,PortType portType,String deviceId)
		{
		
		UsbHttpClient client = null;
		try {
			if (bridge != null) {
				// A socket is opened only with a bridge and the device id 'usb'; the
				// instrumentation port passes false as the second argument, every other port
				// passes true.
				if ("usb".equals(deviceId)) {
					Socket socket;
					if (!portType.equals(PortType.instrumentation)) {
						socket = bridge.openSocket(portType, true);
					} else {
						socket = bridge.openSocket(portType, false);
					}
					client = new UsbHttpClient(socket);
				}
			}
		} catch (Exception e) {
			// PortNotFoundOnDeviceException is wrapped without a warning log; any other exception
			// is logged first.
			if (!(e instanceof PortNotFoundOnDeviceException)) {
				_log.warn("Exception caught", e);
			}
			throw new RuntimeException(e.getMessage(), e);
		}
		if (client == null) {
			client = new UsbHttpClient(null);
		}
		return client;
	}

	@Override
	public final String sendFormRequest(String url, String requestSource) {

		synchronized (lock) {
			return super.sendFormRequest(url, requestSource);
		}
	}
	
	@Override 
	public final HttpResponse execute(HttpUriRequest request) throws IOException {
		init();
		synchronized (lock) {
			return httpClient.execute(request);
		}
	}
	
	
}

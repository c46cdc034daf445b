/*
 * Sends HTTP requests to a device service over a single socket from the device bridge, or through
 * a plain HttpClient when there is no socket. connect builds an instance, and init lazily wraps
 * the socket in a connection manager whose http scheme takes its socket from SocketSchemeFactory,
 * which returns this client's socket. postCommand, postFormData and execute all synchronize on
 * lock, so requests on one socket go out one after another.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.logging.LoggerFactory2;

import java.net.Socket;
import java.net.URI;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.log4j.Logger;

public class SocketHttpClient extends CommandClient implements
		NativeHttpClient {
	
	private static Logger _log = LoggerFactory2.getLogger(SocketHttpClient.class);

	Socket socket;

	/**
	 * With a socket, the socket itself is the lock, so clients built on the same socket share it;
	 * without one, a private object is used.
	 */
	private SocketHttpClient(Socket socket) {
		this.socket = socket;
		if (socket != null) {
			lock = socket;
		} else {
			lock = new Object();
		}
	}
	
	public void close() {
		IOUtils.closeQuietly(socket);
	}

	/**
	 * Only the "usb" type opens a socket: INSTRUMENTATION asks for a new bridge socket, and other
	 * services get one from getBridgeSocket. A null device or any other type gives a socketless
	 * client.
	 */
	public static synchronized SocketHttpClient connect(IosDevice device, Service service, String connectionType) {
		SocketHttpClient client = null;
		if (device != null) {
			try {
				if ("usb".equals(connectionType)) {
					Object ret = null;
						Socket o;
						if (service.equals(Service.INSTRUMENTATION)) {
							o = device.openBridgeSocket(service, false);
						} else {
							o = device.getBridgeSocket(service); 
						}
						ret = o;
					client = new SocketHttpClient((Socket) ret);
				}
			} catch (Exception e) {
				// PortNotFoundOnDeviceException is not logged, but like every failure it is
				// rethrown wrapped, with its message kept.
				if (!(e instanceof PortNotFoundOnDeviceException)) {
					_log.warn("Exception caught", e);
				}
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		if (client == null) {
			client = new SocketHttpClient(null);
		}
		return client;
	}

	@Override
	public synchronized void init() {
		if (httpClient == null) {
			BasicHttpParams params = new BasicHttpParams();
			// 2 s to connect and 60 s per read, for both the socket and the plain client.
			HttpConnectionParams.setConnectionTimeout(params, 2000);
			HttpConnectionParams.setSoTimeout(params, 60000);
			if (socket != null) {
				ClientConnectionManager ccm = new NoopConnectionManager();
				SocketSchemeFactory socketSchemeFactory = new SocketSchemeFactory(this);
				// Registered as the http scheme, so http requests get their socket from the
				// factory rather than by resolving the URI's host.
				Scheme scheme = new Scheme("http", 80, socketSchemeFactory);
				ccm.getSchemeRegistry().register(scheme);
				httpClient = new DefaultHttpClient(ccm, params);
			} else {
				httpClient = new DefaultHttpClient(params);
			}
		}
	}
	
	private final Object lock;
	@Override
	public String postCommand(URI uri, MapCommand command) {
		synchronized (lock) {
			return super.postCommand(uri, command);
		}
	}
	
	@Override
	public String postFormData(String url, String body) {
		synchronized (lock) {
			return super.postFormData(url, body);
		}
	}

	@Override
	@SneakyThrows
	public HttpResponse execute(HttpUriRequest request) {
		init();
		HttpResponse ret = null;
		synchronized (lock) {
			ret = httpClient.execute(request);
		}
		return ret;
	}
}

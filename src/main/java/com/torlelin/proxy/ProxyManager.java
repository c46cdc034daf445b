package com.torlelin.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

/**
 * The program's default ProxySelector. Connections to this machine (the agent port and the
 * forwarded device ports) never go through a proxy; all others are handed to the selector that was
 * the default before (the delegate), or go direct when there is none.
 */
public class ProxyManager extends ProxySelector {

	private static final ProxyManager INSTANCE = new ProxyManager();

	private volatile ProxySelector delegate;

	public static ProxyManager getInstance() {
		return INSTANCE;
	}

	public void setDelegate(ProxySelector delegate) {
		// Never its own delegate, which would recurse without end.
		this.delegate = delegate == this ? null : delegate;
	}

	public ProxySelector getDelegate() {
		return delegate;
	}

	@Override
	public List<Proxy> select(URI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("URI is null");
		}
		ProxySelector current = delegate;
		if (current == null || isLocal(uri.getHost())) {
			return Collections.singletonList(Proxy.NO_PROXY);
		}
		return current.select(uri);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		ProxySelector current = delegate;
		if (current != null) {
			current.connectFailed(uri, sa, ioe);
		}
	}

	private static boolean isLocal(String host) {
		if (host == null || host.isEmpty() || "localhost".equalsIgnoreCase(host)) {
			return true;
		}
		try {
			// Only literal addresses are checked, so no name is looked up here.
			if (host.matches("[0-9.]+") || host.indexOf(':') != -1) {
				InetAddress address = InetAddress.getByName(host);
				return address.isLoopbackAddress();
			}
		} catch (UnknownHostException e) {
			// not a literal address
		}
		return false;
	}
}

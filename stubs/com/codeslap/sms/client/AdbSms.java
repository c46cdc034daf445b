// Stand-in for com.codeslap.sms.client.AdbSms (client of an SMS helper app on an Android device,
// not served by Maven Central). The helper app and its protocol are not part of this project:
// ping really checks that the forwarded port answers, but no message is ever read, so the callers'
// waits end with "no message", and clearing has nothing to clear.
package com.codeslap.sms.client;

import com.codeslap.sms.common.bean.GetAllMessagesResponse;
import com.codeslap.sms.common.bean.SmsMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.SocketFactory;

public class AdbSms {

	private static final int CONNECT_TIMEOUT_MS = 2000;

	private final URI address;
	private final SocketFactory socketFactory;

	/**
	 * @param address the forwarded helper, e.g. "http://localhost:54546"
	 * @param socketFactory makes the connections (a tunnel for remote devices)
	 */
	public AdbSms(String address, SocketFactory socketFactory) {
		this.address = URI.create(address);
		this.socketFactory = socketFactory;
	}

	/**
	 * True when a connection to the helper's address can be opened.
	 */
	public boolean ping() {
		int port = address.getPort() < 0 ? 80 : address.getPort();
		try (Socket socket = socketFactory.createSocket()) {
			socket.connect(new InetSocketAddress(address.getHost(), port), CONNECT_TIMEOUT_MS);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * No message can be read without the helper app's protocol: always null.
	 */
	public SmsMessage getLastSms() {
		return null;
	}

	/**
	 * No message can be read without the helper app's protocol: always null.
	 */
	public GetAllMessagesResponse getAllMessages() {
		return null;
	}

	/**
	 * Nothing was read, so nothing is cleared.
	 */
	public void clearMessages(String threadId) {
	}
}

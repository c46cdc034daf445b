/*
 * Sends text to a keyboard service over a TCP socket using a line-based JSON protocol: each
 * request is one JSON object plus a newline, and each reply is read as one line. The socket and
 * its UTF-8 reader and writer are opened by the constructor, so a failed connection makes
 * construction throw. sendCommand runs one exchange at a time under a lock, writes the request,
 * and hands the blocking readLine to a pooled ResponseReader that resumes a Waiter; if no reply
 * has arrived when the wait ends, the read is cancelled through FutureCanceller.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.StringHolder;
import com.torlelin.utils.Waiter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyboardSocketClient {
	static Logger _log = LoggerFactory.getLogger(KeyboardSocketClient.class);
	InetSocketAddress address;
	private SocketFactory socketFactory;

	private Socket socket = null;
	BufferedReader reader = null;
	private BufferedWriter writer = null;
	private ExecutorService executor = null;
	/**
	 * Holds one request and its reply together, so a reply cannot be taken by another caller's
	 * exchange.
	 */
	private Lock lock = new ReentrantLock(false);

	public KeyboardSocketClient(InetSocketAddress address, SocketFactory socketFactory) {
		this.address = address;
		this.socketFactory = socketFactory;
		init();
	}

	/**
	 * SneakyThrows lets an IOException from connecting escape unchecked; a configured
	 * SocketFactory is used in preference to a plain Socket.
	 */
	@SneakyThrows
	private  void init(){
		InetAddress serverAddress = address.getAddress();
		_log.info("init socket to the address " + serverAddress);
		if (socketFactory != null) {
			socket = socketFactory.createSocket(serverAddress, address.getPort());
		} else {
			socket = new Socket(serverAddress, address.getPort());
		}
		reader=new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
	}


	private String sendCommand(String json) {
		// Null is rejected up front because it would otherwise be written as the text "null".
		if (json == null) {
			throw new InternalException(null, "Cannot send null command", "INTERNAL_ERROR");
		}
		StringHolder readString= new StringHolder();
		try {
			_log.debug("write json: " + json);
			lock.lock();
			
			try {
				writer.write(json + '\n');
				writer.flush();
				
				// The pool is created on the first command and reused by every later one.
				if (executor == null) {
					executor = Executors.newCachedThreadPool();
				}

				Waiter wait = new Waiter();
				AtomicBoolean running = new AtomicBoolean(true);
				Future<?> future = executor.submit(new ResponseReader(this,
						readString, running, wait));

				try {
					// Returns when ResponseReader resumes the Waiter or the four seconds run out;
					// an interrupt is only logged, and the method goes on with whatever the holder
					// contains.
					wait.waitFor(4000);// wait max 4 sec
				} catch (InterruptedException e) {
					_log.error("Keyboard didn't response. Timeout", e);
				}

				//if we didn't got a response - cancel the reader
				if (running.get()) {
					// running is still true only while ResponseReader has not finished, so only an
					// unfinished read is cancelled.
					executor.submit(new FutureCanceller(this, future));
				}
			} finally {
				lock.unlock();
			}
			_log.debug("read result: " + readString.toString());
			return readString.toString();
		} catch (IOException e) {
			throw new InternalException(e, "Unable to read write ", "OPERATION_FAILURE");
		}
	}

	/**
	 * Closing the socket also closes its streams; any failure here is ignored.
	 */
	public void close() {
		try {
			if  (socket!=null) {
				socket.close();
			}
		} catch (Exception ignore) {
			//nothing to do when we close socket 
		}

	}

	/**
	 * Sends {"text": text} and reads the reply's "result" string through Boolean.valueOf, so only
	 * "true" in any letter case gives true; a null reply gives false, while a reply that is not
	 * JSON or lacks "result" throws from JSONObject.
	 */
	public boolean sendText(String text) {
		JSONObject dto = new JSONObject();
		dto.put("text", text);
		String json = sendCommand(dto.toString());
		if (json == null){
			return false;
		}
		JSONObject jObject = new JSONObject(json);
		return Boolean.valueOf(jObject.getString("result"));
	}

}

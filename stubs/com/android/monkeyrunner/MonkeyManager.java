// Stand-in for com.android.monkeyrunner.MonkeyManager (monkeyrunner, not served by Maven Central):
// sends touch, key and wake events to the device's "monkey --port" server over its line protocol
// (one command a line, answered by a line starting with OK or ERROR).
package com.android.monkeyrunner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class MonkeyManager {

	private final Socket socket;
	private final BufferedReader reader;
	private final BufferedWriter writer;

	public MonkeyManager(Socket socket) throws IOException {
		this.socket = socket;
		this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII));
	}

	/**
	 * Sends one command and reads its reply: true for OK, false for ERROR. A closed connection
	 * throws.
	 */
	private synchronized boolean send(String command) throws IOException {
		writer.write(command);
		writer.write('\n');
		writer.flush();
		String reply = reader.readLine();
		if (reply == null) {
			throw new IOException("Monkey closed the connection on: " + command);
		}
		return reply.startsWith("OK");
	}

	public boolean touchDown(int x, int y) throws IOException {
		return send("touch down " + x + " " + y);
	}

	public boolean touchUp(int x, int y) throws IOException {
		return send("touch up " + x + " " + y);
	}

	public boolean touchMove(int x, int y) throws IOException {
		return send("touch move " + x + " " + y);
	}

	public boolean tap(int x, int y) throws IOException {
		return send("tap " + x + " " + y);
	}

	public boolean keyDown(String keyName) throws IOException {
		return send("key down " + keyName);
	}

	public boolean keyUp(String keyName) throws IOException {
		return send("key up " + keyName);
	}

	public boolean press(String keyName) throws IOException {
		return send("press " + keyName);
	}

	public boolean wake() throws IOException {
		return send("wake");
	}

	/**
	 * Asks the monkey server to stop and closes the connection; failures are ignored.
	 */
	public void quit() {
		try {
			writer.write("quit\n");
			writer.flush();
		} catch (IOException e) {
			// the connection is already gone
		}
		try {
			socket.close();
		} catch (IOException e) {
			// nothing more to release
		}
	}
}

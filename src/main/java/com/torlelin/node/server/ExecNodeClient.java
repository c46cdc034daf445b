/*
 * Blocking client for ExecNodeServer that connects to the loopback address at construction and
 * exchanges length-prefixed JSON. writeCommand frames a Gson-serialized Command, readMessage reads
 * one framed reply, and Gson turns that reply into a Response. The public send methods are
 * synchronized, so a request and its reply never interleave with another exchange on the shared
 * socket. An IOException during an exchange closes the socket, and @SneakyThrows lets the wrapping
 * IOException escape without a throws clause.
 */
package com.torlelin.node.server;

import com.torlelin.node.server.operations.data.Command;
import com.torlelin.node.server.operations.data.InitDeviceProperties;
import com.torlelin.node.server.operations.data.OrientationCommandProperties;
import com.torlelin.node.server.operations.data.RebootDeviceProperties;
import com.torlelin.node.server.operations.data.Response;
import com.torlelin.node.server.operations.data.ScreenCaptureProperties;
import com.google.gson.Gson;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecNodeClient implements Closeable {
	private static Logger log = LoggerFactory.getLogger(ExecNodeClient.class);
	private int serverPort;
	private String host = "127.0.0.1";

	private Socket socket;

	private final Gson gson;


	public ExecNodeClient(int serverPort) {
		log.debug(String.format("Constructed new ExecNodeClient for serverPort %d on %s",serverPort,host));
		this.serverPort = serverPort;
		open();
		gson = new Gson();
	}

	@SneakyThrows
	synchronized private void open()  {

		if (socket != null) {
			log.debug(String.format("while opening, closing existing connection in ExecNodeClient for serverPort %d on %s",serverPort,host));
			this.close();
		}
		socket = new Socket();
		// The connect attempt waits up to 60 seconds (60000 ms).
		socket.connect(new InetSocketAddress(host, serverPort),1000*60);
		log.info("Created ExecNodeClient to port " + serverPort);

	}

	@Override
	synchronized public void close()  {
		log.info("Closing ExecNodeClient to port " + serverPort);
		IOUtils.closeQuietly(socket);
	}

	// 4-byte big-endian length prefix
	private int readLength() throws IOException {
		byte[] sizeBuffer = new byte[4];

		readFully(sizeBuffer);

		// For example, bytes 00 00 10 00 give 16*256 = 4096.
		return (sizeBuffer[3] & 0xff) + ((sizeBuffer[2] & 0xff)  << 8) + ((sizeBuffer[1] & 0xff)  << 16) + ((sizeBuffer[0]  << 24));
	}

	private void writeLength(int length) throws IOException {
		OutputStream os = this.socket.getOutputStream();
		os.write(((length >>> 24) & 0xFF));
		os.write(((length >>> 16) & 0xFF));
		os.write(((length >>> 8) & 0xFF));
		os.write(((length >>> 0) & 0xFF));
	}

	private void readFully(byte[] data) throws IOException {
		for (int i = 0; i < data.length;) {
			int read = socket.getInputStream().read(data, i, data.length - i);
			if (read < 0) {
				// The message reports the bytes expected and the bytes received so far, for
				// example needed 4, got 2.
				throw new EOFException(String.format("Could not read fully, needed %d bytes, got %d",data.length,i));
			}
			i+=read;
		}
	}

	@SneakyThrows
	synchronized public Response sendAndReceive(Command command,int timeout) {
		try {
			writeCommand(command);
			// Saves the socket's read timeout so a per-call timeout does not carry over to later
			// calls.
			int connTimeout= this.socket.getSoTimeout();
			try {
				// A timeout of 0 or 1 keeps the current read timeout. A value such as 120000 waits
				// up to two minutes for the reply; past that, a SocketTimeoutException closes the
				// connection.
				if(timeout>1) {
					this.socket.setSoTimeout(timeout);
				}
				String message = readMessage();
				Response response = gson.fromJson(message, Response.class);
				return response;
			}finally {
				// After a failure the socket may already be closed, in which case restoring the
				// timeout is skipped.
				if(isOpen()) {
					this.socket.setSoTimeout(connTimeout);
				}
			}
		} catch(IOException e) {
			this.close();
			throw new IOException("Could not send command "+command.getId(),e);
		}
	}

	@SneakyThrows
	synchronized public void submitCommand(Command command) {
		try {
			// With mainThread false the server acknowledges at once and runs the command in the
			// background. The reply read here is therefore only that acknowledgement, and the
			// command's own result never reaches this client.
			command.setMainThread(false);
			writeCommand(command);
			int connTimeout = this.socket.getSoTimeout();
			try {
				// The acknowledgement must arrive within one second.
				this.socket.setSoTimeout(1000);
				String message = readMessage();
				Response response = gson.fromJson(message, Response.class);
				if (!response.isStatus()) {
					log.warn("Error in submitting command " + command + " : " + response.getMessage());
				}
			} finally {
				if (isOpen()) {
					this.socket.setSoTimeout(connTimeout);
				}
			}
		}catch(IOException e) {
			this.close();
			throw new IOException("Could not submit command "+command.getId(),e);
		}
	}

	public boolean isOpen() {
		Socket sock = this.socket;
		// close() leaves the field set, so a closed socket is detected through isClosed.
		return sock!=null && sock.isConnected() && !sock.isClosed();
	}

	private String readMessage() throws IOException {

		int length = readLength();

		byte[] buffer = new byte[length];
		readFully(buffer);

		String message = new String(buffer);

		return message;
	}

	@SneakyThrows
	private void writeCommand(Command command) {
		String json = gson.toJson(command);
		byte[] msgBytes = json.getBytes();
		writeLength(msgBytes.length);
		this.socket.getOutputStream().write(msgBytes);
	}

/**
 * Sample session against port 7900: initialise, query orientation, fire off a screen capture
 * without waiting for its result, then reboot with a read timeout 5 seconds longer than the reboot
 * command's own timeout.
 */
public static void main(String[] args) {
	try(ExecNodeClient client = new ExecNodeClient(7900)) {
		client.sendAndReceive(new InitDeviceProperties(),120_000);
		Response response = client.sendAndReceive(new OrientationCommandProperties().setQuery(true),9999999);
		String msg = response.isStatus()+" : "+response.getMessage();
		System.out.println(msg);
		log.debug(msg);
		client.submitCommand(new ScreenCaptureProperties().setQuality(80));
		msg="sent screen props";
		System.out.println(msg);
		log.debug(msg);
		client.sendAndReceive(new RebootDeviceProperties().setTimeout(120_000),125_000);
	} catch (Exception e) {
		// IOExceptions are thrown sneakily; anything else propagates
		if (!(e instanceof IOException)) {
			throw e;
		}
		System.err.println("ExecNodeClient issue");
		e.printStackTrace();
		log.error("ExecNodeClient issue",e);
	}
}
}

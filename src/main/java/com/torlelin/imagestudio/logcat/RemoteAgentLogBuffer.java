/*
 * Ring buffer fed over a socket from a remote agent. Adding the first listener connects: the agent
 * is asked for its logging port, sends a 4-byte logger id, and that id is registered before a
 * RemoteLogReader thread starts dispatching messages. The buffer is its own first listener, so
 * each received message is formatted and stored. Removing the last listener, or any reader
 * failure, stops the agent-side logger.
 */
package com.torlelin.imagestudio.logcat;

import com.android.ddmlib.logcat.LogCatMessage;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.android.LogCatFormatter;
import com.torlelin.device.android.LogCatListener2;
import com.torlelin.image.agent.InternalException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RemoteAgentLogBuffer extends LogBuffer implements LogCatListener2  {
	Logger log = Logger.getLogger(RemoteAgentLogBuffer.class);
	private final double agentVersion;

	private final AndroidDevicesService agentClient;
	private final String serialNumber;
	private final String host;
	private final int port;
	private final String authToken;
	private final boolean secure;
	/**
	 * Shared with RemoteLogReader and the id read loop; set by stopSource and by the reader on any
	 * failure.
	 */
	AtomicBoolean stopped=new AtomicBoolean(false);
	/**
	 * Filled by connect and then used to register, query and stop this logger on the agent.
	 */
	private byte[] loggerId = new byte[4];
	private RemoteLogReader readerThread;
	List<LogCatListener2> listeners = new CopyOnWriteArrayList<>();

	public RemoteAgentLogBuffer(AndroidDeviceController device, int capacity)
	{
		super(capacity);
		this.serialNumber = device.getDeviceInfo().getSerialNumber();
		// The three parts are used as host, agent port and auth token.
		String[] s = RemoteAgentManager.splitHostAndPort(device.getDeviceInfo().getAgentAddress());
		host = s[0];
		port = Integer.parseInt(s[1]);
		authToken = s[2];
		secure = device.getDeviceInfo().isSecured();
		agentClient = AgentManagementClientFactory
				.createAndroidService(host, port, authToken, 60*1000, secure);
		agentVersion = RemoteAgentManager.getAgentVersionNumber(RemoteAgentManager.getInstance()
				.findAgent(device.getDeviceInfo().getAgentAddress()));
		// Adding itself as the first listener triggers connect, so the socket is open once the
		// constructor returns.
		addListener(this);
	}

	private void connect() throws IOException {
			// This local port is the logging service port and is the one the socket connects to;
			// the factory below is built with the agent's own port from the address.
			int port = agentClient.getDeviceLoggingServicePort();
		Socket socket = null;
		SocketFactory socketFactory = AgentManagementClientFactory
				.getRemoteAgentSocketFactory(host, this.port, authToken, secure);
 		try {
			socket = socketFactory.createSocket(host, port);
			BufferedInputStream in = new BufferedInputStream(
				 socket.getInputStream());

			// the agent first sends the 4-byte logger id
			int bytesRead = in.read(loggerId, 0, 4);
			// read may return fewer than 4 bytes, so it keeps reading at the current offset until
			// all 4 arrive or stop is requested.
			while (bytesRead<4 && !stopped.get())
				bytesRead+=in.read(loggerId,bytesRead,4-bytesRead);
		} catch (IOException e) {
			IOUtils.closeQuietly(socket);
			String errorMsg = ("Failed to create remote agent logger connection");
			log.error(errorMsg, e);
			throw new InternalException(null,errorMsg,"UNKNOWN");
		}
		this.agentClient.registerAndroidLogger(this.serialNumber, loggerId);
		readerThread=new RemoteLogReader(this, socket);
		readerThread.start();
	}

	@Override
	public void onLogCatMessage(LogCatMessage msg) {
		addMessage(LogCatFormatter.formatMessage(msg));
	}

	@Override
	public void stopSource() {
		stopped.set(true);
		if (readerThread!=null)
			readerThread.interrupt();
		try {
			this.agentClient.stopAndroidLogger(this.serialNumber,loggerId);
		}catch (Exception ex){
			log.error("Failed to stop remote Android logger", ex);
		}
	}

	@Override
	public boolean isRunning() {
		// Agents older than 11.8 are queried by serial number, and newer ones by logger id.
		if (agentVersion  < 11.8)
			return this.agentClient.isAndroidLoggerRunning(this.serialNumber);
		else
			return this.agentClient.isAndroidLoggerRunning(loggerId);
	}

	@Override
	public void removeListener(LogCatListener2 listener) {
		listeners.remove(listener);
		// Removing the last listener stops the remote logger.
		if (listeners.isEmpty())stopSource();
	}

	@Override
	public void addListener(LogCatListener2 listener)
	{
		try {
			listeners.add(listener);
			// Only the change from zero to one listener connects; an IOException is logged and the
			// listener stays in the list.
			if (listeners.size()== 1)
				connect();
		} catch (IOException e) {
			log.error("Failed to register android logger",e);
		}
	}
}

/*
 * Runs a single debug session that exposes a remote cloud Android device to local adb tools by
 * forwarding the local adb port to the device's agent. startDebug checks the device and compares
 * the local and remote adb versions. It then disconnects the local bridge, kills the local adb
 * server and binds a Netty forwarder on loopback port 5037. stopBridge closes that forwarder,
 * turns the local bridge back on and clears the session. Both are synchronized on the singleton
 * and share the current device and bridge, so at most one device is under debug at a time.
 */
package com.torlelin.device.adbbridge;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceListener2;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.RemoteDeviceManager;
import com.torlelin.device.instrumentation.android.ApkBuildTools;
import com.torlelin.device.instrumentation.android.ProcessResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.utils.OsUtils;

import com.torlelin.device.DeviceInfoImpl;
import imagestudio.ProcessKiller;
import imagestudio.model.AppSettings;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class DebugManager {

	private static Logger _log = Logger.getLogger(DebugManager.class);
	private static DebugManager instance = null;
	private int androidPort = -1;
	private Forwarder bridge = null;
	private AbstractDevice device = null;
	
	/**
	 * Set this before startDebug to be told when a session starts and stops. A null value means no
	 * notification is sent.
	 */
	public DebugCallback callback = null;
	
	/**
	 * Added to the registry when a session starts and removed in stopBridge, so a change in the
	 * debugged device's status can end the session.
	 */
	private static final DeviceListener2 deviceListener = new DeviceStateListener();

	private DebugManager() {
		
	}

	public static void unregisterDeviceListener() {
		DeviceRegistry.getInstance().removeListener(deviceListener);
	}

	/**
	 * Creates the singleton lazily, using double-checked locking on the class.
	 */
	public static DebugManager getInstance() {

		if (instance == null) {
			synchronized (DebugManager.class) {
				if (instance == null) {
					instance = new DebugManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Returns true only when the device and its info are non-null, the info is marked remote, and
	 * the type is ANDROID.
	 */
	public static boolean isRemoteAndroid(AbstractDevice device) {
		if (device == null) {
			return false;
		}

		final DeviceInfoImpl info = device.getDeviceInfo();
		if (info == null) {
			return false;
		}

		if (info.isRemote() == false) {
			return false;
		}

		if (DeviceType.ANDROID == info.getDeviceType()) {
			return true;
		}

		return false;
	}
	
	/**
	 * Ready and Open are the only states that count as ready, and a null device counts as not
	 * ready.
	 */
	public static boolean isDeviceReady(AbstractDevice device) {
		if (device == null) {
			return false;
		}
		
		if (device.getState() != DeviceStatus.Ready && device.getState() != DeviceStatus.Open) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Compares serial numbers, not object identity, so another AbstractDevice with the same serial
	 * counts as current.
	 */
	public final boolean isCurrentDevice(AbstractDevice device) {
		if (device == null) {
			return false;
		}
		final String serial = device.getDeviceInfo().getSerialNumber();
		return this.isCurrentSerial(serial);
	}

	/**
	 * Returns false when no session is active or the serial is null.
	 */
	public final boolean isCurrentSerial(String serial) {
		if (this.device == null || serial == null) {
			return false;
		}
		return serial.equals(this.device.getDeviceInfo().getSerialNumber());
	}

	public final synchronized void stopBridge() {

		// Returns early only when nothing is bridged and the local bridge is not disabled. If
		// startDebug failed after disabling the bridge but before creating the forwarder, this
		// call still restores the bridge.
		if (this.bridge == null && !com.torlelin.device.AdbBridgeManager.getInstance().localBridgeDisabled) {
			return;
		}
		
		Forwarder b = this.bridge;
		if (b != null && b.bootstrap != null) {
			if (b.channel != null) {
				try {
					
					// Waits until the listening channel has closed before the local bridge is
					// recreated below.
					final ChannelFuture future = b.channel.close().await();
					if (!future.isSuccess()) {
						Forwarder._log.error("error closing server channel",
								future.getCause());
					}
				} catch (InterruptedException e) {
					Forwarder._log.error("error closing server channel", e);
				}
			}

			// Shuts down the rest of the forwarder on a new thread that is never joined, so this
			// synchronized method does not wait for it.
			ForwarderShutdownTask shutdown = new ForwarderShutdownTask(b);
			Thread thread = new Thread(shutdown);
			thread.start();				
		}

		// The flag is cleared before getOrCreateBridge so that the localhost bridge can be created
		// again.
		com.torlelin.device.AdbBridgeManager manager = com.torlelin.device.AdbBridgeManager.getInstance();
		manager.localBridgeDisabled = false;
		manager.getOrCreateBridge("127.0.0.1");
		
		AbstractDevice currentDeviceCopy = this.device;
		DebugManager instanceCopy = this;
		if (this.callback != null) {
			instanceCopy.callback.onDebugStopped();
		}	
		// The listener is removed and the device and bridge are cleared last, so isCurrentDevice
		// returns false for every device after this point.
		unregisterDeviceListener();
		this.device = null;
		this.bridge = null;
	}

	/**
	 * Returns the last space-separated token, trimmed. For example, "a b 1.2" splits into [a, b,
	 * 1.2] and gives "1.2". A null input gives null.
	 */
	private static String lastToken(final String str) {
		if (str == null) {
			return null;
		}

		final String[] tokens = str.split(" ");
		if (tokens == null) {
			return null;
		}

		return tokens[tokens.length - 1].trim();
	}

	/**
	 * Runs "adb version" with a 5 second timeout, in the directory that holds the configured adb
	 * binary, and returns the process output.
	 */
	private static String getLocalAdbVersion() {
		try {
			AppSettings.getInstance();
			String adbPath = AppSettings.getAdbPath();
			final File workdir = new File(adbPath).getParentFile();
			
			final ProcessResult result = ApkBuildTools.runProcess(workdir, 5000L, new String[] { adbPath, "version" });
			return result.result;
		} catch (Exception e) {
			// runProcess throws IOException without declaring it.
			if (!(e instanceof IOException)) {
				// Non-IO exceptions are rethrown unchanged. Only IO failures are logged and
				// wrapped.
				throw e;
			}
			_log.warn("adb getting local version failed",e);
			throw new InternalException(null, "Unable to retrieve local machine adb version", InternalException.OPERATION_FAILURE);
		}		
	}
	
	/**
	 * Asks the agent to run adb version with a 60 second timeout. Any failure, including a null
	 * agent, becomes an InternalException.
	 */
	private static String getRemoteAdbVersion(AgentConnection agent) {
		try {
			return agent.service.runAdbShell(60000L, new String[] { "version" });
		} catch (Exception e) {
			throw new InternalException(null, "Unable to retrieve remote machine adb version", InternalException.OPERATION_FAILURE);
		}
	}
	
	public final synchronized void startDebug(AbstractDevice device) {

		if (device == null) {
			String msg = "Device wasn't set";
			throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
		}
		
		if (DebugManager.isRemoteAndroid(device) == false) {
			String msg = "Debug is supported only on a cloud android device";
			throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
		}

		// This check runs before the "another device" check, so a repeat request for the same
		// device gets its own message.
		if (isCurrentDevice(device)) {
			String formatStr = "This device is already under debug";
			String msg = String.format(formatStr);
			throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
		}

		if (this.device != null) {
			
			final String name = this.device.getDeviceInfo().getName();
			String formatStr = "%s is currently under debug. It's debugging must be stopped before starting debug on another device.";
			String msg = String.format(formatStr, name, name);
			throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
		}

		
		if (DebugManager.isDeviceReady(device) == false) {
			String formatStr = "Cannot start debug on device which is %s";
			String msg = String.format(formatStr, device.getState());
			throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
		}

		// If no agent is registered for the address, one is added and looked up again. A failure
		// there is only logged and leaves agent null, so getRemoteAdbVersion below throws.
		String host = device.getDeviceInfo().getAgentAddress();

		RemoteDeviceManager manager = RemoteDeviceManager.getInstance();
		AgentConnection agent = manager.getAgent(host);
		if (agent == null) {
			try {
				RemoteDeviceManager.getInstance().addAgent(device.getDeviceInfo().getAgentAddress());
				agent = RemoteDeviceManager.getInstance().getAgent(device.getDeviceInfo().getAgentAddress());
			} catch (Exception e1) {
				_log.error(e1.getMessage(),e1);
			}
		}
		AgentConnection connection = agent;

		String localVersion = lastToken(getLocalAdbVersion());
		String remoteVersion = lastToken(getRemoteAdbVersion(connection));
		// A null local version skips the check. Otherwise a remote version that differs or is null
		// stops the start.
		if (localVersion != null && localVersion.equals(remoteVersion) == false) {			
			String formatString = "Mismatch local machine adb version and remote machine adb version. Local version=%s, remote version=%s";
			String msg = String.format(formatString, localVersion ,remoteVersion);
			throw new InternalException(null, msg, InternalException.OPERATION_FAILURE);
		}

		try {
			com.torlelin.device.AdbBridgeManager bridgeManager = com.torlelin.device.AdbBridgeManager.getInstance();
			// Drops the in-process ddmlib bridge for localhost and sets the flag that tells
			// stopBridge to restore it.
			if (com.torlelin.device.AdbBridgeManager.bridges.containsKey("127.0.0.1")) {
				com.android.ddmlib.AndroidDebugBridge.disconnectBridge();
				com.torlelin.device.AdbBridgeManager.bridges.remove("127.0.0.1");				
			}
			bridgeManager.localBridgeDisabled = true;
			
			// Stops the local adb server so the forwarder can bind the default adb port 5037. On
			// Unix, "adb kill-server" is also run and waited for.
			ProcessKiller.killProcess("adb.exe");
			
			if (OsUtils.isUnix()) {
				AppSettings.getInstance();
				String adbKillServerCmd = AppSettings.getAdbPath();
				Process killServer = new ProcessBuilder(adbKillServerCmd, "kill-server").directory(null).start();
				killServer.waitFor();
				killServer.destroy();
			} else {
				ProcessKiller.killProcess("adb.exe");
			}
			
			AgentConnection agentCopy = agent;
			// The agent is non-null here, because getRemoteAdbVersion would have thrown otherwise.
			this.androidPort = agent.service.getAndroidPort();
			// Keeps only the host part of the agent address, so "host:1234" gives "host".
			String remoteAgentHost = device.getDeviceInfo().getAgentAddress().split(":")[0];
			AdbResponse adbResponse = new AdbResponse(device.getDeviceInfo().getSerialNumber(), device.isEmulator());
			this.bridge = new Forwarder("adb bridge", 5037, remoteAgentHost, androidPort, adbResponse);

			// bind the local adb port and forward it to the remote agent
			Forwarder forwarder = this.bridge;
			Forwarder._log.info("Forwarding localhost:" + forwarder.localPort + " to " + forwarder.remoteHost + ':' + forwarder.remotePort + " ...");
			String threadPrefix = forwarder.name + ":" + forwarder.localPort + "->" + forwarder.remotePort;
			Runtime.getRuntime().availableProcessors();
			// Each pool has no core threads, no upper limit on threads, a 60 second idle time and
			// a hand-off queue, so threads are created on demand. The server channel factory uses
			// the first two pools and the client factory uses the last two.
			forwarder.bossExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
					new SynchronousQueue<Runnable>(), new CustomizableThreadFactory(threadPrefix + " srv bos "));
			forwarder.workerExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
					new SynchronousQueue<Runnable>(), new CustomizableThreadFactory(threadPrefix + " srv cli "));
			forwarder.bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(forwarder.bossExecutor, forwarder.workerExecutor));
			forwarder.ioExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
					new SynchronousQueue<Runnable>(), new CustomizableThreadFactory(threadPrefix + " wrk bos "));
			forwarder.timerExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
					new SynchronousQueue<Runnable>(), new CustomizableThreadFactory(threadPrefix + " wrk cli "));
			forwarder.socketFactory = new NioClientSocketChannelFactory(forwarder.ioExecutor, forwarder.timerExecutor);
			// The pipeline factory builds the handlers for each accepted local connection. It gets
			// the client factory, the remote host and port, the activity tracker, the channel
			// group and the adb response, so each connection is relayed to the agent.
			forwarder.bootstrap.setPipelineFactory(new ForwarderPipelineFactory(forwarder.socketFactory, forwarder.remoteHost, forwarder.remotePort,
					forwarder.lastActivity, forwarder.channelGroup, forwarder.adbResponse));
			// Binds only to the loopback address. A failed bind throws, and the catch below then
			// undoes the setup.
			forwarder.channel = forwarder.bootstrap.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), forwarder.localPort));

			// The device and listener are recorded only after the bind succeeds, so an earlier
			// failure leaves no session behind.
			this.device = device;
			DeviceRegistry.getInstance().addListener(deviceListener);
			
			AbstractDevice currentDeviceCopy = this.device;
			DebugManager instanceCopy = this;
			if (this.callback != null) {
				instanceCopy.callback.onDebugStarted(currentDeviceCopy);
			}

		} catch (Exception e) {			
			// Undoes any partial setup through stopBridge, which restores the local bridge and
			// also calls onDebugStopped. The error is then rethrown, wrapped.
			_log.error(e.getMessage(),e);
			stopBridge();
			throw new InternalException(e, "Unable to start debug", InternalException.OPERATION_FAILURE);
		}

	}
}

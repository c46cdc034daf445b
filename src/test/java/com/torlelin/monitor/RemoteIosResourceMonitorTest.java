package com.torlelin.monitor;

import static org.junit.Assert.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

import com.sun.net.httpserver.HttpServer;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.agent.appiphone.IosAppDevice;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** Resource monitoring of an iOS device held by a device host agent on loopback. */
public class RemoteIosResourceMonitorTest {

	@ClassRule
	public static TemporaryFolder dataDir = new TemporaryFolder();
	/** The methods the agent was asked for, in order. */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	/** The agent's failure by method. */
	private final Map<String, Throwable> failures = new ConcurrentHashMap<>();
	private HttpServer agent;
	private DeviceMonitor monitor;

	@BeforeClass
	public static void startAsTheProgramDoes() {
		System.setProperty("java.io.tmpdir", dataDir.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	@Before
	public void startAgent() throws Exception {
		agent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		agent.createContext("/remoting/", exchange -> {
			String method;
			try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
				method = ((RemoteInvocation) in.readObject()).getMethodName();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			calls.add(method);
			Throwable failure = failures.get(method);
			exchange.getResponseHeaders().add("Content-Type", "application/x-java-serialized-object");
			exchange.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
				out.writeObject(failure != null ? new RemoteInvocationResult(new InvocationTargetException(failure))
						: new RemoteInvocationResult(null));
			}
			exchange.close();
		});
		agent.start();
	}

	@After
	public void stopAgent() {
		if (monitor != null) {
			monitor.getHandler().close();
		}
		agent.stop(0);
	}

	/** Monitoring started as the first listener of a remote device's monitor starts it. */
	private RemoteIosResourceMonitor monitor(String serial) {
		DeviceInfoImpl info = new DeviceInfoImpl(serial, "IOS_APP");
		info.setRemote(true);
		info.setAgentHost(InetAddress.getLoopbackAddress().getHostAddress() + ":" + agent.getAddress().getPort());
		IosAppDevice device = new IosAppDevice(info);
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);
		monitor = new DeviceMonitor(serial);
		monitor.initHandler(DeviceType.IOS_APP, true);
		monitor.setPollingInterval(20);
		monitor.addListener(sample -> { });
		return (RemoteIosResourceMonitor) monitor.getHandler();
	}

	private boolean askedFor(String method, int times) throws InterruptedException {
		for (int i = 0; i < 250 && calls.stream().filter(method::equals).count() < times; i++) {
			Thread.sleep(20);
		}
		return calls.stream().filter(method::equals).count() >= times;
	}

	@Test(timeout = 60000)
	public void collectionIsStartedOnTheAgentOnceItAnswers() throws Exception {
		failures.put("startDeviceResourceUsageInfo", new IllegalStateException("agent not ready"));
		monitor("agent-test-ios-late-agent");
		assertTrue(askedFor("startDeviceResourceUsageInfo", 1));
		failures.clear();
		calls.clear();
		assertTrue("the polling thread never started collection", askedFor("startDeviceResourceUsageInfo", 1));
	}

	@Test(timeout = 60000)
	public void aStartWhileThePollingThreadLeavesKeepsPolling() throws Exception {
		RemoteIosResourceMonitor handler = monitor("agent-test-ios-restart");
		Thread old = handler.pollingThread;
		synchronized (handler.deviceId) {
			handler.stopMonitoring();
			// the old thread has left its loop and waits for the lock to clear the field
			while (old.getState() != Thread.State.BLOCKED
					|| !old.getStackTrace()[0].getClassName().equals(RemoteIosPollingThread.class.getName())) {
				Thread.sleep(5);
			}
			handler.startMonitoring();
		}
		old.join();
		calls.clear();
		assertTrue("polling stopped", askedFor("getDeviceLastResourceInfo", 2));
	}
}

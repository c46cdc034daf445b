package com.torlelin.device;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.support.RemoteInvocationResult;

import com.sun.net.httpserver.HttpServer;
import com.torlelin.image.agent.appiphone.IosAppDevice;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** The system log of an iOS device held by a device host agent on loopback. */
public class IosSyslogCollectorTest {

	@ClassRule
	public static TemporaryFolder dataDir = new TemporaryFolder();
	private HttpServer agent;

	@BeforeClass
	public static void startAsTheProgramDoes() {
		System.setProperty("java.io.tmpdir", dataDir.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	@Before
	public void startAgent() throws Exception {
		agent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		agent.createContext("/remoting/", exchange -> {
			try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
				in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			exchange.getResponseHeaders().add("Content-Type", "application/x-java-serialized-object");
			exchange.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
				out.writeObject(new RemoteInvocationResult("Jan  5 10:11:12 phone proc[63] <Notice>: hello\n"));
			}
			exchange.close();
		});
		agent.start();
	}

	@After
	public void stopAgent() {
		agent.stop(0);
	}

	@Test(timeout = 60000)
	public void theAgentLogIsReadUntilStopThenItsClientIsReleased() throws Exception {
		DeviceInfoImpl info = new DeviceInfoImpl("agent-test-ios-log", "IOS_APP");
		info.setRemote(true);
		info.setAgentHost(InetAddress.getLoopbackAddress().getHostAddress() + ":" + agent.getAddress().getPort());
		IosSyslogCollector collector = new IosSyslogCollector(100, new IosAppDevice(info));
		for (int i = 0; i < 250 && !collector.getAsString().contains("hello"); i++) {
			Thread.sleep(20);
		}
		assertTrue(collector.getAsString(), collector.getAsString().contains("hello"));
		collector.stopSource();
		try {
			collector.syslogService.getSyslogData("agent-test-ios-log");
			fail("the agent client is still open after the log stopped");
		} catch (RemoteAccessException released) {
			assertTrue(released.getMessage(), released.getCause() instanceof IllegalStateException);
		}
	}
}

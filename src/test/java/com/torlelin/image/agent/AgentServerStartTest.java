package com.torlelin.image.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.image.ControllerInterface;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import imagestudio.model.AppSettings;

public class AgentServerStartTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String tmpDir;

	@BeforeClass
	public static void startAsTheProgramDoes() {
		// the settings file lives in the program's data folder, here a temporary one
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	@AfterClass
	public static void restoreTmpDir() {
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	/** The agent takes its port from the settings; without a licence it never opens it, so a client is refused. */
	@Test
	public void withoutLicenceTheAgentPortStaysClosedToClients() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		AppSettings.getInstance().setProperty("agent.port", String.valueOf(port));
		try {
			ControllerManager.getInstance().init();
			fail("the agent started with no licence");
		} catch (IllegalStateException expected) {
			assertEquals("No license manager has been started", expected.getMessage());
		}
		assertEquals(port, AgentServer.getInstance().port);
		assertFalse(AgentServer.getInstance().serverReady);

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/"));
		config.setConnectionTimeout(5000);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		try {
			client.execute("agent.pingServer", new Object[] { "clientID:agent-test" });
			fail("a client reached an agent that has no licence");
		} catch (XmlRpcException refused) {
			assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof ConnectException);
		}
	}

	/** A leading "clientID..." parameter names the client and is not passed to the command; "oldClient" is dropped unnamed. */
	@Test
	public void clientIdIsTakenFromTheRequestAsTheServerParsesIt() throws Exception {
		ClientIdRequest named = new ClientIdRequest(parse("<string>clientID:agent-test</string>", "<int>7</int>"));
		assertEquals("clientID:agent-test", named.clientId);
		assertEquals(1, named.getParameterCount());
		assertEquals(7, named.getParameter(0));

		ClientIdRequest old = new ClientIdRequest(parse("<string>oldClient</string>", "<int>7</int>"));
		assertNull(old.clientId);
		assertEquals(1, old.getParameterCount());

		ClientIdRequest plain = new ClientIdRequest(parse("<string>button</string>"));
		assertNull(plain.clientId);
		assertEquals("button", plain.getParameter(0));
	}

	private static XmlRpcRequest parse(String... params) throws XmlRpcException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>agent.click</methodName><params>");
		for (String param : params) {
			xml.append("<param><value>").append(param).append("</value></param>");
		}
		xml.append("</params></methodCall>");
		return new XmlRpcStreamServer() {
			XmlRpcRequest read(byte[] body) throws XmlRpcException {
				return getRequest(new XmlRpcHttpRequestConfigImpl(), new ByteArrayInputStream(body));
			}
		}.read(xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A session is made once per client id and reused; its idle timeout follows the client kind unless one is given. */
	@Test
	public void sessionIsCreatedOnceAndTimedByClientKind() {
		String jsonwp = "clientID:jsonwp:version=1.00:agent-test";
		ControllerInterface session = ControllerManager.getInstance().getOrCreateController(null, jsonwp, null);
		try {
			assertSame(session, ControllerManager.getInstance().getOrCreateController(null, jsonwp, 5));
			assertEquals(30000, ControllerManager.controllers.get(jsonwp).getTimeout());
			ControllerManager.getInstance().getOrCreateController(null, "clientID:agent-test", null);
			assertEquals(10000, ControllerManager.controllers.get("clientID:agent-test").getTimeout());
			ControllerManager.getInstance().getOrCreateController(null, "clientID:agent-test:given", 1234);
			assertEquals(1234, ControllerManager.controllers.get("clientID:agent-test:given").getTimeout());
		} finally {
			ControllerManager.controllers.clear();
		}
	}
}

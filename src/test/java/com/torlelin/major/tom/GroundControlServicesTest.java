package com.torlelin.major.tom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.controller.wrapper.CommandsRegistry;
import com.torlelin.image.agent.device.DeviceWithInfo;
import com.torlelin.major.tom.interfaces.DeviceLogService;
import com.torlelin.major.tom.interfaces.DeviceService;
import com.torlelin.major.tom.interfaces.StatusService;
import com.torlelin.major.tom.rpc.thrift.Invocation;
import com.torlelin.utils.EventBus2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.thrift.transport.TTransportException;
import org.junit.Test;

/**
 * The device services served by a MajorTom thrift server on a vacant loopback port, called through
 * GroundControl as the device-set event and the device log commands call them.
 */
public class GroundControlServicesTest {

	@Test(timeout = 30000)
	public void localDeviceSetIsHandedToItsMajorTomServer() {
		// the registry subscribes to device events on its first lookup, as the first command does
		CommandsRegistry.getInstance().findControllerMethodFor("startLoggingDevice", 1, null);
		EventBus2.post(new DeviceWithInfo(new DeviceInfoImpl("agent-test", "agent-test-sn", DeviceType.ANDROID)));

		GroundControlForDeviceEngine engine = GroundControlForDeviceEngine.getInstance();
		GroundControl control = engine.getControlForDeviceSn("agent-test-sn");
		assertSame(control, engine.getControlForDeviceSn("agent-test-sn"));
		Map<String, String> status = control.createService(StatusService.class).getStatus();
		assertEquals("agent-test-sn", status.get("sn"));
		assertEquals("DEAD", status.get("status"));
	}

	@Test(timeout = 30000)
	public void failureInServiceComesBackToCaller() throws Exception {
		MajorTomMain server = MajorTomMain.runServer(-1);
		GroundControl control = null;
		try {
			for (int i = 0; i < 50 && !server.isServing(); i++) {
				Thread.sleep(100);
			}
			control = new GroundControl(server.getPort());
			// a null argument is matched by the other arguments' types alone
			control.createService(DeviceService.class).init("agent-test-sn", null, DeviceType.WINDOWS);
			try {
				control.createService(DeviceLogService.class).getLog();
				fail("a Windows device has no log service");
			} catch (RuntimeException e) {
				Throwable cause = ExceptionUtils.getRootCause(e);
				assertTrue(cause instanceof IllegalStateException);
				assertEquals("Illegal device type WINDOWS", cause.getMessage());
			}
			assertEquals("agent-test-sn", control.createService(StatusService.class).getStatus().get("sn"));
		} finally {
			if (control != null) {
				control.close();
			}
			server.stopServer();
		}
	}

	/** A serializable class that no service takes; it counts the times it is made from bytes. */
	static class Unexpected implements Serializable {
		static final AtomicInteger made = new AtomicInteger();

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			made.incrementAndGet();
		}
	}

	@Test(timeout = 30000)
	public void anArgumentOfAClassNoServiceTakesIsRefusedUnmade() throws Exception {
		MajorTomMain server = MajorTomMain.runServer(-1);
		GroundControl control = null;
		try {
			for (int i = 0; i < 50 && !server.isServing(); i++) {
				Thread.sleep(100);
			}
			control = new GroundControl(server.getPort());
			Invocation call = new Invocation().setTargetInterface(DeviceService.class.getName()).setMethodName("init")
					.setSerializedArguments(SerializationUtils.serialize(new Object[] { "agent-test-sn", new Unexpected(), DeviceType.ANDROID }));
			assertFalse(control.invoke(call).isSuccess());
			assertEquals(0, Unexpected.made.get());
		} finally {
			if (control != null) {
				control.close();
			}
			server.stopServer();
		}
	}

	@Test(timeout = 30000)
	public void standaloneStartKeepsServing() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread main = new Thread(() -> {
			try {
				MajorTomMain.main(new String[] { String.valueOf(port) });
			} catch (Exception stopped) {
			}
		});
		main.setDaemon(true);
		main.start();
		GroundControl control = null;
		for (int i = 0; control == null; i++) {
			try {
				control = new GroundControl(port);
			} catch (TTransportException notYet) {
				if (i == 50) {
					throw notYet;
				}
				Thread.sleep(100);
			}
		}
		try {
			control.createService(DeviceService.class).init("agent-test-main", "Main", DeviceType.ANDROID);
			assertEquals("agent-test-main", control.createService(StatusService.class).getStatus().get("sn"));
			assertTrue("main returned, so the JVM would end", main.isAlive());
		} finally {
			control.close();
			main.interrupt();
		}
	}
}

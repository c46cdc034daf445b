package com.torlelin.image.agent.iphone.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.ios.usbmux.UsbmuxConnection;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** A fake usbmux daemon on a loopback port announces devices to the program's listening connection. */
public class UsbmuxDiscoveryTest {

	@BeforeClass
	public static void startAsTheProgramDoesWithoutTheDefaultDaemon() {
		AppConfig.isEnabled = false;
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	/** Reads one request of the client and checks that it asks to listen. */
	private static void expectListen(Socket daemon) throws Exception {
		DataInputStream in = new DataInputStream(daemon.getInputStream());
		byte[] header = new byte[16];
		in.readFully(header);
		byte[] plist = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt() - 16];
		in.readFully(plist);
		assertEquals("Listen", ((NSDictionary) PropertyListParser.parse(plist)).objectForKey("MessageType").toString());
	}

	private static void send(Socket daemon, String type, Object... keysAndValues) throws Exception {
		NSDictionary dict = new NSDictionary();
		dict.put("MessageType", type);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			dict.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		byte[] plist = dict.toXMLPropertyList().getBytes("UTF-8");
		OutputStream out = daemon.getOutputStream();
		out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(16 + plist.length).putInt(1).putInt(8).putInt(1).array());
		out.write(plist);
		out.flush();
	}

	private static void attach(Socket daemon, int id, String serial) throws Exception {
		NSDictionary props = new NSDictionary();
		props.put("ProductID", 4776);
		props.put("SerialNumber", serial);
		props.put("LocationID", 0);
		props.put("ConnectionType", "USB");
		send(daemon, "Attached", "DeviceID", id, "Properties", props);
	}

	private static IosDevice await(Supplier<IosDevice> found) throws InterruptedException {
		IosDevice device;
		while ((device = found.get()) == null) {
			Thread.sleep(20);
		}
		return device;
	}

	/**
	 * Attached makes a known connected device, an unknown message between is skipped, Detached
	 * drops the device; when the daemon goes away the client connects and listens again.
	 */
	@Test(timeout = 20000)
	public void attachAndDetachMessagesMakeAndDropKnownDevices() throws Exception {
		IosDeviceManager manager = IosDeviceManager.getInstance();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket server = new ServerSocket(0, 2, loopback);
				UsbmuxConnection usbmux = new UsbmuxConnection(loopback.getHostAddress(), server.getLocalPort(), null,
						new UsbmuxListener(manager, false))) {
			try (Socket daemon = server.accept()) {
				expectListen(daemon);
				send(daemon, "Result", "Number", 0);
				send(daemon, "Paired", "DeviceID", 7);
				attach(daemon, 7, "agent-test-ios");
				IosDevice device = await(() -> manager.getDeviceBySerial("agent-test-ios"));
				assertEquals(7, device.getDeviceId());
				assertEquals(loopback.getHostAddress() + ":" + server.getLocalPort(), device.getHostKey());

				send(daemon, "Detached", "DeviceID", 7);
				while (manager.getDeviceBySerial("agent-test-ios") != null) {
					Thread.sleep(20);
				}
				assertFalse(device.isConnected());
				attach(daemon, 8, "agent-test-ios-2");
				await(() -> manager.getDeviceBySerial("agent-test-ios-2"));
			}
			try (Socket daemon = server.accept()) {
				assertNull(manager.getDeviceBySerial("agent-test-ios-2"));
				expectListen(daemon);
				attach(daemon, 9, "agent-test-ios-3");
				assertEquals(9, await(() -> manager.getDeviceBySerial("agent-test-ios-3")).getDeviceId());
			}
		}
	}

	/** A daemon that goes away drops its own devices; a device of another daemon stays known. */
	@Test(timeout = 20000)
	public void aClosedDaemonDropsOnlyItsOwnDevices() throws Exception {
		IosDeviceManager manager = IosDeviceManager.getInstance();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket first = new ServerSocket(0, 2, loopback); ServerSocket second = new ServerSocket(0, 2, loopback);
				UsbmuxConnection one = new UsbmuxConnection(loopback.getHostAddress(), first.getLocalPort(), null, new UsbmuxListener(manager, false));
				UsbmuxConnection other = new UsbmuxConnection(loopback.getHostAddress(), second.getLocalPort(), null, new UsbmuxListener(manager, false));
				Socket staying = second.accept()) {
			expectListen(staying);
			attach(staying, 3, "agent-test-ios-stays");
			IosDevice stays = await(() -> manager.getDeviceBySerial("agent-test-ios-stays"));
			try (Socket leaving = first.accept()) {
				expectListen(leaving);
				attach(leaving, 3, "agent-test-ios-goes");
				await(() -> manager.getDeviceBySerial("agent-test-ios-goes"));
			}
			while (manager.getDeviceBySerial("agent-test-ios-goes") != null) {
				Thread.sleep(20);
			}
			assertSame(stays, manager.getDeviceBySerial("agent-test-ios-stays"));
		}
	}
}

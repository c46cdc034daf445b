package com.torlelin.device.android.minicap.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torlelin.device.Orientation;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.utils.concurrent.Duration;

/** The client's requests to minicap's config-server, answered by a fake server on a loopback port. */
public class MinicapRequestCycleTest {

	private static final AtomicInteger DEVICES = new AtomicInteger();
	private final ExecutorService serverSide = Executors.newSingleThreadExecutor();
	private final Map<String, ServerSocket> services = new HashMap<>();
	private final String deviceId = "agent-test-" + DEVICES.incrementAndGet();
	private MinicapClient client;

	@BeforeClass
	public static void startAsTheProgramDoes() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	/**
	 * A client as the launcher makes it once minicap runs, the device's forwards of minicap's
	 * services landing on loopback ports of the test, and the device in SET_UP at revision 2. The
	 * orientation comes from the previous context, so no orientation poller is handed in.
	 */
	@Before
	public void clientOnLoopback() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		services.put("minicap", new ServerSocket(0, 1, loopback));
		services.put("minicap_config", new ServerSocket(0, 1, loopback));
		PortForwarder forwarder = (PortForwarder) Proxy.newProxyInstance(PortForwarder.class.getClassLoader(),
				new Class<?>[] { PortForwarder.class },
				(proxy, m, args) -> "openForward".equals(m.getName())
						? new InetSocketAddress(loopback, services.get(args[2]).getLocalPort())
						: "connect".equals(m.getName()) ? new Socket(loopback, ((InetSocketAddress) args[0]).getPort()) : null);
		MinicapClientManager manager = MinicapClientManager.getInstance();
		DeviceContext previous = new DeviceContext(manager, "1080x1920", null);
		previous.setRotationMode(Orientation.PORTRAIT);
		client = new MinicapClient(deviceId, manager, null, 80, null,
				ImageStudioConfiguration.getInstance().getConfigurationEngine(), false, previous, 2, "1080x1920");
		client.setServers(new SocketConnector(forwarder, "minicap", 1313, deviceId),
				new SocketConnector(forwarder, "minicap_config", 1314, deviceId), null);
		MinicapStateMachine.getInstance().transitOnId(DeviceState2.START_CREATING, 1, deviceId);
		MinicapStateMachine.getInstance().transitOnId(DeviceState2.SET_UP, 2, deviceId);
	}

	@After
	public void closeServer() throws Exception {
		serverSide.shutdownNow();
		for (ServerSocket server : services.values()) {
			server.close();
		}
	}

	private static byte[] nativeInt(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(value).array();
	}

	private static void frame(DataOutputStream out, byte[] jpeg, String index) throws IOException {
		out.write('s');
		out.write(FrameEncoding.JPEG_ALL.mValue);
		out.write('l');
		out.write(nativeInt(0));
		out.write(nativeInt(jpeg.length));
		out.write(jpeg);
		out.write('e');
		out.write(index.length());
		out.write(index.getBytes());
		out.flush();
	}

	/**
	 * Starting asks minicap for its pid (I), its banner (B) and a first frame (J with the known
	 * index): the draw then holds the JPEG, the frame index and the banner's screen size.
	 */
	@Test(timeout = 20000)
	public void startReadsPidBannerAndFirstFrame() throws Exception {
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		byte[] banner = ByteBuffer.allocate(24).order(ByteOrder.nativeOrder()).put((byte) 1).put((byte) 24).putInt(4242)
				.putInt(1080).putInt(1920).array();
		Future<String> requests = serverSide.submit(() -> {
			try (Socket screen = services.get("minicap").accept(); Socket config = services.get("minicap_config").accept()) {
				DataInputStream in = new DataInputStream(config.getInputStream());
				DataOutputStream out = new DataOutputStream(config.getOutputStream());
				StringBuilder asked = new StringBuilder().append((char) in.read());
				out.write('d');
				out.write(nativeInt(4242));
				asked.append((char) in.read());
				out.write('d');
				out.write(nativeInt(banner.length));
				out.write(banner);
				asked.append((char) in.read()).append(new String(in.readNBytes(in.read())));
				frame(out, jpeg, "12");
				return asked.toString();
			}
		});
		assertTrue(client.start());
		assertEquals("IBJ0", requests.get());
		ScreenDraw draw = client.getScreenDraw(12, Duration.ZERO);
		assertEquals(12, draw.getIndex());
		assertArrayEquals(jpeg, draw.getResetInstraction().getData());
		assertEquals(1080, draw.getWidth());
		assertEquals(1920, draw.getHeight());
		assertTrue(client.toString().contains("pid=4242"));
	}

	/** A draw already taken keeps its own JPEG when the next frame comes in. */
	@Test(timeout = 20000)
	public void aDrawTakenKeepsItsFrameWhenTheNextArrives() throws Exception {
		byte[] first = { (byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9 }, next = { (byte) 0xFF, (byte) 0xD8, 2, (byte) 0xFF, (byte) 0xD9 };
		byte[] banner = ByteBuffer.allocate(24).order(ByteOrder.nativeOrder()).put((byte) 1).put((byte) 24).putInt(4242)
				.putInt(1080).putInt(1920).array();
		serverSide.submit(() -> {
			try (Socket screen = services.get("minicap").accept(); Socket config = services.get("minicap_config").accept()) {
				DataInputStream in = new DataInputStream(config.getInputStream());
				DataOutputStream out = new DataOutputStream(config.getOutputStream());
				in.read();
				out.write('d');
				out.write(nativeInt(4242));
				in.read();
				out.write('d');
				out.write(nativeInt(banner.length));
				out.write(banner);
				in.read();
				in.readNBytes(in.read());
				frame(out, first, "12");
				in.read();
				in.readNBytes(in.read());
				frame(out, next, "13");
				in.read();
			}
			return null;
		});
		assertTrue(client.start());
		ScreenDraw taken = client.getScreenDraw(12, Duration.ZERO);
		assertEquals(13, client.getScreenDraw(13, Duration.ms(10000)).getIndex());
		assertArrayEquals(first, taken.getResetInstraction().getData());
	}

	/** A new quality (Q) is taken only when minicap's status says so; an error status leaves the old one. */
	@Test(timeout = 20000)
	public void qualityChangeIsKeptOnlyWhenAccepted() throws Exception {
		Future<String> requests = serverSide.submit(() -> {
			try (Socket config = services.get("minicap_config").accept()) {
				DataInputStream in = new DataInputStream(config.getInputStream());
				DataOutputStream out = new DataOutputStream(config.getOutputStream());
				String asked = "" + (char) in.read() + in.read();
				out.write(new byte[] { 'r', (byte) ErrorCode.E_NO_ERROR.ordinal(), 0 });
				asked += " " + (char) in.read() + in.read();
				out.write(new byte[] { 'r', (byte) ErrorCode.E_ILLEGAL_ARGUMENT.ordinal(), 3 });
				out.write("bad".getBytes());
				out.flush();
				in.read();
				return asked;
			}
		});
		assertTrue(client.isRotationSupported(50));
		assertFalse(client.isRotationSupported(30));
		assertEquals("Q50 Q30", requests.get());
		assertEquals(50, client.quality.get());
		assertEquals(50, client.copyLastDraw().getQuality());
	}
}

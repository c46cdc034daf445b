/*
 * Background thread that keeps a socket to the device's frame port open and turns each incoming
 * frame into an image. init opens the socket, through the bridge client when the host is "usb" and
 * by plain TCP otherwise, and stores its streams on the shared IosDeviceAgent. run loops until
 * stop is set: it reads a fixed header into the agent's scratch array, then width*height*2 bytes
 * of RGB565 pixels into the agent's buffer. Each frame is oriented for the device model, published
 * as a Snapshot, handed to every registered FrameListener and followed by synchronizeWithClient.
 * On a bad header or any error it drops the connection, waits two seconds and reconnects on the
 * next pass.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.ListenerRegistry;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.android.adb.screen.injector.FrameListener;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.image.agent.iphone.iosbridge.PortType;
import com.torlelin.utils.OsUtils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;

public final class IPhoneReaderThread extends Thread
{
	private IosDeviceAgent device;
	/**
	 * Set once init succeeds, which makes later init calls no-ops. It is cleared on end of stream,
	 * on an unsynchronized header and on any error, so the next pass reopens the socket.
	 */
	private boolean connected = false;
	
	/**
	 * Volatile so that a stop request from another thread is seen by the loop. It is checked only
	 * between frames, so a blocked read delays the exit.
	 */
	volatile boolean stop = false;
	
	public IPhoneReaderThread(IosDeviceAgent c)
	{
		this.device = c;
	}

	public final void init()
	{
		try
		{
		if (connected) return;

			// Any earlier socket is closed before reconnecting, and close failures are ignored.
			if (device.socket != null)
			{
				try
				{
					device.socket.close();
				} 
				catch(Exception e) {}

			}
			
			System.err.println("Open socket to the device");
			
			if ("usb".equals(device.host) && device.bridgeClient != null)
			{
				try
				{
					device.socket = this.device.bridgeClient.openSocket(PortType.jailbreak, true);
				} 
				catch(PortNotFoundOnDeviceException e)
				{
					// A missing port is rethrown unchanged; every other failure is wrapped in an
					// IOException.
					throw e;
				}
				catch(Exception e)
				{
					throw new IOException(e.getMessage(),e);
				}
			}
			else
			{
				device.socket = new java.net.Socket(device.host,PortType.jailbreak.port);
			}
			
			if (OsUtils.isSocketTuningEnabled())
			{
				device.socket.setTcpNoDelay(true); // disables the Nagle algorithm
				device.socket.setReceiveBufferSize(7373400);
			}
			
			device.in = device.socket.getInputStream();
			device.out = device.socket.getOutputStream();
			
			int rate = 1;
			device.setSendRate(rate);

			System.err.println("Socket open");
			
			// Set only after both streams are stored, so a failed open leaves the thread
			// disconnected and init retries on the next pass.
			connected = true;
		}
		catch (Throwable t)
		{
			// Checked exceptions escape without a throws clause; in run they land in the catch
			// that resets the connection.
			throw sneakyThrow(t);
		}
	}
	
	@Override
	public final void run()
	{
		this.setName("iPhone reader");
		
		int offset,read;
		
		int width,height, byteCount;
		BufferedImage img;
		
		while (!stop)
		{
		try
		{
			// init does nothing while connected, so this reconnects only after a drop.
			init();
				//The protocol is as follows:
				//The first 4 bytes: status (1, 0, 0, 0 for a screen frame)
				//The int at offset 4: reserved
				//The ints at offsets 20 and 24: screen width and screen height
				//Then width * height * 2 bytes: pixel data
				for (int i = 0; i < device.scratch.length; i++)
				{
					// read() returns one byte as 0..255, or -1 at end of stream, so a closed
					// stream fills scratch with -1.
					device.scratch[i] = device.in.read();
				}
	
				// Only the status 1,0,0,0 marks a frame; any other header is treated as lost sync.
				if ((device.scratch[0] == 1) && (device.scratch[1] == 0) && (device.scratch[2] == 0) && (device.scratch[3] == 0))
				{
					//Read the reserved int
					offset = 4;
					// The reserved value is read and discarded.
					IosDeviceAgent.readInt(device.scratch, offset);
	
					offset = 20;
					width = IosDeviceAgent.readInt(device.scratch, offset);
					offset = 24;
					height = IosDeviceAgent.readInt(device.scratch, offset);
	
					// The product is taken in long, so sizes whose byte count would overflow an
					// int are refused. For example, 46341x46341 needs about 4.29e9 bytes and
					// throws.
					if ((width <= 0) || (height <= 0) || ((((long) width * height) << 1) > Integer.MAX_VALUE))
						throw new IOException("Invalid screen size: w:" + width + " ,h: " + height);
	
					if (width != device.screenWidth)
					System.out.println("Size change: w:"+width+" ,h: "+height);
	
					device.screenWidth = width;
					device.screenHight = height;
	
					// The model is looked up once and cached on the agent.
					if (device.deviceModel == IosDeviceModel.UNKNOWN)
					device.deviceModel = device.getDeviceModel();
	
					byteCount = (width * height) << 1;
					// The buffer is reused and only ever grown, so it can be longer than the
					// current frame; only its first byteCount bytes are decoded.
					if ((device.buffer == null) || (device.buffer.length < byteCount))
					device.buffer = new byte[byteCount];
	
					//Read the pixel data
					int dataRead = 0;
					// A single read may return fewer bytes than asked, hence the loop. A return of
					// -1 leaves dataRead short, and the check below turns that into an exception.
					while (dataRead != byteCount) {
					read = device.in.read(device.buffer, dataRead, byteCount - dataRead);
	
	
						if (read == -1)
						{
							connected = false;
							break;
						}
	
						dataRead += read;
	}
	
	if (dataRead != byteCount)
	throw new RuntimeException("Actual read is different from screenSize");
	
	int blue, red, green;
	int offsetRgb, offsetRgb2;
	
	// The agent's size fields, image, index and Snapshot are all updated under the agent's
	// monitor.
	synchronized (device) {
		device.height = height;
		device.width = width;
	
		// iPad 1 and 2 frames have their axes swapped: in portrait the dimensions are exchanged
		// and in landscape they are kept, which is the opposite of other models.
		if ((device.deviceModel == IosDeviceModel.IPAD_1) || (device.deviceModel == IosDeviceModel.IPAD_2))
		{
			device.height = width;
			device.width = height;
	
			if (device.landscape)
			{
				device.width = width;
				device.height = height;
			}
		} 
		else if (device.landscape)
		{
			device.width = height;
			device.height = width;
		}
	
		img = new BufferedImage(device.width, device.height, BufferedImage.TYPE_INT_RGB);
	
		offset = 0;
	
		for (int i = 0; i < height; i++)
		{
			for (int j = 0; j < width; j++)
			{
				// Java bytes are signed, so 256 is added to negative values to get 0..255. Each
				// pixel is two little-endian bytes.
				final int pixelData0 = device.buffer[offset] >= 0 ? device.buffer[offset]: device.buffer[offset] + 256;
				final int pixelData1 = device.buffer[offset + 1] >= 0 ? device.buffer[offset + 1]: device.buffer[offset + 1] + 256;
				final int pixelData = (pixelData1 << 8) | pixelData0;
	
				// RGB565 is unpacked as low 5 bits blue, middle 6 bits green and top 5 bits red,
				// each shifted up to fill 8 bits. For example, bytes 0x00,0xF8 give 0xF800, which
				// is red 248, green 0, blue 0.
				blue = (pixelData & ((1 << 5) - 1)) << 3;
				green = (pixelData >> 5 & ((1 << 6) - 1)) << 2;
				red = (pixelData >> 11 & ((1 << 5) - 1)) << 3;
	
	
				if ((device.deviceModel == IosDeviceModel.IPAD_1) || (device.deviceModel == IosDeviceModel.IPAD_2))
				{
					offsetRgb = device.width - i - 1;
					offsetRgb2 = j;
	
					if (device.landscape)
					{
						// This reduces to setRGB(j, i), a direct copy, because device.width equals
						// the frame width here.
						img.setRGB(offsetRgb2, device.width - offsetRgb - 1, ((red << 16) | (green << 8) | blue) & 0x000000FFFFFF);
					}
					else
					{
						// Rotates clockwise: row i becomes column device.width-i-1 and column j
						// becomes row j.
						img.setRGB(offsetRgb, offsetRgb2, ((red << 16) | (green << 8) | blue) & 0x000000FFFFFF);
					}
	
					offset += 2;
				}
				else
				{
					if (device.landscape)
					{
						// Rotates counterclockwise: pixel (j, i) lands at x=i, y=width-j-1,
						// because device.height holds the frame width in landscape.
						img.setRGB(i, device.height - j - 1, ((red << 16) | (green << 8) | blue) & 0x000000FFFFFF);
					}
					else
					{
						img.setRGB(j, i, ((red << 16) | (green << 8) | blue) & 0x000000FFFFFF);
					}
	
					offset += 2;
				}
	
	}
	
	}
	// This extra rotation uses the ipad2 flag and a fresh getDeviceModel call rather than the
	// cached deviceModel.
	if (device.ipad2)
	{
		img = ImageUtils.rotate2(img, Rotation._180);
	}
	else if (device.getDeviceModel() == IosDeviceModel.IPAD_3)
	{
		img = ImageUtils.rotate2(img, Rotation._270);
	}

	if (device.screenImage == null) {
		System.out.println("ios init image");
	}
	device.screenImage = img;
	// The index rises by one per frame, so each Snapshot carries a distinct sequence number.
	device.imageIndex++;

	Snapshot snapshot = new Snapshot(device.screenImage, device.imageIndex, device.deviceInfo.toString());
	ListenerRegistry.getInstance().notifyListeners(snapshot);
	}
	
	// Listeners run outside the agent lock. They get the size after rotation, and
	// setLandscape(true) marks the panel connected.
	for (FrameListener l : device.injectors.values()) {
		l.onFrame(new Dimension(img.getWidth(), img.getHeight()), img, device.landscape);
		l.setLandscape(true);
	}

	device.synchronizeWithClient(true);
	}
	else
	{
		// A closed stream leaves -1 in scratch, so the header bytes are printed only when
		// unexpected data actually arrived.
		if (device.scratch[0] != -1)
	{
		System.out.println("H0: " + device.scratch[0]);
		System.out.println("H1: " + device.scratch[1]);
		System.out.println("H2: " + device.scratch[2]);
		System.out.println("H3: " + device.scratch[3]);
	}
	
	System.out.println("Unsynchronized message");
	
	connected = false;
	try
	{
		Thread.sleep(2000);
	} catch(InterruptedException e)
	{}
	}
	}
	catch(Exception e)
	{
		System.err.println("iPhone connection error: " + e.getMessage());
		e.printStackTrace();

		// The bridge client is closed on any error, even when the socket was plain TCP.
		if (device.bridgeClient != null)
			device.bridgeClient.close();
		this.connected = false;

		for (FrameListener l : device.injectors.values()) {
			// Tells each listener's panel that it is no longer connected.
			l.setLandscape(false);
		}

		try
		{
			Thread.sleep(2000);
		} catch(InterruptedException e1)
		{}
	}
	}

		System.err.println("Reader thread exit");
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}

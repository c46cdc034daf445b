// Stand-in for the BlackBerry USB remote-control library (not served by Maven Central): the USB
// channel to a device, known by its PIN. The USB transport needs the device maker's desktop driver
// and native channel, which this stand-in does not hold: no device is listed, and opening a
// channel fails with an IOException that says so.
package com.codewithcontent.experitest.mobileRemote.windows.bbusb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExperitestUsbChannelImpl {
	private final long pin;

	/** Opens the channel to the device with the given PIN. */
	public ExperitestUsbChannelImpl(long pin) throws IOException {
		this.pin = pin;
		throw new IOException("No USB remote-control channel to device " + Long.toHexString(pin)
				+ ": the USB transport is not available");
	}

	/** The PINs of the devices connected over USB: none can be reached here. */
	public static List<Long> GetPINs() throws IOException {
		return new ArrayList<Long>();
	}

	/** Sends one request to the device's remote-control agent and returns its answer. */
	public byte[] request(String command, byte[] data) throws IOException {
		throw new IOException("The USB channel to device " + Long.toHexString(pin) + " is not open");
	}

	public void close() {
	}
}

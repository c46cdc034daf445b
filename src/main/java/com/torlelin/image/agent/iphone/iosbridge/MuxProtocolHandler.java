/*
 * Speaks the mux service's binary framing over a socket. Each packet is a 16-byte little-endian
 * header (total length, version 1, packet type, tag) followed by an XML property list.
 * sendListenRequest and sendConnectRequest build a dictionary, frame it as type 8 and write it,
 * raising the shared message tag each time. readMessage does the reverse: it checks the header and
 * turns Result, Attached and Detached dictionaries into a map. readMessage and writePacket rethrow
 * checked exceptions without declaring them.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.PortNotFoundOnDeviceException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MuxProtocolHandler {


	/**
	 * Replaced by a new map on each readMessage call, so a map already returned to a caller is not
	 * changed by later reads.
	 */
	private Map<String, Object>			parsedMessage;

	Socket socket;

	/**
	 * Starts at 1 and goes up by one after every written packet, whichever socket the packet went
	 * to.
	 */
	private int								messageTag;

	private Object						resultType	= "Result";
	private Object						connectType	= "Connect";
	private Object						listenType	= "Listen";
	public final Object					attachedType	= "Attached";
	public final Object					detachedType	= "Detached";
	/**
	 * Packet type for property-list payloads; the other type values are dictionary MessageType
	 * strings.
	 */
	private Object						plistType		= 8;
	private Map<Integer, String>		resultNames;

	public MuxProtocolHandler(Socket socket) {
		Logger.getLogger(MuxProtocolHandler.class);

		this.socket = socket;
		messageTag = 1;
		resultNames = new HashMap<Integer, String>();
		resultNames.put(0, "RESULT_OK");
		resultNames.put(1, "RESULT_BADCOMMAND");
		resultNames.put(2, "RESULT_BADDEV");
		resultNames.put(3, "RESULT_CONNREFUSED");
		resultNames.put(4, "RESULT_UNKNOWN");
		resultNames.put(5, "RESULT_?BADDEVICEPORT?");
		resultNames.put(6, "RESULT_BADVERSION");
	}

	/**
	 * Maps a case-insensitive name to its type value, or null for any other name.
	 */
	private Object messageTypeOf(String aName) {
		Object result = null;
		if (aName.equalsIgnoreCase("result")) {
			result = resultType;
		}
		else if (aName.equalsIgnoreCase("connect")) {
			result = connectType;
		}
		else if (aName.equalsIgnoreCase("listen")) {
			result = listenType;
		}
		else if (aName.equalsIgnoreCase("add")) {
			result = attachedType;
		}
		else if (aName.equalsIgnoreCase("remove")) {
			result = detachedType;
		}
		else if (aName.equalsIgnoreCase("plist")) {
			result = plistType;
		}
		return result;
	}

	/**
	 * The type goes in through its string form, so it must print as an integer. For a 100-byte
	 * message the packet is 116 bytes, and its first field holds 116.
	 */
	private byte[] buildPacket(Object aMessageType, int aMessageTag, byte[] aMessage) {
		byte[] packet = new byte[aMessage.length + 16];

		// length
		writeIntLittleEndian(packet, 0, packet.length);
		// protocol version
		writeIntLittleEndian(packet, 4, 1);
		// message type
		writeIntLittleEndian(packet, 8, Integer.parseInt(aMessageType.toString()));
		// message tag
		writeIntLittleEndian(packet, 12, aMessageTag);
		// add message content
		System.arraycopy(aMessage, 0, packet, 16, aMessage.length);
		return packet;

	}

	public final void sendListenRequest() {
		Socket aSocketOnly = socket;

		NSDictionary aDict = new NSDictionary();
		aDict.put("ClientVersionString", "Java IOSBridge by Acme Labs");
		aDict.put("MessageType", (String) messageTypeOf("listen"));
		aDict.put("ProgName", "JAVA_IOSBridge");
		aDict.put("BundleID", "com.torlelin.image.agent.iphone.iosbridge");

		String str = aDict.toXMLPropertyList();
		byte[] strBytes = (str + '\n').getBytes();
		// Framed with the current tag; writePacket raises the tag afterwards.
		byte[] packet = buildPacket(plistType, messageTag, strBytes);
		writePacket(packet, aSocketOnly);

	}

	/**
	 * Written to aSocket, not to the handler's own socket, while the tag still comes from this
	 * handler.
	 */
	public final void sendConnectRequest(int deviceId, long port, Socket aSocket) {

		// The port's two low bytes are swapped below, so 0x1234 becomes 0x3412, which is network
		// order for ports up to 0xFFFF.
		NSDictionary aDict = new NSDictionary();

		// Host to network
		int prepPort = (int) ((port << 8 & 0xFF00l) | (port >> 8));

		aDict.put("ClientVersionString", "Java IOSBridge by Acme Labs");
		aDict.put("MessageType", (String) messageTypeOf("connect"));

		aDict.put("DeviceID", deviceId);
		aDict.put("PortNumber", prepPort);

		aDict.put("ProgName", "JAVA_IOSBridge");
		aDict.put("BundleID", "com.torlelin.image.agent.iphone.iosbridge");

		String str = aDict.toXMLPropertyList();
		byte[] strBytes = (str + '\n').getBytes();
		byte[] packet = buildPacket(plistType, messageTag, strBytes);
		writePacket(packet, aSocket);

	}

	private void writePacket(byte[] aPacket, Socket aSocket) {
		// Raised before the write, so a failed write still uses up its tag.
		messageTag++;
		OutputStream os;
		try {
			os = aSocket.getOutputStream();
			DataOutputStream out = new DataOutputStream(os);
			out.write(aPacket);
			out.flush();
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Read a message from the socket with the given timeout and restore the original
	 * sockets timeout afterwards.
	 */
	public final Map<String, Object> readWithTimeout(int timeout) throws SocketException {
		Socket aSocketOnly = socket;
		// The finally block puts the old timeout back even when the read times out or fails.
		int oldTimeout = aSocketOnly.getSoTimeout();
		try {
			aSocketOnly.setSoTimeout(timeout);
			return readMessage(aSocketOnly);
		}
		finally {
			aSocketOnly.setSoTimeout(oldTimeout);
		}
	}

	public final Map<String, Object> readMessage(Socket socket) {
		InputStream is = null;

		try {
			parsedMessage = new HashMap<String, Object>();

			is = socket.getInputStream();
			DataInputStream in = new DataInputStream(is);
			int protocolVersion, messageType;
			byte[] payload;
			try {

				// readInt reads big-endian, so each header field is swapped: little-endian bytes
				// 10 00 00 00 read as 0x10000000 and swap to 16.
				int messageLength = swapEndian(in.readInt());
				protocolVersion = swapEndian(in.readInt());
				parsedMessage.put("ProtocolVersion", protocolVersion);
				messageType = swapEndian(in.readInt());
				parsedMessage.put("MessageProtocolType", messageType);
				int messageTag = swapEndian(in.readInt());
				parsedMessage.put("MessageTag", messageTag);

				// The length counts the 16-byte header, so any smaller value cannot be a packet.
				if (messageLength < 16) {
					throw new MuxProtocolException("Invalid message length: " + messageLength);
				}

				int remaining = messageLength - 16;
				// The payload is read in chunks of at most 8192 bytes until the declared length is
				// in. For example, length 300 leaves 284 bytes, and an early end of stream fails
				// the message.
				ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream(Math.min(remaining, 8192));
				byte[] chunk = new byte[Math.min(remaining, 8192)];
				while (remaining > 0) {
					int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
					if (read < 0) {
						throw new EOFException();
					}
					payloadBuffer.write(chunk, 0, read);
					remaining -= read;
				}
				payload = payloadBuffer.toByteArray();
			}
			catch (java.io.EOFException e) {
				throw new MuxProtocolException("Message is not consistant with expected length. EOFException message: " + e.getMessage());
			}
			catch (SocketTimeoutException e) {
				throw e;
			}

			if (protocolVersion != 1) {
				throw new MuxProtocolException("Protocol version error: " + protocolVersion);
			}

			if (messageType != 8) {
				throw new MuxProtocolException("Unexpected message protocol type: " + messageType);
			}

			NSDictionary aDictionary = (NSDictionary) PropertyListParser.parse(payload);
			String messageTypeStr = aDictionary.objectForKey("MessageType").toString();
			if (messageTypeStr.equalsIgnoreCase(resultType.toString())) {
				// Number 0 is success, and 3 waits 500 ms before raising
				// PortNotFoundOnDeviceException. Any other value raises MuxProtocolException named
				// from resultNames, so 2 gives RESULT_BADDEV.
				if (!aDictionary.objectForKey("Number").toString().equals("0")) {
					if (aDictionary.objectForKey("Number").toString().equals("3")) {
						// Port not found on the device; wait briefly before reporting it
						Thread.sleep(500);
						throw new PortNotFoundOnDeviceException();
					}
					throw new MuxProtocolException("Bad result: " + resultNames.get(Integer.parseInt(aDictionary.objectForKey("Number").toString())));
				}
				else {
					parsedMessage.put("messageType", messageTypeStr);
					parsedMessage.put("Number", 0);
				}
			}
			else if (messageTypeStr.equalsIgnoreCase(attachedType.toString())) {
				// The Properties dictionary is copied into a map, and its fields also build the
				// DeviceBridge stored under USBMuxDevice, which MuxConnection reads.
				parsedMessage.put("messageType", messageTypeStr);
				int aDeviceId = Integer.parseInt(aDictionary.objectForKey("DeviceID").toString());
				parsedMessage.put("DeviceId", aDeviceId);
				NSDictionary aProperties = (NSDictionary) aDictionary.objectForKey("Properties");
				Map<String, Object> parsedProperties = new HashMap<String, Object>();
				int productId = Integer.parseInt(aProperties.objectForKey("ProductID").toString());
				parsedProperties.put("ProductID", productId);
				String serial = aProperties.objectForKey("SerialNumber").toString();
				parsedProperties.put("SerialNumber", serial);
				long locationId = Long.parseLong(aProperties.objectForKey("LocationID").toString());
				parsedProperties.put("LocationID", locationId);
				String connectionType = aProperties.objectForKey("ConnectionType").toString();
				parsedProperties.put("ConnectionType", connectionType);
				parsedMessage.put("Properties", parsedProperties);
				DeviceBridge d = new DeviceBridge(aDeviceId, productId, serial, locationId, connectionType);
				parsedMessage.put("USBMuxDevice", d);
			}
			else if (messageTypeStr.equalsIgnoreCase(detachedType.toString())) {
				parsedMessage.put("messageType", messageTypeStr);
				int aDeviceId = Integer.parseInt(aDictionary.objectForKey("DeviceID").toString());
				parsedMessage.put("DeviceId", aDeviceId);
			}
			else {
				throw new MuxProtocolException("Unexpected messageType: " + messageTypeStr);
			}

			// Every accepted message also carries its raw payload.
			parsedMessage.put("Payload", payload);
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
		return parsedMessage;

	}

	/**
	 * Reverses the four bytes, so 0x01020304 becomes 0x04030201.
	 */
	private static int swapEndian(int aValue) {
		int b1 = aValue & 0xff;
		int b2 = (aValue >> 8) & 0xff;
		int b3 = (aValue >> 16) & 0xff;
		int b4 = (aValue & 0xff000000) >>> 24;
		return b1 << 24 | b2 << 16 | b3 << 8 | b4;
	}

	/**
	 * Writes the low byte first, so 116 is stored as 74 00 00 00.
	 */
	private static void writeIntLittleEndian(byte[] packet, int startIndex, int value) {
		packet[startIndex] = (byte) value;
		packet[startIndex + 1] = (byte) ((value >> 8) & 0xff);
		packet[startIndex + 2] = (byte) ((value >> 16) & 0xff);
		packet[startIndex + 3] = (byte) (value >> 24);
	}

	// Rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

/*
 * Sends the request queued before a frame with data is decoded: type byte 61, the retriever's
 * request id and the current time in milliseconds.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.io.IOException;

class ScreenRequestWriter implements RequestWriter {
	final ImageResponseReader owner;

	ScreenRequestWriter(ImageResponseReader owner) {
		this.owner = owner;
	}

	@Override
	public void send(DataOutputStream out) throws IOException {
		out.writeByte(61);
		out.writeLong(owner.retriever.requestId);
		out.writeLong(System.currentTimeMillis());
	}
}

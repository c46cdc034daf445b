/*
 * Clipboard content that offers one string under a single flavor built from the given MIME type.
 * It hands the string out as a stream, reader or buffer, depending on the representation class the
 * requested flavor names. Losing clipboard ownership is ignored.
 */
package com.torlelin.image;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Clipboard content holding a string.
 */
final class StringTransferable implements ClipboardOwner, Transferable {

	private DataFlavor flavor;

	private String data;

	public StringTransferable(String primaryType, String data) {
		this.flavor = new DataFlavor(primaryType, "Text");
		this.data = data;
	}

	@Override
	public final DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { flavor };
	}

	@Override
	public final boolean isDataFlavorSupported(DataFlavor flavor) {
		// Only primary types are compared, so a text/plain source accepts a text/html request.
		boolean res = this.flavor.getPrimaryType().equals(
				flavor.getPrimaryType());
		return res;
	}

	@Override
	public final Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException {
		if (flavor.isRepresentationClassInputStream()) {
			// The byte forms come from getBytes(), which encodes with the platform default
			// charset.
			return new ByteArrayInputStream(data.getBytes());
		}
		if (flavor.isRepresentationClassReader()) {
			return new StringReader(data);
		}
		if (flavor.isRepresentationClassCharBuffer()) {
			return CharBuffer.wrap(data);
		}
		if (flavor.isRepresentationClassByteBuffer()) {
			return ByteBuffer.wrap(data.getBytes());
		}
		// Any other representation class, String included, is refused even when the primary type
		// is supported.
		throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard,
	 *      java.awt.datatransfer.Transferable)
	 */
	@Override
	public final void lostOwnership(Clipboard clipboard, Transferable contents) {}
}

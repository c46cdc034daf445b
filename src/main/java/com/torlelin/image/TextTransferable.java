package com.torlelin.image;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Text put on the system clipboard under a given MIME type ("text/plain; charset=UTF-8;
 * class=java.nio.ByteBuffer"), and also as a plain string. It owns the clipboard contents it sets.
 */
public class TextTransferable implements Transferable, ClipboardOwner {

	private final DataFlavor flavor;
	private final String text;

	public TextTransferable(String mimeType, String text) {
		try {
			this.flavor = new DataFlavor(mimeType);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown representation class in " + mimeType, e);
		}
		this.text = text;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { flavor, DataFlavor.stringFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor other) {
		return flavor.equals(other) || DataFlavor.stringFlavor.equals(other);
	}

	@Override
	public Object getTransferData(DataFlavor other) throws UnsupportedFlavorException {
		if (DataFlavor.stringFlavor.equals(other)) {
			return text;
		}
		if (flavor.equals(other)) {
			String charset = flavor.getParameter("charset");
			byte[] bytes = text.getBytes(charset != null ? Charset.forName(charset) : Charset.defaultCharset());
			if (ByteBuffer.class.equals(flavor.getRepresentationClass())) {
				return ByteBuffer.wrap(bytes);
			}
			if (String.class.equals(flavor.getRepresentationClass())) {
				return text;
			}
		}
		throw new UnsupportedFlavorException(other);
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}

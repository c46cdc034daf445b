/*
 * Stand-in for org.zefer.pd4ml.PD4ML (PD4ML HTML-to-PDF library, not on Maven Central). The page
 * is laid out by Swing's HTML renderer at the given HTML width, cut into pages of the page format
 * less its insets, and each page is written as an image page of the PDF through PDFBox. Outlines,
 * fonts and dynamic parameters of the real library are accepted and not used.
 */
package org.zefer.pd4ml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PD4ML {
	private Dimension pageSize = PD4Constants.A4;
	private Insets insets = new Insets(0, 0, 0, 0);
	private int htmlWidth = 640;
	private PD4ProgressListener listener;

	public void setPageSize(Dimension pageSize) {
		this.pageSize = pageSize;
	}

	public void setPageInsets(Insets insets) {
		this.insets = insets;
	}

	public void setHtmlWidth(int htmlWidth) {
		this.htmlWidth = htmlWidth;
	}

	public void enableDebugInfo() {
	}

	public void generateOutlines(boolean outlines) {
	}

	public void setDynamicParams(Map<String, String> params) {
	}

	public void useTTF(String fontsDir, boolean embed) {
	}

	public void monitorProgress(PD4ProgressListener listener) {
		this.listener = listener;
	}

	private void progress(int state, String message, long start) {
		if (listener != null) {
			listener.progressUpdate(state, state, message, System.currentTimeMillis() - start);
		}
	}

	/**
	 * Renders the HTML read from in as a PDF to out; relative links resolve against base.
	 */
	public void render(Reader in, OutputStream out, URL base) throws IOException {
		long start = System.currentTimeMillis();
		progress(0, "", start);
		StringWriter html = new StringWriter();
		char[] buffer = new char[8192];
		for (int n; (n = in.read(buffer)) >= 0;) {
			html.write(buffer, 0, n);
		}
		JEditorPane pane = new JEditorPane();
		pane.setEditorKit(new HTMLEditorKit());
		HTMLDocument document = (HTMLDocument) pane.getEditorKit().createDefaultDocument();
		document.setBase(base);
		// Images load at once, so the layout below already has their sizes.
		document.putProperty("load images synchronously", Boolean.TRUE);
		// The text is already decoded, so a charset named in a meta tag is not applied again.
		document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		pane.setDocument(document);
		pane.setText(html.toString());
		progress(10, "", start);
		pane.setSize(htmlWidth, Short.MAX_VALUE);
		Dimension preferred = pane.getPreferredSize();
		pane.setSize(htmlWidth, preferred.height);
		progress(50, "", start);

		float contentWidth = pageSize.width - insets.left - insets.right;
		float contentHeight = pageSize.height - insets.top - insets.bottom;
		double scale = contentWidth / htmlWidth;
		int sliceHeight = Math.max(1, (int) (contentHeight / scale));
		progress(80, "", start);
		try (PDDocument pdf = new PDDocument()) {
			for (int y = 0; y < Math.max(1, preferred.height); y += sliceHeight) {
				int height = Math.min(sliceHeight, Math.max(1, preferred.height - y));
				BufferedImage slice = new BufferedImage(htmlWidth, height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = slice.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, htmlWidth, height);
				g.translate(0, -y);
				pane.paint(g);
				g.dispose();
				PDPage page = new PDPage(new PDRectangle(pageSize.width, pageSize.height));
				pdf.addPage(page);
				PDImageXObject image = LosslessFactory.createFromImage(pdf, slice);
				try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
					float drawnHeight = (float) (height * scale);
					content.drawImage(image, insets.left, pageSize.height - insets.top - drawnHeight, contentWidth, drawnHeight);
				}
			}
			pdf.save(out);
		}
		progress(100, "", start);
	}
}

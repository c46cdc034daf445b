package com.torlelin.device.wp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the product id, title and version of a Windows Phone application package from the
 * manifest inside it: WMAppManifest.xml for a .xap (the App element's ProductID, Title and Version),
 * AppxManifest.xml for an .appx (the phone product id, the display name and the identity's
 * version). An .appxbundle is read through the first .appx that it holds.
 */
public final class AppManifestReader {

	private static final String XAP_MANIFEST = "WMAppManifest.xml";
	private static final String APPX_MANIFEST = "AppxManifest.xml";

	private AppManifestReader() {
	}

	public static AppPackageInfo readAppInfo(File packageFile) throws IOException {
		try (InputStream in = new FileInputStream(packageFile)) {
			AppPackageInfo info = readPackage(in);
			if (info == null) {
				throw new IOException("No application manifest found in " + packageFile.getAbsolutePath());
			}
			return info;
		}
	}

	private static AppPackageInfo readPackage(InputStream in) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			String name = new File(entry.getName()).getName();
			if (name.equalsIgnoreCase(XAP_MANIFEST)) {
				return readXapManifest(parse(IOUtils.toByteArray(zip)));
			}
			if (name.equalsIgnoreCase(APPX_MANIFEST)) {
				return readAppxManifest(parse(IOUtils.toByteArray(zip)));
			}
			if (name.toLowerCase().endsWith(".appx")) {
				AppPackageInfo inner = readPackage(new ByteArrayInputStream(IOUtils.toByteArray(zip)));
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	private static Document parse(byte[] xml) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new IOException("Cannot read the application manifest", e);
		}
	}

	private static AppPackageInfo readXapManifest(Document doc) {
		Element app = first(doc, "App");
		if (app == null) {
			return new AppPackageInfo();
		}
		return new AppPackageInfo(app.getAttribute("ProductID"), app.getAttribute("Title"), app.getAttribute("Version"));
	}

	private static AppPackageInfo readAppxManifest(Document doc) {
		Element identity = first(doc, "Identity");
		Element phoneIdentity = first(doc, "PhoneIdentity");
		Element displayName = first(doc, "DisplayName");
		String productId = phoneIdentity != null ? phoneIdentity.getAttribute("PhoneProductId")
				: (identity != null ? identity.getAttribute("Name") : null);
		String title = displayName != null ? displayName.getTextContent().trim() : null;
		String version = identity != null ? identity.getAttribute("Version") : null;
		return new AppPackageInfo(productId, title, version);
	}

	private static Element first(Document doc, String localName) {
		NodeList list = doc.getElementsByTagNameNS("*", localName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}
}

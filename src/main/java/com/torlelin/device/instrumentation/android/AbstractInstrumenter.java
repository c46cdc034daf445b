package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the mock instrumentations applied to a decoded APK directory: patches its smali files,
 * declares the mock's broadcast receiver in the manifest (action "&lt;package&gt;&lt;marker&gt;", the
 * action the device side broadcasts to) and unpacks the mock's smali classes from bin/adb.
 */
public abstract class AbstractInstrumenter {
	private static final Logger log = LoggerFactory.getLogger(AbstractInstrumenter.class);

	protected final File appDir;

	protected AbstractInstrumenter(File appDir) {
		this.appDir = appDir;
	}

	/** Class name of the mock's receiver. */
	protected abstract String getSourceDirName();

	/** Suffix of the receiver's action after the package name. */
	protected abstract String getMarkerText();

	/** Name of the archive in bin/adb that holds the mock's smali classes. */
	protected abstract String getHookClassName();

	protected abstract void patchSmaliFile(File smaliFile);

	protected abstract boolean shouldPatch(File sourceDir, File filePath);

	/** Patches every smali file of every smali folder (smali, smali_classes2, ...) of the app. */
	void processAllSmali() {
		File[] sourceDirs = appDir.listFiles(new SmaliFileFilter());
		if (sourceDirs == null) {
			return;
		}
		for (File sourceDir : sourceDirs) {
			if (!sourceDir.isDirectory()) {
				continue;
			}
			for (File smaliFile : FileUtils.listFiles(sourceDir, new String[]{"smali"}, true)) {
				if (shouldPatch(sourceDir, smaliFile)) {
					patchSmaliFile(smaliFile);
				}
			}
		}
	}

	protected Document readManifest() throws IOException {
		try (InputStream in = new FileInputStream(getManifestFile())) {
			return XMLUtils.parseDocument(in, false);
		}
	}

	protected void writeManifest(Document manifest) throws IOException {
		FileUtils.write(getManifestFile(), XMLUtils.formatDocument(manifest), StandardCharsets.UTF_8);
	}

	private File getManifestFile() {
		return new File(appDir, "AndroidManifest.xml");
	}

	/** Declares an exported receiver for the action "&lt;manifest package&gt;&lt;markerText&gt;". */
	protected static void addReceiver(Document manifest, String markerText, String receiverClassName) {
		Element manifestNode = (Element) manifest.getElementsByTagName("manifest").item(0);
		NodeList applications = manifest.getElementsByTagName("application");
		if (manifestNode == null || applications.getLength() == 0) {
			throw new IllegalStateException("AndroidManifest has no application element");
		}
		Element action = manifest.createElement("action");
		action.setAttribute("android:name", manifestNode.getAttribute("package") + markerText);
		Element intentFilter = manifest.createElement("intent-filter");
		intentFilter.appendChild(action);
		Element receiver = manifest.createElement("receiver");
		receiver.setAttribute("android:name", receiverClassName);
		receiver.setAttribute("android:exported", "true");
		receiver.appendChild(intentFilter);
		applications.item(0).appendChild(receiver);
	}

	/** Unpacks bin/adb/&lt;archiveName&gt; into the app's smali folder. */
	protected static void copyMockDirectory(File appDir, String archiveName) {
		File archive = new File(new File(new File(InstrumentationUtils.getWorkingDir(), "bin"), "adb"), archiveName);
		if (!archive.exists()) {
			throw new IllegalStateException("Mock archive not found: " + archive.getAbsolutePath());
		}
		try {
			com.torlelin.utils.FileUtils.unzip(archive, new File(appDir, "smali"), true);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		log.debug("mock classes of " + archiveName + " copied to " + appDir);
	}

	/**
	 * Replaces every match of the regex in the file by the replacement (Matcher syntax) and
	 * returns the number of matches; the file is rewritten only when something matched.
	 */
	protected static long replaceInFile(File file, String replacement, String regex) {
		String content = readFileContent(file);
		Matcher matcher = Pattern.compile(regex).matcher(content);
		StringBuffer result = new StringBuffer();
		long count = 0;
		while (matcher.find()) {
			matcher.appendReplacement(result, replacement);
			count++;
		}
		if (count > 0) {
			matcher.appendTail(result);
			writeFile(file, result.toString());
		}
		return count;
	}

	protected static String readFileContent(File file) {
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected static void writeFile(File file, String content) {
		try {
			FileUtils.write(file, content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The given group of every match, in order. */
	protected static List<String> findGroups(String content, String regex, int group) {
		List<String> groups = new ArrayList<String>();
		Matcher matcher = Pattern.compile(regex).matcher(content);
		while (matcher.find()) {
			groups.add(matcher.group(group));
		}
		return groups;
	}

	protected static int countMatches(String content, String regex) {
		return findGroups(content, regex, 0).size();
	}

	/** Replaces the last match of the regex only (replacement in Matcher syntax). */
	protected static String replaceLast(String text, String regex, String replacement) {
		int matches = countMatches(text, regex);
		if (matches == 0) {
			return text;
		}
		Matcher matcher = Pattern.compile(regex).matcher(text);
		for (int i = 0; i < matches; i++) {
			matcher.find();
		}
		StringBuffer result = new StringBuffer();
		matcher.appendReplacement(result, replacement);
		matcher.appendTail(result);
		return result.toString();
	}
}

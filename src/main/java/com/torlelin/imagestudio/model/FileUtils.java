package com.torlelin.imagestudio.model;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * The studio's file helpers. Copying, zipping and parsing are the agent's (com.torlelin.utils.FileUtils);
 * here parseXml throws no checked exception, and streams handed in are read to the end and closed.
 */
public final class FileUtils {
	private FileUtils() {
	}

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static String readFully(InputStream in) throws IOException {
		return read(in);
	}

	public static String readFile(File file, Charset charset) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), charset);
	}

	/** Writes the stream to the file (making its folder) and closes the stream. */
	public static void copyToFile(InputStream in, File target) throws IOException {
		if (in == null) {
			throw new IOException("Nothing to write to " + target);
		}
		com.torlelin.utils.FileUtils.copy(in, target);
	}

	public static void saveInputStreamToFile(InputStream in, File target) throws IOException {
		copyToFile(in, target);
	}

	public static void copyFile(File source, File target) throws IOException {
		com.torlelin.utils.FileUtils.copyFile(source, target);
	}

	/** Replaces every occurrence of the text in the file. */
	public static void replaceInFile(File file, String text, String replacement) throws IOException {
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Files.write(file.toPath(), content.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
	}

	public static void closeStream(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			// nothing left to do with it
		}
	}

	public static void collectFiles(File dir, FilenameFilter filter, List<File> files) {
		com.torlelin.utils.FileUtils.collectFiles(dir, filter, files);
	}

	public static void zip(File source, File zipFile) throws IOException {
		com.torlelin.utils.FileUtils.zip(source, zipFile);
	}

	public static void zipFolder(File folder, File zipFile) throws IOException {
		zip(folder, zipFile);
	}

	/** Like com.torlelin.utils.FileUtils#unzip, with a failure thrown as UncheckedIOException. */
	public static void unzip(File source, File targetDir, boolean overwrite) {
		try {
			com.torlelin.utils.FileUtils.unzip(source, targetDir, overwrite);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** A file that cannot be read or parsed throws IllegalArgumentException. */
	public static Document parseXml(String path, boolean namespaceAware) {
		return com.torlelin.utils.FileUtils.parseXmlFile(path, namespaceAware);
	}

	/** Reads the stream to its end and closes it; XML that cannot be parsed throws IllegalArgumentException. */
	public static Document parseXml(InputStream in, boolean namespaceAware) {
		try (InputStream input = in) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(namespaceAware);
			return factory.newDocumentBuilder().parse(input);
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not parse the XML stream", e);
		}
	}

	/** The document as XML text. */
	public static String toString(Document doc) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException("Could not write the XML document", e);
		}
	}

	/** True when the text names a file or folder that is there. */
	public static boolean isFilePath(String path) {
		return path != null && !path.isEmpty() && new File(path).exists();
	}

	/** The name with each character that a file name may not hold replaced by '_'. */
	public static String sanitizeFileName(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	public static File childFile(File dir, String name) {
		return new File(dir, name);
	}

	/**
	 * The file of that name in the folder; where none is there under that exact name, one whose name
	 * differs only in case is taken, so that "a.PNG" finds "a.png".
	 */
	public static File resolveFile(File dir, String name) {
		File file = new File(dir, name);
		if (!file.exists()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.getName().equalsIgnoreCase(name)) {
						return child;
					}
				}
			}
		}
		return file;
	}
}

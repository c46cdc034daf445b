package com.torlelin.utils;

import java.util.Collections;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * File, zip and XML helpers of the agent.
 */
public final class FileUtils {
	private FileUtils() {
	}

	public static boolean isUrl(String location) {
		if (location == null) {
			return false;
		}
		String lower = location.trim().toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://");
	}

	/**
	 * A relative path is taken from the base directory; an absolute one stays.
	 */
	public static String resolvePath(String path, String baseDir) {
		File file = new File(path);
		if (!file.isAbsolute() && baseDir != null) {
			file = new File(baseDir, path);
		}
		return file.getAbsolutePath();
	}

	/**
	 * The path of a stored application: a URL stays as it is; a file path is made absolute, and
	 * links are followed to the real file unless trust is ignored.
	 */
	public static String resolveStoredAppPath(String appPath, boolean trustIgnored) {
		if (appPath == null || isUrl(appPath)) {
			return appPath;
		}
		File file = new File(appPath).getAbsoluteFile();
		if (!trustIgnored && file.exists()) {
			try {
				return file.getCanonicalPath();
			} catch (IOException e) {
				// keep the absolute path
			}
		}
		return file.getPath();
	}

	public static File createTempDirectory() throws IOException {
		return Files.createTempDirectory("agent").toFile();
	}

	/**
	 * Adds to files every file under dir (at any depth) that the filter accepts.
	 */
	public static void collectFiles(File dir, FilenameFilter filter, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collectFiles(child, filter, files);
			} else if (filter == null || filter.accept(dir, child.getName())) {
				files.add(child);
			}
		}
	}

	public static void copyFile(File source, File target) throws IOException {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copy(InputStream in, File target) throws IOException {
		try (InputStream input = in) {
			File parent = target.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Extracts a zip file (or copies the content of a directory) into the target directory. Files
	 * already there are replaced only when overwrite is set.
	 */
	public static void unzip(File source, File targetDir, boolean overwrite) throws IOException {
		targetDir.mkdirs();
		if (source.isDirectory()) {
			copyTree(source, targetDir, overwrite);
			return;
		}
		String root = targetDir.getCanonicalPath() + File.separator;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(source))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File out = new File(targetDir, entry.getName());
				if (!out.getCanonicalPath().startsWith(root)) {
					throw new IOException("Zip entry outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
				} else if (overwrite || !out.exists()) {
					out.getParentFile().mkdirs();
					Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void copyTree(File sourceDir, File targetDir, boolean overwrite) throws IOException {
		File[] children = sourceDir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			File out = new File(targetDir, child.getName());
			if (child.isDirectory()) {
				out.mkdirs();
				copyTree(child, out, overwrite);
			} else if (overwrite || !out.exists()) {
				copyFile(child, out);
			}
		}
	}

	/**
	 * Zips a directory's content (entry names relative to it), or a single file.
	 */
	public static void zip(File source, File zipFile) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			if (source.isDirectory()) {
				addTree(zip, source, "");
			} else {
				addFile(zip, source, source.getName());
			}
		}
	}

	private static void addTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				zip.putNextEntry(new ZipEntry(name + "/"));
				zip.closeEntry();
				addTree(zip, child, name + "/");
			} else {
				addFile(zip, child, name);
			}
		}
	}

	private static void addFile(ZipOutputStream zip, File file, String name) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		Files.copy(file.toPath(), zip);
		zip.closeEntry();
	}

	public static void copyZip(File source, File target) throws IOException {
		copyZipExcluding(source, target);
	}

	/**
	 * Copies the zip's entries, leaving out those that a pattern names: "reg:" followed by a
	 * regular expression that the whole entry name matches, else the exact entry name.
	 */
	public static void copyZipExcluding(File source, File target, String... patterns) throws IOException {
		try (ZipFile in = new ZipFile(source);
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
			for (ZipEntry entry : Collections.list(in.entries())) {
				if (excluded(entry.getName(), patterns)) {
					continue;
				}
				// Each entry keeps its method: a stored one (such as resources.arsc) stays stored.
				ZipEntry copy = new ZipEntry(entry);
				copy.setCompressedSize(-1);
				out.putNextEntry(copy);
				try (InputStream data = in.getInputStream(entry)) {
					data.transferTo(out);
				}
				out.closeEntry();
			}
		}
	}

	private static boolean excluded(String name, String[] patterns) {
		for (String pattern : patterns) {
			if (pattern.startsWith("reg:") ? Pattern.matches(pattern.substring(4), name) : pattern.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static Document parseXml(String path, boolean namespaceAware) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		return factory.newDocumentBuilder().parse(new File(path));
	}

	/** As parseXml; a file that cannot be read or parsed throws IllegalArgumentException. */
	public static Document parseXmlFile(String path, boolean namespaceAware) {
		try {
			return parseXml(path, namespaceAware);
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not parse " + path, e);
		}
	}
}

package com.torlelin.utils;

import com.torlelin.appconfig.AppConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;

import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.SneakyThrows;

/**
 * This class is responsible for managing temporary files created by the Agent server.
 */
public class TempFileManager {

	/**
	 * Created lazily in getInstance and shared for the life of the JVM.
	 */
	private static TempFileManager instance = null;
	
	private static final String headlessDirName = "headless";
	
	/**
	 * Where all the temp files created by the Agent will be put
	 */
	private File productDir;
	private File headlessDir;
    
	private Logger _log = LoggerFactory.getLogger(TempFileManager.class);
	
	/**
	 * Generate an instance for the Agent to use
	 * 
	 * @return A singleton TempFileManager
	 */
	public static synchronized TempFileManager getInstance() {
		if (instance == null) {
			instance = new TempFileManager();
		}
		return instance;
	}
	
	/**
	 * Builds both directories under java.io.tmpdir. An empty or missing product name gets a random
	 * UUID directory, so runs do not share it.
	 */
	private TempFileManager() {
		File temp = new File(System.getProperty("java.io.tmpdir"));
		boolean cloudAgent = false;
		String productName = AppConfiguration.getProductName();
		if (productName == null || productName.isEmpty()) {
			productName = UUID.randomUUID().toString();
			_log.error("Product name is null or empty, use name: "+productName);
		} else {	
			cloudAgent = productName.equals("cloud-agent");
		}
		
		try {
			// The canonical form is preferred so the paths resolve symlinks in the temp location.
			productDir = new File(temp.getCanonicalFile(), productName);
			headlessDir = new File(temp.getCanonicalFile(), headlessDirName); 
			
		} catch (IOException ex) {
			// Might have something unusual with the canonical path
			productDir = new File(temp, productName);
			headlessDir = new File(temp, headlessDirName);
		}
		// The product directory is always cleaned on startup, while the headless directory is
		// cleaned only for "cloud-agent" and kept across runs otherwise.
		prepareDirectory(productDir, true);
		prepareDirectory(headlessDir, cloudAgent);
	}
	
	/**
	 * Empties an existing directory when asked; otherwise ensures it exists. A directory that is
	 * cleaned is not recreated, since it already exists.
	 */
	private void prepareDirectory(File directory, boolean shouldClean) {
		if (shouldClean && directory.exists()) {
			try {
				org.apache.commons.io.FileUtils.cleanDirectory(directory);
			} catch (IOException ex) {
				_log.error("Failed to clean up directory " + directory.getAbsolutePath(), ex);
			}
		} else {
			directory.mkdirs();
		}
	}
	
	/**
	 * Remove all temp files created during the server runtime
	 */
	public void deleteProductDir() {
		org.apache.commons.io.FileUtils.deleteQuietly(productDir);
	}
	
	/**
	 * Passes returnFileMeta=false, so existing files are never reused here and a new unique file
	 * is always created.
	 */
	public File getOrCreateTempFile(String prefix, String suffix, String folder, boolean deleteOnExit) {
		Pair<File, Boolean> pair = createTempFileInternal(prefix, suffix, folder, false, deleteOnExit);
		return pair == null ? null : pair.getLeft();
	}

	@SneakyThrows
	public synchronized File createTempDir(String prefix, String suffix, String folder) {
		File dir = getOrCreateTempFile(prefix, suffix, folder, false);
		if (!dir.delete())
			throw new IOException("Could not delete temp file: " + dir.getAbsolutePath());

		if (!dir.mkdirs())
			throw new IOException("Could not create temp directory: " + dir.getAbsolutePath());

		return dir;
	}

  public File createTempDirectory() {
    // An empty suffix keeps the ".txt" default off directory names.
    return createTempDir(null, "", null);
  }

	public File createTempFile() {
		// Uses the defaults "out" and ".txt" in the product directory, and the file is removed
		// when the JVM exits.
		return getOrCreateTempFile(null, null, null, true);
	}

	public Collection<File> listTempFiles() {
		return listFiles(null);
  }

	/**
	 * List all files in the product directory having one of the provided extensions. If no
	 * extension is provided, the method will return all files in the folder.
	 *
	 * @param extensions A list of extensions without a leading dot, e.g. txt
	 * @return A list of files
	 */
	public Collection<File> listFiles(final String[] extensions) {
		// A null extensions array lists every file, recursing into subfolders.
		return org.apache.commons.io.FileUtils.listFiles(productDir, extensions, true /* recursive */);
	}

    public synchronized File getProductDir() {
        if (!productDir.exists()) { //somehow the dir no longer exists, recreate it
            productDir.mkdirs();
        }
    	return productDir;
    }

    public synchronized File getHeadlessDir() {
		if (!headlessDir.exists()) { //somehow the dir no longer exists, recreate it
  			headlessDir.mkdirs();
		}
    	return headlessDir;
    }

    /**
     * Returns the Temp directory under the Windows system root
     */
    public String getWindowsTempDir() {
    	// Only macOS is rejected here.
    	if (OsUtils2.isMacOs()) {
    		throw new RuntimeException("This method can be used in Windows envrionment only.");
    	}
    	return System.getenv("SystemRoot") + "\\Temp";
    }
    
	/**
	 * Returns an existing match with flag false, or a newly created file with flag true.
	 */
	public Pair<File, Boolean> createTempFileAndFlag(String prefix, String suffix, String folder,
			boolean deleteOnExit) {
		return createTempFileInternal(prefix, suffix, folder, true, deleteOnExit);
	}
	
	@SneakyThrows
	private synchronized Pair<File, Boolean> createTempFileInternal(
			String prefix, String suffix, String folder,
			boolean returnFileMeta, boolean deleteOnExit) {

		//check if prefix and suffix are null, in this case default them
		if (prefix==null) {
			prefix="out";
		}
		if (suffix==null) {
			suffix=".txt";
		}

		File outputFileDir;
        // The folder is resolved relative to the product directory, not the system temp directory.
        if (folder == null) { //folder was NOT provided, use default behavior
			outputFileDir = productDir;
		} else {
			outputFileDir = new File(productDir, folder);
		}

		if (!outputFileDir.exists()) {
			outputFileDir.mkdirs();
		}

		File outputFile = null;
		boolean existed = false;
		if (returnFileMeta) {
			try {
				// The pattern is prefix*suffix: for example "log" and ".txt" match "log42.txt".
				// Exactly one match is reused; several matches are all deleted and a fresh file is
				// made.
				File[] files = outputFileDir.listFiles((FileFilter) new WildcardFileFilter(prefix + '*' + suffix));
				if (files.length == 1) {
					return Pair.of(files[0], false);
				}

				if (files.length > 1) {
					for (File file : files) {
						org.apache.commons.io.FileUtils.deleteQuietly(file);
					}
				}
			} catch (Exception e) {
				//ignore
			}
		}

		for (;;) {
			try {
				outputFile = File.createTempFile(prefix, suffix, outputFileDir);
				if (deleteOnExit) {
					outputFile.deleteOnExit();
				}
			} catch (IOException e) {
				_log.debug("failed to create a temporary file");
				throw e;
			}
			break;
		}

		// existed is never set, so the flag is true for every file created here.
		return Pair.of(outputFile, !existed);
	}

	/**
	 * Clean all files matching the prefix and suffix, options can be null
	 */
	public static void cleanTempFiles(final String prefix, final String suffix) {
		Logger logger = LoggerFactory.getLogger(TempFileManager.class);
		logger.debug("clean Temp files now! prefix: "+prefix+" suffix"+suffix);
		//if nothing specified, do nothing
		if ((prefix==null) && (suffix==null)) {
			return;
		}

		final IOFileFilter fileFilter;

		if (prefix != null && suffix != null) {
			//prefix and suffix specified, use both
			fileFilter = new AndFileFilter(
					new PrefixFileFilter(prefix),
					new SuffixFileFilter(suffix));

		} else if (suffix != null) {
			//only suffix specified
			fileFilter = new SuffixFileFilter(suffix);
		} else {
			//only prefix specified
			fileFilter = new PrefixFileFilter(prefix);
		}
		
		try (DirectoryStream<Path> directoryStream = Files
				.newDirectoryStream(SystemUtils.getJavaIoTmpDir().toPath(), x -> fileFilter.accept(x.toFile()))) {
			// Individual delete failures are ignored, and only an error opening the directory is
			// logged.
			directoryStream.forEach(x -> x.toFile().delete());
		} catch (IOException e) {
			logger.error("Failed to delete Temp Files", e);

		}
	}
}

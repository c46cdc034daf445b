package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.Holder;
import com.torlelin.utils.ShellExecutor;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides paths of native simulator binaries within an archive
 * (simplx.zip) - for example xcuitest_runner2. The archive needs unzipping into
 * a temp location.
 */
public class SimulatorResources {

	private static final Logger log = LoggerFactory.getLogger(SimulatorResources.class);
	private static String resourcesPath;
	private boolean fbsimctlEnabled;
	private Holder<File> webInspectorPlist = new Holder<>();

	SimulatorResources(){}

	public static SimulatorResources getInstance() {
		return SimulatorResourcesHolder.INSTANCE;
	}

	void setFbsimctlEnabled(boolean fbsimctlEnabled) {
		this.fbsimctlEnabled = fbsimctlEnabled;
	}

	/**
	 * Unzip native binaries (xcuitest_runner2) into existing temp dir, preparing
	 * its location.
	 * 
	 * @return The path where they should be invoked from.
	 */
	@SneakyThrows
	synchronized String prepareResourcesPath() {
		// Extraction happens once per process. resourcesPath is static and is assigned last, so a
		// failure in any unzip, copy or fbsimctl step leaves it null, and the next call starts
		// over in a new temp dir.
		if (resourcesPath == null) {
			File temp = Files.createTempDir();
			log.info("Preparing simulator resources in temp dir "
					+ temp.getAbsolutePath());
			// A relative path, resolved against the working directory, like the other bin/native
			// archives.
			File zipFile = new File ("bin/native/simplx.zip");
			log.info("Unzipping simplx.zip from " + zipFile.getAbsolutePath());
			FileUtils.unzip(zipFile, temp, true);
			File syderZip = new File("bin/native/syder.zip");
			log.info("Unzipping syder.zip from " + syderZip.getAbsolutePath());
			FileUtils.unzip(syderZip, temp, true);
			webInspectorPlist.set(new File(temp, "webinspectord.plist"));
			// The plist comes from the classpath next to this class and is placed in the same temp
			// dir.
			FileUtils.copy(SimulatorResources.class.getResourceAsStream("webinspectord.plist"),
					webInspectorPlist.get());

			installFbsimctl(temp);
			resourcesPath = temp.getAbsolutePath();
		}
		return resourcesPath;
	}

	/**
	 * Does nothing unless enabled. A missing archive throws InternalException, and the surrounding
	 * catch rewraps it as INTERNAL_ERROR together with any unzip or chmod failure.
	 */
	private void installFbsimctl(File temp) {
		if (!fbsimctlEnabled){
			return;
		}
		try {
			File fbsimctl = Paths.get("bin", "native", "fbsimctl.zip").toFile();
			if (!fbsimctl.exists()) {
				log.error("fbsimctl library is missing!");
				throw new InternalException(null, "fbsimctl library is missing!", "UNKNOWN");
			}
			log.info("Unzipping " + fbsimctl.getAbsolutePath());
			FileUtils.unzip(fbsimctl, temp, true);
			ShellExecutor.runBashUnchecked(String.format("chmod +x %s/fbsimctl", temp));
		} catch (Exception e) {
			throw new InternalException(e,"Error: could not prepare simulator resources.", "INTERNAL_ERROR");
		}
	}

	public  File getWebInspectorPlist(){
		return webInspectorPlist.get();
	}

	/**
	 * Delete simulator native binaries location.
	 */
	void cleanup() {
		// Returns when resources were never prepared. A failed delete is only logged.
		if (resourcesPath == null) {
			return;
		}
		log.info("Deleting temp dir " + resourcesPath);
		try {
			org.apache.commons.io.FileUtils.deleteDirectory(new File(resourcesPath));
		} catch (IOException e) {
			log.error("Could not delete temp dir: " + resourcesPath, e);
		}
	}

}

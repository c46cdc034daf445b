/*
 * Runs an external loader executable, unpacked from the classpath into the configuration path, to
 * load a client or file onto a device, erase a file or grab a screenshot. Each public operation
 * first calls init, which copies the executable once, then hands an argument list to runCommand.
 * runCommand runs the process in the executable's directory and returns its merged output as text.
 * deploy, install and erase retry up to three times and treat output containing "Done" as success.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.utils.TempFileManager;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class BlackBerryAgentLoader {
	private static Logger _log = Logger.getLogger(BlackBerryAgentLoader.class);

	public static final String EMPTY = "";
	private static final String ERASE = "erase";

	private static final String EMPTY_ARG = "";
	/**
	 * Pause after each failed attempt, the last one included, so three failures add 1200 ms on top
	 * of the process run times.
	 */
	private static final long RETRY_DELAY_MS = 400;
	private static final long MAX_ATTEMPTS = 3;
	private static BlackBerryAgentLoader INSTANCE = new BlackBerryAgentLoader();

	public static BlackBerryAgentLoader getInstance() {
		return INSTANCE;
	}

	/**
	 * Set even when the copy fails with IOException, so later calls do not retry a failed copy.
	 */
	private boolean initialized;
	File loaderFile;

	private BlackBerryAgentLoader() {
		loaderFile = getLoaderFile();
		initialized=false;
	}

	public void init() {
		
		if (initialized)
			return;
		
		try {
			FileUtils.copyToFile(BlackBerryAgentLoader.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/bb/JavaLoader.exe"), loaderFile);
		} catch (IOException e) {
			_log.error("Got an exception.", e);
		}
		
		initialized=true;
	}

	/**
	 * Rejects bbVersion below 5 before touching any file, unpacks the client resources into the
	 * configuration path, then loads clientFile2 and throws RuntimeException if no attempt printed
	 * Done.
	 */
	public void deploy(String port, int bbVersion, String computerName) {
		init();
		String bbClientName = "BlackberryRemoteClient";
		if (bbVersion < 5) {
			throw new RuntimeException("Versions lower than 5.x are not supported");
		}
		File clientFile = new File(AppConfiguration.getConfigurationFile().getAbsolutePath(), bbClientName + "");
		File clientFile2 = new File(AppConfiguration.getConfigurationFile().getAbsolutePath(), bbClientName
				+ "");
		File clientJar = new File(AppConfiguration.getConfigurationFile().getAbsolutePath(), bbClientName
				+ ".jar");
		try {
			FileUtils.copyToFile(BlackBerryAgentLoader.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/bb/" + bbClientName + ""), clientFile);
			FileUtils.copyToFile(BlackBerryAgentLoader.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/bb/" + bbClientName + ""), clientFile2);
			FileUtils.copyToFile(BlackBerryAgentLoader.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/bb/" + bbClientName + ".jar"), clientJar);
		} catch (IOException e) {
			_log.error("Got an exception.", e);
		}
		String result = null;
		// A null or empty computerName drops that argument: port 1 gives [exe, 1, load, path],
		// while computer pc gives [exe, 1, pc, load, path].
		for (int i = 0; i < MAX_ATTEMPTS; i++) {
			if (computerName == null || computerName.isEmpty()) {
				result = runCommand(getLoaderFile().getParentFile(), loaderFile.getAbsolutePath(), port + "", "load",
						clientFile2.getAbsolutePath());
			} else {
				result = runCommand(getLoaderFile().getParentFile(), loaderFile.getAbsolutePath(), port + "", computerName
						+ "", "load", clientFile2.getAbsolutePath());
			}
			LoggerFactory2.getLogger(this).info(result);
			if (result.contains("Done"))
				break;
			sleep(RETRY_DELAY_MS);
		}
		if (!result.contains("Done"))
			throw new RuntimeException("Failed to deploy the Blackberry agent");
	}

	/**
	 * Fails fast when the file is missing, then runs the same load loop as deploy, returning on
	 * the first output that contains Done.
	 */
	public void install(String port, String computerName, String filePath){
		init();
		File file = new File(filePath);
		if (!file.exists()) 
			throw new RuntimeException("File not found: " + filePath);
		String result = null;
		for (int i = 0; i < MAX_ATTEMPTS; i++) {
			if (computerName == null || computerName.isEmpty())
				result = runCommand(getLoaderFile().getParentFile(), loaderFile.getAbsolutePath(), port + "", "load",
						file.getAbsolutePath());
			else
				result = runCommand(getLoaderFile().getParentFile(), loaderFile.getAbsolutePath(), port + "",
						computerName + "", "load", file.getAbsolutePath());
			LoggerFactory2.getLogger(this).info(result);
			if (result.contains("Done"))
				return; // Success
			sleep(RETRY_DELAY_MS);
		}
		throw new RuntimeException("Failed to install " + filePath);
	}

	/**
	 * Same retry loop with an extra empty argument before the path, but it reports failure as
	 * false instead of throwing.
	 */
	public boolean erase(String port, String computerName, String filePath) {
		init();
		String result = null;
		for (int i = 0; i < MAX_ATTEMPTS; i++) {
			if (computerName == null || computerName.isEmpty())
				result = runCommand(getLoaderFile().getParentFile(), loaderFile.getAbsolutePath(), port + "", ERASE,
						EMPTY_ARG, filePath);
			else
				result = runCommand(getLoaderFile().getParentFile(), loaderFile.getAbsolutePath(), port + "",
						computerName + "", ERASE, EMPTY_ARG, filePath);
			LoggerFactory2.getLogger(this).info(result);
			if (result.contains("Done"))
				return true;
			sleep(RETRY_DELAY_MS);
		}
		return false;
	}

	/**
	 * Makes a single attempt: the executable writes a bitmap to a temp file, which is read and
	 * then deleted. Output containing error is only printed, so the result rests on ImageIO.read,
	 * which returns null when no reader recognises the file.
	 */
	public BufferedImage takeScreenshot(String port, String computerName) throws IOException {
		init();
		String result = null;

		File tmpFile = TempFileManager.getInstance().getOrCreateTempFile("tmp", "bmp", null, true);

		if (computerName == null || computerName.isEmpty()) {
			result = runCommand(getLoaderFile().getParentFile(), loaderFile.getAbsolutePath(), EMPTY, port + "",
					"screenshot", tmpFile.getAbsolutePath());
		} else {
			result = runCommand(getLoaderFile().getParentFile(), loaderFile.getAbsolutePath(), EMPTY, port + "",
					computerName + "", "screenshot", tmpFile.getAbsolutePath());
		}

		if (result != null && result.contains("error")) {
			System.out.println(result);
		}

		BufferedImage bi = ImageIO.read(tmpFile);

		tmpFile.delete();

		return bi;
	}

	/**
	 * Reads to end of stream in 2048-char chunks with the platform default charset, then closes
	 * the reader; on a read error it logs and returns the text gathered so far.
	 */
	public static String readStream(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		try {
			int bufSize = 2048;
			char buf[] = new char[bufSize];
			while (true) {
				int c = reader.read(buf);
				if (c == -1) {
					break;
				}
				sb.append(buf, 0, c);
			}
		} catch (IOException e) {
			_log.error("Got an exception.", e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}

	/**
	 * Treats the configuration path as a directory, so getParentFile on the result, which is the
	 * working directory of every command, is that path.
	 */
	public File getLoaderFile() {
		return new File(AppConfiguration.getConfigurationFile().getAbsolutePath(), "JavaLoader.exe");
	}

	/**
	 * Blocks until the child's output ends, then destroys the process. The exit code is never
	 * read, so callers judge success from the text alone.
	 */
	@SneakyThrows
	public String runCommand(File directory, String... command) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < command.length; i++) {
			buff.append(" ").append(command[i]);
		}
		ProcessBuilder pb = new ProcessBuilder();
		// With one merged stream there is only one pipe to drain, so the child cannot stall on a
		// full error pipe, and error text reaches the Done and error checks.
		pb.redirectErrorStream(true);
		pb.directory(directory);
		pb.command(command);
		Process process;
		String result;
		process = pb.start();
		result = readStream(process.getInputStream());
		process.destroy();
		return result;
	}

	/**
	 * InterruptedException is swallowed, so the retry loops go on and the thread's interrupt
	 * status stays cleared.
	 */
	private void sleep(long timeout) {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
		}
	}
}

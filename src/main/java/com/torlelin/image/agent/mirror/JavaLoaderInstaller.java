/*
 * Extracts a bundled loader executable to the application data directory and runs it to load a
 * file onto a device. One shared instance extracts the executable on the first init call, which
 * runLoader makes before each run. runLoader launches the executable through runCommand, which
 * captures the process's merged output, and treats output containing Done as success, trying up to
 * three times before giving up.
 */
package com.torlelin.image.agent.mirror;

import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.logging.LoggerFactory;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

public final class JavaLoaderInstaller {
	private static JavaLoaderInstaller instance = new JavaLoaderInstaller();

	public static JavaLoaderInstaller getInstance() {
		return instance;
	}

	private boolean initialized = false;
	/**
	 * Fixed when the instance is created and used as the executable path; the working directory
	 * comes from a fresh getLoaderFile call.
	 */
	File loaderFile = getLoaderFile();

	private JavaLoaderInstaller() {
	}

	public final void init() {
		if (initialized) {
			return;
		}
        try {
			InputStream in = WindowsDesktopDevice.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/bb/JavaLoader.exe");
			FileUtils.saveInputStreamToFile(in, loaderFile);
		} catch (IOException e) {
			ErrorReporter.getInstance().report(e);
		}
		// Set even after a failed extraction, so later calls do not retry; the error is only
		// reported.
		initialized = true;
	}

    public final void runLoader(String deviceId, String deviceName, String fileName) {
        init();

        final File file = new File(fileName);
        // Checked before any attempt, so a missing file fails at once without running the loader.
        if (!file.exists()) {
            throw new RuntimeException("File not found: " + fileName);
        }

        for (int i = 0; i < 3; i++) {
            String result;
            // A null or empty device name leaves that argument out of the command line.
            if (deviceName == null || deviceName.isEmpty()) {
                result = runCommand(getLoaderFile().getParentFile(), loaderFile.getAbsolutePath(), String.valueOf(deviceId), "load", file.getAbsolutePath());
            } else {
                result = runCommand(getLoaderFile().getParentFile(), loaderFile.getAbsolutePath(), String.valueOf(deviceId), String.valueOf(deviceName), "load", file.getAbsolutePath());
            }
            LoggerFactory.getLogger(this).info(result);
            // Example: three runs whose output never contains Done end in the exception below,
            // after a pause following each run.
            if (result.contains("Done")) {
                return;
            }
            sleep(400L);
        }
        throw new RuntimeException("Failed to install " + fileName);
    }

    private static String readAll(final InputStream in) {
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(in));
        StringBuffer result = new StringBuffer();

        try {
            char[] buff = new char[2048];
            int read = 0;
            while ((read = stdInput.read(buff)) != -1) {
                result.append(buff, 0, read);
            }

        } catch (IOException e1) {
            ErrorReporter.getInstance().report(e1);
        } finally {
            try {
                stdInput.close();
            } catch (IOException e1) {}
        }
        return result.toString();

    }

    public static File getLoaderFile() {
		return new File(AppSettings.getDataDirectory().getAbsolutePath(), "JavaLoader.exe");
	}

    /**
     * SneakyThrows lets an IOException from starting the process escape without a throws clause.
     */
    @SneakyThrows
    public static String runCommand(File dir, String... args) {
        StringBuffer cmdString = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            cmdString.append(" ");
            cmdString.append(args[i]);
        }
        ProcessBuilder pb = new ProcessBuilder();
        // Merging stderr into stdout lets one read capture all output, so the Done check also sees
        // error text and no second stream is left unread.
        pb.redirectErrorStream(true);
        pb.directory(dir);
        pb.command(args);

        Process pr = pb.start();
        // Reads until end of stream, so destroy runs only after the process has closed its output.
        String result = readAll(pr.getInputStream());
        pr.destroy();

        return result;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
        }
    }
}

/*
 * Prepares and runs one XCUITest on a device through xcodebuild. The constructor does all the file
 * work: it extracts a project zip from the classpath into a new temp work directory, unpacks the
 * app and test-runner zips into that project's Debug-iphoneos products folder under fixed names,
 * marks their executables, and renames the runner's first .xctest plug-in to the bundle name the
 * project expects. run launches xcodebuild test-without-building for the single suite and test
 * pair. It then stores the exit code and the merged stdout/stderr in the TestExecutionResult.
 */
package com.torlelin.device.ios.xcuitest;

import com.torlelin.device.instrumentation.ios.IpaExtractor;
import com.torlelin.device.ios.IosAppUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.TempFileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class XcuiTestExecution implements Runnable
{
	private static final Logger _log = Logger.getLogger(XcuiTestExecution.class);
	private final String projectZipName = "xcuitest-project.zip";
	private final String appUnderTestName = "app_under_test";
	private final String appUnderTestBundleName = appUnderTestName + "UITests";
	/**
	 * These names combine into fixed paths under workDir, for example runnerAppPath is
	 * app_under_test/Build/Products/Debug-iphoneos/app_under_testUITests-Runner.app and
	 * xctestBundleName is app_under_testUITests.xctest.
	 */
	private final String productsDirPath = appUnderTestName + "/Build/Products/Debug-iphoneos/";
	private final String appUnderTestAppPath = productsDirPath + appUnderTestName + ".app";
	private final String runnerAppPath = productsDirPath + appUnderTestBundleName + "-Runner.app";
	private final String xctestBundleName = appUnderTestBundleName + ".xctest";
	private final String deviceUdid, suiteName, testName, bundleAppZipPath, testAppZipPath, testId;
	private final File workDir;
	private File appFolder, testBundleFolder, xctestFile;
	/**
	 * Process output accumulates here one line at a time, each with a trailing newline, and
	 * becomes the result's output once the process ends.
	 */
	private final StringBuffer buf = new StringBuffer();

	final TestExecutionResult result;

	public XcuiTestExecution(String deviceUdid, String suiteName, String testName, String bundleAppZipPath, String testAppZipPAth, String testId)
	{
		this.deviceUdid = deviceUdid;
		this.suiteName = suiteName;
		this.testName = testName;
		this.bundleAppZipPath = bundleAppZipPath;
		this.testAppZipPath = testAppZipPAth;
		this.testId = testId;

		// Any null argument throws InternalException here, before a temp directory is created or
		// any file is touched.
		validateArgs(deviceUdid, suiteName, testName, bundleAppZipPath, testAppZipPAth, testId);
		workDir = TempFileManager.getInstance().createTempDirectory();

		// The order matters: prepareFiles sets testBundleFolder, findXctestBundle reads it to set
		// xctestFile, and renameXctest needs xctestFile.
		prepareFiles();
		findXctestBundle(testBundleFolder);
		renameXctest(xctestBundleName);
		result = new TestExecutionResult(testName, suiteName);
	}

	private void validateArgs(String deviceUdid, String suiteName, String testName, String bundleAppZipPath, String testAppZipPAth, String testId)
	{
		IosTestUtils.assertNotNull(deviceUdid, "deviceUdid is null");
		IosTestUtils.assertNotNull(suiteName, "suiteName is null");
		IosTestUtils.assertNotNull(testName, "testName is null");
		IosTestUtils.assertNotNull(bundleAppZipPath, "bundleAppZipPath is null");
		IosTestUtils.assertNotNull(testAppZipPAth, "testAppZipPAth is null");
		IosTestUtils.assertNotNull(testId, "testId is null");
	}

	public String getTestId()
	{
		return testId;
	}

	public File getXctestFile()
	{
		return xctestFile;
	}

	private void prepareFiles()
	{
		extractProject();

		unpackApplication();
		unpackTestBundle();

	}

	@SneakyThrows
	private void unpackApplication()
	{
		File tmpDir = TempFileManager.getInstance().createTempDirectory();
		try
		{
			File bundledApp = new File(bundleAppZipPath);
			if (!bundledApp.exists())
			{
				_log.error("Application zip file is not found on path: " + bundledApp);
				throw new InternalException(null, "Application zip file is not found", InternalException.INTERNAL_ERROR);
			}
			IpaExtractor.extractIpa(bundledApp, tmpDir);
			appFolder = IosAppUtils.findAppFolder(tmpDir);
			if (appFolder == null)
			{
				throw new InternalException(null, "Failed to found application app folder", InternalException.INTERNAL_ERROR);
			}
			// copyDirectoryToDirectory keeps the source folder's name, so the copy first lands
			// under its original .app name and is then renamed to app_under_test.app; appFolder is
			// then pointed at that final path.
			FileUtils.copyDirectoryToDirectory(appFolder, new File(workDir, productsDirPath));
			appFolder = new File(new File(workDir, productsDirPath), appFolder.getName());
			appFolder.renameTo(new File(workDir, appUnderTestAppPath));
			appFolder = new File(workDir, appUnderTestAppPath);
			IosTestUtils.setExecutablesRecursively(appFolder);
		}
		finally
		{
			// The temporary extraction is deleted even when a step above throws; only the copy
			// inside workDir remains.
			FileUtils.deleteQuietly(tmpDir);
		}

	}

	@SneakyThrows
	private void unpackTestBundle()
	{
		File tmpDir = TempFileManager.getInstance().createTempDirectory();
		try
		{
			File bundledApp = new File(testAppZipPath);
			if (!bundledApp.exists())
			{
				_log.error("Test zip file is not found on path: " + bundledApp);
				throw new InternalException(null, "Test zip file is not found", InternalException.INTERNAL_ERROR);
			}
			IpaExtractor.extractIpa(bundledApp, tmpDir);
			testBundleFolder = IosAppUtils.findAppFolder(tmpDir);
			if (testBundleFolder == null)
			{
				throw new InternalException(null, "Failed to found tests bundle app folder", InternalException.INTERNAL_ERROR);
			}
			// Same steps as for the app: the copied runner folder is renamed to
			// app_under_testUITests-Runner.app and its executables are marked.
			FileUtils.copyDirectoryToDirectory(testBundleFolder, new File(workDir, productsDirPath));
			testBundleFolder = new File(new File(workDir, productsDirPath), testBundleFolder.getName());
			testBundleFolder.renameTo(new File(workDir, runnerAppPath));
			testBundleFolder = new File(workDir, runnerAppPath);
			IosTestUtils.setExecutablesRecursively(testBundleFolder);
		}
		finally
		{
			FileUtils.deleteQuietly(tmpDir);
		}

	}

	@SneakyThrows
	private void extractProject()
	{

		File tmpDir = TempFileManager.getInstance().createTempDirectory();
		try
		{
			File zipFile = new File(tmpDir, projectZipName);
			// The zip is read from the classpath root and extracted directly into workDir, which
			// must produce the app_under_test folder that run uses as its working directory.
			FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/" + projectZipName), zipFile);
			IpaExtractor.extractIpa(zipFile, workDir);

		}
		finally
		{
			FileUtils.deleteQuietly(tmpDir);
		}
	}

	private void renameXctest(String newName)
	{
		// Renames inside the same PlugIns folder and then points xctestFile at the new name.
		xctestFile.renameTo(new File(xctestFile.getParentFile(), newName));
		xctestFile = new File(xctestFile.getParentFile(), newName);
	}

	private void findXctestBundle(File appFolder)
	{
		// Looks only in the runner's PlugIns folder and takes the first .xctest entry in listFiles
		// order; throws InternalException when there is none.
		xctestFile = Arrays
				.stream(new File(appFolder, "PlugIns").listFiles((File dir, String name) -> name.endsWith(".xctest")))
				.findFirst().orElseThrow(() -> new InternalException(null, "Failed to find xctest file", InternalException.INTERNAL_ERROR));

	}

	@Override
	public void run()
	{
		String xctestCmd = buildCommand();
		// bash -c lets the shell parse the quoted arguments. The working directory is the project
		// folder, so "-derivedDataPath ." resolves there; stderr is merged into stdout.
		ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", "-c", xctestCmd)
				.directory(new File(workDir, appUnderTestName).getAbsoluteFile()).redirectErrorStream(true);
		// The exit code and output are stored only after the process ends; if runProcess throws,
		// the result stays empty and later validation fails.
		int exitCode = runProcess(processBuilder);
		this.result.setExitCode(exitCode);
		this.result.setOutputResult(buf.toString());

	}

	private String buildCommand()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("xcodebuild test-without-building -scheme test -destination ");
		sb.append(shellQuote("platform=iOS,id=" + deviceUdid));
		sb.append(" -derivedDataPath .");

		// For suite LoginTests and test testLogin this adds
		// -only-testing:'app_under_testUITests/LoginTests/testLogin', using File.separator as the
		// path separator.
		sb.append(" -only-testing:" + shellQuote(appUnderTestBundleName + File.separator + suiteName + File.separator + testName));
		return sb.toString();

	}

	// wraps a value in single quotes so the shell passes it as one literal argument
	private static String shellQuote(String value)
	{
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private int runProcess(ProcessBuilder processBuilder)
	{
		try
		{
			Process process = processBuilder.start();
			BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			// The output is read to the end before waitFor, which keeps the pipe drained so the
			// process cannot stall on a full buffer.
			while ((line = r.readLine()) != null)
			{
				buf.append(line + "\n");
			}
			r.close();
			try
			{
				int exitValue = process.waitFor();
				return exitValue;
			} catch (InterruptedException e)
			{
				// An interrupt while waiting becomes an InternalException with code UNKNOWN;
				// toString adds the device, folders and test ID to the message.
				String msg = "Test Interrupted: " + this.toString();
				_log.error(msg, e);
				throw new InternalException(e, msg, InternalException.UNKNOWN);
			}

		} catch (IOException e)
		{
			// A failure to start the process or to read its output is reported the same way,
			// naming the device.
			String msg = "Failed to run xcuitest on device: " + deviceUdid;
			_log.error(msg, e);
			throw new InternalException(e, msg, InternalException.UNKNOWN);
		}

	}

	public TestExecutionResult getResult()
	{
		return result;
	}

	@Override
	public String toString()
	{

		return "TestRunner:\n" + "deviceUdid:" + deviceUdid + "\n" + "applicationApp:" + appFolder + "\n" + "testBundleApp:"
				+ testBundleFolder + "\n" + "testId:" + testId + "\n";
	}

}

/*
 * Builds the "adb shell uiautomator runtest" command from the ports, the emulator flag and three
 * per-device image settings. It runs the command in the background, waits 500 ms, and checks "ps"
 * for a uiautomator process. If none is found, it reruns the command once without backgrounding.
 * Every outcome, including exceptions, is only logged, so the caller learns nothing from this
 * thread.
 */
package com.torlelin.device;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.logging.LoggerFactory;

import java.util.ArrayList;

/**
 * Daemon thread that starts the on-device UIExecutor through adb, passing ports and ImageSetting
 * settings as -e extras.
 */
final class UiAutomatorLauncher extends Thread {
	private AndroidDeviceController device;
	private int screenServerPort = -1;
	private int commandServerPort = -1;
	private int monitorServerPort = -1;
	private String id;

	
	public UiAutomatorLauncher(AndroidDeviceController device,
			int screenServerPort, int commandServerPort, int monitorServerPort, String id, UiAutomatorDriver uiAutomatorDriver) {
		// As a daemon, this thread does not keep the JVM alive.
		setDaemon(true);

		this.device = device;
		this.screenServerPort = screenServerPort;
		this.commandServerPort = commandServerPort;
		this.monitorServerPort = monitorServerPort;
		setName("UIAutomator - " + device.getDeviceInfo());
		this.id = id;
	}

	@Override
	public final void run() {
		try {
			UiAutomatorDriver._log.info("start automator " + id + " launcher");
			boolean emulator = device.isEmulator();
			UiAutomatorDriver._log.debug("Starting UiAutomation on device "
					+ device.getDeviceInfo().getName() + ": "
					+ screenServerPort + ", " + commandServerPort);

			// The settings are read once per launch, so later changes need a relaunch.
			int quality = ImageSetting.QUALITY.getIntValue(device);
			int imageRate = ImageSetting.IMAGE_RATE_ANDROID
					.getIntValue(device);
			int windowSize = ImageSetting.WINDOW_SIZE.getIntValue(device);

			ArrayList<String> args = new ArrayList<String>();
			args.add("shell");
			args.add("uiautomator");
			args.add("runtest");
			args.add("UIAutomator.jar");
			args.add("-c");
			args.add("com.torlelin.uiautomator.UIExecutor");
			args.add("-e");
			args.add("screenServerPort");
			args.add(String.valueOf(screenServerPort));
			args.add("-e");
			args.add("commandServerPort");
			args.add(String.valueOf(commandServerPort));
			args.add("-e");
			args.add("monitorServerPort");
			args.add(String.valueOf(monitorServerPort));
			args.add("-e");
			args.add("emulator");
			args.add(Boolean.toString(emulator));
			args.add("-e");
			args.add("quality");
			args.add(Integer.toString(quality));
			args.add("-e");
			args.add("windowSize");
			args.add(Integer.toString(windowSize));
			args.add("-e");
			args.add("imageRate");
			args.add(Integer.toString(imageRate));
			args.add("-e");
			args.add("id");
			args.add(id);
			// The trailing "&" makes the device shell background the process so that the adb call
			// can return.
			args.add("&");

			StringBuffer b = new StringBuffer();
			for (String str : args) {
				b.append(str);
				b.append(" ");
			}

			LoggerFactory.getLogger(getClass()).info(
					"Execute: " + b.toString());

			UiAutomatorDriver._log.info("uiautomatorDebug: try to run uiautomator adb command" + args);
			// A Long.MAX_VALUE timeout puts no practical limit on the wait.
			String result = device.runAdbTimeout(Long.MAX_VALUE, args.toArray(new String[] {}));
		
			// With "&" removed, the retry runs in the foreground and holds this thread until that
			// command ends.
			args.remove(args.size() - 1); // remove the & char
			UiAutomatorDriver._log.info("result of running uiautomator: " + result);
			
			ImageStudioHelpers.sleep(500);
			String ps = device.runAdbTimeout(10000, "shell", "ps" );
			// A null ps result skips the retry. Any process whose line contains "uiautomator"
			// counts as started.
			if(ps != null && !ps.contains("uiautomator")) { //uiautomator didn't start. try again
				UiAutomatorDriver._log.info("init UIAutomator (second try)");
				ImageStudioHelpers.sleep(500);
				device.runAdbTimeout(Long.MAX_VALUE, args.toArray(new String[] {}));
			}
			else
				UiAutomatorDriver._log.info("uiautomatorDebug: background uiautomator adb command success in device"+ device.getFullName());

			// Runs once the commands have returned; if the device is still Open, the ps output is
			// logged as an error.
			if (device.getState().equals(DeviceStatus.Open)) {
				UiAutomatorDriver._log.error("call UIAutomator shouldn't end");
				UiAutomatorDriver._log.error(ps);
			}

		} catch (Exception ex) {
			UiAutomatorDriver._log.error("could not start ui automation"
					+ ex.getMessage(), ex);
		}
	}
}

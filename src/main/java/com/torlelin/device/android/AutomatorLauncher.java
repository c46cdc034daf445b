package com.torlelin.device.android;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Daemon thread that starts the on-device UI automator (UIAutomator.jar pushed to /data/local/tmp)
 * through the device shell, passing its ports and screen settings as -e extras. The command only
 * returns when the automator ends, so it runs in the background of the device shell.
 */
public class AutomatorLauncher extends Thread {
	private static Logger _log = Logger.getLogger(AutomatorLauncher.class);

	private final ShellExecutor shell;
	private final int screenPort;
	private final int commandPort;
	private final int monitorPort;
	private final String id;
	private final boolean emulator;
	private final boolean screenEnabled;
	private final String app;
	private final int quality;
	private final int width;
	private final int height;
	private final int rate;

	public AutomatorLauncher(ShellExecutor shell, int screenPort, int commandPort, int monitorPort, String id,
			boolean emulator, boolean screenEnabled, String app, int quality, int width, int height, int rate) {
		this.shell = shell;
		this.screenPort = screenPort;
		this.commandPort = commandPort;
		this.monitorPort = monitorPort;
		this.id = id;
		this.emulator = emulator;
		this.screenEnabled = screenEnabled;
		this.app = app;
		this.quality = quality;
		this.width = width;
		this.height = height;
		this.rate = rate;
		setDaemon(true);
		setName("UIAutomator - " + app);
	}

	@Override
	public void run() {
		try {
			List<String> args = new ArrayList<String>();
			args.add("shell");
			args.add("uiautomator");
			args.add("runtest");
			args.add("UIAutomator.jar");
			args.add("-c");
			args.add("com.torlelin.uiautomator.UIExecutor");
			addExtra(args, "screenServerPort", String.valueOf(screenPort));
			addExtra(args, "commandServerPort", String.valueOf(commandPort));
			addExtra(args, "monitorServerPort", String.valueOf(monitorPort));
			addExtra(args, "emulator", Boolean.toString(emulator));
			addExtra(args, "screenEnabled", Boolean.toString(screenEnabled));
			addExtra(args, "quality", Integer.toString(quality));
			addExtra(args, "width", Integer.toString(width));
			addExtra(args, "height", Integer.toString(height));
			addExtra(args, "imageRate", Integer.toString(rate));
			addExtra(args, "id", id);
			args.add("&");
			_log.info("start automator " + id + " on " + app + ": " + args);
			String result = shell.runWithTimeout(Long.MAX_VALUE, args.toArray(new String[args.size()]));
			_log.info("result of running uiautomator: " + result);
		} catch (Exception e) {
			_log.error("could not start ui automation " + e.getMessage(), e);
		}
	}

	private static void addExtra(List<String> args, String name, String value) {
		args.add("-e");
		args.add(name);
		args.add(value);
	}
}

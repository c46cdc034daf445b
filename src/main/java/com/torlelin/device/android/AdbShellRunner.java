/*
 * Builds adb command lines and runs them, either against one device serial or with no serial so
 * that adb picks the target itself. Both factories read the adb executable path from the shared
 * configuration. Every call goes through buildCommandArgs, which puts the adb path first and adds
 * "-s serial" when a serial is set. ProcessRunner then runs the command with the adb executable's
 * folder as its working directory. The adbShell variants wait up to a timeout and return the
 * captured output, while startShellRunner hands back a run result instead.
 */
package com.torlelin.device.android;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torlelin.imagestudio.model.ImageStudioConfiguration;

public class AdbShellRunner implements ShellRunner {
    private static Logger log = LoggerFactory.getLogger(AdbShellRunner.class);

    /**
     * Plain substring test on the lower-cased os.name, so any OS name containing "win" counts as
     * Windows.
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");

    /**
     * A null or empty serial means no "-s" argument is added.
     */
    private String deviceSerial;
    private String adbPath;

    public static AdbShellRunner forSerial(String deviceSerial) {
        return new AdbShellRunner(deviceSerial, ImageStudioConfiguration.getInstance2().getAdbPath());
    }

    /**
     * No serial is stored, so built commands carry only the adb path and the parameters.
     */
    public static AdbShellRunner create() {
        return new AdbShellRunner(null, ImageStudioConfiguration.getInstance2().getAdbPath());
	}

    private AdbShellRunner(String deviceSerial, String adbPath) {
        this.deviceSerial = deviceSerial;
        this.adbPath = adbPath;
	}

    @Override
    public String adbShell(long timeoutMs, IADBCommand adbCommand, String... params) {
        // The command words come from adbCommand.generateCommand(params), and the child process
        // gets no extra environment entries.
        return execute(adbPath, Collections.emptyMap(), deviceSerial, timeoutMs, adbCommand.generateCommand(params)); 
	}

    @Override
    public String adbShell(long timeoutMs, String... params) {
        return execute(adbPath, Collections.emptyMap(), deviceSerial, timeoutMs, params);
    }

    @Override
    public CommandLineRunResult startShellRunner(String... params) {
        String[] command = buildCommandArgs(adbPath, deviceSerial, params);
        // Same argument building as execute, but it returns the runner's result object instead of
        // waiting for output text.
        return new ProcessRunner(new File(adbPath).getParentFile()).executeCommandLine(command);
    }

    public String adbShellWithEnv(boolean setHome, long timeoutMs, IADBCommand adbCommand, String... params) {
        Map<String, String> exports = new HashMap<>();
        // HOME is overridden only when asked and only off Windows; otherwise the map stays empty
        // and this acts like adbShell.
        if (!IS_WINDOWS && setHome) {
            exports.put("HOME", "/var/tmp");
        }
        return execute(adbPath, exports, deviceSerial, timeoutMs, adbCommand.generateCommand(params));
    }

    /**
     * Shared path for the output-returning calls. The output string is returned as is, possibly
     * null; only logging looks at it.
     */
    private static String execute(String adbPath, Map<String, String> env, String deviceSerial, long timeoutMs, String... params) {
        File adbDir = new File(adbPath).getParentFile();
        String[] cmd = buildCommandArgs(adbPath, deviceSerial, params);
        String msg = new ProcessRunner(adbDir, env).runAdb(timeoutMs, cmd);
        // Only the first line of trimmed output is logged, so long outputs don't flood the debug
        // log.
        if (msg == null || msg.trim().isEmpty()) {
			log.debug("Execute Done.");
		} else {
            String[] parts = msg.trim().split("\n");
			log.debug("Execute Done: " + parts[0]);
		}
        return msg;
	}

    private static String[] buildCommandArgs(
            String adbPath, String deviceSerial, String[] params) {
        String serial = deviceSerial;
        String[] command;
        if (deviceSerial == null || deviceSerial.isEmpty()) {
            command = new String[params.length + 1];
            System.arraycopy(params, 0, command, 1, params.length);
            command[0] = adbPath;
        } else {
            // Serials such as "emulator-5554:abc" are cut at the first colon to "emulator-5554". A
            // colon at index 0, or no colon, leaves the serial unchanged.
            if (deviceSerial.startsWith("emulator-")) {
                int ind = deviceSerial.indexOf(':');
                if (ind > 0) {
                    serial = deviceSerial.substring(0, ind);
                }
            }
            command = new String[params.length + 3];
            System.arraycopy(params, 0, command, 3, params.length);
            command[0] = adbPath;
            command[1] = "-s";
            command[2] = serial;
        }
        // Every element is trimmed and blank ones are dropped, so optional empty parameters
        // disappear. For example, ["adb","-s","X"," ","shell "] becomes ["adb","-s","X","shell"].
        List<String> commandList = Arrays.asList(command).stream().map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        return commandList.toArray(new String[commandList.size()]);
    }
}

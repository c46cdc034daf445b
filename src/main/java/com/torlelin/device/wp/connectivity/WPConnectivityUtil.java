/*
 * Inspects Windows Phone connectivity by running the IpOverUsbEnum tool from its fixed path under
 * ProgramFiles and parsing its text output. Each query records its outcome in lastStatus, one
 * shared field, so callers read getLastStatus after a call to learn why a result was null. The
 * "Guid: " label count tells whether zero, one or several devices are connected, and the three
 * port names show whether port definitions are present. createConnectivityReport combines
 * WPDeviceManager's device list with that status.
 */
package com.torlelin.device.wp.connectivity;

import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.device.wp.messages.WPDeviceListMsg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         An Utility class for Windows Phone actions
 */
public class WPConnectivityUtil implements Serializable {
    private static final long serialVersionUID = 7136111278883492552L;
    private Logger log = LoggerFactory.getLogger(WPConnectivityUtil.class);
    private static final String IP_OVER_USB_ENUM_PATH = System.getenv("ProgramFiles") + "\\Common Files\\Microsoft Shared\\Phone Tools\\CoreCon\\11.0\\Bin\\IpOverUsbEnum.exe";
    private static final String COMMANDS_PORT_STRING = "eriCommands";
    private static final String UI_COMMANDS_PORT_STRING = "eriUI";
    private static final String UI_SCREEN_PORT_STRING = "eriCast";

    private static final String SERIAL_NUMBER_LABEL = "Guid: ";

    public static final int STATUS_NO_DEVICES_CONNECTED = 1;
    public static final int STATUS_SINGLE_DEVICE_CONNECTED = 2;
    public static final int STATUS_SEVERAL_DEVICES_CONNECTED = 3;
    public static final int STATUS_NO_UTILITY_FOUND = 4;
    public static final int STATUS_ERROR = 999;
    /**
     * Not reset between calls, so a call that does not set it leaves the previous outcome in
     * place.
     */
    private int lastStatus;

    private static WPConnectivityUtil instance = new WPConnectivityUtil();

    public static WPConnectivityUtil getInstance() {
        return instance;
    }

    public String getDeviceSerialNumber(String ipOverUSBEnumOutput) {
        String serialNumber = null;

        if (ipOverUSBEnumOutput != null) {
            // Comparing the first and last positions of the label counts devices without a loop:
            // no match, one match or more than one.
            int first = ipOverUSBEnumOutput.indexOf(SERIAL_NUMBER_LABEL);
            int last = ipOverUSBEnumOutput.lastIndexOf(SERIAL_NUMBER_LABEL);

            if (first == -1) {
                lastStatus = STATUS_NO_DEVICES_CONNECTED;
            } else if (first != last) {
                lastStatus = STATUS_SEVERAL_DEVICES_CONNECTED;
            } else {
                String secondHalf = ipOverUSBEnumOutput.substring(first + SERIAL_NUMBER_LABEL.length());
                // Takes the text up to the platform line separator. executeCommand ends each line
                // with "\r\n", so for output "Guid: abc\r\n" on Windows this returns "abc".
                serialNumber = secondHalf.substring(0, secondHalf.indexOf(System.getProperty("line.separator")));
                lastStatus = STATUS_SINGLE_DEVICE_CONNECTED;
            }
        }
        return serialNumber;
    }

    private boolean isPortsDefinitionsExists(String output) {
        // All three port names must appear somewhere in the output; their order and place do not
        // matter.
        return output != null &&
                output.contains(COMMANDS_PORT_STRING) &&
                output.contains(UI_COMMANDS_PORT_STRING) &&
                output.contains(UI_SCREEN_PORT_STRING);
    }

    public boolean arePortsMissing() {
        String output = getIpOverUSBEnumOutput();
        // True only when exactly one device is connected and at least one port name is absent;
        // lastStatus is updated as a side effect.
        return getDeviceSerialNumber(output) != null && !isPortsDefinitionsExists(output);
    }

    public String getIpOverUSBEnumOutput() {
        String result = null;
        if (new File(IP_OVER_USB_ENUM_PATH).exists()) {
            try {
                result = executeCommand(new String[]{IP_OVER_USB_ENUM_PATH});
            } catch (IOException e) {
                lastStatus = STATUS_ERROR;
                log.warn("Cannot execute IpOverUsbEnum utility", e);
            }
        } else {
            lastStatus = STATUS_NO_UTILITY_FOUND;
        }
        return result;
    }

    public String executeUtility(String utilityPath, String command) {
        String result = null;
        if (new File(utilityPath).exists()) {
            List<String> commandAsList = new ArrayList<>();
            commandAsList.add(utilityPath);
            // StringUtils.split with no separator splits on whitespace, so arguments cannot
            // contain spaces. For example, "list all" becomes two arguments after the path.
            commandAsList.addAll(Arrays.asList(StringUtils.split(command)));
            try {
                result = executeCommand(commandAsList.toArray(new String[commandAsList.size()]));
            } catch (IOException e) {
                lastStatus = STATUS_ERROR;
                // Only the part after the last backslash, the executable's file name, goes into
                // the log message.
                log.warn("Cannot execute " + utilityPath.substring(utilityPath.lastIndexOf('\\') + 1) + " utility", e);
            }
        } else {
            lastStatus = STATUS_NO_UTILITY_FOUND;
        }
        return result;
    }

    private static String executeCommand(String[] commandAsList) throws IOException {
        // Stderr is discarded so it cannot fill a pipe and stall the child process.
        Process process = new ProcessBuilder(commandAsList).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Closing stdin at once gives the child end-of-input if it reads from it.
        process.getOutputStream().close();
        StringBuilder builder = new StringBuilder();
        try (InputStream is = process.getInputStream()) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                String line = null;
                while ((line = in.readLine()) != null) {
                    // Lines are rejoined with "\r\n" whatever the child used, and
                    // getDeviceSerialNumber relies on this.
                    builder.append(line).append("\r\n");
                }
            }
        } finally {
            // Runs after the output is fully read or reading fails, so no process is left behind.
            process.destroy();
        }
        return builder.toString();
    }

    public int getLastStatus() {
        return lastStatus;
    }

    /**
     * Only the first failure is logged at error level; later ones go to trace, so a repeating
     * failure does not flood the log.
     */
    boolean sendMessageAsError = true;

    public ConnectivityReport createConnectivityReport() {
        ConnectivityReport report = new ConnectivityReport();
        try {
            WPDeviceListMsg msg = WPDeviceManager.getInstance().getDeviceList();
            getIpOverUSBEnumOutput();
            report.setDeviceListMessage(msg);
            String ipOverUSBEnumOutput = WPConnectivityUtil.getInstance().getIpOverUSBEnumOutput();
            // updates lastStatus as a side effect
            WPConnectivityUtil.getInstance().getDeviceSerialNumber(ipOverUSBEnumOutput);
            // When the tool is missing or fails, the output is null, getDeviceSerialNumber leaves
            // the status alone, and NO_UTILITY_FOUND or ERROR is reported. Otherwise the status is
            // the device count outcome.
            report.setConnectivityStatus(getLastStatus());
        } catch (Exception e) {
            if (sendMessageAsError) {
                log.error("Cannot create Windows Phone connectivity report", e);
                sendMessageAsError = false;
            } else {
                log.trace("Cannot create Windows Phone connectivity report", e);
            }
        }
        return report;
    }

    /**
     * Manual check: prints the raw tool output, whether all ports are defined, and the parsed
     * serial number.
     */
    public static void main(String[] args) {
        WPConnectivityUtil instance = WPConnectivityUtil.getInstance();
        String output = instance.getIpOverUSBEnumOutput();
        System.out.println(output);
        System.out.println("Are ports found: " + instance.isPortsDefinitionsExists(output));
        System.out.println("Serial Number: " + instance.getDeviceSerialNumber(output));
    }
}

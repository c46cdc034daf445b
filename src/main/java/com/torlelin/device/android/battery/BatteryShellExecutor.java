/*
 * Runs a battery-monitor shell command on an AndroidDevice and returns the output lines in a
 * RecycledStringLinkedList. The arguments are joined with spaces and passed to executeShell with a
 * timeout of 1000. Every failure reaches the caller as an IOException. @SneakyThrows lets these
 * checked exceptions escape without a throws clause.
 */
package com.torlelin.device.android.battery;

import com.torlelin.device.android.AndroidDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.uiautomator.test.monitor.IShellExecutorBattery;
import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonDifferent;
import com.torlelin.uiautomator.test.recycle.RecycledStringLinkedList;
import com.google.common.base.Joiner;
import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

@StaUiAutomatorCommonDifferent
public class BatteryShellExecutor implements IShellExecutorBattery {
    private static final long TIMEOUT = 1000L;

    @Override
    @SneakyThrows
    public RecycledStringLinkedList executeAdbCommandInDefaultLocation(Object deviceO, String... command) {
        String result;
        try {
            // A device that is not an AndroidDevice throws ClassCastException, which the generic
            // catch wraps as "Unhandled exception".
            AndroidDevice device = (AndroidDevice) deviceO;
            // Example: ("dumpsys", "battery") becomes "dumpsys battery".
            String commandContent = Joiner.on(' ').join(command);
            result = device.executeShell(commandContent, TIMEOUT);
        }
        catch (InternalException e) {
            // An IOException cause is rethrown as it is, and any other cause is wrapped, even a
            // null one.
            if(e.getCause() instanceof IOException) {
                throw (IOException)e.getCause();
            }
            else {
                throw new IOException("Unhandled exception", e.getCause());
            }
        }
        catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e; // executeShell throws it undeclared
            }
            throw new IOException("Unhandled exception", e);
        }
        BufferedReader bufReader = new BufferedReader(new StringReader(result));

        return readLines(bufReader);
    }

    @SneakyThrows
    private static RecycledStringLinkedList readLines(BufferedReader bufReader) {
        // The container comes from RecycledStringLinkedList.recycle() and is filled through the
        // List from get(). Empty output adds no lines.
        RecycledStringLinkedList container = RecycledStringLinkedList.recycle();
        List<String> containerContent = container.get();
        String line;
        // readLine strips "\n" and "\r\n", so "a\r\nb\n" adds "a" and "b" with no trailing empty
        // line.
        while((line = bufReader.readLine()) != null) {
            containerContent.add(line);
        }
        return container;
    }
}

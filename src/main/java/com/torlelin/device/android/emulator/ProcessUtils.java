/*
 * Lists running Windows processes whose image name starts with a given prefix by running tasklist
 * in verbose, headerless CSV mode and turning each matching line into a WindowProcess. A failure
 * to start or read the command is printed, and whatever was collected so far is returned.
 */
package com.torlelin.device.android.emulator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProcessUtils {

    /**
     * Removes one leading and one trailing double quote if present, so "java.exe" becomes
     * java.exe; a null field passes through as null.
     */
    private static String stripQuotes(String str) {
        if (str == null) {
            return null;
        }
        if (str.charAt(0) == '"') {
            str = str.substring(1);
        }
        if (str.endsWith("\"")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }


    static public List<WindowProcess> listProcessesByName(String startsWith) {
        List<WindowProcess> list = new ArrayList<>();
        try {
            Process proc = Runtime.getRuntime().exec("tasklist.exe /fo csv /nh /v");
            try (InputStreamReader in = new InputStreamReader(proc.getInputStream());
                 BufferedReader util = new BufferedReader(in)) {
                String line;
                while ((line = util.readLine()) != null) {
                    if (line.trim().equals("")) continue;
                    // Splits only on commas followed by an even number of quotes, which means
                    // commas outside quoted fields, so a window title containing a comma stays one
                    // field.
                    String[] taskName = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                    String processName = stripQuotes(taskName[0]);
                    if (processName == null || !processName.startsWith(startsWith)) continue;
                    WindowProcess windowProcess = new WindowProcess();
                    windowProcess.imageName = processName;
                    windowProcess.pid = Integer.parseInt(stripQuotes(taskName[1]));
                    // Index 8 is the ninth verbose tasklist column, the window title.
                    windowProcess.windowTitle = stripQuotes(taskName[8]);
                    list.add(windowProcess);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Prints the processes whose names start with java, as a manual check.
     */
    public static void main(String[] args) {
        System.out.println(listProcessesByName("java"));
    }
}

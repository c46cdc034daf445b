/*
 * Detects installed Windows software in two independent, static ways. isInstalled scans the
 * DisplayName value of each subkey under the machine-wide Uninstall registry key.
 * findInstalledPrograms probes the ProgramFiles and ProgramFiles(x86) folders for every path
 * listed by ProgramFolder.values(). No state is kept between calls.
 */
package com.torlelin.device.android;

import com.torlelin.utils.WindowsRegistry;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WindowsSoftware {
    /**
     * Returns true as soon as any subkey's DisplayName equals one of names exactly and
     * case-sensitively; with no names nothing matches, and a null DisplayName never matches.
     * Reflection exceptions from WindowsRegistry propagate to the caller.
     */
    public static boolean isInstalled(String... names)
            throws IllegalAccessException, InvocationTargetException {
        int hkeyLocalMachine = Integer.MIN_VALUE + 2; // 0x80000002 is HKEY_LOCAL_MACHINE
        String key = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\";

        for (String sub : WindowsRegistry.readStringSubKeys(hkeyLocalMachine, key)) {
            for (String name : names) {
                if (name.equals(WindowsRegistry.readString(hkeyLocalMachine, key + sub, "DisplayName"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns folders in discovery order: first those under ProgramFiles, then any new ones under
     * ProgramFiles(x86), and the set drops a folder found under both. If neither variable is set,
     * the array is empty.
     */
    public static ProgramFolder[] findInstalledPrograms() {
        Set<ProgramFolder> goodFolders = new LinkedHashSet<>();
        String pf = System.getenv("ProgramFiles");
        String pfX86 = System.getenv("ProgramFiles(x86)");
        List<String> pfs = new ArrayList<>();
        if (pf != null) {
            pfs.add(pf);
        }
        if (pfX86 != null) {
            pfs.add(pfX86);
        }
        if (!pfs.isEmpty()) {
            ProgramFolder programFolders[] = ProgramFolder.values();
            for (String s : pfs) {
                checkFolders(s, goodFolders, programFolders);
            }
        }
        return goodFolders.toArray(new ProgramFolder[0]);
    }

    private static void checkFolders(String s, Set<ProgramFolder> folders, ProgramFolder[] programFolders) {
        for (ProgramFolder f : programFolders) {
            // The parts are joined with a literal backslash, so the probe only makes sense on
            // Windows.
            if (new File(s + "\\" + f.getPath()).exists()) {
                folders.add(f);
            }
        }
    }
}

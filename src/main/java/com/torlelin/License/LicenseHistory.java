/*
 * Keeps one set of semicolon-separated entries in two places: a file in the system temp directory,
 * and a registry value read and written by running the Windows reg command. addEntry reads both
 * sources and can add one new entry. It writes the joined set back to each side that lacked
 * something, then returns the union of both. A registry read starts a reg query process, and a
 * StreamDrainer thread collects its output. A failure to read either side gives an empty set, not
 * an exception, so a missing file or value counts as no entries.
 */
package com.torlelin.License;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.ImageStudioApp;
import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

// Keeps a set of entries in sync between a temp file and the registry.
public final class LicenseHistory {
    /**
     * Created eagerly when the class loads, and the constructor is private, so every caller shares
     * this one instance and its file path.
     */
    private static LicenseHistory instance = new LicenseHistory();

    public static LicenseHistory getInstance() {
        return instance;
    }

    private LicenseHistory() {
    }

    /**
     * The path is fixed, so every run on the machine reads and writes the same file.
     */
    private File file = new File(System.getProperty("java.io.tmpdir"), "system.1");

	/**
	 * Any failure, including a missing file, gives an empty set, so on a first run the registry
	 * side alone decides the result.
	 */
	private Set<String> readFileEntries() {
		try {
			String data = FileUtils.read(new FileInputStream(file));
			return LicenseHistory.parseEntries(data);
		} catch (Throwable e) {
			return new HashSet<>();
		}
	}

	/**
	 * Splits on ';', trims each piece and drops blank ones. For example, " a; b;;a " gives
	 * {"a","b"}. A null input throws inside the try and gives an empty set, which is how a missing
	 * registry value ends up here.
	 */
	private static Set<String> parseEntries(String data) {
		try {
			String[] split = data.split(";");
			Set<String> result = new HashSet<>();
			for (String str : split) {
				if (!str.trim()
                        .isEmpty())
					result.add(str.trim());
			}
			return result;
		} catch (Throwable e) {
			return new HashSet<>();
		}
	}

    private Set<String> readRegistryEntries() {
        try {
            return parseEntries(readRegistryValue("DATA"));
        } catch (Throwable e) {
            return new HashSet<>();
        }
    }

    /**
     * A null data argument only reconciles the two sources. Example: the file holds {a}, the
     * registry holds {b}, and data is null. The first loop appends "a;" and sets updateReg because
     * the registry lacks a. The second loop appends "b;" and sets updateFile. Both sides then
     * receive "a;b;", in HashSet order, which is not fixed.
     */
    public final Set<String> addEntry(String data) {
        Set<String> fileEntries = readFileEntries();
        Set<String> registryEntries = readRegistryEntries();
        Set<String> res = new HashSet<>();
        boolean updateFile = false, updateReg = false;
        StringBuffer sb = new StringBuffer();
        if (data != null) {
            fileEntries.add(data);
            updateReg = updateFile = true;
        }
        for (String str : fileEntries) {
            sb.append(str)
            .append(";");
            res.add(str);
            if (!registryEntries.contains(str))
                updateReg = true;
        }
        for (String str : registryEntries)
            if (!fileEntries.contains(str)) {
                sb.append(str)
                .append(";");
                res.add(str);
                updateFile = true;
            }
        // reg add with /f overwrites the whole value with the joined string. An IOException from
        // starting the process is reported, and any other failure is ignored.
        if (updateReg)
            try {
                String dataStr = sb.toString();
                String key = "DATA";
                try {
                    Runtime.getRuntime()
                    .exec(new String[]{"reg", "add",
                        "HKLM\\Software\\Experitest\\" + ImageStudioApp.registryName + "\\V1", "/f", "/v", key, "/t",
                        "REG_SZ", "/d", dataStr
                    });
                } catch (IOException e) {
                    ErrorReporter.getInstance()
                    .report(e);
                }
            } catch (Throwable e) {
            }
        // FileWriter replaces the file's contents. A write failure is ignored, so the file and the
        // registry can then differ until the next call.
        if (updateFile)
            try {
                FileWriter out = new FileWriter(file);
                out.write(sb.toString());
                out.flush();
                out.close();
            } catch (Throwable e) {
            }
        return res;
    }

    /**
     * The query output must split into exactly four whitespace-separated tokens: the key path, the
     * value name, the type and the data. Any other count returns null, for example when the key
     * path or the data contains whitespace.
     */
    private static String readRegistryValue(String key) {
        try {
            Process pr = Runtime.getRuntime()
            .exec(new String[]{"reg", "query",
                "HKLM\\Software\\Experitest\\" + ImageStudioApp.registryName + "\\V1", "/v", key
            });
            // The output is read on its own thread while waitFor blocks. The join after waitFor
            // makes sure all output has been collected before it is parsed.
            StreamDrainer outputDrainer = new StreamDrainer(pr.getInputStream());
            outputDrainer.start();
            pr.waitFor();
            outputDrainer.join();
            String[] lines = outputDrainer.output.toString()
            .trim()
            .split("\\s+");
            if (lines.length != 4) {
                return null;
            } else {
                return lines[3];
            }
        } catch (Exception ex) {
            ErrorReporter.getInstance()
            .report(ex);
        }
        return null;
    }
}

/*
 * Pulls the app icon out of an iOS app archive and writes it as a PNG file. open checks that the
 * archive exists, then createIconFile or extractIcon chooses a zip entry, copies it to a temporary
 * file, converts it with CgbiToPngConverter into the target and deletes the temporary copy. The
 * entry is chosen first from the icon names listed in the Info.plist, which is read once and
 * cached in infoPlist, and otherwise from a fixed list of conventional file names. Each lookup
 * reopens the archive as a zip, and failures surface as InternalException.
 */
package com.torlelin.appicon;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.torlelin.device.instrumentation.ios.IpaExtractor;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.decoder.cgbi.CgbiToPngConverter;
import com.torlelin.utils.Holder;
import com.torlelin.utils.TempFileManager;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppIconExtractor {
    private static Logger _log = LoggerFactory.getLogger(AppIconExtractor.class);
    /**
     * Depth counts the slashes in an entry path: "Payload/App.app/icon.png" splits into 3 parts,
     * so its depth is 3 - 1 = 2, which marks a file directly inside the app bundle folder.
     */
    private static final int ICON_DEPTH = 2;

    final File appFile;
    /**
     * Filled lazily by loadPlist on first use and reused for every later key lookup.
     */
    NSDictionary infoPlist;


    private AppIconExtractor(File file) {
        this.appFile = file;
    }

    public File createIconFile() {
        try {
            // The temp name comes from the archive name, so "MyApp.ipa" gives a file named from
            // "appIcon.MyApp.ipa" with suffix ".png".
            File tempFile = TempFileManager.getInstance().getOrCreateTempFile("appIcon." + this.appFile.getName(), ".png", null, true);
            return extractIcon(tempFile);

        } catch (Exception e) {
            if (!(e instanceof IOException)) throw e; // IOException comes undeclared from TempFileManager
            // Only an IOException reaches this line; it is wrapped with its cause kept.
            throw new InternalException(e, "Failed to create temp file", "INTERNAL_ERROR");
        }
    }

    /**
     * The icon entry is found before the archive is opened here, so an archive with no usable icon
     * fails in the lookup before any temp file exists; on success the returned file is the target
     * itself.
     */
    public File extractIcon(File target) {
        ZipArchiveEntry entry = findIconEntry();
        // The holder is filled only once the temp file exists, so the finally block deletes it
        // whether writing or conversion succeeds or throws, and skips deletion if creating it
        // failed.
        Holder<File> extractedFile = new Holder<>();
        try (ZipFile zipfile = new ZipFile(appFile)) {
            File rawIcon = TempFileManager.getInstance().getOrCreateTempFile(target.getName(), ".temp", null, true);
            extractedFile.set(rawIcon);
            IpaExtractor.writeEntry(zipfile, entry, rawIcon);
            return convertIcon(rawIcon, target);
        } catch (IOException e) {
            // Any IOException from opening the archive, creating the temp file or writing the
            // entry gets this same message; conversion errors are wrapped separately in
            // convertIcon.
            String msg = "iOS - application file not found in path: " + this.appFile.getAbsolutePath();
            _log.error(msg);
            throw new InternalException(e, msg, "INTERNAL_ERROR");
        } finally {
            if (extractedFile.isPresent()) {
                FileUtils.deleteQuietly(extractedFile.get());
            }
        }
    }

    /**
     * Converts the raw entry into toFile and returns toFile; an IOException becomes an
     * OPERATION_FAILURE InternalException.
     */
    private File convertIcon(File raw, File toFile) {
        try {
            CgbiToPngConverter converter = new CgbiToPngConverter(raw, toFile);
            converter.convert();
            return toFile;

        } catch (IOException e) {
            throw new InternalException(e, "iOS - application icon - failed to convert file", "OPERATION_FAILURE");
        }

    }

    private ZipArchiveEntry findIconEntry() {
        // The conventional scan runs only when the plist yields no entry, and it throws rather
        // than returning nothing, so this method never returns null.
        return findPlistIconEntry().orElseGet(this::findConventionalIconEntry);
    }

    private Optional<ZipArchiveEntry> findPlistIconEntry() {
        NSObject iconNames;
        String errorMessage = "iOS - failed to get icon files' list from plist file.";

        try {

            // The iPad key is tried first; plistValue throws when a key is absent, which drops
            // through to CFBundleIcons, and if neither key exists the plist route gives up with an
            // empty result.
            iconNames = plistValue("CFBundleIcons~ipad");
        } catch (Exception e1) {
            try {
                iconNames = plistValue("CFBundleIcons");
            } catch (Exception e2) {
                _log.warn(errorMessage);
                return Optional.empty();
            }
        }

        List<String> iconFiles = new ArrayList<>();

        try {
            // Expects a dictionary holding a CFBundlePrimaryIcon dictionary holding a
            // CFBundleIconFiles array; a missing key or wrong type throws here and leaves
            // iconFiles empty, which then returns empty.
            NSDictionary primaryIconDict = (NSDictionary) ((NSDictionary) iconNames).get("CFBundlePrimaryIcon");
            NSArray iconDicts = (NSArray) primaryIconDict.get("CFBundleIconFiles");
            for (NSObject iconName : iconDicts.getArray()) {
                iconFiles.add(iconName.toString());
            }
        } catch (Exception e2) {
            _log.info("Failed to read icons from plist, under key CFBundleIcons");
        }

        if (iconFiles.isEmpty()) {
            return Optional.empty();
        }

        try (ZipFile zip = new ZipFile(appFile)) {

            return Collections.list(zip.getEntries()).stream()
                    .filter(entry -> ICON_DEPTH == (entry.getName().split("/").length - 1))
                    .filter(entry -> matchesAny(entry.getName(), iconFiles))
                    .sorted(REVERSE_NAME_ORDER)
                    .findFirst();

        } catch (IOException e) {
            String msg = "iOS - application file not found in path: " + this.appFile.getAbsolutePath();
            _log.error(msg);
            throw new InternalException(e, msg, "INTERNAL_ERROR");
        }
    }

    /**
     * Returns the top-level value for key or throws InternalException when it is absent, which
     * callers use as the signal to try another key.
     */
    private NSObject plistValue(String key) {
        if (null == key || key.isEmpty()) {
            throw new InternalException(null, "Trying to retrieve invalid key from plist (key was null or empty)", "INTERNAL_ERROR");
        }

        final NSObject value = loadPlist().get(key);
        if (null == value) {
            throw new InternalException(null, "key " + key + "  doesn't exist in plist", "INTERNAL_ERROR");
        }

        return value;

    }

    private NSDictionary loadPlist() {
        // If readInfoPlist returns null, nothing is cached and the next call reads the archive
        // again.
        if (null == this.infoPlist) {
            this.infoPlist = IpaExtractor.readInfoPlist(this.appFile);
        }
        return this.infoPlist;
    }

    /**
     * Rejects a null or nonexistent path before construction, so every instance holds a file that
     * existed when it was opened; a null path shows as "null" in the message.
     */
    public static AppIconExtractor open(File appFile) {
        if (null != appFile && appFile.exists()) {
            return new AppIconExtractor(appFile);
        }
        throw new InternalException(new FileNotFoundException(),
                "iOS - application file doesn't exist. File path: " + appFile, "OPERATION_FAILURE");
    }

    private boolean matchesAny(String entryName, List<String> iconFiles) {
        for (String name : iconFiles) {
            if (entryName.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Descending lexical order of the full entry path, made by negating compareTo.
     */
    private static final Comparator<ZipArchiveEntry> REVERSE_NAME_ORDER = (e1, e2) -> -e1.getName().compareTo(e2.getName());

    /**
     * Picks the highest-ranked conventional name present in the bundle, or throws
     * OPERATION_FAILURE when none is found.
     */
    private ZipArchiveEntry findConventionalIconEntry() {

        Map<String, ZipArchiveEntry> mapIcons = mapConventionalEntries();

        for (String iconName : CONVENTIONAL_ICON_NAMES) {//from best match to the worst
            if (mapIcons.containsKey(iconName)) {
                _log.debug("Found icon file, by conventional file names: " + iconName);
                return mapIcons.get(iconName);
            }
        }

        throw new InternalException(null, "iOS - No icon found matching any of the known conventional names", "OPERATION_FAILURE");

    }

    private Map<String, ZipArchiveEntry> mapConventionalEntries() {

        try (ZipFile zip = new ZipFile(appFile)) {

            // Keys are the lowercased file name under a depth-2 path whose first segment starts
            // with "payload", ignoring case. On duplicate keys, for example "Icon.png" and
            // "icon.png" in the same bundle, the first entry encountered is kept.
            return Collections.list(zip.getEntries()).stream()
                    .filter(entry -> ICON_DEPTH == (entry.getName().split("/").length - 1) && entry.getName().toLowerCase().startsWith("payload"))
                    .filter(entry -> CONVENTIONAL_ICON_NAME_SET.contains(entry.getName().split("/")[2].toLowerCase()))
                    .collect(Collectors.toMap(entry -> entry.getName().split("/")[2].toLowerCase(), entry -> entry, (first, second) -> first));

        } catch (IOException e) {
            final String msg = "Failed to handle zip file";
            _log.error(msg, e);
            throw new InternalException(e, msg, "INTERNAL_ERROR");
        }
    }


    private static final List<String> CONVENTIONAL_ICON_NAMES = Arrays.asList(
            "icon-60@3x.png",
            "icon-76@2x.png",
            "icon-72@2x.png",
            "icon-60@2x.png",
            "icon@2x.png",
            "icon-76.png",
            "icon-72.png",
            "icon.png");

    /**
     * Set copy of the same names for membership tests in the entry filter; ranking still comes
     * from the list.
     */
    private static final Set<String> CONVENTIONAL_ICON_NAME_SET = Sets.newLinkedHashSet(CONVENTIONAL_ICON_NAMES);
}

/*
 * Unpacks IPA archives. Directories and regular files are written as they are met, while symlink
 * entries are collected and, once every entry is out, replaced by copies of their targets. When a
 * file cannot be created, it is written under a numeric substitute name in the same folder, and
 * the pair is recorded in a per-thread map. It also reads Info.plist through a temporary file and
 * delegates icon work to AppIconExtractor.
 */
package com.torlelin.device.instrumentation.ios;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.appicon.AppIconExtractor;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.Holder;
import com.torlelin.utils.TempFileManager;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;

import lombok.SneakyThrows;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpaExtractor {

    private static Logger _log = LoggerFactory.getLogger(IpaExtractor.class);
    /**
     * Seeded with the current time in milliseconds; each substitute name is the next value, so
     * with seed N the first one is "N+1".
     */
    private static AtomicLong uniqueNameCounter = new AtomicLong(System.currentTimeMillis());
    /**
     * Maps each substitute file to the name it should have had, kept separately for each thread.
     */
    private static ThreadLocal<Map<File,String>> renamedFiles = new ThreadLocal<>();

    /**
     * SneakyThrows lets the checked IOExceptions below escape without being declared.
     */
    @SneakyThrows
    public static void extractIpa(File ipaFile, File extractDestDir) {

        // The archive is opened before the destination checks, so a file that is not a zip fails
        // before any directory is created.
        try (ZipFile zipFile = new ZipFile(ipaFile)) {

            if (extractDestDir.exists() && !extractDestDir.isDirectory()) {
                throw new IllegalStateException("Target for IPA extract must be a directory");
            }

            if (!extractDestDir.exists()) {
                if (!extractDestDir.mkdirs()) {
                    throw new IOException("Could not create directory " + extractDestDir);
                }
            }


            // Keys are destination + "/" + entry name; values are the raw link text stored in the
            // entry.
            Map<String, String> symbolicLinksCreator = Maps.newHashMap();
            extractAllEntries(extractDestDir, zipFile, symbolicLinksCreator);


            // Links are resolved only after all entries are extracted, so targets stored later in
            // the archive already exist.
            for (Map.Entry<String, String> mapping : symbolicLinksCreator.entrySet()) {

                File link = new File(mapping.getKey());
                // The link text is resolved against the link's own folder, like a relative
                // symlink.
                File target = new File(link.getParentFile(), mapping.getValue());
                if (!target.exists()) {
                    continue;
                }
                // Canonical-path check; a target that resolves outside the extract folder is
                // logged and left out.
                if (!isInsideFolder(extractDestDir, target)) {
                    _log.warn("Skipping symbolic link pointing outside of extract folder: " + link);
                    continue;
                }
                // Symbolic links to CodeResources are skipped.
                if ("CodeResources".equals(target.getName())) {
                    _log.warn("Escaping symbolic link with path: " + target);
                    continue;
                }
                try {
                    // The link becomes a regular copy of its target; a failed copy is logged and
                    // the loop goes on with the next link.
                    FileUtils.copyFile(target, link);
                } catch (IOException e) {
                    _log.error("Failed to copy file", e);
                } // END of try-catch block
            } // END of for

        } // END of try
    }

    /**
     * Copies the first entry whose name equals name exactly, then returns; if none matches, a
     * RuntimeException is thrown.
     */
    public static void extractEntryByName(File inputFile, File out, String name) throws IOException {
        try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(inputFile)) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry res = entries.nextElement();
                if (name.equals(res.getName())) {
                    try (InputStream inputStream = file.getInputStream(res)) {
                        copy(inputStream, out);
                    }
                    return;
                }
            }
            throw new RuntimeException("Entry " + name + " wasn't found");
        }
    }

    /**
     * createNewFile returns false when out already exists, and the existing file is then
     * overwritten. Only when creation fails and no file is there does the substitute name come
     * into use.
     */
    @SneakyThrows
    public static void copy(InputStream in, File out) {
        boolean fileCreated = false;
        try {
            fileCreated = out.createNewFile();
        } catch (IOException e) {
            _log.warn("Could not create file " + out + ", will try substitute");
        }

        if (!fileCreated && !out.exists()) {
            String origName = out.getName();
            String name = "" + uniqueNameCounter.incrementAndGet();
            out = new File(out.getAbsoluteFile().getParent(), name);
            getRenamedFiles().put(out, origName);
        }

        try (OutputStream outputStream = new FileOutputStream(out)) {
            IOUtils.copy(in, outputStream);
        }

    }

    @SneakyThrows
    public static void zip(File file, File destinationIpaFile) {
        FileUtils.zip(file, destinationIpaFile);
    }

    /**
     * Each entry's path is checked before anything is written; the first entry that escapes the
     * folder aborts with an IOException, and files already written stay on disk.
     */
    @SneakyThrows
    public static void extractAllEntries(File destinationFolder, ZipFile zipFile, Map<String, String> symbolicLinksCreator) {

        Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
        while (entries.hasMoreElements()) {
            ZipArchiveEntry zipEntry = entries.nextElement();
            File outFile = new File(destinationFolder + "/" + zipEntry.getName());
            if (!isInsideFolder(destinationFolder, outFile)) {
                throw new IOException("Entry is outside of the target folder: " + zipEntry.getName());
            }
            if (zipEntry.isDirectory()) {
                if (!outFile.exists()) {
                    if (!outFile.mkdirs()) {
                        throw new IOException("could not create folder " + outFile);
                    }
                }
            } else if (zipEntry.isUnixSymlink()) {
                // getUnixSymlink reads the entry's content as the link target; no file is written
                // for it here.
                symbolicLinksCreator.put(destinationFolder + "/" + zipEntry.getName(), zipFile.getUnixSymlink(zipEntry));
                _log.info("Detected symlink " + zipEntry.getName() + " -> " + zipEntry.getName());
            } else {
                // A regular file.
                writeEntry(zipFile, zipEntry, outFile);
            }
        }
    }

    /**
     * Among entries ending in suffix, the one with the fewest "/" segments wins. For example,
     * "Payload/A.app/Info.plist" (3) beats "Payload/A.app/Frameworks/F.framework/Info.plist" (5).
     * The sort is stable, so ties keep archive order.
     */
    public static void extractEntryBySuffix(File inputFile, File out, String suffix) throws IOException {
        try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(inputFile)) {
            Optional<? extends ZipEntry> first = Collections.list(file.entries()).stream().filter(e -> e.getName().endsWith(suffix))
                    .sorted((o1, o2) -> o1.getName().split("/").length - o2.getName().split("/").length).findFirst();
            if (first.isPresent()) {
                try (InputStream inputStream = file.getInputStream(first.get())) {
                    copy(inputStream, out);
                }
            } else {
                throw new RuntimeException("Entry " + suffix + " wasn't found");
            }
        }
    }

    /**
     * Parent folders are created here too, since an archive need not contain directory entries
     * before its files.
     */
    @SneakyThrows
    public static void writeEntry(ZipFile zipFile, ZipArchiveEntry zipEntry, File outFile) {
        File dir = outFile.getParentFile();
        if (dir != null && !dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("could not create folder " + dir);
            }
        }
        boolean fileCreated = false;
        try {
            fileCreated = outFile.createNewFile();
        } catch (IOException e) {
            _log.warn("Could not create file " + outFile + ", will try substitute");
        }

        if (!fileCreated && !outFile.exists()) {
            String origName = outFile.getName();
            String name = "" + uniqueNameCounter.incrementAndGet();
            outFile = new File(outFile.getAbsoluteFile().getParent(), name);
            getRenamedFiles().put(outFile, origName);
        }

        try (FileOutputStream fileOutputStream = new FileOutputStream(outFile);
             InputStream inputStream = zipFile.getInputStream(zipEntry)) {
            IOUtils.copy(inputStream, fileOutputStream);
        }
    }

    /**
     * Canonical paths resolve "..", so "dest/../x" counts as outside. The separator is appended so
     * that "/out2/f" does not match folder "/out".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.equals(folderPath) || filePath.startsWith(prefix);
    }

    /**
     * The map is created lazily on first use in each thread and then reused.
     */
    public static Map<File, String> getRenamedFiles() {
        Map<File, String> files = renamedFiles.get();
        if (files == null) {
            files = new HashMap<>();
            renamedFiles.set(files);
        }
        return files;
    }

    /**
     * Extracts the shallowest entry ending in "/Info.plist" to a temp file and parses it as a
     * dictionary. Any IOException, from the temp file or the extraction, gets the temp-file
     * message. Other failures, such as a missing entry or a root that is not a dictionary, get the
     * parse message.
     */
    public static NSDictionary readInfoPlist(File inputFile) {
        _log.debug("Try to read info.plist from iOS application file.");
        NSDictionary rootDict;
        Holder<File> outputFileHolder = new Holder<>();

        try {
            File outputFile = TempFileManager.getInstance().getOrCreateTempFile("info" + inputFile.getName(), ".plist", null, true);
            outputFileHolder.set(outputFile);
            // Extract info.plist to a temporary location.
            extractEntryBySuffix(inputFile, outputFile, "/Info.plist");
            rootDict = (NSDictionary) PropertyListParser.parse(outputFile);

        } catch (IOException e) {
            String errorMessage = "Failed to create temp file";
            _log.error(errorMessage);
            throw new InternalException(e, errorMessage, "INTERNAL_ERROR");
        } catch (Exception e) {
            String errorMessage = "Failed to parse plist file";
            _log.error(errorMessage);
            throw new InternalException(e, errorMessage, "INTERNAL_ERROR");
        } finally {
            // The holder is set only once the temp file exists, so finally deletes it whether
            // parsing succeeded or not.
            if (outputFileHolder.isPresent()) {
                org.apache.commons.io.FileUtils.deleteQuietly(outputFileHolder.get());
            }
        }

        return rootDict;
    }

    /**
     * Delegates to AppIconExtractor.createIconFile for the given app file.
     */
    public static File normalizeFile(File appFileLocation) {
        return AppIconExtractor.open(appFileLocation).createIconFile();
    }
    public static File resolveFile(File originalAppIcon, File archive) {
        return AppIconExtractor.open(originalAppIcon).extractIcon(archive);
    }
}

/*
 * Maps file paths named by an external client to files in a per-session local directory, and back
 * again. Values are kept as paths relative to the session ID and are turned into absolute paths
 * against the headless base directory by convertToAbsolutePath. createFileMapping makes a
 * UUID-named local file or directory and stores the client path as its key. resolveMappedPath goes
 * from a client path to a local path, and findOriginalPath goes from a local path back to the
 * client path, including files inside a mapped directory. addAdditionalHeadlessInfo writes the
 * result of that reverse lookup onto a CommandStatus as download attributes.
 */
package com.torlelin.filemapping;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class ExternalClientFileMapping {
    private static Logger _log = Logger.getLogger(ExternalClientFileMapping.class);
    private static final String DOWNLOAD_FILE_KEY = "download-file";
    private static final String REMOTE_FILE_KEY = "remote-file";
    private static final String CLIENT_FILE_KEY = "client-file";
    private static final String DECOMPRESS_FILE_KEY = "decompress-file";
    /**
     * Placed between the client path and the local file name in the keys of dynamically named
     * mappings; findOriginalPath cuts keys at this marker to recover the client path.
     */
    private static final String AUTO_GENERATED_FILENAME_MARKER = "_AUTO_GENERATED_FILENAME_";

    private final File baseDirectory = TempFileManager.getInstance().getHeadlessDir();
    private final String SESSION_ID_MARKER = "CLOUD-SID";
    /**
     * The session part of the client session ID. getRelativePath also searches paths for this same
     * string.
     */
    private String sessionID;

    private String lastMappedFile = null;

    /**
     * Key is the client path, possibly carrying the dynamic-name marker; value is the
     * session-relative local path. Reverse lookups scan every value, so their cost grows with the
     * number of mappings.
     */
    private Map<String, String> fileMappings;

    public ExternalClientFileMapping(String clientSessionId) {
        this.sessionID = extractSessionId(clientSessionId);
        this.fileMappings = new HashMap<>();
        createSessionDirectory();
        _log.debug("ExternalClientFileMapping created with sessionID: " + sessionID);
    }

    /**
     * Unlike the public constructor, this one does not create the session directory.
     */
    ExternalClientFileMapping() {
        this.sessionID = extractSessionId("");
        this.fileMappings = new HashMap<>();
    }

    private void createSessionDirectory() {
        File sessionDirectory = new File(getSessionDirectory());
        if (!sessionDirectory.exists()) {
            sessionDirectory.mkdirs();
        }
    }

    /**
     * Keeps the text from the marker onward, so "abc-CLOUD-SID-7" becomes "CLOUD-SID-7". If the
     * marker is absent, or sits at index 0, the input is returned unchanged.
     */
    private String extractSessionId(String clientSessionId) {
        int markerIndex = clientSessionId.indexOf(SESSION_ID_MARKER);
        return markerIndex > 0 ? clientSessionId.substring(markerIndex) : clientSessionId;
    }

    /**
     * Null or empty paths are rejected with only a warning. A later put with the same key replaces
     * the earlier mapping.
     */
    public void addExternalClientToLocalMachineMapping(String originalPath, String clientPath, boolean useDynamicName) {
        if (!isValidMapping(originalPath, clientPath)) {
            _log.warn("Failed to add headless mapping, the given pair is invalid, key = " + originalPath + " value = " + clientPath);
            return;
        }

        File file = new File(clientPath);
        if (file.isAbsolute()) {
            // Absolute local paths are cut down to the session-relative form that findOriginalPath
            // compares against.
            clientPath = getRelativePath(clientPath);
        }

        if (useDynamicName) {
            // For example, key "out/report" with client path ".../CLOUD-SID-7/x.pdf" becomes
            // "out/report_AUTO_GENERATED_FILENAME_x.pdf". A lookup only matches when the caller
            // passes this marked key.
            originalPath = originalPath + AUTO_GENERATED_FILENAME_MARKER + file.getName();
        }

        _log.debug("Add new external client mapping, @key: " + originalPath + " , @value: " + clientPath + " for sessionID: " + sessionID);
        fileMappings.put(originalPath, clientPath);
    }

    private boolean isValidMapping(String originalPath, String clientPath) {
        return originalPath != null && !originalPath.isEmpty() && clientPath != null && !clientPath.isEmpty();
    }

    /**
     * Falls back to returning the original path unchanged, so a missing mapping does not fail the
     * caller.
     */
    public String resolveMappedPath(String originalPath) {
        String mappedPath = fileMappings.get(originalPath);
        if (mappedPath == null) {
            _log.warn("Mapping does not exist for original file: " + originalPath);
            return originalPath;
        }
        String finalPath = convertToAbsolutePath(mappedPath);
        _log.info("The Mapping for external client file: " + originalPath + " found match with local file: " + finalPath);
        return finalPath;
    }

    public String convertToAbsolutePath(String mappedPath) {
        return new File(baseDirectory.toString(), mappedPath).toString();
    }

    /**
     * If a mapping "out/dir" -> "CLOUD-SID-7/u1" exists, then ".../CLOUD-SID-7/u1" returns
     * "out/dir". When several keys share a value, HashMap order decides which key is returned.
     */
    public String findOriginalPath(String path) {
        String relativePath = new File(path).isAbsolute() ? getRelativePath(path) : path;

        String originalPath = fileMappings.entrySet().stream()
                .filter(entry -> entry.getValue().equals(relativePath))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
        if (originalPath != null) {
            int markerIndex = originalPath.indexOf(AUTO_GENERATED_FILENAME_MARKER);
            originalPath = (markerIndex != -1) ? originalPath.substring(0, markerIndex) : originalPath;
        }
        // Fallback for a file inside a mapped directory. For ".../CLOUD-SID-7/u1/a.pdf", the
        // parent resolves to "out/dir" and the result is "out/dir/a.pdf". Only paths with an
        // extension recurse, which stops at the first extensionless ancestor.
        if (originalPath == null && !FilenameUtils.getExtension(path).isEmpty()) {
            File file = new File(path);
            String fileName = file.getName();
            if (file.getParent() == null) {
                return null;
            }
            String parentOriginalPath = findOriginalPath(file.getParent());
            return parentOriginalPath != null ? new File(parentOriginalPath, fileName).toString() : null;
        }
        return originalPath;
    }

    /**
     * Changes the given maps in place. Only the "outFile" and "outFile2" entries are rewritten,
     * and missing entries are left out.
     */
    public void convertOutputFilesToAbsolute(List<Map<String, Object>> fileInfoList) {
        if (fileInfoList == null) {
            return;
        }
        for (Map<String, Object> fileInfo : fileInfoList) {
            String outFile = (String) fileInfo.get("outFile");
            String outFile2 = (String) fileInfo.get("outFile2");
            if (outFile != null) {
                fileInfo.put("outFile", convertToAbsolutePath(outFile));
            }
            if (outFile2 != null) {
                fileInfo.put("outFile2", convertToAbsolutePath(outFile2));
            }
        }
    }

    /**
     * Keeps the source file name inside the session directory. Returns null instead of throwing
     * when the copy fails.
     */
    public String saveToHeadlessDirectory(File file) {
        try {
            File dest = new File(getSessionDirectory(), file.getName());
            FileUtils.copyFile(file, dest);
            _log.debug("Successfully copy file from: " + file + " to: " + dest + ", SessionID: " + sessionID);
            return dest.getAbsolutePath();
        } catch (IOException e) {
            _log.warn("Failed to copy file " + file.getAbsolutePath() + " to headless " + this.sessionID + " directory");
            return null;
        }
    }

    /**
     * The session-relative local path becomes the remote-file attribute, and the recovered client
     * path becomes the client-file attribute. The client path is an empty string when no mapping
     * is found.
     */
    public void addAdditionalHeadlessInfo(CommandStatus commandStatus, String clientFilePath, boolean isDecompressed) {

        String convertToRelativePath =  getRelativePath(clientFilePath);

        String originalPath = findOriginalPath(clientFilePath);
        originalPath = (originalPath == null || originalPath.isEmpty()) ? "" : originalPath;
        addDownloadInfo(commandStatus, isDecompressed, originalPath, convertToRelativePath);

    }

    private void addDownloadInfo(CommandStatus commandStatus, boolean isDecompressed, String mappedFile, String mappedClientPath) {
        commandStatus.putAttribute(DOWNLOAD_FILE_KEY, true);
        commandStatus.putAttribute(REMOTE_FILE_KEY, mappedClientPath);
        commandStatus.putAttribute(CLIENT_FILE_KEY, mappedFile);
        commandStatus.putAttribute(DECOMPRESS_FILE_KEY, isDecompressed);
        _log.trace("Add download information to command result, Remote file: " + mappedClientPath + ", Client path: " + mappedFile);
    }

    /**
     * The local name is a random UUID that keeps the client extension, so "a/b.txt" maps to
     * "<session>/<uuid>.txt". The returned value is the absolute local path.
     */
    public String createFileMapping(String fileName, boolean useDynamicName) {
        String uniqueFileName = generateUniqueFileName(fileName);
        File localFile = new File(getSessionDirectory(), uniqueFileName);
        addExternalClientToLocalMachineMapping(fileName, getRelativePath(localFile.getAbsolutePath()), useDynamicName);
        ensureDirectoryExists(localFile);
        return localFile.getAbsolutePath();
    }

    /**
     * A name without an extension is treated as a directory and created. Files are left for the
     * caller to write.
     */
    private void ensureDirectoryExists(File localFile) {
        if ((localFile.exists() && localFile.isDirectory()) || FilenameUtils.getExtension(localFile.toString()).isEmpty()) {
            localFile.mkdirs();
        }
    }
    private String generateUniqueFileName(String fileName) {
        String fileExtension = FilenameUtils.getExtension(fileName);
        String uniqueFileName = UUID.randomUUID().toString();
        if (!fileExtension.isEmpty()) {
            uniqueFileName += "." + fileExtension;
        }
        return uniqueFileName;
    }

    public String getSessionDirectory() {
         return AppConfiguration.getSanitizedFile(sessionID).getAbsolutePath();
    }

    /**
     * Cuts the path at the first occurrence of the session ID, so "/tmp/h/CLOUD-SID-7/u1" gives
     * "CLOUD-SID-7/u1". Returns null when the ID does not appear in the path.
     */
    public String getRelativePath(String absolutePath) {
        if (absolutePath.contains(sessionID)) {
            return absolutePath.substring(absolutePath.indexOf(sessionID));
        }
        _log.error("File " + absolutePath + " not exist or misinform");
        return null;
    }

    /**
     * Maps the directory itself and records its local path for getLastMappedFile. The return value
     * is the parent of the client-side path, not a local path.
     */
    public String createMappingForParent(String filesDir) {
        setLastMappedFile(createFileMapping(filesDir, false));
        return new File(filesDir).getParent();
    }

    public String getLastMappedFile() {
        return lastMappedFile;
    }

    private void setLastMappedFile(String lastMappedFile) {
        this.lastMappedFile = lastMappedFile;
    }

    /**
     * Shared instance of a subclass, built through the package-private constructor.
     */
    public static final ExternalClientFileMapping DISABLED_INSTANCE = new DisabledFileMapping();
}

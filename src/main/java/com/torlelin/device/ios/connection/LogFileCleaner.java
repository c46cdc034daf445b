/*
 * Walks the log folder and deletes regular files for one device whose last modification is older
 * than a cutoff time and whose names match the runner output naming scheme. A failed deletion is
 * logged, and the walk carries on with the next file.
 */
package com.torlelin.device.ios.connection;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class LogFileCleaner extends SimpleFileVisitor<Path> {
    final String deviceId;
    final long cutoffTime;
    String logPattern;
    final LocalIosXcAutomation owner;

    LogFileCleaner(LocalIosXcAutomation owner, String deviceId, long cutoffTime) {
        this.owner = owner;
        this.deviceId = deviceId;
        this.cutoffTime = cutoffTime;
        // The device id is inserted into a regex. Example: for device abc,
        // "output_xcuitest_runner2_abc_x" matches, and a file for another device does not.
        logPattern = String.format("(output_xcuitest_runner|output_xcuitest_runner2|output)_%s_.*", deviceId);
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        try {
            // All three checks must pass. A file modified exactly at the cutoff is kept, because
            // the comparison is strictly less than.
            if (attrs.isRegularFile() && attrs.lastModifiedTime().toMillis() < cutoffTime &&
                    file.getFileName().toString().matches(logPattern)) {
                Files.delete(file);
                IosDevice.log.debug("Old log file deleted: " + file);
            }
        } catch (IOException e) {
            IosDevice.log.warn("Unable to delete old log file: " + file, e);
        }
        // Returning CONTINUE in every case means one undeletable file does not end the walk.
        return FileVisitResult.CONTINUE;
    }
}

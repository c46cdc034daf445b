/*
 * Watches the certificate entry files on disk and logs a warning for each file that was seen on
 * the previous pass but is now gone. scheduleCleanup queues cleanup on the background executor
 * with a 5-second delay. Each cleanup lists the directory, reports what disappeared, then
 * schedules itself again with the current listing, so the check repeats every few seconds for as
 * long as the executor runs. The set passed in is modified by the pass that receives it.
 */
package com.torlelin.device.ios.profile;

import com.torlelin.utils.ListUtils;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

final class CertificateEntryOnDiskCleaner {

    /**
     * FileUtils.listFiles expects extensions without the leading dot, so substring(1) strips it.
     */
    private static final String[] EXTENSIONS = {".b64".substring(1)};
    private static final Consumer<Integer> DELETED_LOGGER = (id) -> ProvisionProfileInfo._log.warn("Deleted CertificateEntryOnDisk's file: {}", CertificateEntryOnDisk.fileNameFor(id));

    void scheduleCleanup(Set<Integer> knownValidFiles) {
        BackgroundExecutor.getInstance().scheduleNamedTask("CertificateEntryOnDisk tracker", () -> cleanup(knownValidFiles), 5L, TimeUnit.SECONDS);
    }

    private void cleanup(Set<Integer> knownValidFiles) {
        // Only files directly in DIRECTORY are listed, with no recursion; names for which
        // indexFromFileName yields a negative index are dropped.
        List<Integer> filesOnDisk = ListUtils.collectToList(FileUtils.listFiles(CertificateEntryOnDisk.DIRECTORY, EXTENSIONS, false).stream().map(CertificateEntryOnDisk::indexFromFileName).filter(i -> i >= 0));
        // whatever was known before but is no longer on disk has been deleted
        knownValidFiles.removeAll(filesOnDisk);
        if (!knownValidFiles.isEmpty()) {
            knownValidFiles.forEach(DELETED_LOGGER);
        }
        // A fresh TreeSet is passed on so that the next pass can mutate its own copy with
        // removeAll.
        scheduleCleanup(new TreeSet<>(filesOnDisk));
    }
}

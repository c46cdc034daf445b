/*
 * Queues local files by device directory, then uploads each directory's queue with one adb push
 * and can run chmod 777 on the uploaded files. Callers queue files with pushFile or pushFiles and
 * then call pushAll. A failed push or chmod sets a flag that is never cleared, so every later
 * pushAll returns false.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.MapWithCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

final class FilePusher {
    final MinicapClientLauncher owner;
    /**
     * Maps each target directory on the device to the files queued for it. Each file is paired
     * with whether it needs chmod after upload.
     */
    private final MapWithCollection<String, Pair<File, Boolean>> pendingFiles;
    private final AndroidDeviceControl deviceControl;
    private boolean pushFailed;

    FilePusher(MinicapClientLauncher owner, final AndroidDeviceControl deviceControl) {
        this.owner = owner;
        this.pendingFiles = MapWithCollection.newSetBased(LinkedList::new);
        this.pushFailed = false;
        this.deviceControl = deviceControl;
    }

    /**
     * Stops at the first name that is not a regular file and returns false. The names before it
     * stay queued.
     */
    boolean pushFiles(final String remotePath, boolean doChmod, final File directory, final String... files) {
        for (final String file : files) {
            if (!pushFile(remotePath, doChmod, new File(directory, file))) {
                return false;
            }
        }
        return true;
    }

    public boolean pushFile(String targetPath, boolean doChmod, File file) {
        if (!file.isFile()) {
            MinicapClientLauncher.log.f(() -> file.getAbsolutePath() + " is not a file");
            return false;
        }
        pendingFiles.add(targetPath, Pair.of(file, doChmod));
        return true;
    }

    public boolean pushAll() {
        pendingFiles.forEachEntry(this::pushBatch);
        return !pushFailed;
    }

    private void pushBatch(String targetPath, final Collection<Pair<File, Boolean>> files) {
        List<String> cmd = new ArrayList<>();
        cmd.add(MinicapUtils.SHELL.getAdbPath());
        cmd.add("-s");
        cmd.add(owner.deviceId);
        cmd.add("push");
        // All files for one directory go into a single command, e.g. adb -s <id> push a.sh b.sh
        // /data/local/tmp/dir, with the remote directory last as adb push expects.
        files.forEach(p -> cmd.add(p.getKey().getAbsolutePath()));
        cmd.add(targetPath);
        final ProcessBuilder pb = new ProcessBuilder(cmd);
        ExecutionResult r = MinicapUtils.SHELL.execute(pb, owner.timeout);
        // A non-null result from execute counts as failure, and the chmod step is skipped for this
        // batch.
        if (r != null) {
            pushFailed = true;
            return;
        }
        final List<String> chmodTargets = new ArrayList<>();
        // Device paths are built from the target directory and the local file name, because push
        // keeps the name.
        files.stream().filter(Pair::getValue).forEach(p -> chmodTargets.add(targetPath + '/' + p.getKey().getName()));
        if (!chmodTargets.isEmpty()) {
            List<String> chmodCommand = new LinkedList<>();
            chmodCommand.add("chmod");
            chmodCommand.add("777");
            chmodCommand.addAll(chmodTargets);
            String output = MinicapClientManager.resolveProperty(deviceControl, chmodCommand.toArray(new String[0]));
            // When resolveProperty returns null, chmod is rerun directly through adb. Prepending
            // shell, and then the adb path, -s and the serial taken from the push command, gives
            // adb -s <id> shell chmod 777 <paths>.
            if (output == null) {
                chmodCommand.add(0, "shell");
                chmodCommand.addAll(0, cmd.subList(0, 3));
                pb.command(chmodCommand);
                r = MinicapUtils.SHELL.execute(pb, owner.timeout);
                if (r != null) {
                    pushFailed = true;
                }
            }
        }
    }
}

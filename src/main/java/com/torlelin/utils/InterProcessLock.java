/*
 * Runs a task only while holding an OS file lock on a named file in the product directory, so one
 * process at a time does work under a given name. forName keeps one instance per name in this JVM,
 * and runWithLock is synchronized on that instance, so threads in this JVM queue up. When the file
 * lock is held elsewhere, the call returns at once without running the task. Nested calls made
 * from inside the task find lockDepth above zero and run directly.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.LoggerFactory2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class InterProcessLock {
    private static Map<String, InterProcessLock> instancesByName = Collections.synchronizedMap(new HashMap<>());
    private String name;
    private int lockDepth = 0;
    private Logger _log = null;

    /**
     * The check and the insert both happen under the class monitor, so two threads asking for the
     * same new name get the same instance.
     */
    public static synchronized InterProcessLock forName(String name) {
        if (instancesByName.containsKey(name)) {
            return instancesByName.get(name);
        } else {
            InterProcessLock instance = new InterProcessLock(name);
            instancesByName.put(name, instance);
            return instance;
        }
    }

    private InterProcessLock(String name) {
        this.name = name;
    }

    /**
     * Returns (true, result) when the callable ran and (false, null) when the file lock was
     * unavailable. If the callable or the file access failed, it throws InternalException with
     * code OPERATION_FAILURE, but only after the lock and file are released.
     */
    public synchronized <T> Pair<Boolean, T> runWithLock(Callable<T> callable) {
        Waiter.sleep(100L);
        Throwable error = null;
        FileLock lock = null;
        FileChannel fileChannel = null;
        File f = new File(TempFileManager.getInstance().getProductDir(), name);
        T result = null;
        RandomAccessFile raf = null;
        try {
            if (lockDepth == 0) {
                raf = new RandomAccessFile(f, "rw");
                fileChannel = raf.getChannel();

                try {
                    // tryLock does not block: it returns null when another process holds the lock.
                    // An overlapping lock held in this JVM throws OverlappingFileLockException
                    // instead. Both cases return early through the finally block, which closes the
                    // channel because lockDepth is still zero.
                    lock = fileChannel.tryLock();
                    if (lock == null) {
                        return reportAlreadyLocked();
                    }

                    f.deleteOnExit();
                    try {
                        String pidString = ManagementFactory.getRuntimeMXBean().getName();
                        byte[] pidArray = pidString.getBytes();
                        // flip limits the write to the bytes actually put. For example, a 9-byte
                        // runtime name allocates 20 bytes and writes 9.
                        ByteBuffer byteBuffer = ByteBuffer.allocate(2 * pidArray.length + 2);
                        byteBuffer.put(pidArray);
                        byteBuffer.flip();
                        fileChannel.write(byteBuffer);
                        fileChannel.force(false);
                    } catch (IOException e) {
                        getLogger().error("Failed to write pid into " + f.getAbsolutePath(), e);
                    }
                } catch (OverlappingFileLockException e) {
                    return reportAlreadyLocked();
                }
            }

            // The callable's throwable is caught, so the decrement always runs. The finally block
            // therefore sees zero and releases the file only for the outermost call.
            lockDepth++;
            try {
                result = callable.call();
            } catch (Throwable t) {
                error = t;
            }
            lockDepth--;
        } catch (FileNotFoundException e) {
            getLogger().error("Failed to find file " + f.getAbsolutePath(), e);
            error = e;
        } catch (IOException e) {
            getLogger().error("Failed to access the lock of " + f.getAbsolutePath(), e);
            error = e;
        } finally {
            if (lockDepth == 0) {
                if (lock != null) {
                    try {
                        lock.release();
                    } catch (Throwable t) {
                        getLogger().error("Failed to release the lock from " + f.getAbsolutePath(), t);
                    }
                }

                if (fileChannel != null) {
                    try {
                        fileChannel.close();
                    } catch (Throwable t) {
                        getLogger().error("Failed to close the channel of " + f.getAbsolutePath(), t);
                    }
                }

                IOUtils.closeQuietly(raf);
            }
        }
        if (error == null) {
            return Pair.of(true, result);
        } else {
            throw new InternalException(error, error.getMessage(), "OPERATION_FAILURE");
        }
    }

    private <T> Pair<Boolean, T> reportAlreadyLocked() {
        getLogger().debug("Inter-process lock " + name + " has been already acquired. The requested operation will not be executed.");
        return Pair.of(false, null);
    }

    private Logger getLogger() {
        if (_log == null) {
            _log = LoggerFactory2.getLogger(InterProcessLock.class);
        }
        return _log;
    }
}

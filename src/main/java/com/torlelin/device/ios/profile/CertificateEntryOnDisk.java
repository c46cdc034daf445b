/*
 * Stores a certificate string in a numbered file under one shared directory and keeps only a weak
 * in-memory copy, rereading the file when the garbage collector clears that copy. Each instance
 * takes a distinct index from a static counter, and the index names its file as prefix, hex index
 * and extension; indexFromFileName maps a file name back to that index. The static initializer
 * wipes and recreates the directory once per class load and calls scheduleCleanup on a
 * CertificateEntryOnDiskCleaner with an empty set. If that setup fails, DIRECTORY stays null and
 * every constructor throws.
 */
package com.torlelin.device.ios.profile;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;

final class CertificateEntryOnDisk {


    private static final AtomicInteger counter = new AtomicInteger(0);
    /**
     * getAndIncrement gives each instance in the JVM its own file; index 26 becomes cert_1a.b64.
     */
    private final int index = counter.getAndIncrement();

    private static final String PREFIX = "cert_";
    private static final String EXTENSION = ".b64";

    static final File DIRECTORY;

    static {
        File directory = null ;
        try {
            directory   = new File(AppConfiguration.getConfigurationFile(), "ioscerts");
            // deleteOnExit removes registered paths in reverse order, so registering the directory
            // before its files lets it be removed after them at exit.
            directory.deleteOnExit();
            FileUtils.deleteDirectory(directory);       // clear files left over from earlier runs
            FileUtils.forceMkdir(directory);
            new CertificateEntryOnDiskCleaner().scheduleCleanup(new HashSet<>());
        } catch (IOException e) {
            ProvisionProfileInfo._log.error("Failed to create a directory ioscerts to store contents of CertificateEntryOnDisk");
            // A null DIRECTORY makes writeToFile reject each new instance, and
            // CertificateEntry.spillToDisk catches that and keeps the text in memory.
            directory = null;
        } catch (Exception e) {
            ProvisionProfileInfo._log.error("An unknown error occurred while creating a directory ioscerts to store contents of CertificateEntryOnDisk");
            directory = null;
        }

        DIRECTORY = directory;
    }

    /**
     * The weak reference lets any garbage collection drop the text; toString then reloads it from
     * the file.
     */
    private WeakReference<String> content;


    CertificateEntryOnDisk(String value){
        // The write happens first, so a failed write throws before any cache is set and no
        // half-built holder escapes.
        writeToFile(value);
        setCachedContent(value);
    }

    @Override
    public synchronized String toString(){
        String value = getCachedContent() ;
        if(value == null){
            // gc collected, read again
            value = readFromFile();
            setCachedContent(value);
        }
        return value;
    }

    private String readFromFile() {
        File file = new File(DIRECTORY, getFileName());
        try {
            return FileUtils.readFileToString(file);
        } catch (IOException e) {
            String message = "Failed to read from file " + file.getAbsolutePath();
            ProvisionProfileInfo._log.error(message, e);
            // The read failure becomes an InternalException, which propagates through
            // CertificateEntry.toString to every caller that reads the certificate.
            throw new InternalException(e, message, "OPERATION_FAILURE");
        }
    }

    private void setCachedContent(String value){
        content = new WeakReference<>(value);
    }

    private String getCachedContent() {
        return content.get();
    }

    /**
     * SneakyThrows lets the IOException from FileUtils.write be rethrown without a throws clause.
     */
    @SneakyThrows
    private void writeToFile(String value) {
        if(DIRECTORY == null){
            throw new InternalException(null, "There is no temporary directory for storing the content of instances of CertificateEntryOnDisk", "OPERATION_FAILURE");
        }
        String filename = getFileName();
        try {
            File file = new File(DIRECTORY, filename);
            file.deleteOnExit();
            FileUtils.write(file, value);
        } catch (IOException e) {
            ProvisionProfileInfo._log.error("Failed to create a temporary file " + filename + " to store content: " + value, e);
            throw e;
        }
    }

    private String getFileName() {
        return fileNameFor(index);
    }

    static String fileNameFor(int index) {
        return PREFIX + Integer.toHexString(index) + EXTENSION;
    }

    static int indexFromFileName(File f){
        String filename = f.getName();
        // indexOf is used rather than startsWith, so the prefix may appear anywhere in the name.
        // For example, old_cert_3.b64 parses to 3.
        int prefixIndex = filename.indexOf(PREFIX);
        if(prefixIndex < 0){
            ProvisionProfileInfo._log.error("File {} does end with {}", filename, PREFIX);
            return -1;
        }

        final String numberStr;
        final int indexStart = prefixIndex + PREFIX.length();
        {
            // Trace for cert_1a.b64: the prefix is at 0, indexStart is 5, the extension is at 7,
            // and the hex text 1a parses to 26. A missing prefix, a missing extension or non-hex
            // digits all return -1.
            int indexEnd = filename.indexOf(EXTENSION, indexStart);
            if (indexEnd <= 0) {
                ProvisionProfileInfo._log.error("File {} does end with {}", f.getAbsolutePath(), EXTENSION);
                return -1;
            }
            numberStr = filename.substring(indexStart, indexEnd);
        }
        int answer = -1;
        try {
            answer = Integer.parseInt(numberStr, 16);
        } catch (NumberFormatException e) {
            ProvisionProfileInfo._log.error("Failed to extract the number of file " + f.getAbsolutePath(), e);
        }
        return answer;
    }


               }

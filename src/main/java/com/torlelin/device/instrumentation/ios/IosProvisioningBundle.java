/*
 * Builds a provisioning bundle from the given file into a temporary archive, unpacks it into a
 * fresh temp directory, and serves the profile, the p12 and the decrypted password from there. The
 * constructor only checks that the file exists, so prepareBundle must run first; until it does,
 * tmpDir is null and the getters resolve bare names against the working directory.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileManager;

import java.io.File;

import org.apache.commons.io.FileUtils;

public final class IosProvisioningBundle {

    private File file;

    private File tmpDir = null;

    public IosProvisioningBundle(File file) {
        this.file = file;
        if (!file.exists()) {
            throw new InternalException(null,
                    "File not found: " + file.getAbsolutePath(),
                    InternalException.INTERNAL_ERROR);
        }
    }

    public void prepareBundle() {
        try {
            tmpDir = TempFileManager.getInstance().createTempDirectory();
            // The intermediate archive sits in the default temp location, and the finally deletes
            // it whether bundle creation or extraction fails.
            File tmpFile = File.createTempFile("abcd", ".tmp");
            try {
                ProvisioningBundleCreator.createBundle(file, tmpFile, 1037);
                IpaExtractor.extractIpa(tmpFile, tmpDir);
            } finally {
                FileUtils.deleteQuietly(tmpFile);
            }
        } catch (Throwable e1) {
            throw sneakyThrow(e1);
        }
    }

    public File getProvisionFile() {
        return new File(tmpDir, "out.mobileprovision");
    }

    public File getP12File() {
        return new File(tmpDir, "out.p12");
    }

    public String getPassword() {
        try {
            // the extracted bundle keeps the encoded certificate password in "_a"
            String passwordStr = FileUtils.readFileToString(new File(tmpDir, "_a"));
            return EncryptUtils.decrypt(passwordStr, "texprhyxy");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Declared to return RuntimeException only so callers can write throw sneakyThrow(e); the
     * unchecked cast to T lets checked exceptions escape undeclared.
     */
    private static <T extends Throwable> RuntimeException
        sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}

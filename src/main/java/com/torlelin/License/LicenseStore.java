/*
 * Saves one key/value pair into an EncryptedProperties file in the app data directory. It loads
 * the existing file first, so earlier keys survive the rewrite.
 */
package com.torlelin.License;

import com.torlelin.appconfig.AppConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

public final class LicenseStore {


    private File dir = AppConfiguration.getDataDir();
    private File licenseFile = new File(dir + File.separator + "licenseInfo.dat");
    private String password = "password";

    private static LicenseStore instance = new LicenseStore();
    public static LicenseStore getInstance(){
        return instance;
    }

    private LicenseStore() {
    }

    public final void saveProperty(final String key, final String val) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // A new EncryptedProperties is built on every call with the fixed password, so this pair
        // must match whatever reads the file.
        EncryptedProperties prop = new EncryptedProperties(password);

        // When the file does not exist yet, the set starts empty and the store below creates the
        // file.
        if (licenseFile.exists()) {
            FileReader out = new FileReader(licenseFile);
            try {
                prop.load(out);
            } finally {
            	out.close();
            }
        }

        prop.setProperty(key, val);
        FileWriter out = null;
        try {
            // Opening the writer truncates the file, so the load above must finish first or
            // earlier keys would be lost.
            out = new FileWriter(licenseFile);
            prop.store(out, null);
        } finally {
            if (out != null) out.close();
        }
    }
}

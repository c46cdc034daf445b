/*
 * Loads a PKCS12 keystore eagerly in the constructor and collects every alias that yields both an
 * X509 certificate and a private key, using one password for the store and for each key. Any
 * failure while opening, loading or reading entries is rethrown as a RuntimeException, so
 * construction either completes with the full list or throws. getCertificates returns the internal
 * list itself, not a copy.
 */
package com.torlelin.device.ios.profile.devportal.accounts;

import com.torlelin.device.ios.profile.devportal.cli.util.Checks;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessP12File {
    private static Logger _log = LoggerFactory.getLogger(ProcessP12File.class);

    private final File p12File;
    private String pwd;
    /**
     * Filled once by process during construction and exposed directly to callers.
     */
    private List<Pair<X509Certificate, PrivateKey>> certificates = new ArrayList<>();
    public static final String P12_FILE_LABEL = "p12file";
    public static final String PASS = "password";


    public ProcessP12File(File p12file, String pwd) {
        Checks.requireNonNull(p12file, P12_FILE_LABEL);
        Checks.requireNonNull(pwd, PASS);
        this.p12File = p12file;
        this.pwd = pwd;
        process();
    }

    private void process() {

        FileInputStream keyInput = null;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            keyInput = new FileInputStream(p12File);
            // A wrong password makes load throw, and that exception is wrapped below.
            ks.load(keyInput, pwd.toCharArray());


            Enumeration aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();

                if (alias != null) {
                    Certificate cert = ks.getCertificate(alias);
                    // A trusted-certificate entry has no key, so getKey returns null and the alias
                    // is skipped; a key that is not a PrivateKey fails the cast and lands in the
                    // catch block.
                    PrivateKey pk = (PrivateKey) ks.getKey(alias, pwd.toCharArray());
                    if (cert != null && cert instanceof X509Certificate && pk != null) {
                        _log.info("processed cert and private key for: " + alias);
                        // The certificate goes on the left and the key on the right, read back as
                        // getKey and getValue.
                        certificates.add(new MutablePair(cert, pk));
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not parse key file", e);
        } finally {
            // Runs on success and on failure; closeQuietly tolerates null when the stream was
            // never opened.
            IOUtils.closeQuietly(keyInput);
        }
    }

    public List<Pair<X509Certificate, PrivateKey>> getCertificates() {
        return certificates;
    }

    public static void main(String[] args) {
        File p12 = new File("/Users/sample/certs/1111.p12");
        ProcessP12File file = new ProcessP12File(p12, "<p12-password>");

        file.getCertificates();

    }
}

/*
 * Represents one developer account stored on disk as a team directory, <accounts
 * dir>/<appleId>/<teamId>, with keys, profs and def subdirectories created the first time they are
 * accessed. storeP12 writes the private key and certificate as a PKCS12 keystore, <teamId>.p12, in
 * the keys directory. The keystore is protected either by a supplied password or by one derived
 * from the team ID and cached. isValid reads that keystore back through ProcessP12File, checks
 * each certificate and caches the earliest expiry, against which later calls compare the current
 * time. remove deletes the whole team directory.
 */
package com.torlelin.device.ios.profile.devportal.accounts;

import com.torlelin.device.ios.profile.devportal.cli.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xign.client.entity.team.ADPTeam;

public class AppleAccount {
    private static Logger _log = LoggerFactory.getLogger(AppleAccount.class);


    private static final String KEYS_DIR_NAME = "keys";
    private static final String PROFILES_DIR_NAME = "profs";
    private static final String DEFAULT_DIR_NAME = "def";

    public static final String TEAM_KEY_PREFIX = "apple_account_team_";

    private final AccountKey key;
    /**
     * Set once, either lazily by getP12Password or explicitly by setP12Password, which afterwards
     * refuses any change.
     */
    private String p12Pwd;
    /**
     * Earliest notAfter seen across the keystore's certificates. Once it is non-null, isValid only
     * compares it with now and never rereads the file.
     */
    private Date expiration;
    private ADPTeam team;



    public AppleAccount(AccountKey key) {
        this.key = key;

    }

    protected AccountKey getKey() {
        return key;
    }

    public String getTeamId() {
        return key.getTeamId();
    }

    public String getAppleId() {
        return key.getAppleId();
    }

    protected void storeP12(PrivateKey pk, Certificate cert) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        File teamDir = getTeamDir();
        // Resolving the password first caches the derived value, so that the same password is
        // returned when isValid later opens the file.
        String p12Pwd = getP12Password();
        writeP12(key.toString(), getP12File(), pk, cert, p12Pwd);
        Checks.requireNonNull(getP12File(), "Failed to store p12file for: " + toString());
    }

    /**
     * Uses the caller's password for the keystore instead of the derived one, and leaves p12Pwd
     * untouched.
     */
    protected void storeP12(PrivateKey pk, Certificate cert, String p12Pwd) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        File teamDir = getTeamDir();
        writeP12(key.toString(), getP12File(), pk, cert, p12Pwd);
        Checks.requireNonNull(getP12File(), "Failed to store p12file for: " + toString());
    }

    protected void remove() {
        try {
            // forceDelete removes the team directory recursively, including the keys, profs and
            // def contents. getTeamDir recreates the directory first if it is missing, and a
            // failure is only logged.
            FileUtils.forceDelete(getTeamDir());
        } catch (IOException e) {
            _log.error("Error Deleting file", e);
        }
    }

    /**
     * Every directory getter builds on this one, so calling any of them creates the full
     * appleId/teamId path chain on demand.
     */
    public File getTeamDir() {
        File appleIdDir = new File(AppleAccountManager.getAccountsDir(), key.getAppleId());
        File teamIdDir = new File(appleIdDir, key.getTeamId());
        if (!teamIdDir.exists()) {
            teamIdDir.mkdirs();
            _log.info("Created team dir at: " + teamIdDir);
        }
        return teamIdDir;
    }

    public File getKeysDir() {
        File certDir = new File(getTeamDir(), KEYS_DIR_NAME);
        if (!certDir.exists()) {
            certDir.mkdirs();
            _log.info("Created cert dir for team:" + key.toString() + " at: " + certDir);
        }
        return certDir;
    }

    public File getProfilesDir() {
        File certDir = new File(getTeamDir(), PROFILES_DIR_NAME);
        if (!certDir.exists()) {
            certDir.mkdirs();
            _log.info("Created cert dir for team:" + key.toString() + " at: " + certDir);
        }
        return certDir;
    }

    public File getDefaultDir() {
        File defDir = new File(getTeamDir(), DEFAULT_DIR_NAME);
        if (!defDir.exists()) {
            defDir.mkdirs();
            _log.info("Created cert dir for team:" + key.toString() + " at: " + defDir);
        }
        return defDir;
    }

    @SneakyThrows
    public File writeProfile(byte[] profile, String name) {
        File profileFile = new File(getProfilesDir(), name);
        FileUtils.copyInputStreamToFile(new ByteArrayInputStream(profile), profileFile);
        return profileFile;
    }

    public File getP12File() {
        // For team T1, this resolves to <team dir>/keys/T1.p12.
        return new File(getKeysDir(), key.getTeamId() + ".p12");
    }

    public String getP12Path() {
        return getP12File().getAbsolutePath();
    }

    protected void load() {
        // The keystore is not opened here; the call only builds the path, creating directories,
        // and passes the File to Checks.requireNonNull.
        Checks.requireNonNull(getP12File(), "Failed to load p12file for: " + toString());
    }

    @Override
    public String toString() {
        return key.toString();
    }

    private String buildTeamKey(String s) {
        Checks.requireNonNull(s, "key");
        // For s = pwd and team T1, this gives apple_account_team_pwdT1.
        return TEAM_KEY_PREFIX + s + key.getTeamId();
    }


    private String encryptTeamPassword() {
        // The password depends only on the team ID; a null result from Checks.encrypt is rejected.
        String encryptedPassword = Checks.encrypt(getTeamId());
        Checks.requireNonNull(encryptedPassword, "Failed to load password for p12 file for: " + this.toString());
        return encryptedPassword;
    }



    public String getP12Password() {
        if (p12Pwd == null) {
            p12Pwd = encryptTeamPassword();
        }
        return p12Pwd;
    }

    public void setP12Password(String pwd) {
        if (p12Pwd == null) {
            // One-shot: this throws if a password is already set, including one that
            // getP12Password derived earlier.
            p12Pwd = pwd;
        } else {
            throw new RuntimeException("Password already Sated");
        }
    }

    protected static void writeP12(String alias, File p12, PrivateKey signingKey, Certificate signingCert, String pass) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keystore = KeyStore.getInstance("pkcs12");
        // Loading with null initialises an empty keystore, which must happen before setKeyEntry
        // can be called.
        keystore.load(null, null);

        if (!p12.exists())
            p12.getParentFile().mkdirs();


        // The alias is appleId:teamId, and the same password protects both the entry and the file.
        // ProcessP12File relies on this because it uses one password for both.
        keystore.setKeyEntry(alias, signingKey, pass.toCharArray(), new Certificate[]{signingCert});


        // FileOutputStream truncates any existing file, so re-storing replaces the previous
        // keystore.
        try (FileOutputStream f = new FileOutputStream(p12)) {
            keystore.store(f, pass.toCharArray());
        }

    }

    public boolean isValid() {
        Calendar now = Calendar.getInstance();
        if(expiration!=null){
            return  expiration.after(now.getTime());
        }
        // The ProcessP12File constructor runs outside the try block, so a keystore that cannot be
        // opened throws from here instead of returning false.
        ProcessP12File p12File = new ProcessP12File(getP12File(), getP12Password());
        List<Pair<X509Certificate, PrivateKey>> certificates = p12File.getCertificates();
        try {
            // the account expires with its earliest expiring certificate
            for (Pair<X509Certificate, PrivateKey> pair : certificates) {
                X509Certificate cert = pair.getKey();
                // checkValidity throws for a certificate that is expired or not yet valid, which
                // makes isValid return false. Any earlier certificates in the loop may already
                // have set expiration.
                cert.checkValidity();
                if(expiration==null){
                    setExpiration(cert.getNotAfter());
                } else {
                    // Keeps the minimum: for certificates with 90 and 30 days left, in either
                    // order, expiration ends as the 30-day date. With no certificates the loop is
                    // skipped and true is returned, but expiration stays null, so the next call
                    // rereads the file.
                    if(expiration.after(cert.getNotAfter())){
                        setExpiration(cert.getNotAfter());
                    }
                }
            }
        } catch (Exception e){
            _log.info(toString() + ": has no valid certificate");
            return false;
        }
        return true;
    }

    public ADPTeam getTeam() {
        return team;
    }

    public void setTeam(ADPTeam team) {
        this.team = team;
    }

    public Date getExpiration() {
        if(expiration==null){
            // Fills the cache as a side effect; the result can still be null if the keystore has
            // no pairs or its first certificate fails validation.
            isValid();
        }
        return expiration;
    }
    private void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public String getKeyString() {
        return key.toKeyString();
    }
}

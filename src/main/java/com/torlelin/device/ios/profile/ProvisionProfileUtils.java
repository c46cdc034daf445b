/*
 * Reads provisioning profiles and code-signing identities through the macOS security tool and the
 * user's Library/MobileDevice/Provisioning Profiles folder. loadProfiles parses the
 * .mobileprovision files there and keeps the unexpired development ones for which
 * findSigningIdentities, via findCertificateBody, yields a keychain identity that
 * DeveloperProfileLogic matches. verifyEmbeddedProfile checks the profile packed inside an IPA for
 * expiry, device membership and a currently valid certificate, and canInstall turns its failures
 * into false. importProfile and initializeKeychain work the other way: they copy a profile into
 * that folder, import its key into the login keychain and keep that keychain on the search list.
 */
package com.torlelin.device.ios.profile;

import com.torlelin.config.AppConfig;
import com.torlelin.device.instrumentation.ios.DeveloperProfileLogic;
import com.torlelin.device.instrumentation.ios.ProvisionProfileException;
import com.torlelin.device.instrumentation.ios.SigningIdentity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ProvisionProfileUtils {
    private static Logger _log = Logger.getLogger(ProvisionProfileUtils.class);

    private static List<SigningIdentity> findSigningIdentities() {
        List<SigningIdentity> signingIdentities = new LinkedList<SigningIdentity>();

        try {
            // Output lines look like 1) <SHA-1 hash> "<identity name>", followed by a closing
            // count line.
            String result = com.torlelin.utils.ProcessRunner.execute(AppConfig.getConfigDir(), "security", "find-identity", "-v", "-p", "codesigning");
            _log.debug("got signing identities:\n" + result);
            StringTokenizer tk = new StringTokenizer(result, "\r\n");
            while (tk.hasMoreElements()) {
                String line = tk.nextToken();
                // A line is parsed only while another follows it, so the last line, the count
                // summary, is never parsed.
                if (tk.hasMoreElements()) {
                    // The line is split into at most three parts: index, hash, and the quoted
                    // name, which may itself contain spaces.
                    String[] parts = line.trim().split("\\s", 3);
                    if (parts.length != 3) {
                        continue;
                    }

                    // Identities whose certificate cannot be found by hash are skipped.
                    String certBody = findCertificateBody(parts[1], parts[2]);
                    if (certBody == null) {
                        continue;
                    }

                    // The quoted name is passed for both name arguments.
                    signingIdentities.add(new SigningIdentity(
                            certBody,
                            parts[1],
                            parts[2],
                            parts[2]));

                }

            }

        } catch (Exception e) {
            // Any failure ends the scan, and the identities found so far are returned.
            _log.warn("Could not retrieve code signing identities", e);
        }
        return signingIdentities;

    }

    public static String[] getIdentityNames(File profileFile) {
        // The map is keyed by identity name with hashes as values, so the returned array holds the
        // hash column. An empty map yields null rather than an empty array.
        Map<String, String> identityMap = getIdentityMap(profileFile);
        if (!identityMap.isEmpty()) {
            return identityMap.values().toArray(new String[identityMap.size()]);
        }
        return null;
    }

    public static Map<ProvisionProfileInfo, File> loadProfiles(boolean includeExpired) {
        String userHome = System.getProperty("user.home");
        // A trailing slash is added so the concatenation below yields .../Library/MobileDevice/.
        if (!userHome.endsWith("/")) {
            userHome += "/";
        }
        File mobileDevicesRoot = new File(userHome + "Library/MobileDevice/");
        File profilesRoot = new File(mobileDevicesRoot, "Provisioning Profiles");
        if (!profilesRoot.exists()) {
            // Make sure we can access the provisioning profiles and create new ones.
            _log.warn("Creating " + profilesRoot + " : " + profilesRoot.mkdirs());
        }

        HashMap<ProvisionProfileInfo, File> map = new HashMap<ProvisionProfileInfo, File>();
        // mkdirs can fail, so existence is checked again before listing.
        if (profilesRoot.exists()) {
            File[] files = profilesRoot.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Only names ending in .mobileprovision are read, and the suffix test is
                    // case-sensitive.
                    if (f.getName().endsWith(".mobileprovision")) {
                        FileInputStream is = null;
                        try {
                            is = new FileInputStream(f);
                            ProvisionProfileInfo info = new ProvisionProfileInfo(f);
                            info.setProfileFile(f);
                            // Only development profiles that have not expired enter the map.
                            if (info.isDevelopment() && !info.isExpired()) {
                                _log.debug("found provision profile " + info);
                                map.put(info, f);
                            }
                            is.close();
                        } catch (IOException e) {
                            // Can not access file...
                        } catch (Exception ignored) {
                            // Unable to read profile's certificate
                            _log.debug(ignored.getMessage());
                        } finally {
                            IOUtils.closeQuietly(is);
                        }
                    }
                }
            }
        }

        // The keychain is queried only when at least one profile survived parsing.
        if (!map.isEmpty()) {
            List<SigningIdentity> availableCerts = findSigningIdentities();
            // The loop iterates over a copy of the keys so that map.remove does not break the
            // iteration.
            HashSet<ProvisionProfileInfo> profiles = new HashSet<ProvisionProfileInfo>(map.keySet());
            for (ProvisionProfileInfo p : profiles) {
                List<?> identities = DeveloperProfileLogic.findMatchingIdentities(p, availableCerts);
                // A profile with no matching signing identity in the keychain is dropped.
                if (identities.isEmpty()) {
                    map.remove(p);
                }
            }
        }
        return map;
    }

    private static Map<String, String> getIdentityMap(File profileFile) {
        Map<String, String> ret = new HashMap<String, String>();
        try {
            FileInputStream is;
            is = new FileInputStream(profileFile);
            ProvisionProfileInfo profileInfo;
            try {
                // The profile is parsed from the stream, and the stream is closed even if parsing
                // throws.
                profileInfo = new ProvisionProfileInfo(profileFile.getName(), is);
            } finally {
                is.close();
            }
            List<ProvisionProfileInfo> prof = Collections.singletonList(profileInfo);
            // The output has the same format as in findSigningIdentities, and the last line is
            // skipped in the same way.
            String result = com.torlelin.utils.ProcessRunner.execute(AppConfig.getConfigDir(), "security", "find-identity", "-v", "-p", "codesigning");
            StringTokenizer tk = new StringTokenizer(result, "\r\n");
            while (tk.hasMoreElements()) {
                String line = tk.nextToken();
                if (tk.hasMoreElements()) {
                    String[] parts = line.trim().split("\\s", 3);
                    if (parts.length != 3) {
                        continue;
                    }

                    String certBody = findCertificateBody(parts[1], parts[2]);
                    if (certBody == null) {
                        continue;
                    }

                    // The profile file name goes in as the fourth argument instead of repeating
                    // the identity name.
                    SigningIdentity sig = new SigningIdentity(certBody, parts[1], parts[2],
                            profileFile.getName());
                    List<?> valid = DeveloperProfileLogic.findMatchingProfiles(sig, prof);
                    if (!valid.isEmpty()) {
                        // An identity is kept only if it matches this single profile. Entries map
                        // the quoted name to the hash, and a later duplicate name overwrites an
                        // earlier one.
                        ret.put(parts[2], parts[1]);
                    }
                }

            }
        } catch (Exception e) {
            // On failure, whatever was collected so far is returned.
            _log.warn("Could not retrieve code signing identities", e);
        }

        return ret;
    }

    private static String findCertificateBody(String shah1, String name) {
        // Quotes from the find-identity output are stripped so -c gets the bare name.
        if (name.startsWith("\"")) {
            name = name.substring(1);
        }
        if (name.endsWith("\"")) {
            name = name.substring(0, name.length() - 1);
        }

        // -a lists every certificate with that name, -Z prints each one's SHA-1 hash line and -p
        // prints its PEM. Several certificates can share a name, so the hash picks the right one.
        String result = com.torlelin.utils.ProcessRunner.execute(AppConfig.getConfigDir(), "security", "find-certificate", "-a", "-c", name, "-Zp");
        int sha1Idx = 0;
        String sha1pref = "SHA-1 hash:";
        String beginPref = "-----BEGIN CERTIFICATE-----";
        String endPref = "-----END CERTIFICATE-----";
        // Each pass reads one hash line and moves sha1Idx to its end, so the next search starts
        // after it.
        while ((sha1Idx = result.indexOf(sha1pref, sha1Idx)) >= 0) {
            int lineEnd = result.indexOf("\n", sha1Idx);
            String sha1 = result.substring(sha1Idx + sha1pref.length(), lineEnd).trim();
            sha1Idx = lineEnd;
            if (shah1.equalsIgnoreCase(sha1)) {
                // Found certificate
                int headerIdx = result.indexOf(beginPref, sha1Idx);
                String certBody = result.substring(headerIdx + beginPref.length(), result.indexOf(endPref, headerIdx));
                // Removing whitespace and line breaks leaves one base64 string of the certificate.
                certBody = certBody.replaceAll("\\s", "");
                return certBody;
            }

        }

        // null means no listed certificate had this hash, and the caller skips the identity.
        return null;
    }

    public static void verifyEmbeddedProfile(String ipaPath, String udid) {
        File f = new File(ipaPath);
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(f);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Matches any entry whose path ends with embedded.mobileprovision.
                if (entry.getName().endsWith("embedded.mobileprovision")) {
                    InputStream is = zipFile.getInputStream(entry);
                    ProvisionProfileInfo profile = new ProvisionProfileInfo(entry.getName(), is);
                    // Check expiration date only
                    Date now = new Date();
                    // Expiry is tested first; an expired profile throws ProvisionProfileException
                    // without any look at the device or certificates.
                    if (profile.getExpirationDate().after(now)) {
                        // A null udid skips the device check, and distribution profiles skip it as
                        // well.
                        if (udid != null) {
                            if (profile.isDevelopment()) { // Take into account only 'dev' distribution types
                                if (!profile.isDeviceProvisioned(udid)) {
                                    throw new ProvisionProfileException("Provision profile does not contain the target device serial number.");
                                }
                            }
                        }
                        // Profile valid, now check developer's certificate
                        boolean validCert = false;
                        try {
                            // The check passes if any one embedded certificate is valid now. A
                            // certificate that fails to parse or lies outside its validity window
                            // throws a CertificateException and is skipped.
                            for (String str : profile.getCertificates()) {
                                InputStream cis = null;
                                try {
                                    Base64 b64Dec = new Base64();
                                    cis = new ByteArrayInputStream(b64Dec.decode(str));
                                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                    X509Certificate cert = (X509Certificate) cf.generateCertificate(cis);
                                    cert.checkValidity(now);
                                    validCert = true;
                                    break;
                                } catch (CertificateException ce) {
                                    // Ignore and try next certificate
                                } finally {
                                    IOUtils.closeQuietly(cis);
                                }
                            }
                        } finally {
                            IOUtils.closeQuietly(is);
                        }
                        if (!validCert) {
                            // This failure is a plain RuntimeException, not a
                            // ProvisionProfileException, even though it uses the expired message.
                            throw new RuntimeException("Provision profile of the application is expired.");
                        }
                    } else {
                        throw new ProvisionProfileException("Provision profile of the application is expired.");
                    }
                    // Only the first embedded profile is checked
                    break;
                }
            }
        } catch (IOException e1) {
            // File not found probably ..
            _log.warn("Could not read embedded provision profile from " + f);
        } finally {
            // An IPA that cannot be opened as a zip is only logged, so the method returns normally
            // and canInstall reports true.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }

        }
    }

    public static void importProfile(File profile, File key, String password) {
        String userHome = System.getProperty("user.home");
        if (!userHome.endsWith("/")) {
            userHome += "/";
        }
        File mobileDevicesRoot = new File(userHome + "Library/MobileDevice/");
        File profilesRoot = new File(mobileDevicesRoot, "Provisioning Profiles");
        // Nothing happens if the profiles folder is missing; unlike loadProfiles, this method does
        // not create it.
        if (profilesRoot.exists()) {
            try {
                // Copy profile to device directory ...
                ProvisionProfileInfo ppi = new ProvisionProfileInfo(profile);
                // The profile is stored under ppi.getUdid() with the .mobileprovision suffix,
                // which loadProfiles scans for. The key is then imported into the login keychain
                // with its password, and -T /usr/bin/codesign adds codesign to the key's access
                // list.
                FileUtils.copyFile(profile, new File(profilesRoot, ppi.getUdid() + ".mobileprovision"));
                // Now import the key
                String result = com.torlelin.utils.ProcessRunner.execute(AppConfig.getConfigDir(), "security", "-v", "import", key.getCanonicalPath(),
                        "-k", userHome + "Library/Keychains/login.keychain", "-P", password, "-T", "/usr/bin/codesign");
                _log.info("result of key import " + result);
                // Reload cache: the profiles are rescanned, so the new one is listed.
                ProfileInstaller.getInstance().reload();
            } catch (Exception e) {
                // Any failure, whether in the copy, the key import or the reload, is only logged.
                _log.warn("Import of DEF failed.",e);
            }
        }
    }

    /**
     * Puts the login keychain, into which importProfile imports the signing keys, on the user's
     * keychain search list, so that find-identity and codesign see its identities. Failures are
     * only logged.
     */
    public static void initializeKeychain() {
        // The path has no -db suffix; the startsWith test below also matches login.keychain-db.
        String loginKeychain = System.getProperty("user.home") + "/Library/Keychains/login.keychain";
        try {
            // -d user limits both this listing and the later update to the user domain.
            String result = com.torlelin.utils.ProcessRunner.execute(AppConfig.getConfigDir(), "security", "list-keychains", "-d", "user");
            List<String> keychains = new LinkedList<String>();
            for (String line : result.split("[\\r\\n]+")) {
                // Each line is a quoted path, e.g. "/Users/me/Library/Keychains/login.keychain-db".
                String keychain = line.trim().replace("\"", "");
                if (!keychain.isEmpty()) {
                    keychains.add(keychain);
                }
            }
            for (String keychain : keychains) {
                // If the login keychain is already listed, the search list is left unchanged.
                if (keychain.startsWith(loginKeychain)) {
                    return;
                }
            }
            // list-keychains -s replaces the whole search list, so every keychain already listed
            // is passed along, with the login keychain appended.
            keychains.add(loginKeychain);
            List<String> command = new LinkedList<String>(java.util.Arrays.asList("security", "list-keychains", "-d", "user", "-s"));
            command.addAll(keychains);
            _log.info("Adding the login keychain to the search list: " + com.torlelin.utils.ProcessRunner.execute(AppConfig.getConfigDir(), command.toArray(new String[0])));
        } catch (Exception e) {
            _log.warn("Could not initialize the keychain search list", e);
        }
    }

    /**
     * True when the app's embedded profile passes verifyEmbeddedProfile for the device.
     */
    public static boolean canInstall(String ipaPath, String udid) {
        try {
            // verifyEmbeddedProfile throws no checked exceptions, so every failure it reports
            // arrives as an unchecked exception.
            verifyEmbeddedProfile(ipaPath, udid);
            return true;
        } catch (RuntimeException e) {
            _log.debug("Embedded profile of " + ipaPath + " does not fit " + udid + ": " + e.getMessage());
            return false;
        }
    }

}

package com.torlelin.device.instrumentation.ios;

import com.torlelin.device.ios.profile.ProvisionProfileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

/**
 * Matches signing certificates with the developer certificates that a provisioning profile lists:
 * a profile can sign only with an identity whose certificate is one of them.
 */
public class DeveloperProfileLogic {

    /**
     * @return the identities whose certificate the profile lists, in their order.
     */
    public static List<SigningIdentity> findMatchingIdentities(ProvisionProfileInfo profile, List<SigningIdentity> identities) {
        List<byte[]> profileCerts = profileCertificates(profile);
        List<SigningIdentity> result = new ArrayList<>();
        for (SigningIdentity identity : identities) {
            if (contains(profileCerts, decode(identity.getCertificate()))) {
                result.add(identity);
            }
        }
        return result;
    }

    /**
     * @return the profiles that list the identity's certificate, in their order.
     */
    public static List<ProvisionProfileInfo> findMatchingProfiles(SigningIdentity identity, List<ProvisionProfileInfo> profiles) {
        byte[] cert = decode(identity.getCertificate());
        List<ProvisionProfileInfo> result = new ArrayList<>();
        for (ProvisionProfileInfo profile : profiles) {
            if (contains(profileCertificates(profile), cert)) {
                result.add(profile);
            }
        }
        return result;
    }

    /**
     * Throws ProvisionProfileException unless the p12 opens with the password and holds a
     * certificate that the profile lists.
     */
    public static void validateSigningFiles(File signingKeyFile, File profileFile, String password) {
        List<byte[]> keyCerts = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(signingKeyFile)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password == null ? null : password.toCharArray());
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                Certificate cert = ks.getCertificate(aliases.nextElement());
                if (cert != null) {
                    keyCerts.add(cert.getEncoded());
                }
            }
        } catch (Exception e) {
            throw new ProvisionProfileException("Could not read signing key file " + signingKeyFile.getName(), e);
        }

        List<byte[]> profileCerts;
        try {
            profileCerts = profileCertificates(new ProvisionProfileInfo(profileFile));
        } catch (Exception e) {
            throw new ProvisionProfileException("Could not read provisioning profile " + profileFile.getName(), e);
        }
        for (byte[] cert : keyCerts) {
            if (contains(profileCerts, cert)) {
                return;
            }
        }
        throw new ProvisionProfileException("The certificate of " + signingKeyFile.getName()
                + " is not a developer certificate of the provisioning profile " + profileFile.getName());
    }

    private static List<byte[]> profileCertificates(ProvisionProfileInfo profile) {
        List<byte[]> certs = new ArrayList<>();
        for (Object cert : profile.getCertificates()) {
            byte[] bytes = decode(String.valueOf(cert));
            if (bytes != null) {
                certs.add(bytes);
            }
        }
        return certs;
    }

    private static boolean contains(List<byte[]> certs, byte[] cert) {
        if (cert == null) {
            return false;
        }
        for (byte[] c : certs) {
            if (Arrays.equals(c, cert)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base64 with or without line breaks; null when it is not base64.
     */
    private static byte[] decode(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

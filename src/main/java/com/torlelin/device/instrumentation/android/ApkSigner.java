package com.torlelin.device.instrumentation.android;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.TempFileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApkSigner {
    private static Logger _log = LoggerFactory.getLogger(ApkSigner.class);

    public static void validateKeystore(String keystoreFile, String keystorePassword, String keyAlias, String keyPassword) {
        if (keystoreFile.isEmpty() || keystorePassword.isEmpty() || keyAlias.isEmpty() || keyPassword.isEmpty()) {
            throw new InternalException(null, "Some apk Singing data is missing. Please, review your data and try again.", "USER_INPUT_ERROR");
        }
        File keystore = new File(keystoreFile);
        try {
            try (FileInputStream keyStoreInputStream = new FileInputStream(keystore)) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(keyStoreInputStream, keystorePassword.toCharArray());
            }
        } catch (Exception ex) {
            if (!keystore.getAbsoluteFile().exists()) {
                String message = "The keystore file " + keystore.getAbsolutePath() + " does not exist";
                _log.error(message);
                throw new InternalException(null, message, "USER_INPUT_ERROR");
            } else {
                throw new InternalException(new Throwable(ex),
                        "The keystore file or password is invalid. Please, enter a valid keystore and password.",
                        "USER_INPUT_ERROR");
            }
        }
        //validate alias and password:
        try {
            requestKeyCertificate(keystoreFile, keystorePassword, keyPassword, keyAlias);
        } catch (Exception ex) {
            throw new InternalException(new Throwable(ex), "Failed to validate keystore certificate",
                    "USER_INPUT_ERROR");
        }
    }

    private static void requestKeyCertificate(String keystoreFile, String keystorePassword, String keyPassword, String keyAlias) {
        try {
            String[] cmd = new String[] { "-certreq", "-keystore", keystoreFile, "-storepass", keystorePassword, "-keypass", keyPassword, "-alias", keyAlias};

            _log.info("Running keytool\nCommand line: " + InstrumentationUtils.join(maskPasswords(cmd)));
            _log.info("jarsigner finished with following output:");
            ProcessResult signProcess = JDKLess.runKeyTool(cmd);
            Process jarProcess = signProcess.process;
            if (jarProcess.waitFor() != 0) {
                _log.warn(Arrays.toString(maskPasswords(cmd)) + " -> " + signProcess.result);
                throw new InternalException(null, "The key alias or password is invalid. Please, enter the valid key alias and password.", "USER_INPUT_ERROR");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void signApk(File apk, File keystoreFile, String keystorePassword, String keyPassword, String keyAlias)
    {

        String signapkProperty = null;
        if (AppConfiguration.getInstance() != null)
            signapkProperty = AppConfiguration.getInstance().getProperty("apk.signapk.jar");

        boolean signapk = false;
        if ("true".equalsIgnoreCase(signapkProperty)) {
            signapk = true;
        } else if ("false".equalsIgnoreCase(signapkProperty)) {
            signapk = false;
        }


        if (signapk) {
            signWithSignapk(apk);
        } else {
            signWithJarsigner(apk.getAbsolutePath(), keystoreFile, keystorePassword, keyPassword, keyAlias);
        }
    }
    /**
     * Signs the given APK with jarsigner. When no keystore is given, the debug keystore is used if present,
     * otherwise a local keystore is generated.
     */
    private static void signWithJarsigner(String apk, File keystoreFile, String keystorePassword, String keyPassword, String keyAlias) {
        try {
            if (keystoreFile == null) {
                File debugKeystoreFile = new File(InstrumentationUtils.getApkDir(), "debug.keystore");

                //local.keystore
                keystoreFile = new File(InstrumentationUtils.getApkDir(), "local.keystore");

                if (!debugKeystoreFile.exists()) {

                    generateKeystore(keystoreFile);
                } else {
                    keystoreFile = debugKeystoreFile;
                }
            } else if (!keystoreFile.exists()) {
                generateKeystore(keystoreFile);
            }

            String[] cmd = new String[] {"-keystore", keystoreFile.getAbsolutePath(), "-digestalg", "SHA1", "-sigalg", "MD5withRSA", "-storepass", keystorePassword, "-keypass", keyPassword, apk, keyAlias};
            _log.info("Running jarsigner\nCommand line: " + InstrumentationUtils.join(maskPasswords(cmd)));
            _log.info("jarsigner finished with following output:");
            ProcessResult signProcess = JDKLess.runJarSigner(cmd);
            Process jarProcess = signProcess.process;
            if (jarProcess.waitFor() != 0){
            	_log.warn(Arrays.toString(maskPasswords(cmd)) + " -> " + signProcess.result);
            	throw new RuntimeException("Failure. Application signing has failed.");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    public static void signWithSignapk(File apkFile)
    {
        try {
            if (apkFile != null && apkFile.canRead())
            {
                try
                {
                    File adb = new File(new File(InstrumentationUtils.getWorkingDir(), "bin"), "adb");
                    String fileName = apkFile.getName();
                    File temp = TempFileManager.getInstance().createTempDir("temp", Long.toString(System.nanoTime()), null);
                    File outputApp = new File(temp, fileName);
                    Process process = new ProcessBuilder("java", "-jar", "signapk.jar", "testkey.x509.pem", "testkey.pk8", apkFile.getAbsolutePath(), outputApp.getAbsolutePath()).directory(adb).start();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (!StringUtils.isEmpty(line)) {
                                _log.warn(line);
                            }
                        }
                    }
                    Files.copy(outputApp.toPath(), apkFile.toPath(), new CopyOption[] { StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES });
                    outputApp.delete();
                }
                catch (Exception e)
                {
                    _log.error("sign exception - " + e.getMessage(), e);
                    throw e;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Generate new keystore file in the specified location.
     *
     * @param file
     */
    public static synchronized void generateKeystore(File file) {
        file.getParentFile().mkdirs();
        if (file.exists()) {
            return;
        }

        String keytoolFileName;
        if(!OsUtils2.isNonWindows()){
        	keytoolFileName = "keytool.exe";
        }else{
        	keytoolFileName="keytool";
        }

        File toolFile = new File(InstrumentationUtils.getJavaExecutable().getParentFile(), keytoolFileName);

        String[] cmd = new String[] {toolFile.getAbsolutePath(), "-genkey", "-v",
                "-storepass", KeystoreSettings.getInstance().getKeystorePassword(),
                "-keystore", file.getAbsolutePath(), "-alias", KeystoreSettings.getInstance().getKeyAlias(),
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000",
                "-dname", "CN=Android Debug,O=Android,C=US",
                "-keypass", KeystoreSettings.getInstance().getKeyPassword()};
        _log.info("Generating new keystore: " + InstrumentationUtils.runCommandOutput(toolFile.getParentFile(), cmd));
    }

    /**
     * Returns <code>true</code> if the given APK files have the same signing certificate.
     *
     * @param apk1
     * @param apk2
     * @throws IOException
     */
    public static boolean hasSameSignature(String apk1, String apk2) throws IOException {
        ProcessResult signProcess1 = JDKLess.runKeyTool("-list", "-printcert", "-jarfile", apk1);
        ProcessResult signProcess2 = JDKLess.runKeyTool("-list", "-printcert", "-jarfile", apk2);
        return signProcess1.result.equalsIgnoreCase(signProcess2.result);
    }

    // Copy of the command line with the password values hidden, for logging.
    private static String[] maskPasswords(String[] cmd) {
        String[] masked = cmd.clone();
        for (int i = 0; i < masked.length - 1; i++) {
            if ("-storepass".equals(masked[i]) || "-keypass".equals(masked[i])) {
                masked[i + 1] = "****";
            }
        }
        return masked;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}

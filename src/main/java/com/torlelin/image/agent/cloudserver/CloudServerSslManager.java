/*
 * Installs process-wide TLS defaults for HttpsURLConnection when the agent talks to a cloud
 * server. configureTruststore reads a trust store path and password from the application
 * configuration, loads the store and builds a trust manager from it. It then sets the default
 * socket factory and a hostname verifier that accepts only the given server host. The instance is
 * a lazily created singleton, and the trust manager sits in a static field that each
 * configureTruststore call overwrites. Setup errors are logged, not thrown, so a failure before
 * the defaults are set leaves the earlier ones in place.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.utils.EncryptUtils;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class CloudServerSslManager {
    private static Logger _log = Logger.getLogger(CloudServerSslManager.class);
    public static final String TRUSTSTORE_PATH = "truststore.path";
    public static final String TRUSTSTORE_PASSWORD = "truststore.password";
    private static final String SSL_PROTOCOL = "SSL";
    private static CloudServerSslManager sharedInstance;
    private static TrustManager trustManager;

    public void configureTruststore(final String serverHost) {
        try {
            // A null host returns before anything is read, so the existing defaults stay in place.
            if (serverHost == null) {
                _log.error("Server host name is unavailable");
                return;
            }

            String path = ImageStudioConfiguration.getInstance2().getProperty3(TRUSTSTORE_PATH);
            String password = ImageStudioConfiguration.getInstance2().getProperty3(TRUSTSTORE_PASSWORD);

            // The stored password may be encrypted: decryption is tried, and when it throws, the
            // stored value is used unchanged. Trimming happens only after a successful decrypt.
            try {
                password = EncryptUtils.decrypt(password, "ENCRYPTION_KEY_PLACEHOLDER");
                password = password.trim();
            }
            catch (Exception ignore) {
            }

            // loadKeyStore returns null when the file cannot be loaded. TrustManagerFactory.init
            // with a null store falls back to the JVM default trust store.
            KeyStore tks = loadKeyStore(path, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(tks);
            trustManager = (X509TrustManager) tmf.getTrustManagers()[0]; //if needed we can iterate here
            SSLContext sc = SSLContext.getInstance(SSL_PROTOCOL);
            sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // Every HttpsURLConnection opened later with default settings, and every secure client
            // CloudServerAPICaller builds, then accepts only exactly this host name.
            HttpsURLConnection.setDefaultHostnameVerifier(new ServerHostnameVerifier(this, serverHost));
        }
        catch (Exception e) {
            _log.error("Cloud client failed to set truststore", e);
        }
    }

    public static CloudServerSslManager getInstance() {
        // Locks on every call. The instance is created at most once, and the same object is
        // returned afterwards.
        synchronized (CloudServerSslManager.class) {
            if (sharedInstance == null) {
                sharedInstance = new CloudServerSslManager();
            }
        }
        return sharedInstance;
    }

    private KeyStore loadKeyStore(String path, String password) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null or missing path, a null password or a load error returns null instead of
            // the file, so the trust manager factory falls back to the default trust store.
            try (final FileInputStream fis = new FileInputStream(path.trim())) {
                keyStore.load(fis, password.toCharArray());
            }
            catch (Exception ignore) {
                keyStore.load(null);
                _log.warn("Could not find trust store file, Using default trust store");
                return null;
            }
            return keyStore;
        }
        catch (Exception exp) {
            // Failures outside the file load, such as KeyStore.getInstance or the fallback
            // load(null), reach here and are rethrown unchecked, to be logged by
            // configureTruststore.
            throw sneakyThrow(exp);
        }
    }

    // Rethrows the given throwable unchanged, also when it is a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown unchanged without being
        // declared.
        throw (T) thrown;
    }
}

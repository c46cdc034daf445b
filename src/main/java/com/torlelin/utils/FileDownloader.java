/*
 * Downloads files to local paths. The two named-path methods go through downloadWithAuth, which
 * builds an HttpClient (default SSL context when secure, plus proxy settings), sends a GET with a
 * Bearer or Basic header, and writes the body only on status 200. downloadFile streams a URL with
 * no authentication.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.imagestudio.ConnectionSettings;
import com.torlelin.imagestudio.apps.AppDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class FileDownloader {


    public static void downloadToPath(URL from, String path, ConnectionSettings settings) throws IOException {
        File result = new File(path);
        // The file exists before the download; it is deleted again on a non-200 status, a timeout
        // or a refused connection.
        if (!result.exists()){
            result.createNewFile();
        }
         downloadWithAuth(from, settings, result);
    }

    public static void downloadLocalizationZip(URL from, String dir, ConnectionSettings settings, AppDescriptor app) throws IOException {
        // Every character that is not an ASCII letter or digit becomes an underscore; for example,
        // "My App 2.0" gives My_App_2_0_Localization.zip.
        File result = new File(dir, app.getAppName().replaceAll("[^a-zA-Z0-9]", "_")+"_Localization.zip" );
        downloadToPath(from, result.getAbsolutePath(), settings);
    }

    /**
     * Lombok lets checked exceptions such as IOException escape without a throws clause.
     */
    @SneakyThrows
    private static void downloadWithAuth(URL url, ConnectionSettings settings, File result)  {
        boolean encrypted = settings.isTokenAuth();
        // With token auth the stored value goes straight into a Bearer header; otherwise it is
        // decrypted and paired with the user name for Basic.
        String auth =  encrypted? settings.getAuth(): EncryptUtils.decrypt(settings.getAuth(), "DECRYPTION_KEY_PLACEHOLDER");
        int port =  settings.getPort();
        String username = settings.getUserName();
        boolean isSecured = settings.isSecure();
        CloseableHttpClient client = null;
        HttpHost httpHost = new HttpHost(url.getHost(), port, "http" + (isSecured ? "s" : ""));

        try {
            HttpClientBuilder builder;

            if (isSecured) {
                SSLContext sslContext = SSLContext.getDefault();
                builder = HttpClients.custom().setSSLContext(sslContext).setSSLHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            } else {
                builder = HttpClientBuilder.create();
            }
            AgentManagementClientFactory.configureProxySettings(builder);
            client = builder.build();
            HttpGet get = new HttpGet(url.toString());
            if (encrypted){
                get.setHeader("Authorization", "Bearer " + auth);
            } else {
                // For example, user a with secret b encodes "a:b" as YTpi.
                get.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + auth).getBytes()));
            }
            HttpResponse httpResponse = client.execute(get);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(result)) {
                    IOUtils.copy(httpResponse.getEntity().getContent(), fileOutputStream);
                }
            } else {
                if (result != null && result.exists()) {
                    result.delete();
                }
                // Any other status, redirects and other 2xx codes included, becomes an IOException
                // carrying only the reason phrase.
                throw new IOException(httpResponse.getStatusLine().getReasonPhrase());
            }
        } catch (SocketTimeoutException | ConnectException ex) {
            if (result != null && result.exists()) {
                result.delete();
            }
            // Timeouts and refused connections become an InternalException with a localized
            // message; other IOExceptions propagate unchanged.
            throw new InternalException(ex, MessageBundle.getString("collect.Support.cloud.notfound"), InternalException.OPERATION_FAILURE);
        } finally {
            // Close failures are swallowed so they cannot hide the exception already in flight.
            if (client != null) {
                try {
                    client.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static void downloadFile(URL source, String destination) throws IOException {
        byte[] data = new byte[4096];
        int count;
        try (InputStream is = source.openConnection().getInputStream();
             FileOutputStream fos = new FileOutputStream(destination)) {

            // Copies in 4 KB chunks until read signals end of stream.
            while ((count = is.read(data)) > 0) {
                fos.write(data, 0, count);
            }
        }
    }



}

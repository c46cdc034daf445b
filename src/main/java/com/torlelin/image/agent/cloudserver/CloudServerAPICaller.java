/*
 * Makes authenticated HTTP calls to the cloud server's REST API: instrumenting an iOS package,
 * uploading a signing keystore, fetching an access key, requesting a licence, downloading a file
 * and reporting a connection. Each call builds its URL from the scheme, host and port given at
 * construction, opens a fresh HTTP client through createHttpClient and adds headers through
 * addAuthHeaders. It then sends the request and treats any status but 200 as an error. Failures
 * are logged and rethrown as InternalException with the INTERNAL_ERROR code, except in
 * informAboutConnection, which only logs them. The fields are set in the constructor and never
 * changed afterwards.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.NetworkIdentity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class CloudServerAPICaller {
    private static final Logger log = Logger.getLogger(CloudServerAPICaller.class);

    /**
     * Chunk size for copying the instrumented package from the response into its temp file.
     */
    private static final int BUFFER_SIZE = 4096;
    private boolean isSecure;
    private String serverHost;
    private String serverPort;
    private String username;
    /**
     * Holds the bearer token when bearerAuth is set; otherwise it holds the password, which
     * encodeBasicAuth decrypts when it can and uses as is when it cannot.
     */
    private String auth;
    /**
     * Sent as the ProjectName header only with basic authentication and only when not empty.
     */
    private String loginProjectId;

    public CloudServerAPICaller(String serverHost, String serverPort, String username, String auth, boolean isSecure, String loginProjectId, boolean bearerAuth) {
        this.isSecure = isSecure;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.username = username;
        this.auth = auth;
        this.loginProjectId = loginProjectId;
        this.bearerAuth = bearerAuth;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getUsername() {
        return username;
    }

    public String getAuth() {
        return auth;
    }

    public String getLoginProjectId() {
        return loginProjectId;
    }


    /**
     * Chooses the Authorization scheme used in addAuthHeaders for every request.
     */
    private boolean bearerAuth;

    public boolean isBearerAuth() {
        return bearerAuth;
    }

    /**
     * With bearerAuth the stored auth value follows Bearer unchanged. Otherwise user and password
     * go through encodeBasicAuth and follow Basic; for example, user u with the password p gives
     * Basic dTpw.
     */
    private void addAuthHeaders(HttpRequestBase request) {
        String userToken = null;
        if (isBearerAuth()) {
            userToken = getAuth();
        }
        else {
            userToken = encodeBasicAuth(getUsername(), getAuth());
        }

        request.addHeader("Authorization", (isBearerAuth() ? "Bearer " : "Basic ") + userToken);
        // The project header has the form id: followed by the id, and is never sent together with
        // a bearer token.
        if (!isBearerAuth() && loginProjectId != null && !loginProjectId.isEmpty()) {
            request.addHeader("ProjectName", "id:" + loginProjectId);
        }
    }

    /**
     * Instrument remote iOS application
     *
     * @param origFile              original ipa file to instrument
     * @param deviceSerialNumber    device on which application should be instrumented
     * @param instrument            instrument or disable instrumentation
     * @return file which was instrumented
     */
    public File instrumentIpa(File origFile, String deviceSerialNumber, boolean instrument) {
        // try-with-resources closes the upload stream and the HTTP client. The response stream and the temp file
        // stream are closed in finally, with close errors ignored.
        FileOutputStream os = null;
        InputStream is = null;
        try (InputStream fs = new FileInputStream(origFile); CloseableHttpClient httpClient = createHttpClient()) {
            String url = buildUrl("/api/v1/applications/instrument");

            HttpPost httpPost = new HttpPost(url);

            MultipartEntityBuilder mEntity = MultipartEntityBuilder.create();
            mEntity.addTextBody(origFile.getName(), "yes", ContentType.TEXT_PLAIN);
            mEntity.addTextBody("deviceSerialNumber", deviceSerialNumber);
            // The flag travels as the text true or false, so the same endpoint both instruments
            // and removes instrumentation.
            mEntity.addTextBody("needToInstrument", String.valueOf(instrument));
            mEntity.addBinaryBody("file", fs, ContentType.APPLICATION_OCTET_STREAM, origFile.getName());

            httpPost.setEntity(mEntity.build());
            addAuthHeaders(httpPost);
            log.info("Sending 'POST' request to URL : " + url + " file: " + origFile.getAbsolutePath() + " Device serial number: " + deviceSerialNumber);

            CloseableHttpResponse response = httpClient.execute(httpPost);
            // Only exactly 200 is accepted; any other status, including other 2xx codes, ends the
            // call with the status line as the message.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                String responseStatus = "Response: " + response.getStatusLine();
                log.error(responseStatus);
                throw new InternalException(null, responseStatus, "INTERNAL_ERROR");
            }
            is = response.getEntity().getContent();
            // The instrumented package is written to a temp file with the prefix app_ and the
            // suffix .ipa from the shared temp file manager, and that File is what the caller
            // receives.
            File temp = TempFileManager.getInstance().getOrCreateTempFile("app_", ".ipa", "", true);
            os = new FileOutputStream(temp.getAbsolutePath());
            int read = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            // read returns -1 at end of stream. Only the count actually read is written, so a
            // short final chunk does not copy stale bytes from the buffer.
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            return temp;
        }
        catch (Exception e) {
            String errorMessage = "Cannot instrument iOS application on cloud server.";
            log.error(errorMessage, e);
            throw new InternalException(e, errorMessage, "INTERNAL_ERROR");
        }
        finally {
            try {
                if (os != null) {
                    os.close();
                }
            }
            catch (IOException e) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (IOException e) {
            }


        }
    }

    /**
     * Uploads the keystore file together with its two passwords and alias, and returns the
     * server-side path from data.path of the JSON reply. The path parameter is reused to hold that
     * result, so the local path is returned only if the method does not throw.
     */
    public String uploadCustomKeystore(String path, String keystorePassword, String alias, String keyPassword)  {
        File file = new File(path);

        try (InputStream fs = new FileInputStream(file); CloseableHttpClient httpClient = createHttpClient()) {
            String url = buildUrl("/api/v1/applications/uploadCustomKeystore");

            HttpPost httpPost = new HttpPost(url);

            MultipartEntityBuilder mEntity = MultipartEntityBuilder.create();
            mEntity.addTextBody("keyPassword", keyPassword);
            mEntity.addTextBody("keystorePassword", keystorePassword);
            mEntity.addTextBody("alias", alias);
            mEntity.addBinaryBody("file", fs, ContentType.APPLICATION_OCTET_STREAM, file.getName());

            httpPost.setEntity(mEntity.build());
            addAuthHeaders(httpPost);
            log.info("Sending 'POST' request to URL : " + url + " file: " + file.getAbsolutePath());

            CloseableHttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                String responseStatus = "Response: " + response.getStatusLine();
                log.error(responseStatus);
                throw new InternalException(null, responseStatus, "INTERNAL_ERROR");
            }
            String content = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);

            //get path from json
            com.google.gson.internal.LinkedTreeMap<String, Object> fields = new com.google.gson.internal.LinkedTreeMap<String, Object>();
            // Gson parses into the runtime class of the empty map, so the nested data object also
            // comes back as a map. A reply without data makes the next lines throw, and the catch
            // below turns that into InternalException.
            fields = new com.google.gson.Gson().fromJson(content, fields.getClass());
            com.google.gson.internal.LinkedTreeMap<String, Object> linkedTreeMapData = (com.google.gson.internal.LinkedTreeMap<String, Object>) fields.get("data");
            path = (String) linkedTreeMapData.get("path");
        }
        catch (Exception e) {
            String errorMessage = "Cannot upload custom keystore";
            log.error(errorMessage, e);
            throw new InternalException(e, errorMessage, "INTERNAL_ERROR");
        }
        return path;
    }

    /**
     * Reads the access key from data.key of the JSON reply of the grid endpoint; a missing data
     * object throws and ends in InternalException.
     */
    public String getAccessKey() {
        FileOutputStream os = null;
        InputStream is = null;
        String masterKey = null;

        try (CloseableHttpClient httpClient = createHttpClient()) {
            String url = buildUrl("/api/v1/grid/get-access-key");

            HttpGet httpGet = new HttpGet(url.toString());
            addAuthHeaders(httpGet);

            CloseableHttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                String responseStatus = "Response: " + response.getStatusLine();
                log.error(responseStatus);
                throw new InternalException(null, responseStatus, "INTERNAL_ERROR");
            }

            String content = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);

            //get masterKey from json
            com.google.gson.internal.LinkedTreeMap<String, Object> fields = new com.google.gson.internal.LinkedTreeMap<String, Object>();
            fields = new com.google.gson.Gson().fromJson(content, fields.getClass());
            com.google.gson.internal.LinkedTreeMap<String, Object> linkedTreeMapData = (com.google.gson.internal.LinkedTreeMap<String, Object>) fields.get("data");
            masterKey = (String) linkedTreeMapData.get("key");
        }
        catch (Exception e) {
            String errorMessage = "Cannot get Access Key";
            log.error(errorMessage, e);
            throw new InternalException(e, errorMessage, "INTERNAL_ERROR");
        }
        finally {
            try {
                if (os != null) {
                    os.close();
                }
            }
            catch (IOException e) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (IOException e) {
            }
        }

        return masterKey;
    }

    /**
     * Gets a license for a cloud server
     * @param autoScaleEnabled Whether a number of licenses is requested instead of a static license
     * @param devicesNumber Number of licenses to request when autoScaleEnabled is set
     * @return whether a license was acquired
     */
    public boolean getCloudLicense(boolean autoScaleEnabled, int devicesNumber) {
        try {
            Map<String, String> networkInfo = new HashMap<>();
            // getMacAddress fills networkInfo with the IP_Address and MAC_Address entries read
            // below. A null return stops the call before any request is sent.
            if (NetworkIdentity.getMacAddress(networkInfo) == null) {
                throw new InternalException(null, "Could not get MAC address", "INTERNAL_ERROR");
            }
            String serverURL = buildUrl("/api/v1/license/get-license");
            List<NameValuePair> queryParams = new LinkedList<NameValuePair>();
            queryParams.add(new BasicNameValuePair("ipAddress", networkInfo.get("IP_Address")));
            queryParams.add(new BasicNameValuePair("macAddress", networkInfo.get("MAC_Address")));
            queryParams.add(new BasicNameValuePair("productName", DeviceSelection.getInstance().getProductName()));
            // licensed is the inverse of autoScaleEnabled. Static licensing sends licensed=true
            // and no count; autoscaling with 3 devices sends licensed=false plus numOfLicenses=3.
            queryParams.add(new BasicNameValuePair("licensed", String.valueOf(!autoScaleEnabled)));
            if(autoScaleEnabled){
                queryParams.add(new BasicNameValuePair("numOfLicenses", String.valueOf(devicesNumber)));
            }

            // Parameters are URL-encoded as UTF-8 and appended as the query string of a GET.
            String paramString = URLEncodedUtils.format(queryParams, "utf-8");
            String urlString = serverURL + "?" + paramString;

            CloseableHttpClient httpClient = createHttpClient();

            HttpGet httpGet = new HttpGet(urlString);
            addAuthHeaders(httpGet);

            CloseableHttpResponse response = httpClient.execute(httpGet);
            int responseCode = response.getStatusLine().getStatusCode();

            // The body is read and parsed as JSON before the status check, so an error reply's
            // message field can become the exception text. A body that is not a JSON object, or an
            // error reply without message, throws instead and still ends in InternalException.
            String responseString = IOUtils.toString(response.getEntity().getContent(), Charset.forName("UTF-8"));

            JsonObject responseJson = new JsonParser().parse(responseString).getAsJsonObject();

            if (responseCode != HttpStatus.SC_OK) {
                String jsonMessage = responseJson.get("message").getAsString();
                log.error(jsonMessage);
                throw new InternalException(null, jsonMessage, "INTERNAL_ERROR");
            }

            //in case of static licensing we have nothing to parse - the call was successful which means that we have a license
            if (!autoScaleEnabled){
                return true;
            }
            JsonElement jsonData = responseJson.get("data");

            // With autoscaling the licence counts as acquired only when data holds numOfLicenses.
            // A reply without data falls through to return false.
            if (jsonData != null) {
                JsonObject dataObject = jsonData.getAsJsonObject();
                return dataObject.get("numOfLicenses")!=null;
            }
        }
        catch (Exception ex) {

            log.error("Could not obtain cloud license", ex);
            String errorMsg = null;
            // The cause's message is preferred, so an error wrapped in another exception reports
            // the inner text; without a cause or a cause message, the outer message is used.
            if (ex.getCause() != null && ex.getCause().getMessage() != null) {
                errorMsg = ex.getCause().getMessage();
            }
            else {
                errorMsg = ex.getMessage();
            }
            throw new InternalException(ex, errorMsg, "INTERNAL_ERROR");
        }
        return false;
    }

    /**
     * Downloads a file the cloud server keeps into targetDir under its own name; isOffline asks
     * for the copy the server keeps for offline use. Any failure becomes InternalException.
     */
    public File downloadFile(File targetDir, String fileName, boolean isOffline) {
        List<NameValuePair> queryParams = new LinkedList<NameValuePair>();
        queryParams.add(new BasicNameValuePair("fileName", fileName));
        queryParams.add(new BasicNameValuePair("offline", String.valueOf(isOffline)));
        String url = buildUrl("/api/v1/files/download") + "?" + URLEncodedUtils.format(queryParams, "utf-8");
        try (CloseableHttpClient httpClient = createHttpClient()) {
            HttpGet httpGet = new HttpGet(url);
            addAuthHeaders(httpGet);
            CloseableHttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new InternalException(null, "Response: " + response.getStatusLine(), "INTERNAL_ERROR");
            }
            // mkdirs creates missing parent directories and its result is ignored. A directory
            // that cannot be made surfaces as a failure to open the output file, and an existing
            // file of the same name is overwritten.
            targetDir.mkdirs();
            File target = new File(targetDir, fileName);
            // Both streams are closed by try-with-resources even if the copy fails, before the
            // error is wrapped below.
            try (InputStream is = response.getEntity().getContent(); FileOutputStream os = new FileOutputStream(target)) {
                IOUtils.copy(is, os);
            }
            return target;
        }
        catch (Exception e) {
            String errorMessage = "Cannot download " + fileName + " from cloud server";
            log.error(errorMessage, e);
            throw new InternalException(e, errorMessage, "INTERNAL_ERROR");
        }
    }

    /**
     * Tells the cloud server that this machine is connected to it, whether it takes its licence
     * from the server, and what licence it holds. Failures are only logged.
     */
    public void informAboutConnection(boolean useCloudLicense, String licenseInfo) {
        Map<String, String> networkInfo = new HashMap<>();
        // The lookup's return value is ignored here, unlike in getCloudLicense, so a failed lookup
        // does not stop the report from being sent.
        NetworkIdentity.getMacAddress(networkInfo);
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("hostName", NetworkIdentity.getHostName()));
        params.add(new BasicNameValuePair("ipAddress", networkInfo.get("IP_Address")));
        params.add(new BasicNameValuePair("macAddress", networkInfo.get("MAC_Address")));
        params.add(new BasicNameValuePair("productName", DeviceSelection.getInstance().getProductName()));
        params.add(new BasicNameValuePair("useCloudLicense", String.valueOf(useCloudLicense)));
        params.add(new BasicNameValuePair("licenseInfo", licenseInfo));
        String url = buildUrl("/api/v1/license/inform-connection");
        try (CloseableHttpClient httpClient = createHttpClient()) {
            HttpPost httpPost = new HttpPost(url);
            // Parameters go as a URL-encoded form body in UTF-8, not in the query string.
            httpPost.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
            addAuthHeaders(httpPost);
            CloseableHttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.warn("Informing cloud server about connection failed. Response: " + response.getStatusLine());
            }
        }
        catch (Exception e) {
            log.warn("Cannot inform cloud server about connection", e);
        }
    }

    private String buildUrl(String url) {
        StringBuffer serverURL = new StringBuffer();

        serverURL.append(isSecure() ? "https" : "http").append("://");
        serverURL.append(getServerHost());
        serverURL.append(":");
        serverURL.append(getServerPort());
        serverURL.append(url);
        return serverURL.toString();
    }

    /**
     * Tries to decrypt auth and uses it unchanged when decryption throws, then Base64-encodes
     * user:password. getBytes uses the platform default charset, so non-ASCII credentials are
     * encoded with whatever that charset is.
     */
    private static String encodeBasicAuth(String user, String auth) {
        String credentials = user + ":";
        String password = null;

        try {
            password = EncryptUtils.decrypt(auth, "ENCRYPTION_KEY_PLACEHOLDER");
        }
        catch (Exception e) {
            password = auth;
        }
        credentials += password;

        return java.util.Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    /**
     * For https the builder uses the JVM default SSL context and the current default hostname
     * verifier of HttpsURLConnection. That verifier is the one CloudServerSslManager installs,
     * which accepts only its configured host. Plain http uses a default builder, and proxy
     * settings are applied to either one.
     */
    private CloseableHttpClient createHttpClient() {
        try {
            HttpClientBuilder builder = null;
            if (isSecure()) {
                SSLContext sslContext = SSLContext.getDefault();
                builder = HttpClients.custom()
                        .setSSLContext(sslContext)
                        .setSSLHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            }
            else {
                builder = HttpClientBuilder.create();
            }

            AgentManagementClientFactory.configureProxySettings(builder);

            return builder.build();
        }
        catch (Throwable e) {
            // sneakyThrow never returns; writing throw keeps the compiler satisfied while checked
            // throwables such as those from SSLContext.getDefault propagate unchanged.
            throw sneakyThrow(e);
        }
    }

    public static void main(String[] args) {
    }

    // Rethrows the given throwable unchanged, also when it is a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time and the original throwable is
        // thrown as it is.
        throw (T) thrown;
    }
}

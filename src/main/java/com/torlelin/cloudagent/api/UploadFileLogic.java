package com.torlelin.cloudagent.api;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Uploads a local file to a device host agent, which keeps it for later calls (installs, pushes,
 * audio play). upload posts the file body to [path]/remoting/uploadFile?fileName=&lt;name&gt; and
 * returns the name under which the agent stored it, as the response body gives it.
 */
public class UploadFileLogic {

	private static final int CONNECT_TIMEOUT = 10000;

	private final File file;
	private final String host;
	private final int port;
	private final String path;
	private final long timeout;
	private final boolean secured;

	public UploadFileLogic(File file, String host, int port, long timeout) {
		this(file, host, port, "", timeout, false);
	}

	public UploadFileLogic(File file, String host, int port, long timeout, boolean secured) {
		this(file, host, port, "", timeout, secured);
	}

	/**
	 * agentPath is the agent part of the address ("/agent-n").
	 */
	public UploadFileLogic(File file, String host, int port, long timeout, String agentPath) {
		this(file, host, port, agentPath, timeout, false);
	}

	public UploadFileLogic(File file, String host, int port, String path, long timeout, boolean secured) {
		this.file = file;
		this.host = host;
		this.port = port;
		this.path = path;
		this.timeout = timeout;
		this.secured = secured;
	}

	/**
	 * Fails with an IOException when the file cannot be read, the agent cannot be reached or it
	 * answers with an error status.
	 */
	public String upload() throws IOException {
		if (!file.isFile()) {
			throw new IOException("File to upload not found: " + file.getAbsolutePath());
		}
		HttpClientBuilder builder = secured
				? HttpClients.custom().setSSLContext(GlobalTrustConf.instance().getSslContext())
				: HttpClientBuilder.create();
		builder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout((int) Math.min(timeout, Integer.MAX_VALUE)).build());
		AgentManagementClientFactory.configureProxySettings(builder);
		String url = AgentManagementClientFactory.baseUrl(host, port, path, secured) + "/remoting/uploadFile?fileName="
				+ URLEncoder.encode(file.getName(), "UTF-8");
		try (CloseableHttpClient client = builder.build()) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
			HttpResponse response = client.execute(post);
			String body = response.getEntity() == null ? ""
					: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			if (status >= 300) {
				throw new IOException("Upload of " + file.getName() + " to " + host + ":" + port + " failed: status code = "
						+ status + " " + body);
			}
			return body.trim();
		}
	}
}

/*
 * Base for HTTP senders whose subclasses create httpClient in init. Both send methods are
 * synchronized, so calls take turns on the one shared client. Each makes up to two attempts. After
 * a failure it shuts the client down and sets it to null so that init can build a new one. A
 * second failure is rethrown as a RuntimeException. sendFormRequest posts a locator as form field
 * "$" and returns the whole body; sendJsonCommand posts a Gson-serialized command and returns only
 * the first line.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.image.agent.wp.WPCommandData;
import com.torlelin.logging.LoggerFactory;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public abstract class UiRequestSender {
	
	protected HttpClient httpClient;
	private org.apache.log4j.Logger log = LoggerFactory.getLogger(SimpleHttpClient.class);

	/**
	 * Runs before every attempt and must leave httpClient ready, including after a failure has set
	 * it to null.
	 */
	protected abstract void init();

	public synchronized String sendFormRequest(String url, String locater) {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("$", locater));

		for (int i = 0; i < 2; i++) {
			init();
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(url);
				sb.append("?$=");
				sb.append(URLEncoder.encode(locater, "UTF-8").replaceAll("\\+", "%20"));
				HttpPost httppost = new HttpPost(url);
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
				httppost.setEntity(entity);
				httppost.setHeader("Content-type", "text/html");
				HttpResponse response = httpClient.execute(httppost);
				BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String txt = null;
				sb = new StringBuilder();
				// readLine strips line endings, and each line is given back a "\n", so a body
				// "a\r\nb" returns "a\nb\n".
				while ((txt = br.readLine()) != null) {
					sb.append(txt);
					sb.append("\n");
				}
				// Consuming the entity releases the connection for the next request.
				EntityUtils.consume(response.getEntity());
				return (sb.toString());
			} catch (Exception e) {
				if (i == 0){
					log.debug("First iOS interaction failed going to retry. Exception:");
					e.printStackTrace();
				}
				// The failed client is dropped so that the next init starts from a fresh
				// connection.
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
				httpClient = null;
				if (i == 1)
					throw new RuntimeException(e);
			}
		}
		return null;
	}

	public final synchronized String sendJsonCommand(String url, WPCommandData wpCommandData) {
		for (int i = 0; i < 2; i++) {
			init();
			HttpPost httppost = new HttpPost(url);
			httppost.setHeader("Content-type", "application/json");
			Gson gson = new Gson();
	
			try {
				String json = gson.toJson(wpCommandData);
				log.debug("JSon send: " + json);
				httppost.setEntity(new StringEntity(json, "UTF-8"));	
				HttpResponse response = httpClient.execute(httppost);
				BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				// Only the first line of the reply is read and returned.
				String output = br.readLine();
				
				log.debug("Output: " + output);	
				
				EntityUtils.consume(response.getEntity());
		
				return output;
			} catch (Exception e) {
				if (i == 0){
					log.debug("First Windows Phone interaction (URI=" + url + ", command ='" + wpCommandData.toString() + "') failed going to retry. Excpeiton:");
					e.printStackTrace();
				}
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
				httpClient = null;
				if (i == 1)
					throw new RuntimeException(e);
			}
		}
		return null;
	}

}

/*
 * Sends commands to an automation HTTP endpoint and returns the reply text. Each public method
 * serialises its command as JSON, or as a form value, posts it through the shared httpClient and
 * reads the response as UTF-8. Every method makes at most two attempts. Before each attempt it
 * calls init, and after a failure it shuts down and drops the client so the next attempt starts
 * fresh. The methods are synchronized because they all share httpClient.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.image.agent.bb.uinative.BBLocatorCommand;
import com.torlelin.image.agent.wp.WPCommandData;
import com.torlelin.logging.LoggerFactory2;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public abstract class CommandClient {

	protected HttpClient httpClient;
	private Logger log = LoggerFactory2.getLogger(PooledHttpClient.class);
	
	/**
	 * Runs before every attempt. A failed attempt sets httpClient to null, so the next attempt
	 * relies on this method to supply a client; if it stays null, execute throws and that attempt
	 * counts as failed.
	 */
	abstract protected void init();

	/**
	 * Posts the command as UTF-8 JSON and returns only the first line of the response body, or
	 * null if the body is empty.
	 */
	public synchronized String postCommand(URI uri, MapCommand command) {
		String returnValue = null;
		boolean executed = false;
		int tryNum = 0;
		// The loop ends after one success or two failures; on the second failure the cause is
		// rethrown wrapped in RuntimeException.
		while (!executed && tryNum < 2) {
			init();
			HttpPost httppost = new HttpPost(uri);
			httppost.setHeader("Content-type", "application/json");
			Gson gson = new Gson();
			try {
				String jsonCommand = gson.toJson(command);
				log.debug("JSon send: " + jsonCommand);
				StringEntity input = new StringEntity(jsonCommand, "UTF-8");
				httppost.setEntity(input);
				HttpResponse response = httpClient.execute(httppost);
				// The response is decoded as UTF-8, the same charset the request is
				// sent in.
				BufferedReader buffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				try (BufferedReader in = buffer) {
					returnValue = in.readLine();
				}
				executed = true;
			} catch (Exception e) {
				// Only the first failure is logged here, because the second one ends in the thrown
				// exception.
				if (tryNum == 0) {
					log.debug("First iOS interaction failed going to retry.", e);
				}
				// The whole connection manager is shut down so no pooled connection from the
				// failed attempt is reused.
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
				httpClient = null;
				tryNum++;
				if (tryNum == 2) {
					throw new RuntimeException(e);
				}
			}
		}
		return returnValue;
	}
	
	
    /**
     * Sends value as a URL-encoded form field named "$" and returns the whole response body.
     */
    public synchronized String postFormData(String url, String value) {
        String returnValue = null;

        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("$", value));
 
        boolean executed = false;
        int tryNum = 0;
        while (!executed && tryNum < 2) {
            init();

            try {

                String urlWithQuery = url + "?$=" + URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20");
                HttpUriRequest httpPost = new HttpPost(url);

                ((HttpPost) httpPost).setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                httpPost.setHeader("Content-type", "text/html");
                HttpResponse response = httpClient.execute(httpPost);

                BufferedReader buffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                try (BufferedReader in = buffer) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Every line gets a trailing newline, so a body of "a" then "b" comes back as
                    // "a\nb\n".
                    while ((line = in.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    returnValue = sb.toString();
                }
                // Drains whatever remains of the entity so the connection can be released.
                EntityUtils.consume(response.getEntity());
                executed = true;
            } catch (Exception e) {
                if (tryNum == 0) {
                    log.debug("First iOS interaction failed going to retry.", e);
                }
                if (httpClient != null)
                    httpClient.getConnectionManager().shutdown();
                httpClient = null;
                tryNum++;
                if (tryNum == 2) {
                    throw new RuntimeException(e);
                }
            }
        }
        return returnValue;
    }

	/**
	 * Uses the same two-attempt flow as postCommand for a BBLocatorCommand. The first failure's
	 * stack trace goes to standard error rather than to the logger.
	 */
	public synchronized String postBBLocatorCommand(String url, BBLocatorCommand command) {
		String returnValue = null;
		boolean executed = false;
		int tryNum = 0;
		while (!executed && tryNum < 2) {
			init();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-type", "application/json");
			Gson gson = new Gson();
			try {
				String jsonCommand = gson.toJson(command);
				log.debug("JSon send: " + jsonCommand);
				StringEntity input = new StringEntity(jsonCommand, "UTF-8");
				httpPost.setEntity(input);
				HttpResponse response = httpClient.execute(httpPost);
				BufferedReader buffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				try (BufferedReader in = buffer) {
					returnValue = in.readLine();
				}
				EntityUtils.consume(response.getEntity());
				executed = true;
			} catch (Exception e) {
				if (tryNum == 0) {
					log.debug("First BB interaction failed going to retry. Excpeiton:");
					e.printStackTrace();
				}
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
				httpClient = null;
				tryNum++;
				if (tryNum == 2) {
					throw new RuntimeException(e);
				}
			}
		}
		return returnValue;
	}

	/**
	 * Uses the same two-attempt flow for a WPCommandData, and it also logs the first response line
	 * it returns.
	 */
	public synchronized String postWPCommand(String url, WPCommandData command) {
		String returnValue = null;
		boolean executed = false;
		int tryNum = 0;
		while (!executed && tryNum < 2) {
			init();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-type", "application/json");
			Gson gson = new Gson();
			try {
				String jsonCommand = gson.toJson(command);
				log.debug("JSon send: " + jsonCommand);
				StringEntity input = new StringEntity(jsonCommand, "UTF-8");
				httpPost.setEntity(input);

				HttpResponse response = httpClient.execute(httpPost);
				BufferedReader buffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				try (BufferedReader in = buffer) {
					returnValue = in.readLine();
				}
				log.debug("Output: " + returnValue);
				EntityUtils.consume(response.getEntity());
				executed = true;
			} catch (Exception e) {
				if (tryNum == 0) {
					log.debug("First Windows Phone interaction (URI=" + url + ", command ='" +  command.toString() + "') failed going to retry. Excpeiton:");
					e.printStackTrace();
				}

				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
				httpClient = null;
				tryNum++;
				if (tryNum == 2) {
					throw new RuntimeException(e);
				}
			}
		}
		return returnValue;
	}
}

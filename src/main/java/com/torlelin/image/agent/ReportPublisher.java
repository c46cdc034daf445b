/*
 * Sends test results to the reporting server named by the manager.url setting and keeps the
 * returned test id and web link. publish opens a test session from a property map. generateReports
 * zips the log folder into the report directory, uploads that directory as one zip, and reports
 * the link and pass or fail status to the cloud server. The status is reported even when nothing
 * was uploaded. Both skip sending when disabled or when no URL is set, and both drop password and
 * accessKey entries.
 */
package com.torlelin.image.agent;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerSettingsStore;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.image.agent.report.PropertyReport;
import com.torlelin.imagestudio.ConnectionSettings;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.manager.api.ManagerFileType;
import com.torlelin.manager.api.ManagerPublisher;
import com.torlelin.manager.api.ManagerPublisherFactory;
import com.torlelin.manager.api.TestSessionFactory;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ReportPublisher {
	private static final Logger log = Logger.getLogger(ReportPublisher.class.getName());
	private boolean disabled = false;
	/**
	 * Set by publish and passed to the publisher in generateReports, so the final upload attaches
	 * to that test.
	 */
	private String managerTestId = null;
	private String testUrl = null;
	/**
	 * generateReports uploads only while this is true.
	 */
	private boolean addData = false;

	public String getManagerTestId() {
		return managerTestId;
	}

	public void setManagerTestId(String testId) {
		managerTestId = testId;
	}

	public String getTestUrl() {
		return testUrl;
	}

	public void setTestUrl(String url) {
		testUrl = url;
	}

	public boolean isAddData() {
		return addData;
	}

	public void setAddData(boolean addData) {
		this.addData = addData;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public String publish(Map<String, Object> properties) {
		if (!isManagerEnabled()) {
			return null;
		}
		String url = ImageStudioConfiguration.getInstance().getProperty("manager.url");
		ManagerCredentials credentials = getCredentials();
		Map<String, String> propMap = new HashMap<>();
		if (properties != null) {
			for (String key : properties.keySet()) {
				// Credential keys are dropped whatever their case; every other value is stored as
				// its String form, so a null value becomes "null".
				if (!"password".equalsIgnoreCase(key) && !"accessKey".equalsIgnoreCase(key)) {
					propMap.put(key, String.valueOf(properties.get(key)));
				}
			}
		}
		try {
			log.info("push to the reporting server: " + propMap);
			if (!propMap.containsKey("testName")) {
				log.warn("No test name");
				propMap.put("testName", "Untitiled");
			}
			// An access-key login sends the stored secret as the access key and no password;
			// otherwise the secret goes as the password.
			ManagerPublisher publisher = ManagerPublisherFactory.create(TestSessionFactory.create(propMap.get("testName"))
					.setUrl(url)
					.setUsername(credentials.getUsername())
					.setPassword(credentials.isAccessKey() ? null : credentials.getAuth())
					.setProject(credentials.getProject())
					.setAccessKey(credentials.isAccessKey() ? credentials.getAuth() : null));
			publisher.addProperties(propMap);
			managerTestId = publisher.getTestSession().getManagerTestId();

			try {
				testUrl = toHttpUrl(url) + publisher.getTestSession().getTestUrl();
			} catch (IllegalStateException e2) {
				testUrl = toHttpUrl(url) + "/#/test/" + managerTestId;
			}
			log.info("Test URL: " + testUrl);
		} catch (Exception e) {
			log.warn("Unable to publish result to reports", e);
			// Any failure returns null, though managerTestId may already have been set.
			testUrl = null;
		}
		return testUrl;
	}

	/**
	 * On only when not disabled and manager.url is a non-empty string.
	 */
	private boolean isManagerEnabled() {
		boolean disabled = this.disabled;
		if (disabled) {
			return false;
		}
		String url = ImageStudioConfiguration.getInstance().getProperty("manager.url");
		if (url != null && !url.isEmpty()) {
			return true;
		}
		return false;
	}

	private String toHttpUrl(String url) {
		if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
			return url;
		} else {
			int i = url.lastIndexOf(':');
			if (i < 0) {
				return "http://" + url;
			}
			String port = url.substring(i + 1);
			if ("443".equals(port)) {
				return "https://" + url.substring(0, i);
			}
		}
		return "http://" + url;
	}

	/**
	 * With no stored settings, every field is null and access-key use is false.
	 */
	public ManagerCredentials getCredentials() {
		CloudServerSettingsStore control = new CloudServerSettingsStore();
		ConnectionSettings settings = control.getConfiguration();

		String username = null;
		String password = null;
		boolean useAccessToken = false;
		String projectId = null;

		if (settings != null) {
			username = settings.getUserName();
			useAccessToken = settings.isAccessKey();
			password = settings.getAuth();
			if (!useAccessToken) {
				// Only password logins are decrypted; on failure the stored text is kept as is and
				// the error is logged, at debug level in application-manager mode.
				try {
					if (password != null) {
						password = EncryptUtils.decrypt(password, "<encryption-key>");
					}
				} catch (Exception e) {
					if (AppConfig.useApplicationManager) {
						log.debug("Could not decrypt password. Assuming plain password");
					} else {
						log.error("Could not decrypt password", e);
					}
				}
				
				// The project name is looked up in the cached connectivity info, only for password
				// logins with a non-empty login project id.
				String loginProjectId = settings.getLoginProjectId();
				if((loginProjectId !=null) && (!loginProjectId.isEmpty())) {
					projectId = CloudCacheHolder.CACHE.getCloudServerConnectivityInfo().getProjectName(settings.getLoginProjectId());
				}
				
			}
		}

		ManagerCredentials config = new ManagerCredentials();
		config.setUsername(username);
		config.setAuth(password);
		config.setAccessKey(useAccessToken);
		config.setProject(projectId);

		return config;
	}

	@SuppressWarnings("unchecked")
	public boolean generateReports(String directoryPath,
			PropertyReport property,
			Map<String, Object> headlessProperties,
			CommandStatus commandStatus,
			boolean pass,
			double elapsedTime,
			long sessionStartTime,
			String requestId) {

		// Returns whether the report directory was uploaded. The log folder is zipped into it
		// whenever it exists, even when publishing is off.
		File dir = new File(directoryPath);
		String testUrl = null;
		boolean published = false;
		
		
		
		if (dir.exists() && dir.isDirectory()) {
			File logDir = AppConfiguration.getConfigurationFile();
			try {
				FileUtils.zipFolder(logDir, new File(dir, "headless.logs.zip"));
			} catch (Exception e) {
				log.warn("Unable to zip log folder", e);
			}
		}
		String url = ImageStudioConfiguration.getInstance().getProperty("manager.url");
		log.info("Headless generate reports. url: " + url + ", add data: " + addData);
		if (isManagerEnabled() && addData) {
			ManagerCredentials credientials = getCredentials();

			Properties propMap = property.getProperties();
			if (headlessProperties != null) {
				for (String key : headlessProperties.keySet()) {
					if ("password".equalsIgnoreCase(key) || "accessKey".equalsIgnoreCase(key)) {
						// ignore credentials
						continue;
					}
					// A testname key in any case is stored under "name" with its raw value, while
					// other keys are turned into strings.
					if ("testname".equalsIgnoreCase(key)) {
						propMap.put("name", headlessProperties.get(key));
						continue;
					}
					propMap.put(key, String.valueOf(headlessProperties.get(key)));
				}
			}
			propMap.put("status", pass ? "pass" : "fail");
			// Elapsed time is truncated, so 12.9 is sent as "12".
			propMap.put("duration", "" + (int) elapsedTime);

			if (sessionStartTime > 0) {
				// Compact form: year, month, day, 'T', hours, minutes, seconds and a numeric zone
				// offset. It is left out when the start time is zero or negative.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.ENGLISH);
				propMap.put("startTime", formatter.format(new Date(sessionStartTime)));
			}

			ManagerPublisher publisher = null;
			File f = null;
			try {
				log.info("push to the reporting server: " + propMap);
				if (!propMap.containsKey("name")) {
					log.warn("No test name");
					propMap.setProperty("name", "Untitiled");
				}
				publisher = ManagerPublisherFactory.create(TestSessionFactory.create(property.getProperties().getProperty("name"))
						.setUrl(url)
						.setUsername(credientials.getUsername())
						.setPassword(credientials.isAccessKey() ? null : credientials.getAuth())
						.setProject(credientials.getProject())
						.setAccessKey(credientials.isAccessKey() ? credientials.getAuth() : null).setManagerTestId(managerTestId));
				// An invalid session is only logged; nothing is uploaded and published stays
				// false.
				if (!publisher.isCurrentSessionValid()) {
					log.warn("failed to create test: url: " + url + ", test name: " + propMap.get("name"));
				} else {
					publisher.addProperties(property.getPropertyMap());
					// Upload, link and status update all need the report directory to exist.
					if (dir.exists() && dir.isDirectory()) {
						f = TempFileManager.getInstance().getOrCreateTempFile("testdata", ".zip", null, true);
						com.torlelin.utils.FileUtils.zip(dir, f);
						publisher.addFile(f, ManagerFileType.zip);
						try {
							testUrl = toHttpUrl(url) + publisher.getTestSession().getTestUrl();
						} catch (IllegalStateException e2) {
							testUrl = toHttpUrl(url) + "/#/test/" + publisher.getTestSession().getManagerTestId();
						}
						commandStatus.setText(testUrl);
						// The cloud server always gets the id-based link, which can differ from
						// the text given to commandStatus.
						updateReportInfo(requestId, toHttpUrl(url) + "/#/test/" + publisher.getTestSession().getManagerTestId(), pass ? "Passed" : "Failed");
						published = true;
						File zipLogDir = new File(dir, "deviceCrashLogs.zip");
						if(zipLogDir.exists()) {
							publisher.addFile(zipLogDir, ManagerFileType.log);
						}
					}
				}
			} catch (Exception e) {
				log.warn("Unable to publish result to reports", e);
			} finally {
				// Runs on every path: waits for the publisher, then deletes the temporary zip, or
				// schedules its deletion at JVM exit if it cannot be deleted now.
				if (publisher != null) {
					publisher.waitForPublish();
				}
				if (f != null) {
					if (!f.delete()) {
						f.deleteOnExit();
					}
				}
			}
		}

		// Without an upload, the cloud server still receives the status, with a null link.
		if (!published) {
			updateReportInfo(requestId, null, pass ? "Passed" : "Failed");
		}

		return published;
	}

	private void updateReportInfo(String requestId, String url, String status) {
		try {
			CloudServerClient.getInstance().updateReportInfo(requestId, url, status);
		} catch (Exception e) {
			log.error("Failed to update report info to test request: " + requestId, e);
		}
	}

}

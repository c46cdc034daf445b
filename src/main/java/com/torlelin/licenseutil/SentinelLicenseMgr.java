package com.torlelin.licenseutil;

import Aladdin.Hasp;

import com.torlelin.License.HaspErrors;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.NamedThreadFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import net.padlocksoftware.license.LicenseStatus;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Sentinel (HASP) licence: a seat licence on a key or in the licence manager of this machine,
 * or a floating licence from a licence manager on the network. The licence is valid while a login
 * to the product's feature holds; a refresh task checks the session every few minutes.
 */
public class SentinelLicenseMgr implements License {
	private static final Logger log = LoggerFactory2.getLogger(SentinelLicenseMgr.class);

	/** The product's feature on a key of a developer machine. */
	static final long featureId = 1;
	/** The run-time feature on a key of an execution machine. */
	static final long rtFeatureId = 2;

	private static final String LOCAL_SCOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
			+ "<haspscope><license_manager hostname=\"localhost\" /></haspscope>";
	private static final String ID_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
			+ "<haspformat root=\"hasp_info\"><hasp><attribute name=\"id\" /></hasp></haspformat>";
	private static final long REFRESH_MINUTES = 5;

	private boolean floating = false;
	private Hasp session;
	private long sessionFeature;
	private LicenseStatus status = LicenseStatus.Invalid;
	private String errorMessage = "No Sentinel license was found";
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("SentinelRefresh"));
	private ScheduledFuture<?> refreshTask;

	public void setFloating(boolean floating) {
		this.floating = floating;
	}

	public boolean isFloating() {
		return floating;
	}

	/**
	 * Logs in to the product feature, else to the run-time feature: on this machine for a seat
	 * licence, anywhere on the network for a floating one.
	 */
	@Override
	public synchronized void init() {
		logout();
		status = LicenseStatus.Invalid;
		for (long feature : new long[] { featureId, rtFeatureId }) {
			Hasp hasp = new Hasp(feature);
			boolean loggedIn = floating ? hasp.login(LicenseKeyData.KEY_DATA) : hasp.loginScope(LOCAL_SCOPE, LicenseKeyData.KEY_DATA);
			if (loggedIn) {
				session = hasp;
				sessionFeature = feature;
				status = LicenseStatus.Valid;
				log.info("Sentinel license found for feature " + feature + (floating ? " (floating)" : ""));
				refreshTask = executor.scheduleWithFixedDelay(new RefreshTask(this), REFRESH_MINUTES, REFRESH_MINUTES, TimeUnit.MINUTES);
				return;
			}
			errorMessage = HaspErrors.getErrorMessage(hasp.getLastError());
			if (hasp.getLastError() == 7) {
				status = LicenseStatus.Expired;
			}
		}
		log.warn("No Sentinel license: " + errorMessage);
	}

	/**
	 * Checks that the key of the session is still there; drops the licence when it is not.
	 */
	synchronized void refresh() {
		if (session == null) {
			return;
		}
		session.getSessionInfo("<haspformat format=\"keyinfo\"/>");
		int lastError = session.getLastError();
		if (lastError != 0) {
			errorMessage = HaspErrors.getErrorMessage(lastError);
			log.warn("Sentinel license lost: " + errorMessage);
			logout();
			status = lastError == 7 ? LicenseStatus.Expired : LicenseStatus.Invalid;
		}
	}

	private void logout() {
		if (refreshTask != null) {
			refreshTask.cancel(false);
			refreshTask = null;
		}
		if (session != null) {
			session.logout();
			session = null;
		}
	}

	/**
	 * Applies a licence update file (.v2c) to the key or licence manager, then logs in again.
	 */
	public void loadLicenseFile(File f) {
		try {
			new LicenseActivator().applyLicense(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
		} catch (Exception e) {
			log.error("Could not apply license file " + f, e);
			Dialogs.showError("Could not apply the license file: " + e.getMessage(), "License Error");
			return;
		}
		init();
	}

	/**
	 * Activates the product key of the given customer on this machine, then logs in again.
	 */
	public void loadSentinelInfo(SentinelInfo info) {
		try {
			LicenseActivator activator = new LicenseActivator();
			if (!activator.login(info.getProductKey())) {
				Dialogs.showError("Could not log in with the product key.", "License Error");
				return;
			}
			activator.registerCustomer(info.getCustomerInfo());
			String c2v = activator.createC2V(LicenseKeyData.KEY_DATA, null);
			activator.applyLicense(activator.activateProductKey(c2v, info.getProductKey()));
		} catch (Exception e) {
			log.error("Could not activate the product key", e);
			Dialogs.showError("Could not activate the product key: " + e.getMessage(), "License Error");
			return;
		}
		init();
	}

	/**
	 * The id of the first Sentinel key that the licence manager of this machine sees; null when
	 * there is none.
	 */
	static String readSentinelId() {
		Hasp hasp = new Hasp(0L);
		String info = hasp.getInfo(LOCAL_SCOPE, ID_FORMAT, LicenseKeyData.KEY_DATA);
		if (hasp.getLastError() != 0 || info == null) {
			log.warn("Could not read Sentinel id: " + HaspErrors.getErrorMessage(hasp.getLastError()));
			return null;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			NodeList keys = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(info.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("hasp");
			return keys.getLength() == 0 ? null : ((Element) keys.item(0)).getAttribute("id");
		} catch (Exception e) {
			log.error("Could not parse Sentinel info", e);
			return null;
		}
	}

	@Override
	public synchronized void close() {
		logout();
		executor.shutdown();
	}

	@Override
	public LicenseStatus getStatus() {
		return status;
	}

	@Override
	public synchronized Properties getProperties() {
		if (session == null) {
			return null;
		}
		Properties properties = new Properties();
		properties.setProperty("Sentinel Feature", String.valueOf(sessionFeature));
		properties.setProperty("License Type", floating ? LicenseType.FLOATING.licenseString : LicenseType.SEAT.licenseString);
		return properties;
	}

	@Override
	public synchronized boolean hasLicense() {
		return session != null;
	}

	@Override
	public boolean isLicensed() {
		return status == LicenseStatus.Valid;
	}

	@Override
	public boolean isExpired() {
		return status == LicenseStatus.Expired;
	}

	/**
	 * A Sentinel licence is a full one.
	 */
	@Override
	public boolean isRestricted() {
		return false;
	}

	@Override
	public boolean isTemporary() {
		return false;
	}

	/**
	 * A Sentinel login holds one seat.
	 */
	@Override
	public int getCapacity() {
		return hasLicense() ? 1 : 0;
	}

	/**
	 * The machine type that the feature of the session licenses.
	 */
	@Override
	public synchronized String getFeatureString() {
		if (session == null) {
			return null;
		}
		return sessionFeature == rtFeatureId ? MachineType.EXECUTION_MACHINE.name() : MachineType.DEVELOPER_MACHINE.name();
	}

	/**
	 * A Sentinel licence has no end date that this program reads.
	 */
	@Override
	public long getTimeToGo() {
		return -1;
	}

	@Override
	public String getLicenseInfo() {
		Properties properties = getProperties();
		if (properties == null) {
			return "Sentinel license: " + errorMessage;
		}
		return "Sentinel license: " + properties.getProperty("License Type") + ", feature " + properties.getProperty("Sentinel Feature");
	}

	/**
	 * Cloud licence updates are not for a Sentinel licence.
	 */
	@Override
	public void updateCloudLicense(CloudServerLicenseInfo info) {
	}
}

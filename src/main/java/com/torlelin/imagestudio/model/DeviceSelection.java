package com.torlelin.imagestudio.model;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.config.AgentFlags;
import com.torlelin.image.ImageDomain;

import imagestudio.model.AppSettings;
import imagestudio.model.DomainRepository;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * The studio's model as the device and agent code reads it: the program's settings
 * ({@link ImageStudioConfiguration}), the open project and the help pages. The settings and the
 * open project are the ones {@link AppSettings} keeps, so both names read the same state.
 */
public class DeviceSelection {

	private static final Logger log = Logger.getLogger(DeviceSelection.class);

	private static final DeviceSelection instance = new DeviceSelection();

	protected DeviceSelection() {
	}

	public static DeviceSelection getInstance() {
		return instance;
	}

	/** Sets up the program's configuration when nothing did so yet and, when none is open, opens the project in its data folder. */
	public static void init() {
		AppSettings.init();
		if (AppSettings.getInstance().getProject() == null) {
			AppSettings.getInstance().setProject(Project.openProject(new File(AppSettings.getDataDirectory(), "project")));
		}
	}

	public static String getSupportContact() {
		return AppSettings.getSupportContact();
	}

	public String getProductName() {
		return AppConfiguration.getProductName();
	}

	/** The program's settings (app.properties with the overrides given at start). */
	public ImageStudioConfiguration getSettings() {
		init();
		return ImageStudioConfiguration.getInstance2();
	}

	public ImageStudioConfiguration getProperties() {
		return getSettings();
	}

	public ImageStudioConfiguration getProjectSettings() {
		return getSettings();
	}

	public ImageStudioConfiguration getProjectProperties() {
		return getSettings();
	}

	/** Extended mode (AgentFlags.extendedMode): the fuller dumps and step images. */
	public boolean isExtendedMode() {
		return AgentFlags.extendedMode;
	}

	/** The id of the device this agent serves: the -deviceId given at start, else null. */
	public String getSelectedDevice() {
		return getSettings().getProperty3("headless.device");
	}

	/** The open project, or null when none is open. */
	public Project getProject() {
		return AppSettings.getInstance().getProject();
	}

	/** The zone of the open project that was used last, or null when no project is open. */
	public ImageDomain getCurrentZone() {
		DomainRepository repository = DomainRepository.getInstance();
		return repository == null ? null : repository.getCurrentZone();
	}

	/** The help page of the topic; the product names the help set the topic belongs to. */
	public String getHelpUrl(String topic, String product) {
		return getSettings().getDocUrl(topic);
	}

	/** Opens the help page of the topic in the browser; a failure is only logged. */
	public void openHelp(String topic) {
		String url = getHelpUrl(topic, null);
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			log.warn("Could not open help page " + url, e);
		}
	}
}

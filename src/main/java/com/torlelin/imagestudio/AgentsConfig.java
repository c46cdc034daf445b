package com.torlelin.imagestudio;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The agents that one start launches (load mode, or -agents-properties-file), and the settings that
 * the command line gives to the agent.
 * <p>
 * An agents properties file names its agents by index, from 0 up to the first missing one:
 * {@code agent.0.platform=ANDROID}, {@code agent.0.port=8890} (no port: any free port).
 * Each agent runs as a headless agent process of its own on its port.
 */
public class AgentsConfig {
	private static final Logger log = Logger.getLogger(AgentsConfig.class);

	/** Values set before the configuration exists; they are applied once it does. */
	private static final Properties pendingValues = new Properties();

	public final List<AgentEntry> entries = new ArrayList<AgentEntry>();

	private final List<Process> processes = new ArrayList<Process>();

	/**
	 * @throws IOException when the file cannot be read
	 * @throws NumberFormatException when a port is not a number
	 */
	public static AgentsConfig load(String path) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(new File(path))) {
			properties.load(reader);
		}
		AgentsConfig config = new AgentsConfig();
		for (int index = 0; properties.getProperty("agent." + index + ".platform") != null; index++) {
			AgentEntry entry = new AgentEntry();
			entry.index = index;
			entry.platform = properties.getProperty("agent." + index + ".platform").trim();
			String port = properties.getProperty("agent." + index + ".port");
			entry.port = port == null || port.trim().isEmpty() ? -1 : Integer.parseInt(port.trim());
			config.entries.add(entry);
		}
		return config;
	}

	/**
	 * Sets a setting of the agent for this run (as "-app key=value" does). Until the configuration
	 * of the product is set up, the value waits and is applied with the next one set after that.
	 */
	public static synchronized void setConfigValue(String key, String value) {
		pendingValues.setProperty(key, value);
		if (AppConfiguration.getInstance() instanceof ImageStudioConfiguration) {
			ImageStudioConfiguration configuration = ImageStudioConfiguration.getInstance2();
			for (Map.Entry<Object, Object> pending : pendingValues.entrySet()) {
				configuration.overrideProperty((String) pending.getKey(), (String) pending.getValue());
			}
			pendingValues.clear();
		}
	}

	/**
	 * Starts one headless agent process for each entry, with the class path of this one. An agent
	 * checks the licence itself when it starts.
	 */
	public synchronized void launchAgents() {
		String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getAbsolutePath();
		for (AgentEntry entry : entries) {
			try {
				int port = entry.port > 0 ? entry.port : freePort();
				ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.torlelin.Headless",
						"-port=" + port);
				builder.inheritIO();
				processes.add(builder.start());
				log.info("Launched " + entry.platform + " agent " + entry.index + " on port " + port);
			} catch (IOException e) {
				log.error("Failed to launch " + entry, e);
			}
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}

/*
 * Keeps the configured cloud agent entries as a lowercased set and persists it as the comma-joined
 * setting "cloudagent.list". The setting is loaded once at construction, and each add or remove
 * writes it back. The concurrent sorted set keeps the entries in order and lets several threads
 * use the store.
 */
package com.torlelin.image.agent.cloudagent;

import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CloudAgentConfigStore {
	Logger _log = Logger.getLogger(CloudAgentConfigStore.class);
	private Set<String> configurations = new ConcurrentSkipListSet<String>();
	
	public CloudAgentConfigStore() {
		init();
	}
	
	private void init() {
		String cloudagentlist = ImageStudioConfiguration.getInstance().getSetting("cloudagent.list");
		if (cloudagentlist != null) {
			String[] cloudagents = cloudagentlist.split(",");
			for (String cloudagent : cloudagents) {
				// An entry needs a ':' after its first character, such as "Host:8080", which is
				// stored as "host:8080". Trimming is used only for the emptiness check, so
				// surrounding spaces stay in the entry.
				if (cloudagent != null && !cloudagent.trim().isEmpty() && cloudagent.indexOf(':') > 0) {
					configurations.add(cloudagent.toLowerCase());
					_log.info("Loaded cloudagent configuration: " + cloudagent);
				}
			}
		}
	}
	
	private void store() {
		String cloudagentlist = StringUtils.join(configurations.toArray(), ',');
		ImageStudioConfiguration.getInstance().setProperty("cloudagent.list", cloudagentlist);
	}
	
	public void addConfiguration(String config) {
		// Entries are compared in lowercase, so one differing only in case is ignored.
		if (config != null && !configurations.contains(config.toLowerCase())) {
			configurations.add(config.toLowerCase());
			_log.info("Added cloudagent configuration: " + config);
			store();
		}
	}
	
	public void removeConfiguration(String config) {
		if (config != null && configurations.contains(config.toLowerCase())) {
			configurations.remove(config.toLowerCase());
			_log.info("Remove cloudagent configuration: " + config);
		}
		// store runs even when nothing was removed, rewriting the setting from the current set.
		store();
	}
	
	public Collection<String> getConfigurations() {
		// Returns a read-only view of the live set, so later adds and removes show through.
		return Collections.unmodifiableSet(configurations);
	}
}

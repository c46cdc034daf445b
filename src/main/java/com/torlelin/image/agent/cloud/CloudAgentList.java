/*
 * Loads the comma-separated cloudagent.list setting into a sorted concurrent set at construction.
 * It keeps untrimmed entries with a colon after the first character, so "host:8080" is kept but
 * ":8080" and "host" are not; duplicates collapse.
 */
package com.torlelin.image.agent.cloud;

import com.torlelin.appconfig.AppConfiguration;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.log4j.Logger;

public class CloudAgentList {
	public Logger _log = Logger.getLogger(CloudAgentList.class);
	public Set<String> cloudAgents = new ConcurrentSkipListSet<String>();
	
	public CloudAgentList() {
		init();
	}
	
	private void init(){
		String agentList = null;
		if((agentList = AppConfiguration.getInstance().getProperty("cloudagent.list")) != null){
			String[] agents = agentList.split(",");
			for(String agent:agents){
				if(agent != null && !agent.trim().isEmpty()){
					if(agent.indexOf(":") > 0){
						this.cloudAgents.add(agent);
						this._log.info("Loaded cloudagent configuration: " + agent);
					}
				}
			}
		}
	}
}

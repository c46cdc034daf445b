package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The automation agent application that is installed on iOS devices, as shipped in
 * ./bin/native/Paltiel.ipa (relative to the working directory).
 */
public final class AgentPackager {

	private static final String AGENT_IPA = "./bin/native/Paltiel.ipa";

	private AgentPackager() {
	}

	/**
	 * The shipped agent package itself.
	 */
	public static File getAgentIpa() {
		File ipa = new File(AGENT_IPA);
		if (!ipa.isFile()) {
			throw new InternalException(null, "The agent application is missing: " + ipa.getAbsolutePath(), InternalException.INTERNAL_ERROR);
		}
		return ipa;
	}

	/**
	 * A fresh copy of the agent package in a temporary file, so that binding a profile to it or
	 * signing it leaves the shipped package as it is.
	 */
	public static File createAgentApp() {
		File ipa = getAgentIpa();
		try {
			File copy = File.createTempFile("Paltiel", ".ipa");
			copy.deleteOnExit();
			FileUtils.copyFile(ipa, copy);
			return copy;
		} catch (IOException e) {
			throw new InternalException(e, "Unable to create the agent application: " + e.getMessage(), InternalException.INTERNAL_ERROR);
		}
	}
}

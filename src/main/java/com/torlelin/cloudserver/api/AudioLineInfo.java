package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * The audio lines of a device: the line that records it (in) and the line that plays to it
 * (out), each on an agent host and port or, through the server's single port, under a path.
 * The full paths are filled by the client from whichever applies.
 */
public class AudioLineInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String inLineName;
	private String inLineAudioHost;
	private String inLineAudioPort;
	private String inLineAudioPath;
	private String inLineFullPath;
	private String outLineName;
	private String outLineAudioHost;
	private String outLineAudioPort;
	private String outLineAudioPath;
	private String outLineFullPath;

	public String getInLineName() {
		return inLineName;
	}

	public String getInLineAudioHost() {
		return inLineAudioHost;
	}

	public String getInLineAudioPort() {
		return inLineAudioPort;
	}

	public String getInLineAudioPath() {
		return inLineAudioPath;
	}

	public String getInLineFullPath() {
		return inLineFullPath;
	}

	public void setInLineFullPath(String inLineFullPath) {
		this.inLineFullPath = inLineFullPath;
	}

	public String getOutLineName() {
		return outLineName;
	}

	public String getOutLineAudioHost() {
		return outLineAudioHost;
	}

	public String getOutLineAudioPort() {
		return outLineAudioPort;
	}

	public String getOutLineAudioPath() {
		return outLineAudioPath;
	}

	public String getOutLineFullPath() {
		return outLineFullPath;
	}

	public void setOutLineFullPath(String outLineFullPath) {
		this.outLineFullPath = outLineFullPath;
	}
}

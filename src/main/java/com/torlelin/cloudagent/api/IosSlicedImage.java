package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * One screen update of an iOS device: the JSON draw instructions and the image bytes that their
 * offsets point into.
 */
public class IosSlicedImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String jsonMetadata;
	private byte[] slicesData;

	public IosSlicedImage(String jsonMetadata, byte[] slicesData) {
		this.jsonMetadata = jsonMetadata;
		this.slicesData = slicesData;
	}

	public String getJsonMetadata() {
		return jsonMetadata;
	}

	public byte[] getSlicesData() {
		return slicesData;
	}
}

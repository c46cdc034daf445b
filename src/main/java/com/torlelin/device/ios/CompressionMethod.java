package com.torlelin.device.ios;

/**
 * Supported frame encodings; toString gives the lowercase name that Decompressor.fromName matches.
 */
public enum CompressionMethod {
	NO_COMPRESSION("flat"),
	ZIP("zip"),
	JPEG("jpeg"),
	JPEG_DONT_CACHE("jpeg_dont_cache");

	private String name;

	CompressionMethod(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}

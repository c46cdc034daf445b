/*
 * Lists the supported compression formats; toString returns each format's short lowercase label,
 * not the constant name.
 */
package com.torlelin.device.ios;

public enum CompressionFormat {
	NO_COMPRESSION("flat"), ZIP("zip"), JPEG("jpeg"), JPEG_DONT_CACHE("jpeg_dont_cache");
	
	private String name;
	
	private CompressionFormat(String _name) {
		name = _name;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
}

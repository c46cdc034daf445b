package com.torlelin.device.wp;

/**
 * What an application package's manifest tells about the application: product id, title and
 * version.
 */
public class AppPackageInfo {
	public String productId;
	public String title;
	public String version;

	public AppPackageInfo() {
	}

	public AppPackageInfo(String productId, String title, String version) {
		this.productId = productId;
		this.title = title;
		this.version = version;
	}

	public String getProductId() {
		return productId;
	}

	public String getTitle() {
		return title;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return title + " (" + productId + ") " + version;
	}
}

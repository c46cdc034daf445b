/*
 * Application-info queries, each holding its request parameter: either the plain appinfo request
 * or a request that names a single bundle key to read.
 */
package com.torlelin.device;

public enum AppInfoKey {

	APP_INFO("appinfo"),

	BUNDLE_IDENTIFIER("appinfo?key=CFBundleIdentifier"), BUNDLE_DYSPLAY_NAME("appinfo?key=CFBundleDisplayName"),

	BUNDLE_VERSION("appinfo?key=CFBundleVersion"),
	
	BUNDLE_VERSION_STR("appinfo?key=CFBundleShortVersionString"),
	
	BUNDLE_NAME("appinfo?key=CFBundleName"),
	
	BUNDLE_SIGNATURE("appinfo?key=CFBundleSignature"),
	
	BUNDLE_LOCALS("appinfo?key=CFBundleLocalizations"),
	
	URL_SCHEMES("appinfo?key=CFBundleURLTypes");
	
	private String param;

	AppInfoKey(String param) {
		this.param = param;
	}

	/**
	 * This is the text sent for the query, e.g. BUNDLE_NAME gives 'appinfo?key=CFBundleName'.
	 */
	public String getParam() {
		return this.param;
	}
}

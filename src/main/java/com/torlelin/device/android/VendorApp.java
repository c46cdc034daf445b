/*
 * Lists vendor sync tools, each with a folder path relative to Program Files, which InstalledApps
 * checks, and a display name.
 */
package com.torlelin.device.android;

public enum VendorApp {
	HTC("HTC\\HTC Sync Manager", "HTC Sync"),
	SAMSUNG3("Samsung\\Kies3", "Samsung Kies3"),
	SAMSUNG("Samsung\\kies", "Samsung Kies");

	 private String path;
	 private String appName;

	 VendorApp(String path,String appName){
	  this.path=path;
	  this.appName = appName;
	 }
	 public String getPath() {
	  return path;
	 }
	 
	 public String getAppName() {
		  return appName;
	}
}

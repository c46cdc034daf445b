/*
 * Lists the license kinds setLicenseType accepts, each with a display label.
 */
package com.torlelin.licenseutil;

public enum LicenseType {
	FLOATING("Floating Server"), SEAT("Seat License"), TRIAL("Evaluation License"), CLOUD("Cloud License Server"), NO_LICENSE("");

	public String licenseString;

	private LicenseType(String licenseString) {
		this.licenseString = licenseString;
	}
}

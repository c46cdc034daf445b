// Stand-in for net.padlocksoftware.license.LicenseStatus (Padlock licence library, not served by
// Maven Central): the outcome of checking a licence.
package net.padlocksoftware.license;

public enum LicenseStatus {
	Valid, Invalid, Expired
}

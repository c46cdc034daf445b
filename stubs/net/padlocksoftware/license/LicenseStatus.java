// Stand-in for the Padlock licence library (net.padlocksoftware.license), which Maven Central does
// not serve: only the members this program calls. It holds no licence logic of its own.
package net.padlocksoftware.license;

/**
 * The outcome of checking a licence.
 */
public enum LicenseStatus {
	Valid,
	Invalid,
	Expired
}

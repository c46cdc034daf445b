// Stand-in for net.padlocksoftware.license.Validator (Padlock licence library, not served by Maven
// Central): checks a licence's signature. The library's signature check is not available, so this
// stand-in accepts no licence: every licence is reported Invalid and has no time remaining.
package net.padlocksoftware.license;

import java.util.Date;

public class Validator {
	/**
	 * The licence whose signature would be checked.
	 */
	public Validator(License license) {
	}

	/**
	 * Always refuses.
	 */
	public LicenseStatus validate() {
		return LicenseStatus.Invalid;
	}

	/**
	 * No licence is accepted, so no time remains on one.
	 */
	public long getTimeRemaining(Date now) {
		return 0;
	}
}

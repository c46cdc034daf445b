// Stand-in for Aladdin.Hasp (Sentinel HASP licence dongle runtime, not served by Maven Central).
// No dongle is attached and no dongle runtime is present: every login is refused with "key not
// found", every query finds no key, and nothing is logged in.
package Aladdin;

public class Hasp {

	/** The feature that a login would ask the key for. */
	private final long feature;
	private int lastError = HaspStatus.STATUS_OK;

	public Hasp(long feature) {
		this.feature = feature;
	}

	/**
	 * Always refused: no key holds the feature.
	 */
	public boolean login(String vendorCode) {
		lastError = HaspStatus.KEY_NOT_FOUND;
		return false;
	}

	/**
	 * Always refused: no key matches the scope.
	 */
	public boolean loginScope(String scope, String vendorCode) {
		lastError = HaspStatus.KEY_NOT_FOUND;
		return false;
	}

	/**
	 * Nothing is logged in, so there is no session to end.
	 */
	public boolean logout() {
		lastError = HaspStatus.INVALID_HANDLE;
		return false;
	}

	/**
	 * An update needs a key to apply to; there is none.
	 */
	public String update(String updateData) {
		lastError = HaspStatus.KEY_NOT_FOUND;
		return null;
	}

	/**
	 * Nothing is logged in, so there is no session to describe.
	 */
	public String getSessionInfo(String format) {
		lastError = HaspStatus.INVALID_HANDLE;
		return null;
	}

	/**
	 * No key is found in any scope.
	 */
	public String getInfo(String scope, String format, String vendorCode) {
		lastError = HaspStatus.NO_KEY_IN_SCOPE;
		return null;
	}

	public int getLastError() {
		return lastError;
	}
}

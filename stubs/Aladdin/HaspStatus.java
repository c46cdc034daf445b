// Stand-in for Aladdin.HaspStatus (Sentinel HASP dongle runtime, not served by Maven Central): the
// status codes that the Hasp stand-in reports.
package Aladdin;

public final class HaspStatus {

	public static final int STATUS_OK = 0;
	public static final int INVALID_HANDLE = 9;
	public static final int KEY_NOT_FOUND = 18;
	public static final int NO_KEY_IN_SCOPE = 50;

	private HaspStatus() {
	}
}

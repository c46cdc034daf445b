// Stand-in for xign.client (the Apple developer portal client library, not served by Maven Central).
package xign.client.entity.device;

public class ADPDevice {
	public String deviceNumber;
	public String name;

	public ADPDevice(String deviceNumber, String name) {
		this.deviceNumber = deviceNumber;
		this.name = name;
	}
}

// Stand-in for xign.client (the Apple developer portal client library, not served by Maven Central).
package xign.client.entity.device;

import java.util.List;

import xign.client.execption.AppleDeveloperPortalClientException;

public interface DeviceProvider {
	List<ADPDevice> listDevices() throws AppleDeveloperPortalClientException;

	ADPDevice addDevice(String deviceNumber, String name) throws AppleDeveloperPortalClientException;
}

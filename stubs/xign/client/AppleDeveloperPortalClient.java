// Stand-in for xign.client.AppleDeveloperPortalClient (the Apple developer portal client library,
// not served by Maven Central). Apple's developer portal is an outside sign-in service: this plain
// stand-in logs in nowhere. A session lives in memory only; it lists no teams, keeps the devices and
// app IDs added to it, and cannot download a signed provisioning profile.
package xign.client;

import java.util.ArrayList;
import java.util.List;

import xign.client.entity.device.ADPDevice;
import xign.client.entity.device.DeviceProvider;
import xign.client.entity.identifiers.ADPAppId;
import xign.client.entity.identifiers.AppIdProvider;
import xign.client.entity.profile.ProfileProvider;
import xign.client.entity.team.ADPTeam;
import xign.client.entity.team.TeamProvider;
import xign.client.execption.AppleDeveloperPortalClientException;

public class AppleDeveloperPortalClient {

	private final String appleId;
	private ADPTeam selectedTeam;
	private final List<ADPDevice> devices = new ArrayList<>();
	private final List<ADPAppId> appIds = new ArrayList<>();

	private AppleDeveloperPortalClient(String appleId) {
		this.appleId = appleId;
	}

	public static AppleDeveloperPortalClient create(String appleId, String password) throws AppleDeveloperPortalClientException {
		if (appleId == null || appleId.isEmpty() || password == null || password.isEmpty()) {
			throw new AppleDeveloperPortalClientException("Apple ID and password are required");
		}
		return new AppleDeveloperPortalClient(appleId);
	}

	public String getAppleId() {
		return appleId;
	}

	public ADPTeam getSelectedTeam() {
		return selectedTeam;
	}

	public void selectTeam(ADPTeam team) {
		selectedTeam = team;
	}

	@SuppressWarnings("unchecked")
	public <T> T getProvider(Class<T> type) throws AppleDeveloperPortalClientException {
		if (type == TeamProvider.class) {
			TeamProvider p = () -> new ArrayList<>();
			return (T) p;
		}
		if (type == DeviceProvider.class) {
			return (T) new DeviceProvider() {
				public List<ADPDevice> listDevices() {
					return new ArrayList<>(devices);
				}

				public ADPDevice addDevice(String deviceNumber, String name) {
					ADPDevice device = new ADPDevice(deviceNumber, name);
					devices.add(device);
					return device;
				}
			};
		}
		if (type == AppIdProvider.class) {
			return (T) new AppIdProvider() {
				public List<ADPAppId> listAppIds() {
					return new ArrayList<>(appIds);
				}

				public ADPAppId addAppId(boolean wildcard, String identifier, String name) {
					ADPAppId appId = new ADPAppId(wildcard, identifier, name);
					appIds.add(appId);
					return appId;
				}
			};
		}
		if (type == ProfileProvider.class) {
			ProfileProvider p = appId -> {
				throw new AppleDeveloperPortalClientException("No provisioning profile: the developer portal is not reachable");
			};
			return (T) p;
		}
		throw new AppleDeveloperPortalClientException("Unknown provider " + type.getName());
	}
}

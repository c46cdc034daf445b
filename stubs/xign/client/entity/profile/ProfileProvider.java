// Stand-in for xign.client (the Apple developer portal client library, not served by Maven Central).
package xign.client.entity.profile;

import xign.client.entity.identifiers.ADPAppId;
import xign.client.execption.AppleDeveloperPortalClientException;

public interface ProfileProvider {
	ADPProfile downloadTeamProvisioningProfile(ADPAppId appId) throws AppleDeveloperPortalClientException;
}

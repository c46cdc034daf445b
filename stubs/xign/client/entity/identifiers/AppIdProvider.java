// Stand-in for xign.client (the Apple developer portal client library, not served by Maven Central).
package xign.client.entity.identifiers;

import java.util.List;

import xign.client.execption.AppleDeveloperPortalClientException;

public interface AppIdProvider {
	List<ADPAppId> listAppIds() throws AppleDeveloperPortalClientException;

	ADPAppId addAppId(boolean wildcard, String identifier, String name) throws AppleDeveloperPortalClientException;
}

// Stand-in for xign.client (the Apple developer portal client library, not served by Maven Central).
package xign.client.entity.team;

import java.util.List;

import xign.client.execption.AppleDeveloperPortalClientException;

public interface TeamProvider {
	List<ADPTeam> listTeams() throws AppleDeveloperPortalClientException;
}

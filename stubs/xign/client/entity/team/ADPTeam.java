// Stand-in for xign.client (the Apple developer portal client library, not served by Maven Central).
package xign.client.entity.team;

import java.util.ArrayList;
import java.util.List;

public class ADPTeam {

	public static final String FREE_PROGRAM = "Free Provisioning Program";

	public String name;
	public String teamId;
	public List<Membership> memberships = new ArrayList<>();

	public static class Membership {
		public String name;

		public Membership(String name) {
			this.name = name;
		}
	}

	public ADPTeam(String name, String teamId, String programName) {
		this.name = name;
		this.teamId = teamId;
		memberships.add(new Membership(programName));
	}

	/** The first membership that is not the free program, else the first one. */
	public Membership bestMembership() {
		for (Membership m : memberships) {
			if (!FREE_PROGRAM.equals(m.name)) {
				return m;
			}
		}
		return memberships.get(0);
	}

	public boolean isFreeProvisioningProgram() {
		return FREE_PROGRAM.equals(bestMembership().name);
	}

	@Override
	public String toString() {
		return "{\"name\":\"" + name + "\",\"teamId\":\"" + teamId + "\",\"program\":\"" + bestMembership().name + "\"}";
	}
}

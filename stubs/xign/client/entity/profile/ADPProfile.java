// Stand-in for xign.client (the Apple developer portal client library, not served by Maven Central).
package xign.client.entity.profile;

public class ADPProfile {
	public String UUID;
	public byte[] encodedProfile;

	public ADPProfile(String uuid, byte[] encodedProfile) {
		this.UUID = uuid;
		this.encodedProfile = encodedProfile;
	}
}

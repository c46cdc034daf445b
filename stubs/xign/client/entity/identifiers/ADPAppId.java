// Stand-in for xign.client (the Apple developer portal client library, not served by Maven Central).
package xign.client.entity.identifiers;

public class ADPAppId {
	public String identifier;
	public String name;
	public String appIdPlatform = "ios";
	public boolean wildcard;

	public ADPAppId(boolean wildcard, String identifier, String name) {
		this.wildcard = wildcard;
		this.identifier = identifier;
		this.name = name;
	}
}

// Stand-in for xign.client.execption.AppleDeveloperPortalClientException (developer portal client,
// not served by Maven Central): a failed call to the developer portal.
package xign.client.execption;

public class AppleDeveloperPortalClientException extends RuntimeException {

	public AppleDeveloperPortalClientException(String message) {
		super(message);
	}

	public AppleDeveloperPortalClientException(String message, Throwable cause) {
		super(message, cause);
	}
}

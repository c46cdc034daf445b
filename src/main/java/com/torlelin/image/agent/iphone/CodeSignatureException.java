/*
 * An exception for an app that cannot be launched because of code signing or trust. Its message
 * comes from a template whose single %s is filled with the caller's value.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.image.agent.InternalException;

public class CodeSignatureException extends InternalException {

	public static final String ERROR_MESSAGE =
			"\n" +
					"Unable to launch %s because it has an invalid code signature, inadequate entitlements or its profile has not been explicitly trusted by the user.\n" +
					"To trust a profile on the device go to Settings->General->Device Management"
			;

	public CodeSignatureException(String bundleId) {
		// The bundle id fills the template, and the category is fixed as an operation failure with
		// no cause.
		super(null, String.format(ERROR_MESSAGE, bundleId), "OPERATION_FAILURE");
	}

	/**
	 * Here details fills the template's placeholder rather than being appended, so it appears
	 * where the app name goes.
	 */
	public CodeSignatureException(Throwable e, String details, String category) {
		super(e, String.format(ERROR_MESSAGE, details), category);
	}

}

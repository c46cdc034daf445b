/*
 * Carries the three login reply values; any field is null when its element was absent.
 */
package com.torlelin.licenseutil;

class LoginResult
{
	String sessionId;
	String regRequired; 
	String redirectToUserReg;

	LoginResult(String sessionId, String regRequired, String redirectToUserReg)
	{
		this.sessionId = sessionId;
		this.regRequired = regRequired;
		this.redirectToUserReg = redirectToUserReg;
	}
}

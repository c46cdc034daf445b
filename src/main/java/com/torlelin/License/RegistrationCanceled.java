/*
 * Unchecked exception carrying a message, optionally wrapping a causing exception.
 */
package com.torlelin.License;

public class RegistrationCanceled extends RuntimeException
{
	public RegistrationCanceled( String s, Exception e )
	{
		super( s, e );
	}

	public RegistrationCanceled( String s )
	{
		super(s);
	}
}

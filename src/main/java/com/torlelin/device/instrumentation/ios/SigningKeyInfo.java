/*
 * Holds one signing key's key text, common name, alias, file name and expiry date. The first
 * constructor gets the expiry by wrapping the key text in PEM certificate markers and parsing it
 * with BouncyCastle. The second takes a known expiry date directly.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.io.StringReader;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.openssl.PEMReader;

public class SigningKeyInfo
{
	public final String key;
	public final String commonName;
	public final String alias;
	public final String filename;
	public final Date expirationDate;

	static
	{
		// Registers the BouncyCastle provider once, when the class loads, before any certificate
		// is parsed.
		Security.addProvider(new BouncyCastleProvider());
	}

	public SigningKeyInfo(String key, String commonName, String alias, String filename)
	{
		this.key = key;
		this.commonName = commonName;
		this.alias = alias;
		this.filename = filename;

		// key is the certificate body only, without the BEGIN and END lines, which are added here.
		final PEMReader reader = new PEMReader(new StringReader("-----BEGIN CERTIFICATE-----\n" + key + "\n-----END CERTIFICATE-----\n"));

		try
		{
			// getNotAfter is the last instant at which the certificate is valid.
			expirationDate = ((X509CertificateObject) reader.readObject()).getNotAfter();
		}
		catch (IOException e)
		{
			throw new RuntimeException("Could not read public key", e);
		}
	}

	public SigningKeyInfo(String key, String commonName, String alias, String filename, Date expirationDate)
	{
		this.key = key;
		this.commonName = commonName;
		this.alias = alias;
		this.filename = filename;
		this.expirationDate = expirationDate;
	}


	@Override
	public String toString()
	{
		// Only the first 25 characters of key are shown; a key shorter than that makes substring
		// throw StringIndexOutOfBoundsException.
		return "SigningKeyInfo{" +
				"key='" + key.substring(0, 25) + "...\", " +
				"cn='" + commonName + '\'' +
				", alias='" + alias + '\'' +
				", filename='" + filename + '\'' +
				", expiration='" + expirationDate + '\'' +
				'}';
	}
}

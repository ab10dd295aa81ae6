package com.zallador.client.kerberos;

/**
 * Thrown when Kerberos settings needed for a token are missing.
 */
public class KerberosException extends Exception
{
	public KerberosException(String message)
	{
		super(message);
	}
}

/*
 * Maps the keys 101 to 108 to the messages for listener and secure socket failures.
 * ListResourceBundle reads the table through getContents. When arguments are passed, as
 * LocalizedExceptionInfo does, MessageFormat fills the {0} and {1} placeholders. The English
 * subclass inherits this table unchanged.
 */
package com.wm.net.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages for listener and secure socket failures.
 */
public class ServerListenerExceptionBundle extends B2BListResourceBundle
{
	/**
	 * Keys are the decimal text of the number, for example "101", because a bundle looks messages
	 * up by String.
	 */
	public static final String CIHPERS_FILE_NOTFOUND = String.valueOf(101);
	public static final String KEY_STORE_EMPTY = String.valueOf(102);
	public static final String KEY_ALIAS_EMPTY = String.valueOf(103);
	public static final String TRUST_STORE_EMPTY = String.valueOf(104);
	public static final String NO_PEER_CERT_CHAIN = String.valueOf(105);
	public static final String PEER_CERT_CHAIN_NOT_TRUSTED = String.valueOf(106);
	public static final String INVALID_KEYPAIR = String.valueOf(107);
	public static final String INVALID_KEY_TYPE = String.valueOf(108);

	/**
	 * The cipher suite file message expects two arguments, the file and the setting that named it;
	 * the key type message expects one.
	 */
	static final Object[][] contents = {
		{ CIHPERS_FILE_NOTFOUND, "Cipher suite file {0} named by {1} not found" },
		{ KEY_STORE_EMPTY, "No keystore alias is set for the listener" },
		{ KEY_ALIAS_EMPTY, "No key alias is set for the listener" },
		{ TRUST_STORE_EMPTY, "No truststore alias is set for the listener" },
		{ NO_PEER_CERT_CHAIN, "The peer sent no certificate chain" },
		{ PEER_CERT_CHAIN_NOT_TRUSTED, "The peer's certificate chain is not trusted" },
		{ INVALID_KEYPAIR, "The private key does not match the certificate's public key" },
		{ INVALID_KEY_TYPE, "The listener needs an RSA key, not {0}" },
	};

	protected Object[][] getContents()
	{
		return contents;
	}
}

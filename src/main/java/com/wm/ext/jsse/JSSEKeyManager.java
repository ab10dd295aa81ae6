/*
 * Serves the key of a single keystore alias to JSSE: the server alias on a server handshake, the
 * client alias on a client one. Each alias is offered only when its certificate's public key
 * algorithm is among the key types asked for. Every choose and get*Aliases call goes through
 * choose, so both sides apply the same check. The chain and the key are then read straight from
 * the keystore under whatever alias JSSE passes back.
 */
package com.wm.ext.jsse;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager that offers one key of a keystore: the server alias on a listener, the
 * client alias on a client socket (the other is null), when its key is of a type asked for.
 */
public class JSSEKeyManager implements X509KeyManager
{
	private final KeyStore ks;
	private final char[] password;
	/**
	 * Either alias may be null, and that side then offers no key.
	 */
	private final String serverAlias, clientAlias;

	public JSSEKeyManager(KeyStore ks, char[] password, String serverAlias, String clientAlias)
	{
		this.ks = ks;
		this.password = password;
		this.serverAlias = serverAlias;
		this.clientAlias = clientAlias;
	}

	private String choose(String alias, String... keyTypes)
	{
		try {
			// A null alias, or an alias with no certificate, gives null. An EC certificate asked
			// for only as RSA fails the contains check and also gives null.
			Certificate cert = alias == null ? null : ks.getCertificate(alias);
			if (cert != null && Arrays.asList(keyTypes).contains(cert.getPublicKey().getAlgorithm()))
				return alias;
		} catch (KeyStoreException e) {
			// not a usable alias
		}
		return null;
	}

	private static String[] asArray(String alias)
	{
		// Null rather than an empty array when nothing matched.
		return alias == null ? null : new String[] { alias };
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
	{
		return choose(clientAlias, keyTypes);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
	{
		return choose(serverAlias, keyType);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers)
	{
		return asArray(choose(clientAlias, keyType));
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers)
	{
		return asArray(choose(serverAlias, keyType));
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias)
	{
		try {
			Certificate[] chain = ks.getCertificateChain(alias);
			// Copies the chain into the X509Certificate[] type the interface returns; an alias
			// with no chain gives null.
			return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public PrivateKey getPrivateKey(String alias)
	{
		try {
			// Any failure, such as a wrong password or an entry that is not a private key, comes
			// back as null instead of an exception.
			return (PrivateKey)ks.getKey(alias, password);
		} catch (Exception e) {
			return null;
		}
	}
}

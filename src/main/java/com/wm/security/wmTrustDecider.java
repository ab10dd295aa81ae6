package com.wm.security;

import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.ssl.wmChainVerifier;
import com.wm.util.ServerException;
import com.wm.util.Strings;

import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.TrustDecider;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Decides, for the client side of an SSL connection, whether to trust the server and which
 * credentials to show. A server chain is trusted when it verifies (links, signatures, dates)
 * and its chain verifier trusts it: the default one (the outbound truststore) after init(),
 * one holding a truststore's certificates after init(trustStore, ...).
 */
public class wmTrustDecider implements TrustDecider
{
    protected wmChainVerifier _verifier;
    protected KeyAndCert _keyAndCert;

    public void init()
    {
        _verifier = wmChainVerifier.getDefault();
    }

    /**
     * Trusts the certificates of the truststore; shows the key under alias in keyStore when
     * both are given.
     */
    public void init(String trustStore, String keyStore, String alias) throws IOException
    {
        try {
            _verifier = new wmChainVerifier();
            X509Certificate[] authorities = ISKeyStoreAccessorUtil.getTrustedCertifcates(trustStore);
            for (int i = 0; i < authorities.length; i++)
                _verifier.addTrustedCertificate(authorities[i]);
            if (!Strings.isEmpty(keyStore) && !Strings.isEmpty(alias)) {
                KeyStore.PrivateKeyEntry entry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStore, alias);
                _keyAndCert = new KeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates((X509Certificate[])entry.getCertificateChain()), entry.getPrivateKey());
            }
        } catch (ServerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void setKeyAndCert(KeyAndCert keyAndCert)
    {
        _keyAndCert = keyAndCert;
    }

    public boolean isTrustedPeer(X509Certificate[] chain) throws CertificateException
    {
        return _verifier.verifyChain(chain, false) && _verifier.isTrustedChain(chain);
    }

    public KeyAndCert getKeyAndCertificate()
    {
        return _keyAndCert;
    }
}

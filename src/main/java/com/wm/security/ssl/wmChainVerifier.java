package com.wm.security.ssl;

import iaik.security.ssl.ChainVerifier;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * The chain verifier of SSL listeners and trust deciders: the certificate chain verifier of
 * com.wm.security.cert, handed to the SSL context to check client chains in the handshake. It
 * takes a null certificate (a peer without a chain goes through the handshake; the listener
 * decides about it) and answers isTrustedChain without throwing.
 */
public class wmChainVerifier extends com.wm.security.cert.wmChainVerifier implements ChainVerifier
{
    /** The default verifier of com.wm.security.cert (the outbound truststore) as this type. */
    static final wmChainVerifier Default = new wmChainVerifier()
    {
        public boolean isTrustedChain(X509Certificate[] chain)
        {
            try {
                return com.wm.security.cert.wmChainVerifier.getDefault().isTrustedChain(chain);
            } catch (CertificateException e) {
                return false;
            }
        }

        public boolean verifyChain(X509Certificate[] chain, boolean reversed) throws CertificateException
        {
            return com.wm.security.cert.wmChainVerifier.getDefault().verifyChain(chain, reversed);
        }
    };

    public static wmChainVerifier getDefault()
    {
        return Default;
    }

    /** Adds the certificate to the trusted ones; null adds nothing. */
    public void addTrustedCertificate(X509Certificate certificate)
    {
        if (certificate != null)
            super.addTrustedCertificate(certificate);
    }

    public void clearTrustedCertificates()
    {
        signers.clear();
        _trustedDNs.clear();
    }

    /** Whether the chain is trusted; false when it cannot be told. */
    public boolean isTrustedChain(X509Certificate[] chain)
    {
        try {
            return super.isTrustedChain(chain);
        } catch (CertificateException e) {
            return false;
        }
    }
}

// Stand-in for IAIK iSaSiLk's trust decider (not on any public registry): what a context asks,
// on the client side of a handshake, whether to trust the server and which credentials to show.
package iaik.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface TrustDecider
{
    /** Whether the peer's chain (leaf first) is trusted; a CertificateException tells why not. */
    public boolean isTrustedPeer(X509Certificate[] chain) throws CertificateException;

    /** The credentials to show when the server asks for a certificate, or null. */
    public KeyAndCert getKeyAndCertificate();
}

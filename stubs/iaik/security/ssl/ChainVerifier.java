// Stand-in for IAIK iSaSiLk's chain verifier (not on any public registry): what a server
// context checks a client's certificate chain with during the handshake.
package iaik.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface ChainVerifier
{
    /** Checks the chain's links, signatures and dates; false or a CertificateException refuse it. */
    public boolean verifyChain(X509Certificate[] chain, boolean reversed) throws CertificateException;
}

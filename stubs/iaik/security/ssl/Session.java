// Stand-in for IAIK iSaSiLk's iaik.security.ssl.Session (not on any public registry): what a
// handshake settled with the peer, here its certificate chain.
package iaik.security.ssl;

import java.security.cert.X509Certificate;

public class Session
{
    private final X509Certificate[] chain;

    Session(X509Certificate[] chain)
    {
        this.chain = chain;
    }

    /** The peer's certificate chain, leaf first; null when it showed none. */
    public X509Certificate[] getPeerCertificateChain()
    {
        return chain;
    }
}

// Stand-in for IAIK-JCE's iaik.x509.SimpleChainVerifier (not on any public registry): keeps the
// trusted certificates and checks the extensions of a certificate in a chain.
package iaik.x509;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

public class SimpleChainVerifier
{
    /** The trusted certificates, each kept under itself. */
    protected Hashtable signers = new Hashtable();

    public void addTrustedCertificate(X509Certificate certificate)
    {
        signers.put(certificate, certificate);
    }

    public void setTrustedCertificates(X509Certificate[] certificates)
    {
        signers.clear();
        for (int i = 0; i < certificates.length; i++)
            addTrustedCertificate(certificates[i]);
    }

    public boolean isTrustedCertificate(X509Certificate certificate)
    {
        return signers.containsKey(certificate);
    }

    /**
     * Refuses a certificate with a critical extension it does not know, and an issuer
     * (n > 0) that is not a CA.
     */
    protected void checkExtensions(X509Certificate[] chain, int n) throws CertificateException
    {
        if (chain[n].hasUnsupportedCriticalExtension())
            throw new CertificateException("Unsupported critical extension in " + chain[n].getSubjectDN());
        if (n > 0 && chain[n].getBasicConstraints() < 0)
            throw new CertificateException("Issuer is not a CA: " + chain[n].getSubjectDN());
    }
}

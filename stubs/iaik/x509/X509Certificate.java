// Stand-in for IAIK-JCE's iaik.x509.X509Certificate (not on any public registry): an X.509
// certificate parsed from its encoding by the JDK's certificate factory, which does all the work;
// getExtension reads its extensions as IAIK extension objects.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.util.Date;
import java.util.Set;

/**
 * Wraps a certificate the JDK's X.509 factory parses from the given bytes, so bad bytes throw from
 * the constructor, and forwards each accessor to it; getExtension works only from the wrapped
 * certificate's encoded extension value and its set of critical identifiers.
 */
public class X509Certificate extends java.security.cert.X509Certificate
{
    private final java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] encoded) throws CertificateException
    {
        cert = (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoded));
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(); }
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(date); }
    public int getVersion() { return cert.getVersion(); }
    public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
    public Principal getIssuerDN() { return cert.getIssuerDN(); }
    public Principal getSubjectDN() { return cert.getSubjectDN(); }
    public Date getNotBefore() { return cert.getNotBefore(); }
    public Date getNotAfter() { return cert.getNotAfter(); }
    public byte[] getTBSCertificate() throws CertificateEncodingException { return cert.getTBSCertificate(); }
    public byte[] getSignature() { return cert.getSignature(); }
    public String getSigAlgName() { return cert.getSigAlgName(); }
    public String getSigAlgOID() { return cert.getSigAlgOID(); }
    public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
    public boolean[] getIssuerUniqueID() { return cert.getIssuerUniqueID(); }
    public boolean[] getSubjectUniqueID() { return cert.getSubjectUniqueID(); }
    public boolean[] getKeyUsage() { return cert.getKeyUsage(); }
    public int getBasicConstraints() { return cert.getBasicConstraints(); }
    public byte[] getEncoded() throws CertificateEncodingException { return cert.getEncoded(); }
    public PublicKey getPublicKey() { return cert.getPublicKey(); }
    public String toString() { return cert.toString(); }
    public boolean hasUnsupportedCriticalExtension() { return cert.hasUnsupportedCriticalExtension(); }
    public Set<String> getCriticalExtensionOIDs() { return cert.getCriticalExtensionOIDs(); }
    public Set<String> getNonCriticalExtensionOIDs() { return cert.getNonCriticalExtensionOIDs(); }
    public byte[] getExtensionValue(String oid) { return cert.getExtensionValue(oid); }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException
    {
        cert.verify(key);
    }

    public void verify(PublicKey key, String provider) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException
    {
        cert.verify(key, provider);
    }

    /**
     * The extension with the object identifier, or null when the certificate has none; the
     * extended key usage comes as an ExtendedKeyUsage.
     */
    public V3Extension getExtension(ObjectID oid) throws CertificateParsingException
    {
        if (getExtensionValue(oid.toString()) == null)
            return null;
        boolean critical = getCriticalExtensionOIDs().contains(oid.toString());
        // Any extension besides extended key usage comes back as a bare V3Extension holding only
        // its criticality, unlike IAIK-JCE, which gives its own classes for standard extensions it
        // implements, such as BasicConstraints or KeyUsage.
        return ExtendedKeyUsage.oid.equals(oid) ? new ExtendedKeyUsage(critical, getExtendedKeyUsage()) : new V3Extension(critical);
    }
}

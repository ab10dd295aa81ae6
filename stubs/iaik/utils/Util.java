// Stand-in for IAIK-JCE's iaik.utils.Util (not on any public registry): the library-wide
// string encoding, and certificate chains turned into iaik.x509.X509Certificate chains.
package iaik.utils;

import iaik.x509.X509Certificate;

import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class Util
{
    static Charset encoding = Charset.defaultCharset();

    /** Sets the charset the library turns strings into bytes with; an unknown name throws. */
    public static void setEncoding(String name)
    {
        encoding = Charset.forName(name);
    }

    /** The chain as IAIK certificates (those that are one already are kept); null stays null. */
    public static X509Certificate[] convertCertificateChain(Certificate[] chain) throws CertificateException
    {
        if (chain == null)
            return null;
        X509Certificate[] certs = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++)
            certs[i] = chain[i] instanceof X509Certificate ? (X509Certificate)chain[i] : new X509Certificate(chain[i].getEncoded());
        return certs;
    }
}

// Stand-in for IAIK-JCE's iaik.x509.V3Extension (not on any public registry): an X.509 v3
// extension of a certificate, as iaik.x509.X509Certificate.getExtension gives it.
package iaik.x509;

public class V3Extension
{
    private final boolean critical;

    protected V3Extension(boolean critical)
    {
        this.critical = critical;
    }

    public boolean isCritical()
    {
        return critical;
    }
}

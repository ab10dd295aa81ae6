// Stand-in for IAIK-JCE's iaik.x509.extensions.ExtendedKeyUsage (not on any public registry):
// the extended key usage extension (2.5.29.37) with its key purpose identifiers.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.util.List;

public class ExtendedKeyUsage extends V3Extension
{
    public static final ObjectID oid = new ObjectID("2.5.29.37");
    public static final ObjectID serverAuth = new ObjectID("1.3.6.1.5.5.7.3.1");

    private final ObjectID[] purposes;

    /** The extension with the key purposes, dotted, as java.security.cert gives them. */
    public ExtendedKeyUsage(boolean critical, List<String> purposes)
    {
        super(critical);
        this.purposes = new ObjectID[purposes.size()];
        for (int i = 0; i < this.purposes.length; i++)
            this.purposes[i] = new ObjectID(purposes.get(i));
    }

    public ObjectID[] getKeyPurposeIDs()
    {
        return purposes;
    }
}

// Stand-in for IAIK-JCE's iaik.asn1.ObjectID (not on any public registry): an ASN.1 object
// identifier, kept in its dotted form; two are equal when their dotted forms are.
package iaik.asn1;

public class ObjectID
{
    private final String id;

    public ObjectID(String id)
    {
        this.id = id;
    }

    public boolean equals(Object o)
    {
        return o instanceof ObjectID && ((ObjectID)o).id.equals(id);
    }

    public int hashCode()
    {
        return id.hashCode();
    }

    /** The dotted form, e.g. 2.5.29.37. */
    public String toString()
    {
        return id;
    }
}

// Stand-in for IAIK-JCE's iaik.asn1.structures.AlgorithmID (not on any public registry): an
// algorithm identifier; making one registers it, by object identifier, with its name and the
// name of the JCA algorithm that implements it.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.util.Hashtable;

public class AlgorithmID
{
    static final Hashtable<ObjectID, AlgorithmID> registered = new Hashtable<ObjectID, AlgorithmID>();

    final ObjectID algorithm;
    final String name;
    final String implementationName;

    public AlgorithmID(String objectID, String name, String implementationName)
    {
        this.algorithm = new ObjectID(objectID);
        this.name = name;
        this.implementationName = implementationName;
        registered.put(algorithm, this);
    }
}

// Stand-in for IAIK-JCE's iaik.asn1.structures.AlgorithmID (not on any public registry): an
// algorithm identifier, by object identifier, with its name and the name of the JCA algorithm
// that implements it.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class AlgorithmID
{
    final ObjectID algorithm;
    final String name;
    final String implementationName;

    public AlgorithmID(String objectID, String name, String implementationName)
    {
        this.algorithm = new ObjectID(objectID);
        this.name = name;
        this.implementationName = implementationName;
    }
}

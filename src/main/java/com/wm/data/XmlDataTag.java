/*
 * Represents an XML tag as a local name, an optional namespace and a particle number, convertible
 * to and from a full name of the form {particle}name#namespace. Tags built from parts compose the
 * full name lazily in getFullName. Tags built from a full name parse the parts lazily in
 * getNcName, which getXmlNs and getParticleId call first. Equality and hashing use the full name,
 * while nameEquals compares only name and namespace.
 */
package com.wm.data;

public class XmlDataTag {
    String fullName;
    String ncName;
    String xmlNamespace;
    int particleId;

    /**
     * Particle stays 0, so the full name carries no brace prefix.
     */
    public XmlDataTag(String name) {
        ncName = name;
    }

    protected XmlDataTag(String name, int particle) {
        ncName = name;
        particleId = particle;
        // Negative particles become 1.
        if (particleId < 0) particleId = 1;
    }

    protected XmlDataTag(String name, String namespace) {
        ncName = name;
        xmlNamespace = namespace;
        // An empty namespace is stored as null, so it adds no # part.
        if (xmlNamespace != null && xmlNamespace.isEmpty()) xmlNamespace = null;
    }

    protected XmlDataTag(String name, String namespace, int particle) {
        ncName = name;
        xmlNamespace = namespace;
        if (xmlNamespace != null && xmlNamespace.isEmpty()) xmlNamespace = null;
        particleId = particle;
        if (particleId < 0) particleId = 1;
    }

    // fullName constructor
    protected XmlDataTag(boolean internal, String name) {
        fullName = name;
    }

    // creates tag from fullName
    public static XmlDataTag createFromFullName(String name) {
        //{particle} [name][#namespace]
        if (name == null) return null;
        return new XmlDataTag(true, name);
    }

    public static XmlDataTag createInstanceFromFullName(String name, boolean elementDefault) {
        //{particle} [name][#namespace]
        if (name == null) return null;
        XmlDataTag m;
        // Markers are checked in this order against the whole name, so the first one contained
        // wins; plain names without a brace prefix become elements or attributes according to
        // elementDefault.
        if (name.contains("*group")) return XmlDataGroupTag.createFromFullName(name);
        else if (name.contains("*any")) return XmlDataAnyTag.createFromFullName(name);
        else if (name.contains("*substitution")) return XmlDataSubstitutionTag.createFromFullName(name);
        else if(name.equals("*simple") || name.equals("*instance")|| name.equals("*namespace")) return createFromFullName(name);
        else {
            // regular tag
            if(name.startsWith("{")) m = XmlDataElementTag.createFromFullName(name);
            else{
                if(elementDefault) m = XmlDataElementTag.createFromFullName(name);
                else m = XmlDataAttributeTag.createFromFullName(name);
            }
        }
        return m;
    }

    public String getNcName() {
        // A null ncName means the tag came from a full name; e.g. "{3}item#ns" gives particle 3,
        // ncName item and namespace ns, and a non-numeric particle makes Integer.valueOf throw.
        if (ncName == null) {
            String qname = null;
            int i = fullName.indexOf("}");
            if (i > 0) {
                qname = fullName.substring(i + 1);
                particleId = Integer.valueOf(fullName.substring(1, i));
            } else qname = fullName;
            i = qname.indexOf("#");
            if (i < 0) ncName = qname;
            else {
                ncName = qname.substring(0, i);
                xmlNamespace = qname.substring(i + 1);
            }
        }
        return ncName;
    }

    public String getXmlNs() {
        if (this.ncName == null) getNcName();
        return xmlNamespace;
    }

    protected int getParticleId() {
        if (this.ncName == null) getNcName();
        return particleId;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        // Tags differing only in particle are unequal, e.g. {1}a and {2}a.
        return this.getFullName().equals(((XmlDataTag) other).getFullName());
    }

    @Override
    public int hashCode() {
        return getFullName().hashCode();
    }

    /*
    - looks only on the ncName and xmlNs
* */
    public boolean nameEquals(XmlDataTag other) {
        if (other == null) return false;
        return this.getPartialName().equals(other.getPartialName());
    }

    public String getFullName() {
        if (fullName == null) {
            // E.g. particle 2, name a and namespace urn give {2}a#urn; particle 0 gives a#urn.
            if (particleId > 0) fullName = "{" + String.valueOf(particleId) + "}" + ncName
                    + (xmlNamespace != null ? ("#" + xmlNamespace) : "");
            else fullName = ncName + (xmlNamespace != null ? ("#" + xmlNamespace) : "");
        }
        return fullName;
    }

    /*
    - ignores particle
* */
    public String getPartialName() {
        String nc = getNcName();
        String ns = getXmlNs();
        // A null or empty namespace gives the bare name.
        if (ns == null || ns.isEmpty()) return nc;
        return nc + "#" + ns;
    }

    @Override
    public String toString() {
        return getFullName();
    }
}

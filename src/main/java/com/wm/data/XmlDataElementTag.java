package com.wm.data;

/**
 * Non mutating key to a content item. This key maps to an element in an xml document. It is namespace dependend
 *
 */
public class XmlDataElementTag extends XmlDataContentTag {

	/**
	 * Namespace is null and particle is 1.
	 */
	public XmlDataElementTag(String name) {
		super(name, null, 1);
	}

    /**
     * Here no namespace is passed; the name and particle go to XmlDataTag as given.
     */
    public XmlDataElementTag(String name, int particleId) {
        super(name, particleId);
    }

    public XmlDataElementTag(String name, String namespace) {
		super(name,namespace, 1);
	}
	
	public XmlDataElementTag(String name, String namespace, int particleId) {
		super(name,namespace, particleId);
	}
	
	private XmlDataElementTag(boolean internal, String name) {
		super(internal, name);
	}	

	
	/**
	 * A name without a leading "{" gets "{1}" prepended, so "a" becomes "{1}a", while "{1}a" stays
	 * unchanged. A null name returns null. createSubstitution relies on this for its keys.
	 */
	public static XmlDataElementTag createFromFullName(String name) {
		if (name == null) return null;
		if (!name.startsWith("{"))
			name = "{1}" + name;
		return new XmlDataElementTag(true, name);
	}	

	public String getFullName() {
		return super.getFullName();
	}
}

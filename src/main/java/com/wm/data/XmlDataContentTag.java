/*
 * Base tag for content keys, classed by name. "*group" and "*any" must match exactly, while any
 * name starting with "*substitution" counts as a substitution.
 */
package com.wm.data;

public class XmlDataContentTag extends XmlDataTag {

	protected XmlDataContentTag(boolean internal, String name) {
		super(internal, name);
	}
	
	protected XmlDataContentTag(String name, String namespace, int particleId) {
		super(name, namespace, particleId);
	}


	public XmlDataContentTag(String name) {
		super(name);
	}
	

	protected XmlDataContentTag(String name, int particle) {
		super(name, particle);
	}
	
	protected XmlDataContentTag(String name, String namespace) {
		// A namespace-only construction always gets particle id 1.
		super(name, namespace, 1);
	}
	
	public boolean isGroup() {
		return getNcName().equals("*group");
	}
	
	public boolean isAny() {
		return getNcName().equals("*any");
	}
	
	public boolean isSubstitution() {
		return getNcName().startsWith("*substitution");
	}
}

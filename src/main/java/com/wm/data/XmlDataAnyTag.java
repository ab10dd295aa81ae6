/*
 * Content tag for the reserved "*any" name. createFromFullName prefixes "{1}" unless the name
 * already begins with "{", and returns null for null.
 */
package com.wm.data;

public class XmlDataAnyTag extends XmlDataContentTag {

	public XmlDataAnyTag() {
		this(1);
	}

	
	public XmlDataAnyTag(int particle) {
		super("*any", particle);
	}
	
	private XmlDataAnyTag(boolean internal, String name) {
		super(internal, name);
	}
	
	public static XmlDataAnyTag createFromFullName(String name) {
		if (name == null) return null;
		if (!name.startsWith("{"))
			name = "{1}" + name;
		return new XmlDataAnyTag(true, name);
	}	

}

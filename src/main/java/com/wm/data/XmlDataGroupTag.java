/*
 * Content tag for the reserved "*group" name, which getContentKey searches for. createFromFullName
 * prefixes "{1}" unless the name already begins with "{".
 */
package com.wm.data;

public class XmlDataGroupTag extends XmlDataContentTag {

	public XmlDataGroupTag() {
		this(1);
	}

	
	public XmlDataGroupTag(int particle) {
		super("*group", particle);
	}
	
	private XmlDataGroupTag(boolean internal, String name) {
		super(internal, name);
	}
	
	public static XmlDataGroupTag createFromFullName(String name) {
		if (name == null) return null;
		if (!name.startsWith("{"))
			name = "{1}" + name;
		return new XmlDataGroupTag(true, name);
	}	

}

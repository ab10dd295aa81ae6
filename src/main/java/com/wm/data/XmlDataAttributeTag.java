/*
 * Tag for attribute keys. It does not extend XmlDataContentTag, so createGroupValue rejects it
 * while createAttributes requires it. Its createFromFullName passes the name through without
 * adding any prefix.
 */
package com.wm.data;

public class XmlDataAttributeTag extends XmlDataTag {

	public XmlDataAttributeTag(String name) {
		super(name);
	}
	
	public XmlDataAttributeTag(String name, String namespace) {
		super(name,namespace);
	}
	
	private XmlDataAttributeTag(boolean internal, String name) {
		super(internal, name);
	}	

	public static XmlDataAttributeTag createFromFullName(String name) {
		return new XmlDataAttributeTag(true, name);
	}	
 
 	public String getNcName() {
 		return super.getNcName();
 	}
	
 	public String getXmlNs() {
 		return super.getXmlNs();
 	}

 	public String getFullName() {
 		return super.getFullName();
 	}

}

package com.wm.lang.xml;

import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.stream.XMLStreamReader;

/**
 * An element node, with its attributes and the namespaces it declares.
 */
public class ElementNodeBase extends Node
{
	/** Attribute values by name; a name in a namespace is written {namespace}local. */
	LinkedHashMap<String,String> attributes = new LinkedHashMap<String,String>();

	/** Namespaces declared on this element, by prefix ("" for the default namespace). */
	HashMap<String,String> namespaces = new HashMap<String,String>();

	ElementNodeBase(Document owner, XMLStreamReader reader)
	{
		super(owner, 1, uri(reader.getNamespaceURI()), reader.getLocalName(), null);
		for (int i=0;i<reader.getAttributeCount();i++)
			attributes.put(key(uri(reader.getAttributeNamespace(i)), reader.getAttributeLocalName(i)), reader.getAttributeValue(i));
		for (int i=0;i<reader.getNamespaceCount();i++)
			namespaces.put(reader.getNamespacePrefix(i)==null ? "" : reader.getNamespacePrefix(i), reader.getNamespaceURI(i));
	}

	/**
	 * Adds a text node after the element's last child.
	 */
	public void appendText(String text)
	{
		append(new Node(owner, 3, null, null, text));
	}

	/** The attribute's value, null when the element has no such attribute. */
	public String getAttribute(String namespaceURI, String localName)
	{
		return attributes.get(key(namespaceURI, localName));
	}

	/**
	 * The namespace bound to the prefix ("" for the default namespace) here or on an enclosing
	 * element; null when none is.
	 */
	public String lookupNamespaceURI(String prefix)
	{
		for (Node n=this;n instanceof ElementNodeBase;n=n.parent)
		{
			String uri = ((ElementNodeBase)n).namespaces.get(prefix);
			if (uri!=null) return uri(uri);
		}
		return null;
	}

	static String uri(String uri)
	{
		return uri==null || uri.isEmpty() ? null : uri;
	}

	static String key(String namespaceURI, String localName)
	{
		return namespaceURI==null ? localName : "{"+namespaceURI+"}"+localName;
	}
}

package com.wm.lang.xml;

/**
 * A node of a parsed document: the document itself, an element, text, a comment or a processing
 * instruction. Node types are numbered as in org.w3c.dom.Node (1 element, 3 text, 7 processing
 * instruction, 8 comment, 9 document). Each node is one object, so nodes compare with ==. In a
 * document built on demand the children and siblings are read when they are first asked for.
 */
public class Node
{
	Document owner;
	int type;
	String namespaceURI;
	String localName;
	String value;

	Node parent;
	Node firstChild;
	Node lastChild;
	Node nextSibling;

	/** True once every child has been read; nodes that take no children start so. */
	boolean complete;

	Node(Document owner, int type, String namespaceURI, String localName, String value)
	{
		this.owner = owner;
		this.type = type;
		this.namespaceURI = namespaceURI;
		this.localName = localName;
		this.value = value;
		complete = type!=1 && type!=9;
	}

	/**
	 * Nodes here come from an XML parse; a node of other markup would answer false.
	 */
	public boolean isXML()
	{
		return true;
	}

	public int getNodeType()
	{
		return type;
	}

	/** The element's local name, or the target of a processing instruction; null otherwise. */
	public String getLocalName()
	{
		return localName;
	}

	/** The element's namespace, null when it has none. */
	public String getNamespaceURI()
	{
		return namespaceURI;
	}

	/** The text of a text or comment node, or the data of a processing instruction. */
	public String getNodeValue()
	{
		return value;
	}

	public Node getParent()
	{
		return parent;
	}

	public Node getFirstChildWm() throws WMDocumentException
	{
		while (firstChild==null && !complete)
			owner.read();
		return firstChild;
	}

	public Node getNextSiblingWm() throws WMDocumentException
	{
		while (nextSibling==null && parent!=null && !parent.complete)
			owner.read();
		return nextSibling;
	}

	void append(Node child)
	{
		child.parent = this;
		if (lastChild==null)
			firstChild = child;
		else
			lastChild.nextSibling = child;
		lastChild = child;
	}
}

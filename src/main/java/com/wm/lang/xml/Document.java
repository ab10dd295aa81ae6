package com.wm.lang.xml;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.wm.lang.xml.resources.WMDocumentExceptionBundle;

/**
 * The document node of a parsed XML document, read with the JDK's namespace-aware stream
 * parser. Built on demand, it reads its nodes only as they are asked for, so a walk with a
 * moving window (purgeUpTo) holds only part of the document; otherwise it reads the whole
 * document at once.
 */
public class Document extends Node
{
	XMLStreamReader reader;
	boolean onDemand;

	/** The element whose children are being read. */
	Node open;

	public Document(InputStream in, boolean onDemand) throws WMDocumentException
	{
		super(null, 9, null, null, null);
		owner = this;
		open = this;
		this.onDemand = onDemand;
		try
		{
			XMLInputFactory factory = XMLInputFactory.newFactory();
			factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
			reader = factory.createXMLStreamReader(in);
		}
		catch (XMLStreamException e)
		{
			throw new WMDocumentException(WMDocumentExceptionBundle.class,WMDocumentExceptionBundle.PARSE_ERROR,e.getMessage());
		}
		if (!onDemand)
			while (!complete) read();
	}

	/**
	 * True when the document is built on demand, as the moving window needs.
	 */
	public boolean usesWMParser()
	{
		return onDemand;
	}

	/**
	 * Drops the nodes before node in document order: only node, its ancestors and what follows
	 * them stay reachable.
	 */
	public void purgeUpTo(Node node)
	{
		for (;node.parent!=null;node=node.parent)
			node.parent.firstChild = node;
	}

	/**
	 * Reads the next parse event into the tree.
	 */
	void read() throws WMDocumentException
	{
		try
		{
			switch (reader.next())
			{
			case XMLStreamConstants.START_ELEMENT:
				Node element = new ElementNodeBase(this, reader);
				open.append(element);
				open = element;
				break;
			case XMLStreamConstants.END_ELEMENT:
				open.complete = true;
				open = open.parent;
				break;
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.CDATA:
			case XMLStreamConstants.SPACE:
				// The document node takes no text (whitespace around the root element).
				if (open!=this) open.append(new Node(this, 3, null, null, reader.getText()));
				break;
			case XMLStreamConstants.COMMENT:
				open.append(new Node(this, 8, null, null, reader.getText()));
				break;
			case XMLStreamConstants.PROCESSING_INSTRUCTION:
				open.append(new Node(this, 7, null, reader.getPITarget(), reader.getPIData()));
				break;
			case XMLStreamConstants.END_DOCUMENT:
				complete = true;
				reader.close();
				break;
			}
		}
		catch (XMLStreamException e)
		{
			throw new WMDocumentException(WMDocumentExceptionBundle.class,WMDocumentExceptionBundle.PARSE_ERROR,e.getMessage());
		}
	}
}

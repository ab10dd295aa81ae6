/*
 * Walks the subtree under top in document order and, on each getNextNode call, returns the next
 * node that satisfies any criterion; a null criteria array accepts the first node reached. Nodes
 * that are rejected are searched into, but the subtree of a node already returned is not, and top
 * itself is never returned. The result field keeps the position between calls, and null means the
 * walk is over. In moving-window mode, the document purges its content up to each node that is
 * returned.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.resources.WMDocumentExceptionBundle;

public class NodeIterator
{
	Document doc;

	Node top;
	NodeCriterion[] criteria;
	boolean movingWindow;
	Node result;

	@SuppressWarnings("unused")
	int lastPurgePosition;

	public NodeIterator(Node top, NodeCriterion[] criteria, boolean movingWindow) throws WMDocumentException
	{
		if (top==null) throw new WMDocumentException(WMDocumentExceptionBundle.class,WMDocumentExceptionBundle.NODE_REFERENCE_NULL,"");
		if (!top.isXML()) throw new WMDocumentException(WMDocumentExceptionBundle.class,WMDocumentExceptionBundle.NODE_IS_NOT_XML,"");

		if (movingWindow)
		{
			// 9 is the document node type
			if (top.getNodeType()!=9)
				throw new WMDocumentException(WMDocumentExceptionBundle.class,WMDocumentExceptionBundle.MOVING_WINDOW_NOT_AVAILABLE,"");
			doc = (Document)top;
			if (!doc.usesWMParser())
				throw new WMDocumentException(WMDocumentExceptionBundle.class,WMDocumentExceptionBundle.MOVING_WINDOW_NOT_FOR_SAX,"");
		}
		this.top = top;
		this.criteria = criteria;
		this.movingWindow = movingWindow;
		result = top;
	}

	public Node getNextNode() throws WMDocumentException
	{
		if (result==null) return null;

		Node lastNode,testNode;
		lastNode = result;
		do
		{
			// Children are skipped only for the node returned by the previous call. Top and nodes
			// rejected inside this loop are searched into.
			testNode = (lastNode!=result || lastNode==top) ? lastNode.getFirstChildWm() : null;
			if (testNode==null)
			{
				// A top without children ends the walk: its siblings lie outside its subtree.
				if (lastNode==top) return result = null;
				if ((testNode=lastNode.getNextSiblingWm())==null)
				{
					testNode = lastNode;
					do
					{
						if ((testNode=testNode.getParent())==null || testNode==top)
						{
							result = null;
							return result;
						}
					}
					while (testNode.getNextSiblingWm()==null);
					testNode = testNode.getNextSiblingWm();
				}
			}
			lastNode = testNode;
			if (criteria!=null)
			{
				int i;
				// Criteria are OR-ed: a break leaves i at or above 0, and i is -1 only when every
				// criterion rejected the node.
				for (i=criteria.length;--i>=0;)
				{
					if (criteria[i].isSatisfiedBy(testNode))
					{
						break;
					}
				}
				if (i>=0) break;
			}
			else
			{
				break;
			}
		}
		while (true);
		if (movingWindow)
		{
			doc.purgeUpTo(testNode);
		}
		result = testNode;
		return result;
	}
}

/*
 * Tests NodeIterator, which walks the nodes under a top node and returns those that match a set of
 * criteria, in document order. The helpers parse an in-memory string either fully or on demand,
 * build a criterion that matches by local name, and pull the bundle key out of an expected
 * WMDocumentException. The tests cover a plain walk, a moving-window walk that reads only as far
 * as needed and drops nodes it has passed, the error cases, and how criteria and the top node
 * limit the walk.
 */
package com.wm.lang.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.wm.lang.xml.resources.WMDocumentExceptionBundle;

class NodeIteratorTest {

	/**
	 * One b sits directly under a and another under c, so a match on b has to be found at two
	 * depths.
	 */
	static final String XML = "<a><b/><c><b/></c></a>";

	static Document parse(String xml, boolean onDemand) throws WMDocumentException {
		return new Document(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), onDemand);
	}

	/**
	 * The whole array is one criterion; a node without a local name, such as text, fails
	 * name.equals and is skipped.
	 */
	static NodeCriterion[] named(String name) {
		return new NodeCriterion[] { n -> name.equals(n.getLocalName()) };
	}

	/**
	 * Fails the test unless a WMDocumentException is thrown, then gives that exception's bundle
	 * key for comparison.
	 */
	static String key(Executable e) {
		return assertThrows(WMDocumentException.class, e).getExceptionInfo().getKey();
	}

	@Test
	void walksMatchesInDocumentOrder() throws Exception {
		Document doc = parse(XML, false);
		Node a = doc.getFirstChildWm(), c = a.getFirstChildWm().getNextSiblingWm();
		NodeIterator it = new NodeIterator(doc, named("b"), false);
		assertSame(a.getFirstChildWm(), it.getNextNode());
		assertSame(c.getFirstChildWm(), it.getNextNode());
		assertNull(it.getNextNode());
		// Once the walk is exhausted, further calls keep returning null.
		assertNull(it.getNextNode());
	}

	@Test
	void movingWindowReadsOnDemandAndDropsPassedNodes() throws Exception {
		// The trailing comment after the root lets the test see whether the parser read past the
		// last match.
		Document doc = parse(XML + "<!-- end -->", true);
		assertTrue(doc.usesWMParser());
		NodeIterator it = new NodeIterator(doc, named("b"), true);
		Node first = it.getNextNode();
		assertEquals("b", first.getLocalName());
		// The walk has parsed only up to the first b, so the document is still incomplete.
		assertFalse(doc.complete, "read no further than the match");
		Node second = it.getNextNode();
		Node a = doc.getFirstChildWm();
		assertSame(second, a.getFirstChildWm().getFirstChildWm());
		// After the second match the first b is gone from the tree, so c has become a's first
		// child.
		assertEquals("c", a.getFirstChildWm().getLocalName(), "the first b is dropped");
		assertNull(it.getNextNode());
		// Node type 8 is a DOM comment: once the walk ends, the trailing comment has been read in
		// as a's sibling.
		assertEquals(8, a.getNextSiblingWm().getNodeType());
	}

	@Test
	void documentedErrors() throws Exception {
		assertEquals(WMDocumentExceptionBundle.NODE_REFERENCE_NULL, key(() -> new NodeIterator(null, null, false)));
		// An anonymous Node whose isXML returns false stands in for a non-XML node.
		Node html = new Node(null, 1, null, "p", null) {
			public boolean isXML() { return false; }
		};
		assertEquals(WMDocumentExceptionBundle.NODE_IS_NOT_XML, key(() -> new NodeIterator(html, null, false)));
		Document doc = parse(XML, false);
		assertEquals(WMDocumentExceptionBundle.MOVING_WINDOW_NOT_AVAILABLE,
				key(() -> new NodeIterator(doc.getFirstChildWm(), null, true)));
		// A moving window needs both a document as top and on-demand building; a fully built
		// document fails here with that message.
		WMDocumentException e = assertThrows(WMDocumentException.class, () -> new NodeIterator(doc, null, true));
		assertEquals("Moving window is available only on a document built on demand", e.getMessage());
		// A fault in the part not yet read surfaces during the walk.
		NodeIterator it = new NodeIterator(parse("<a><b/><c></a>", true), named("b"), true);
		// The first b parses fine; the mismatched end tag is reached only on the next call, which
		// then raises the parse error.
		assertNotNull(it.getNextNode());
		assertEquals(WMDocumentExceptionBundle.PARSE_ERROR, key(it::getNextNode));
		// When not on demand, the same kind of fault fails in the constructor instead.
		assertEquals(WMDocumentExceptionBundle.PARSE_ERROR, key(() -> parse("<a>", false)));
	}

	@Test
	void criteriaAndTopBoundTheWalk() throws Exception {
		Document doc = parse("<a xmlns='urn:a' xmlns:p='urn:p' p:k='v'><b>x<!--y--></b><c/><d><e/></d></a>", false);
		ElementNodeBase a = (ElementNodeBase) doc.getFirstChildWm();
		assertEquals("urn:a", a.getNamespaceURI());
		assertEquals("v", a.getAttribute("urn:p", "k"));
		// Without criteria only top's children come back, not their subtrees.
		NodeIterator it = new NodeIterator(a, null, false);
		assertEquals("b", it.getNextNode().getLocalName());
		assertEquals("c", it.getNextNode().getLocalName());
		Node d = it.getNextNode();
		assertNull(it.getNextNode());
		// The p prefix is declared on a, so e finds it through its ancestor; the undeclared q
		// gives null.
		ElementNodeBase e = (ElementNodeBase) d.getFirstChildWm();
		assertEquals("urn:p", e.lookupNamespaceURI("p"));
		assertNull(e.lookupNamespaceURI("q"));
		// The walk stays inside top: an empty top gives nothing, not its siblings.
		Node c = d.getParent().getFirstChildWm().getNextSiblingWm();
		assertNull(new NodeIterator(c, null, false).getNextNode());
		// Top d holds no c, and the walk does not reach d's sibling c.
		assertNull(new NodeIterator(d, named("c"), false).getNextNode());
		// An empty criteria array matches nothing; text and comment keep their own types.
		assertNull(new NodeIterator(doc, new NodeCriterion[0], false).getNextNode());
		// The text x matches only the first criterion and the comment y only the second, yet both
		// come back, so a node is returned when any criterion accepts it.
		NodeIterator texts = new NodeIterator(doc, new NodeCriterion[] { n -> n.getNodeType() == 3, n -> n.getNodeType() == 8 }, false);
		assertEquals("x", texts.getNextNode().getNodeValue());
		assertEquals("y", texts.getNextNode().getNodeValue());
	}
}

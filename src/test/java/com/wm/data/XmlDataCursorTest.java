/*
 * Tests for XmlDataCursor and XmlDataTreeCursor over documents built with XmlData. An element key
 * carries a {n} particle prefix and an optional #namespace. A repeated element holds an array
 * addressed by index, where -1 means the last item. Per-element metadata is kept in separate
 * *instance and *namespace entries, which the cursor passes over. The tree cursor walks
 * depth-first in document order and reports depth and repetition index.
 */
package com.wm.data;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XmlDataCursorTest {
    /**
     * Shares the tags of XmlDataTest. B has namespace urn:x, so its key reads {1}b#urn:x.
     */
    static final XmlDataElementTag A = XmlDataTest.A, B = XmlDataTest.B;

    @Test
    void flatCursorWalksAndEdits() {
        IData doc = XmlData.createGroupValue(A, "1", B, new String[] {"x", "y"});
        XmlDataCursor c = XmlData.getXmlDataCursor(doc);
        assertTrue(c.first(B));
        assertEquals("y", c.get(-1));
        // The edits trace [x, y] to [x, y, z], then [y, z] after delete(0), then [Y, z] after set
        // at 0.
        c.insertAfter("z", -1);
        c.delete(0);
        c.set("Y", 0);
        assertArrayEquals(new String[] {"Y", "z"}, (Object[]) c.getObject());
        assertTrue(c.previous());
        assertFalse(c.previous());
        // Setting an attribute on the simple value "1" wraps it as a complex value: the attributes
        // go under *attributes and the text under *simple, which getContent still returns.
        c.setAttributeValue(new XmlDataAttributeTag("id"), "9");
        assertEquals("{*attributes={id=9}, *simple=1}", c.getObject().toString());
        assertEquals("9", c.getAttributeValue(new XmlDataAttributeTag("id")));
        assertEquals("1", c.getContent());
        // These go into the *instance and *namespace entries of the document rather than into the
        // element's value.
        c.setInstanceProp("nil", "false");
        c.setNamespaceDecl("p", "urn:p");
        assertEquals("false", c.getInstanceProp("nil"));
        assertEquals("urn:p", c.getNamespaceDecl("p"));
        // metadata entries are skipped
        assertTrue(c.last());
        assertEquals(B, c.getKey());
        assertFalse(c.next());
        // With an index, the property is stored per item. The *instance entry for b becomes an
        // array with null at index 0, so reading index 0 gives null.
        c.setInstanceProp("type", "T", 1);
        assertEquals("T", c.getInstanceProp("type", 1));
        assertNull(c.getInstanceProp("type", 0));
        assertEquals("{{1}a={nil=false}, {1}b#urn:x=[null, {type=T}]}", IDataUtil.getIData(doc.getCursor(), "*instance").toString());
    }

    @Test
    void oneItemArrayMetadataSitsAtIndexZero() {
        XmlDataElementTag t = new XmlDataElementTag("c");
        IData doc = XmlData.createGroupValue(t, new String[] {"only"});
        XmlData.setInstanceProp(doc, t, 0, "nil", "true"); // as XmlInfoSetToXmlData2 stores it
        XmlDataCursor c = XmlData.getXmlDataCursor(doc);
        // For a one-item array, metadata stored at index 0 is what the index-less getter reads.
        // The index-less setter writes at index 0, as the namespace lookup with 0 shows.
        c.first(t);
        assertEquals("true", c.getInstanceProp("nil"));
        c.setNamespaceDecl("", "urn:d");
        assertEquals("urn:d", XmlData.getNamespacePrefixValue(doc, t, "", 0));
    }

    @Test
    void substitutionItemsTakeMetadataAtTheirIndex() {
        XmlDataElementTag m = new XmlDataElementTag("member");
        IData s1 = XmlData.createSubstitution(m, "v1");
        // The group value under a substitution head holds two substitution documents. Index 1
        // below addresses the second one, s1.
        XmlDataCursor c = XmlData.getXmlDataCursor(XmlData.createGroupValue(new XmlDataSubstitutionTag("head"), new IData[] {XmlData.createSubstitution(m, "v0"), s1}));
        c.first();
        c.setInstanceProp("nil", "true", 1);
        c.setNamespaceDecl("p", "urn:p", 1);
        // The property and prefix end up inside s1 under its member tag m, not in the outer
        // document.
        assertEquals("true", XmlData.getInstanceProp(s1, m, "nil"));
        assertEquals("urn:p", XmlData.getNamespacePrefixValue(s1, m, "p"));
    }

    @Test
    void setContentOnAnyWritesTheContent() {
        // The first entry holds an any built from element e, and the second holds null.
        IData doc = IDataFactory.create(new Object[][] {{"{1}*any", XmlData.createAny(new XmlDataElementTag("e"), "v")}, {"{2}*any", null}});
        XmlDataCursor c = XmlData.getXmlDataCursor(doc);
        c.first();
        // On an entry holding an any, the new content reads back as the cursor's value.
        c.setContent("w");
        assertEquals("w", c.getValue());
        c.next();
        c.setContent("u");
        // On a null entry, setContent creates a document holding only *content.
        assertEquals("{*content=u}", c.getObject().toString());
    }

    @Test
    void treeCursorWalksAndEdits() {
        XmlDataTreeCursor t = XmlData.getXmlDataTreeCursor(
                XmlData.createGroupValue(new XmlDataElementTag("root"), XmlData.createGroupValue(A, "1", B, "2")));
        StringBuilder sb = new StringBuilder();
        while (t.nextInOrder()) sb.append(t.depth()).append(t.getKey()).append(' ');
        t.top();
        // top then home puts the cursor before the start again, so previousInOrder yields the same
        // walk reversed.
        t.home();
        while (t.previousInOrder()) sb.append(t.depth()).append(t.getKey()).append(' ');
        assertEquals("0{1}root 1{1}a 1{1}b#urn:x 1{1}b#urn:x 1{1}a 0{1}root ", sb.toString());

        XmlDataElementTag x = new XmlDataElementTag("x"), y = new XmlDataElementTag("y"), z = new XmlDataElementTag("z");
        // the walk goes on with the next repetition of a repeating parent; a copy moves on its own
        t = XmlData.getXmlDataTreeCursor(XmlData.createGroupValue(x, new IData[] {XmlData.createGroupValue(A, "1"), XmlData.createGroupValue(B, "2")}));
        XmlDataCursor copy = t.copyCursor();
        sb.setLength(0);
        while (t.nextInOrder()) sb.append(t.depth()).append(t.getKey()).append(t.currentIndex()).append(' ');
        // After a in repetition 0 of x, the walk goes back to x at repetition 1 and then into its
        // child b.
        assertEquals("0{1}x0 1{1}a0 0{1}x1 1{1}b#urn:x0 ", sb.toString());
        assertTrue(copy.isHome());

        IData doc = XmlData.createGroupValue(x, new String[] {"p", "q"}, y, "s", z, "t");
        t = XmlData.getXmlDataTreeCursor(doc);
        t.nextInOrder();
        // A null key inserts a plain value after item 0 of the array, giving [p, N, q].
        t.insertValueAfter(null, "N", 0);
        assertArrayEquals(new String[] {"p", "N", "q"}, (Object[]) t.getObject());
        t.setObject(new String[] {"p", "q", "r"});
        t.next();
        // Deleting y backward moves the cursor to x at its last index, 2, in the three-item array
        // set just before.
        assertTrue(t.deleteBackward());
        assertEquals(x, t.getKey());
        assertEquals(2, t.currentIndex());
        // Deleting forward from x index 2 removes r and moves the cursor to z.
        assertTrue(t.deleteForward());
        assertEquals(z, t.getKey());
        assertEquals("{{1}x=[p, q], {1}z=t}", doc.toString());
        // With nothing left after, deleteForward returns false and the cursor ends home.
        assertFalse(t.deleteForward());
        assertTrue(t.isHome());
    }
}

/*
 * Tests for XmlDataMap, which reads and edits an IData by the content model of an XML record built
 * here as an NSRecord. With model 1, fields are placed in declared order. With model 2, setting
 * one field drops the other. With model 3, fields keep the order in which they are first set.
 * mapChild descends into a child record field, and parent climbs back, writing a child created by
 * edits into its parent. A model, record or edit the code refuses throws a specific
 * XmlDataException subtype.
 */
package com.wm.data;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.Namespace;

class XmlDataMapTest {
    /**
     * All records and fields of these tests are created in this one namespace.
     */
    static final Namespace NS = new Namespace();
    /**
     * Field names like "{1}a" below match the full names of these element tags.
     */
    static final XmlDataElementTag A = new XmlDataElementTag("a"), B = new XmlDataElementTag("b"),
            C = new XmlDataElementTag("c"), D = new XmlDataElementTag("d");

    /** An XML record (role 1) of the model, holding the fields in order. */
    static NSRecord rec(String name, int model, NSField... fields) {
        NSRecord r = new NSRecord(NS, name, 0);
        r.setRole((byte)1);
        r.setModelType(model);
        for (NSField f : fields) r.addField(f);
        return r;
    }

    static NSField str(String name) {
        // The string field gets role 1, the same role as the records built by rec.
        NSField f = NSRecordUtil.createField(name, NSField.FIELD_STRING, 0, NS, null);
        f.setRole((byte)1);
        return f;
    }

    @Test
    void editsFollowTheContentModel() {
        // The record c is nested, so mapChild(C) can descend into it.
        XmlDataMap seq = XmlDataMap.create(null, rec("{1}doc", 1, str("{1}a"), str("{1}b"), rec("{1}c", 1, str("{1}d"))));
        seq.set(A, "A");
        seq.set(B, "B"); // a field after every existing one is appended
        assertEquals("{{1}a=A, {1}b=B}", seq.getData().toString());
        XmlDataMap objects = XmlDataMap.create(XmlData.createGroupValue(A, "A"), rec("{1}doc", 1, str("{1}a"), str("{1}b")));
        // An array given to setObject becomes a repeated element.
        objects.setObject(B, new String[] {"x", "y"});
        assertEquals("{{1}a=A, {1}b=[x, y]}", objects.getData().toString());
        assertTrue(seq.mapChild(C));
        seq.set(D, "D");
        assertEquals("D", seq.get(D));
        assertTrue(seq.parent());
        // At the top level there is no parent, so a second parent call returns false.
        assertFalse(seq.parent());
        assertEquals("{{1}a=A, {1}b=B, {1}c={{1}d=D}}", seq.getData().toString());
        // Inserting after index 0 turns the single value B into the array [B, B2]. Dropping index
        // 0 then leaves B2 at index 0.
        seq.insertAfter(B, "B2", 0);
        assertEquals("[B, B2]", java.util.Arrays.toString((Object[])seq.getObject(B)));
        seq.drop(B, 0);
        assertEquals("B2", seq.get(B, 0));

        XmlDataMap choice = XmlDataMap.create(null, rec("{1}doc", 2, str("{1}a"), str("{1}b")));
        choice.set(A, "A");
        choice.set(B, "B");
        // Setting b under model 2 removed a.
        assertEquals("{{1}b=B}", choice.getData().toString());

        XmlDataMap all = XmlDataMap.create(null, rec("{1}doc", 3, str("{1}a"), str("{1}b")));
        all.set(B, "B");
        all.set(A, "A");
        all.set(B, "B2");
        // Under model 3, b stays first because it was set first, and its second set replaces the
        // value in place.
        assertEquals("{{1}b=B2, {1}a=A}", all.getData().toString());
    }

    @Test
    void levelsKeepTheirIndexAndNamedElement() {
        // the index given to mapChild outlives a deeper mapChild/parent
        XmlDataMap map = XmlDataMap.create(null, rec("{1}doc", 1, rec("{1}c", 1, rec("{1}e", 1, str("{1}d")))));
        // Index 0 makes c an array in the result, even after the deeper descent into e.
        map.mapChild(C, 0);
        map.mapChild(new XmlDataElementTag("e"));
        map.set(D, "D");
        map.parent();
        map.parent();
        assertEquals("{{1}c=[{{1}e={{1}d=D}}]}", map.getData().toString());
        // a missing child that is only read is not added to its parent
        XmlDataMap read = XmlDataMap.create(XmlData.createGroupValue(A, "A"), rec("{1}doc", 1, str("{1}a"), rec("{1}c", 1, str("{1}d"))));
        read.mapChild(C);
        // The child c is missing, so reading d gives null, and the data keeps only a afterwards.
        assertNull(read.get(D));
        read.parent();
        assertEquals("{{1}a=A}", read.getData().toString());

        // setValueKey and the inserts: the named element is the one changed, not the first
        XmlDataMap seq = XmlDataMap.create(XmlData.createGroupValue(A, "A", B, "B"), rec("{1}doc", 1, str("{1}a"), str("{1}b"), str("{1}c")));
        // b is renamed to c. Inserting C0 before index 0 then yields [C0, B] under the renamed
        // key.
        seq.setValueKey(B, C);
        seq.insertBefore(C, "C0", 0);
        assertEquals("{{1}a=A, {1}c=[C0, B]}", seq.getData().toString());
    }

    @Test
    void editsInsideAnElementWithAttributes() {
        // the content of a record with attributes (model 6) sits under its group key
        NSRecord group = rec("{1}*group", 1, str("{1}a"));
        // The group record takes role 7 and sits as the only field of book, which has model 6.
        group.setRole((byte)7);
        NSRecord book = rec("{1}book", 6, group), shelf = rec("{1}shelf", 1, book);
        IData data = XmlData.createComplexValue(XmlData.createAttributes(new XmlDataAttributeTag("id"), "1"), XmlData.createGroupValue(A, "T"));
        XmlDataMap map = XmlDataMap.create(data, book);
        assertEquals("T", map.get(A));
        // The edit reaches a through the *group key and leaves *attributes as it was.
        map.set(A, "U");
        assertEquals("{*attributes={id=1}, {1}*group={{1}a=U}}", data.toString());
        XmlDataElementTag bookTag = new XmlDataElementTag("book");
        XmlDataMap level = XmlDataMap.create(XmlData.createGroupValue(bookTag, new IData[] {XmlData.createComplexValue(), data}), shelf);
        // Index 1 picks the second book, which is data, so the earlier edit U reads back.
        level.mapChild(bookTag, 1);
        assertEquals("U", level.get(A));
        // a missing child is written back in the same shape
        XmlDataMap empty = XmlDataMap.create(null, shelf);
        empty.mapChild(bookTag);
        empty.set(A, "N");
        empty.parent();
        // The created book holds its *group wrapper but has no *attributes entry.
        assertEquals("{{1}book={{1}*group={{1}a=N}}}", empty.getData().toString());
    }

    @Test
    void refusesWhatTheModelForbids() {
        NSRecord plain = new NSRecord(NS, "doc", 0);
        // The record has no role or model set, so create refuses it, and it also refuses model 4.
        assertThrows(XmlDataException.ImproperDocumnetType.class, () -> XmlDataMap.create(null, plain));
        assertThrows(XmlDataException.ImproperDocumnetType.class, () -> XmlDataMap.create(null, rec("{1}doc", 4)));
        XmlDataMap unordered = XmlDataMap.create(XmlData.createGroupValue(A, "A"), rec("{1}doc", 0, str("{1}a"), str("{1}b")));
        // Model 0 allows reading but refuses set.
        assertThrows(XmlDataException.ImproperDocumnetType.class, () -> unordered.set(B, "B"));
        NSRecord doc = rec("{1}doc", 1, str("{1}a"), str("{1}b"), str("{1}c"));
        // The existing content has b before a, against the declared order, and setting c then
        // throws ModelConflict.
        XmlDataMap map = XmlDataMap.create(XmlData.createGroupValue(B, "B", A, "A"), doc);
        // d is no field of this record, so even a read throws.
        assertThrows(XmlDataException.UnknownField.class, () -> map.get(D));
        assertThrows(XmlDataException.ModelConflict.class, () -> map.set(C, "C"));
        XmlDataMap empty = XmlDataMap.create(null, doc);
        assertNull(empty.get(A));
        // Renaming a in an empty document fails because there is no a to rename.
        assertThrows(XmlDataException.TagNotFound.class, () -> empty.setValueKey(A, B));
        // a is a string field, so it cannot be entered as a child.
        assertThrows(XmlDataException.ImproperDocumnetType.class, () -> empty.mapChild(A));
    }
}

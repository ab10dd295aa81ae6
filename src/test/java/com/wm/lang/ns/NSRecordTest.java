/*
 * Exercises NSRecord as an ordered field list: adding, inserting, moving and removing fields,
 * round trips through IData and values, shallow and deep cloning, path searches with findAll, and
 * references to registered records. Each test builds its own Namespace and registers named records
 * there, so that type-4 fields with a target name can resolve them. Results are checked through
 * field names, paths or object identity. Searches over self-referencing records run under
 * preemptive timeouts, so an endless walk fails the test instead of hanging it.
 */
package com.wm.lang.ns;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

class NSRecordTest {

    /**
     * Joins field names with no separator, so "aaaddrcityb" reads as a, a, addr, city, b; checks
     * rely on the known names to split it.
     */
    static String names(NSField[] fields) {
        StringBuilder sb = new StringBuilder();
        for (NSField f : fields) {
            sb.append(f.getName());
        }
        return sb.toString();
    }

    @Test
    void documentTypeFields() {
        Namespace ns = new Namespace();
        NSRecord order = new NSRecord(ns);
        NSRecord addr = (NSRecord)order.addField("addr", 2, 0);
        addr.addField("city", 1, 0);
        order.addField("city", 1, 0);
        NSField b = order.addField("b", 3, 1);
        // Inserting at index 0 pushes the other fields right, giving [a2, addr, city, b]; the next
        // insert gives [a1, a2, addr, city, b].
        NSField a2 = order.insertFieldAt(new NSRecord(ns, "a", 0), 0);
        NSField a1 = order.insertFieldAt(order.createField("a", 1, 0, null), 0);
        assertEquals("aaaddrcityb", names(order.getFields()));
        // getFieldByName returns the first field with that name (a1), while getField also matches
        // the two numbers and so picks the record a2.
        assertSame(a1, order.getFieldByName("a"));
        assertSame(a2, order.getField("a", 2, 0));
        // reorderField takes a target index: a1 moves from index 0 to index 2, giving [a2, addr,
        // a1, city, b].
        order.reorderField(a1, 2);
        assertEquals("aaddracityb", names(order.getFields()));
        // orderField takes a relative shift: b moves from index 4 by -2 to index 2, giving [a2,
        // addr, b, a1, city].
        order.orderField(b, -2);
        assertEquals("aaddrbacity", names(order.getFields()));
        order.removeField(a1);
        order.removeField(a2);
        assertEquals("addrbcity", names(order.getFields()));
        order.setClosed(true);

        // The IData round trip keeps the closed flag and makes each rebuilt child point to the new
        // record as its parent.
        NSRecord back = NSRecord.createRecord(ns, order.getAsData());
        assertEquals(order.toString(), back.toString());
        assertTrue(back.isClosed());
        assertSame(back, back.getFieldByName("addr").getParentRecord());
        // setValues on an empty record rebuilds the same fields as the IData round trip.
        NSRecord fromValues = new NSRecord(ns);
        fromValues.setValues(order.getValues());
        assertEquals(order.toString(), fromValues.toString());

        // clone shares the child field objects with order, while deepClone copies them; removing a
        // field from the deep copy leaves order with its three fields.
        NSRecord shallow = (NSRecord)order.clone();
        NSRecord deep = (NSRecord)order.deepClone();
        assertSame(addr, shallow.getFieldByName("addr"));
        assertNotSame(addr, deep.getFieldByName("addr"));
        assertEquals(order.toString(), deep.toString());
        deep.removeField(0);
        assertEquals(3, order.getFieldCount());

        // A two-level path matches only the city under addr, not the top-level city; each path
        // level is the name followed by the two numbers passed to addField.
        NSField[] found = order.findAll("addr/city", false, true, false);
        assertEquals(1, found.length);
        assertEquals("/addr;2;0/city;1;0", found[0].getPath());
        // With the third flag false, upper-case "CITY" still matches both lower-case fields; the
        // nested match comes first because addr precedes city.
        found = order.findAll("CITY", false, false, false);
        assertEquals(Arrays.asList("/addr;2;0/city;1;0", "/city;1;0"), Arrays.asList(found[0].getPath(), found[1].getPath()));
        // includeStart tests only the first start; each later search resumes after the match
        assertEquals(2, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> order.findAll("city", false, true, true)).length);
        // more levels than the field has ancestors: no match
        NSRecord a = new NSRecord(ns, "a", 0);
        a.addField("b", 1, 0);
        assertNull(a.findAll("x/a/b", false, true, false));

        assertFalse(order.isRecursive());
        NSRecord node = new NSRecord(ns);
        node.setNSName(NSName.create("t:Node"));
        ns.putNode(node);
        // Registering node under t:Node lets the reference field next resolve back to node itself,
        // which isRecursive detects; order has no such field and is not recursive.
        node.addField("next", 4, 0, "t:Node");
        assertTrue(node.isRecursive());
    }

    @Test
    void findThroughRecursiveReferencesEndsAndLeavesTheTargetItsOwnRoot() {
        Namespace ns = new Namespace();
        NSRecord addr = new NSRecord(ns);
        addr.setNSName(NSName.create("s:Addr"));
        ns.putNode(addr);
        addr.addField("city", 1, 0);
        // next points back at s:Addr, so a search that kept following references would never end;
        // the timeout below turns that into a failure.
        addr.addField("next", 4, 0, "s:Addr");
        NSRecord customer = new NSRecord(ns);
        customer.addField("home", 4, 0, "s:Addr");
        customer.addField("city", 1, 0);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // The match through home passes an unnamed record level (null;2;0) between the
            // reference and city, and no path through next is returned.
            assertEquals(Arrays.asList("/home;4;0;s:Addr/null;2;0/city;1;0", "/city;1;0"),
                Arrays.stream(customer.findAll("city", false, true, false)).map(NSField::getPath).toList());
            assertEquals(Arrays.asList("/city;1;0"),
                Arrays.stream(addr.findAll("city", false, true, false)).map(NSField::getPath).toList());
        });
        // Searching customer through the reference must not reparent addr: addr stays its own root
        // record.
        assertSame(addr, addr.getRootRecord());
    }

    @Test
    void referencesAndFiveArgumentRecords() throws Exception {
        Namespace ns = new Namespace();
        NSRecord addr = new NSRecord(ns);
        addr.setNSName(NSName.create("t:Addr"));
        addr.addField("city", 1, 0);
        // registerRecord returns true the first time and false when the same record is already
        // registered.
        assertTrue(ns.registerRecord(addr));
        assertFalse(ns.registerRecord(addr));

        NSRecord doc = new NSRecord(ns);
        // A type-4 field with a target name comes back as an NSRecordRef; its third argument, 1,
        // is the dimension that getDimensions reports below.
        NSRecordRef ref = (NSRecordRef)doc.addField("home", 4, 1, "t:Addr");
        // built by the 5-argument constructor: its own list exists, its fields are the target's
        assertEquals(0, new NSRecord(ns, NSRecord.TYPE, "x", 2, 0).getFieldCount());
        // The reference has no fields of its own but reports the target's, down to the same city
        // object.
        assertEquals(1, ref.getFieldCount());
        assertSame(addr.getFieldByName("city"), ref.getFieldByName("city"));
        // Path lookup goes through the reference into the target, so the field found is addr's own
        // city.
        assertSame(addr.getFieldByName("city"), NSRecordWmPathProcessor.get(doc, "/home;4;1;t:Addr/city;1;0"));
        // deepClone keeps the field an NSRecordRef that points at the same addr record instead of
        // copying it.
        NSRecord copy = (NSRecord)doc.deepClone();
        assertTrue(copy.getField(0) instanceof NSRecordRef);
        assertSame(addr, ((NSRecordRef)copy.getField(0)).getNSRecord());

        NSRecord back = NSRecord.createRecord(ns, doc.getAsData());
        NSRecordRef backRef = (NSRecordRef)back.getField(0);
        // NSName.create returns the same instance for the same name here, so the rebuilt reference
        // holds the interned t:Addr.
        assertSame(NSName.create("t:Addr"), backRef.getTargetName());
        assertEquals(1, backRef.getDimensions());
        assertSame(addr, backRef.getNSRecord());
        // A reference whose target is not registered reports zero fields.
        assertEquals(0, new NSRecordRef(ns, "gone", NSName.create("t:Gone"), 0).getFieldCount());

        // field data: the type code picks the class, an unknown one gives null
        assertNull(NSField.create(ns, IDataFactory.create(new Object[][] {{"field_name", "x"}, {"field_type", "?"}})));
        // field_dim "2" becomes the dimension, and the string type code yields a plain field,
        // written with 1 as its type in the path.
        IData str = IDataFactory.create(new Object[][] {{"field_name", "s"}, {"field_type", "string"}, {"field_dim", "2"}});
        NSField s = NSField.create(ns, str);
        assertEquals("/s;1;2", s.toString());
        assertFalse(s instanceof NSRecord);
        assertNull(NSField.create(ns, (IData)null));

        // paths: create adds missing levels, delete with dim -1 matches any dimension
        NSField f = NSRecordWmPathProcessor.create(doc, "/a;2;0/b;1;1");
        assertEquals("/a;2;0/b;1;1", f.getPath());
        // The bracketed index does not stop getByPathName from returning the single b field.
        assertSame(f, NSRecordWmPathProcessor.getByPathName(doc, "a/b[3]"));
        assertNull(NSRecordWmPathProcessor.getByPathName(null, "a"));
        NSRecordWmPathProcessor.delete((NSRecord)doc.getFieldByName("a"), new WmPathItem("b", null, -1, -1, -1, 1, 0));
        assertNull(NSRecordWmPathProcessor.get(doc, "/a;2;0/b;1;1"));

        // deleteNode removes the record from the namespace; deleting it again throws NSException.
        ns.deleteNode(addr);
        assertNull(ns.getNode(NSName.create("t:Addr")));
        assertThrows(NSException.class, () -> ns.deleteNode(addr));
    }
}

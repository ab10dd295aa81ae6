/*
 * Tests WmElementRef, a reference to an element by QName: finding its target through registered
 * schemas, keeping its QName through Values and IData, and handing validation, augmentation and
 * document-type building to the target. The schema helper builds and registers an NSSchema with a
 * global note element and an order element of type OrderType, whose sequence holds a local id and
 * a reference to note. The ns field gives each test its own Namespace, since JUnit creates a new
 * instance per test. Validation errors collect in a NodeWorkspace and are checked by code and
 * path.
 */
package com.wm.lang.schema;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.util.QName;
import com.wm.util.Values;

class WmElementRefTest {

    /**
     * One shared string type, so tests can check by identity the type that a reference reports.
     */
    static final SimpleType STRING = new SimpleType(QName.create("http://www.w3.org/2001/XMLSchema", "string"));

    final Namespace ns = new Namespace();

    /** A schema for urn:a with note (string, default "hi", abstract) and order (OrderType: sequence id, note*). */
    NSSchema schema(String tns, String node) throws Exception {
        // Registering at the end makes note and order findable by namespace URI for references
        // built without an owner.
        NSSchema s = new NSSchema(ns, null, NSName.create(node), tns, null, false);
        WmElement note = element(s, tns, "note", STRING);
        note.setDefaultValue("hi");
        note.setAbstract(true);
        WmComplexType orderType = new WmComplexType(QName.create(tns, "OrderType"));
        ComplexModel seq = new ComplexModel(2, 1, 1);
        // id has no owner and no namespace, so it exists only inside OrderType and is not a global
        // declaration.
        seq.add(new SimpleModel(element(null, null, "id", STRING), 1, 1));
        // note is used by reference, so order's content reaches the global note with its default
        // and its abstract flag.
        seq.add(new SimpleModel(new WmElementRef(QName.create(tns, "note")), 0, -1));
        orderType.setContentModel(seq);
        // This attribute comes out of createRecord as the field @no with a minimum of 1.
        orderType.addAttribute(new WmAttribute(QName.create(null, "no"), STRING, true));
        element(s, tns, "order", new WmComplexTypeRef(orderType.getQName(), orderType));
        ns.registerSchema(s);
        return s;
    }

    static WmElement element(NSSchema owner, String tns, String name, ContentType type) {
        WmElement e = new WmElement(owner, 1);
        e.setName(name);
        e.setNamespaceURI(tns);
        e.setType(type);
        // Local elements pass a null owner and are added to no schema.
        if (owner != null) {
            owner.addElement(e);
        }
        return e;
    }

    static ElementNodeBase parse(String xml) throws Exception {
        // Returns the document's first child, the root element that validate and augment take.
        return (ElementNodeBase) new Document(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false).getFirstChildWm();
    }

    @Test
    void resolvesThroughTheRegisteredSchema() throws Exception {
        NSSchema s = schema("urn:a", "a:schema");
        WmElementRef r = new WmElementRef(QName.create("urn:a", "note"));
        // With no owner, the reference finds note through the schema registered for urn:a and
        // reports that element's name, type, abstract flag and default.
        assertSame(s.getElement("note"), r.getTargetElement());
        assertEquals("note", r.getName());
        assertSame(STRING, r.getType());
        assertTrue(r.isAbstract());
        assertEquals("hi", r.getDefaultValue());
        assertTrue(r.isProxy());
    }

    @Test
    void roundTripsThroughValuesAndData() throws Exception {
        NSSchema s = schema("urn:a", "a:schema");
        WmElementRef r = new WmElementRef(QName.create("urn:a", "note"));
        WmElementRef r2 = new WmElementRef();
        // setValues keeps the same QName instance as the source reference.
        r2.setValues(r.getValues());
        assertSame(r.getQName(), r2.getQName());
        assertEquals("2", r2.getValues().getString(WmElement.KEY_ELEMENT_INTERNALTYPE));
        // Built from IData with owner s, the reference resolves to the same note declaration.
        WmElementRef r3 = new WmElementRef(s, r.getAsData());
        assertSame(r.getQName(), r3.getQName());
        assertSame(s.getElement("note"), r3.getTargetElement());
    }

    @Test
    void unresolvedReferenceValidatesWithNV012() throws Exception {
        schema("urn:a", "a:schema");
        WmElementRef r = new WmElementRef(QName.create("urn:a", "missing"));
        NodeWorkspace ws = new NodeWorkspace();
        // The base path "/order" is joined with the element name to form the error path.
        r.validate(parse("<missing xmlns='urn:a'/>"), ws, "/order");
        Values error = ws.getErrors()[0];
        assertEquals("NV-012", error.getString("errorCode"));
        assertEquals("/order/missing", error.getString("pathName"));
        assertEquals("Element declaration not found", error.getString("errorMessage"));
        assertNull(r.getType());
        // An unresolved reference has no type but is still eligible in this context.
        assertTrue(r.isEligible(new Context(ns, new Schema[0], true, false)));
    }

    @Test
    void createRecordBuildsTheDocumentTypeField() throws Exception {
        NSSchema s = schema("urn:a", "a:schema");
        // With the context's third flag false, createRecord builds a full NSRecord holding the
        // target's fields, the attribute first as @no.
        NSField f = new WmElementRef(QName.create("urn:a", "order")).createRecord(new Builder(), new Context(ns, new Schema[] { s }, false, false));
        NSRecord rec = (NSRecord) f;
        assertEquals("order", rec.getName());
        assertEquals("urn:a", rec.getXmlNamespace());
        assertEquals(NSRecord.MODEL_SEQUENCE, rec.modelType());
        NSField[] fields = rec.getFields();
        assertEquals("@no id note", fields[0].getName() + " " + fields[1].getName() + " " + fields[2].getName());
        assertEquals(1, fields[0].getMin());
        assertEquals(1, fields[2].getDimensions());
        assertEquals(Integer.MAX_VALUE, fields[2].getMax()); // unbounded (set as -1)
        assertEquals("urn:a", fields[2].getXmlNamespace());
    }

    @Test
    void documentsForTypesShareOneTypeRecord() throws Exception {
        NSSchema s = schema("urn:a", "a:schema");
        Context context = new Context(ns, new Schema[] { s }, true, false);
        // With the third flag true, each order reference becomes an NSRecordRef to one OrderType
        // record kept in the context, so building twice adds no second copy.
        NSRecordRef r1 = (NSRecordRef) new WmElementRef(QName.create("urn:a", "order")).createRecord(new Builder(), context);
        NSRecordRef r2 = (NSRecordRef) new WmElementRef(QName.create("urn:a", "order")).createRecord(new Builder(), context);
        assertSame(context.getTypeRecord("docTypeRef_urn_a_OrderType"), r1.getNSRecord());
        assertSame(r1.getNSRecord(), r2.getNSRecord());
        // The reference still carries the element's own name, its namespace and a maximum of 1.
        assertEquals(3, r1.getFieldCount());
        assertEquals(NSRecord.MODEL_SEQUENCE, r2.modelType());
        assertEquals("order", r2.getName());
        assertEquals("urn:a", r2.getXmlNamespace());
        assertEquals(1, r2.getMax());
    }

    @Test
    void lookupRulesForNamespacesOwnersAndDeletedSchemas() throws Exception {
        NSSchema s = schema("urn:a", "a:schema");
        // A no-namespace reference looks in its owner, then in the no-namespace schemas given.
        NSSchema plain = schema(null, "b:plain");
        NSSchema other = new NSSchema(ns, null, NSName.create("b:other"), "urn:b", null, false);
        // The owner other is for urn:b, does not hold note and has no schemas set yet, so the
        // lookup fails even though plain is registered.
        WmElementRef local = new WmElementRef(other, new WmElementRef(QName.create(null, "note")).getAsData());
        assertNull(local.getTargetElement());
        // After setSchemas, the no-namespace schema plain supplies note, not s, whose namespace is
        // urn:a.
        local.setSchemas(new Schema[] { s, plain });
        assertSame(plain.getElement("note"), local.getTargetElement());
        // An XmlData owner looks up a no-namespace reference under "".
        NSSchema xml = new NSSchema(ns, null, NSName.create("c:xml"), null, null, true);
        element(xml, null, "item", STRING);
        ns.registerSchema(xml);
        assertSame(xml.getElement("item"), new WmElementRef(xml, new WmElementRef(QName.create(null, "item")).getAsData()).getTargetElement());
        // A deleted schema's declarations are dropped, and it is no longer listed.
        WmElementRef r = new WmElementRef(QName.create("urn:a", "note"));
        assertNotNull(r.getTargetElement());
        // r resolved before the delete and finds nothing after it, so the lookup sees the
        // deletion.
        ns.deleteNode(s);
        assertNull(r.getTargetElement());
        assertNull(SchemaRegistry.resolve("urn:a"));
        // The skip property silences NV-012 only for a no-namespace reference under a namespaced owner.
        NodeWorkspace ws = new NodeWorkspace();
        // The property is cleared in finally so that later tests validate without it.
        System.setProperty("watt.core.validation.skipNoNamespaceReference", "TRUE");
        try {
            new WmElementRef(other, new WmElementRef(QName.create(null, "gone")).getAsData()).validate(parse("<gone/>"), ws, "");
            r.validate(parse("<note xmlns='urn:a'/>"), ws, "");
        } finally {
            System.clearProperty("watt.core.validation.skipNoNamespaceReference");
        }
        // Only r, a namespaced reference whose schema was deleted, reports an error; the
        // no-namespace reference under other stays silent.
        assertEquals(1, ws.getErrors().length);
        assertEquals("/note", ws.getErrors()[0].getString("pathName"));
    }

    @Test
    void validateAndAugmentThroughTheTarget() throws Exception {
        schema("urn:a", "a:schema");
        WmElementRef order = new WmElementRef(QName.create("urn:a", "order"));
        NodeWorkspace ws = new NodeWorkspace();
        // A valid order with one empty note and one filled note adds no errors, so every error
        // below comes from the later documents.
        order.validate(parse("<a:order xmlns:a='urn:a'><id>1</id><a:note/><a:note>x</a:note></a:order>"), ws, "");
        assertEquals(0, ws.getErrors().length);
        // A child inside the string note and the undeclared x each give NV-003, then the missing
        // id gives NV-002, reported after the children.
        order.validate(parse("<a:order xmlns:a='urn:a'><a:note><b/></a:note><x/></a:order>"), ws, "");
        // A note root checked against the order reference gives NV-001 under the base path /doc.
        order.validate(parse("<note xmlns='urn:a'/>"), ws, "/doc");
        // The second id, past the maximum of 1, gives NV-003.
        order.validate(parse("<a:order xmlns:a='urn:a'><id/><id/></a:order>"), ws, "");
        StringBuilder errors = new StringBuilder();
        for (Values e : ws.getErrors()) {
            errors.append(e.getString("errorCode")).append(' ').append(e.getString("pathName")).append("; ");
        }
        assertEquals("NV-003 /order/note/b; NV-003 /order/x; NV-002 /order/id; NV-001 /doc/note; NV-003 /order/id; ", errors.toString());
        ElementNodeBase doc = parse("<a:order xmlns:a='urn:a'><id>1</id><a:note/><a:note>x</a:note></a:order>");
        // augment fills the empty note with its default "hi" and leaves the note holding "x" as it
        // is.
        order.augment(doc, ws);
        assertEquals("hi", doc.getFirstChildWm().getNextSiblingWm().getFirstChildWm().getNodeValue());
        assertEquals("x", doc.getFirstChildWm().getNextSiblingWm().getNextSiblingWm().getFirstChildWm().getNodeValue());
        // createID follows the target QName: different targets give different IDs, the same target
        // gives the same ID.
        assertNotEquals(order.createID(), new WmElementRef(QName.create("urn:a", "note")).createID());
        assertEquals(order.createID(), new WmElementRef(QName.create("urn:a", "order")).createID());
    }
}

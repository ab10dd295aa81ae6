/*
 * Checks that converting XML schemas into document types in a Namespace builds the expected
 * records, field references, element wrappers and per-namespace root documents. It also checks
 * that a failed conversion leaves no nodes behind, and that XML instances convert and validate
 * against the roots it creates. The converter helper compiles one source per XSD string, and the
 * names helper flattens fields into one comparable string. The convert helper parses an instance
 * and runs it through XmlInfoSetToXmlData2 against a root node. Most tests start from a new
 * Namespace, so node names from one conversion never collide with another's.
 */
package com.wm.lang.schema.conv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.wm.data.IData;
import com.wm.data.XmlDataElementTag;
import com.wm.data.XmlDataMap;
import com.wm.data.util.XmlInfoSetToXmlData2;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSFieldRef;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.util.Values;

class XmlDocumentConverterTest {

    /**
     * Namespace declaration spliced into every schema string so that the xs: prefix resolves to
     * the XML Schema namespace.
     */
    static final String XS = "xmlns:xs='http://www.w3.org/2001/XMLSchema'";

    /** The order schema: OrderType with an attribute, simple, referenced and complex elements, a wildcard. */
    static final String ORDER = "<xs:schema " + XS + " targetNamespace='urn:a' xmlns:a='urn:a'>"
        + "<xs:element name='order' type='a:OrderType'/>"
        + "<xs:complexType name='OrderType'><xs:sequence>"
        + "<xs:element name='id' type='xs:string'/><xs:element ref='a:note' minOccurs='0' maxOccurs='5'/>"
        + "<xs:element name='item' minOccurs='0'><xs:complexType><xs:choice>"
        + "<xs:element name='sku' type='xs:string'/><xs:element name='code' type='xs:int'/></xs:choice></xs:complexType></xs:element>"
        + "<xs:any namespace='##other' processContents='skip' minOccurs='0'/>"
        + "</xs:sequence><xs:attribute name='status' type='xs:string' use='required'/></xs:complexType>"
        + "<xs:complexType name='Pair'><xs:all><xs:element name='l' type='xs:string'/><xs:element name='r' type='xs:string'/></xs:all></xs:complexType>"
        + "<xs:element name='note' type='xs:string'/></xs:schema>";

    /**
     * Wraps an XSD string as a source with the keys url and xsd; every source shares the same url.
     */
    static IData source(String xsd) {
        return new Values(new Object[][] {{"url", "file:/order.xsd"}, {"xsd", xsd}});
    }

    /**
     * Builds one source per XSD and creates a package named pkg in ns on each call; the remaining
     * constructor arguments are fixed for every test. With no XSDs the array is empty, which is
     * enough for the path helpers.
     */
    static XmlDocumentConverter converter(Namespace ns, String ifc, String... xsds) {
        IData[] sources = new IData[xsds.length];
        for (int i = 0; i < xsds.length; i++) {
            sources[i] = source(xsds[i]);
        }
        return new XmlDocumentConverter(ns, ns.createPackage("pkg"), ifc, sources, false, Locale.ENGLISH, null, null, null, false);
    }

    static NSNode node(Namespace ns, String name) {
        return ns.getNode(NSName.create(name));
    }

    /**
     * Renders each field as name/min-max, separated by spaces; a required single id gives id/1-1.
     * The space is skipped before the first entry because the builder is still empty then. Names
     * keep whatever prefix and namespace suffix getName returns, such as {1}note#urn:a.
     */
    static String names(NSField[] fields) {
        StringBuilder sb = new StringBuilder();
        for (NSField f : fields) {
            sb.append(sb.length() > 0 ? " " : "").append(f.getName()).append('/').append(f.getMin()).append('-').append(f.getMax());
        }
        return sb.toString();
    }

    @Test
    void convertsOrderSchemaIntoDocumentTypes() throws Exception {
        Namespace ns = new Namespace();
        Values result = converter(ns, "pkg.doc", ORDER).Convert();
        assertEquals("true", result.get("isSuccessful"), result.toString());
        // Six records: the two complex types, the two global elements and the two roots that the
        // lookups below find.
        assertEquals(6, ((NSField[]) result.get(XmlDocumentConverter.NS_RECORDS)).length);

        NSRecord type = (NSRecord) node(ns, "pkg.doc.urn_a.complexTypes:OrderType");
        assertEquals(3, type.role());
        assertEquals(NSRecord.MODEL_TYPEWITHATTRIBUTES, type.modelType());
        // The attributes record is 1-1 because status is required. Compare Price in RULES, whose
        // only attribute is optional and gives *attributes/0-1.
        assertEquals("*attributes/1-1 {1}*group/1-1", names(type.getFields()));
        assertEquals("status/1-1", names(((NSRecord) type.getField(0)).getFields()));
        NSRecord seq = (NSRecord) type.getField(1);
        assertEquals(NSRecord.MODEL_SEQUENCE, seq.modelType());
        // Occurrences follow the schema: the note reference keeps minOccurs 0 and maxOccurs 5, the
        // optional item is 0-1, and the wildcard becomes *any/0-1.
        assertEquals("{1}id/1-1 {1}note#urn:a/0-5 {1}item/0-1 {1}*any/0-1", names(seq.getFields()));
        // A referenced element is not copied; it becomes a field reference into the elements
        // folder.
        assertEquals(NSName.create("pkg.doc.urn_a.elements:note"), ((NSFieldRef) seq.getField(1)).getTargetName());
        NSRecord item = (NSRecord) seq.getField(2);
        assertEquals(NSRecord.MODEL_CHOICE, item.modelType());
        assertEquals("{1}sku/1-1 {1}code/1-1", names(item.getFields()));
        assertEquals(NSRecord.MODEL_ANY, ((NSRecord) seq.getField(3)).modelType());
        assertEquals(NSRecord.MODEL_ALL, ((NSRecord) node(ns, "pkg.doc.urn_a.complexTypes:Pair")).modelType());

        // The element node wraps a reference to the type; note is a simple element.
        NSRecord order = (NSRecord) node(ns, "pkg.doc.urn_a.elements:order");
        assertTrue(order.isWrapper());
        assertEquals("{1}order#urn:a", order.getName());
        assertEquals(type.getNSName(), ((NSRecordRef) order.getActualField(0)).getTargetName());
        // The wrapper shares the type's field objects rather than holding its own copies.
        assertSame(type.getField(1), order.getField(1));
        NSField note = (NSField) node(ns, "pkg.doc.urn_a.elements:note");
        assertFalse(note instanceof NSRecord);
        assertEquals("{1}note#urn:a", note.getName());
        // Each root document holds a reference to its element node.
        NSRecord root = (NSRecord) node(ns, "pkg.doc.urn_a:order");
        assertEquals(order.getNSName(), ((NSRecordRef) root.getField(0)).getTargetName());
        assertTrue(node(ns, "pkg.doc.urn_a:note") instanceof NSRecord);

        // The same from the compiled schemas, into another folder.
        Values compiled = XSDCompiler.compile(ns, null, NSName.create("pkg.two"), new IData[] {source(ORDER)}, false, false, true,
            Locale.ENGLISH, null, null, false, true);
        NSSchema[] schemas = (NSSchema[]) compiled.get("schemaArray");
        Values again = new XmlDocumentConverter(ns, null, "pkg.two", schemas, false, Locale.ENGLISH, null, null, null, false).Convert();
        assertEquals("true", again.get("isSuccessful"));
        assertSame(schemas, again.get("schemaArray"));
        assertEquals("*attributes/1-1 {1}*group/1-1", names(((NSRecord) node(ns, "pkg.two.urn_a.complexTypes:OrderType")).getFields()));
    }

    @Test
    void duplicateNameFailsAndLeavesNothingBehind() throws Exception {
        Namespace ns = new Namespace();
        // Occupies one root name in advance, so the conversion must collide with it.
        NSRecord taken = new NSRecord(ns, "taken", 0);
        taken.setNSName(NSName.create("pkg.doc.urn_a:order"));
        ns.putNode(taken);
        Values result = converter(ns, "pkg.doc", ORDER).Convert();
        assertEquals("false", result.get("isSuccessful"));
        IData[] errors = (IData[]) result.get("errors");
        assertEquals(1, errors.length);
        assertEquals("CONV-002", ((Values) errors[0]).getString("errorCode"));
        assertEquals("Document type pkg.doc.urn_a:order already exists", ((Values) errors[0]).getString("errorMessage"));
        // Every node the conversion would create is absent afterwards, including the pkg.doc:urn_a
        // folder.
        for (String name : new String[] {"pkg.doc.urn_a.complexTypes:OrderType", "pkg.doc.urn_a.complexTypes:Pair",
                "pkg.doc.urn_a.elements:order", "pkg.doc.urn_a.elements:note", "pkg.doc.urn_a:note", "pkg.doc:urn_a"}) {
            assertNull(node(ns, name), name);
        }
        // The node that was already there is left in place.
        assertSame(taken, node(ns, "pkg.doc.urn_a:order"));
    }

    @Test
    void pathHelpers() {
        XmlDocumentConverter c = converter(new Namespace(), "pkg.doc");
        assertEquals("http___x_org_a_b", XmlDocumentConverter.getSafeXmlNs("http://x.org/a-b"));
        assertEquals("pkg.doc.urn_a.complexTypes", c.getTypesPath("urn:a"));
        assertEquals("pkg.doc.urn_a.elements", c.getElementsPath("urn:a"));
        assertEquals("pkg.doc.urn_a", c.getRootsPath("urn:a"));
        // A null namespace and an empty one both map to the noNamespace folder.
        assertEquals("pkg.doc.noNamespace.complexTypes", c.getTypesPath(null));
        assertEquals("pkg.doc.noNamespace.elements", c.getElementsPath(""));
        assertEquals("pkg.doc.noNamespace", c.getRootsPath(null));
    }

    /**
     * Covers a substitution group, mixed content with an attribute reference and a wildcard
     * attribute, an abstract base with an extension, simple content, an empty type and a global
     * attribute.
     */
    static final String RULES = "<xs:schema " + XS + " targetNamespace='urn:r' xmlns:r='urn:r' elementFormDefault='qualified'>"
        + "<xs:element name='head' type='r:Base'/><xs:element name='member' type='r:Derived' substitutionGroup='r:head'/>"
        + "<xs:element name='box'><xs:complexType mixed='true'><xs:sequence maxOccurs='3'><xs:element ref='r:head'/></xs:sequence>"
        + "<xs:attribute ref='r:lang' use='required'/><xs:anyAttribute/></xs:complexType></xs:element>"
        + "<xs:complexType name='Base' abstract='true'><xs:sequence><xs:element name='x' type='xs:string'/></xs:sequence></xs:complexType>"
        + "<xs:complexType name='Derived'><xs:complexContent><xs:extension base='r:Base'><xs:sequence>"
        + "<xs:element name='y' type='xs:string'/></xs:sequence></xs:extension></xs:complexContent></xs:complexType>"
        + "<xs:complexType name='Price'><xs:simpleContent><xs:extension base='xs:decimal'><xs:attribute name='cur'/></xs:extension>"
        + "</xs:simpleContent></xs:complexType><xs:complexType name='Nothing'/><xs:attribute name='lang' type='xs:string'/></xs:schema>";

    @Test
    void buildsEachKindOfComponent() throws Exception {
        Namespace ns = new Namespace();
        assertEquals("true", converter(ns, "r", RULES).Convert().get("isSuccessful"));
        // A substitution group head becomes a choice of the head and a complex reference to each member.
        NSRecord head = (NSRecord) node(ns, "r.urn_r.elements:head");
        assertEquals(11, head.role());
        assertEquals("-head#urn:r", head.getName());
        // The head field is followed by a complex reference to each substitution group member,
        // here only member.
        assertEquals("{1}head#urn:r/1-1 {1}member#urn:r/1-1", names(head.getFields()));
        assertEquals(NSName.create("r.urn_r.elements:member"), ((NSRecordRef) head.getField(1)).getTargetName());
        // Mixed content with attributes: the repeating sequence sits in the group record.
        NSRecord box = (NSRecord) node(ns, "r.urn_r.elements:box");
        assertTrue(box.isMixedText());
        // The group is 1-3 because the sequence has maxOccurs='3', and the anyAttribute wildcard
        // becomes its own trailing field.
        assertEquals("*attributes/1-1 {1}*group/1-3 *anyAttribute/1-1", names(box.getFields()));
        assertEquals("lang#urn:r/1-1", names(((NSRecord) box.getField(0)).getFields()));
        assertEquals("{1}head#urn:r/1-1", names(((NSRecord) box.getField(1)).getFields()));
        assertTrue(((NSRecord) node(ns, "r.urn_r.complexTypes:Base")).isAbstract());
        // The extension lists the inherited x before its own y.
        assertEquals("{1}x#urn:r/1-1 {1}y#urn:r/1-1", names(((NSRecord) node(ns, "r.urn_r.complexTypes:Derived")).getFields()));
        assertEquals("*attributes/0-1 *simple/1-1", names(((NSRecord) node(ns, "r.urn_r.complexTypes:Price")).getFields()));
        assertEquals(NSRecord.MODEL_EMPTY, ((NSRecord) node(ns, "r.urn_r.complexTypes:Nothing")).modelType());
        // Global attributes get their own attributes folder, and their field names carry the
        // namespace.
        assertEquals("lang#urn:r", ((NSField) node(ns, "r.urn_r.attributes:lang")).getName());
    }

    @Test
    void failuresAndRootsOfTwoNamespaces() throws Exception {
        // A failed compile is returned as it is, without schemas.
        Values bad = converter(new Namespace(), "pkg.doc", ORDER.replace("minOccurs='0' maxOccurs='5'", "minOccurs='3' maxOccurs='1'")).Convert();
        assertEquals(Boolean.FALSE, bad.get("isSuccessful"));
        assertNull(bad.get("schemaArray"));

        // An element without a content type throws; the error is recorded and the schema deleted.
        Namespace ns = new Namespace();
        // Builds a schema by hand with an element that is given a name but no type, which
        // compiling XSD text would not yield.
        NSSchema schema = new NSSchema(ns, null, NSName.create("s:x"), "urn:x", null, true);
        WmElement untyped = new WmElement(schema, 1);
        untyped.setName("u");
        schema.addElement(untyped);
        ns.registerSchema(schema);
        XmlDocumentConverter c = new XmlDocumentConverter(ns, null, "s", new NSSchema[] {schema}, false, Locale.ENGLISH, null, null, null, false);
        // Convert throws, yet its errors stay readable on the converter, and the registered schema
        // node is removed.
        assertThrows(NSException.class, c::Convert);
        Values error = (Values) c.getErrors()[0];
        assertEquals("CONV-001", error.getString("errorCode"));
        assertEquals("Content type cannot be converted: invalid content type", error.getString("errorMessage"));
        assertNull(node(ns, "s:x"));

        // Global elements of the same local name in two namespaces each get their root.
        ns = new Namespace();
        // A second schema in urn:b declares another order, so each namespace folder gets its own
        // root of that name.
        String b = "<xs:schema " + XS + " targetNamespace='urn:b'><xs:element name='order' type='xs:int'/></xs:schema>";
        assertEquals("true", converter(ns, "pkg.doc", ORDER, b).Convert().get("isSuccessful"));
        assertNotNull(node(ns, "pkg.doc.urn_a:order"));
        assertNotNull(node(ns, "pkg.doc.urn_b:order"));
    }

    /**
     * Parsing is namespace aware so that prefixed names and xmlns declarations resolve. The data
     * goes out through out[0], while the converter is returned for isValid and getErrors.
     */
    static XmlInfoSetToXmlData2 convert(Namespace ns, String root, String xml, IData[] out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        XmlInfoSetToXmlData2 conv = new XmlInfoSetToXmlData2((NSField) node(ns, root));
        out[0] = conv.convertXmlDocument(doc);
        return conv;
    }

    @Test
    void xmlInstanceConvertsAgainstTheDocumentTypes() throws Exception {
        Namespace ns = new Namespace();
        assertEquals("true", converter(ns, "pkg.doc", ORDER).Convert().get("isSuccessful"));
        IData[] out = new IData[1];
        XmlInfoSetToXmlData2 conv = convert(ns, "pkg.doc.urn_a:order", "<a:order xmlns:a='urn:a' status='new'><id>7</id><a:note>n1</a:note><a:note>n2</a:note>"
            + "<item><code>3</code></item><z xmlns='urn:z'/></a:order>", out);
        assertTrue(conv.isValid(), String.valueOf(Arrays.asList((Object[]) conv.getErrors())));
        // The note elements collect into an array, the choice holds only the code branch, and the
        // foreign z element is kept as the wildcard's name, namespace and content.
        assertEquals("{*namespace={{1}order#urn:a={a=urn:a}}, {1}order#urn:a={*attributes={status=new}, {1}*group={{1}id=7, "
            + "{1}note#urn:a=[n1, n2], {1}item={{1}code=3}, {1}*any={*ncName=z, *namespace=urn:z, *content=}}}}", out[0].toString());

        // A missing required attribute, and an element of the schema's own namespace where only
        // others are allowed (##other), make the document invalid.
        assertFalse(convert(ns, "pkg.doc.urn_a:order", "<a:order xmlns:a='urn:a'><id>7</id></a:order>", out).isValid());
        assertFalse(convert(ns, "pkg.doc.urn_a:order", "<a:order xmlns:a='urn:a' status='x'><id>7</id><a:z/></a:order>", out).isValid());
        // A strict wildcard (the default) needs a declaration for what it admits.
        ns = new Namespace();
        // Dropping processContents makes the wildcard strict.
        assertEquals("true", converter(ns, "pkg.doc", ORDER.replace(" processContents='skip'", "")).Convert().get("isSuccessful"));
        assertFalse(convert(ns, "pkg.doc.urn_a:order", "<a:order xmlns:a='urn:a' status='x'><id>7</id><z xmlns='urn:z'/></a:order>", out).isValid());
    }

    @Test
    void rootsAndAttributeReferencesMatchTheConvertedData() throws Exception {
        Namespace ns = new Namespace();
        assertEquals("true", converter(ns, "pkg.doc", "<xs:schema " + XS + " targetNamespace='urn:shop' xmlns:s='urn:shop'>"
            + "<xs:attribute name='lang' type='xs:string'/><xs:element name='remark' type='xs:string'/>"
            + "<xs:element name='cart'><xs:complexType><xs:sequence><xs:element name='n' type='xs:string'/></xs:sequence>"
            + "<xs:attribute ref='s:lang' use='required'/></xs:complexType></xs:element></xs:schema>").Convert().get("isSuccessful"));
        // An attribute reference is named with its namespace: the qualified attribute is the one accepted.
        IData[] out = new IData[1];
        // The attribute reference needs the qualified s:lang; a plain lang is rejected.
        assertFalse(convert(ns, "pkg.doc.urn_shop:cart", "<s:cart xmlns:s='urn:shop' lang='en'><n>1</n></s:cart>", out).isValid());
        assertTrue(convert(ns, "pkg.doc.urn_shop:cart", "<s:cart xmlns:s='urn:shop' s:lang='en'><n>1</n></s:cart>", out).isValid());
        // A root's field is named as the data names its element, simple or complex.
        XmlDataMap map = XmlDataMap.create(out[0], (NSRecord) node(ns, "pkg.doc.urn_shop:cart"));
        assertEquals("{*attributes={lang#urn:shop=en}, {1}*group={{1}n=1}}", map.get(new XmlDataElementTag("cart", "urn:shop")).toString());
        NSRecord remark = (NSRecord) node(ns, "pkg.doc.urn_shop:remark");
        // A simple global element also gets a root whose single field is named for its element.
        assertEquals("{1}remark#urn:shop", remark.getField(0).getName());
        assertTrue(convert(ns, "pkg.doc.urn_shop:remark", "<s:remark xmlns:s='urn:shop'>hi</s:remark>", out).isValid());
        assertEquals("hi", XmlDataMap.create(out[0], remark).get(new XmlDataElementTag("remark", "urn:shop")));
    }
}

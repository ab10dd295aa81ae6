/*
 * Checks that XSDCompiler turns XSD sources into NSSchema objects, registered under a name or kept
 * transient, and translates each schema construct into the com.wm.lang.schema model. It also
 * checks the error code each invalid construct reports. ORDER carries MIN and REF placeholders
 * that order() replaces, so one schema can be valid, have bad occurrences or point at an
 * undeclared element. The compile helper registers schemas under a name, while compileBody wraps a
 * body in a no-namespace schema. The names helper keeps enumeration order, so assertions also
 * check declaration order, and code reads the first error only.
 */
package com.wm.lang.schema.xsd;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Any;
import com.wm.lang.schema.ComplexModel;
import com.wm.lang.schema.Mixed;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.SimpleModel;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.WmElementRef;
import com.wm.util.QName;
import com.wm.util.Values;

class XSDCompilerTest {

    static final String XS = "xmlns:xs='http://www.w3.org/2001/XMLSchema'";

    /**
     * The MIN placeholder sits inside a quoted attribute, so a value such as "3' maxOccurs='1"
     * closes the quote and adds another attribute.
     */
    static final String ORDER = "<xs:schema " + XS + " targetNamespace='urn:a' xmlns:a='urn:a'>"
        + "<xs:element name='order' type='a:OrderType'/>"
        + "<xs:complexType name='OrderType'><xs:sequence>"
        + "<xs:element name='id' type='xs:string' minOccurs='MIN'/><xs:element ref='a:REF' maxOccurs='unbounded'/>"
        + "</xs:sequence></xs:complexType>"
        + "<xs:element name='note' type='xs:string'/></xs:schema>";

    static String order(String min, String ref) {
        return ORDER.replace("MIN", min).replace("REF", ref);
    }

    static IData source(String url, String xsd) {
        return new Values(new Object[][] {{"url", url}, {"xsd", xsd}});
    }

    /**
     * Registers the compiled schemas in ns under name. The later test that expects a Xerces parser
     * message goes through this helper.
     */
    static Values compile(Namespace ns, String name, IData... sources) throws Exception {
        return XSDCompiler.compile(ns, null, NSName.create(name), sources, false, false, true, Locale.ENGLISH, null, null, true, false);
    }

    /** The schema of a no-namespace document holding body, compiled transient and without Xerces. */
    static Values compileBody(String body) throws Exception {
        return XSDCompiler.compile(new Namespace(), null, null, new IData[] {source(null, "<xs:schema " + XS + ">" + body + "</xs:schema>")},
            true, false, true, Locale.ENGLISH, null, null, false, false);
    }

    @SuppressWarnings("unchecked")
    static <T> ArrayList<String> names(Enumeration e, Function<T, String> name) {
        ArrayList<String> list = new ArrayList<>();
        for (Object o : Collections.list(e)) {
            list.add(name.apply((T) o));
        }
        return list;
    }

    /**
     * Only the first error's code is read, so each failing case must report its expected code
     * first.
     */
    static String code(Values result) {
        return result.getValuesArray("errors")[0].getString("errorCode");
    }

    @Test
    void compilesOrderSchemaIntoNamespace() throws Exception {
        Namespace ns = new Namespace();
        Values result = compile(ns, "test:order", source("file:/order.xsd", order("1", "note")));
        assertTrue(result.getBoolean("isSuccessful"), result.toString());
        NSSchema schema = ((NSSchema[]) result.get("schemaArray"))[0];
        assertEquals("urn:a", schema.getTargetNamespace());
        assertSame(schema, ns.getNode(NSName.create("test:order")));
        assertEquals(Arrays.asList("order", "note"), names(schema.elements(), WmElement::getName));
        assertEquals(Arrays.asList("OrderType"), names(schema.types(), WmComplexType::getName));
        ComplexModel seq = (ComplexModel) ((WmComplexType) schema.getElement("order").getType()).getContentModel();
        Model ref = (Model) Collections.list(seq.children()).get(1);
        // maxOccurs='unbounded' is stored as -1.
        assertEquals(-1, ref.getMaxOccurs());
        // The reference resolves through the registered schema.
        assertSame(schema.getElement("note"), ((WmElementRef) ((SimpleModel) ref).getElement()).getTargetElement());

        // minOccurs 3 is greater than maxOccurs 1, which is reported as an incorrect occurrence.
        Values bad = compile(new Namespace(), "test:order", source(null, order("3' maxOccurs='1", "note")));
        assertFalse(bad.getBoolean("isSuccessful"));
        assertEquals(XSDErrors.CODE_INCORRECT_OCCURRENCE, code(bad));
        Values lost = compile(new Namespace(), "test:order", source(null, order("1", "lost")));
        assertFalse(lost.getBoolean("isSuccessful"));
        assertEquals(XSDErrors.CODE_MISSING_DECLARATION, code(lost));
        // The path gives the enclosing named type and the element by its prefixed reference.
        assertEquals("/schema/complexType[OrderType]/sequence/element[a:lost]", lost.getValuesArray("errors")[0].getString("pathName"));
    }

    @Test
    void compilesTransientSchemasFromFileAndHttp(@TempDir Path dir) throws Exception {
        // order.xsd imports b.xsd by a relative location; the builder fetches both.
        String main = order("1", "note").replace("xmlns:a='urn:a'>", "xmlns:a='urn:a' xmlns:b='urn:b'><xs:import namespace='urn:b' schemaLocation='b.xsd'/>")
            .replace("</xs:sequence>", "<xs:element ref='b:extra'/></xs:sequence>");
        String b = "<xs:schema " + XS + " targetNamespace='urn:b'><xs:element name='extra' type='xs:int'/></xs:schema>";
        Files.writeString(dir.resolve("order.xsd"), main);
        Files.writeString(dir.resolve("b.xsd"), b);
        Files.writeString(dir.resolve("bad.xsd"), order("3' maxOccurs='1", "note"));
        // Listens on the loopback address with port 0, so the system picks a free port. The
        // request path without its leading slash names a file in the temp directory.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(dir.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String http = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The same checks run once with a file: base and once with the http: base.
            for (String base : new String[] {dir.toUri().toString(), http}) {
                Namespace ns = new Namespace();
                NSSchema[] schemas = XSDCompiler.compileIntoTransientSchemas(ns, base + "order.xsd", false);
                // The main schema comes first, followed by the imported one.
                assertEquals(2, schemas.length);
                assertEquals("urn:b", schemas[1].getTargetNamespace());
                assertNotNull(schemas[1].getElement("extra"));
                // Transient compilation registers nothing in the namespace.
                assertEquals(0, ns.getRootNode().getNodes().length);
                Exception x = assertThrows(Exception.class, () -> XSDCompiler.compileIntoTransientSchemas(ns, base + "bad.xsd", false));
                // The thrown message is the formatted result of compileIntoTransientSchemas2 for
                // the same URL.
                assertEquals(XSDCompiler.format(XSDCompiler.compileIntoTransientSchemas2(ns, base + "bad.xsd", null, true)), x.getMessage());
                assertTrue(x.getMessage().startsWith("FAILED --------- \n-----    ERROR[0]    -----\n"), x.getMessage());
            }
        } finally {
            // Stopping in finally keeps the server from running on after a failed assertion.
            server.stop(0);
        }
    }

    @Test
    void compilesSchemaThatImportsAnother() throws Exception {
        // The import gives no schemaLocation; b is supplied as a second source in the same compile
        // call.
        String a = "<xs:schema " + XS + " targetNamespace='urn:imp-a' xmlns:b='urn:imp-b'><xs:import namespace='urn:imp-b'/>"
            + "<xs:element name='top'><xs:complexType><xs:sequence><xs:element ref='b:leaf'/></xs:sequence>"
            + "<xs:attribute ref='b:lang'/></xs:complexType></xs:element></xs:schema>";
        String b = "<xs:schema " + XS + " targetNamespace='urn:imp-b'><xs:element name='leaf' type='xs:date'/>"
            + "<xs:attribute name='lang' type='xs:language'/></xs:schema>";
        Namespace ns = new Namespace();
        Values result = compile(ns, "imp:a", source("file:/a.xsd", a), source("file:/b.xsd", b));
        assertTrue(result.getBoolean("isSuccessful"), result.toString());
        NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");
        assertEquals(Arrays.asList("urn:imp-a", "urn:imp-b"), Arrays.asList(schemas[0].getTargetNamespace(), schemas[1].getTargetNamespace()));
        // The second schema is registered under the given name with 1 appended.
        assertSame(schemas[1], ns.getNode(NSName.create("imp:a1")));
        WmComplexType top = (WmComplexType) schemas[0].getElement("top").getType();
        WmElement leaf = top.getElement(QName.create("urn:imp-b", "leaf"), 1);
        assertEquals(QName.create("http://www.w3.org/2001/XMLSchema", "date"), ((SimpleType) leaf.getType()).getQName());
        assertEquals(Arrays.asList("lang"), names(schemas[1].attributes(), WmAttribute::getName));
    }

    @Test
    void translatesDerivationsModelsAndSubstitutionGroups() throws Exception {
        // One body declares a complex extension with a wildcard choice and a restriction
        // prohibiting y. It also has simple content using nested attribute groups, a mixed type
        // with an optional group, a restricted simple type and a three-level substitution chain.
        Values result = compileBody("<xs:complexType name='Base'><xs:sequence><xs:element name='a' type='xs:string'/></xs:sequence>"
            + "<xs:attribute name='x' type='Code'/><xs:attribute name='y'/></xs:complexType>"
            + "<xs:complexType name='Ext'><xs:complexContent><xs:extension base='Base'><xs:choice maxOccurs='unbounded'>"
            + "<xs:element name='b'/><xs:any namespace='##other' processContents='lax'/></xs:choice></xs:extension></xs:complexContent></xs:complexType>"
            + "<xs:complexType name='Res'><xs:complexContent><xs:restriction base='Base'><xs:sequence><xs:element name='a' type='xs:string'/>"
            + "</xs:sequence><xs:attribute name='y' use='prohibited'/></xs:restriction></xs:complexContent></xs:complexType>"
            + "<xs:complexType name='Price'><xs:simpleContent><xs:extension base='xs:decimal'><xs:attributeGroup ref='G'/>"
            + "</xs:extension></xs:simpleContent></xs:complexType>"
            + "<xs:attributeGroup name='G'><xs:attribute name='cur' use='required'/><xs:attributeGroup ref='H'/></xs:attributeGroup>"
            + "<xs:attributeGroup name='H'><xs:anyAttribute/></xs:attributeGroup>"
            + "<xs:group name='P'><xs:all><xs:element name='p'/></xs:all></xs:group>"
            + "<xs:complexType name='Text' mixed='true'><xs:group ref='P' minOccurs='0'/></xs:complexType>"
            + "<xs:simpleType name='Code'><xs:restriction base='xs:token'><xs:maxLength value='3'/></xs:restriction></xs:simpleType>"
            + "<xs:element name='head' abstract='true'/><xs:element name='mid' substitutionGroup='head' type='Ext'/>"
            + "<xs:element name='leaf' substitutionGroup='mid' nillable='true' default='0' type='xs:int'/>");
        assertTrue(result.getBoolean("isSuccessful"), result.toString());
        NSSchema s = ((NSSchema[]) result.get("schemaArray"))[0];
        // Complex and simple types share one list in declaration order, so each kind is named its
        // own way.
        assertEquals(Arrays.asList("Base", "Ext", "Res", "Price", "Text", "Code"), names(s.types(), t -> t instanceof WmComplexType
            ? ((WmComplexType) t).getName() : ((SimpleType) t).getQName().getNCName()));
        WmComplexType ext = (WmComplexTypeRef) s.getElement("mid").getType();
        ComplexModel both = (ComplexModel) ext.getContentModel();
        ComplexModel choice = (ComplexModel) Collections.list(both.children()).get(1);
        // The extension's content has two children: the inherited sequence, occurring once, and
        // the unbounded choice, whose max is -1.
        assertEquals(Arrays.asList("2:1:1", "3:1:-1"), names(both.children(), (Model m) -> m.getType() + ":" + m.getMinOccurs() + ":" + m.getMaxOccurs()));
        Any any = (Any) Collections.list(choice.children()).get(1);
        assertEquals(Arrays.asList("1", "0", ""), Arrays.asList("" + any.getQualifier(), "" + any.getProcessContents(), (String) any.getURIs().iterator().next()));
        assertEquals(Arrays.asList("x", "y"), names(ext.attributes(), WmAttribute::getName));
        WmComplexType b = (WmComplexType) ext.getElement(QName.create(null, "b"), 1).getType();
        // An element declared without a type gets anyType.
        assertEquals("anyType", ((WmComplexTypeRef) b).getQName().getNCName());
        WmComplexType res = (WmComplexType) Collections.list(s.types()).get(2);
        // Prohibiting y in the restriction leaves only x.
        assertEquals(Arrays.asList("x"), names(res.attributes(), WmAttribute::getName));
        WmComplexType price = (WmComplexType) Collections.list(s.types()).get(3);
        assertTrue(price.hasSimpleType());
        // Attribute group G expands into cur and, through H, the anyAttribute wildcard, in that
        // order.
        assertEquals(Arrays.asList("WmAttribute", "AnyAttribute"), names(price.attributes(), o -> o.getClass().getSimpleName()));
        Model text = ((WmComplexType) Collections.list(s.types()).get(4)).getContentModel();
        // The group reference keeps its minOccurs 0, with max 1.
        assertEquals(Arrays.asList("8", "5:0:1"), Arrays.asList("" + text.getType(), ((Mixed) text).first().getType() + ":" + text.getMinOccurs() + ":" + text.getMaxOccurs()));
        SimpleType code = (SimpleType) ((WmAttribute) Collections.list(ext.attributes()).get(0)).getType();
        // Attribute x resolves to the named simple type Code, whose base is token.
        assertEquals("token", code.getBaseType().getQName().getNCName());
        WmElement leaf = s.getElement("leaf");
        // leaf substitutes for mid directly and for head through mid, listed nearest first.
        assertEquals(Arrays.asList("mid", "head"), names(Collections.enumeration(leaf.getSubstitutableFor()), (QName q) -> q.getNCName()));
        // nillable maps to isNullable, and the default value stays the string "0".
        assertEquals(Arrays.asList("true", "0"), Arrays.asList("" + leaf.isNullable(), leaf.getDefaultValue()));
        assertTrue(s.getElement("head").isAbstract());
    }

    @Test
    void reportsErrorCodes() throws Exception {
        // Each row pairs a schema body with the first error code it must report. Both a type
        // extending itself and a restriction adding an attribute its base lacks give
        // TYPE_DERIVATION_NOT_OK. A self-referencing group and a non-numeric maxOccurs give
        // INVALID_SYNTAX.
        String[][] cases = {
            {"<xs:element name='e'/><xs:element name='e'/>", XSDErrors.CODE_DUPLICATE_DECL_FOUND_IN_THIS_SCHEMA},
            {"<xs:simpleType name='t'><xs:list itemType='xs:int'/></xs:simpleType><xs:complexType name='t'/>", XSDErrors.CODE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA},
            {"<xs:element name='e' type='T'/>", XSDErrors.CODE_MISSING_DEFINITION},
            {"<xs:complexType name='t'><xs:complexContent><xs:extension base='B'/></xs:complexContent></xs:complexType>", XSDErrors.CODE_MISSING_BASE_TYPE_DEFINITION},
            {"<xs:complexType name='t'><xs:complexContent><xs:extension base='t'/></xs:complexContent></xs:complexType>", XSDErrors.CODE_TYPE_DERIVATION_NOT_OK},
            {"<xs:element name='e' type='xs:strung'/>", XSDErrors.CODE_MISSING_BUILT_IN_TYPE},
            {"<xs:simpleType name='s'><xs:restriction base='xs:string'><xs:length value='x'/></xs:restriction></xs:simpleType>", XSDErrors.CODE_INCORRECT_FACETS},
            {"<xs:element name='e' type='q:t'/>", XSDErrors.CODE_UNABLE_TO_RESOLVE_QNAME},
            {"<xs:element name='e' substitutionGroup='f'/><xs:element name='f' substitutionGroup='e'/>", XSDErrors.CODE_RECURSIVE_EQUIVCLASS},
            {"<xs:element name='e' substitutionGroup='f'/>", XSDErrors.CODE_MISSING_EQUIVCLASS_DECLARATION},
            {"<xs:attribute name='a' default='1' fixed='2'/>", XSDErrors.CODE_DEFAULT_FIXED_CANNOT_COEXIST},
            {"<xs:complexType name='t'><xs:attribute ref='a'/></xs:complexType>", XSDErrors.CODE_MISSING_DECLARATION},
            {"<xs:complexType name='t'><xs:sequence><xs:element name='c'><xs:complexType><xs:complexContent><xs:restriction base='t'/>"
                + "</xs:complexContent></xs:complexType></xs:element></xs:sequence></xs:complexType>", XSDErrors.CODE_RESTRICT_PARENT_NOT_SUPPORTED},
            {"<xs:complexType name='b'/><xs:complexType name='t'><xs:complexContent><xs:restriction base='b'>"
                + "<xs:attribute name='z'/></xs:restriction></xs:complexContent></xs:complexType>", XSDErrors.CODE_TYPE_DERIVATION_NOT_OK},
            {"<xs:group name='g'><xs:sequence><xs:group ref='g'/></xs:sequence></xs:group><xs:complexType name='t'><xs:group ref='g'/></xs:complexType>", XSDErrors.CODE_INVALID_SYNTAX},
            {"<xs:element name='e'><xs:complexType><xs:sequence maxOccurs='x'/></xs:complexType></xs:element>", XSDErrors.CODE_INVALID_SYNTAX},
        };
        for (String[] c : cases) {
            // compileBody uses a new Namespace each time, so the cases cannot affect one another.
            Values result = compileBody(c[0]);
            assertFalse(result.getBoolean("isSuccessful"), c[0]);
            assertEquals(c[1], code(result), c[0] + " " + result);
        }
    }

    @Test
    void includesAndRedefinesByLocation() throws Exception {
        // base.xsd and inc.xsd have no target namespace; they are pulled into the urn:r schema by
        // redefine and include.
        String base = "<xs:schema " + XS + "><xs:complexType name='T'><xs:sequence><xs:element name='a'/></xs:sequence></xs:complexType>"
            + "<xs:element name='e' type='T'/></xs:schema>";
        String main = "<xs:schema " + XS + " targetNamespace='urn:r' xmlns='urn:r'><xs:redefine schemaLocation='base.xsd'>"
            + "<xs:complexType name='T'><xs:complexContent><xs:extension base='T'><xs:sequence><xs:element name='b'/></xs:sequence>"
            + "</xs:extension></xs:complexContent></xs:complexType></xs:redefine><xs:include schemaLocation='inc.xsd'/></xs:schema>";
        String inc = "<xs:schema " + XS + "><xs:element name='i' type='T'/></xs:schema>";
        Values result = compile(new Namespace(), "r:main", source("file:/x/main.xsd", main), source("file:/x/base.xsd", base),
            source("file:/x/inc.xsd", inc));
        assertTrue(result.getBoolean("isSuccessful"), result.toString());
        NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");
        // The redefined and included documents merge into a single schema, with no separate
        // entries of their own.
        assertEquals(1, schemas.length);
        assertEquals(Arrays.asList("e", "i"), names(schemas[0].elements(), WmElement::getName));
        assertEquals(Arrays.asList("T"), names(schemas[0].types(), WmComplexType::getName));
        // The redefined T extends the original, which the element e of base.xsd now has too.
        WmComplexType t = (WmComplexType) schemas[0].getElement("e").getType();
        assertNotNull(t.getElement(QName.create(null, "a"), 1));
        assertNotNull(t.getElement(QName.create(null, "b"), 1));

        // A redefinition must extend the type of the same name; extending U is reported as a base
        // name mismatch.
        String wrong = main.replace("base='T'", "base='U'");
        assertEquals(XSDErrors.CODE_REDEFINE_BASE_NAME_MISMATCH, code(compile(new Namespace(), "r:main", source("file:/x/main.xsd", wrong),
            source("file:/x/base.xsd", base), source("file:/x/inc.xsd", inc))));
        // A source without a redefine leaves the current-schema stack as it was.
        XSDSource plain = new XSDSource();
        plain.put(XSDSource.KEY_XSD, inc);
        XSDWorkspace ws = new XSDWorkspace();
        // Builds the schema infosets from a bare source and runs only the redefine pass.
        assertTrue(XSDCompiler.runRedefinePass(XSDCompiler.generateSISs(new XSDSource[] {plain}), ws));
        assertTrue(ws.stack.isEmpty());
    }

    @Test
    void failsWhenTheSchemaCannotBeRegisteredOrIsInvalid() throws Exception {
        Namespace ns = new Namespace();
        assertTrue(compile(ns, "dup:s", source(null, order("1", "note"))).getBoolean("isSuccessful"));
        // The second compile under the same name fails because dup:s is already registered.
        assertFalse(compile(ns, "dup:s", source(null, order("1", "note"))).getBoolean("isSuccessful"));
        // Xerces finds what the passes do not check: an element with both a type and an inline type.
        Values xerces = compile(new Namespace(), "x:s", source(null, order("1", "note").replace("type='a:OrderType'/>",
            "type='a:OrderType'><xs:complexType/></xs:element>")));
        assertFalse(xerces.getBoolean("isSuccessful"));
        // The first error comes from the Xerces parser, so its message starts with the parser's
        // name.
        assertTrue(xerces.getValuesArray("errors")[0].getString("errorMessage").startsWith("Xerces Java parser"));
        // With a schema for schemas registered, an XSD it does not allow is rejected before the passes.
        String structures = "<xs:schema " + XS + " targetNamespace='http://www.w3.org/2001/XMLSchema' elementFormDefault='qualified'>"
            + "<xs:element name='schema'><xs:complexType><xs:sequence><xs:element name='element' maxOccurs='unbounded'/></xs:sequence>"
            + "<xs:anyAttribute/></xs:complexType></xs:element></xs:schema>";
        Namespace checked = new Namespace();
        // Registering it at this name is what makes the next compile validate its XSD first.
        assertTrue(XSDCompiler.compile(checked, null, NSName.create("pub.schema.w3c:structures"), new IData[] {source(null, structures)},
            false, false, true, Locale.ENGLISH, null, null, false, false).getBoolean("isSuccessful"));
        Values invalid = compile(checked, "c:s", source("file:/c.xsd", order("1", "note")));
        assertFalse(invalid.getBoolean("isSuccessful"));
        // The failure carries a top-level message and the source url alongside the first error
        // code.
        assertEquals(Arrays.asList(XSDCompiler.INVALID_SCHEMA, "file:/c.xsd", "NV-003"), Arrays.asList(invalid.getString("message"), invalid.getString("url"), code(invalid)));
    }
}

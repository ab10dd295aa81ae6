package com.wm.data.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.QName;
import com.wm.util.Values;

class XmlInfoSetToXmlData2Test {
    static final String XSI = "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";

    /** Node data of a string field (role 1 element, 2 attribute, 8 simple content). */
    static Values str(String name, int role) {
        return new Values(new Object[][] {{"field_name", name}, {"field_type", "string"}, {"role", role}});
    }

    /** Node data of an XML content record of the model. */
    static Values rec(String name, int role, int model, Values... fields) {
        return new Values(new Object[][] {{"field_name", name}, {"field_type", "record"}, {"role", role},
            {"field_is_xml_content", true}, {"modelType", model}, {"rec_fields", fields}});
    }

    /** Registers the record in the namespace as the document type of an element or schema type. */
    static NSRecord register(Namespace ns, Values data, String node, QName element, QName type) throws Exception {
        NSRecord r = NSRecord.createRecord(ns, data);
        r.setNSName(NSName.create(node));
        r.setPackage(ns.createPackage("XmlInfoSetTest"));
        required(r);
        r.setUniversalName(element);
        r.setSchemaTypeName(type);
        ns.registerRecord(r);
        return r;
    }

    /** Every field occurs once, as the schema side sets it. */
    static void required(NSRecord r) {
        for (NSField f : r.getFields()) {
            f.setMin(1);
            f.setMax(1);
            if (f instanceof NSRecord) required((NSRecord)f);
        }
    }

    /** doc = sequence of a, b (0..unbounded), item (attributes id, lang; group of x), note (attribute, text), opts (all of p, q). */
    static NSRecord docType(Namespace ns) throws Exception {
        NSRecord doc = register(ns, rec("{1}doc", 1, 1, str("{1}a", 1), str("{1}b", 1),
            rec("{1}item", 1, 6, rec("*attributes", 2, 7, str("id", 2), str("lang", 2)), rec("{1}*group", 7, 1, str("{1}x", 1))),
            rec("{1}note", 1, 6, rec("*attributes", 2, 7, str("id", 2)), str("*simple", 8)),
            rec("{1}opts", 1, 3, str("{1}p", 1), str("{1}q", 1))), "xist:doc", QName.create(null, "doc"), null);
        doc.getFieldByName("{1}b").setMin(0);
        doc.getFieldByName("{1}b").setMax(-1);
        doc.getFieldByName("{1}note").setMin(0);
        ((NSRecord)((NSRecord)doc.getFieldByName("{1}item")).getFieldByName("*attributes")).getFieldByName("lang").setMin(0);
        return doc;
    }

    static Document dom(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static List<String> codes(XmlInfoSetToXmlData2 conv) {
        List<String> codes = new ArrayList<String>();
        for (Values v : (Values[])conv.getErrors()) codes.add(v.getString("errorCode"));
        return codes;
    }

    @Test
    void convertsAValidDocument() throws Exception {
        XmlInfoSetToXmlData2 conv = new XmlInfoSetToXmlData2(docType(new Namespace()));
        IData out = conv.convertXmlDocument(dom("<doc xmlns:p='urn:p'><a xsi:nil='false' " + XSI + ">1</a><b>2</b><b>3</b>"
            + "<item id='7'><x>X</x></item><note id='n'>hello</note><opts><q>Q</q><p>P</p></opts></doc>"));
        assertEquals("{*namespace={{1}doc={p=urn:p}}, {1}doc={*namespace={{1}a={xsi=http://www.w3.org/2001/XMLSchema-instance}}, "
            + "*instance={{1}a={nil=false}}, {1}a=1, {1}b=[2, 3], {1}item={*attributes={id=7}, {1}*group={{1}x=X}}, "
            + "{1}note={*attributes={id=n}, *simple=hello}, {1}opts={{1}q=Q, {1}p=P}}}", out.toString());
        assertTrue(conv.isValid());
        assertEquals(0, conv.getErrorCount());
    }

    @Test
    void reportsWhatAnInvalidDocumentBreaks() throws Exception {
        XmlInfoSetToXmlData2 conv = new XmlInfoSetToXmlData2(docType(new Namespace()));
        IData out = conv.convertXmlDocument(dom("<doc><a>1</a><item bad='1'><x>X</x></item><opts><p>P</p></opts><zzz/></doc>"));
        // extraneous and missing attribute (counted once), missing q, then zzz: undeclared and extraneous
        assertEquals(List.of("XV-23", "XV-24", "XV-21", "XV-28", "XV-22"), codes(conv));
        assertEquals(5, conv.getErrorCount());
        assertFalse(conv.isValid());
        assertEquals("Element {0} is not allowed here", ((Values[])conv.getErrors())[4].getString("errorMessage"));
        // the content did not conform, so the children are kept as they came
        assertEquals("{{1}a=1, {1}item={*attributes={bad=1}, {1}*group={{1}x=X}}, {1}opts={{1}p=P}, {1}zzz=}",
            Values.use(out).get("{1}doc").toString());
    }

    @Test
    void groupsTypesAndPrefixesResolve() throws Exception {
        Namespace ns = new Namespace();
        // a nested group gets its own entry and the outer sequence goes on after it
        NSRecord seq = register(ns, rec("{1}seq", 1, 1, str("{1}a", 1), rec("{1}*group", 7, 1, str("{1}c", 1), str("{1}d", 1)),
            str("{1}e", 1), rec("{1}t", 1, 1, str("{1}v", 1)), rec("{1}*any", 1, 8)), "xist:seq", QName.create("urn:s", "seq"), null);
        seq.getFieldByName("{1}*any").setProcess(NSField.PC_SKIP);
        ((NSRecord)seq.getFieldByName("{1}*group")).getFieldByName("{1}d").setMax(-1);
        register(ns, rec("{1}T", 1, 1, str("{1}w", 1)), "xist:T", null, QName.create("urn:p", "T"));
        XmlInfoSetToXmlData2 conv = new XmlInfoSetToXmlData2(seq);
        IData out = conv.convertXmlDocument(dom("<s:seq xmlns:s='urn:s' xmlns:p='urn:p' " + XSI + "><a>1</a><c>2</c><d>3</d><e>4</e>"
            + "<t xsi:type='p:T'><w>5</w></t><x:f xmlns:x='urn:x'>6</x:f></s:seq>"));
        // the prefix of xsi:type is resolved in the scope of an ancestor; the wildcard takes f unchecked
        assertEquals("{*namespace={{1}seq={p=urn:p, s=urn:s, xsi=http://www.w3.org/2001/XMLSchema-instance}}, {1}seq={*instance={{1}t={type=T#urn:p}}, "
            + "{1}a=1, {1}*group={{1}c=2, {1}d=[3]}, {1}e=4, {1}t={{1}w=5}, {1}*any={*ncName=f, *namespace=urn:x, *content=6}}}", out.toString());
        assertTrue(conv.isValid());

        // a document that ends inside the nested group still gives the outer content
        IData part = new XmlInfoSetToXmlData2(seq).convertXmlDocument(dom("<s:seq xmlns:s='urn:s'><a>1</a><c>2</c><d>3</d></s:seq>"));
        assertEquals("{{1}a=1, {1}*group={{1}c=2, {1}d=[3]}}", Values.use(part).get("{1}seq").toString());
        // a repeated field whose first occurrence gives no value keeps its own entry
        IData gap = new XmlInfoSetToXmlData2(seq).convertXmlDocument(dom("<s:seq xmlns:s='urn:s'><a>1</a><c>2</c><d><zz/></d><d>3</d></s:seq>"));
        assertEquals("{{1}a=1, {1}*group={{1}c=2, {1}d=[null, 3]}}", Values.use(gap).get("{1}seq").toString());

        XmlInfoSetToXmlData2 undeclared = new XmlInfoSetToXmlData2(seq);
        assertEquals("Unexpected bad dom model received", assertThrows(RuntimeException.class,
            () -> undeclared.convertXmlDocument(dom("<s:seq xmlns:s='urn:s' " + XSI + "><a xsi:type='q:T'>1</a></s:seq>"))).getMessage());

        // a wrong element where a required one belongs; an undeclared element a strict wildcard takes
        XmlInfoSetToXmlData2 wrong = new XmlInfoSetToXmlData2(seq);
        wrong.convertXmlDocument(dom("<s:seq xmlns:s='urn:s'><c>2</c></s:seq>"));
        assertEquals(List.of("XV-20"), codes(wrong));
        seq.getFieldByName("{1}*any").setProcess(NSField.PC_STRICT);
        XmlInfoSetToXmlData2 strict = new XmlInfoSetToXmlData2(seq);
        strict.convertXmlDocument(dom("<s:seq xmlns:s='urn:s'><a>1</a><c>2</c><d>3</d><e>4</e><t><v>5</v></t><f>6</f></s:seq>"));
        assertEquals(List.of("XV-28"), codes(strict));
    }

    static String convert(NSRecord format, String xml, List<String> codes) throws Exception {
        XmlInfoSetToXmlData2 conv = new XmlInfoSetToXmlData2(format);
        IData out = conv.convertXmlDocument(dom(xml));
        codes.addAll(conv.getErrors() == null ? List.of() : codes(conv));
        return out.toString();
    }

    @Test
    void choicesAndNestedGroupsEndWhereTheyShould() throws Exception {
        Namespace ns = new Namespace();
        List<String> codes = new ArrayList<String>();
        // what follows a satisfied choice is placed after it, and a second alternative is extraneous
        NSRecord ch = register(ns, rec("{1}ch", 1, 1, str("{1}k", 1), rec("{1}*group", 7, 2, str("{1}p", 1), str("{1}q", 1)),
            str("{1}after", 1)), "xist:ch", QName.create(null, "ch"), null);
        assertEquals("{{1}ch={{1}k=, {1}*group={{1}p=P}, {1}after=A}}", convert(ch, "<ch><k/><p>P</p><after>A</after></ch>", codes));
        NSRecord oc = register(ns, rec("{1}oc", 1, 2, str("{1}open", 1), str("{1}closed", 1)), "xist:oc", QName.create(null, "oc"), null);
        convert(oc, "<oc><open>y</open><closed>n</closed></oc>", codes);
        convert(oc, "<oc><open>y</open><zz/></oc>", codes);

        // a nested group may be left out or repeated as its bounds allow
        NSRecord ng = register(ns, rec("{1}ng", 1, 1, str("{1}k", 1), rec("{1}*group", 7, 1, str("{1}o", 1), str("{1}v", 1)),
            str("{1}after", 1)), "xist:ng", QName.create(null, "ng"), null);
        ng.getFieldByName("{1}*group").setMin(0);
        ng.getFieldByName("{1}*group").setMax(-1);
        assertEquals("{{1}ng={{1}k=, {1}after=}}", convert(ng, "<ng><k/><after/></ng>", codes));
        assertEquals("{{1}ng={{1}k=, {1}*group=[{{1}o=1, {1}v=2}, {{1}o=3, {1}v=4}], {1}after=}}",
            convert(ng, "<ng><k/><o>1</o><v>2</v><o>3</o><v>4</v><after/></ng>", codes));
        assertEquals(List.of("XV-22", "XV-28", "XV-22"), codes);

        // a wildcard within a sequence leaves the following child to its own field
        NSRecord wc = register(ns, rec("{1}wc", 1, 1, rec("{1}*any", 1, 8), str("{1}z", 1)), "xist:wc", QName.create(null, "wc"), null);
        wc.getFieldByName("{1}*any").setProcess(NSField.PC_SKIP);
        assertEquals("{{1}wc={{1}*any={*ncName=f, *namespace=, *content=6}, {1}z=7}}", convert(wc, "<wc><f>6</f><z>7</z></wc>", codes));
        // a repeating wildcard of one namespace takes its elements, then the next field the next one
        wc.getFieldByName("{1}*any").setMax(-1);
        wc.getFieldByName("{1}*any").setAnyMode((byte)3);
        wc.getFieldByName("{1}*any").setAnyURIList(" urn:x ");
        assertEquals("{*namespace={{1}wc={x=urn:x}}, {1}wc={{1}*any={*ncName=f, *namespace=urn:x, *content=6}, "
            + "{1}*any={*ncName=g, *namespace=urn:x, *content=7}, {1}z=8}}", convert(wc, "<wc xmlns:x='urn:x'><x:f>6</x:f><x:g>7</x:g><z>8</z></wc>", codes));
        // an element the wildcard does not take stays in the literal form
        assertEquals("{{1}wc={{1}f=6, {1}z=7}}", convert(wc, "<wc><f>6</f><z>7</z></wc>", codes));
        assertEquals(List.of("XV-22", "XV-28", "XV-22", "XV-28", "XV-20"), codes);
    }

    @Test
    void rootsComeFromTheDirectingTypeAndEmptyElementsConvert() throws Exception {
        // a simple root is a field of the directing type, an unknown one is reported;
        // an empty element with attributes gives them, converted and checked
        NSRecord root = register(new Namespace(), rec("root", 3, 1, str("{1}remark", 1),
            rec("{1}e", 1, 6, rec("*attributes", 2, 7, str("id", 2))), rec("{1}m", 1, 4)), "xist:root", null, null);
        List<String> codes = new ArrayList<String>();
        assertEquals("{{1}remark=hi}", convert(root, "<remark>hi</remark>", codes));
        assertEquals("{{1}e={*attributes={id=1}}}", convert(root, "<e id='1'/>", codes));
        // comments are no text and no content
        assertEquals("{{1}remark=hi}", convert(root, "<remark>h<!--c-->i</remark>", codes));
        assertEquals("{{1}e={*attributes={id=1}}}", convert(root, "<e id='1'><!--c--></e>", codes));
        assertEquals(List.of(), codes);
        assertEquals("{{1}zz=}", convert(root, "<zz/>", codes));
        convert(root, "<e bad='1'/>", codes);
        // an element inside an empty type is extraneous, and the conversion ends
        assertEquals("{{1}m={{1}x=}}", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> convert(root, "<m><x/></m>", codes)));
        assertEquals(List.of("XV-28", "XV-23", "XV-24", "XV-28", "XV-22"), codes);
    }
}

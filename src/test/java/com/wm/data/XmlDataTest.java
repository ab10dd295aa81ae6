/*
 * Tests for the static XmlData builders and accessors and for XmlDataTag naming, checked through
 * toString. Complex values hold *attributes and *simple. Group values map particle-prefixed
 * element keys. Any values hold *ncName, *namespace and *content. Misuse throws a specific
 * XmlDataException subtype.
 */
package com.wm.data;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XmlDataTest {
    /**
     * A has no namespace, so its key is {1}a. B adds #urn:x after its name.
     */
    static final XmlDataElementTag A = new XmlDataElementTag("a"), B = new XmlDataElementTag("b", "urn:x");

    @Test
    void buildsAndInspectsDocuments() {
        // String content of a complex value is stored under *simple.
        IData cv = XmlData.createComplexValue(XmlData.createAttributes(new XmlDataAttributeTag("id"), "7"), "hello");
        assertEquals("{*attributes={id=7}, *simple=hello}", cv.toString());
        assertEquals("hello", XmlData.getContent(cv));
        IData g = XmlData.createGroupValue(A, "1", B, new String[] {"x", "y"});
        assertEquals("{{1}a=1, {1}b#urn:x=[x, y]}", g.toString());
        // Without attributes, the content given is returned as the same object, not a copy.
        assertSame(g, XmlData.getContent(XmlData.createComplexValue(null, g)));
        // For a substitution head, *ncName gets the *substitution- prefix, and *content holds the
        // member element and its value.
        IData any = XmlData.createAny(new XmlDataSubstitutionTag("head"), new XmlDataElementTag("member"), "mv");
        assertEquals("{*ncName=*substitution-head, *namespace=null, *content={{1}member=mv}}", any.toString());
        assertEquals("{1}member", XmlData.getAnyValueKey(any).getFullName());
        assertEquals("mv", XmlData.getAnyValue(any));
        IData any2 = XmlData.createAny(new XmlDataSubstitutionTag("head"), XmlData.createSubstitution(new XmlDataElementTag("member"), "mv"));
        // An any built from a substitution document equals the one built from tag and value.
        assertTrue(XmlData.equalTo(any, any2));
        // The same entries in another order are not equal, so equalTo depends on order.
        assertFalse(XmlData.equalTo(g, XmlData.createGroupValue(B, new String[] {"x", "y"}, A, "1")));
        IData plain = XmlData.createAny(new XmlDataElementTag("e", "urn:e"), "v");
        // The partial name joins the ncName and namespace with #, without the particle prefix.
        assertEquals("e#urn:e", XmlData.getAnyKey(plain).getPartialName());
        assertEquals("v", XmlData.getAnyObject(plain));
    }

    @Test
    void settersKeepTheAnyShape() {
        IData any = XmlData.createAny(new XmlDataSubstitutionTag("head"), new XmlDataElementTag("member"), "mv");
        XmlData.setAnyValue(any, "nv"); // the substitution wrapper stays
        assertEquals("nv", XmlData.getAnyValue(any));
        // Only the member key inside *content changes, and the value nv stays.
        XmlData.setAnyValueKey(any, new XmlDataElementTag("other"));
        assertEquals("{*ncName=*substitution-head, *namespace=null, *content={{1}other=nv}}", any.toString());
        // the key of a substitution carries its prefix once, so writing it back changes nothing
        assertEquals("{1}*substitution-head", XmlData.getAnyKey(any).getFullName());
        XmlData.setAnyKey(any, XmlData.getAnyKey(any));
        assertEquals("{*ncName=*substitution-head, *namespace=null, *content={{1}other=nv}}", any.toString());
        IData plain = XmlData.createAny(new XmlDataElementTag("e"), "v");
        XmlData.setAnyValue(plain, "w");
        XmlData.setAnyKey(plain, new XmlDataElementTag("f", "urn:f"));
        // For a plain element, setAnyKey writes the ncName and namespace as separate entries, and
        // setAnyValue replaces *content.
        assertEquals("{*ncName=f, *namespace=urn:f, *content=w}", plain.toString());
    }

    @Test
    void namesTags() {
        // "{2}item#urn" splits into particle 2, ncName item and namespace urn.
        XmlDataTag t = XmlDataTag.createFromFullName("{2}item#urn");
        assertEquals("item", t.getNcName());
        assertEquals("urn", t.getXmlNs());
        assertEquals(2, t.getParticleId());
        assertEquals("item#urn", t.getPartialName());
        // A name with *group gives a group tag, and false as the second argument gives an
        // attribute tag.
        assertTrue(XmlDataTag.createInstanceFromFullName("{1}*group", true) instanceof XmlDataGroupTag);
        assertTrue(XmlDataTag.createInstanceFromFullName("id", false) instanceof XmlDataAttributeTag);
        // A tag made without a particle gets particle 1 in its full name.
        assertEquals("{1}b#urn:x", B.getFullName());
        // equal tags hash alike, so they serve as keys
        assertTrue(new java.util.HashSet<>(java.util.List.of(A)).contains(XmlDataElementTag.createFromFullName("a")));
    }

    @Test
    void misuseThrowsXmlDataException() {
        // A tag without its value is a FormatError, and a plain string where a tag belongs is a
        // TagAndContentConflict.
        assertThrows(XmlDataException.FormatError.class, () -> XmlData.createAttributes(new XmlDataAttributeTag("a")));
        assertThrows(XmlDataException.TagAndContentConflict.class, () -> XmlData.createAttributes("a", "1"));
        assertThrows(XmlDataException.UnsupportedType.class, () -> XmlData.createComplexValue(null, 5));
        // A substitution head needs a substitution document, not an empty complex value.
        assertThrows(XmlDataException.FormatError.class, () -> XmlData.createAny(new XmlDataSubstitutionTag("h"), XmlData.createComplexValue()));
        assertThrows(XmlDataException.FormatError.class, () -> XmlData.getContent(null));
        // An empty complex value is not an any, so it has no key.
        assertThrows(XmlDataException.FormatError.class, () -> XmlData.getAnyKey(XmlData.createComplexValue()));
        assertThrows(XmlDataException.UnsupportedType.class, () -> XmlData.setAnyValue(XmlData.createAny(A, "v"), 3));

        XmlDataCursor c = XmlData.getXmlDataCursor(XmlData.createGroupValue(B, new String[] {"x", "y"}));
        // Before first, the cursor has no entry to read.
        assertThrows(XmlDataException.UnpositionedCursor.class, () -> c.get());
        c.first();
        // b holds an array, so reading or deleting needs an index, and index 2 is past its two
        // items.
        assertThrows(XmlDataException.IndexRequired.class, () -> c.get());
        assertThrows(XmlDataException.IndexRequired.class, () -> c.delete());
        assertThrows(XmlDataException.IndexOutOfRange.class, () -> c.get(2));
        // A complex value cannot go into an array of strings, and a group tag cannot take string
        // content.
        assertThrows(XmlDataException.TypeConflict.class, () -> c.insertAfter(XmlData.createComplexValue(), 0));
        assertThrows(XmlDataException.TagAndContentConflict.class, () -> c.insertAfter(new XmlDataGroupTag(), "s"));
        assertThrows(XmlDataException.UnsupportedType.class, () -> c.set(5, 0));
    }
}

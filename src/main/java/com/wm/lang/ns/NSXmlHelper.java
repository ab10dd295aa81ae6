package com.wm.lang.ns;

import com.wm.util.QName;

/**
 * Makes the document type fields that stand for XML schema components. Every field it makes is
 * XML (it has a role) and every record has a field list and is XML content, so a model type can
 * be set once fields are in. Elements are named "{1}ncName#namespace", attributes
 * "ncName#namespace" (no "#" part without a namespace), wildcards "{1}*any". A type with
 * attributes is a record of model typeWithAttributes holding "*attributes" and its content: a
 * "{1}*group" record for element content, a "*simple" field for simple content, nothing when
 * empty. The schema and doctype domains are not used here: a registered document type is found
 * in the domain of its package.
 */
public class NSXmlHelper {

    public static final byte ROLE_ELEMENT = 1;
    public static final byte ROLE_ATTRIBUTE = 2;
    public static final byte ROLE_GROUP = 7;
    public static final byte ROLE_SIMPLE = 8;
    public static final byte ROLE_SUBSTITUTION = 11;

    static final String ELEMENT_PREFIX = "{1}";

    Namespace ns;
    String uri;

    public NSXmlHelper(Namespace ns, String schemaDomain, String doctypeDomain) {
        this.ns = ns;
    }

    /**
     * The origin URI the records made from now on carry.
     */
    public void setURI(String uri) {
        this.uri = uri;
    }

    <F extends NSField> F xml(F field, byte role) {
        field.setRole(role);
        field.isXmlContent = true;
        field.originURI = uri;
        field.setMin(1);
        field.setMax(1);
        return field;
    }

    NSRecord record(String name, byte role, int model) {
        NSRecord r = xml(new NSRecord(ns, name, 0), role);
        r.setModelType(model);
        return r;
    }

    NSField field(String name, byte role) {
        return xml(new NSField(ns, NSField.TYPE, name, NSField.FIELD_STRING, 0), role);
    }

    /**
     * The field for a complex type (role 3) or an element of one (role 1, named "{1}name"). kind
     * is 0 for empty content, 1 for simple content (a string field when there are no
     * attributes), 2 for element content and 3 for mixed content.
     */
    public NSField createTypeStructure(String name, boolean hasAttributes, int kind, byte role) {
        String n = role == ROLE_ELEMENT ? ELEMENT_PREFIX + name : name;
        if (!hasAttributes) {
            return kind == 1 ? field(n, role) : record(n, role, kind == 0 ? NSRecord.MODEL_EMPTY : NSRecord.MODEL_SEQUENCE);
        }
        NSRecord r = record(n, role, NSRecord.MODEL_TYPEWITHATTRIBUTES);
        r.addField(record(NSRecord.NAME_ATTRIBUTES, ROLE_ATTRIBUTE, NSRecord.MODEL_ATTRIBUTES));
        if (kind == 1) {
            r.addField(field(NSRecord.NAME_SIMPLE, ROLE_SIMPLE));
        } else if (kind > 1) {
            r.addField(createGroupRecord());
        }
        return r;
    }

    /**
     * The record that takes the content model of a type record: the record itself, its group
     * record when it has attributes; null when the content is empty or simple.
     */
    public NSRecord getXmlModel(NSRecord rec) {
        switch (rec.modelType()) {
        case NSRecord.MODEL_TYPEWITHATTRIBUTES:
            for (NSField f : rec.getFields()) {
                if (f.role() == ROLE_GROUP) {
                    return (NSRecord)f;
                }
            }
            return null;
        case NSRecord.MODEL_EMPTY:
        case NSRecord.MODEL_SIMPLE:
            return null;
        default:
            return rec;
        }
    }

    /**
     * A reference to the node of a complex global element.
     */
    public NSField createComplexElementRef(String name, NSName target) {
        return xml(new NSRecordRef(ns, ELEMENT_PREFIX + name, target, 0), ROLE_ELEMENT);
    }

    public NSField createSimpleElementRef(String name, NSName target) {
        return xml(new NSFieldRef(ns, ELEMENT_PREFIX + name, target, 0), ROLE_ELEMENT);
    }

    /**
     * A choice between a substitution group head and its members. The name is "-ncName#namespace"
     * (no "#" part without a namespace), the head's qualified name, which becomes its universal
     * name.
     */
    public NSRecord createSubstitutionRecord(String name) {
        NSRecord r = record(name, ROLE_SUBSTITUTION, NSRecord.MODEL_CHOICE);
        int i = name.indexOf('#');
        r.setUniversalName(QName.create(i < 0 ? null : name.substring(i + 1), name.substring(1, i < 0 ? name.length() : i)));
        return r;
    }

    public NSField createAttribute(String name, String xmlns) {
        NSField f = field(xmlns == null || xmlns.isEmpty() ? name : name + "#" + xmlns, ROLE_ATTRIBUTE);
        f.setXmlNamespaceFromString(xmlns);
        return f;
    }

    public NSField createSimpleElement(String name, String xmlns) {
        NSField f = field(ELEMENT_PREFIX + name, ROLE_ELEMENT);
        f.setXmlNamespaceFromString(xmlns);
        return f;
    }

    /**
     * An element of xsd:anyType: any attributes, and content that is read as text.
     */
    public NSField createAnyType(String name) {
        NSRecord r = record(ELEMENT_PREFIX + name, ROLE_ELEMENT, NSRecord.MODEL_TYPEWITHATTRIBUTES);
        NSRecord g = createGroupRecord();
        g.addField(field(NSRecord.NAME_SIMPLE, ROLE_SIMPLE));
        r.addField(g);
        r.addField(createAnyAttribute());
        return r;
    }

    /**
     * An element whose content is the record of a named complex type.
     */
    public NSField createElementComplexTypeRef(String name, NSName target, String xmlns) {
        NSRecordRef r = xml(new NSRecordRef(ns, ELEMENT_PREFIX + name, target, 0), ROLE_ELEMENT);
        r.setXmlNamespaceFromString(xmlns);
        return r;
    }

    /**
     * A sequence record for a group of particles.
     */
    public NSRecord createGroupRecord() {
        return record(ELEMENT_PREFIX + NSRecord.NAME_GROUP, ROLE_GROUP, NSRecord.MODEL_SEQUENCE);
    }

    public NSFieldRef createAttributeRef(String name, NSName target) {
        return xml(new NSFieldRef(ns, name, target, 0), ROLE_ATTRIBUTE);
    }

    /**
     * Adds the attribute to the "*attributes" record of rec; false when rec has none or it has an
     * attribute of that name already.
     */
    public boolean addAttribute(NSRecord rec, NSField attribute) {
        NSRecord atts = getAttributes(rec);
        if (atts == null || atts.getFieldByName(attribute.getName()) != null) {
            return false;
        }
        atts.addField(attribute);
        return true;
    }

    public NSField createAnyAttribute() {
        return record(NSRecord.NAME_ANYATTRIBUTE, ROLE_ATTRIBUTE, NSRecord.MODEL_ANYATTRIBUTE);
    }

    public void removeAttributeRecord(NSRecord rec) {
        NSRecord atts = getAttributes(rec);
        if (atts != null) {
            rec.removeField(atts);
        }
    }

    /**
     * The "*attributes" record of rec; null when it has none.
     */
    public NSRecord getAttributes(NSRecord rec) {
        return (NSRecord)rec.getFieldByName(NSRecord.NAME_ATTRIBUTES);
    }

    public NSRecord createAnyElement() {
        return record(ELEMENT_PREFIX + NSRecord.NAME_ANY, ROLE_ELEMENT, NSRecord.MODEL_ANY);
    }
}

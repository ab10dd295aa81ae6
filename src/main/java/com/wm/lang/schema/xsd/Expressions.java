package com.wm.lang.schema.xsd;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.Any;
import com.wm.lang.schema.AnyAttribute;
import com.wm.lang.schema.ComplexModel;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Empty;
import com.wm.lang.schema.Mixed;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.SimpleModel;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmAttributeRef;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.WmElementRef;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * The passes that turn parsed XSD documents into the schema model. redefine and rename settle
 * which components a redefine replaces; symbolize lists the global components of every document;
 * prepare makes the schema objects that others refer to (global elements, complex type shells,
 * attribute groups); translate fills in types, content models and attributes. Problems are
 * reported to the workspace with the XSDErrors codes. The passes keep no state of their own, so
 * one instance serves every compile.
 */
public class Expressions implements XSDErrors {
    static final String XSD = "http://www.w3.org/2001/XMLSchema";
    static final QName ANY_TYPE = QName.create(XSD, "anyType");
    static final QName ANY_SIMPLE_TYPE = QName.create(XSD, "anySimpleType");
    static final List<String> BUILT_INS = Arrays.asList(("anySimpleType string boolean decimal float double duration "
        + "dateTime time date gYearMonth gYear gMonthDay gDay gMonth hexBinary base64Binary anyURI QName NOTATION "
        + "normalizedString token language NMTOKEN NMTOKENS Name NCName ID IDREF IDREFS ENTITY ENTITIES integer "
        + "nonPositiveInteger negativeInteger long int short byte nonNegativeInteger unsignedLong unsignedInt "
        + "unsignedShort unsignedByte positiveInteger").split(" "));
    /**
     * The name a redefined component keeps beside its redefinition ends with this.
     */
    static final String REDEFINED = "$redefined";

    /**
     * A global component: its node, its document and what it became.
     */
    static class Decl {
        ElementNodeBase node;
        SchemaInfoset sis;
        Object built;
        boolean busy;
        boolean done;

        Decl(ElementNodeBase node, SchemaInfoset sis) {
            this.node = node;
            this.sis = sis;
        }
    }

    public static Expressions create() {
        return new Expressions();
    }

    /**
     * Marks the documents that each redefine of this schema names as redefine targets, with the
     * components it replaces to be renamed there. The base of a redefining type, and a
     * redefining group's reference to itself, then point at the renamed original.
     */
    public void redefine(ElementNodeBase schema, XSDWorkspace ws, Object context) throws WMDocumentException {
        Doc d = new Doc(ws, ws.current());
        for (ElementNodeBase r : children(schema, "redefine")) {
            SchemaInfoset target = ws.find(d.sis, attr(r, "schemaLocation"));
            if (target == null) {
                d.error(r, CODE_MISSING_DEFINITION, XSDCompilerMessageBundle.MESSAGE_MISSING_DEFINITION);
                continue;
            }
            target._redefineTarget = true;
            for (ElementNodeBase c : children(r, null)) {
                String name = attr(c, "name");
                target._renames.put(kind(c) + " " + name, name + REDEFINED);
                if ("complexType".equals(c.getLocalName()) || "simpleType".equals(c.getLocalName())) {
                    ElementNodeBase content = child(c, "simpleContent", "complexContent");
                    ElementNodeBase der = child(content != null ? content : c, "extension", "restriction");
                    String base = der == null ? null : attr(der, "base");
                    if (base == null) {
                        d.error(c, CODE_REDEFINE_REQUIRES_BASE, XSDCompilerMessageBundle.MESSAGE_REDEFINE_REQUIRES_BASE);
                    } else if (!base.substring(base.indexOf(':') + 1).equals(name)) {
                        d.error(der, CODE_REDEFINE_BASE_NAME_MISMATCH, XSDCompilerMessageBundle.MESSAGE_REDEFINE_BASE_NAME_MISMATCH);
                    } else {
                        ws.redirects.put(der, name + REDEFINED);
                    }
                } else {
                    redirectSelfReferences(c, c.getLocalName(), name, ws);
                }
            }
        }
    }

    static void redirectSelfReferences(Node n, String kind, String name, XSDWorkspace ws) throws WMDocumentException {
        for (ElementNodeBase c : children(n, null)) {
            String ref = attr(c, "ref");
            if (kind.equals(c.getLocalName()) && ref != null && ref.substring(ref.indexOf(':') + 1).equals(name)) {
                ws.redirects.put(c, name + REDEFINED);
            }
            redirectSelfReferences(c, kind, name, ws);
        }
    }

    /**
     * Passes the renames of a redefine target that it does not declare itself on to the
     * documents it includes or redefines, which are queued for this pass in turn.
     */
    public void rename(ElementNodeBase schema, XSDWorkspace ws, Object context) throws WMDocumentException {
        SchemaInfoset sis = ws.current();
        HashMap<String, String> missing = new HashMap<>(sis._renames);
        for (ElementNodeBase c : components(schema)) {
            missing.remove(kind(c) + " " + attr(c, "name"));
        }
        if (missing.isEmpty()) {
            return;
        }
        for (ElementNodeBase c : children(schema, null)) {
            SchemaInfoset inc = attr(c, "schemaLocation") == null || "import".equals(c.getLocalName()) ? null : ws.find(sis, attr(c, "schemaLocation"));
            if (inc != null && !inc._processed) {
                inc._renames.putAll(missing);
                inc._redefineTarget = true;
                inc.markProcessed();
                ws.renameList.add(inc);
            }
        }
    }

    /**
     * Lists the global components of the document in the workspace; a second component of the
     * same kind and name is an error. The first call also gives each included or redefined
     * document without a target namespace the namespace of the document that includes it.
     */
    public void symbolize(ElementNodeBase schema, XSDWorkspace ws, Object context) throws WMDocumentException {
        if (!ws.chameleonsAdopted) {
            ws.chameleonsAdopted = true;
            for (boolean changed = true; changed;) {
                changed = false;
                for (SchemaInfoset sis : ws.siss) {
                    for (ElementNodeBase c : children(sis.getSchema(), null)) {
                        SchemaInfoset inc = "import".equals(c.getLocalName()) || attr(c, "schemaLocation") == null ? null : ws.find(sis, attr(c, "schemaLocation"));
                        if (inc != null && inc.getTargetNamespace() == null && sis.getTargetNamespace() != null) {
                            inc.setTargetNamespace(sis.getTargetNamespace());
                            inc._chameleon = true;
                            changed = true;
                        }
                    }
                }
            }
        }
        Doc d = new Doc(ws, ws.current());
        for (ElementNodeBase c : components(schema)) {
            String name = d.name(c);
            if (name == null) {
                d.error(c, CODE_INVALID_SYNTAX, XSDCompilerMessageBundle.MESSAGE_INVALID_SYNTAX);
                continue;
            }
            String key = kind(c) + " " + QName.create(d.tns, name);
            Decl old = ws.globals.get(key);
            boolean decl = "element".equals(c.getLocalName()) || "attribute".equals(c.getLocalName());
            if (old == null) {
                ws.globals.put(key, new Decl(c, d.sis));
            } else if (old.sis == d.sis) {
                d.error(c, decl ? CODE_DUPLICATE_DECL_FOUND_IN_THIS_SCHEMA : CODE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA,
                    decl ? XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DECL_FOUND_IN_THIS_SCHEMA : XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA);
            } else {
                d.error(c, decl ? CODE_DUPLICATE_DECL_FOUND_IN_THIS_SCHEMA : CODE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA,
                    decl ? XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DECL_IN_ANOTHER_SCHEMA : XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DEF_IN_ANOTHER_SCHEMA, old.sis.getSource().getURL());
            }
        }
    }

    /**
     * Adds a declaration for each global element to the current schema and makes the complex
     * types and attribute groups that other components refer to.
     */
    public void prepare(ElementNodeBase schema, XSDWorkspace ws, Object context, Object parent) throws WMDocumentException {
        Doc d = new Doc(ws, ws.current());
        for (ElementNodeBase c : components(schema)) {
            Decl decl = d.decl(c);
            if (decl == null) {
                continue;
            }
            QName qn = QName.create(d.tns, d.name(c));
            if ("element".equals(c.getLocalName())) {
                WmElement e = new WmElement(d.schema, 1);
                e.setName(qn.getNCName());
                e.setNamespaceURI(d.tns);
                d.schema.addElement(e);
                decl.built = e;
            } else if ("complexType".equals(c.getLocalName())) {
                decl.built = new WmComplexType(qn);
            } else if ("attributeGroup".equals(c.getLocalName())) {
                AttributeGroup group = new AttributeGroup(decl, ws);
                ws.attrGroups.put(qn, group);
                decl.built = group;
            }
        }
    }

    /**
     * Fills in the global elements and types of the document and adds its types and global
     * attributes to the current schema, in document order. A redefined original is translated
     * when its redefinition needs it, but not listed.
     */
    public void translate(ElementNodeBase schema, XSDWorkspace ws, Object context, Object parent) throws WMDocumentException {
        Doc d = new Doc(ws, ws.current());
        for (ElementNodeBase c : components(schema)) {
            Decl decl = d.decl(c);
            if (decl == null) {
                continue;
            }
            boolean listed = !d.name(c).endsWith(REDEFINED);
            switch (c.getLocalName()) {
            case "element":
                d.element((WmElement) decl.built, c, true);
                break;
            case "complexType":
                ContentType ct = d.complexType(decl);
                if (listed) {
                    d.schema.addType(ct);
                }
                break;
            case "simpleType":
                ContentType st = d.simpleType(decl);
                if (listed && st != null) {
                    d.schema.addType(st);
                }
                break;
            case "attribute":
                WmAttribute a = d.attribute(c, true);
                if (a != null) {
                    d.schema.addAttribute(a);
                }
                break;
            }
        }
    }

    /**
     * The XSD child elements of n (annotations left out), only those of the local name when it
     * is given.
     */
    static ArrayList<ElementNodeBase> children(Node n, String localName) throws WMDocumentException {
        ArrayList<ElementNodeBase> list = new ArrayList<>();
        for (Node c = n.getFirstChildWm(); c != null; c = c.getNextSiblingWm()) {
            if (c instanceof ElementNodeBase && XSD.equals(c.getNamespaceURI()) && !"annotation".equals(c.getLocalName())
                    && (localName == null || localName.equals(c.getLocalName()))) {
                list.add((ElementNodeBase) c);
            }
        }
        return list;
    }

    /**
     * The first XSD child element with one of the local names; null when there is none.
     */
    static ElementNodeBase child(Node n, String... localNames) throws WMDocumentException {
        for (ElementNodeBase c : children(n, null)) {
            if (Arrays.asList(localNames).contains(c.getLocalName())) {
                return c;
            }
        }
        return null;
    }

    /**
     * The global components of the schema element: its declarations and definitions, those
     * inside redefine among them.
     */
    static ArrayList<ElementNodeBase> components(ElementNodeBase schema) throws WMDocumentException {
        ArrayList<ElementNodeBase> list = new ArrayList<>();
        for (ElementNodeBase c : children(schema, null)) {
            if ("redefine".equals(c.getLocalName())) {
                list.addAll(children(c, null));
            } else if (kind(c) != null) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * The symbol space of a component: types share one; null for what is not a component.
     */
    static String kind(ElementNodeBase c) {
        switch (c.getLocalName()) {
        case "complexType":
        case "simpleType":
            return "type";
        case "element":
        case "attribute":
        case "group":
        case "attributeGroup":
            return c.getLocalName();
        default:
            return null;
        }
    }

    static String attr(ElementNodeBase e, String name) {
        return e.getAttribute(null, name);
    }

    /**
     * The work on one document: its infoset, target namespace and schema.
     */
    static class Doc {
        XSDWorkspace ws;
        SchemaInfoset sis;
        String tns;
        NSSchema schema;

        Doc(XSDWorkspace ws, SchemaInfoset sis) {
            this.ws = ws;
            this.sis = sis;
            tns = sis.getTargetNamespace();
            schema = (NSSchema) ws.uriSchemaPairs.get(tns == null ? "$$NULL" : tns);
        }

        void error(ElementNodeBase at, String code, String key, Object... args) {
            String path = "";
            for (Node n = at; n instanceof ElementNodeBase; n = n.getParent()) {
                ElementNodeBase e = (ElementNodeBase) n;
                String id = attr(e, "name") != null ? attr(e, "name") : attr(e, "ref");
                path = "/" + e.getLocalName() + (id != null ? "[" + id + "]" : "") + path;
            }
            ws.addError(sis.getSource().getURL(), path, code, new LocalizedMessage(XSDCompilerMessageBundle.class, key, args));
        }

        /**
         * The component's local name, as the redefine pass renamed it.
         */
        String name(ElementNodeBase c) {
            String name = attr(c, "name");
            String renamed = sis._renames.get(kind(c) + " " + name);
            return renamed != null ? renamed : name;
        }

        /**
         * The workspace entry of the global component; null for a duplicate or nameless one.
         */
        Decl decl(ElementNodeBase c) {
            if (attr(c, "name") == null) {
                return null;
            }
            Decl decl = ws.globals.get(kind(c) + " " + QName.create(tns, name(c)));
            return decl != null && decl.node == c ? decl : null;
        }

        /**
         * The qualified name in the attribute, by the prefixes declared where it stands. A name
         * without namespace in a document that took its namespace from another is in that
         * namespace.
         */
        QName qname(ElementNodeBase e, String attribute) {
            String value = attr(e, attribute).trim();
            int i = value.indexOf(':');
            String ns = e.lookupNamespaceURI(i < 0 ? "" : value.substring(0, i));
            if (ns == null && i > 0) {
                error(e, CODE_UNABLE_TO_RESOLVE_QNAME, XSDCompilerMessageBundle.MESSAGE_UNABLE_TO_RESOLVE_QNAME);
                return null;
            }
            if (ns == null && sis._chameleon) {
                ns = tns;
            }
            String redirect = ws.redirects.get(e);
            return QName.create(ns, redirect != null ? redirect : value.substring(i + 1));
        }

        /**
         * Declares n in the namespace of the document when it is global, or qualified by its
         * form attribute or the schema's default for its kind.
         */
        boolean qualified(ElementNodeBase n, String formDefault) {
            String form = attr(n, "form");
            return form != null ? "qualified".equals(form) : "qualified".equals(attr(sis.getSchema(), formDefault));
        }

        /**
         * Fills in the declaration e of element node n: its type (xsd:anyType when it has none),
         * values and substitution groups.
         */
        void element(WmElement e, ElementNodeBase n, boolean global) throws WMDocumentException {
            ElementNodeBase inline = child(n, "complexType", "simpleType");
            ContentType type;
            if (attr(n, "type") != null) {
                QName qn = qname(n, "type");
                type = qn == null ? null : type(n, qn, false);
            } else if (inline != null && "complexType".equals(inline.getLocalName())) {
                type = complexBody(new WmComplexType(null), inline);
            } else if (inline != null) {
                type = simpleBody(null, inline);
            } else {
                type = new WmComplexTypeRef(ANY_TYPE, null);
            }
            e.setType(type);
            e.setDefaultValue(attr(n, "default"));
            e.setFixedValue(attr(n, "fixed"));
            e.setNullable("true".equals(attr(n, "nillable")));
            e.setAbstract("true".equals(attr(n, "abstract")));
            if (global && attr(n, "substitutionGroup") != null) {
                e.setSubstitutableFor(heads(n));
            }
        }

        /**
         * The names of the substitution group heads the element may stand for: its head, that
         * head's head and so on.
         */
        HashSet heads(ElementNodeBase n) {
            HashSet heads = new HashSet();
            Doc d = this;
            for (ElementNodeBase m = n; attr(m, "substitutionGroup") != null;) {
                QName head = d.qname(m, "substitutionGroup");
                Decl decl = head == null ? null : ws.globals.get("element " + head);
                if (decl == null) {
                    if (m == n && head != null) {
                        error(n, CODE_MISSING_EQUIVCLASS_DECLARATION, XSDCompilerMessageBundle.MESSAGE_MISSING_EQUIVCLASS_DECLARATION);
                    }
                    break;
                }
                if (decl.node == n || !heads.add(head)) {
                    error(n, CODE_RECURSIVE_EQUIVCLASS, XSDCompilerMessageBundle.MESSAGE_RECURSIVE_EQUIVCLASS);
                    break;
                }
                m = decl.node;
                d = new Doc(ws, decl.sis);
            }
            return heads;
        }

        /**
         * The type of the name: a built-in simple type, a reference to xsd:anyType or to a named
         * complex type, or a named simple type. Null, with an error, when there is none; for a
         * base type the error is a missing base type.
         */
        ContentType type(ElementNodeBase at, QName qn, boolean base) throws WMDocumentException {
            if (XSD.equals(qn.getNamespace())) {
                if (qn == ANY_TYPE) {
                    return new WmComplexTypeRef(qn, null);
                }
                if (BUILT_INS.contains(qn.getNCName())) {
                    return new SimpleType(qn);
                }
                error(at, CODE_MISSING_BUILT_IN_TYPE, XSDCompilerMessageBundle.MESSAGE_MISSING_BUILT_IN_TYPE, qn.getNCName());
                return null;
            }
            Decl decl = ws.globals.get("type " + qn);
            if (decl == null) {
                if (base) {
                    error(at, CODE_MISSING_BASE_TYPE_DEFINITION, XSDCompilerMessageBundle.MESSAGE_MISSING_BASE_TYPE_DEFINITION);
                } else {
                    error(at, CODE_MISSING_DEFINITION, XSDCompilerMessageBundle.MESSAGE_MISSING_DEFINITION);
                }
                return null;
            }
            Doc d = new Doc(ws, decl.sis);
            if ("simpleType".equals(decl.node.getLocalName())) {
                return d.simpleType(decl);
            }
            if (base && decl.busy) {
                // The base is still being translated: the derivation leads back to itself.
                boolean parent = false;
                for (Node p = at; p != null; p = p.getParent()) {
                    parent |= p == decl.node;
                }
                if (parent && "restriction".equals(at.getLocalName())) {
                    error(at, CODE_RESTRICT_PARENT_NOT_SUPPORTED, XSDCompilerMessageBundle.MESSAGE_RESTRICT_PARENT_NOT_SUPPORTED);
                } else {
                    error(at, CODE_TYPE_DERIVATION_NOT_OK, XSDCompilerMessageBundle.MESSAGE_TYPE_DERIVATION_NOT_OK);
                }
                return null;
            }
            return new WmComplexTypeRef(qn, d.complexType(decl));
        }

        WmComplexType complexType(Decl decl) throws WMDocumentException {
            if (!decl.done && !decl.busy) {
                decl.busy = true;
                complexBody((WmComplexType) decl.built, decl.node);
                decl.busy = false;
                decl.done = true;
            }
            return (WmComplexType) decl.built;
        }

        /**
         * Fills in complex type ct from its node: an extension gets the base's model followed by
         * its own and the base's attributes before its own; a restriction gets its own model and
         * the base's attributes as it changes them; simple content gets the simple type and an
         * empty model. Mixed content wraps the model in Mixed.
         */
        WmComplexType complexBody(WmComplexType ct, ElementNodeBase n) throws WMDocumentException {
            boolean mixed = "true".equals(attr(n, "mixed"));
            ct.setAbstract("true".equals(attr(n, "abstract")));
            ElementNodeBase content = child(n, "simpleContent", "complexContent");
            ElementNodeBase holder = n;
            ArrayList<Object> atts = new ArrayList<>();
            Model inherited = null;
            boolean checkBase = false;
            if (content != null) {
                mixed |= "true".equals(attr(content, "mixed"));
                holder = child(content, "extension", "restriction");
                QName bq = holder == null || attr(holder, "base") == null ? null : qname(holder, "base");
                if (bq == null) {
                    if (holder == null || attr(holder, "base") == null) {
                        error(content, CODE_INVALID_SYNTAX, XSDCompilerMessageBundle.MESSAGE_INVALID_SYNTAX);
                    }
                    return ct;
                }
                boolean extension = "extension".equals(holder.getLocalName());
                ContentType base = type(holder, bq, true);
                if (base instanceof WmComplexType) {
                    WmComplexType b = (WmComplexType) base;
                    ct.setBase(b);
                    boolean anyAttribute = false;
                    for (Enumeration e = b.attributes(); e.hasMoreElements();) {
                        Object a = e.nextElement();
                        atts.add(a);
                        anyAttribute |= a instanceof AnyAttribute;
                    }
                    checkBase = !extension && bq != ANY_TYPE && !anyAttribute;
                    inherited = extension ? b.getContentModel() : null;
                    if (inherited instanceof Mixed) {
                        mixed = true;
                        inherited = ((Mixed) inherited).first();
                    }
                }
                if ("simpleContent".equals(content.getLocalName())) {
                    SimpleType st = base instanceof SimpleType ? (SimpleType) base : base instanceof WmComplexType ? ((WmComplexType) base).getSimpleType() : null;
                    if (base != null && st == null) {
                        error(holder, CODE_TYPE_DERIVATION_NOT_OK, XSDCompilerMessageBundle.MESSAGE_TYPE_DERIVATION_NOT_OK);
                    } else if (st != null && !extension) {
                        facets(holder);
                        st = new SimpleType(null, st);
                    }
                    ct.setSimpleType(st);
                    inherited = null;
                } else if (base instanceof SimpleType) {
                    error(holder, CODE_TYPE_DERIVATION_NOT_OK, XSDCompilerMessageBundle.MESSAGE_TYPE_DERIVATION_NOT_OK);
                }
            }
            ElementNodeBase p = child(holder, "sequence", "choice", "all", "group");
            int[] occurs = p == null ? null : occurs(p);
            Model model = p == null ? null : particle(p, occurs[0], occurs[1]);
            if (inherited != null && !(inherited instanceof Empty)) {
                if (model != null) {
                    ComplexModel both = new ComplexModel(2, 1, 1);
                    both.add(inherited);
                    both.add(model);
                    model = both;
                } else {
                    model = inherited;
                }
            }
            if (model == null) {
                model = new Empty();
            }
            ct.setContentModel(mixed ? new Mixed(model) : model);
            attributes(holder, atts, checkBase);
            for (Object a : atts) {
                ct.addAttribute(a);
            }
            return ct;
        }

        /**
         * The occurrence bounds of a particle, maxOccurs "unbounded" as -1.
         */
        int[] occurs(ElementNodeBase n) {
            int[] occurs = {1, 1};
            try {
                if (attr(n, "minOccurs") != null) {
                    occurs[0] = Integer.parseInt(attr(n, "minOccurs").trim());
                }
                if (attr(n, "maxOccurs") != null) {
                    occurs[1] = "unbounded".equals(attr(n, "maxOccurs").trim()) ? -1 : Integer.parseInt(attr(n, "maxOccurs").trim());
                }
                if (occurs[0] < 0 || occurs[1] < -1) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException x) {
                error(n, CODE_INVALID_SYNTAX, XSDCompilerMessageBundle.MESSAGE_INVALID_SYNTAX);
            }
            if (occurs[1] != -1 && occurs[1] < occurs[0]) {
                error(n, CODE_INCORRECT_OCCURRENCE, XSDCompilerMessageBundle.MESSAGE_INCORRECT_OCCURRENCE);
            }
            return occurs;
        }

        /**
         * The model of a particle: an element, a wildcard, a group reference (the group's model
         * with the reference's bounds) or a sequence, choice or all of particles. Null when it
         * cannot be made.
         */
        Model particle(ElementNodeBase n, int min, int max) throws WMDocumentException {
            switch (n.getLocalName()) {
            case "element":
                WmElement e = localElement(n);
                return e == null ? null : new SimpleModel(e, min, max);
            case "any":
                return any(n, min, max);
            case "group":
                QName qn = attr(n, "ref") == null ? null : qname(n, "ref");
                Decl group = qn == null ? null : ws.globals.get("group " + qn);
                if (group == null) {
                    error(n, CODE_MISSING_DEFINITION, XSDCompilerMessageBundle.MESSAGE_MISSING_DEFINITION);
                    return null;
                }
                ElementNodeBase body = child(group.node, "sequence", "choice", "all");
                if (group.busy || body == null) {
                    // A group that contains itself has no model to give.
                    error(n, CODE_INVALID_SYNTAX, XSDCompilerMessageBundle.MESSAGE_INVALID_SYNTAX);
                    return null;
                }
                group.busy = true;
                Model m = new Doc(ws, group.sis).particle(body, min, max);
                group.busy = false;
                return m;
            default:
                ComplexModel cm = new ComplexModel("sequence".equals(n.getLocalName()) ? 2 : "choice".equals(n.getLocalName()) ? 3 : 5, min, max);
                for (ElementNodeBase c : children(n, null)) {
                    int[] occurs = occurs(c);
                    Model child = particle(c, occurs[0], occurs[1]);
                    if (child != null) {
                        cm.add(child);
                    }
                }
                return cm;
            }
        }

        /**
         * A local element declaration, or a reference to a global one.
         */
        WmElement localElement(ElementNodeBase n) throws WMDocumentException {
            if (attr(n, "ref") != null) {
                QName qn = qname(n, "ref");
                if (qn == null) {
                    return null;
                }
                if (!ws.globals.containsKey("element " + qn)) {
                    error(n, CODE_MISSING_DECLARATION, XSDCompilerMessageBundle.MESSAGE_MISSING_DECLARATION);
                }
                return new WmElementRef(schema, new Values(new Object[][] {{WmElementRef.KEY_ELEMENT_TARGETNAME, qn.getAsData()}}));
            }
            if (attr(n, "name") == null) {
                error(n, CODE_INVALID_SYNTAX, XSDCompilerMessageBundle.MESSAGE_INVALID_SYNTAX);
                return null;
            }
            WmElement e = new WmElement(schema, 0);
            e.setName(attr(n, "name"));
            e.setNamespaceURI(qualified(n, "elementFormDefault") ? tns : null);
            element(e, n, false);
            return e;
        }

        /**
         * A wildcard: qualifier 0 for ##any, 1 for ##other (the URIs hold the namespace it
         * excludes), 2 for a list; processContents as the document type fields take it: strict 1
         * (NSField.PC_STRICT), lax 0, skip 2 (NSField.PC_SKIP). No namespace is "".
         */
        Any any(ElementNodeBase n, int min, int max) {
            String pc = attr(n, "processContents");
            int process = "lax".equals(pc) ? 0 : "skip".equals(pc) ? NSField.PC_SKIP : NSField.PC_STRICT;
            String ns = attr(n, "namespace") == null ? "##any" : attr(n, "namespace").trim();
            String own = tns == null ? "" : tns;
            HashSet uris = new HashSet();
            if ("##any".equals(ns)) {
                return new Any(0, null, process, min, max);
            }
            if ("##other".equals(ns)) {
                uris.add(own);
                return new Any(1, uris, process, min, max);
            }
            for (String uri : ns.split("\\s+")) {
                uris.add("##targetNamespace".equals(uri) ? own : "##local".equals(uri) ? "" : uri);
            }
            return new Any(2, uris, process, min, max);
        }

        /**
         * An attribute declaration, or a reference to a global one. Its type is a simple type,
         * xsd:anySimpleType when it has none.
         */
        WmAttribute attribute(ElementNodeBase a, boolean global) throws WMDocumentException {
            boolean required = "required".equals(attr(a, "use"));
            if (attr(a, "default") != null && attr(a, "fixed") != null) {
                error(a, CODE_DEFAULT_FIXED_CANNOT_COEXIST, XSDCompilerMessageBundle.MESSAGE_DEFAULT_FIXED_CANNOT_COEXIST);
            }
            if (attr(a, "ref") != null) {
                QName qn = qname(a, "ref");
                if (qn != null && !ws.globals.containsKey("attribute " + qn)) {
                    error(a, CODE_MISSING_DECLARATION, XSDCompilerMessageBundle.MESSAGE_MISSING_DECLARATION);
                }
                return qn == null ? null : new WmAttributeRef(qn, required);
            }
            if (attr(a, "name") == null) {
                error(a, CODE_INVALID_SYNTAX, XSDCompilerMessageBundle.MESSAGE_INVALID_SYNTAX);
                return null;
            }
            ContentType type = new SimpleType(ANY_SIMPLE_TYPE);
            if (attr(a, "type") != null) {
                QName qn = qname(a, "type");
                type = qn == null ? null : type(a, qn, false);
            } else if (child(a, "simpleType") != null) {
                type = simpleBody(null, child(a, "simpleType"));
            }
            if (type instanceof ComplexType) {
                error(a, CODE_TYPE_DERIVATION_NOT_OK, XSDCompilerMessageBundle.MESSAGE_TYPE_DERIVATION_NOT_OK);
                type = null;
            }
            return new WmAttribute(QName.create(global || qualified(a, "attributeFormDefault") ? tns : null, attr(a, "name")), type, required);
        }

        /**
         * Adds the attributes that holder (a complex type, its extension or restriction, or an
         * attribute group) declares to list, with attribute groups spelled out. One that has the
         * name of an attribute already in list replaces it; use="prohibited" removes it. Where
         * checkBase is set (a restriction of a type that allows no other attributes), an attribute
         * that list does not have yet is an error.
         */
        void attributes(ElementNodeBase holder, ArrayList<Object> list, boolean checkBase) throws WMDocumentException {
            for (ElementNodeBase a : children(holder, null)) {
                if ("attribute".equals(a.getLocalName())) {
                    WmAttribute at = attribute(a, false);
                    int i = at == null ? -2 : indexOf(list, at.getQName());
                    if (i >= 0) {
                        list.remove(i);
                    } else if (i == -1 && checkBase) {
                        error(a, CODE_TYPE_DERIVATION_NOT_OK, "prohibited".equals(attr(a, "use")) ? XSDCompilerMessageBundle.MESSAGE_MISSING_PROHIBITED_ATTRIBUTE_DECL
                            : XSDCompilerMessageBundle.MESSAGE_MISSING_RESTRICTED_ATTRIBUTE_DECL);
                    }
                    if (at != null && !"prohibited".equals(attr(a, "use"))) {
                        list.add(at);
                    }
                } else if ("attributeGroup".equals(a.getLocalName())) {
                    QName qn = qname(a, "ref");
                    AttributeGroup group = qn == null ? null : (AttributeGroup) ws.attrGroups.get(qn);
                    if (group != null) {
                        list.addAll(group.attributes());
                    } else if (qn != null) {
                        error(a, CODE_MISSING_DEFINITION, XSDCompilerMessageBundle.MESSAGE_MISSING_DEFINITION);
                    }
                } else if ("anyAttribute".equals(a.getLocalName())) {
                    list.add(new AnyAttribute(any(a, 1, 1)));
                }
            }
        }

        static int indexOf(ArrayList<Object> list, QName name) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof WmAttribute && ((WmAttribute) list.get(i)).getQName() == name) {
                    return i;
                }
            }
            return -1;
        }

        SimpleType simpleType(Decl decl) throws WMDocumentException {
            if (decl.busy) {
                error(decl.node, CODE_TYPE_DERIVATION_NOT_OK, XSDCompilerMessageBundle.MESSAGE_TYPE_DERIVATION_NOT_OK);
            } else if (!decl.done) {
                decl.busy = true;
                decl.built = simpleBody(QName.create(tns, name(decl.node)), decl.node);
                decl.busy = false;
                decl.done = true;
            }
            return (SimpleType) decl.built;
        }

        /**
         * A simple type of the name (null for an anonymous one) over its base: the base of its
         * restriction, xsd:anySimpleType for a list or union.
         */
        SimpleType simpleBody(QName name, ElementNodeBase n) throws WMDocumentException {
            ElementNodeBase r = child(n, "restriction");
            SimpleType base = new SimpleType(ANY_SIMPLE_TYPE);
            if (r != null) {
                if (attr(r, "base") != null) {
                    QName qn = qname(r, "base");
                    ContentType b = qn == null ? null : type(r, qn, true);
                    base = b instanceof SimpleType ? (SimpleType) b : null;
                    if (b != null && base == null) {
                        error(r, CODE_TYPE_DERIVATION_NOT_OK, XSDCompilerMessageBundle.MESSAGE_TYPE_DERIVATION_NOT_OK);
                    }
                } else if (child(r, "simpleType") != null) {
                    base = simpleBody(null, child(r, "simpleType"));
                }
                facets(r);
            }
            return new SimpleType(name, base);
        }

        /**
         * Checks that the length and digit facets of a restriction are numbers of 0 or more.
         */
        void facets(ElementNodeBase r) throws WMDocumentException {
            for (ElementNodeBase f : children(r, null)) {
                if (Arrays.asList("length", "minLength", "maxLength", "totalDigits", "fractionDigits").contains(f.getLocalName())) {
                    try {
                        if (Integer.parseInt(String.valueOf(attr(f, "value")).trim()) < 0) {
                            throw new NumberFormatException("negative value " + attr(f, "value"));
                        }
                    } catch (NumberFormatException x) {
                        error(f, CODE_INCORRECT_FACETS, XSDCompilerMessageBundle.MESSAGE_INCORRECT_FACETS, f.getLocalName(), x.getMessage());
                    }
                }
            }
        }
    }
}

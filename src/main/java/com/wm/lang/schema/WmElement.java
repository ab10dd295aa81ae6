package com.wm.lang.schema;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.schema.conv.Profiler;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Showable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * An element declaration: name and namespace, content type, default and fixed values, and the
 * schema that owns it. It checks element nodes against itself (validate), fills in default
 * values (augment) and builds the document type field that stands for it (createRecord). Its
 * values hold the declaration's own properties; the content type is not written to them.
 */
public class WmElement implements ValuesCodable, Showable {
    public static final String KEY_ELEMENT_NAME = "name";
    public static final String KEY_ELEMENT_NAMESPACE = "namespace";
    public static final String KEY_ELEMENT_DEFAULT = "default";
    public static final String KEY_ELEMENT_FIXED = "fixed";
    public static final String KEY_ELEMENT_ABSTRACT = "abstract";
    public static final String KEY_ELEMENT_NILLABLE = "nillable";
    public static final String KEY_ELEMENT_TAGTYPE = "tagType";
    public static final String KEY_ELEMENT_INTERNALTYPE = "internalType";

    static final QName SOAP_ARRAY = QName.create("http://schemas.xmlsoap.org/soap/encoding/", "Array");

    // The values constructor calls setFromData, which a subclass extends to load fields of its
    // own; those fields take no initializer, as it would run after the load and overwrite them.
    Schema _owner;
    int _internalType;
    String _name;
    String _xmlns;
    ContentType _type;
    String _defaultValue;
    String _fixedValue;
    int _tagType;
    boolean _abstract;
    boolean _nullable;
    HashSet _substitutableFor;
    Schema[] _schemas;

    public WmElement() {
    }

    public WmElement(Schema owner, int internalType) {
        _owner = owner;
        _internalType = internalType;
    }

    public WmElement(Schema owner, IData values) {
        _owner = owner;
        setFromData(values);
    }

    /**
     * True once the owning schema is deleted.
     */
    public boolean isDestroyed() {
        return _owner != null && _owner.isDestroyed();
    }

    /**
     * The schemas that no-namespace references resolve in, besides the owner.
     */
    public Schema[] getSchemas() {
        return _schemas;
    }

    public void setSchemas(Schema[] schemas) {
        _schemas = schemas;
    }

    public String getName() {
        return _name;
    }

    public QName getQName() {
        return QName.create(_xmlns, _name);
    }

    public ContentType getType() {
        return _type;
    }

    public String getDefaultValue() {
        return _defaultValue;
    }

    public String getFixedValue() {
        return _fixedValue;
    }

    public boolean isAbstract() {
        return _abstract;
    }

    public boolean isNullable() {
        return _nullable;
    }

    /**
     * The names of the substitution group heads this element may stand for.
     */
    public HashSet getSubstitutableFor() {
        return _substitutableFor;
    }

    public void setName(String ncName) {
        _name = ncName;
    }

    public void setType(ContentType type) {
        _type = type;
    }

    public void setDefaultValue(String defaultValue) {
        _defaultValue = defaultValue;
    }

    public void setFixedValue(String fixedValue) {
        _fixedValue = fixedValue;
    }

    public void setAbstract(boolean isAbstract) {
        _abstract = isAbstract;
    }

    public void setNullable(boolean nullable) {
        _nullable = nullable;
    }

    public void setSubstitutableFor(HashSet substitutableFor) {
        _substitutableFor = substitutableFor;
    }

    public void setNamespaceURI(String xmlns) {
        _xmlns = xmlns;
    }

    // ------------------------------------------------------------------------
    // :: Auxiliary
    // ------------------------------------------------------------------------

    public Values getValues() {
        return values();
    }

    public void setValues(Values values) {
        load(values);
    }

    public IData getAsData() {
        return values();
    }

    public void setFromData(IData values) {
        load(Values.use(values));
    }

    public Values getView() {
        return values();
    }

    private Values values() {
        return new Values(new Object[][] {
            { KEY_ELEMENT_NAME, _name }, { KEY_ELEMENT_NAMESPACE, _xmlns },
            { KEY_ELEMENT_DEFAULT, _defaultValue }, { KEY_ELEMENT_FIXED, _fixedValue },
            { KEY_ELEMENT_ABSTRACT, String.valueOf(_abstract) }, { KEY_ELEMENT_NILLABLE, String.valueOf(_nullable) },
            { KEY_ELEMENT_TAGTYPE, String.valueOf(_tagType) }, { KEY_ELEMENT_INTERNALTYPE, String.valueOf(_internalType) } });
    }

    private void load(Values values) {
        _name = values.getString(KEY_ELEMENT_NAME);
        _xmlns = values.getString(KEY_ELEMENT_NAMESPACE);
        _defaultValue = values.getString(KEY_ELEMENT_DEFAULT);
        _fixedValue = values.getString(KEY_ELEMENT_FIXED);
        _abstract = values.getBoolean(KEY_ELEMENT_ABSTRACT);
        _nullable = values.getBoolean(KEY_ELEMENT_NILLABLE);
        _tagType = values.getInt(KEY_ELEMENT_TAGTYPE);
        _internalType = values.getInt(KEY_ELEMENT_INTERNALTYPE);
    }

    // ------------------------------------------------------------------------
    // :: Validation
    // ------------------------------------------------------------------------

    /**
     * Checks the element node against this declaration: its name, then its content. A simple
     * type allows no child elements, an empty model no content at all; a complex type allows
     * the children its model declares, each checked against its own declaration, and a sequence
     * or all model checks how often each of its element particles occurs. An untyped element, or
     * one of a type without a model (xsd:anyType), allows any content.
     */
    public void validate(ElementNodeBase element, NodeWorkspace workspace, String baseLocationPath) {
        if (!getName().equals(element.getLocalName()) || !Objects.equals(getQName().getNamespace(), element.getNamespaceURI())) {
            workspace.addError(baseLocationPath, element.getLocalName(), "NV-001", message(ValidationMessageBundle.MESSAGE_INCORRECT_ELEMENT, getQName()));
            return;
        }
        String path = baseLocationPath + "/" + getName();
        ContentType type = getType();
        Model model = type instanceof WmComplexType ? ((WmComplexType)type).getContentModel() : null;
        if (model instanceof Mixed) {
            model = ((Mixed)model).first();
        }
        Vector<ElementNodeBase> children = new Vector<ElementNodeBase>();
        boolean text = false;
        for (Node n = first(element); n != null; n = next(n)) {
            if (n instanceof ElementNodeBase) {
                children.add((ElementNodeBase)n);
            } else if (n.getNodeType() == 3 && !n.getNodeValue().trim().isEmpty()) {
                text = true;
            }
        }
        if (model instanceof Empty) {
            if (!children.isEmpty() || text) {
                workspace.addError(baseLocationPath, getName(), "NV-004", message(ValidationMessageBundle.MESSAGE_EMPTYCONTENT_EXPECTED, null));
            }
            return;
        }
        if (type == null || (model == null && type instanceof WmComplexType)) {
            return;
        }
        boolean wildcard = false;
        HashMap<QName, Integer> counts = new HashMap<QName, Integer>();
        if (model instanceof ComplexModel) {
            for (Enumeration e = ((ComplexModel)model).children(); e.hasMoreElements();) {
                wildcard |= e.nextElement() instanceof Any;
            }
        }
        for (ElementNodeBase child : children) {
            QName name = QName.create(child.getNamespaceURI(), child.getLocalName());
            counts.merge(name, 1, Integer::sum);
            WmElement decl = type instanceof WmComplexType ? ((WmComplexType)type).getElement(name, 1) : null;
            if (decl != null) {
                decl.validate(child, workspace, path);
            } else if (!wildcard) {
                workspace.addError(path, child.getLocalName(), "NV-003", message(ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT, name));
            }
        }
        if (model instanceof ComplexModel && model.getType() != 3) {
            for (Enumeration e = ((ComplexModel)model).children(); e.hasMoreElements();) {
                Model particle = (Model)e.nextElement();
                if (particle instanceof SimpleModel) {
                    QName name = particle.getSymbol();
                    int count = counts.getOrDefault(name, 0);
                    if (count < particle.getMinOccurs()) {
                        workspace.addError(path, name.getNCName(), "NV-002", message(ValidationMessageBundle.MESSAGE_MISSING_ELEMENT, name));
                    } else if (particle.getMaxOccurs() != -1 && count > particle.getMaxOccurs()) {
                        workspace.addError(path, name.getNCName(), "NV-003", message(ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT, name));
                    }
                }
            }
        }
    }

    /**
     * Gives an empty element node the fixed or default value of its declaration, and its child
     * elements theirs.
     */
    public void augment(ElementNodeBase element, NodeWorkspace workspace) {
        String value = getFixedValue() != null ? getFixedValue() : getDefaultValue();
        if (value != null && first(element) == null) {
            element.appendText(value);
        }
        ContentType type = getType();
        for (Node n = first(element); n != null && type instanceof WmComplexType; n = next(n)) {
            WmElement decl = n instanceof ElementNodeBase ? ((WmComplexType)type).getElement(QName.create(n.getNamespaceURI(), n.getLocalName()), 1) : null;
            if (decl != null) {
                decl.augment((ElementNodeBase)n, workspace);
            }
        }
    }

    static LocalizedMessage message(String key, Object arg) {
        return new LocalizedMessage(ValidationMessageBundle.class, key, arg);
    }

    static Node first(Node node) {
        try {
            return node.getFirstChildWm();
        } catch (WMDocumentException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    static Node next(Node node) {
        try {
            return node.getNextSiblingWm();
        } catch (WMDocumentException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------------
    // :: Conversion
    // ------------------------------------------------------------------------

    /**
     * Builds the document type field for this element; a record gets the content of the
     * complex type.
     */
    public NSField createRecord(Builder builder, Context context) {
        NSField nsf = builder.build(this, context);
        if (nsf.getType() == NSField.FIELD_RECORD) {
            populate((NSRecord)nsf, builder, context);
        }
        return nsf;
    }

    /**
     * True for an element of the SOAP-encoding array type, which becomes a list.
     */
    public boolean useSoapArray() {
        ContentType type = getType();
        return type instanceof WmComplexTypeRef && ((WmComplexTypeRef)type).getQName() == SOAP_ARRAY;
    }

    public NSField createSoapArrayRecord(Builder builder, Context context) {
        NSField nsf = builder.build(this, context);
        nsf.setDimensions(1);
        return nsf;
    }

    /**
     * Adds the content of the complex type to the record: a string field "@name" for each
     * attribute, then a field for each element particle (a list when it may occur more than
     * once), with nested groups flattened into the record. Sequence, choice and all give the
     * record's model type.
     */
    void populate(NSRecord rec, Builder builder, Context context) {
        ContentType type = getType();
        if (!(type instanceof WmComplexType)) {
            return;
        }
        Model model = ((WmComplexType)type).getContentModel();
        if (model instanceof Mixed) {
            rec.setMixedText(true);
            model = ((Mixed)model).first();
        }
        if (model instanceof ComplexModel) {
            rec.setModelType(model.getType() == 2 ? NSRecord.MODEL_SEQUENCE : model.getType() == 3 ? NSRecord.MODEL_CHOICE : NSRecord.MODEL_ALL);
        }
        for (Enumeration e = ((WmComplexType)type).attributes(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o instanceof WmAttribute) {
                NSField f = rec.addField("@" + ((WmAttribute)o).getName(), NSField.FIELD_STRING, 0);
                f.setMin(((WmAttribute)o).isRequired() ? 1 : 0);
            }
        }
        if (model instanceof ComplexModel) {
            addParticles(rec, (ComplexModel)model, builder, context);
        }
    }

    static void addParticles(NSRecord rec, ComplexModel model, Builder builder, Context context) {
        for (Enumeration e = model.children(); e.hasMoreElements();) {
            Model particle = (Model)e.nextElement();
            if (particle instanceof SimpleModel) {
                NSField f = ((SimpleModel)particle).getElement().createRecord(builder, context);
                f.setMin(particle.getMinOccurs());
                f.setMax(particle.getMaxOccurs());
                f.setDimensions(particle.getMaxOccurs() != 1 ? 1 : 0);
                rec.addField(f);
            } else if (particle instanceof ComplexModel) {
                addParticles(rec, (ComplexModel)particle, builder, context);
            }
        }
    }

    /**
     * A new record for the named complex type of this element, kept in the context so the
     * elements of that type share it.
     */
    NSRecord createTypeRecord(Context context) {
        String name = "docTypeRef_" + computeNamespaceName(((WmComplexTypeRef)getType()).getQName(), context);
        NSRecord rec = new NSRecord(context.getNamespace(), name, 0);
        rec.setRole((byte)3);
        context.putTypeRecord(name, rec);
        return rec;
    }

    /**
     * The qualified name as one name fit for a node: urn:a and T give urn_a_T.
     */
    String computeNamespaceName(QName name, Context context) {
        String ns = name.getNamespace();
        return (ns != null ? ns.replaceAll("\\W", "_") + "_" : "") + name.getNCName();
    }

    /**
     * An ID equal for declarations of the same name, type, values and flags.
     */
    public Integer createID() {
        Profiler profiler = Profiler.create();
        ContentType type = getType();
        profiler.combine(getQName());
        profiler.combine(type instanceof SimpleType ? ((SimpleType)type).getQName() : type instanceof WmComplexType ? ((WmComplexType)type).getQName() : null);
        profiler.combine(getDefaultValue());
        profiler.combine(getFixedValue());
        profiler.combine(isAbstract() + " " + isNullable());
        return profiler.createID();
    }

    /**
     * Adds the names of the elements under this one that may occur more than once, by their
     * own bounds or those of an enclosing group, to repeatableQNames, and those declared by
     * more than one particle of a type to repeatingQNames. Each complex type is walked once, as
     * repeatableCTypes records.
     */
    public void collectRepeatingQNames(Context context, HashSet repeatableQNames, HashSet repeatingQNames,
                                       Schema[] schemas, HashSet repeatableCTypes) throws LocalizedException {
        ContentType type = getType();
        if (type instanceof WmComplexType && repeatableCTypes.add(type)) {
            collect(((WmComplexType)type).getContentModel(), false, new HashSet(), context, repeatableQNames, repeatingQNames, schemas, repeatableCTypes);
        }
    }

    static void collect(Model model, boolean repeats, HashSet seen, Context context, HashSet repeatableQNames,
                        HashSet repeatingQNames, Schema[] schemas, HashSet repeatableCTypes) throws LocalizedException {
        if (model instanceof Mixed) {
            model = ((Mixed)model).first();
        }
        repeats |= model != null && model.getMaxOccurs() != 1;
        if (model instanceof SimpleModel) {
            if (repeats) {
                repeatableQNames.add(model.getSymbol());
            }
            if (!seen.add(model.getSymbol())) {
                repeatingQNames.add(model.getSymbol());
            }
            ((SimpleModel)model).getElement().collectRepeatingQNames(context, repeatableQNames, repeatingQNames, schemas, repeatableCTypes);
        } else if (model instanceof ComplexModel) {
            for (Enumeration e = ((ComplexModel)model).children(); e.hasMoreElements();) {
                collect((Model)e.nextElement(), repeats, seen, context, repeatableQNames, repeatingQNames, schemas, repeatableCTypes);
            }
        }
    }
}

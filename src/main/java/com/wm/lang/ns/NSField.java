package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.ContentType;
import com.wm.util.IntEnum;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * A field of a document type: a name, a field type (1 string, 2 record, 3 object, 4 record
 * reference) and a dimension (0 scalar, 1 list, 2 table). A field belongs to at most one parent
 * record. Besides the node keys it saves field_name, field_type, field_dim, field_opt,
 * wrapper_type, role, field_is_xml_content, field_enhanced and field_options.
 */
public class NSField extends NSNode implements Cloneable, ValuesCodable {

    public static final String TYPE_KEY = "field";
    public static final NSType TYPE = NSType.create(TYPE_KEY);

    public static final int FIELD_STRING = 1;
    public static final int FIELD_RECORD = 2;
    public static final int FIELD_OBJECT = 3;
    public static final int FIELD_RECORDREF = 4;

    /** The java wrapper type of an object field holding a java.util.Date. */
    public static final int WRAPPER_DATE = 9;

    /** How a wildcard's content is checked: strictly, or not at all (0 is lax). */
    public static final int PC_STRICT = 1;
    public static final int PC_SKIP = 2;

    /**
     * The class of each java wrapper type, indexed by its code (0 for none, 9 for WRAPPER_DATE).
     */
    private static final String[] wrapperTypeStrings = {"java.lang.Object", "java.lang.Boolean",
        "java.lang.Byte", "java.lang.Character", "java.lang.Double", "java.lang.Float",
        "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.util.Date", "byte []",
        "java.math.BigDecimal", "java.math.BigInteger"};

    public static final String KEY_FIELD_NAME = "field_name";
    public static final String KEY_FIELD_TYPE = "field_type";
    public static final String KEY_FIELD_DIM = "field_dim";
    public static final String KEY_FIELD_OPTIONAL = "field_opt";
    public static final String KEY_FIELD_WRAPPER_TYPE = "wrapper_type";
    public static final String KEY_FIELD_ROLE = "role";
    public static final String KEY_FIELD_XML_CONTENT = "field_is_xml_content";
    public static final String KEY_FIELD_ENHANCED = "field_enhanced";
    public static final String KEY_FIELD_OPTIONS = "field_options";
    public static final String KEY_FIELD_HINTS = "field_hints";

    private static final IntEnum typeEnum = new IntEnum(0);

    static {
        typeEnum.addInt("string", FIELD_STRING);
        typeEnum.addInt("record", FIELD_RECORD);
        typeEnum.addInt("object", FIELD_OBJECT);
        typeEnum.addInt("recref", FIELD_RECORDREF);
    }

    // No field here has an initializer: the node-data constructor loads them before the
    // initializers would run.
    String name;
    int fieldType;
    int dim;
    boolean optional;
    int javaWrapperType;
    protected byte role;
    NSRecord parent;
    protected boolean enhanced;
    protected Object options;
    protected String originURI;
    protected boolean isXmlContent;
    IData hints;
    // The schema side of an XML field, set by the schema conversion; not part of the node data.
    boolean nillable;
    int min;
    int max;
    boolean global;
    String xmlNamespace;
    String schemaDefaultValue;
    String schemaFixedValue;
    String substitutionGroupParents;
    ContentType contentType;
    // A wildcard's content check (processContents), its mode (1 any namespace, 2 other than the
    // listed, 3 the listed) and its namespace list (" a b ").
    int processContents;
    byte anyMode;
    String anyURIList;

    protected NSField(Namespace ns, NSType ntype, String name, int fieldType, int dim) {
        super(ns, null, null, ntype);
        this.name = name;
        this.fieldType = fieldType;
        this.dim = dim;
    }

    protected NSField(Namespace ns, IData values) {
        super(ns, values);
    }

    /**
     * The field that the field data describes: an NSRecord, an NSRecordRef or a plain field, by
     * its field_type; null for null data or an unknown field type.
     */
    public static NSField create(Namespace ns, IData data) {
        if (data == null) {
            return null;
        }
        switch (typeEnum.getInt(IDataUtil.getString(data.getCursor(), KEY_FIELD_TYPE), 0)) {
        case FIELD_RECORD:
            return new NSRecord(ns, data);
        case FIELD_RECORDREF:
            return new NSRecordRef(ns, data);
        case FIELD_STRING:
        case FIELD_OBJECT:
            return new NSField(ns, data);
        }
        return null;
    }

    public static NSField create(Namespace ns, Values values) {
        return create(ns, (IData)values);
    }

    public static boolean isRecordType(int type) {
        return type == FIELD_RECORD || type == FIELD_RECORDREF;
    }

    public IData getAsData() {
        return addFieldData(super.getAsData());
    }

    public Values getValues() {
        return (Values)addFieldData(super.getValues());
    }

    private IData addFieldData(IData data) {
        IDataCursor c = data.getCursor();
        c.last();
        c.insertAfter(KEY_FIELD_NAME, name);
        c.insertAfter(KEY_FIELD_TYPE, typeEnum.getString(fieldType, null));
        c.insertAfter(KEY_FIELD_DIM, String.valueOf(dim));
        c.insertAfter(KEY_FIELD_OPTIONAL, optional ? "true" : null);
        c.insertAfter(KEY_FIELD_WRAPPER_TYPE, javaWrapperType != 0 ? String.valueOf(javaWrapperType) : null);
        c.insertAfter(KEY_FIELD_ROLE, role != 0 ? Byte.valueOf(role) : null);
        c.insertAfter(KEY_FIELD_XML_CONTENT, isXmlContent ? Boolean.TRUE : null);
        c.insertAfter(KEY_FIELD_ENHANCED, enhanced ? "true" : null);
        c.insertAfter(KEY_FIELD_OPTIONS, options);
        if (hints != null) {
            c.insertAfter(KEY_FIELD_HINTS, hints);
        }
        c.destroy();
        return data;
    }

    public void setFromData(IData values) {
        super.setFromData(values);
        load(values);
    }

    public void setValues(Values values) {
        super.setValues(values);
        load(values);
    }

    private void load(IData values) {
        IDataCursor c = values.getCursor();
        name = IDataUtil.getString(c, KEY_FIELD_NAME);
        fieldType = typeEnum.getInt(IDataUtil.getString(c, KEY_FIELD_TYPE), 0);
        dim = IDataUtil.getInt(c, KEY_FIELD_DIM, 0);
        optional = IDataUtil.getBoolean(c, KEY_FIELD_OPTIONAL);
        javaWrapperType = IDataUtil.getInt(c, KEY_FIELD_WRAPPER_TYPE, 0);
        role = (byte)IDataUtil.getInt(c, KEY_FIELD_ROLE, 0);
        isXmlContent = IDataUtil.getBoolean(c, KEY_FIELD_XML_CONTENT);
        enhanced = IDataUtil.getBoolean(c, KEY_FIELD_ENHANCED);
        options = IDataUtil.get(c, KEY_FIELD_OPTIONS);
        hints = IDataUtil.getIData(c, KEY_FIELD_HINTS);
        c.destroy();
    }

    public String getName() {
        return name;
    }

    /**
     * The name without its prefix: the part after the last ':'; for an XML field, the name
     * without its particle ("{1}a#urn:x" gives "a#urn:x").
     */
    public String getPartialName() {
        if (name != null && isXml()) return name.substring(name.indexOf('}') + 1);
        return name == null ? null : name.substring(name.lastIndexOf(':') + 1);
    }

    /**
     * The editor hints of the field (field_hints), such as field_password; null when it has none.
     */
    public IData getHints() {
        return hints;
    }

    /**
     * The field's own keys, without the node keys.
     */
    public Values getReportable() {
        return (Values)addFieldData(new Values());
    }

    public int getType() {
        return fieldType;
    }

    public int getDimensions() {
        return dim;
    }

    public void setDimensions(int dim) {
        this.dim = dim;
    }

    public boolean isOptional() {
        return optional;
    }

    public int getJavaWrapperType() {
        return javaWrapperType;
    }

    /**
     * The class name of the java wrapper type; "java.lang.Object" for none or an unknown code.
     */
    public String getJavaWrapperTypeString() {
        return javaWrapperType > 0 && javaWrapperType < wrapperTypeStrings.length ? wrapperTypeStrings[javaWrapperType] : wrapperTypeStrings[0];
    }

    /**
     * The name shown for the field; the field name.
     */
    public String getDisplayName() {
        return name;
    }

    /**
     * True for a field whose hints mark its value as a password (field_password "true").
     */
    public boolean isPasswordField() {
        return hints != null && IDataUtil.getBoolean(hints.getCursor(), "field_password");
    }

    public byte role() {
        return role;
    }

    public void setRole(byte role) {
        this.role = role;
    }

    /**
     * True for a field that stands for an XML element, attribute or group: one with a role.
     */
    public boolean isXml() {
        return role != 0;
    }

    public boolean isNillable() {
        return nillable;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /**
     * The fewest times the element occurs.
     */
    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    /**
     * The most times the element occurs; Integer.MAX_VALUE for unbounded (set as -1).
     */
    public int getMax() {
        return max < 0 ? Integer.MAX_VALUE : max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int process() {
        return processContents;
    }

    public void setProcess(int processContents) {
        this.processContents = processContents;
    }

    /**
     * True when the field is a wildcard (a record of model any or anyAttribute) that admits an
     * item of the namespace (null for none): by its any mode, one of any namespace (0 or 1), one
     * not in its URI list (2) or one in it (3).
     */
    public boolean isAny(String ns) {
        int model = this instanceof NSRecord ? ((NSRecord)this).modelType() : -1;
        if (model != NSRecord.MODEL_ANY && model != NSRecord.MODEL_ANYATTRIBUTE) {
            return false;
        }
        boolean listed = anyURIList != null && anyURIList.contains(" " + (ns == null ? "" : ns) + " ");
        return anyMode == 2 ? !listed : anyMode != 3 || listed;
    }

    /**
     * The domain whose document types this field is checked against: the name of the package of
     * its root record, "" when it has none.
     */
    public String getDocTypeDomain() {
        NSNode top = getRootRecord() != null ? getRootRecord() : this;
        return top.getPackage() == null ? "" : top.getPackage().getName();
    }

    /**
     * True for a field that stands for a global (top-level) element.
     */
    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    /**
     * The namespace of the XML element or attribute; null for none.
     */
    public String getXmlNamespace() {
        return xmlNamespace;
    }

    /**
     * Sets the namespace of the XML element or attribute. An element name ("{1}ncName") follows
     * it: "{1}ncName#xmlns", or "{1}ncName" for none.
     */
    public void setXmlNamespaceFromString(String xmlns) {
        xmlNamespace = xmlns;
        if (name != null && name.startsWith("{")) {
            name = name.substring(0, name.indexOf('}') + 1) + getNCName() + (xmlns == null || xmlns.isEmpty() ? "" : "#" + xmlns);
        }
    }

    /**
     * The local name of the XML element or attribute: the name without its particle ("{1}") and
     * namespace ("#urn:a").
     */
    public String getNCName() {
        if (name == null) {
            return null;
        }
        String n = name.substring(name.indexOf('}') + 1);
        return n.indexOf('#') > 0 ? n.substring(0, n.indexOf('#')) : n;
    }

    public QName getQName() {
        return QName.create(xmlNamespace, getNCName());
    }

    public void setSchemaDefaultValue(String value) {
        schemaDefaultValue = value;
    }

    public void setSchemaFixedValue(String value) {
        schemaFixedValue = value;
    }

    /**
     * The names of the element nodes of the substitution group heads, separated by spaces.
     */
    public void setSubstitutionGroupParents(String parents) {
        substitutionGroupParents = parents;
    }

    public void setContentType(ContentType type) {
        contentType = type;
    }

    public void setAnyMode(byte mode) {
        anyMode = mode;
    }

    public void setAnyURIList(String list) {
        anyURIList = list;
    }

    public void setEnhanced(boolean enhanced) {
        this.enhanced = enhanced;
    }

    public NSRecord getParentRecord() {
        return parent;
    }

    public void setParent(NSRecord parent) {
        this.parent = parent;
    }

    /**
     * The topmost record above this field, or this field when it is a record with no parent.
     */
    public NSRecord getRootRecord() {
        NSField f = this;
        while (f.parent != null) {
            f = f.parent;
        }
        return f instanceof NSRecord ? (NSRecord)f : null;
    }

    /**
     * The path of this field from its root record, one "/name;type;dim" item per level (a
     * reference adds ";target"); "" for a field with no parent.
     */
    public String getPath() {
        StringBuilder sb = new StringBuilder();
        for (NSField f = this; f.parent != null; f = f.parent) {
            NSName target = f instanceof NSRecordRef ? ((NSRecordRef)f).getTargetName() : null;
            sb.insert(0, new WmPathItem(f.name, target == null ? null : target.getFullName(), f.dim, -1, -1, f.fieldType, 0));
        }
        return sb.toString();
    }

    /**
     * A shallow copy, still pointing at the same parent.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /**
     * A plain field holds nothing deeper than its own values, so each clone is a copy of it.
     */
    public Object deepClone() {
        return clone();
    }

    public Object fastDeepClone() {
        return clone();
    }

    public Object fastClone() {
        return clone();
    }

    public String toString() {
        return WmPathInfo.getPath(name, fieldType, dim);
    }
}

/*
 * Stands in for a global element declaration named by a QName. Its target is resolved lazily
 * through getWmElement and cached, and each query, validation, augmentation, ID or
 * repeat-collection call is forwarded to that target. When the target cannot be resolved, queries
 * return null or false and validation records an error. The setters ignore their input, so every
 * property comes from the target. Persistence through Values and IData adds the target name under
 * "targetName" to the superclass data. createRecord builds the converted NSField and may replace
 * it with a reference to a type record shared through the Context.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.schema.conv.Profiler;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.util.Config;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Showable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 *  WmElementRef is a placeholder for a reference to the global element.
 */
public class WmElementRef extends WmElement implements ValuesCodable, Showable {
    final static boolean debug = false;

    /**
     * Configuration key read in validate. When it is true, an unresolved no-namespace reference
     * inside a schema that has a target namespace is skipped instead of reported.
     */
    private final static String PROPERTY_ALLOW_NONAMESPACE_REFERENCE_VALIDATION = "watt.core.validation.skipNoNamespaceReference";

    /**
     * Name of the referenced element. It is set by the QName constructor or restored by setValues
     * or setFromData, and getName and getQName read straight from it.
     */
    QName _targetName;

    /**
     * Cached resolution result, filled by getWmElement and discarded once the target reports
     * itself destroyed.
     */
    WmElement _target;

    public static final String KEY_ELEMENT_TARGETNAME = "targetName";

    public WmElementRef(Schema owner, IData values) {
        super(owner, values);
    }

    // Parameterless constructor for ValuesCodable
    public WmElementRef() {
        // Uses the same internal type value that the QName constructor passes to its superclass.
        _internalType = 2;
    }

    public WmElementRef(QName targetName) {
        super(null, 2);
        _targetName = targetName;
    }

    /**
     * Resolves without fallback schemas, so an owned no-namespace reference can only find elements
     * in its owner.
     */
    WmElement getWmElement() {
        return getWmElement(null);
    }

    /**
     * A lookup that finds nothing stores null, so the next call tries again instead of keeping the
     * failure.
     */
    WmElement getWmElement(Schema[] schemas) {
        WmElement result = null;

        if (_target != null && _target.isDestroyed()) {
            _target = null;
        }

        if (_target == null) {
            // Registry lookup is used when the target has a namespace, when there is no owner, or
            // when the owner is XML data. Each schema node registered for the namespace is checked
            // in turn, and the first one defining the local name wins.
            if (_targetName.getNamespace() != null || _owner == null || _owner.isXmlData()) {
                NSName[] qnames = null;
                String ns = _targetName.getNamespace();

                // Use null namespace if we're an XMLData document and there is no namespace
                if (_owner != null && _owner.isXmlData() && ns == null) {
                    ns = "";
                }
                if (_owner != null) {
                    qnames = SchemaRegistry.resolve(ns, _owner.getSchemaDomain());
                } else {
                    qnames = SchemaRegistry.resolve(ns);
                }
                if (qnames != null) {
                    for (int index = 0; index < qnames.length; index++) {
                        // An ownerless reference looks in the namespace the schema was registered in.
                        NSNode node = (_owner != null ? _owner.getNamespace() : SchemaRegistry.getNamespace(qnames[index])).getNode(qnames[index]);
                        if (node != null && node.getNodeTypeObj().equals(NSSchema.TYPE)) {
                            Schema schema = (Schema) node;
                            result = schema.getElement(_targetName.getNCName());
                            if (result != null) {
                                break;
                            }
                        }
                    }
                }
            }
            else {
                // An owned no-namespace reference checks its owner first, then each supplied
                // schema that has no target namespace, in array order.
                result = _owner.getElement(_targetName.getNCName());
                if (result == null && schemas != null) {
                    for (int i = 0; i < schemas.length; i++) {
                        if (schemas[i].getTargetNamespace() == null) {
                            result = schemas[i].getElement(_targetName.getNCName());
                            if (result != null) {
                                break;
                            }
                        }
                    }
                }
            }

            _target = result;
        } else {
            result = _target;
        }

        return result;
    }

    /**
     * Return WmElement name (e.g. local name in namespace.)
     */
    public String getName() {
        return _targetName.getNCName();
    }

    /**
     * Returns WmElement qualified name.
     */
    public QName getQName() {
        return _targetName;
    }

    /**
     * Returns a ContentType of this WmElement.
     */
    public ContentType getType() {
        // Like the other getters below, this one resolves with getSchemas() as the fallback and
        // returns null (false for isAbstract) when unresolved.
        WmElement target = getWmElement(getSchemas());
        return target != null ? target.getType() : null;
    }

    public String getDefaultValue() {
        WmElement target = getWmElement(getSchemas());
        return target != null ? target.getDefaultValue() : null;
    }

    public String getFixedValue() {
        WmElement target = getWmElement(getSchemas());
        return target != null ? target.getFixedValue() : null;
    }

    public boolean isAbstract() {
        WmElement target = getWmElement(getSchemas());
        return target != null ? target.isAbstract() : false;
    }

    /**
     * Always true, marking this element as a reference rather than a declaration.
     */
    public boolean isProxy() {
        return true;
    }

    public HashSet getSubstitutableFor() {
        WmElement target = getWmElement(getSchemas());
        return target != null ? target.getSubstitutableFor() : null;
    }

    /**
     * This setter and the others below ignore their arguments, because a reference's properties
     * come only from the target.
     */
    public void setName(String ncName) {
    }

    public void setType(ContentType type) {
    }

    public void setDefaultValue(String defaultValue) {
    }

    public void setFixedValue(String fixedValue) {
    }

    public void setTagType(int tagType) {
    }

    public void setAbstract(boolean isAbstract) {
    }

    public void setSubstitutableFor(HashSet substitutableFor) {
    }

    public void setNamespaceURI(String xmlns) {
    }

    // ------------------------------------------------------------------------
    // :: Auxiliary
    // ------------------------------------------------------------------------

    public Values getValues() {
        // Merges the superclass values with a "targetName" entry, which holds null when no name is
        // set.
        Object[][] entries = {
            { KEY_ELEMENT_TARGETNAME, _targetName != null ? _targetName.getValues() : null } };
        return super.getValues().copyFrom(new Values(entries));
    }

    public void setValues(Values values) {
        super.setValues(values);
        _targetName = QName.create(values.getValues(KEY_ELEMENT_TARGETNAME));
    }

    /**
     * The target name is inserted only when present, and the cursor is destroyed before the data
     * is returned.
     */
    public IData getAsData() {
        IData values = super.getAsData();
        IDataCursor ic = values.getCursor();
        if (_targetName != null) {
            ic.insertAfter(KEY_ELEMENT_TARGETNAME, _targetName.getAsData());
        }
        ic.destroy();
        return values;
    }

    public void setFromData(IData values) {
        super.setFromData(values);
        IDataCursor ic = values.getCursor();
        _targetName = QName.create((IData)IDataUtil.get(ic, KEY_ELEMENT_TARGETNAME));
        ic.destroy();
    }

    // ------------------------------------------------------------------------
    // :: Validation
    // ------------------------------------------------------------------------

    /**
     * Verifies an element value against this element declaration.
     */
    public void validate(ElementNodeBase element, NodeWorkspace workspace, String baseLocationPath) {
        // Unresolved references record NV-012 (lost element declaration) at baseLocationPath with
        // this element's local name, unless the configured skip below applies.
        WmElement actual = getWmElement(getSchemas());
        if (actual != null) {
            actual.validate(element, workspace, baseLocationPath);
        } else {

            // This check applies only to wmelementref that are present in NoNamespace Schema and is used to validate
            // NSField within a targetNamespace.
            if (_owner != null && _targetName.getNamespace() == null && _owner.getTargetNamespace() != null) {
                // Boolean.valueOf is true only for the text "true", ignoring case, so any other
                // value keeps the error.
                boolean allowNoNamespaceRefValidationSkip =
                    Boolean.valueOf(Config.getProperty("false", PROPERTY_ALLOW_NONAMESPACE_REFERENCE_VALIDATION));
                if (allowNoNamespaceRefValidationSkip) {
                    return;
                }
            }

            workspace.addError(baseLocationPath, getName(), "NV-012",
                                  new LocalizedMessage(ValidationMessageBundle.class.getName(),
                                                       ValidationMessageBundle.MESSAGE_LOST_ELEMENT_DECL,
                                                       ValidationMessageBundle.class.getClassLoader()));
        }
    }

    /**
     * Augments an element value using the referenced element declaration.
     */
    public void augment(ElementNodeBase element, NodeWorkspace workspace) {
        // An unresolved reference leaves the element unchanged.
        WmElement actual = getWmElement(getSchemas());
        if (actual != null) {
            actual.augment(element, workspace);
        }
    }

    /**
     * Returns String representation of this object.
     *
     * @return String representation of this object.
     */
    public String toString() {
        // Shows only the target name, prefixed by ";".
        StringBuffer sb = new StringBuffer(";");
        sb.append(" targetName = [" + _targetName + ']');
        return sb.toString();
    }

    // ------------------------------------------------------------------------
    // :: Showable Interface
    // ------------------------------------------------------------------------

    public Values getView() {
        // Adds the target name's view under "ref" to the superclass view.
        Object[][] entries = {
            { "ref", _targetName != null ? _targetName.getView() : null } };
        return super.getView().copyFrom(new Values(entries));
    }

    public WmElement getTargetElement() {
        return getWmElement(getSchemas());
    }

    /**
     * Creates a recordUtil tree consistent with the schema.
     * This method is used during conversion to a IData Tree.
     * <p>
     * @param builder which carries the schema conversion parms.
     * @param context for local information. i.e. the namespace.
     * @returns an NSRecord or NSField representing this object
     */
    public NSField createRecord(Builder builder, Context context) {
        // The context's schemas are stored first so target resolution can fall back to them. A
        // remote record reference has its referenced record populated once, after the context flag
        // is reset. For a complex-type reference with type documents enabled, a record named
        // "docTypeRef_" plus the namespace name is reused or created. Example: the first element
        // of that type creates and fills it, and a second finds it in the context and skips
        // populating. Both then return an NSRecordRef to the same record.
        setSchemas(context.getSchemas());
        WmElement t = getTargetElement();
        if (t != null && t.useSoapArray()) {
            return t.createSoapArrayRecord(builder, context);
        }

        NSField nsf = builder.build(this, context);

        if (nsf.getType() == NSField.FIELD_RECORDREF && context.isCreatingRemoteRecord()) {
            context.resetCreatingRemoteRecord();
            NSRecordRef nsrr = (NSRecordRef)nsf;
            populate(nsrr.getNSRecord(), builder, context);
        } else if (nsf.getType() == NSField.FIELD_RECORD) {
            NSRecord rec = (NSRecord)nsf;
            ContentType type = getType();
            if (type != null && type.getType() == 2) {
                NSRecord typeRec = null;
                boolean populateTypeRec = false;
                if (context.createDocsForTypes() && type instanceof WmComplexTypeRef) {
                    WmComplexTypeRef ctref = (WmComplexTypeRef)type;
                    QName target = ctref.getQName();
                    String typeRecordName = "docTypeRef_" + computeNamespaceName(target, context);
                    if (context.containsTypeRecord(typeRecordName)) {
                        typeRec = context.getTypeRecord(typeRecordName);
                    } else {
                        typeRec = createTypeRecord(context);
                        populateTypeRec = true; // the first time, so we need to populate
                        context.updateExtended(ctref);
                    }
                }
                // Populating only when no type record exists or the record is new keeps a shared
                // type record from being filled twice.
                if (typeRec == null || populateTypeRec) {
                    populate((NSRecord)nsf, builder, context);
                }
                if (typeRec != null) {
                    if (populateTypeRec) {
                        // set up the typeRecord here with the fields from the supertype
                        typeRec.setModelType(rec.modelType());
                        // The new type record takes the model type and all fields of the record
                        // just built.
                        int fnum = rec.getFieldCount();
                        for (int i = 0; i < fnum; i++) {
                            NSField f = rec.getField(i);
                            typeRec.addField(f);
                        }
                    }
                    String name = nsf.getName();
                    // The reference keeps the original field's name, namespace, model type,
                    // nillability, occurrence bounds, global flag and closed flag, so it replaces
                    // nsf without changing how the field behaves.
                    NSRecord rec2 = new NSRecordRef(context.getNamespace(), name, typeRec, 0);
                    Name xmlns = getQName().getNamespaceName();
                    Util.setXmlNamespace(rec2, xmlns);
                    rec2.setModelType(typeRec.modelType());
                    rec2.setNillable(nsf.isNillable());
                    rec2.setMax(nsf.getMax());
                    rec2.setMin(nsf.getMin());
                    rec2.setGlobal(nsf.isGlobal());
                    rec2.setClosed(rec.isClosed());
                    nsf = rec2;
                }
            }
        }
        return nsf;
    }

    /**
     * The ID always carries the reference flag, and the target's ID is combined in only when the
     * target resolves.
     */
    public Integer createID() {
        Profiler profiler = Profiler.create();
        profiler.setReferenceFlag();
        WmElement c = getWmElement(getSchemas());
        if (c != null) {
            profiler.combine(c.createID());
        }
        return profiler.createID();
    }

    /**
     * Used to detirmine if any subelements or Attributes are repeatable.
     * If they are then add them to the XMLData global repeatableQNames list.
     */
    public void collectRepeatingQNames(Context context, HashSet repeatableQNames, HashSet repeatingQNames,
                                       Schema[] schemas, HashSet repeatableCTypes) throws LocalizedException {
        // Resolves with the schemas passed in, not the stored ones. An unresolved target
        // contributes nothing.
        WmElement c = getWmElement(schemas);
        if (c != null) {
            c.collectRepeatingQNames(context, repeatableQNames, repeatingQNames, schemas, repeatableCTypes);
        }
    }

    /**
     * This method is used to convert recursive complexTypes to extended complexTypes.
     * If this WMElement is a complexTypeRef and context knows how to convert refs
     * then return false else return true.
     */
    public boolean isEligible(Context context) {
        // Returns false only when the resolved target's type is a complex-type reference and the
        // context creates documents for types. An unresolved target counts as eligible.
        WmElement t = getWmElement(getSchemas());
        ContentType type = t != null ? t.getType() : null;
        if (type != null && type instanceof WmComplexTypeRef && context.createDocsForTypes()) {
            return false;
        }
        return true;
    }
}

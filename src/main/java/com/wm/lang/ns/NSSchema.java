package com.wm.lang.ns;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmElement;
import com.wm.util.Values;

/**
 * A schema node of the namespace: the global element declarations, named types and global
 * attribute declarations of one target namespace, each in the order they were added.
 * Registering it in a namespace lists it in SchemaRegistry under its target namespace;
 * deleting it there destroys it. Its node data adds the target namespace and schema domain.
 */
public class NSSchema extends NSNode implements Schema, Modifiable {

    public static final String TYPE_KEY = "schema";
    public static final NSType TYPE = NSType.create(TYPE_KEY);

    public static final String KEY_TARGET_NAMESPACE = "targetNamespace";
    public static final String KEY_SCHEMA_DOMAIN = "schemaDomain";

    String targetNamespace;
    String schemaDomain;
    boolean xmlData;
    boolean destroyed;
    final LinkedHashMap<String, WmElement> elements = new LinkedHashMap<String, WmElement>();
    final Vector<ContentType> types = new Vector<ContentType>();
    final Vector<WmAttribute> attributes = new Vector<WmAttribute>();
    String originURI;
    boolean modifiable = true;

    public NSSchema(Namespace ns, NSPackage pkg, NSName name) {
        super(ns, pkg, name, NSType.create(TYPE_KEY));
    }

    public NSSchema(Namespace ns, NSPackage pkg, NSName name, String targetNamespace, String schemaDomain, boolean xmlData) {
        this(ns, pkg, name);
        this.targetNamespace = targetNamespace;
        this.schemaDomain = schemaDomain;
        this.xmlData = xmlData;
    }

    public NSSchema(Namespace ns, IData values) {
        super(ns, values);
    }

    public IData getAsData() {
        return addSchemaData(super.getAsData());
    }

    public Values getValues() {
        return (Values)addSchemaData(super.getValues());
    }

    private IData addSchemaData(IData data) {
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_TARGET_NAMESPACE, targetNamespace);
        IDataUtil.put(c, KEY_SCHEMA_DOMAIN, schemaDomain);
        c.destroy();
        return data;
    }

    public void setFromData(IData values) {
        super.setFromData(values);
        IDataCursor c = values.getCursor();
        targetNamespace = IDataUtil.getString(c, KEY_TARGET_NAMESPACE);
        schemaDomain = IDataUtil.getString(c, KEY_SCHEMA_DOMAIN);
        c.destroy();
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public String getSchemaDomain() {
        return schemaDomain;
    }

    public boolean isXmlData() {
        return xmlData;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Adds the global element declaration, or replaces the one of the same local name.
     */
    public void addElement(WmElement element) {
        elements.put(element.getName(), element);
    }

    public WmElement getElement(String ncName) {
        return elements.get(ncName);
    }

    public Enumeration elements() {
        return Collections.enumeration(elements.values());
    }

    public void addType(ContentType type) {
        types.add(type);
    }

    public Enumeration types() {
        return types.elements();
    }

    public void addAttribute(WmAttribute attribute) {
        attributes.add(attribute);
    }

    public Enumeration attributes() {
        return attributes.elements();
    }

    /**
     * The location the schema was loaded from; null when it was not.
     */
    public void setOriginURI(String originURI) {
        this.originURI = originURI;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    void register() {
        SchemaRegistry.register(this);
    }

    void unregister() {
        destroyed = true;
        SchemaRegistry.unregister(this);
    }
}

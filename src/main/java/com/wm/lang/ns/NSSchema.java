package com.wm.lang.ns;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmElement;

/**
 * A schema node of the namespace: the global element declarations, named types and global
 * attribute declarations of one target namespace, each in the order they were added.
 * Registering it in a namespace lists it in SchemaRegistry under its target namespace;
 * deleting it there destroys it.
 */
public class NSSchema extends NSNode implements Schema, Modifiable {

    public static final String TYPE_KEY = "schema";
    public static final NSType TYPE = NSType.create(TYPE_KEY);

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

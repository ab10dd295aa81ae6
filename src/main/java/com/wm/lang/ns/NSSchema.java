package com.wm.lang.ns;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.WmElement;

/**
 * A schema node of the namespace: the global element declarations of one target namespace, in
 * the order they were added. Registering it in a namespace lists it in SchemaRegistry under its
 * target namespace; deleting it there destroys it.
 */
public class NSSchema extends NSNode implements Schema {

    public static final String TYPE_KEY = "schema";
    public static final NSType TYPE = NSType.create(TYPE_KEY);

    String targetNamespace;
    String schemaDomain;
    boolean xmlData;
    boolean destroyed;
    final LinkedHashMap<String, WmElement> elements = new LinkedHashMap<String, WmElement>();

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

    void register() {
        SchemaRegistry.register(this);
    }

    void unregister() {
        destroyed = true;
        SchemaRegistry.unregister(this);
    }
}

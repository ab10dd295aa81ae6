package com.wm.lang.schema;

import com.wm.lang.ns.Namespace;

/**
 * A compiled schema: the global element declarations of one target namespace.
 */
public interface Schema {

    /**
     * The global element declaration with the local name; null when there is none.
     */
    public WmElement getElement(String ncName);

    /**
     * The target namespace; null for a schema without one.
     */
    public String getTargetNamespace();

    /**
     * True for a schema made for XmlData documents.
     */
    public boolean isXmlData();

    /**
     * The schema domain the schema is registered in; null for the default domain.
     */
    public String getSchemaDomain();

    public Namespace getNamespace();

    /**
     * True once the schema is deleted: its declarations are then no longer used.
     */
    public boolean isDestroyed();
}

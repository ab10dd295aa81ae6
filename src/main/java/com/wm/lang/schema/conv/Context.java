package com.wm.lang.schema.conv;

import java.util.HashMap;

import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.util.HashSet;

/**
 * What a conversion of declarations into document type fields works with: the namespace, the
 * schemas that references resolve in, and the type records shared by the elements of one
 * complex type when documents are made for types.
 */
public class Context {
    Namespace _ns;
    Schema[] _schemas;
    boolean _docsForTypes;
    boolean _remoteRecord;
    HashMap<String, NSRecord> _typeRecords = new HashMap<String, NSRecord>();
    /** The complex types whose shared type record has been built. */
    HashSet _extended = new HashSet();

    public Context(Namespace ns, Schema[] schemas, boolean createDocsForTypes, boolean creatingRemoteRecord) {
        _ns = ns;
        _schemas = schemas;
        _docsForTypes = createDocsForTypes;
        _remoteRecord = creatingRemoteRecord;
    }

    public Namespace getNamespace() {
        return _ns;
    }

    public Schema[] getSchemas() {
        return _schemas;
    }

    /**
     * True when elements of a named complex type refer to one shared record for the type.
     */
    public boolean createDocsForTypes() {
        return _docsForTypes;
    }

    /**
     * True while building the record a reference field points to.
     */
    public boolean isCreatingRemoteRecord() {
        return _remoteRecord;
    }

    public void resetCreatingRemoteRecord() {
        _remoteRecord = false;
    }

    public boolean containsTypeRecord(String name) {
        return _typeRecords.containsKey(name);
    }

    public NSRecord getTypeRecord(String name) {
        return _typeRecords.get(name);
    }

    public void putTypeRecord(String name, NSRecord record) {
        _typeRecords.put(name, record);
    }

    public void updateExtended(WmComplexTypeRef type) {
        _extended.add(type.getQName());
    }
}

package com.wm.lang.schema;

import java.util.concurrent.ConcurrentHashMap;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.QName;

/**
 * The document types made from schemas, by their schema type name (kind 3) or their universal
 * (element) name (kind 1).
 */
public class SchemaDoctypeRegistry {

    public static final int KIND_ELEMENT = 1;
    public static final int KIND_TYPE = 3;

    static final ConcurrentHashMap<String, NSName> doctypes = new ConcurrentHashMap<String, NSName>();

    static String key(QName name, int kind) {
        return kind + "#" + name;
    }

    public static void register(NSRecord record) {
        if (record.getSchemaTypeName() != null) {
            doctypes.put(key(record.getSchemaTypeName(), KIND_TYPE), record.getNSName());
        }
        if (record.getUniversalName() != null) {
            doctypes.put(key(record.getUniversalName(), KIND_ELEMENT), record.getNSName());
        }
    }

    public static void unregister(NSRecord record) {
        if (record.getSchemaTypeName() != null) {
            doctypes.remove(key(record.getSchemaTypeName(), KIND_TYPE), record.getNSName());
        }
        if (record.getUniversalName() != null) {
            doctypes.remove(key(record.getUniversalName(), KIND_ELEMENT), record.getNSName());
        }
    }
}

package com.wm.lang.schema;

import java.util.concurrent.ConcurrentHashMap;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.QName;

/**
 * The document types made from schemas, by their schema type name (kind 3) or their universal
 * (element) name (kind 1), within the doctype domain of each record.
 */
public class SchemaDoctypeRegistry {

    public static final int KIND_ELEMENT = 1;
    public static final int KIND_TYPE = 3;

    static final ConcurrentHashMap<String, NSName> doctypes = new ConcurrentHashMap<String, NSName>();

    static String key(QName name, String domain, int kind) {
        return domain + "|" + kind + "#" + name;
    }

    /**
     * The name of the document type registered in the domain for the element (kind 1) or type
     * (kind 3) name; null when there is none.
     */
    public static NSName resolve(QName name, String domain, int kind) {
        return doctypes.get(key(name, domain, kind));
    }

    public static void register(NSRecord record) {
        if (record.getSchemaTypeName() != null) {
            doctypes.put(key(record.getSchemaTypeName(), record.getDocTypeDomain(), KIND_TYPE), record.getNSName());
        }
        if (record.getUniversalName() != null) {
            doctypes.put(key(record.getUniversalName(), record.getDocTypeDomain(), KIND_ELEMENT), record.getNSName());
        }
    }

    public static void unregister(NSRecord record) {
        if (record.getSchemaTypeName() != null) {
            doctypes.remove(key(record.getSchemaTypeName(), record.getDocTypeDomain(), KIND_TYPE), record.getNSName());
        }
        if (record.getUniversalName() != null) {
            doctypes.remove(key(record.getUniversalName(), record.getDocTypeDomain(), KIND_ELEMENT), record.getNSName());
        }
    }
}

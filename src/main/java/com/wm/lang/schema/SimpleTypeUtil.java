package com.wm.lang.schema;

import com.wm.lang.ns.Namespace;

/**
 * Helpers for simple types.
 */
public class SimpleTypeUtil {

    /**
     * A copy of the simple type for a document type field to own. A built-in type (one without
     * a base) is shared, as it never changes.
     */
    public static SimpleType cloneSmartly(Namespace ns, SimpleType type, String schemaDomain) {
        return type.getBaseType() == null ? type : new SimpleType(type.getQName(), type.getBaseType());
    }
}

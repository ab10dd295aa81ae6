package com.wm.lang.schema;

import com.wm.lang.ns.NSField;
import com.wm.util.Name;

/**
 * Helpers for building document type fields from schema declarations.
 */
public class Util {

    /**
     * Gives the field the XML namespace (none for null).
     */
    public static void setXmlNamespace(NSField field, Name xmlns) {
        field.setXmlNamespaceFromString(xmlns != null ? xmlns.toString() : null);
    }
}

package com.wm.data;

/**
 * Splits keys of the form "ncName#uri" with the tag parser.
 */
public class XmlDataHelper {
    public static String getNCName(String key) {
        return XmlDataTag.createFromFullName(key).getNcName();
    }

    /**
     * The namespace, or "" when the key has none.
     */
    public static String getXmlNamespace(String key) {
        String ns = getXmlNamespaceNull(key);
        return ns == null ? "" : ns;
    }

    /**
     * The namespace, or null when the key has none.
     */
    public static String getXmlNamespaceNull(String key) {
        return XmlDataTag.createFromFullName(key).getXmlNs();
    }
}

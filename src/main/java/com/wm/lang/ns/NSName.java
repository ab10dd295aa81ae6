package com.wm.lang.ns;

import java.util.concurrent.ConcurrentHashMap;

import com.wm.util.Name;

/**
 * The name of a namespace node: "folder.sub:node" for a node inside a folder, or "folder.sub"
 * for a folder. create gives one shared instance per name, so names compare with ==.
 */
public class NSName {

    private static final ConcurrentHashMap<String, NSName> names = new ConcurrentHashMap<String, NSName>();

    final String fullName;

    private NSName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * The shared NSName for the text; null for null.
     */
    public static NSName create(String fullName) {
        return fullName == null ? null : names.computeIfAbsent(fullName, NSName::new);
    }

    /**
     * The name of the node ncName inside the folder namespace, "namespace:ncName".
     */
    public static NSName create(String namespace, String ncName) {
        return create(namespace == null ? ncName : namespace + ":" + ncName);
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * The last part of the name: after ':' for a node, after the last '.' for a folder.
     */
    public Name getNodeName() {
        int i = fullName.indexOf(':');
        return Name.create(fullName.substring((i >= 0 ? i : fullName.lastIndexOf('.')) + 1));
    }

    /**
     * The name of the folder that holds this node; null for a top-level folder.
     */
    public Name getInterfaceName() {
        int i = fullName.indexOf(':');
        if (i < 0) {
            i = fullName.lastIndexOf('.');
        }
        return i < 0 ? null : Name.create(fullName.substring(0, i));
    }

    public NSName getInterfaceNSName() {
        Name n = getInterfaceName();
        return n == null ? null : create(n.toString());
    }

    public String toString() {
        return fullName;
    }
}

package com.wm.lang.schema;

import java.util.ArrayList;
import java.util.HashMap;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;

/**
 * The registered schemas: for each schema domain (null is the default one) and target
 * namespace, the names of the schema nodes in the order they were registered, and the
 * namespace each node lives in. An XmlData schema without a target namespace is listed under
 * "", as XmlData references look it up. A client namespace fills it from the server's registry
 * instead (setIData, setDomainIData).
 */
public class SchemaRegistry {
    static final HashMap<String, ArrayList<NSName>> names = new HashMap<String, ArrayList<NSName>>();
    static final HashMap<NSName, Namespace> namespaces = new HashMap<NSName, Namespace>();

    static String key(NSSchema schema) {
        String tns = schema.getTargetNamespace();
        return key(tns == null && schema.isXmlData() ? "" : tns, schema.getSchemaDomain());
    }

    static String key(String ns, String domain) {
        return domain + "\0" + ns;
    }

    public static synchronized void register(NSSchema schema) {
        ArrayList<NSName> list = names.computeIfAbsent(key(schema), k -> new ArrayList<NSName>());
        if (!list.contains(schema.getNSName())) {
            list.add(schema.getNSName());
        }
        namespaces.put(schema.getNSName(), schema.getNamespace());
    }

    public static synchronized void unregister(NSSchema schema) {
        ArrayList<NSName> list = names.get(key(schema));
        if (list != null) {
            list.remove(schema.getNSName());
        }
        namespaces.remove(schema.getNSName(), schema.getNamespace());
    }

    /**
     * The names of the schemas of the default domain with the target namespace; null when
     * there is none.
     */
    public static NSName[] resolve(String ns) {
        return resolve(ns, null);
    }

    public static synchronized NSName[] resolve(String ns, String domain) {
        ArrayList<NSName> list = names.get(key(ns, domain));
        return list == null || list.isEmpty() ? null : list.toArray(new NSName[list.size()]);
    }

    /**
     * The namespace the schema node of the name was registered in; null when none is.
     */
    public static synchronized Namespace getNamespace(NSName name) {
        return namespaces.get(name);
    }

    /**
     * Replaces the default domain's schemas: each key of the registry is a target namespace,
     * its value the schema names (String[]).
     */
    public static synchronized void setIData(IData registry) {
        load(registry, null);
    }

    /**
     * Replaces the schemas of the other domains: each key is a domain, its value a registry as
     * for setIData.
     */
    public static synchronized void setDomainIData(IData domains) {
        names.keySet().removeIf(k -> !k.startsWith(key("", null)));
        IDataCursor c = domains.getCursor();
        while (c.next()) {
            load((IData)c.getValue(), c.getKey());
        }
        c.destroy();
    }

    static void load(IData registry, String domain) {
        names.keySet().removeIf(k -> k.startsWith(key("", domain)));
        IDataCursor c = registry.getCursor();
        while (c.next()) {
            ArrayList<NSName> list = new ArrayList<NSName>();
            for (String name : (String[])c.getValue()) {
                list.add(NSName.create(name));
            }
            names.put(key(c.getKey(), domain), list);
        }
        c.destroy();
    }
}

package com.wm.lang.schema;

import java.util.ArrayList;
import java.util.HashMap;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;

/**
 * The registered schemas: for each schema domain (null is the default one) and target
 * namespace, the names of the schema nodes in the order they were registered. A client
 * namespace fills it from the server's registry (setIData, setDomainIData).
 */
public class SchemaRegistry {
    static final HashMap<String, ArrayList<NSName>> names = new HashMap<String, ArrayList<NSName>>();

    static String key(String ns, String domain) {
        return domain + "\0" + ns;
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

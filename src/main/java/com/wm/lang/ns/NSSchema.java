package com.wm.lang.ns;

/**
 * A schema node of the namespace; the schema part adds its content.
 */
public class NSSchema extends NSNode {

    public static final String TYPE_KEY = "schema";
    public static final NSType TYPE = NSType.create(TYPE_KEY);

    public NSSchema(Namespace ns, NSPackage pkg, NSName name) {
        super(ns, pkg, name, NSType.create(TYPE_KEY));
    }
}

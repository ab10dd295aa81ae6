package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSType;
import com.wm.util.Values;

/**
 * The stub of a web service descriptor; the node list entry the server sent for it is its node
 * data.
 */
public class NSWSDescriptorStub extends NSNodeStub {

    private final Values values;

    public NSWSDescriptorStub(NSPackage pkg, NSName name, NSType type, Values values) {
        super(pkg, name, type);
        this.values = values;
    }

    public Values getValues() {
        return values;
    }
}

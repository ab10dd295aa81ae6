package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSTriggerType;
import com.wm.lang.ns.NSType;
import com.wm.util.Values;

/**
 * The stub of a trigger: its trigger type, and the node list entry the server sent for it as
 * its node data.
 */
public class NSTriggerStub extends NSNodeStub {

    private final NSTriggerType triggerType;
    private final Values values;

    public NSTriggerStub(NSPackage pkg, NSName name, NSType type, NSTriggerType triggerType, Values values) {
        super(pkg, name, type);
        this.triggerType = triggerType;
        this.values = values;
    }

    public Values getValues() {
        return values;
    }
}

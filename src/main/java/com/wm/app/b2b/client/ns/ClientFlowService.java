/*
 * Makes flow services of a client namespace, either named in a package or rebuilt from server node
 * data, each keeping the ContextWrapper it was given.
 */
package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

/**
 * A flow service of a client namespace.
 */
public class ClientFlowService extends ClientService {

    protected ClientFlowService(NSQuery ns, NSPackage pkg, NSName name, ContextWrapper context) {
        // The type is always created as a flow service type.
        super(ns, pkg, name, NSServiceType.create(NSServiceType.SVC_FLOW, null), context);
    }

    protected ClientFlowService(NSQuery ns, Values values, ContextWrapper context) {
        super(ns, values, context);
    }

    public static NSService create(NSQuery ns, NSPackage pkg, NSName name, ContextWrapper context) {
        return new ClientFlowService(ns, pkg, name, context);
    }
}

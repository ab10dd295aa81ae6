/*
 * Represents a service of a client namespace that keeps a ContextWrapper for reaching its server;
 * ClientFlowService extends it, and NSNodeFactory builds this plain kind for service types that
 * are not flow.
 */
package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

/**
 * A service of a client namespace, with the connection to the server that runs it.
 */
public class ClientService extends NSService {

    /**
     * Package-visible and set only by the constructors.
     */
    ContextWrapper context;

    protected ClientService(NSQuery ns, NSPackage pkg, NSName name, NSServiceType type, ContextWrapper context) {
        super(ns, pkg, name, type);
        this.context = context;
    }

    protected ClientService(NSQuery ns, Values values, ContextWrapper context) {
        super(ns, values);
        this.context = context;
    }

    public static NSService create(NSQuery ns, NSPackage pkg, NSName name, NSServiceType type, ContextWrapper context) {
        return new ClientService(ns, pkg, name, type, context);
    }
}

package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;

/**
 * A light node listed by NSQuery.getNodeStubs: its name, package, type and lock state; for a
 * service, its service type too.
 */
public class NSNodeStub extends NSNode {

    private NSServiceType svcType;

    public NSNodeStub(NSPackage pkg, NSName name, NSType type) {
        super(null, pkg, name, type);
    }

    public NSNodeStub(NSPackage pkg, NSName name, NSType type, NSServiceType svcType) {
        this(pkg, name, type);
        this.svcType = svcType;
    }

    public NSServiceType getServiceType() {
        return svcType;
    }
}

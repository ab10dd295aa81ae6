package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSType;

/**
 * The stub of a field node, with its role.
 */
public class NSFieldStub extends NSNodeStub {

    private byte role;

    public NSFieldStub(NSPackage pkg, NSName name, NSType type) {
        super(pkg, name, type);
    }

    public void setRole(byte role) {
        this.role = role;
    }
}

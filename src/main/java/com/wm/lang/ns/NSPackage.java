package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * A package: the unit that holds namespace nodes. Packages whose name starts with "Wm" are the
 * server's own (system) packages.
 */
public class NSPackage {

    public static final String KEY_PKG_NAME = "pkg_name";

    private String name;

    public NSPackage(String name) {
        this.name = name;
    }

    /**
     * A package described by package data (pkg_name).
     */
    public NSPackage(Values values) {
        this(values.getString(KEY_PKG_NAME));
    }

    public String getName() {
        return name;
    }

    public boolean isSystemPackage() {
        return name != null && name.startsWith("Wm");
    }

    public String toString() {
        return name;
    }
}

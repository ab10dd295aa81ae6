package com.wm.lang.ns;

/**
 * A reference from one node to another, by name; the type of the referenced node when known.
 */
public class NSReference {

    public static final NSReference[] REFERENCE_NONE = new NSReference[0];

    private NSName name;
    private NSType type;

    public NSReference(NSName name, NSType type) {
        this.name = name;
        this.type = type;
    }

    public NSName getNSName() {
        return name;
    }
}

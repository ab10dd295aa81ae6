/*
 * Supplies the namespace node type keyed "restDescriptor"; the private constructor means instances
 * come only from create, each call a new one.
 */
package com.wm.lang.ns;

public class NSRESTDescriptorType extends NSType {

    public static final String KEY_TYPE = "restDescriptor";

    private NSRESTDescriptorType() {
        super(KEY_TYPE);
    }

    public static NSRESTDescriptorType create() {
        return new NSRESTDescriptorType();
    }
}

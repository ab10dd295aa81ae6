package com.wm.lang.schema;

/**
 * A complex type: element content, attributes or both.
 */
public abstract class ComplexType extends ContentType {

    public int getType() {
        return 2;
    }
}

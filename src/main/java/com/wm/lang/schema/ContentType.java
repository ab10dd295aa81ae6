package com.wm.lang.schema;

/**
 * The content type of an element or attribute declaration.
 */
public abstract class ContentType {

    /**
     * 1 for a simple type, 2 for a complex type.
     */
    public abstract int getType();
}

package com.wm.lang.schema.util;

/**
 * An iterator over a schema HashSet, in the order the entries were added.
 */
public interface Iterator extends java.util.Iterator<Object> {
}

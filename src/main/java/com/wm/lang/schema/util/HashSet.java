package com.wm.lang.schema.util;

import java.util.LinkedHashSet;

/**
 * A set that iterates in the order its entries were added, so results built from it come out
 * the same on every run.
 */
public class HashSet extends LinkedHashSet<Object> {

    public Iterator iterator() {
        final java.util.Iterator<Object> it = super.iterator();
        return new Iterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Object next() {
                return it.next();
            }

            public void remove() {
                it.remove();
            }
        };
    }
}

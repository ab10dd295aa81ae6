package com.wm.lang.ns.search;

/**
 * Where in a node a search item was found. The text of each kind is its class name, which
 * SearchResult reads back.
 */
public abstract class LocationType {

    public String toString() {
        return getClass().getSimpleName();
    }
}

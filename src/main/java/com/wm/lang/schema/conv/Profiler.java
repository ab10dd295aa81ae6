package com.wm.lang.schema.conv;

/**
 * Builds an ID from the parts of a declaration, in the order they are combined, so
 * declarations built alike get equal IDs.
 */
public class Profiler {
    int _hash = 17;

    public static Profiler create() {
        return new Profiler();
    }

    /**
     * Marks the ID as a reference's, so a reference never shares the ID of its target.
     */
    public void setReferenceFlag() {
        combine("ref");
    }

    public void combine(Object part) {
        _hash = 31 * _hash + String.valueOf(part).hashCode();
    }

    public Integer createID() {
        return Integer.valueOf(_hash);
    }
}

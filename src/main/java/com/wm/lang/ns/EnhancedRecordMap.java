package com.wm.lang.ns;

/**
 * The cache that an enhanced (model typed) record keeps about itself.
 */
public class EnhancedRecordMap {

    private final NSRecord record;

    public EnhancedRecordMap(NSRecord record) {
        this.record = record;
    }
}

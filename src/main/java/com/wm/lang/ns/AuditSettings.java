package com.wm.lang.ns;

/**
 * The audit settings of a trigger; the defaults audit nothing.
 */
public class AuditSettings {

    public AuditSettings() {
    }
}

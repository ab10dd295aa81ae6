package com.wm.lang.ns;

/**
 * A node that can be marked read-only.
 */
public interface Modifiable {

    public boolean isModifiable();

    public void setModifiable(boolean modifiable);
}

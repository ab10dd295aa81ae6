package com.wm.util;

/**
 * An object that shows itself as a Values view, for display.
 */
public interface Showable
{
    public Values getView();
}

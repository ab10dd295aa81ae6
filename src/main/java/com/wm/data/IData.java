package com.wm.data;

/**
 * A document: an ordered list of key/value entries. Keys may repeat, values are kept by
 * reference and may be null.
 */
public interface IData
{
    /**
     * Gives a new cursor that sits at home, before the first entry.
     */
    public IDataCursor getCursor();
}

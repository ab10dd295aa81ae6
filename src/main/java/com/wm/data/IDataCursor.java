package com.wm.data;

/**
 * A position in an IData. A new cursor sits at home, before the first entry, where getKey()
 * gives null; next() from home goes to the first entry and previous() to the last.
 */
public interface IDataCursor
{
    public boolean first();

    /** Moves to the first entry whose key equals the given one. */
    public boolean first(String key);

    public boolean last();

    public boolean next();

    public boolean previous();

    public void home();

    public String getKey();

    public Object getValue();

    public void setKey(String key);

    public void setValue(Object value);

    /** Inserts after the current entry (at home: at the end) and moves onto the new entry. */
    public void insertAfter(String key, Object value);

    /** Inserts before the current entry (at home: at the front) and moves onto the new entry. */
    public void insertBefore(String key, Object value);

    /**
     * Removes the current entry and moves on to the next one. Gives false, with the cursor
     * at home, when there was no next entry.
     */
    public boolean delete();

    public IDataCursor getCursorClone();

    public void destroy();
}

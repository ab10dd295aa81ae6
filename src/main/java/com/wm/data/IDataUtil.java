package com.wm.data;

import java.io.IOException;

/**
 * Static helpers over IData cursors. The keyed getters find the first entry with the key
 * wherever the cursor is and leave the cursor on it; the forms without a key read the entry
 * the cursor is on.
 */
public class IDataUtil
{
    public static Object get(IDataCursor cursor, String key)
    {
        return cursor.first(key) ? cursor.getValue() : null;
    }

    public static String getString(IDataCursor cursor, String key)
    {
        return cursor.first(key) ? getString(cursor) : null;
    }

    public static String getString(IDataCursor cursor)
    {
        Object o = cursor.getValue();
        return o == null ? null : o.toString();
    }

    /**
     * The string value, or null when it is missing or empty.
     */
    public static String getNonEmptyString(IDataCursor cursor, String key)
    {
        String s = getString(cursor, key);
        return s == null || s.length() == 0 ? null : s;
    }

    public static IData getIData(IDataCursor cursor, String key)
    {
        Object o = get(cursor, key);
        return o instanceof IData ? (IData)o : null;
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key)
    {
        Object o = get(cursor, key);
        return o instanceof IData[] ? (IData[])o : null;
    }

    /**
     * True for a Boolean true or the text "true", in any case.
     */
    public static boolean getBoolean(IDataCursor cursor)
    {
        Object o = cursor.getValue();
        return o instanceof Boolean ? ((Boolean)o).booleanValue() : o != null && "true".equalsIgnoreCase(o.toString());
    }

    public static boolean getBoolean(IDataCursor cursor, String key)
    {
        return cursor.first(key) && getBoolean(cursor);
    }

    /**
     * The value as an int, parsed from a String; def when it is missing or not a number.
     */
    public static int getInt(IDataCursor cursor, int def)
    {
        Object o = cursor.getValue();
        if (o instanceof Number) {
            return ((Number)o).intValue();
        }
        try {
            return o == null ? def : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int getInt(IDataCursor cursor, String key, int def)
    {
        return cursor.first(key) ? getInt(cursor, def) : def;
    }

    /**
     * Sets the first entry with the key, or appends one.
     */
    public static void put(IDataCursor cursor, String key, Object value)
    {
        if (cursor.first(key)) {
            cursor.setValue(value);
        } else {
            cursor.last();
            cursor.insertAfter(key, value);
        }
    }

    /**
     * Puts every entry of from into to, by key.
     */
    public static void copy(IData from, IData to)
    {
        IDataCursor src = from.getCursor();
        IDataCursor dst = to.getCursor();
        while (src.next()) {
            put(dst, src.getKey(), src.getValue());
        }
    }

    /**
     * A copy in which nested documents and arrays are copied too; other values are shared.
     */
    public static IData deepClone(IData data) throws IOException
    {
        if (data == null) {
            return null;
        }
        IData copy = IDataFactory.create();
        IDataCursor src = data.getCursor();
        IDataCursor dst = copy.getCursor();
        while (src.next()) {
            dst.insertAfter(src.getKey(), cloneValue(src.getValue()));
        }
        return copy;
    }

    private static Object cloneValue(Object o) throws IOException
    {
        if (o instanceof IData) {
            return deepClone((IData)o);
        }
        if (o instanceof Object[]) {
            Object[] a = ((Object[])o).clone();
            for (int i = 0; i < a.length; i++) {
                a[i] = cloneValue(a[i]);
            }
            return a;
        }
        return o;
    }
}

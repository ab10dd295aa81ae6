package com.wm.data;

import com.wm.util.Values;

/**
 * Makes new, empty or filled, documents.
 */
public class IDataFactory
{
    public static IData create()
    {
        return new Values();
    }

    public static IData create(int size)
    {
        return new Values();
    }

    /**
     * Each row is a key and its value, in order.
     */
    public static IData create(Object[][] entries)
    {
        return new Values(entries);
    }
}

package com.wm.util;

import java.util.HashMap;

/**
 * A two-way table between names and ints, with a default for names it doesn't hold.
 */
public class IntEnum
{
    private final int defaultInt;
    private final HashMap<String, Integer> ints = new HashMap<String, Integer>();
    private final HashMap<Integer, String> strings = new HashMap<Integer, String>();

    public IntEnum(int defaultInt)
    {
        this.defaultInt = defaultInt;
    }

    public void addInt(String name, int value)
    {
        ints.put(name, value);
        strings.put(value, name);
    }

    /**
     * The int for the name; def for null or an unknown name.
     */
    public int getInt(String name, int def)
    {
        Integer i = name == null ? null : ints.get(name);
        return i == null ? def : i.intValue();
    }

    public String getString(int value, String def)
    {
        String s = strings.get(value);
        return s == null ? def : s;
    }
}

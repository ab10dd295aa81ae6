package com.wm.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A name. create gives one shared instance per text, so names compare with ==.
 */
public class Name
{
    private static final ConcurrentHashMap<String, Name> names = new ConcurrentHashMap<String, Name>();

    private final String name;

    private Name(String name)
    {
        this.name = name;
    }

    /**
     * The shared Name for the text; null for null.
     */
    public static Name create(String name)
    {
        return name == null ? null : names.computeIfAbsent(name, Name::new);
    }

    public String toString()
    {
        return name;
    }
}

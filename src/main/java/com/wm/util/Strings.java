package com.wm.util;

/**
 * String helpers.
 */
public class Strings
{
    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }
}

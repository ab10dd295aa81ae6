package com.wm.util;

/**
 * The server settings. With no server here, the JVM's system properties are the settings,
 * read as they are at each call.
 */
public class Config
{
    public static String getProperty(String key)
    {
        return System.getProperty(key);
    }

    /**
     * The setting, or def when it isn't set. The default comes first.
     */
    public static String getProperty(String def, String key)
    {
        return System.getProperty(key, def);
    }

    public static boolean getBooleanProperty(boolean def, String key)
    {
        String s = getProperty(key);
        return s == null ? def : Boolean.parseBoolean(s.trim());
    }

    public static int getIntProperty(int def, String key)
    {
        try {
            return Integer.parseInt(getProperty(String.valueOf(def), key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}

package com.wm.util;

/**
 * The character encodings the server uses on the wire and for files, from its settings.
 */
public class EncUtil
{
    public static String getNetEncoding()
    {
        return Config.getProperty("UTF8", "watt.server.netEncoding");
    }

    public static String getFileEncoding()
    {
        return Config.getProperty(System.getProperty("file.encoding", "UTF8"), "watt.server.fileEncoding");
    }
}

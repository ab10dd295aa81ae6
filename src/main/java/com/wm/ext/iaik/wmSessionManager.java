package com.wm.ext.iaik;

/**
 * SSL session caching. Over JSSE each context keeps its own session cache, so there is
 * nothing to install; init stays for the callers that set up SSL.
 */
public class wmSessionManager
{
    public static void init()
    {
    }
}

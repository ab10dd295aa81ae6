package com.wm.security;

/**
 * Holds the server's trust decider manager, once init has made it.
 */
public class TrustManager
{
    private static TrustDeciderManager manager;

    public static synchronized void init()
    {
        if (manager == null)
            manager = new TrustDeciderManager();
    }

    /** The manager; null before init. */
    public static synchronized TrustDeciderManager getManager()
    {
        return manager;
    }
}

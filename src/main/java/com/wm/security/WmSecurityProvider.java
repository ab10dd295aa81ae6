package com.wm.security;

import java.security.Provider;
import java.security.Security;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ties private keys held in a hardware module to the JCA provider that works with them.
 */
public class WmSecurityProvider
{
    static final ConcurrentHashMap<String, String> keyProviders = new ConcurrentHashMap<String, String>();
    static boolean debug;

    /** The installed JCA provider of that name, or null. */
    public static Provider getInstance(String providerName)
    {
        return Security.getProvider(providerName);
    }

    public static void setDebug(boolean on)
    {
        debug = on;
    }

    /** Records that keys of the class are to be used through the provider. */
    public static void registerProviderForKey(String keyClassName, String providerName)
    {
        keyProviders.put(keyClassName, providerName);
        if (debug)
            System.err.println("WmSecurityProvider: keys " + keyClassName + " use provider " + providerName);
    }
}

package com.wm.security;

import java.security.Provider;
import java.security.Security;

/**
 * The JCA providers of private keys held in a hardware module.
 */
public class WmSecurityProvider
{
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

    /** Tells, when debugging, that keys of the class are to be used through the provider. */
    public static void registerProviderForKey(String keyClassName, String providerName)
    {
        if (debug)
            System.err.println("WmSecurityProvider: keys " + keyClassName + " use provider " + providerName);
    }
}

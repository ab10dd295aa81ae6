package com.wm.ext.iaik;

import java.security.SecureRandom;

/**
 * The random generator shared by the server's SSL contexts.
 */
public class SecureRandomProvider
{
    private static final SecureRandom random = new SecureRandom();

    public static SecureRandom getSecureRandom()
    {
        return random;
    }
}

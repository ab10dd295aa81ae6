package com.wm.ext.iaik;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;

import java.lang.reflect.Field;

/**
 * Builds the default cipher suite lists of SSL clients and listeners.
 */
public class CipherSuiteHelper
{
    /**
     * Every suite CipherSuite names, less: those under 128-bit keys when
     * strongOnly; the 256-bit ones (AES-256, ChaCha20) when the unlimited-strength policy is
     * not found; those not built on AES or 3DES in FIPS mode. Clients and listeners get the
     * same rules.
     */
    public static CipherSuiteList getDefaultCipherSuiteList(boolean client, boolean strongOnly, boolean unlimitedPolicy, boolean fips)
    {
        CipherSuiteList list = new CipherSuiteList();
        for (Field f : CipherSuite.class.getFields()) {
            CipherSuite cs;
            try {
                cs = (CipherSuite)f.get(null);
            } catch (IllegalAccessException e) {
                continue;
            }
            int len = cs.getKeyLength();
            if ((strongOnly && len < 16) || (!unlimitedPolicy && len > 24) || (fips && !f.getName().contains("AES_") && !f.getName().contains("3DES_")))
                continue;
            list.add(cs);
        }
        return list;
    }
}

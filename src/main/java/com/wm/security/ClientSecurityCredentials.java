/*
 * Holds a client's keystore alias and key alias, plus an optional IAIK key-and-certificate pair,
 * as mutable fields that this class only stores and never looks up or checks.
 */
package com.wm.security;

import iaik.security.ssl.KeyAndCert;

public class ClientSecurityCredentials
{
    protected String keyStoreAlias;

    protected String keyAlias;

    /**
     * Neither constructor sets this, so it stays null until setKeyAndCert is called, whatever the
     * two aliases hold.
     */
    protected KeyAndCert keyAndCert;

    public  ClientSecurityCredentials( )
    { }

    public  ClientSecurityCredentials( String keyStoreAlias, String keyAlias )
    {   
        this.keyStoreAlias = keyStoreAlias;
        this.keyAlias = keyAlias;
    }
    
    public void setKeystoreAlias( String keyStoreAlias )
    {
        this.keyStoreAlias = keyStoreAlias;
    }

    public String getKeystoreAlias( )
    {
        return keyStoreAlias;
    }
    
    public void setKeyAlias( String keyAlias )
    {
        this.keyAlias = keyAlias;
    }

    public String getKeyAlias( )
    {
        return keyAlias;
    }
    
    public KeyAndCert getKeyAndCert()
    {
        return this.keyAndCert;
    }
    
    public void setKeyAndCert( KeyAndCert keyAndCert )
    {
        this.keyAndCert = keyAndCert;
    }
}

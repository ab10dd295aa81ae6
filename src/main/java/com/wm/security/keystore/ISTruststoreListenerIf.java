package com.wm.security.keystore;

import com.wm.util.ServerException;

/**
 * Told when a truststore it registered for has been refreshed.
 */
public interface ISTruststoreListenerIf
{
    public void trustStoreRefreshed(String trustStoreAlias) throws ServerException;
}

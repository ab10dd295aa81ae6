/*
 * Keeps one shared registry from each truststore alias to the set of listeners registered for it.
 * Register and unregister both synchronize on that single instance, so the map changes under one
 * thread at a time.
 */
package com.wm.security.keystore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps, for each truststore alias, the listeners to tell when that truststore is refreshed.
 */
public class ISKeyStoreManager
{
    private static final ISKeyStoreManager instance = new ISKeyStoreManager();

    private final Map<String, Set<ISTruststoreListenerIf>> listeners = new HashMap<String, Set<ISTruststoreListenerIf>>();

    public static ISKeyStoreManager getInstance()
    {
        return instance;
    }

    public synchronized void registerTruststoreListener(ISTruststoreListenerIf listener, String trustStoreAlias)
    {
        // Because each alias has a set, a listener registered twice is held once, and one
        // unregister removes it.
        listeners.computeIfAbsent(trustStoreAlias, a -> new HashSet<ISTruststoreListenerIf>()).add(listener);
    }

    public synchronized void unregisterTruststoreListener(ISTruststoreListenerIf listener, String trustStoreAlias)
    {
        Set<ISTruststoreListenerIf> set = listeners.get(trustStoreAlias);
        // An unknown alias is ignored, and a set left empty stays in the map.
        if (set != null)
            set.remove(listener);
    }
}

package com.wm.app.b2b.client.ns;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.Namespace;

/**
 * The nodes that client namespaces read from servers, shared by all of them in the process and
 * keyed by namespace and name. It holds at most getCacheSize() nodes and drops the least recently
 * used one first. Listeners registered on a node are dropped when the node leaves the cache
 * through uncacheAndUnregisterNode or clearCache.
 */
public class NodeCache {

    private static final NodeCache instance = new NodeCache();

    private int cacheSize = 1000;

    private final LinkedHashMap<ServerAndNameKey, NSNode> nodes = new LinkedHashMap<ServerAndNameKey, NSNode>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<ServerAndNameKey, NSNode> eldest) {
            return size() > cacheSize;
        }
    };

    private final Map<NSNode, Set<Object>> listeners = new HashMap<NSNode, Set<Object>>();

    public static NodeCache getInstance() {
        return instance;
    }

    public synchronized void clearCache() {
        nodes.clear();
        listeners.clear();
    }

    public synchronized NSNode get(ServerAndNameKey key) {
        return nodes.get(key);
    }

    /**
     * Caches the node under the key; a null node is not cached.
     */
    public synchronized void cacheNode(ServerAndNameKey key, NSNode node) {
        if (node != null) {
            nodes.put(key, node);
        }
    }

    /**
     * Whether the node is complete. A stub names no namespace its complete node could be read
     * from, so it stays a stub.
     */
    public boolean stubNode(NSNode node) {
        return !(node instanceof NSNodeStub);
    }

    public synchronized void uncacheAndUnregisterNode(ServerAndNameKey key, NSNode node) {
        nodes.remove(key);
        listeners.remove(node);
    }

    public synchronized void uncacheNode(ServerAndNameKey key) {
        nodes.remove(key);
    }

    public synchronized void registerNSNodeListener(Object listener, NSNode node) {
        listeners.computeIfAbsent(node, n -> new HashSet<Object>()).add(listener);
    }

    public synchronized void unregisterNSNodeListener(Object listener, NSNode node) {
        Set<Object> set = listeners.get(node);
        if (set != null) {
            set.remove(listener);
        }
    }

    /**
     * Sets the most nodes the cache holds, dropping the least recently used ones over it.
     */
    public synchronized void setCacheSize(int size) {
        cacheSize = size;
        Iterator<ServerAndNameKey> it = nodes.keySet().iterator();
        while (nodes.size() > size) {
            it.next();
            it.remove();
        }
    }

    public synchronized int getCacheSize() {
        return cacheSize;
    }

    /**
     * Drops the cached nodes of the package.
     */
    public synchronized void sweepCache(String packageName) {
        nodes.values().removeIf(n -> n.getPackage() != null && n.getPackage().getName().equals(packageName));
    }

    /**
     * Drops every cached node.
     */
    public synchronized void sweepCache() {
        nodes.clear();
    }

    /**
     * Marks the node as just used, so it is the last to be dropped.
     */
    public synchronized void touchNode(NSNode node) {
        nodes.get(new ServerAndNameKey(node.getNamespace(), node.getNSName()));
    }

    public void flushNodesAssociatedWithPackage(String packageName) {
        sweepCache(packageName);
    }

    /**
     * A cache key: the namespace that read the node, and its name.
     */
    public static class ServerAndNameKey {

        private final Namespace ns;
        private final NSName name;

        public ServerAndNameKey(Namespace ns, NSName name) {
            this.ns = ns;
            this.name = name;
        }

        public boolean equals(Object o) {
            return o instanceof ServerAndNameKey && ((ServerAndNameKey)o).ns == ns && ((ServerAndNameKey)o).name == name;
        }

        public int hashCode() {
            return System.identityHashCode(ns) * 31 + System.identityHashCode(name);
        }
    }
}

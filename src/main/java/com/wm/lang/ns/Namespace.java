package com.wm.lang.ns;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import com.wm.data.IData;
import com.wm.lang.ns.resources.NSExceptionBundle;

/**
 * The namespace: the packages and the nodes that parts register and look up by name, held in
 * memory, in name order. Folders made with createInterface list the nodes under them. A client namespace
 * (NSQuery) overrides these methods to ask a server instead.
 */
public class Namespace {

    final Map<NSName, NSNode> nodes = new ConcurrentSkipListMap<NSName, NSNode>(Comparator.comparing(NSName::getFullName));
    final Map<String, NSPackage> packages = new TreeMap<String, NSPackage>();
    private final NSInterface root = new NSFolder(this, null, null);

    /**
     * The top folder, which holds the top-level folders.
     */
    public NSInterface getRootNode() {
        return root;
    }

    /**
     * The node with the name; the root folder for null; null when there is none.
     */
    public NSNode getNode(NSName name) {
        return name == null ? root : nodes.get(name);
    }

    public boolean nodeExists(NSName name) {
        return name != null && nodes.containsKey(name);
    }

    /**
     * Adds the node, or replaces the one of the same name.
     */
    public void putNode(NSNode node) {
        nodes.put(node.getNSName(), node);
    }

    public void putNode(NSNode node, boolean unlock) {
        putNode(node);
    }

    /**
     * Adds the node and gives back its node data.
     */
    public IData makeNode(NSNode node) {
        putNode(node);
        return node.getAsData();
    }

    public void deleteNode(NSNode node) throws NSException {
        if (nodes.remove(node.getNSName()) == null) {
            throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NODE_DOES_NOT_EXIST, "", node.getNSName());
        }
        if (node instanceof NSSchema) {
            ((NSSchema)node).unregister();
        }
    }

    /**
     * Adds the record under its name and registers it (event types, schema doctypes, uids).
     * False when a node of that name exists.
     */
    public boolean registerRecord(NSRecord record) throws NSException {
        if (!register(record)) {
            return false;
        }
        record.register();
        return true;
    }

    public boolean registerField(NSField field) throws NSException {
        return register(field);
    }

    /**
     * Adds the schema under its name and lists it in SchemaRegistry. False when a node of that
     * name exists.
     */
    public boolean registerSchema(NSSchema schema) throws NSException {
        if (!register(schema)) {
            return false;
        }
        schema.register();
        return true;
    }

    private boolean register(NSNode node) {
        return nodes.putIfAbsent(node.getNSName(), node) == null;
    }

    /**
     * A new folder, added to the namespace.
     */
    public NSInterface createInterface(NSPackage pkg, NSName name) {
        NSInterface ifc = new NSFolder(this, pkg, name);
        putNode(ifc);
        return ifc;
    }

    /**
     * A new service with no signature yet, added to the namespace.
     */
    public NSService createService(NSPackage pkg, NSName name, NSServiceType type) {
        NSService svc = new NSService(this, pkg, name, type);
        putNode(svc);
        return svc;
    }

    /**
     * The packages, sorted by name.
     */
    public synchronized NSPackage[] getAllPackages() {
        return packages.values().toArray(new NSPackage[packages.size()]);
    }

    public synchronized NSPackage getPackage(String name) {
        return name == null ? null : packages.get(name);
    }

    /**
     * The package of the name, made when there is none.
     */
    public synchronized NSPackage createPackage(String name) {
        return packages.computeIfAbsent(name, NSPackage::new);
    }
}

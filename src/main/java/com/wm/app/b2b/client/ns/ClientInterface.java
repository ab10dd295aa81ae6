package com.wm.app.b2b.client.ns;

import java.util.ArrayList;

import com.wm.lang.ns.NSFolder;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.util.Values;

/**
 * A folder of a client namespace. It holds the children NSQuery has listed into it
 * (insertNode), one per name.
 */
public class ClientInterface extends NSFolder {

    private final ArrayList<NSNode> children = new ArrayList<NSNode>();

    protected ClientInterface(NSQuery ns, NSPackage pkg, NSName name) {
        super(ns, pkg, name);
    }

    protected ClientInterface(NSQuery ns, Values values) {
        super(ns, values);
    }

    /**
     * A folder with the name; the root folder for null.
     */
    public static ClientInterface create(NSQuery ns, NSName name) {
        return new ClientInterface(ns, null, name);
    }

    public static ClientInterface create(NSQuery ns, NSPackage pkg, NSName name) {
        return new ClientInterface(ns, pkg, name);
    }

    /**
     * Adds the child, or replaces the one of the same name.
     */
    public synchronized void insertNode(NSNode node) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getNSName() == node.getNSName()) {
                children.set(i, node);
                return;
            }
        }
        children.add(node);
    }

    public synchronized NSNode[] getNodes() {
        return children.toArray(new NSNode[children.size()]);
    }
}

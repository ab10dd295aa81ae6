package com.wm.lang.ns;

import java.util.ArrayList;

import com.wm.data.IData;

/**
 * A folder of a Namespace. It keeps no list of its own: its nodes are those of the namespace
 * whose name lies directly inside the folder's name (the root folder has no name).
 */
public class NSFolder extends NSInterface {

    public NSFolder(Namespace ns, NSPackage pkg, NSName name) {
        super(ns, pkg, name);
    }

    protected NSFolder(Namespace ns, IData values) {
        super(ns, values);
    }

    public NSNode[] getNodes() {
        ArrayList<NSNode> list = new ArrayList<NSNode>();
        for (NSNode node : ns.nodes.values()) {
            if (node != this && node.getNSName().getInterfaceNSName() == getNSName()) {
                list.add(node);
            }
        }
        return list.toArray(new NSNode[list.size()]);
    }

    public NSNode[] getNodesByType(NSType[] types) {
        ArrayList<NSNode> list = new ArrayList<NSNode>();
        for (NSNode node : getNodes()) {
            for (NSType t : types) {
                if (t.equals(node.getNodeTypeObj())) {
                    list.add(node);
                    break;
                }
            }
        }
        return list.isEmpty() ? null : list.toArray(new NSNode[list.size()]);
    }

    /**
     * Node types here are NSType objects, not ints, so no node has an int type.
     */
    public NSNode[] getNodesByType(int type) {
        return null;
    }

    /**
     * The node data of the nodes of the package (all nodes for null).
     */
    public IData[] getNodeList(NSPackage p) {
        ArrayList<IData> list = new ArrayList<IData>();
        for (NSNode node : getNodes()) {
            if (p == null || (node.getPackage() != null && p.getName().equals(node.getPackage().getName()))) {
                list.add(node.getAsData());
            }
        }
        return list.toArray(new IData[list.size()]);
    }

    protected boolean hasODataServices() {
        for (NSNode node : getNodes()) {
            if (isODataService(node)) {
                return true;
            }
        }
        return false;
    }
}

package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmConnection;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSTriggerType;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.rsd.RESTApplicationInfo;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side namespace that performs namespace operations (nodes and
 * packages) on an IS server by invoking the server's services through a
 * connection.
 * <P>
 * Nodes read from the server are kept in the shared node cache, packages in
 * a local package cache.
 * <P>
 * The NSQuery class provides a root interface node that is used as a parent
 * to all of the top-level interfaces in the IS namespace.
 */
public class NSQuery extends Namespace {

    /** Used to invoke services on a connection */
    private ContextWrapper context;

    /**
     * HashMap, similar to the namespace cache, used to store NSPackage objects
     * that have already been created.
     */
    private ConcurrentHashMap packagesCache =
                      new ConcurrentHashMap(11);

    /**
     * The root node. This is the parent node of the individual top-level,
     * or root, IS namespace interfaces.
     */
    NSInterface root = ClientInterface.create(this, null);

    /** The NSName corresponding to wm.server.ns:getNode */
    final NSName svcGetNode = NSName.create("wm.server.ns:getNode");

    /** The NSName corresponding to wm.server.ns:getNodes */
    final NSName svcGetNodes = NSName.create("wm.server.ns:getNodes");

    /** The NSName corresponding to wm.server.ns:getNodeList */
    final NSName svcGetNodeList = NSName.create("wm.server.ns:getNodeList");

    /**
     * The service that supplies the schema registry read in refreshSchemaRegistry.
     */
    final NSName svcGetRegistry=NSName.create("wm.server.schema:getRegistry");

    /**
     * The output keys of getRegistry: REGISTRY and DOMAIN.
     */
    final String REGISTRY="registry";

    final String DOMAIN="domain";

    /**
     * Constructs a new NSQuery using the specified connection.
     *
     * @param ctx  the WmConnection associated with this query
     */
    public NSQuery(WmConnection ctx) {
        context = new ContextWrapper(ctx);
    }

    /**
     * Constructs a new NSQuery using the specified connection.
     *
     * @param ctx  the Context associated with this query
     */
    public NSQuery(Context ctx) {
        context = new ContextWrapper(ctx);
    }

    /**
     * Reinitialize the caches.
     */
    public synchronized void clearCache() {
        getNodeCache().clearCache();
        packagesCache.clear();
        // A fresh root replaces the old one, so children attached to the previous root by
        // serverGetNodes are dropped along with the caches.
        root = ClientInterface.create(this, null);
    }

    /**
     * Set the WmConnection using for this query.
     *
     * @param ctx  the WmConnection associated with this query
     */
    public void setContext(WmConnection ctx) {
        context.setContext(ctx);
    }

    /**
     * Invoke a service which returns one Values object.
     *
     * @param svc    the service.
     */
    private Values invoke1(NSName svc, String name, Object val) {
        return context.invoke(svc, name, val);
    }

    /**
     * Invoke a service which returns a Values[] in a named output field.
     *
     * @param svc    the service.
     */
    Values[] invoke2(NSName svc, String name, Object val, String outName) {
        Values out = context.invoke(svc, name, val);
        // Returns null when the output has no field named outName. The cast fails if that field
        // holds anything other than Values[].
        return (Values[])out.get(outName);
    }

    /**
     * Invoke a service using the specified input, which returns a Values[]
     * in a named output field.
     *
     * @param svc    the service.
     */
    Values[] invoke3(NSName svc, Values in, String outName) {
        Values out = context.invoke(svc, in);
        return (Values[])out.get(outName);
    }

    /**
     * Convenience method for converting the parent nsname to the
     * interface name, or <code>null</code> if the parent is the
     * root interface.
     */
    public String getIntName(NSName parent) {
        if (parent == null)
            return null;  // root
        // For a non-null parent, which is itself an interface, its own name is returned.
        return parent.getFullName();
    }

    /**
     * Refresh schemaRegistry
     */
    public synchronized void refreshSchemaRegistry() {
        // The getRegistry service is called with an empty input.
        IData result=context.invoke(svcGetRegistry.getFullName(), null, IDataFactory.create(0));
        IDataCursor cr = result.getCursor();
        // Each registry part is applied only when its key is present and not null. A missing key
        // leaves the matching part of SchemaRegistry unchanged.
        if(cr.first(REGISTRY))
        { IData data = (IData) cr.getValue();//ideally is should not be null
            if(data != null)
                SchemaRegistry.setIData(data);
        }
        if(cr.first(DOMAIN))
        { IData data = (IData) cr.getValue();
            if(data != null)
                SchemaRegistry.setDomainIData(data);
        }
    }

    /**
     * Retrieves all of the nodes immediately contained in the given parent.
     * If <code>parent</code> is <code>null</code>, the root nodes
     * are returned.
     */
    public NSNode[] serverGetNodes(
      NSName parent,
      NSPackage pkg,
      NSType[] filter) {

        Values in = new Values();
        // A null interface name is sent for the root.
        in.put("interface", getIntName(parent));
        if (pkg != null) {
            String pkgName = pkg.getName();
            // A package with a null or empty name adds no package to the request, which is the
            // same as passing no package.
            if (pkgName != null && pkgName.length() > 0)
                in.put("package", pkgName);
        }
        if (filter != null)
            in.put("filter", filter);

        Values[] node = invoke3(svcGetNodes, in, "nodes");
        // No nodes field in the reply gives null, not an empty array.
        if (node == null)
            return null;

        // Get the parent interface
        ClientInterface parentInterface = (ClientInterface)getNode(parent);

        NSNode[] ret = new NSNode[node.length];
        for (int i = 0; i <  node.length; i++) {
            Values nodeValues = node[i];
            NSName nm = NSName.create(nodeValues.getString("node_nsName"));

            // A node already cached under this query's key is reused as is, so repeated listings
            // return the same object. Only a miss builds a new node from the server values and
            // caches it.
            ret[i] = getNodeCache().get(createKey(nm));
            if (ret[i] == null) {
                ret[i] = createNSNode(nodeValues, pkg, null);
                if (ret[i] != null) {
                    getNodeCache().cacheNode(createKey(nm), ret[i]);
                }
            }
            // Each listed child, cached or new, is attached to the parent interface. After
            // clearCache the parent is a fresh root that holds none of the children attached
            // earlier.
            parentInterface.insertNode(ret[i]);
        }
        return ret;
    }

    protected NodeCache.ServerAndNameKey createKey(NSName aName) {
        // The key pairs this NSQuery with the name, so the same NSName read through two NSQuery
        // objects gives two separate cache entries.
        return new NodeCache.ServerAndNameKey(this, aName);
    }

    public NSNode[] serverGetNodeStubs(
      NSName parent,
      NSPackage pkg,
      NSType[] filter) {

        Values in = new Values();
        in.put("interface", getIntName(parent));
        if (pkg != null) {
            String pkgName = pkg.getName();
            if (pkgName != null && pkgName.length() > 0)
                in.put("package", pkgName);
        }
        if (filter != null)
            in.put("filter", filter);

        Values[] node = invoke3(svcGetNodeList, in, "nodeList");
        if (node == null)
            return null;

        // Load the parent interface
        getNode(parent);

        NSNode[] ret = new NSNode[node.length];
        for (int i = 0; i <  node.length; i++) {
            Values nodeValues = node[i];

            NSName name = NSName.create(nodeValues.getString("node_nsName"));
            NSType passedNSType = (NSType) nodeValues.get("node_type");
            // A new NSType is built from the received type and subtype, and the branches below
            // compare it with equals against the TYPE constants. Each entry must carry node_type,
            // or this line throws.
            NSType type = NSType.create(passedNSType.getType(),
                                        passedNSType.getSubType());

            NSNodeStub stub;

            if (type.equals(NSService.TYPE)) {
                NSServiceType svcType = NSServiceType.create(nodeValues);
                stub = new NSNodeStub(pkg, name, type, svcType);
            } else if (type.equals(NSRecord.TYPE)) {
                stub = new NSRecordStub(pkg, name, type);
                Object o = nodeValues.get("eventDescription");
                EventDescription ed = o != null ?
                    EventDescription.create((Values)o) :
                    null;

                ((NSRecordStub)stub).setEventDescription(ed);
                Boolean notificationFlag =
                                (Boolean)nodeValues.get("NotificationDocument");
                ((NSRecordStub)stub).setNotificationRecordFlag(notificationFlag);
                Boolean xmlFlag =
                                (Boolean)nodeValues.get("field_is_xml_content");
                ((NSRecordStub)stub).setXmlRecordFlag(xmlFlag);

            // The role is applied only when the server sends a Byte. A missing role, or one of
            // another type, leaves the stub's role unset.
            o = nodeValues.get("role");
            if(o instanceof Byte) {
                ((NSRecordStub)stub).setRole((Byte)o);
            }
            } else if (type.equals(NSField.TYPE)) {
                stub = new NSFieldStub(pkg, name, type);

                Object o = nodeValues.get("role");
                if(o instanceof Byte){
                    ((NSFieldStub)stub).setRole((Byte)o);
                }
            } else if (type.equals(NSTrigger.TYPE)) {
                NSTriggerType triggerType = NSTriggerType.create(nodeValues);
                stub = new NSTriggerStub(pkg, name, type, triggerType, nodeValues);
            } else if (type.equals(NSWSDescriptor.TYPE)) {
                stub = new NSWSDescriptorStub(pkg, name, type, nodeValues);
            } else {
                stub = new NSNodeStub(pkg, name, type);
            }

            // Add lock status information, if present
            Integer lockStatusInteger = (Integer)nodeValues.get("LOCK_STATUS");

            // LOCK_STATUS is optional in each entry. Without it, the stub keeps its default lock
            // state.
            if (lockStatusInteger != null) {
                stub.gLockState = lockStatusInteger.intValue();
            }

            ret[i] = stub;

        }
        return ret;
    }

    /**
     * Expand the stub node into a complete node.
     *
     * @param node the node to expand
     *
     * @return <code>true</code> if the node was expanded, otherwise
     * <code>false</code>
     */
    public boolean stubNode(NSNode node) {
        return getNodeCache().stubNode(node);
    }

    /**
     * Expand the stub node into a complete node.
     *
     * @param node the node to expand
     *
     * @return <code>true</code> if the node was expanded, otherwise
     * <code>false</code>
     */
    public boolean stubNode(NSName node) {
        // The root interface counts as already expanded. A name that is not in the cache also
        // returns true, without any call to the server.
        if (node == null)
            return true;        // root interface
        NSNode aNode = getCachedNode(node);
        if (aNode != null)
            return getNodeCache().stubNode(aNode);
        return true;
    }

    /**
     * Creates an NSNode from the given <code>Values</code>.
     *
     * @param nodeValues the <code>Values</code> to create the node from
     * @param nsPackage a package to use if this node should happen to be
     * or is an interface
     * @param out values from the server that may contain lock status
     * information for the node. Note that this information is only returned
     * by certain services. If you do not wish to retrieve lock status
     * information, for whatever reason, pass <code>null</code>.
     * @return the node or <code>null</code> if the node could not be created
     */
    public NSNode createNSNode(
      Values nodeValues,
      NSPackage nsPackage,
      Values out) {
        String nodeType = nodeValues.getString("node_type");
        String nodeSubType = nodeValues.getString("node_subtype");

        NSType type = null;

        // node_type must be present, or this throws. Services are typed from svc_type and
        // svc_subtype, and triggers from trigger_type; node_subtype is used only for other node
        // types.
        if (nodeType.equals("service")) {
            // service
            String serviceType = nodeValues.getString("svc_type"); // service type
            String serviceSubType = nodeValues.getString("svc_subtype"); // service subtype
            type = NSServiceType.create(serviceType, serviceSubType);
        } else if (nodeType.equals("webMethods/trigger")) {
            String triggerType = nodeValues.getString("trigger_type");
            type = NSTriggerType.create(triggerType);
        } else {
            type = NSType.create(nodeType, nodeSubType);
        }

        Integer lockStatusInteger = null;

        // Lock status is read from the whole service output passed as out, not from nodeValues.
        // With out set to null, the node keeps its default lock state.
        if (out != null) {
            lockStatusInteger = (Integer)out.get("LOCK_STATUS");
        }

        NSNode node = NSNodeFactory.getInstance().create(type, this,
                                                         nodeValues, context);

        // Interfaces get the given package assigned
        if (node instanceof NSInterface && nsPackage != null)
            node.setPackage(nsPackage);

        if (lockStatusInteger != null) {
            node.gLockState = lockStatusInteger.intValue();
        }
        return node;
    }

    /**
     * Gets a node, from the node cache if present, otherwise by calling
     * getNode() on the server.
     * @param nsName  the name of the node to read from the server
     * @return the node, or <code>null</code> if it could not be read
     */
    public NSNode serverGetNode(NSName nsName) {
        NSNode n = getNodeCache().get(createKey(nsName));
        if(null != n)
            return n;
        //cache miss!!
        NSNode node=null;
        try{
        Values values=invoke1(svcGetNode,"name", nsName.toString());
        Values nodeValues=(Values)values.get("node");
            // A missing or empty node ends the lookup with null and caches nothing, so a later
            // call asks the server again.
            if(nodeValues == null || nodeValues.isEmpty()) return null;
            node = createNSNode(nodeValues, null, values);
            getNodeCache().cacheNode(createKey(nsName), node);
            return node;
        }catch(NSRuntimeException nsr){
         return null;
         }
     }

    /**
     * Gets a list of enabled packages defined in the IS server.
     * Always reads from the server, not from local cache!
     */
    public synchronized NSPackage[] serverGetPackages() {
        //retrieve the data from ns via service call
        Values out = Values.use(context.invoke("wm.server.ns:getEnabledPackages", null, null));
        // The reply must hold a packages array, or the loop below throws.
        Values[] pkgsDataFromServer = (Values[]) out.get("packages");

        //create NSpackages and return the array
        NSPackage[] allNSPackages = new NSPackage[pkgsDataFromServer.length];
        for(int i=0; i < allNSPackages.length; i++){

            String pkgNameFromServer = pkgsDataFromServer[i].getString("pkg_name");
            //check if the packagesCache has this package. (do not overwrite!)
            Object cachedPackage = this.packagesCache.get(pkgNameFromServer);
            // An already cached package object is kept, so callers holding it still see the same
            // instance. Only names not seen before get a new Package. Packages missing from this
            // reply stay in the cache.
            if(cachedPackage == null){
                allNSPackages[i] = new Package(pkgsDataFromServer[i]);
                //store into packagesCache
                packagesCache.put(
                        allNSPackages[i].getName(), allNSPackages[i]);
            }else{
                allNSPackages[i] = (NSPackage) cachedPackage;
            }
        }
        return allNSPackages;
    }

    public NSNode[] getNodes(NSInterface ifc, NSPackage pkg, NSType[] filter) {
        NSNode node[] = serverGetNodes(ifc.getNSName(), pkg, filter);
        // The children come from the server on every call, and the result is returned sorted.
        return (NSNode[])QuickSort.sort(node);
    }

    /**
     * Gets the stubs (lightweight versions) of the nodes in the specified
     * package immediately under the given interface. You can use the
     * <code>filter</code> to limit the stubs that are returned. The stubs
     * are returned sorted.
     *
     * @param ifc the interface to find children for
     * @param pkg the NSPackage to use for finding stubs
     * @param filter the type of stubs to return, or <code>null</code>
     * for all stubs
     * @return an array of node stubs
     */
    public NSNode[] getNodeStubs(
      NSInterface ifc,
      NSPackage pkg,
      NSType[] filter) {

        NSNode node[] = serverGetNodeStubs(ifc.getNSName(), pkg, filter);
        return (NSNode[])QuickSort.sort(node);
    }

    /**
     * Returns the root node.
     *
     * @return the root node
     */
    @Override
    public NSInterface getRootNode() {
        return(root);
    }

    @Override
    public NSNode getNode(NSName name) {
        // A null name means the root interface, which is never looked up in the cache or on the
        // server.
        if (name == null)
            return root;

        // Check local cache
        NSNode cachedNode = getCachedNode(name);
        if (cachedNode != null) {
            return cachedNode;
        }
        return serverGetNode(name);
    }

    protected NSNode getCachedNode(NSName name) {
        return(getNodeCache().get(createKey(name)));
    }

    /**
     * Returns information about selected nodes.
     * Note: This method is not implemented.
     *
     * @param names  the names of nodes to get data on.
     *
     * @return <code>null</code> if <code>names</code> is <code>null</code>
     */
    public IData getNodes(NSName[] names) {
        // A null array returns null; any other input throws UnsupportedOperationException.
        if (names == null)
            return null;
        throw new UnsupportedOperationException();
    }

    /**
     * Writes a node to the namespace on the server.
     * This method does not alter the lock state of any nodes on the server.
     *
     * @param node  the node to write
     */
    @Override
    public void putNode(NSNode node) {
        putNode(node, false);
    }

    /**
     * Writes a node to the namespace on the server.
     * This method can also request server to release the lock on this node.
     * This does not automatically mark the node dirty.
     *
     * @param node  the node to write
     * @param unlock whether to release the lock on this node
     */
    @Override
    public void putNode(NSNode node, boolean unlock) {
        putNode(node, unlock, false);
    }

    /**
     * Writes a node to the namespace on the server.
     * This method can also request server to release the lock on this node.
     * This does not automatically mark the node dirty.
     *
     * @param node  the node to write
     * @param unlock whether to release the lock on this node
     * @param giveFeedBack currently ignored
     *
     * @return the output pipeline of the service invoked on the server
     */
    public IData putNode(NSNode node, boolean unlock, boolean giveFeedBack) {
        // The node is taken out of the cache before the write and put back only after the server
        // call returns. If the invoke throws, the node is left uncached, so the next getNode reads
        // it from the server again.
        getNodeCache().uncacheAndUnregisterNode(createKey(node.getNSName()), node);
        Values in = node.getValues();
        if (unlock) {
            // UNLOCK_REQUIRED is added only when unlock is set. Without it, the server's lock
            // state is left unchanged.
            in.put("UNLOCK_REQUIRED", "true");
        }

        Values result = context.invoke("wm.server.ns:putNode", null, in.getIData());

        // The node is re-cached under its current name only after a successful write. The same
        // local object stays in the cache; nothing is re-read from the server.
        getNodeCache().cacheNode(createKey(node.getNSName()), node);
        return result;
    }

    /**
     * Makes a node on the server, requesting a lock on it, and caches
     * the node.
     *
     * @param node  the node to make
     */
    @Override
    public IData makeNode(NSNode node) {
	Values in = node.getValues();

	// The node is made with a lock request, so the new node is locked on the server.
	in.put("LOCK_REQUIRED", "true");

        Values out = Values.use(context.invoke("wm.server.ns:makeNode", null, in.getIData()));
	// The node is cached only after makeNode returns. If the server call throws, the node is not
	// cached.
	getNodeCache().cacheNode(createKey(node.getNSName()), node);

	return out;
    }

    /**
     * Makes a group of nodes on the server.
     *
     * @param nodesData the nodes (and other attributes) to make
     * @return the output pipeline of the service invoked on the server
     */
    public IData makeNodes(IData nodesData) {
 	return Values.use(context.invoke("wm.server.nsimpl:makeNodes", null, nodesData));
    }

    /**
     * Queries whether a node exists on the server.
     *
     * @param name  the name of the node
     *
     * @return true if the node exists
     */
    @Override
    public boolean nodeExists(NSName name) {
        Object[][] o = { { "service", name } };
        String serviceName = "wm.server.ns:nodeExists";
        Values out = Values.use(context.invoke(serviceName, null, new Values(o).getIData()));
        String status = out.getString("status");
        // Only the exact string "true" counts as existing. A missing status reads as false.
        return status != null && status.equals("true");
    }

    /**
     * Queries whether nodes exist on the server.
     * Note: This method is not implemented.
     *
     * @param nsnames  an array of names of nodes
     */
    public IData nodeExists(NSName[] nsnames) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes a node from the server. This does not modify the local node.
     *
     * @param node the node to delete
     */
    @Override
    public void deleteNode(NSNode node) {
        deleteNode(node, false);
    }

    /**
     * Removes a node from the server. This does not modify the local node.
     *
     * @param node the node to delete
     * @param shouldCascade A boolean option to set whether only the node or the entire dependency hierarchy should be deleted.
     */
    public void deleteNode(NSNode node, boolean shouldCascade) {
        NSName name = node.getNSName();
        Object[][] o = { { "node_nsName", name } ,
                         { "node_pkg", node.getPackage().getName() }
        };
        IData input = IDataFactory.create(o);
        // The isCascaded flag is sent only for publishable records. For all other nodes, the input
        // holds only the name and package, and shouldCascade is ignored.
        if (ClientRecord.isPublishableRecord(node)) {
            IDataCursor cursor = input.getCursor();
            // The cursor is moved to the end so that isCascaded is added after the existing
            // fields.
            cursor.last();
            cursor.insertAfter("isCascaded", shouldCascade);
            cursor.destroy();
        }
        context.invoke("wm.server.ns:deleteNode", null, input);
        // The node leaves the cache only after the server call returns. If the delete throws, the
        // cached node stays in place.
        getNodeCache().uncacheAndUnregisterNode(createKey(name), node);
    }

    /**
     * Removes a list of nodes and all nodes that depend on those nodes from
     * the server.
     *
     * @param input The IData document which contains a list of nodes that
     *               need to be deleted from the server.
     */
    public IData deleteNodes(IData input) {
        return context.invoke("wm.server.nsimpl:deleteNodes", null, input);
    }

    /**
     * Duplicates a node without changing the original.
     *
     * @param oldNSNode  the node to copy
     * @param newNSPackage  the new package
     * @param newNSName  the name of the new node
     */
    public void copyNode(
      NSNode oldNSNode,
      NSPackage newNSPackage,
      NSName newNSName) {
        copyNode(oldNSNode, newNSPackage, newNSName, false);
    }

    /**
     * Duplicates a node with or without its dependencies.
     *
     * @param oldNSNode the node to copy
     * @param newNSPackage the new package
     * @param newNSName the name of the new node
     * @param shouldCascade A boolean option to set copying of the node and its
     *                     dependency hierarchy
     */
    public IData copyNode(
            NSNode oldNSNode,
            NSPackage newNSPackage,
            NSName newNSName,
            boolean shouldCascade) {
        Object[][] o = { { "source", oldNSNode.getNSName() },
                { "targetpkg",newNSPackage.getName() },
                { "target", newNSName }
        };
        IData input = IDataFactory.create(o);
        // As in deleteNode, isCascaded is appended only for publishable records; for other nodes,
        // shouldCascade has no effect.
        if (ClientRecord.isPublishableRecord(oldNSNode)) {
            IDataCursor cursor = input.getCursor();
            cursor.last();
            cursor.insertAfter("isCascaded", shouldCascade);
            cursor.destroy();
        }
        return context.invoke("wm.server.ns:copyNode", null, input);
    }

    /**
     * Bulk duplication of nodes.
     *
     * @param input  the IData input document
     */
    public IData copyNodes(IData input) {
        return context.invoke("wm.server.nsimpl:copyNodes", null, input);
    }

    /**
     * Renames or moves a node and removes the old node from the node cache.
     *
     * @param oldNSNode  the node to rename/move
     * @param newNSPackage  the new package
     * @param newNSName  the name of the new node
     * @param preserveLockState  whether to keep the lock on
     *        the node during rename, or not, if true lock is preserved.
     */
    public void moveNode(
      NSNode oldNSNode,
      NSPackage newNSPackage,
      NSName newNSName,
      boolean preserveLockState) {

        NSName oldNSName = oldNSNode.getNSName();

        Object[][] o = { { "source", oldNSName },
                         { "targetpkg",newNSPackage.getName() },
                         { "target", newNSName },
                         { "preserveLockState", String.valueOf(preserveLockState) }
        };

        context.invoke("wm.server.ns:moveNode", null, new Values(o).getIData());
        // Only the old name is uncached. The node under its new name is not cached here, so the
        // next getNode for it goes to the server.
        getNodeCache().uncacheAndUnregisterNode(createKey(oldNSName),
                                                oldNSNode);
    }

    /**
     * Renames or moves nodes and their dependencies.
     *
     * @param input  the node to rename/move, the new package, the new node
     *        name, whether the lock be preserved or not,
     */
    public IData moveNodes(IData input) {
        return Values.use(context.invoke("wm.server.ns.dependency:moveNodes", null, input));
    }

    /**
     * Gets the contents of a node, if it can be exported.
     *
     * @param node  the node to export
     */
    public byte[] exportNode(NSNode node) {
        NSName name = node.getNSName();

        Object[][] o = { { "nodename", name }, { "pkgname", node.getPackage().getName() } };

        String serviceName = "wm.server.ns:exportNode";
        Values out = Values.use(context.invoke(serviceName, null, new Values(o).getIData()));
        // Returns null when the reply has no zipdata.
        return (byte[])out.get("zipdata");
    }

    /**
     * Gets the contents of a package as zip data.
     *
     * @param nsPackage the package to export
     */
    public byte[] exportPackage(NSPackage nsPackage) {
        String name = nsPackage.getName();

        Object[][] o = { { "pkgname", name }};

        String serviceName = "wm.server.ns:exportPackage";
        Values out = Values.use(context.invoke(serviceName, null, new Values(o).getIData()));
        return (byte[])out.get("zipdata");
    }

    // not supported on the client, always returns false
    @Override
    public boolean registerRecord(NSRecord record) throws NSException {
        return false;
    }

    // not supported on the client, always returns false
    @Override
    public boolean registerSchema(NSSchema schema) throws NSException {
        return false;
    }

    // not supported on the client, always returns false
    @Override
    public boolean registerField(NSField field) throws NSException {
        return false;
    }
    class Package extends NSPackage {
        /**
         * This is the concrete NSPackage built from one server package entry in serverGetPackages.
         */
        Package(Values v) {
            super(v);
        }
    }

    /**
     * Creates a new interface in the namespace
     *
     * @param pkg    the package parent of the new interface
     * @param name   the name of the new interface
     */
    @Override
    public NSInterface createInterface(NSPackage pkg, NSName name) {
        return ClientInterface.create(this, pkg, name);
    }

    /**
     * Creates a new Service in the namespace.
     *
     * @param pkg    the package parent of the new service
     * @param name   the name of the new service
     * @param stype  describes the new service
     */
    @Override
    public NSService createService(NSPackage pkg, NSName name, NSServiceType stype) {
        // Only flow, Java and spec services are built here. Any other service type returns null.
        if (stype.isFlowService()) {
            return ClientFlowService.create(this, pkg, name, context);
        }
        else if (stype.isJavaService() || stype.isSpecService()) {
            return ClientService.create(this, pkg, name, stype, context);
        }
        else {
            // unsupported
            return null;
        }
    }

    /**
     * Make a new WSDescriptor
     */
    public NSWSDescriptor createWSD(NSPackage pkg, NSName name) {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        cursor.insertAfter("node_nsName", name);
        cursor.insertAfter("node_pkg", pkg);
        cursor.insertAfter("node_type", NSWSDescriptor.TYPE);
        cursor.insertAfter("version", NSWSDescriptor.CURRENT_VERSION);
        cursor.destroy();
        return NSWSDescriptor.create(this, data);
    }
    
    /**
     * Create a new RestDescriptor
     */
    public NSRESTDescriptor createRSD(NSPackage pkg, NSName name) {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        cursor.insertAfter("node_nsName", name);
        cursor.insertAfter("node_pkg", pkg.getName());
        cursor.insertAfter("node_type", NSRESTDescriptor.TYPE);
        cursor.destroy();
        NSRESTDescriptor restDescriptor = NSRESTDescriptor.create(this, data);
        // The descriptor starts with empty application and general info set on it.
        restDescriptor.setAppInfo(new RESTApplicationInfo());
        restDescriptor.setGeneralInfo(new RESTGeneralInfo());
	    
        return restDescriptor;
    }

    public NSTrigger createTrigger(NSPackage pkg,
      NSName triggerName) throws ServiceException {

        // Without a type, a broker trigger is created.
        return createTrigger(pkg, triggerName, NSTriggerType.create(
          "broker-trigger"));
    }

    /**
     * Creates a new Trigger in the namespace.
     *
     * @param pkg    the package parent of the new trigger
     * @param triggerName   the name of the new trigger
     * @param triggerType   the trigger type
     */
    public NSTrigger createTrigger(NSPackage pkg,
      NSName triggerName,
      NSTriggerType triggerType) throws ServiceException {

        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        cursor.insertAfter("node_nsName", triggerName);
        cursor.insertAfter("node_pkg", pkg);
        cursor.insertAfter("node_type", NSTrigger.TYPE);
        cursor.insertAfter("trigger_type", triggerType);
        cursor.insertAfter("trigger", IDataFactory.create());
        cursor.destroy();

        // JMS triggers get ClientJMSTrigger; every other trigger type gets ClientBrokerTrigger.
        if(triggerType.isJMSTrigger()){
                return ClientJMSTrigger.create(this, data);
        } else {
                return ClientBrokerTrigger.create(this, data);
        }
    }

    /**
     * Fetches a List of all the non-root NSPackage in the NS table
     */
    @Override
    public NSPackage[] getAllPackages() {
        // This always reads from the server. It also adds any newly seen packages to
        // packagesCache.
        NSPackage[] pkgs = serverGetPackages();
        return (NSPackage[]) QuickSort.sort(pkgs);
    }

    /**
     * Fetches NSPackage given package name<br>
     * This uses the list of packages created by getAllPackages, which is
     * called first if the package cache is empty.
     * @param name the name of the package
     */
    @Override
    public NSPackage getPackage(String name) {
        if (name == null)
            return null;

        synchronized (this) {
            // The cache is filled from the server only while it is empty. Once it holds anything,
            // a name not found returns null without a new server call, even if the package was
            // added on the server later.
            if (packagesCache.size() == 0) {
                getAllPackages();
            }
        }

        // The lookup runs outside the lock, which is safe to do on the ConcurrentHashMap.
        return (NSPackage)packagesCache.get(name);
    }


    /**
     * Clears out cache of packages
     */
    public synchronized void clearPackageCache() {
        packagesCache.clear();
    }

    /**
     * Creates a new package
     * @param packageName the name of the package to be created
     */
    @Override
    public NSPackage createPackage(String packageName) {
        NSPackage pkg = getPackage(packageName);
        if(pkg == null){
            IData data = IDataFactory.create();
                IDataCursor cursor = data.getCursor();
                cursor.insertAfter("package", packageName);
                cursor.destroy();

            // If the package is already cached, nothing is sent and the cached package is
            // returned. Otherwise the steps must run in this order: create, then activate, then
            // refresh. serverGetPackages lists only enabled packages, so refreshing before
            // activation would leave the new package out of the cache.
            context.invoke(NSName.create("wm.server.packages:packageCreate"), data);
            activatePackage(packageName);
            getAllPackages();//refresh packagesCache
        }
        // This can still be null if the server did not list the package after activation.
        pkg = getPackage(packageName);
        return pkg;
    }

    /**
     * Activates a newly created package<br>
     * @param packageName  the name of the package to be activated.
     */
    public void activatePackage(String packageName){
        IData data = IDataFactory.create();
           IDataCursor cursor = data.getCursor();
           cursor.insertAfter("package", packageName);
           cursor.destroy();

        context.invoke(NSName.create("wm.server.packages:packageActivate"), data);
    }

    /**
     * Removes a package from the local package cache.
     * @param pkg the package to be removed.
     */
    public void deletePackage(NSPackage pkg) {
        // Only the local cache entry is removed. The package on the server, and any cached nodes
        // of the package, are left alone.
        packagesCache.remove(pkg.getName());
    }

    /**
     * Registers to receive advisory lock information for a node in the
     * namespace.
     *
     * @param listener the listener to register
     * @param node the node
     */
    public void registerNSNodeListener(
      Object listener, NSNode node) {
        getNodeCache().registerNSNodeListener(listener, node);
    }


    /**
     * Unregisters to receive advisory lock information for a node in the
     * namespace.
     *
     * @param listener the listener to remove
     * @param node the node
     */
    public void unregisterNSNodeListener(
      Object listener, NSNode node) {
        getNodeCache().unregisterNSNodeListener(listener, node);
    }

    /**
     * Unregisters to receive advisory lock information for a list of nodes in the
     * namespace. Nothing is done if either array is null or their lengths differ.
     *
     * @param listeners the listeners to remove
     * @param nodes the nodes, one per listener
     */
    public void unregisterNSNodesListeners(
      Object[] listeners, NSNode[] nodes) throws ServiceException {
        if(listeners == null || nodes == null)
              return;
        // Null arrays or arrays of different lengths are ignored silently and no listener is
        // removed. Otherwise listeners[i] is removed from nodes[i].
        if(listeners.length != nodes.length)
        	return;

        for(int i=0; i<listeners.length; i++) {
            Object listener = listeners[i];
            getNodeCache().unregisterNSNodeListener(listener, nodes[i]);
        }
    }

    /**
     * Sets the size of the NSNode cache.
     *
     * @param newSize the size to set the cache to
     */
    public void setCacheSize(int newSize) {
        getNodeCache().setCacheSize(newSize);
    }

    /**
     * Gets the current size of the node cache.
     *
     * @return the size of the cache
     */
    public int getCacheSize() {
        return getNodeCache().getCacheSize();
    }

    /**
     * Empties the node cache for the specified package.
     *
     * @param packageName the name of the packages' cache to sweep
     */
    public void sweepCache(String packageName) {
        getNodeCache().sweepCache(packageName);
    }

    /**
     * Empties the existing node cache.
     */
    public void sweepCache() {
        getNodeCache().sweepCache();
    }

    /**
     * Touches this node in the node cache.
     *
     * @param node the node to touch in the cache
     */
    public void touchNode(NSNode node) {
        getNodeCache().touchNode(node);
    }

    /**
     * Reread the latest node from the server and cache the new version.
     */
    public NSNode refreshNode(NSNode node) {
        NSName name = node.getNSName();
        // The cached entry is dropped first, so the getNode call below is a cache miss and reads
        // from the server. A new node object is returned; the node passed in is not updated.
        getNodeCache().uncacheAndUnregisterNode(createKey(name), node);
        return getNode(name);
    }

    /**
     * Uncache the given node.
     *
     * @param name the node to uncache
     */
    public void uncacheNode(NSName name) {
        getNodeCache().uncacheNode(createKey(name));
    }

    protected NodeCache getNodeCache() {
        // Every cache operation in this class goes through NodeCache.getInstance(). Node entries
        // are told apart only by the keys built in createKey, which carry this NSQuery as well as
        // the name.
        return NodeCache.getInstance();
    }

    /** Flush all cached nodes associated with a given package. */
    public void flushCachedNodesAssociatedWithPackage(String pkgName) {
        getNodeCache().flushNodesAssociatedWithPackage(pkgName);
    }

    /** Flush all cached nodes associated with a given package. */
    public void flushCachedNodesAssociatedWithPackage(NSPackage nsPackage) {
        getNodeCache().flushNodesAssociatedWithPackage(nsPackage.getName());
    }
}

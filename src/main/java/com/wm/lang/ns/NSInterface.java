package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * Abstract superclass for NSNodes that are also NSInterfaces.
 */
public abstract class NSInterface extends NSNode {

    /** the key for this node type as part of the NSType */
    public static final String TYPE_KEY = "interface";
    /** the NSType object based on the node type key */
    public static final NSType TYPE = NSType.create(TYPE_KEY);

    /** the REST resource key for this node type as part of the NSType */
	public static final String REST_RESOURCE = "rest"; 
	protected boolean isRESTResource=false;
	
    /** the key for the interface nodes in the node data */
    public static final String KEY_NSI_NODES = "ifc_nodes";

    // ---------------------------------------------------------------------

    /**
     * Create an NSInterface object providing just the NSName.
     *
     * @param p An Namespace that the new node belongs to.
     * @param n The NSName for the new node.
     */
    protected NSInterface(Namespace p, NSName n) {
        // Interfaces built from a name alone have no package and use the "interface" node type.
        super(p, null, n, NSType.create(TYPE_KEY));
    }

    protected NSInterface(Namespace p, NSName n, NSType t) {
        super(p, null, n, t);
    }


    /**
     * Create an NSNode specifying the node's namespace and package.
     *
     * @param p The namespace that contains the package.
     * @param pkg The package that contains the node.
     * @param n The name of this node.
     */
    protected NSInterface(Namespace p, NSPackage pkg, NSName n) {
        super(p, pkg, n, NSType.create(TYPE_KEY));
    }

    protected NSInterface(Namespace p, NSPackage pkg, NSName n, NSType t) {
        super(p, pkg, n, t);
    }

    /**
     * Create a node using node data.
     *
     * @param p The namespace that contains the node.
     * @param values The node data use to create the new node.
     */
    protected NSInterface(Namespace p, IData values) {
        super(p, values);
    }

    /**
     * Create a node using node data.
     *
     * @param p The namespace that contains the node.
     * @param values The node data use to create the new node.
     */
    protected NSInterface(Namespace p, Values values) {
        // Values is handed to the node-data constructor as IData, so it goes through the same path
        // as the IData constructor.
        super(p, values);
    }

    // ---------------------------------------------------------------------

    /**
     * Return an array of NSNode objects contained by this interface.
     *
     * @return An array of NSNodes contained by this interface.  If there are no other
     *         nodes in this interface and array of 0 elements is returned.
     */
    public abstract NSNode [] getNodes();

    /**
     * Return an array of NSNodes objects contained by this interface. The pkg and
     * types parameters are ignored here.
     *
     * @return An array of NSNodes contained by this interface.
     */
    public NSNode [] getNodes(NSPackage pkg, NSType [] types) {
        // The package and type filters are ignored here. Every contained node is returned, as for
        // getNodes().
        return getNodes();
    }

    /**
     * Return an array of those NSNodes in this interface that have the given
     * type object.
     *
     * @param types Array of node type objects to use for filtering.
     * @return An array of NSNodes that match the type filter or null
     *         if no NSNodes match.
     */
    public abstract NSNode [] getNodesByType(NSType [] types);

    /**
     * Return an IData array of Node Lists
     *
     * @return An IData array of Node Lists.
     */
    public abstract IData [] getNodeList(NSPackage p);

    /**
     * Return an array of those NSNodes in this interface that have the given
     * type.
     *
     * @param type node type for filtering.
     * @return An array of NSNodes that match the node type or null
     *         if no NSNodes with that type exist.
     */
    public abstract NSNode [] getNodesByType(int type);

    /**
	 * Sets the flag denoting if this interface is a RESTful interface
	 * 
	 * @param isREST - True if this is a RESTful interface
	 */
	public void setRESTResource(boolean isREST) {		
		// The flag and the node type's subtype are kept in step. isRESTResource() reads the
		// subtype, not this field, so changing only one of them would make the two disagree.
		isRESTResource = isREST;
		if(isRESTResource){
			getNodeTypeObj().setSubType(REST_RESOURCE);
		}else{
			// Clearing the flag sets the subtype to "unknown" rather than removing it, so
			// isRESTResource() then reports false.
			getNodeTypeObj().setSubType("unknown");
		}
	}
	
	/**
	 * Check if the interface contains an OData resource
	 * 
	 * @return true if the interface contains OData services
	 */	
	protected abstract boolean hasODataServices();
	
	/**
	 * Identifies if the service is a OData service or not
	 * @param node The service
	 * @return true if it is an OData service
	 */
	protected boolean isODataService(NSNode node){
    	NSNode service=node;
    	String name = service.getNSName().getNodeName().toString();
    	boolean isODataSvc=true;
    	// Only services named _insert, _update or _retrieve count as OData. Any other name, or any
    	// node that is not a service, gives false.
    	if(service.getNodeTypeObj().equals(NSService.TYPE) && 
    	   (("_insert".equals(name)) || 
    	    ("_update".equals(name)) || 
    	    ("_retrieve".equals(name)))){
    		isODataSvc=true;
    	}else{
    		isODataSvc=false;
    	}
    	return isODataSvc;
    }
	/**
	 * Identifies if the service is a REST service or not
	 * @param node The service
	 * @return true if it is a REST service
	 */	
    protected boolean isRESTService(NSNode node){
    	NSNode service=node;
    	String name = service.getNSName().getNodeName().toString();
    	boolean isRESTSvc=false;
    	if(service.getNodeTypeObj().equals(NSService.TYPE)){
    		isRESTSvc=("_put".equals(name)) || 
    				  ("_post".equals(name)) || 
    				  ("_get".equals(name))  || 
    				  ("_default".equals(name)) ||
    				 (("_delete".equals(name)) && !hasODataServices());
    	}else{
    		isRESTSvc=false;
    	}
    	return isRESTSvc;
    }
    public boolean isRESTResource(){
		boolean isREST=false;
    	NSType nsType = getNodeTypeObj();
    	if(nsType !=null){
    		String subType = nsType.getSubType();
    		if(subType != null && REST_RESOURCE.equals(subType)){
    			isREST=true;
    		}else{
    			isREST=false;
    		}
    	}
    	return isREST;
    }
	/**
	 * Overrides the super class implementation to provide REST support for interfaces
	 */
	@Override
	public void setFromData(IData values) {
		super.setFromData(values);
		// The field is re-derived from the node type's subtype after the base load, so the flag
		// and the subtype agree. It is false when the type object is null or its subtype is not
		// "rest".
		isRESTResource=isRESTResource();
	}
	
}

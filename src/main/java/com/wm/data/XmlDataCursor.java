package com.wm.data;

/**
 *  Iterator and accessor interface over an xmldata tree
 */
public interface XmlDataCursor {
	// Capabilties
	
	/**
	 * Gets a new cursor that that behaves like this one, with a life-cycle that is independent of it
	 */
	public XmlDataCursor copyCursor();

	/**
	 * Counts the elements in the group
	 * @return the number of elements in the group 
	 */
	public int count();

	/**
	 * Gets the element at the current cursor location
	 */
	public Object get(int...index);

	/**
	 * Unlike IDataCursor, this cursor is keyed by XmlDataContentTag objects rather than strings.
	 */
	public IData getAttributes(int...index);
	
	public XmlDataAttributeTag[] getAttributeNames(int...index);
	
	public String getAttributeValue(XmlDataAttributeTag byname, int...index);

    public Object getContent(int...index);

	public String getInstanceProp(String name, int...index);
	
    public XmlDataContentTag getKey();
    
    public String getNamespaceDecl(String namespace, int...index);
    
    public IData getNamespaceDecls(int...index);

    /**
	 * Gets the object that muct be repositioned over 
	 * @return current object under the cursor
	 */
	public Object getObject();

    public Object getValue(int...index);
    
    public XmlDataElementTag getValueKey(int...index);
    
    public boolean hasAttributes(int...index);


	/**
	 * Positions the cursor at the beginning 
	 */
	public void home();

	/**
	 * Inserts an object into the document after the current location. The key will be 
	 * auto generated based on the type of object being inserted
	 * @param value the value to insert
	 */
	public void insertAfter(Object value, int particle);
	
	/**
	 * XmlData.createGroupValue adds each tag and value pair through this method, in argument
	 * order.
	 */
	public void insertAfter(XmlDataContentTag key, Object value);

	/**
	 * Inserts an object into the document before the current location. The key will be 
	 * auto generated based on the type of object being inserted
	 * @param value the value to insert
	 */
	public void insertBefore(Object value, int particle);
	
	public void insertBefore(XmlDataContentTag key, Object value);
	
	/**
	 * Inserts an object into the document after the current location. 
	 * @param key the key used to reference the element
	 * @param value the value to insert
	 */
	public void insertValueAfter(XmlDataContentTag key, Object value, int particle);
	
	
	/**
	 * Inserts an object into the document before the current location. 
	 * @param key the key used to reference the element
	 * @param value the value to insert
	 */
	public void insertValueBefore(XmlDataContentTag key, Object value, int particle);


	public boolean isGroup();
	
	public boolean isAny();
	
	public boolean isSubstitution();

	/**
	 * Checks to see if the cursor is positioned at the first element overall
	 * @return true if at the first elelement overall
	 */
	public boolean isHome();
	
	/**
	 * indicates if the object now has its content replaced with an 'any construction'
	 * 
	 * @return true if the object's content is "any"
	 */
	public boolean isRecast();
	
	/**
	 * Checks to see if the current element is part of a repeat group 
	 * @return true if the current element is part of a repeating group
	 */
	public boolean isRepeating();


	/**
	 * Positions the cursor at the last element overall in the document
	 * @return true of non-empty
	 */
	public boolean last();

	/**
	 * Positions the cursor at the last element at the current level
	 * @return true of non-empty
	 */
	public boolean last(XmlDataContentTag key);

	/**
	 * Gets a new cursor positioned over the data provided and convertee to an xmldata object
	 * @param document the schema based content to iterate over
	 * @return a cursor over the document provided
	 */
	public XmlDataCursor newCursor(IData document);

	/**
	 * Moves the cursor forward through the elements
	 * @return true if successful in moving forward, false if not successful - meaning the cursor is now under the object
	 */
	public boolean next();

	/**
	 * Moves the cursor forward through the elements at the current level
	 * @return true if successful in moving forward, false if not successful - meaning the cursor is now under the object
	 */
	public boolean next(XmlDataContentTag key);

	public boolean previous();

	public boolean previous(XmlDataContentTag key);

	/**
	 * Removes the named attribute
	 */
    public boolean removeAttribute(XmlDataAttributeTag byname, int...index);    
	
	/**
	 * delete takes the same optional index arguments as the accessors, whereas deleteObject takes
	 * none.
	 */
	public boolean delete(int...index);
	
	public boolean deleteObject();
	

	public void setValue(Object object, int...index);

	
	/**
	 * Sets the value of the element at the current cursor location
	 * @param object new value of the objects content
	 */
	public void set(Object object, int...index);

    public void setAttributes(IData attributes, int...index);
    
    public void setAttributeValue(XmlDataAttributeTag byname, String value, int...index);

	public void setContent(Object object, int...index);

	public void setInstanceProp(String xsiname, String value, int...index);

	/**
	 * Used by callers to rename an entry without changing its value.
	 */
	public void setKey(XmlDataContentTag key);

	public void setNamespaceDecl(String prefix, String namespace, int...index);
	
	/**
	 * Releases the resources associated with this cursor.
	 */
	public void destroy();

	/**
	 * Reset the location of this cursor to a new object
	 * @param object replacement object
	 */
	public void setObject(Object object);

    /**
     * indicates if the object should have its content replaced with an 'any construction'
     *
     * @param isRecast true if the object's content is an "any"
     */
    void recast(boolean isRecast);

    /**
     * setValueKey takes the optional index, whereas setKey does not.
     */
    void setValueKey(XmlDataContentTag key, int... index);


    /**
     * XmlData.getSubstitutionValue calls get() only after this returns true. It treats false as a
     * FormatError and still releases the cursor first.
     */
    public boolean first();

    public boolean first(final XmlDataContentTag key);

}

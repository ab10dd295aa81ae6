package com.wm.lang.ns.search;

import com.wm.lang.ns.WmPathItem;

/**
 * {@link EArray} represents a non-referenced array node.
 * */
class EArray extends E {

	/**
	 * {@link String} represents the array index, either a fixed index or a
	 * variable index.
	 * */
	private String varArrayIndex;

	/**
	 * <b>Constructor</b> <p>
	* @param name name of the node .
	* @param type type of the node. <p>
	* @param dimension dimension of the node
	* @param varArrayIndex array index
	* @param pathItem the underlying path item
	 */
	EArray(String name, Integer type,
						Integer dimension, String varArrayIndex, WmPathItem pathItem){
		// varArrayIndex holds either the fixed index as text or the variable index, as EFactory
		// passes it.
		super(name, type,dimension, pathItem);
		this.varArrayIndex = varArrayIndex;
	}

	/**
	 * Returns the value represented by this node. <p>
	 * This calls the {@link #getPathValue()} method.
	 * */
	@Override
	public String toString() {
		return getPathValue();
	}

	/**
	 * Returns the string rep of the current E array node
	 * */
	@Override
	protected String getPathValue(){
		// This is the same text as in E, the path item's string. varArrayIndex plays no part here
		// or in equals.
		return this.pathItem.toString();
	}
}

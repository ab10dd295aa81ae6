package com.wm.lang.ns.search;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.WmPathItem;

/**
 * A node of a parsed path. Nodes are chained in path order: the previous node
 * is the path item to the left (towards the root) and the next node is the
 * path item to the right. The node without a previous node is the root.
 *
 * @see com.wm.lang.ns.search.EArray
 * @see com.wm.lang.ns.search.EReference
 */
class E {

	/**
	 * The first node that matched during {@link #findLastMatchedNode(E)}.
	 * */
	private E firstMatchedNode=null;

	/**
	 * The root node, recorded by {@link #getPathFromRoot()}.
	 * */
	private E rootNode=null;

	/**
	 * The value belongs to the node findLastMatchedNode is called on and, once set, stays for this
	 * node's lifetime; later searches from the same node do not replace it.
	 */
	public void setFirstMatchedNode(E firstMatchedNode) {
			if(this.firstMatchedNode==null){
				//Only the first match is kept.
				this.firstMatchedNode=firstMatchedNode;
			}

    }

	protected String name;

	/**
	 * {@link Integer} represents the type of the path item. A value of 4
	 * denotes a reference.
	 * */
	protected Integer type;

	/**
	 * {@link Integer} represents the dimension of the node.
	 * */
	protected Integer dimension;

	/**
	 * {@link WmPathItem} represents the underlying path item.<p>
	 * */
	protected WmPathItem pathItem;

	protected E next;

	protected E previous;


	/**
	 * <b>Constructor</b> <p>
	* @param name name of the node .
	* @param type type of the node. <p>
	* @param dimension dimension of the node
	* @param pathItem the underlying path item
	 */
	E(String name, Integer type,
			  Integer dimension, WmPathItem pathItem){
		this.name = name;
		this.type = type;
		this.dimension=dimension;
		this.pathItem = pathItem;
	}

	/**
	 * Sets the next node.<p>
	 * The previous of the {@code node} need not be pointing to this node. This method will
	 * ensure that it too points to this node as the next node of this node.
	 * @param node
	 */
	protected void setNext(E node){
		this.next=node;
		// This check stops the mutual call with setPrevious, because the back call finds the link
		// already set and returns. The node must not be null.
		if(node.previous()!=this){
			//Link back so that both directions agree.
			node.setPrevious(this);
		}
	}

	/**
	 * Sets the previous node.<p>
	 * The next of the {@code node} need not be pointing to this node. This method will
	 * ensure that it too points to this node as the previous node of this node.
	 * @param node
	 */
	protected void setPrevious(E node){
		this.previous=node;

		if(node.next()!=this){
			node.setNext(this);
		}
	}

	/**
	 * Records the root node of this node's chain. A null value is ignored.
	 */
	public void setRootNode(final E rn){
		// getPathFromRoot calls this for every node up the chain, so the last call wins, and that
		// call passes the node with no previous node.
		if(rn!=null){
			this.rootNode=rn;
		}

	}

	/**
	 * @return the next node
	 */
	protected E next(){
		return next;
	}

	/**
	 *
	 * @return the previous node
	 */
	protected E previous(){
		return previous;
	}

	/**
	 *
	 * Returns <b>true</b> if all the nodes of the {@code ePrime} chain are found,
	 * in order, in the chain starting at this node.
	 */
	boolean has(final E ePrime){
				return findLastMatchedNode(ePrime)!=null;
	}

	/**
	 * Walks the chain starting at this node looking for the nodes of the
	 * {@code planet} chain in order.<p>
	 * <ul>
	 * 	<li>A node matches when it equals the current {@code planet} node and, if both
	 * 	have previous nodes, those previous nodes are equal as well.</li>
	 * 	<li>On a match both chains advance; otherwise only this chain advances.</li>
	 * 	<li>If this chain ends before the {@code planet} chain is fully matched, null is returned.</li>
	 * </ul>
	 * The first matching node is recorded as {@code firstMatchedNode}.
	 * @return the last matching node of this chain, or null
	 * */
	protected E findLastMatchedNode(final E planet){
		// Example: this chain is a.b.c and the planet is b.c. a differs from b, so only this chain
		// moves on. b then matches. c matches too, and its previous node b equals b. The planet
		// ends there and c is returned. A mismatch after a partial match does not rewind the
		// planet chain.
		E lastMatchedNode=null;
		E thisUniverse=this;
		E currentPlanet=planet;

		while(currentPlanet!=null && (thisUniverse)!=null){
			// If either node has no previous node, such as a planet root, equality of the nodes
			// alone decides the match.
			if(!thisUniverse.equals(currentPlanet)||
					(!((currentPlanet.previous()==null)||(thisUniverse.previous()==null))
							&&
					!thisUniverse.previous().equals(currentPlanet.previous()))){
				if(thisUniverse.next()==null){
					//No more nodes to compare against.
					return null;
				}
				else{
					thisUniverse=thisUniverse.next();
				}
			}
			else{
				lastMatchedNode=thisUniverse;

				setFirstMatchedNode(thisUniverse);
				thisUniverse=thisUniverse.next();
				currentPlanet=currentPlanet.next();
				if(currentPlanet!=null&&thisUniverse==null){
					//This chain ended before the planet chain was fully matched.
					return null;
				}

			}
		}

		return lastMatchedNode;
	}

	/**
	 * Returns the path from the root to the last node matching {@code systemNode},
	 * or an empty string if there is no match. Unless the first matched node is a
	 * reference, the match only counts when the first matched node is the root.
	 * @param systemNode
	 * @return the matched path or an empty string
	 */
	String getMatchedPath(E systemNode) {
		E lastMatchedNode =  findLastMatchedNode(systemNode);

		if(lastMatchedNode!=null){
			// firstMatchedNode is not null here, since a non-null result means a match was
			// recorded. A reference may match anywhere in the chain; any other node type must
			// match at the root.
			if(firstMatchedNode.type!=NSField.FIELD_RECORDREF){//If it is not a reference node
					//Records the root node of the matched node.
					lastMatchedNode.getPathFromRoot();
					if(!firstMatchedNode.equals(lastMatchedNode.rootNode)){
						lastMatchedNode=null;
					}

			}
		}

		return lastMatchedNode!=null ? lastMatchedNode.getPathFromRoot() : "" ;
	}



	/**
	 * Overrides to check whether the name,type,pathItem.position and the
	 * dimension of the {@code this} and {@code o} matches. <p>
	 * If the type is a REFERENCE its is sufficient they match in name, type
	 * and pathItem.position value.
	 * */
	@Override
	public boolean equals(Object o){
		if(this==o)
			return true;
		if(o==null)
			return false;

		// An argument that is not an E throws ClassCastException rather than returning false.
		E e=(E)o;

		if ( !name.equals(e.name))
			 return  false;
		if ( !type.equals(e.type))
			return false;
		if(pathItem.getPosition() != e.pathItem.getPosition())
			return false;
		//For references the dimension does not matter.
		if(type.intValue()==NSField.FIELD_RECORDREF)
			return true;
		return dimension.equals(e.dimension);
	}

	@Override
	public int hashCode() {
		int result = name.hashCode();
		result = 31 * result + type.hashCode();
		// equals ignores the dimension of references, so the hash does too
		result = 31 * result + (type.intValue() == NSField.FIELD_RECORDREF ? 0 : dimension.hashCode());
		return result;
	}

	/**
	 * Builds the path from the root down to this node.<p>
	 * The chain is walked through the previous nodes, prepending each node's
	 * string, and the root node is recorded on the way.
	 * */
	String getPathFromRoot(){
		StringBuilder sb = new StringBuilder();
		E current=this;

		while(current!=null){
			// Each node's toString is prepended with no separator added, so any separator must
			// come from the node strings.
			sb.insert(0, current);
			setRootNode(current);
			current=current.previous();
		}

		return sb.toString();

	}

	/**
	 * Returns the value represented by this node.<p>
	 * This calls the {@link #getPathValue()} method.
	 * */
	@Override
	public String toString() {
		return getPathValue();
	}

	/**
	 * Converts this node to its string representation.
	 * */
	protected String getPathValue(){return this.pathItem.toString();}
}

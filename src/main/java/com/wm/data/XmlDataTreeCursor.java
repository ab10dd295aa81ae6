package com.wm.data;

/**
 * A navigable cursor over IData tree structures.
 * Extends XmlDataCursor
 */
public interface XmlDataTreeCursor extends XmlDataCursor {

  /**
   * Returns the depth in the tree of the current
   * bound node of this iterator.  The level of
   * the root node of a document relative to this
   * iterator is zero.  For all other nodes, the
   * depth relative to this iterator is 1 plus the
   * depth of their respective parents.
   *
   * @return depth
   */
  public int depth();


  /**
   * Move the iterator to the root of the document
   * that this iterator is processing.  This method
   * modifies the state of the iterator and determines
   * the current bound node.
   */
  public void top();

  /**
   * check if an iterator is at the current top
   *
   * @return true if at the top, false if not.
   */
  public boolean isTop();

  /**
   * Move the iterator to the first child encountered
   * in the processing of the previous nextItem operation.
   * The iterator will be bound to the document's
   * top if there are no more items. This method
   * modifies the state of the iterator and determines
   * the current bound node.
   *
   * @return true if there are more Items, false if not.
   */
  public boolean firstChild();

  /**
   * Move the iterator to the last child encountered
   * in the processing of the previous nextItem operation.
   * The iterator will be bound to the document's
   * top if there are no more items. This method
   * modifies the state of the iterator and determines
   * the current bound node.
   *
   * @return true if there are more children, false if not.
   */
  public boolean lastChild();


  /**
   * Move the iterator to the next sibling encountered
   * in the processing of the previous nextItem operation.
   * The iterator will be bound to the document's
   * top if there are no more items. This method
   * modifies the state of the iterator and determines
   * the current bound node.
   *
   * @return true if there are more children, false if not.
   */
  public boolean nextSibling();

  /**
   * Move the iterator to the next sibling encountered
   * in the processing of the previous nextItem operation.
   * The iterator will remain at the child if there are no more items.
   * This method modifies the state of the iterator and determines
   * the current bound node.
   *
   * @return true if there are more children, false if not.
   */
  public boolean nextSiblingValue(XmlDataContentTag ctag);


  /**
   * Move the iterator to the next sibling encountered
   * in the processing of the previous nextItem operation.
   * The iterator will remain at the child if there are no more items.
   * This method modifies the state of the iterator and determines
   * the current bound node.
   *
   * @return true if there are more children, false if not.
   */
  public boolean nextSibling(XmlDataContentTag ctag);


  /**
   * Move the iterator to the previous sibling encountered
   * in the processing of the previous nextItem operation.
   * The iterator will be bound to the document's
   * top if there are no more items. This method
   * modifies the state of the iterator and determines
   * the current bound node.
   *
   * @return true if there are more children, false if not.
   */
  public boolean previousSibling();

  /**
   * Takes a content tag, like nextSiblingValue. The boolean reports whether a matching node was
   * reached.
   */
  public boolean previousSiblingValue(XmlDataContentTag ctag);

  /**
   * Takes a content tag, like nextSibling(ctag). The boolean reports whether a matching node was
   * reached.
   */
  public boolean previousSibling(XmlDataContentTag ctag);


  /**
   * Move the iterator to the first sibling encountered
   * in the processing of the previous nextItem operation.
   * This method
   * modifies the state of the iterator and determines
   * the current bound node.
   *
   * @return true if there are more children, false if not.
   */
  public boolean firstSibling();


  /**
   * Move the iterator to the last sibling encountered
   * in the processing of the previous nextItem operation.
   * This method
   * modifies the state of the iterator and determines
   * the current bound node.
   *
   * @return true if there are more children, false if not.
   */
  public boolean lastSibling();

  /**
   * Sets the cursor position by index. Unlike the moves above, this returns no result.
   */
  public void setIndex(int index);

  /**
   * Reads the cursor's index position. It has no parameters and changes no state.
   */
  public int currentIndex();

  /**
   * Move the iterator to the parent of the node
   * encountered in the processing of the previous nextItem
   * operation. The iterator will be bound to the document's
   * top if there are no more items. This method
   * modifies the state of the iterator and determines
   * the current bound node.
   *
   * @return true if there are more children, false if not.
   */
  public boolean parent();


  /**
   * Get depth-first next node in the tree. Relocate document tree traversal to the next
   * inorder position. The iterator will not be bound to the document's top if there are no more items.
   *
   * @return True if a node was found, false if the end of the tree was reached.
   */
  public boolean nextInOrder();

  /**
   * Move the iterator to the previous item in traversal order.
   *
   * @return True if a node was found, false if the end of the tree was reached.
   */
  public boolean previousInOrder();


  /**
   * Remove preceding node.
   *
   * @return True if the node was removed, false if the start of the tree was reached.
   */
  public boolean deleteBackward();

  /**
   * Remove subsequent node.
   *
   * @return True if the node was removed, false if the end of the tree was reached.
   */
  public boolean deleteForward();


  /**
   * Insert Node Before currently bound Node. Only works for
   * non-root Nodes.
   *
   * @param newObj Node to be inserted before currently bound Node.
   */
  public void insertBefore(Object newObj);


  /**
   * Insert Node After currently bound Node. Only works for
   * non-root Nodes.
   *
   * @param newObj Node to be inserted after currently bound Node.
   */
  public void insertAfter(Object newObj);

}

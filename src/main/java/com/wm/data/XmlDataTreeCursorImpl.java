package com.wm.data;

/** A TreeCursor is a hierarchical positionable data object.  A TreeCursor is
  * always positioned on a value of some group of values that contains data.
  * Operations exist to traverse up and down the hierarchy of groups, or to
  * find fields of interest.  */
public class XmlDataTreeCursorImpl implements XmlDataTreeCursor {

    /* Our data structure:

    curCursor is always valid. If curCursor.home is true,
    then curIndex == -1, indicating top level. cursors and
    indexes hold the parent cursors and the index each parent
    was sitting on when the cursor descended into a child group.
    */

    XmlDataCursor curCursor;
    /**
     * -1 means home; otherwise this is the position within the current cursor's group.
     */
    int curIndex = -1;
    /** Stack of cursors */
    java.util.ArrayDeque<XmlDataCursor> cursors = new java.util.ArrayDeque<XmlDataCursor>();
    /** Stack of (Integer) index values */
    java.util.ArrayDeque<Integer> indexes = new java.util.ArrayDeque<Integer>();

    /** Construct state. */
    XmlDataTreeCursorImpl(XmlDataCursor cursor) {
         // The stacks start empty, so a new tree cursor is at top, depth 0, with index -1.
         curCursor = cursor;
    }

    /** Construct a new Tree Cursor copying the state of another. The parent
      * cursors and the current cursor are copied. */
    XmlDataTreeCursorImpl(XmlDataTreeCursorImpl copied) {
        // Every level's cursor is copied, so moving or destroying either tree leaves the other
        // where it was.
        this.curCursor = copied.curCursor.copyCursor();
        this.curIndex = copied.curIndex;
        for(XmlDataCursor xdc : copied.cursors)
            cursors.add(xdc.copyCursor());
        for(int i : copied.indexes)
            indexes.add(i);
    }

    /** Returns a copy of this cursor. */
    public XmlDataTreeCursor copyCursor() {
        return new XmlDataTreeCursorImpl(this);
    }

    /** Returns the count reported by the cursor at the current level. */
    public int     count() {
        return curCursor.count();
    }

    public int     currentIndex() {
        return curIndex;
    }

    /** Mutators: delete, insert, replace.  */
    public boolean delete(int ... index) {
        // The count is taken before the delete because count() changes once the entry is removed.
        int num = count();
        boolean hasNext = curCursor.delete(index);
        if(hasNext) {
            // A true result means the cursor moved on to a following object, so the index restarts
            // at 0.
            curIndex = 0;
            return hasNext;
        }
        // At home there is no position to keep, so the index goes back to -1.
        if(isHome()) {
            curIndex = -1;
            return false;
        }
        if(num == 1) {
            curIndex = 0;
            return false;
        }        
        // Keeps the index in range after the removal. With count 3 and index 2, a delete leaves
        // count 2 and index 1.
        if(curIndex >= count())
            curIndex = count()-1;
        return false;
        
    }

    /** Deletes the entry at the current index and moves to the entry before
      * it; returns false if there is none left to move to.  */
    public boolean deleteBackward() {
        if(isHome()) throw new XmlDataException.UnpositionedCursor();
        int num = count();
        // num is read before the delete so the single-entry case can still be told apart
        // afterward.
        boolean next = curCursor.delete(curIndex);
        if(next) {
            // After moving to a following object, this steps back to the object before it and
            // lands on its last repetition. If there is none, the cursor is homed.
            if(curCursor.previous()) {
                curIndex = count()-1;
                return true;
            }
            else {
                curCursor.home();
                curIndex = -1;
                return false;
            }
        }
        // With several entries and the index past 0, the entry before the deleted one is at
        // index-1. For example, index 2 becomes 1.
        if(num != 1 && curIndex != 0) {
            curIndex = curIndex-1;
            return true;
        }
        else if(!isHome()) {
            // Otherwise the index lands on the last remaining repetition. If count() is now 0,
            // this yields -1.
            curIndex = count()-1;
            return true;
        }
        curIndex = -1;
        return false;
    }

    /** Deletes the entry at the current index and moves to the entry after
      * it; returns false if there is none left to move to.  */
    public boolean deleteForward() {
        if(isHome()) throw new XmlDataException.UnpositionedCursor();
        int num = count();
        boolean next = curCursor.delete(curIndex);
        if(next) {
            curIndex = 0;
            return true;
        }
        // When the only entry was deleted, nothing remains at this level and the cursor homes.
        if(num == 1) {
            curIndex = -1;
            curCursor.home();
            return false;
        }
        // The deleted entry was the last one, so the index fell past the end. The cursor moves to
        // the next object at index 0, or homes if there is none.
        if(curIndex >= count()) {
            if(next()) {
                curIndex = 0;
                return true;
            }
            else {
                curIndex = -1;
                curCursor.home();
                return false;
            }
        }
        // The same index now holds the entry that followed the deleted one.
        return true;
    }

    public boolean deleteObject() {
        return curCursor.deleteObject();
    }

    /** This method returns the current Cursor depth. For top
      * level, returns 0
      */
    public int depth() {return cursors.size();}

    /** This method moves to the top and disposes of the Cursor resources.
      */
    public void    destroy() {
        // Climbing to the top first lets each parent() call destroy the child cursors one by one,
        // so only the top-level cursor is left to destroy here.
        top();
        curCursor.destroy();
    }

    /** This method moves the cursor to the first instance of the
      * child node and returns true if the operation succeeded.
      */
    public boolean first() {
        boolean hasFirst = curCursor.first();
        if(hasFirst) curIndex = 0;
        return hasFirst;
    }
    /** This method moves the cursor to the first instance of the
      * child node with the specified tag and returns true if the
      * operation succeeded.
    */
    public boolean first(XmlDataContentTag key) {
        boolean hasFirst = curCursor.first(key);
        if(hasFirst) curIndex = 0;
        return hasFirst;
    }

    /** This method moves the cursor one step down, positioning
      * at the first child instance. Returns true if it could
      * move down one, or false otherwise.
      */
    public boolean firstChild() {
        // At home the index is -1, which names no content, so there is nothing to descend into.
        if(curCursor.isHome()) {
            throw new XmlDataException.UnpositionedCursor();
        }
        Object data = curCursor.getContent(curIndex);
        // Only non-null, non-String content can be descended into. The cast below relies on such
        // content being IData.
        if(data == null || data instanceof String) return false;
        // The child cursor is built and tried before anything is pushed. If the child group is
        // empty, the cursor is destroyed and this tree's state is left unchanged.
        XmlDataCursor tempCursor = curCursor.newCursor((IData)data);
        boolean hasChild = tempCursor.first();
        if(!hasChild) {
            tempCursor.destroy();
            return false;
        }
        // The parent cursor and the index it sat on are pushed together, so the two stacks always
        // have the same size, equal to depth(). parent() pops both in step to restore the exact
        // parent position.
        cursors.push(curCursor);
        indexes.push(curIndex);
        curCursor = tempCursor;
        curIndex = 0;
        return true;
    }

    /** This method moves the cursor to the first sibling at the current level.
      */
    public boolean firstSibling() {
        boolean hasFirst = first();
        if(hasFirst) curIndex = 0;
        return hasFirst;
    }

    /** Accessors: get things out of cursor & IData.  */
    public XmlDataAttributeTag[] getAttributeNames(int ...index) {
        // An empty index list means the current index. Every accessor and mutator below follows
        // this rule.
        if(index.length != 0) return curCursor.getAttributeNames(index);
        else return curCursor.getAttributeNames(curIndex);
    }

    /** Return the value of the object at the given index, or at the
      * current index if none is given.
      */
    public Object  get(int ... index) {
        if(index.length != 0) return curCursor.get(index);
        else return curCursor.get(curIndex);
    }

    public IData getAttributes(int ...index) {
        if(index.length != 0) return curCursor.getAttributes(index);
        else return curCursor.getAttributes(curIndex);
    }


    public String          getAttributeValue(XmlDataAttributeTag attributeTag, int ... index) {
        if(index.length != 0) return curCursor.getAttributeValue(attributeTag, index);
        else return curCursor.getAttributeValue(attributeTag, curIndex);
    }

    public Object getContent(int ...index) {
        if(index.length != 0) return curCursor.getContent(index);
        else return curCursor.getContent(curIndex);
    }

    /** Return the content tag for the current field or
      * IData the cursor is sitting on.
      */
    public XmlDataContentTag getKey() {
        return curCursor.getKey();
    }

    /** Return the Object the cursor is sitting on.
      */
    public Object getObject() {
        return curCursor.getObject();
    }

    /** Return the value at the given index, or at the current index if
      * none is given.
      */
    public Object getValue(int ... index) {
        if(index.length != 0) return curCursor.getValue(index);
        else return curCursor.getValue(curIndex);
    }

    /** Return the value key at the given index, or at the current index
      * if none is given.
      */
    public XmlDataElementTag getValueKey(int ... index) {
        if(index.length != 0) return curCursor.getValueKey(index);
        else return curCursor.getValueKey(curIndex);
    }

    /** Return true if the object at the given or current index has attributes. */
    public boolean hasAttributes(int ... index) {
        if(index.length != 0) return curCursor.hasAttributes(index);
        else return curCursor.hasAttributes(curIndex);
    }
    /** Homes cursor and resets the current index. */
    public void home() {
        curCursor.home();
        curIndex = -1;
    }

    /** Insertion. Each insert updates the current index.
      */
    public void insertAfter(XmlDataContentTag tag, Object value) {
        curCursor.insertAfter(tag,value);
        curIndex = 0;
    }
    public void insertAfter(Object value) {
        insertAfter(value, curIndex);
    }
    public void insertAfter(Object value, int index) {
        curCursor.insertAfter(value,index);
        // The index moves to the inserted entry: inserting after index 2 leaves the index at 3.
        curIndex = index+1;
    }
    public void insertBefore(Object value) {
        insertBefore(value, curIndex);
    }
    public void insertBefore(XmlDataContentTag tag, Object value) {
        curCursor.insertBefore(tag, value);
        curIndex = 0;
    }
    public void insertBefore(Object value, int index) {
        curCursor.insertBefore(value,index);
        // The inserted entry takes over the given index, so the index points at it.
        curIndex = index;
    }

    public void insertValueAfter(XmlDataContentTag valueName, Object value, int index) {
        curCursor.insertValueAfter(valueName, value, index);
        curIndex = index;
    }

    public void insertValueBefore(XmlDataContentTag valueName, Object value, int index) {
        curCursor.insertValueBefore(valueName, value, index);
        curIndex = index;
    }

    /** Returns true if the current cursor is on an any-group.
    */
    public boolean isAny() {
        return curCursor.isAny();
    }

    /** Returns true if the object is a group.
      * @return boolean True if the object is a group.
      */
    public boolean isGroup() {
        return curCursor.isGroup();
    }

    /** Returns true if the cursor at the current level is in its home position.
      */
    public boolean isHome() {
        return curCursor.isHome();
    }

    /** Return true if cursor on an object that is repeating. */
    public boolean isRepeating() {
        return curCursor.isRepeating();
    }

    /** Returns true if the current object is a substitution.
      *
      * @see IData
      */
    public boolean isSubstitution() {
        return curCursor.isSubstitution();
    }

    /** Returns true if there are no levels above the cursor.
      */
    public boolean isTop() {
        // This depends only on the parent stack, not on whether the current level is at home.
        return cursors.size() == 0;
    }

    /** Move to the last instance of the object the cursor is sitting on
      * and return true if last instance was valid, or false if not.
      */
    public boolean last() {
        boolean hasLast = curCursor.last();
        if(hasLast) curIndex = 0;
        return hasLast;
    }
    /** This method moves the cursor to the last instance of the
      * child node with the specified tag and returns true if the
      * operation succeeded.
      */
    public boolean last(XmlDataContentTag key) {
        boolean hasLast = curCursor.last(key);
        // The index moves to the last repetition of the object found.
        if(hasLast) curIndex = curCursor.count()-1;
        return hasLast;
    }

    /** This method moves the cursor one step down, positioning
      * at the last child instance. Returns true if it could
      * move down, otherwise false.
      */
    public boolean lastChild() {
        if(curCursor.isHome()) {
            throw new XmlDataException.UnpositionedCursor();
        }
        Object data = curCursor.getContent(curIndex);
        if(data == null || data instanceof String) return false;
        XmlDataCursor tempCursor = curCursor.newCursor((IData)data);
        boolean hasChild = tempCursor.last();
        if(!hasChild) {
            tempCursor.destroy();
            return false;
        }
        cursors.push(curCursor);
        indexes.push(curIndex);
        curCursor = tempCursor;
        // After the push, count() refers to the child cursor, so the index lands on the child's
        // last repetition.
        curIndex = count()-1;
        return true;
    }

    /** This method moves the cursor to the last sibling at the current level.
      */
    public boolean lastSibling() {
        boolean hasLast = last();
        // last() leaves the index at 0; this moves it to the last repetition.
        if(hasLast) curIndex = count()-1;
        return hasLast;
    }

    /** This method returns a new TreeCursor on the specified data.
      *
      * @return the new TreeCursor.
      */
    public XmlDataTreeCursor newCursor(IData data) {
        // Create a new XmlDataTreeCursor on the specified data.
        return new XmlDataTreeCursorImpl(curCursor.newCursor(data));
    }

    /** Move to the next object; returns false if there is none.
      */
    public boolean next() {
        boolean hasNext = curCursor.next();
        if(hasNext) curIndex = 0;
        return hasNext;
    }
    /** This method moves the cursor to the next instance of the
      * child node with the specified tag and returns true if the
      * operation succeeded.
      */
    public boolean next(XmlDataContentTag key) {
        boolean hasNext = curCursor.next(key);
        if(hasNext) curIndex = 0;
        return hasNext;
    }

    /** Moves cursor in order through the tree, from the first to the last
      * leaf. Repeated calls will move the cursor through the
      * structure and eventually return false.
      */
    public boolean nextInOrder() {
        // This is a pre-order walk: descend into a child first, then try a sibling, then climb
        // until some ancestor has a next object.
        if(isHome())
            return nextSibling();
        if(firstChild())
            return true;
        if(nextSibling())
            return true;
        // At each ancestor nextSibling() is tried, which goes on with the ancestor's next
        // repetition or object. When parent() returns false the cursor is at top and the walk is over.
        while(parent())
            if(nextSibling())
                return true;
        return false;

    }

    /** This method moves the cursor to the next field in the parent
      * group, returns true if the cursor could move there, or false
      * otherwise.
      */
    public boolean nextSibling() {
        if(curCursor.isHome())
            return firstSibling();
        // At the last repetition the cursor moves on to the next object at index 0. For example,
        // with count 3, index 2 moves to the next object, while index 1 just becomes 2.
        if(curIndex+1 >= count()) {
            boolean hasNext = next();
            if(hasNext) curIndex = 0;
            return hasNext;
        }
        curIndex++;
        return true;
    }

    /** This method moves the cursor up to the parent level. Returns false
      * if the cursor is already at the top.
      */
    public boolean parent() {
        if(cursors.size() == 0) return false;
        // The current level's cursor is destroyed before the parent is restored, so it must not be
        // used after this call.
        curCursor.destroy();
        curCursor = cursors.pop();
        // This restores the index the parent was sitting on when the cursor descended.
        curIndex = indexes.pop().intValue();
        return true;
    }

    /** This method moves the cursor to the previous object and returns
      * true, or false if there is none.
      */
    public boolean previous() {
        boolean hasPrev = curCursor.previous();
        if(hasPrev) curIndex = 0;
        return hasPrev;
    }
    /** This method moves the cursor to the previous instance of the
      * child node with the specified tag and returns true if the
      * operation succeeded.
      */
    public boolean previous(XmlDataContentTag key) {
        boolean hasPrev = curCursor.previous(key);
        if(hasPrev) curIndex = 0;
        return hasPrev;
    }

    /** Moves cursor in order through the tree, from the last to the
      * first leaf. Repeated calls will move the cursor through the
      * structure and eventually return false.
      */
    public boolean previousInOrder() {
        // From home, the walk starts at the deepest last leaf: the last sibling, then last
        // children as far down as they go.
        if(isHome()) {
            if(!lastSibling()) return false;
            return lastTreeValue();
        }
        boolean hasPrev = previousSibling();
        if(hasPrev) {
            // The result is ignored because a sibling with no children is itself the previous
            // position.
            lastTreeValue();
            return true;
        }
        else return parent();
    }

    /** This method moves the cursor to the previous sibling
      * of the group the cursor is positioned on. Returns
      * true if it could move to the previous sibling node, or
      * false otherwise.
      */
    public boolean previousSibling() {
        if(curCursor.isHome())
            return lastSibling();
        // At index 0 the cursor steps back to the previous object and lands on its last
        // repetition, count()-1.
        if(curIndex == 0) {
            boolean hasPrev = previous();
            if(hasPrev) curIndex = count()-1;
            return hasPrev;
        }
        curIndex--;
        return true;
    }

    /** This method removes the specified attribute from the cursor
      * position.
      * @param attribute - attribute tag
      */
    public boolean removeAttribute(XmlDataAttributeTag attribute, int ... index) {
        if(index.length != 0) return curCursor.removeAttribute(attribute,index);
        else return curCursor.removeAttribute(attribute,curIndex);
    }

    /** Set the object at the given or current index.
      */
    public void set(Object contents, int ... index) {
        if(index.length != 0) curCursor.set(contents,index);
        else curCursor.set(contents,curIndex);
    }

    /** This method sets the attributes for the cursor position.
      *
      * @param attributes - the attributes.
      */
    public void setAttributes(IData attributes, int ...index) {
        if(index.length != 0) curCursor.setAttributes(attributes,index);
        else curCursor.setAttributes(attributes,curIndex);
    }

    /** This method sets the specified attribute and value to the
      * cursor position.
      * @param attribute - attribute tag.
      * @param value - attribute value.
      */
    public void setAttributeValue(XmlDataAttributeTag attribute, String value, int ... index) {
        if(index.length != 0) curCursor.setAttributeValue(attribute,value,index);
        else curCursor.setAttributeValue(attribute,value,curIndex);
    }

    /** Sets the content at the given or current index.
      * @param contents Content to set.
      */
    public void            setContent(Object contents, int ... index) {
        if(index.length != 0) curCursor.setContent(contents,index);
        else curCursor.setContent(contents,curIndex);
    }

    /** Set the index directly. Throws an exception if index >= the
      * number of repetitions at the cursor's position, or is less than
      * -1. An index of -1 selects the last one.
      */
    public void setIndex(int index) {
        if(isHome()) throw new XmlDataException.UnpositionedCursor();
        // Valid input is -1 through count()-1. The check runs before -1 is mapped, so -1 passes.
        if(index >= count() || index < -1) {
            throw new XmlDataException.IndexOutOfRange(index);
        }
        // -1 selects the last repetition: with count 4, the index becomes 3.
        if(index == -1) index = count()-1;
        curIndex = index;
    }

    /** Sets the key of the current cursor. */
    public void setKey(XmlDataContentTag key) {
        curCursor.setKey(key);
    }

    /** Sets the object at the current cursor position and resets the index.
      */
    public void setObject(Object object) {
        curCursor.setObject(object);
        curIndex = 0;
    }

    /** Set the value at the given or current index. When an index is
      * given, the current index moves to it.
      */
    public void setValue(Object value, int ... index) {
        // Only the first element of the index array becomes the new current index.
        if(index.length != 0) {curCursor.setValue(value,index); curIndex=index[0];}
        else curCursor.setValue(value,curIndex);
    }

    /** Set the value key at the given or current index. */
    public void           setValueKey(XmlDataContentTag valueKey, int ... index) {
        if(index.length != 0) {curCursor.setValueKey(valueKey,index);}
        else curCursor.setValueKey(valueKey,curIndex);
    }

    /** Moves up to the top level by calling parent() until isTop() is true.
      */
    public void top() {
        while(!isTop()) parent();
    }

    /** Descends through last children as far as possible. Returns false
      * if there is no child to descend into.
      */
    boolean lastTreeValue() {
        // If there is no child at the first step, this returns false with the tree unchanged.
        boolean hasLastChild = lastChild();
        if(!hasLastChild) return false;
        // Each successful lastChild() pushes one more level, so this ends on the deepest last
        // leaf.
        while(lastChild()) {}
        return true;
    }

    /** Returns the string representation of the current cursor.
      */
    public String toString() {
        return curCursor.toString();
    }

    /** Sets the value of a system-defined field.
      *
      * @param name Value type to set.
      * @param value Value to set.
      * @param index Optional index identifying the content to set the system-defined
      * value on. If not identified, uses the current cursor position.
      */
    public void setInstanceProp(String name, String value, int ... index) {
        if(index.length > 0) curCursor.setInstanceProp(name,value,index);
        else curCursor.setInstanceProp(name,value,curIndex);
    }

    /** Sets a namespace declaration at the current position.
      *
      * @param prefix Namespace prefix of the namespace defined by the uri.
      * @param uri URI that corresponds to the supplied prefix.
      * @param index Optional index identifying the content to set the decl for.
      * If not identified, uses the current cursor position.
      */
    public void setNamespaceDecl(String prefix, String uri, int ... index) {
        if(index.length > 0) curCursor.setNamespaceDecl(prefix,uri,index);
        else curCursor.setNamespaceDecl(prefix,uri,curIndex);
    }

    /** This method moves the cursor to the next sibling whose key has
      * the partial name of the specified tag and returns true if the
      * operation succeeded; otherwise the position is restored.
      */
    public boolean nextSibling(XmlDataContentTag key) {
        // The position is saved first because the scan can cross into other objects through
        // next(). A failed search puts the saved copy back in place of curCursor.
        XmlDataCursor save = curCursor.copyCursor();
        int saveIndex = curIndex;
        while (nextSibling()) {
            XmlDataContentTag et = getKey();
            // Only partial names are compared, so tags with the same partial name but different
            // full names also match.
            if (et.getPartialName().equals(key.getPartialName())) { save.destroy(); return true; }
        }
        curCursor.destroy();
        curCursor = save;
        curIndex = saveIndex;
        return false;
    }

    /** This method moves the cursor to the next sibling whose value key
      * has the partial name of the specified tag and returns true if the
      * operation succeeded; otherwise the position is restored.
      */
    public boolean nextSiblingValue(XmlDataContentTag valueName) {
        // The position is saved so that a failed search restores both the cursor and the index.
        XmlDataCursor save = curCursor.copyCursor();
        int saveIndex = curIndex;
        while (nextSibling()) {
            XmlDataElementTag et = getValueKey();
            if (et.getPartialName().equals(valueName.getPartialName())) { save.destroy(); return true; }
        }
        curCursor.destroy();
        curCursor = save;
        curIndex = saveIndex;
        return false;
    }

    /** This method moves the cursor to the previous sibling whose key has
      * the partial name of the specified tag and returns true if the
      * operation succeeded; otherwise the position is restored.
      */
    public boolean previousSibling(XmlDataContentTag key) {
        // The scan moves backward through previousSibling(), which can cross into earlier objects.
        // The saved copy restores the position if no key matches.
        XmlDataCursor save = curCursor.copyCursor();
        int saveIndex = curIndex;
        while (previousSibling()) {
            XmlDataContentTag et = getKey();
            if (et.getPartialName().equals(key.getPartialName())) { save.destroy(); return true; }
        }
        curCursor.destroy();
        curCursor = save;
        curIndex = saveIndex;
        return false;
    }

    /** This method moves the cursor to the previous sibling whose value key
      * has the partial name of the specified tag and returns true if the
      * operation succeeded; otherwise the position is restored.
      */
    public boolean previousSiblingValue(XmlDataContentTag valueName) {
        // As in previousSibling(key), but this matches on value keys instead of keys.
        XmlDataCursor save = curCursor.copyCursor();
        int saveIndex = curIndex;
        while (previousSibling()) {
            XmlDataContentTag et = getValueKey();
            if (et.getPartialName().equals(valueName.getPartialName())) { save.destroy(); return true; }
        }
        curCursor.destroy();
        curCursor = save;
        curIndex = saveIndex;
        return false;
    }

    /** Gets the value of a system-defined field.
      *
      * @param name - Value type to get.
      * @param optionalIndex - Optional index identifying the content to get the system-defined
      * value from. If not identified, uses the current cursor position.
      */
    public String getInstanceProp(String name, int ... optionalIndex) {
        if(optionalIndex.length != 0) return curCursor.getInstanceProp(name,optionalIndex);
        else return curCursor.getInstanceProp(name,curIndex);
    }

    /** Gets a namespace declaration at the current position.
      *
      * @param prefix - Namespace prefix of the namespace decl.
      * @param optionalIndex - Optional index identifying the content to get the decl for.
      * If not identified, uses the current cursor position.
      */
    public String getNamespaceDecl(String prefix, int ... optionalIndex) {
        if(optionalIndex.length != 0) return curCursor.getNamespaceDecl(prefix,optionalIndex);
        else return curCursor.getNamespaceDecl(prefix,curIndex);
    }

    /** Gets the namespace declarations at the current cursor position.
      *
      * @param optionalIndex - Optional index identifying the content to get the decls for.
      * If not identified, uses the current cursor position.
      * @return IData representing the namespace declarations.
      */
    public IData getNamespaceDecls(int ... optionalIndex) {
        if(optionalIndex.length != 0) return curCursor.getNamespaceDecls(optionalIndex);
        else return curCursor.getNamespaceDecls(curIndex);
    }

    /** Returns true if the current cursor is in recast mode; else false.
      *
      * @return boolean indicating whether this cursor is in recast mode.
      */
    public boolean isRecast() {
        return curCursor.isRecast();
    }
    /** Sets the recast mode of the current cursor.
      *
      * @param mode New recast mode.
      */
    public void recast(boolean mode) {
        curCursor.recast(mode);
    }

}

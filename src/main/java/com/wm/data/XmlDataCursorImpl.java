package com.wm.data;

import com.wm.data.util.XmlDataUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * The implementation of the XmlDataCursor interface.
 */
public class XmlDataCursorImpl implements XmlDataCursor {

    public static final String NAMESPACE = "*namespace";
    public static final String INSTANCE = "*instance";

    /**
     * Replaced by a clone after each successful move.
     */
    IDataCursor curCursor;
    /**
     * The root document, used to look up instance properties and namespace declarations by key.
     */
    IData document;
    /**
     * When set, String and IData may share one Object[]. Otherwise mixing them throws
     * TypeConflict.
     */
    boolean recastArrays;
    
    XmlDataCursorImpl(IData root) {
        this.document = root;
        this.curCursor = root.getCursor();
    }
    
    XmlDataCursorImpl(IData root, IDataCursor cursor) {
        this.document = root;
        this.curCursor = cursor;
    }
    
    public int count() {
        // Counts 0 at home or for a null value, 1 for a scalar, and the length for an array.
        if (isHome()) return 0;
        Object o = curCursor.getValue();
        if (o == null) return 0;
        if (! (o instanceof Object[])) return 1;
        return ((Object [])o).length;
    }
    
    public boolean delete(int... optionalIndex) {

        Object value = getObject();
        if (optionalIndex.length == 0) {
            // Without an index, a multi-item array cannot be deleted as a whole. A one-item array
            // or a scalar removes the entire entry.
            if (value instanceof Object[] && count() > 1)
                throw new XmlDataException.IndexRequired();
            else
                return curCursor.delete();
        }
        
        int index = optionalIndex[0];
        // index must be less than count
        Object o = curCursor.getValue();
        if (o instanceof Object[]) {
            Object[] oa = (Object[])o;
            int oalen = oa.length;
            if (index >= oalen) 
                throw new XmlDataException.IndexOutOfRange(index);
            // Only indexes of length or more are rejected, so any negative index, not just -1,
            // selects the last item.
            if (index < 0) index = oa.length - 1;
            // special case len = 1
            if (oa.length == 1)
                return curCursor.delete();
            
            // The new array keeps the old component type, so a String[] stays a String[]. Example:
            // length 4, index 1 copies item 0, then items 2..3 into slots 1..2.
            Object[] na = (Object[])Array.newInstance(oa.getClass().getComponentType(), oalen -1);
            if (index > 0)
                System.arraycopy(oa, 0, na, 0, index);
            if (index < oalen -1)
                System.arraycopy(oa, index + 1, na, index, oalen - index - 1);
            curCursor.setValue(na);
            // Shrinking an array reports false. Only a removal of the whole entry returns the
            // underlying cursor's result.
            return false;
        }
        else {
            // A scalar accepts only index 0 here; -1 is rejected.
            if (index == 0)
                return curCursor.delete();
            else 
                throw new XmlDataException.IndexOutOfRange(index);
        }
    }
    
    public boolean deleteObject() {
        if (isHome())
            throw new XmlDataException.UnpositionedCursor();
        
        return curCursor.delete();
    }
    
    public void destroy() { curCursor.destroy(); }

    public boolean first() {
        // Navigation works on a clone and adopts it only on success, so a failed move leaves this
        // cursor where it was.
        IDataCursor tCursor = curCursor.getCursorClone();
        if (! tCursor.first()) return false;
        // skip metadata
        while (tCursor.getKey().equals(INSTANCE) || tCursor.getKey().equals(NAMESPACE)) {
            if (! tCursor.next()) return false;
        }
        
        // if the key is valid, we're good to go
        // we assume existing documents are valid
        this.curCursor = tCursor;
        return true;
    }    
    
    public boolean first(XmlDataContentTag key) {
        IDataCursor tCursor = curCursor.getCursorClone();
        // The search starts from home so the first matching entry is found. The saved clone
        // restores the old position on failure.
        curCursor.home();

        if (next(key)) return true;
        curCursor = tCursor;
        return false;
    }    

    /**
     * With no index, a scalar is returned as is and a one-item array is unwrapped, while a longer
     * array needs an index. With an index, -1 means the last item, and a scalar accepts only 0 or
     * -1.
     */
    public Object get(int... optionalIndex) {
        if (isHome())
            throw new XmlDataException.UnpositionedCursor();

        if (optionalIndex.length == 0) {
            Object o = curCursor.getValue();
            if (o instanceof Object[]) {
                if (((Object[]) o).length > 1) 
                    throw new XmlDataException.IndexRequired();
                else
                    return ((Object[]) o)[0];
            }
            else
                return o;                
        }
        
        int index = optionalIndex[0]; 
        Object o = curCursor.getValue();
        if (o instanceof Object[]) {
            Object[] oa = (Object[]) o;
            if (index >= oa.length)
                throw new XmlDataException.IndexOutOfRange(index);
            if (index == -1)
                index = oa.length - 1;
            return oa[index];
        }
        else {
            if (index > 0 || index < -1)
                throw new XmlDataException.IndexOutOfRange(index);
            else
                return o;
        }
    }

    public XmlDataAttributeTag[] getAttributeNames(int... optionalIndex) {
        // first find the attributes
        IData ats = findAttributes(optionalIndex);
        // No bag, or an empty bag, gives null rather than an empty array.
        if (ats == null) return null;
        IDataCursor idc = ats.getCursor();
        ArrayList<XmlDataAttributeTag> list = new ArrayList<XmlDataAttributeTag>();
        while (idc.next()) {
            XmlDataAttributeTag tag = XmlDataAttributeTag.createFromFullName(idc.getKey());
            list.add(tag);
        }
        if (list.size() == 0) return null;
        return list.toArray(new XmlDataAttributeTag[list.size()]);
    }

    public IData getAttributes(int... optionalIndex) {
        return findAttributes(optionalIndex);
    }

    public String getAttributeValue(XmlDataAttributeTag attribute, int... optionalIndex) {
        // find the attribute bag

        // only complexContent elements should have attribute bags
        if (isGroup()) return null;

        IData ats = findAttributes(optionalIndex);
        if (ats == null) return null;

        return XmlDataUtil.getAttributeValue(ats, attribute);
    }

    /**
     * Re-implement getValue bypassing 'anyness' and 'substitutability'.
     *
     * Shouldn't otherwise change content
     */
    public Object getContent(int... optionalIndex) {
        Object o = getValue(optionalIndex);
        return XmlData.getContent(o);
    }
    
    public XmlDataCursor copyCursor() {
        // The copy shares the document but owns a cloned cursor, so moving one does not move the
        // other.
        return new XmlDataCursorImpl(document, curCursor.getCursorClone());
    }
    
    public XmlDataCursor newCursor(IData data) {
        return new XmlDataCursorImpl(data);
    }
    
    // TODO: use *simple content renaming magic to simplify
    public String getInstanceProp(String name, int... optionalIndex) {
        // A one-item array is looked up at position 0. An explicit index is passed through
        // unchanged, and the get call only validates it.
        Object o = getObject();
        if (optionalIndex.length == 0) {
            if (count() > 1) 
                throw new XmlDataException.IndexRequired();
            if (o instanceof Object[])
                return XmlDataUtil.getInstanceProp(document, (XmlDataElementTag)getKey(), 0, name);
            else
                return XmlDataUtil.getInstanceProp(document, (XmlDataElementTag)getKey(), name);
        }

        get(optionalIndex);
        if (o instanceof Object[])
            return XmlDataUtil.getInstanceProp(document, (XmlDataElementTag)getKey(), optionalIndex[0], name);
        else
            return XmlDataUtil.getInstanceProp(document, (XmlDataElementTag)getKey(), name);
    }
    
    public XmlDataContentTag getKey() {
        if (isHome())
            throw new XmlDataException.UnpositionedCursor();
        
        return XmlDataElementTag.createFromFullName(curCursor.getKey());
    }
    
    public String getNamespaceDecl(String prefix, int... optionalIndex) {
        Object o = getObject();
        if (optionalIndex.length == 0) {
            if (count() > 1) 
                throw new XmlDataException.IndexRequired();
            if (o instanceof Object[])
                return XmlDataUtil.getNamespacePrefix(document, (XmlDataElementTag)getKey(), 0, prefix);
            else
                return XmlDataUtil.getNamespacePrefix(document, (XmlDataElementTag)getKey(), prefix);
        }

        get(optionalIndex);
        if (o instanceof Object[])
            return XmlDataUtil.getNamespacePrefix(document, (XmlDataElementTag)getKey(), optionalIndex[0], prefix);
        else
            return XmlDataUtil.getNamespacePrefix(document, (XmlDataElementTag)getKey(), prefix);
    }
    
    public IData getNamespaceDecls(int... optionalIndex) {
        Object o = getObject();
        if (optionalIndex.length == 0) {
            if ( count() > 1) 
                throw new XmlDataException.IndexRequired();
            if (o instanceof Object[])
                return XmlDataUtil.getNamespacePrefixes(document, (XmlDataElementTag)getKey(), 0);
            else
                return XmlDataUtil.getNamespacePrefixes(document, (XmlDataElementTag)getKey());
        }

        get(optionalIndex);
        if (o instanceof Object[])
            return XmlDataUtil.getNamespacePrefixes(document, (XmlDataElementTag)getKey(), optionalIndex[0]);
        else
            return XmlDataUtil.getNamespacePrefixes(document, (XmlDataElementTag)getKey());
    }
    
    /**
     * The raw stored value, with no unwrapping of arrays, 'any' or substitution.
     */
    public Object getObject() {
        if (isHome())
            throw new XmlDataException.UnpositionedCursor();
        
        return curCursor.getValue();
    }

    /**
     * For 'anys', return the object as an IData.
     * For 'substitutions', return the object as a string or IData depending
     * on the scheme.
     */
    public Object getValue(int... optionalIndex) {
        // handle 'any' and 'substitution'
        
        Object o = get(optionalIndex);
        // Substitution is tested before 'any'. Both cast the item to IData, so their items must be
        // documents.
        if (isSubstitution()) {
            return XmlData.getSubstitutionValue((IData) o);
        }
        else if (isAny()) {
            return XmlData.getAnyValue((IData)o);
        }
        return o;
    }
    
    /**
     * For 'any' and substitution this returns the tag of the wrapped value, not the entry's own
     * key. An empty or null substitution gives null.
     */
    public XmlDataElementTag getValueKey(int... optionalIndex) {
        if (isHome())
            throw new XmlDataException.UnpositionedCursor();
        
        Object o = get(optionalIndex);
        if (isAny()) {
            if (! (o instanceof IData))
                throw new XmlDataException.FormatError();
            else {
                return XmlData.getAnyValueKey((IData) o);
            }
        }
        else if (isSubstitution()) {
            if (o == null) {
                return null;
            }
            if (! (o instanceof IData))
                throw new XmlDataException.FormatError();
            else {
                IData doc = (IData)o;
                XmlDataCursor xdc = XmlData.getXmlDataCursor(doc);
                // The key of a substitution is the first non-metadata key in the substituted
                // document.
                if (! xdc.first()) return null;
                XmlDataElementTag tag = (XmlDataElementTag) xdc.getKey();
                xdc.destroy();
                return tag;
            }
        }
        return (XmlDataElementTag) getKey();
    }    
    
    public boolean hasAttributes(int... index) {
        if (isHome()) throw new XmlDataException.UnpositionedCursor();
        
        // note: knowing that there are named arrays is a result of how API sets the value
        // getX will do some of this, but arrays are not necessarily contiguous
        // getX/setX should set the content of the renamed array - note that this *doesn't*
        // so keep this in mind if case of array inconsistencies
        if (index.length == 0) {
            // With no index, a single document is checked directly, and an array is true if any
            // item has a non-empty bag.
            Object o = get(index);
            if (o instanceof IData)
                return itemHasAttributes((IData)o);
            else if (o instanceof IData[] || o instanceof Object[]) {
                for (Object obj : (Object[])o) {
                    if (o instanceof IData)
                        if (itemHasAttributes((IData)obj))
                            return true;
                }
            }
        }
        else {
            Object o = get(index);
            // With an index, a non-document item never has attributes.
            if (! (o instanceof IData))
                return false;
            else
                return itemHasAttributes((IData)o);
        }
        return false;
    }
    
    public void home() { curCursor.home(); }

    public void insertAfter(XmlDataContentTag key, Object value) {
        // check key and value

        // rules for values vs keys are determined by the schema...but, we could do a lot
        // of good by asserting the tag and the values match
        // so its more appropriate than I initially thought, that this is a DocumentCursor
        // implementation and not a InstanceCursor implementation

        if (value == null) 
            throw new XmlDataException.UnsupportedType(typeString(value));

        if (value instanceof String || value instanceof String[]) {
            if (key.isAny() || key.isSubstitution() || key.isGroup())
                throw new XmlDataException.TagAndContentConflict();
        }
        else if (value instanceof IData || value instanceof IData[] || value.getClass() == Object[].class) {
            // we'll add data later
        }
        else 
            throw new XmlDataException.UnsupportedType(typeString(value));
        
        curCursor.insertAfter(key.getFullName(), value);
    }

    /**
     * index names the existing item the new value follows; -1 appends after the last item.
     */
    public void insertAfter(Object value, int index) {
        if (isHome())
            throw new XmlDataException.UnpositionedCursor();
        // 'any' and substitution entries hold only documents.
        if ((isSubstitution() || isAny()) && ! (value instanceof IData))
            // check the value
            throw new XmlDataException.TagAndContentConflict();
        
        Object obj = getObject();
        boolean valIsString = value instanceof String;
        boolean valIsIData = value instanceof IData;
        // only String and IData values can be inserted
        if (valIsString || valIsIData) {
            // do nothing
        }
        else
            throw new XmlDataException.UnsupportedType(typeString(value));
        
        // A scalar becomes a two-item array [old, new]. Only index 0 or -1 is valid, since a
        // scalar has one position.
        if (! (obj instanceof Object[])) {
            if (index < -1 || index > 0)
                throw new XmlDataException.IndexOutOfRange(index);
            // if not a special type, use the existing value and new value to set as up to
            // 2 element array setting cursor
            boolean objString = obj instanceof String;
            boolean objIData = obj instanceof IData;
            // A null current value joins a String or IData value in a typed array, with the null
            // left in the first slot.
            if ((obj == null && valIsString) || 
                (objString && value == null) ||
                (valIsString && objString)) {
                String[] nsa = new String[2];
                nsa[0] = (String)obj;
                nsa[1] = (String)value;
                curCursor.setValue(nsa);
            }
            else if ((obj == null && valIsIData) || 
                (objIData && value == null) ||
                (valIsIData && objIData)) {
                IData[] nia = new IData[2];
                nia[0] = (IData)obj;
                nia[1] = (IData)value;
                curCursor.setValue(nia);
            }
            else {
                // Mixing String and IData needs recast mode and yields an Object[].
                if (! recastArrays)
                    throw new XmlDataException.TypeConflict(typeString(value));
                Object[] nia = new Object[2];
                nia[0] = obj;
                nia[1] = value;
                curCursor.setValue(nia);                
            }
            return;
        }
        
        // verify compatible types and assume oa non-zero
        Object[] oa = (Object[])obj;
        if (index < -1)
            throw new XmlDataException.IndexOutOfRange(index);
        // -1 becomes the last index, so the value is appended. Example: length 3 copies items
        // 0..2, copies nothing after them, and puts the value at 3.
        if (index < 0)
            index = oa.length - 1;

        // we should be able to add at the index, to the end (which is 1 past the index
        // of the last index of the array
        if (index > oa.length - 1)
            throw new XmlDataException.IndexOutOfRange(index);
        // A typed array stays typed when the value matches. Otherwise recast mode widens it to
        // Object[].
        if (oa instanceof String[]) {
            Object[] nsa = null;
            if (valIsString || value == null)
                nsa = new String[oa.length + 1];
            else {
                if (! recastArrays) 
                    throw new XmlDataException.TypeConflict(typeString(value));
                nsa = new Object[oa.length + 1];
            }
            // Example: length 3, index 0 copies item 0 to slot 0, moves items 1..2 to slots 2..3,
            // and puts the value in slot 1.
            System.arraycopy(oa, 0, nsa, 0, index + 1);
            System.arraycopy(oa, index + 1, nsa, index + 2, oa.length - index - 1);
            nsa[index + 1] = value;
            curCursor.setValue(nsa);
        }
        else if (oa instanceof IData[]) {
            Object[] nia = null;
            if (valIsIData || value == null)
                nia = new IData[oa.length + 1];
            else {
                if (! recastArrays) 
                    throw new XmlDataException.TypeConflict(typeString(value));
                nia = new Object[oa.length + 1];
            }
            System.arraycopy(oa, 0, nia, 0, index + 1);
            System.arraycopy(oa, index + 1, nia, index + 2, oa.length - index - 1);
            nia[index + 1] = value;
            curCursor.setValue(nia);
        }
        else {
            // An Object[] already takes either type, so no recast check is needed.
            Object[] noa = new Object[oa.length + 1];
            System.arraycopy(oa, 0, noa, 0, index + 1);
            System.arraycopy(oa, index + 1, noa, index + 2, oa.length - index - 1);
            noa[index + 1] = value;
            curCursor.setValue(noa);
            curCursor.setValue(noa);
        }
    }
    
    public void insertBefore(XmlDataContentTag key, Object value) {
        if (value == null) 
            throw new XmlDataException.UnsupportedType(typeString(value));
        if (value instanceof String || value instanceof String[]) {
            if (key.isAny() || key.isSubstitution() || key.isGroup())
                throw new XmlDataException.TagAndContentConflict();
        }
        else if (value instanceof IData || value instanceof IData[] || value.getClass() == Object[].class) {
            // we'll add data later
        }
        else 
            throw new XmlDataException.UnsupportedType(typeString(value));
        
        curCursor.insertBefore(key.getFullName(), value);
    }
    
    /**
     * index names the existing item the new value precedes.
     */
    public void insertBefore(Object value, int index) {
        if (isHome())
            throw new XmlDataException.UnpositionedCursor();
        if ((isSubstitution() || isAny()) && ! (value instanceof IData))
            // check the value
            throw new XmlDataException.TagAndContentConflict();
        
        Object obj = getObject();
        boolean valIsString = value instanceof String;
        boolean valIsIData = value instanceof IData;
        // only String and IData values can be inserted
        if (valIsString || valIsIData) {
            // do nothing
        }
        else
            throw new XmlDataException.UnsupportedType(typeString(value));
        
        if (! (obj instanceof Object[])) {
            // A scalar accepts -1, 0 or 1. Index 1 puts the new value after the old one, and -1 or
            // 0 put it before.
            if (index > 1 || index < -1)
                throw new XmlDataException.IndexOutOfRange(index);
            // if not a special type, use the existing value and new value to set as up to
            // 2 element array setting cursor
            boolean objString = obj instanceof String;
            boolean objIData = obj instanceof IData;
            if ((obj == null && valIsString) || 
                (objString && value == null) ||
                (valIsString && objString)) {
                String[] nsa = new String[2];
                if (index < 1) {
                    nsa[0] = (String)value;
                    nsa[1] = (String)obj;
                }
                else {
                    nsa[1] = (String)value;
                    nsa[0] = (String)obj;
                }
                curCursor.setValue(nsa);
            }
            else if ((obj == null && valIsIData) || 
                (objIData && value == null) ||
                (valIsIData && objIData)) {
                IData[] nia = new IData[2];
                if (index < 1) {
                    nia[0] = (IData)value;
                    nia[1] = (IData)obj;
                }
                else {
                    nia[1] = (IData)value;
                    nia[0] = (IData)obj;
                }
                curCursor.setValue(nia);
            }
            else {
                // In recast mode the new value is always placed first, whatever the index.
                if (! recastArrays)
                    throw new XmlDataException.TypeConflict(typeString(value));
                Object[] nia = new Object[2];
                nia[0] = value;
                nia[1] = obj;
                curCursor.setValue(nia);                
            }
            return;
        }
        
        // verify compatible types and assume oa non-zero
        Object[] oa = (Object[])obj;
        if (index < -1)
            throw new XmlDataException.IndexOutOfRange(index);
        // On an array, -1 becomes the last index, so the value goes before the last item, unlike
        // insertAfter, which appends.
        if (index < 0)
            index = oa.length - 1;

        // we should be able to add at the index, up to and including the index of the last item
        // because we're putting this before this index
        if (index > oa.length)
            throw new XmlDataException.IndexOutOfRange(index);
        if (oa instanceof String[]) {
            Object[] nsa = null;
            if (valIsString || value == null)
                nsa = new String[oa.length + 1];
            else {
                if (! recastArrays) 
                    throw new XmlDataException.TypeConflict(typeString(value));
                nsa = new Object[oa.length + 1];
            }
            // Example: length 3, index 1 keeps item 0, moves items 1..2 to slots 2..3, and puts
            // the value in slot 1.
            System.arraycopy(oa, 0, nsa, 0, index);
            System.arraycopy(oa, index, nsa, index + 1, oa.length - index);
            nsa[index] = value;
            curCursor.setValue(nsa);
        }
        else if (oa instanceof IData[]) {
            Object[] nia = null;
            if (valIsIData || value == null)
                nia = new IData[oa.length + 1];
            else {
                if (! recastArrays) 
                    throw new XmlDataException.TypeConflict(typeString(value));
                nia = new Object[oa.length + 1];
            }
            System.arraycopy(oa, 0, nia, 0, index);
            System.arraycopy(oa, index, nia, index + 1, oa.length - index);
            nia[index] = value;
            curCursor.setValue(nia);
        }
        else {
            Object[] noa = new Object[oa.length + 1];
            System.arraycopy(oa, 0, noa, 0, index);
            System.arraycopy(oa, index, noa, index + 1, oa.length - index);
            noa[index] = value;
            curCursor.setValue(noa);
        }
    }
    
    /**
     * For 'any', the value is wrapped with its element tag, or with a substitution tag when it is
     * a document. For a substitution, only an element tag is allowed. A plain element takes a null
     * tag or its own key.
     */
    public void insertValueAfter(XmlDataContentTag tag, Object value, int index) {
        if (isHome()) throw new XmlDataException.UnpositionedCursor();

        if (isAny()) {
            if (tag instanceof XmlDataElementTag) {
                insertAfter(XmlData.createAny((XmlDataElementTag)tag, value), index);
            }
            else if (tag instanceof XmlDataSubstitutionTag) {
                if (! (value instanceof IData))
                    throw new XmlDataException.TagAndContentConflict();
                insertAfter(XmlData.createAny((XmlDataSubstitutionTag)tag, (IData)value), index);
            }
            else
                throw new XmlDataException.TagAndContentConflict();
        }
        else if (isSubstitution()) {
            if (tag instanceof XmlDataElementTag)
                insertAfter(XmlData.createSubstitution((XmlDataElementTag)tag, value), index);
            else
                throw new XmlDataException.TagAndContentConflict();
        }
        else {
            // A non-null tag must equal the current key, so this call cannot rename the entry.
            if (tag != null && !tag.equals(getKey()))
                throw new XmlDataException.TagAndContentConflict();

            insertAfter(value, index);
        }
    }
    
    public void insertValueBefore(XmlDataContentTag tag, Object value, int index) {
        if (isHome()) throw new XmlDataException.UnpositionedCursor();

        if (isAny()) {
            if (tag instanceof XmlDataElementTag)
                insertBefore(XmlData.createAny((XmlDataElementTag)tag, value), index);
            else if (tag instanceof XmlDataSubstitutionTag) {
                if (! (value instanceof IData))
                    throw new XmlDataException.TagAndContentConflict();
                insertBefore(XmlData.createAny((XmlDataSubstitutionTag)tag, (IData)value), index);
            }
            else
                throw new XmlDataException.TagAndContentConflict();
        }
        else if (isSubstitution()) {
            if (tag instanceof XmlDataElementTag)
                insertBefore(XmlData.createSubstitution((XmlDataElementTag)tag, value), index);
            else
                throw new XmlDataException.TagAndContentConflict();
        }
        else {
            if (tag != null && !tag.equals(getKey()))
                throw new XmlDataException.TagAndContentConflict();

            insertBefore(value, index);
        }
    }
    
    public boolean isAny() {
        // These type tests go through getKey, so they throw when the cursor is at home.
        return getKey().getNcName().equals("*any");
    }
    
    public boolean isGroup() { 
        return getKey().getNcName().equals("*group"); 
    }
    
    public boolean isHome() {
        // A null key is how the underlying cursor marks the home position.
        return curCursor.getKey() == null;
    }
    
    public boolean isRecast() { return recastArrays; }

    /**
     * An XmlData Document can have repeating elements.  
     * We don't handle special repeating elements (maxOccurs > 1) specially.
     * A repeating element would be an array. 
     * @return Indication that element is repeating.
     */
    public boolean isRepeating() {
        if (isHome()) throw new XmlDataException.UnpositionedCursor();
        Object o = curCursor.getValue();
        return (o instanceof Object[]);
    }
    
    public boolean isSubstitution() {
        // Substitution keys are matched by prefix and 'any' keys by the exact name "*any".
        return getKey().getNcName().startsWith("*substitution");
    }
    
    public boolean last() {
        IDataCursor tCursor = curCursor.getCursorClone();
        if (! tCursor.last()) return false;
        // skip metadata
        while (tCursor.getKey().equals(INSTANCE) || tCursor.getKey().equals(NAMESPACE)) {
            if (! tCursor.previous()) return false;
        }
    
        // if the key is valid, we're good to go
        // we assume existing documents are valid
        this.curCursor = tCursor;
        return true;
    }

    public boolean last(XmlDataContentTag key) {
        IDataCursor tCursor = curCursor.getCursorClone();
        curCursor.home();

        // The backward search starts from home and restores the saved position on failure.
        if (previous(key)) return true;
        curCursor = tCursor;
        return false;
    }

    public boolean next() {
        IDataCursor tCursor = curCursor.getCursorClone();
        if (! tCursor.next()) return false;
        // skip metadata
        while (tCursor.getKey().equals(INSTANCE) || tCursor.getKey().equals(NAMESPACE)) {
            if (! tCursor.next()) return false;
        }
        
        // if the key is valid, we're good to go
        // we assume existing documents are valid
        this.curCursor = tCursor;
        return true;
    }

    public boolean next(XmlDataContentTag key) {
        IDataCursor tCursor = curCursor.getCursorClone();
        while (tCursor.next()) {
            String tKey = tCursor.getKey();
            XmlDataElementTag tTag = XmlDataElementTag.createFromFullName(tKey);
            // check only namespace? and partial name?
            if (tTag.getPartialName().equals(key.getPartialName())) {
                this.curCursor = tCursor;
                return true;
            }        
        }
        
        return false;
    }

    public boolean previous() {
        IDataCursor tCursor = curCursor.getCursorClone();
        if (! tCursor.previous()) return false;
        // skip metadata
        while (tCursor.getKey().equals(INSTANCE) || tCursor.getKey().equals(NAMESPACE)) {
            if (! tCursor.previous()) return false;
        }
        
        // if the key is valid, we're good to go
        // we assume existing documents are valid
        this.curCursor = tCursor;
        return true;
    }

    public boolean previous(XmlDataContentTag key) {
        IDataCursor tCursor = curCursor.getCursorClone();
        while (tCursor.previous()) {
            String tKey = tCursor.getKey();
            XmlDataElementTag tTag = XmlDataElementTag.createFromFullName(tKey);
            // check only namespace? and partial name?
            if (tTag.getPartialName().equals(key.getPartialName())) {
                curCursor = tCursor;
                return true;
            }        
        }
        return false;
    }
    
    public void recast(boolean mode) {
        this.recastArrays = mode;
    }

    /**
     * @return true if the attribute was removed, false otherwise
     */
    public boolean removeAttribute(XmlDataAttributeTag attribute, int... optionalIndex) {
        // find the attribute bag
        IData ats = findAttributes(optionalIndex);
        if (ats == null) return false;

        IDataCursor idc = ats.getCursor();
        // Only the first entry with that full name is removed.
        if (idc.first(attribute.getFullName())) {
            idc.delete();
            idc.destroy();
            return true;
        }
        idc.destroy();
        return false;
    }
    
    /**
     * The get call validates position and index before anything is changed.
     */
    public void set(Object value, int... optionalIndex) {
        // validates the position and the index
        get(optionalIndex);

        // for polymorphic 'any's Strings and IDatas set the ncName & @value.
        // other objects set 'any' object.  this is *always* handled by setValue.

        boolean valIsString = value instanceof String;
        boolean valIsIData = value instanceof IData;
        
        if (isHome()) throw new XmlDataException.UnpositionedCursor();
        
        if (optionalIndex.length == 0) {
            // Without an index only single values may be set. The get call already ensured the
            // current array has at most one item.
            if ( value instanceof Object[])
                throw new XmlDataException.UnsupportedType(typeString(value));
            
            if (valIsString) {
                if (isGroup() || isSubstitution() || isAny()) 
                    // can't set complex element with simple value
                    throw new XmlDataException.TagAndContentConflict();
            }
            
            Object obj = getObject();
            // index must be zero
            if (valIsString) {
                // Overwriting slot 0 replaces the only item in place. A typed array of the other
                // type is replaced by a one-item Object[], and only in recast mode.
                if (obj instanceof String[])
                    // overwrite the item
                    ((String[])obj)[0] = (String)value;
                else if (obj instanceof IData[]) {
                    if (! recastArrays)
                        throw new XmlDataException.TypeConflict(typeString(value));
                    // changing type...just reallocate
                    Object[] newobj = new Object[1];
                    newobj[0] = value;
                    curCursor.setValue(newobj);
                }
                else if (obj instanceof Object[])
                    ((Object[])obj)[0] = value;
                else 
                    curCursor.setValue(value);
            }
            else if (valIsIData) {
                if (obj instanceof IData[])
                    // overwrite the item
                    ((IData[])obj)[0] = (IData)value;
                else if (obj instanceof String[]) {
                    if (! recastArrays)
                        throw new XmlDataException.TypeConflict(typeString(value));
                    // changing type...just reallocate
                    Object[] newobj = new Object[1];
                    newobj[0] = value;
                    curCursor.setValue(newobj);
                }
                else if (obj instanceof Object[])
                    ((Object[])obj)[0] = value;
                else 
                    curCursor.setValue(value);
            }
            else
                throw new XmlDataException.UnsupportedType(typeString(value));
            return;
        }
        
        // based on the query value type and the current value type, see if its possible
        // cast.  
        
        // the scheme for forcing an array is the "*null" Strings useful
        // in other api calls.  That has no use here, we should delete one or more
        // items.
        // those scenarios never allow an Object[] to be set.  
        
        if (!(value instanceof String) && !(value instanceof IData))
            throw new XmlDataException.UnsupportedType(typeString(value));
        
        // index must be less than count
        int index = optionalIndex[0];
        
        // The index must be below count, and a negative index means the last item. A scalar counts
        // as one, so only index 0 addresses it.
        int size = count();
        if (index >= size)
            throw new XmlDataException.IndexOutOfRange(index);
        if (index < 0) 
            index = size - 1;
        
        Object obj = curCursor.getValue();
        Object[] oa = null;
        
        // A String[] or IData[] is changed in place when the type matches. Otherwise recast mode
        // copies it into a new Object[] of the same size.
        if (obj instanceof String[]) {
            // about to be modified, allocate correct type
            if (valIsString) 
                oa = (Object[])obj;
            else {
                if (! recastArrays)
                    throw new XmlDataException.TypeConflict(typeString(value));
                oa = new Object[size];
                System.arraycopy((Object [])obj, 0, oa, 0, size);
            }
        } else if (obj instanceof IData[]) {
            if (valIsIData) 
                oa = (Object[])obj;
            else {
                if (! recastArrays)
                    throw new XmlDataException.TypeConflict("");
                oa = new Object[size];
                System.arraycopy((Object [])obj, 0, oa, 0, size);
            }
        } else if (obj instanceof Object[]) {
            oa = (Object[])obj;
        } else if (obj instanceof IData) {
            if (! valIsIData) {
                if (! recastArrays)
                    throw new XmlDataException.TypeConflict(typeString(value));
                oa = new Object[1];
            }
            else
                oa = new IData[1];
        } else if (obj instanceof String) {
            if (! valIsString) {
                if (! recastArrays)
                    throw new XmlDataException.TypeConflict(typeString(value));
                oa = new Object[1];
            }
            else
                oa = new String[1];
        } else if (obj == null) {
            if (value instanceof String)
                oa = new String[1];
            else if (value instanceof IData) {
                oa = new IData[1];
            }
            else 
                throw new XmlDataException.TypeConflict(typeString(value));
        }

        oa[index] = value;
        
        // setObject rejects an array with a null item, so every slot must be filled.
        setObject(oa);
    }
    
    public void setAttributes(IData attributes, int... index) {
        // validates the position and the index
        get(index);
        // The parameter is already IData, so this test only rejects null.
        if (! (attributes instanceof IData))
            throw new XmlDataException.UnsupportedType(typeString(attributes));
        else {
            createAttributes(attributes, index);
        }
    }
    
    public void setAttributeValue(XmlDataAttributeTag attribute, String value, int... optionalIndex) {
        // The parameter is already String, so this test only rejects null. The bag is created when
        // missing.
        if (! (value instanceof String))
            throw new XmlDataException.UnsupportedType(typeString(value));
        else {
            IData ats = createAttributes(null, optionalIndex);
            XmlDataUtil.setAttributeValue(ats, attribute, value);
        }
    }
    
    /**
     * The setContent method is intended to be used to set content for complex
     * content elements.  This is not intended for attributes, though if it
     * worked to set the attribute value, there might not be a problem -- actually
     * attribute plugs would be a problem.
     */
    public void setContent(Object content, int... optionalIndex) {
        Object o = get(optionalIndex);
        // The key is matched with contains, not with isAny or isSubstitution, so any key holding
        // "*any" or "*substitution" takes these branches.
        if (curCursor.getKey().contains("*any")) {
           IData doc = null;
           // must create the data if the 'any' is not an IData
           if (o != null && o instanceof IData)
              doc = (IData)o;
           else
              set(doc = IDataFactory.create(), optionalIndex);
           IDataCursor idc = doc.getCursor();
           // Content of an 'any' lives under "*content". It is added at the front when missing and
           // overwritten when present.
           if (!idc.first("*content")) {
              idc.home();
              idc.insertBefore("*content", content);
           }
           else
              idc.setValue(content);
           idc.destroy();
        }
        else if (curCursor.getKey().contains("*substitution")) {
           IData doc = null;
           // must create the data and attribute bag if the 'substitution' is null
           if (o != null && o instanceof IData)
              doc = (IData)o;
           else
              doc = IDataFactory.create();
           XmlDataCursor xdc = XmlData.getXmlDataCursor(doc);
           // nothing to substitute into an empty document
           if (! xdc.first())
              return;
           xdc.set(content);
           xdc.destroy();
        }
        else if (o == null || o instanceof String) {
           // simple overwrite
           set(content, optionalIndex);
        }
        else
           // assume its an IData
           if (o instanceof IData) {
              IData doc = (IData)o;
              String contentKey = XmlData.getContentKey(doc);
              // With no content key the whole entry is overwritten, and this set gets no index.
              if (contentKey == null)
                 set(content);
              else {
                 IDataCursor idc = doc.getCursor();
                 idc.first(contentKey);
                 // Renaming the content key keeps it in step with the content type. IData content
                 // moves from "*simple" to the group key, and simple content moves from the group
                 // key to "*simple".
                 if (contentKey.equals("*simple") && content instanceof IData) {
                       idc.setKey(new XmlDataGroupTag().getFullName());
                       idc.setValue(content);
                 }
                 if (contentKey.equals((new XmlDataGroupTag()).getFullName()) && !(content instanceof IData)) {
                    idc.setKey("*simple");
                    idc.setValue(content);
                 }
                 else
                    idc.setValue(content);
              }
           }
           else
              throw new XmlDataException.TypeConflict(typeString(content));        
    }
    
    // TODO: use *simple content renaming magic to simplify
    // Make it possible to set values for values pointed to by
    // substitution types
    public void setInstanceProp(String name, String value, int... index) {
        Object o = getObject();
        // For a substitution, the property is set on the substituted document under the wrapped
        // value's key. A one-item array uses its first item at position 0.
        if (isSubstitution()) {
           if (index.length == 0) {
              if (count() > 1) 
                 throw new XmlDataException.IndexRequired();
              if (o instanceof Object[]) {
                 IData id = (IData)((Object[])o)[0];
                 XmlDataUtil.setInstanceProp(id, getValueKey(0), 0, name, value);
              }
              else
                 XmlDataUtil.setInstanceProp((IData)o, getValueKey(), name, value);
           }
           else {
              o = get(index);
              XmlDataUtil.setInstanceProp((IData)o, getValueKey(index), name, value);
           }
        }
        else {
           if (index.length == 0) {
              if (count() > 1) 
                 throw new XmlDataException.IndexRequired();
              // Otherwise the property is set on the root document under this entry's key. A
              // one-item array uses position 0.
              if (o instanceof Object[])
                 XmlDataUtil.setInstanceProp(document, (XmlDataElementTag)getKey(), 0, name, value);
              else
                 XmlDataUtil.setInstanceProp(document, (XmlDataElementTag)getKey(), name, value);
           }
           else {
              get(index);
              if (o instanceof Object[])
                 XmlDataUtil.setInstanceProp(document, (XmlDataElementTag)getKey(), index[0], name, value);
              else
                 XmlDataUtil.setInstanceProp(document, (XmlDataElementTag)getKey(), name, value);
           }
        }
    }
    
    public void setKey(XmlDataContentTag key) {
        if (isHome())
            throw new XmlDataException.UnpositionedCursor();
        
        // Only the key changes; the value is left as it is.
        curCursor.setKey(key.getFullName());
    }
    
    // TODO: use *simple content renaming magic to simplify
    // Make it possible to set values for values pointed to by
    // substitution types
    public void setNamespaceDecl(String prefix, String uri, int... index) {
        Object o = getObject();
        if (isSubstitution()) {
           if (index.length == 0) {
              if (count() > 1) 
                 throw new XmlDataException.IndexRequired();
              if (o instanceof Object[]) {
                 IData id = (IData)((Object[])o)[0];
                 XmlDataUtil.setNamespacePrefix(id, getValueKey(0), 0, prefix, uri);
              }
              else
                 XmlDataUtil.setNamespacePrefix((IData)o, getValueKey(), prefix, uri);
           }
           else {
              o = get(index);
              XmlDataUtil.setNamespacePrefix((IData)o, getValueKey(index), prefix, uri);
           }
        }
        else {
           if (index.length == 0) {
              if (count() > 1) 
                 throw new XmlDataException.IndexRequired();
              if (o instanceof Object[])
                 XmlDataUtil.setNamespacePrefix(document, (XmlDataElementTag)getKey(), 0, prefix, uri);
              else
                 XmlDataUtil.setNamespacePrefix(document, (XmlDataElementTag)getKey(), prefix, uri);
           }
           else {
              get(index);
              if (o instanceof Object[])
                 XmlDataUtil.setNamespacePrefix(document, (XmlDataElementTag)getKey(), index[0], prefix, uri);
              else
                 XmlDataUtil.setNamespacePrefix(document, (XmlDataElementTag)getKey(), prefix, uri);
           }
        }
    }
    
    public void setObject(Object object) {
        if (isHome())
            throw new XmlDataException.UnpositionedCursor();

        // Arrays must be String[], IData[] or exact Object[] with no null items. Scalars must be
        // String or IData.
        if (object instanceof String[] || object instanceof IData[] ||
            object.getClass() == Object[].class) {
            for (Object o : (Object[])object) {
                // we don't support sparse arrays
                if (o == null)
                    throw new XmlDataException.TypeConflict("null");
            }
        }
        else if (object instanceof String || object instanceof IData) {
            // ok
        }
        else
            throw new XmlDataException.UnsupportedType(typeString(object));

        curCursor.setValue(object);
    }
    
    /**
     * Set the value.  It uses the same optional arguments as get/set to position itself
     * on any Object.
     * @param value
     * @param optionalIndex
     */
    public void setValue(Object value, int... optionalIndex) {
        Object o = get(optionalIndex);
        // we can be setting either *ncName or @value
        // we shouldn't add an *ncName.
        if (isAny()) {
            // since 'any' tag is bound, use it as the vehicle to flow value
            // we can specify anything as 'any' value, so allow the user
            // to set the value
            if (! (o instanceof IData))
                throw new XmlDataException.TagAndContentConflict();

            IData anyDoc = (IData)o;
            // When the 'any' wraps a substitution, the value must be a document and goes into the
            // substituted document.
            XmlDataContentTag key = XmlData.getAnyKey(anyDoc);
            if (key.isSubstitution()) {
                // all substitutions have IData objects, so also check the value
                if (! (value instanceof IData))
                    throw new XmlDataException.TagAndContentConflict();
                Object anyObject = XmlData.getAnyObject(anyDoc);
                if (! (anyObject instanceof IData))
                    throw new XmlDataException.FormatError();
                else {
                    XmlData.setSubstitutionValue((IData)anyObject, value);
                }
            }
            else
                XmlData.setAnyObject(anyDoc, value);

        }
        else if (isSubstitution()) {
            if (! (o instanceof IData))
                throw new XmlDataException.TagAndContentConflict();
            
            IData subsDoc = (IData)o;
            XmlData.setSubstitutionValue(subsDoc, value);
            
        }
        else
            set(value, optionalIndex);
    }
    
    /**
     * For 'any' and substitution the wrapped value's key changes and the entry keeps its own key.
     * Both need an element tag.
     */
    public void setValueKey(XmlDataContentTag key, int... index) {
        if (isHome())
            throw new XmlDataException.UnpositionedCursor();
        
        Object o = get(index);
        if (isAny()) {
            if (! (key instanceof XmlDataElementTag))
                throw new XmlDataException.TagAndContentConflict();
            if (! (o instanceof IData))
                throw new XmlDataException.FormatError();
            IData doc = (IData)o;
            XmlData.setAnyValueKey(doc, (XmlDataElementTag)key);
        }
        else if (isSubstitution()) {
            if (! (o instanceof IData))
                throw new XmlDataException.FormatError();
            else {
                if (! (key instanceof XmlDataElementTag))
                    throw new XmlDataException.TagAndContentConflict();
                IData doc = (IData)o;
                XmlData.setSubstitutionValueKey(doc, ((XmlDataElementTag)key));
            }
        }
        else {
            setKey(key);
        }
    }
    
    public String toString() {
        // Reports "uninitialized" when no cursor was ever set.
        if (curCursor == null) return "uninitialized";
        return curCursor.toString();
    }
    
    /**
     * Finds or creates the attribute bag for the current item and returns it. A non-null bag
     * replaces any existing one.
     */
    private IData createAttributes(IData bag, int... optionalIndex) {
        Object obj = get(optionalIndex);

        // if substitution, overwrite the optionalIndex (sub get writes it)
        // if the object is not complex, we can't set the attributes.
        if (isSubstitution()) {
            if (!(obj instanceof IData))
                throw new XmlDataException.FormatError();
            
            XmlDataCursor xdc = XmlData.getXmlDataCursor((IData)obj);
            if (! xdc.first())
               throw new XmlDataException.FormatError();
            obj = xdc.get();
            // set this directly here
            return createSingleAttributeBag(obj, xdc, bag);            
        }
        else if (isAny()) {
           if (!(obj instanceof IData))
              throw new XmlDataException.FormatError();
        
           XmlDataCursor xdc = XmlData.getXmlDataCursor((IData)obj);
           // dont use the impl for the set operation, since we want the any
           if (! xdc.first(new XmlDataContentTag("*content")))
            throw new XmlDataException.FormatError();
         obj = xdc.get();
         XmlDataCursor ncNameCursor = xdc.copyCursor();
           if (ncNameCursor.first(new XmlDataContentTag("*ncName")))
           {
           if (((String)ncNameCursor.get()).contains("substitution"))
           {
              obj = (IData)xdc.get();
              xdc = XmlData.getXmlDataCursor((IData)obj);
              xdc.first();
              obj = xdc.get();
           }
           }
         // set this directly here
         return createSingleAttributeBag(obj, xdc, bag);            
        }
        else
            return createSingleAttributeBag(obj, this, bag, optionalIndex);
    }
    
    /**
     * Returns the attribute bag that now belongs to obj, creating it or wrapping obj as needed. A
     * null obj is a format error.
     */
    private IData createSingleAttributeBag(Object obj, XmlDataCursor xdc, IData bag, int... index) {
        if (obj == null) 
            throw new XmlDataException.FormatError();
        // A simple value cannot carry a bag itself, so it is replaced by a new document
        // {"*attributes": bag, "*simple": value}. That document is written back through the given
        // cursor and index.
        if (!(obj instanceof IData)) {
            IData id = XmlData.newData();
            IDataCursor idc = id.getCursor();
            IData attributeBag = (bag != null ? bag : XmlData.newData());

            idc.insertAfter("*attributes", attributeBag);
            // "type" should be the type of obj (one of String, IData for complex,
            // or String[], IData[] or Object[] for arrays.
            idc.insertAfter("*simple", obj);
            // just assume setting the 1st index when dealing with arrays.
            xdc.set(id, index);
            idc.destroy();
            return attributeBag;
        }
        
        // see if we have a complexType bag or just another tag.
        // we only deal with complexType tags.
        IDataCursor idc = ((IData)obj).getCursor();
        // already an *attributes bag, overwrite attributes, also overwrite
        // with an empty bag.
        if (idc.first("*attributes")) {
            // An existing bag is replaced only when a new one is supplied. With a null bag the
            // current one is returned for the caller to fill.
            if (bag != null)
                idc.setValue(bag);
            return (IData)idc.getValue();
        }
        else {
            idc.home();
            boolean found;
            // Scan for the first key containing "*"; keys without it are plain child elements. If
            // none is found, the document holds only children and gets wrapped under "{1}*group".
            // Otherwise the bag is added in place at the front.
            while ((found = idc.next()) && !idc.getKey().contains("*")){}
            if (!found) {
                // empty bag
                IData id = XmlData.newData();
                idc = id.getCursor();
                IData attributeBag = (bag != null ? bag : XmlData.newData());
                // we assume the complexType bag is '{1}*group'??
                idc.insertAfter("*attributes", attributeBag);
                idc.insertAfter("{1}*group", obj);
                // just assume setting the 1st index when dealing with arrays.
                xdc.set(id, index);
                idc.destroy();
                return attributeBag;
            }
            else {
                idc.home();
                IData attributeBag = (bag != null ? bag : XmlData.newData());
                // we assume the complexType bag is '{1}*group'??
                idc.insertBefore("*attributes", attributeBag);
                idc.destroy();
                return attributeBag;                
            }
        }
    }
    
    /**
     * Null when the item is not a document or has no "*attributes" entry.
     */
    private IData findAttributes(int... optionalIndex) {
        // get the complex content associated with this node
        IData obj = getComplexContent(optionalIndex);
        if (obj == null) return null;
        IDataCursor idc = obj.getCursor();
        if (! idc.first("*attributes")) {
            idc.destroy();
            return null;
        }
        else {
            IData ats = (IData)idc.getValue();
            idc.destroy();
            return ats;
        }
    }
    
    private IData getComplexContent(int... optionalIndex) {
        // getValue unwraps 'any' and substitution, so the bag is taken from the wrapped document.
        Object obj = getValue(optionalIndex);
        if (! (obj instanceof IData))
            // no IData means no complexType, simple overwrite likely desired
            return null;
        else {
            return (IData)obj;
        }
    }
    
    private boolean itemHasAttributes(IData item) {
        IDataCursor ac = item.getCursor();
        
        if (! ac .first("*attributes")) {
            ac.destroy();
            return false;
        }
        else {
            // get the attribute bag object ...could be null
            Object ats = ac.getValue();
            ac.destroy();
            
            // A null bag counts as no attributes, and a non-document bag is a format error.
            // Otherwise the item has attributes when the bag has at least one entry.
            if (ats == null)
                return false;

            if (! (ats instanceof IData))
               throw new XmlDataException.FormatError();
            else {
                // the attribute bag has attributes if it has any entry
                item = (IData)ats;
                ac = item.getCursor();

                boolean present = ac.first();
                ac.destroy();
                return present;
            }
        }
    }

    /**
     * Class name of the value, or "null", for exception messages.
     */
    private String typeString(Object o) {
        if ( o == null )
            return "null";
        else
            return o.getClass().getName();
    }
}

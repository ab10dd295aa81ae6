/*
 * Static helpers build and read IData documents that model XML content through reserved keys. An
 * any wrapper holds "*ncName", "*namespace" and "*content". A complex value holds "*attributes"
 * plus either "*simple" text or an IData under TOP_GROUP, and a substitution document holds one
 * entry keyed by an element's full name. Most methods open an IDataCursor, read or write those
 * keys and destroy the cursor before returning. The any accessors check whether "*ncName" starts
 * with "*substitution" and, if so, reach into the substitution document's first entry.
 * Instance-property and namespace-prefix calls pass straight to XmlDataUtil.
 */
package com.wm.data;

import com.wm.data.util.XmlDataUtil;

/**
 *   A services for creating and inspecting xmldata documents
 */
public class XmlData {
    /**
     * Key under which createComplexValue stores IData content and getContent looks it up;
     * getContentKey finds such keys by their "*group" part.
     */
    static final String TOP_GROUP = "{1}*group";

	/**
	 * Creates an *any document holding the given element name, namespace and content
	 */
	public static IData createAny(XmlDataElementTag tag, Object content) {
		// On a new cursor each insertAfter lands after the previous entry, so the result holds
		// "*ncName", "*namespace" and "*content" in that order.
		IData id = newData();
		IDataCursor idc = id.getCursor();
		idc.insertAfter("*ncName",tag.getNcName());
		idc.insertAfter("*namespace",tag.getXmlNs());
		idc.insertAfter("*content",content);
		idc.destroy();
		return id;
	}

    public static IData createAny(XmlDataSubstitutionTag tag, IData content) {
        // Because content is declared IData, this test fails only for null.
        if ( !(content instanceof IData) ) throw new XmlDataException.FormatError();
        IDataCursor idc = content.getCursor();
        // An empty content document is rejected, and the cursor is destroyed before throwing.
        if ( !idc.first() ) {
            idc.destroy();
            throw new XmlDataException.FormatError();
        }
        idc.destroy();

        IData id = newData();
        idc = id.getCursor();
        idc.insertAfter("*ncName",tag.getNcName());
        idc.insertAfter("*namespace",tag.getXmlNs());
        idc.insertAfter("*content",content);
        idc.destroy();
        return id;
    }

    /**
     * The content is first wrapped by createSubstitution under eTag. The result is an any named by
     * subsTag whose "*content" is a one-entry document keyed by eTag's full name.
     */
    public static IData createAny(XmlDataSubstitutionTag subsTag, XmlDataElementTag eTag, Object content) {
        IData id = newData();
        IDataCursor idc = id.getCursor();
        idc.insertAfter("*ncName",subsTag.getNcName());
        idc.insertAfter("*namespace",subsTag.getXmlNs());

        idc.insertAfter("*content", createSubstitution(eTag, content));
        idc.destroy();
        return id;
    }
	
	/**
	 * Arguments alternate attribute tag and String value. No arguments give an empty document, and
	 * (tagA, "x", tagB, "y") gives two entries in that order.
	 */
	public static IData createAttributes(Object... pairs) {
		IData id = newData();
		if (pairs.length == 0) return id;
		// An odd count means a tag without a value, so it fails before any entry is written.
		if (pairs.length % 2 > 0) throw new XmlDataException.FormatError();
        IDataCursor xdc = id.getCursor();
		for (int i = 0; i < pairs.length; i+=2) {
			Object otag = pairs[i];
            if ( !(otag instanceof XmlDataAttributeTag) ) throw new XmlDataException.TagAndContentConflict();
            Object aval = pairs[i+1];
            if ( !(aval instanceof String) ) throw new XmlDataException.UnsupportedType(typeString(aval));
			// The tag's toString() text is the key.
			xdc.insertAfter(otag.toString(),pairs[i+1]);
		}
		xdc.destroy();
		return id;
	}	
	
	public static IData createComplexValue() {
		return newData();
	}
	
	/**
	 * Either argument may be null and is then left out, so a null content gives a document with no
	 * content key.
	 */
	public static IData createComplexValue(IData attributes, Object content) {
		IData id = newData();
		IDataCursor idc = id.getCursor();
		if (attributes != null) {
            if ( !(attributes instanceof IData) ) throw new XmlDataException.FormatError();
			idc.insertAfter("*attributes", attributes);
		}
		if (content != null) {
			// IData content goes under TOP_GROUP, String content under "*simple", and any other
			// type throws UnsupportedType.
			if (content instanceof IData)
				idc.insertAfter(TOP_GROUP, content);
			else {
				if ( !(content instanceof String) ) throw new XmlDataException.UnsupportedType(typeString(content));
				idc.insertAfter("*simple", content);
			}
		}
		idc.destroy();
		return id;
	}
	
	/**
	 * Entries are "" rather than null; a negative size throws NegativeArraySizeException.
	 */
	public String[] createEmptyStringList(int size) {
		String[] out = new String[size];
		for (int i = 0; i < size; i++) out[i] = "";
		return out;
	}

	public IData[] createEmptyXmlDataList(int size) {
		IData[] out = new IData[size];
		// Each slot gets its own new empty document.
		for (int i = 0; i < size; i++) out[i] = newData();
		return out;
	}

	/**
	 * Uses the same pairing rule as createAttributes, but keys must be content tags and entries
	 * are written through an XmlDataCursor rather than a plain IDataCursor.
	 */
	public static IData createGroupValue(Object... pairs) {
		IData id = newData();
		if (pairs.length == 0) return id;
		if (pairs.length % 2 > 0) throw new XmlDataException.FormatError();
        XmlDataCursor xdc = getXmlDataCursor(id);
		for (int i = 0; i < pairs.length; i+=2) {
			Object otag = pairs[i];
            if ( !(otag instanceof XmlDataContentTag) ) throw new XmlDataException.TagAndContentConflict();
            Object o = pairs[i+1];
            // A null value fails every test and is reported as "null".
            if ( !(o instanceof IData || o instanceof String || o instanceof String[] || o instanceof IData[] || o instanceof Object[])) {
                throw new XmlDataException.UnsupportedType(typeString(o));
            }
			xdc.insertAfter((XmlDataContentTag)otag,o);
		}
		xdc.destroy();
		return id;
	}

	/**
	 * Returns a new array holding the same elements after checking that each is IData or String; a
	 * null element throws UnsupportedType("null").
	 */
	public Object[] createObjectList(Object[] list) {
		Object[] out = new Object[list.length];
		for (int i = 0; i < list.length; i++) {
			Object o = list[i];
            if ( !(o instanceof IData || o instanceof String) ) throw new XmlDataException.UnsupportedType(typeString(o));
			out[i] = o;
		}
		return out;
	}
	
	public static IData createSubstitution(XmlDataElementTag tag, Object content) {
		IData id = newData();
		IDataCursor idc = id.getCursor();
        if ( !(content instanceof String || content instanceof IData)) {
            throw new XmlDataException.UnsupportedType(typeString(content));
        }
        // The partial name goes through createFromFullName, which prefixes "{1}" unless it already
        // starts with "{". The resulting full name becomes the single key.
        idc.insertAfter(XmlDataElementTag.createFromFullName(tag.getPartialName()).getFullName(), content);
		idc.destroy();
		return id;
	}
	
	/**
	 * Documents must have the same keys in the same order with recursively equal values, so {a,b}
	 * and {b,a} differ. Arrays must have the same length and equal elements, and mixed types fall
	 * through to equals().
	 */
	public static boolean equalTo(Object objA, Object objB) {
		// Also covers both being null.
		if (objA == objB) return true;
		if (objA == null || objB == null) return false;
		if (objA instanceof IData && objB instanceof IData) {
			IDataCursor ca = ((IData)objA).getCursor();
			IDataCursor cb = ((IData)objB).getCursor();
			boolean equals = true;
			while(ca.next()) {
				if (!cb.next()) {
					equals = false;
					break;
				}
				if (!ca.getKey().equals(cb.getKey())) {
					equals = false;
					break;
				}
				if (!XmlData.equalTo(ca.getValue(), cb.getValue())) {
					equals = false;
					break;
				}
			}
			// The first document ran out first, so any entry left in the second makes them
			// unequal.
			if (cb.next()) equals = false;
			ca.destroy();
			cb.destroy();
			return equals;
		} else if (objA instanceof Object[] && objB instanceof Object[]) {
			Object[] oa = (Object[]) objA;
			Object[] ob = (Object[]) objB;
			if (oa.length != ob.length) return false;
			for (int i = 0; i < oa.length; i++) {
				if (!XmlData.equalTo(oa[i], ob[i])) return false;
			}
			return true;
		} else
			return objA.equals(objB);
	}

	
	/**
	 * A String is already content and is returned unchanged; null or any other non-IData throws
	 * FormatError.
	 */
	public static Object getContent(Object parent) {
		if (parent instanceof String) return parent;
        if ( !(parent instanceof IData) ) throw new XmlDataException.FormatError();
		IData id = (IData)parent;
		IDataCursor idc = id.getCursor();
        Object result;
        // "*simple" is checked before TOP_GROUP, and a document with neither is returned itself.
        if (idc.first("*simple")) {
            result = idc.getValue();
        } else if (idc.first(TOP_GROUP)) {
            result = idc.getValue();
        } else {
            result = parent;
        }
		idc.destroy();
		return result;
	}
	
	/**
	 * Reads "*ncName", which must be a String, and pairs it with "*namespace" if that key exists.
	 */
	public static XmlDataContentTag getAnyKey(IData anyContent) {
		if (anyContent == null) throw new XmlDataException.FormatError();
		String ncName = null;
		IDataCursor idc = anyContent.getCursor();
		if (!idc.first("*ncName")) { idc.destroy(); throw new XmlDataException.FormatError(); }
        Object o = idc.getValue();
        if ( !(o instanceof String) ) throw new XmlDataException.FormatError();
        ncName = (String)o;
        boolean hasNs = idc.first("*namespace");
        XmlDataContentTag tag = null;
        // A name starting with "*substitution" yields a substitution tag, made from the name without
        // the prefix that the tag adds back. Any other name yields an element tag.
        if (ncName.startsWith("*substitution")) {
            // The +1 also drops the one character after the prefix, so a name that is just
            // "*substitution" throws StringIndexOutOfBoundsException.
            ncName = ncName.substring("*substitution".length()+1);
            if (hasNs) {
                // The namespace value is cast, so a non-String there throws ClassCastException.
                tag = new XmlDataSubstitutionTag(ncName,(String)idc.getValue());
            } else {
                tag = new XmlDataSubstitutionTag(ncName);
            }
        } else {
            if (hasNs) {
                tag = new XmlDataElementTag(ncName,(String)idc.getValue());
            } else {
                tag = new XmlDataElementTag(ncName);
            }
        }
        idc.destroy();
		return tag;
	}
	
	/**
	 * Requires "*ncName" to exist without checking its value. It returns "*content" as stored,
	 * with no unwrapping of substitutions.
	 */
	public static Object getAnyObject(IData anyContent) {
		if (anyContent == null) throw new XmlDataException.FormatError();
		Object content = null; 
		IDataCursor idc = anyContent.getCursor();
		if (!idc.first("*ncName")) { idc.destroy(); throw new XmlDataException.FormatError(); }
		if (!idc.first("*content")) { idc.destroy(); throw new XmlDataException.FormatError(); }
		content = idc.getValue();
        idc.destroy();
		return content;
	}
	
	/**
	 * Unlike getAnyObject, this unwraps a substitution any: its content must be IData, and the
	 * value of that document's first entry is returned.
	 */
	public static Object getAnyValue(IData anyContent) {
		if (anyContent == null) throw new XmlDataException.FormatError();
		Object content = null; 
        String name = null;
		IDataCursor idc = anyContent.getCursor();
		if (!idc.first("*ncName")) { idc.destroy(); throw new XmlDataException.FormatError(); }
        Object o = idc.getValue();
        if ( !(o instanceof String) ) throw new XmlDataException.FormatError();
        name = (String)o;
		if (!idc.first("*content")) { idc.destroy(); throw new XmlDataException.FormatError(); }
		content = idc.getValue();
        if (name.startsWith("*substitution")) {
            if ( !(content instanceof IData) ) throw new XmlDataException.FormatError();
            content = getSubstitutionValue((IData)content);
        }
        idc.destroy();
		return content;
	}

	/**
	 * Only a substitution any needs a second lookup. For every other name getAnyKey built an
	 * XmlDataElementTag, so the cast at the end holds.
	 */
	public static XmlDataElementTag getAnyValueKey(IData anyContent) {
        XmlDataContentTag ct = getAnyKey(anyContent);
		if (ct.isSubstitution()) {
            Object obj = getAnyObject( anyContent );
            if ( !(obj instanceof IData) ) {
                throw new XmlDataException.FormatError();
            }
            // The element tag is the key of the substitution document's first entry.
            return getSubstitutionValueKey((IData)obj);
        }
		return (XmlDataElementTag)ct;
	}

	/**
	 * Gets the xsi:xxx declaration of the instance
	 * @param data
	 * @param tag
	 * @param prop
	 * @param index (optional) if provided then the value at this index is returned else the first
	 */
	public static String getInstanceProp(IData data, XmlDataElementTag tag, String prop, int... index) {
		// Only index[0] is used; any further indexes are ignored.
		if (index.length == 0) 
			return XmlDataUtil.getInstanceProp(data, tag, prop);
		else
		   return XmlDataUtil.getInstanceProp(data, tag, index[0], prop);
	}
	
	/**
	 * Gets the namespace prefix value for the given prefix
	 * @param data
	 * @param tag
	 * @param prefix
	 * @param index (optional) if provided then the value at this index is returned else the first
	 */
	public static String getNamespacePrefixValue(IData data, XmlDataElementTag tag, String prefix, int... index) {
		if (index.length == 0) 
			return XmlDataUtil.getNamespacePrefix(data, tag, prefix);
		else
		   return XmlDataUtil.getNamespacePrefix(data, tag, index[0], prefix);
	}

	/**
	 * Gets the namespace prefix declarations for a document 
	 * @param data
	 * @param tag
	 * @param index (optional) if provided then the value at this index is returned else the first
	 */
	public static IData getNamespacePrefixes(IData data, XmlDataElementTag tag, int... index) {
		if (index.length == 0) 
			return XmlDataUtil.getNamespacePrefixes(data, tag);
		else
		   return XmlDataUtil.getNamespacePrefixes(data, tag, index[0]);
	}

	/**
	 * Gets the tag used for the substitution value
	 * @param substitutionContent
	 */
	public static XmlDataElementTag getSubstitutionValueKey(IData substitutionContent) {
        // The key of the first entry is parsed as a full name; an empty document throws
        // FormatError after the cursor is released.
        if (substitutionContent == null) throw new XmlDataException.FormatError();
		XmlDataElementTag tag = null;
		IDataCursor idc = substitutionContent.getCursor();
		boolean found = idc.first();
		if (found) {
    		String key = idc.getKey();
    		tag = XmlDataElementTag.createFromFullName(key);
		}
        idc.destroy();
		if (found) return tag;
		throw new XmlDataException.FormatError();
	}
	
	/**
	 * Gets the value of a document that is part of a sibstitution
	 * @param substitutionContent
	 */
	public static Object getSubstitutionValue(IData substitutionContent) {
        if (substitutionContent == null) throw new XmlDataException.FormatError();
		Object value = null;
        // Reads the first entry through the XmlDataCursor API rather than IDataCursor; an empty
        // document throws FormatError.
        XmlDataCursor idc = getXmlDataCursor(substitutionContent);
		boolean hasFirst = idc.first();
        if (hasFirst) {
            value = idc.get();
        }
        idc.destroy();
		if (hasFirst) return value;
		throw new XmlDataException.FormatError();
	}

	/**
	 * Creates a new cursor 
	 */
	public static XmlDataCursor getXmlDataCursor(IData root) {
		// The caller owns the returned cursor and releases it with destroy().
		return new XmlDataCursorImpl(root);
	}

	/**
	 * Creates a new cursor 
	 */
	public static XmlDataTreeCursor getXmlDataTreeCursor(IData root) {
		// Wraps a plain cursor over root, which the tree cursor builds on.
		return new XmlDataTreeCursorImpl(new XmlDataCursorImpl(root));
	}
	
	/**
	 * static type query
	 */
	public static boolean isAny(XmlDataContentTag tag) {
		// Uses the same tests as the XmlDataContentTag instance methods: an exact match for "*any"
		// and a prefix match for substitutions.
		return tag.getNcName().equals("*any");
	}
	
	/**
	 * static type query
	 */
	public static boolean isSubstitution(XmlDataContentTag tag) {
		return tag.getNcName().startsWith("*substitution");
	}

	//
	// Operations on *any
	//
	
	public static void setAnyKey(IData anyContent, XmlDataContentTag key) {
		// Writes the tag's name and namespace straight into the wrapper, adding whichever key is
		// missing. Unlike setAnyValueKey, it never looks into a substitution.
		if (anyContent == null) throw new XmlDataException.FormatError();
		IDataCursor idc = anyContent.getCursor();
		String ncName = key.getNcName();
		String nsName = key.getXmlNs();
		if (!idc.first("*ncName"))
			idc.insertBefore("*ncName", ncName);
		else
			idc.setValue(ncName);
		if (idc.first("*namespace"))
			idc.setValue(nsName);
		else
			idc.insertAfter("*namespace", nsName);
		idc.destroy();
	}

	public static void setAnyObject(IData anyContent, Object value) {
		if (anyContent == null) throw new XmlDataException.FormatError();
		IDataCursor idc = anyContent.getCursor();
		if (idc.first("*content"))
			idc.setValue(value);
		else {
			// Moving to the last entry first makes a new "*content" the document's final entry.
			idc.last();
			idc.insertAfter("*content", value);
		}
		idc.destroy();
	}
	

	
	/**
	 * The value must be IData or String. For a substitution any it replaces the value of the
	 * nested document's first entry and keeps that entry's key; otherwise it replaces "*content".
	 */
	public static void setAnyValue(IData anyContent, Object value) {
		XmlDataElementTag k = getAnyValueKey(anyContent);
        if ( !(value instanceof IData || value instanceof String) ) throw new XmlDataException.UnsupportedType(typeString(value));
		Object a = getAnyObject(anyContent);
		if (getAnyKey(anyContent).isSubstitution()) {
            if ( !(a instanceof IData)) throw new XmlDataException.FormatError();
			setSubstitutionValue((IData)a, value);
        } else
		    setAnyObject(anyContent, value);
	}

	/**
	 * For a substitution any the nested document's first key is renamed; otherwise "*ncName" and
	 * "*namespace" are overwritten.
	 */
	public static void setAnyValueKey(IData anyContent, XmlDataElementTag name) {
		if (anyContent == null) throw new XmlDataException.FormatError();
		IDataCursor idc = anyContent.getCursor();
        if (!idc.first("*ncName")) throw new XmlDataException.FormatError();
        Object o = idc.getValue();
        if (new XmlDataContentTag((String)o).isSubstitution()) {
            o = getAnyObject(anyContent);
            if (!(o instanceof IData)) throw new XmlDataException.FormatError();
            setSubstitutionValueKey((IData)o,name);
        } else {
    		String ncName = name.getNcName();
    		String nsName = name.getXmlNs();
    		// The cursor still sits on "*ncName" from the first lookup, so this overwrites the
    		// name.
    		idc.setValue(ncName);
    		if (idc.first("*namespace"))
    			idc.setValue(nsName);
    		else
    			idc.insertAfter("*namespace", nsName);
        }
        idc.destroy();
	}

	/**
	 * Add or set the value of an instance elemnt's property 
	 * @param data
	 * @param tag
	 * @param xsitag
	 * @param xsivalue
	 */
	public static void setInstanceProp(IData data, XmlDataElementTag tag, String xsitag, String xsivalue) {
		XmlDataUtil.setInstanceProp(data, tag, xsitag, xsivalue);
	}

	/**
	 * Index-addressed form of the call above, passed through unchanged.
	 */
	public static void setInstanceProp(IData data, XmlDataElementTag tag, int index, String xsitag, String xsivalue) {
		XmlDataUtil.setInstanceProp(data, tag, index, xsitag, xsivalue);
	}

	/**
	 * Set a namespace prefix in a document context 
	 * @param data
	 * @param tag
	 * @param prefix
	 * @param namespace
	 */
	public static void setNamespacePrefix(IData data, XmlDataContentTag tag, String prefix, String namespace) {
		XmlDataUtil.setNamespacePrefix(data, tag, prefix, namespace);
	}

	public static void setNamespacePrefix(IData data, XmlDataContentTag tag, int index, String prefix, String namespace) {
		XmlDataUtil.setNamespacePrefix(data, tag, index, prefix, namespace);
	}

	public static void setSubstitutionValue(IData substitutionContent, Object value) {
		if (substitutionContent == null) throw new XmlDataException.FormatError();
		IDataCursor idc = substitutionContent.getCursor();
		// Only the first entry's value changes; its key stays.
		if (idc.first())
			idc.setValue(value);
		else { idc.destroy(); throw new XmlDataException.FormatError();}
		idc.destroy();
	}
	
	public static void setSubstitutionValueKey(IData substitutionContent, XmlDataElementTag tag) {
		if (substitutionContent == null) throw new XmlDataException.FormatError();
		IDataCursor idc = substitutionContent.getCursor();
		// Renames the first entry to the tag's full name and keeps its value.
		if (idc.first())
			idc.setKey(tag.getFullName());
		else { idc.destroy(); throw new XmlDataException.FormatError();}
		idc.destroy();
	}
	
	/**
	 * Every document built here comes from IDataFactory.
	 */
	static IData newData() {
		return IDataFactory.create();
	}
	
	/**
	 * Returns "*simple" as soon as it is met. Otherwise it counts content entries, which are
	 * "*group" keys and any key other than "*attributes", "*instance" and "*namespace". A key is
	 * returned only when exactly one content entry was seen and it was a group: {*attributes,
	 * {1}*group} gives "{1}*group", while {x} or {a, b} gives null.
	 */
	static String getContentKey(IData document) {
		IDataCursor idc = document.getCursor();
		int itemCount = 0;
        String firstGroup = null;
		while(idc.next()) {
			String key = idc.getKey();
			if (key.equals("*simple")) {
			    idc.destroy();
			    return key;
			} else if (key.contains("*group")) {
				itemCount++;
                if (firstGroup == null) firstGroup = key;
			} else if (!(key.equals("*attributes") || key.equals("*instance") || key.equals("*namespace"))) {
				itemCount++;
			}
			// Stopping at two also means a "*simple" after two content entries is never reached.
			if (itemCount > 1) break;
		}
		idc.destroy();
		if (itemCount > 1) {
			return null;
		}
		if (firstGroup == null) {
			return null;
		}
		return firstGroup;
	}

    /**
     * Builds the text for UnsupportedType messages: the class name, or "null".
     */
    private static String typeString(Object o) {
        if ( o == null ) return "null";
        return o.getClass().getName();
    }
}

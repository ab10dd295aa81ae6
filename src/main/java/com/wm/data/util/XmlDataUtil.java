package com.wm.data.util;

import java.util.Arrays;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.XmlDataAttributeTag;
import com.wm.data.XmlDataContentTag;
import com.wm.data.XmlDataElementTag;
import com.wm.data.XmlDataTag;

/**
 * Reads and writes the metadata kept beside the content of an xmldata document. The document that
 * holds an element keeps "*instance" (xsi properties by local name) and "*namespace" (prefix to uri,
 * "" for the default namespace), each mapping the element's full name to an IData, or to an IData[]
 * indexed from 0 for a repeating element. Without an index the first one is meant.
 */
public class XmlDataUtil {
    static final String INSTANCE = "*instance";
    static final String NAMESPACE = "*namespace";

    public static String getInstanceProp(IData data, XmlDataElementTag tag, String prop) {
        return getInstanceProp(data, tag, 0, prop);
    }

    public static String getInstanceProp(IData data, XmlDataElementTag tag, int index, String prop) {
        return value(find(data, INSTANCE, tag, index, false), prop);
    }

    public static String getNamespacePrefix(IData data, XmlDataElementTag tag, String prefix) {
        return getNamespacePrefix(data, tag, 0, prefix);
    }

    public static String getNamespacePrefix(IData data, XmlDataElementTag tag, int index, String prefix) {
        return value(find(data, NAMESPACE, tag, index, false), prefix);
    }

    public static IData getNamespacePrefixes(IData data, XmlDataElementTag tag) {
        return getNamespacePrefixes(data, tag, 0);
    }

    public static IData getNamespacePrefixes(IData data, XmlDataElementTag tag, int index) {
        return find(data, NAMESPACE, tag, index, false);
    }

    public static void setInstanceProp(IData data, XmlDataElementTag tag, String name, String value) {
        setInstanceProp(data, tag, 0, name, value);
    }

    public static void setInstanceProp(IData data, XmlDataElementTag tag, int index, String name, String value) {
        IDataUtil.put(find(data, INSTANCE, tag, index, true).getCursor(), name, value);
    }

    public static void setNamespacePrefix(IData data, XmlDataContentTag tag, String prefix, String uri) {
        setNamespacePrefix(data, tag, 0, prefix, uri);
    }

    public static void setNamespacePrefix(IData data, XmlDataContentTag tag, int index, String prefix, String uri) {
        IDataUtil.put(find(data, NAMESPACE, tag, index, true).getCursor(), prefix, uri);
    }

    /**
     * Attribute bags are keyed by the attribute tag's full name, "id" or "id#urn".
     */
    public static String getAttributeValue(IData attrBag, XmlDataAttributeTag tag) {
        return value(attrBag, tag.getFullName());
    }

    public static void setAttributeValue(IData attrBag, XmlDataAttributeTag tag, String value) {
        IDataUtil.put(attrBag.getCursor(), tag.getFullName(), value);
    }

    static String value(IData data, String key) {
        return data == null ? null : IDataUtil.getString(data.getCursor(), key);
    }

    /**
     * The metadata of the index-th tag element under slot; -1 means the last. Null when missing,
     * unless create is set: then the missing levels are made, a plain IData standing for a
     * one-item array and an IData[] grown to hold the index otherwise.
     */
    static IData find(IData data, String slot, XmlDataTag tag, int index, boolean create) {
        IDataCursor idc = data.getCursor();
        Object o = IDataUtil.get(idc, slot);
        if (!(o instanceof IData)) {
            if (!create) return null;
            IDataUtil.put(idc, slot, o = IDataFactory.create());
        }
        idc = ((IData)o).getCursor();
        o = IDataUtil.get(idc, tag.getFullName());
        IData[] items = o instanceof IData[] ? (IData[])o : new IData[] {(IData)o};
        if (index < 0) index = items.length - 1;
        if (!create || index < items.length && items[index] != null)
            return index < items.length ? items[index] : null;
        IData item = IDataFactory.create();
        if (index >= items.length) items = Arrays.copyOf(items, index + 1);
        items[index] = item;
        IDataUtil.put(idc, tag.getFullName(), items.length == 1 ? item : items);
        return item;
    }
}

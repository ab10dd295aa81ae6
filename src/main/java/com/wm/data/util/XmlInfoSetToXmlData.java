package com.wm.data.util;

import java.util.ArrayList;

import com.wm.data.IData;

/**
 * Conversion of an XML infoset to xmldata; here only the list of converted children that
 * XmlInfoSetToXmlData2.formatWithoutRecord reads.
 */
public class XmlInfoSetToXmlData {

    /** Children in document order: name, converted value and metadata (xsi, xmlns) of each. */
    static class ItemList {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Object> values = new ArrayList<Object>();
        ArrayList<IData[]> metaData = new ArrayList<IData[]>();

        int size() { return names.size(); }
        String name(int i) { return names.get(i); }
        Object value(int i) { return values.get(i); }
        IData[] metaData(int i) { return metaData.get(i); }
    }
}

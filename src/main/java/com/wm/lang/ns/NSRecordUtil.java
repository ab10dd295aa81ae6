package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * Builds fields: by type, from sample data, and by merging records.
 */
public class NSRecordUtil {

    /**
     * A new field not yet in a record: a record for type 2, a reference to nsname for type 4,
     * else a plain field of the type.
     */
    public static NSField createField(String name, int type, int dim, Namespace ns, String nsname) {
        switch (type) {
        case NSField.FIELD_RECORD:
            return new NSRecord(ns, name, dim);
        case NSField.FIELD_RECORDREF:
            return new NSRecordRef(ns, name, NSName.create(nsname), dim);
        default:
            return new NSField(ns, NSField.TYPE, name, type, dim);
        }
    }

    /**
     * The field that describes the value: a String, String[] or String[][] gives a string field
     * of dimension 0, 1 or 2, an IData a record of its entries, an IData[] a record list of the
     * entries of all its documents, anything else an object field (of dimension 1 for an array).
     */
    public static NSField createFromSample(Namespace ns, Object value, String name) {
        if (value instanceof String || value instanceof String[] || value instanceof String[][]) {
            return createField(name, NSField.FIELD_STRING, value instanceof String ? 0 : value instanceof String[] ? 1 : 2, ns, null);
        }
        if (value instanceof IData || value instanceof IData[]) {
            NSRecord rec = new NSRecord(ns, name, value instanceof IData ? 0 : 1);
            for (IData doc : value instanceof IData ? new IData[] {(IData)value} : (IData[])value) {
                if (doc == null) {
                    continue;
                }
                NSRecord one = new NSRecord(ns);
                IDataCursor c = doc.getCursor();
                while (c.next()) {
                    one.addField(createFromSample(ns, c.getValue(), c.getKey()));
                }
                c.destroy();
                mergeRecord(one, rec);
            }
            return rec;
        }
        return createField(name, NSField.FIELD_OBJECT, value instanceof Object[] ? 1 : 0, ns, null);
    }

    /**
     * Merges each field of from into into.
     */
    public static void mergeRecord(NSRecord from, NSRecord into) {
        NSField[] fields = from.getFields();
        if (fields != null) {
            for (NSField f : fields) {
                mergeField(f, into, into);
            }
        }
    }

    /**
     * Adds a copy of the field to the record unless the record has one of the same name, type and
     * dimension. When both are records, the field's children are merged into the one there,
     * except into the record where the merge started (a record merged into itself).
     */
    public static void mergeField(NSField field, NSRecord record, NSRecord start) {
        NSField there = record.getField(field.getName(), field.getType(), field.getDimensions());
        if (there == null) {
            record.addField((NSField)field.deepClone());
        } else if (there != field && there != start && field.getType() == NSField.FIELD_RECORD) {
            mergeRecord((NSRecord)field, (NSRecord)there);
        }
    }
}

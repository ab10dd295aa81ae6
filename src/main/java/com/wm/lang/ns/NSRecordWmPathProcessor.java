package com.wm.lang.ns;

/**
 * Finds, creates and deletes the fields of a record that a path names (see WmPathInfo). A
 * level matches the field with its name, type and dimension; a dimension of -1 matches any.
 * Record references are followed into their target.
 */
public class NSRecordWmPathProcessor {

    public static NSField get(NSRecord record, String path) {
        return get(record, WmPathInfo.parsePath(path));
    }

    public static NSField get(NSRecord record, WmPathItem item) {
        return get(record, new WmPathItem[] {item});
    }

    /**
     * The field at the end of the path; null when a level is missing or not a record.
     */
    public static NSField get(NSRecord record, WmPathItem[] items) {
        NSField field = record;
        for (WmPathItem item : items) {
            if (!(field instanceof NSRecord)) {
                return null;
            }
            field = find((NSRecord)field, item);
        }
        return items.length == 0 ? null : field;
    }

    public static NSField create(NSRecord record, String path) {
        return create(record, WmPathInfo.parsePath(path));
    }

    public static NSField create(NSRecord record, WmPathItem item) {
        return create(record, new WmPathItem[] {item});
    }

    /**
     * The field at the end of the path, adding each missing level (a display-only level as a
     * string, or a record when more levels follow). Null when a level is not a record.
     */
    public static NSField create(NSRecord record, WmPathItem[] items) {
        NSField field = record;
        for (int i = 0; i < items.length; i++) {
            if (!(field instanceof NSRecord)) {
                return null;
            }
            NSRecord parent = (NSRecord)field;
            WmPathItem item = items[i];
            field = find(parent, item);
            if (field == null) {
                int type = item.getType() > 0 ? item.getType() : i < items.length - 1 ? NSField.FIELD_RECORD : NSField.FIELD_STRING;
                field = parent.addField(item.getName(), type, Math.max(item.getNodeDimension(), 0), item.getNSName());
            }
        }
        return items.length == 0 ? null : field;
    }

    public static void delete(NSRecord record, String path) {
        delete(record, WmPathInfo.parsePath(path));
    }

    public static void delete(NSRecord record, WmPathItem item) {
        delete(record, new WmPathItem[] {item});
    }

    /**
     * Removes the field at the end of the path, when there is one.
     */
    public static void delete(NSRecord record, WmPathItem[] items) {
        if (items.length == 0) {
            return;
        }
        WmPathItem[] up = new WmPathItem[items.length - 1];
        System.arraycopy(items, 0, up, 0, up.length);
        NSField parent = up.length == 0 ? record : get(record, up);
        if (parent instanceof NSRecord) {
            NSField field = find((NSRecord)parent, items[items.length - 1]);
            if (field != null) {
                ((NSRecord)parent).removeField(field);
            }
        }
    }

    /**
     * The field that a path of names ("doc/value", indexes ignored) leads to; null for a null
     * record or a missing level.
     */
    public static NSField getByPathName(NSRecord record, String path) {
        NSField field = record;
        for (WmPathItem item : WmPathInfo.parsePath(path)) {
            if (!(field instanceof NSRecord)) {
                return null;
            }
            field = ((NSRecord)field).getFieldByName(item.getName());
        }
        return field == record ? null : field;
    }

    static NSField find(NSRecord record, WmPathItem item) {
        if (item.getType() == -1 || item.getNodeDimension() == -1) {
            NSField[] all = record.getFieldsByName(item.getName());
            if (all != null) {
                for (NSField f : all) {
                    if (item.getType() == -1 || f.getType() == item.getType()) {
                        return f;
                    }
                }
            }
            return null;
        }
        return record.getField(item.getName(), item.getType(), item.getNodeDimension());
    }
}

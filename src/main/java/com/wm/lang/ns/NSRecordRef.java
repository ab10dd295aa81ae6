package com.wm.lang.ns;

import java.util.HashMap;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

/**
 * A record field whose content is another, named document type. The fields are read from the
 * target: the record given when it was built, else the record the namespace holds under the
 * target name. The target name is saved under rec_ref.
 */
public class NSRecordRef extends NSRecord {

    public static final String KEY_REC_REF = "rec_ref";

    NSName targetName;
    NSRecord target;

    public NSRecordRef(Namespace ns, String name, NSName targetName, int dim) {
        super(ns, TYPE, name, FIELD_RECORDREF, dim);
        this.targetName = targetName;
    }

    public NSRecordRef(Namespace ns, String name, NSRecord target, int dim) {
        this(ns, name, target.getNSName(), dim);
        this.target = target;
    }

    NSRecordRef(Namespace ns, IData values) {
        super(ns, values);
    }

    public NSName getTargetName() {
        return targetName;
    }

    /**
     * The referenced record; null when it is neither given nor in the namespace.
     */
    public NSRecord getNSRecord() {
        if (target != null) {
            return target;
        }
        NSNode node = ns == null || targetName == null ? null : ns.getNode(targetName);
        return node instanceof NSRecord ? (NSRecord)node : null;
    }

    public NSField[] getFields() {
        NSRecord r = getNSRecord();
        return r == null ? null : r.getFields();
    }

    public NSField[] getActualFields() {
        NSRecord r = getNSRecord();
        return r == null ? null : r.getActualFields();
    }

    public NSField getActualField(int index) {
        NSRecord r = getNSRecord();
        return r == null ? null : r.getActualField(index);
    }

    public int getActualFieldCount() {
        NSRecord r = getNSRecord();
        return r == null ? 0 : r.getActualFieldCount();
    }

    public int getFieldCount() {
        NSRecord r = getNSRecord();
        return r == null ? 0 : r.getFieldCount();
    }

    public NSField getField(int index) {
        NSRecord r = getNSRecord();
        return r == null ? null : r.getField(index);
    }

    public NSField getField(String name, int type, int dim) {
        NSRecord r = getNSRecord();
        return r == null ? null : r.getField(name, type, dim);
    }

    public NSField getFieldByName(String name) {
        NSRecord r = getNSRecord();
        return r == null ? null : r.getFieldByName(name);
    }

    public NSField[] getFieldsByName(String name) {
        NSRecord r = getNSRecord();
        return r == null ? null : r.getFieldsByName(name);
    }

    public byte modelType() {
        NSRecord r = getNSRecord();
        return r == null ? MODEL_UNORDERED : r.modelType();
    }

    /**
     * A copy of a reference is another reference to the same target, so cycles through
     * references end here.
     */
    protected NSRecord deepClone(HashMap<NSName,NSRecord> stack, boolean cloneContentType) {
        return (NSRecord)clone();
    }

    public IData getAsData() {
        IData data = super.getAsData();
        IDataUtil.put(data.getCursor(), KEY_REC_REF, targetName == null ? null : targetName.getFullName());
        return data;
    }

    public Values getValues() {
        Values v = super.getValues();
        v.put(KEY_REC_REF, targetName == null ? null : targetName.getFullName());
        return v;
    }

    public void setFromData(IData values) {
        super.setFromData(values);
        load(values);
    }

    public void setValues(Values values) {
        super.setValues(values);
        load(values);
    }

    private void load(IData values) {
        IDataCursor c = values.getCursor();
        targetName = NSName.create(IDataUtil.getString(c, KEY_REC_REF));
        c.destroy();
    }
}

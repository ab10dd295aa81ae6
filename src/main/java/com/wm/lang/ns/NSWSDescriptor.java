/*
 * Carries a web service descriptor's version along with the node data that NSNode handles.
 * setFromData, which setValues calls, reads the version from incoming data. getAsData and
 * getValues write it back into the data that super builds, so the version goes out in the same
 * data that brought it in.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

/**
 * A web service descriptor node; its node data adds the descriptor's version.
 */
public class NSWSDescriptor extends NSNode {

    public static final String TYPE_KEY = "wsd";
    public static final NSType TYPE = NSType.create(TYPE_KEY);

    public static final String KEY_VERSION = "version";
    public static final String CURRENT_VERSION = "1.0";

    String version;

    protected NSWSDescriptor(Namespace ns, IData values) {
        super(ns, values);
    }

    public static NSWSDescriptor create(Namespace ns, IData values) {
        return new NSWSDescriptor(ns, values);
    }

    public IData getAsData() {
        return addVersion(super.getAsData());
    }

    public Values getValues() {
        return (Values)addVersion(super.getValues());
    }

    /**
     * Writes into the data it is given and returns that same object, which is why getValues can
     * cast the result straight back to Values.
     */
    private IData addVersion(IData data) {
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_VERSION, version);
        c.destroy();
        return data;
    }

    public void setFromData(IData values) {
        super.setFromData(values);
        version = IDataUtil.getString(values.getCursor(), KEY_VERSION);
    }

    public void setValues(Values values) {
        setFromData(values);
    }
}

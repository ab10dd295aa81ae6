/*
 * Adds a service's kind to the node data that NSNode writes and reads: it goes out under svc_type
 * and svc_subtype, and is read back after the base node keys have loaded. The signature is held
 * only in memory and never appears in node data.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

/**
 * A service node: its kind (flow, java, spec...) and its signature. The kind is saved under
 * svc_type and svc_subtype.
 */
public class NSService extends NSNode {

    public static final String TYPE_KEY = "service";
    public static final NSType TYPE = NSType.create(TYPE_KEY);

    NSServiceType svcType;
    NSSignature signature;

    public NSService(Namespace ns, NSPackage pkg, NSName name, NSServiceType svcType) {
        super(ns, pkg, name, NSType.create(TYPE_KEY));
        this.svcType = svcType;
    }

    /**
     * NSNode's constructor calls the overridden setFromData, so svcType is loaded here; it has no
     * initializer that could reset it afterwards.
     */
    protected NSService(Namespace ns, IData values) {
        super(ns, values);
    }

    public NSServiceType getServiceType() {
        return svcType;
    }

    public NSSignature getSignature() {
        return signature;
    }

    public void setSignature(NSSignature signature) {
        this.signature = signature;
    }

    public IData getAsData() {
        return addServiceType(super.getAsData());
    }

    public Values getValues() {
        return (Values)addServiceType(super.getValues());
    }

    private IData addServiceType(IData data) {
        IDataCursor c = data.getCursor();
        // A null svcType writes null under both keys.
        IDataUtil.put(c, NSServiceType.KEY_SVC_TYPE, svcType == null ? null : svcType.getType());
        IDataUtil.put(c, NSServiceType.KEY_SVC_SUBTYPE, svcType == null ? null : svcType.getSubType());
        c.destroy();
        return data;
    }

    public void setFromData(IData values) {
        super.setFromData(values);
        // svcType is always replaced, even when the data lacks both service keys.
        svcType = NSServiceType.create(Values.use(values));
    }

    public void setValues(Values values) {
        super.setValues(values);
        svcType = NSServiceType.create(values);
    }
}

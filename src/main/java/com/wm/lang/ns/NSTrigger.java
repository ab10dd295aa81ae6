package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

/**
 * A trigger node: it routes the messages it receives to services. Besides the node keys, its
 * node data holds trigger_type and a "trigger" record, where subclasses keep their settings;
 * this class keeps the resolver and resource-monitoring services there.
 */
public abstract class NSTrigger extends NSNode {

    public static final String TYPE_KEY = "webMethods/trigger";
    public static final NSType TYPE = NSType.create(TYPE_KEY);

    public static final String KEY_TRIGGER = "trigger";
    public static final String KEY_RESOLVER_SERVICE = "resolverService";
    public static final String KEY_RESOURCE_MONITORING_SERVICE = "resourceMonitoringService";

    // No field here has an initializer: the node-data constructor loads them before the
    // initializers would run.
    NSTriggerType triggerType;
    protected boolean canDeliver;
    protected boolean canExecute;
    protected int redeliveryDelay;
    protected AuditSettings auditSettings;
    protected NSName resolverSvcName;
    protected NSName resourceMonitoringSvcName;

    protected NSTrigger(Namespace ns, IData values, NSTriggerType type) {
        super(ns, values);
        triggerType = type;
    }

    public NSName getResolverServiceName() {
        return resolverSvcName;
    }

    public NSName getResourceMonitoringSvcName() {
        return resourceMonitoringSvcName;
    }

    public IData getAsData() {
        IData data = super.getAsData();
        IDataCursor c = data.getCursor();
        c.last();
        c.insertAfter(NSTriggerType.KEY_TRIGGER_TYPE, triggerType == null ? null : triggerType.getType());
        c.insertAfter(KEY_TRIGGER, IDataFactory.create(new Object[][] {
            {KEY_RESOLVER_SERVICE, resolverSvcName == null ? null : resolverSvcName.getFullName()},
            {KEY_RESOURCE_MONITORING_SERVICE, resourceMonitoringSvcName == null ? null : resourceMonitoringSvcName.getFullName()}
        }));
        c.destroy();
        return data;
    }

    /**
     * The node data of getAsData, so subclasses' settings are written too.
     */
    public Values getValues() {
        return Values.use(getAsData());
    }

    public void setFromData(IData values) {
        super.setFromData(values);
        IData trigger = IDataUtil.getIData(values.getCursor(), KEY_TRIGGER);
        if (trigger != null) {
            IDataCursor c = trigger.getCursor();
            resolverSvcName = NSName.create(IDataUtil.getString(c, KEY_RESOLVER_SERVICE));
            resourceMonitoringSvcName = NSName.create(IDataUtil.getString(c, KEY_RESOURCE_MONITORING_SERVICE));
            c.destroy();
        }
    }

    public void setValues(Values values) {
        setFromData(values);
    }
}

/*
 * Builds a broker trigger of a client namespace from server node data.
 */
package com.wm.app.b2b.client.ns;

import com.wm.data.IData;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSTrigger;

/**
 * A broker trigger of a client namespace.
 */
public class ClientBrokerTrigger extends NSBrokerLocalTrigger {

    protected ClientBrokerTrigger(NSQuery ns, IData values) {
        super(ns, values);
    }

    /**
     * NSNodeFactory picks this for trigger types other than JMS.
     */
    public static NSTrigger create(NSQuery ns, IData values) {
        return new ClientBrokerTrigger(ns, values);
    }
}

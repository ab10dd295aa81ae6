package com.wm.app.b2b.client.ns;

import com.wm.data.IData;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSTriggerType;
import com.wm.util.Values;

/**
 * A JMS trigger of a client namespace; its trigger type is read from its node data.
 */
public class ClientJMSTrigger extends NSTrigger {

    protected ClientJMSTrigger(NSQuery ns, IData values) {
        super(ns, values, NSTriggerType.create(Values.use(values)));
    }

    public static NSTrigger create(NSQuery ns, IData values) {
        return new ClientJMSTrigger(ns, values);
    }
}

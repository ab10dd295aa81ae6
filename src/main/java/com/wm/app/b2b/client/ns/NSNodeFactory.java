package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTDescriptorType;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTriggerType;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;

/**
 * Builds the node of a client namespace from the node data the server sent, by its type.
 */
public class NSNodeFactory {

    private static final NSNodeFactory instance = new NSNodeFactory();

    public static NSNodeFactory getInstance() {
        return instance;
    }

    /**
     * The node of the type: a service or trigger type picks its kind, other types are folders,
     * document types, fields, schemas, web service and REST descriptors. Null for any other type.
     */
    public NSNode create(NSType type, NSQuery ns, Values values, ContextWrapper context) {
        if (type instanceof NSServiceType) {
            return ((NSServiceType)type).isFlowService() ? new ClientFlowService(ns, values, context)
                : new ClientService(ns, values, context);
        }
        if (type instanceof NSTriggerType) {
            return ((NSTriggerType)type).isJMSTrigger() ? ClientJMSTrigger.create(ns, values)
                : ClientBrokerTrigger.create(ns, values);
        }
        String key = type.getType();
        if (NSInterface.TYPE_KEY.equals(key)) {
            return new ClientInterface(ns, values);
        }
        if (NSRecord.TYPE_KEY.equals(key)) {
            return NSRecord.createRecord(ns, values);
        }
        if (NSField.TYPE_KEY.equals(key)) {
            return NSField.create(ns, values);
        }
        if (NSSchema.TYPE_KEY.equals(key)) {
            return new NSSchema(ns, values);
        }
        if (NSWSDescriptor.TYPE_KEY.equals(key)) {
            return NSWSDescriptor.create(ns, values);
        }
        if (NSRESTDescriptorType.KEY_TYPE.equals(key)) {
            return NSRESTDescriptor.create(ns, values);
        }
        return null;
    }
}

package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * The kind of a trigger: "broker-trigger", "jms-trigger"... It is saved under trigger_type.
 */
public class NSTriggerType extends NSType {

    public static final String KEY_TRIGGER_TYPE = "trigger_type";
    public static final String JMS_TRIGGER = "jms-trigger";

    protected NSTriggerType(String type) {
        super(type);
    }

    public static NSTriggerType create(String type) {
        return new NSTriggerType(type);
    }

    /**
     * The trigger kind read from node data: a trigger type itself, or its text.
     */
    public static NSTriggerType create(Values values) {
        Object o = values.get(KEY_TRIGGER_TYPE);
        return o instanceof NSTriggerType ? (NSTriggerType)o : create(values.getString(KEY_TRIGGER_TYPE));
    }

    public boolean isJMSTrigger() {
        return JMS_TRIGGER.equals(type);
    }
}

package com.wm.lang.ns;

/**
 * Writes the path of a filter inside a trigger, as search results report it:
 * "conditions[0]/filter[1]:%a/b% == 'x'" for the filter of the second message type of the first
 * condition.
 */
public class TriggerPathInfo {

    private static final TriggerPathInfo current = new TriggerPathInfo();

    public static TriggerPathInfo current() {
        return current;
    }

    /**
     * The path of a filter: kind is "filter" or "umFilter", source its expression.
     */
    public String createPath(int conditionIndex, String kind, int pairIndex, String source) {
        return NSBrokerLocalTrigger.KEY_CONDITIONS + "[" + conditionIndex + "]/" + kind + "[" + pairIndex + "]:" + source;
    }
}

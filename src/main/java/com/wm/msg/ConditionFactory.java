package com.wm.msg;

import java.util.HashMap;

import com.wm.data.IData;

/**
 * Builds trigger conditions of one type from their data. getInstance gives the factory of a
 * condition type; only "simple" conditions are known here.
 */
public abstract class ConditionFactory {

    private static final HashMap<String, ConditionFactory> factories = new HashMap<String, ConditionFactory>();

    static {
        factories.put(SimpleCondition.TYPE, new ConditionFactory() {
            public ICondition create(IData data) {
                return new SimpleCondition(data);
            }
        });
    }

    /**
     * The factory of the condition type; null for an unknown type.
     */
    public static ConditionFactory getInstance(String type) {
        return factories.get(type);
    }

    public abstract ICondition create(IData data);
}

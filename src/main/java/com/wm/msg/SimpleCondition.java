/*
 * Holds a "simple" trigger condition read from IData and written back by getAsData under the same
 * keys, so a condition can be saved and rebuilt. The constructor turns each messageTypes entry
 * into a MessageTypeFilterPair; isSatisfied matches a message's type against those pairs and
 * evaluates that pair's filter over the message data, while updateReferences renames types in
 * place.
 */
package com.wm.msg;

import java.util.ArrayList;
import java.util.List;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.ExpressionEvaluator;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.lang.ns.NSName;

/**
 * A condition of type "simple": its service gets a message whose type is one of the condition's
 * document types and whose filter for that type holds over the message data. Its data:
 * {name, service, messageTypes: [{messageType, filter, umFilter}]}.
 */
public class SimpleCondition implements ICondition {

    /**
     * Key under which ConditionFactory registers this class; getType returns it so saved data
     * finds its way back to this factory.
     */
    public static final String TYPE = "simple";

    /**
     * Keys shared by the constructor and getAsData; renaming one stops data written under the old
     * key from being read back.
     */
    static final String KEY_NAME = "name";
    static final String KEY_SERVICE = "service";
    static final String KEY_MESSAGE_TYPES = "messageTypes";
    static final String KEY_MESSAGE_TYPE = "messageType";
    static final String KEY_FILTER = "filter";
    static final String KEY_UM_FILTER = "umFilter";

    private String name;
    private NSName serviceName;
    private final List<MessageTypeFilterPair> pairs = new ArrayList<MessageTypeFilterPair>();

    SimpleCondition(IData data) {
        IDataCursor c = data.getCursor();
        name = IDataUtil.getString(c, KEY_NAME);
        serviceName = NSName.create(IDataUtil.getString(c, KEY_SERVICE));
        IData[] types = IDataUtil.getIDataArray(c, KEY_MESSAGE_TYPES);
        c.destroy();
        // With no messageTypes entry the condition has no pairs, so isSatisfied answers false for
        // every message.
        if (types != null) {
            for (IData t : types) {
                IDataCursor tc = t.getCursor();
                String filter = IDataUtil.getString(tc, KEY_FILTER);
                // A missing filter stays null rather than becoming an empty Filter; in isSatisfied
                // both let every message of the type through.
                pairs.add(new MessageTypeFilterPair(IDataUtil.getString(tc, KEY_MESSAGE_TYPE),
                    filter == null ? null : new Filter(filter), IDataUtil.getString(tc, KEY_UM_FILTER)));
                tc.destroy();
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return TYPE;
    }

    public NSName getServiceName() {
        return serviceName;
    }

    public List getMessageTypes() {
        List<String> types = new ArrayList<String>();
        for (MessageTypeFilterPair p : pairs) {
            types.add(p.getMessageType());
        }
        return types;
    }

    public List<MessageTypeFilterPair> getMessageTypeFilterPairs() {
        return pairs;
    }

    /**
     * True when the message's type is one of the condition's and the filter for it holds; an
     * empty filter holds, a malformed one does not.
     */
    public boolean isSatisfied(IMessage message) {
        for (MessageTypeFilterPair p : pairs) {
            // Pairs are tried in order and the first that holds wins; a null or blank filter such
            // as "  " matches at once, while a malformed filter only skips its own pair, so a
            // later pair of the same type can still succeed.
            if (p.getMessageType() != null && p.getMessageType().equals(message.getMessageType())) {
                Filter f = p.getFilter();
                try {
                    if (f == null || f.getSource().trim().length() == 0
                        || ExpressionEvaluator.evalToBoolean(f.getSource(), message.getData())) {
                        return true;
                    }
                } catch (MalformedExpressionException e) {
                    // a filter that cannot be read lets no message through
                }
            }
        }
        return false;
    }

    public boolean updateReferences(NSName oldName, NSName newName) {
        boolean changed = false;
        if (oldName == serviceName) {
            serviceName = newName;
            changed = true;
        }
        for (MessageTypeFilterPair p : pairs) {
            // Document types are compared by full name, so renaming "a.b:Doc" to "a.b:Doc2"
            // updates every pair naming it and makes the method report true.
            if (oldName.getFullName().equals(p.getMessageType())) {
                p.setMessageType(newName.getFullName());
                changed = true;
            }
        }
        return changed;
    }

    public IData getAsData() {
        IData[] types = new IData[pairs.size()];
        for (int i = 0; i < types.length; i++) {
            MessageTypeFilterPair p = pairs.get(i);
            // A null filter is stored as null, which the constructor reads back as no Filter.
            types[i] = IDataFactory.create(new Object[][] {
                {KEY_MESSAGE_TYPE, p.getMessageType()},
                {KEY_FILTER, p.getFilter() == null ? null : p.getFilter().getSource()},
                {KEY_UM_FILTER, p.getUMFilter()}
            });
        }
        return IDataFactory.create(new Object[][] {
            {KEY_NAME, name},
            {KEY_SERVICE, serviceName == null ? null : serviceName.getFullName()},
            {KEY_MESSAGE_TYPES, types}
        });
    }
}

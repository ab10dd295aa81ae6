package com.wm.msg;

import java.util.List;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * A trigger condition: the service that gets the messages of some document types whose filters
 * hold. getType names the ConditionFactory that rebuilds the condition from getAsData.
 */
public interface ICondition {

    public String getName();

    public String getType();

    public NSName getServiceName();

    /** The document type names, as Strings, in order. */
    public List getMessageTypes();

    public List<MessageTypeFilterPair> getMessageTypeFilterPairs();

    public boolean isSatisfied(IMessage message);

    /**
     * Renames a service or document type the condition refers to; true when it referred to it.
     */
    public boolean updateReferences(NSName oldName, NSName newName);

    public IData getAsData();
}

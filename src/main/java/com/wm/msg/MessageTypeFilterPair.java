package com.wm.msg;

/**
 * A document type of a condition with its filter and the filter the messaging provider applies
 * (umFilter); either filter may be null.
 */
public class MessageTypeFilterPair {

    private String messageType;
    private final Filter filter;
    private final String umFilter;

    public MessageTypeFilterPair(String messageType, Filter filter, String umFilter) {
        this.messageType = messageType;
        this.filter = filter;
        this.umFilter = umFilter;
    }

    public String getMessageType() {
        return messageType;
    }

    void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public Filter getFilter() {
        return filter;
    }

    public String getUMFilter() {
        return umFilter;
    }
}

package com.wm.msg;

/**
 * A filter over the data of a message: a flow condition such as {@code %total% > 100}.
 */
public class Filter {

    private final String source;

    public Filter(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}

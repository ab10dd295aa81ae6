package com.wm.lang.ns;

import java.util.Objects;

/**
 * The type of a namespace node ("record", "interface", "service"...) with an optional subtype.
 * create gives a new object each time, since a node may change its own subtype; equals compares
 * the type only.
 */
public class NSType {

    String type;
    String subType;

    protected NSType(String type) {
        this.type = type;
    }

    protected NSType(String type, String subType) {
        this.type = type;
        this.subType = subType;
    }

    public static NSType create() {
        return new NSType(null);
    }

    public static NSType create(String type) {
        return new NSType(type);
    }

    public static NSType create(String type, String subType) {
        return new NSType(type, subType);
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public boolean equals(Object o) {
        return o instanceof NSType && Objects.equals(type, ((NSType)o).type);
    }

    public int hashCode() {
        return Objects.hashCode(type);
    }

    public String toString() {
        return type;
    }
}

/*
 * Holds one attribute declaration's qualified name, content type and required flag;
 * WmElement.populate turns each into a string field "@name", with minimum 1 when required.
 */
package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * An attribute declaration of a complex type.
 */
public class WmAttribute {
    QName _name;
    ContentType _type;
    boolean _required;

    public WmAttribute(QName name, ContentType type, boolean required) {
        _name = name;
        // Null for a WmAttributeRef, which passes no type.
        _type = type;
        _required = required;
    }

    /**
     * Only the local part, so attributes differing just by namespace give the same field name.
     */
    public String getName() {
        return _name.getNCName();
    }

    public QName getQName() {
        return _name;
    }

    public ContentType getType() {
        return _type;
    }

    public boolean isRequired() {
        return _required;
    }
}

package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * A simple type, known by its qualified name (a built-in type such as
 * {http://www.w3.org/2001/XMLSchema}string, or a named type of a schema; null for an anonymous
 * one) and, unless it is built in, by the type it derives from.
 */
public class SimpleType extends ContentType {
    QName _name;
    SimpleType _base;

    public SimpleType(QName name) {
        _name = name;
    }

    public SimpleType(QName name, SimpleType base) {
        _name = name;
        _base = base;
    }

    /**
     * The type this one derives from; null for a built-in type.
     */
    public SimpleType getBaseType() {
        return _base;
    }

    public QName getQName() {
        return _name;
    }

    public int getType() {
        return 1;
    }
}

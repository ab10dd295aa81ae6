package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * A simple type, known by its qualified name (a built-in type such as
 * {http://www.w3.org/2001/XMLSchema}string, or a named type of a schema).
 */
public class SimpleType extends ContentType {
    QName _name;

    public SimpleType(QName name) {
        _name = name;
    }

    public QName getQName() {
        return _name;
    }

    public int getType() {
        return 1;
    }
}

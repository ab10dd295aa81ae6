package com.wm.lang.schema;

import java.util.Enumeration;
import java.util.Vector;

import com.wm.util.QName;

/**
 * A reference to a named complex type. It answers the content model and attributes of its
 * target; a reference without a target (a built-in type such as xsd:anyType) has no content
 * model, which allows any content.
 */
public class WmComplexTypeRef extends WmComplexType {
    WmComplexType _target;

    public WmComplexTypeRef(QName name, WmComplexType target) {
        super(name);
        _target = target;
    }

    public Model getContentModel() {
        return _target != null ? _target.getContentModel() : null;
    }

    public SimpleType getSimpleType() {
        return _target != null ? _target.getSimpleType() : null;
    }

    public Enumeration attributes() {
        return _target != null ? _target.attributes() : new Vector<Object>().elements();
    }
}

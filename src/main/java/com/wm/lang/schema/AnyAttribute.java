package com.wm.lang.schema;

/**
 * An attribute wildcard of a complex type.
 */
public class AnyAttribute {
    Any _model;

    public AnyAttribute(Any model) {
        _model = model;
    }

    public Any getModel() {
        return _model;
    }
}

package com.wm.lang.schema;

/**
 * A model that allows text between the elements of its inner model.
 */
public class Mixed extends Model {
    Model _first;

    public Mixed(Model first) {
        super(first.getMinOccurs(), first.getMaxOccurs());
        _first = first;
    }

    public Model first() {
        return _first;
    }

    public int getType() {
        return 8;
    }
}

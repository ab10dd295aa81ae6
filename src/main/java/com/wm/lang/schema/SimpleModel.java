package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * An element particle: an element declaration (or reference) with its occurrence bounds.
 */
public class SimpleModel extends Model {
    WmElement _element;

    public SimpleModel(WmElement element, int minOccurs, int maxOccurs) {
        super(minOccurs, maxOccurs);
        _element = element;
    }

    public WmElement getElement() {
        return _element;
    }

    public QName getSymbol() {
        return _element.getQName();
    }

    public int getType() {
        return 4;
    }
}

package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * A content model particle with its occurrence bounds (a maximum of -1 is unbounded). Types: 2
 * sequence, 3 choice, 4 element, 5 all, 6 any, 7 empty, 8 mixed.
 */
public abstract class Model {
    int _minOccurs;
    int _maxOccurs;

    protected Model(int minOccurs, int maxOccurs) {
        _minOccurs = minOccurs;
        _maxOccurs = maxOccurs;
    }

    public abstract int getType();

    public int getMinOccurs() {
        return _minOccurs;
    }

    public int getMaxOccurs() {
        return _maxOccurs;
    }

    /**
     * The element name of an element particle; null for other particles.
     */
    public QName getSymbol() {
        return null;
    }
}

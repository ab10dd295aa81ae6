/*
 * Collects the child particles of one sequence, choice or all group. add appends children and
 * children enumerates them in insertion order; the type code is the one given to the constructor.
 */
package com.wm.lang.schema;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A sequence (2), choice (3) or all (5) group of particles.
 */
public class ComplexModel extends Model {
    int _type;
    Vector<Model> _children = new Vector<Model>();

    public ComplexModel(int type, int minOccurs, int maxOccurs) {
        super(minOccurs, maxOccurs);
        _type = type;
    }

    public void add(Model child) {
        _children.add(child);
    }

    public Enumeration children() {
        return _children.elements();
    }

    public int getType() {
        return _type;
    }
}

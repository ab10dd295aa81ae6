package com.wm.lang.ns;

/**
 * A string field that stands for another, named field node: a reference to a global simple
 * element or attribute.
 */
public class NSFieldRef extends NSField {

    NSName targetName;

    public NSFieldRef(Namespace ns, String name, NSName targetName, int dim) {
        super(ns, TYPE, name, FIELD_STRING, dim);
        this.targetName = targetName;
    }

    public NSName getTargetName() {
        return targetName;
    }
}

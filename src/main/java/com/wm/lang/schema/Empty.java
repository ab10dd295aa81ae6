package com.wm.lang.schema;

/**
 * The model of a type that allows no content.
 */
public class Empty extends Model {

    public Empty() {
        super(1, 1);
    }

    public int getType() {
        return 7;
    }
}

package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * A reference to a global attribute declaration.
 */
public class WmAttributeRef extends WmAttribute {

    public WmAttributeRef(QName targetName, boolean required) {
        super(targetName, null, required);
    }
}

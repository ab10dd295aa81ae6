package com.wm.lang.ns;

import com.wm.util.QName;

/**
 * A node that also has a universal name (uid) of its own.
 */
public interface UniversalNamedNSNode {

    public QName getUniversalName();

    public void setUniversalName(QName qname);

    public boolean validateUniversalName();
}

package com.wm.lang.schema;

import com.wm.lang.schema.util.HashSet;

/**
 * A wildcard particle. The qualifier is 0 for ##any, 1 for ##other and 2 for a list of
 * namespaces (the URIs).
 */
public class Any extends Model {
    int _qualifier;
    HashSet _uris;
    int _processContents;

    public Any(int qualifier, HashSet uris, int processContents, int minOccurs, int maxOccurs) {
        super(minOccurs, maxOccurs);
        _qualifier = qualifier;
        _uris = uris;
        _processContents = processContents;
    }

    public int getQualifier() {
        return _qualifier;
    }

    public HashSet getURIs() {
        return _uris;
    }

    public int getProcessContents() {
        return _processContents;
    }

    public int getType() {
        return 6;
    }
}

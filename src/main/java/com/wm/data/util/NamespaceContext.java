package com.wm.data.util;

import java.util.ArrayDeque;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * The namespace declarations in scope while an element tree is walked: one scope per element,
 * each an IData of prefix to uri ("" for the default namespace), or null when the element declares
 * nothing.
 */
class NamespaceContext {
    private final ArrayDeque<Object[]> scopes = new ArrayDeque<Object[]>();

    /** Opens the scope of the element with this id. */
    void push(IData decls, int id) {
        scopes.push(new Object[] { Integer.valueOf(id), decls });
    }

    /** Closes the scope of the element with this id, and any inner scope left open. */
    void pop(int id) {
        for (Object[] s : scopes) {
            if (((Integer)s[0]).intValue() != id) continue;
            while (scopes.pop() != s);
            return;
        }
    }

    /** The uri bound to the prefix in the innermost scope declaring it, or null. */
    String getNSForPrefix(String prefix) {
        for (Object[] s : scopes) {
            if (s[1] == null) continue;
            IDataCursor c = ((IData)s[1]).getCursor();
            if (c.first(prefix)) return (String)c.getValue();
        }
        return null;
    }
}

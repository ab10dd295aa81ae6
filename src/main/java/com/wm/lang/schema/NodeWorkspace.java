package com.wm.lang.schema;

import java.util.Vector;

import com.wm.util.LocalizedMessage;
import com.wm.util.Values;

/**
 * Collects the errors found while checking document nodes against schema declarations.
 */
public class NodeWorkspace {
    Vector<Values> _errors = new Vector<Values>();

    /**
     * Adds an error for the node name under location, with its code and message.
     */
    public void addError(String location, String name, String code, LocalizedMessage message) {
        _errors.add(new Values(new Object[][] {
            { "pathName", location + "/" + name }, { "errorCode", code }, { "errorMessage", message.toString() } }));
    }

    /**
     * The errors so far, each with pathName, errorCode and errorMessage.
     */
    public Values[] getErrors() {
        return _errors.toArray(new Values[0]);
    }
}

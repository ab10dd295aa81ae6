package com.wm.lang.schema;

import java.util.ArrayList;
import java.util.Vector;

import com.wm.util.LocalizedMessage;
import com.wm.util.Values;

/**
 * Collects the errors found while an XML document is converted to xmldata and checked against
 * its document type. Each error is located by the element names of the levels above it.
 */
public class XmlDataWorkspace {
    ArrayList<String> _names = new ArrayList<String>();
    Vector<Values> _errors = new Vector<Values>();
    ArrayList<LocalizedMessage> _msgs = new ArrayList<LocalizedMessage>();

    /**
     * Names the element now being converted at depth; deeper names are forgotten.
     */
    public void setName(String name, int depth) {
        while (_names.size() > depth) _names.remove(_names.size() - 1);
        while (_names.size() < depth) _names.add("");
        _names.add(name);
    }

    /**
     * Adds an error at the current element, with its code and message.
     */
    public void addError(String code, LocalizedMessage message) {
        _errors.add(new Values(new Object[][] {
            { "pathName", "/" + String.join("/", _names) }, { "errorCode", code }, { "errorMessage", message.toString() } }));
        _msgs.add(message);
    }

    public boolean isValid() {
        return _errors.isEmpty();
    }

    /**
     * The errors so far, each with pathName, errorCode and errorMessage.
     */
    public Object getErrors() {
        return _errors.toArray(new Values[0]);
    }

    public int errorCount() {
        return _errors.size();
    }

    /**
     * The message of the error at index, in the order added.
     */
    public Object getMsg(int index) {
        return _msgs.get(index);
    }
}

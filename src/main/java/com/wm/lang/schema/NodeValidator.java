/*
 * validate finds the schema nodes registered for the element's namespace URI and takes the first
 * one that declares its local name. It validates the node against that declaration into a
 * NodeWorkspace and packs the collected errors into a Values result. setNamespace must be called
 * before validate whenever the registry returns names, since each name is looked up in that
 * namespace.
 */
package com.wm.lang.schema;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.util.LocalizedMessage;
import com.wm.util.Values;

import java.util.Arrays;
import java.util.Locale;

/**
 * Checks an element node against the declaration of its name in the schemas registered for
 * its namespace. The result holds "isValid" and, when there are some, "errors".
 */
public class NodeValidator {
    ElementNodeBase _node;
    Locale _locale;
    boolean _verbose;
    int _maximumErrors = -1;
    Namespace _ns;

    public NodeValidator(ElementNodeBase node) {
        _node = node;
    }

    public void setLocale(Locale locale) {
        _locale = locale;
    }

    public void setVerbose(boolean verbose) {
        _verbose = verbose;
    }

    /**
     * At most this many errors are returned; -1 for all of them.
     */
    public void setMaximumErrors(int maximumErrors) {
        _maximumErrors = maximumErrors;
    }

    public void setNamespace(Namespace ns) {
        _ns = ns;
    }

    public Object validate() {
        NodeWorkspace workspace = new NodeWorkspace();
        WmElement decl = null;
        NSName[] names = SchemaRegistry.resolve(_node.getNamespaceURI());
        // Stops at the first schema that declares the element. Names whose node is missing or is
        // not a Schema are passed over, and a null list means no schema is tried.
        for (int i = 0; names != null && decl == null && i < names.length; i++) {
            NSNode node = _ns.getNode(names[i]);
            decl = node instanceof Schema ? ((Schema) node).getElement(_node.getLocalName()) : null;
        }
        if (decl != null) {
            decl.validate(_node, workspace, "");
        } else {
            // Without a declaration the result holds one error with code NV-012 and an empty path.
            workspace.addError("", _node.getLocalName(), "NV-012", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_LOST_ELEMENT_DECL));
        }
        Values[] errors = workspace.getErrors();
        // Keeps only the first entries; for example, with 5 errors and a limit of 3, the first 3
        // are returned.
        if (_maximumErrors >= 0 && errors.length > _maximumErrors) {
            errors = Arrays.copyOf(errors, _maximumErrors);
        }
        Values result = new Values();
        // isValid is judged on the errors left after truncation, and the errors key is left out
        // when there are none.
        result.put("isValid", Boolean.valueOf(errors.length == 0));
        if (errors.length > 0) {
            result.put("errors", errors);
        }
        return result;
    }
}

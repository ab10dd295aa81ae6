package com.wm.lang.schema.xsd;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * One parsed schema document: its schema element as com.wm.lang.xml nodes, its source, its
 * target namespace and what the redefine and rename passes learn about it.
 */
public class SchemaInfoset {
    XSDSource _source;
    ElementNodeBase _schema;
    String _tns;
    boolean _containsRedefine;
    boolean _redefineTarget;
    boolean _processed;
    /**
     * Set when an including schema gave this schema (which has no target namespace) its own.
     */
    boolean _chameleon;
    /**
     * Components the redefine pass renamed here: "kind name" -> new local name.
     */
    HashMap<String, String> _renames = new HashMap<>();

    public SchemaInfoset(XSDSource source) throws WMDocumentException, IOException {
        _source = source;
        try (InputStream in = source.open()) {
            Node n = new Document(in, false).getFirstChildWm();
            while (!(n instanceof ElementNodeBase)) {
                n = n.getNextSiblingWm();
            }
            _schema = (ElementNodeBase) n;
        }
        _tns = _schema.getAttribute(null, "targetNamespace");
        for (Node n = _schema.getFirstChildWm(); n != null; n = n.getNextSiblingWm()) {
            _containsRedefine |= "redefine".equals(n.getLocalName());
        }
    }

    public ElementNodeBase getSchema() {
        return _schema;
    }

    public XSDSource getSource() {
        return _source;
    }

    public String getTargetNamespace() {
        return _tns;
    }

    public void setTargetNamespace(String tns) {
        _tns = tns;
    }

    public boolean containsRedefine() {
        return _containsRedefine;
    }

    public boolean isRedefineTarget() {
        return _redefineTarget;
    }

    public void markProcessed() {
        _processed = true;
    }
}

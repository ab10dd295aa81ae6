package com.wm.lang.schema.xsd;

import com.wm.lang.xml.WMDocumentException;

import java.util.ArrayList;

/**
 * A named attribute group. Its attributes (WmAttribute, WmAttributeRef, AnyAttribute) are
 * translated by resolveReferences, once every schema is prepared, with those of the groups it
 * refers to in place of the references.
 */
public class AttributeGroup {
    Expressions.Decl _decl;
    XSDWorkspace _workspace;
    ArrayList<Object> _attributes;
    boolean _resolving;

    AttributeGroup(Expressions.Decl decl, XSDWorkspace workspace) {
        _decl = decl;
        _workspace = workspace;
    }

    public void resolveReferences() throws WMDocumentException {
        attributes();
    }

    /**
     * The attributes, translated the first time; a group that refers back to itself gets none
     * of its own through that reference.
     */
    ArrayList<Object> attributes() throws WMDocumentException {
        if (_attributes == null && !_resolving) {
            _resolving = true;
            ArrayList<Object> list = new ArrayList<>();
            new Expressions.Doc(_workspace, _decl.sis).attributes(_decl.node, list, false);
            _attributes = list;
        }
        return _attributes == null ? new ArrayList<>() : _attributes;
    }
}

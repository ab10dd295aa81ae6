package com.wm.lang.schema;

import java.util.Enumeration;
import java.util.Vector;

import com.wm.util.QName;

/**
 * A complex type: its content model (Empty until set), its attributes (WmAttribute,
 * WmAttributeRef or AnyAttribute) and, for simple content, its simple type.
 */
public class WmComplexType extends ComplexType {
    QName _name;
    Model _model = new Empty();
    Vector<Object> _attributes = new Vector<Object>();
    SimpleType _simpleType;

    /**
     * @param name the type's name; null for an anonymous type.
     */
    public WmComplexType(QName name) {
        _name = name;
    }

    public String getName() {
        return _name != null ? _name.getNCName() : null;
    }

    public QName getQName() {
        return _name;
    }

    public Model getContentModel() {
        return _model;
    }

    public void setContentModel(Model model) {
        _model = model;
    }

    public Enumeration attributes() {
        return _attributes.elements();
    }

    public void addAttribute(Object attribute) {
        _attributes.add(attribute);
    }

    public boolean hasSimpleType() {
        return getSimpleType() != null;
    }

    public SimpleType getSimpleType() {
        return _simpleType;
    }

    public void setSimpleType(SimpleType simpleType) {
        _simpleType = simpleType;
    }

    /**
     * The declaration of the occurrence-th element particle (counting from 1) with this name in
     * the content model, in document order; null when there is none.
     */
    public WmElement getElement(QName name, int occurrence) {
        return find(getContentModel(), name, new int[] { occurrence });
    }

    static WmElement find(Model model, QName name, int[] left) {
        if (model instanceof Mixed) {
            model = ((Mixed) model).first();
        }
        if (model instanceof SimpleModel) {
            return model.getSymbol() == name && --left[0] == 0 ? ((SimpleModel) model).getElement() : null;
        }
        if (model instanceof ComplexModel) {
            for (Enumeration e = ((ComplexModel) model).children(); e.hasMoreElements();) {
                WmElement result = find((Model) e.nextElement(), name, left);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}

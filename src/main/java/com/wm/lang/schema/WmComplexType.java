package com.wm.lang.schema;

import java.util.Enumeration;
import java.util.Vector;

import com.wm.lang.schema.util.HashSet;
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
    WmComplexType _base;
    boolean _abstract;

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

    public boolean isAbstract() {
        return _abstract;
    }

    public void setAbstract(boolean isAbstract) {
        _abstract = isAbstract;
    }

    /**
     * Sets the type this one is derived from (a reference to it).
     */
    public void setBase(WmComplexType base) {
        _base = base;
    }

    /**
     * The names of the types this one derives from: its base, the base's base and so on; null
     * for a type without a base.
     */
    public HashSet getTypeHeirarchy() {
        HashSet names = null;
        for (WmComplexType t = _base; t != null; t = t instanceof WmComplexTypeRef && ((WmComplexTypeRef) t)._target != null ? ((WmComplexTypeRef) t)._target._base : t._base) {
            if (names == null) {
                names = new HashSet();
            }
            if (!names.add(t.getQName())) {
                break;
            }
        }
        return names;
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

package com.wm.lang.schema.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.NSXmlHelper;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Util;
import com.wm.lang.schema.WmElement;

/**
 * Builds the document type field for an element declaration: a record for a complex type or
 * an untyped element, a string field for a simple type. The field is an XML element field in
 * the element's namespace; its content is added by the declaration (populate).
 */
public class Builder {

    public NSField build(WmElement element, Context context) {
        ContentType type = element.getType();
        NSField field = type == null || type.getType() == 2
            ? new NSRecord(context.getNamespace(), element.getName(), 0)
            : NSRecordUtil.createField(element.getName(), NSField.FIELD_STRING, 0, context.getNamespace(), null);
        field.setRole(NSXmlHelper.ROLE_ELEMENT);
        Util.setXmlNamespace(field, element.getQName().getNamespaceName());
        field.setNillable(element.isNullable());
        field.setMin(1);
        field.setMax(1);
        return field;
    }
}

package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.WmPathItem;

/**
 * Checks of values against map paths.
 */
public class MapWmPathUtil {

	/**
	 * True when the data has the shape the path level declares: as many array levels as its
	 * dimension (one less when it names an element by index), holding Strings for type 1 and
	 * documents for types 2 and 4. Type 3, and a level without a type, take anything.
	 *
	 * @param unused
	 *            not read
	 */
	public static boolean dataCheck(Object data, WmPathItem item, Object unused) {
		if (item.getType() < 0) {
			return true;
		}
		Class<?> c = data.getClass();
		int dim = item.getNodeDimension() - (item.getArrayIndex() >= 0 ? 1 : 0);
		for (int i = 0; i < dim; i++) {
			if (!c.isArray()) {
				return false;
			}
			c = c.getComponentType();
		}
		switch (item.getType()) {
		case NSField.FIELD_STRING:
			return c == String.class;
		case NSField.FIELD_RECORD:
		case NSField.FIELD_RECORDREF:
			return IData.class.isAssignableFrom(c);
		default:
			return true;
		}
	}
}

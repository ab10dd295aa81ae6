package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;

import java.lang.reflect.Array;

/**
 * Reads and writes the value at a path in a pipeline. Each level is looked up by name, and by
 * its array index when it has one; types and dimensions are not checked.
 */
public class IDataWmPathProcessor {

	public static Object getNode(IData data, String path) {
		return getNode(data, WmPathInfo.parsePath(path));
	}

	/**
	 * The value at the path; null when a level is missing or its parent is not a document.
	 */
	public static Object getNode(IData data, WmPathItem[] items) {
		Object node = data;
		for (WmPathItem item : items) {
			if (!(node instanceof IData)) {
				return null;
			}
			node = getChild((IData) node, item);
		}
		return items.length == 0 ? null : node;
	}

	/**
	 * Puts the value at the path, adding a document for each missing parent. A null value
	 * removes the entry (or clears the array element) and adds no parents.
	 */
	public static void putNode(IData data, Object value, WmPathItem[] items) {
		IData parent = data;
		for (int i = 0; i < items.length - 1; i++) {
			Object child = getChild(parent, items[i]);
			if (!(child instanceof IData)) {
				if (value == null) {
					return;
				}
				child = IDataFactory.create();
				setChild(parent, items[i], child);
			}
			parent = (IData) child;
		}
		setChild(parent, items[items.length - 1], value);
	}

	private static Object getChild(IData parent, WmPathItem item) {
		IDataCursor c = parent.getCursor();
		Object value = IDataUtil.get(c, item.getName());
		c.destroy();
		int index = item.getArrayIndex();
		if (index < 0) {
			return value;
		}
		return value instanceof Object[] && index < ((Object[]) value).length ? ((Object[]) value)[index] : null;
	}

	/**
	 * An indexed level grows its array, of the existing component type or else the value's, to
	 * reach the index.
	 */
	private static void setChild(IData parent, WmPathItem item, Object value) {
		IDataCursor c = parent.getCursor();
		int index = item.getArrayIndex();
		if (index >= 0) {
			Object old = IDataUtil.get(c, item.getName());
			Object[] array = old instanceof Object[] ? (Object[]) old : null;
			if (array == null || array.length <= index) {
				if (value == null) {
					c.destroy();
					return;
				}
				Class<?> type = array != null ? array.getClass().getComponentType()
						: value instanceof IData ? IData.class : value.getClass();
				Object[] grown = (Object[]) Array.newInstance(type, index + 1);
				if (array != null) {
					System.arraycopy(array, 0, grown, 0, array.length);
				}
				array = grown;
			}
			array[index] = value;
			IDataUtil.put(c, item.getName(), array);
		} else if (value == null) {
			if (c.first(item.getName())) {
				c.delete();
			}
		} else {
			IDataUtil.put(c, item.getName(), value);
		}
		c.destroy();
	}
}

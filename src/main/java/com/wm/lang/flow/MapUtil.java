package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.io.IOException;

/**
 * Helpers for values that map steps move through the pipeline.
 */
public class MapUtil {

	/**
	 * A copy of the value in which documents and arrays are copied too; other values are
	 * shared.
	 */
	public static Object cloneData(Object o) {
		if (o instanceof IData) {
			try {
				return IDataUtil.deepClone((IData) o);
			} catch (IOException e) {
				return o;
			}
		}
		if (o instanceof Object[]) {
			Object[] a = ((Object[]) o).clone();
			for (int i = 0; i < a.length; i++) {
				a[i] = cloneData(a[i]);
			}
			return a;
		}
		return o;
	}
}

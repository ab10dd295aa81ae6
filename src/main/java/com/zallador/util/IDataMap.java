package com.zallador.util;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Set;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * A read-only Map view of an IData, in its order; for a key that repeats, the first value.
 */
public class IDataMap extends AbstractMap<String, Object> {

	private final IData data;

	public IDataMap(IData data) {
		this.data = data;
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		LinkedHashMap<String, Object> entries = new LinkedHashMap<String, Object>();
		IDataCursor c = data.getCursor();
		while (c.next()) {
			entries.putIfAbsent(c.getKey(), c.getValue());
		}
		return entries.entrySet();
	}

	public IData getAsIData(String key) {
		Object o = get(key);
		return o instanceof IData ? (IData) o : null;
	}

	public String getAsString(String key) {
		Object o = get(key);
		return o == null ? null : o.toString();
	}

	/**
	 * The string value, or null when it is missing or empty.
	 */
	public String getAsNonEmptyString(String key) {
		return getAsNonEmptyString(key, null);
	}

	public String getAsNonEmptyString(String key, String def) {
		String s = getAsString(key);
		return s == null || s.isEmpty() ? def : s;
	}

	/**
	 * A stored Boolean, or the text "true" or "false"; def otherwise.
	 */
	public Boolean getAsBoolean(String key, Boolean def) {
		Object o = get(key);
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		return o == null ? def : Boolean.valueOf(o.toString());
	}

	public String[] getAsStringArray(String key) {
		Object o = get(key);
		return o instanceof String[] ? (String[]) o : null;
	}
}

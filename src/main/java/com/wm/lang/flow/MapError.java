package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The map errors of a pipeline whose caller asked to track them, by putting a MapError under
 * $mapError. Each error is recorded as its step kind and message; the last field a step set is
 * kept too.
 */
public class MapError {

	public static final String KEY_MAP_ERROR = "$mapError";

	private final List<String> errors = new ArrayList<String>();
	private Object lastField;

	/**
	 * The pipeline's MapError, or null when it does not track errors.
	 */
	public static MapError create(IData pipeline) {
		IDataCursor ic = pipeline.getCursor();
		Object o = IDataUtil.get(ic, KEY_MAP_ERROR);
		ic.destroy();
		return o instanceof MapError ? (MapError) o : null;
	}

	public void logError(String step, String message) {
		errors.add(step + ": " + message);
	}

	public void logLastField(Object pathID) {
		lastField = pathID;
	}

	public String toString() {
		return "errors=" + errors + ", lastField=" + lastField;
	}
}

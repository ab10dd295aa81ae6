package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets a fixed value at a pipeline path, on a copy of the value each time. In its strings,
 * %name% is replaced by the pipeline's value at that path when variables is on; when that is
 * off or finds nothing, by the setting "global.name" when globalVariables is on. A variable
 * that resolves to nothing stays as written.
 */
public class MapSet {

	public static final String GLOBAL_PREFIX = "global.";

	private static final Pattern VARIABLE = Pattern.compile("%([^%]+)%");

	private Object data;
	private boolean variables;
	private boolean globalVariables;
	private boolean overwrite;
	private MapWmPathInfo path;

	public MapSet(Object data, boolean variables, boolean globalVariables, boolean overwrite, MapWmPathInfo path) {
		this.data = data;
		this.variables = variables;
		this.globalVariables = globalVariables;
		this.overwrite = overwrite;
		this.path = path;
	}

	/**
	 * With overwrite off, a value already at the path is kept.
	 */
	public void set(IData pipeline, IData source, FlowState fs) {
		if (!overwrite && IDataWmPathProcessor.getNode(pipeline, path.getPathItems()) != null) {
			return;
		}
		IDataWmPathProcessor.putNode(pipeline, substitute(MapUtil.cloneData(data), source), path.getPathItems());
	}

	private Object substitute(Object o, IData source) {
		if (!variables && !globalVariables) {
			return o;
		}
		if (o instanceof String) {
			Matcher m = VARIABLE.matcher((String) o);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				Object v = variables ? IDataWmPathProcessor.getNode(source, m.group(1)) : null;
				if (v == null && globalVariables) {
					v = Config.getProperty(GLOBAL_PREFIX + m.group(1));
				}
				m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v.toString() : m.group()));
			}
			m.appendTail(sb);
			return sb.toString();
		}
		if (o instanceof Object[]) {
			Object[] a = (Object[]) o;
			for (int i = 0; i < a.length; i++) {
				a[i] = substitute(a[i], source);
			}
		} else if (o instanceof IData) {
			IDataCursor c = ((IData) o).getCursor();
			while (c.next()) {
				c.setValue(substitute(c.getValue(), source));
			}
			c.destroy();
		}
		return o;
	}
}

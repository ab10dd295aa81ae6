/*
 * Copies one pipeline value to another path when the map step runs. The from and to strings are
 * parsed into MapWmPathInfo whenever they are set, whether through a setter or on restore from
 * Values or IData. init compiles the two parsed paths against the target and source schemas.
 * invoke reads the value at the from path and puts it at the to path through IDataWmPathProcessor.
 * Both strings are saved back under the from and to keys.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

/**
 * A map step that copies the value at one pipeline path to another. Only the names and indexes
 * of the paths are followed, not their types or dimensions.
 */
public class FlowMapCopy extends FlowElement implements MapIf {

	public static final String KEY_MAP_FROM = "from";
	public static final String KEY_MAP_TO = "to";

	private String mapFrom;
	private String mapTo;
	/**
	 * Parsed forms of mapFrom and mapTo, kept in step with the strings by the two setters.
	 */
	private MapWmPathInfo fromPath;
	private MapWmPathInfo toPath;

	public FlowMapCopy(Values val) {
		super(val);
		this.type = "MAPCOPY";
	}

	public FlowMapCopy(IData val) {
		super(val);
		this.type = "MAPCOPY";
	}

	public String getMapFrom() {
		return mapFrom;
	}

	public void setMapFrom(String mapFrom) {
		this.mapFrom = mapFrom;
		// A null or unparsable string leaves the parsed path null, which turns init and invoke
		// into no-ops.
		this.fromPath = MapWmPathInfo.create(mapFrom);
	}

	public String getMapTo() {
		return mapTo;
	}

	public void setMapTo(String mapTo) {
		this.mapTo = mapTo;
		this.toPath = MapWmPathInfo.create(mapTo);
	}

	public void init(NSRecord source, NSRecord target) {
		// The two paths are compiled together or not at all; if either one is missing, neither is
		// compiled.
		if (fromPath != null && toPath != null) {
			fromPath.compile(source);
			toPath.compile(target);
		}
	}

	/**
	 * A missing source value, or a path that does not parse, leaves the target as it was.
	 */
	@Override
	public void invoke(FlowState state) {
		if (fromPath == null || toPath == null) {
			return;
		}
		IData pipeline = state.getPipeline();
		Object value = IDataWmPathProcessor.getNode(pipeline, fromPath.getPathItems());
		// A null source is skipped, because putNode treats null as a delete and would remove the
		// target entry.
		if (value != null) {
			IDataWmPathProcessor.putNode(pipeline, value, toPath.getPathItems());
		}
	}

	@Override
	public Values getValues() {
		Values val = super.getValues();
		// Written even when null, unlike the name, which is saved only when set.
		val.put(KEY_MAP_FROM, mapFrom);
		val.put(KEY_MAP_TO, mapTo);
		return val;
	}

	@Override
	public void setValues(Values val) {
		if (val == null) {
			return;
		}
		super.setValues(val);
		// Going through the setters re-parses both paths, so a restored step is ready for init.
		setMapFrom(val.getString(KEY_MAP_FROM));
		setMapTo(val.getString(KEY_MAP_TO));
	}

	@Override
	public IData getAsData() {
		IData data = super.getAsData();
		IDataCursor ic = data.getCursor();
		IDataUtil.put(ic, KEY_MAP_FROM, mapFrom);
		IDataUtil.put(ic, KEY_MAP_TO, mapTo);
		ic.destroy();
		return data;
	}

	@Override
	public void setFromData(IData val) {
		if (val == null) {
			return;
		}
		super.setFromData(val);
		IDataCursor ic = val.getCursor();
		setMapFrom(IDataUtil.getString(ic, KEY_MAP_FROM));
		setMapTo(IDataUtil.getString(ic, KEY_MAP_TO));
		ic.destroy();
	}
}

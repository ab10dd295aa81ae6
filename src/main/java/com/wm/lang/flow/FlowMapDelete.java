package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

/**
 * A map step that removes the value at a pipeline path. Its field position tells a signature
 * whether the deleted field belongs to the source or the target side.
 */
public class FlowMapDelete extends FlowElement {

	public static final String KEY_FIELD = "field";
	public static final String KEY_POSITION = "fieldPosition";

	private String field;
	private String position;
	private MapWmPathInfo mapPath;

	public FlowMapDelete(Values val) {
		super(val);
		this.type = "MAPDELETE";
	}

	public FlowMapDelete(IData val) {
		super(val);
		this.type = "MAPDELETE";
	}

	public String getField() {
		return field;
	}

	private void setField(String field) {
		this.field = field;
		this.mapPath = null;
	}

	public String getFieldPosition() {
		return position;
	}

	/**
	 * The parsed field, cached; null when there is no field or it does not parse.
	 */
	public MapWmPathInfo getParsedPath() {
		if (mapPath == null) {
			mapPath = MapWmPathInfo.create(field);
		}
		return mapPath;
	}

	@Override
	public void invoke(FlowState state) {
		MapWmPathInfo path = getParsedPath();
		if (path != null) {
			IDataWmPathProcessor.putNode(state.getPipeline(), null, path.getPathItems());
		}
	}

	/**
	 * The clone parses its own path, so changing its path items leaves this step's alone.
	 */
	@Override
	public Object deepClone() {
		FlowMapDelete clone = (FlowMapDelete) super.deepClone();
		clone.mapPath = null;
		return clone;
	}

	@Override
	public Values getValues() {
		Values val = super.getValues();
		val.put(KEY_FIELD, field);
		if (position != null) {
			val.put(KEY_POSITION, position);
		}
		return val;
	}

	@Override
	public void setValues(Values val) {
		if (val == null) {
			return;
		}
		super.setValues(val);
		setField(val.getString(KEY_FIELD));
		position = val.getString(KEY_POSITION);
	}

	@Override
	public IData getAsData() {
		IData data = super.getAsData();
		IDataCursor ic = data.getCursor();
		IDataUtil.put(ic, KEY_FIELD, field);
		if (position != null) {
			IDataUtil.put(ic, KEY_POSITION, position);
		}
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
		setField(IDataUtil.getString(ic, KEY_FIELD));
		position = IDataUtil.getString(ic, KEY_POSITION);
		ic.destroy();
	}
}

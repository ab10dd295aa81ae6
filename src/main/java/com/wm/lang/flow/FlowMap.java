/*
 * Holds a map step: a list of child steps applied in order to the flow's pipeline, plus optional
 * source and target record schemas. init first initializes every child through the base class,
 * then hands the source and target to each MapIf child so that its paths compile against them.
 * invoke walks the enabled children, sending FlowMapSet through set() and every other child
 * through invoke. The schemas are saved and restored beside the base keys, in both the Values form
 * and the IData form.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A map step: runs its copy, delete, set and for-each children in order against the pipeline.
 * The optional source and target records are the schemas its paths are compiled against.
 */
public class FlowMap extends FlowElement {

	public static final String KEY_MAP_SOURCE = "source";
	public static final String KEY_MAP_TARGET = "target";

	/**
	 * Restored by setValues/setFromData and written back by getValues/getAsData; no other code
	 * here assigns them.
	 */
	private NSRecord source;
	private NSRecord target;

	public FlowMap(Values val) {
		super(val);
		// Assigned after super, because the base constructor has already restored the name, flag,
		// children and schemas, and the type is not read from the saved keys.
		this.type = "MAP";
	}

	public FlowMap(IData val) {
		super(val);
		this.type = "MAP";
	}

	/**
	 * The namespace argument is not consulted; the restored record is returned as it is.
	 */
	public NSRecord getSource(Namespace ns) {
		return source;
	}

	public NSRecord getTarget(Namespace ns) {
		return target;
	}

	/**
	 * Initializes each child, and compiles the map steps among them against the source and target.
	 */
	@Override
	public void init(Namespace defaultNS) {
		super.init(defaultNS);
		FlowElement[] children = getNodes();
		if (children != null) {
			for (FlowElement child : children) {
				// Only children implementing MapIf, such as copy steps, receive the schemas; other
				// children keep what base init gave them.
				if (child instanceof MapIf) {
					((MapIf) child).init(source, target);
				}
			}
		}
	}

	/**
	 * Runs the enabled children in order. A set step cannot be invoked, so it is applied through
	 * set().
	 */
	@Override
	public void invoke(FlowState state) {
		FlowElement[] children = getNodes();
		if (children == null) {
			return;
		}
		for (FlowElement child : children) {
			// A disabled child is skipped entirely, so it neither changes the pipeline nor can
			// fail.
			if (!child.isEnabled()) {
				continue;
			}
			if (child instanceof FlowMapSet) {
				((FlowMapSet) child).set(state.getPipeline(), state);
			} else {
				child.invoke(state);
			}
		}
	}

	public FlowMapForEach[] getForEachMaps() {
		List<FlowMapForEach> list = childrenOf(FlowMapForEach.class);
		// Returns null rather than an empty array when no child matches, so callers must check for
		// null.
		return list.isEmpty() ? null : list.toArray(new FlowMapForEach[list.size()]);
	}

	public FlowMapDelete[] getDeleteMaps() {
		List<FlowMapDelete> list = childrenOf(FlowMapDelete.class);
		return list.isEmpty() ? null : list.toArray(new FlowMapDelete[list.size()]);
	}

	/**
	 * Keeps the children in their stored order and tests the runtime class, so subclasses of c are
	 * included too.
	 */
	private <T> List<T> childrenOf(Class<T> c) {
		List<T> list = new ArrayList<T>();
		FlowElement[] children = getNodes();
		if (children != null) {
			for (FlowElement child : children) {
				if (c.isInstance(child)) {
					list.add(c.cast(child));
				}
			}
		}
		return list;
	}

	@Override
	public Values getValues() {
		Values val = super.getValues();
		if (source != null) {
			val.put(KEY_MAP_SOURCE, source.getValues());
		}
		if (target != null) {
			val.put(KEY_MAP_TARGET, target.getValues());
		}
		return val;
	}

	@Override
	public void setValues(Values val) {
		if (val == null) {
			return;
		}
		// The base restores the name, flag and children before the schemas are read. A null
		// argument returns earlier, so the schemas keep their values.
		super.setValues(val);
		source = (NSRecord) NSField.create(null, val.getValues(KEY_MAP_SOURCE));
		target = (NSRecord) NSField.create(null, val.getValues(KEY_MAP_TARGET));
	}

	@Override
	public IData getAsData() {
		IData data = super.getAsData();
		IDataCursor ic = data.getCursor();
		if (source != null) {
			IDataUtil.put(ic, KEY_MAP_SOURCE, source.getAsData());
		}
		if (target != null) {
			IDataUtil.put(ic, KEY_MAP_TARGET, target.getAsData());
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
		source = (NSRecord) NSField.create(null, IDataUtil.getIData(ic, KEY_MAP_SOURCE));
		target = (NSRecord) NSField.create(null, IDataUtil.getIData(ic, KEY_MAP_TARGET));
		ic.destroy();
	}
}

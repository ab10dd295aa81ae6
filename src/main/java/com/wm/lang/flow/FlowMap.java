package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A map step: runs its copy, delete, set and for-each children in order against the pipeline.
 * It keeps no source or target schema, so its paths are compiled against none.
 */
public class FlowMap extends FlowElement {

	public FlowMap(Values val) {
		super(val);
		this.type = "MAP";
	}

	public FlowMap(IData val) {
		super(val);
		this.type = "MAP";
	}

	public NSRecord getSource(Namespace ns) {
		return null;
	}

	public NSRecord getTarget(Namespace ns) {
		return null;
	}

	/**
	 * Initializes each child, and compiles the map steps among them against no source and target.
	 */
	@Override
	public void init(Namespace defaultNS) {
		super.init(defaultNS);
		FlowElement[] children = getNodes();
		if (children != null) {
			for (FlowElement child : children) {
				if (child instanceof MapIf) {
					((MapIf) child).init(null, null);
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
		return list.isEmpty() ? null : list.toArray(new FlowMapForEach[list.size()]);
	}

	public FlowMapDelete[] getDeleteMaps() {
		List<FlowMapDelete> list = childrenOf(FlowMapDelete.class);
		return list.isEmpty() ? null : list.toArray(new FlowMapDelete[list.size()]);
	}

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
}

package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A map step that invokes a service between an input map and an output map, its first and second
 * child steps. Only the two maps are kept here; there is no service runner to invoke.
 */
public class FlowMapInvoke extends FlowElement {

	public FlowMapInvoke(Values val) {
		super(val);
		this.type = "MAPINVOKE";
		addMaps();
	}

	public FlowMapInvoke(IData val) {
		super(val);
		this.type = "MAPINVOKE";
		addMaps();
	}

	public FlowMap getInputMap() {
		return (FlowMap) nodes.get(0);
	}

	public FlowMap getOutputMap() {
		return (FlowMap) nodes.get(1);
	}

	/**
	 * Adds an empty map for each of the two that was not restored.
	 */
	private void addMaps() {
		while (getNodeCount() < 2) {
			addNode(new FlowMap(new Values()));
		}
	}
}

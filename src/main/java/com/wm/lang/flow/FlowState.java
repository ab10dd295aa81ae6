package com.wm.lang.flow;

import com.wm.data.IData;

/**
 * The state of a running flow: the pipeline its steps read and write.
 */
public class FlowState {

	private IData pipeline;

	public FlowState(IData pipeline) {
		this.pipeline = pipeline;
	}

	public IData getPipeline() {
		return pipeline;
	}
}

package com.wm.lang.flow;

import com.wm.lang.ns.WmPathItem;

/**
 * One compiled level of a map path: the level as written, and the same level carrying its
 * position in the schema.
 */
public class WmPathItemProcessor {

	private WmPathItem pathItem;
	private WmPathItem posPathItem;

	WmPathItemProcessor(WmPathItem pathItem, WmPathItem posPathItem) {
		this.pathItem = pathItem;
		this.posPathItem = posPathItem;
	}

	public WmPathItem getPathItem() {
		return pathItem;
	}

	public WmPathItem getPosPathItem() {
		return posPathItem;
	}
}

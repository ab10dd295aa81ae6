package com.wm.lang.flow;

import com.wm.lang.ns.NSRecord;

/**
 * A map step that is compiled against the source and target records of its map.
 */
public interface MapIf {

	void init(NSRecord source, NSRecord target);

	boolean isValid();
}

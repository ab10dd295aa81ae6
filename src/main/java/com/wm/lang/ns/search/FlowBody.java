package com.wm.lang.ns.search;

/**
 * Found in the steps of a flow service.
 */
public class FlowBody extends LocationType {
}

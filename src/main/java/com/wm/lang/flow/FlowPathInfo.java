package com.wm.lang.flow;

/**
 * Names the places in a flow where a search found something. Each thread searches through its own
 * instance.
 */
public class FlowPathInfo {

	private static final ThreadLocal<FlowPathInfo> CURRENT = ThreadLocal.withInitial(FlowPathInfo::new);

	public static Object current() {
		return CURRENT.get();
	}

	/**
	 * The place of a path under one key of a step, as TYPE.key=path; a named step adds
	 * (name) after its type. Example: MAPSET.field=/greeting;1;0.
	 */
	public String createPath(FlowElement node, String key, String path) {
		String step = node.getFlowType();
		if (node.name != null) {
			step += "(" + node.name + ")";
		}
		return step + "." + key + "=" + path;
	}
}

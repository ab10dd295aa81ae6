package com.wm.lang.flow;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Orders map paths by their absolute positions.
 */
public class MapCompiler {

	/**
	 * The paths, sorted by their int[] positions compared element by element; a position that is
	 * a prefix of another comes first.
	 */
	public static Object[] lazySort(Hashtable<int[], MapWmPathInfo> paths) {
		List<Map.Entry<int[], MapWmPathInfo>> entries = new ArrayList<Map.Entry<int[], MapWmPathInfo>>(paths.entrySet());
		entries.sort((a, b) -> java.util.Arrays.compare(a.getKey(), b.getKey()));
		Object[] sorted = new Object[entries.size()];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = entries.get(i).getValue();
		}
		return sorted;
	}
}

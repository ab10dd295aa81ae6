package com.wm.lang.ns.search;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.Strings;

import java.util.Collection;
import java.util.Iterator;

/**
 * Factory class for creating {@link E} using a {@code path}.
 * **/
class EFactory {

	private EFactory() {
	}

	/**
	 * Constructs {@link E} using the path.<p>
	 * This method will create {@link EArray }, {@link EReference } or {@link E } nodes from the path.<p>
	 * This method will parse the {@code path} from the right and create the rightmost nodes first,
	 * linking each new node to the one created before it.
	 * @param path
	 * @param loopPaths array paths that are looped over
	 * @return The node corresponding to the first item of the path.
	 * */
	public static E create(String path, Collection<String> loopPaths) {
		E root = null;
		E current = null;
		WmPathItem item = null;
		WmPathItem[] wmPathItems = WmPathInfo.parsePath(path);
		// Items are read right to left so each new node can be placed before the chain built so
		// far. The result is the node of the first item, or null for a path with no items.
		for (int i = wmPathItems.length - 1; i >= 0; i--) {
			boolean isReduceDim = false;
			item = wmPathItems[i];
			String name = item.getName();
			if (loopPaths != null && !loopPaths.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				// This builds the prefix of items 0..i from their strings, with no separator
				// added.
				for (int j = 0; j <= i; j++) {
					sb.append(wmPathItems[j].toString());
				}
				Iterator<String> iterator = loopPaths.iterator();
				while (iterator.hasNext()) {
					String loopPath = iterator.next();
					String matcher = SearchUtil.pathMatcher(loopPath, sb.toString(), null);
					if (!Strings.isEmpty(matcher)) {
						//The path up to this item is looped over, so it loses one dimension.
						isReduceDim = true;
						break;
					}
				}
			}
			String nsName = item.getNSName();
			Integer arrayIndex = item.getArrayIndex();
			String varArrayIndex = item.getVarArrayIndex();
			int dim = item.getNodeDimension();
			if (isReduceDim) {
				// The dimension is lowered by one only, however many loop paths match.
				dim -= 1;
			}
			int type = item.getType();
			switch (type) {
				case NSField.FIELD_STRING:
				case NSField.FIELD_RECORD:
				case NSField.FIELD_OBJECT:
				default: // other types, such as 5 or a display-only -1, are plain nodes
					// An array index of -1 means the item has no array index.
					if (arrayIndex != -1) {
						if (varArrayIndex == null) {
							current =  new EArray(name, type, dim, arrayIndex.toString(), item);
						} else {
							current = new EArray(name, type, dim, varArrayIndex, item);
						}
					} else {
						current = new E(name, type, dim, item);
					}
					break;
				case NSField.FIELD_RECORDREF:
					// substring(1) drops the first character of the display string. An empty
					// display string throws StringIndexOutOfBoundsException.
					current =  new EReference(nsName, type, dim, item.getDisplayString().substring(1), item);
					break;
			}
			if (root == null) {
				root = current;
			} else {
				current.setNext(root);
				root = current;
			}
		}
		return root;
	}
}

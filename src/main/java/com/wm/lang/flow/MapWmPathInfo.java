package com.wm.lang.flow;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;

/**
 * A parsed map path such as "/doc;2;0/in;1;1". Compiled against a record, it also knows the
 * position of each of its levels there, when every level is found.
 */
public class MapWmPathInfo extends WmPathInfo {

	/** The path text as given **/
	public String path;
	private WmPathItem[] items;
	/** The Java class of an object value at this path **/
	private String className;
	private int[] absPosition;
	private WmPathItemProcessor[] itemProcessors;

	MapWmPathInfo(String path, WmPathItem[] items) {
		this.path = path;
		this.items = items;
	}

	/**
	 * The parsed path; null for a null or empty path, or one whose type or dimension is not a
	 * number.
	 */
	public static MapWmPathInfo create(String path) {
		try {
			WmPathItem[] items = parsePath(path);
			return items.length == 0 ? null : new MapWmPathInfo(path, items);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getPathString() {
		return path;
	}

	/**
	 * The names and indexes of the levels, as in "/doc/in[2]".
	 */
	public String getPathDisplayString() {
		StringBuilder sb = new StringBuilder();
		for (WmPathItem item : items) {
			sb.append(item.getDisplayString());
		}
		return sb.toString();
	}

	public WmPathItem[] getPathItems() {
		return items;
	}

	public String getPathID() {
		return path;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/** The dimension of the last level **/
	public int getPathDimension() {
		return getDataPathItem().getNodeDimension();
	}

	/** The type code of the last level **/
	public int getPathType() {
		return getDataPathItem().getType();
	}

	/** The last level, which names the data **/
	public WmPathItem getDataPathItem() {
		return items[items.length - 1];
	}

	public String getDataName() {
		return getDataPathItem().getName();
	}

	public int getDataType() {
		return getPathType();
	}

	/**
	 * The dimension of the value the path addresses: one less than the last level's when it
	 * names an element by index.
	 */
	public int getDataDimension() {
		return getPathDimension() - (getDataPathItem().getArrayIndex() >= 0 ? 1 : 0);
	}

	public int[] getTypeInfo() {
		int[] types = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			types[i] = items[i].getType();
		}
		return types;
	}

	public String[] getPathInfo() {
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			names[i] = items[i].getName();
		}
		return names;
	}

	public void compile(NSRecord schema) {
		compile(schema, false);
	}

	/**
	 * Finds each level in the schema and notes its position. When a level is missing, or the
	 * schema is null, the path has no position.
	 *
	 * @param anyLastDim
	 *            true for a for-each array path: the last level is found whatever its
	 *            dimension
	 */
	public void compile(NSRecord schema, boolean anyLastDim) {
		absPosition = null;
		itemProcessors = null;
		int[] pos = new int[items.length];
		WmPathItemProcessor[] procs = new WmPathItemProcessor[items.length];
		NSRecord parent = schema;
		for (int i = 0; i < items.length; i++) {
			if (parent == null) {
				return;
			}
			WmPathItem item = items[i];
			int dim = anyLastDim && i == items.length - 1 ? -1 : item.getNodeDimension();
			NSField field = NSRecordWmPathProcessor.get(parent, new WmPathItem(item.getName(), item.getNSName(), dim,
					item.getArrayIndex(), -1, item.getType(), 0));
			if (field == null) {
				return;
			}
			pos[i] = parent.indexOfField(field);
			procs[i] = new WmPathItemProcessor(item, new WmPathItem(item.getName(), item.getNSName(),
					item.getNodeDimension(), item.getArrayIndex(), pos[i], item.getType(), 0));
			parent = field instanceof NSRecord ? (NSRecord) field : null;
		}
		absPosition = pos;
		itemProcessors = procs;
	}

	/** The position of each level in the compiled schema, or null **/
	public int[] getAbsPosition() {
		return absPosition;
	}

	public WmPathItemProcessor[] getItemProcessors() {
		return itemProcessors;
	}
}

package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchData;
import com.wm.util.Values;

import java.util.Collection;
import java.util.Vector;

/**
 * Base of every flow step: its type, name, enabled flag and child steps, and how they are saved
 * to and restored from Values or IData. The constructors restore through the virtual
 * setValues/setFromData, so a subclass reads its own keys before its field initializers run.
 */
public abstract class FlowElement implements Cloneable {

	public static final String KEY_TYPE = "type";
	public static final String KEY_NAME = "name";
	public static final String KEY_DISABLED = "disabled";
	public static final String KEY_NODES = "nodes";

	protected String type;
	protected String name;
	protected boolean enabled = true;
	/** The child steps; null when there are none **/
	protected Vector<FlowElement> nodes;

	public FlowElement(Values val) {
		setValues(val);
	}

	public FlowElement(IData val) {
		setFromData(val);
	}

	public String getFlowType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Initializes the child steps.
	 */
	public void init(Namespace defaultNS) {
		FlowElement[] children = getNodes();
		if (children != null) {
			for (FlowElement child : children) {
				child.init(defaultNS);
			}
		}
	}

	/**
	 * Steps that run on their own override this; the others cannot be invoked.
	 */
	public void invoke(FlowState state) {
		throw new RuntimeException("Cannot invoke " + getFlowType() + " elements");
	}

	public boolean isValid() {
		return true;
	}

	public int getNodeCount() {
		return nodes == null ? 0 : nodes.size();
	}

	public FlowElement[] getNodes() {
		if (nodes == null) {
			return null;
		}
		return nodes.toArray(new FlowElement[nodes.size()]);
	}

	public void addNode(FlowElement node) {
		insertNodeAt(node, -1);
	}

	/**
	 * Inserts the step at the index; -1 appends it.
	 */
	public void insertNodeAt(FlowElement node, int index) {
		if (nodes == null) {
			nodes = new Vector<FlowElement>();
		}
		if (index < 0) {
			nodes.add(node);
		} else {
			nodes.add(index, node);
		}
	}

	public Values getValues() {
		Values val = new Values();
		val.put(KEY_TYPE, type);
		if (name != null) {
			val.put(KEY_NAME, name);
		}
		if (!enabled) {
			val.put(KEY_DISABLED, "true");
		}
		if (nodes != null) {
			Values[] children = new Values[nodes.size()];
			for (int i = 0; i < children.length; i++) {
				children[i] = nodes.get(i).getValues();
			}
			val.put(KEY_NODES, children);
		}
		return val;
	}

	/**
	 * A null argument leaves the element untouched. Child steps are rebuilt from the nodes entry.
	 */
	public void setValues(Values val) {
		if (val == null) {
			return;
		}
		name = val.getString(KEY_NAME);
		enabled = !val.getBoolean(KEY_DISABLED);
		Values[] children = val.getValuesArray(KEY_NODES);
		if (children != null) {
			nodes = new Vector<FlowElement>();
			for (Values child : children) {
				nodes.add(create(child.getString(KEY_TYPE), child, true));
			}
		}
	}

	public IData getAsData() {
		IData data = new Values();
		IDataCursor ic = data.getCursor();
		IDataUtil.put(ic, KEY_TYPE, type);
		if (name != null) {
			IDataUtil.put(ic, KEY_NAME, name);
		}
		if (!enabled) {
			IDataUtil.put(ic, KEY_DISABLED, "true");
		}
		if (nodes != null) {
			IData[] children = new IData[nodes.size()];
			for (int i = 0; i < children.length; i++) {
				children[i] = nodes.get(i).getAsData();
			}
			IDataUtil.put(ic, KEY_NODES, children);
		}
		ic.destroy();
		return data;
	}

	public void setFromData(IData val) {
		if (val == null) {
			return;
		}
		IDataCursor ic = val.getCursor();
		name = IDataUtil.getString(ic, KEY_NAME);
		enabled = !IDataUtil.getBoolean(ic, KEY_DISABLED);
		IData[] children = IDataUtil.getIDataArray(ic, KEY_NODES);
		ic.destroy();
		if (children != null) {
			nodes = new Vector<FlowElement>();
			for (IData child : children) {
				IDataCursor cc = child.getCursor();
				nodes.add(create(IDataUtil.getString(cc, KEY_TYPE), child, false));
				cc.destroy();
			}
		}
	}

	public Values getReportable() {
		Values reportable = new Values();
		reportable.put(KEY_TYPE, type);
		if (name != null) {
			reportable.put(KEY_NAME, name);
		}
		return reportable;
	}

	/**
	 * A copy of this step with copies of its child steps; other fields are shared.
	 */
	public Object deepClone() {
		try {
			FlowElement clone = (FlowElement) super.clone();
			if (nodes != null) {
				clone.nodes = new Vector<FlowElement>();
				for (FlowElement child : nodes) {
					clone.nodes.add((FlowElement) child.deepClone());
				}
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/**
	 * Adds an Item for each match of the regular expression in this step. Steps with nothing to
	 * search add none.
	 */
	public void regexSearchCurrent(String searchString, Collection<Item> list) {
	}

	/**
	 * Adds an Item to the search data's list for each use of its path in this step. Steps with
	 * nothing to search add none.
	 */
	public void exactSearchCurrent(SearchData searchData) {
	}

	/**
	 * The step saved under the type, restored by setValues when fromValues is true, else by
	 * setFromData.
	 */
	private static FlowElement create(String type, IData val, boolean fromValues) {
		switch (String.valueOf(type)) {
		case "MAP":
			return fromValues ? new FlowMap((Values) val) : new FlowMap(val);
		case "MAPCOPY":
			return fromValues ? new FlowMapCopy((Values) val) : new FlowMapCopy(val);
		case "MAPDELETE":
			return fromValues ? new FlowMapDelete((Values) val) : new FlowMapDelete(val);
		case "MAPSET":
			return fromValues ? new FlowMapSet((Values) val) : new FlowMapSet(val);
		case "MAPFOREACH":
			return fromValues ? new FlowMapForEach((Values) val) : new FlowMapForEach(val);
		case "MAPINVOKE":
			return fromValues ? new FlowMapInvoke((Values) val) : new FlowMapInvoke(val);
		default:
			throw new IllegalArgumentException("Unknown flow element type: " + type);
		}
	}
}

package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.search.DocBody;
import com.wm.lang.ns.search.FlowBody;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.ResultBuilder;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchResult;
import com.wm.lang.ns.search.SearchUtil;
import com.wm.util.Values;

/**
 * A node of the namespace: a folder, service, document type, field... It has a name, a package,
 * a type and a comment, and saves them in its node data (getAsData/getValues) under the keys
 * node_nsName, node_pkg, node_type, node_subtype and node_comment.
 */
public abstract class NSNode implements Comparable<NSNode> {

    public static final String KEY_NSN_NSNAME = "node_nsName";
    public static final String KEY_NSN_PACKAGE = "node_pkg";
    public static final String KEY_NSN_TYPE = "node_type";
    public static final String KEY_NSN_SUBTYPE = "node_subtype";
    public static final String KEY_NSN_COMMENT = "node_comment";

    protected Namespace ns;
    protected NSName nsName;
    NSPackage pkg;
    NSType type;
    String comment;

    /** The lock state reported by the server that gave this node. */
    public int gLockState;

    protected NSNode(Namespace ns, NSPackage pkg, NSName name, NSType type) {
        this.ns = ns;
        this.pkg = pkg;
        this.nsName = name;
        this.type = type;
    }

    /**
     * Builds the node from node data through setFromData, so subclasses load their own part.
     */
    protected NSNode(Namespace ns, IData values) {
        this.ns = ns;
        setFromData(values);
    }

    public NSName getNSName() {
        return nsName;
    }

    public void setNSName(NSName name) {
        nsName = name;
    }

    public NSPackage getPackage() {
        return pkg;
    }

    public void setPackage(NSPackage pkg) {
        this.pkg = pkg;
    }

    public Namespace getNamespace() {
        return ns;
    }

    public NSType getNodeTypeObj() {
        return type;
    }

    public String getComment() {
        return comment;
    }

    public IData getAsData() {
        return nodeData();
    }

    public Values getValues() {
        return nodeData();
    }

    private Values nodeData() {
        return new Values(new Object[][] {
            {KEY_NSN_NSNAME, nsName == null ? null : nsName.getFullName()},
            {KEY_NSN_PACKAGE, pkg == null ? null : pkg.getName()},
            {KEY_NSN_TYPE, type == null ? null : type.getType()},
            {KEY_NSN_SUBTYPE, type == null ? null : type.getSubType()},
            {KEY_NSN_COMMENT, comment}
        });
    }

    public void setFromData(IData values) {
        load(values);
    }

    public void setValues(Values values) {
        load(values);
    }

    /**
     * Reads the node keys. The name may be an NSName or its text, the package an NSPackage or its
     * name, the type an NSType (used as it is) or its text with node_subtype. Absent keys leave
     * the current values.
     */
    private void load(IData values) {
        IDataCursor c = values.getCursor();
        if (c.first(KEY_NSN_NSNAME)) {
            Object o = c.getValue();
            nsName = o instanceof NSName ? (NSName)o : NSName.create(IDataUtil.getString(c));
        }
        if (c.first(KEY_NSN_PACKAGE)) {
            Object o = c.getValue();
            if (o instanceof NSPackage || o == null) {
                pkg = (NSPackage)o;
            } else {
                pkg = ns != null && ns.getPackage(o.toString()) != null ? ns.getPackage(o.toString()) : new NSPackage(o.toString());
            }
        }
        if (c.first(KEY_NSN_TYPE)) {
            Object o = c.getValue();
            type = o instanceof NSType ? (NSType)o : NSType.create(IDataUtil.getString(c), IDataUtil.getString(c, KEY_NSN_SUBTYPE));
        }
        if (c.first(KEY_NSN_COMMENT)) {
            comment = IDataUtil.getString(c);
        }
        c.destroy();
    }

    /**
     * Searches the node name; subclasses search their content too.
     */
    public SearchResult search(SearchCondition condition) {
        SearchResult result = buildSearchResult();
        if (condition.getSearchStringType() != SearchCondition.SearchStringType.FIELD) {
            result.addResult(searchNodeName(condition.getSearchString()));
        }
        return result;
    }

    /**
     * An empty result that names this node.
     */
    protected SearchResult buildSearchResult() {
        return ResultBuilder.searchResult().setNsName(nsName).setNodePackage(pkg == null ? null : pkg.getName())
            .setType(type).setLockStatus(gLockState).build();
    }

    /**
     * An item for this node when the regular expression is found in its node name, else null.
     * Document types report it in their body, other nodes in their flow body.
     */
    protected Item searchNodeName(String regex) {
        if (nsName == null || !SearchUtil.matches(regex, nsName.getNodeName().toString())) {
            return null;
        }
        return new Item(this instanceof NSRecord ? new DocBody() : new FlowBody(), nsName.getFullName());
    }

    /**
     * Nodes sort by full name.
     */
    public int compareTo(NSNode other) {
        return String.valueOf(nsName).compareTo(String.valueOf(other.nsName));
    }

    public String toString() {
        return nsName == null ? null : nsName.getFullName();
    }
}

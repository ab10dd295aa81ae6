package com.wm.lang.ns;

/**
 * One level of a path. Its text is "/name;type;dim", where a record reference adds ";target"
 * and an array index follows the name as "name[3]" (a variable index as "name[%i%]"). An item
 * written with its name only ("/name") is for display: its type and dimension are -1.
 */
public class WmPathItem {

    /** The array index of an item indexed by a variable. */
    public static final int VARIABLE_INDEX = -2;

    String name;
    String nsName;
    int dim;
    int index;
    int idataIndex;
    int type;
    int wildcard;
    String varIndex;

    /**
     * @param index the array index, -1 for none
     * @param idataIndex the position among entries of the same name, -1 for none
     */
    public WmPathItem(String name, String nsName, int dim, int index, int idataIndex, int type, int wildcard) {
        this.name = name;
        this.nsName = nsName;
        this.dim = dim;
        this.index = index;
        this.idataIndex = idataIndex;
        this.type = type;
        this.wildcard = wildcard;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNSName() {
        return nsName;
    }

    public Integer getArrayIndex() {
        return index;
    }

    public String getVarArrayIndex() {
        return varIndex;
    }

    public int getNodeDimension() {
        return dim;
    }

    public void setNodeDimension(int dim) {
        this.dim = dim;
    }

    public int getType() {
        return type;
    }

    public int getPosition() {
        return idataIndex;
    }

    /**
     * "/name", with the index when there is one.
     */
    public String getDisplayString() {
        return "/" + name + (varIndex != null ? "[" + varIndex + "]" : index >= 0 ? "[" + index + "]" : "");
    }

    public String toString() {
        if (type == -1) {
            return getDisplayString();
        }
        return getDisplayString() + ";" + type + ";" + dim + (nsName != null ? ";" + nsName : "");
    }
}

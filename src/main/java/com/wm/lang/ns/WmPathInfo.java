/*
 * Turns names, type codes and dimensions into path text, and splits that text back into one
 * WmPathItem per '/'-separated level. createPath hands path building for a field over to the field
 * itself.
 */
package com.wm.lang.ns;

import java.util.ArrayList;

/**
 * Reads and writes path text, one WmPathItem per level: "/a;2;0/b;1;1" (see WmPathItem). A
 * path without the leading '/' starts at the same level.
 */
public class WmPathInfo {

    public static String getPath(String name, int type, int dim) {
        return "/" + name + ";" + type + ";" + dim;
    }

    /**
     * The loop runs over names, so types and dims must be at least as long. For example, names
     * {"a","b"}, types {2,1} and dims {0,1} give "/a;2;0/b;1;1".
     */
    public static String getPath(String[] names, int[] types, int[] dims) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            sb.append(getPath(names[i], types[i], dims[i]));
        }
        return sb.toString();
    }

    public static String createPath(NSField field) {
        return field.getPath();
    }

    /**
     * The items of the path; none for null or "". Empty levels are skipped.
     */
    public static WmPathItem[] parsePath(String path) {
        ArrayList<WmPathItem> items = new ArrayList<WmPathItem>();
        if (path != null) {
            for (String level : path.split("/")) {
                if (level.length() > 0) {
                    items.add(parseItem(level));
                }
            }
        }
        return items.toArray(new WmPathItem[items.size()]);
    }

    /**
     * The split keeps at most four parts, so a target after the third ';' stays whole even if it
     * holds more ';'. For example, "x[3];2;1" gives name x with index 3, and "x[%i%]" gives
     * VARIABLE_INDEX with varIndex "%i%". A '[' at position 0 stays in the name.
     */
    static WmPathItem parseItem(String level) {
        String[] parts = level.split(";", 4);
        String name = parts[0];
        String idx = null;
        int b = name.indexOf('[');
        if (b > 0 && name.endsWith("]")) {
            idx = name.substring(b + 1, name.length() - 1);
            name = name.substring(0, b);
        }
        int index = -1;
        String varIndex = null;
        if (idx != null) {
            try {
                index = Integer.parseInt(idx);
            } catch (NumberFormatException e) {
                index = WmPathItem.VARIABLE_INDEX;
                varIndex = idx;
            }
        }
        // With fewer than three parts (the name alone, or name;type), the type and dimension stay
        // -1, so toString prints the display form. Otherwise parts[1] is the type and parts[2] the
        // dimension, and text there that is not a number throws NumberFormatException.
        WmPathItem item = parts.length < 3
            ? new WmPathItem(name, null, -1, index, -1, -1, 0)
            : new WmPathItem(name, parts.length > 3 ? parts[3] : null, Integer.parseInt(parts[2].trim()), index, -1, Integer.parseInt(parts[1].trim()), 0);
        item.varIndex = varIndex;
        return item;
    }
}

package com.wm.util.sort;

import java.util.Arrays;

/**
 * Sorts arrays of nodes, packages and the like in place: Comparable elements in their order,
 * others by their text (toString).
 */
public class QuickSort {

    /**
     * Sorts the array and gives it back; null stays null.
     */
    public static Object[] sort(Object[] a) {
        if (a != null) {
            Arrays.sort(a, QuickSort::compare);
        }
        return a;
    }

    static int compare(Object a, Object b) {
        return a instanceof Comparable ? ((Comparable)a).compareTo(b) : String.valueOf(a).compareTo(String.valueOf(b));
    }
}

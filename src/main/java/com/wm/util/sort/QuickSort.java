package com.wm.util.sort;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts arrays of nodes, packages and the like in place, by their text (toString).
 */
public class QuickSort {

    /**
     * Sorts the array and gives it back; null stays null.
     */
    public static Object[] sort(Object[] a) {
        if (a != null) {
            Arrays.sort(a, Comparator.comparing(String::valueOf));
        }
        return a;
    }
}

package com.wm.lang.ns.search;

/**
 * Found in the input signature.
 */
public class Input extends LocationType {
}

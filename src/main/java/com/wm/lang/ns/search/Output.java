package com.wm.lang.ns.search;

/**
 * Found in the output signature.
 */
public class Output extends LocationType {
}

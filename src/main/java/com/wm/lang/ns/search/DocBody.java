package com.wm.lang.ns.search;

/**
 * Found in the fields of a document type.
 */
public class DocBody extends LocationType {
}

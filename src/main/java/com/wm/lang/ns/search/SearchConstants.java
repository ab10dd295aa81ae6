/*
 * Holds the string keys under which search input and results are stored in IData; interface fields
 * are implicitly static and final, so each key is a fixed constant.
 */
package com.wm.lang.ns.search;

/**
 * {@link SearchConstants} holds the keys used for search input and output data.
 * */
public interface SearchConstants {

	public static String CONDITION = "condition";

	public static String SEARCH_STRING = "searchString";

	public static String SEARCH_STRING_TYPE = "searchStringType";

	public static String SCOPE = "scope";

	public static String PKGNAME = "pkgName";

	public static String NSNAME = "nsName";

	public static String NODETYPE = "nodeType";

	public static String LOCK_STATUS = "lockStatus";

	public static String INCLUDESYSPKG = "includeSystemPkg";

	public static String NSTYPE = "nsType";

	/**
	 * SearchResult.getIData writes these output keys, while its IData constructor reads the same
	 * names as string literals, so renaming a key here without changing those literals breaks
	 * reading back a written result.
	 */
	public static String NODE_NAME = "nodeName";

	public static String NODE_PKG = "nodePackage";

	public static String NODE_NSTYPE = "type";

	public static String SEARCH_RESULTS = "results";

	public static String ITEMS = "items";

	public static String ITEM_PATH = "itemPath";

	public static String ITEM_LOCATION = "itemLocation";

	public static String INFO = "info";

	public static String INFO_CODE = "code";

	public static String INFO_MESSAGE = "message";

	public static String OLD_NAME = "oldName";

	public static String NEW_NAME = "newName";

	public static String VAR_PATH = "path";

	public static String REF_NODES = "refNodes";

	public static String DUMMY_DOC = "DummyDoc";

	public static enum RefactorSignature {
		INPUT, OUTPUT, NONE;

	}



}

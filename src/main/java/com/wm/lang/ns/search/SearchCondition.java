package com.wm.lang.ns.search;

/**
 * Container class for search condition.
 * */
public class SearchCondition {

	/**
	 * Specified the {@link SearchCondition.SearchStringType} where the searchString should be
	 * searched. The type can be node, field or both.
	 * */
	public static enum SearchStringType{
		/**
		 * getType compares input against these names, so renaming a constant changes which strings
		 * are accepted.
		 */
		NODE, FIELD, BOTH;

		/**
		 * The match ignores case. A null or unknown name yields null.
		 */
		public static SearchStringType getType(String typeName){
			if(typeName == null){
				return null;
			}
			SearchStringType returnType = null;
			for(SearchStringType type : SearchStringType.values()){
				if(type.toString().equalsIgnoreCase(typeName)){
					returnType = type;
					break;
				}
			}
			return returnType;
		}
	}


	private String searchString;

	/**
	 * BOTH is used whenever no type, or a null type, is given.
	 */
	private static SearchCondition.SearchStringType DEFAULT_SEARCHSTRING_TYPE =
		SearchCondition.SearchStringType.BOTH;

	/**
	 * {@link String} that represents the original Path of the service/flow/trigger/spec/doc
	 * node, where this match was found.
	 * */
	private String originalPath;

	/**
	 * @see {@link SearchCondition.SearchStringType}.
	 * */
	private SearchStringType searchStringType = DEFAULT_SEARCHSTRING_TYPE;

	/**
	 * searchString is stored as given, and null is not rejected.
	 */
	public SearchCondition(String searchString){
		this.searchString = searchString;
	}

	/**
	 * Constructs a {@link SearchCondition} from the {@code searchString} and
	 * the {@code searchStringType}.
	 * @param searchString
	 * @param searchStringType If null , {@link SearchCondition#DEFAULT_SEARCHSTRING_TYPE} is used.
	 * @see {@link SearchCondition#DEFAULT_SEARCHSTRING_TYPE}
	 * @see {@link SearchStringType}
	 * */
	public SearchCondition(String searchString, SearchCondition.SearchStringType searchStringType){
		this(searchString);
		this.searchStringType = searchStringType == null ? DEFAULT_SEARCHSTRING_TYPE : searchStringType;
	}

	/**
	 * Optional method
	 * Method to get the original path of the service and the path where the match was found
	 *
	 * */
	public String getOriginalPath() {
		return originalPath;
	}

	/**
	 * Optional method
	 * Method to set the original path of the service and the path where the match was found..
	 * @param originalPath
	 *
	 * */
	public SearchCondition setOriginalPath(String originalPath) {
		// Returns this so calls can be chained.
		this.originalPath=originalPath;
		return this;
	}

	public String getSearchString() {
		return searchString;
	}

	public SearchStringType getSearchStringType() {
		return searchStringType;
	}
}

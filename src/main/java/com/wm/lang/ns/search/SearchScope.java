package com.wm.lang.ns.search;

import com.wm.util.Strings;

public class SearchScope{

	/**
	 * getType compares input against these names, so renaming a constant changes which strings are
	 * accepted.
	 */
	public static enum NodeType{
		SERVICE, FLOW_SERVICE, JAVA_SERVICE, SPECIFICATION, DOCUMENT, TRIGGER, ALL;
		/**
		 * The match ignores case. A null or unknown name yields null.
		 */
		public static NodeType getType(String typeName){
			if(typeName == null){
				return null;
			}
			NodeType type = null;
			for(NodeType thisType : NodeType.values()){
				if(thisType.toString().equalsIgnoreCase(typeName)){
					type = thisType;
					break;
				}
			}
			return type;
		}
	}

	/**
	 * The setters replace an empty pattern with this value, so neither pattern is ever empty.
	 */
	public static final String DEFAULT_MATCH_ALL_PATTERN = ".";
	private String packageNamePattern = DEFAULT_MATCH_ALL_PATTERN;
	/**
	 * This is a flag which decides if the system packages are included in
	 * the search. Valid values are true or false.
	 * */
	private boolean includeSystemPkg = true;
	private String nodeNamePattern = DEFAULT_MATCH_ALL_PATTERN;
	private NodeType nodeType = NodeType.ALL;

	/**
	 * @return the packageNamePattern
	 */
	public String getPackageNamePattern() {
		return packageNamePattern;
	}

	/**
	 * @param packageNamePattern the packageNamePattern to set
	 */
	public void setPackageNamePattern(String packageNamePattern) {
		this.packageNamePattern = Strings.isEmpty(packageNamePattern) ? DEFAULT_MATCH_ALL_PATTERN : packageNamePattern;
	}
	/**
	 * @return the nodeNamePattern
	 */
	public String getNodeNamePattern() {
		return nodeNamePattern;
	}
	/**
	 * @param nodeNamePattern the nodeNamePattern to set
	 */
	public void setNodeNamePattern(String nodeNamePattern) {
		this.nodeNamePattern = Strings.isEmpty(nodeNamePattern) ? DEFAULT_MATCH_ALL_PATTERN : nodeNamePattern;
	}
	/**
	 * @return the nodeType
	 */
	public NodeType getNodeType() {
		return nodeType;
	}
	/**
	 * @param nodeType the nodeType to set
	 */
	public void setNodeType(NodeType nodeType) {
		// A null node type falls back to ALL, so getNodeType never returns null.
		this.nodeType = nodeType == null ? NodeType.ALL : nodeType;
	}

	/**
	 * @return the includeSystemPkg
	 */
	public boolean isIncludeSystemPkg() {
		return includeSystemPkg;
	}
	/**
	 * @param includeSystemPkg the includeSystemPkg to set
	 */
	public void setIncludeSystemPkg(boolean includeSystemPkg) {
		this.includeSystemPkg = includeSystemPkg;
	}


}

/*
 * Collects the node name, package, type and lock status through chained setters that each return
 * this builder; build hands the builder to the SearchResult constructor, which copies all four
 * fields, so an unset lock status arrives as 0.
 */
package com.wm.lang.ns.search;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSType;

public class ResultBuilder {

	NSName nsName;
	String nodePackage;
	NSType type;
	int lockStatus;

	public static ResultBuilder searchResult() {
		return new ResultBuilder();
	}

	public SearchResult build() {
		return new SearchResult(this);
	}

	public ResultBuilder setNodePackage(String nodePackage) {
		this.nodePackage = nodePackage;
		return this;
	}

	public ResultBuilder setType(NSType type) {
		this.type = type;
		return this;
	}

	public ResultBuilder setLockStatus(int lockStatus) {
		this.lockStatus = lockStatus;
		return this;
	}

	public ResultBuilder setNsName(NSName nsName) {
		this.nsName = nsName;
		return this;
	}
}

/*
 * Carries the state of one search: the path being searched, the result collection, the service
 * signature, the namespace, a reduce-dimension flag that starts false, and a list of array paths
 * being looped over.
 */
package com.wm.lang.ns.search;

import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

import java.util.ArrayList;
import java.util.Collection;

public class SearchData {

	private String searchPath;
	private Collection<Item> list;
	private NSSignature svcSignature;
	private Namespace namespace;
	private boolean reduceDimension;
	private Collection<String> loopArrays;

	public SearchData(String searchPath, Collection<Item> list,
			NSSignature svcSignature, Namespace namespace) {
		this.searchPath = searchPath;
		// The caller's collection is stored by reference, so items added through getList land in
		// that same collection.
		this.list = list;
		this.svcSignature = svcSignature;
		this.namespace = namespace;
		loopArrays = new ArrayList<String>();
	}

	public String getSearchPath() {
		return searchPath;
	}

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}

	public Collection<Item> getList() {
		return list;
	}

	public NSSignature getSvcSignature() {
		return svcSignature;
	}

	public Namespace getNamespace() {
		return namespace;
	}

	public boolean isReduceDimension() {
		return reduceDimension;
	}

	public void setReduceDimension(boolean reduceDimension) {
		this.reduceDimension = reduceDimension;
	}

	public void addArrayPath(String arrayPath) {
		loopArrays.add(arrayPath);
	}

	/**
	 * Removes only the first equal occurrence, since the backing ArrayList accepts the duplicates
	 * addArrayPath may add.
	 */
	public void removeArrayPath(String arrayPath) {
		loopArrays.remove(arrayPath);
	}

	public Collection<String> getLoopArrays() {
		return loopArrays;
	}
}

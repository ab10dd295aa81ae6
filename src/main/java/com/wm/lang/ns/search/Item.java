package com.wm.lang.ns.search;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Represents an search result item. A item contains the location and the path
 * of the service/flow/document/trigger where the search string is found.
 *
 * */
public class Item{
	private String path;
	private LocationType type;
	private Collection<Info> infos;

	public Item(LocationType type, String path){
		this.path = path;
		this.type = type;
		// The LinkedHashSet keeps infos in insertion order and drops duplicates by Info equality.
		this.infos = new LinkedHashSet<Info>();
	}

	public String getPath() {
		return path;
	}

	public LocationType getType() {
		return type;
	}

	public Collection<Info> getInfo(){return infos;}

	public void addItemInfo(Info info){this.infos.add(info);}

	@Override
	public String toString() {
		// The text is the location type and the path joined by a colon.
		return type+":"+path;
	}
}

package com.wm.util;

/*
 * Told of changes to the server properties whose keys match a registered pattern
 */
public interface ServerPropertyChangeEvent {

	public void onAdd(String key, String value);

	public void onDelete(String key, String oldValue);

	public void onChange(String key, String oldValue, String newValue);
}

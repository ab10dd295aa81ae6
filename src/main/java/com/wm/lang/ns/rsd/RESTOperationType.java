/*
 * Lists the kinds of operation; RESTResource keys operations by their names.
 */
package com.wm.lang.ns.rsd;

public enum RESTOperationType {

	GET,
	PUT,
	POST,
	DELETE,
	PATCH,
	DEFAULT
	
}

/*
 * Lists where a parameter is taken from; RESTParam falls back to QUERY.
 */
package com.wm.lang.ns.rsd;

public enum RESTParamSourceType {

	QUERY,
	HEADER,
	BODY,
	PATH,
	FORMDATA
	
}

/*
 * Pairs each parameter kind with a type string and an optional format.
 */
package com.wm.lang.ns.rsd;

public enum RESTParamType {

	STRING("string"),
	BYTE("string", "byte"),
	URI("string", "uri"),
	URL("string", "url"),
	DATE("string", "date"),
	DATE_TIME("string", "date-time"),
	EMAIL("string", "email"),
	BINARY("string", "binary"),
	PASSWORD("string", "password"),
	FLOAT("number", "float"),
	DOUBLE("number", "double"),
	INTEGER("integer", "int32"),
	LONG("integer", "int64"),
	BOOLEAN("boolean"),
	OBJECT("object"),
	REFERENCE("ref"),
	FILE("file");
	

	private String type;
	private String format;
	
	private RESTParamType(String type) {
		this.type = type;
	}
	
	/**
	 * Chains to the one-argument constructor; kinds built without a format, such as STRING, keep a
	 * null format, while LONG gives "integer" and "int64".
	 */
	private RESTParamType(String type, String format) {
		this(type);
		this.format = format;
	}
	
	public String getFormat() {
		return this.format;
	}
	
	
	public String getType() {
		return this.type;
	}
	
}

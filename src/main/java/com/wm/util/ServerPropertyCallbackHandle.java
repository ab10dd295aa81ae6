package com.wm.util;

/*
 * A registered callback and the key pattern it was registered for
 */
public class ServerPropertyCallbackHandle {

	private String pattern;
	private ServerPropertyChangeEvent callback;

	public ServerPropertyCallbackHandle(String pattern, ServerPropertyChangeEvent callback){
		this.pattern = pattern;
		this.callback = callback;
	}

	public String getPattern() {
		return pattern;
	}

	public ServerPropertyChangeEvent getCallback() {
		return callback;
	}
}

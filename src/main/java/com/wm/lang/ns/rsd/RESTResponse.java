/*
 * Holds one response of a REST operation and converts it to and from IData under the statusCode,
 * description and isSuccess keys. The static helpers do the same for a whole map of responses:
 * each response's IData is nested under its own status code, and reading it back rebuilds the map
 * keyed the same way.
 */
package com.wm.lang.ns.rsd;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One response of a REST operation: its status code, a description, and whether it reports
 * success.
 */
public class RESTResponse implements IDataCodable, Serializable {

	private static final long	serialVersionUID		= 1L;

	public static final String	KEY_STATUS_CODE			= "statusCode";
	public static final String	KEY_DESCRIPTION			= "description";
	public static final String	KEY_IS_SUCCESS			= "isSuccess";

	private String				statusCode;
	private String				description;
	private boolean				isSuccess;

	public RESTResponse(String statusCode, String description, boolean isSuccess) {
		super();
		this.statusCode = statusCode;
		this.description = description;
		this.isSuccess = isSuccess;
	}

	public RESTResponse(IData restResponse) {
		super();
		setIData(restResponse);
	}

	public String getStatusCode() {
		return this.statusCode;
	}

	public String getDescription() {
		return this.description;
	}

	public boolean isSuccess() {
		return this.isSuccess;
	}

	@Override
	public void setIData(IData idata) {
		IDataMap dataMap = new IDataMap(idata);
		this.statusCode = dataMap.getAsNonEmptyString(KEY_STATUS_CODE);
		this.description = dataMap.getAsNonEmptyString(KEY_DESCRIPTION);
		// A missing isSuccess entry reads as false.
		this.isSuccess = dataMap.getAsBoolean(KEY_IS_SUCCESS, false);
	}

	@Override
	public IData getIData() {
		IData idata = IDataFactory.create();
		IDataCursor idcHolder = idata.getCursor();
		// On a fresh cursor each insertAfter appends, so the keys come out as status code,
		// description, isSuccess. isSuccess is autoboxed into a Boolean.
		idcHolder.insertAfter(KEY_STATUS_CODE, this.statusCode);
		idcHolder.insertAfter(KEY_DESCRIPTION, this.description);
		idcHolder.insertAfter(KEY_IS_SUCCESS, this.isSuccess);
		idcHolder.destroy();
		return idata;
	}

	@Override
	public String toString() {
		return "Status Code : " + this.statusCode + " Description : " + this.description
				+ " Success : " + this.isSuccess;
	}

	/**
	 * Returns null rather than an empty IData when there are no responses. Entries are keyed by
	 * status code.
	 */
	public static IData createIData(Map<String, RESTResponse> responses) {
		IData responsesIData = null;
		if (responses != null && responses.size() > 0) {
			responsesIData = IDataFactory.create();
			IDataCursor cursor = responsesIData.getCursor();
			Collection<RESTResponse> values = responses.values();
			for (RESTResponse response : values) {
				// The key written is the response's own status code; the map's keys are not used.
				cursor.insertAfter(response.getStatusCode(), response.getIData());
			}
			cursor.destroy();
		}
		return responsesIData;
	}

	/**
	 * Each value must be an IData; the map key is the status code read from it. Null input
	 * gives an empty map, never null.
	 */
	public static Map<String, RESTResponse> createRESTResponses(IData responsesIData) {
		// ConcurrentHashMap accepts no null keys, so a response read without a status code throws
		// NullPointerException on put. A later entry with the same status code replaces an earlier
		// one. A value that is not an IData fails the cast.
		Map<String, RESTResponse> responses = new ConcurrentHashMap<String, RESTResponse>();
		if (responsesIData != null) {
			IDataCursor cursor = responsesIData.getCursor();
			while (cursor.next()) {
				RESTResponse response = new RESTResponse((IData) cursor.getValue());
				responses.put(response.getStatusCode(), response);
			}
			cursor.destroy();
		}
		return responses;
	}
}

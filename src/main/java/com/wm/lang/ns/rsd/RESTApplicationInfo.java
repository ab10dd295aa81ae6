package com.wm.lang.ns.rsd;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;

/**
 * <code>RESTApplicationInfo</code> class hold the Rest Application information
 * Information includes Application Title, Description and Version information.
 */
public class RESTApplicationInfo implements IDataCodable, Serializable {

	private static final long serialVersionUID = 1L;

	/** Constant for Application Version */
	public static final String KEY_APP_VERSION = "appVersion";

	/** Constant for Description */
	public static final String KEY_DESCRIPTION = "description";

	/** Constant for Title */
	public static final String KEY_TITLE = "title";

	/** Rest Application Version */
	private String appVersion;

	/** Rest Application Description */
	private String description;

	/** Rest Application Title */
	private String title;

	/**
	 * Creates new RESTApplicationInfo instance.
	 */
	public RESTApplicationInfo() {
		// Only this constructor defaults the version to "1.0". The IData constructor takes every
		// field from the document instead.
		this.appVersion = "1.0";
	}

	/**
	 * Creates new RESTApplicationInfo with idata.
	 * 
	 * @param data
	 */
	public RESTApplicationInfo(IData data) {
		setIData(data);
	}

	/**
	 * Get method for the App Version
	 * 
	 * @return the appVersion
	 */
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * Set method for the App Version
	 * 
	 * @param appversion
	 *            the appversion to set
	 */
	public void setAppVersion(String appversion) {
		this.appVersion = appversion;
	}

	/**
	 * Get method for the API description
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set method for the API Description
	 * 
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get method for Title of the API Title
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set method for Title of the API Title
	 * 
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Set method to set the IData object
	 * 
	 * @param data
	 *            the iData object to set
	 */
	public void setIData(IData data) {
		// All three fields are reassigned from the document on every call, so earlier values,
		// including the "1.0" default, are never kept.
		IDataMap idataMap = new IDataMap(data);
		appVersion = idataMap.getAsNonEmptyString(KEY_APP_VERSION);
		description = idataMap.getAsNonEmptyString(KEY_DESCRIPTION);
		title = idataMap.getAsNonEmptyString(KEY_TITLE);
	}

	/**
	 * Get method to return the IData object.
	 * 
	 * @return the iData object
	 */
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor dc = data.getCursor();
		// All three keys are written without null checks. Unlike RESTGeneralInfo and
		// RESTDefinition, this leaves no key out.
		dc.insertAfter(KEY_APP_VERSION, appVersion);
		dc.insertAfter(KEY_DESCRIPTION, description);
		dc.insertAfter(KEY_TITLE, title);
		dc.destroy();
		return data;
	}

	/**
	 * Method toString
	 * 
	 * @return String that holds the Application Information
	 */
	public String toString() {
		// Null fields print as the text "null".
		StringBuffer buffer = new StringBuffer(100);
		buffer.append("App Version : ");
		buffer.append(appVersion);
		buffer.append(" Description : ");
		buffer.append(description);
		buffer.append(" Title : ");
		buffer.append(title);
		return buffer.toString();
	}
}

package com.wm.lang.ns.rsd;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * <code>RESTGeneralInfo</code> class hold the Rest Specification Version, Host
 * Name, Path, List of Schemes where the service can be exposed along with the
 * Media types it consumes and produces.
 */
public class RESTGeneralInfo implements IDataCodable, Serializable {

	private static final long serialVersionUID = 1L;

	/*
	 * Swagger Rest Spec Version
	 */
	public static final String CURRENT_SPEC_VERSION = "2.0";

	/*
	 * Keys for the IData Document
	 */
	public static final String KEY_SPEC_VERSION = "specVersion";
	public static final String KEY_HOST_NAME = "hostName";
	public static final String KEY_BASE_PATH = "basePath";
	public static final String KEY_SCHEMES = "schemes";
	public static final String KEY_CONSUMES = "consumes";
	public static final String KEY_PRODUCES = "produces";

	/** Version of the Service Definition document */
	private String specVersion = CURRENT_SPEC_VERSION;

	/**
	 * The host that hosts the resources of the service. This must include the
	 * hostname and may also include an optional port number. It should not
	 * include the scheme or any path.
	 */
	private String hostName;

	/*
	 * The path to all of the service's paths. By default it is the value of
	 * "watt.server.RESTDirective".
	 */
	private String basePath;

	/**
	 * The transfer protocols of the API.
	 */
	private List<String> schemes;

	/*
	 * Content Types the Service or REST API can consume for POST/PUT methods
	 */
	private List<String> consumes;

	/*
	 * Content Types the Service or REST API can produce
	 */
	private List<String> produces;

	/**
	 * Creates new RESTGeneralInfo with defaults
	 */
	public RESTGeneralInfo() {
		// The field initializer runs for both constructors. setIData reassigns specVersion from
		// the document, so the "2.0" default only holds for instances built here.
		this.specVersion = CURRENT_SPEC_VERSION;
		// Host name and base path are read from server configuration once, at construction. Later
		// configuration changes don't reach an existing instance.
		hostName = Config.getProperty("localhost", "watt.net.localhost");
		basePath = Config.getProperty("watt.server.RESTDirective");
	}

	/**
	 * Creates new RESTGeneralInfo with the data in document
	 * 
	 * @param data
	 */
	public RESTGeneralInfo(IData data) {
		setIData(data);
	}

	/**
	 * Method to return Specification Version
	 * 
	 * @return the spec version
	 */
	public String getSpecVersion() {
		return specVersion;
	}

	/**
	 * Method to set the Specification Version
	 * 
	 * @param specVersion
	 *            Set the Spec Version
	 */
	public void setSpecVersion(String specVersion) {
		this.specVersion = specVersion;
	}

	/**
	 * Method to return Host Name
	 * 
	 * @return the host name
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Method to set the Host Name
	 * 
	 * @param hostName
	 *            Set the Host Name
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Method to return Base Path
	 * 
	 * @return the path
	 */
	public String getBasePath() {
		return basePath;
	}

	/**
	 * Method to set the Base Path
	 * 
	 * @param basePath
	 *            Set the Base Path
	 */
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * Method to return Transport Schemes
	 * 
	 * @return the schemes
	 */
	public List<String> getSchemes() {
		return schemes;
	}

	/**
	 * Method to set the Transport Schemes
	 * 
	 * @param schemes
	 *            Set the schemes
	 */
	public void setSchemes(List<String> schemes) {
		this.schemes = schemes;
	}

	/**
	 * Method to return Contents Types of the Input
	 * 
	 * @return the consumes
	 */
	public List<String> getConsumes() {
		return consumes;
	}

	/**
	 * Method to set the Input Contents Types
	 * 
	 * @param consumes
	 *            Set the Content Types of the Input
	 */
	public void setConsumes(List<String> consumes) {
		this.consumes = consumes;
	}

	/**
	 * Method to return Contents Types of the Output
	 * 
	 * @return the produces
	 */
	public List<String> getProduces() {
		return produces;
	}

	/**
	 * Method to set the Output Contents Types
	 * 
	 * @param produces
	 *            Set the Content Types of the Output
	 */
	public void setProduces(List<String> produces) {
		this.produces = produces;
	}

	/**
	 * Set method to set the IData object
	 * 
	 * @param data
	 *            the iData object to set
	 */
	public void setIData(IData data) {
		// The three string fields are always reassigned from the document. The three lists below
		// are only replaced when their key yields an array, so otherwise they keep their current
		// value.
		IDataMap idataMap = new IDataMap(data);
		specVersion = idataMap.getAsNonEmptyString(KEY_SPEC_VERSION);
		hostName = idataMap.getAsNonEmptyString(KEY_HOST_NAME);
		basePath = idataMap.getAsNonEmptyString(KEY_BASE_PATH);

		String[] schemesArr = idataMap.getAsStringArray(KEY_SCHEMES);
		if (schemesArr != null) {
			// Arrays.asList returns a fixed-size list backed by the array. add or remove on it
			// throws UnsupportedOperationException, so callers that need to grow it must copy it
			// first.
			this.schemes = Arrays.asList(schemesArr);
		}

		String[] consumesArr = idataMap.getAsStringArray(KEY_CONSUMES);
		if (consumesArr != null) {
			this.consumes = Arrays.asList(consumesArr);
		}

		String[] producesArr = idataMap.getAsStringArray(KEY_PRODUCES);
		if (producesArr != null) {
			this.produces = Arrays.asList(producesArr);
		}
	}

	/**
	 * Get method to return the IData object.
	 * 
	 * @return the iData object
	 */
	public IData getIData() {
		IData resultIData = IDataFactory.create();
		IDataCursor resultCursor = resultIData.getCursor();
		// The spec version is written even when null. The other entries are left out when null,
		// and the lists are also left out when empty, so an empty list reads back as null.
		resultCursor.insertAfter(KEY_SPEC_VERSION, specVersion);

		if (hostName != null) {
			resultCursor.insertAfter(KEY_HOST_NAME, hostName);
		}

		if (basePath != null) {
			resultCursor.insertAfter(KEY_BASE_PATH, basePath);
		}

		if (schemes != null && !schemes.isEmpty()) {
			// This converts to String[] so the stored value has the array type that
			// getAsStringArray reads on the way back in.
			resultCursor.insertAfter(KEY_SCHEMES,
					schemes.toArray(new String[0]));
		}

		if (consumes != null && !consumes.isEmpty()) {
			resultCursor.insertAfter(KEY_CONSUMES,
					consumes.toArray(new String[0]));
		}

		if (produces != null && !produces.isEmpty()) {
			resultCursor.insertAfter(KEY_PRODUCES,
					produces.toArray(new String[0]));
		}

		resultCursor.destroy();
		return resultIData;
	}

	/**
	 * Method toString
	 * 
	 * @return String that holds the General Information
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(100);
		buffer.append("Spec Version : ");
		buffer.append(specVersion);
		buffer.append(" Host Name : ");
		buffer.append(hostName);
		buffer.append(" Path : ");
		buffer.append(basePath);
		buffer.append(" Schemes : ");
		// Lists print in List.toString form, for example "[http, https]", and null prints as
		// "null".
		buffer.append(schemes);
		buffer.append(" Consumes : ");
		buffer.append(consumes);
		buffer.append(" Produces : ");
		buffer.append(produces);
		return buffer.toString();
	}
}

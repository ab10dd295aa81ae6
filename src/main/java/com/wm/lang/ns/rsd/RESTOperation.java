/*
 * Holds one REST operation: its type, namespace name, description, consumes and produces media
 * types, parameters keyed by name, an optional response parameter, responses keyed by status code,
 * and the names of definitions it needs. setIData reads every field from an IData, using
 * RESTParam.createRESTParams and RESTResponse.createRESTResponses for the nested maps, and
 * getIData writes them back, skipping optional values that are null or empty. The IData
 * constructor goes through setIData, while the type constructor starts with empty concurrent maps
 * and leaves the lists and the response parameter null. RESTResource stores these objects keyed by
 * the operation type's name.
 */
package com.wm.lang.ns.rsd;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RESTOperation implements IDataCodable, Serializable {

	private static final long	serialVersionUID		= 1L;

	public static final String	KEY_OPERATION_TYPE		= "operationType";
	public static final String	KEY_DESCRIPTION			= "description";
	public static final String	KEY_PARAMETERS			= "parameters";
	public static final String	KEY_RESPONSES			= "responses";

	public static final String	KEY_NAMESPACE_NAME		= "nsName";
	public static final String	KEY_RESPONSE_PARAM			= "responseParam";
	public static final String	KEY_REQUIRED_DEFINITIONS = "requiredDefinitions";

	private RESTOperationType	operationType;
	private String				nsName;
	private String				description;

	private List<String>				consumes;
	private List<String>				produces;
    private Map<String, RESTParam>		parameters;
    private RESTParam					responseParam;
	private Map<String, RESTResponse>	responses;
	private List<String>	requiredDefinitions;

	/**
	 * Only the two maps are created here; consumes, produces, requiredDefinitions, responseParam,
	 * nsName and description stay null until set.
	 */
	public RESTOperation(RESTOperationType operationType) {
		super();
		this.operationType = operationType;
		this.parameters = new ConcurrentHashMap<String, RESTParam>();
		this.responses = new ConcurrentHashMap<String, RESTResponse>();
	}

	public RESTOperation(IData idata) {
		super();
		setIData(idata);
	}

	public RESTOperationType getOperationType() {
		return this.operationType;
	}

	/**
	 * RESTResource keys operations by this type's name when they are added, so changing the type
	 * of an operation already in a resource does not move its map entry.
	 */
	public void setOperationType(RESTOperationType operationType) {
		this.operationType = operationType;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public List<String> getConsumes() {
		return this.consumes;
	}

	public void setConsumes(List<String> consumes) {
		this.consumes = consumes;
	}
	
	public List<String> getProduces() {
		return this.produces;
	}

	public void setProduces(List<String> produces) {
		this.produces = produces;
	}

	public Map<String, RESTParam> getParameters() {
		return this.parameters;
	}

	public void setParameters(Map<String, RESTParam> parameters) {
		this.parameters = parameters;
	}

	public Map<String, RESTResponse> getResponses() {
		return this.responses;
	}

	public void setResponses(Map<String, RESTResponse> responses) {
		this.responses = responses;
	}

	@Override
	public void setIData(IData idata) {

		IDataMap dataMap = new IDataMap(idata);

		// valueOf needs an exact constant name, so a stored "get" throws IllegalArgumentException
		// while "GET" works; GET's name is passed as the fallback for this key.
		this.operationType = RESTOperationType.valueOf(dataMap.getAsNonEmptyString(KEY_OPERATION_TYPE, RESTOperationType.GET.name()));
		this.description = dataMap.getAsNonEmptyString(KEY_DESCRIPTION);
		this.nsName = dataMap.getAsNonEmptyString(KEY_NAMESPACE_NAME);
		
		// Arrays.asList gives a fixed-size list backed by the array, so adding to consumes or
		// produces throws UnsupportedOperationException; requiredDefinitions is copied into a
		// growable list for addRequiredDefinition. A missing key leaves the previous value in place.
		String[] consumesArr = dataMap.getAsStringArray("consumes");
		if (consumesArr!=null)
			this.consumes = Arrays.asList(consumesArr);
		
		String[] producesArr = dataMap.getAsStringArray("produces");
		if (producesArr!=null)
			this.produces = Arrays.asList(producesArr);
		
		
		String[] requiredDefs = dataMap.getAsStringArray("requiredDefinitions");
		if (requiredDefs!=null)
			this.requiredDefinitions = new ArrayList<>(Arrays.asList(requiredDefs));
		
		
		IData parametersIData = dataMap.getAsIData(KEY_PARAMETERS);
		
		// The old map is emptied before being replaced, so any caller still holding it from
		// getParameters sees it go empty.
		if (this.parameters != null) {
			this.parameters.clear();
		}
		// createRESTParams returns a new map even for null input, so parameters is never null
		// after this.
		this.parameters = RESTParam.createRESTParams(parametersIData);
		
		IData responseParamIData = dataMap.getAsIData(KEY_RESPONSE_PARAM);
		// Unlike the maps, a missing responseParam key keeps whatever response parameter was set
		// before.
		if (responseParamIData != null) {
			this.responseParam = new RESTParam(responseParamIData);
		}

		IData responseIData = dataMap.getAsIData(KEY_RESPONSES);
		// Same clear-then-replace as for parameters, so a map obtained from getResponses empties
		// here.
		if (this.responses != null) {
			this.responses.clear();
		}
		this.responses = RESTResponse.createRESTResponses(responseIData);

	}

	@Override
	public IData getIData() {
		IData idata = IDataFactory.create();
		IDataCursor idcHolder = idata.getCursor();

		// operationType must be set before this call, since its name is taken unconditionally;
		// nsName is also written without a null check, unlike the optional fields below.
		idcHolder.insertAfter(KEY_OPERATION_TYPE, this.operationType.name());
		idcHolder.insertAfter(KEY_NAMESPACE_NAME, this.nsName);
		if (this.description != null) {
			idcHolder.insertAfter(KEY_DESCRIPTION, this.description);
		}
		if (this.consumes!=null&&!this.consumes.isEmpty()) {
			idcHolder.insertAfter("consumes", this.consumes.toArray(new String[]{}));
		}
		if (this.produces!=null&&!this.produces.isEmpty()) {
			idcHolder.insertAfter("produces", this.produces.toArray(new String[]{}));
		}
		if (this.requiredDefinitions!=null&&!this.requiredDefinitions.isEmpty())
			idcHolder.insertAfter("requiredDefinitions", this.requiredDefinitions.toArray(new String[]{}));
		// RESTParam.createIData returns null for a null or empty map, so an operation with no
		// parameters has no parameters key at all.
		IData parametersIData = RESTParam.createIData(this.parameters);
		if (parametersIData != null) {
			idcHolder.insertAfter(KEY_PARAMETERS, parametersIData);
		}

		if (this.responseParam != null) {
			idcHolder.insertAfter(KEY_RESPONSE_PARAM, this.responseParam.getIData());
		}
		
		// The responses key is written only when a non-null IData comes back.
		IData responsesIData = RESTResponse.createIData(this.responses);
		if (responsesIData != null) {
			idcHolder.insertAfter(KEY_RESPONSES, responsesIData);
		}

		idcHolder.destroy();
		return idata;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(100);
		buffer.append("Operation Type : ");
		buffer.append(this.operationType.name());
		buffer.append(" Description : ");
		buffer.append(this.description);
		buffer.append(" NsName : ");
		buffer.append(this.nsName);
		
		buffer.append(" Consumes : ");
		buffer.append(this.consumes);
		buffer.append(" Produces : ");
		buffer.append(this.produces);

		// Each parameter's text is appended directly after the previous one, with no separator.
		buffer.append(" Parameters : ");
		if (this.parameters.size() > 0) {
			Collection<RESTParam> params = this.parameters.values();
			for (RESTParam param : params) {
				buffer.append(param.toString());
			}
		}
		buffer.append(" Response Parameter: ");
		if (this.responseParam != null) {
			buffer.append(this.responseParam.toString());
		}
		buffer.append(" Responses : ");
		if (this.responses.size() > 0) {
			Collection<RESTResponse> responseCollection = this.responses.values();
			for (RESTResponse response : responseCollection) {
				buffer.append(response.toString());
			}
		}

		return buffer.toString();
	}

	/**
	 * Keyed by the parameter's name, so adding a second parameter with the same name replaces the
	 * first; in the ConcurrentHashMap built by the constructors or setIData a null name throws
	 * NullPointerException.
	 */
	public void addParameter(RESTParam parameter) {
		this.parameters.put(parameter.getName(), parameter);
	}

	public RESTParam deleteParameter(String key) {
		return this.parameters.remove(key);
	}

	public RESTParam getParameter(String key) {
		return this.parameters.get(key);
	}
	
	/**
	 * Keyed by status code, so a later response for the same code replaces the earlier one.
	 */
	public void addResponse(RESTResponse response) {
		this.responses.put(response.getStatusCode(), response);
	}
	
	public RESTResponse deleteResponse(String statusCode) {
		return this.responses.remove(statusCode);
	}
	
	public RESTResponse getResponse(String statusCode) {
		return this.responses.get(statusCode);
	}

	public String getNsName() {
		return nsName;
	}

	public void setNsName(String nsName) {
		this.nsName = nsName;
	}

	public RESTParam getResponseParam() {
		return responseParam;
	}

	public void setResponseParam(RESTParam responseParam) {
		this.responseParam = responseParam;
	}
	
	/**
	 * Matches exact lower-case node names with a leading underscore; anything else, such as "_GET"
	 * or "_head", returns null, and DEFAULT is never produced.
	 */
	public static RESTOperationType getTypeFromNodeName(String nodeName) {
		
		if (nodeName.equals("_get"))
			return RESTOperationType.GET;
		else if (nodeName.equals("_put"))
			return RESTOperationType.PUT;
		else if (nodeName.equals("_post"))
			return RESTOperationType.POST;
		else if (nodeName.equals("_delete"))
			return RESTOperationType.DELETE;
		else if (nodeName.equals("_patch"))
			return RESTOperationType.PATCH;
		else 
			return null;
	}

	public List<String> getRequiredDefinitions() {
		return requiredDefinitions;
	}

	public void setRequiredDefinitions(List<String> definitionsUsed) {
		this.requiredDefinitions = definitionsUsed;
	}
	
	/**
	 * Creates a growable list on first use and keeps duplicates.
	 */
	public synchronized void addRequiredDefinition(String definitionName) {
		if (this.requiredDefinitions==null)
			this.requiredDefinitions = new ArrayList<>();
		this.requiredDefinitions.add(definitionName);
	}
	
	/**
	 * Linear scan using equals; duplicates added by addRequiredDefinition do not change the
	 * result.
	 */
	public boolean isRequiredDefinition(String definitionName) {
		if (this.requiredDefinitions==null)
			return false;
		
		for (String rDef : this.requiredDefinitions) {
			if (rDef.equals(definitionName))
				return true;
		}
		return false;
	}
	

}

/*
 * Represents one REST resource: its namespace name, optional path and suffix, and its operations
 * keyed by operation type name. setIData and getIData convert it to and from an IData in which
 * each operation's own IData sits under its type name. The static createIData and
 * createRESTResources do the same for a map of resources keyed by namespace name. getResourcePath
 * builds the resource's URL path from these fields.
 */
package com.wm.lang.ns.rsd;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RESTResource implements IDataCodable, Serializable {

	private static final long	serialVersionUID	= 1L;

	public static final String		KEY_NAMESPACE_NAME	= "nsName";
	public static final String		KEY_PATH			= "path";
	public static final String		KEY_SUFFIX			= "suffix";
	public static final String		KEY_OPERATIONS		= "operations";

	private String					nsName;
	private String					path;
	private String					suffix;
	private Map<String, RESTOperation>	operations;

	/**
	 * Starts with an empty concurrent operations map; path and suffix stay null.
	 */
	public RESTResource(String nsName) {
		super();
		this.nsName = nsName;
		this.operations = new ConcurrentHashMap<String, RESTOperation>();
	}
	
	public RESTResource(NSName name) {
		this(name.getFullName());
	}

	public RESTResource(IData iData) {
		super();
		setIData(iData);
	}

	public String getNsName() {
		return nsName;
	}

	public void setNsName(String nsName) {
		this.nsName = nsName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public Map<String, RESTOperation> getOperations() {
		return operations;
	}

	public RESTOperation getOperation(String operationName) {
		return this.operations.get(operationName);
	}

	public void setOperations(Map<String, RESTOperation> restOperations) {
		this.operations = restOperations;
	}

	/**
	 * This private overload is picked by the IData argument type. The previous map is emptied
	 * first, so a map obtained from getOperations goes empty, and a new map is always created, so
	 * operations is non-null after setIData even when the key is absent. Each operation is stored
	 * under its own type's name rather than the outer key, so two with the same type leave only
	 * the later.
	 */
	private void setOperations(IData operationsIData) {
		
		if (this.operations != null) {
			this.operations.clear();
		}
		this.operations = new ConcurrentHashMap<String, RESTOperation>();
		if (operationsIData != null) {

			IDataCursor cursor = operationsIData.getCursor();
			while (cursor.next()) {
				RESTOperation operation = new RESTOperation((IData) cursor.getValue());
				this.operations.put(operation.getOperationType().name(), operation);
			}
			cursor.destroy();
		}
	}

	/**
	 * Always returns an IData, empty when there are no operations, so getIData writes the
	 * operations key even for a resource without operations.
	 */
	private IData getOperationsAsIData() {

		IData iData = IDataFactory.create();
		if (this.operations != null && this.operations.size() > 0) {
			IDataCursor iDataCursor = iData.getCursor();
			Collection<RESTOperation> ops = this.operations.values();
			for (RESTOperation operation : ops) {
				iDataCursor.insertAfter(operation.getOperationType().name(), operation.getIData());
			}
			iDataCursor.destroy();
		}

		return iData;
	}

	@Override
	public void setIData(IData idata) {
		IDataMap dataMap = new IDataMap(idata);
		this.nsName = dataMap.getAsNonEmptyString(KEY_NAMESPACE_NAME);
		this.path = dataMap.getAsNonEmptyString(KEY_PATH);
		this.suffix = dataMap.getAsNonEmptyString(KEY_SUFFIX);

		IData operationsIData = dataMap.getAsIData(KEY_OPERATIONS);
		setOperations(operationsIData);
	}

	@Override
	public IData getIData() {
		IData idata = IDataFactory.create();
		IDataCursor idcHolder = idata.getCursor();
		idcHolder.insertAfter(KEY_NAMESPACE_NAME, this.nsName);
		idcHolder.insertAfter(KEY_PATH, this.path);
		idcHolder.insertAfter(KEY_SUFFIX, this.suffix);
		idcHolder.insertAfter(KEY_OPERATIONS, getOperationsAsIData());
		idcHolder.destroy();

		return idata;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(100);
		buffer.append("NSName : ");
		buffer.append(this.nsName);
		buffer.append(" Path : ");
		buffer.append(this.path);
		buffer.append(" Suffix : ");
		buffer.append(this.suffix);

		buffer.append(" Operations : ");
		if (this.operations.size() > 0) {
			Collection<RESTOperation> ops = this.operations.values();
			for (RESTOperation operation : ops) {
				buffer.append(operation.toString());
			}
		}

		return buffer.toString();
	}

	/**
	 * A second operation of the same type replaces the first.
	 */
	public void addOperation(RESTOperation restOperation) {
		this.operations.put(restOperation.getOperationType().name(), restOperation);
	}

	/**
	 * The key must match the enum name exactly, e.g. "POST", not "post".
	 */
	public RESTOperation deleteOperation(String operation) {
		return this.operations.remove(operation);
	}

	
	public RESTOperation deleteOperation(RESTOperationType operationType) {
		return this.operations.remove(operationType.name());
	}

	/**
	 * path takes precedence over nsName, then suffix is appended and a leading slash is added if
	 * missing; e.g. path "orders" with suffix "/{id}" gives "orders/{id}" and then "/orders/{id}",
	 * while a null path, nsName "/items" and no suffix give "/items" unchanged.
	 */
	public String getResourcePath() {
        String pathToReturn = null;

        if (this.path != null) {
            pathToReturn = this.path;
        } 
        else {
            pathToReturn = this.nsName;
        }
        if (this.suffix != null) {
            pathToReturn += this.suffix;
        }

        if (!pathToReturn.startsWith("/")) {
            pathToReturn = "/" + pathToReturn;
        }
        return pathToReturn;
	}
	
	public String getRESTResourceName() {
		return NSName.create(this.nsName)
				.getNodeName()
				.toString();
	}
	
	/**
	 * Always returns a non-null IData, with each resource's IData inserted under that resource's
	 * nsName.
	 */
	public static IData createIData(Map<String, RESTResource> restResources) {
		IData iData = IDataFactory.create();
		if (restResources != null && restResources.size() > 0) {
			IDataCursor iDataCursor = iData.getCursor();
			Collection<RESTResource> resources = restResources.values();
			for (RESTResource resource : resources) {
				iDataCursor.insertAfter(resource.getNsName(), resource.getIData());
			}
			iDataCursor.destroy();
		}
		return iData;
	}

	/**
	 * The outer keys are ignored and each resource is keyed by the nsName read from its own IData;
	 * a null nsName makes put throw NullPointerException.
	 */
	public static Map<String, RESTResource> createRESTResources(IData iData) {
		Map<String, RESTResource> restResources = new ConcurrentHashMap<String, RESTResource>();
		if (iData != null) {
			IDataCursor cursor = iData.getCursor();
			while (cursor.next()) {
				RESTResource restResource = new RESTResource((IData) cursor.getValue());
				restResources.put(restResource.getNsName(), restResource);
			}
			cursor.destroy();
		}
		return restResources;
	}
}

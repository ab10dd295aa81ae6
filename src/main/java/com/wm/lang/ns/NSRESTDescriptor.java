package com.wm.lang.ns;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.rsd.RESTApplicationInfo;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTOperationType;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RESTResponse;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Representation of REST end-point information of an webMethods Integration server REST service.
 */
public class NSRESTDescriptor extends NSNode 
{

	// ----------------------------------------------------------------------------
	// ---- Constants
	// ----------------------------------------------------------------------------

	public static final NSType TYPE = NSRESTDescriptorType.create();

	/**
	 * getAsData writes each part under these keys and setFromData reads it back from them.
	 * Renaming a key leaves data stored under the old name unread.
	 */
	public static final String KEY_GENERAL_INFO 		= "generalInfo";
	public static final String KEY_APP_INFO 			= "appInfo";
	public static final String KEY_REST_RESOURCES 		= "restResources";
	public static final String KEY_REST_DEFINITIONS 	= "restDefinitions";
	public static final String KEY_API_PORTAL_IDENTIFIER = "apiportalIdentifier";


	// ---- Data ----

	private RESTGeneralInfo generalInfo;
	private RESTApplicationInfo appInfo;
	/**
	 * Keyed by each resource's namespace name, as addRESTResource stores it. It stays null until
	 * setFromData or setRESTResources assigns it, and most methods here use it without a null
	 * check.
	 */
	private Map<String, RESTResource> restResources;
	/**
	 * Keyed by definition namespace name. checkAndRemoveUnusedDefinitions replaces this map as a
	 * whole rather than editing it.
	 */
	private Map<String, RESTDefinition> restDefinitions;
	private String apiPortalIdentifier;

	public RESTGeneralInfo getGeneralInfo() {
		return generalInfo;
	}

	public void setGeneralInfo(RESTGeneralInfo generalInfo) {
		this.generalInfo = generalInfo;
	}

	public RESTApplicationInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(RESTApplicationInfo appInfo) {
		this.appInfo = appInfo;
	}

	/**
	 * Returns the live map, so changes made through it change this descriptor.
	 */
	public Map<String, RESTResource> getRESTResources() {
		return restResources;
	}
	public RESTResource getRESTResource(String resourceName){
		return restResources.get(resourceName);
	}

	/**
	 * Returns null when no resource has that name.
	 */
	public RESTOperation getRESTOperation(String resourceName, String operationName){
		RESTResource restResource = getRESTResource(resourceName);
		if (restResource != null)
			return restResource.getOperation(operationName);
		return null;
	}

	public void setRESTResources(Map<String, RESTResource> restResources) {
		this.restResources = restResources;
	}
	public Map<String, RESTDefinition> getRESTDefinitions() {
		return restDefinitions;
	}
	public void setRESTDefinitions(Map<String, RESTDefinition> restDefinitions) {
		this.restDefinitions = restDefinitions;
	}
	// ---- Construction ----


	//Create NSRESTDescriptor instance from an IData        
	protected NSRESTDescriptor(Namespace ns, IData values) {
		super(ns, values);
	}
	/**
	 * Factory for building an instance.
	 */
	public static NSRESTDescriptor create(Namespace ns, IData values) {
		return new NSRESTDescriptor(ns, values);
	}
	/**
	 * @see com.wm.lang.ns.NSNode#getAsData()
	 */
	public IData getAsData() {
		// Builds on the base node data so the generic node fields stay alongside the REST parts.
		// General and application info are written only when set, but resources and definitions
		// are always written.
		IData retval = super.getAsData();
		IDataCursor ic = retval.getCursor();
		if (generalInfo != null)
			ic.insertAfter(KEY_GENERAL_INFO, generalInfo.getIData());
		if (appInfo != null)
			ic.insertAfter(KEY_APP_INFO, appInfo.getIData());
		ic.insertAfter(KEY_REST_RESOURCES, RESTResource.createIData(restResources));
		ic.insertAfter(KEY_REST_DEFINITIONS, RESTDefinition.createIData(restDefinitions));
		if (apiPortalIdentifier != null)
			ic.insertAfter(KEY_API_PORTAL_IDENTIFIER, apiPortalIdentifier);
		ic.destroy();
		return retval;
	}

	/**
	 * @see com.wm.lang.ns.NSNode#getValues()
	 */
	public Values getValues() {
		IData data = getAsData();
		return Values.use(data);
	}

	/**
	 * @see com.wm.lang.ns.NSNode#setValues(com.wm.util.Values)
	 */
	public void setValues(Values values) {
		// A null argument leaves the current state untouched.
		if (values == null)
			return;

		IData data = values.getIData();
		setFromData(data);
	}

	/**
	 * @see com.wm.lang.ns.NSNode#setFromData(IData)
	 */

	public void setFromData(IData iData) {
		// A null argument is ignored, the same as setValues(null).
		if (iData == null)
			return;
		//Set the generic elements 
		super.setFromData(iData);

		// A missing key gives null here, and each part below then gets its own fallback.
		IDataMap dataMap = new IDataMap(iData);
		IData generalInfoIData = dataMap.getAsIData(KEY_GENERAL_INFO);
		IData appInfoIData = dataMap.getAsIData(KEY_APP_INFO);
		IData restResourcesIData = dataMap.getAsIData(KEY_REST_RESOURCES);
		IData restDefinitionsIData = dataMap.getAsIData(KEY_REST_DEFINITIONS);
		apiPortalIdentifier = dataMap.getAsString(KEY_API_PORTAL_IDENTIFIER);

		// Absent general or application info produces a fresh default object, so neither getter
		// returns null after this method runs.
		if (generalInfoIData != null)
			generalInfo = new RESTGeneralInfo(generalInfoIData);
		else
			generalInfo = new RESTGeneralInfo();

		if (appInfoIData != null)
			appInfo = new RESTApplicationInfo(appInfoIData);
		else
			appInfo = new RESTApplicationInfo();

		// Clearing the old map before replacing it also empties any reference a caller got earlier
		// from getRESTResources.
		if (restResources != null)
			restResources.clear();
		restResources = RESTResource.createRESTResources(restResourcesIData);

		if (restDefinitions != null)
			restDefinitions.clear();
		restDefinitions = RESTDefinition.createRESTDefinitions(restDefinitionsIData);

	}
	//Override
	public String toString(){
		StringBuffer buffer = new StringBuffer(100);
		buffer.append("General Info: ");
		buffer.append(generalInfo);
		buffer.append("Application Info: ");
		buffer.append(appInfo);
		buffer.append("REST Resources: ");
		if (restResources.size() > 0){
			Collection<RESTResource> resources = restResources.values();
			for (RESTResource resource : resources)
				buffer.append(resource.toString());
		}
		return buffer.toString();
	}

	public void addRESTResource(RESTResource restResource){
		addRESTResource(restResource, false);
	}
	/**
	 * A resource with the same namespace name replaces the earlier one. With update set, its
	 * operations are rebuilt from the namespace and unused definitions are pruned.
	 */
	public void addRESTResource(RESTResource restResource, boolean update){
		restResources.put(restResource.getNsName(), restResource);
		if (update)
			update(restResource);
	}

	/**
	 * Returns null when no resource has that name; pruning runs in either case.
	 */
	public RESTResource deleteRESTResource(String nsName){
		RESTResource restResource = restResources.remove(nsName);
		//Also Remove unused definitions
		checkAndRemoveUnusedDefinitions();
		return restResource;
	}

	public void addRESTDefinition(RESTDefinition restDefinition){
		restDefinitions.put(restDefinition.getNsName(), restDefinition);
	}

	private RESTDefinition deleteRESTDefinition(String nsName){
		return restDefinitions.remove(nsName);
	}

	private RESTDefinition getRESTDefinition(String nsName){
		return restDefinitions.get(nsName);
	}

	/**
	 * This is to update a single Resource.
	 * @param restResource
	 */
	public void update(RESTResource restResource){
		if (restResource != null)
			_update(new RESTResource[]{restResource});
	}
	/**
	 * This function has to be called whenever there is a change in the NSNodes of the Service.
	 * It goes through each operation in the REST Descriptor sees if the operations and parameters in it
	 * are match with ones that are in actual NSService nodes.
	 */
	public void update()
	{
		Map<String, RESTResource> restResources = getRESTResources();
		// With no resources nothing runs, including the pruning of definitions.
		if (restResources.size() > 0)
			_update(restResources.values().toArray(new RESTResource[restResources.size()]));
	}

	/**
	 * All resources are rebuilt first and pruning runs last, so definitions that operations newly
	 * require are counted before unused ones are dropped.
	 */
	private void _update(RESTResource[] restResources)
	{
		// Get the Namespace associated with this Service node
		for (RESTResource restResource : restResources)
			updateResource(restResource, getNamespace());
		//Remove REST Definitions that are not used by any of the Rest Operations
		checkAndRemoveUnusedDefinitions();
	}

	private void updateResource(RESTResource restResource, Namespace namespace){
		addOperationsToResource(restResource, namespace);
	}
	/**
	 * For each NSNode within NSInterface and create the associated NSRESTOperation and add that to the restResource
	 * @param restResource
	 * @param ns
	 */
	private void addOperationsToResource(RESTResource restResource, Namespace ns){
		Map<String, RESTOperation> existingOperations = restResource.getOperations();
		// Only an NSInterface node contributes operations. For any other node, or none, only the
		// removal step below applies.
		NSNode node = ns.getNode(NSName.create(restResource.getNsName()));
		//	 Construct RESTOperations based on the nodes within the resource
		if (node instanceof NSInterface){
			NSNode[] nodes = ((NSInterface)node).getNodes();
			if (nodes != null)
				for (NSNode childNode : nodes){
					// A child whose name maps to no operation type yields null and is skipped.
					RESTOperation operation = createOperationFromNode(childNode);
					if (operation != null){
						// The merge must come before addOperation, so the previous operation of
						// the same type is read before the new one can replace it.
						if (existingOperations != null)
							mergeOperation(operation,existingOperations);
						restResource.addOperation(operation);
					}
				}
		}
		//Remove Operations that are no longer present in the NSService nodes
		Collection<RESTOperation> restOperations = restResource.getOperations().values();
		for (RESTOperation operation : restOperations){
			//Get the NSName and access NSName
			String nsName = operation.getNsName();
			// An operation whose service is gone from the namespace is removed by the type parsed
			// from its node name.
			if (ns.getNode(NSName.create(nsName)) == null) {
				RESTOperationType operationType = RESTOperation.getTypeFromNodeName(NSName.create(nsName).getNodeName().toString());
				//Remove the RESTOperation from restResource
				if (operationType != null)
					restResource.deleteOperation(operationType);
			}

		}
	}

	private void mergeOperation(RESTOperation operation, Map<String, RESTOperation> existingOperations){
		// Previous operations are looked up by the enum name of the operation type, so the map
		// must be keyed that way.
		RESTOperation existingOperation = existingOperations.get(operation.getOperationType().name());
		if (existingOperation != null){
			//Only consums, produces and source field values are taken into account.
			operation.setConsumes(existingOperation.getConsumes());
			operation.setProduces(existingOperation.getProduces());
			Map<String, RESTParam> existingParams = existingOperation.getParameters();
			Map<String, RESTParam> params = operation.getParameters();
			if (existingParams != null && params != null){
				Set<String> paramNames = params.keySet();
				for (String paramName : paramNames){
					RESTParam existingParam = existingParams.get(paramName);
					RESTParam param = params.get(paramName);
					if (existingParam != null && param != null)
						//Both have params with same name
						param.setSource(existingParam.getSource());
				}
			}
		}
	}
	/**
	 * Create a RESTOperation based on the NSNode passed in
	 * @param node
	 * @return
	 */
	private RESTOperation createOperationFromNode(NSNode node){
		// The node name alone decides the operation type; a name that maps to no type produces no
		// operation.
		RESTOperationType operationType =  RESTOperation.getTypeFromNodeName(node.getNSName().getNodeName().toString());
		if(operationType != null) {
			RESTOperation operation =  new RESTOperation(operationType);
			//set the full NS Name e.g: /folder/folder/service:[get]
			operation.setNsName(node.getNSName().getFullName());
			operation.setDescription(node.getComment());
			addParametersAndResponse(operation, node);
			return operation;
		}
		return null;
	}
	/**
	 * <pre>
	 * Use the input and output signatures of the NSService and create RESTParam s for each parameter within.
	 * Top-level parameters start with RESTParamSourceType "FORMDATA", records with "BODY".
	 *  if the NSService signature defines a record it's fields get added to the definitions of this Operation.
	 *  
	 * </pre>
	 * @param operation
	 * @param node
	 */
	private void addParametersAndResponse(RESTOperation operation, NSNode node){
		//Using NSSignature i.e service.getSignature
		NSSignature signature = null;

		// A node that is not a service, or has no signature, gets no parameters and no responses,
		// not even the 200 and 401 ones.
		if (node != null && node instanceof NSService)
			signature = ((NSService)node).getSignature();
		if (signature == null) 
			return;
		NSRecord input = signature.getInput();
		NSField[] fields = input.getFields();
		// For each NSField define a RESTParam
		int bodyParamsCount = 0;
		ArrayList<RESTParam> requestParams = new ArrayList<RESTParam>();
		Map<String, NSField> definitionsToBeDefined =  new HashMap<String, NSField>();

		for(NSField field : fields) {
			RESTParam param = getParamFromNSField(field, operation, definitionsToBeDefined);
			requestParams.add(param);
			if (param.getSource().equals(RESTParamSourceType.BODY))
				//Count params that go into the Body
				bodyParamsCount++ ;
		}
		// Define REST Definitions
		while(definitionsToBeDefined != null && definitionsToBeDefined.size() > 0){
			// Each round defines one level of nested records and returns the names found one level
			// deeper. A record this operation already defined is only checked for recursion, not
			// expanded again, which ends the loop for self-referencing records.
			definitionsToBeDefined = createDefinitionsFromField(operation, definitionsToBeDefined); 
		}
		if (requestParams.size() > 0){
			//Create Definition for Body params, if more than a single field of source -BODY exists
			RESTDefinition definition = null;

			// Two or more BODY params are wrapped into one generated definition named like
			// "/folder/service:[get]_bodyParameters", referenced by a single "bodyParameters"
			// param. A single BODY param is added to the operation directly.
			if (bodyParamsCount > 1 ){
				//Create a new Definition for all body params
				definition = new RESTDefinition(operation.getNsName()+"_bodyParameters");
				definition.setAutoGenerated(true);
			}
			for (RESTParam parameter : requestParams.toArray(new RESTParam[0])){
				// Once any body param exists, every non-body param is sent as HEADER; with none,
				// all params keep FORMDATA.
				if (bodyParamsCount >= 1 ){
					if (parameter.getSource().equals(RESTParamSourceType.BODY))
					{
						if ( definition != null)
							//Add this parameter into definition
							definition.addParameter(parameter);
						else
							//Add to operation
							operation.addParameter(parameter);
					}else{
						//Add Any other source as Header
						parameter.setSource(RESTParamSourceType.HEADER);
						operation.addParameter(parameter);
					}	
				}else{
					//No Body params, so add all params into operation
					operation.addParameter(parameter);
				}
			}
			// The definition is non-null here because it was created under this same condition
			// above.
			if (bodyParamsCount > 1 ){
				RESTParam param = new RESTParam("bodyParameters", RESTParamSourceType.BODY, 
						RESTParamType.REFERENCE, null, true);

				param.setReferenceDefinition(definition.getNsName());
				operation.addParameter(param);
				//Add this definition to the Resource
				addRESTDefinition(definition);
				//Add to required Definitions to avoid deletion on update
				operation.addRequiredDefinition(definition.getNsName());
			}
		}
		//Create a RESTParam for output signature
		NSRecord output = signature.getOutput();
		// All output fields always go into one generated definition named like
		// "/folder/service:[get]_$response", which the response param references. An output with
		// no fields clears the response param.
		if (output != null){
			fields = output.getFields();
			// For each NSField define a RESTParam
			ArrayList<RESTParam> responseParams = new ArrayList<RESTParam>();
			// A fresh map, so names already queued for the input are not processed again.
			definitionsToBeDefined =  new HashMap<String, NSField>();
			for(NSField field : fields) {
				RESTParam param = getParamFromNSField(field, operation,definitionsToBeDefined);
				responseParams.add(param);
			}
			// Define REST Definitions
			while(definitionsToBeDefined != null && definitionsToBeDefined.size() > 0){
				definitionsToBeDefined = createDefinitionsFromField(operation, definitionsToBeDefined); 
			}
			if (responseParams.size() == 0)
				operation.setResponseParam(null);
			else{
				//Create a Definition
				RESTDefinition definition = new RESTDefinition(operation.getNsName()+"_$response");
				definition.setAutoGenerated(true);
				for (RESTParam parameter : responseParams.toArray(new RESTParam[0]))
					definition.addParameter(parameter);
				RESTParam parameter = new RESTParam("reseponse", RESTParamSourceType.BODY, 
						RESTParamType.REFERENCE, null, true);

				parameter.setReferenceDefinition(definition.getNsName());
				operation.setResponseParam(parameter );
				//Add this definition to the Resource
				addRESTDefinition(definition);
				//Add to required definitions to avoid deletion on update
				operation.addRequiredDefinition(definition.getNsName());
			}
		}
		//Add 200 Successful Response
		RESTResponse response = new RESTResponse("200", "Successful", true);
		operation.addResponse(response);
		//Add 401 Access Denied Response
		response = new RESTResponse("401", "Access Denied", false);
		operation.addResponse(response);
	}

	// Field types: 1 = string, 2 = record, 3 = object, 4 = record reference
	private RESTParam getParamFromNSField(NSField field, RESTOperation operation,Map<String, NSField> definitionsToBeDefined){
		// Every param starts as FORMDATA and is required unless the field is optional. Record
		// fields are switched to BODY below.
		RESTParam restParam =  new RESTParam(field.getDisplayName(), RESTParamSourceType.FORMDATA,
				getRESTParamTypeFromNSField(field), field.getComment(), !field.isOptional());

		// A param is an array for one dimension, for a two-dimensional string table, or for a
		// byte-array object. Byte arrays are checked in both spellings, "byte []" and "byte [ ]".
		if (field.getDimensions() == 1)
			//Set Array
			restParam.setArray(true);
		else if (field.getDimensions() == 2 && field.getType() == NSField.FIELD_STRING)
			//Set Array for a string table
			restParam.setArray(true);
		else if (field.getType() == NSField.FIELD_OBJECT && (field.getJavaWrapperTypeString().equals("byte []")|| field.getJavaWrapperTypeString().equals("byte [ ]")))
			restParam.setArray(true);

		// An inline record (type 2) gets a definition named after the operation and field, e.g.
		// "/folder/service:[get].address". A record reference (type 4) reuses the target record's
		// name, so operations that reference the same record share one definition.
		if (field.getType() == NSField.FIELD_RECORD || field.getType() == NSField.FIELD_RECORDREF){
			NSRecord record = (NSRecord)field;
			String definitionName;
			if (field.getType() == NSField.FIELD_RECORD)
				definitionName = operation.getNsName()+"."+field.getDisplayName();
			else{
				NSRecordRef recordRef = (NSRecordRef)record;
				definitionName = recordRef.getTargetName().toString();
			}
			restParam.setReferenceDefinition(definitionName);
			restParam.setSource(RESTParamSourceType.BODY);
			definitionsToBeDefined.put(definitionName, field);
		}
		return restParam;
	}
	/**
	 * Creates RESTDefinitions for the NSFields in the definitionsTobeDefined passed in.
	 * Also returns the list of nested definitions to be created.
	 * @param definitionsToBeDefined
	 * @return -Map of fields for, which nested definitions have to be created.
	 */
	private Map<String, NSField> createDefinitionsFromField(RESTOperation operation, Map<String, NSField> definitionsToBeDefined){
		// Names found inside this level's records collect here for the next round.
		Map<String, NSField> nestedDefinitionsToBeDefined =  new HashMap<String, NSField>();
		RESTDefinition definition;
		NSField field;
		for (String definitionName : definitionsToBeDefined.keySet()){
			definition = getRESTDefinition(definitionName);
			// A definition this operation has already built is not built again; it is recursive
			// only when its own record leads back to it. Any other one, even one stored by an
			// earlier update, is rebuilt below, so the definitions nested in it are required again.
			if (definition != null && operation.isRequiredDefinition(definitionName)){
				//Check if it is a Recursive definition
				if (leadsTo(definitionsToBeDefined.get(definitionName), definitionName, new HashSet<String>()))
					//Recursive definition
					definition.setRecursive(true);
				continue;
			}
			definition = new RESTDefinition(definitionName);
			field = definitionsToBeDefined.get(definitionName);
			if (field.getType() == NSField.FIELD_RECORD || field.getType() == NSField.FIELD_RECORDREF){
				NSRecord record = (NSRecord)field;
				if (field.getType() == NSField.FIELD_RECORD)
					definition.setAutoGenerated(true);
				else
					definition.setAutoGenerated(false);
				if (!Strings.isEmpty(record.getComment()))
					definition.setDescription(record.getComment());

				NSField[] fields = record.getFields();
				// A reference whose document is missing has no fields.
				if (fields != null)
					for (NSField childField : fields){
						RESTParam param = getParamFromNSField(childField, operation,nestedDefinitionsToBeDefined);
						definition.addParameter(param);
					}
				addRESTDefinition(definition);
				// Listing it as required keeps checkAndRemoveUnusedDefinitions from dropping it.
				operation.addRequiredDefinition(definition.getNsName());
			}
		}
		return nestedDefinitionsToBeDefined;
	}
	/**
	 * True when the record of the field holds, at any depth, a reference to the named definition.
	 * seen stops the walk at references already followed.
	 */
	private boolean leadsTo(NSField field, String definitionName, Set<String> seen){
		NSField[] fields = ((NSRecord)field).getFields();
		if (fields != null)
			for (NSField childField : fields){
				if (childField.getType() == NSField.FIELD_RECORDREF && ((NSRecordRef)childField).getTargetName().toString().equals(definitionName))
					return true;
				if ((childField.getType() == NSField.FIELD_RECORD || childField.getType() == NSField.FIELD_RECORDREF && seen.add(((NSRecordRef)childField).getTargetName().toString()))
						&& leadsTo(childField, definitionName, seen))
					return true;
			}
		return false;
	}
	private RESTParamType getRESTParamTypeFromNSField(NSField field){
		int type = field.getType();
		// Any type or Java class not matched below stays BINARY.
		RESTParamType paramType = RESTParamType.BINARY;

		if  (type == NSField.FIELD_STRING){
			if (field.isPasswordField())
				paramType = RESTParamType.PASSWORD;
			else
				paramType = RESTParamType.STRING;
		}
		else if (type == NSField.FIELD_OBJECT){
			String javatype = field.getJavaWrapperTypeString();
			if (javatype.equals("java.lang.Byte")) {
				paramType = RESTParamType.BYTE;
			}
			else if (javatype.equals("java.lang.Boolean")) {
				paramType =  RESTParamType.BOOLEAN;
			}else if (javatype.equals("java.util.Date")){
				paramType = RESTParamType.DATE;
			}
			else if (javatype.equals("byte []")|| javatype.equals("byte [ ]")) {
				paramType =  RESTParamType.BYTE;
			}
			else if (javatype.equals("java.lang.Integer")) {
				paramType =  RESTParamType.INTEGER;
			}
			else if (javatype.equals("java.lang.Short")) {
				paramType =  RESTParamType.INTEGER;
			}
			else if (javatype.equals("java.lang.Long")) {
				paramType =  RESTParamType.LONG;
			}
			else if (javatype.equals("java.lang.Double")) {
				paramType =  RESTParamType.DOUBLE;
			}
			else if (javatype.equals("java.lang.Float")) {
				paramType =  RESTParamType.FLOAT;
			}
			else if (javatype.equals("java.lang.Character")) {
				paramType =  RESTParamType.STRING;
			}
			else if (javatype.equals("java.math.BigDecimal")) {
				paramType =  RESTParamType.DOUBLE;
			}
			else if (javatype.equals("java.math.BigInteger")) {
				paramType =  RESTParamType.LONG;
			}
		}else if (type == NSField.FIELD_RECORD || field.getType() == NSField.FIELD_RECORDREF)
			paramType =  RESTParamType.REFERENCE;
		return paramType;
	}

	/**
	 * Check if Map is Empty and return true of so.
	 * @param map
	 * @return
	 */
	private boolean isMapEmpty(Map map){
		if (map == null || map.size() == 0)
			return true;
		return false;
	}
	/**
	 * Remove Rest Definitions that are not required by the Operations
	 */
	private void checkAndRemoveUnusedDefinitions(){

		Map<String, RESTDefinition> existingDefinitions = getRESTDefinitions();
		// Nothing is pruned when there are no definitions or no resources.
		if (isMapEmpty(existingDefinitions))
			return;
		Map<String, RESTResource> restResources = getRESTResources();
		if (isMapEmpty(restResources))
			return;
		// Only names some operation lists as required are kept. Any other definition is dropped,
		// including ones added through addRESTDefinition that no operation lists.
		Map<String, RESTDefinition> neededDefinitions = new HashMap<String, RESTDefinition>();
		Map<String, RESTOperation> operations;
		for (RESTResource restResource : restResources.values()){
			operations = restResource.getOperations();
			if (isMapEmpty(operations))
				continue;
			for (RESTOperation restOperation : operations.values()){
				List<String> requiredDefinitions = restOperation.getRequiredDefinitions();
				if (requiredDefinitions == null || requiredDefinitions.size() == 0)
					continue;
				for (String requiredDefinition : requiredDefinitions.toArray(new String[0]))
				{
					neededDefinitions.put(requiredDefinition, existingDefinitions.get(requiredDefinition));
				}
			}
		}
		// Installing a new map means a map fetched earlier from getRESTDefinitions keeps the old
		// entries.
		setRESTDefinitions(neededDefinitions);
	}
}

package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchResult;
import com.wm.lang.ns.search.SearchUtil;
import com.wm.lang.ns.search.Searchable;
import com.wm.lang.ns.search.TriggerBody;
import com.wm.msg.ConditionFactory;
import com.wm.msg.Filter;
import com.wm.msg.ICondition;
import com.wm.msg.IMessage;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Subclass of NSTrigger.  Adds information used by broker triggers that is
 * not required by other types of triggers.
 */

public abstract class NSBrokerLocalTrigger extends NSTrigger implements Searchable {

  /*
   * Maximum number of documents which should be prefetched
   * by the trigger.
   */
  protected int docsPrefetchMax;

  /*
   * Minimum number of documents which should be prefetched by the
   * trigger.  The trigger will not attempt to prefetch documents if the
   * number of unacked documents exceeds this number.
   */
  protected int docsPrefetchMin;

  /*
   * Transport Ack Size
   */
  protected int transportAckSize;

  /*
   * Flags to indicate whether trigger processing or retreival are suspended.
   */
  protected boolean processingSuspended;
  protected boolean retrievalSuspended;

  /*
   * Conditions which determine where to route documents received from
   * the trigger.
   */
  protected ICondition[] conditions;

  /*
   * XML string that specifies this trigger's endpoint (Subscriber ID).
   */
  private String namedObjectString;

  public static final String PRIORITY_PROCESSING        = "priorityEnabled";
  protected boolean priorityProcessingInd;

  public static final NSTriggerType BROKER_TRIGGER = NSTriggerType.create("broker-trigger");

  static final String KEY_CONDITION_TYPE = "type";
  static final String KEY_CONDITION_DATA = "data";
  public static final String KEY_TRANSPORT_ACK_SIZE = "transportAckSize";
  public static final String KEY_DELIVERY_FLAG = "deliverEnabled";
  public static final String KEY_EXECUTE_FLAG = "executeEnabled";
  public static final String KEY_DOC_PREFETCH_MAX = "docsPrefetchMax";
  public static final String KEY_DOC_PREFETCH_MIN = "docsPrefetchMin";
  public static final String KEY_PROCESSING_SUSPENDED = "processingSuspended";
  public static final String KEY_RETRIEVAL_SUSPENDED = "retrievalSuspended";
  public static final String KEY_CONDITIONS = "conditions";

  /**
   * Creates a node representing a broker trigger.
   *
   * @param parent the parent object
   * @param values The name of the node, package, and revision.
   */
  protected NSBrokerLocalTrigger(Namespace parent, IData values) {
    // The default constructor gives the node the "broker-trigger" type. Subclasses that need
    // another trigger type use the three-argument constructor.
    super(parent, values, NSTriggerType.create("broker-trigger"));
  }

  protected NSBrokerLocalTrigger(Namespace parent, IData values, NSTriggerType type) {
    super(parent, values, type);

  }
  /**
     * Returns whether this trigger is suspended for processing.
     */
    public boolean isProcessingSuspended() {
        return processingSuspended;
    }

    /**
     * Sets the processingSuspended flag.
     *
     * @param flag If true, specifies that this trigger is suspended for processing.
     */
    public void setProcessingSuspended(boolean flag) {
        this.processingSuspended = flag;
    }

    /**
     * Returns whether this trigger is suspended for retrieval.
     */
    public boolean isRetrievalSuspended() {
        return retrievalSuspended;
    }

    /**
     * Sets the retrievalSuspended flag.
     *
     * @param flag If true, specifies that this trigger is suspended for retrieval.
     */
    public void setRetrievalSuspended(boolean flag) {
        this.retrievalSuspended = flag;
    }

  /**
   * Sets the priority processing indicator.
   * @param priorityProcessing priority processing indicator
   *
   */
  public void setPriorityProcessingInd(boolean priorityProcessing) {
    priorityProcessingInd = priorityProcessing;
  }
  /**
   * Returns the priority processing indicator.
   * @return priority processing indicator
   */
  public boolean getPriorityProcessingInd() {
    return priorityProcessingInd;
  }

  /**
   * Returns the maximun number of document to prefetch from this trigger.
   */
  public int getMaxDocsPrefetch() {
    return docsPrefetchMax;
  }

  /**
   * Sets the maximum number of documents to prefetch by this trigger.
   *
   * @param maxDocs The maximum number of documents to prefetch.
   */
  public void setMaxDocsPrefetch(int maxDocs) {
    docsPrefetchMax = maxDocs;
  }

  /**
   * Returns the minimum number of documents to prefetch by this trigger.
   */
  public int getMinDocsPrefetch() {
    return docsPrefetchMin;
  }

  /**
   * Sets the minimum number of document to prefetch by this trigger.
   *
   * @param minDocs The minimum number of documents to prefetch.
   */
  public void setMinDocsPrefetch(int minDocs) {
    docsPrefetchMin = minDocs;
  }

  /**
   * Returns true if this trigger uses batch transport acks
   *
   * @return true if batch transport acks are enabled
   */
  public boolean isBatchTransportAck(){
      // A size of 1, the default from init(), or less means each document is acked on its own.
      // Only 2 or more turns on batching.
      return transportAckSize > 1;
  }

  /**
   * Gets the number of documents that should be batched together
   * before sending the transport ack.
   *
   * @return the number of documents in a batch
   */
  public int getTransportAckSize(){
      return transportAckSize;
  }

  /**
   * Sets the number of documents that should be batched together
   * before sending the transport ack.
   *
   * @param size the number of documents in a batch
   */
  public void setTransportAckSize(int size){
      transportAckSize = size;
  }

  /**
   * Returns the trigger's conditions.
   */
  public ICondition[] getConditions() {
    return conditions;
  }

  /**
   * Returns the trigger condition with the given name.
   */
  public ICondition getCondition(String name) {
      // Conditions are checked in array order, and the first name match wins. The name match is
      // case-sensitive. A trigger without conditions has none to find.
      if (conditions == null) return null;
      for (ICondition condition : conditions) {
          if (condition.getName().equals(name)) {
              return condition;
          }
      }
      return null;
  }

  /**
   * Sets the trigger's conditions.
   *
   * @param conds A list of ICondition.
   */
  public void setConditions(ICondition[] conds) {
    this.conditions = conds;
  }

  /**
   * Gets the XML string which specifies this trigger's endpoint (subscriber ID).
   *
   * @return string in XML format
   */
  public String getNamedObjectString()
  {
      return namedObjectString;
  }

  /**
   * Given an IMessage, determine which service should receive it.
   *
   * @param  data The data which is used to resolve the service.
   * @return An NSName for the service, or null if none was found.
   */
  public NSName resolveServiceName(IMessage data) {

      // The first condition in array order that is satisfied decides the service. Reordering the
      // conditions can change the routing, and null means no condition matched.
      if (conditions == null) return null;
      for (ICondition condition : conditions) {
          if (condition.isSatisfied(data)) {
              return condition.getServiceName();
          }
      }
      return null;
  }

  //---------------------------------------------------------------------
  // N S N o d e   O V E R R I D E S

  /**
   * Returns a list of references to other NSNodes that can be used
   * by namespace search routines.
   */
  public NSReference [] getDependencies() {

      // With no conditions and neither service name set, there is nothing to reference, so the
      // shared empty reference array is returned.
      if (conditions == null && resolverSvcName == null && resourceMonitoringSvcName == null) {
          return NSReference.REFERENCE_NONE;
      }

      // The sets remove duplicates, so a document or service used by several conditions appears
      // once. Element order in each set is not defined.
      Set<NSName> documents = new HashSet<>();
      Set<NSName> services = new HashSet<>();

      // loop through the conditions
      if (conditions != null) {
          for (ICondition condition : conditions) {
              List list = condition.getMessageTypes();
              // A condition with no message types adds only its service, and only when that
              // service is not null.
              if (list.isEmpty()) {
                  NSName serviceName = condition.getServiceName();
                  if (serviceName != null) {
                      services.add(serviceName);
                  }
              }  else {
                  for (Object obj : list) {
                      String msgType = (String) obj;
                      documents.add(NSName.create(msgType));
                      NSName serviceName = condition.getServiceName();
                      services.add(serviceName);
                  }
              }
          }
      }

      // The resolver and resource-monitoring services are dependencies too, so refactoring either
      // one is tracked.
      if (getResolverServiceName() != null) {
          services.add(getResolverServiceName());
      }
      if (getResourceMonitoringSvcName() != null) {
          services.add(getResourceMonitoringSvcName());
      }

      // create an array
      NSReference[] dependencies =  new NSReference[documents.size() + services.size()];
      int count = 0;
      for (NSName document : documents) {
          dependencies[count++] = new NSReference(document, null);
      }
      for (NSName service : services) {
          dependencies[count++] = new NSReference(service, null);
      }


      return dependencies;
  }

  /**
   * Retuns a list of document(record) names involved.
   * @return names of documents
   */
  public String[] getDocumentNames() {
      // The result is null when there are no conditions at all. When conditions exist but name no
      // message types, it is an empty array. Names are unique and in no set order.
      String[] documentNames = null;
      if (conditions != null) {
          Set<String> documents = new HashSet<>();
          // loop through the conditions
          for (ICondition condition : conditions) {
              List list = condition.getMessageTypes();
              if (!list.isEmpty()) {
                  for (Object obj : list) {
                      String msgType = (String) obj;
                      documents.add(msgType);
                  }
              }
          }
          documentNames = documents.toArray(new String[documents.size()]);
      }
      return documentNames;
  }

  /**
   * Called when the trigger's name has changed due to a namespace refactor
   * command.  If this NSNode depends on oldName, it should update the
   * node that points to oldName so that it now references newName.  If this
   * node does not depend on oldName, then this method should be ignored.
   *
   * @param oldName The old NSName of a node referenced by this NSNode.
   * @param newName the new NSName for oldName
   * @return true if the node's data was modified as a result of this call
   */
  public boolean nodeChanged(NSName oldName, NSName newName)
  {
      // Nothing that could hold a reference means nothing to update, so no change is reported.
      if (conditions == null && resolverSvcName == null && resourceMonitoringSvcName == null) {
          return false;
      }

      boolean changed = false;
      if (conditions != null) {
          for (int i=0; i<conditions.length; i++) {
              changed |= conditions[i].updateReferences(oldName, newName);
          }
      }
      if (oldName == resolverSvcName) {
          resolverSvcName = newName;
          changed = true;
      }
      if (oldName == resourceMonitoringSvcName) {
          resourceMonitoringSvcName = newName;
          changed = true;
      }
      // True is returned only when a condition or either service name referred to oldName.
      return changed;
  }

  /**
   * Converts the Conditions array into an IData array so that the conditions
   * can be persisted.
   */
  protected IData[] persistConditions() {
    // Null conditions persist as null, not as an empty array. buildConditions turns both null and
    // empty back into null.
    if (conditions == null)  return null;
    IData[] data = new IData[conditions.length];
    for (int i = 0; i < conditions.length; i++) {
        data[i] = IDataFactory.create();
        IDataCursor dc = data[i].getCursor();
        // Each entry stores the condition type next to its data. buildConditions uses the type to
        // find the ConditionFactory, so both keys must stay in step with it.
        dc.insertAfter(KEY_CONDITION_TYPE, conditions[i].getType());
        dc.insertAfter(KEY_CONDITION_DATA, conditions[i].getAsData());
        dc.destroy();
    }
    return data;
  }

  /**
   * Builds Conditions from their persisted form (IData array).
   * @see #getAsData
   * @param data
   */
  public void buildConditions(IData[] data) {
    // Null or empty input clears the conditions to null rather than to an empty array.
    if (data == null || data.length == 0) {
        conditions = null;
        return;
    }

    List<ICondition> list = new ArrayList<>();

    for (int i = 0; i < data.length; i++) {
        IDataCursor dc = data[i].getCursor();
        String type = (String) IDataUtil.get(dc, KEY_CONDITION_TYPE);
        ConditionFactory fac = ConditionFactory.getInstance(type);
        // An entry whose type has no factory is dropped without error.
        if (fac == null) {
            dc.destroy();
        }
        else {
        // An entry with a missing or null data value is also dropped. If every entry is dropped,
        // the result is an empty array, not null.
        if (dc.first(KEY_CONDITION_DATA) && dc.getValue() != null) {
            IData condData = (IData) dc.getValue();
            list.add(fac.create(condData));
            dc.destroy();
        }
        else {
            dc.destroy();
        }
        }
    }
    setConditions(list.toArray(new ICondition[list.size()]));
  }

  /**
   * Returns the node data for this trigger. The broker trigger settings are
   * added to the trigger record of the base node data:
   *
   *   [i]trigger (IData)
   *          [i]conditions (Object, IData[])
   *          [i]processingSuspended (String)
   *          [i]retrievalSuspended (String)
   *          [i]transportAckSize (String)
   *          [i]deliverEnabled (String)
   *          [i]executeEnabled (String)
   *          [i]docsPrefetchMax (String)
   *          [i]docsPrefetchMin (String)
   *          [i]priorityEnabled (String)
   *          [i]namedObjectString (String)
   *
   */
  public IData getAsData() {

    // get trigger(0) data from base class
    IData data = super.getAsData();

    // Add the trigger level information
    IDataCursor dc = data.getCursor();
    // If the base data has no "trigger" record, the whole result is null rather than the base
    // data.
    if (!dc.first("trigger")) return null;

    // insert values into trigger data (2)
    IData localInfo = (IData)dc.getValue();
    dc.destroy();
    dc = localInfo.getCursor();

    // insertAfter adds each key after the previous one, so the record keeps this key order.
    // setFromData looks keys up by name, so the order is not needed for reading.
    dc.insertAfter(KEY_CONDITIONS, persistConditions());
    dc.insertAfter(KEY_PROCESSING_SUSPENDED, String.valueOf(processingSuspended));
    dc.insertAfter(KEY_RETRIEVAL_SUSPENDED, String.valueOf(retrievalSuspended));
    dc.insertAfter(KEY_TRANSPORT_ACK_SIZE, String.valueOf(transportAckSize));
    dc.insertAfter(KEY_DELIVERY_FLAG, String.valueOf(canDeliver));
    dc.insertAfter(KEY_EXECUTE_FLAG, String.valueOf(canExecute));
    dc.insertAfter(KEY_DOC_PREFETCH_MAX, String.valueOf(docsPrefetchMax));
    dc.insertAfter(KEY_DOC_PREFETCH_MIN, String.valueOf(docsPrefetchMin));
    dc.insertAfter(PRIORITY_PROCESSING, String.valueOf(priorityProcessingInd));
    dc.insertAfter("namedObjectString", namedObjectString);
    dc.destroy();

    // insert values into node data (0)
    dc = data.getCursor();
    dc.setValue(localInfo);

    return data;
  }

  /**
   * Resets the settings to their defaults: processing and retrieval are not
   * suspended, transportAckSize = 1, docsPrefetchMax = 10, docsPrefetchMin = 4.
   *
   */
  protected void init() {
    // These defaults match the fallbacks in setFromData, so an absent key and a fresh trigger end
    // up with the same values. priorityProcessingInd is not reset here.
    processingSuspended = false;
    retrievalSuspended = false;
    transportAckSize = 1;
    canDeliver = true;
    canExecute = true;
    docsPrefetchMax = 10;
    docsPrefetchMin = 4;
    redeliveryDelay = 10000;
    namedObjectString = null;
  }


  /**
   * Sets trigger information from node data. The broker trigger settings are
   * read from the trigger record of the node data:
   *
   *   [i]trigger (IData)
   *          [i]conditions (Object, IData[])
   *          [i]processingSuspended (String)
   *          [i]retrievalSuspended (String)
   *          [i]transportAckSize (String)
   *          [i]deliverEnabled (String)
   *          [i]executeEnabled (String)
   *          [i]docsPrefetchMax (String)
   *          [i]docsPrefetchMin (String)
   *          [i]priorityEnabled (String)
   *          [i]namedObjectString (String)
   */
  public void setFromData(IData data) {

    // initialize fields
    init();

    if (data == null) return;

    // get trigger(0) data from base class
    super.setFromData(data);
    auditSettings = new AuditSettings();

    // get trigger info
    IDataCursor dc = data.getCursor();
    // Without a "trigger" record, the base settings are loaded but all broker settings stay at
    // their defaults.
    if (!dc.first("trigger")) return;

    // get trigger data (2)
    IData localInfo = (IData)dc.getValue();
    dc.destroy();
    dc = localInfo.getCursor();

    if (dc.first(KEY_CONDITIONS)) {
        buildConditions((IData[]) dc.getValue());
    } else {
        setConditions(null);
    }
    boolean suspended;
    // Boolean.parseBoolean gives true only for "true" in any letter case. Any other text gives
    // false, and a missing value keeps false from init().
    if (dc.first(KEY_PROCESSING_SUSPENDED) && dc.getValue() != null) {
        suspended = Boolean.parseBoolean((String)dc.getValue());
        processingSuspended = suspended;
    }
    if (dc.first(KEY_RETRIEVAL_SUSPENDED) && dc.getValue() != null) {
        suspended = Boolean.parseBoolean((String)dc.getValue());
        retrievalSuspended = suspended;
    }
    // A key that is present with a null value falls back to 1. Text that is not a number makes
    // Integer.parseInt throw NumberFormatException, which stops the load.
    if (dc.first(KEY_TRANSPORT_ACK_SIZE)) {
        int txackSize = 1;
        String strTxackSize = null;
        if (dc.getValue() != null) {
            strTxackSize = (String)dc.getValue();
            txackSize = Integer.parseInt(strTxackSize);
        }
        transportAckSize=txackSize;
    } else {
        transportAckSize = 1;
    }
    if (dc.first(KEY_DELIVERY_FLAG)) {
        boolean delivery = true;
        if (dc.getValue() != null) {
           delivery = Boolean.parseBoolean((String)dc.getValue());
        }
        canDeliver=delivery;
    } else {
        canDeliver = true;
    }
    if (dc.first(KEY_EXECUTE_FLAG)) {
        boolean execute = true;
        if (dc.getValue() != null) {
           execute = Boolean.parseBoolean((String)dc.getValue());
        }
        canExecute =execute;
    } else {
        canExecute = true;
    }
    // The prefetch limits use the same rule: a null value falls back to 10 or 4, and text that is
    // not a number throws. No check is made that min is at most max.
    if (dc.first(KEY_DOC_PREFETCH_MAX)) {
        int maxDocs = 10;
        String strMaxDocs = null;
        if (dc.getValue() != null) {
           strMaxDocs = (String)dc.getValue();
           maxDocs = Integer.parseInt(strMaxDocs);
        }
        this.docsPrefetchMax = maxDocs;
    } else {
        this.docsPrefetchMax = 10;
    }
    if (dc.first(KEY_DOC_PREFETCH_MIN)) {
        int minDocs = 4;
        String strMinDocs = null;
        if (dc.getValue() != null) {
           strMinDocs = (String)dc.getValue();
           minDocs = Integer.parseInt(strMinDocs);
        }
        this.docsPrefetchMin = minDocs;
    } else {
        this.docsPrefetchMin = 4;
    }
    // When this key is absent or null, priorityProcessingInd keeps whatever value it had before,
    // because init() does not reset it.
    if (dc.first(PRIORITY_PROCESSING) && dc.getValue() != null) {
        priorityProcessingInd = Boolean.parseBoolean((String)dc.getValue());
    }
    // An absent or null namedObjectString stays null, as set by init().
    if (dc.first("namedObjectString") && dc.getValue() != null) {
        namedObjectString = (String) dc.getValue();
    }
    dc.destroy();

  }

    // ---------------------------------------------------------------------
    // S e a r c h a b l e

    public SearchResult search(SearchCondition searchCondition)
    {
        SearchResult result = buildSearchResult();

        String searchString = searchCondition.getSearchString();
        SearchCondition.SearchStringType searchStringType = searchCondition.getSearchStringType();

        Collection<Item> items = new LinkedList<Item>();

        switch (searchStringType) {
        case NODE:
            result.addResult(searchNodeName(searchString));
            break;
        case FIELD:
            searchInFilter(searchString, items);
            result.addResult(items);
            break;
        // BOTH adds the node-name results first, then the filter matches.
        case BOTH:
            result.addResult(searchNodeName(searchString));
            searchInFilter(searchString, items);
            result.addResult(items);
            break;
        }
        return result;
    }

    private void searchInFilter(String searchString, Collection<Item> items)
    {
        ICondition[] conditions = getConditions();
        if (conditions == null) return;

        for (int conditionIndex = 0; conditionIndex < conditions.length; conditionIndex++)
        {
            List<MessageTypeFilterPair> messageTypeFilterPairs = conditions[conditionIndex].getMessageTypeFilterPairs();

            for (int msgTypeIndex = 0; msgTypeIndex < messageTypeFilterPairs.size(); msgTypeIndex++)
            {
                Filter filter = messageTypeFilterPairs.get(msgTypeIndex).getFilter();
                // A pair is searched in its filter and then in its umFilter. Each one adds at most
                // one item, because the inner loop stops at its first matching expression.
                if (filter != null && !Strings.isEmpty(filter.getSource()))
                {
                    List<String> filteredExp = SearchUtil.getPathFromExpression(filter.getSource(), true);
                    for (String filterExp : filteredExp)
                    {
                        if (SearchUtil.matches(searchString, filterExp))
                        {
                            // The path records the condition index, which filter kind matched, the
                            // pair index and the filter source, so the match can be found again
                            // inside the trigger.
                            String triggerPath = TriggerPathInfo.current().createPath(
                                    conditionIndex, "filter",
                                    msgTypeIndex, filter.getSource());
                            items.add(new Item(new TriggerBody(), triggerPath));
                            break;
                        }
                    }
                }

                String umFilter = messageTypeFilterPairs.get(msgTypeIndex).getUMFilter();
                if (!Strings.isEmpty(umFilter))
                {
                    List<String> filteredExp = SearchUtil.getPathFromExpression(umFilter, true);
                    for (String filterExp : filteredExp)
                    {
                        if (SearchUtil.matches(searchString, filterExp))
                        {
                            String triggerPath = TriggerPathInfo.current().createPath(
                                    conditionIndex, "umFilter",
                                    msgTypeIndex, umFilter);
                            items.add(new Item(new TriggerBody(), triggerPath));
                            break;
                        }
                    }
                }
            }
        }
    }

    public SearchResult searchForPath(SearchCondition searchCondition, Namespace ns){
      
        SearchResult result = buildSearchResult();
        Collection<Item> items = new LinkedList<Item>();
        String triggerPath = null;
        
        ICondition[] conditions = getConditions();
        // No conditions, or no matches at all, give null instead of an empty SearchResult, so
        // callers must check for null.
        if (conditions == null)
            return null;
        
        String wmPath = searchCondition.getSearchString();
        // The first path item names the document the search belongs to. The remaining items are
        // joined into a path relative to that document and matched against each filter expression.
        WmPathItem[] pathItems = WmPathInfo.parsePath(wmPath);

        String parentRef = null;
        if(pathItems[0].getNSName() != null && !pathItems[0].getNSName().isEmpty())
        {
          parentRef = pathItems[0].getNSName();
        }
        StringBuilder newWmPath = new StringBuilder();
        for (int i = 1; i < pathItems.length; i++)
        {
          newWmPath.append(pathItems[i].toString());
        }
        for (int conditionIndex = 0; conditionIndex < conditions.length; conditionIndex++)
        {
            List<MessageTypeFilterPair> messageTypeFilterPairs = conditions[conditionIndex].getMessageTypeFilterPairs();

            for (int msgTypeIndex = 0; msgTypeIndex < messageTypeFilterPairs.size(); msgTypeIndex++)
            {
                Filter filter = messageTypeFilterPairs.get(msgTypeIndex).getFilter();
                if (filter != null && !Strings.isEmpty(filter.getSource()))
                {
                    List<String> filteredExp = SearchUtil.getPathFromExpression(filter.getSource(), true);
                    for (String filterExp : filteredExp)
                    {
                      NSNode docNode = ns.getNode(NSName.create(messageTypeFilterPairs.get(msgTypeIndex).getMessageType())); 
                      // Filter expressions are matched only for pairs whose message type resolves
                      // to the named document and is a record. All other pairs are skipped.
                      if(docNode == null || !docNode.getNSName().getFullName().equals(parentRef) || !(docNode instanceof NSRecord))
                            continue;
                      boolean foundNode = false;
                      // The document's record is wrapped as a signature, so the path is resolved
                      // against its fields.
                      NSSignature sig = new NSSignature((NSRecord)docNode, null);
                      if(!Strings.isEmpty(SearchUtil.matchExpressions(filterExp, newWmPath.toString(), sig))){
                        foundNode = true;
                      }
                       if(foundNode){
                            triggerPath = TriggerPathInfo.current().createPath(
                                    conditionIndex, "filter",
                                    msgTypeIndex, filter.getSource());
                            items.add(new Item(new TriggerBody(), triggerPath));
                            break;
                        }
                    }
                }

                String umFilter = messageTypeFilterPairs.get(msgTypeIndex).getUMFilter();
                if (!Strings.isEmpty(umFilter))
                {
                    List<String> filteredExp = SearchUtil.getPathFromExpression(umFilter, true);
                    for (String filterExp : filteredExp)
                    {
                      NSNode docNode = ns.getNode(NSName.create(messageTypeFilterPairs.get(msgTypeIndex).getMessageType())); 
                      if(docNode == null || !docNode.getNSName().getFullName().equals(parentRef) || !(docNode instanceof NSRecord))
                            continue;
                      boolean foundNode = false;
                      NSSignature sig = new NSSignature((NSRecord)docNode, null);
                      if(!Strings.isEmpty(SearchUtil.matchExpressions(filterExp, newWmPath.toString(), sig))){
                        foundNode = true;
                      }
                        
                        if(foundNode)
                        {
                            triggerPath = TriggerPathInfo.current().createPath(
                                    conditionIndex, "umFilter",
                                    msgTypeIndex, umFilter);
                            items.add(new Item(new TriggerBody(), triggerPath));
                            break;
                        }
                    }
                }
            }
        }
        result.addResult(items);
        // An empty search gives null here, not an empty result.
        if(result.getItems().isEmpty())
          return null;
        else
          return result;
    }
  

}

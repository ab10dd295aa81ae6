/*
 * Holds the outcome of searching one namespace node: its name, package, type and lock status, the
 * matching items and result-level infos. It is built either from a ResultBuilder or by reading
 * back IData, and getIData writes the same data under SearchConstants keys, turning each item into
 * IData through SearchUtil.toIData. Items keep insertion order and may repeat, while infos ignore
 * an entry equal to one already held.
 */
package com.wm.lang.ns.search;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.coder.IDataCodable;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;

/**
 * Represents an search result. A search result contains the
 * the {@code nsName} of the service/flow/trigger/spec/doc where the items were found along with their location in the service/flow/trigger/spec/doc.
 *
 * */
public class SearchResult implements IDataCodable {

	private NSName nsName;
	private String nodePackage;
	private NSType type;
	private Integer lockStatus;

	private Collection<Item> items;
	private Collection<Info> infos;

	SearchResult(){
		// Both other constructors call this one first, so the collections exist before any field
		// is copied or any item is added.
		this.items = new LinkedList<Item>();
		this.infos = new LinkedHashSet<Info>();
	}

	SearchResult(ResultBuilder resultBuilder){
		this();
		this.nsName = resultBuilder.nsName;
		this.nodePackage = resultBuilder.nodePackage;
		this.type = resultBuilder.type;
		// The builder's int lock status is boxed here, so a builder that never had setLockStatus
		// called gives 0.
		this.lockStatus = resultBuilder.lockStatus;
	}

	public SearchResult(Namespace ns, IData data){
		this();
		String nsName = IDataUtil.getString(data.getCursor(), "nodeName");
		this.nsName = NSName.create(nsName);
		this.nodePackage = IDataUtil.getString(data.getCursor(),
				"nodePackage");
		// The type starts as a fresh NSType and is replaced only when the stored value is an
		// NSType, so a missing or differently typed entry keeps this default.
		this.type = NSType.create();
		Object typeObj = IDataUtil.get(data.getCursor(), "type");
		if(typeObj instanceof NSType) {
			this.type = (NSType)typeObj;
		}
		//This represents the service lock status.
		this.lockStatus = IDataUtil.getInt(data.getCursor(), "lockStatus", 0);
		IData itemIDataArray[] = IDataUtil.getIDataArray(data.getCursor(), "items");

		for(IData itemData :itemIDataArray){
			String itemPath = IDataUtil.getString(itemData.getCursor(), "itemPath");
			String locationTypeStr = IDataUtil.getString(itemData.getCursor(), "itemLocation");
			IData itemInfo[] = IDataUtil.getIDataArray(itemData.getCursor(), "info");
			// An itemLocation other than the five names below leaves the location type null; the
			// Item is still created and added with it.
			LocationType locationType = null;
			if(locationTypeStr.equals("FlowBody")){
				locationType = new FlowBody();
			}else if(locationTypeStr.equals("DocBody")){
				locationType = new DocBody();
			}else if(locationTypeStr.equals("Input")){
				locationType = new Input();
			}else if(locationTypeStr.equals("Output")){
				locationType = new Output();
			}else if(locationTypeStr.equals("TriggerBody")){
				locationType = new TriggerBody();
			}

			Item item = new Item(locationType, itemPath);

			if(itemInfo != null){
				for(int i=0;i<itemInfo.length;i++){
					// Each info entry's code string goes through Info.InfoCode.getInfoCode and is
					// paired with that entry's message.
					item.addItemInfo(new Info(Info.InfoCode.getInfoCode(IDataUtil.getString(itemInfo[i].getCursor(),"code")),IDataUtil.getString(itemInfo[i].getCursor(),"message")));
				}
			}
			this.addResult(item);
		}
		// The result's own infos, written by getIData beside the items.
		IData resultInfo[] = IDataUtil.getIDataArray(data.getCursor(), "info");
		if(resultInfo != null){
			for(int i=0;i<resultInfo.length;i++){
				this.addInfo(new Info(Info.InfoCode.getInfoCode(IDataUtil.getString(resultInfo[i].getCursor(),"code")),IDataUtil.getString(resultInfo[i].getCursor(),"message")));
			}
		}
	}

	public void addResult(Item item) {
		// A null item is ignored here, unlike the collection overload, which adds every element as
		// given.
		if (item != null) {
			items.add(item);
		}
	}

	public void addInfo(Info info){
		this.infos.add(info);
	}

	public Collection<Info> getInfos() {
		return infos;
	}

	public void addResult(Collection<Item> items){
		this.items.addAll(items);
	}

	public Collection<Item> getItems() {
		return this.items;
	}

	public boolean hasResults() {
		return !items.isEmpty();
	}

	/**
	 * @return LockStatus of the service, trigger, spec, doc.
	 */
	public int getLockStatus() {
		// Unboxes the stored Integer, which holds 0 when built from a builder or from IData
		// without a lock status.
		return lockStatus;
	}

	public void setLockStatus(Integer lockStatus) {
		this.lockStatus = lockStatus;
	}

	@Override
	public void setIData(IData idata) {

	}

	@Override
	public IData getIData() {
		IData iData = IDataFactory.create();
		IDataUtil.put(iData.getCursor(), SearchConstants.NODE_NAME, this.nsName);
		IDataUtil.put(iData.getCursor(), SearchConstants.NODE_PKG, this.nodePackage);

		IDataUtil.put(iData.getCursor(), SearchConstants.NODE_NSTYPE, this.type);
		//Represents the lockStatus of the service.
		IDataUtil.put(iData.getCursor(), SearchConstants.LOCK_STATUS, this.lockStatus);
		//The infos of the result itself, separate from the infos of each item.
		IDataUtil.put(iData.getCursor(), SearchConstants.INFO, SearchUtil.toIData(this.infos));
		// The array is sized to the current item count and filled in iteration order, so the
		// written items follow the order they were added.
		IData itemIDataArray[] = new IData[items.size()];
		Iterator<Item> itemIterator = items.iterator();
		int count = 0;
		while(itemIterator.hasNext()){
			Item item = itemIterator.next();
			IData itemData = SearchUtil.toIData(item);
			itemIDataArray[count++] = itemData;
		}

		IDataUtil.put(iData.getCursor(), SearchConstants.ITEMS, itemIDataArray);
		return iData;
	}

	public NSName getNSName() {
		return this.nsName;
	}

	public String getNodePackage() {
		return this.nodePackage;
	}

	public NSType getType() {
		return this.type;
	}

}

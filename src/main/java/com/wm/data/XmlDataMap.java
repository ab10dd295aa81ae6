/*
 * Gives read and write access to the elements of one level of an XML document held as IData,
 * checked against the NSRecord that describes that level. mapChild descends into a child record
 * and parent returns from it. Each level keeps its data, record, content record, missing-child tag
 * and index; mapChild pushes these onto five parallel stacks and parent pops them in the same
 * order. A level with no data uses the shared emptyDataMarker until its first write replaces it
 * with a new group. A child that was missing in its parent exists there only after parent is
 * called. New elements are placed by the content record's model: field order for sequence, one
 * element for choice, appended for all.
 */
package com.wm.data;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSXmlHelper;

import java.util.ArrayDeque;
import java.util.HashMap;

public class XmlDataMap {
    /**
     * Saved state of the enclosing levels; mapChild pushes to all five stacks and parent pops all
     * five, so they always have the same depth.
     */
    ArrayDeque<IData> dataStack=new ArrayDeque<>();
    ArrayDeque<NSRecord> recordStack=new ArrayDeque<>();
    ArrayDeque<NSRecord> contentStack=new ArrayDeque<>();
    ArrayDeque<XmlDataContentTag> missingTagStack=new ArrayDeque<>();
    ArrayDeque<Integer> indexStack=new ArrayDeque<>();
    IData curData;
    NSRecord curRecord;
    /**
     * Equal to curRecord unless the record holds its content in a group field, in which case
     * curData is that group's IData rather than the record's.
     */
    NSRecord curContent;
    /**
     * Tag under which this level is stored in its parent on return, or emptyMarker when the level
     * already exists in the parent.
     */
    XmlDataContentTag missingTag;
    /**
     * Sentinel compared by identity, never used as a real tag.
     */
    static final XmlDataElementTag emptyMarker=new XmlDataElementTag("$empty$");
    /**
     * Shared by every map to mean no data at this level; each write path first replaces it with a
     * fresh group, because writing into it would put data into every empty level of every map.
     */
    static final IData emptyDataMarker=XmlData.createGroupValue();
    XmlDataContentTag curTag;
    /**
     * Index given to mapChild for this level, or -1 when none; parent uses it to store a created
     * child at that position.
     */
    int curIndex;
    XmlDataCursor curCursor;

    protected XmlDataMap(IData data,NSRecord record,NSRecord content) {
        // A null data is turned into the marker so later checks need only an identity comparison.
        if(data==null) data=emptyDataMarker;
        this.curData=data;
        this.curRecord=record;
        this.curContent=content;
        this.missingTag=emptyMarker;
        this.curIndex=-1;
    }

    /**
     * Creates a map over the data, using the content record of an XML document record.
     * Throws exception if the record is not an XML document or has no content record.
     */
    public static XmlDataMap create(IData data,NSRecord record){
        if(!record.isXml()) throw new XmlDataException.ImproperDocumnetType(record.getName());
        NSRecord content=getContentRecord(record);
        if(content==null) throw new XmlDataException.ImproperDocumnetType(record.getName());
        // The data is narrowed to the content record, which may add an empty group to it.
        return new XmlDataMap(getContentData(data,record,content),record,content);
    }
    /*
     * Drop an element using index and following elements indexes
     *
     */
    public void drop(XmlDataContentTag contentTag, int... index) {
        // The order map serves only to reject tags that are not fields of the current content
        // record.
        HashMap<String, Integer> order = curContent.getFieldOrderMap();
        Integer known = order.get(contentTag.getFullName());
        if (known==null) throw new XmlDataException.UnknownField(contentTag.getFullName());
        XmlDataCursor xdc = XmlData.getXmlDataCursor(curData);
        // Nothing is deleted when no element has the tag.
        if (xdc.first(contentTag)) xdc.delete(index);
        xdc.destroy();
    }
    /*
     * Return an object.
     * Throws exception if an unknown element is referenced.
     */
    public Object get(XmlDataContentTag contentTag, int... index) {
        HashMap<String, Integer> order = curContent.getFieldOrderMap();
        Integer known = order.get(contentTag.getFullName());
        if (known==null) throw new XmlDataException.UnknownField(contentTag.getFullName());
        // A known tag on a level without data reads as null rather than failing.
        if(curData==emptyDataMarker) return null;
        XmlDataCursor xdc = XmlData.getXmlDataCursor(curData);
        if (xdc.first(contentTag)) return xdc.get(index);
        return null;
    }

    /*
     * Return underlying data structure
     */
    public IData getData() {
        // The shared marker is hidden from callers, who see null for a level without data.
        if(curData==emptyDataMarker) return null;
        return this.curData;
    }
    /*
     * getObject method.
     * Returns object associated with an element.
     */
    public Object getObject(XmlDataContentTag contentTag) {
        HashMap<String, Integer> order = curContent.getFieldOrderMap();
        Integer known = order.get(contentTag.getFullName());
        if (known==null) throw new XmlDataException.UnknownField(contentTag.getFullName());
        if(curData==emptyDataMarker) return null;
        XmlDataCursor xdc = XmlData.getXmlDataCursor(curData);
        if (xdc.first(contentTag)) return xdc.getObject();
        return null;
    }
    /*
     * getValue method.
     * Returns the value stored under the key.
     */
    public Object getValue(XmlDataContentTag contentTag, int... index) {
        HashMap<String, Integer> order = curContent.getFieldOrderMap();
        Integer known = order.get(contentTag.getFullName());
        if (known==null) throw new XmlDataException.UnknownField(contentTag.getFullName());
        if(curData==emptyDataMarker) return null;
        XmlDataCursor xdc = XmlData.getXmlDataCursor(curData);
        if (xdc.first(contentTag)) return xdc.getValue(index);
        return null;
    }
    /*
     * Extract a substitution key
     */
    public XmlDataContentTag getValueKey(XmlDataContentTag contentTag, int... index) {
     if(curData==emptyDataMarker) return null;
    XmlDataCursor xdc = XmlData.getXmlDataCursor(curData);
     if (xdc.first(contentTag)) return xdc.getValueKey(index);
    return null;
     }
    /**
     * returns a cursor over the current level, positioned at the first element with the tag
     * will return null if the current level has no data
     *
     */
    public XmlDataCursor getXmlDatasCursor(XmlDataContentTag contentTag) {
        if(curData==emptyDataMarker) return null;
        XmlDataCursor xdc = XmlData.getXmlDataCursor(curData);
        // The result of first is ignored, so a cursor is returned even when no element has the
        // tag.
        xdc.first(contentTag);
        return xdc;
    }
    /*
     * Inserts value after specified index. Does not check for duplication.
     */
    public void insertAfter(XmlDataContentTag contentTag,Object value,int index) {
        String target = contentTag.getFullName();
        HashMap<String, Integer> order = curContent.getFieldOrderMap();
        Integer insert = order.get(target);
        if (insert==null) throw new XmlDataException.UnknownField(contentTag.getFullName());
        // Replace the shared marker before writing, so the write goes to this level's own group.
        if(curData==emptyDataMarker) curData=XmlData.createGroupValue();
        XmlDataCursor xdc=XmlData.getXmlDataCursor(curData);
        // When the element is absent, only an index of 0 or below is accepted. The value is then
        // stored through set as a new element.
        if(xdc.first(contentTag)) xdc.insertAfter(value,index);
        else{
            if(index>0) throw new XmlDataException.IndexOutOfRange(index);
            set(contentTag,value);
        }
    }

    /*
     * Inserts value before specified index. Does not check for duplication.
     */
    public void insertBefore(XmlDataContentTag contentTag,Object value,int index) {
        String target = contentTag.getFullName();
        HashMap<String, Integer> order = curContent.getFieldOrderMap();
        Integer insert = order.get(target);
        if (insert==null) throw new XmlDataException.UnknownField(contentTag.getFullName());
        if(curData==emptyDataMarker) curData=XmlData.createGroupValue();
        XmlDataCursor xdc=XmlData.getXmlDataCursor(curData);
        if(xdc.first(contentTag)) xdc.insertBefore(value,index);
        else{
            if(index>0) throw new XmlDataException.IndexOutOfRange(index);
            set(contentTag,value);
        }
    }

    /*
    - insert a value wrapped with the element tag for any and substitution contents
* */
    public void insertValueAfter(XmlDataContentTag contentTag,XmlDataElementTag eTag,Object value,int index){
        // Any and substitution contents store the value wrapped with the concrete element tag;
        // other contents pass the value unchanged.
        if(contentTag.isAny()) value=XmlData.createAny(eTag, value);
        else if(contentTag.isSubstitution()) value=XmlData.createSubstitution(eTag, value);
        insertAfter(contentTag,value,index);
    }

    /**
     * Same wrapping as insertValueAfter, then inserts before the index.
     */
    public void insertValueBefore(XmlDataContentTag contentTag,XmlDataElementTag eTag,Object value,int index){
        if(contentTag.isAny()) value=XmlData.createAny(eTag, value);
        else if(contentTag.isSubstitution()) value=XmlData.createSubstitution(eTag, value);
        insertBefore(contentTag,value,index);
    }
    /*
- return true if an item can be turned into a map
* */
    public boolean isChildMapable(XmlDataContentTag contentTag) {
        // Searched by full name in the content record; only a record field can become a child
        // level.
        NSField f =curContent.find(contentTag.getFullName(),null,true,true,true);
        if(f==null) throw new XmlDataException.UnknownField(contentTag.getFullName());
        if(!(f instanceof NSRecord)) return false;
        return true;
    }
    /*
        turns nth item into a map
 * param is index
* */
    public boolean mapChild(XmlDataContentTag contentTag, int... index){
        NSField f =curContent.find(contentTag.getFullName(),null,true,true,true);
        if(f==null) throw new XmlDataException.UnknownField(contentTag.getFullName());
        if(!(f instanceof NSRecord)) throw new XmlDataException.ImproperDocumnetType(f.getName());
        // Saved in the order that parent restores them.
        recordStack.push(curRecord);
        dataStack.push(curData);
        contentStack.push(curContent);
        missingTagStack.push(missingTag);
        indexStack.push(curIndex);
        IData child=null;
        // curIndex keeps only the first index, which parent uses to store a created child; e.g.
        // mapChild(tag, 2) on a level without tag leaves curIndex 2 and missingTag equal to tag.
        curIndex=-1;
        if(index.length!=0) curIndex=index[0];
        if(curData!=emptyDataMarker) {
            XmlDataCursor xdc = XmlData.getXmlDataCursor(curData);
            // An existing child is edited in place and needs no write-back; an absent one records
            // its tag in missingTag.
            if (xdc.first(contentTag)) {
                Object o = xdc.get(index);
                if (!(o instanceof IData)) throw new XmlDataException.FormatError();
                child = (IData) o;
                missingTag = emptyMarker;
            }
            else missingTag=contentTag;
        }
        else missingTag=contentTag;
        NSRecord record=(NSRecord)f;
        NSRecord content=getContentRecord(record);
        if(content==null) throw new XmlDataException.ImproperDocumnetType(record.getName());
        curRecord=record;
        curContent=content;
        // A child without data starts on the shared marker and gets real data on its first write.
        if(child==null) child=emptyDataMarker;
        curData=getContentData(child,record,content);
        // getContentData returns a non-null value for the marker and for any IData, so a normal
        // return yields true.
        return curData!=null;
    }
    /*
    - return to the parent level
- a child that was missing in the parent is stored into it
* */
    public boolean parent(){
        if(recordStack.size()==0) return false;
        IData tempData=curData;
        int tempIndex=curIndex;
        // A missing child that was only read has no data to write back.
        XmlDataContentTag tempMissing=curData==emptyDataMarker?emptyMarker:missingTag;
        // A record whose content is a group holds that group wrapped as a record value, so the
        // group data is rebuilt into that form before storing.
        if(curContent!=curRecord) tempData=XmlData.createComplexValue(null,tempData);
        curRecord=recordStack.pop();
        curContent=contentStack.pop();
        curData=dataStack.pop();
        missingTag=missingTagStack.pop();
        curIndex=indexStack.pop();
        // Stored through set on the restored level, which may itself still be the marker; set then
        // gives it a group, and that level is written to its own parent on the next parent call.
        // E.g. tempIndex 2 leads to set(tag, data, 2).
        if(tempMissing!=emptyMarker) {
            if(tempIndex>=0) set(tempMissing, tempData,tempIndex);
            else set(tempMissing, tempData);
        }
        return true;
    }
    /*
    - insert or set a value
* */
    public void set(XmlDataContentTag contentTag,Object value,int... index){
        commonSet(contentTag,value,index);
    }
    /*
    - insert or set an object
* */
    public void setObject(XmlDataContentTag contentTag,Object obj){
        String target = contentTag.getFullName();
        HashMap<String, Integer> order = curContent.getFieldOrderMap();
        Integer insert = order.get(target);
        if (insert==null) throw new XmlDataException.UnknownField(contentTag.getFullName());
        if(curData==emptyDataMarker) curData=XmlData.createGroupValue();
        XmlDataCursor xdc=XmlData.getXmlDataCursor(curData);
        // Empty level: the object becomes its first element, with no order to respect.
        if(!xdc.first()){
            xdc.insertAfter(contentTag,obj);
            return;
        }
        int ipos=insert;
        int curPos=-1;
        // Placement follows the content model; each existing key must be a field of the content
        // record, since its order position is looked up.
        byte model = curContent.modelType();
        switch (model) {
            case NSRecord.MODEL_SEQUENCE:
                // Walk from the start to the first element at or past the target position; e.g.
                // with order a=0, b=1, c=2 and data [a, c], setting b skips a and inserts before
                // c, giving [a, b, c].
                xdc.home();
                while(xdc.next()){
                    String curKey = xdc.getKey().getFullName();
                    int prevPos=curPos;
                    curPos = order.get(curKey);
                    // Positions must not decrease along the data; a decrease means the data breaks
                    // the sequence.
                    if(curPos<prevPos) throw new XmlDataException.ModelConflict("abc");
                    if(curPos<ipos) continue;
                    else if(curPos==ipos) xdc.setObject(obj);
                    else xdc.insertBefore(contentTag,obj);
                    break;
                }
                // Reached when every element precedes the target, so the object goes at the end.
                if(curPos<ipos) xdc.insertAfter(contentTag,obj);
                break;
            case NSRecord.MODEL_CHOICE:
                // A choice holds one element: an existing one for this tag is replaced, otherwise
                // all present elements are deleted first.
                if(xdc.first(contentTag)) xdc.setObject(obj);
                else{
                    while(xdc.deleteObject());
                    xdc.insertAfter(contentTag,obj);
                }
                break;
            case NSRecord.MODEL_ALL:
                if(xdc.first(contentTag)) xdc.setObject(obj);
                else{
                    // The all model has no order, so a new element is appended at the end.
                    xdc.last();
                    xdc.insertAfter(contentTag,obj);
                }
                break;
            default: throw new XmlDataException.ImproperDocumnetType("xyz");
        }
    }
    /*
    - insert or set a value
* */
    public void setValue(XmlDataContentTag contentTag,Object value,int... index){
        if(curData!=null & curData!=emptyDataMarker) {
            XmlDataCursor xdc = XmlData.getXmlDataCursor(curData);
            // An existing element is updated through the cursor; only a new element needs the
            // checks below.
            if (xdc.first(contentTag)) {
                xdc.setValue(value, index);
                return;
            }
        }
        // A new any or substitution element needs its element tag, which only the overload with a
        // value tag supplies.
        if(contentTag instanceof XmlDataAnyTag || contentTag instanceof XmlDataSubstitutionTag){
            throw new XmlDataException.TagAndContentConflict();
        }
        commonSet(contentTag,value,index);
    }

    /**
     * Wraps the value for the content kind before the common write: under any, element tags and
     * IData values under substitution tags; under substitution, element tags only; otherwise the
     * value is unchanged.
     */
    public void setValue(XmlDataContentTag contentTag, XmlDataContentTag valueTag, Object value, int... index) {
        if(contentTag.isAny()){
            if (valueTag instanceof XmlDataElementTag) value = XmlData.createAny((XmlDataElementTag) valueTag, value);
            else if(valueTag instanceof XmlDataSubstitutionTag){
                if(!(value instanceof IData)) throw new XmlDataException.FormatError();
                value=XmlData.createAny((XmlDataSubstitutionTag)valueTag, (IData)value);
            }
            else{
                throw new XmlDataException.TagAndContentConflict();
            }
        }
        else if(contentTag.isSubstitution()){
            if (!(valueTag instanceof XmlDataElementTag)) throw new XmlDataException.TagAndContentConflict();
            value = XmlData.createSubstitution((XmlDataElementTag) valueTag, value);
        }
        commonSet(contentTag,value,index);
    }


    /*
     * Substitution method. Use to change a substitution key of an existing element.
     *
     * Throws exception if an unknown field is referenced or no element exists.
     */
    public void setValueKey(XmlDataContentTag contentTag,XmlDataElementTag valueTag,int... index) {
        HashMap<String, Integer> order = curContent.getFieldOrderMap();
        Integer insert = order.get(contentTag.getFullName());
        if (insert==null) throw new XmlDataException.UnknownField(contentTag.getFullName());
        // Only an existing element can have its key changed, so a level without data or without
        // the tag throws TagNotFound.
        if(curData==emptyDataMarker) throw new XmlDataException.TagNotFound(contentTag.getFullName());
        XmlDataCursor xdc=XmlData.getXmlDataCursor(curData);
        if(!xdc.first(contentTag)) throw new XmlDataException.TagNotFound(contentTag.getFullName());
        xdc.setValueKey(valueTag,index);
    }
    /*
    -- not implemented, always returns null
    */
    public Object[] createPath(XmlDataContentTag contentTag){
        return null;
    }


// -------------------------- private methods --------------------------

    void commonSet(XmlDataContentTag cTag,Object value,int... index){
        // Shared write for set and the value setters: replaces the value at index when the element
        // exists, or else creates the element where the content model allows.
        String target=cTag.getFullName();
        HashMap<String, Integer> order = curContent.getFieldOrderMap();
        Integer insert = order.get(target);
        if (insert==null) throw new XmlDataException.UnknownField(cTag.getFullName());
        if(curData==emptyDataMarker) curData=XmlData.createGroupValue();
        XmlDataCursor xdc=XmlData.getXmlDataCursor(curData);
        if(!xdc.first()){
          // Empty level with index 0: the value is stored as a one-element array, and a value that
          // is not IData is cast to String.
          if(index.length!=0 && index[0]==0){
            if(value instanceof IData) xdc.insertAfter(cTag,new IData[]{(IData)value});
            else xdc.insertAfter(cTag,new String[]{(String)value});
          }
          else{
            // The order position doubles as the field index into the content record; a field with
            // dimensions above zero gets a one-element array, any other field the plain value.
            int dim=curContent.getField(insert).getDimensions();
            if(dim>0) {
              if (value instanceof IData) xdc.insertAfter(cTag, new IData[]{(IData) value});
              else xdc.insertAfter(cTag, new String[]{(String) value});
            }
            else xdc.insertAfter(cTag,value);
          }
          return;
        }
        int ipos=insert;
        int curPos=-1;
        byte model = curContent.modelType();
        switch (model) {
            case NSRecord.MODEL_SEQUENCE:
                xdc.home();
                while(xdc.next()){
                    String curKey = xdc.getKey().getFullName();
                    int prevPos=curPos;
                    curPos = order.get(curKey);
                    if(curPos<prevPos) throw new XmlDataException.ModelConflict("abc");
                    if(curPos<ipos) continue;
                    else if(curPos==ipos) xdc.set(value,index);
                    else{
                        // A new element can only hold position 0, so a higher index is rejected;
                        // e.g. set(tag, v, 1) with no tag element throws.
                        if(index.length==1 && index[0]>0) throw new XmlDataException.IndexOutOfRange(index[0]);
                        xdc.insertBefore(cTag,value);
                    }
                    break;
                }
                if(curPos<ipos) xdc.insertAfter(cTag,value);
                break;
            case NSRecord.MODEL_CHOICE:
                if(xdc.first(cTag)) xdc.set(value,index);
                else{
                    while(xdc.deleteObject());
                    if(index.length==1 && index[0]>0) throw new XmlDataException.IndexOutOfRange(index[0]);
                    xdc.insertAfter(cTag,value);
                }
                break;
            case NSRecord.MODEL_ALL:
                if(xdc.first(cTag)) xdc.set(value,index);
                else{
                    xdc.last();
                    xdc.insertAfter(cTag,value);
                }
                break;
            default: throw new XmlDataException.ImproperDocumnetType("xyz");
        }
    }

    // returns the record holding the content of the document, or null if there is none
    static NSRecord getContentRecord(NSRecord rec){
        byte model = rec.modelType();
        NSField[] fields=rec.getFields();
        // With attributes, fields are scanned in order: the first record field that is a group or
        // a substitution reference is the content, while a simple-role field met earlier means
        // simple content, so null.
        if(model==NSRecord.MODEL_TYPEWITHATTRIBUTES){
            for(int j=0;j<fields.length;j++){
                if(fields[j] instanceof NSRecord){
                    if(fields[j].role() == NSXmlHelper.ROLE_GROUP || isSubs(fields[j])) return (NSRecord)fields[j];
                }
                else if(fields[j].role() == NSXmlHelper.ROLE_SIMPLE)  return null;
            }
            return null;
        }
        else if(model==NSRecord.MODEL_SIMPLE || model==NSRecord.MODEL_EMPTY) return null;
        else return rec;
    }
    // the data of a record with attributes holds its content under the group key, as
    // XmlData.createComplexValue makes it; a missing group is added, so that writes land in the data
    static IData getContentData(IData data,NSRecord record,NSRecord content){
        // No narrowing is needed when there is no data or the record is its own content.
        if(data==null || data==emptyDataMarker || content==record) return data;
        IDataCursor idc=data.getCursor();
        if(!idc.first(XmlData.TOP_GROUP)){
            idc.last();
            idc.insertAfter(XmlData.TOP_GROUP,XmlData.createGroupValue());
        }
        Object o=idc.getValue();
        idc.destroy();
        // The group key must hold an IData; anything else is a format error.
        if(!(o instanceof IData)) throw new XmlDataException.FormatError();
        return (IData)o;
    }
    static boolean isSubs(NSField f){
        // Only a reference whose target record has the substitution role counts.
        if(f instanceof NSRecordRef){
            NSRecord r=((NSRecordRef)f).getNSRecord();
            if(r.role()==NSXmlHelper.ROLE_SUBSTITUTION) return true;
        }
        return false;
    }

}

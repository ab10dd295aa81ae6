package com.wm.lang.flow.sig;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.WmPathInfo;

/**
 * Base of the classes that compute the pipeline signature of a flow step. The step works on a
 * scope: a copy of the signature's input that is handed back when the step is done.
 */
public abstract class Signature {

  /** The step whose signature is computed **/
  protected FlowElement node;
  protected Namespace namespace;
  /** True once the selected step has been reached **/
  protected boolean done;

  public Signature(FlowElement node, Namespace namespace) {
    this.node = node;
    this.namespace = namespace;
  }

  /**
   * A signature whose input is a copy of the given one's (an empty record when it has none).
   */
  NSSignature createScope(NSSignature sig) {
    NSRecord in = sig.getInput();
    return new NSSignature(in != null ? in.deepCloneForDeveloper() : new NSRecord(namespace), sig.getOutput());
  }

  /**
   * Gives the signature's input the fields the scope's input ended with.
   */
  void recoverScope(NSRecord sigIn, NSRecord scopeIn) {
    if (sigIn == null || scopeIn == null) return;
    sigIn.removeAllFields();
    NSField[] fields = scopeIn.getFields();
    if (fields == null) return;
    for (int i = 0; i < fields.length; i++) {
      sigIn.addField(fields[i]);
    }
  }

  /**
   * Adds the fields that the document value of a set step holds under its field, for each
   * key of the document (of every document of a document list).
   */
  void addFieldsFromData(NSRecord pipeline, FlowMapSet set) {
    if (set.getField() != null) {
      addFields(pipeline, set.getField(), set.getInput());
    }
  }

  private void addFields(NSRecord pipeline, String path, Object data) {
    if (data instanceof IData[]) {
      IData[] docs = (IData[])data;
      for (int i = 0; i < docs.length; i++) {
        addFields(pipeline, path, docs[i]);
      }
      return;
    }
    if (!(data instanceof IData)) return;
    IDataCursor c = ((IData)data).getCursor();
    while (c.next()) {
      Object value = c.getValue();
      int dim = 0;
      Class<?> cls = value == null ? Object.class : value.getClass();
      while (cls.isArray()) {
        dim++;
        cls = cls.getComponentType();
      }
      int type = cls == String.class ? NSField.FIELD_STRING
        : IData.class.isAssignableFrom(cls) ? NSField.FIELD_RECORD : NSField.FIELD_OBJECT;
      String child = path + WmPathInfo.getPath(c.getKey(), type, dim);
      NSRecordWmPathProcessor.create(pipeline, child);
      addFields(pipeline, child, value);
    }
    c.destroy();
  }
}

package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * The kind of a service: the type is "flow", "java" or "spec", the subtype is free text.
 */
public class NSServiceType extends NSType {

    public static final String SVC_FLOW = "flow";
    public static final String SVC_JAVA = "java";
    public static final String SVC_SPEC = "spec";

    public static final String KEY_SVC_TYPE = "svc_type";
    public static final String KEY_SVC_SUBTYPE = "svc_subtype";

    protected NSServiceType(String type, String subType) {
        super(type, subType);
    }

    public static NSServiceType create(String type, String subType) {
        return new NSServiceType(type, subType);
    }

    /**
     * The service kind read from node data (svc_type, svc_subtype).
     */
    public static NSServiceType create(Values values) {
        return create(values.getString(KEY_SVC_TYPE), values.getString(KEY_SVC_SUBTYPE));
    }

    public boolean isFlowService() {
        return SVC_FLOW.equals(type);
    }

    public boolean isJavaService() {
        return SVC_JAVA.equals(type);
    }

    public boolean isSpecService() {
        return SVC_SPEC.equals(type);
    }
}

package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSType;

/**
 * The stub of a document type: whether it is publishable (its event description), a
 * notification document or XML content, and its role.
 */
public class NSRecordStub extends NSNodeStub {

    private EventDescription eventDescription;
    private Boolean notificationRecord;
    private Boolean xmlRecord;
    private byte role;

    public NSRecordStub(NSPackage pkg, NSName name, NSType type) {
        super(pkg, name, type);
    }

    public EventDescription getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(EventDescription eventDescription) {
        this.eventDescription = eventDescription;
    }

    public void setNotificationRecordFlag(Boolean flag) {
        notificationRecord = flag;
    }

    public void setXmlRecordFlag(Boolean flag) {
        xmlRecord = flag;
    }

    public void setRole(byte role) {
        this.role = role;
    }
}

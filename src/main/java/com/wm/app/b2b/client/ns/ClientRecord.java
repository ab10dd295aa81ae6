package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;

/**
 * Document types as a client namespace sees them.
 */
public class ClientRecord {

    /**
     * Whether the node is a publishable document type (one with an event description), complete
     * or a stub.
     */
    public static boolean isPublishableRecord(NSNode node) {
        return node instanceof NSRecord ? ((NSRecord)node).isPublishable()
            : node instanceof NSRecordStub && ((NSRecordStub)node).getEventDescription() != null;
    }
}

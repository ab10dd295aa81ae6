/*
 * Tests how an interface node is flagged as a REST resource, how that flag survives a save and
 * load through data, and how the services inside the folder are sorted into REST and OData
 * services by their names.
 */
package com.wm.lang.ns;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NSInterfaceTest {

    @Test
    void restFolderAndItsServices() throws Exception {
        Namespace ns = new Namespace();
        NSPackage pkg = ns.createPackage("P");
        NSInterface api = ns.createInterface(pkg, NSName.create("api.orders"));
        assertFalse(api.isRESTResource());
        api.setRESTResource(true);
        assertTrue(api.isRESTResource());
        // The flag shows up as the "rest" subtype of this node's own type object, while the shared
        // NSInterface.TYPE keeps no subtype.
        assertEquals("rest", api.getNodeTypeObj().getSubType());
        assertNull(NSInterface.TYPE.getSubType());
        NSInterface back = new NSFolder(ns, null, null);
        // The flag is carried in getAsData and restored by setFromData on a separate folder
        // object.
        back.setFromData(api.getAsData());
        assertTrue(back.isRESTResource());

        for (String n : new String[] {"_get", "_put", "_post", "_default", "_delete", "_patch", "_insert"}) {
            ns.createService(pkg, NSName.create("api.orders:" + n), NSServiceType.create("flow", null));
        }
        // A record named like a service sits in the folder, to show that naming alone does not
        // make a node a service.
        NSRecord doc = new NSRecord(ns);
        doc.setNSName(NSName.create("api.orders:_get2"));
        ns.putNode(doc);
        // Seven services plus the record make eight children of the folder.
        assertEquals(8, api.getNodes().length);
        assertEquals(0, ns.getRootNode().getNodes().length);
        StringBuilder rest = new StringBuilder();
        StringBuilder odata = new StringBuilder();
        // Only service nodes are scanned, and the loop concatenates the names classified as REST
        // and as OData. _patch appears in neither list here.
        for (NSNode node : api.getNodesByType(new NSType[] {NSService.TYPE})) {
            rest.append(api.isRESTService(node) ? node.getNSName().getNodeName() : "");
            odata.append(api.isODataService(node) ? node.getNSName().getNodeName() : "");
        }
        // _delete is no REST service once the folder has an OData service (_insert)
        assertEquals("_default_get_post_put", rest.toString());
        assertEquals("_insert", odata.toString());
        assertFalse(api.isRESTService(doc));
        // Once _insert is deleted, _delete counts as a REST service again.
        ns.deleteNode(ns.getNode(NSName.create("api.orders:_insert")));
        assertTrue(api.isRESTService(ns.getNode(NSName.create("api.orders:_delete"))));
    }
}

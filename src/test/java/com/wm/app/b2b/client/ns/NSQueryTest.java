/*
 * Tests NSQuery against a WmConnection shared by every client in a test. q writes nodes, and a
 * second NSQuery from client() reads them back through its own cache, so the asserts see what
 * reached the server rather than q's objects. Helpers build records in the Shop package, names,
 * IData documents from key/value pairs, and messages for trigger routing. The tests cover node
 * caching and listing, single and bulk writes, copies, moves and deletes, packages, locally made
 * nodes, the schema registry, cache sizing, broker trigger conditions and routing, server errors
 * and zip export.
 */
package com.wm.app.b2b.client.ns;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmConnection;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTriggerType;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchScope;
import com.wm.lang.ns.search.SearchUtil;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.msg.ConditionFactory;
import com.wm.msg.IMessage;

class NSQueryTest {

    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so every test
     * starts with a fresh connection and client.
     */
    WmConnection server = new WmConnection();
    NSQuery q = new NSQuery(new Context(server));
    NSPackage pkg;

    @BeforeEach
    void setUp() {
        // Runs before each test; record() puts every record it builds into this package.
        pkg = q.createPackage("Shop");
    }

    /** A second client of the same server, with cache entries of its own. */
    NSQuery client() {
        return new NSQuery(server);
    }

    NSRecord record(String name, String... fields) {
        NSRecord r = new NSRecord(q);
        r.setNSName(NSName.create(name));
        r.setPackage(pkg);
        // Each field is added with the same arguments, so a record's field count equals the number
        // of names given.
        for (String f : fields) {
            r.addField(f, 1, 0);
        }
        return r;
    }

    static NSName n(String name) {
        return NSName.create(name);
    }

    static String names(NSNode[] nodes) {
        return Arrays.toString(Arrays.stream(nodes).map(NSNode::getNSName).toArray());
    }

    record Msg(String type, IData data) implements IMessage {
        public String getMessageType() {
            return type;
        }

        public IData getData() {
            return data;
        }
    }

    /**
     * Consecutive arguments form key/value rows, and an odd trailing argument is dropped by the
     * integer division; for example, data("a", 1, "b") gives the single row a=1.
     */
    static IData data(Object... kv) {
        Object[][] rows = new Object[kv.length / 2][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] {kv[2 * i], kv[2 * i + 1]};
        }
        return IDataFactory.create(rows);
    }

    @Test
    void readNodesWithCache() {
        q.makeNode(record("shop:order", "id", "total"));
        NSQuery c = client();
        NSRecord r = (NSRecord)c.getNode(n("shop:order"));
        assertEquals(2, r.getFieldCount());
        assertEquals("total", r.getField(1).getName());
        assertEquals("Shop", r.getPackage().getName());
        // The test expects a node read back from the server to carry lock state 1.
        assertEquals(1, r.gLockState);

        q.putNode(record("shop:order", "id"), true);
        // The other client still holds its cached instance after q replaces the node; only
        // refreshNode fetches the one-field version, which the test expects with lock state 0.
        assertSame(r, c.getNode(n("shop:order")));
        NSRecord fresh = (NSRecord)c.refreshNode(r);
        assertEquals(1, fresh.getFieldCount());
        assertEquals(0, fresh.gLockState);
        assertNull(c.getNode(n("shop:nope")));
    }

    @Test
    void listChildrenSorted() {
        q.makeNode(q.createInterface(pkg, n("shop")));
        q.makeNode(record("shop:order"));
        q.makeNode(q.createService(pkg, n("shop:bill"), NSServiceType.create("java", null)));
        q.makeNode(q.createInterface(pkg, n("shop.admin")));
        q.makeNode(q.createInterface(pkg, n("crm")));
        NSQuery c = client();
        NSInterface shop = (NSInterface)c.getNode(n("shop"));
        // Children come sorted by full name: shop.admin sorts before shop:bill because '.'
        // precedes ':' in character order, and crm, a root interface, is not a child of shop.
        NSNode[] kids = c.getNodes(shop, null, null);
        assertEquals("[shop.admin, shop:bill, shop:order]", names(kids));
        assertTrue(kids[0] instanceof ClientInterface && kids[1] instanceof ClientService && kids[2] instanceof NSRecord);
        // Listing also fills the interface's own child list, and the listed nodes are the cached
        // instances that getNode then returns.
        assertEquals(3, shop.getNodes().length);
        assertSame(kids[2], c.getNode(n("shop:order")));
        assertEquals("[crm, shop]", Arrays.toString(c.getNodes(c.getRootNode(), null, null)));
        assertEquals(2, c.getRootNode().getNodes().length);

        // Stubs are limited here to the package's services and records, and they are separate
        // objects from the full nodes cached by the listing above.
        NSNode[] stubs = c.getNodeStubs(shop, pkg, new NSType[] {NSService.TYPE, NSRecord.TYPE});
        assertEquals("[shop:bill, shop:order]", names(stubs));
        assertTrue(((NSNodeStub)stubs[0]).getServiceType().isJavaService());
        assertTrue(stubs[1] instanceof NSRecordStub);
        assertEquals(1, stubs[1].gLockState);
        assertNotSame(kids[2], stubs[1]);
    }

    @Test
    void writeCopyMoveDelete() {
        NSRecord r = record("shop:order", "id");
        q.makeNode(r);
        // The field is added after makeNode, so the other client sees two fields only because
        // putNode wrote the change.
        r.addField("note", 1, 0);
        q.putNode(r);
        NSQuery c = client();
        assertEquals(2, ((NSRecord)c.getNode(n("shop:order"))).getFieldCount());
        assertTrue(q.nodeExists(n("shop:order")));

        NSPackage other = q.createPackage("Other");
        // The copy keeps the fields and takes the target package.
        q.copyNode(r, other, n("shop:copy"));
        NSNode copy = c.getNode(n("shop:copy"));
        assertEquals("Other", copy.getPackage().getName());
        assertEquals(2, ((NSRecord)copy).getFieldCount());

        // After the move, the old name is gone and q's own getNode returns a new instance rather
        // than the object passed in.
        q.moveNode(r, pkg, n("shop:sale"), true);
        assertFalse(q.nodeExists(n("shop:order")));
        assertEquals(1, c.getNode(n("shop:sale")).gLockState);
        assertNotSame(r, q.getNode(n("shop:sale")));

        q.deleteNode(copy);
        assertFalse(q.nodeExists(n("shop:copy")));
        assertTrue(q.nodeExists(n("shop:sale")));
    }

    @Test
    void bulkCopyMoveDelete() {
        q.makeNode(q.createInterface(pkg, n("shop")));
        for (String s : new String[] {"shop:a", "shop:b", "shop:c"}) {
            q.makeNode(record(s));
        }
        // Trace: a and b are copied to ca and cb, those copies are moved to ma and mb, then b and
        // c are deleted, which leaves a, ma and mb under shop.
        q.copyNodes(data("nodes", new IData[] {
            data("source", n("shop:a"), "targetpkg", "Shop", "target", n("shop:ca")),
            data("source", n("shop:b"), "targetpkg", "Shop", "target", n("shop:cb"))}));
        q.moveNodes(data("nodes", new IData[] {
            data("source", n("shop:ca"), "targetpkg", "Shop", "target", n("shop:ma"), "preserveLockState", "false"),
            data("source", n("shop:cb"), "targetpkg", "Shop", "target", n("shop:mb"), "preserveLockState", "false")}));
        q.deleteNodes(data("nodes", new IData[] {data("node_nsName", n("shop:b")), data("node_nsName", n("shop:c"))}));
        NSQuery c = client();
        assertEquals("[shop:a, shop:ma, shop:mb]", names(c.getNodes((NSInterface)c.getNode(n("shop")), null, null)));
    }

    @Test
    void packages() {
        q.createPackage("B");
        q.createPackage("A");
        // Package names come back sorted, not in creation order.
        assertEquals("[A, B, Shop]", Arrays.toString(q.getAllPackages()));
        NSPackage a = q.getPackage("A");
        assertSame(a, q.getPackage("A"));
        // Creating a package that already exists returns the cached instance instead of a new one.
        assertSame(a, q.createPackage("A"));
        // the package cache is filled once: a package made by another client shows after a clear
        client().createPackage("C");
        assertNull(q.getPackage("C"));
        q.clearPackageCache();
        assertEquals("C", q.getPackage("C").getName());
    }

    @Test
    void localFactories() throws Exception {
        // the kind follows the service or trigger type; an unknown service type gives none
        assertTrue(q.createService(pkg, n("api:f"), NSServiceType.create("flow", null)) instanceof ClientFlowService);
        // A service type with no client kind yields null rather than throwing.
        assertNull(q.createService(pkg, n("api:c"), NSServiceType.create("c", null)));
        assertTrue(q.createTrigger(pkg, n("api:onOrder")) instanceof ClientBrokerTrigger);
        assertTrue(q.createTrigger(pkg, n("api:onJms"), NSTriggerType.create("jms-trigger")) instanceof ClientJMSTrigger);
        q.createInterface(pkg, n("api"));
        q.createRSD(pkg, n("api:orders"));
        // made locally: the server knows none of them
        assertFalse(q.nodeExists(n("api:onOrder")) || q.nodeExists(n("api")) || q.nodeExists(n("api:orders")));
    }

    @Test
    void schemaRegistryRefresh() {
        // po and po2 share a namespace with no domain, while bill sits in domain d1 under the same
        // namespace, so the registry keeps the two groups apart.
        q.makeNodes(data("nodes", new IData[] {
            data("node_nsName", "xsd:po", "node_type", "schema", "targetNamespace", "urn:po"),
            data("node_nsName", "xsd:po2", "node_type", "schema", "targetNamespace", "urn:po"),
            data("node_nsName", "xsd:bill", "node_type", "schema", "targetNamespace", "urn:po", "schemaDomain", "d1")}));
        q.refreshSchemaRegistry();
        assertEquals("[xsd:po, xsd:po2]", Arrays.toString(SchemaRegistry.resolve("urn:po")));
        assertEquals("[xsd:bill]", Arrays.toString(SchemaRegistry.resolve("urn:po", "d1")));

        // Deleting and refreshing shows the registry is rebuilt from the server, not only added
        // to: a domain with no schemas left resolves to null.
        q.deleteNode(new NSSchema(q, pkg, n("xsd:po2")));
        q.deleteNode(new NSSchema(q, pkg, n("xsd:bill")));
        q.refreshSchemaRegistry();
        assertEquals("[xsd:po]", Arrays.toString(SchemaRegistry.resolve("urn:po")));
        assertNull(SchemaRegistry.resolve("urn:po", "d1"));
    }

    @Test
    void schemaNodesReadListedAndRegistered() {
        q.makeNode(q.createInterface(pkg, n("x")));
        // This schema has no target namespace, so after the refresh only x:b resolves for urn:b,
        // although both are listed as children of x.
        q.makeNodes(data("nodes", new IData[] {data("node_nsName", "x:sch", "node_type", "schema", "node_pkg", "Shop")}));
        q.makeNode(record("x:a"));
        q.makeNode(new NSSchema(q, pkg, n("x:b"), "urn:b", null, false));
        NSQuery c = client();
        NSSchema b = (NSSchema)c.getNode(n("x:b"));
        assertEquals("urn:b", b.getTargetNamespace());
        assertEquals("Shop", b.getPackage().getName());
        assertEquals(1, b.gLockState);
        assertEquals("[x:a, x:b, x:sch]", names(c.getNodes((NSInterface)c.getNode(n("x")), null, null)));
        assertTrue(c.getNode(n("x:sch")) instanceof NSSchema);
        q.refreshSchemaRegistry();
        assertEquals("[x:b]", Arrays.toString(SchemaRegistry.resolve("urn:b")));
    }

    @Test
    void cacheAdmin() {
        for (String s : new String[] {"shop:a", "shop:b", "shop:c"}) {
            q.makeNode(record(s));
        }
        NSQuery c = client();
        NSNode a = c.getNode(n("shop:a"));
        NSNode b = c.getNode(n("shop:b"));
        // The size is saved and restored in finally, so the rest of the test runs with the
        // original capacity even if an assert fails.
        int size = c.getCacheSize();
        try {
            c.setCacheSize(2);
            assertEquals(2, c.getCacheSize());
            // Reading a makes it the most recent entry, so with room for two the order is b then
            // a, and reading c evicts b.
            assertSame(a, c.getNode(n("shop:a")));
            c.getNode(n("shop:c"));
            // b was used least recently, so reading c dropped it
            assertNotSame(b, c.getNode(n("shop:b")));
        } finally {
            c.setCacheSize(size);
        }
        NSNode b2 = c.getNode(n("shop:b"));
        c.uncacheNode(n("shop:a"));
        assertNotSame(a, c.getNode(n("shop:a")));
        assertSame(b2, c.getNode(n("shop:b")));
        // Sweeping a package drops only the cached nodes of that package; sweeping a package with
        // no cached nodes leaves b in place.
        c.sweepCache("Other");
        assertSame(b2, c.getNode(n("shop:b")));
        c.sweepCache("Shop");
        assertNotSame(b2, c.getNode(n("shop:b")));
        NSInterface root = c.getRootNode();
        // Clearing drops the root interface too, so the next getRootNode builds a new one.
        c.clearCache();
        assertNotSame(root, c.getRootNode());
    }

    /**
     * Each condition is wrapped with type simple, and the settings are given as text.
     */
    IData trigger(String ackSize, IData... conditions) {
        IData[] conds = new IData[conditions.length];
        for (int i = 0; i < conds.length; i++) {
            conds[i] = data("type", "simple", "data", conditions[i]);
        }
        return data("trigger", data("transportAckSize", ackSize, "docsPrefetchMax", "20",
            "processingSuspended", "TRUE", "conditions", conds));
    }

    static IData condition(String name, String service, IData... types) {
        return data("name", name, "service", service, "messageTypes", types);
    }

    @Test
    void brokerTriggerSettingsConditionsAndRouting() throws Exception {
        ClientBrokerTrigger t = (ClientBrokerTrigger)q.createTrigger(pkg, n("shop:onOrder"));
        t.setFromData(trigger("5",
            condition("big", "shop:bigOrder", data("messageType", "shop:order", "filter", "%total% > 100")),
            condition("any", "shop:anyOrder", data("messageType", "shop:order"), data("messageType", "shop:refund"))));
        assertEquals(5, t.getTransportAckSize());
        assertTrue(t.isBatchTransportAck());
        assertEquals(20, t.getMaxDocsPrefetch());
        // The test expects a minimum prefetch of 4 alongside the maximum of 20, and batch
        // acknowledgement on for an ack size of 5.
        assertEquals(4, t.getMinDocsPrefetch());
        assertTrue(t.isProcessingSuspended());
        q.makeNode(t);

        ClientBrokerTrigger back = (ClientBrokerTrigger)client().getNode(n("shop:onOrder"));
        assertEquals(5, back.getTransportAckSize());
        assertTrue(back.isProcessingSuspended());
        assertEquals(2, back.getConditions().length);
        assertEquals("shop:anyOrder", back.getCondition("any").getServiceName().getFullName());
        // A total of 150 passes big's filter %total% > 100 and also matches any, and the test
        // expects big, the first one listed; 50 fails the filter and falls to any, a refund
        // matches only any, and an unknown type routes nowhere.
        assertEquals(n("shop:bigOrder"), back.resolveServiceName(new Msg("shop:order", data("total", "150"))));
        assertEquals(n("shop:anyOrder"), back.resolveServiceName(new Msg("shop:order", data("total", "50"))));
        assertEquals(n("shop:anyOrder"), back.resolveServiceName(new Msg("shop:refund", data())));
        assertNull(back.resolveServiceName(new Msg("shop:other", data())));
        // a path whose first item names no document, or one the namespace lacks, finds nothing
        assertNull(back.searchForPath(new SearchCondition("/total;1;0"), q));
        // The first path item names shop:order, which does not exist yet, so the search finds
        // nothing until the record is made.
        assertNull(back.searchForPath(new SearchCondition("/o;4;0;shop:order/total;1;0"), q));
        q.makeNode(record("shop:order", "total"));
        assertNotNull(back.searchForPath(new SearchCondition("/o;4;0;shop:order/total;1;0"), q));
        // a search limited to triggers finds the trigger and not the document
        SearchScope triggers = new SearchScope();
        triggers.setNodeType(SearchScope.NodeType.TRIGGER);
        // Both nodes are searched, but the trigger scope leaves only one result.
        assertEquals(1, SearchUtil.search(new ArrayList<Object>(Arrays.asList(back, q.getNode(n("shop:order")))), triggers, new SearchCondition("order|Order")).size());

        // The test expects nodeChanged to be false for a name the trigger does not use and true
        // for any's service, and that rename then changes where refunds go.
        assertFalse(back.nodeChanged(n("shop:elsewhere"), n("shop:moved")));
        assertTrue(back.nodeChanged(n("shop:anyOrder"), n("shop:allOrders")));
        ArrayList<String> deps = new ArrayList<String>();
        for (NSReference ref : back.getDependencies()) {
            deps.add(ref.getNSName().getFullName());
        }
        deps.sort(null);
        // Dependencies cover the condition services and all message types, with the renamed
        // service in place of shop:anyOrder.
        assertEquals("[shop:allOrders, shop:bigOrder, shop:order, shop:refund]", deps.toString());
        assertEquals(n("shop:allOrders"), back.resolveServiceName(new Msg("shop:refund", data())));
    }

    @Test
    void conditionRules() throws Exception {
        // The factory gives null for an unknown or null type instead of throwing.
        assertNull(ConditionFactory.getInstance("nope"));
        assertNull(ConditionFactory.getInstance(null));
        ClientBrokerTrigger t = (ClientBrokerTrigger)q.createTrigger(pkg, n("shop:t"));
        // no conditions: nothing is routed and no condition is found
        assertNull(t.resolveServiceName(new Msg("shop:order", data())));
        assertNull(t.getCondition("any"));
        assertFalse(t.nodeChanged(n("shop:a"), n("shop:b")));

        IData unknown = data("type", "join", "data", condition("join", "shop:join", data("messageType", "shop:order")));
        IData bad = data("type", "simple", "data", condition("bad", "shop:bad", data("messageType", "shop:order", "filter", "%total% >")));
        IData blank = data("type", "simple", "data", condition("blank", "shop:blank", data("messageType", "shop:order", "filter", " ")));
        // An ack size of 1 turns batch acknowledgement off; of the three conditions, join has a
        // type the factory does not know.
        t.setFromData(data("trigger", data("transportAckSize", "1", "conditions", new IData[] {unknown, bad, blank})));
        assertFalse(t.isBatchTransportAck());
        // the condition of an unknown type is dropped, a malformed filter lets nothing through and
        // a blank one everything
        assertEquals(2, t.getConditions().length);
        // The malformed filter of bad passes nothing and blank's whitespace filter passes
        // everything, so a shop:order message goes to shop:blank.
        assertEquals(n("shop:blank"), t.resolveServiceName(new Msg("shop:order", data("total", "1"))));
        t.setFromData(data());
        // With no trigger settings given, the maximum prefetch reads 10.
        assertEquals(10, t.getMaxDocsPrefetch());
    }

    @Test
    void serverErrorsAndExport() throws Exception {
        NSRecord r = record("shop:order", "id");
        q.makeNode(r);
        q.makeNode(record("shop:bill"));
        // Making a node under a name that already exists fails, and server errors arrive as
        // NSRuntimeException wrapping the ServiceException.
        assertThrows(NSRuntimeException.class, () -> q.makeNode(record("shop:order")));
        NSRuntimeException e = assertThrows(NSRuntimeException.class, () -> q.deleteNode(record("shop:none")));
        assertTrue(e.getCause() instanceof ServiceException);
        // Copying onto an existing name, moving a node the server lacks, and invoking an unknown
        // service fail the same way, and the failed move leaves no node at its target.
        assertThrows(NSRuntimeException.class, () -> q.copyNode(r, pkg, n("shop:bill")));
        assertThrows(NSRuntimeException.class, () -> q.moveNode(record("shop:none"), pkg, n("shop:x"), false));
        assertThrows(NSRuntimeException.class, () -> q.invoke3(n("wm.server.ns:unknown"), null, "nodes"));
        assertFalse(q.nodeExists(n("shop:x")));

        // A node export holds one zip entry named for the node; a package export holds only that
        // package's nodes, in creation order, without other:x.
        assertEquals("[shop:order]", entries(q.exportNode(r)).toString());
        NSRecord x = record("other:x");
        x.setPackage(q.createPackage("Other"));
        q.makeNode(x);
        assertEquals("[shop:order, shop:bill]", entries(q.exportPackage(pkg)).toString());
    }

    /**
     * Reads every entry of the zip, checks that its UTF-8 text contains node_nsName= followed by
     * the entry name, and returns the names in zip order.
     */
    static ArrayList<String> entries(byte[] zip) throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                String text = new String(in.readAllBytes(), "UTF-8");
                assertTrue(text.contains("node_nsName=" + e.getName()), text);
                names.add(e.getName());
            }
        }
        return names;
    }
}

/*
 * Tests the REST descriptor, which describes the resources, operations, parameters and definitions
 * of a REST folder. One test fills in a descriptor by hand and checks that it saves and loads
 * unchanged. Others call addRESTResource with true to build operations from services named _get,
 * _post and so on, then call update after the namespace changes. From these the tests check how
 * fields map to parameter sources and types, and which definitions are generated for records,
 * references and responses. They also check that cycles are marked recursive, that edits made by
 * hand survive an update, and what defaults an empty load gives.
 */
package com.wm.lang.ns;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.wm.data.IDataFactory;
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
import com.wm.util.Values;

class NSRESTDescriptorTest {

    /**
     * Creates the interface api.orders without a package. Every helper below adds its nodes under
     * that folder.
     */
    static Namespace ns() {
        Namespace ns = new Namespace();
        ns.createInterface(null, NSName.create("api.orders"));
        return ns;
    }

    /**
     * A signature is set only when either record is given. svc with two nulls therefore gives a
     * service with no signature at all.
     */
    static NSService svc(Namespace ns, String name, NSRecord in, NSRecord out) {
        NSService s = ns.createService(null, NSName.create("api.orders:" + name), null);
        if (in != null || out != null)
            s.setSignature(new NSSignature(in, out));
        return s;
    }

    /**
     * Registers the record in the namespace so that reference fields naming it can be resolved.
     */
    static NSRecord doc(Namespace ns, String name) {
        NSRecord r = new NSRecord(ns);
        r.setNSName(NSName.create(name));
        ns.putNode(r);
        return r;
    }

    static NSRESTDescriptor desc(Namespace ns) {
        return NSRESTDescriptor.create(ns, new Values(new Object[][] {{NSNode.KEY_NSN_NSNAME, "api.orders_rd:rd"}}));
    }

    /** An object field as stored: a java wrapper type, optional when so given. */
    static NSField field(NSRecord r, String name, int wrapper, String optional) {
        // Creates the field from stored values, with the wrapper as a number in text form. A null
        // optional value is passed as it is.
        return r.addField(NSField.create(r.getNamespace(), new Values(new Object[][] {{NSField.KEY_FIELD_NAME, name},
            {NSField.KEY_FIELD_TYPE, "object"}, {NSField.KEY_FIELD_WRAPPER_TYPE, String.valueOf(wrapper)}, {NSField.KEY_FIELD_OPTIONAL, optional}})));
    }

    @Test
    void descriptorRoundTrip() {
        Namespace ns = ns();
        NSRESTDescriptor d = desc(ns);
        RESTGeneralInfo gi = new RESTGeneralInfo();
        gi.setSchemes(Arrays.asList("http", "https"));
        gi.setConsumes(Arrays.asList("application/json"));
        RESTApplicationInfo ai = new RESTApplicationInfo();
        ai.setTitle("Orders");
        d.setGeneralInfo(gi);
        d.setAppInfo(ai);
        RESTParam id = new RESTParam("id", RESTParamSourceType.PATH, RESTParamType.INTEGER, "the id", true);
        id.setArray(true);
        id.setDefaultValue("7");
        RESTParam body = new RESTParam("body", RESTParamSourceType.BODY, RESTParamType.REFERENCE, null, false);
        body.setReferenceDefinition("X:Order");
        RESTOperation op = new RESTOperation(RESTOperationType.PUT);
        op.setNsName("api.orders:_put");
        op.setDescription("update");
        op.setProduces(Arrays.asList("application/xml"));
        op.addParameter(id);
        op.addParameter(body);
        op.setResponseParam(body);
        op.addResponse(new RESTResponse("200", "Successful", true));
        op.addRequiredDefinition("X:Order");
        RESTResource res = new RESTResource("api.orders");
        res.setPath("orders");
        res.setSuffix("/{id}");
        res.addOperation(op);
        d.addRESTResource(res);
        RESTDefinition def = new RESTDefinition("X:Order");
        def.setDescription("an order");
        def.setRecursive(true);
        def.addParameter(id);
        d.addRESTDefinition(def);

        // The whole descriptor as text is the yardstick. Loading from getAsData, and copying with
        // setValues, must both give the same text.
        String text = d.getAsData().toString();
        NSRESTDescriptor back = NSRESTDescriptor.create(ns, d.getAsData());
        assertEquals(text, back.getAsData().toString());
        assertEquals("7", back.getRESTOperation("api.orders", "PUT").getParameter("id").getDefaultValue());
        assertTrue(back.getRESTDefinitions().get("X:Order").isRecursive());
        // The resource path is built from the path and the suffix: "orders" and "/{id}" give
        // "/orders/{id}".
        assertEquals("/orders/{id}", back.getRESTResource("api.orders").getResourcePath());
        NSRESTDescriptor viaValues = desc(ns);
        viaValues.setValues(d.getValues());
        assertEquals(text, viaValues.getAsData().toString());
    }

    @Test
    void operationsBuiltFromNamespace() throws Exception {
        Namespace ns = ns();
        NSRecord in = new NSRecord(ns);
        in.addField("id", 1, 0);
        ((NSRecord)in.addField("filter", 2, 0)).addField("q", 1, 0);
        svc(ns, "_get", in, null);
        NSRecord out = new NSRecord(ns);
        out.addField("status", 1, 0);
        NSService post = svc(ns, "_post", new NSRecord(ns), out);
        NSRESTDescriptor d = desc(ns);
        // Passing true builds operations from the folder's services by name, so _get gives GET and
        // _post gives POST.
        d.addRESTResource(new RESTResource("api.orders"), true);

        assertEquals(Set.of("GET", "POST"), d.getRESTResource("api.orders").getOperations().keySet());
        RESTOperation get = d.getRESTOperation("api.orders", "GET");
        assertEquals("api.orders:_get", get.getNsName());
        assertEquals(RESTParamSourceType.BODY, get.getParameter("filter").getSource());
        assertEquals("api.orders:_get.filter", get.getParameter("filter").getReferenceDefinition());
        assertEquals(RESTParamSourceType.HEADER, get.getParameter("id").getSource());
        RESTDefinition filter = d.getRESTDefinitions().get("api.orders:_get.filter");
        assertTrue(filter.isAutoGenerated());
        assertEquals(RESTParamType.STRING, filter.getParameters().get("q").getType());
        assertTrue(get.getResponse("200").isSuccess());
        assertFalse(get.getResponse("401").isSuccess());
        assertNull(get.getResponseParam());
        RESTOperation postOp = d.getRESTOperation("api.orders", "POST");
        // The output record becomes a response parameter that refers to a definition named with
        // the "_$response" suffix.
        assertEquals("api.orders:_post_$response", postOp.getResponseParam().getReferenceDefinition());
        assertEquals(RESTParamType.STRING, d.getRESTDefinitions().get("api.orders:_post_$response").getParameters().get("status").getType());
        assertEquals(Set.of("api.orders:_get.filter", "api.orders:_post_$response"), d.getRESTDefinitions().keySet());

        ns.deleteNode(post);
        // After the service is deleted, update removes both its operation and its response
        // definition.
        d.update();
        assertEquals(Set.of("GET"), d.getRESTResource("api.orders").getOperations().keySet());
        assertEquals(Set.of("api.orders:_get.filter"), d.getRESTDefinitions().keySet());
        // a reference to a document the namespace lacks gives a definition without params
        in.addField("gone", 4, 0, "X:Gone");
        d.update();
        assertTrue(d.getRESTDefinitions().get("X:Gone").getParameters().isEmpty());
    }

    // A second update keeps nested definitions; only a record that leads back
    // to itself is recursive.
    @Test
    void secondUpdateKeepsNestedDefinitionsAndMarksOnlyCycles() {
        Namespace ns = ns();
        // Geo is reached only through Addr, and A only through P. Node refers to itself, and B
        // leads through wrap and C back to B.
        doc(ns, "X:Geo").addField("lat", 1, 0);
        doc(ns, "X:Addr").addField("geo", 4, 0, "X:Geo");
        doc(ns, "X:A").addField("v", 1, 0);
        doc(ns, "X:P").addField("a", 4, 0, "X:A");
        doc(ns, "X:Node").addField("next", 4, 0, "X:Node");
        NSRecord b = doc(ns, "X:B");
        ((NSRecord)b.addField("wrap", 2, 0)).addField("c", 4, 0, "X:C");
        doc(ns, "X:C").addField("b", 4, 1, "X:B");
        NSRecord in = new NSRecord(ns);
        for (String n : new String[] {"Addr", "A", "P", "Node", "B"})
            in.addField(n.toLowerCase(), 4, 0, "X:" + n);
        svc(ns, "_put", in, null);
        NSRESTDescriptor d = desc(ns);
        d.addRESTResource(new RESTResource("api.orders"), true);
        // The second pass runs after update, and it must still list the definitions reached only
        // through nesting, with the same recursive flags.
        for (int i = 0; i < 2; i++) {
            Map<String, RESTDefinition> defs = d.getRESTDefinitions();
            assertEquals(Set.of("X:Geo", "X:Addr", "X:A", "X:P", "X:Node", "X:B", "X:C", "api.orders:_put.wrap",
                "api.orders:_put_bodyParameters"), defs.keySet());
            assertFalse(defs.get("X:A").isRecursive());
            assertFalse(defs.get("X:Geo").isRecursive());
            assertTrue(defs.get("X:Node").isRecursive());
            assertTrue(defs.get("X:B").isRecursive());
            d.update();
        }
    }

    @Test
    void paramRulesFromFields() {
        Namespace ns = ns();
        NSRecord in = new NSRecord(ns);
        // The wrapper values map to parameter types: 6 to INTEGER, the date wrapper to DATE, 10 to
        // BYTE (as an array), 11 to DOUBLE and 0 to BINARY. Optional "true" makes the parameter
        // not required, while a null optional leaves it required.
        field(in, "n", 6, "true");
        field(in, "when", NSField.WRAPPER_DATE, null);
        field(in, "bytes", 10, null);
        field(in, "big", 11, null);
        field(in, "obj", 0, null);
        // The field_password hint turns a string field into a PASSWORD parameter.
        in.addField("pw", 1, 0).hints = IDataFactory.create(new Object[][] {{"field_password", "true"}});
        in.addField("tags", 1, 1);
        in.addField("table", 1, 2);
        svc(ns, "_patch", in, null);
        NSRecord two = new NSRecord(ns);
        two.addField("h", 1, 0);
        two.addField("r1", 2, 0);
        two.addField("r2", 2, 1);
        svc(ns, "_get", two, null);
        svc(ns, "_delete", null, null);
        // Neither helper nor _default becomes an operation, even though both have signatures.
        // _delete does, even though it has none.
        svc(ns, "helper", new NSRecord(ns), null);
        svc(ns, "_default", new NSRecord(ns), null);
        NSRESTDescriptor d = desc(ns);
        d.addRESTResource(new RESTResource("api.orders"), true);
        assertEquals(Set.of("PATCH", "GET", "DELETE"), d.getRESTResource("api.orders").getOperations().keySet());

        // No BODY param: every param stays FORMDATA
        Map<String, RESTParam> p = d.getRESTOperation("api.orders", "PATCH").getParameters();
        for (RESTParam param : p.values())
            assertEquals(RESTParamSourceType.FORMDATA, param.getSource(), param.getName());
        assertEquals(RESTParamType.INTEGER, p.get("n").getType());
        assertFalse(p.get("n").isRequired());
        assertTrue(p.get("when").isRequired());
        assertEquals(RESTParamType.DATE, p.get("when").getType());
        assertEquals(RESTParamType.BYTE, p.get("bytes").getType());
        assertTrue(p.get("bytes").isArray());
        assertEquals(RESTParamType.DOUBLE, p.get("big").getType());
        assertEquals(RESTParamType.BINARY, p.get("obj").getType());
        assertEquals(RESTParamType.PASSWORD, p.get("pw").getType());
        assertTrue(p.get("tags").isArray() && p.get("table").isArray());
        assertFalse(p.get("n").isArray());

        // Two BODY params are wrapped in one generated definition; the rest become HEADER
        RESTOperation get = d.getRESTOperation("api.orders", "GET");
        // The two records, one a list, are folded into a single "bodyParameters" parameter that
        // refers to the generated _get_bodyParameters definition.
        assertEquals(Set.of("h", "bodyParameters"), get.getParameters().keySet());
        assertEquals(RESTParamSourceType.HEADER, get.getParameter("h").getSource());
        RESTDefinition wrap = d.getRESTDefinitions().get(get.getParameter("bodyParameters").getReferenceDefinition());
        assertEquals("api.orders:_get_bodyParameters", wrap.getNsName());
        assertEquals(Set.of("r1", "r2"), wrap.getParameters().keySet());
        assertTrue(wrap.getParameters().get("r2").isArray());
        assertEquals(RESTParamType.REFERENCE, wrap.getParameters().get("r1").getType());

        // A service with no signature gives an operation without params or responses
        RESTOperation del = d.getRESTOperation("api.orders", "DELETE");
        assertTrue(del.getParameters().isEmpty() && del.getResponses().isEmpty());
    }

    @Test
    void updateKeepsEditsAndPrunes() throws Exception {
        Namespace ns = ns();
        NSRecord in = new NSRecord(ns);
        in.addField("id", 1, 0);
        in.addField("body", 2, 0);
        NSService get = svc(ns, "_get", in, null);
        NSRESTDescriptor d = desc(ns);
        d.addRESTResource(new RESTResource("api.orders"), true);
        RESTOperation op = d.getRESTOperation("api.orders", "GET");
        // Both edits are made on the live operation before update, to see whether they are carried
        // over.
        op.setConsumes(Arrays.asList("text/plain"));
        op.getParameter("id").setSource(RESTParamSourceType.PATH);
        d.addRESTDefinition(new RESTDefinition("X:Unused"));
        d.update();
        RESTOperation op2 = d.getRESTOperation("api.orders", "GET");
        // update builds a new operation object, yet the edited consumes list and PATH source are
        // copied into it.
        assertNotSame(op, op2);
        assertEquals(List.of("text/plain"), op2.getConsumes());
        assertEquals(RESTParamSourceType.PATH, op2.getParameter("id").getSource());
        // The hand-added X:Unused is pruned because nothing refers to it, while the generated body
        // definition stays.
        assertEquals(Set.of("api.orders:_get.body"), d.getRESTDefinitions().keySet());

        // A resource that is no folder keeps no operations; unknown names give null
        d.addRESTResource(new RESTResource("api.orders:_get"), true);
        assertTrue(d.getRESTResource("api.orders:_get").getOperations().isEmpty());
        assertNull(d.getRESTOperation("nope", "GET"));
        // deleteRESTResource returns the removed resource, or null when the name is unknown.
        assertNotNull(d.deleteRESTResource("api.orders:_get"));
        assertNull(d.deleteRESTResource("nope"));

        // A descriptor loaded from data rebuilds the same way
        NSRESTDescriptor loaded = NSRESTDescriptor.create(ns, d.getAsData());
        // The descriptor loaded from data is updated only after the service is gone, so its GET
        // operation must disappear.
        ns.deleteNode(get);
        loaded.update();
        assertTrue(loaded.getRESTResource("api.orders").getOperations().isEmpty());
    }

    @Test
    void loadDefaultsAndNulls() {
        // Empty data gives spec version 2.0, host localhost and app version 1.0, with no resources
        // or definitions.
        NSRESTDescriptor d = NSRESTDescriptor.create(ns(), IDataFactory.create());
        assertEquals("2.0", d.getGeneralInfo().getSpecVersion());
        assertEquals("localhost", d.getGeneralInfo().getHostName());
        assertEquals("1.0", d.getAppInfo().getAppVersion());
        assertTrue(d.getRESTResources().isEmpty() && d.getRESTDefinitions().isEmpty());
        d.update();
        // Null data and null values are accepted, and the general info is kept.
        d.setFromData(null);
        d.setValues(null);
        assertNotNull(d.getGeneralInfo());
        // The returned map is the descriptor's own, since loading again empties it, along with the
        // entry just put in.
        Map<String, RESTResource> before = d.getRESTResources();
        before.put("x", new RESTResource("x"));
        d.setFromData(IDataFactory.create());
        assertTrue(before.isEmpty());
    }
}

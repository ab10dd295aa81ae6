// Stand-in for the maker's driver connection to an integration server
// (com.wm.driver.comm.b2b.WmConnection). No server can be reached here: this one answers, in
// process, the namespace services a client namespace (NSQuery) invokes, from the nodes and
// packages it keeps in memory. Every reply is computed from what was stored.
package com.wm.driver.comm.b2b;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.Values;

/**
 * An in-memory server. Nodes are kept as the node data written to it (putNode, makeNode), by
 * name in the order made; a folder holds the nodes named inside it. makeNode with LOCK_REQUIRED
 * locks a node (LOCK_STATUS 1), putNode with UNLOCK_REQUIRED unlocks it (0). Packages are made
 * disabled and listed once activated. Moving, copying, deleting or exporting a folder takes the
 * nodes inside it along. The bulk services do the single one for each entry of their list.
 */
public class WmConnection {

    final LinkedHashMap<String, Values> nodes = new LinkedHashMap<String, Values>();
    final HashSet<String> locked = new HashSet<String>();
    final LinkedHashMap<String, Boolean> packages = new LinkedHashMap<String, Boolean>();

    public synchronized IData invoke(NSName service, IData input) throws ServiceException {
        Values in = input == null ? new Values() : Values.use(input);
        String name = in.getString("name");
        switch (service.getFullName()) {
        case "wm.server.ns:getNode":
            Values out = new Values();
            if (nodes.containsKey(name)) {
                out.put("node", copy(nodes.get(name)));
                out.put("LOCK_STATUS", locked.contains(name) ? 1 : 0);
            }
            return out;
        case "wm.server.ns:getNodes":
            return reply("nodes", list(in, false));
        case "wm.server.ns:getNodeList":
            return reply("nodeList", list(in, true));
        case "wm.server.ns:putNode":
            store(in);
            return new Values();
        case "wm.server.ns:makeNode":
            make(in);
            return new Values();
        case "wm.server.nsimpl:makeNodes":
            for (Values v : in.getValuesArray("nodes")) {
                make(v);
            }
            return new Values();
        case "wm.server.ns:nodeExists":
            return reply("status", String.valueOf(nodes.containsKey(in.getString("service"))));
        case "wm.server.ns:deleteNode":
            for (String n : inside(existing(in.getString("node_nsName")))) {
                nodes.remove(n);
                locked.remove(n);
            }
            return new Values();
        case "wm.server.ns:copyNode":
        case "wm.server.ns:moveNode":
            copy(in, service.getFullName().endsWith("moveNode"));
            return new Values();
        case "wm.server.nsimpl:deleteNodes":
        case "wm.server.nsimpl:copyNodes":
        case "wm.server.ns.dependency:moveNodes":
            // each entry under nodes is the input of the single service: deleteNode, copyNode or moveNode
            String single = service.getNodeName().toString();
            for (Values v : in.getValuesArray("nodes")) {
                invoke(NSName.create("wm.server.ns:" + single.substring(0, single.length() - 1)), v);
            }
            return new Values();
        case "wm.server.ns:exportNode":
            return reply("zipdata", zip(inside(existing(in.getString("nodename")))));
        case "wm.server.ns:exportPackage":
            ArrayList<String> names = new ArrayList<String>();
            for (Map.Entry<String, Values> e : nodes.entrySet()) {
                if (in.getString("pkgname").equals(e.getValue().getString("node_pkg"))) {
                    names.add(e.getKey());
                }
            }
            return reply("zipdata", zip(names));
        case "wm.server.ns:getEnabledPackages":
            ArrayList<Values> pkgs = new ArrayList<Values>();
            for (Map.Entry<String, Boolean> e : packages.entrySet()) {
                if (e.getValue()) {
                    pkgs.add(new Values(new Object[][] {{"pkg_name", e.getKey()}}));
                }
            }
            return reply("packages", pkgs.toArray(new Values[pkgs.size()]));
        case "wm.server.packages:packageCreate":
            if (packages.putIfAbsent(in.getString("package"), false) != null) {
                throw error(NSExceptionBundle.NODE_EXISTS, in.getString("package"));
            }
            return new Values();
        case "wm.server.packages:packageActivate":
            packages.replace(in.getString("package"), true);
            return new Values();
        case "wm.server.schema:getRegistry":
            return registry();
        }
        throw error(NSExceptionBundle.NODE_DOES_NOT_EXIST, service);
    }

    static Values reply(String key, Object value) {
        return new Values(new Object[][] {{key, value}});
    }

    static ServiceException error(String key, Object arg) {
        return new ServiceException(NSExceptionBundle.class, key, key, arg);
    }

    /**
     * A copy of the node data without the lock requests that came with it.
     */
    static Values copy(IData data) {
        Values v = new Values();
        IDataCursor from = data.getCursor();
        IDataCursor to = v.getCursor();
        while (from.next()) {
            if (!"LOCK_REQUIRED".equals(from.getKey()) && !"UNLOCK_REQUIRED".equals(from.getKey())) {
                to.insertAfter(from.getKey(), from.getValue());
            }
        }
        return v;
    }

    void store(Values in) {
        String name = in.getString("node_nsName");
        nodes.put(name, copy(in));
        if ("true".equals(in.getString("LOCK_REQUIRED"))) {
            locked.add(name);
        }
        if ("true".equals(in.getString("UNLOCK_REQUIRED"))) {
            locked.remove(name);
        }
    }

    void make(Values in) throws ServiceException {
        if (nodes.containsKey(in.getString("node_nsName"))) {
            throw error(NSExceptionBundle.NODE_EXISTS, in.getString("node_nsName"));
        }
        store(in);
    }

    String existing(String name) throws ServiceException {
        if (!nodes.containsKey(name)) {
            throw error(NSExceptionBundle.NODE_DOES_NOT_EXIST, name);
        }
        return name;
    }

    /**
     * The node and the nodes named inside it.
     */
    ArrayList<String> inside(String name) {
        ArrayList<String> list = new ArrayList<String>();
        for (String n : nodes.keySet()) {
            if (n.equals(name) || n.startsWith(name + ".") || n.startsWith(name + ":")) {
                list.add(n);
            }
        }
        return list;
    }

    /**
     * The nodes directly inside the interface (null: the top-level ones) of the package and
     * types asked for. A node list gives the node type as an NSType, with the lock status.
     */
    Values[] list(Values in, boolean nodeList) {
        String ifc = in.getString("interface");
        String pkg = in.getString("package");
        NSType[] filter = (NSType[])in.get("filter");
        ArrayList<Values> list = new ArrayList<Values>();
        for (Map.Entry<String, Values> e : nodes.entrySet()) {
            Values v = e.getValue();
            Object parent = NSName.create(e.getKey()).getInterfaceName();
            if (String.valueOf(ifc).equals(String.valueOf(parent))
                && (pkg == null || pkg.equals(v.getString("node_pkg")))
                && (filter == null || Arrays.asList(filter).contains(NSType.create(v.getString("node_type"))))) {
                v = copy(v);
                if (nodeList) {
                    v.put("node_type", NSType.create(v.getString("node_type"), v.getString("node_subtype")));
                    v.put("LOCK_STATUS", locked.contains(e.getKey()) ? 1 : 0);
                }
                list.add(v);
            }
        }
        return list.toArray(new Values[list.size()]);
    }

    /**
     * Copies or moves the source node, and the nodes inside it, to the target name and package.
     */
    void copy(Values in, boolean move) throws ServiceException {
        String source = existing(in.getString("source"));
        String target = in.getString("target");
        if (nodes.containsKey(target)) {
            throw error(NSExceptionBundle.NODE_EXISTS, target);
        }
        for (String n : inside(source)) {
            String name = target + n.substring(source.length());
            Values v = copy(move ? nodes.remove(n) : nodes.get(n));
            v.put("node_nsName", name);
            v.put("node_pkg", in.getString("targetpkg"));
            nodes.put(name, v);
            if (move && locked.remove(n) && "true".equals(in.getString("preserveLockState"))) {
                locked.add(name);
            }
        }
    }

    /**
     * A zip with one entry per node, named for the node, holding its node data as text.
     */
    byte[] zip(ArrayList<String> names) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String n : names) {
                zip.putNextEntry(new ZipEntry(n));
                zip.write(nodes.get(n).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * The schema nodes (node_type "schema") by target namespace ("" for none): registry for the
     * default domain, domain for each named schemaDomain.
     */
    Values registry() {
        Values registry = new Values();
        Values domains = new Values();
        for (Values v : nodes.values()) {
            if ("schema".equals(v.getString("node_type"))) {
                String domain = v.getString("schemaDomain");
                String tns = v.getString("targetNamespace");
                Values r = registry;
                if (domain != null) {
                    if (domains.get(domain) == null) {
                        domains.put(domain, new Values());
                    }
                    r = (Values)domains.get(domain);
                }
                String[] names = (String[])r.get(tns == null ? "" : tns);
                names = names == null ? new String[1] : Arrays.copyOf(names, names.length + 1);
                names[names.length - 1] = v.getString("node_nsName");
                r.put(tns == null ? "" : tns, names);
            }
        }
        return new Values(new Object[][] {{"registry", registry}, {"domain", domains}});
    }
}

/*
 * Tests SearchUtil: filtering namespace nodes by search scope and text, matching field paths, and
 * reading and rewriting variable paths in expressions and wm paths. The doc helper registers a
 * one-field document type in a named package, and found runs a search and renders each result as
 * the node name and its matched items. namespaceSearch changes one scope step by step, so each
 * assertion depends on the settings left by the ones before it.
 */
package com.wm.lang.ns.search;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

class SearchUtilTest {

    static NSRecord doc(Namespace ns, String pkg, String name, String field) {
        NSRecord rec = new NSRecord(ns);
        rec.setNSName(NSName.create(name));
        rec.setPackage(ns.createPackage(pkg));
        rec.addField(field, 1, 0);
        ns.putNode(rec);
        return rec;
    }

    static List<String> found(Collection<Object> nodes, SearchScope scope, String text) {
        List<String> out = new ArrayList<String>();
        // Each result is rendered as "name=[items]" so that whole result lists can be compared as
        // strings.
        for (SearchResult r : SearchUtil.search(nodes, scope, new SearchCondition(text))) {
            out.add(r.getNSName() + "=" + r.getItems());
        }
        return out;
    }

    @Test
    void namespaceSearch() {
        Namespace ns = new Namespace();
        // The plain string in the collection is not a node and gives no result.
        Collection<Object> nodes = new ArrayList<Object>(Arrays.asList("not a node",
            doc(ns, "P", "a:doc", "foo"), doc(ns, "WmSys", "w:sys", "fog"), doc(ns, "P", "a:other", "bar"),
            ns.createService(ns.createPackage("P"), NSName.create("x:foo"), NSServiceType.create("flow", null))));
        SearchScope scope = new SearchScope();
        // Text is matched against field names and the service name, so foo, fog and x:foo match
        // and bar does not.
        assertEquals(Arrays.asList("a:doc=[DocBody:/foo;1;0]", "w:sys=[DocBody:/fog;1;0]", "x:foo=[FlowBody:x:foo]"), found(nodes, scope, "fo"));
        // Excluding system packages drops w:sys, which sits in WmSys.
        scope.setIncludeSystemPkg(false);
        assertEquals(Arrays.asList("a:doc=[DocBody:/foo;1;0]", "x:foo=[FlowBody:x:foo]"), found(nodes, scope, "fo"));
        scope.setPackageNamePattern("WmSys");
        // Asking only for WmSys while system packages are still excluded leaves nothing.
        assertEquals(Collections.emptyList(), found(nodes, scope, "fo"));
        scope.setIncludeSystemPkg(true);
        assertEquals(Arrays.asList("w:sys=[DocBody:/fog;1;0]"), found(nodes, scope, "fo"));
        // Package and node name patterns act as regular expressions: "." accepts any package and
        // "^[ax]:" keeps a: and x: nodes, and the node type then narrows to services or to
        // documents.
        scope.setPackageNamePattern(".");
        scope.setNodeNamePattern("^[ax]:");
        scope.setNodeType(SearchScope.NodeType.SERVICE);
        assertEquals(Arrays.asList("x:foo=[FlowBody:x:foo]"), found(nodes, scope, "fo+"));
        scope.setNodeType(SearchScope.NodeType.DOCUMENT);
        assertEquals(Arrays.asList("a:doc=[DocBody:/foo;1;0]"), found(nodes, scope, "fo+"));
        // The search text is a regular expression too, so "^b" matches bar, not foo.
        assertEquals(Arrays.asList("a:other=[DocBody:/bar;1;0]"), found(nodes, scope, "^b"));

        SearchResult r = ns.getNode(NSName.create("a:doc")).search(new SearchCondition("f"));
        // A result keeps items added after the search and carries them through its IData form,
        // along with the node's name, package and type.
        r.addResult(new Item(new FlowBody(), "/p"));
        SearchResult back = new SearchResult(ns, r.getIData());
        assertSame(NSName.create("a:doc"), back.getNSName());
        assertEquals("P", back.getNodePackage());
        assertEquals(NSRecord.TYPE, back.getType());
        assertEquals("[DocBody:/foo;1;0, FlowBody:/p]", back.getItems().toString());
        assertEquals(DocBody.class, back.getItems().iterator().next().getType().getClass());
    }

    @Test
    void pathMatchingAndExpressions() {
        // pathMatcher returns the part of the first path equal to the second; a match that does
        // not start at the root, a longer second path or a different dimension gives an empty
        // string.
        assertEquals("/a;2;0/b;2;0", SearchUtil.pathMatcher("/a;2;0/b;2;0/c;1;0", "/a;2;0/b;2;0", null));
        assertEquals("", SearchUtil.pathMatcher("/a;2;0/b;2;0/c;1;0", "/b;2;0/c;1;0", null));
        assertEquals("", SearchUtil.pathMatcher("/a;2;0/b;2;0", "/a;2;0/b;2;0/c;1;0", null));
        assertEquals("", SearchUtil.pathMatcher("/x;1;0", "/x;1;1", null));
        // Levels listed in the third argument match whatever their dimension, so docs;2;1 matches
        // docs;2;0.
        assertEquals("/docs;2;0/x;1;0", SearchUtil.pathMatcher("/docs;2;0/x;1;0", "/docs;2;1/x;1;0", Arrays.asList("/docs;2;1")));
        // A second path that starts at a reference to t:R matches the same target deeper in the
        // first path, even under another name and dimension.
        assertEquals("/a;2;0/r;4;0;t:R/f;1;0", SearchUtil.pathMatcher("/a;2;0/r;4;0;t:R/f;1;0", "/s;4;1;t:R/f;1;0", null));
        // An empty first path gives null, not an empty string.
        assertNull(SearchUtil.pathMatcher("", "/a;1;0", null));
        // references are equal whatever their dimension, so they hash alike
        E r0 = EFactory.create("/r;4;0;t:R", null), r1 = EFactory.create("/r;4;1;t:R", null);
        assertEquals(r0, r1);
        assertEquals(r0.hashCode(), r1.hashCode());

        // With the flag false only %-delimited paths are returned; with true, bare names such as c
        // follow them.
        assertEquals(Arrays.asList("a/b"), SearchUtil.getPathFromExpression("%a/b% == 'x'", false));
        assertEquals(Arrays.asList("a/b", "c"), SearchUtil.getPathFromExpression("%a/b% == 'x' and c != 3", true));
        assertEquals(Arrays.asList(), SearchUtil.getPathFromExpression("", true));

        // Only whole segments equal to b inside %...% are replaced, and the quoted literal 'b' is
        // left alone.
        assertEquals("%a/z% == 'b' or %z%", SearchUtil.replaceStringInExpression("%a/b% == 'b' or %b%", "b", "z"));
        assertEquals("x", SearchUtil.replaceStringInExpression("doc", "doc", "x"));
        // When nothing is replaced the result is null, here because ab is not the segment b.
        assertNull(SearchUtil.replaceStringInExpression("%ab% == 'b'", "b", "z"));
        // The flow-ref form replaces each a that follows a slash, even inside a longer name, so
        // /ab becomes /xb.
        assertEquals("%/xb/x%", SearchUtil.replaceStringInExpression_InFlowRef("%/ab/a%", "a", "x"));
        assertNull(SearchUtil.replaceStringInExpression_InFlowRef("abc", "z", "y"));
        // Only the name of a matching level changes; its [2] index and suffix stay, and ab is not
        // touched.
        assertEquals("/a;2;0/z[2];1;1", SearchUtil.replaceVarNameInWmPath("/a;2;0/b[2];1;1", "b", "z"));
        assertEquals("/ab;1;0", SearchUtil.replaceVarNameInWmPath("/ab;1;0", "b", "z"));

        NSRecord in = new NSRecord(null);
        ((NSRecord)in.addField("doc", 2, 0)).addField("f", 1, 0);
        NSSignature sig = new NSSignature(in, null);
        // The expression path must lead to the same field of the signature's input as the wm path:
        // a different wm path or a field missing from the input gives null.
        assertEquals("/doc;2;0/f;1;0", SearchUtil.matchExpressions("doc/f", "/doc;2;0/f;1;0", sig));
        assertNull(SearchUtil.matchExpressions("doc/f", "/doc;2;0/g;1;0", sig));
        assertNull(SearchUtil.matchExpressions("doc/g", "/doc;2;0/g;1;0", sig));
    }

    @Test
    void malformedExpressionsAndOddItemTypes() {
        // an unclosed variable or string reads as no tokens: no paths, the whole text as one path
        assertEquals(Arrays.asList(), SearchUtil.getPathFromExpression("%a/b == 'x'", true));
        assertEquals(Arrays.asList(), SearchUtil.getPathFromExpression("%a% == 'x", true));
        // A bare expression equal to the old name is replaced whole.
        assertEquals("z", SearchUtil.replaceStringInExpression("b", "b", "z"));
        // a type outside 1-4 (here 5) is a plain node: no self link, so no endless walk
        String m = assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> SearchUtil.pathMatcher("/a;2;0/z;5;0/f;1;0", "/a;2;0/q;1;0", null));
        assertEquals("", m);
        // A second path that ends at the type-5 level still matches as a prefix.
        assertEquals("/a;2;0/z;5;0", SearchUtil.pathMatcher("/a;2;0/z;5;0/f;1;0", "/a;2;0/z;5;0", null));
    }
}

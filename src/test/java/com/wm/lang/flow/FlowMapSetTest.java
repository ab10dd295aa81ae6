/*
 * Tests the set step, which puts one fixed value at a pipeline path. Steps are made with setters
 * and run inside a FlowMap, because invoking a set on its own throws. The tests cover variable
 * substitution from the pipeline and from global settings, the overwrite flag, and saving and
 * loading through XML and base64 encodings. They also check isValid, which compares the value's
 * shape with the path, and the search methods that report field paths and variable names.
 */
package com.wm.lang.flow;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchData;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FlowMapSetTest {

	/**
	 * The step is built from empty values and then set through its setters, with no init. Calling
	 * set(p) on it directly therefore does nothing, as shown later.
	 */
	static FlowMapSet set(String field, Object input, boolean variables, boolean overwrite) {
		FlowMapSet s = new FlowMapSet(new Values());
		s.setField(field);
		s.setInput(input);
		s.setVariables(variables);
		s.setOverwrite(overwrite);
		return s;
	}

	/** Runs the set the way a flow does: as a child of a map. */
	static Values run(FlowMapSet s, Values pipeline) {
		// Adds the step to a fresh FlowMap, initialises the map and invokes it, which is how a set
		// step takes effect.
		FlowMap map = new FlowMap(new Values());
		map.addNode(s);
		map.init(null);
		map.invoke(new FlowState(pipeline));
		return pipeline;
	}

	@Test
	void setPutsValueOnPipeline() {
		Values p = run(set("/greeting;1;0", "hello", false, true), new Values());
		assertEquals("{greeting=hello}", p.toString());
		// a nested path gets its parents, and the pipeline never shares the set's value
		String[] list = { "a", "b" };
		// The parent record doc is created on the way, and the value placed is a copy, so a later
		// change to the caller's array does not reach the pipeline.
		p = run(set("/doc;2;0/list;1;1", list, false, true), new Values());
		Object put = ((Values) p.get("doc")).get("list");
		assertArrayEquals(list, (Object[]) put);
		assertNotSame(list, put);
	}

	@Test
	void variablesOverwriteAndNoOps() {
		// %name% is replaced from the pipeline, but an unknown %missing% and a lone % are left as
		// written.
		Values p = run(set("/greeting;1;0", "Hi %name%, %missing% 100%", true, true),
				new Values(new Object[][] { { "name", "Bob" } }));
		assertEquals("Hi Bob, %missing% 100%", p.get("greeting"));
		// variables inside a document value, read from a nested path
		Values doc = new Values(new Object[][] { { "to", "%/user;2;0/id;1;0%" } });
		p = run(set("/msg;2;0", doc, true, true), new Values(new Object[][] { { "user", new Values(new Object[][] { { "id", "7" } }) } }));
		assertEquals("{to=7}", p.get("msg").toString());
		assertEquals("%/user;2;0/id;1;0%", doc.get("to"));
		// with variables off the text stays as written
		p = run(set("/greeting;1;0", "Hi %name%", false, true), new Values(new Object[][] { { "name", "Bob" } }));
		assertEquals("Hi %name%", p.get("greeting"));
		// global variables come from the settings
		System.setProperty(MapSet.GLOBAL_PREFIX + "env", "prod");
		FlowMapSet g = set("/where;1;0", "%env%", false, true);
		g.setGlobalVariables(true);
		assertEquals("prod", run(g, new Values()).get("where"));
		// overwrite off keeps an existing value, but fills a missing one
		p = run(set("/greeting;1;0", "new", false, false), new Values(new Object[][] { { "greeting", "old" } }));
		assertEquals("old", p.get("greeting"));
		assertEquals("new", run(set("/greeting;1;0", "new", false, false), new Values()).get("greeting"));
		// before init, or without input, set does nothing
		p = new Values();
		set("/greeting;1;0", "hello", false, true).set(p);
		// A null input writes nothing, so p is still empty after both calls.
		run(set("/greeting;1;0", null, false, true), p);
		assertTrue(p.isEmpty());
		// invoking a set on its own is refused
		assertThrows(RuntimeException.class, () -> set("/a;1;0", "x", false, true).invoke(new FlowState(new Values())));
		// A non-numeric type in the path is rejected as early as setField.
		assertThrows(IllegalArgumentException.class, () -> set("/a;x;0", "x", false, true));
	}

	@Test
	void getValuesRoundTripsThroughXMLCoder() {
		FlowMapSet s = set("/greeting;1;0", "hello & <bye>", true, false);
		// getValues stores the input as XML text under "data", marked by d_enc "XMLValues", with &
		// and < escaped. Building a step from those values restores every setting.
		Values v = s.getValues();
		assertEquals("XMLValues", v.getString("d_enc"));
		assertTrue(v.getString("data").contains("hello &amp; &lt;bye&gt;"));
		FlowMapSet back = new FlowMapSet(v);
		assertEquals("/greeting;1;0", back.getField());
		assertEquals("hello & <bye>", back.getInput());
		assertTrue(back.isVariables());
		assertFalse(back.isOverwrite());
		assertEquals("MAPSET", back.getFlowType());

		// base64, with a list of documents and a declared type (an NSField, read back as one)
		IData[] docs = { new Values(new Object[][] { { "k", "v" }, { "ks", new String[] { "1", null } } }) };
		// With b64 encoding, a record list whose string array holds a null survives the round
		// trip. So does the declared NSRecord type, with type 2 and one dimension.
		s = set("/docs;2;1", docs, false, true);
		s.setEncoding("b64");
		NSRecord type = new NSRecord(null, "docs", 1);
		s.setInputType(type);
		back = new FlowMapSet(s.getValues());
		IData[] out = (IData[]) back.getInput();
		assertEquals("{k=v, ks=[1, null]}", out[0].toString());
		assertEquals(2, back.getInputType().getType());
		assertEquals(1, back.getInputType().getDimensions());
		assertTrue(back.isValid());
		// the saved step comes back as a child of a map too
		FlowMap map = new FlowMap(new Values());
		map.addNode(s);
		// The map's saved values hold the child, and rebuilding the map gives back a FlowMapSet
		// with the same decoded input.
		FlowMapSet child = (FlowMapSet) new FlowMap(map.getValues()).getNodes()[0];
		assertEquals("v", ((Values) ((IData[]) child.getInput())[0]).get("k"));

		// data stored in the file encoding before the step was localized is saved again as UTF-8
		System.setProperty("watt.server.fileEncoding", "ISO-8859-1");
		try {
			// The "mapseti18n" false flag marks the data as written in the file encoding. The
			// property must therefore be set before the constructor decodes it, and it is cleared
			// in finally so that later tests see the default.
			back = new FlowMapSet(new Values(new Object[][] { { "field", "/g;1;0" }, { "mapseti18n", "false" }, { "data",
					"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Values version=\"2.0\"><value name=\"xml\">caf\u00e9</value></Values>" } }));
			assertEquals("caf\u00e9", back.getInput());
			assertEquals("caf\u00e9", new FlowMapSet(back.getValues()).getInput());
		} finally {
			System.clearProperty("watt.server.fileEncoding");
		}
	}

	@Test
	void getAsDataRoundTripsTheValue() {
		// getAsData is the other saved form. A step rebuilt from it both reads back and runs.
		FlowMapSet s = set("/greeting;1;0", "hello", true, true);
		FlowMapSet back = new FlowMapSet(s.getAsData());
		assertEquals("/greeting;1;0", back.getField());
		assertEquals("hello", back.getInput());
		assertEquals("hello", run(back, new Values()).get("greeting"));
	}

	@Test
	void isValidChecksTypeAgainstPath() {
		// Validity checks the value against the path: a String fits dimension 0, an array fits
		// dimension 1, and a String does not fit type 2. A declared record type also fails against
		// a type 1 path.
		assertTrue(set("/a;1;0", "x", false, true).isValid());
		assertFalse(set("/a;1;1", "x", false, true).isValid());
		assertTrue(set("/a;1;1", new String[] { "x" }, false, true).isValid());
		assertFalse(set("/a;2;0", "x", false, true).isValid());
		assertTrue(set("/a;3;0", new String[] { "x" }, false, true).isValid());
		FlowMapSet typed = set("/a;1;0", "x", false, true);
		typed.setInputType(new NSRecord(null, "a", 0));
		assertFalse(typed.isValid());
	}

	@Test
	void searchFindsFieldAndVariablePaths() {
		List<Item> list = new ArrayList<Item>();
		FlowMapSet s = set("/greeting;1;0", "Hi %name%", true, true);
		// A match on the field path is reported as "MAPSET.field=" plus the path, with item type
		// FlowBody.
		s.regexSearchCurrent("greet.*", list);
		assertEquals(1, list.size());
		assertEquals("MAPSET.field=/greeting;1;0", list.get(0).getPath());
		assertEquals("FlowBody", list.get(0).getType().toString());
		list.clear();
		// A match on a variable name inside the value is reported under the bare name.
		s.regexSearchCurrent("^na", list);
		assertEquals("MAPSET.field=name", list.get(0).getPath());
		list.clear();
		set("/doc;2;0", new Values(new Object[][] { { "key", "%nam%" } }), true, true).regexSearchCurrent("key|nam", list);
		assertEquals("[MAPSET.field=/doc;2;0, MAPSET.field=nam]", paths(list));

		NSRecord in = new NSRecord(null);
		in.addField("name", 1, 0);
		NSSignature sig = new NSSignature(in, null);
		list.clear();
		// Exact search compares a full path. The variable is found through the path /name;1;0 and
		// reported as "name".
		s.exactSearchCurrent(new SearchData("/greeting;1;0", list, sig, null));
		assertEquals("[MAPSET.field=/greeting;1;0]", paths(list));
		list.clear();
		s.exactSearchCurrent(new SearchData("/name;1;0", list, sig, null));
		assertEquals("[MAPSET.field=name]", paths(list));
	}

	/**
	 * Collects each item's path so that a whole result list can be compared as one string.
	 */
	static String paths(List<Item> list) {
		List<String> p = new ArrayList<String>();
		for (Item i : list) {
			p.add(i.getPath());
		}
		return p.toString();
	}
}

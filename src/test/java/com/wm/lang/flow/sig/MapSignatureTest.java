/*
 * Tests MapSignature, which works out how a map's copy, delete, set and for-each steps change a
 * service signature. The tests build maps from small steps, seed an input record from path
 * strings, then run addSignature and compare the input and output records that result. The
 * deleteLeft flag, the selected map argument and a disabled map each change where the fields end
 * up. The tests also cover the for-each arrays and the deletes inside them, ordering by a saved
 * target record, mergeSchema, and the bind variables read from set steps.
 */
package com.wm.lang.flow.sig;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.WmPathInfo;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MapSignatureTest {

	static FlowMap map(FlowElement... steps) {
		FlowMap map = new FlowMap(new Values());
		for (FlowElement s : steps) {
			map.addNode(s);
		}
		return map;
	}

	static FlowMapCopy copy(String from, String to) {
		return new FlowMapCopy(new Values(new Object[][] { { "from", from }, { "to", to } }));
	}

	static FlowMapDelete delete(String field) {
		return new FlowMapDelete(new Values(new Object[][] { { "field", field } }));
	}

	/**
	 * Each path is created in the record with NSRecordWmPathProcessor, so nested paths produce
	 * nested records.
	 */
	static NSRecord record(String... paths) {
		NSRecord r = new NSRecord(null);
		for (String p : paths) {
			NSRecordWmPathProcessor.create(r, p);
		}
		return r;
	}

	/**
	 * Joins the paths of the top-level fields with no separator, so "/a;1;0/b;1;0" means two
	 * sibling fields a and b, not b nested in a.
	 */
	static String fields(NSRecord r) {
		List<String> names = new ArrayList<String>();
		NSField[] f = r.getFields();
		for (int i = 0; f != null && i < f.length; i++) {
			names.add(WmPathInfo.getPath(f[i].getName(), f[i].getType(), f[i].getDimensions()));
		}
		return String.join("", names);
	}

	/**
	 * Runs addSignature on a signature whose input holds the given paths, and passes the map as
	 * the selected one only when asked. The signature is changed in place and returned.
	 */
	static NSSignature sig(boolean selected, boolean deleteLeft, FlowMap map, String... input) {
		NSSignature sig = new NSSignature(record(input), null);
		MapSignature ms = new MapSignature(map, null);
		ms.setDeleteLeft(deleteLeft);
		ms.addSignature(sig, selected ? map : null);
		return sig;
	}

	@Test
	void copyAndDeleteShapeTheSignature() {
		FlowMap m = map(copy("/a;1;0", "/b;1;0"));
		// With the map selected, $index is dropped from the input and the copy target b shows up
		// only in the output. When the map is not selected, b is added to the input itself.
		NSSignature s = sig(true, true, m, "/a;1;0", "/$index;1;0");
		assertEquals("/a;1;0", fields(s.getInput()));
		assertEquals("/a;1;0/b;1;0", fields(s.getOutput()));
		assertEquals("/a;1;0/b;1;0", fields(sig(false, true, m, "/a;1;0").getInput()));

		m = map(copy("/a;1;0", "/b;1;0"), delete("/a;1;0"));
		// Copying then deleting a leaves only b, whether deleteLeft is on or off.
		assertEquals("/b;1;0", fields(sig(false, true, m, "/a;1;0").getInput()));
		assertEquals("/b;1;0", fields(sig(false, false, m, "/a;1;0").getInput()));
		assertEquals("/b;1;0", fields(sig(true, true, m, "/a;1;0").getOutput()));
		// a disabled map that is not selected leaves the signature alone
		FlowMap off = new FlowMap(new Values(new Object[][] { { "disabled", "true" } }));
		off.addNode(copy("/a;1;0", "/b;1;0"));
		assertEquals("/a;1;0", fields(sig(false, true, off, "/a;1;0").getInput()));
	}

	@Test
	void forEachStepsAddArraysAndSiblingDeletes() {
		FlowMapForEach first = new FlowMapForEach(new Values(new Object[][] { { "in-array", "/a;2;1" }, { "out-array", "/x;2;1" } }));
		FlowMapForEach second = new FlowMapForEach(new Values(new Object[][] { { "in-array", "/b;2;1" }, { "out-array", "/y;2;1" } }));
		second.getFlowMap().addNode(delete("/y;2;0/f;1;0"));
		second.getFlowMap().addNode(copy("/b;2;0/g;1;0", "/y;2;0/h;1;0"));
		// a loop nested in the first deletes through both out-arrays
		FlowMapForEach inner = new FlowMapForEach(new Values(new Object[][] { { "in-array", "/a;2;0/c;2;1" }, { "out-array", "/x;2;0/z;2;1" } }));
		inner.getFlowMap().addNode(delete("/x;2;0/z;2;0/f;1;0"));
		first.getFlowMap().addNode(inner);
		// The input is seeded with fields the steps will delete. The asserts then show the deletes
		// removing y/f and x/z/f, the copy adding y/h, and the in-array /a;2;1 appearing in the
		// input.
		NSSignature s = sig(true, true, map(first, second), "/y;2;1/f;1;0", "/b;2;1/g;1;0", "/x;2;1/z;2;1/f;1;0");
		NSRecord out = s.getOutput();
		assertNull(NSRecordWmPathProcessor.get(out, "/y;2;1/f;1;0"));
		assertNull(NSRecordWmPathProcessor.get(out, "/x;2;1/z;2;1/f;1;0"));
		assertNotNull(NSRecordWmPathProcessor.get(out, "/y;2;1/h;1;0"));
		assertNotNull(NSRecordWmPathProcessor.get(out, "/x;2;1"));
		assertNotNull(NSRecordWmPathProcessor.get(s.getInput(), "/a;2;1"));
	}

	@Test
	void targetSchemaOrdersNewFields() {
		// without a target schema new fields come in step order; with one, in its order
		FlowMapCopy[] steps = { copy("/a;1;0", "/d;2;0/c;1;0"), copy("/a;1;0", "/d;2;0/b;1;0") };
		// Without a target, the two fields under d come out as c then b, in step order.
		assertEquals("/c;1;0/b;1;0", fields((NSRecord) NSRecordWmPathProcessor.get(sig(true, true, map(steps), "/a;1;0").getOutput(), "/d;2;0")));
		Values saved = map(steps).getValues();
		// The target record lists b before c, and it is stored under the map's "target" value.
		saved.put("target", record("/d;2;0/b;1;0", "/d;2;0/c;1;0").getValues());
		// stored and loaded again, as values and as data, the map keeps its target record
		FlowMap loaded = new FlowMap(new FlowMap(saved).getAsData());
		assertNotNull(loaded.getValues().getValues("target"));
		NSRecord out = sig(true, true, loaded, "/a;1;0").getOutput();
		assertEquals("/a;1;0/d;2;0", fields(out));
		// The output keeps a and adds d, and d's children now follow the target's order.
		assertEquals("/b;1;0/c;1;0", fields((NSRecord) NSRecordWmPathProcessor.get(out, "/d;2;0")));
	}

	@Test
	void mergeSchemaAddsOnlyNewFields() {
		NSRecord pipe = record("/a;1;0", "/b;1;1");
		NSRecord sig = record("/a;1;0", "/b;1;0");
		// After the merge, sig has gained b;1;1, which differs from its b;1;0 only in dimensions,
		// and pipe holds only that one field.
		MapSignature.mergeSchema(pipe, sig);
		assertEquals("/a;1;0/b;1;0/b;1;1", fields(sig));
		assertEquals("/b;1;1", fields(pipe));
		// Merging an empty record adds nothing, so sig keeps its three fields.
		MapSignature.mergeSchema(record(), sig);
		assertEquals(3, sig.getFieldCount());
	}

	@Test
	void bindVarsFromFieldsAndRegions() {
		FlowMapSet fields = new FlowMapSet(new Values());
		fields.setField("/fields;2;1");
		fields.setInput(new IData[] {
				var("id", "String"), var("rows", "Record[]"), var("grid", "String[][]") });
		FlowMapSet regions = new FlowMapSet(new Values());
		regions.setField("/regions;2;1");
		regions.setInput(new IData[] { new Values(new Object[][] { { "name", "r" }, { "start", "1" }, { "end", "2" } }) });
		// resultType sets each bind variable's type and dimensions: String gives 1;0, Record[]
		// gives 2;1 and String[][] gives 1;2. A region entry gives a type 3 field named after the
		// region. The copy step adds nothing.
		NSRecord vars = new MapSignature(map(fields, regions, copy("/a;1;0", "/b;1;0")), null).getBindVars();
		assertEquals("/id;1;0/rows;2;1/grid;1;2/r;3;0", fields(vars));

		FlowMapSet incomplete = new FlowMapSet(new Values());
		incomplete.setField("/fields;2;1");
		incomplete.setInput(new IData[] { new Values(new Object[][] { { "name", "id" } }) });
		// An entry with only a name, and a map with no set steps, both give null instead of an
		// empty record.
		assertNull(new MapSignature(map(incomplete), null).getBindVars());
		assertNull(new MapSignature(map(), null).getBindVars());
	}

	/**
	 * Builds one entry of the /fields list with every key filled in, since entries with fewer keys
	 * yield no bind variables.
	 */
	static IData var(String name, String resultType) {
		return new Values(new Object[][] { { "name", name }, { "resultType", resultType }, { "queryType", "x" },
				{ "query", "q" }, { "onnull", "n" } });
	}
}

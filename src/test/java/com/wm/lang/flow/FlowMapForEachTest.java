/*
 * Tests the for-each map step, which walks an input array in the pipeline, runs its embedded map
 * once per selected element and writes the results to an output array. Each test builds a step
 * from "in-array" and "out-array" path settings, plus optional copyMode, cardinality or condition,
 * runs it on a plain Values pipeline and then checks that pipeline in place. The tests cover how
 * an existing output array is merged, appended to or replaced, and how elements are selected. They
 * also cover how $index is set and restored across nested loops, and that a failing iteration puts
 * the pipeline back as it was. The validation messages for bad path pairs are checked as well.
 */
package com.wm.lang.flow;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.data.IData;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.util.LocalizedExceptionInfo;
import com.wm.util.Values;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class FlowMapForEachTest {

	/**
	 * Builds a step from the two array paths and merges any extra settings into them with
	 * copyFrom. It calls init(null) before returning, so the step can run at once. Tests that add
	 * child nodes afterwards call init again, so that the new children take part in the run.
	 */
	static FlowMapForEach forEach(String in, String out, Object[][] more) {
		Values v = new Values(new Object[][] { { "in-array", in }, { "out-array", out } });
		if (more != null) {
			v.copyFrom(new Values(more));
		}
		FlowMapForEach fe = new FlowMapForEach(v);
		fe.init(null);
		return fe;
	}

	/**
	 * Wraps the pipeline in a FlowState, invokes the step and returns the same Values object, so
	 * callers read the step's changes straight from the pipeline they passed in.
	 */
	static Values run(FlowElement step, Values pipeline) {
		step.invoke(new FlowState(pipeline));
		return pipeline;
	}

	static Values pipe(Object[][] entries) {
		return new Values(entries);
	}

	@Test
	void implicitCopyGivesTypedOutArrayAndDropsIndex() {
		String[] in = { "a", "b", "c" };
		// Paths have the form name;type;dimensions. Here both are type 1 with one dimension, and
		// there are no extra settings, so the embedded map is empty and each element is copied as
		// it is.
		Values p = run(forEach("/in;1;1", "/out;1;1", null), pipe(new Object[][] { { "in", in } }));
		assertArrayEquals(new String[] { "a", "b", "c" }, (String[]) p.get("out"));
		// The output keeps the runtime class of the input array (String[]), not Object[], while
		// the input array stays the very same instance.
		assertSame(String[].class, p.get("out").getClass());
		assertSame(in, p.get("in"));
		assertFalse(p.containsKey("$index"));
	}

	@Test
	void copyModesKeepOrReplaceExistingOutArray() {
		// Expected results for in {a,b,c} over an existing out {x,y}. MERGE writes slot by slot,
		// so x and y are replaced and the length grows to 3. "append" adds after x,y, giving five
		// elements, and shows that the lower-case spelling is accepted. OVERWRITE discards the old
		// array.
		String[][] expected = { { "a", "b", "c" }, { "x", "y", "a", "b", "c" }, { "a", "b", "c" } };
		String[] modes = { "MERGE", "append", "OVERWRITE" };
		for (int i = 0; i < modes.length; i++) {
			Values p = pipe(new Object[][] { { "in", new String[] { "a", "b", "c" } }, { "out", new String[] { "x", "y" } } });
			run(forEach("/in;1;1", "/out;1;1", new Object[][] { { "copyMode", modes[i] } }), p);
			assertArrayEquals(expected[i], (Object[]) p.get("out"), modes[i]);
		}
		// a null saved element is replaced in place like any other
		Values p = pipe(new Object[][] { { "in", new String[] { "a", "b", "c" } }, { "out", new String[] { "x", null, "z" } } });
		// With no copyMode set, the existing out {x,null,z} is replaced slot by slot, the null
		// included, giving a, b, c.
		run(forEach("/in;1;1", "/out;1;1", null), p);
		assertArrayEquals(new String[] { "a", "b", "c" }, (Object[]) p.get("out"));
	}

	@Test
	void cardinalityAndConditionSelectElements() {
		// Cardinality picks elements by index: "1-2" over {a,b,c,d} gives b,c, and "0, 3" gives
		// a,d, so a space after the comma is allowed. In a condition, %in% names the current
		// element, and the conditions combine with and, or, not and parentheses.
		Object[][] cases = { { "cardinality", "1-2" }, { "cardinality", "0, 3" }, { "condition", "%in%='b'" },
				{ "condition", "%in% != 'b' and not (%in% = 'd')" }, { "condition", "%in% > 'b' or %in% < 'a'" } };
		String[][] expected = { { "b", "c" }, { "a", "d" }, { "b" }, { "a", "c" }, { "c", "d" } };
		for (int i = 0; i < cases.length; i++) {
			Values p = pipe(new Object[][] { { "in", new String[] { "a", "b", "c", "d" } } });
			run(forEach("/in;1;1", "/out;1;1", new Object[][] { cases[i] }), p);
			assertArrayEquals(expected[i], (Object[]) p.get("out"), cases[i][1].toString());
		}
		// a condition that does not parse lets every element through
		Values p = pipe(new Object[][] { { "in", new String[] { "a", "b" } } });
		// The closing quote is missing, so the condition cannot be parsed. The step then behaves
		// as if it had no condition.
		run(forEach("/in;1;1", "/out;1;1", new Object[][] { { "condition", "%in% = 'a" } }), p);
		assertArrayEquals(new String[] { "a", "b" }, (Object[]) p.get("out"));
	}

	@Test
	void failingIterationFailsTheStepAndPutsThePipelineBack() {
		// the inner loop's bad cardinality fails the outer loop inside its first iteration
		FlowMapForEach outer = forEach("/rows;2;1", "/res;2;1", null);
		// The inner loop's cardinality "x" is not a number, so the first outer iteration throws
		// NumberFormatException out of invoke.
		outer.getFlowMap().addNode(forEach("/rows;2;0/items;1;1", "/rows;2;0/copy;1;1", new Object[][] { { "cardinality", "x" } }));
		outer.init(null);
		IData[] rows = { pipe(new Object[][] { { "items", new String[] { "p" } } }) };
		IData[] res = { pipe(new Object[][] { { "k", "v" } }) };
		Values p = pipe(new Object[][] { { "rows", rows }, { "res", res }, { "$index", "7" } });
		assertThrows(NumberFormatException.class, () -> run(outer, p));
		// After the failure, rows, res and the earlier $index "7" must all be back as the same
		// objects and value, so no half-built array or loop index is left behind.
		assertSame(rows, p.get("rows"));
		assertSame(res, p.get("res"));
		assertEquals("7", p.get("$index"));
	}

	@Test
	void missingOrScalarInArrayLeavesPipeline() {
		// With no "in" key the pipeline prints exactly as before. When "in" holds a scalar,
		// neither "in" nor the existing "out" changes.
		Values p = run(forEach("/in;1;1", "/out;1;1", null), pipe(new Object[][] { { "other", "v" } }));
		assertEquals("{other=v}", p.toString());
		p = run(forEach("/in;1;1", "/out;1;1", null), pipe(new Object[][] { { "in", "scalar" }, { "out", new String[] { "x" } } }));
		assertEquals("{in=scalar, out=[x]}", p.toString());
	}

	@Test
	void recordElementsAndExplicitMapAtNestedPaths() {
		// the embedded map copies each element's name into a new document of the out-array
		FlowMapForEach fe = forEach("/doc;2;0/rows;2;1", "/names;2;1", null);
		fe.getFlowMap().addNode(new FlowMapCopy(new Values(new Object[][] {
				{ "from", "/doc;2;0/rows;2;0/name;1;0" }, { "to", "/names;2;0/n;1;0" } })));
		fe.init(null);
		IData[] rows = { pipe(new Object[][] { { "name", "r1" } }), pipe(new Object[][] { { "name", "r2" } }) };
		Values p = run(fe, pipe(new Object[][] { { "doc", pipe(new Object[][] { { "rows", rows } }) } }));
		IData[] names = (IData[]) p.get("names");
		assertEquals("[{n=r1}, {n=r2}]", java.util.Arrays.toString(names));
		// The source array inside doc is left as the same instance after the loop.
		assertSame(rows, ((Values) p.get("doc")).get("rows"));
	}

	@Test
	void innerLoopRestoresOuterIndex() {
		// inner loop over each row's items, then the row (with the outer $index) goes to res
		FlowMapForEach inner = forEach("/rows;2;0/items;1;1", "/rows;2;0/copy;1;1", null);
		FlowMapForEach outer = forEach("/rows;2;1", "/res;2;1", null);
		outer.getFlowMap().addNode(inner);
		// This copy runs after the inner loop. It reads $index, which must hold the outer position
		// again by then, so res[0] gets "0" and res[1] gets "1".
		outer.getFlowMap().addNode(new FlowMapCopy(new Values(new Object[][] { { "from", "/$index;1;0" }, { "to", "/rows;2;0/idx;1;0" } })));
		outer.getFlowMap().addNode(new FlowMapCopy(new Values(new Object[][] { { "from", "/rows;2;0" }, { "to", "/res;2;0" } })));
		outer.init(null);
		IData[] rows = { pipe(new Object[][] { { "items", new String[] { "p", "q", "r" } } }),
				pipe(new Object[][] { { "items", new String[] { "s" } } }) };
		Values p = run(outer, pipe(new Object[][] { { "rows", rows } }));
		IData[] res = (IData[]) p.get("res");
		assertEquals("0", ((Values) res[0]).get("idx"));
		assertEquals("1", ((Values) res[1]).get("idx"));
		assertArrayEquals(new String[] { "p", "q", "r" }, (Object[]) ((Values) res[0]).get("copy"));
		// Once the outer loop ends, $index is removed rather than left at its last value.
		assertFalse(p.containsKey("$index"));
	}

	@Test
	void setValuesAndSetFromDataRepointImplicitCopy() {
		FlowMapForEach fe = forEach("/in;1;1", "/out;1;1", null);
		// setValues repoints both paths without an explicit init. The next run reads in2 and
		// writes out2, and never touches the old "out".
		fe.setValues(new Values(new Object[][] { { "in-array", "/in2;1;1" }, { "out-array", "/out2;1;1" } }));
		Values p = run(fe, pipe(new Object[][] { { "in", new String[] { "x" } }, { "in2", new String[] { "a", "b" } } }));
		assertArrayEquals(new String[] { "a", "b" }, (Object[]) p.get("out2"));
		assertNull(p.get("out"));
		// setFromData also takes effect without init, so the step now copies in3 into out3.
		fe.setFromData(new Values(new Object[][] { { "in-array", "/in3;1;1" }, { "out-array", "/out3;1;1" } }));
		p = run(fe, pipe(new Object[][] { { "in3", new String[] { "c" } } }));
		assertArrayEquals(new String[] { "c" }, (Object[]) p.get("out3"));
	}

	@Test
	void mergeWritesEachElementToItsOwnSlotWhenElementsAreSkipped() {
		// The out-array is type 2 (records), and each selected string goes into field v of its
		// slot's record.
		FlowMapForEach fe = forEach("/in;1;1", "/out;2;1", new Object[][] { { "cardinality", "1-2" } });
		fe.getFlowMap().addNode(new FlowMapCopy(new Values(new Object[][] { { "from", "/in;1;0" }, { "to", "/out;2;0/v;1;0" } })));
		fe.init(null);
		IData[] out = { pipe(new Object[][] { { "k", "w" } }), pipe(new Object[][] { { "k", "x" } }), pipe(new Object[][] { { "k", "y" } }) };
		Values p = run(fe, pipe(new Object[][] { { "in", new String[] { "a", "b", "c" } }, { "out", out } }));
		// Cardinality 1-2 over {a,b,c} selects b and c. Slot 0 keeps {k=w} untouched, while slots
		// 1 and 2 keep their k and gain v. Each element therefore goes to its own index, not to
		// the next free slot.
		assertEquals("[{k=w}, {k=x, v=b}, {k=y, v=c}]", java.util.Arrays.toString((Object[]) p.get("out")));
		// the element seeded for one the condition skips is not mapped into the next slot
		fe.setCardinality(null);
		// Clearing the cardinality and skipping 'a' by condition: out[0] is kept as {k=w}, and
		// slot 1, which was null, gets a new record holding only v=b.
		fe.setCondition("%in% != 'a'");
		p = run(fe, pipe(new Object[][] { { "in", new String[] { "a", "b" } }, { "out", new IData[] { out[0], null } } }));
		assertEquals("[{k=w}, {v=b}]", java.util.Arrays.toString((Object[]) p.get("out")));
	}

	@Test
	void validationMessages() {
		// A null result means the pair is valid.
		assertNull(FlowMapForEach.getValidation("/in;1;1", "/out;1;1"));
		// The source path is rejected when its dimension is 0 or when its type is not a number.
		assertEquals(message(FlowExceptionBundle.INVALID_SOURCE_PATH, null), FlowMapForEach.getValidation("/in;1;0", "/out;1;1"));
		assertEquals(message(FlowExceptionBundle.INVALID_SOURCE_PATH, null), FlowMapForEach.getValidation("/in;x;1", "/out;1;1"));
		assertEquals(message(FlowExceptionBundle.INVALID_TARGET_PATH, null), FlowMapForEach.getValidation("/in;1;1", null));
		// A target nested under a record at dimension 0 is rejected. The message arguments are the
		// two paths with the type and dimension suffixes removed, for example "/d;2;0/out;2;1"
		// becomes "/d/out".
		String bad = FlowMapForEach.getValidation("/in;1;1", "/d;2;0/out;2;1");
		assertEquals(message(FlowExceptionBundle.CANNOT_CREATE_FOREACH, new Object[] { "/in", "/d/out" }), bad);
		assertTrue(bad.contains("/in") && bad.contains("/d/out"));
		// These type pairs pass validation even though the types differ, while a type 1 source
		// with a type 2 target fails below.
		assertNull(FlowMapForEach.getValidation("/in;3;1", "/out;2;1"));
		assertNull(FlowMapForEach.getValidation("/in;2;1", "/out;4;1"));
		assertNull(FlowMapForEach.getValidation("/in;5;1", "/out;1;1"));
		assertFalse(FlowMapForEach.isValid("/in;1;1", "/out;2;1"));
		assertTrue(forEach("/in;1;1", "/out;3;1", null).isValid());
	}

	/**
	 * Formats the expected text from the same bundle key and arguments in the default locale, so
	 * the comparisons do not depend on the machine's language.
	 */
	static String message(String key, Object[] args) {
		return new LocalizedExceptionInfo(FlowExceptionBundle.class.getName(), key, args,
				FlowExceptionBundle.class.getClassLoader()).formatMsgOnly(Locale.getDefault());
	}
}

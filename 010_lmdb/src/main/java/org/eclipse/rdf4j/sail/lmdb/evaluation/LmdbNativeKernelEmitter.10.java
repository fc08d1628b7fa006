package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateAdjKeys;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterCompareId;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterDateCompare;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterEntryCompatible;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterFragmentCompare;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterInConstants;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterRangeUnsigned;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterValue;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.LeftProbe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Probe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.ProbeVariable;

@Experimental
final class LmdbNativeKernelEmitter {

	private static final class Emission {
		private final List<String> methods = new ArrayList<>();
		private final IdentityHashMap<FilterValue, Integer> valueFilterMethodIds = new IdentityHashMap<>();
		private final List<FilterValue> valueFilterMethods = new ArrayList<>();
		private ProjectionSite activeProjectionSite;

		/**
		 * Emits the vectorized loop over the neighbor runs of a probe or key enumeration: a leading run of dense
		 * filters on the value column narrows each chunk through vector selections, and the remaining filters run
		 * as a scalar pipeline for every surviving row.
		 */
		private void emitVectorTail(StringBuilder body, Node producer, List<Node> filters, String nextTemplate) {
			int key = -1;
			String keyExpr = null;
			boolean leftProbe = producer instanceof LeftProbe;
			boolean dynamic = producer instanceof ProbeVariable;
			String predExpr = null;
			EnumerateAdjKeys enumerate = null;
			int view;
			int valueCol;
			if (producer instanceof Probe probe) {
				view = probe.adjacency;
				valueCol = probe.valueCol;
				keyExpr = probe.key.token();
			} else if (dynamic) {
				ProbeVariable probe = (ProbeVariable) producer;
				view = probe.view;
				valueCol = probe.valueCol;
				keyExpr = probe.key.token();
				predExpr = probe.predicate.token();
			} else if (leftProbe) {
				LeftProbe probe = (LeftProbe) producer;
				view = probe.adjacency;
				valueCol = probe.valueCol;
				keyExpr = probe.key.token();
			} else {
				enumerate = (EnumerateAdjKeys) producer;
				view = enumerate.adjacency;
				valueCol = enumerate.valueCol;
				key = enumerate.keyCol;
			}
			String viewName = (dynamic ? "dy" : "a") + view;
			String keyCursor = enumerate == null ? null : "ak" + keyRunCursorId(enumerate);
			List<Node> vector = new ArrayList<>();
			List<Node> scalar = new ArrayList<>();
			boolean allVector = true;
			for (Node filter : filters) {
				// Only a leading run of vectorizable filters goes to the vector path. After the
				// first filter that cannot vectorize, every later filter runs scalar, even a dense
				// one, so the filters keep their order.
				if (allVector && vectorFilterCall(filter, valueCol, false) != null) {
					vector.add(filter);
				} else {
					allVector = false;
					scalar.add(filter);
				}
			}
			String one = "        ";
			if (leftProbe) {
				body.append(one).append("boolean matched = false;\n");
			}
			String loop;
			String rangeEnd;
			if (keyExpr != null) {
				body.append(one).append("long key = ").append(keyExpr).append(";\n");
				if (dynamic) {
					body.append(one).append("long pred = ").append(predExpr).append(";\n");
				}
				// -1 is the unbound sentinel. An unbound key, or an unbound predicate for a
				// dynamic view, skips the probe, so the run stays empty.
				body.append(one).append("if (key != -1L").append(dynamic ? " && pred != -1L" : "").append(") {\n");
				body.append(one).append("    long rh = ").append(viewName).append(dynamic
						? ".runFor(key, pred);\n" : ".find(key);\n");
				// NOT_COVERED means the dynamic view cannot serve this predicate. The generated
				// code throws instead of treating that as an empty run.
				if (dynamic) {
					body.append(one).append("    if (rh == NativeLmdbQuerySource.DynamicAdjacency"
							+ ".NOT_COVERED) {\n");
					body.append(one).append("        throw new IllegalStateException(\"dynamic adjacency"
							+ " refused a runtime predicate after kernel bind\");\n");
					body.append(one).append("    }\n");
				}
				// Only a positive handle has a neighbor run. Zero and negative handles skip the
				// loop.
				body.append(one).append("    if (rh > 0L) {\n");
				loop = one + "        ";
				rangeEnd = viewName + ".size(rh)";
			} else {
				body.append(one).append(keyCursor).append(" = ").append(viewName).append(".openKeyRunCursor();\n");
				body.append(one).append("if (").append(keyCursor).append(" != null) {\n");
				body.append(one).append("    while (").append(keyCursor).append(".advance()) {\n");
				// The mask polls for cancellation once every 1024 keys rather than on every key.
				body.append(one).append("        if ((++pollTick & 1023) == 0) { KernelRuntime"
						+ ".checkCancelled(cancel); }\n");
				body.append(one).append("        v").append(key).append(" = ").append(keyCursor)
						.append(".key();\n");
				loop = one + "        ";
				rangeEnd = keyCursor + ".runSize()";
			}
			body.append(loop).append("long rend = ").append(rangeEnd).append(";\n");
			body.append(loop).append("long rpos = 0L;\n");
			if (leftProbe) {
				// For a left-outer probe, a non-empty run counts as a match before any filter
				// runs. The miss arm fires only when the run is absent or empty, never when the
				// filters reject every row.
				body.append(loop).append("if (").append("rpos").append(" < rend) {\n");
				body.append(loop).append("    matched = true;\n");
				body.append(loop).append("}\n");
			}
			// without vector filters the whole run is counted in one update
			if (bulkCountTail() && vector.isEmpty()) {
				body.append(loop).append("if (rend > ").append("rpos").append(") {\n");
				body.append(loop).append("    updateBy(rend - ").append("rpos").append(");\n");
				body.append(loop).append("}\n");
				closeVectorTail(body, one, keyExpr != null, keyCursor, leftProbe, valueCol, filters, nextTemplate);
				return;
			}
			boolean context = ctxActive(producer);
			body.append(loop).append("while (").append("rpos").append(" < rend) {\n");
			String chunk = loop + "    ";
			body.append(chunk).append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			// A chunk is the rest of the run, capped at VECTOR_SIZE. For example, 3 remaining
			// slots with a larger VECTOR_SIZE give rn = 3. The int cast is in range because the
			// cap bounds the result.
			body.append(chunk).append("int rn = (int) Math.min(rend - ").append("rpos").append(", (long) KernelRuntime.VECTOR_SIZE);\n");
			// The scratch arrays are reused across chunks and grow only when a chunk needs more
			// room. tsel and cvec are resized together with tvec, so they are at least as long as
			// any chunk that follows.
			body.append(chunk).append("if (tvec == null || tvec.length < rn) {\n");
			body.append(chunk).append("    tvec = new long[rn];\n");
			if (!vector.isEmpty()) {
				body.append(chunk).append("    tsel = new int[rn];\n");
			}
			if (context) {
				body.append(chunk).append("    cvec = new long[rn];\n");
			}
			body.append(chunk).append("}\n");
			if (context) {
				// copies only the accepted slots together with their context values
				body.append(chunk).append("KernelRuntime.checkCancelled(cancel);\n");
				body.append(chunk).append("rn = contextSpan.copyAccepted(")
						.append(keyCursor == null ? viewName + ", rh, " : keyCursor + ", ")
						.append("rpos").append(", rend, rn, tvec, 0, cvec, 0, ")
						.append(contextCopyArguments(producer)).append(");\n");
				body.append(chunk).append("KernelRuntime.checkCancelled(cancel);\n");
				// When no slot in the span is accepted, rpos jumps to the end of the context span
				// instead of stepping by rn, which is 0 here.
				body.append(chunk).append("if (rn == 0) { ").append("rpos").append(" = contextSpan.end(); continue; }\n");
			} else if (keyCursor == null) {
				body.append(chunk).append(viewName).append(".copyNeighbors(rh, ").append("rpos").append(", rn, tvec, 0);\n");
			} else {
				body.append(chunk).append(keyCursor).append(".copyNeighbors(")
						.append("rpos").append(", rn, tvec, 0);\n");
			}
			body.append(chunk).append("int cnt = rn;\n");
			// The first vector filter reads the dense chunk (tvec, rn). Each later one narrows the
			// selection already in tsel (tsel, cnt).
			boolean rewritten = false;
			for (Node filter : vector) {
				int factorSite = runtimeFilterSite(filter);
				int sipSite = filter instanceof FilterInConstants
						? sipFilterSite((FilterInConstants) filter) : -1;
				if (factorSite >= 0) {
					// vb holds the row count before this filter, so the number rejected is vb
					// minus the count afterwards.
					body.append(chunk).append("int vb").append(factorSite).append(" = cnt;\n");
					body.append(chunk).append("rfTest").append(factorSite).append(" += vb")
							.append(factorSite).append(";\n");
					body.append(chunk).append("factorCandidates += vb").append(factorSite).append(";\n");
				}
				if (sipSite >= 0) {
					body.append(chunk).append("sipTest").append(sipSite).append(" += vb")
							.append(factorSite).append(";\n");
				}
				body.append(chunk).append("cnt = ").append(vectorFilterCall(filter, valueCol, rewritten))
						.append(";\n");
				if (factorSite >= 0) {
					body.append(chunk).append("rfAccept").append(factorSite).append(" += cnt;\n");
					body.append(chunk).append("factorRejected += vb").append(factorSite).append(" - cnt;\n");
				}
				if (sipSite >= 0) {
					body.append(chunk).append("sipReject").append(sipSite).append(" += vb")
							.append(factorSite).append(" - cnt;\n");
				}
				rewritten = true;
			}
			if (bulkCountTail()) {
				body.append(chunk).append("if (cnt > 0) {\n");
				body.append(chunk).append("    updateBy(cnt);\n");
				body.append(chunk).append("}\n");
				// With vector filters, the bulk path adds only the survivors of each chunk.
				body.append(chunk).append("rpos = rpos + rn;\n");
				body.append(loop).append("}\n");
				closeVectorTail(body, one, keyExpr != null, keyCursor, leftProbe, valueCol, filters,
						nextTemplate);
				return;
			}
			body.append(chunk).append("for (int ti = 0; ti < cnt; ti++) {\n");
			String arm = chunk + "    ";
			Node ctxNode = context ? producer : null;
			// After any vector filter, the surviving rows are tsel[ti], not ti.
			String slot = rewritten ? "tsel[ti]" : "ti";
			arm = emitCtxSliceEntry(body, arm, ctxNode, slot);
			body.append(arm).append("v").append(valueCol).append(" = tvec[").append(slot).append("];\n");
			if (scalar.isEmpty()) {
				body.append(next(nextTemplate, arm));
			} else {
				// The remaining scalar filters become a separate method. The continuation is built
				// without indentation and inlined into that method.
				String method = emitPipeline(scalar, next(nextTemplate, ""), false);
				body.append(arm).append(method).append("();\n");
			}
			closeCtxSliceEntry(body, chunk + "    ", ctxNode);
			body.append(chunk).append("}\n");
			body.append(chunk).append("rpos").append(" = ").append("rpos").append(" + rn;\n");
			body.append(loop).append("}\n");
			closeVectorTail(body, one, keyExpr != null, keyCursor, leftProbe, valueCol, filters, nextTemplate);
		}

		/**
		 * Binds one staged span element's context value and opens the producer's context condition when it has
		 * one; a null producer emits nothing.
		 */
		private static String emitCtxSliceEntry(StringBuilder body, String arm,
				Node producer, String slot) {
			if (producer == null) {
				return arm;
			}
			body.append(arm).append("long ctx = cvec[").append(slot).append("];\n");
			String condition = ctxCondition(producer);
			if (condition != null) {
				body.append(arm).append("if (").append(condition).append(") {\n");
				arm = arm + "    ";
			}
			int ctxCol = ctxColOf(producer);
			if (ctxCol >= 0) {
				body.append(arm).append("v").append(ctxCol).append(" = ctx;\n");
			}
			return arm;
		}

		private static void closeCtxSliceEntry(StringBuilder body, String arm, Node producer) {
			if (producer != null && ctxCondition(producer) != null) {
				body.append(arm).append("}\n");
			}
		}

		/**
		 * Closes a {@link #emitVectorTail} loop nest and, for a left-outer producer, emits the arm for a probe
		 * without matches.
		 */
		private void closeVectorTail(StringBuilder body, String one, boolean keyProbe, String keyCursor,
				boolean leftProbe, int valueCol, List<Node> filters, String nextTemplate) {
			// The closing braces mirror the opening nest: while and if for a key cursor, if (rh >
			// 0) and if (key != -1) for a keyed probe, and one brace otherwise. The cursor is
			// closed and cleared after its loop.
			if (keyCursor != null) {
				body.append(one).append("    }\n");
				body.append(one).append("    ").append(keyCursor).append(".close();\n");
				body.append(one).append("    ").append(keyCursor).append(" = null;\n");
				body.append(one).append("}\n");
			} else if (keyProbe) {
				body.append(one).append("    }\n");
				body.append(one).append("}\n");
			} else {
				body.append(one).append("}\n");
			}
			if (!leftProbe) {
				return;
			}
			body.append(one).append("if (!matched) {\n");
			String arm = one + "    ";
			// The miss row binds the value column to the -1 sentinel. No vector chunk exists for
			// it, so all filters run scalar.
			body.append(arm).append("v").append(valueCol).append(" = -1L;\n");
			if (filters.isEmpty()) {
				body.append(next(nextTemplate, arm));
			} else {
				// the miss row leaves the value column unbound and runs all filters scalar
				String method = emitPipeline(filters, next(nextTemplate, ""), false);
				body.append(arm).append(method).append("();\n");
			}
			body.append(one).append("}\n");
		}

		/**
		 * The vector selection call for a dense filter over the producer's value column, or {@code null} when the
		 * filter cannot run as one.
		 */
		private String vectorFilterCall(Node filter, int valueCol, boolean selective) {
			if (!LmdbNativeProducerSchedule.isDenseVectorFilter(filter, valueCol)) {
				return null;
			}
			// A non-selective call scans the first rn slots of tvec. A selective call rescans only
			// the cnt slots listed in tsel.
			String head = selective ? "tvec, tsel, cnt, " : "tvec, rn, ";
			if (filter instanceof FilterCompareId) {
				FilterCompareId f = (FilterCompareId) filter;
				String token = null;
				// Vectorizing needs exactly one side to be the value column. Comparing the column
				// with itself, or two other terms, returns null and the filter runs scalar.
				if (isColumn(f.left, valueCol) && !isColumn(f.right, valueCol)) {
					token = f.right.token();
				} else if (isColumn(f.right, valueCol) && !isColumn(f.left, valueCol)) {
					token = f.left.token();
				}
				if (token == null) {
					return null;
				}
				return "KernelRuntime." + (f.negated ? "selectNe(" : "selectEq(") + head + token + ", tsel)";
			}
			if (filter instanceof FilterRangeUnsigned) {
				FilterRangeUnsigned f = (FilterRangeUnsigned) filter;
				if (!isColumn(f.value, valueCol)) {
					return null;
				}
				return "KernelRuntime.selectRangeUnsigned(" + head + "c" + f.lowConstant + ", c"
						+ f.highConstant + ", tsel)";
			}
			return null;
		}

		/**
		 * The condition that tests one filter node against the current row.
		 */
		private String scalarFilterCondition(Node guard) {
			if (guard instanceof FilterCompareId) {
				FilterCompareId f = (FilterCompareId) guard;
				return f.left.token() + (f.negated ? " != " : " == ") + f.right.token();
			}
			if (guard instanceof FilterEntryCompatible) {
				FilterEntryCompatible f = (FilterEntryCompatible) guard;
				// -1 is the unbound sentinel, which passes
				return "(" + f.value.token() + " == -1L || " + f.value.token() + " == c" + f.constant + ")";
			}
			if (guard instanceof FilterInConstants) {
				FilterInConstants f = (FilterInConstants) guard;
				StringBuilder test = new StringBuilder("(");
				for (int i = 0; i < f.constantIndices.length; i++) {
					test.append(i == 0 ? "" : " || ").append(f.value.token()).append(" == c")
							.append(f.constantIndices[i]);
				}
				return test.append(')').toString();
			}
			if (guard instanceof FilterRangeUnsigned) {
				FilterRangeUnsigned f = (FilterRangeUnsigned) guard;
				String column = f.value.token();
				return "(Long.compareUnsigned(" + column + ", c" + f.lowConstant
						+ ") >= 0 && Long.compareUnsigned(" + column + ", c" + f.highConstant + ") <= 0)";
			}
			if (guard instanceof FilterDateCompare) {
				FilterDateCompare f = (FilterDateCompare) guard;
				return "KernelRuntime.testDateCompare(" + f.value.token() + ", c" + f.constantIndex
						+ ", " + f.op + ", " + f.constantOnLeft + ", " + f.checkBound + ", hooks, "
						+ f.filterId + ")";
			}
			if (guard instanceof FilterFragmentCompare) {
				FilterFragmentCompare f = (FilterFragmentCompare) guard;
				return "KernelRuntime.testOrderedCompare(" + f.value.token() + ", c" + f.constantIndex
						+ ", " + f.op + ", " + f.constantOnLeft + ", hooks, " + f.filterId + ")";
			}
			FilterValue f = (FilterValue) guard;
			// Value filter methods always take three arguments, and unused ones are padded with
			// -1L. A filter with more than three args would overflow this array.
			String[] args = { "-1L", "-1L", "-1L" };
			for (int i = 0; i < f.args.length; i++) {
				args[i] = f.args[i].token();
			}
			// The projection-site method is used only while a site is active and the filter
			// carries a pageProof that the site's schedule proves.
			if (activeProjectionSite != null && f.pageProof != null) {
				int proof = projectionProofIndex(activeProjectionSite.schedule, f);
				if (proof >= 0) {
					// a filter proven for the active projection site runs through that site's method
					return "ppFilter" + activeProjectionSite.id + "_" + proof + "(" + args[0] + ", "
							+ args[1] + ", " + args[2] + ")";
				}
			}
			return valueFilterCondition(f, args);
		}

		private String valueFilterCondition(FilterValue guard, String[] args) {
			return "vf" + valueFilterMethodId(guard) + "(" + args[0] + ", " + args[1] + ", " + args[2] + ")";
		}

		/**
		 * Method ids are keyed by node identity. Reusing the same node reuses its vf method, while
		 * equal but distinct nodes get separate methods.
		 */
		private int valueFilterMethodId(FilterValue guard) {
			Integer existing = valueFilterMethodIds.get(guard);
			if (existing != null) {
				return existing;
			}
			// Ids are dense and follow first use, so vf<i> matches valueFilterMethods.get(i).
			int id = valueFilterMethods.size();
			valueFilterMethodIds.put(guard, id);
			valueFilterMethods.add(guard);
			return id;
		}

		private void emitValueFilterMethods() {
			for (int i = 0; i < valueFilterMethods.size(); i++) {
				FilterValue guard = valueFilterMethods.get(i);
				// one method per distinct filter node, dispatching to the runtime hook with its filterId
				methods.add("    private boolean vf" + i + "(long a0, long a1, long a2) {\n"
						+ "        workCounters.recordValueFilter();\n"
						+ "        return hooks.testFilter(" + guard.filterId + ", a0, a1, a2);\n"
						+ "    }\n\n");
			}
		}

		/**
		 * Guards the emitted continuation on a scalar test over the current row, counting tests, accepts and
		 * rejections for the filter's runtime and SIP sites.
		 */
		private void emitScalarFilterGuard(StringBuilder body, Node guard,
				String nextTemplate, String source) {
			int factorSite = runtimeFilterSite(guard);
			int sipSite = guard instanceof FilterInConstants
					? sipFilterSite((FilterInConstants) guard) : -1;
			if (factorSite >= 0) {
				// a scalar test is a batch of one row
				body.append(source).append("rfTest").append(factorSite).append("++;\n");
				body.append(source).append("factorCandidates++;\n");
			}
			if (sipSite >= 0) {
				body.append(source).append("sipTest").append(sipSite).append("++;\n");
			}
			body.append(source).append("if (").append(scalarFilterCondition(guard)).append(") {\n");
			if (factorSite >= 0) {
				body.append(source).append("    rfAccept").append(factorSite).append("++;\n");
			}
			body.append(next(nextTemplate, source + "    "));
			body.append(source).append("} else {\n");
			// A scalar rejection is counted in factorRejected but has no per-site reject counter.
			// rfAccept already records the site's accepts.
			if (factorSite >= 0) {
				body.append(source).append("    factorRejected++;\n");
			}
			if (sipSite >= 0) {
				body.append(source).append("    sipReject").append(sipSite).append("++;\n");
			}
			body.append(source).append("}\n");
		}

		/**
		 * The {@code updateBy(long n)} method of a bulk count: it resolves the current group slot once and adds
		 * {@code n} to every count output.
		 */
		private void emitBulkCountUpdate(StringBuilder body, LmdbNativeKernelIr.Aggregate
				aggregate) {
			body.append("    private void updateBy(long n) {\n");
			emitBoundedCountUpdate(body, aggregate, "n");
			// With no group columns, every row shares group slot 0.
			if (aggregate.groupCols.length == 0) {
				body.append("        int g = 0;\n");
			} else if (aggregate.groupCols.length == 1) {
				body.append("        int g = groups.getOrInsert(v")
						.append(aggregate.groupCols[0]).append(");\n");
			} else {
				for (int i = 0; i < aggregate.groupCols.length; i++) {
					body.append("        groupScratch[").append(i).append("] = v")
							.append(aggregate.groupCols[i]).append(";\n");
				}
				// A multi-column group key is staged in groupScratch and interned as a whole.
				body.append("        int g = groupKeys.internOrGet(groupScratch, 0);\n");
			}
			// The group slot must exist in the aggregate arrays before any output is updated.
			body.append("        ensure(g);\n");
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				String value = "v" + output.col;
				switch (output.kind) {
					// Kind 0 adds n unconditionally. Math.addExact throws ArithmeticException on
					// overflow instead of wrapping the count.
					case 0:
						body.append("        agC").append(i).append("[g] = Math.addExact(agC").append(i)
								.append("[g], n);\n");
						break;
					// Kind 1 adds n only when the output's input column holds a present value.
					case 1:
						body.append("        if (").append(aggregateInputPresent(value)).append(") {\n")
								.append("            agC").append(i)
								.append("[g] = Math.addExact(agC").append(i).append("[g], n);\n")
								.append("        }\n");
						break;
					default:
						emitCountDistinctUpdate(body, output, i, value);
						break;
				}
			}
			body.append("    }\n\n");
		}

		/**
		 * True when every node after position is a stateless row node. A position at or past the
		 * last node yields true.
		 */
		private static boolean tailmost(List<Node> pipeline, int position) {
			for (int i = position + 1; i < pipeline.size(); i++) {
				if (!LmdbNativeKernelIr.isStatelessRowNode(pipeline.get(i))) {
					return false;
				}
			}
			return true;
		}

		/**
		 * True when any node keeps state between rows. An empty pipeline yields false.
		 */
		private static boolean hasResumableState(List<Node> pipeline) {
			for (Node node : pipeline) {
				if (!LmdbNativeKernelIr.isStatelessRowNode(node)) {
					return true;
				}
			}
			return false;
		}
	}
}

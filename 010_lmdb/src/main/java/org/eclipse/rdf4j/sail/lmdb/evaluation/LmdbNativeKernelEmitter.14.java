package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {

	private static final class Emission {

		private final LmdbNativeKernelIr.Kernel kernel;
		private final List<String> methods = new ArrayList<>();
		// Suffix that keeps the names of generated plan cleanup methods unique.
		private int nextCleanupMethodId;

		private static String scanTerms(final LmdbNativeKernelIr.ScanQuad scan) {
			final StringBuilder terms = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				// A null term is emitted as -1L. The output is always four comma-separated values
				// in quad position order.
				terms.append(i == 0 ? "" : ", ").append(scan.terms[i] == null ? "-1L" : scan.terms[i].token());
			}
			return terms.toString();
		}

		private static void emitScanBuffer(final StringBuilder body, final String indent, final String buffer) {
			// The generated code allocates the scan buffer lazily, on first use.
			body.append(indent).append("if (").append(buffer).append(" == null) {\n");
			// The generated code lays out each scan row as four longs, one per quad position, so
			// this stride must match the "* 4" used by emitScanColumns.
			body.append(indent).append("    ").append(buffer).append(" = new long[KernelRuntime.SCAN_BATCH_ROWS * 4];\n");
			body.append(indent).append("}\n");
		}

		private static void emitScanColumns(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.ScanQuad scan,
				final String buffer, final String row) {
			// A negative outCols entry means the position is not bound to a kernel column, and no
			// assignment is emitted. Example: row 3, position 2 reads buffer[3 * 4 + 2] =
			// buffer[14].
			for (int position = 0; position < 4; position++) {
				final int col = scan.outCols[position];
				if (col >= 0) {
					// The row expression is cast to int because it may be a long in the generated
					// code.
					body.append(indent).append("v").append(col).append(" = ").append(buffer).append("[(int) (")
							.append(row)
							.append(") * 4");
					if (position > 0) {
						body.append(" + ").append(position);
					}
					body.append("];\n");
				}
			}
		}

		private static void emitPlanBuffer(final StringBuilder body, final String indent, final String buffer,
				final int columns) {
			body.append(indent).append("if (").append(buffer).append(" == null) {\n");
			// The value is clamped to at least one slot per row, so a plan with zero output
			// columns still gets a non-empty buffer.
			body.append(indent).append("    ").append(buffer).append(" = new long[KernelRuntime.SCAN_BATCH_ROWS * ")
					.append(Math.max(columns, 1)).append("];\n");
			body.append(indent).append("}\n");
		}

		private void emitPlanInputs(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.PlanRows plan) {
			for (int i = 0; i < plan.inputs.length; i++) {
				body.append(indent).append("p").append(plan.plan).append(".setInput(").append(i).append(", ")
						.append(plan.inputs[i].token()).append(");\n");
			}
		}

		private static void emitPlanRestore(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.PlanRows plan) {
			// Each output column is reset to the plan input that feeds it, or to -1L when no input
			// does.
			for (final int col : plan.outCols) {
				final int input = plan.inputForColumn(col);
				body.append(indent).append("v").append(col).append(" = ")
						.append(input < 0 ? "-1L" : "p" + plan.plan + ".input(" + input + ")").append(";\n");
			}
		}

		/**
		 * This appends a separate cleanup method for this plan and returns its name. The counter
		 * makes each call produce a distinct name, even for the same plan.
		 */
		private String emitPlanRowsCleanup(final LmdbNativeKernelIr.PlanRows plan) {
			final String methodName = "closePlan" + nextCleanupMethodId++;
			// The generated method copies the cursor field to a local and nulls the field before
			// closing it, so a second cleanup sees null. The restore sits in finally, so columns
			// are reset even if the close throws.
			final StringBuilder method = new StringBuilder("    private void ").append(methodName)
					.append("(Throwable cursorFailure) {\n")
					.append("        KernelPlan.Cursor closing = pc")
					.append(plan.plan)
					.append(";\n        pc")
					.append(plan.plan)
					.append(" = null;\n")
					.append("        try { KernelRuntime.closePlanCursor(closing, cursorFailure); } finally {\n");
			emitPlanRestore(method, "            ", plan);
			method.append("        }\n    }\n\n");
			methods.add(method.toString());
			return methodName;
		}

		private static void emitPlanColumns(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.PlanRows plan, final String buffer, final String row) {
			// The row stride is outCols.length, so the buffer must have been sized with at least
			// that many columns. Example: 3 columns, row 2, i = 1 reads buffer[2 * 3 + 1] =
			// buffer[7].
			for (int i = 0; i < plan.outCols.length; i++) {
				body.append(indent).append("v").append(plan.outCols[i]).append(" = ").append(buffer)
						.append("[(int) (")
						.append(row).append(") * ").append(plan.outCols.length);
				if (i > 0) {
					body.append(" + ").append(i);
				}
				body.append("];\n");
			}
		}

		/**
		 * The producer must be a Probe, ProbeVariable, LeftProbe or EnumerateAdjKeys. Any other
		 * type fails the final cast.
		 */
		private static int tailValueCol(final LmdbNativeKernelIr.Node producer) {
			if (producer instanceof LmdbNativeKernelIr.Probe) {
				return ((LmdbNativeKernelIr.Probe) producer).valueCol;
			} else if (producer instanceof LmdbNativeKernelIr.ProbeVariable) {
				return ((LmdbNativeKernelIr.ProbeVariable) producer).valueCol;
			} else if (producer instanceof LmdbNativeKernelIr.LeftProbe) {
				return ((LmdbNativeKernelIr.LeftProbe) producer).valueCol;
			} else {
				return ((LmdbNativeKernelIr.EnumerateAdjKeys) producer).valueCol;
			}
		}

		private static boolean isColumn(final LmdbNativeKernelIr.Operand operand, final int column) {
			return operand.kind == 2 && operand.index == column;
		}

		// True when the aggregate terminal can count the tail in bulk instead of row by row.
		private boolean bulkCountTail() {
			// Only an aggregate terminal can count in bulk. The kernel-wide shapes are checked
			// before the vector tail because they need no tail index.
			if (!(this.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)) {
				return false;
			}
			if (LmdbNativeKernelIr.factorPlan(this.kernel) != null
					|| LmdbNativeKernelIr.weightedPlanCount(this.kernel)
					|| nodeDomainIntersectionBulkCount()
					|| LmdbNativeKernelIr.intersectionCountTail(this.kernel)) {
				return true;
			}
			if (wildcardMultiplicityTail()) {
				return true;
			}
			if (this.kernel.vectorTailIndex < 0) {
				return false;
			}
			final LmdbNativeKernelIr.Node producer = this.kernel.pipeline.get(this.kernel.vectorTailIndex);
			// A tail with an active context is never counted in bulk on this path.
			if (ctxActive(producer)) {
				return false;
			}
			final int valueCol = tailValueCol(producer);
			return LmdbNativeProducerSchedule.vectorCountSemantics(this.kernel, this.kernel.vectorTailIndex, valueCol);
		}

		private boolean nodeDomainIntersectionBulkCount() {
			// Only a single-node pipeline over a node domain intersection qualifies.
			if (!(this.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)
					|| this.kernel.pipeline.size() != 1
					|| !(this.kernel.pipeline.get(0) instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection)) {
				return false;
			}
			final LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) this.kernel.terminal;
			// Grouping or an empty output list rules out the bulk count, and every output must be
			// kind 0.
			if (aggregate.groupCols.length != 0 || aggregate.outputs.length == 0) {
				return false;
			}
			for (final LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
				if (output.kind != 0) {
					return false;
				}
			}
			return true;
		}

		/** True when the last pipeline node is a bulk-countable wildcard pair multiplicity tail. */
		private boolean wildcardMultiplicityTail() {
			if (this.kernel.pipeline.isEmpty()) {
				return false;
			}
			return wildcardMultiplicityTail(this.kernel.pipeline.get(this.kernel.pipeline.size() - 1));
		}

		/**
		 * True when the producer is the last pipeline node, has pair multiplicity demand without an active
		 * context, and the aggregate neither groups by nor counts its value or context column.
		 */
		private boolean wildcardMultiplicityTail(final LmdbNativeKernelIr.Node producer) {
			if (!(this.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)
					|| this.kernel.pipeline.isEmpty()
					|| this.kernel.pipeline.get(this.kernel.pipeline.size() - 1) != producer) {
				return false;
			}
			int valueCol;
			int ctxCol;
			if (producer instanceof LmdbNativeKernelIr.EnumeratePredicates) {
				final LmdbNativeKernelIr.EnumeratePredicates enumerate =
						(LmdbNativeKernelIr.EnumeratePredicates) producer;
				// EnumeratePredicates additionally needs the wildcard flag set and no target.
				if (!enumerate.wildcard
						|| enumerate.demand != LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
						|| enumerate.target != null || enumerate.ctxActive()) {
					return false;
				}
				valueCol = enumerate.valueCol;
				ctxCol = enumerate.ctxCol;
			} else if (producer instanceof LmdbNativeKernelIr.EnumerateWildcard) {
				final LmdbNativeKernelIr.EnumerateWildcard enumerate = (LmdbNativeKernelIr.EnumerateWildcard) producer;
				if (enumerate.demand != LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
						|| enumerate.ctxActive()) {
					return false;
				}
				valueCol = enumerate.valueCol;
				ctxCol = enumerate.ctxCol;
			} else if (producer instanceof LmdbNativeKernelIr.SipDomainWildcard) {
				final LmdbNativeKernelIr.SipDomainWildcard enumerate =
						(LmdbNativeKernelIr.SipDomainWildcard) producer;
				if (enumerate.demand != LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
						|| enumerate.ctxActive()) {
					return false;
				}
				valueCol = enumerate.valueCol;
				ctxCol = enumerate.ctxCol;
			} else if (producer instanceof LmdbNativeKernelIr.SipKeyWildcard) {
				final LmdbNativeKernelIr.SipKeyWildcard enumerate =
						(LmdbNativeKernelIr.SipKeyWildcard) producer;
				if (enumerate.demand != LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
						|| enumerate.ctxActive()) {
					return false;
				}
				valueCol = enumerate.valueCol;
				ctxCol = enumerate.ctxCol;
			} else {
				return false;
			}

			final LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) this.kernel.terminal;
			// A group column that is the producer's value or context column would need per-row
			// values, so it disables the bulk count.
			for (final int groupCol : aggregate.groupCols) {
				if (groupCol == valueCol || groupCol == ctxCol) {
					return false;
				}
			}
			for (final LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
				// Kind 0 outputs are always accepted. Kind 1 outputs are accepted only when they
				// reference neither the value column nor the context column, and any other kind
				// rejects.
				if (output.kind != 0 && (output.kind
						!= 1 || output.col == valueCol || output.col == ctxCol)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * When completes is true, the body must itself return on every path, because no trailing
		 * return is appended.
		 */
		private static String wrapMethod(final String name, final String body, final boolean booleanMode,
				final boolean completes) {
			final StringBuilder method = new StringBuilder();
			method.append("    private ").append(booleanMode ? "boolean " : "void ").append(name).append("() {\n")
					.append(body);
			// A boolean method whose body may fall through ends with an explicit false.
			if (booleanMode && !completes) {
				method.append("        return false;\n");
			}
			method.append("    }\n\n");
			return method.toString();
		}

		/**
		 * These node types are the ones whose emitted body is treated as completing a boolean
		 * method.
		 */
		private static boolean completesBooleanNode(final LmdbNativeKernelIr.Node node) {
			return node instanceof LmdbNativeKernelIr.BindAlias
					|| node instanceof LmdbNativeKernelIr.BindHook
					|| node instanceof LmdbNativeKernelIr.EnumerateEntry;
		}

		/**
		 * %I% in the template is replaced with the current indent so nested lines of the
		 * continuation keep their depth.
		 */
		private static String next(final String template, final String indent) {
			return indent + template.replace("%I%", indent) + "\n";
		}

		private void emitSipDomainProbe(final StringBuilder body,
				final LmdbNativeKernelIr.SipDomainProbe probe, final String nextTemplate) {
			final String indent = "        ";
			final int site = sipBatchProbeSite(probe);
			final String adjacency = "a" + probe.probeAdjacency;
			final String decodedCursor = "sipDR" + site;
			// Two strategies are emitted: per-key lookups through the decoded cursor, or batched
			// lookups through the adjacency.
			body.append(indent).append("long[] sipDomain = dom").append(probe.domain).append(";\n")
					.append(indent).append("int sipDomainOffset = domO").append(probe.domain).append(";\n")
					.append(indent).append("int sipDomainLength = domL").append(probe.domain).append(";\n")
					.append(indent).append("if (sipDecoded").append(site).append(") {\n")
					.append(indent).append("    for (int sipIndex = 0; sipIndex < sipDomainLength; sipIndex++) {\n")
					.append(indent).append("        if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
					.append(indent).append("        long sipKey = sipDomain[sipDomainOffset + sipIndex];\n");
			if (telemetryEnabled()) {
				body.append(indent).append("        sipBatchTests").append(site).append("++;\n");
			}
			body.append(indent).append("        int end = ").append(decodedCursor).append(".bindSize(sipKey);\n")
					.append(indent).append("        if (end < 0) {\n");
			if (telemetryEnabled()) {
				body.append(indent).append("            sipBatchRejects").append(site).append("++;\n");
			}
			body.append(indent).append("        } else {\n")
					.append(indent).append("            v").append(probe.keyCol).append(" = sipKey;\n")
					.append(indent).append("            for (int i = 0; i < end; i++) {\n");
			final String decodedInner = emitBoundCtxEntry(body, indent + "                ", probe, decodedCursor, "i", true);
			body.append(decodedInner).append("v").append(probe.valueCol).append(" = ")
					.append(decodedCursor).append(".neighborAtInt(i);\n")
					.append(next(nextTemplate, decodedInner));
			closeCtxEntry(body, indent + "                ", probe);
			body.append(indent).append("            }\n")
					.append(indent).append("        }\n")
					.append(indent).append("    }\n")
					.append(indent).append("} else {\n")
					.append(indent).append("    for (int sipBase = 0; sipBase < sipDomainLength; sipBase += ")
					.append(256).append(") {\n")
					.append(indent).append("        int sipCount = sipDomainLength - sipBase;\n")
					.append(indent).append("        if (sipCount > ").append(256).append(") sipCount = ").append(256).append(";\n")
					.append(indent).append("        int sipFound = ").append(adjacency).append(".findBatch(sipDomain, sipDomainOffset + sipBase, sipCount, sipH").append(site).append(", 0);\n");
			if (telemetryEnabled()) {
				body.append(indent).append("        sipBatchTests").append(site).append(" += sipCount;\n")
						.append(indent).append("        sipBatchRejects").append(site).append(" += sipCount - sipFound;\n");
			}
			body.append(indent).append("        for (int sipIndex = 0; sipIndex < sipCount; sipIndex++) {\n")
					.append(indent).append("            long rh = sipH").append(site).append("[sipIndex];\n")
					.append(indent).append("            if (rh > 0L) {\n")
					.append(indent).append("                v").append(probe.keyCol).append(" = sipDomain[sipDomainOffset + sipBase + sipIndex];\n")
					.append(indent).append("                long end = ").append(adjacency).append(".size(rh);\n")
					.append(indent).append("                for (long i = 0L; i < end; i++) {\n");
			body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			final String genericInner = emitCtxEntry(body, indent + "                    ", probe,
					adjacency, "i");
			body.append(genericInner).append("v").append(probe.valueCol).append(" = ")
					.append(adjacency)
					.append(ctxActive(probe)
							? ".neighborInContextSpan(rh, i);\n"
							: ".neighborAt(rh, i);\n")
					.append(next(nextTemplate, genericInner));
			closeCtxEntry(body, indent + "                    ", probe);
			body.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("        }\n")
					.append(indent).append("    }\n")
					.append(indent).append("}\n");
		}

		private void emitSipKeyProbe(final StringBuilder body,
				final LmdbNativeKernelIr.SipKeyProbe probe, final String nextTemplate) {
			final String indent = "        ";
			final int site = sipBatchProbeSite(probe);
			final String domainAdjacency = "a" + probe.domainAdjacency;
			final String adjacency = "a" + probe.probeAdjacency;
			final String decodedCursor = "sipDR" + site;
			// A null cursor means there are no keys, so the whole block is skipped.
			body.append(indent).append("sipC").append(site).append(" = ").append(domainAdjacency)
					.append(".openKeyRunCursor();\n")
					.append(indent).append("if (sipC").append(site).append(" != null) {\n");
			// The scope is opened only after the null check and is paired with endKeyCursorScope
			// on the same cursor.
			beginCursorScope(body, indent + "    ");
			body.append(indent).append("    int sipCount;\n")
					.append(indent).append("    while ((sipCount = sipC").append(site).append(".fillKeys(sipK").append(site).append(", 0, sipK").append(site).append(".length)) > 0) {\n")
					.append(indent).append("        KernelRuntime.checkCancelled(cancel);\n")
					.append(indent).append("        if (sipDecoded").append(site).append(") {\n")
					.append(indent).append("            for (int sipIndex = 0; sipIndex < sipCount; sipIndex++) {\n")
					.append(indent).append("                long sipKey = sipK").append(site).append("[sipIndex];\n");
			if (telemetryEnabled()) {
				body.append(indent).append("                sipBatchTests").append(site).append("++;\n");
			}
			body.append(indent).append("                int end = ").append(decodedCursor).append(".bindSize(sipKey);\n")
					.append(indent).append("                if (end < 0) {\n");
			if (telemetryEnabled()) {
				body.append(indent).append("                    sipBatchRejects").append(site).append("++;\n");
			}
			body.append(indent).append("                } else {\n")
					.append(indent).append("                    v").append(probe.keyCol).append(" = sipKey;\n")
					.append(indent).append("                    for (int i = 0; i < end; i++) {\n");
			final String decodedInner = emitBoundCtxEntry(body, indent + "                        ", probe,
					decodedCursor, "i", true);
			body.append(decodedInner).append("v").append(probe.valueCol).append(" = ")
					.append(decodedCursor).append(".neighborAtInt(i);\n")
					.append(next(nextTemplate, decodedInner));
			closeCtxEntry(body, indent + "                        ", probe);
			body.append(indent).append("                    }\n")
					.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("        } else {\n")
					.append(indent).append("            int sipFound = ").append(adjacency).append(".findBatch(sipK").append(site).append(", 0, sipCount, sipH").append(site).append(", 0);\n");
			if (telemetryEnabled()) {
				body.append(indent).append("            sipBatchTests").append(site).append(" += sipCount;\n")
						.append(indent).append("            sipBatchRejects").append(site).append(" += sipCount - sipFound;\n");
			}
			body.append(indent).append("            for (int sipIndex = 0; sipIndex < sipCount; sipIndex++) {\n")
					.append(indent).append("                long rh = sipH").append(site).append("[sipIndex];\n")
					.append(indent).append("                if (rh > 0L) {\n")
					.append(indent).append("                    v").append(probe.keyCol).append(" = sipK").append(site).append("[sipIndex];\n")
					.append(indent).append("                    long end = ").append(adjacency).append(".size(rh);\n")
					.append(indent).append("                    for (long i = 0L; i < end; i++) {\n");
			body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			final String genericInner = emitCtxEntry(body, indent + "                        ", probe,
					adjacency, "i");
			body.append(genericInner).append("v").append(probe.valueCol).append(" = ")
					.append(adjacency)
					.append(ctxActive(probe)
							? ".neighborInContextSpan(rh, i);\n"
							: ".neighborAt(rh, i);\n")
					.append(next(nextTemplate, genericInner));
			closeCtxEntry(body, indent + "                        ", probe);
			body.append(indent).append("                    }\n")
					.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("        }\n")
					.append(indent).append("    }\n");
			endKeyCursorScope(body, indent + "    ", "sipC" + site);
			body.append(indent).append("}\n");
		}

		private void emitSipDomainWildcard(final StringBuilder body,
				final LmdbNativeKernelIr.SipDomainWildcard probe, final String nextTemplate) {
			final String indent = "        ";
			final String view = "wa" + probe.wildcardView;
			final String runs = "waR" + probe.wildcardView;
			// For NODE_ANY and PREDICATE_ANY, the batch and lane loops stop as soon as
			// predicateSatisfied is set. Nothing in this method sets it, so only the emitted run
			// body can.
			final boolean stopPerPredicate = probe.demand
					== LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| probe.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY;
			body.append(indent).append("long[] sipDomain = dom").append(probe.domain).append(";\n")
					.append(indent).append("int sipDomainOffset = domO").append(probe.domain).append(";\n")
					.append(indent).append("int sipDomainLength = domL").append(probe.domain).append(";\n")
					.append(indent).append("boolean wildcardDone = false;\n")
					.append(indent).append("for (int po = 0; po < ").append(view)
					.append(".predicateCount() && !wildcardDone; po++) {\n")
					.append(indent).append("    KernelRuntime.checkCancelled(cancel);\n")
					.append(indent).append("    ").append(view).append(".bind(po);\n")
					.append(indent).append("    boolean predicateSatisfied = false;\n")
					.append(indent).append("    for (int sipBase = 0; sipBase < sipDomainLength")
					.append(stopPerPredicate ? " && !predicateSatisfied" : "")
					.append("; sipBase += ").append(256).append(") {\n")
					.append(indent).append("        int sipCount = Math.min(")
					.append(256).append(", sipDomainLength - sipBase);\n")
					.append(indent).append("        ").append(view)
					.append(".findBatch(sipDomain, sipDomainOffset + sipBase, sipCount, ")
					.append(runs).append(", 0);\n")
					.append(indent).append("        for (int sipLane = 0; sipLane < sipCount")
					.append(stopPerPredicate ? " && !predicateSatisfied" : "")
					.append("; sipLane++) {\n")
					.append(indent).append("            long rh = ").append(runs).append("[sipLane];\n")
					.append(indent).append("            if (rh == NativeLmdbQuerySource.NativeAdjacency.NOT_COVERED) {\n")
					.append(indent).append("                throw new IllegalStateException(")
					.append("\"wildcard adjacency refused a SIP plane after kernel bind\");\n")
					.append(indent).append("            }\n")
					.append(indent).append("            if (rh > 0L) {\n");
			emitWildcardSipRun(body, indent + "                ", probe, probe.demand, view,
					"sipDomain[sipDomainOffset + sipBase + sipLane]", "po", nextTemplate);
			body.append(indent).append("            }\n")
					.append(indent).append("        }\n")
					.append(indent).append("    }\n");
			// Only NODE_ANY carries the satisfied flag over to stop the remaining predicates.
			// PREDICATE_ANY restarts for each predicate.
			if (probe.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
				body.append(indent).append("    wildcardDone = predicateSatisfied;\n");
			}
			body.append(indent).append("}\n");
		}

	}
}

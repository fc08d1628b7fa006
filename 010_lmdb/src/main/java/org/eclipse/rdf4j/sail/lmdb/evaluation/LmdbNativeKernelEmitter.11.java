package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {

	private static final class Emission {
		/**
		 * A null match means no equality test, and exclude rejects context 0L.
		 */
		private record ContextDemand(LmdbNativeKernelIr.Operand match, boolean exclude) {
		}

		/**
		 * Returns -1 for node kinds without a context column.
		 */
		private static int ctxColOf(final LmdbNativeKernelIr.Node node) {
			if (node instanceof LmdbNativeKernelIr.Probe)
				return ((LmdbNativeKernelIr.Probe) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.SipDomainProbe)
				return ((LmdbNativeKernelIr.SipDomainProbe) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.SipKeyProbe)
				return ((LmdbNativeKernelIr.SipKeyProbe) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.SipDomainWildcard)
				return ((LmdbNativeKernelIr.SipDomainWildcard) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.SipKeyWildcard)
				return ((LmdbNativeKernelIr.SipKeyWildcard) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.EnumeratePredicates)
				return ((LmdbNativeKernelIr.EnumeratePredicates) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.EnumerateWildcard)
				return ((LmdbNativeKernelIr.EnumerateWildcard) node).ctxCol;
			if (node instanceof LmdbNativeKernelIr.ProbeVariable)
				return ((LmdbNativeKernelIr.ProbeVariable) node).ctxCol;
			return node instanceof LmdbNativeKernelIr.EnumerateAdjKeys
					? ((LmdbNativeKernelIr.EnumerateAdjKeys) node).ctxCol : -1;
		}

		/**
		 * Node kinds not listed are never context-active, so no context code is emitted for them.
		 */
		private static boolean ctxActive(final LmdbNativeKernelIr.Node node) {
			if (node instanceof LmdbNativeKernelIr.Probe)
				return ((LmdbNativeKernelIr.Probe) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.SipDomainProbe)
				return ((LmdbNativeKernelIr.SipDomainProbe) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.SipKeyProbe)
				return ((LmdbNativeKernelIr.SipKeyProbe) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.SipDomainWildcard)
				return ((LmdbNativeKernelIr.SipDomainWildcard) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.SipKeyWildcard)
				return ((LmdbNativeKernelIr.SipKeyWildcard) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys)
				return ((LmdbNativeKernelIr.EnumerateAdjKeys) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.EnumeratePredicates)
				return ((LmdbNativeKernelIr.EnumeratePredicates) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.EnumerateWildcard)
				return ((LmdbNativeKernelIr.EnumerateWildcard) node).ctxActive();
			if (node instanceof LmdbNativeKernelIr.ProbeVariable)
				return ((LmdbNativeKernelIr.ProbeVariable) node).ctxActive();
			return false;
		}

		private static ContextDemand contextDemand(final LmdbNativeKernelIr.Node node) {
			final LmdbNativeKernelIr.Operand match;
			final boolean exclude;
			if (node instanceof LmdbNativeKernelIr.Probe) {
				match = ((LmdbNativeKernelIr.Probe) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.Probe) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.SipDomainProbe) {
				match = ((LmdbNativeKernelIr.SipDomainProbe) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.SipDomainProbe) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.SipKeyProbe) {
				match = ((LmdbNativeKernelIr.SipKeyProbe) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.SipKeyProbe) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.SipDomainWildcard) {
				match = ((LmdbNativeKernelIr.SipDomainWildcard) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.SipDomainWildcard) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.SipKeyWildcard) {
				match = ((LmdbNativeKernelIr.SipKeyWildcard) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.SipKeyWildcard) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.EnumeratePredicates) {
				match = ((LmdbNativeKernelIr.EnumeratePredicates) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.EnumeratePredicates) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateWildcard) {
				match = ((LmdbNativeKernelIr.EnumerateWildcard) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.EnumerateWildcard) node).ctxExcludeDefault;
			} else if (node instanceof LmdbNativeKernelIr.ProbeVariable) {
				match = ((LmdbNativeKernelIr.ProbeVariable) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.ProbeVariable) node).ctxExcludeDefault;
			} else {
				// Any node kind not listed above reaches this cast and throws ClassCastException,
				// so callers pass only the nine kinds handled here.
				match = ((LmdbNativeKernelIr.EnumerateAdjKeys) node).ctxMatch;
				exclude = ((LmdbNativeKernelIr.EnumerateAdjKeys) node).ctxExcludeDefault;
			}
			return new ContextDemand(match, exclude);
		}

		private static String contextCopyArguments(final LmdbNativeKernelIr.Node node) {
			final ContextDemand demand = contextDemand(node);
			// A missing match becomes -1L. With a match token t and exclusion, the arguments read
			// "t, null, true"; with neither, they read "-1L, null, false".
			return (demand.match() == null ? "-1L" : demand.match().token())
					+ ", null, "
					+ demand.exclude();
		}

		/**
		 * Returns null when nothing constrains the context, and callers then emit no guard.
		 * Exclusion plus a match token t gives "ctx != 0L && ctx == t".
		 */
		private static String ctxCondition(final LmdbNativeKernelIr.Node node) {
			final ContextDemand demand = contextDemand(node);
			final LmdbNativeKernelIr.Operand match = demand.match();
			final boolean exclude = demand.exclude();
			final StringBuilder condition = new StringBuilder();
			if (exclude) {
				condition.append("ctx != 0L");
			}
			if (match != null) {
				condition.append(condition.length() > 0 ? " && " : "")
						.append("ctx == ")
						.append(match.token());
			}
			return condition.length() == 0 ? null : condition.toString();
		}

		private static void emitHeaderContextGuard(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node node, final String view, final String index) {
			if (!ctxActive(node)) {
				return;
			}
			final String condition = ctxCondition(node);
			if (condition == null) {
				return;
			}
			// The emitted code tests a whole span once. If every entry shares one context that
			// fails the condition, index becomes end - 1 and continue skips the rest. The
			// enclosing loop must increment index for this to land past the span. Spans without a
			// common context fall through to the per-entry check.
			body.append(indent)
					.append(view)
					.append(".contextSpan(rh, ")
					.append(index)
					.append(", contextSpan);\n");
			body.append(indent)
					.append("if (contextSpan.hasCommonContext()) {\n")
					.append(indent)
					.append("    long ctx = contextSpan.commonContext();\n")
					.append(indent)
					.append("    if (!(")
					.append(condition)
					.append(")) { ")
					.append(index)
					.append(" = contextSpan.end() - 1L; continue; }\n")
					.append(indent)
					.append("}\n");
		}

		private static String emitCtxEntry(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node node, final String view, final String index) {
			// An inactive node emits nothing and gets its indent back unchanged. Otherwise long
			// ctx is declared in the current scope, which allows one entry per block.
			if (!ctxActive(node)) {
				return indent;
			}
			String local = indent;
			body.append(local)
					.append("long ctx = KernelRuntime.contextInSpan(")
					.append(view)
					.append(", rh, ")
					.append(index)
					.append(", contextSpan);\n");
			final String condition = ctxCondition(node);
			if (condition != null) {
				// When the whole span shares one context and it fails the condition, the index
				// jumps to end - 1 so the loop's own increment lands just past the span. Math.max
				// keeps the index from moving backwards. With a span ending at 14 and index 11,
				// the index becomes 13 and the next iteration reads 14.
				body.append(local)
						.append("if (!(")
						.append(condition)
						.append(") && contextSpan.hasCommonContext()) { ")
						.append(index)
						.append(" = Math.max(")
						.append(index)
						.append(", contextSpan.end() - 1L); }\n");
				// This opens a block that only closeCtxEntry for the same node closes. The
				// returned indent is one level deeper, so nested code sits inside the block.
				body.append(local)
						.append("if (")
						.append(condition)
						.append(") {\n");
				local += "    ";
			}
			final int ctxCol = ctxColOf(node);
			// ctx is bound inside the guarded block, so the context column only receives contexts
			// that pass the condition. A negative column means the node binds none.
			if (ctxCol >= 0)
				body.append(local).append("v").append(ctxCol).append(" = ctx;\n");
			return local;
		}

		private static String emitBoundCtxEntry(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node node, final String cursor, final String index) {
			return emitBoundCtxEntry(body, indent, node, cursor, index, false);
		}

		private static String emitBoundCtxEntry(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node node, final String cursor, final String index,
				final boolean intOffset) {
			if (!ctxActive(node)) {
				return indent;
			}
			String local = indent;
			body.append(local)
					.append("long ctx = KernelRuntime.contextInSpan(")
					.append(cursor)
					.append(", ")
					.append(index)
					.append(", contextSpan);\n");
			final String condition = ctxCondition(node);
			if (condition != null) {
				// This is the same span skip. With intOffset the index is an int, so
				// Math.toIntExact narrows the long result and throws ArithmeticException if end -
				// 1 does not fit.
				body.append(local)
						.append("if (!(")
						.append(condition)
						.append(") && contextSpan.hasCommonContext()) { ")
						.append(index)
						.append(intOffset ? " = Math.toIntExact(Math.max(" : " = Math.max(")
						.append(index)
						.append(intOffset
								? ", contextSpan.end() - 1L)); }\n"
								: ", contextSpan.end() - 1L); }\n");
				body.append(local)
						.append("if (")
						.append(condition)
						.append(") {\n");
				local += "    ";
			}
			final int ctxCol = ctxColOf(node);
			if (ctxCol >= 0)
				body.append(local).append("v").append(ctxCol).append(" = ctx;\n");
			return local;
		}

		/** Like {@link #emitBoundCtxEntry} for a key-run cursor, always with a {@code long} index. */
		private static String emitKeyRunCtxEntry(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node node, final String cursor, final String index) {
			if (!ctxActive(node)) {
				return indent;
			}
			String local = indent;
			body.append(local)
					.append("long ctx = KernelRuntime.contextInSpan(")
					.append(cursor)
					.append(", ")
					.append(index)
					.append(", contextSpan);\n");
			final String condition = ctxCondition(node);
			if (condition != null) {
				body.append(local)
						.append("if (!(")
						.append(condition)
						.append(") && contextSpan.hasCommonContext()) { ")
						.append(index)
						.append(" = Math.max(")
						.append(index)
						.append(", contextSpan.end() - 1L); }\n");
				body.append(local)
						.append("if (")
						.append(condition)
						.append(") {\n");
				local += "    ";
			}
			final int ctxCol = ctxColOf(node);
			if (ctxCol >= 0)
				body.append(local).append("v").append(ctxCol).append(" = ctx;\n");
			return local;
		}

		/** Opens the key-run cursor. On the wildcard form the view is first bound to the runtime predicate,
		 * and no cursor is opened when that predicate has no ordinal. */
		private static void emitOpenKeyCursor(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.EnumerateAdjKeys enumerate, final String view,
				final String cursor) {
			if (enumerate.wildcard) {
				body.append(indent).append("long rawPredicate = ")
						.append(enumerate.runtimePredicate.token())
						.append(";\n");
				// A rawPredicate of -1L is never looked up and yields ordinal -1.
				body.append(indent).append("int predicateOrdinal = rawPredicate != -1L ? ")
						.append(view)
						.append(".predicateOrdinal(rawPredicate) : -1;\n");
				// With a negative ordinal no cursor is assigned, and the cursor keeps whatever
				// value it held before.
				body.append(indent).append("if (predicateOrdinal >= 0) {\n");
				body.append(indent).append("    ").append(view).append(".bind(predicateOrdinal);\n");
				body.append(indent).append("    ").append(cursor).append(" = ").append(view)
						.append(".openKeyRunCursor();\n");
				body.append(indent).append("}\n");
			} else {
				body.append(indent).append(cursor).append(" = ").append(view).append(".openKeyRunCursor();\n");
			}
		}

		private static void closeCtxEntry(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node node) {
			// This is the same test the entry emitters use to open their block. Changing either
			// side alone leaves the braces in the generated source unbalanced.
			if (ctxActive(node) && ctxCondition(node) != null) {
				body.append(indent).append("}\n");
			}
		}

		/**
		 * The generated code returns as soon as the output is full. With advance, the counter
		 * first steps past the current element so a resumed call does not produce it again;
		 * without it, the resumed call starts at the same element.
		 */
		private static void emitPause(final StringBuilder body, final String indent, final String counter,
				final boolean advance) {
			body.append(indent).append("if (full) {\n");
			if (advance)
				body.append(indent).append("    ").append(counter).append("++;\n");
			body.append(indent).append("    return;\n");
			body.append(indent).append("}\n");
		}

		/**
		 * batchState, laneState and runState are long variables kept across calls, and a negative
		 * value means not started. When sipDecoded is set, keys are bound one at a time through
		 * the decoded cursor. Otherwise they are looked up in batches through findBatch.
		 */
		private void emitResumableSipDomainProbe(final StringBuilder body,
				final LmdbNativeKernelIr.SipDomainProbe probe, final String nextTemplate,
				final String batchState, final String laneState, final String runState, final boolean tailmost) {
			final String indent = "        ";
			// The generated code refers to dom, domO, domL, sipDecoded, sipDR and sipH with these
			// suffixes, plus pollTick and cancel, so the surrounding kernel must declare them.
			final int site = sipBatchProbeSite(probe);
			final String adjacency = "a" + probe.probeAdjacency;
			final String decodedCursor = "sipDR" + site;
			// A negative batch state starts a fresh scan of the domain with reset lane and run state.
			body.append(indent)
					.append("long[] sipDomain = dom")
					.append(probe.domain)
					.append(";\n");
			body.append(indent)
					.append("int sipDomainOffset = domO")
					.append(probe.domain)
					.append(";\n");
			body.append(indent)
					.append("int sipDomainLength = domL")
					.append(probe.domain)
					.append(";\n");
			body.append(indent).append("if (").append(batchState).append(" < 0L) {\n");
			body.append(indent).append("    ").append(batchState).append(" = 0L;\n");
			body.append(indent).append("    ").append(laneState).append(" = -1L;\n");
			body.append(indent).append("    ").append(runState).append(" = -1L;\n");
			body.append(indent).append("}\n");
			body.append(indent).append("if (sipDecoded").append(site).append(") {\n");
			body.append(indent)
					.append("    for (; ")
					.append(batchState)
					.append(" < sipDomainLength; ")
					.append(batchState)
					.append("++) {\n");
			body.append(indent)
					.append("        long sipKey = sipDomain[sipDomainOffset + (int) ")
					.append(batchState)
					.append("];\n");
			// A negative laneState means the current key is not yet bound. On resume with
			// laneState >= 0, bindSize is skipped, so the decoded cursor must still hold that key.
			// A negative bindSize result skips the key.
			body.append(indent).append("        if (").append(laneState).append(" < 0L) {\n");
			if (telemetryEnabled()) {
				body.append(indent).append("            sipBatchTests").append(site).append("++;\n");
			}
			body.append(indent)
					.append("            ")
					.append(laneState)
					.append(" = ")
					.append(decodedCursor)
					.append(".bindSize(sipKey);\n");
			body.append(indent).append("            ").append(runState).append(" = 0L;\n");
			if (telemetryEnabled()) {
				body.append(indent)
						.append("            if (")
						.append(laneState)
						.append(" < 0L) {\n");
				body.append(indent).append("                sipBatchRejects").append(site).append("++;\n");
				body.append(indent).append("            }\n");
			}
			body.append(indent).append("        }\n");
			body.append(indent).append("        if (").append(laneState).append(" >= 0L) {\n");
			body.append(indent).append("            v").append(probe.keyCol).append(" = sipKey;\n");
			body.append(indent)
					.append("            for (; ")
					.append(runState)
					.append(" < ")
					.append(laneState)
					.append("; ")
					.append(runState)
					.append("++) {\n");
			// Poll for cancellation every 1024 inner iterations.
			body.append(
					"if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			final String decodedInner = emitBoundCtxEntry(body, indent + "                ", probe,
					decodedCursor, runState);
			body.append(decodedInner)
					.append("v")
					.append(probe.valueCol)
					.append(" = ")
					.append(decodedCursor)
					.append(".neighborAtInt((int) ")
					.append(runState)
					.append(");\n");
			// Downstream code goes in at the inner indent, inside any context guard.
			body.append(next(nextTemplate, decodedInner));
			closeCtxEntry(body, indent + "                ", probe);
			emitPause(body, indent + "                ", runState, tailmost);
			body.append(indent).append("            }\n");
			body.append(indent).append("        }\n");
			// Resetting after each key makes the next key bind afresh.
			body.append(indent).append("        ").append(laneState).append(" = -1L;\n");
			body.append(indent).append("        ").append(runState).append(" = -1L;\n");
			body.append(indent).append("    }\n");
			body.append(indent).append("} else {\n");
			body.append(indent).append("    while (").append(batchState).append(" < sipDomainLength) {\n");
			// Batches are capped at 256 keys. With 600 domain keys and batchState 512, sipCount is
			// 88.
			body.append(indent)
					.append("        int sipCount = Math.min(")
					.append(256)
					.append(", sipDomainLength - (int) ")
					.append(batchState)
					.append(");\n");
			// findBatch runs only when no lane is in progress. A resumed call reuses the handles
			// left in sipH from the earlier call. sipFound feeds telemetry only.
			body.append(indent).append("        if (").append(laneState).append(" < 0L) {\n");
			body.append(indent)
					.append("            int sipFound = ")
					.append(adjacency)
					.append(".findBatch(sipDomain, sipDomainOffset + (int) ")
					.append(batchState)
					.append(", sipCount, sipH")
					.append(site)
					.append(", 0);\n");
			if (telemetryEnabled()) {
				body.append(indent).append("            sipBatchTests").append(site).append(" += sipCount;\n");
				body.append(indent)
						.append("            sipBatchRejects")
						.append(site)
						.append(" += sipCount - sipFound;\n");
			}
			body.append(indent).append("            ").append(laneState).append(" = 0L;\n");
			body.append(indent).append("        }\n");
			body.append(indent)
					.append("        for (; ")
					.append(laneState)
					.append(" < sipCount; ")
					.append(laneState)
					.append("++) {\n");
			body.append(indent)
					.append("            long rh = sipH")
					.append(site)
					.append("[(int) ")
					.append(laneState)
					.append("];\n");
			// Only positive handles count as found, so lanes with rh <= 0 are skipped.
			body.append(indent).append("            if (rh > 0L) {\n");
			body.append(indent)
					.append("                v")
					.append(probe.keyCol)
					.append(" = sipDomain[sipDomainOffset + (int) ")
					.append(batchState)
					.append(" + (int) ")
					.append(laneState)
					.append("];\n");
			body.append(indent).append("                long end = ").append(adjacency).append(".size(rh);\n");
			body.append(indent)
					.append("                if (")
					.append(runState)
					.append(" < 0L) { ")
					.append(runState)
					.append(" = 0L; }\n");
			body.append(indent)
					.append("                for (; ")
					.append(runState)
					.append(" < end; ")
					.append(runState)
					.append("++) {\n");
			// This is the same cancellation poll as the decoded path. The mask works because 1024
			// is a power of two.
			body.append(
					"if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			final String genericInner = emitCtxEntry(body, indent + "                    ", probe, adjacency,
					runState);
			body.append(genericInner)
					.append("v")
					.append(probe.valueCol)
					.append(" = ")
					.append(adjacency)
					.append(ctxActive(probe)
							? ".neighborInContextSpan(rh, "
							: ".neighborAt(rh, ")
					.append(runState)
					.append(");\n");
			body.append(next(nextTemplate, genericInner));
			closeCtxEntry(body, indent + "                    ", probe);
			emitPause(body, indent + "                    ", runState, tailmost);
			body.append(indent).append("                }\n");
			body.append(indent).append("                ").append(runState).append(" = -1L;\n");
			body.append(indent).append("            }\n");
			body.append(indent).append("        }\n");
			body.append(indent).append("        ").append(batchState).append(" += sipCount;\n");
			body.append(indent).append("        ").append(laneState).append(" = -1L;\n");
			body.append(indent).append("    }\n");
			body.append(indent).append("}\n");
			// All three states return to -1 once the domain is exhausted, so the next entry starts
			// a fresh scan through the reset at the top.
			body.append(indent).append(batchState).append(" = -1L;\n");
			body.append(indent).append(laneState).append(" = -1L;\n");
			body.append(indent).append(runState).append(" = -1L;\n");
		}
	}
}

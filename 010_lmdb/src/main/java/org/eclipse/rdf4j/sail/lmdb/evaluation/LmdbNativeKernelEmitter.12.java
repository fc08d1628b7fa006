package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {

	/**
	 * Per-kernel bookkeeping gathered while generating source: the cursor slot types and which
	 * state slots are tailmost.
	 */
	private static final class Emission {

		/** Cursor type names, one per expansion cursor slot, in slot order. */
		private final List<String> expansionCursorTypes = new ArrayList<>();
		/**
		 * Indexed by state slot number; a set bit makes an expansion cursor advance on resume
		 * instead of replaying its current value.
		 */
		private final BitSet tailmostStateIds = new BitSet();

		/**
		 * The resumable SIP key probe.
		 * <p>
		 * Keys are pulled in batches from the domain adjacency's key-run cursor and looked up in the probe adjacency,
		 * either one at a time through the decoded cursor or through the run handles of one batched lookup. All state
		 * lives in the given state slots, so a paused frame re-enters mid-run.
		 */
		private void emitResumableSipKeyProbe(StringBuilder body, LmdbNativeKernelIr.SipKeyProbe probe,
				String nextTemplate, String laneState, String countState, String runState, String endState, boolean tailmost) {
			String indent = "        ";
			int site = sipBatchProbeSite(probe);
			String da = "a" + probe.domainAdjacency;
			String adjacency = "a" + probe.probeAdjacency;
			String cursor = "sipC" + site;
			String decoded = "sipDR" + site;
			// A null cursor means no probe is in flight, so every state slot restarts at -1. A
			// non-null cursor means a paused frame re-enters the while loop with its lane, count,
			// run and end untouched.
			body.append(indent).append("if (").append(cursor).append(" == null) {\n")
					.append(indent).append("    ").append(cursor).append(" = ").append(da)
					.append(".openKeyRunCursor();\n")
					.append(indent).append("    ").append(laneState).append(" = -1L;\n")
					.append(indent).append("    ").append(countState).append(" = -1L;\n")
					.append(indent).append("    ").append(runState).append(" = -1L;\n")
					.append(indent).append("    ").append(endState).append(" = -1L;\n")
					.append(indent).append("}\n")
					.append(indent).append("while (").append(cursor).append(" != null) {\n")
					.append(indent).append("    if (").append(countState).append(" < 0L) {\n")
					.append(indent).append("        ").append(countState).append(" = ").append(cursor)
					.append(".fillKeys(sipK").append(site).append(", 0, sipK").append(site)
					.append(".length);\n")
					.append(indent).append("        if (").append(countState).append(" <= 0L) {\n")
					.append(indent).append("            ").append(cursor).append(".close();\n")
					.append(indent).append("            ").append(cursor).append(" = null;\n")
					.append(indent).append("            break;\n")
					.append(indent).append("        }\n")
					.append(indent).append("        ").append(laneState).append(" = 0L;\n")
					// one batched lookup finds the run handle of every key in the batch
					.append(indent).append("        if (!sipDecoded").append(site).append(") {\n")
					.append(indent).append("            int sipFound = ").append(adjacency)
					.append(".findBatch(sipK").append(site)
					.append(", 0, (int) ").append(countState).append(", sipH").append(site)
					.append(", 0);\n");
			// The batch counts every key as a test and every key that findBatch did not report as
			// found as a reject. For example, 64 keys with 60 found add 64 tests and 4 rejects.
			if (telemetryEnabled()) {
				body.append(indent).append("            sipBatchTests").append(site).append(" += ")
						.append(countState).append(";\n")
						.append(indent).append("            sipBatchRejects").append(site).append(" += ")
						.append(countState).append(" - sipFound;\n");
			}
			// A negative count means the current batch is used up. Only then is the key buffer
			// refilled; a resumed frame keeps its lane position inside the batch. A fill of zero
			// or less closes the cursor and ends the probe.
			body.append(indent).append("        }\n")
					.append(indent).append("    }\n")
					.append(indent).append("    for (; ").append(laneState).append(" < ").append(countState)
					.append("; ").append(laneState).append("++) {\n")
					.append(indent).append("        long sipKey = sipK").append(site)
					.append("[(int) ").append(laneState).append("];\n")
					.append(indent).append("        if (sipDecoded").append(site).append(") {\n")
					// the decoded cursor is bound once per key and held across the key's whole run
					.append(indent).append("            if (").append(endState).append(" < 0L) {\n");
			// On the decoded path each bind counts as one test, and a negative size from the bind
			// counts as one reject.
			if (telemetryEnabled()) {
				body.append(indent).append("                sipBatchTests").append(site).append("++;\n");
			}
			// The bind happens only while endState is negative. A frame paused mid-run keeps its
			// end and run values and does not bind the same key twice.
			body.append(indent).append("                ").append(endState).append(" = ").append(decoded)
					.append(".bindSize(sipKey);\n")
					.append(indent).append("                ").append(runState).append(" = 0L;\n");
			if (telemetryEnabled()) {
				body.append(indent).append("                if (").append(endState).append(" < 0L) {\n")
						.append(indent).append("                    sipBatchRejects").append(site).append("++;\n")
						.append(indent).append("                }\n");
			}
			body.append(indent).append("            }\n")
					.append(indent).append("            if (").append(endState).append(" >= 0L) {\n")
					.append(indent).append("                v").append(probe.keyCol).append(" = sipKey;\n")
					.append(indent).append("                for (; ").append(runState).append(" < ")
					.append(endState).append("; ").append(runState).append("++) {\n")
					.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			String decodedInner = emitBoundCtxEntry(body, indent + "                    ", probe, decoded, runState);
			body.append(decodedInner)
					.append("v").append(probe.valueCol).append(" = ").append(decoded)
					.append(".neighborAtInt((int) ").append(runState).append(");\n")
					.append(next(nextTemplate, decodedInner));
			// The context entry is closed before the pause point, so a paused frame never holds an
			// open entry.
			closeCtxEntry(body, indent + "                    ", probe);
			emitPause(body, indent + "                    ", runState, tailmost);
			// The handle path recomputes end from the run handle on every entry. Only a negative
			// runState is reset to 0, so a resumed run continues at its saved offset. Handles of 0
			// or less are skipped as not found.
			body.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("        } else {\n")
					.append(indent).append("            long rh = sipH").append(site)
					.append("[(int) ").append(laneState).append("];\n")
					.append(indent).append("            if (rh > 0L) {\n")
					.append(indent).append("                v").append(probe.keyCol).append(" = sipKey;\n")
					.append(indent).append("                long end = ").append(adjacency).append(".size(rh);\n")
					.append(indent).append("                if (").append(runState).append(" < 0L) { ")
					.append(runState).append(" = 0L; }\n")
					.append(indent).append("                for (; ").append(runState).append(" < end; ")
					.append(runState).append("++) {\n")
					.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			String genericInner = emitCtxEntry(body, indent + "                    ", probe, adjacency, runState);
			body.append(genericInner)
					.append("v").append(probe.valueCol).append(" = ").append(adjacency)
					.append(ctxActive(probe) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ")
					.append(runState).append(");\n")
					.append(next(nextTemplate, genericInner));
			closeCtxEntry(body, indent + "                    ", probe);
			emitPause(body, indent + "                    ", runState, tailmost);
			// Run and end return to -1 after each key, so the next key starts a new run. On the
			// decoded path this forces a fresh bind.
			body.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("        }\n")
					.append(indent).append("        ").append(runState).append(" = -1L;\n")
					.append(indent).append("        ").append(endState).append(" = -1L;\n")
					.append(indent).append("    }\n")
					.append(indent).append("    ").append(laneState).append(" = -1L;\n")
					.append(indent).append("    ").append(countState).append(" = -1L;\n")
					.append(indent).append("}\n")
					.append(indent).append(laneState).append(" = -1L;\n")
					.append(indent).append(countState).append(" = -1L;\n")
					.append(indent).append(runState).append(" = -1L;\n")
					.append(indent).append(endState).append(" = -1L;\n");
		}

		/**
		 * Walks every wildcard predicate against a fixed slice of the domain array, in batches of
		 * up to 256 keys. State is kept in the given slots so a paused frame resumes at the same
		 * predicate, batch, lane and run. A negative predicate slot means a fresh start.
		 */
		private void emitResumableSipDomainWildcard(StringBuilder body, LmdbNativeKernelIr.SipDomainWildcard probe,
				String nextTemplate, String predicateState, String batchState, String laneState, String runState, boolean tailmost) {
			String indent = "        ";
			String view = "wa" + probe.wildcardView;
			String runs = "waR" + probe.wildcardView;
			// Each predicate covers the domain slice in steps of at most 256. A length of 600
			// gives batches of 256, 256 and 88; a length of 0 runs no batches and moves straight
			// to the next predicate.
			body.append(indent).append("long[] sipDomain = dom").append(probe.domain).append(";\n")
					.append(indent).append("int sipDomainOffset = domO").append(probe.domain).append(";\n")
					.append(indent).append("int sipDomainLength = domL").append(probe.domain).append(";\n")
					.append(indent).append("if (").append(predicateState).append(" < 0L) {\n")
					.append(indent).append("    ").append(predicateState).append(" = 0L;\n")
					.append(indent).append("    ").append(batchState).append(" = 0L;\n")
					.append(indent).append("    ").append(laneState).append(" = -1L;\n")
					.append(indent).append("    ").append(runState).append(" = -1L;\n")
					.append(indent).append("}\n")
					.append(indent).append("while (").append(predicateState).append(" < ").append(view)
					.append(".predicateCount()) {\n")
					.append(indent).append("    while (").append(batchState).append(" < sipDomainLength) {\n")
					.append(indent).append("        int sipCount = Math.min(").append(256)
					.append(", sipDomainLength - (int) ").append(batchState).append(");\n")
					.append(indent).append("        if (").append(laneState).append(" < 0L) {\n")
					.append(indent).append("            KernelRuntime.checkCancelled(cancel);\n")
					.append(indent).append("            ").append(view).append(".bind((int) ").append(predicateState)
					.append(");\n")
					.append(indent).append("            ").append(view)
					.append(".findBatch(sipDomain, sipDomainOffset + (int) ").append(batchState).append(", sipCount, ")
					.append(runs).append(", 0);\n")
					.append(indent).append("            ").append(laneState).append(" = 0L;\n")
					.append(indent).append("        }\n")
					.append(indent).append("        for (; ").append(laneState).append(" < sipCount; ").append(laneState)
					.append("++) {\n")
					.append(indent).append("            long rh = ").append(runs).append("[(int) ").append(laneState)
					.append("];\n")
					.append(indent).append("            if (rh == NativeLmdbQuerySource.NativeAdjacency.NOT_COVERED) {\n")
					.append(indent).append("                throw new IllegalStateException(\"wildcard adjacency refused a SIP plane after kernel bind\");\n")
					.append(indent).append("            }\n")
					.append(indent).append("            if (rh > 0L) {\n")
					.append(indent).append("                long end = ").append(view).append(".size(rh);\n")
					.append(indent).append("                if (").append(runState).append(" < 0L) { ").append(runState)
					.append(" = 0L; }\n")
					.append(indent).append("                v").append(probe.keyCol)
					.append(" = sipDomain[sipDomainOffset + (int) ").append(batchState).append(" + (int) ")
					.append(laneState).append("];\n")
					.append(indent).append("                v").append(probe.predicateCol).append(" = ").append(view)
					.append(".predicateAt((int) ").append(predicateState).append(");\n")
					.append(indent).append("                for (; ").append(runState).append(" < end; ").append(runState)
					.append("++) {\n")
					.append(indent).append("                    if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			// The key and predicate columns are set once per run, before the value loop. A resumed
			// run therefore sees the same bindings as when it paused.
			String inner = emitCtxEntry(body, indent + "                    ", probe, view, runState);
			body.append(inner)
					.append("v").append(probe.valueCol).append(" = ").append(view)
					.append(ctxActive(probe) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ")
					.append(runState).append(");\n")
					.append(next(nextTemplate, inner));
			closeCtxEntry(body, indent + "                    ", probe);
			emitPause(body, indent + "                    ", runState, tailmost);
			// A negative lane marks the batch as not yet looked up. The next batch then binds the
			// predicate and runs findBatch again before reading the handles.
			body.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("            ").append(runState).append(" = -1L;\n")
					.append(indent).append("        }\n")
					.append(indent).append("        ").append(laneState).append(" = -1L;\n")
					.append(indent).append("        ").append(batchState).append(" += sipCount;\n")
					.append(indent).append("    }\n")
					.append(indent).append("    ").append(batchState).append(" = 0L;\n")
					.append(indent).append("    ").append(laneState).append(" = -1L;\n")
					.append(indent).append("    ").append(runState).append(" = -1L;\n")
					.append(indent).append("    ").append(predicateState).append("++;\n")
					.append(indent).append("}\n")
					.append(indent).append(predicateState).append(" = -1L;\n")
					.append(indent).append(batchState).append(" = -1L;\n")
					.append(indent).append(laneState).append(" = -1L;\n")
					.append(indent).append(runState).append(" = -1L;\n");
		}

		/**
		 * Like the domain wildcard, but keys come from a key-run cursor over the domain adjacency.
		 * The cursor is reopened for every predicate, and closed and nulled when that predicate is
		 * done.
		 */
		private void emitResumableSipKeyWildcard(StringBuilder body, LmdbNativeKernelIr.SipKeyWildcard probe,
				String nextTemplate, String predicateState, String laneState, String countState, String runState, boolean tailmost) {
			String indent = "        ";
			String view = "wa" + probe.wildcardView;
			String runs = "waR" + probe.wildcardView;
			int cursorId = keyRunCursorId(probe);
			String cursor = "ak" + cursorId;
			String keys = "akb" + cursorId;
			// Here the lane starts at 0 and the count at -1. A negative count alone triggers a
			// fill, and the lane is simply reset to 0 after every batch.
			body.append(indent).append("if (").append(predicateState).append(" < 0L) {\n")
					.append(indent).append("    ").append(predicateState).append(" = 0L;\n")
					.append(indent).append("    ").append(laneState).append(" = 0L;\n")
					.append(indent).append("    ").append(countState).append(" = -1L;\n")
					.append(indent).append("    ").append(runState).append(" = -1L;\n")
					.append(indent).append("}\n")
					.append(indent).append("while (").append(predicateState).append(" < ").append(view)
					.append(".predicateCount()) {\n")
					.append(indent).append("    if (").append(cursor).append(" == null) {\n")
					.append(indent).append("        ").append(cursor).append(" = a").append(probe.domainAdjacency)
					.append(".openKeyRunCursor();\n")
					.append(indent).append("        if (").append(cursor).append(" == null) {\n")
					.append(indent).append("            ").append(predicateState).append(" = ").append(view)
					.append(".predicateCount();\n")
					.append(indent).append("            break;\n")
					.append(indent).append("        }\n")
					.append(indent).append("    }\n")
					.append(indent).append("    while (true) {\n")
					.append(indent).append("        if (").append(countState).append(" < 0L) {\n")
					.append(indent).append("            KernelRuntime.checkCancelled(cancel);\n")
					.append(indent).append("            ").append(countState).append(" = ").append(cursor)
					.append(".fillKeys(").append(keys).append(", 0, ").append(keys).append(".length);\n")
					.append(indent).append("            if (").append(countState).append(" <= 0L) { break; }\n")
					.append(indent).append("            ").append(view).append(".bind((int) ").append(predicateState)
					.append(");\n")
					.append(indent).append("            ").append(view).append(".findBatch(").append(keys)
					.append(", 0, (int) ").append(countState).append(", ").append(runs).append(", 0);\n")
					.append(indent).append("            ").append(laneState).append(" = 0L;\n")
					.append(indent).append("        }\n")
					.append(indent).append("        for (; ").append(laneState).append(" < ").append(countState)
					.append("; ").append(laneState).append("++) {\n")
					.append(indent).append("            long rh = ").append(runs).append("[(int) ").append(laneState)
					.append("];\n")
					.append(indent).append("            if (rh == NativeLmdbQuerySource.NativeAdjacency.NOT_COVERED) {\n")
					.append(indent).append("                throw new IllegalStateException(\"wildcard adjacency refused a SIP plane after kernel bind\");\n")
					.append(indent).append("            }\n")
					.append(indent).append("            if (rh > 0L) {\n")
					.append(indent).append("                long end = ").append(view).append(".size(rh);\n")
					.append(indent).append("                if (").append(runState).append(" < 0L) { ").append(runState)
					.append(" = 0L; }\n")
					.append(indent).append("                v").append(probe.keyCol).append(" = ").append(keys)
					.append("[(int) ").append(laneState).append("];\n")
					.append(indent).append("                v").append(probe.predicateCol).append(" = ").append(view)
					.append(".predicateAt((int) ").append(predicateState).append(");\n")
					.append(indent).append("                for (; ").append(runState).append(" < end; ")
					.append(runState).append("++) {\n")
					.append(indent).append("                    if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			// If openKeyRunCursor returns null, the predicate slot jumps to predicateCount. This
			// ends the whole scan instead of retrying each predicate.
			String inner = emitCtxEntry(body, indent + "                    ", probe, view, runState);
			body.append(inner)
					.append("v").append(probe.valueCol).append(" = ").append(view)
					.append(ctxActive(probe) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ")
					.append(runState).append(");\n")
					.append(next(nextTemplate, inner));
			closeCtxEntry(body, indent + "                    ", probe);
			emitPause(body, indent + "                    ", runState, tailmost);
			body.append(indent).append("                }\n")
					.append(indent).append("            }\n")
					.append(indent).append("            ").append(runState).append(" = -1L;\n")
					.append(indent).append("        }\n")
					.append(indent).append("        ").append(laneState).append(" = 0L;\n")
					.append(indent).append("        ").append(countState).append(" = -1L;\n")
					.append(indent).append("    }\n")
					.append(indent).append("    ").append(cursor).append(".close();\n")
					.append(indent).append("    ").append(cursor).append(" = null;\n")
					.append(indent).append("    ").append(laneState).append(" = 0L;\n")
					.append(indent).append("    ").append(countState).append(" = -1L;\n")
					.append(indent).append("    ").append(runState).append(" = -1L;\n")
					.append(indent).append("    ").append(predicateState).append("++;\n")
					.append(indent).append("}\n")
					.append(indent).append(predicateState).append(" = -1L;\n")
					.append(indent).append(laneState).append(" = -1L;\n")
					.append(indent).append(countState).append(" = -1L;\n")
					.append(indent).append(runState).append(" = -1L;\n");
		}

		/**
		 * Emits a resumable loop over one expansion cursor for terms, node-domain intersections,
		 * path expansion or multi-adjacency intersection. Any other node type returns false and
		 * appends nothing to the body.
		 */
		private boolean emitExpansionCursor(StringBuilder body, LmdbNativeKernelIr.Node node, String nextTemplate, int stateIndex) {
			String type;
			String arguments;
			int column;
			if (node instanceof LmdbNativeKernelIr.EnumerateTerms terms) {
				type = "Terms";
				arguments = "scanner, " + terms.scan + ", cancel";
				column = terms.col;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection domain) {
				type = "Domains";
				arguments = "ndi" + domain.view + ", cancel";
				column = domain.col;
			} else if (node instanceof LmdbNativeKernelIr.PathExpand path) {
				type = "Path";
				column = path.dstCol;
				// The contexts become an array literal. Two contexts give "new long[]{t0, t1}" and
				// none give "new long[]{}".
				StringBuilder contexts = new StringBuilder("new long[]{");
				for (int i = 0; i < path.contexts.length; i++) {
					contexts.append(i == 0 ? "" : ", ").append(path.contexts[i].token());
				}
				contexts.append('}');
				arguments = "a" + path.adjacency + ", " + path.source.token() + ", "
						+ path.minHops + ", " + contexts + ", cancel";
			} else if (node instanceof LmdbNativeKernelIr.Intersect intersection) {
				type = "Intersection";
				column = intersection.valueCol;
				// Adjacencies and keys are paired by index, so keys must have at least as many
				// entries as adjacencies.
				StringBuilder views = new StringBuilder("new NativeLmdbQuerySource.NativeAdjacency[]{");
				StringBuilder keys = new StringBuilder("new long[]{");
				for (int i = 0; i < intersection.adjacencies.length; i++) {
					views.append(i == 0 ? "" : ", ").append("a").append(intersection.adjacencies[i]);
					keys.append(i == 0 ? "" : ", ").append(intersection.keys[i].token());
				}
				arguments = views.append('}').toString() + ", " + keys.append('}') + ", cancel";
			} else {
				return false;
			}
			// The slot name is taken from the list size before the add. This keeps xcN matched to
			// the Nth entry of expansionCursorTypes.
			String cursor = "xc" + expansionCursorTypes.size();
			expansionCursorTypes.add(type);
			String state = "stA" + stateIndex;
			// The state slot values mean the following. 0 means call next() before reading. 1
			// means the current value is taken but its downstream work may be unfinished. -1 means
			// the cursor was exhausted and closed.
			body.append("        if (").append(cursor).append(" == null) {\n")
					.append("            ").append(cursor)
					.append(" = new org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors.")
					.append(type).append('(').append(arguments).append(");\n")
					.append("            ").append(state).append(" = 0L;\n")
					.append("        }\n")
					.append("        while (true) {\n")
					.append("            if ((++pollTick & 1023) == 0) KernelRuntime.checkCancelled(cancel);\n")
					.append("            if (").append(state).append(" == 0L) {\n")
					.append("                if (!").append(cursor).append(".next()) break;\n")
					.append("                ").append(state).append(" = 1L;\n")
					.append("            }\n")
					.append("            v").append(column).append(" = ").append(cursor).append(".value();\n")
					.append(next(nextTemplate, "            "))
					.append("            if (full) {\n");
			// When the downstream fills the output, a tailmost slot is reset to 0 so the resume
			// moves to the next value. Otherwise it stays at 1, and the same value is fed again so
			// inner states can finish their work.
			if (tailmostStateIds.get(stateIndex)) {
				body.append("                ").append(state).append(" = 0L;\n");
			}
			// Returning without closing the cursor keeps its position for the next call. Only
			// exhaustion closes it and nulls the slot.
			body.append("                return;\n")
					.append("            }\n")
					.append("            ").append(state).append(" = 0L;\n")
					.append("        }\n")
					.append("        ").append(cursor).append(".close();\n")
					.append("        ").append(cursor).append(" = null;\n")
					.append("        ").append(state).append(" = -1L;\n");
			return true;
		}
	}
}

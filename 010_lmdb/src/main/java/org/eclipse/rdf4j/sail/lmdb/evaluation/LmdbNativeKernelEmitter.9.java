package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {

	/**
	 * Collects the Java source text of a generated kernel. Helper methods are appended to methods,
	 * and the per-site fields shape the names and expressions emitted.
	 */
	private static final class Emission {

		/**
		 * The id becomes the suffix of every generated per-site name (ppOwner, ppPage, ppIdFact,
		 * ppIdArgs, ppUpdate), so two sites must not share an id.
		 */
		private static final class ProjectionSite {
			final int id;
			final LmdbNativeProducerSchedule schedule;
			final List<String> programs = new ArrayList<>();

			ProjectionSite(int id, LmdbNativeProducerSchedule schedule) {
				this.id = id;
				this.schedule = schedule;
			}
		}

		private final List<String> methods = new ArrayList<>();
		private final BitSet tailmostStateIds = new BitSet();
		private int nextProjectionMarginalId;
		private ProjectionSite activeProjectionSite;
		private FlatRootExists flatRootExistsShape;

		/**
		 * Maps the scheduled producer to a KernelProjectionCursor factory call. Reusable
		 * projections pass ppOwner<siteId> as the first argument. Key and wildcard enumerations
		 * never take an owner. Any other producer type throws here.
		 */
		private String projectionSourceExpression(LmdbNativeProducerSchedule schedule, int siteId) {
			LmdbNativeKernelIr.Node producer = schedule.producer;
			if (producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys) {
				return keys.wildcard
						? "KernelProjectionCursor.wildcardKeys(wa" + keys.adjacency + ", "
								+ keys.runtimePredicate.token() + ")"
						: "KernelProjectionCursor.fixed(a" + keys.adjacency + ")";
			}
			if (producer instanceof LmdbNativeKernelIr.EnumerateWildcard wildcard) {
				return "KernelProjectionCursor.wildcard(wa" + wildcard.view + ")";
			}
			if (producer instanceof LmdbNativeKernelIr.Probe probe) {
				if (reusableProjection(schedule)) {
					return "KernelProjectionCursor.probe(ppOwner" + siteId + ", "
							+ boundRunCursorExpression(probe) + ", " + probe.key.token() + ")";
				}
				return "KernelProjectionCursor.probe(a" + probe.adjacency + ", " + probe.key.token() + ")";
			}
			if (producer instanceof LmdbNativeKernelIr.ProbeVariable variableProbe) {
				return reusableProjection(schedule)
						? "KernelProjectionCursor.dynamic(ppOwner" + siteId + ", dy" + variableProbe.view + ", "
								+ variableProbe.key.token() + ", " + variableProbe.predicate.token() + ")"
						: "KernelProjectionCursor.dynamic(dy" + variableProbe.view + ", "
								+ variableProbe.key.token() + ", " + variableProbe.predicate.token() + ")";
			}
			if (producer instanceof LmdbNativeKernelIr.EnumeratePredicates predicates) {
				if (predicates.wildcard) {
					return reusableProjection(schedule)
							? "KernelProjectionCursor.predicates(ppOwner" + siteId + ", wa"
									+ predicates.view + ", " + predicates.key.token() + ")"
							: "KernelProjectionCursor.predicates(wa" + predicates.view + ", "
									+ predicates.key.token() + ")";
				}
				return reusableProjection(schedule)
						? "KernelProjectionCursor.predicates(ppOwner" + siteId + ", np" + predicates.view
								+ ", " + predicates.key.token() + ")"
						: "KernelProjectionCursor.predicates(np" + predicates.view + ", "
								+ predicates.key.token() + ")";
			}
			throw new IllegalStateException("scheduled producer has no physical source: "
					+ producer.getClass().getSimpleName());
		}

		private String boundRunCursorExpression(LmdbNativeKernelIr.Node probe) {
			String cursor = "ar" + boundRunCursorId(probe);
			// With a flat root-exists shape, the generated code picks the decoded cursor dr<id> or
			// the raw cursor ar<id> at runtime from flatDecoded.
			return flatRootExistsShape == null ? cursor
					: "(flatDecoded ? dr" + boundRunCursorId(probe) + " : " + cursor + ")";
		}

		private String projectionArgumentMask(
				LmdbNativeProducerSchedule schedule,
				LmdbNativeKernelIr.Operand argument,
				int siteId) {
			LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			// Only kind-2 operands that name a layout column get a narrowed mask. Every other
			// operand falls back to ALL_TERM_KINDS, which never excludes anything.
			if (argument.kind != 2) {
				return "KernelTermKindProof.ALL_TERM_KINDS";
			}
			if (argument.index == layout.rootCol()) {
				return "ppPage" + siteId + ".headerTermKindMask("
						+ "NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor.TermKindColumn.ROW)";
			}
			if (argument.index == layout.neighborCol()) {
				return "ppPage" + siteId + ".headerTermKindMask("
						+ "NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor.TermKindColumn.NEIGHBOR)";
			}
			// The context mask can only be narrowed when the page reports a common context.
			// Otherwise every term kind stays possible.
			if (argument.index == layout.contextCol()) {
				return "(ppPage" + siteId + ".hasCommonContext() ? "
						+ "KernelTermKindProof.maskForId(ppPage" + siteId + ".commonContext()) : "
						+ "KernelTermKindProof.ALL_TERM_KINDS)";
			}
			if (argument.index == layout.predicateCol()) {
				return "KernelTermKindProof.maskForId(v" + argument.index + ")";
			}
			return "KernelTermKindProof.ALL_TERM_KINDS";
		}

		private String projectionIdArgumentMask(
				LmdbNativeProducerSchedule schedule,
				LmdbNativeKernelIr.Operand argument, int siteId, int proof, int argumentPosition) {
			LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			if (argument.kind != 2 || (argument.index != layout.rootCol()
					&& argument.index != layout.neighborCol()
					&& argument.index != layout.predicateCol()
					&& argument.index != layout.contextCol())) {
				return "KernelTermKindProof.ALL_TERM_KINDS";
			}
			// Unlike projectionArgumentMask, this reads the id from the per-proof argument array
			// ppIdArgs<site>_<proof> at the given position.
			return "KernelTermKindProof.maskForId(ppIdArgs" + siteId + "_" + proof
					+ "[" + argumentPosition + "])";
		}

		private void emitEarlyPhysicalProofGuards(StringBuilder body, String indent) {
			if (activeProjectionSite == null) {
				return;
			}
			ProjectionSite site = activeProjectionSite;
			for (LmdbNativeKernelIr.FilterValue filter : projectionEarlyProofs(site.schedule)) {
				int proof = projectionProofIndex(site.schedule, filter);
				// A negative index means the filter has no proof slot at this site, so no guard is
				// emitted for it.
				if (proof < 0) {
					continue;
				}
				// Unused positions are padded with -1L so the fact method always gets three
				// arguments. A filter with more than three args would overflow this array.
				String[] args = { "-1L", "-1L", "-1L" };
				for (int index = 0; index < filter.args.length; index++) {
					args[index] = filter.args[index].token();
				}
				// The emitted continue skips the current row in the generated loop when the fact
				// lacks TRUE_BIT.
				body.append(indent).append("if ((ppIdFact").append(site.id).append('_').append(proof)
						.append('(').append(args[0]).append(", ").append(args[1]).append(", ")
						.append(args[2])
						.append(") & KernelTermKindProof.TRUE_BIT) == 0) continue;\n");
			}
		}

		private void emitProjectionAggregateUpdate(
				ProjectionSite site, LmdbNativeKernelIr.Aggregate aggregate, int grain, int[] channels) {
			// Each aggregate update takes a fresh marginal id. The ppUpdate wrapper is keyed by
			// site and grain, while updateMarginal is keyed by that id.
			int request = nextProjectionMarginalId++;
			emitMarginalUpdate(aggregate, request, channels);
			methods.add("    private void ppUpdate" + site.id + "_" + grain + "(long n) {\n"
					+ "        updateMarginal" + request + "(n);\n    }\n\n");
		}

		private void emitVectorTail(
				StringBuilder body,
				LmdbNativeKernelIr.Node producer, List<LmdbNativeKernelIr.Node> filters, String nextTemplate,
				int stateIndex) {
			// A negative stateIndex selects the non-resumable form, which keeps no stA/stB/stC
			// slots.
			if (stateIndex >= 0) {
				emitResumableVectorTail(body, producer, filters, nextTemplate, stateIndex);
				return;
			}
			emitVectorTail(body, producer, filters, nextTemplate);
		}

		private void emitResumableVectorTail(
				StringBuilder body,
				LmdbNativeKernelIr.Node producer, List<LmdbNativeKernelIr.Node> filters, String nextTemplate,
				int stateIndex) {
			int keyCol = -1;
			String keyToken = null;
			String predicateToken = null;
			boolean dynamic = false;
			LmdbNativeKernelIr.EnumerateAdjKeys keyEnumeration = null;
			int adjacency;
			int valueCol;
			if (producer instanceof LmdbNativeKernelIr.Probe probe) {
				adjacency = probe.adjacency;
				valueCol = probe.valueCol;
				keyToken = probe.key.token();
			} else if (producer instanceof LmdbNativeKernelIr.ProbeVariable probe) {
				adjacency = probe.view;
				valueCol = probe.valueCol;
				keyToken = probe.key.token();
				predicateToken = probe.predicate.token();
				dynamic = true;
			} else {
				// Anything that is not a Probe or ProbeVariable must be an EnumerateAdjKeys, or
				// this cast throws.
				keyEnumeration = (LmdbNativeKernelIr.EnumerateAdjKeys) producer;
				adjacency = keyEnumeration.adjacency;
				valueCol = keyEnumeration.valueCol;
				keyCol = keyEnumeration.keyCol;
			}
			String a = (dynamic ? "dy" : "a") + adjacency;
			String keyRunCursor = keyEnumeration == null ? null
					: "ak" + keyRunCursorId(keyEnumeration);
			// Probes have no key state slot, so run and slice state start one slot earlier.
			String keyState = "stA" + stateIndex;
			String runState = keyToken != null ? "stA" + stateIndex : "stB" + stateIndex;
			String sliceState = keyToken != null ? "stB" + stateIndex : "stC" + stateIndex;
			List<LmdbNativeKernelIr.Node> vectorized = new ArrayList<>();
			List<LmdbNativeKernelIr.Node> residual = new ArrayList<>();
			// Only the leading run of vectorizable filters is vectorized. After the first filter
			// without a vector form, all later ones stay residual so that filter order is kept.
			boolean vectorPrefix = true;
			for (LmdbNativeKernelIr.Node filter : filters) {
				if (vectorPrefix && vectorFilterCall(filter, valueCol, false) != null) {
					vectorized.add(filter);
				} else {
					vectorPrefix = false;
					residual.add(filter);
				}
			}
			String indent = "        ";
			String open;
			String runSizeExpression;
			if (keyToken != null) {
				body.append(indent).append("long key = ").append(keyToken).append(";\n");
				if (dynamic) {
					body.append(indent).append("long pred = ").append(predicateToken).append(";\n");
				}
				// A key of -1L, or a dynamic predicate of -1L, skips the whole probe and emits
				// nothing.
				body.append(indent).append("if (key != -1L").append(dynamic ? " && pred != -1L" : "")
						.append(") {\n");
				body.append(indent).append("    long rh = ").append(a)
						.append(dynamic ? ".runFor(key, pred);\n" : ".find(key);\n");
				if (dynamic) {
					body.append(indent)
							.append("    if (rh == NativeLmdbQuerySource.DynamicAdjacency.NOT_COVERED) {\n");
					body.append(indent)
							.append("        throw new IllegalStateException(\"dynamic adjacency refused a runtime predicate after kernel bind\");\n");
					body.append(indent).append("    }\n");
				}
				// Only a positive run handle denotes a run. Zero or negative handles skip the
				// block.
				body.append(indent).append("    if (rh > 0L) {\n");
				open = indent + "        ";
				runSizeExpression = a + ".size(rh)";
			} else {
				// The key-run cursor is a field kept across resumptions, so it is opened only when
				// null. The check that follows skips the block if it is still null.
				body.append(indent).append("if (").append(keyRunCursor).append(" == null) {\n");
				body.append(indent).append("    ").append(keyRunCursor).append(" = ").append(a)
						.append(".openKeyRunCursor();\n");
				body.append(indent).append("}\n");
				body.append(indent).append("if (").append(keyRunCursor).append(" != null) {\n");
				body.append(indent).append("    while (true) {\n");
				// Cancellation is polled once every 1024 increments of pollTick, when the low ten
				// bits are zero.
				body.append(
						"if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// A negative run state means the previous key's run is finished or this is a fresh
				// start, so the cursor advances. On resume with a non-negative state, the same key
				// continues.
				body.append(indent).append("        if (").append(runState).append(" < 0) {\n");
				body.append(indent).append("            if (!").append(keyRunCursor)
						.append(".advance()) {\n");
				body.append(indent).append("                break;\n");
				body.append(indent).append("            }\n");
				body.append(indent).append("            ").append(runState).append(" = 0;\n");
				body.append(indent).append("        }\n");
				body.append(indent).append("        v").append(keyCol).append(" = ")
						.append(keyRunCursor).append(".key();\n");
				open = indent + "        ";
				runSizeExpression = keyRunCursor + ".runSize()";
			}
			boolean ctx = ctxActive(producer);
			body.append(open).append("long rend = ").append(runSizeExpression).append(";\n");
			if (keyToken != null) {
				body.append(open).append("if (").append(runState).append(" < 0) {\n");
				body.append(open).append("    ").append(runState).append(" = 0;\n");
				body.append(open).append("}\n");
			}
			body.append(open).append("while (").append(runState).append(" < rend) {\n");
			String loop = open + "    ";
			// A chunk is the rest of the run capped at the vector size. For example, rend 2500,
			// state 2000 and a vector size of 1024 give rn = 500.
			body.append(loop).append("int rn = (int) Math.min(rend - ")
					.append(runState).append(", (long) KernelRuntime.VECTOR_SIZE);\n");
			// Buffers only grow. tsel is needed only when a vectorized filter writes a selection,
			// and cvec only when a context span is active.
			body.append(loop).append("if (tvec == null || tvec.length < rn) {\n");
			body.append(loop).append("    tvec = new long[rn];\n");
			if (!vectorized.isEmpty()) {
				body.append(loop).append("    tsel = new int[rn];\n");
			}
			if (ctx) {
				body.append(loop).append("    cvec = new long[rn];\n");
			}
			body.append(loop).append("}\n");
			if (ctx) {
				body.append(loop).append("KernelRuntime.checkCancelled(cancel);\n");
				body.append(loop).append("rn = contextSpan.copyAccepted(")
						.append(keyRunCursor == null ? a + ", rh, " : keyRunCursor + ", ")
						.append(runState).append(", rend, rn, tvec, 0, cvec, 0, ")
						.append(contextCopyArguments(producer)).append(");\n");
				body.append(loop)
						.append("KernelRuntime.checkCancelled(cancel);\n");
				// When the context span accepts nothing, the run state jumps to the span end
				// instead of retrying the same positions.
				body.append(loop).append("if (rn == 0) { ").append(runState)
						.append(" = contextSpan.end(); continue; }\n");
			} else if (keyRunCursor == null) {
				body.append(loop).append(a).append(".copyNeighbors(rh, ").append(runState)
						.append(", rn, tvec, 0);\n");
			} else {
				body.append(loop).append(keyRunCursor).append(".copyNeighbors(")
						.append(runState).append(", rn, tvec, 0);\n");
			}
			body.append(loop).append("int cnt = rn;\n");
			boolean selected = false;
			for (LmdbNativeKernelIr.Node filter : vectorized) {
				// vb<filterSite> holds the candidate count before the filter. The sip counters
				// reuse it, so a sip site assumes the filter also has a runtime filter site.
				int filterSite = runtimeFilterSite(filter);
				int sipSite = filter instanceof LmdbNativeKernelIr.FilterInConstants
						? sipFilterSite((LmdbNativeKernelIr.FilterInConstants) filter) : -1;
				if (filterSite >= 0) {
					body.append(loop).append("int vb").append(filterSite).append(" = cnt;\n")
							.append(loop).append("rfTest").append(filterSite).append(" += vb")
							.append(filterSite).append(";\n").append(loop)
							.append("factorCandidates += vb").append(filterSite).append(";\n");
				}
				if (sipSite >= 0) {
					body.append(loop).append("sipTest").append(sipSite).append(" += vb")
							.append(filterSite).append(";\n");
				}
				// The first vectorized filter reads tvec directly. Later filters refine the tsel
				// selection left by earlier ones.
				body.append(loop).append("cnt = ")
						.append(vectorFilterCall(filter, valueCol, selected)).append(";\n");
				if (filterSite >= 0) {
					body.append(loop).append("rfAccept").append(filterSite).append(" += cnt;\n")
							.append(loop).append("factorRejected += vb").append(filterSite)
							.append(" - cnt;\n");
				}
				if (sipSite >= 0) {
					body.append(loop).append("sipReject").append(sipSite).append(" += vb")
							.append(filterSite).append(" - cnt;\n");
				}
				selected = true;
			}
			// A negative slice state marks a fresh chunk. A non-negative one resumes mid-chunk
			// after a pause.
			body.append(loop).append("if (").append(sliceState).append(" < 0) {\n");
			body.append(loop).append("    ").append(sliceState).append(" = 0;\n");
			body.append(loop).append("}\n");
			body.append(loop).append("for (; ").append(sliceState).append(" < cnt; ")
					.append(sliceState).append("++) {\n");
			body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			String inner = loop + "    ";
			// Once any filter has run, surviving rows are addressed through tsel and not by
			// position.
			String index = selected ? "tsel[(int) " + sliceState + "]" : "(int) " + sliceState;
			String guarded = emitCtxSliceEntry(body, inner, ctx ? producer : null, index);
			body.append(guarded).append("v").append(valueCol)
					.append(" = tvec[").append(index).append("];\n");
			if (residual.isEmpty()) {
				body.append(next(nextTemplate, guarded));
			} else {
				// Residual filters go into a separate pipeline method that ends in the same
				// continuation.
				String filtersMethod = emitPipeline(residual, next(nextTemplate, ""),
						false);
				body.append(guarded).append(filtersMethod).append("();\n");
			}
			closeCtxSliceEntry(body, inner, ctx ? producer : null);
			emitPause(body, inner, sliceState, tailmostStateIds.get(stateIndex));
			body.append(loop).append("}\n");
			// After a chunk, the slice resets and the run state advances by rn, the number of
			// positions copied in this chunk.
			body.append(loop).append(sliceState).append(" = -1;\n");
			body.append(loop).append(runState).append(" = ")
					.append(runState).append(" + rn;\n");
			body.append(open).append("}\n");
			// -1 marks the run as done, so the next loop turn advances to the next key.
			body.append(open).append(runState).append(" = -1;\n");
			if (keyToken != null) {
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
			} else {
				body.append(indent).append("    }\n");
				// Once keys are exhausted, the cursor is closed and nulled and all three state
				// slots are reset, so a later call starts from scratch.
				body.append(indent).append("    ").append(keyRunCursor).append(".close();\n");
				body.append(indent).append("    ").append(keyRunCursor).append(" = null;\n");
				body.append(indent).append("}\n");
				body.append(indent).append(keyState).append(" = -1;\n");
				body.append(indent).append(runState).append(" = -1;\n");
				body.append(indent).append(sliceState).append(" = -1;\n");
			}
		}
	}
}

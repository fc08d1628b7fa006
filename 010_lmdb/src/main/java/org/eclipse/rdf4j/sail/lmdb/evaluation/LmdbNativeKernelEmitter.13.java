package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {

	/**
	 * Per-emission bookkeeping: which state sites are tailmost, the lexical frames registered so
	 * far, and the counter naming each predicate cursor field.
	 */
	private static final class Emission {
		/**
		 * Bit i marks state site i as tailmost. Where checked below, a tailmost site records
		 * progress past the current row before returning on full, so a resume does not hand that
		 * row on again.
		 */
		private final BitSet tailmostStateIds = new BitSet();
		/**
		 * The list index is the frame id used in the generated lfj<id> names, so entries are only
		 * appended.
		 */
		private final List<LmdbNativeKernelIr.LexicalFrameLeftJoin> lexicalFrames = new ArrayList<>();
		/**
		 * Gives each non-wildcard predicate enumeration its own epC<n> field; it grows by one per
		 * emitted site.
		 */
		private int nextPredicateEnumId;

		/**
		 * Emit resumable producer entry/state logic for {@code node} into {@code body}. {@code stateIndex} selects the
		 * state slots ({@code stA}..{@code stD}) of this site. Returns {@code false} when the node is not handled here.
		 */
		private boolean emitResumableProducer(StringBuilder body, LmdbNativeKernelIr.Node node, String nextTemplate,
				int stateIndex) {
			// In the generated code a slot below 0 means the site has not been entered in the
			// current activation. Each branch sets its slots back to -1 when it finishes, and a
			// return on full leaves them for the resume. Loops poll cancellation whenever the
			// incremented pollTick has its low ten bits clear, once per 1024 iterations.
			String indent = "        ";
			String stA = "stA" + stateIndex;
			String stB = "stB" + stateIndex;
			String stC = "stC" + stateIndex;
			String stD = "stD" + stateIndex;
			boolean tailmost = tailmostStateIds.get(stateIndex);
			// Expansion cursors are tried first; the node kinds below are only considered when
			// that emitter declines.
			if (emitExpansionCursor(body, node, nextTemplate, stateIndex)) {
				return true;
			} else if (node instanceof LmdbNativeKernelIr.ProbeVariable probeVar) {
				// Variable-pin index probe: resolve the run once per (key, predicate) bind, then emit one row per
				// neighbour.
				String view = "dy" + probeVar.view;
				// stC keeps the run handle across pauses, and rh is reloaded from it on every
				// entry. An unbound key or predicate gives handle 0, so stB is 0 and no row is
				// produced. NOT_COVERED is raised as an error, not treated as empty.
				body.append(indent).append("if (").append(stA).append(" < 0L) {\n")
						.append(indent).append("    long key = ").append(probeVar.key.token()).append(";\n")
						.append(indent).append("    long predicate = ").append(probeVar.predicate.token())
						.append(";\n")
						.append(indent).append("    ").append(stC).append(" = key == -1L || predicate == -1L")
						.append(" ? 0L : ").append(view).append(".runFor(key, predicate);\n")
						.append(indent).append("    if (").append(stC).append(" == NativeLmdbQuerySource.DynamicAdjacency.NOT_COVERED) ")
						.append("throw new IllegalStateException(\"dynamic adjacency refused a runtime predicate after kernel bind\");\n")
						.append(indent).append("    ").append(stB).append(" = ").append(stC).append(" > 0L ? ")
						.append(view).append(".size(").append(stC).append(") : 0L;\n")
						.append(indent).append("    ").append(stA).append(" = 0L;\n")
						.append(indent).append("}\n")
						.append(indent).append("long rh = ").append(stC).append(";\n")
						.append(indent).append("for (; ").append(stA).append(" < ").append(stB).append("; ")
						.append(stA).append("++) {\n")
						.append(indent).append("    if ((++pollTick & 1023) == 0) KernelRuntime.checkCancelled(cancel);\n");
				// The returned prefix is the indent for the row body, and closeCtxEntry after the
				// continuation closes what emitCtxEntry opened.
				String neighborInner = emitCtxEntry(body, indent + "    ", probeVar, view, stA);
				body.append(neighborInner).append("v").append(probeVar.valueCol).append(" = ").append(view)
						.append(ctxActive(node) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ")
						.append(stA).append(");\n")
						.append(next(nextTemplate, neighborInner));
				closeCtxEntry(body, indent + "    ", probeVar);
				emitPause(body, indent + "    ", stA, tailmost);
				body.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1L;\n");
				return true;
			} else if (LmdbNativeKernelIr.isSingleActivationNode(node)) {
				// Single-activation node: evaluated once on entry, the continuation runs at most once.
				body.append(indent).append("if (").append(stA).append(" < 0L) {\n")
						.append(indent).append("    ").append(stA).append(" = 1L;\n");
				// stA is set to 1 before the node is evaluated and its continuation sets it to 0.
				// The block below therefore runs only when the node let the row through; a
				// rejected row leaves 1 and falls through to the reset.
				emitNode(body, node, stA + " = 0L;", false, -1);
				body.append(indent).append("}\n")
						.append(indent).append("if (").append(stA).append(" == 0L) {\n");
				// On resume stA is still 0, so the continuation is re-entered without evaluating
				// the node again.
				body.append(next(nextTemplate, indent + "    "));
				emitPause(body, indent + "    ", stA, tailmost);
				body.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1L;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.HashProbe hashProbe) {
				String t = "t" + hashProbe.tableId;
				// Key slots are copied into tk<id> and looked up only on first entry; a resume
				// continues the chain from the saved match.
				body.append(indent).append("if (").append(stA).append(" < 0L) {\n");
				for (int slot = 0; slot < hashProbe.keys.length; slot++) {
					body.append(indent).append("    tk").append(hashProbe.tableId).append('[').append(slot)
							.append("] = ").append(hashProbe.keys[slot].token()).append(";\n");
				}
				// Match indexes are stored plus one, so 0 means the chain is exhausted and a
				// negative value means not entered. Only a non-negative index from lookup or next
				// keeps the loop running; match 4 is kept as 5.
				body.append(indent).append("    ").append(stA).append(" = (long)").append(t)
						.append(".lookup(tk").append(hashProbe.tableId).append(") + 1L;\n")
						.append(indent).append("}\n")
						.append(indent).append("while (").append(stA).append(" > 0L) {\n")
						.append(indent).append("    if ((++pollTick & 1023) == 0) KernelRuntime.checkCancelled(cancel);\n")
						.append(indent).append("    int match = (int)(").append(stA).append(" - 1L);\n");
				for (int slot = 0; slot < hashProbe.dstCols.length; slot++) {
					body.append(indent).append("    v").append(hashProbe.dstCols[slot]).append(" = ").append(t)
							.append(".payload(match, ").append(slot).append(");\n");
				}
				body.append(next(nextTemplate, indent + "    "))
						.append(indent).append("    if (full) {\n");
				// A tailmost site steps to the next match before returning, so the resume does not
				// repeat this match. Otherwise stA stays on it, and the resume reloads the same
				// payload and re-enters the continuation.
				if (tailmost) {
					body.append(indent).append("        ").append(stA).append(" = (long)").append(t)
							.append(".next(match) + 1L;\n");
				}
				body.append(indent).append("        return;\n")
						.append(indent).append("    }\n")
						.append(indent).append("    ").append(stA).append(" = (long)").append(t)
						.append(".next(match) + 1L;\n")
						.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1L;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.SipDomainProbe sipDomainProbe) {
				emitResumableSipDomainProbe(body, sipDomainProbe, nextTemplate, stA, stB, stC, tailmost);
				return true;
			} else if (node instanceof LmdbNativeKernelIr.SipKeyProbe sipKeyProbe) {
				emitResumableSipKeyProbe(body, sipKeyProbe, nextTemplate, stA, stB, stC, stD,
						tailmost);
				return true;
			} else if (node instanceof LmdbNativeKernelIr.SipDomainWildcard siw
					&& siw.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
				emitResumableSipDomainWildcard(body, siw, nextTemplate, stA, stB, stC, stD,
						tailmost);
				return true;
			} else if (node instanceof LmdbNativeKernelIr.SipKeyWildcard skw
					&& skw.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
				emitResumableSipKeyWildcard(body, skw, nextTemplate, stA, stB, stC, stD,
						tailmost);
				return true;
			} else if (node instanceof LmdbNativeKernelIr.LeftProbe lp) {
				int leftRunIx = boundRunCursorId(lp);
				String lar = "ar" + leftRunIx;
				// The hit flag decides whether the null row is emitted once the run is drained.
				int leftGroupIx = registerLeftGroup(new int[0]);
				// A left group with no saved columns is registered only to obtain a hit flag
				// field.
				String hitFlag = "lg" + leftGroupIx;
				// stC is the phase: -1 not entered, 0 walking the run, 1 run drained with the null
				// row still due, 2 (tailmost only) null row already handed on. An unbound key
				// gives stB 0, so the run is empty and the hit flag stays false.
				body.append(indent).append("if (").append(stC).append(" < 0) {\n");
				body.append(indent).append("    ").append(stA).append(" = 0;\n");
				body.append(indent).append("    long key = ").append(lp.key.token()).append(";\n");
				body.append(indent).append("    ").append(stB).append(" = key != -1L ? ")
						.append(lar).append(".bind(key) : 0L;\n");
				body.append(indent).append("    ").append(stC).append(" = 0;\n");
				body.append(indent).append("    ").append(hitFlag).append(" = false;\n");
				body.append(indent).append("}\n");
				body.append(indent).append("if (").append(stC).append(" == 0) {\n");
				body.append(indent).append("    for (; ").append(stA).append(" < ").append(stB)
						.append("; ").append(stA).append("++) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				body.append(indent).append("        v").append(lp.valueCol).append(" = ").append(lar)
						.append(ctxActive(node) ? ".neighborInContextSpan(" : ".neighborAt(").append(stA)
						.append(");\n")
						.append(indent).append("        ").append(hitFlag).append(" = true;\n");
				body.append(next(nextTemplate, indent + "        "));
				emitPause(body, indent + "        ", stA, tailmost);
				body.append(indent).append("    }\n");
				body.append(indent).append("    ").append(stC).append(" = 1;\n");
				body.append(indent).append("}\n");
				body.append(indent).append("if (").append(stC).append(" == 1) {\n");
				body.append(indent).append("    if (!").append(hitFlag).append(") {\n");
				// No run row matched, so the optional value is left unbound for the single null
				// row.
				body.append(indent).append("        v").append(lp.valueCol).append(" = -1L;\n");
				body.append(next(nextTemplate, indent + "        "));
				body.append(indent).append("        if (full) {\n");
				// A tailmost site marks the null row as done so the resume skips it. Otherwise stC
				// stays 1 and the resume re-enters the continuation for that row.
				if (tailmost) {
					body.append(indent).append("            ").append(stC).append(" = 2;\n");
				}
				body.append(indent).append("            return;\n");
				body.append(indent).append("        }\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
				// All three slots are reset so the next activation binds the key again.
				body.append(indent).append(stA).append(" = -1;\n");
				body.append(indent).append(stB).append(" = -1;\n");
				body.append(indent).append(stC).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin frame) {
				// The problem columns are saved on entry and cleared while the join runs; the right side only
				// continues when its values are compatible with the saved ones, and the saved values are restored
				// afterwards.
				int frameId = lexicalFrames.size();
				lexicalFrames.add(frame);
				String prefix = "lfj" + frameId;
				StringBuilder compatible = new StringBuilder();
				StringBuilder clear = new StringBuilder();
				StringBuilder restore = new StringBuilder();
				for (int i = 0; i < frame.problemCols.length; i++) {
					int col = frame.problemCols[i];
					if (i != 0) {
						compatible.append(" && ");
					}
					// A problem column is compatible when the saved value or the current value is
					// unbound (-1), or when both are equal. For example, saved 7 with current -1
					// passes, and saved 7 with current 8 does not.
					compatible.append('(').append(prefix).append('s').append(i).append(" == -1L || v").append(col)
							.append(" == -1L || v").append(col).append(" == ").append(prefix).append('s').append(i)
							.append(')');
					// %I% is the indent marker that next expands, so each statement of these
					// fragments lands on its own indented line.
					clear.append("v").append(col).append(" = -1L;\n%I%");
					restore.append("v").append(col).append(" = ").append(prefix).append('s').append(i)
							.append(";\n%I%");
				}
				// Exists is set before the compatibility test. A right row that is found but
				// rejected as incompatible still suppresses the left-only row.
				String rightTerminal = prefix + "Exists = true;\n%I%if (" + compatible + ") {\n%I%" + restore
						+ nextTemplate + "\n%I%}";
				String rightFirst = emitPipeline(frame.right, rightTerminal, false, !tailmost);
				// stB is the frame's inner phase: -1 not entered, 0 right side running, 1 right
				// side finished, 2 (tailmost only) left-only row already handed on. Problem
				// columns are cleared again before the right side runs, so it binds them from its
				// own data.
				StringBuilder leftTerminal = new StringBuilder("if (").append(stB).append(" < 0) { ").append(stB)
						.append(" = 0; ").append(prefix).append("Exists = false; }\n%I%").append(clear)
						.append("if (").append(stB).append(" == 0) {\n%I%    ").append(rightFirst)
						.append("();\n%I%    if (full) { ");
				// The right side is skipped on resume only when it has no resumable state of its
				// own. Otherwise stB stays 0 and the right side is re-entered to continue its own
				// cursors.
				if (tailmost && !hasResumableState(frame.right)) {
					leftTerminal.append(stB).append(" = 1; ");
				}
				leftTerminal.append("return; }\n%I%    ").append(stB).append(" = 1;\n%I%}\n%I%").append("if (")
						.append(stB).append(" == 1 && !").append(prefix).append("Exists) {\n%I%");
				// Reached only when no right row existed: reset columns are unbound and the saved
				// problem values restored before the left-only row.
				for (int col : frame.resetColumns()) {
					leftTerminal.append("v").append(col).append(" = -1L;\n%I%");
				}
				leftTerminal.append(restore).append(nextTemplate).append("\n%I%if (full) { ");
				if (tailmost) {
					leftTerminal.append(stB).append(" = 2; ");
				}
				leftTerminal.append("return; }\n%I%}\n%I%").append(stB).append(" = -1;");
				String leftFirst = emitPipeline(frame.left, leftTerminal.toString(), false, true);
				// Problem columns are saved once per activation; on resume stA is already 0 and
				// the saved values are kept.
				body.append(indent).append("if (").append(stA).append(" < 0) {\n");
				for (int i = 0; i < frame.problemCols.length; i++) {
					body.append(indent).append("    ").append(prefix).append('s').append(i).append(" = v")
							.append(frame.problemCols[i]).append(";\n");
				}
				body.append(indent).append("    ").append(stA).append(" = 0; ").append(stB).append(" = -1;\n")
						.append(indent).append("}\n");
				// Clearing is emitted outside the first-entry guard so it runs again on every
				// resume. The finally block below put the saved values back when the last call
				// paused, so they must be cleared before the left side re-enters.
				body.append(next(clear.toString(), indent));
				// The finally block restores the saved problem values on every exit: normal
				// completion, a return on full, or an exception. Operators outside the frame
				// therefore always see their own bindings.
				body.append(indent).append("try {\n")
						.append(indent).append("    ").append(leftFirst).append("();\n")
						.append(indent).append("    if (full) return;\n")
						.append(indent).append("    ").append(stA).append(" = -1; ").append(stB).append(" = -1;\n")
						.append(indent).append("} finally {\n");
				body.append(next(restore.toString(), indent + "    "));
				body.append(indent).append("}\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.Union union) {
				// UNION: branches run in order; the reset columns are unbound before each branch runs.
				List<String> branchMethods = new ArrayList<>(union.branches.size());
				for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
					branchMethods.add(emitPipeline(branch, nextTemplate, false, !tailmost));
				}
				// stA is the index of the branch to run next. It reaches the branch count once
				// every branch has finished and is then reset to -1.
				body.append(indent).append("if (").append(stA).append(" < 0) {\n");
				body.append(indent).append("    ").append(stA).append(" = 0;\n");
				body.append(indent).append("}\n");
				int[] pendingCols = union.resetColumns();
				for (int i = 0; i < union.branches.size(); i++) {
					body.append(indent).append("if (").append(stA).append(" == ").append(i).append(") {\n");
					// Reset columns are unbound before a branch runs, also when resuming into it,
					// so bindings left by an earlier branch do not carry into the next one.
					for (int col : pendingCols) {
						body.append(indent).append("    v").append(col).append(" = -1L;\n");
					}
					body.append(indent).append("    ").append(branchMethods.get(i)).append("();\n")
							.append(indent).append("    if (full) {\n");
					// On a pause, stA advances past branch i only when that branch has no
					// resumable state. Otherwise stA stays at i so the branch resumes its own
					// cursors. With three branches, a pause in stateless branch 1 leaves stA at 2.
					if (tailmost && !hasResumableState(union.branches.get(i))) {
						body.append(indent).append("        ").append(stA).append(" = ").append(i + 1).append(";\n");
					}
					body.append(indent).append("        return;\n")
							.append(indent).append("    }\n")
							.append(indent).append("    ").append(stA).append(" = ").append(i + 1).append(";\n")
							.append(indent).append("}\n");
				}
				body.append(indent).append(stA).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.LeftGroup group) {
				// OPTIONAL group: runs the arm, then emits one row with the saved columns restored and the reset
				// columns unbound when no arm row matched.
				int[] snapshotRestoreCols = group.restoreColumns();
				int groupIx = registerLeftGroup(snapshotRestoreCols);
				String hitFlag = "lg" + groupIx;
				// The hit flag is set before the continuation, so any arm row that reaches the end
				// counts as a match.
				String armContinuation = hitFlag + " = true;\n%I%" + nextTemplate;
				String armEntry = emitPipeline(group.arm, armContinuation, false, !tailmost);
				// The snapshot is taken once per activation, before the arm can rebind those
				// columns.
				body.append(indent).append("if (").append(stA).append(" < 0) {\n");
				for (int i = 0; i < snapshotRestoreCols.length; i++) {
					body.append(indent).append("    lgs").append(groupIx).append('[').append(i).append("] = v")
							.append(snapshotRestoreCols[i]).append(";\n");
				}
				body.append(indent).append("    ").append(stA).append(" = 0;\n");
				body.append(indent).append("    ").append(hitFlag).append(" = false;\n");
				body.append(indent).append("}\n");
				body.append(indent).append("if (").append(stA).append(" == 0) {\n");
				// A return on full from inside the arm leaves stA at 0, so the arm is always
				// re-entered and resumes its own state.
				body.append(indent).append("    ").append(armEntry).append("();\n");
				body.append(indent).append("    if (full) {\n");
				body.append(indent).append("        return;\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("    ").append(stA).append(" = 1;\n");
				body.append(indent).append("}\n");
				// Only when the arm produced no row: the snapshot is restored, reset columns are
				// unbound, and exactly one row is handed on.
				body.append(indent).append("if (").append(stA).append(" == 1 && !").append(hitFlag).append(") {\n");
				for (int i = 0; i < snapshotRestoreCols.length; i++) {
					body.append(indent).append("    v").append(snapshotRestoreCols[i]).append(" = lgs")
							.append(groupIx).append('[').append(i).append("];\n");
				}
				for (int col : group.resetColumns()) {
					body.append(indent).append("    v").append(col).append(" = -1L;\n");
				}
				body.append(next(nextTemplate, indent + "    "));
				body.append(indent).append("    if (full) {\n");
				if (tailmost) {
					body.append(indent).append("        ").append(stA).append(" = 2;\n");
				}
				body.append(indent).append("        return;\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
				body.append(indent).append(stA).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateDomain enumerateDomain) {
				// The domain array, offset and length are reread on every entry. Value i is
				// dom[domO + i]; for example, domO 10 and stA 3 read dom[13].
				int sipDriven = sipDrivenSite(enumerateDomain);
				body.append(indent).append("long[] dom = dom").append(enumerateDomain.domain).append(";\n")
						.append(indent).append("int domO = domO").append(enumerateDomain.domain).append(";\n")
						.append(indent).append("int domL = domL").append(enumerateDomain.domain).append(";\n");
				body.append(indent).append("if (").append(stA).append(" < 0) {\n");
				body.append(indent).append("    ").append(stA).append(" = 0;\n");
				body.append(indent).append("}\n");
				body.append(indent).append("for (; ").append(stA).append(" < domL; ").append(stA).append("++) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// Counts every domain value visited at a site driven this way.
				if (sipDriven >= 0) {
					body.append(indent).append("    sipDriven").append(sipDriven).append("++;\n");
				}
				body.append(indent).append("    v").append(enumerateDomain.col)
						.append(" = dom[domO + (int) ").append(stA).append("];\n");
				body.append(next(nextTemplate, indent + "    "));
				emitPause(body, indent + "    ", stA, tailmost);
				body.append(indent).append("}\n");
				body.append(indent).append(stA).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.Probe probe) {
				// The cursor is bound once per activation; resumes continue from the saved position.
				int probeRunIx = boundRunCursorId(probe);
				String ar = "ar" + probeRunIx;
				// The key is read on every entry, resumes included; if it is unbound (-1) no rows
				// are produced and the state is reset.
				body.append(indent).append("long key = ").append(probe.key.token()).append(";\n");
				body.append(indent).append("if (key != -1L) {\n");
				// The cursor is bound only on first entry. stB holds the run length returned by
				// bind, and stA the position in that run.
				body.append(indent).append("    if (").append(stA).append(" < 0) {\n");
				body.append(indent).append("        ").append(stA).append(" = 0;\n");
				body.append(indent).append("        ").append(stB).append(" = ").append(ar).append(".bind(key);\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("    for (; ").append(stA).append(" < ").append(stB)
						.append("; ").append(stA).append("++) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				String probeCtxInner = emitBoundCtxEntry(body, indent + "        ", probe, ar, stA);
				body.append(probeCtxInner).append("v").append(probe.valueCol).append(" = ").append(ar)
						.append(ctxActive(node) ? ".neighborInContextSpan(" : ".neighborAt(").append(stA)
						.append(");\n");
				body.append(next(nextTemplate, probeCtxInner));
				closeCtxEntry(body, indent + "        ", probe);
				emitPause(body, indent + "        ", stA, tailmost);
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
				body.append(indent).append(stA).append(" = -1;\n");
				body.append(indent).append(stB).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.ProbeClose probe) {
				// Both-pinned pair probe: counts the target in the key's run; reps is the number of rows emitted.
				String adjIx = (probe.dynamic ? "dy" : "a") + probe.adjacency;
				body.append(indent).append("long key = ").append(probe.key.token()).append(";\n")
						.append(indent).append("long target = ").append(probe.target.token()).append(";\n");
				if (probe.dynamic) {
					body.append(indent).append("long pred = ").append(probe.predicate.token()).append(";\n");
				}
				// reps is a local, so the count is recomputed on every entry, resumes included;
				// stA counts how many of the reps rows were already handed on.
				body.append(indent).append("long reps = 0L;\n");
				// An unbound key or target, or an unbound predicate for a dynamic view, leaves
				// reps at 0 and no row is produced.
				body.append(indent).append("if (key != -1L && target != -1L")
						.append(probe.dynamic ? " && pred != -1L" : "").append(") {\n");
				body.append(indent).append("    long rh = ").append(adjIx)
						.append(probe.dynamic ? ".runFor(key, pred);\n" : ".find(key);\n");
				if (probe.dynamic) {
					body.append(indent).append("    if (rh == NativeLmdbQuerySource.DynamicAdjacency.NOT_COVERED) {\n")
							.append(indent).append("        throw new IllegalStateException(\"dynamic adjacency refused a runtime predicate after kernel bind\");\n")
							.append(indent).append("    }\n");
				}
				body.append(indent).append("    if (rh > 0L) {\n");
				body.append(indent).append("        long m = 0L;\n");
				body.append(indent).append("        long end = ").append(adjIx).append(".size(rh);\n");
				// When lowerBound returns a position, equal neighbours are counted from there
				// until the first different one. A negative result falls back to a linear scan of
				// the whole run.
				if (probe.seek) {
					// Sorted run: locate the target by binary search, scanning the whole run when it is not found.
					body.append(indent).append("        long off = ").append(adjIx)
							.append(".lowerBound(rh, 0L, target, 0L);\n");
					body.append(indent).append("        if (off >= 0L) {\n")
							.append(indent).append("            for (long i = off; i < end && ").append(adjIx)
							.append(ctxActive(node) ? ".neighborInContextSpan(rh, i) == target; i++) {\n"
									: ".neighborAt(rh, i) == target; i++) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
							.append(indent).append("                m++;\n")
							.append(indent).append("            }\n")
							.append(indent).append("        } else {\n")
							.append(indent).append("            for (long i = 0L; i < end; i++) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
							.append(indent).append("                if (").append(adjIx)
							.append(ctxActive(node) ? ".neighborInContextSpan(rh, i) == target) {\n"
									: ".neighborAt(rh, i) == target) {\n")
							.append(indent).append("                    m++;\n")
							.append(indent).append("                }\n")
							.append(indent).append("            }\n")
							.append(indent).append("        }\n");
				} else {
					body.append(indent).append("        for (long i = 0L; i < end; i++) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
							.append(indent).append("            if (").append(adjIx)
							.append(ctxActive(node) ? ".neighborInContextSpan(rh, i) == target) {\n"
									: ".neighborAt(rh, i) == target) {\n")
							.append(indent).append("                m++;\n")
							.append(indent).append("            }\n")
							.append(indent).append("        }\n");
				}
				// With multiplicity every occurrence yields a row, so 3 matches give 3 rows;
				// otherwise at most one row is produced.
				if (probe.multiplicity) {
					body.append(indent).append("        reps = m;\n");
				} else {
					body.append(indent).append("        reps = m > 0L ? 1L : 0L;\n");
				}
				body.append(indent).append("    }\n")
						.append(indent).append("}\n")
						.append(indent).append("if (").append(stA).append(" < 0) {\n")
						.append(indent).append("    ").append(stA).append(" = 0;\n")
						.append(indent).append("}\n")
						.append(indent).append("for (; ").append(stA).append(" < reps; ").append(stA).append("++) {\n")
						.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				body.append(next(nextTemplate, indent + "    "));
				emitPause(body, indent + "    ", stA, tailmost);
				body.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.ScanQuad scan) {
				// Batched scan: the cursor is opened once and stays open across pauses until it is drained.
				String cursor = "sc" + scan.scan;
				String buf = "qb" + scan.scan;
				// A null cursor field means not open. The cursor stays open across pauses and is
				// closed and nulled only after the last batch, so the next activation opens a new
				// one.
				body.append(indent).append("if (").append(cursor).append(" == null) {\n");
				body.append(indent).append("    ").append(cursor).append(" = scanner.open(")
						.append(scan.scan).append(", ").append(scanTerms(scan)).append(");\n");
				body.append(indent).append("    ").append(stA).append(" = 0;\n");
				body.append(indent).append("    ").append(stB).append(" = 0;\n");
				body.append(indent).append("}\n");
				emitScanBuffer(body, indent, buf);
				body.append(indent).append("while (true) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// stA is the position in the current batch and stB its row count. A new batch is
				// filled only when the current one is used up, and a fill of 0 or fewer rows ends
				// the scan, so a resume continues inside the buffered batch.
				body.append(indent).append("    if (").append(stA).append(" >= ").append(stB).append(") {\n")
						.append(indent).append("        ").append(stB).append(" = ").append(cursor)
						.append(".fill(").append(buf).append(", KernelRuntime.SCAN_BATCH_ROWS);\n")
						.append(indent).append("        ").append(stA).append(" = 0;\n")
						.append(indent).append("        if (").append(stB).append(" <= 0) {\n")
						.append(indent).append("            break;\n")
						.append(indent).append("        }\n")
						.append(indent).append("    }\n")
						.append(indent).append("    for (; ").append(stA).append(" < ").append(stB)
						.append("; ").append(stA).append("++) {\n")
						.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				emitScanColumns(body, indent + "        ", scan, buf, stA);
				body.append(next(nextTemplate, indent + "        "));
				emitPause(body, indent + "        ", stA, tailmost);
				body.append(indent).append("    }\n")
						.append(indent).append("}\n")
						.append(indent).append(cursor).append(".close();\n")
						.append(indent).append(cursor).append(" = null;\n")
						.append(indent).append(stA).append(" = -1;\n")
						.append(indent).append(stB).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.PlanRows payload) {
				// Plan rows are read in batches like a scan; the input columns are bound once at open.
				String cur = "pc" + payload.plan;
				String buf = "pb" + payload.plan;
				body.append(indent).append("if (").append(cur).append(" == null) {\n");
				// Plan inputs are bound only when the cursor is opened, not on a resume.
				emitPlanInputs(body, indent + "    ", payload);
				body.append(indent).append("    ").append(cur).append(" = p").append(payload.plan)
						.append(".open();\n")
						.append(indent).append("    ").append(stA).append(" = 0;\n")
						.append(indent).append("    ").append(stB).append(" = 0;\n")
						.append(indent).append("}\n");
				emitPlanBuffer(body, indent, buf, payload.outCols.length);
				body.append(indent).append("while (true) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// Same batch rule as the scan: refill only when stA has reached stB, and stop on
				// an empty fill.
				body.append(indent).append("    if (").append(stA).append(" >= ").append(stB).append(") {\n")
						.append(indent).append("        ").append(stB).append(" = ").append(cur)
						.append(".fill(").append(buf).append(", KernelRuntime.SCAN_BATCH_ROWS);\n")
						.append(indent).append("        ").append(stA).append(" = 0;\n")
						.append(indent).append("        if (").append(stB).append(" <= 0) {\n")
						.append(indent).append("            break;\n")
						.append(indent).append("        }\n")
						.append(indent).append("    }\n")
						.append(indent).append("    for (; ").append(stA).append(" < ").append(stB)
						.append("; ").append(stA).append("++) {\n")
						.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				emitPlanColumns(body, indent + "        ", payload, buf, stA);
				body.append(next(nextTemplate, indent + "        "));
				emitPause(body, indent + "        ", stA, tailmost);
				body.append(indent).append("    }\n")
						.append(indent).append("}\n")
						.append(indent).append(cur).append(".close();\n")
						.append(indent).append(cur).append(" = null;\n");
				emitPlanRestore(body, indent, payload);
				body.append(indent).append(stA).append(" = -1;\n")
						.append(indent).append(stB).append(" = -1;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.EnumeratePredicates enumPreds) {
				// Only payload demand is handled here; any other demand returns false so the node
				// is handled elsewhere.
				if (enumPreds.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
					return false;
				}
				String np = (enumPreds.wildcard ? "wa" : "np") + enumPreds.view;
				body.append(indent).append("long key = ").append(enumPreds.key.token()).append(";\n");
				if (enumPreds.target != null) {
					body.append(indent).append("long target = ").append(enumPreds.target.token()).append(";\n");
				}
				// An unbound key, or an unbound target when one is given, skips the whole site and
				// resets its state.
				body.append(indent).append("if (key != -1L")
						.append(enumPreds.target == null ? "" : " && target != -1L").append(") {\n");
				if (enumPreds.wildcard) {
					// Wildcard planes: stA walks the predicate planes, stB the key's run in the bound plane.
					String wkeys = "waK" + enumPreds.view;
					String wruns = "waR" + enumPreds.view;
					// stA is the predicate plane and stB the position in the key's run within that
					// plane. The plane is bound again on every loop pass, resumes included, before
					// the single-key findBatch lookup.
					body.append(indent).append("    if (").append(stA).append(" < 0) {\n")
							.append(indent).append("        ").append(stA).append(" = 0L;\n")
							.append(indent).append("    }\n")
							.append(indent).append("    ").append(wkeys).append("[0] = key;\n")
							.append(indent).append("    while (").append(stA).append(" < ").append(np).append(".predicateCount()) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
							.append(indent).append("        ").append(np).append(".bind((int) ").append(stA).append(");\n")
							.append(indent).append("        ").append(np).append(".findBatch(").append(wkeys).append(", 0, 1, ").append(wruns).append(", 0);\n")
							.append(indent).append("        long rh = ").append(wruns).append("[0];\n")
							.append(indent).append("        if (rh == NativeLmdbQuerySource.NativeAdjacency.NOT_COVERED) {\n")
							.append(indent).append("            throw new IllegalStateException(\"wildcard adjacency refused a bound plane after kernel bind\");\n")
							.append(indent).append("        }\n")
							.append(indent).append("        if (rh > 0L) {\n")
							.append(indent).append("            v").append(enumPreds.predicateCol).append(" = ").append(np).append(".predicateAt((int) ").append(stA).append(");\n")
							.append(indent).append("            long end = ").append(np).append(".size(rh);\n")
							.append(indent).append("            if (").append(stB).append(" < 0) {\n")
							.append(indent).append("                ").append(stB).append(" = 0L;\n")
							.append(indent).append("            }\n")
							.append(indent).append("            for (; ").append(stB).append(" < end; ").append(stB).append("++) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					String neighbourInner;
					// Both ends pinned: only the neighbour equal to the target passes, and the
					// value column takes that neighbour.
					if (enumPreds.target != null) {
						// Both ends pinned: only the neighbour equal to the target passes.
						emitHeaderContextGuard(body, indent + "                ", enumPreds, np, stB);
						body.append(indent).append("                long neighbor = ").append(np)
								.append(ctxActive(node) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ").append(stB).append(");\n")
								.append(indent).append("                if (neighbor == target) {\n");
						neighbourInner = emitCtxEntry(body, indent + "                    ", enumPreds, np, stB);
					} else {
						neighbourInner = emitCtxEntry(body, indent + "                ", enumPreds, np, stB);
					}
					// When valueCol is negative no value column is bound.
					if (enumPreds.valueCol >= 0) {
						body.append(neighbourInner).append("v").append(enumPreds.valueCol).append(" = ").append(enumPreds.target == null ? np
								+ (ctxActive(node) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ") + stB + ")" : "neighbor").append(";\n");
					}
					body.append(next(nextTemplate, neighbourInner));
					closeCtxEntry(body, indent + "                ", enumPreds);
					if (enumPreds.target != null) {
						body.append(indent).append("                }\n");
					}
					emitPause(body, indent + "                ", stB, tailmost);
					body.append(indent).append("            }\n")
							.append(indent).append("        }\n")
							.append(indent).append("        ").append(stB).append(" = -1L;\n")
							.append(indent).append("        ").append(stA).append("++;\n")
							.append(indent).append("    }\n");
				} else {
					// Each such site gets its own cursor field epC<n>, opened once per activation
					// and kept across pauses. stB below 0 means advance to the next predicate row,
					// and stC is the position in that row's run.
					String pc = "epC" + (nextPredicateEnumId++);
					body.append(indent).append("    if (").append(pc).append(" == null) {\n")
							.append(indent).append("        ").append(pc).append(" = ").append(np).append(".openRow(key);\n")
							.append(indent).append("    }\n")
							.append(indent).append("    if (").append(pc).append(" == null) {\n")
							.append(indent).append("        throw new IllegalStateException(\"node-predicate projection refused a node after kernel bind\");\n")
							.append(indent).append("    }\n")
							.append(indent).append("    while (true) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
							.append(indent).append("        if (").append(stB).append(" < 0L) {\n")
							.append(indent).append("            if (!").append(pc).append(".advance()) { break; }\n")
							.append(indent).append("            ").append(stB).append(" = 0L;\n")
							.append(indent).append("        }\n")
							.append(indent).append("        v").append(enumPreds.predicateCol).append(" = ").append(pc).append(".predicate();\n")
							.append(indent).append("        long rh = ").append(pc).append(".runHandle();\n")
							.append(indent).append("        long end = ").append(np).append(".size(rh);\n")
							.append(indent).append("        if (").append(stC).append(" < 0) { ").append(stC).append(" = 0L; }\n")
							.append(indent).append("        for (; ").append(stC).append(" < end; ").append(stC).append("++) {\n")
							.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					String npInner = emitCtxEntry(body, indent + "            ", enumPreds, np, stC);
					body.append(npInner).append("v").append(enumPreds.valueCol).append(" = ").append(np)
							.append(ctxActive(node) ? ".neighborInContextSpan(rh, " : ".neighborAt(rh, ").append(stC).append(");\n");
					body.append(next(nextTemplate, npInner));
					closeCtxEntry(body, indent + "            ", enumPreds);
					emitPause(body, indent + "            ", stC, tailmost);
					body.append(indent).append("        }\n")
							.append(indent).append("        ").append(stC).append(" = -1L;\n")
							.append(indent).append("        ").append(stB).append(" = -1L;\n")
							.append(indent).append("    }\n")
							.append(indent).append("    ").append(pc).append(".close();\n")
							.append(indent).append("    ").append(pc).append(" = null;\n");
				}
				// All four slots are reset, so the site starts over on the next activation.
				body.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1L;\n")
						.append(indent).append(stB).append(" = -1L;\n")
						.append(indent).append(stC).append(" = -1L;\n")
						.append(indent).append(stD).append(" = -1L;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateWildcard eng) {
				if (eng.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
					return false;
				}
				String wa = "wa" + eng.view;
				String ak = "ak" + keyRunCursorId(eng);
				body.append(indent).append("if (").append(stA).append(" < 0) {\n");
				body.append(indent).append("    ").append(stA).append(" = 0;\n");
				body.append(indent).append("}\n");
				body.append(indent).append("while (").append(stA).append(" < ").append(wa).append(".predicateCount()) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// A null cursor means plane stA has not been opened yet. Binding and opening
				// happen together, and stB is set to -1 so the first key is fetched.
				body.append(indent).append("    if (").append(ak).append(" == null) {\n")
						.append(indent).append("        ").append(wa).append(".bind((int) ").append(stA).append(");\n")
						.append(indent).append("        ").append(ak).append(" = ").append(wa).append(".openKeyRunCursor();\n")
						.append(indent).append("        if (").append(ak).append(" == null) {\n")
						.append(indent).append("            throw new IllegalStateException(\"wildcard plane refused key enumeration after bind\");\n")
						.append(indent).append("        }\n")
						.append(indent).append("        ").append(stB).append(" = -1L;\n")
						.append(indent).append("    }\n")
						.append(indent).append("    while (true) {\n")
						.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
						.append(indent).append("        if (").append(stB).append(" < 0) {\n")
						.append(indent).append("            if (!").append(ak).append(".advance()) {\n")
						.append(indent).append("                break;\n")
						.append(indent).append("            }\n")
						.append(indent).append("            ").append(stB).append(" = 0L;\n")
						.append(indent).append("        }\n")
						.append(indent).append("        v").append(eng.keyCol).append(" = ").append(ak).append(".key();\n")
						.append(indent).append("        v").append(eng.predicateCol).append(" = ").append(wa).append(".predicateAt((int) ").append(stA).append(");\n")
						.append(indent).append("        long end = ").append(ak).append(".runSize();\n")
						.append(indent).append("        for (; ").append(stB).append(" < end; ").append(stB).append("++) {\n")
						.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				emitEarlyPhysicalProofGuards(body, indent + "            ");
				String wakInner = emitKeyRunCtxEntry(body, indent + "            ", eng, ak, stB);
				body.append(wakInner).append("v").append(eng.valueCol).append(" = ").append(ak)
						.append(ctxActive(node) ? ".neighborInContextSpan(" : ".neighborAt(").append(stB).append(");\n");
				body.append(next(nextTemplate, wakInner));
				closeCtxEntry(body, indent + "            ", eng);
				emitPause(body, indent + "            ", stB, tailmost);
				// After a plane's keys are drained, the cursor is closed and nulled, so the next
				// plane is bound and opened in turn.
				body.append(indent).append("        }\n")
						.append(indent).append("        ").append(stB).append(" = -1L;\n")
						.append(indent).append("    }\n")
						.append(indent).append("    ").append(ak).append(".close();\n")
						.append(indent).append("    ").append(ak).append(" = null;\n")
						.append(indent).append("    ").append(stA).append("++;\n")
						.append(indent).append("    ").append(stB).append(" = -1L;\n")
						.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1L;\n")
						.append(indent).append(stB).append(" = -1L;\n");
				return true;
			} else if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys enumAdjKeys) {
				int adjSip = implicitSipDrivenSite(enumAdjKeys);
				String ah = (enumAdjKeys.wildcard ? "wa" : "a") + enumAdjKeys.adjacency;
				String ak = "ak" + keyRunCursorId(enumAdjKeys);
				if (enumAdjKeys.valueCol < 0) {
					// Keys only: one row per key, no run is read.
					body.append(indent).append("if (").append(ak).append(" == null) {\n");
					emitOpenKeyCursor(body, indent + "    ", enumAdjKeys, ah, ak);
					body.append(indent).append("}\n");
					// If the cursor could not be opened it stays null and the site produces no
					// rows.
					body.append(indent).append("if (").append(ak).append(" != null) {\n");
					body.append(indent).append("    while (true) {\n");
					body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
					// stA -1 means the next key must be fetched; 0 means the current key is still
					// being handed on.
					body.append(indent).append("        if (").append(stA).append(" < 0) {\n");
					body.append(indent).append("            if (!").append(ak).append(".advance()) {\n");
					body.append(indent).append("                break;\n");
					body.append(indent).append("            }\n");
					body.append(indent).append("            ").append(stA).append(" = 0;\n");
					body.append(indent).append("        }\n");
					body.append(indent).append("        v").append(enumAdjKeys.keyCol).append(" = ").append(ak).append(".key();\n");
					if (adjSip >= 0) {
						body.append(indent).append("        implicitSipDriven").append(adjSip).append("++;\n");
					}
					body.append(next(nextTemplate, indent + "        "));
					body.append(indent).append("        if (full) {\n");
					// A tailmost site marks the key done so the resume advances. Otherwise stA
					// stays 0 and the resume re-enters the continuation with the same key.
					if (tailmost) {
						body.append(indent).append("            ").append(stA).append(" = -1;\n");
					}
					body.append(indent).append("            return;\n");
					body.append(indent).append("        }\n");
					body.append(indent).append("        ").append(stA).append(" = -1;\n");
					body.append(indent).append("    }\n");
					body.append(indent).append("    ").append(ak).append(".close();\n");
					body.append(indent).append("    ").append(ak).append(" = null;\n");
					body.append(indent).append("}\n");
					body.append(indent).append(stA).append(" = -1;\n");
					return true;
				}
				body.append(indent).append("if (").append(ak).append(" == null) {\n");
				emitOpenKeyCursor(body, indent + "    ", enumAdjKeys, ah, ak);
				body.append(indent).append("}\n");
				body.append(indent).append("if (").append(ak).append(" != null) {\n");
				body.append(indent).append("    while (true) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// stB below 0 means advance to the next key; otherwise it is the position in the
				// current key's run.
				body.append(indent).append("        if (").append(stB).append(" < 0) {\n");
				body.append(indent).append("            if (!").append(ak).append(".advance()) {\n");
				body.append(indent).append("                break;\n");
				body.append(indent).append("            }\n");
				body.append(indent).append("            ").append(stB).append(" = 0;\n");
				body.append(indent).append("        }\n");
				body.append(indent).append("        v").append(enumAdjKeys.keyCol).append(" = ").append(ak).append(".key();\n");
				if (adjSip >= 0) {
					body.append(indent).append("        implicitSipDriven").append(adjSip).append("++;\n");
				}
				body.append(indent).append("        long end = ").append(ak).append(".runSize();\n");
				body.append(indent).append("        for (; ").append(stB).append(" < end; ").append(stB).append("++) {\n");
				body.append("if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				emitEarlyPhysicalProofGuards(body, indent + "            ");
				String akInner = emitKeyRunCtxEntry(body, indent + "            ", enumAdjKeys, ak, stB);
				body.append(akInner).append("v").append(enumAdjKeys.valueCol).append(" = ").append(ak)
						.append(ctxActive(node) ? ".neighborInContextSpan(" : ".neighborAt(").append(stB).append(");\n");
				body.append(next(nextTemplate, akInner));
				closeCtxEntry(body, indent + "            ", enumAdjKeys);
				emitPause(body, indent + "            ", stB, tailmost);
				body.append(indent).append("        }\n")
						.append(indent).append("        ").append(stB).append(" = -1;\n")
						.append(indent).append("    }\n")
						.append(indent).append("    ").append(ak).append(".close();\n")
						.append(indent).append("    ").append(ak).append(" = null;\n")
						.append(indent).append("}\n")
						.append(indent).append(stA).append(" = -1;\n")
						.append(indent).append(stB).append(" = -1;\n");
				return true;
			} else {
				return false;
			}
		}
	}
}

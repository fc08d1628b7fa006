package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {

	/**
	 * Appends generated Java source for one kernel. Every emitted fragment assumes the surrounding
	 * generated method already declares cancel, pollTick, contextSpan and the wa/waR/waK/ak/akb/v
	 * locals it names.
	 */
	private static final class Emission {
		private final LmdbNativeKernelIr.Kernel kernel;

		/**
		 * Walks every predicate of the wildcard view and, for each one, streams keys from the
		 * domain adjacency's key-run cursor, probing the view in batches of up to akb.length keys.
		 */
		private void emitSipKeyWildcard(final StringBuilder body, final LmdbNativeKernelIr.SipKeyWildcard probe,
				final String nextTemplate) {
			final String indent = "        ";
			final String view = "wa" + probe.wildcardView;
			final String runs = "waR" + probe.wildcardView;
			final int cursorId = keyRunCursorId(probe);
			final String cursor = "ak" + cursorId;
			final String keys = "akb" + cursorId;
			// For NODE_ANY and PREDICATE_ANY one accepted key is enough per predicate, so both the
			// fill loop and the lane loop stop as soon as predicateSatisfied is set.
			final boolean stopPerPredicate = probe.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| probe.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY;
			body.append(indent).append("boolean wildcardDone = false;\n");
			body.append(indent).append("for (int po = 0; po < ").append(view).append(".predicateCount() && !wildcardDone; po++) {\n");
			body.append(indent).append("    KernelRuntime.checkCancelled(cancel);\n");
			body.append(indent).append("    ").append(view).append(".bind(po);\n");
			// Reset for every predicate, so PREDICATE_ANY can accept once per predicate.
			body.append(indent).append("    boolean predicateSatisfied = false;\n");
			body.append(indent).append("    ").append(cursor).append(" = a").append(probe.domainAdjacency)
					.append(".openKeyRunCursor();\n");
			// A null cursor means the domain has no keys for this predicate, and that predicate is
			// skipped. The enumerate variant throws in this case instead.
			body.append(indent).append("    if (").append(cursor).append(" != null) {\n");
			beginCursorScope(body, indent + "        ");
			body.append(indent).append("        int sipCount;\n");
			body.append(indent).append("        while (").append(stopPerPredicate ? "!predicateSatisfied && " : "")
					.append("(sipCount = ").append(cursor).append(".fillKeys(").append(keys).append(", 0, ")
					.append(keys).append(".length)) > 0) {\n");
			body.append(indent).append("            KernelRuntime.checkCancelled(cancel);\n");
			body.append(indent).append("            ").append(view).append(".findBatch(").append(keys)
					.append(", 0, sipCount, ").append(runs).append(", 0);\n");
			body.append(indent).append("            for (int sipLane = 0; sipLane < sipCount")
					.append(stopPerPredicate ? " && !predicateSatisfied" : "").append("; sipLane++) {\n");
			body.append(indent).append("                long rh = ").append(runs).append("[sipLane];\n");
			// NOT_COVERED after bind(po) is treated as a broken plan, not as an empty run. Only rh
			// > 0 denotes a run to read.
			body.append(indent).append("                if (rh == NativeLmdbQuerySource.NativeAdjacency.NOT_COVERED) {\n");
			body.append(indent)
					.append("                    throw new IllegalStateException(\"wildcard adjacency refused a SIP plane after kernel bind\");\n");
			body.append(indent).append("                }\n");
			body.append(indent).append("                if (rh > 0L) {\n");
			emitWildcardSipRun(body, indent + "                    ", probe, probe.demand, view,
					keys + "[sipLane]", "po", nextTemplate);
			body.append(indent).append("                }\n");
			body.append(indent).append("            }\n");
			body.append(indent).append("        }\n");
			endKeyCursorScope(body, indent + "        ", cursor);
			body.append(indent).append("    }\n");
			// Only NODE_ANY ends the predicate loop after the first predicate that accepted a key.
			// PREDICATE_ANY keeps going so that every predicate gets its own match.
			if (probe.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
				body.append(indent).append("    wildcardDone = predicateSatisfied;\n");
			}
			body.append(indent).append("}\n");
		}

		/**
		 * Emits the body for one present run rh. It sets the key column, then either delegates to
		 * the presence form, counts the run, or iterates its entries. The probe must be a
		 * SipDomainWildcard or a SipKeyWildcard; any other node fails the cast.
		 */
		private void emitWildcardSipRun(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node probe, final LmdbWildcardPhysicalDemand.Demand demand,
				final String view, final String key, final String predicateOrdinal, final String nextTemplate) {
			final int keyCol;
			final int predicateCol;
			final int valueCol;
			if (probe instanceof LmdbNativeKernelIr.SipDomainWildcard) {
				final LmdbNativeKernelIr.SipDomainWildcard wildcard = (LmdbNativeKernelIr.SipDomainWildcard) probe;
				keyCol = wildcard.keyCol;
				predicateCol = wildcard.predicateCol;
				valueCol = wildcard.valueCol;
			} else {
				final LmdbNativeKernelIr.SipKeyWildcard sipWildcard = (LmdbNativeKernelIr.SipKeyWildcard) probe;
				keyCol = sipWildcard.keyCol;
				predicateCol = sipWildcard.predicateCol;
				valueCol = sipWildcard.valueCol;
			}
			body.append(indent).append("long end = ").append(view).append(".size(rh);\n");
			body.append(indent).append("v").append(keyCol).append(" = ").append(key).append(";\n");
			// Presence demands never visit individual entries. They bind the predicate column
			// themselves, and NODE_ANY does not bind it at all.
			if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
				emitWildcardSipPresence(body, indent, probe, demand, view, predicateCol, predicateOrdinal,
						nextTemplate);
				return;
			}
			body.append(indent).append("v").append(predicateCol).append(" = ").append(view)
					.append(".predicateAt(").append(predicateOrdinal).append(");\n");
			// When multiplicity is the last step, the run length is added to the count directly
			// instead of looping end times.
			if (demand == LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY && wildcardMultiplicityTail(probe)) {
				body.append(indent).append("updateBy(end);\n");
				return;
			}
			body.append(indent).append("for (long i = 0L; i < end; i++) {\n");
			// Cancellation is polled on every 1024th tick of the shared pollTick counter, because
			// the mask keeps only the low 10 bits.
			body.append(indent)
					.append("    if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			final String inner = emitCtxEntry(body, indent + "    ", probe, view, "i");
			if (demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
				body.append(inner).append("v").append(valueCol).append(" = ").append(view)
						.append(ctxActive(probe) ? ".neighborInContextSpan(rh, i);\n" : ".neighborAt(rh, i);\n");
			}
			body.append(next(nextTemplate, inner));
			closeCtxEntry(body, indent + "    ", probe);
			body.append(indent).append("}\n");
		}

		/**
		 * Emits a block that continues at most once per run. The generated code relies on the
		 * enclosing scope to declare end, rh and, for NODE_ANY and PREDICATE_ANY,
		 * predicateSatisfied.
		 */
		private static void emitWildcardSipPresence(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.Node probe, final LmdbWildcardPhysicalDemand.Demand demand,
				final String view, final int predicateCol, final String predicateOrdinal,
				final String nextTemplate) {
			final String condition = ctxCondition(probe);
			final int ctxCol = ctxColOf(probe);
			body.append(indent).append("boolean accepted = end > 0L;\n");
			// With context active, a run counts as present only if some entry's context passes the
			// condition. A null condition accepts the first entry. Only the first matching context
			// is kept.
			if (ctxActive(probe)) {
				body.append(indent).append("long acceptedCtx = 0L;\n");
				body.append(indent).append("accepted = false;\n");
				body.append(indent).append("for (long ci = 0L; ci < end; ci++) {\n");
				body.append(indent).append("    long ctx = KernelRuntime.contextInSpan(").append(view)
						.append(", rh, ci, contextSpan);\n");
				body.append(indent).append("    if (").append(condition == null ? "true" : condition)
						.append(") {\n");
				body.append(indent).append("        accepted = true;\n");
				body.append(indent).append("        acceptedCtx = ctx;\n");
				body.append(indent).append("        break;\n");
				body.append(indent).append("    }\n");
				body.append(indent).append("}\n");
			}
			body.append(indent).append("if (accepted) {\n");
			final String inner = indent + "    ";
			if (demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
				body.append(inner).append("v").append(predicateCol).append(" = ").append(view)
						.append(".predicateAt(").append(predicateOrdinal).append(");\n");
			}
			if (ctxCol >= 0) {
				body.append(inner).append("v").append(ctxCol).append(" = acceptedCtx;\n");
			}
			body.append(next(nextTemplate, inner));
			// The flag is set after the continuation has run, so that continuation still executes
			// exactly once for the accepted key.
			if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY) {
				body.append(inner).append("predicateSatisfied = true;\n");
			}
			body.append(indent).append("}\n");
		}

		/**
		 * Emits the fully bound-key case: one key, plus an optional target, is probed against
		 * every predicate using a single-slot findBatch.
		 */
		private void emitBoundWildcardDemand(final StringBuilder body,
				final LmdbNativeKernelIr.EnumeratePredicates enumerate, final String nextTemplate) {
			final String indent = "        ";
			final String view = "wa" + enumerate.view;
			final String keys = "waK" + enumerate.view;
			final String runs = "waR" + enumerate.view;
			final boolean nodeAny = enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
			body.append(indent).append("long key = ").append(enumerate.key.token()).append(";\n");
			if (enumerate.target != null) {
				body.append(indent).append("long target = ").append(enumerate.target.token()).append(";\n");
			}
			// The value -1L marks an unbound key or target, and in that case nothing is emitted
			// into the result.
			body.append(indent).append("if (key != -1L").append(enumerate.target == null ? "" : " && target != -1L")
					.append(") {\n");
			if (nodeAny) {
				body.append(indent).append("    boolean wildcardAny = false;\n");
			}
			body.append(indent).append("    ").append(keys).append("[0] = key;\n");
			body.append(indent).append("    int pc = ").append(view).append(".predicateCount();\n");
			body.append(indent).append("    for (int po = 0; po < pc").append(nodeAny ? " && !wildcardAny" : "")
					.append("; po++) {\n");
			body.append(indent)
					.append("        if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			body.append(indent).append("        ").append(view).append(".bind(po);\n");
			body.append(indent).append("        ").append(view).append(".findBatch(").append(keys)
					.append(", 0, 1, ").append(runs).append(", 0);\n");
			body.append(indent).append("        long rh = ").append(runs).append("[0];\n");
			body.append(indent)
					.append("        if (rh == NativeLmdbQuerySource.NativeAdjacency.NOT_COVERED) {\n");
			body.append(indent)
					.append("            throw new IllegalStateException(\"wildcard adjacency refused a bound plane after kernel bind\");\n");
			body.append(indent).append("        }\n");
			body.append(indent).append("        if (rh > 0L) {\n");
			body.append(indent).append("            long end = ").append(view).append(".size(rh);\n");
			if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY) {
				body.append(indent).append("            v").append(enumerate.predicateCol).append(" = ").append(view)
						.append(".predicateAt(po);\n");
				// This early return must close the three blocks opened above (rh > 0, the
				// predicate loop, and the key guard), because the common closers below are
				// skipped.
				if (wildcardMultiplicityTail(enumerate)) {
					body.append(indent).append("            updateBy(end);\n");
					body.append(indent).append("        }\n");
					body.append(indent).append("    }\n");
					body.append(indent).append("}\n");
					return;
				}
				body.append(indent).append("            for (long i = 0L; i < end; i++) {\n");
				body.append(indent)
						.append("                if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				final String inner = indent + "                ";
				// The header context guard is placed before the neighbour comparison, so a target
				// match is only tested on entries that pass it.
				if (enumerate.target != null) {
					emitHeaderContextGuard(body, inner, enumerate, view, "i");
					body.append(inner).append("if (").append(view).append(
							ctxActive(enumerate) ? ".neighborInContextSpan(rh, i) != target) { continue; }\n"
									: ".neighborAt(rh, i) != target) { continue; }\n");
				}
				if (enumerate.ctxActive()) {
					body.append(inner).append("long ctx = KernelRuntime.contextInSpan(").append(view)
							.append(", rh, i, contextSpan);\n");
					body.append(inner).append("if (!(").append(ctxCondition(enumerate)).append(")) { continue; }\n");
				}
				body.append(next(nextTemplate, inner));
				body.append(indent).append("            }\n");
			} else {
				body.append(indent).append("            boolean accepted = end > 0L;\n");
				// Without a target or a context condition, any non-empty run is accepted without a
				// scan. Otherwise the scan stops at the first qualifying entry.
				if (enumerate.target != null || enumerate.ctxActive()) {
					body.append(indent).append("            accepted = false;\n");
					body.append(indent).append("            for (long i = 0L; i < end; i++) {\n");
					final String inner = indent + "                ";
					if (enumerate.target != null) {
						emitHeaderContextGuard(body, inner, enumerate, view, "i");
						body.append(inner).append("if (").append(view).append(
								ctxActive(enumerate) ? ".neighborInContextSpan(rh, i) != target) { continue; }\n"
										: ".neighborAt(rh, i) != target) { continue; }\n");
					}
					if (enumerate.ctxActive()) {
						body.append(inner).append("long ctx = KernelRuntime.contextInSpan(").append(view)
								.append(", rh, i, contextSpan);\n");
						body.append(inner).append("if (!(").append(ctxCondition(enumerate)).append(")) { continue; }\n");
					}
					body.append(inner).append("accepted = true;\n");
					body.append(inner).append("break;\n");
					body.append(indent).append("            }\n");
				}
				body.append(indent).append("            if (accepted) {\n");
				if (!nodeAny) {
					body.append(indent).append("                v").append(enumerate.predicateCol).append(" = ")
							.append(view).append(".predicateAt(po);\n");
				} else {
					// The flag is set before the continuation, but the current continuation still
					// runs. It only stops the predicate loop from continuing afterwards.
					body.append(indent).append("                wildcardAny = true;\n");
				}
				body.append(next(nextTemplate, indent + "                "));
				body.append(indent).append("            }\n");
			}
			body.append(indent).append("        }\n");
			body.append(indent).append("    }\n");
			body.append(indent).append("}\n");
		}

		/**
		 * Enumerates every key of every predicate plane. NODE_ANY stops after the first accepted
		 * key overall, and PREDICATE_ANY stops after the first accepted key per predicate.
		 */
		private void emitEnumerateWildcard(final StringBuilder body,
				final LmdbNativeKernelIr.EnumerateWildcard enumerate, final String nextTemplate) {
			final String indent = "        ";
			final String view = "wa" + enumerate.view;
			final String cursor = "ak" + keyRunCursorId(enumerate);
			final boolean nodeAny = enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY;
			final boolean predicateAny = enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY;
			if (nodeAny) {
				body.append(indent).append("boolean wildcardAny = false;\n");
			}
			body.append(indent).append("for (int po = 0; po < ").append(view).append(".predicateCount()")
					.append(nodeAny ? " && !wildcardAny" : "").append("; po++) {\n");
			body.append(indent)
					.append("    if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			body.append(indent).append("    ").append(view).append(".bind(po);\n");
			body.append(indent).append("    ").append(cursor).append(" = ").append(view)
					.append(".openKeyRunCursor();\n");
			// After bind(po) a plane must allow key enumeration. A null cursor is treated as an
			// error here rather than as an empty plane.
			body.append(indent).append("    if (").append(cursor).append(" == null) {\n");
			body.append(indent).append(
					"        throw new IllegalStateException(\"wildcard plane refused key enumeration after bind\");\n");
			body.append(indent).append("    }\n");
			beginCursorScope(body, indent + "    ");
			if (predicateAny) {
				body.append(indent).append("    boolean predicateAny = false;\n");
			}
			body.append(indent).append("    while (").append(cursor).append(".advance()")
					.append(predicateAny ? " && !predicateAny" : "")
					.append(nodeAny ? " && !wildcardAny" : "").append(") {\n");
			body.append(indent)
					.append("        if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
			body.append(indent).append("        long end = ").append(cursor).append(".runSize();\n");
			switch (enumerate.demand) {
			case NODE_ANY:
			case PREDICATE_ANY:
			case PAIR_PRESENCE:
				emitWildcardAcceptance(body, indent + "        ", enumerate, cursor, "end");
				body.append(indent).append("        if (accepted) {\n");
				// Only PAIR_PRESENCE binds the key column. NODE_ANY and PREDICATE_ANY accept
				// without exposing which key matched.
				if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
					body.append(indent).append("            v").append(enumerate.keyCol).append(" = ").append(cursor)
							.append(".key();\n");
				}
				if (!nodeAny) {
					body.append(indent).append("            v").append(enumerate.predicateCol).append(" = ")
							.append(view).append(".predicateAt(po);\n");
				}
				if (nodeAny) {
					body.append(indent).append("            wildcardAny = true;\n");
				} else if (predicateAny) {
					body.append(indent).append("            predicateAny = true;\n");
				}
				body.append(next(nextTemplate, indent + "            "));
				body.append(indent).append("        }\n");
				break;
			case PAIR_MULTIPLICITY:
				body.append(indent).append("        v").append(enumerate.keyCol).append(" = ").append(cursor)
						.append(".key();\n");
				body.append(indent).append("        v").append(enumerate.predicateCol).append(" = ").append(view)
						.append(".predicateAt(po);\n");
				if (wildcardMultiplicityTail(enumerate)) {
					body.append(indent).append("        updateBy(end);\n");
					break;
				}
				body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
				body.append(indent)
						.append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				final String enumInner = emitKeyRunCtxEntry(body, indent + "            ", enumerate, cursor, "i");
				body.append(next(nextTemplate, enumInner));
				closeCtxEntry(body, indent + "            ", enumerate);
				body.append(indent).append("        }\n");
				break;
			case PAYLOAD:
				body.append(indent).append("        v").append(enumerate.keyCol).append(" = ").append(cursor)
						.append(".key();\n");
				body.append(indent).append("        v").append(enumerate.predicateCol).append(" = ").append(view)
						.append(".predicateAt(po);\n");
				body.append(indent).append("        for (long i = 0L; i < end; i++) {\n");
				body.append(indent)
						.append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
				// These guards are emitted before the context entry, so they are checked for each
				// entry before its context is opened.
				emitEarlyPhysicalProofGuards(body, indent + "            ");
				final String payloadInner = emitKeyRunCtxEntry(body, indent + "            ", enumerate, cursor,
						"i");
				body.append(payloadInner).append("v").append(enumerate.valueCol).append(" = ").append(cursor)
						.append(ctxActive(enumerate) ? ".neighborInContextSpan(i);\n" : ".neighborAt(i);\n");
				body.append(next(nextTemplate, payloadInner));
				closeCtxEntry(body, indent + "            ", enumerate);
				body.append(indent).append("        }\n");
				break;
			default:
				throw new IllegalStateException("unknown wildcard demand " + enumerate.demand);
			}
			body.append(indent).append("    }\n");
			endKeyCursorScope(body, indent + "    ", cursor);
			body.append(indent).append("}\n");
		}

		/**
		 * Declares accepted in the generated code. With no context condition, it is just end > 0.
		 * Otherwise it becomes true only if some entry's context passes the condition.
		 */
		private static void emitWildcardAcceptance(final StringBuilder body, final String indent,
				final LmdbNativeKernelIr.EnumerateWildcard enumerate, final String cursor, final String end) {
			final String condition = ctxCondition(enumerate);
			body.append(indent).append("boolean accepted = ").append(end).append(" > 0L;\n");
			if (condition == null) {
				return;
			}
			body.append(indent).append("accepted = false;\n");
			body.append(indent).append("for (long ci = 0L; ci < ").append(end).append("; ci++) {\n");
			body.append(indent).append("    long ctx = KernelRuntime.contextInSpan(").append(cursor)
					.append(", ci, contextSpan);\n");
			body.append(indent).append("    if (").append(condition).append(") {\n");
			body.append(indent).append("        accepted = true;\n");
			body.append(indent).append("        break;\n");
			body.append(indent).append("    }\n");
			body.append(indent).append("}\n");
		}

		/**
		 * An operand tracked by the factor-count guards is read from prefix at its guard position.
		 * Any other operand is emitted as its own token.
		 */
		private String factorScalar(final LmdbNativeKernelIr.Operand operand) {
			final int position = kernel.factorCountGuards.position(operand);
			return position < 0 ? operand.token() : "prefix[" + position + "]";
		}

		/**
		 * This yields the literal text null for operands without a guard position, so the
		 * generated code receives a null column reference.
		 */
		private String factorColumn(final LmdbNativeKernelIr.Operand operand) {
			final int position = kernel.factorCountGuards.position(operand);
			return position < 0 ? "null" : "columns[" + position + "]";
		}

		/**
		 * Renders a filter node as a Java boolean expression over factor scalars. Any node that is
		 * not one of the first three kinds must be a FilterInConstants, or the cast fails.
		 */
		private String factorCondition(final LmdbNativeKernelIr.Node node) {
			if (node instanceof LmdbNativeKernelIr.FilterCompareId) {
				final LmdbNativeKernelIr.FilterCompareId filter = (LmdbNativeKernelIr.FilterCompareId) node;
				return factorScalar(filter.left) + (filter.negated ? " != " : " == ")
						+ factorScalar(filter.right);
			}
			if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible) {
				final LmdbNativeKernelIr.FilterEntryCompatible compatible = (LmdbNativeKernelIr.FilterEntryCompatible) node;
				// The value -1L (unbound) is compatible with every constant.
				return factorScalar(compatible.value) + " == -1L || " + factorScalar(compatible.value) + " == c"
						+ compatible.constant;
			}
			if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned) {
				final LmdbNativeKernelIr.FilterRangeUnsigned range = (LmdbNativeKernelIr.FilterRangeUnsigned) node;
				// Both bounds are inclusive and are compared as unsigned longs.
				return "Long.compareUnsigned(" + factorScalar(range.value) + ", c" + range.lowConstant
						+ ") >= 0 && Long.compareUnsigned(" + factorScalar(range.value) + ", c"
						+ range.highConstant + ") <= 0";
			}
			// The output is an OR chain. For example, constants 2 and 5 on a value at guard
			// position 1 give "prefix[1] == c2 || prefix[1] == c5". An empty constant list
			// produces an empty string, so at least one constant is required.
			final LmdbNativeKernelIr.FilterInConstants inConstants = (LmdbNativeKernelIr.FilterInConstants) node;
			final StringBuilder result = new StringBuilder();
			for (final int constant : inConstants.constantIndices) {
				if (result.length() > 0) {
					result.append(" || ");
				}
				result.append(factorScalar(inConstants.value))
						.append(" == c").append(constant);
			}
			return result.toString();
		}

		/**
		 * Builds the test for whether a multiplicity counts as observed. The kernel terminal must
		 * be an Aggregate.
		 */
		private String factorMultiplicityObserved() {
			final LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
			final LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
			final StringBuilder needed = new StringBuilder();
			for (final LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
				// A kind-0 output makes the whole test the literal true, whatever the other
				// outputs are.
				if (output.kind == 0) {
					return "true";
				}
				// binarySearch needs terminalCols sorted ascending and must find output.col. A
				// negative index would fail when terminalValues is read.
				final int index = Arrays.binarySearch(spec.terminalCols, output.col);
				if (needed.length() > 0) {
					needed.append(" || ");
				}
				needed.append("KernelHooks.isBoundValue(hooks, ")
						.append(factorScalar(spec.terminalValues[index])).append(")");
			}
			// When there are no outputs the result is the literal false. Otherwise the OR chain is
			// wrapped in parentheses so it can be combined safely.
			return needed.isEmpty() ? "false" : "(" + needed + ")";
		}

	}
}

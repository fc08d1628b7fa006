package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Lowers triple patterns into native kernel IR nodes.
 */
@Experimental
final class LmdbNativeKernelLowering {

	/** Cumulative count of patterns lowered with an active context match, projection or exclusion. */
	static final AtomicLong CONTEXT_COLUMN_LOWERINGS = new AtomicLong();

	/** Cumulative count of patterns lowered as scans through the variable-predicate or scan-predicate gates. */
	static final AtomicLong MIXED_BINDING_LOWERINGS = new AtomicLong();
	/** Cumulative count of variable-predicate patterns lowered natively. */
	static final AtomicLong VARIABLE_PREDICATE_LOWERINGS = new AtomicLong();

	/** Stateful builder for native kernels. */
	static final class Builder {

		/**
		 * Prepended to every decline reason set in lowerPatternInline.
		 */
		final String reasonPrefix;
		/**
		 * When true, a scan is tried before any native shape, though still after range handling.
		 */
		boolean preferScans;
		/** Constant predicates whose patterns may be lowered as scans. */
		Set<Long> scanPredicates;
		/** Whether variable-predicate patterns may lower through a native quad scan. */
		boolean scanVariablePredicates;
		/**
		 * lowerPatternAsScan declines fixed-context patterns unless this is set.
		 */
		boolean allowFixedContexts;
		/** Bitmask of slots marked as assured by the lowered nodes. */
		long assuredMask;
		/**
		 * Holds the last decline reason. A successful lowering leaves it unchanged.
		 */
		String reason;

		private record PhysicalPattern(PatternPlan pattern, int[] constantSlots, long[] constantIds) {
		}

		/**
		 * Tries lowerings in a fixed order: nullable inputs, then a planned range, then the scan
		 * gates, then variable-predicate shapes, then constant-predicate shapes, and finally a
		 * plain scan. A false return leaves a decline reason in reason, except on the
		 * nullable-input path, which returns whatever lowerNativeOperator returns.
		 */
		private boolean lowerPatternInline(PatternPlan pattern) {
			PhysicalPattern physical = physicalPattern(pattern);
			PatternPlan physicalPattern = physical.pattern;
			// Nullable inputs are checked on the planned pattern, not on its physical form.
			if (hasNullableInputs(pattern)) {
				return lowerNativeOperator(pattern);
			}
			if (physicalPattern.range != null) {
				// A planned index range is either kept as a range scan or the pattern is declined.
				if (rangeScanCompatible(physicalPattern) && lowerPatternAsScan(physicalPattern)) {
					return appendPhysicalBindings(physical, true);
				}
				reason = rangeDeclineReason(physicalPattern);
				return false;
			}
			if (preferScans && lowerPatternAsScan(physicalPattern)) {
				return appendPhysicalBindings(physical, true);
			}
			// Scans admitted by this gate or by the scan-predicate gate below are counted as
			// mixed-binding lowerings.
			if (scanVariablePredicates && !physicalPattern.p.isConstant()
					&& lowerPatternAsScan(physicalPattern)) {
				MIXED_BINDING_LOWERINGS.incrementAndGet();
				return appendPhysicalBindings(physical, true);
			}
			// This gate applies only to a constant predicate without a slot whose id is listed in
			// scanPredicates.
			if (scanPredicates != null && physicalPattern.p.isConstant()
					&& !physicalPattern.p.hasSlot()
					&& scanPredicates.contains(physicalPattern.p.constant)
					&& lowerPatternAsScan(physicalPattern)) {
				MIXED_BINDING_LOWERINGS.incrementAndGet();
				return appendPhysicalBindings(physical, true);
			}
			boolean ctxBearing = physicalPattern.namedContextScope
					|| physicalPattern.c.isConstant()
					|| physicalPattern.c.hasSlot()
					|| physicalPattern.contexts.isFixed();
			// Fixed contexts are left to the scan path; a context term that is both constant and slotted is too.
			boolean ctxLowerable = ctxBearing
					&& contextColumnsEnabled()
					&& !physicalPattern.contexts.isFixed()
					&& (!physicalPattern.c.isConstant() || !physicalPattern.c.hasSlot());
			// Variable predicates are tried before the constant-predicate shapes.
			boolean variablePredicate = !physicalPattern.p.isConstant()
					&& !physicalPattern.hasRepeatedSlot()
					&& (!ctxBearing || ctxLowerable)
					&& physicalPattern.statementOrder == null;
			if (variablePredicate && lowerVariablePredicatePattern(physicalPattern, ctxLowerable)) {
				return appendPhysicalBindings(physical, true);
			}
			if (!physicalPattern.hasRepeatedSlot()
					&& physicalPattern.p.isConstant() && !physicalPattern.p.hasSlot()
					&& (!ctxBearing || ctxLowerable)) {
				// A statement order can only be met by a scan. If the scan fails, the pattern is
				// declined rather than falling through to the other shapes.
				if (physicalPattern.statementOrder != null) {
					if (lowerPatternAsScan(physicalPattern)) {
						return appendPhysicalBindings(physical, true);
					}
					reason = reasonPrefix + "pattern-ordered-scan";
					return false;
				}
				// Context modes: a constant context, or a bound context slot, becomes a match
				// operand. An unbound slot projects into a new column. A named-context scope sets
				// the exclude flag.
				LmdbNativeKernelIr.Operand ctxMatch = null;
				boolean ctxProject = false;
				boolean ctxExclude = physicalPattern.namedContextScope;
				if (ctxLowerable) {
					if (physicalPattern.c.isConstant()) {
						ctxMatch = LmdbNativeKernelIr.Operand.constant(constantIndex(physicalPattern.c.constant));
					} else if (physicalPattern.c.hasSlot()) {
						LmdbNativeKernelIr.Operand bound = slotOperand(physicalPattern.c.slot);
						if (bound != null) {
							ctxMatch = bound;
						} else {
							ctxProject = true;
						}
					}
				}
				boolean ctxActive = ctxMatch != null || ctxProject || ctxExclude;
				// One constant endpoint and a fresh other endpoint: enumerate the pattern domain.
				if (!ctxActive && physicalPattern.s.isConstant() && !physicalPattern.s.hasSlot()
						&& !physicalPattern.o.isConstant() && physicalPattern.o.hasSlot()
						&& slotFresh(physicalPattern.o.slot)) {
					int domain = patternDomainIndex(physicalPattern.p.constant,
							physicalPattern.s.constant, true);
					int column = newColumn(physicalPattern.o.slot);
					// The column is marked ordered only when the domain keys have a semantic
					// order. The same flag is passed to the node.
					boolean sortedKeys = patternDomainHasSemanticOrder();
					if (sortedKeys) {
						markOrderedDomain(column, domain);
					}
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateDomain(domain, column, false, null,
							sortedKeys));
					return appendPhysicalBindings(physical, true);
				}
				if (!ctxActive && physicalPattern.o.isConstant() && !physicalPattern.o.hasSlot()
						&& !physicalPattern.s.isConstant() && physicalPattern.s.hasSlot()
						&& slotFresh(physicalPattern.s.slot)) {
					int domain = patternDomainIndex(physicalPattern.p.constant,
							physicalPattern.o.constant, false);
					int column = newColumn(physicalPattern.s.slot);
					boolean sortedKeys = patternDomainHasSemanticOrder();
					if (sortedKeys) {
						markOrderedDomain(column, domain);
					}
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateDomain(domain, column, false, null,
							sortedKeys));
					// Only the subject slot is recorded as assured. A slot of 3 sets bit 8 (1L <<
					// 3). Java masks the shift count to six bits, so slots are expected to stay
					// within 0 to 63.
					assuredMask |= 1L << physicalPattern.s.slot;
					return appendPhysicalBindings(physical, true);
				}
				LmdbNativeKernelIr.Operand subject = operandOf(physicalPattern.s);
				LmdbNativeKernelIr.Operand object = operandOf(physicalPattern.o);
				// The subject slot is marked assured before the probe shapes are chosen.
				if (physicalPattern.s.hasSlot()) {
					assuredMask |= 1L << physicalPattern.s.slot;
				}
				if (subject != null && object == null && physicalPattern.o.hasSlot()) {
					int adj = adjacency(physicalPattern.p.constant, true, false);
					currentDepthNodes()
							.add(new LmdbNativeKernelIr.Probe(adj, subject, newColumn(physicalPattern.o.slot),
									ctxProject ? newColumn(physicalPattern.c.slot) : -1, ctxMatch, ctxExclude));
					witnessCtxLowering(ctxActive);
					return appendPhysicalBindings(physical, true);
				}
				if (object != null && subject == null && physicalPattern.s.hasSlot()) {
					int adj = adjacency(physicalPattern.p.constant, false, false);
					currentDepthNodes()
							.add(new LmdbNativeKernelIr.Probe(adj, object, newColumn(physicalPattern.s.slot),
									ctxProject ? newColumn(physicalPattern.c.slot) : -1, ctxMatch, ctxExclude));
					witnessCtxLowering(ctxActive);
					return appendPhysicalBindings(physical, true);
				}
				if (subject != null && object != null) {
					if (ctxActive) {
						// Both endpoints bound under a context constraint: only a scan fits.
						if (lowerPatternAsScan(physicalPattern)) {
							return appendPhysicalBindings(physical, true);
						}
						reason = reasonPrefix + "pattern-ctx-shape";
						return false;
					}
					// Both endpoints are bound and no context is active, so this probe adds no
					// column and only checks that the pair is linked.
					int adj = adjacency(physicalPattern.p.constant, true, false);
					currentDepthNodes()
							.add(new LmdbNativeKernelIr.ProbeClose(adj, subject, object, true,
									LmdbNativeKernelIr.probeCloseSeekEnabled()));
					return appendPhysicalBindings(physical, true);
				}
				// Both endpoints free: enumerate the adjacency keys and their values.
				if (subject == null && object == null
						&& physicalPattern.s.hasSlot() && physicalPattern.o.hasSlot()) {
					int adj = adjacency(physicalPattern.p.constant, true, true);
					int keyColumn = newColumn(physicalPattern.s.slot);
					int valueColumn = newColumn(physicalPattern.o.slot);
					currentDepthNodes()
							.add(new LmdbNativeKernelIr.EnumerateAdjKeys(adj, keyColumn, valueColumn,
									ctxProject ? newColumn(physicalPattern.c.slot) : -1, ctxMatch, ctxExclude));
					witnessCtxLowering(ctxActive);
					return appendPhysicalBindings(physical, true);
				}
				reason = reasonPrefix + "pattern-shape";
				return false;
			}
			// Anything else falls back to a scan.
			if (lowerPatternAsScan(physicalPattern)) {
				return appendPhysicalBindings(physical, true);
			}
			reason = reasonPrefix + "pattern-guards";
			return false;
		}

		/**
		 * Returns false without adding any node or column when no shape fits. The counters are
		 * bumped only on success.
		 */
		private boolean lowerVariablePredicatePattern(PatternPlan pattern, boolean ctxLowerable) {
			boolean projection = LmdbNativeKernelIr.nodePredicatesEnabled();
			boolean wildcard = true;
			if (!pattern.p.isConstant() && pattern.p.hasSlot()) {
				LmdbNativeKernelIr.Operand ctxMatch = null;
				boolean ctxProject = false;
				boolean ctxExclude = pattern.namedContextScope;
				if (ctxLowerable) {
					if (pattern.c.isConstant()) {
						ctxMatch = LmdbNativeKernelIr.Operand.constant(constantIndex(pattern.c.constant));
					} else if (pattern.c.hasSlot()) {
						LmdbNativeKernelIr.Operand bound = slotOperand(pattern.c.slot);
						if (bound != null) {
							ctxMatch = bound;
						} else {
							ctxProject = true;
						}
					}
				}
				boolean ctxActive = ctxMatch != null || ctxProject || ctxExclude;
				LmdbNativeKernelIr.Operand subject = operandOf(pattern.s);
				LmdbNativeKernelIr.Operand object = operandOf(pattern.o);
				// A null operand here means the predicate slot is not bound yet.
				LmdbNativeKernelIr.Operand predicate = slotOperand(pattern.p.slot);
				// A bound predicate probes a dynamic view; a fresh one is enumerated below.
				if (predicate != null) {
					if (subject != null && object == null && pattern.o.hasSlot()
							&& slotFresh(pattern.o.slot)) {
						int view = dynamicView(true);
						currentDepthNodes().add(new LmdbNativeKernelIr.ProbeVariable(view, true, subject,
								predicate, newColumn(pattern.o.slot),
								ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude));
					} else if (object != null && subject == null && pattern.s.hasSlot()
							&& slotFresh(pattern.s.slot)) {
						int view = dynamicView(false);
						currentDepthNodes().add(new LmdbNativeKernelIr.ProbeVariable(view, false, object,
								predicate, newColumn(pattern.s.slot),
								ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude));
						// As in the constant-predicate path, only a newly bound subject slot is
						// added to assuredMask.
						assuredMask |= 1L << pattern.s.slot;
					} else if (subject != null && object != null && !ctxActive) {
						int view = dynamicView(true);
						currentDepthNodes().add(new LmdbNativeKernelIr.ProbeClose(view, true, predicate,
								subject, object, true, LmdbNativeKernelIr.probeCloseSeekEnabled()));
					} else if (subject == null && object == null
							&& pattern.s.hasSlot() && pattern.o.hasSlot()
							&& slotFresh(pattern.s.slot) && slotFresh(pattern.o.slot)
							&& wildcard) {
						int view = wildcardView(true);
						currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(view, true, predicate,
								newColumn(pattern.s.slot), newColumn(pattern.o.slot),
								ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude, false, null));
						assuredMask |= 1L << pattern.s.slot;
					} else {
						return false;
					}
					witnessCtxLowering(ctxActive);
					VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
					return true;
				}
				// An unbound predicate slot that is no longer fresh cannot be enumerated, so the
				// pattern is declined.
				if (!slotFresh(pattern.p.slot)) {
					return false;
				}
				if (subject != null && object == null && pattern.o.hasSlot()
						&& slotFresh(pattern.o.slot)) {
					int predicateColumn = newColumn(pattern.p.slot);
					// With node predicates enabled, a node predicate view is enumerated. Otherwise
					// the wildcard view is used, and the second argument records which view was
					// chosen.
					boolean useProjection = projection;
					int view = useProjection ? nodePredicateView(true) : wildcardView(true);
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumeratePredicates(view,
							!useProjection, true, LmdbWildcardPhysicalDemand.Demand.PAYLOAD, subject, null,
							predicateColumn, newColumn(pattern.o.slot),
							ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude));
				} else if (object != null && subject == null && pattern.s.hasSlot()
						&& slotFresh(pattern.s.slot)) {
					int predicateColumn = newColumn(pattern.p.slot);
					boolean useProjection = projection;
					int view = useProjection ? nodePredicateView(false) : wildcardView(false);
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumeratePredicates(view,
							!useProjection, false, LmdbWildcardPhysicalDemand.Demand.PAYLOAD, object, null,
							predicateColumn, newColumn(pattern.s.slot),
							ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude));
					assuredMask |= 1L << pattern.s.slot;
				} else if (subject != null && object != null && wildcard) {
					// Both endpoints bound: enumerate the predicates linking them.
					int predicateColumn = newColumn(pattern.p.slot);
					int view = wildcardView(true);
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumeratePredicates(view, true, true,
							LmdbWildcardPhysicalDemand.Demand.PAYLOAD, subject, object, predicateColumn, -1,
							ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude));
				} else if (subject == null && object == null
						&& pattern.s.hasSlot() && pattern.o.hasSlot()
						&& slotFresh(pattern.s.slot) && slotFresh(pattern.o.slot)
						&& wildcard) {
					int predicateColumn = newColumn(pattern.p.slot);
					int view = wildcardView(true);
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateWildcard(view, true,
							LmdbWildcardPhysicalDemand.Demand.PAYLOAD, newColumn(pattern.s.slot),
							predicateColumn, newColumn(pattern.o.slot),
							ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch, ctxExclude));
					assuredMask |= 1L << pattern.s.slot;
				} else {
					return false;
				}
				witnessCtxLowering(ctxActive);
				VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				return true;
			}
			return false;
		}

		/**
		 * Counts a lowering only when a context match, projection or exclusion was applied.
		 */
		private void witnessCtxLowering(boolean ctxActive) {
			if (ctxActive) {
				CONTEXT_COLUMN_LOWERINGS.incrementAndGet();
			}
		}

		/**
		 * Declines before adding any node when scan sources are disabled, when fixed contexts are
		 * not allowed, when contexts are empty, when any term is a bind constant, when an ordered
		 * scan meets several fixed contexts, or when a named-context scope has no context term.
		 */
		private boolean lowerPatternAsScan(PatternPlan pattern) {
			if (!scanSourcesEnabled()) {
				return false;
			}
			if (pattern.contexts.isFixed() && !allowFixedContexts) {
				// Fixed contexts are only scanned when explicitly allowed.
				return false;
			}
			// Position 3 of the scan is the context: an output column, or a constant/bound operand to match.
			if (pattern.contexts.isEmpty()
					|| pattern.s.bindConstant || pattern.o.bindConstant || pattern.p.bindConstant || pattern.c.bindConstant) {
				return false;
			}
			if (pattern.contexts.isFixed() && pattern.contexts.ids.length > 1
					&& pattern.statementOrder != null) {
				// One ordered scan cannot be split across several fixed contexts.
				return false;
			}
			if (pattern.namedContextScope && !pattern.c.hasSlot() && !pattern.c.isConstant()) {
				// A named-context scope needs a context term to filter on.
				return false;
			}
			// Positions 0 to 3 are s, p, o and c. An outCols entry of -1 means that position
			// produces no column. claimedSlots covers only s, p and o.
			LmdbNativeKernelIr.Operand[] terms = new LmdbNativeKernelIr.Operand[4];
			int[] outCols = {-1, -1, -1, -1};
			int[] claimedSlots = {-1, -1, -1};
			List<LmdbNativeKernelIr.Node> repeats = new ArrayList<>(0);
			if (!scanTerm(pattern.s, 0, terms, outCols, claimedSlots, repeats)
					|| !scanTerm(pattern.p, 1, terms, outCols, claimedSlots, repeats)
					|| !scanTerm(pattern.o, 2, terms, outCols, claimedSlots, repeats)) {
				return false;
			}
			// A context slot with no current binding leaves contextOperand null. That slot then
			// gets a column below, and the named-scope filter reads that column.
			LmdbNativeKernelIr.Operand contextOperand = null;
			if (pattern.c.isConstant()) {
				contextOperand = LmdbNativeKernelIr.Operand.constant(constantIndex(pattern.c.constant));
			} else if (pattern.c.hasSlot()) {
				contextOperand = operandOf(pattern.c);
			}
			if (pattern.c.hasSlot()) {
				if (contextOperand != null) {
					terms[3] = contextOperand;
				} else {
					// An unbound context slot gets its own output column.
					outCols[3] = newColumn(pattern.c.slot);
				}
			} else if (contextOperand != null) {
				terms[3] = contextOperand;
			}
			// When outCols is all -1 here, s, p, o and c are all bound or constant.
			if (outCols[0] < 0 && outCols[1] < 0 && outCols[2] < 0 && outCols[3] < 0) {
				// A scan with every term bound still needs one output column.
				outCols[3] = scratchColumn();
			}
			// The subject slot is marked assured before the scan nodes are added. If a later
			// fixed-context check fails, the bit stays set.
			if (pattern.s.hasSlot()) {
				assuredMask |= 1L << pattern.s.slot;
			}
			if (pattern.contexts.isFixed()) {
				if (!lowerFixedContextScans(pattern, terms, outCols, contextOperand)) {
					return false;
				}
			} else {
				currentDepthNodes().add(new LmdbNativeKernelIr.ScanQuad(
						scan(pattern.statementOrder, pattern.range, false), terms, outCols));
			}
			// Nodes collected by scanTerm are appended after the scan, so they run on its output.
			currentDepthNodes().addAll(repeats);
			if (pattern.namedContextScope) {
				// Named-context scope filters out context id 0.
				LmdbNativeKernelIr.Operand projectedContext = contextOperand != null
						? contextOperand
						: LmdbNativeKernelIr.Operand.col(outCols[3]);
				currentDepthNodes().add(new LmdbNativeKernelIr.FilterCompareId(true,
						projectedContext, LmdbNativeKernelIr.Operand.constant(constantIndex(0L))));
			}
			return true;
		}

		/**
		 * A constant context must belong to the fixed set, or the scan is declined. One id adds
		 * its nodes directly; two or more ids become a Union with one arm per id, and all arms
		 * share the same outCols.
		 */
		private boolean lowerFixedContextScans(PatternPlan pattern, LmdbNativeKernelIr.Operand[] terms,
				int[] outCols, LmdbNativeKernelIr.Operand contextOperand) {
			long[] contextIds;
			if (pattern.c.isConstant()) {
				if (!pattern.contexts.contains(pattern.c.constant)) {
					return false;
				}
				contextIds = new long[] { pattern.c.constant };
			} else {
				contextIds = pattern.contexts.ids;
			}
			List<List<LmdbNativeKernelIr.Node>> branches = contextIds.length > 1
					? new ArrayList<>(contextIds.length) : null;
			for (long contextId : contextIds) {
				LmdbNativeKernelIr.Operand fixedContext = LmdbNativeKernelIr.Operand.constant(
						constantIndex(contextId));
				// Each arm clones terms so that setting position 3 to this arm's id does not leak
				// into the other arms.
				LmdbNativeKernelIr.Operand[] armTerms = terms.clone();
				armTerms[3] = fixedContext;
				List<LmdbNativeKernelIr.Node> arm = new ArrayList<>(2);
				// When the context slot is already bound, the arm compares that binding with its
				// own fixed id, ahead of the scan.
				if (pattern.c.hasSlot() && contextOperand != null) {
					arm.add(new LmdbNativeKernelIr.FilterCompareId(false, contextOperand, fixedContext));
				}
				arm.add(new LmdbNativeKernelIr.ScanQuad(
						scan(pattern.statementOrder, pattern.range, false), armTerms, outCols));
				if (branches == null) {
					currentDepthNodes().addAll(arm);
				} else {
					branches.add(arm);
				}
			}
			if (branches != null) {
				// Several fixed contexts become a union of one scan per context.
				currentDepthNodes().add(new LmdbNativeKernelIr.Union(branches));
			}
			return true;
		}

		/**
		 * Accepts a planned range only when the pattern has no statement order and its planned
		 * index letters equal the range's field sequence. A negative first varying field means no
		 * field varies, so any such range fits. Otherwise the index letters are walked in order,
		 * and the first term that is not a pure constant must sit at the range's first varying
		 * field. For example, with index "posc" and first varying field 2, a constant p followed
		 * by a variable o is accepted when o's slot is fresh.
		 */
		private boolean rangeScanCompatible(PatternPlan pattern) {
			if (!scanSourcesEnabled() || pattern.statementOrder != null
					|| pattern.indexName == null
					|| !pattern.indexName.equals(pattern.range.indexFieldSeq())) {
				return false;
			}
			int expectedFirst = pattern.range.firstVaryingField();
			if (expectedFirst < 0) {
				return true;
			}
			for (int i = 0; i < pattern.indexName.length(); i++) {
				int field = switch (pattern.indexName.charAt(i)) {
				case 's' -> 0;
				case 'p' -> 1;
				case 'o' -> 2;
				case 'c' -> 3;
				default -> -1;
				};
				// A letter outside s, p, o and c declines the range rather than guessing a field.
				if (field < 0) {
					return false;
				}
				Term term = switch (field) {
				case 0 -> pattern.s;
				case 1 -> pattern.p;
				case 2 -> pattern.o;
				case 3 -> pattern.c;
				default -> throw new IllegalStateException("invalid quad field " + field);
				};
				// The first non-constant index field must be the range's first varying field and stable.
				if (!term.isConstant() || term.hasSlot()) {
					return field == expectedFirst && rangeTermStable(term);
				}
			}
			// Every index field was a pure constant, yet the range names a varying field, so the
			// range does not match the pattern.
			return false;
		}

		/**
		 * A term is stable when it has no slot or its slot is still fresh.
		 */
		private boolean rangeTermStable(Term term) {
			return !term.hasSlot() || slotFresh(term.slot);
		}

		/**
		 * Reports only whether each bound is present, not its key. For example:
		 * "pattern-range[index=spoc,plannedIndex=spoc,low=open,high=bounded,firstVarying=1]".
		 */
		private String rangeDeclineReason(PatternPlan pattern) {
			return reasonPrefix + "pattern-range[index="
					+ pattern.range.indexFieldSeq()
					+ ",plannedIndex=" + pattern.indexName
					+ ",low=" + (pattern.range.lowKey() == null ? "open" : "bounded")
					+ ",high=" + (pattern.range.highKeyExclusive() == null ? "open" : "bounded")
					+ ",firstVarying=" + pattern.range.firstVaryingField() + "]";
		}

	}

}

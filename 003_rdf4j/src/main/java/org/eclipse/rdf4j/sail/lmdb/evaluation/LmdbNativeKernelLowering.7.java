/*
 * Turns query-plan triple patterns and single-step property paths into native kernel IR nodes
 * appended at the current depth. Each lowering either emits nodes, creating columns for fresh
 * slots and setting bits in assuredMask, and returns true, or stores a decline string in reason
 * and returns false so the caller can take another route. Within a pattern, the physical form is
 * computed first, then scan routes are tried, then variable-predicate lowering, then the
 * constant-predicate probes and enumerations. The static counters are process-wide atomics shared
 * by every builder.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Holds no state of its own beyond the three counters; all lowering work runs through a Builder
 * instance.
 */
@Experimental
final class LmdbNativeKernelLowering {

	/**
	 * Counts native pattern lowerings that carried an active context constraint or context column.
	 */
	static final AtomicLong CONTEXT_COLUMN_LOWERINGS = new AtomicLong();

	/**
	 * Counts patterns lowered as scans because scans were preferred for variable predicates or for the configured
	 * scan predicates.
	 */
	static final AtomicLong MIXED_BINDING_LOWERINGS = new AtomicLong();
	/**
	 * Counts patterns lowered through the variable-predicate path.
	 */
	static final AtomicLong VARIABLE_PREDICATE_LOWERINGS = new AtomicLong();

	/**
	 * Carries the mutable state of one lowering: the scan policy flags, the decline reason, the
	 * assured-slot bitmask, the slot-to-column table and the memo of reusable scalar results.
	 */
	static final class Builder {
		/**
		 * Prepended to every recorded decline, so a failed path guard records reasonPrefix +
		 * "path-guards".
		 */
		final String reasonPrefix;
		/**
		 * When true, every pattern without a range first tries the scan route before any native
		 * probe.
		 */
		boolean preferScans;
		/**
		 * Constant predicate ids that are lowered as scans; null turns the check off.
		 */
		Set<Long> scanPredicates;
		boolean scanVariablePredicates;
		/**
		 * One bit per slot index, set as 1L << slot; slot 3 sets the value 8. Bits are only ever
		 * added here, never cleared.
		 */
		long assuredMask;
		/**
		 * Last decline reason; not every false return writes it, for example a path whose
		 * predicate prefers a scan.
		 */
		String reason;

		private record PhysicalPattern(PatternPlan pattern, int[] constantSlots, long[] constantIds) {
		}

		/**
		 * A record, so two keys are equal when plan, operand list and both flags are equal; this
		 * lets a repeated scalar with the same inputs find its earlier target.
		 */
		private record ScalarReuseKey(NativeScalarPlan plan, List<ScalarReuseOperand> operands, boolean replaySafe,
				boolean setNullOnError) {
			ScalarReuseKey {
				// An immutable copy keeps the key's hash stable even if the caller later changes
				// its list.
				operands = List.copyOf(operands);
			}
		}

		private record ScalarReuseOperand(int kind, int index) {
		}

		/**
		 * Maps a scalar computation and its operands to the target it was written to; a later
		 * registration with the same key replaces the earlier target.
		 */
		final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();
		/**
		 * Column index per slot; a negative entry means the slot has no column yet.
		 */
		final int[] slotColumn;

		private void rememberReusableScalar(CopyBinding copy, NativeScalarPlan plan,
				LmdbNativeKernelIr.Operand[] args, int target) {
			// A null key means the scalar cannot be reused, so nothing is remembered.
			ScalarReuseKey key = scalarReuseKey(copy, plan, args);
			if (key != null) {
				reusableScalars.put(key, target);
			}
		}

		private ScalarReuseKey scalarReuseKey(CopyBinding copy, NativeScalarPlan plan,
				LmdbNativeKernelIr.Operand[] args) {
			// Declines reuse when the plan says its result depends on the current solution, when
			// the copy is not safe to replay in encounter order, or when there are no arguments.
			if (plan == null || !scalarCanReuseAcrossSolutions(plan) || !copy.encounterOrderReplaySafe
					|| args == null) {
				return null;
			}
			List<ScalarReuseOperand> operands = new ArrayList<>(args.length);
			for (LmdbNativeKernelIr.Operand arg : args) {
				// An operand of kind 0 or a null operand makes the whole key unusable, so the
				// method returns null rather than a partial key.
				if (arg == null || arg.kind == 0) {
					return null;
				}
				operands.add(new ScalarReuseOperand(arg.kind, arg.index));
			}
			// replaySafe is always true here, because a false value already returned null above.
			return new ScalarReuseKey(plan, operands, copy.encounterOrderReplaySafe, copy.setNullOnError);
		}

		private static boolean scalarCanReuseAcrossSolutions(NativeScalarPlan plan) {
			// The plan is asked about reuse under its own scoped evaluation.
			return plan.canReuseAcrossSolutions(plan.scopedEvaluation());
		}

		boolean lowerPattern(PatternPlan pattern) {
			// Opens a fresh depth for this pattern; lowerPatternInline itself never opens one.
			openDepth();
			return lowerPatternInline(pattern);
		}

		private boolean lowerPath(PathPlan path) {
			// Only one-step paths with no named-context scope and no context slot or constant are
			// supported.
			if (path.steps.length != 1 || path.namedContextScope || path.ctx.hasSlot() || path.ctx.isConstant()) {
				reason = reasonPrefix + "path-guards";
				return false;
			}
			if (path.contexts.isEmpty()) {
				reason = reasonPrefix + "path-empty-contexts";
				return false;
			}
			PathStep step = path.steps[0];
			// A predicate that prefers a scan is declined here without recording a reason.
			if (prefersPredicateScan(step.predicate)) {
				return false;
			}
			// Only the subject-to-object orientation, positions 0 and 2, is handled.
			if (step.subjPos != 0 || step.objPos != 2) {
				reason = reasonPrefix + "path-orientation";
				return false;
			}
			// A zero-length path also matches each start node with itself, so it needs 0 hops;
			// otherwise at least 1.
			int minHops = path.zeroLength ? 0 : 1;
			LmdbNativeKernelIr.Operand subject = pathEndpoint(path.subjSlot, path.subjConst);
			LmdbNativeKernelIr.Operand object = pathEndpoint(path.objSlot, path.objConst);
			LmdbNativeKernelIr.Operand[] contexts = pathContexts(path);
			// Endpoints that may evaluate to null cannot seed an expansion.
			if ((subject != null && operandMaybeNull(subject)) || (object != null && operandMaybeNull(object))) {
				reason = reasonPrefix + "path-endpoint-maybe-null";
				return false;
			}
			int adj;
			// Forward shape: a known subject expands along outgoing adjacency into the fresh
			// object column.
			if (subject != null && object == null && path.objSlot >= 0 && slotFresh(path.objSlot)) {
				openDepth();
				adj = adjacency(step.predicate, true, false);
				currentDepthNodes()
						.add(new LmdbNativeKernelIr.PathExpand(adj, subject, newColumn(path.objSlot), minHops,
								contexts));
				// Keeps the subject slot bound when its value came from a constant rather than an
				// existing column.
				preservePathSourceBinding(path.subjSlot, subject);
				return true;
			}
			// Backward shape: a known object expands along incoming adjacency into the fresh
			// subject column.
			if (object != null && subject == null && path.subjSlot >= 0 && slotFresh(path.subjSlot)) {
				openDepth();
				adj = adjacency(step.predicate, false, false);
				currentDepthNodes()
						.add(new LmdbNativeKernelIr.PathExpand(adj, object, newColumn(path.subjSlot), minHops,
								contexts));
				preservePathSourceBinding(path.objSlot, object);
				return true;
			}
			// Both ends fresh and distinct; the same slot at both ends falls through to
			// path-shape.
			if (subject == null && object == null && path.subjSlot >= 0 && path.objSlot >= 0
					&& path.subjSlot != path.objSlot && slotFresh(path.subjSlot) && slotFresh(path.objSlot)) {
				// A zero-hop walk from every node cannot be combined with a fixed context list.
				if (minHops == 0 && contexts.length > 0) {
					reason = reasonPrefix + "path-zero-free-fixed-contexts";
					return false;
				}
				if (minHops == 0 && !scanSourcesEnabled()) {
					reason = reasonPrefix + "path-shape";
					return false;
				}
				openDepth();
				// The third argument is true only for the one-hop case.
				adj = adjacency(step.predicate, true, minHops == 1);
				int startColumn = newColumn(path.subjSlot);
				// With 0 hops every term can match itself, so all terms from scan(null, null) are
				// starts; with 1 hop a term with no edges yields nothing, so adjacency keys are
				// enough.
				if (minHops == 0) {
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateTerms(scan(null, null), startColumn));
				} else {
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(adj, startColumn, -1));
				}
				currentDepthNodes().add(new LmdbNativeKernelIr.PathExpand(adj,
						LmdbNativeKernelIr.Operand.col(startColumn), newColumn(path.objSlot), minHops, contexts));
				return true;
			}
			reason = reasonPrefix + "path-shape";
			return false;
		}

		private void preservePathSourceBinding(int slot, LmdbNativeKernelIr.Operand source) {
			// Adds the alias only when the slot exists, the source is known and the slot has no
			// column yet.
			if (slot >= 0 && source != null && slotColumn[slot] < 0) {
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(source, newColumn(slot)));
			}
		}

		private LmdbNativeKernelIr.Operand[] pathContexts(PathPlan path) {
			// Non-fixed contexts yield an empty array; PathExpand then receives no context
			// operands.
			if (!path.contexts.isFixed()) {
				return new LmdbNativeKernelIr.Operand[0];
			}
			LmdbNativeKernelIr.Operand[] contexts = new LmdbNativeKernelIr.Operand[path.contexts.ids.length];
			for (int i = 0; i < contexts.length; i++) {
				// Each fixed context id becomes a constant operand through its constant index.
				contexts[i] = LmdbNativeKernelIr.Operand.constant(constantIndex(path.contexts.ids[i]));
			}
			return contexts;
		}

		private LmdbNativeKernelIr.Operand pathEndpoint(int slot, long constant) {
			// -1 marks an endpoint without a constant.
			if (constant != -1L) {
				// A constant wins over a slot for the same endpoint.
				return LmdbNativeKernelIr.Operand.constant(constantIndex(constant));
			}
			// A missing slot gives null, as does a slot for which slotOperand yields nothing, so
			// the caller treats that end as unknown.
			return slot >= 0 ? slotOperand(slot) : null;
		}

		private boolean lowerPatternInline(PatternPlan pattern) {
			var physical = physicalPattern(pattern);
			PatternPlan physicalPattern = physical.pattern();
			// Patterns with nullable inputs go to the generic native operator using the original
			// pattern, not its physical form.
			if (hasNullableInputs(pattern)) {
				return lowerNativeOperator(pattern);
			}
			// A range pattern lowers only as a compatible scan; otherwise its specific decline
			// reason is recorded.
			if (physicalPattern.range != null) {
				if (rangeScanCompatible(physicalPattern) && lowerPatternAsScan(physicalPattern)) {
					return appendPhysicalBindings(physical, true);
				}
				reason = rangeDeclineReason(physicalPattern);
				return false;
			}
			// Scan preference is checked before any native probe so it overrides every later
			// route.
			if (preferScans && lowerPatternAsScan(physicalPattern)) {
				return appendPhysicalBindings(physical, true);
			}
			// A variable predicate is lowered as a scan when scans are preferred for variable predicates.
			if (scanVariablePredicates && !physicalPattern.p.isConstant()
					&& lowerPatternAsScan(physicalPattern)) {
				MIXED_BINDING_LOWERINGS.incrementAndGet();
				return appendPhysicalBindings(physical, true);
			}
			// A constant predicate from the configured scan predicates is lowered as a scan.
			if (scanPredicates != null && physicalPattern.p.isConstant() && !physicalPattern.p.hasSlot()
					&& scanPredicates.contains(physicalPattern.p.constant)
					&& lowerPatternAsScan(physicalPattern)) {
				MIXED_BINDING_LOWERINGS.incrementAndGet();
				return appendPhysicalBindings(physical, true);
			}
			// A context-bearing pattern can only lower natively when context columns are enabled and its
			// contexts are not a fixed set.
			boolean ctxBearing = physicalPattern.namedContextScope || physicalPattern.c.isConstant()
					|| physicalPattern.c.hasSlot() || physicalPattern.contexts.isFixed();
			boolean equalityEligible = LmdbNativeKernelLowering.contextColumnsEnabled()
					&& !physicalPattern.contexts.isFixed();
			// A context that is both constant and slot at once is never lowerable.
			boolean ctxLowerable = ctxBearing && equalityEligible
					&& (!physicalPattern.c.isConstant() || !physicalPattern.c.hasSlot());
			// Variable-predicate lowering also needs no repeated slot and no demanded statement
			// order.
			boolean variablePredicate = !physicalPattern.p.isConstant() && !physicalPattern.hasRepeatedSlot()
					&& (!ctxBearing || ctxLowerable)
					&& physicalPattern.statementOrder == null;
			if (variablePredicate && lowerVariablePredicatePattern(physicalPattern, ctxLowerable)) {
				return appendPhysicalBindings(physical, true);
			}
			// Shapes the constant-predicate probes below cannot express fall back to a scan, or
			// decline with pattern-guards.
			if (physicalPattern.hasRepeatedSlot() || !physicalPattern.p.isConstant() || physicalPattern.p.hasSlot()
					|| (ctxBearing && !ctxLowerable)) {
				if (lowerPatternAsScan(physicalPattern)) {
					return appendPhysicalBindings(physical, true);
				}
				reason = reasonPrefix + "pattern-guards";
				return false;
			}
			// A pattern with a demanded statement order is only lowered through the scan path.
			if (physicalPattern.statementOrder != null) {
				if (lowerPatternAsScan(physicalPattern)) {
					return appendPhysicalBindings(physical, true);
				}
				reason = reasonPrefix + "pattern-ordered-scan";
				return false;
			}
			// ctxMatch filters by a known context, ctxProject writes the context into a new
			// column, and ctxExclude comes from named-context scope.
			LmdbNativeKernelIr.Operand ctxMatch = null;
			boolean ctxProject = false;
			boolean ctxExclude = physicalPattern.namedContextScope;
			if (ctxLowerable) {
				if (physicalPattern.c.isConstant()) {
					ctxMatch = LmdbNativeKernelIr.Operand.constant(constantIndex(physicalPattern.c.constant));
				} else if (physicalPattern.c.hasSlot()) {
					// A bound context slot is matched like a constant; an unbound one is projected into a column.
					LmdbNativeKernelIr.Operand bound = slotOperand(physicalPattern.c.slot);
					if (bound != null) {
						ctxMatch = bound;
					} else {
						ctxProject = true;
					}
				}
			}
			boolean ctxActive = ctxMatch != null || ctxProject || ctxExclude;
			// Constant subject, fresh object: enumerate the object domain directly.
			if (!ctxActive && physicalPattern.s.isConstant() && !physicalPattern.s.hasSlot()
					&& !physicalPattern.o.isConstant() && physicalPattern.o.hasSlot()
					&& slotFresh(physicalPattern.o.slot)) {
				int objectDomain = patternDomainIndex(physicalPattern.p.constant, physicalPattern.s.constant, true);
				int objectColumn = newColumn(physicalPattern.o.slot);
				// When the domain keeps a semantic order, the new column is recorded as ordered by
				// that domain.
				boolean sortedKeys = patternDomainHasSemanticOrder();
				if (sortedKeys) {
					markOrderedDomain(objectColumn, objectDomain);
				}
				currentDepthNodes().add(
						new LmdbNativeKernelIr.EnumerateDomain(objectDomain, objectColumn, false, null, sortedKeys));
				return appendPhysicalBindings(physical, true);
			}
			// Constant object, fresh subject: enumerate the subject domain directly.
			if (!ctxActive && physicalPattern.o.isConstant() && !physicalPattern.o.hasSlot()
					&& !physicalPattern.s.isConstant() && physicalPattern.s.hasSlot()
					&& slotFresh(physicalPattern.s.slot)) {
				int subjectDomain = patternDomainIndex(physicalPattern.p.constant, physicalPattern.o.constant,
						false);
				int subjectColumn = newColumn(physicalPattern.s.slot);
				boolean sortedKeys = patternDomainHasSemanticOrder();
				if (sortedKeys) {
					markOrderedDomain(subjectColumn, subjectDomain);
				}
				currentDepthNodes().add(
						new LmdbNativeKernelIr.EnumerateDomain(subjectDomain, subjectColumn, false, null,
								sortedKeys));
				// Only the subject branch marks the slot as assured; the object-domain branch
				// above does not.
				assuredMask |= 1L << physicalPattern.s.slot;
				return appendPhysicalBindings(physical, true);
			}
			LmdbNativeKernelIr.Operand subjectOperand = operandOf(physicalPattern.s);
			LmdbNativeKernelIr.Operand objectOperand = operandOf(physicalPattern.o);
			// The subject slot is marked assured before the shape is checked, so the bit stays set
			// even if the pattern is declined below.
			if (physicalPattern.s.hasSlot()) {
				assuredMask |= 1L << physicalPattern.s.slot;
			}
			// A context column is created only when the context is projected; -1 means none.
			if (subjectOperand != null && objectOperand == null && physicalPattern.o.hasSlot()) {
				// Forward: s is known — probe for o.
				int adj = adjacency(physicalPattern.p.constant, true, false);
				currentDepthNodes().add(new LmdbNativeKernelIr.Probe(adj, subjectOperand,
						newColumn(physicalPattern.o.slot), ctxProject ? newColumn(physicalPattern.c.slot) : -1,
						ctxMatch, ctxExclude));
				witnessCtxLowering(ctxActive);
				return appendPhysicalBindings(physical, true);
			}
			if (objectOperand != null && subjectOperand == null && physicalPattern.s.hasSlot()) {
				// Backward: o is known — probe for s.
				int adj = adjacency(physicalPattern.p.constant, false, false);
				currentDepthNodes().add(new LmdbNativeKernelIr.Probe(adj, objectOperand,
						newColumn(physicalPattern.s.slot), ctxProject ? newColumn(physicalPattern.c.slot) : -1,
						ctxMatch, ctxExclude));
				witnessCtxLowering(ctxActive);
				return appendPhysicalBindings(physical, true);
			}
			// ProbeClose carries no context operands, so any active context sends the pair through
			// a scan instead.
			if (subjectOperand != null && objectOperand != null) {
				// Both ends known: close the pair, or scan when a context constraint applies.
				if (ctxActive) {
					if (lowerPatternAsScan(physicalPattern)) {
						return appendPhysicalBindings(physical, true);
					}
					reason = reasonPrefix + "pattern-ctx-shape";
					return false;
				}
				int adj = adjacency(physicalPattern.p.constant, true, false);
				currentDepthNodes().add(
						new LmdbNativeKernelIr.ProbeClose(adj, subjectOperand, objectOperand, true,
								LmdbNativeKernelIr.probeCloseSeekEnabled()));
				return appendPhysicalBindings(physical, true);
			}
			// Both fresh: walk the adjacency keys into the subject column and their values into
			// the object column.
			if (subjectOperand == null && objectOperand == null && physicalPattern.s.hasSlot()
					&& physicalPattern.o.hasSlot()) {
				int adj = adjacency(physicalPattern.p.constant, true, true);
				int keyColumn = newColumn(physicalPattern.s.slot);
				int valueColumn = newColumn(physicalPattern.o.slot);
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(adj, keyColumn, valueColumn,
						ctxProject ? newColumn(physicalPattern.c.slot) : -1, ctxMatch, ctxExclude));
				witnessCtxLowering(ctxActive);
				return appendPhysicalBindings(physical, true);
			}
			// Any other mix, such as a constant endpoint paired with a bound slot in this branch,
			// ends here.
			reason = reasonPrefix + "pattern-shape";
			return false;
		}

		/**
		 * Lowers a pattern whose predicate position is a variable slot. A bound predicate probes or walks the
		 * dynamic and wildcard views; a fresh predicate slot is enumerated into its own column.
		 */
		private boolean lowerVariablePredicatePattern(PatternPlan pattern, boolean ctxLowerable) {
			// When node predicates are enabled, a fresh predicate is read from the node-predicate
			// view rather than the wildcard view.
			boolean projection = LmdbNativeKernelIr.nodePredicatesEnabled();
			boolean wildcard = true;
			if (pattern.p.isConstant() || !pattern.p.hasSlot()) {
				return false;
			}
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
			// A non-null operand means the predicate slot already has a value from an earlier
			// step.
			LmdbNativeKernelIr.Operand predOperand = slotOperand(pattern.p.slot);
			if (predOperand != null) {
				// The predicate is already bound: probe or walk with it as an operand.
				if (subject != null && object == null && pattern.o.hasSlot()
						&& slotFresh(pattern.o.slot)) {
					// dynamicView(true) reads in the forward direction and false in the backward
					// direction, matching which endpoint is known.
					int view = dynamicView(true);
					currentDepthNodes().add(new LmdbNativeKernelIr.ProbeVariable(view, true, subject, predOperand,
							newColumn(pattern.o.slot),
							ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch,
							ctxExclude));
				} else if (object != null && subject == null && pattern.s.hasSlot()
						&& slotFresh(pattern.s.slot)) {
					int view = dynamicView(false);
					currentDepthNodes().add(new LmdbNativeKernelIr.ProbeVariable(view, false, object, predOperand,
							newColumn(pattern.s.slot),
							ctxProject ? newColumn(pattern.c.slot) : -1, ctxMatch,
							ctxExclude));
					assuredMask |= 1L << pattern.s.slot;
				} else if (subject != null && object != null && !ctxActive) {
					int view = dynamicView(true);
					currentDepthNodes().add(new LmdbNativeKernelIr.ProbeClose(view, true, predOperand, subject,
							object, true, LmdbNativeKernelIr.probeCloseSeekEnabled()));
				} else if (subject == null && object == null && pattern.s.hasSlot()
						&& pattern.o.hasSlot() && slotFresh(pattern.s.slot)
						&& slotFresh(pattern.o.slot) && wildcard) {
					// Both endpoints fresh: walk all (s, o) pairs of the bound predicate.
					int view = wildcardView(true);
					currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(view, true, predOperand,
							newColumn(pattern.s.slot), newColumn(pattern.o.slot),
							ctxProject ? newColumn(pattern.c.slot) : -1,
							ctxMatch, ctxExclude, false, null));
					assuredMask |= 1L << pattern.s.slot;
				} else {
					// Returning false lets lowerPatternInline try its scan fallback.
					return false;
				}
				witnessCtxLowering(ctxActive);
				VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				return true;
			}
			// A predicate slot that is bound but gives no operand cannot be enumerated.
			if (!slotFresh(pattern.p.slot)) {
				return false;
			}
			if (subject != null && object == null && pattern.o.hasSlot() && slotFresh(pattern.o.slot)) {
				// Unbound predicate through a known subject: enumerate its predicates and objects.
				int column = newColumn(pattern.p.slot);
				boolean proj = projection;
				int view = proj ? nodePredicateView(true) : wildcardView(true);
				// The second argument is true only when the wildcard view is used instead of the
				// node-predicate view.
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumeratePredicates(view, !proj, true,
						LmdbWildcardPhysicalDemand.Demand.PAYLOAD, subject, null, column,
						newColumn(pattern.o.slot),
						ctxProject ? newColumn(pattern.c.slot) : -1,
						ctxMatch, ctxExclude));
			} else if (object != null && subject == null && pattern.s.hasSlot() && slotFresh(pattern.s.slot)) {
				// Unbound predicate through a known object: enumerate its predicates and subjects.
				int column = newColumn(pattern.p.slot);
				boolean proj = projection;
				int view = proj ? nodePredicateView(false) : wildcardView(false);
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumeratePredicates(view, !proj, false,
						LmdbWildcardPhysicalDemand.Demand.PAYLOAD, object, null, column,
						newColumn(pattern.s.slot),
						ctxProject ? newColumn(pattern.c.slot) : -1,
						ctxMatch, ctxExclude));
				assuredMask |= 1L << pattern.s.slot;
			} else if (subject != null && object != null && wildcard) {
				// Both endpoints known: enumerate the predicates connecting the pair.
				int column = newColumn(pattern.p.slot);
				int view = wildcardView(true);
				// The object column is -1 because the object is already known.
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumeratePredicates(view, true, true,
						LmdbWildcardPhysicalDemand.Demand.PAYLOAD, subject, object, column,
						-1,
						ctxProject ? newColumn(pattern.c.slot) : -1,
						ctxMatch, ctxExclude));
			} else if (subject == null && object == null && pattern.s.hasSlot() && pattern.o.hasSlot()
					&& slotFresh(pattern.s.slot) && slotFresh(pattern.o.slot) && wildcard) {
				// Nothing bound: enumerate every (s, p, o).
				int column = newColumn(pattern.p.slot);
				int view = wildcardView(true);
				// With nothing bound, every statement fills the subject, predicate and object
				// columns.
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateWildcard(view, true,
						LmdbWildcardPhysicalDemand.Demand.PAYLOAD, newColumn(pattern.s.slot), column,
						newColumn(pattern.o.slot),
						ctxProject ? newColumn(pattern.c.slot) : -1,
						ctxMatch, ctxExclude));
				assuredMask |= 1L << pattern.s.slot;
			} else {
				return false;
			}
			witnessCtxLowering(ctxActive);
			VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
			return true;
		}

		private void witnessCtxLowering(boolean ctxActive) {
			// Counted only when at least one of match, projection or exclusion was active.
			if (ctxActive) {
				CONTEXT_COLUMN_LOWERINGS.incrementAndGet();
			}
		}
	}
}

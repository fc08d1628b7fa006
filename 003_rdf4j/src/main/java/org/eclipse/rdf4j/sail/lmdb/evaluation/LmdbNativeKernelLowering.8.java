/*
 * Lowers parts of a query plan (triple patterns, multi-value patterns, VALUES blocks and filters)
 * into native kernel IR nodes and gathers them in a Builder. The Builder also collects the
 * constants, key domains, filter hooks, scan sites and columns that those nodes refer to by index.
 * Each lowering method either appends nodes to the current depth and returns true, or returns
 * false, sometimes after setting a decline reason, so the caller can take another route.
 * lowerFilter tries routes in a fixed order: id comparison, exists witness, hook filter, row
 * witness, and finally the residual list. Witness attempts run under a snapshot that truncates
 * every list back to its size before the attempt if the attempt fails.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

@Experimental
final class LmdbNativeKernelLowering {

	/**
	 * Process-wide counter, incremented once for each witness attempt that succeeds in
	 * lowerWitnessWithRollback(NativeBooleanFilter).
	 */
	static final AtomicLong ROW_EXISTS_LOWERINGS = new AtomicLong();

		/**
		 * Counts the exists-family witness lowerings in lowerFilter whose filter has a
		 * non-negative mask; each of these also increments ROW_EXISTS_LOWERINGS.
		 */
		static final AtomicLong PLACEABLE_WITNESS_LOWERINGS = new AtomicLong();

		/**
		 * Collects the native kernel nodes, constants, domains and hooks produced while lowering a plan.
		 */
		static final class Builder {
			/**
			 * Supplies the evaluation scope that filterReusable checks for query-scoped filters.
			 */
			final RowState row;
			/**
			 * Bit i set means slot i is bound on entry; lowerMultiValuePattern and lowerValues
			 * will not drive such a slot with a domain.
			 */
			final long entryMask;
			/**
			 * Prepended to every decline reason; witness lowering is attempted only when it is
			 * empty.
			 */
			final String reasonPrefix;
			/**
			 * When false, lowerPatternAsScan declines every pattern whose context scope is fixed.
			 */
			boolean allowFixedContexts;

			/** Slots guaranteed bound on every native row. */
			long assuredMask;

			/** The construct that declined. */
			String reason;

			/**
			 * Filters whose placement depth is -1, meaning no depth has to be opened before they
			 * run.
			 */
			final List<LmdbNativeKernelIr.Node> entryDepthFilters = new ArrayList<>();
			/**
			 * One filter list per opened depth, indexed by placement depth in placeFilter.
			 */
			final List<List<LmdbNativeKernelIr.Node>> filtersPerDepth = new ArrayList<>();
			/** Lowest depth a filter may be placed at; -1 allows the entry depth. */
			int filterDepthFloor = -1;
			/**
			 * Operands refer to entries here by the index that constantIndex returns.
			 */
			final List<Long> constants = new ArrayList<>();
			final List<Integer> entrySlotIds = new ArrayList<>();
			/**
			 * EnumerateDomain and FilterInConstants nodes refer to a request by its position in
			 * this list.
			 */
			final List<LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();
			/**
			 * Restored to its earlier value when a witness attempt is rolled back.
			 */
			long optionalColMask;
			final List<LmdbNativeKernelBindings.AdjacencyRequest> adjacencies = new ArrayList<>();
			final List<LmdbNativeKernelBindings.FilterHook> filterHooks = new ArrayList<>();
			/**
			 * Cleared at the start of every lowerFilter call, so entries never carry over from one
			 * filter to the next.
			 */
			final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();
			/**
			 * Parallel to columnOrderedDomains: rollback removes one entry from each list
			 * together, so both lists must always have the same length. Scratch columns hold a
			 * negative engine slot here.
			 */
			final List<Integer> columnEngineSlots = new ArrayList<>();
			final List<Integer> columnOrderedDomains = new ArrayList<>();
			/**
			 * Filters that no native route accepted; lowerFilter appends here only after every
			 * other route has declined.
			 */
			final List<MaskedFilter> residualFilters = new ArrayList<>();
			final List<MaskedFilter> kernelResiduals = new ArrayList<>();
			final List<LmdbNativeKernelBindings.ScanSite> scanSites = new ArrayList<>();

			/**
			 * Column for each engine slot, negative while the slot has no column;
			 * lowerMultiValuePattern drives a slot only while this is negative.
			 */
			final int[] slotColumn;

		private boolean lowerPatternAsScan(PatternPlan pattern) {
			if (!scanSourcesEnabled()) {
				return false;
			}
			if (pattern.contexts.isFixed() && !allowFixedContexts) {
				return false;
			}
			if (pattern.contexts.isEmpty()
					|| pattern.s.bindConstant || pattern.o.bindConstant
					|| pattern.p.bindConstant || pattern.c.bindConstant) {
				return false; // an empty context scope or a bind-constant term stays with the iterator
			}
			if (pattern.contexts.isFixed() && pattern.contexts.ids.length > 1
					&& pattern.statementOrder != null) {
				return false; // ordered scans over several fixed graphs are not merged
			}
			if (pattern.namedContextScope && !pattern.c.hasSlot() && !pattern.c.isConstant()) {
				return false; // the named-graph selector needs a context column to read
			}
			// Positions 0 to 3 are subject, predicate, object and context. terms holds a bound
			// operand and outCols holds an output column for each position, and claimedSlots
			// records which slot wrote s, p or o so that a later repeat of the same slot can be
			// found.
			LmdbNativeKernelIr.Operand[] terms = new LmdbNativeKernelIr.Operand[4];
			int[] outCols = { -1, -1, -1, -1 };
			int[] claimedSlots = { -1, -1, -1 };
			List<LmdbNativeKernelIr.Node> repeats = new ArrayList<>(0);
			// The && chain stops at the first term that is neither a usable operand nor a
			// variable, and the whole pattern is then declined.
			if (scanTerm(pattern.s, 0, terms, outCols, claimedSlots, repeats)
					&& scanTerm(pattern.p, 1, terms, outCols, claimedSlots, repeats)
					&& scanTerm(pattern.o, 2, terms, outCols, claimedSlots, repeats)) {
				LmdbNativeKernelIr.Operand contextOperand = null;
				// The context takes a constant first, then an operand for its slot, and only
				// otherwise a new output column.
				if (pattern.c.isConstant()) {
					contextOperand = LmdbNativeKernelIr.Operand.constant(constantIndex(pattern.c.constant));
				} else if (pattern.c.hasSlot()) {
					contextOperand = operandOf(pattern.c);
				}
				if (pattern.c.hasSlot()) {
					if (contextOperand != null) {
						terms[3] = contextOperand;
					} else {
						outCols[3] = newColumn(pattern.c.slot);
					}
				} else if (contextOperand != null) {
					terms[3] = contextOperand; // constant context: a fixed bound field, no column
				}
				// When every position is a bound field, a scratch column in the context position
				// gives the scan at least one output column.
				if (outCols[0] < 0 && outCols[1] < 0 && outCols[2] < 0 && outCols[3] < 0) {
					outCols[3] = scratchColumn();
				}
				// a scanned subject is always bound
				if (pattern.s.hasSlot()) {
					assuredMask |= 1L << pattern.s.slot;
				}
				// A fixed scope is expanded into one scan per graph id; this can still decline
				// when a constant context lies outside the scope.
				if (pattern.contexts.isFixed()) {
					if (!lowerFixedContextScans(pattern, terms, outCols, contextOperand)) {
						return false;
					}
				} else {
					currentDepthNodes().add(new LmdbNativeKernelIr.ScanQuad(
							scan(pattern.statementOrder, pattern.range, false), terms, outCols));
				}
				// Repeat-equality filters go after the scan because they compare columns that the
				// scan writes.
				currentDepthNodes().addAll(repeats);
				if (pattern.namedContextScope) {
					// GRAPH g { ... } excludes the default graph (context id 0)
					LmdbNativeKernelIr.Operand projectedContext = contextOperand != null
							? contextOperand
							: LmdbNativeKernelIr.Operand.col(outCols[3]);
					// A true first argument makes the comparison not-equal (lowerIdFilter passes
					// op == NE in this position), so only rows whose context differs from id 0 are
					// kept.
					currentDepthNodes().add(new LmdbNativeKernelIr.FilterCompareId(true,
							projectedContext, LmdbNativeKernelIr.Operand.constant(constantIndex(0L))));
				}
				return true;
			}
			return false;
		}

		/**
		 * Expands a fixed context scope into one context-bound scan per graph id; several graph ids are
		 * combined under a union.
		 */
		private boolean lowerFixedContextScans(PatternPlan pattern, LmdbNativeKernelIr.Operand[] terms,
				int[] outCols,
				LmdbNativeKernelIr.Operand contextOperand) {
			long[] contextIds;
			if (pattern.c.isConstant()) {
				// a constant context must be one of the scope ids
				if (!pattern.contexts.contains(pattern.c.constant)) {
					return false;
				}
				// A constant context narrows the expansion to that single graph id.
				contextIds = new long[] { pattern.c.constant };
			} else {
				contextIds = pattern.contexts.ids;
			}
			// With a single id no union is built and the one arm is appended inline; for example
			// ids {3, 7} give two arms, each a ScanQuad with its own context constant, wrapped in
			// a Union.
			List<List<LmdbNativeKernelIr.Node>> branches =
					contextIds.length > 1 ? new ArrayList<>(contextIds.length) : null;
			for (long contextId : contextIds) {
				LmdbNativeKernelIr.Operand fixedContext =
						LmdbNativeKernelIr.Operand.constant(constantIndex(contextId));
				// Each arm gets its own copy of terms so that setting the context does not affect
				// other arms, while all arms share outCols and so write the same columns.
				LmdbNativeKernelIr.Operand[] armTerms = terms.clone();
				armTerms[3] = fixedContext;
				List<LmdbNativeKernelIr.Node> arm = new ArrayList<>(2);
				// A context variable that is already bound gets an equality check against this
				// arm's graph id before the scan.
				if (pattern.c.hasSlot() && contextOperand != null) {
					// a bound context must match this arm's graph id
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
				currentDepthNodes().add(new LmdbNativeKernelIr.Union(branches));
			}
			return true;
		}

		private boolean rangeScanCompatible(PatternPlan pattern) {
			// Delegates to the static check, passing slotFresh as the per-slot test.
			return LmdbNativeKernelLowering.rangeScanCompatible(pattern, this::slotFresh);
		}

		/** Decline reason describing the pattern's key range. */
		private String rangeDeclineReason(PatternPlan pattern) {
			// Null low or high keys are reported as open; for example the string has the form
			// pattern-range[index=...,plannedIndex=...,low=open,high=bounded,firstVarying=...].
			return reasonPrefix + "pattern-range[index=" + pattern.range.indexFieldSeq()
					+ ",plannedIndex=" + pattern.indexName
					+ ",low=" + (pattern.range.lowKey() == null ? "open" : "bounded")
					+ ",high=" + (pattern.range.highKeyExclusive() == null ? "open" : "bounded")
					+ ",firstVarying=" + pattern.range.firstVaryingField() + "]";
		}

		private boolean scanTerm(Term term, int position, LmdbNativeKernelIr.Operand[] terms, int[] outCols,
				int[] claimedSlots, List<LmdbNativeKernelIr.Node> repeats) {
			// Checks run in order: repeat of an earlier variable, then bound operand, then new
			// column.
			if (term.hasSlot()) {
				// Only earlier positions are compared, so the first occurrence owns the real
				// column. For ?x p ?x the subject gets a new column, and the object then finds
				// claimedSlots[0] equal to its slot and gets a scratch column plus an equality
				// filter between the two columns.
				for (int earlier = 0; earlier < position; earlier++) {
					if (claimedSlots[earlier] == term.slot) {
						int repeatColumn = scratchColumn(); // a repeated variable: equality constraint
						outCols[position] = repeatColumn;
						claimedSlots[position] = term.slot;
						repeats.add(new LmdbNativeKernelIr.FilterCompareId(false,
								LmdbNativeKernelIr.Operand.col(outCols[earlier]),
								LmdbNativeKernelIr.Operand.col(repeatColumn)));
						return true;
					}
				}
			}
			// A non-null operand makes this position a bound field of the scan and produces no
			// output column.
			LmdbNativeKernelIr.Operand operand = operandOf(term);
			if (operand != null) {
				terms[position] = operand;
				return true;
			}
			// A term with no operand and no slot cannot be scanned, so the whole pattern is
			// declined.
			if (!term.hasSlot()) {
				return false;
			}
			outCols[position] = newColumn(term.slot); // an unbound variable gets a new column
			claimedSlots[position] = term.slot;
			return true;
		}

		boolean lowerMultiValuePattern(MultiValuePatternPlan plan) {
			// Without a fallback pattern there is nothing to join against the driven slot.
			if (plan.fallback == null) {
				reason = reasonPrefix + "multi-value-no-fallback";
				return false;
			}
			int slot = plan.constrainedSlot;
			// The slot is driven only when it is valid, not bound at entry and has no column yet.
			// For example constants {a, b, c} give an exact domain of arity 3, and the fallback
			// pattern is then lowered with the slot bound.
			if (slot >= 0 && (entryMask >>> slot & 1L) != 1L && slotColumn[slot] < 0) {
				// drive the slot with the constants: exact domain, arity = constants.length
				openDepth();
				keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(plan.constants.clone()));
				int domain = keyDomains.size() - 1;
				int column = newColumn(slot);
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateDomain(domain, column, true,
						"ExactDomainDrive(slot=" + slot + ",arity=" + plan.constants.length + ")"));
				return lowerPatternInline(plan.fallback);
			}
			reason = reasonPrefix + "multi-value-slot-bound";
			return false;
		}

		boolean lowerValues(ValuesPlan plan) {
			// The fast path needs every row to bind all slots, exactly one produced slot, and that
			// slot neither bound at entry nor already in an available column. For example VALUES
			// ?x { a b c } becomes the domain [a, b, c] enumerated into a new column.
			if (plan.bindsAllSlotsEveryRow && Long.bitCount(plan.producedMask()) == 1
					&& (plan.producedMask() & (entryMask | availableColumnMask())) == 0L) {
				// The single set bit of the produced mask is the slot index.
				int slot = Long.numberOfTrailingZeros(plan.producedMask());
				long[] domain = new long[plan.rows.length];
				for (int i = 0; i < plan.rows.length; i++) {
					ValuesRow valuesRow = plan.rows[i];
					// -1 marks that no binding for the slot was found in this row.
					long id = -1L;
					for (int j = 0; j < valuesRow.slots.length; j++) {
						if (valuesRow.slots[j] == slot) {
							id = valuesRow.values[j];
							break;
						}
					}
					if (id == -1L) {
						reason = reasonPrefix + "values-missing-binding";
						return false; // a row that does not bind the slot has no constant to drive
					}
					domain[i] = id;
				}
				openDepth();
				keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(domain));
				int domainIndex = keyDomains.size() - 1;
				int column = newColumn(slot);
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateDomain(domainIndex, column));
				return true;
			}
			// Multi-slot VALUES blocks, and blocks whose rows may leave a slot unbound, go through
			// the general operator lowering.
			return lowerNativeOperator(plan);
		}

		void lowerFilter(MaskedFilter masked) {
			reusableScalars.clear();
			// The filter form returned here is what the instanceof checks in lowerIdFilter test.
			NativeBooleanFilter filter = inspectFilter(masked.filter);
			if (lowerIdFilter(filter)) {
				return;
			}
			// Exists-family filters try the witness route before the hook route, but only when
			// rows can exist natively and the decline prefix is empty.
			if (rowExistsEnabled() && reasonPrefix.isEmpty() && existsFamily(filter)
					&& lowerWitnessWithRollback(masked.filter)) {
				if (masked.mask >= 0L) {
					PLACEABLE_WITNESS_LOWERINGS.incrementAndGet();
				}
				return;
			}
			if (lowerHookFilter(masked)) {
				return;
			}
			// Reached only after the hook route declines; lowerRowWitness handles only negative
			// masks, which lowerHookFilter always rejects.
			if (lowerRowWitness(masked)) {
				return;
			}
			residualFilters.add(masked);
		}

		private boolean lowerRowWitness(MaskedFilter masked) {
			if (!rowExistsEnabled() || masked.mask >= 0L || !reasonPrefix.isEmpty()) {
				return false;
			}
			return lowerWitnessWithRollback(masked.filter);
		}

		private boolean lowerWitnessWithRollback(NativeBooleanFilter filter) {
			// A success here is counted once in ROW_EXISTS_LOWERINGS, whichever caller made the
			// attempt.
			if (lowerWitnessWithRollback(() -> lowerWitness(filter, false))) {
				ROW_EXISTS_LOWERINGS.incrementAndGet();
				return true;
			}
			return false;
		}

		private boolean lowerWitnessWithRollback(BooleanSupplier attempt) {
			// Records the size of every append-only list, plus the optional mask and the reason,
			// so that a failed attempt can be undone by truncation.
			int adjacencyMark = adjacencies.size();
			int constantMark = constants.size();
			int entryMark = entrySlotIds.size();
			int keyDomainMark = keyDomains.size();
			int filterHookMark = filterHooks.size();
			int scanMark = scanSites.size();
			int residualMark = kernelResiduals.size();
			int columnMark = columnEngineSlots.size();
			long optionalMaskBefore = optionalColMask;
			int entryFilterMark = entryDepthFilters.size();
			// Marks are taken only for depths that already exist when the attempt starts.
			int[] depthFilterMarks = new int[filtersPerDepth.size()];
			for (int depth = 0; depth < filtersPerDepth.size(); depth++) {
				depthFilterMarks[depth] = filtersPerDepth.get(depth).size();
			}
			String reasonBefore = reason;
			boolean lowered = attempt.getAsBoolean();
			// columns added by the attempt are scratch columns without an engine slot
			assert columnEngineSlots.subList(columnMark, columnEngineSlots.size()).stream()
					.allMatch(slot -> slot < 0);
			// On success everything the attempt appended is kept.
			if (lowered) {
				return true;
			}
			while (adjacencies.size() > adjacencyMark) {
				adjacencies.remove(adjacencies.size() - 1);
			}
			while (constants.size() > constantMark) {
				constants.remove(constants.size() - 1);
			}
			while (entrySlotIds.size() > entryMark) {
				entrySlotIds.remove(entrySlotIds.size() - 1);
			}
			while (keyDomains.size() > keyDomainMark) {
				keyDomains.remove(keyDomains.size() - 1);
			}
			while (filterHooks.size() > filterHookMark) {
				filterHooks.remove(filterHooks.size() - 1);
			}
			while (scanSites.size() > scanMark) {
				scanSites.remove(scanSites.size() - 1);
			}
			while (kernelResiduals.size() > residualMark) {
				kernelResiduals.remove(kernelResiduals.size() - 1);
			}
			while (entryDepthFilters.size() > entryFilterMark) {
				entryDepthFilters.remove(entryDepthFilters.size() - 1);
			}
			for (int depth = 0; depth < depthFilterMarks.length; depth++) {
				List<LmdbNativeKernelIr.Node> depthFilters = filtersPerDepth.get(depth);
				while (depthFilters.size() > depthFilterMarks[depth]) {
					depthFilters.remove(depthFilters.size() - 1);
				}
			}
			// Engine slots and ordered domains are removed in step, which keeps the two parallel
			// lists the same length.
			while (columnEngineSlots.size() > columnMark) {
				columnEngineSlots.remove(columnEngineSlots.size() - 1);
				columnOrderedDomains.remove(columnOrderedDomains.size() - 1);
			}
			optionalColMask = optionalMaskBefore;
			// Restoring the reason keeps a failed attempt's decline message from reaching the
			// routes tried after it.
			reason = reasonBefore;
			return false;
		}

		private boolean lowerIdFilter(NativeBooleanFilter filter) {
			if (filter instanceof OrderedSlotCompareFilter compare) {
				if (compare.op != Compare.CompareOp.EQ && compare.op != Compare.CompareOp.NE) {
					return false; // relational ops go through the cached hook path
				}
				// two id-equal UNBOUND operands are NOT equal in SPARQL (Unbound = Unbound -> error ->
				// false), so an id compare is sound only with a guaranteed-bound side. Neither side is
				// guaranteed -> bail to the hook rather than risk a SPARQL-invalid row.
				boolean sound = (assuredMask >>> compare.leftSlot & 1L) == 1L
						|| (assuredMask >>> compare.rightSlot & 1L) == 1L;
				// A null operand means the slot cannot be read natively here, so the comparison
				// falls to the hook.
				LmdbNativeKernelIr.Operand left = expressionOperand(compare.leftSlot);
				LmdbNativeKernelIr.Operand right = expressionOperand(compare.rightSlot);
				if (sound && left != null && right != null
						&& !operandMaybeNull(left) && !operandMaybeNull(right)) {
					// The node goes at the deeper of the two operand depths; for example depths 0
					// and 2 place it at depth 2, unless the floor is higher.
					placeFilter(
							new LmdbNativeKernelIr.FilterCompareId(compare.op == Compare.CompareOp.NE, left, right),
							Math.max(operandDepth(left), operandDepth(right)));
					return true;
				}
				return false;
			}
			if (filter instanceof CachedCompareFilter compare) {
				if (compare.op != Compare.CompareOp.EQ && compare.op != Compare.CompareOp.NE) {
					return false; // relational ops go through the cached hook path, never the IR
				}
				// an id compare is sound only for a guaranteed-bound slot side or a safe resource-id
				// constant; otherwise bail to the hook scalar, which handles SPARQL unbound semantics.
				boolean sound = (assuredMask >>> compare.slot & 1L) == 1L
						|| LmdbNativeAggregateCompiler.safeResourceId(compare.constant);
				LmdbNativeKernelIr.Operand slotSide = expressionOperand(compare.slot);
				if (sound && slotSide != null && !operandMaybeNull(slotSide)) {
					LmdbNativeKernelIr.Operand constSide =
							LmdbNativeKernelIr.Operand.constant(constantIndex(compare.constant));
					placeFilter(new LmdbNativeKernelIr.FilterCompareId(
							compare.op == Compare.CompareOp.NE, slotSide, constSide), operandDepth(slotSide));
					return true;
				}
				return false; // unbound / unsafe constant: the hook scalar keeps SPARQL semantics
			}
			if (filter instanceof ValueSetFilter membership) {
				// Every accepted id must be a safe resource id; one unsafe id declines the whole
				// membership test.
				LmdbNativeKernelIr.Operand slotSide = expressionOperand(membership.slot);
				if (slotSide != null && !operandMaybeNull(slotSide)) {
					int[] indices = new int[membership.accepted.length];
					for (int i = 0; i < membership.accepted.length; i++) {
						if (!LmdbNativeAggregateCompiler.safeResourceId(membership.accepted[i])) {
							return false; // not a safe resource id: leave it to the hook
						}
						indices[i] = constantIndex(membership.accepted[i]);
					}
					// The accepted id set also serves as a key domain for the filtered column.
					keyDomains.add(
							new LmdbNativeKernelBindings.DomainRequest(
									membership.accepted.clone()));
					// The new key domain's index is passed to the node together with the constant
					// indices.
					int sipDomain = keyDomains.size() - 1;
					placeFilter(new LmdbNativeKernelIr.FilterInConstants(
							slotSide, indices, sipDomain, "ValueSetFilter(slot=" + membership.slot + ")"),
							operandDepth(slotSide));
					return true;
				}
				return false; // unbound rows are error -> false membership: the hook keeps SPARQL semantics
			}
			return false;
		}

		/**
		 * Lowers a filter over at most three slots into a hook node; date and ordered-integer comparisons
		 * against a constant get specialized nodes.
		 */
		private boolean lowerHookFilter(MaskedFilter masked) {
			long mask = masked.mask;
			// A negative mask, or one covering more than three slots, is left to the routes tried
			// after this one.
			if (mask < 0L || Long.bitCount(mask) > 3) {
				return false;
			}
			int bits = Long.bitCount(mask);
			int[] argSlots = new int[bits];
			LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
			int filterDepth = -1;
			int out = 0;
			// Bits are scanned from 0 upward, so argSlots is in ascending order; for example mask
			// 0b1010 gives argSlots [1, 3].
			for (int slot = 0; slot < 64; slot++) {
				if (((mask >>> slot) & 1L) != 0L) {
					LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
					if (operand == null) {
						return false;
					}
					argSlots[out] = slot;
					args[out] = operand;
					filterDepth = Math.max(filterDepth, operandDepth(operand));
					out++;
				}
			}
			NativeBooleanFilter delegate = inspectFilter(masked.filter);
			// The hook is registered before the node type is chosen, and every node variant refers
			// to it by this index.
			filterHooks.add(new LmdbNativeKernelBindings.FilterHook(masked, argSlots));
			int filterId = filterHooks.size() - 1;
			// A one-slot comparison against a constant whose id type is 21 becomes a
			// FilterDateCompare.
			if (bits == 1 && delegate instanceof CachedCompareFilter compare
					&& compare.slot == argSlots[0] && ValueIds.getIdType(compare.constant) == 21) {
				placeFilter(new LmdbNativeKernelIr.FilterDateCompare(filterId, args[0], constantIndex(compare.constant),
						LmdbNativeKernelLowering.irCompareOp(compare.op), compare.constantOnLeft, compare.checkBound),
						filterDepth);
				return true;
			}
			// Needs a checked bound, an ordered-integer constant and fragments enabled.
			if (bits == 1 && delegate instanceof CachedCompareFilter c
					&& c.slot == argSlots[0] && c.checkBound && ValueIds.isOrderedInteger(c.constant)
					&& LmdbNativeKernelHooks.fragmentsEnabled()) {
				// ordered integer ids compare like their values: run it as a fragment compare
				placeFilter(new LmdbNativeKernelIr.FilterFragmentCompare(filterId, args[0],
						constantIndex(c.constant), irCompareOp(c.op), c.constantOnLeft), filterDepth);
				return true;
			}
			// Any other filter becomes a generic hook node, carrying its reusability flag and page
			// proof.
			placeFilter(new LmdbNativeKernelIr.FilterValue(filterId, args,
					filterReusable(delegate), delegate.pageProof(argSlots)), filterDepth);
			return true;
		}

		/**
		 * True when a hook filter's result may be reused: its reads are declared, replay-safe and forkable to
		 * parallel workers.
		 */
		private boolean filterReusable(NativeBooleanFilter filter) {
			NativePredicateCapabilities proof = filter.capabilities();
			// Correlation reads must fall within the batch read mask; for example batch reads
			// 0b0110 with correlation reads 0b0100 pass, and 0b1000 fails.
			if (filter.batchReadMask() < 0 || proof.correlationReads() < 0 || !proof.replaySafe()
					|| (proof.correlationReads() & ~filter.batchReadMask()) != 0
					|| !filter.parallelWorkerForkable()) {
				return false;
			}
			// a query-scoped filter also needs a live generic execution context
			SyntheticValueSource scope = row.evaluationScope();
			// Parsed as !requiresQueryScope || (scope and its contexts all non-null), so a filter
			// that is not query-scoped needs no scope at all.
			return !proof.requiresQueryScope() || scope != null
					&& scope.executionContext() != null
					&& scope.executionContext().genericContextOrNull() != null;
		}

		/**
		 * Places a filter node at the deeper of its operands' depth and the placement floor, recording where it
		 * was created.
		 */
		private void placeFilter(LmdbNativeKernelIr.Node filterNode, int filterDepth) {
			// The floor can only push a filter deeper; for example operand depth 1 with floor 3
			// places it at depth 3.
			int placementDepth = Math.max(filterDepth, filterDepthFloor);
			int originalStage = depth();
			// Before any depth is open the stage is -1 and the position is recorded as 0.
			int originalPosition = originalStage < 0 ? 0 : currentDepthNodes().size();
			filterNode.filterPlacement(originalStage, placementDepth, originalPosition,
					barrierCountBefore(originalStage, originalPosition));
			// A non-negative placement depth must already have an entry in filtersPerDepth.
			if (placementDepth < 0) {
				entryDepthFilters.add(filterNode);
			} else {
				filtersPerDepth.get(placementDepth).add(filterNode);
			}
		}

	}
}

package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.BatchCorrelatedJoinProvider;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;

/**
 * Answers the probes of a correlated join step against a single fragment execution: the distinct shared-variable key
 * tuples of the buffered outer rows are joined as a VALUES plan with the right step's plan, and outer rows with unbound
 * shared variables or arriving after a memory overflow are evaluated per row. Disabled unless
 * {@link #ENABLED_PROPERTY} is set.
 */
@Experimental
final class LmdbNativeAccumulateJoin implements BatchCorrelatedJoinProvider {

	/** System property that enables this provider. */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.nativeAccumulateJoin.enabled";
	/**
	 * Shared instance without per-join state; that state lives in AccumulateJoinIteration.
	 */
	static final LmdbNativeAccumulateJoin INSTANCE = new LmdbNativeAccumulateJoin();

	/** Estimated bytes reserved per buffered outer row. */
	private static final long ROW_BYTES = 128;
	/** Number of buffered rows between reservation growth attempts. */
	private static final int GROW_STEP = 1024;

	static final AtomicLong BATCHES = new AtomicLong();
	static final AtomicLong FRAGMENT_EXECUTIONS = new AtomicLong();
	/** Outer rows evaluated through the per-row fallback. */
	static final AtomicLong PER_ROW_FALLBACK_ROWS = new AtomicLong();

	private LmdbNativeAccumulateJoin() {
	}

	static boolean enabled() {
		return Boolean.getBoolean(ENABLED_PROPERTY);
	}

	static void resetMetrics() {
		BATCHES.set(0);
		FRAGMENT_EXECUTIONS.set(0);
		PER_ROW_FALLBACK_ROWS.set(0);
	}

	@Override
	public boolean supports(QueryEvaluationStep rightStep, String[] sharedVariables,
			BatchCorrelatedJoinProvider.Mode mode, boolean hasCondition) {
		// Only one to four shared variables are handled.
		if (!enabled() || sharedVariables.length < 1 || sharedVariables.length > 4) {
			return false;
		}
		// With a join condition only LEFT and INNER qualify. Without a condition every mode is
		// accepted.
		if (hasCondition && mode != BatchCorrelatedJoinProvider.Mode.LEFT
				&& mode != BatchCorrelatedJoinProvider.Mode.INNER) {
			return false;
		}
		// tryBatchJoin casts the right step without checking, so it must only follow a true answer
		// from this method.
		if (!(rightStep instanceof NativeBareRowsStep step)) {
			return false;
		}
		for (String x : sharedVariables) {
			// Every shared variable needs a slot. init and sweepFragmentOnce look these slots up
			// again without checking for -1.
			if (slotOf(step.layout, x) < 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public CloseableIteration<BindingSet> tryBatchJoin(BatchCorrelationRequest request, QueryEvaluationStep rightStep) {
		return new AccumulateJoinIteration((NativeBareRowsStep) rightStep, request);
	}

	private static int slotOf(NativeSlotLayout layout, String name) {
		String[] slots = layout.slotNames();
		for (int i = 0; i < slots.length; i++) {
			if (name.equals(slots[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Emits the join results per outer row. Merged rows keep the outer values; fragment values only fill unbound
	 * variables. LEFT/INNER emit merged rows, SEMI/ANTI emit the outer row alone.
	 */
	private static final class AccumulateJoinIteration extends LookAheadIteration<BindingSet> {

		private final NativeBareRowsStep step;
		private final BatchCorrelationRequest request;
		private final String[] sharedNames;
		private final BatchCorrelatedJoinProvider.Mode mode;
		private final java.util.function.Predicate<BindingSet> condition;

		private boolean init;
		private java.util.List<BindingSet> batchOuter;
		private java.util.List<BindingSet> perRowOuter;
		private java.util.Map<java.util.List<Value>, java.util.List<BindingSet>> matchesByKey;
		private boolean overflow;
		private LmdbQueryMemoryManager.QueryLedger ledger;
		private LmdbQueryMemoryManager.Reservation reservation;

		// batch-phase cursor
		private int outerIndex;
		private java.util.List<BindingSet> currentMatches;
		private int matchIndex;
		private boolean anyMatch;
		private BindingSet currentOuter;

		// per-row-phase cursor (rows with unbound shared variables, and rows after overflow)
		private int perRowIndex;
		private CloseableIteration<BindingSet> perRowIter;
		private BindingSet perRowCurrentOuter;
		private boolean perRowAnyMatch;

		AccumulateJoinIteration(NativeBareRowsStep step, BatchCorrelatedJoinProvider.BatchCorrelationRequest request) {
			this.step = step;
			this.request = request;
			this.sharedNames = request.sharedVariables();
			this.mode = request.mode();
			this.condition = request.condition();
		}

		@Override
		protected BindingSet getNextElement() throws QueryEvaluationException {
			// The outer iteration is first read, and memory first reserved, on the first request
			// for an element.
			if (!init) {
				init();
			}
			while (true) {
				// 1. batch phase: merge current outer's matches; SEMI/ANTI carry the outer row alone.
				if (currentMatches != null) {
					while (matchIndex < currentMatches.size()) {
						BindingSet frag = currentMatches.get(matchIndex++);
						// The condition is tested on the merged row, so it sees both outer and
						// fragment variables.
						BindingSet candidate = merge(currentOuter, frag);
						if (condition == null || condition.test(candidate)) {
							anyMatch = true;
							if (mode == BatchCorrelatedJoinProvider.Mode.LEFT
									|| mode == BatchCorrelatedJoinProvider.Mode.INNER) {
								return candidate;
							}
							matchIndex = currentMatches.size(); // SEMI/ANTI: first accepted match decides
						}
					}
					currentMatches = null;
					// SEMI emits a matched outer row once, LEFT and ANTI emit an unmatched outer
					// row alone, and INNER emits nothing for an unmatched row.
					if (mode == BatchCorrelatedJoinProvider.Mode.SEMI && anyMatch) {
						return currentOuter;
					}
					if (!anyMatch && (mode == BatchCorrelatedJoinProvider.Mode.LEFT
							|| mode == BatchCorrelatedJoinProvider.Mode.ANTI)) {
						return currentOuter;
					}
					continue;
				}
				// 2. next buffered outer row and its matches
				if (outerIndex < batchOuter.size()) {
					currentOuter = batchOuter.get(outerIndex++);
					java.util.List<BindingSet> found = matchesByKey.get(keyOf(currentOuter));
					currentMatches = found == null ? java.util.List.of() : found;
					matchIndex = 0;
					anyMatch = false;
					continue;
				}
				// 3. per-row fallback for rows with unbound shared variables
				BindingSet next = nextPerRowResult();
				if (next != null) {
					return next;
				}
				// 4. after an overflow, the remaining outer rows are evaluated per row
				if (overflow && request.outer().hasNext()) {
					startPerRow(request.outer().next());
					continue;
				}
				return null;
			}
		}

		private void init() {
			init = true;
			BATCHES.incrementAndGet();
			batchOuter = new java.util.ArrayList<>();
			perRowOuter = new java.util.ArrayList<>();
			ledger = LmdbQueryMemoryManager.process().openQuery();
			// The initial reservation is GROW_STEP * ROW_BYTES = 1024 * 128 = 131072 bytes.
			// Without it no row is buffered and every outer row goes through the per-row path.
			reservation = ledger.reserve(GROW_STEP * ROW_BYTES, null);
			if (reservation == null) {
				overflow = true;
			}
			java.util.Set<java.util.List<Long>> distinctBoundKeys = new java.util.HashSet<>();
			int sinceGrow = 0;
			outer: while (!overflow && request.outer().hasNext()) {
				BindingSet row = request.outer().next();
				for (String name : sharedNames) {
					// A row with any unbound shared variable cannot form a key and is queued for
					// per-row evaluation.
					if (row.getValue(name) == null) {
						perRowOuter.add(row);
						if (++sinceGrow >= GROW_STEP) {
							sinceGrow = 0;
							if (!reservation.tryGrow(GROW_STEP * ROW_BYTES)) {
								overflow = true;
							}
						}
						continue outer;
					}
				}
				batchOuter.add(row);
				List<Long> ids = new java.util.ArrayList<>(sharedNames.length);
				boolean bound = true;
				for (String name : sharedNames) {
					long id = step.source.idOf(row.getValue(name), step.layout.positionMask(slotOf(step.layout, name)));
					// values without a stored id cannot match; such rows keep an empty match list
					if (id == -1L || id == 0L) {
						bound = false;
						break;
					}
					ids.add(id);
				}
				// Rows without a stored id stay in batchOuter, so the batch phase still emits them
				// alone in LEFT and ANTI modes.
				if (bound) {
					distinctBoundKeys.add(ids);
				}
				// Every 1024 buffered rows another 131072 bytes are requested. On failure the row
				// just added stays buffered and the loop stops, leaving the rest of the outer
				// iteration for step 4.
				if (++sinceGrow >= GROW_STEP) {
					sinceGrow = 0;
					if (!reservation.tryGrow(GROW_STEP * ROW_BYTES)) {
						overflow = true;
					}
				}
			}
			// With no bound key the fragment is not executed at all.
			matchesByKey = distinctBoundKeys.isEmpty() ? java.util.Map.of() : sweepFragmentOnce(distinctBoundKeys);
		}

		/**
		 * Runs the fragment once with the distinct key tuples as a VALUES outer and groups its rows by the values of the
		 * shared variables.
		 */
		private java.util.Map<java.util.List<Value>, java.util.List<BindingSet>> sweepFragmentOnce(
				java.util.Set<java.util.List<Long>> distinctBoundKeys) {
			int[] keySlots = new int[sharedNames.length];
			for (int i = 0; i < sharedNames.length; i++) {
				keySlots[i] = slotOf(step.layout, sharedNames[i]);
			}
			ValuesRow[] vRows = new ValuesRow[distinctBoundKeys.size()];
			int vi = 0;
			// The set removes duplicate id tuples by list equality, so each distinct key becomes
			// one VALUES row and the fragment runs once per batch.
			for (java.util.List<Long> keyIds : distinctBoundKeys) {
				long[] ids = new long[keyIds.size()];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = keyIds.get(i);
				}
				// Each VALUES row receives its own copy of the slot array.
				vRows[vi++] = new ValuesRow(keySlots.clone(), ids);
			}
			SlotPlan vector = new ValuesPlan(vRows);
			SlotPlan combined = new MultiJoinPlan(new SlotPlan[] { vector, step.arg }, new MaskedFilter[0]);
			NativeBareRowsStep fragment = NativeRowsStep.bareFragment(step.source, combined, step.layout,
					step.bulk.sourceSlots, step.bulk.targetNames, step.bulk.strictCompare, step.bulk.strategy,
					step.bulk.originalExpr, step.bulk.context, java.util.Set.of());
			FRAGMENT_EXECUTIONS.incrementAndGet();
			java.util.Map<java.util.List<Value>, java.util.List<BindingSet>> result = new java.util.HashMap<>();
			try (CloseableIteration<BindingSet> iter = fragment.evaluate(EmptyBindingSet.getInstance())) {
				while (iter.hasNext()) {
					BindingSet f = iter.next();
					// Fragment rows are grouped by their Value bindings, and outer rows look them
					// up through the same keyOf. A match therefore depends on Value equality, not
					// on the ids.
					result.computeIfAbsent(keyOf(f), k -> new java.util.ArrayList<>()).add(f);
				}
			}
			return result;
		}

		private java.util.List<Value> keyOf(BindingSet row) {
			// Unbound names yield null entries. Only rows with every shared variable bound are
			// looked up.
			Value[] out = new Value[sharedNames.length];
			for (int i = 0; i < sharedNames.length; i++) {
				out[i] = row.getValue(sharedNames[i]);
			}
			return java.util.Arrays.asList(out);
		}

		private BindingSet nextPerRowResult() {
			while (true) {
				if (perRowIter != null) {
					while (perRowIter.hasNext()) {
						BindingSet row = perRowIter.next();
						if (condition != null && !condition.test(row)) {
							continue;
						}
						perRowAnyMatch = true;
						if (mode == BatchCorrelatedJoinProvider.Mode.LEFT
								|| mode == BatchCorrelatedJoinProvider.Mode.INNER) {
							return row;
						}
						break; // SEMI/ANTI: first accepted match decides
					}
					perRowIter.close();
					perRowIter = null;
					if (mode == BatchCorrelatedJoinProvider.Mode.SEMI && perRowAnyMatch) {
						return perRowCurrentOuter;
					}
					if (!perRowAnyMatch && (mode == BatchCorrelatedJoinProvider.Mode.LEFT
							|| mode == BatchCorrelatedJoinProvider.Mode.ANTI)) {
						return perRowCurrentOuter;
					}
				}
				if (perRowIndex >= perRowOuter.size()) {
					return null;
				}
				startPerRow(perRowOuter.get(perRowIndex++));
			}
		}

		private void startPerRow(BindingSet outerRow) {
			PER_ROW_FALLBACK_ROWS.incrementAndGet();
			perRowCurrentOuter = outerRow;
			perRowAnyMatch = false;
			// Per-row results come straight from the step evaluated against the outer row and are
			// not passed through merge.
			perRowIter = step.evaluate(outerRow); // the condition is applied in nextPerRowResult
		}

		private BindingSet merge(BindingSet outer, BindingSet fragment) {
			// Outer bindings win. A fragment value is added only for a name the outer row leaves
			// unbound.
			QueryBindingSet result = new QueryBindingSet(outer);
			for (String name : fragment.getBindingNames()) {
				if (!result.hasBinding(name)) {
					Value v = fragment.getValue(name);
					if (v != null) {
						result.addBinding(name, v);
					}
				}
			}
			return result;
		}

		@Override
		protected void handleClose() throws QueryEvaluationException {
			// Nested finally blocks close the outer iteration and the ledger even when an earlier
			// close throws. ledger is still null when the iteration closes before its first
			// element.
			try {
				if (perRowIter != null) {
					perRowIter.close();
					perRowIter = null;
				}
			} finally {
				try {
					request.outer().close();
				} finally {
					if (ledger != null) {
						ledger.close();
						ledger = null;
						reservation = null;
					}
				}
			}
		}
	}
}

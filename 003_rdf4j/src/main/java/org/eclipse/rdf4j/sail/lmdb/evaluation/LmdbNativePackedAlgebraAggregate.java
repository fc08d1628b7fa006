/*
 * Runs grouped aggregation over a packed-algebra plan and feeds the rows straight into a native
 * group table. The public entry points share one private evaluate, which returns null for
 * non-candidate plans and otherwise picks an ordered or unordered route. The unordered route runs
 * on a plan borrowed from a NativeFilterLease: it tries the parallel morsel aggregator, then a
 * serial collect. An expected EncounterOrderFallback is answered by replaying in explicit scalar
 * order. collect either hands off to the marginal transport in collectMarginals or streams
 * weighted rows into the table, and the chosen path name is recorded for the runtime plan and
 * explain output.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorProjectionLayout;

/**
 * Packed-F-tree algebra delivered straight into the native group-table. Eligibility is decided by
 * {@link LmdbNativeFactorAlgebra}; only the transports into the group table live here.
 */
final class LmdbNativePackedAlgebraAggregate {
	private LmdbNativePackedAlgebraAggregate() {
	}

	/**
	 * Packed-algebra fast path for the group iteration, allowing the parallel morsel attempt. Returns {@code null} when
	 * the plan is not a packed-algebra candidate.
	 */
	static List<BindingSet> evaluate(final SlotPlan plan,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final NativeGroupIteration owner,
			final TupleExpr explainTarget) throws IOException {
		return evaluate(plan, row, groupSlots, aggregates, owner, explainTarget, true);
	}

	/**
	 * Same as {@link #evaluate(SlotPlan, RowState, int[], AggregateSpec[], NativeGroupIteration, TupleExpr)} but
	 * without the parallel morsel attempt.
	 */
	static List<BindingSet> evaluateSerial(final SlotPlan plan,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final NativeGroupIteration owner,
			final TupleExpr explainTarget) throws IOException {
		return evaluate(plan, row, groupSlots, aggregates, owner, explainTarget, false);
	}

	private static List<BindingSet> evaluate(final SlotPlan plan,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final NativeGroupIteration owner,
			final TupleExpr explainTarget,
			final boolean allowParallel) throws IOException {
		if (!LmdbNativeFactorAlgebra.candidate(plan)) {
			return null;
		}
		// Explicit scalar order is needed when the row state demands encounter order or the plan
		// cannot be replayed out of order; any OPAQUE reducer forces it too.
		boolean ordered = row.encounterOrderRequired || !SlotPlan.encounterOrderReplaySafe(plan);
		for (final AggregateSpec aggregate : aggregates) {
			if (aggregate.reducer.mergeLaw == NativeReducerCapabilities.MergeLaw.OPAQUE) {
				ordered = true; // an opaque reducer needs the explicit scalar order
			}
		}
		List<BindingSet> results;
		if (ordered) {
			results = collect(plan, row, groupSlots, aggregates, owner, true);
		} else {
			// The lease is committed only once results exist, aborted with the cause on a failure,
			// and discarded on an expected decline, so every borrow ends in exactly one of the
			// three.
			final NativeFilterLease lease = new NativeFilterLease();
			try {
				final SlotPlan attempt = lease.borrow(plan);
				// Try the parallel morsel path first; a null result falls back to a serial pass.
				results = allowParallel ? LmdbNativePackedMorsels.tryAggregate(attempt, row, groupSlots, aggregates, owner, explainTarget) : null;
				if (results == null) {
					// ORDERED_CONCAT reducers are routed to the explicit scalar order.
					results = collect(attempt,
							row,
							groupSlots,
							aggregates,
							owner,
							Arrays.stream(aggregates).anyMatch(s -> s.reducer
									.mergeLaw == NativeReducerCapabilities.MergeLaw.ORDERED_CONCAT));
				}
				lease.commit();
			} catch (EncounterOrderFallback fallback) {
				// A non-null real failure means the fallback wrapped a genuine error: unchecked
				// throwables are rethrown as they are and checked ones are wrapped in
				// QueryEvaluationException.
				final Throwable realFailure = EncounterOrderFallback.realFailure(fallback);
				if (realFailure != null) {
					lease.abort(realFailure);
					if (realFailure instanceof final RuntimeException problem) {
						throw problem;
					}
					if (realFailure instanceof final Error error) {
						throw error;
					}
					throw new QueryEvaluationException(realFailure);
				}
				lease.discard(); // expected decline: replay in the explicit scalar order
				// The replay uses the original plan, not the borrowed attempt, because the lease
				// has just been discarded.
				results = collect(plan, row, groupSlots, aggregates, owner, true);
			} catch (final IOException | RuntimeException | Error failure) {
				lease.abort(failure);
				throw failure;
			}
		}
		// The serial entry gets its own label; it goes to the runtime plan only when one is
		// present, but always to explain.
		final String factorPath = allowParallel ? "packedFtreeAggregate" : "packedFtreeAggregate(serial)";
		if (row.runtimePlan != null) {
			row.runtimePlan.activate(factorPath, new SlotPlan[] { plan });
		}
		LmdbNativeExplain.recordExecutionPath(explainTarget, factorPath);
		return results;
	}

	/**
	 * Collect the per-group values from one survivor stream. With {@code ordered} the rows arrive as scalar rows in an
	 * explicit order; otherwise they arrive through the marginal transport when every reducer supports it, or as
	 * weighted factorized rows.
	 */
	private static List<BindingSet> collect(final SlotPlan plan,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final NativeGroupIteration owner,
			final boolean ordered) throws IOException {
		// Non-distinct COUNT(var) over a binding assured by the plan counts every row: demote it to COUNT(*).
		AggregateSpec[] effective = aggregates;
		// Demotion is done only on the unordered route. For example, COUNT(?x) with ?x in slot 3
		// and bit 3 set in the assured mask becomes COUNT(*). The array is cloned on the first
		// change so the caller's aggregates are never modified.
		if (!ordered) {
			final long assured = SlotPlan.assuredMask(plan);
			for (int i = 0; i < aggregates.length; ++i) {
				final AggregateSpec spec = aggregates[i];
				if (!spec.distinct && spec.kind == AggKind.COUNT && (spec.slot >= 0 && (assured & (1L << spec.slot)) != 0L
						|| spec.isWildcardCount()
								&& spec.rowSlots != null
								&& spec.rowSlots.length != 0
								&& spec.rowInputMask(assured) == 0L)) {
					if (effective == aggregates) {
						effective = aggregates.clone();
					}
					effective[i] = AggregateSpec.star(spec.name);
				}
			}
		}
		// The marginal transport needs all of the following: an unordered pass, no exact-values
		// metrics, the system property not set to "false", and marginal support from every
		// reducer.
		if (!ordered && row.exactValuesMetrics == null
				&& !"false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.factorMarginals"))
				&& Arrays.stream(effective).allMatch(s -> s.reducer.supportsMarginal())) {
			return collectMarginals(plan, row, groupSlots, effective, owner);
		}
		// Bitmask of the slots the table reads: grouping slots, each aggregate's argument slot and
		// its row slots. Only these are asked of the row projection.
		long demanded = 0;
		for (final int slot : groupSlots) {
			demanded |= 1L << slot;
		}
		for (final AggregateSpec spec : effective) {
			if (spec.slot >= 0) {
				demanded |= 1L << spec.slot;
			}
			if (spec.rowSlots != null) {
				for (final int slot : spec.rowSlots) {
					demanded |= 1L << slot;
				}
			}
		}
		final AggContext context = new AggContext(row.source, owner.strictCompare, !ordered);
		final LmdbNativeAttemptMetrics metrics = LmdbNativeAttemptMetrics.direct();
		try (
				NativeGroupTable table = NativeGroupTable.create(groupSlots, effective, context,
						AggregateDistinctChannels.allHash(effective), true, false)) {
			long matched = 0;
			try (RowCursor input = ordered
					? LmdbNativePackedMorsels.openOrderedScalar(plan, row)
					: LmdbNativeFactorProjections.openRows(plan,
							row,
							LmdbNativeAggregateCompiler.slotsOf(demanded),
							true)) {
				while (row.advance(input)) {
					// Factorized cursors deliver one row standing for many, so the multiplicity
					// becomes the update weight; scalar cursors weigh 1.
					final long weight = input instanceof final FactorizedRowCursor weighted
							? weighted.multiplicity()
							: 1L;
					table.add(row, weight);
					if (row.exactValuesMetrics != null) {
						// Saturating sum: with matched at Long.MAX_VALUE - 2 and a weight of 5,
						// matched stays at Long.MAX_VALUE instead of wrapping negative.
						matched = weight > Long.MAX_VALUE - matched ? Long.MAX_VALUE : matched + weight;
					}
				}
			}
			final List<BindingSet> results = table.results(owner, metrics);
			row.recordExactValuesMatched(matched);
			return results;
		} finally {
			context.close();
		}
	}

	private static List<BindingSet> collectMarginals(final SlotPlan plan,
			final RowState row,
			final int[] groupSlots,
			final AggregateSpec[] aggregates,
			final NativeGroupIteration owner) throws IOException {
		// Per-aggregate argument slots and weight sensitivity define the FactorProjectionLayout.
		// Each projection p has columns[p], the slots to bind, and channels(p), the aggregate
		// indexes to update.
		final int[] argumentSlots = new int[aggregates.length];
		final boolean[] weightSensitive = new boolean[aggregates.length];
		for (int i = 0; i < aggregates.length; ++i) {
			argumentSlots[i] = aggregates[i].slot;
			weightSensitive[i] = aggregates[i].reducer.weightSensitive;
		}
		final FactorProjectionLayout layout = new FactorProjectionLayout(groupSlots, argumentSlots, weightSensitive);
		final int[][] columns = layout.columns();
		final AggregateDistinctChannels membership = AggregateDistinctChannels.allHash(aggregates);
		final int[][] updates = new int[layout.size()][];
		final int[][] memberships = new int[layout.size()][];
		for (int p = 0; p < updates.length; ++p) {
			updates[p] = layout.channels(p);
			// Maps each updated aggregate to its distinct channel, dropping aggregates without one
			// (negative) and duplicates. For example, updates {0,2} with specChannels[0] = -1 and
			// specChannels[2] = 1 give {1}.
			memberships[p] = Arrays.stream(updates[p]).map(channel -> membership.specChannels[channel]).filter(channel -> channel >= 0).distinct().toArray();
		}
		// The producer fork drives the projection cursor, while the projected fork is rebound from
		// the mark for every projected row.
		final RowState producer = row.fork();
		final RowState projected = row.fork();
		final int mark = projected.mark();
		final AggContext context = new AggContext(row.source, owner.strictCompare, true);
		try (
				NativeGroupTable table = NativeGroupTable.create(groupSlots, aggregates, context, membership, true,
						false);
				NativeFactorProjections input = LmdbNativeFactorProjections.open(plan,
						producer,
						columns,
						layout.exactWeights())) {
			// The plan was already admitted as a candidate, so a missing transport is treated as a
			// state error rather than a fallback.
			if (input == null) {
				throw new IllegalStateException("Admitted packed algebra declined marginal transport");
			}
			while (input.nextBatch()) {
				for (int p = 0; p < columns.length; ++p) {
					while (input.next(p)) {
						// Clears the previous projection's bindings first, so a slot bound by
						// another projection cannot clash. An id of -1 leaves that slot unbound.
						projected.rollback(mark);
						for (final int slot : columns[p]) {
							final long id = input.value(slot);
							if (id != -1L && !projected.bindOrCheckTerm(slot, id)) {
								throw new IllegalStateException("Inconsistent projected aggregate binding");
							}
						}
						// The weight stays 1 unless an updated aggregate is weight-sensitive and
						// has input in this row; then the projection's multiplicity is used, and
						// the first such match is enough.
						long weight = 1L;
						for (final int i : updates[p]) {
							if (weightSensitive[i] && aggregates[i].hasInput(projected)) {
								weight = input.multiplicity();
								break;
							}
						}
						table.addProjected(projected, weight, updates[p], memberships[p]);
					}
				}
			}
			return table.results(owner, LmdbNativeAttemptMetrics.direct());
		} finally {
			// Rolling back in finally leaves the projected fork at its mark even when the table or
			// cursor throws.
			projected.rollback(mark);
			context.close();
		}
	}
}

/*
 * Answers a grouped aggregate over a packed factorized plan, or returns null when
 * LmdbNativeFactorAlgebra rejects the plan so the caller can take another path. Order-sensitive
 * cases scan rows in encounter order. Other cases first try morsel aggregation, then feed a group
 * table either from marginal projections or from weighted rows. A filter lease borrowed for the
 * unordered attempt is committed on success and aborted on a genuine error. When an
 * EncounterOrderFallback asks for it, the lease is discarded and the original plan is rerun in
 * order.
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
 * Evaluates grouped aggregates over packed factorized plans, through parallel morsels, marginal projections or a
 * group table fed with weighted rows.
 */
final class LmdbNativePackedAlgebraAggregate {
	private LmdbNativePackedAlgebraAggregate() {
	}

	static List<BindingSet> evaluate(SlotPlan original, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration owner, TupleExpr explainTarget) throws IOException {
		if (!LmdbNativeFactorAlgebra.candidate(original)) {
			return null;
		}
		// Encounter order is required when the row state demands it, when the plan cannot replay
		// safely, or when any reducer has an OPAQUE merge law.
		boolean ordered = row.encounterOrderRequired || !SlotPlan.encounterOrderReplaySafe(original);
		for (AggregateSpec spec : aggregates) {
			ordered |= spec.reducer.mergeLaw == NativeReducerCapabilities.MergeLaw.OPAQUE;
		}
		List<BindingSet> result;
		if (ordered) {
			result = collect(original, row, groupSlots, aggregates, owner, true);
		} else {
			NativeFilterLease lease = new NativeFilterLease();
			try {
				SlotPlan plan = lease.borrow(original);
				result = LmdbNativePackedMorsels.tryAggregate(plan, row, groupSlots, aggregates, owner,
						explainTarget);
				if (result == null) {
					// The morsel path declined, so rows are collected here, ordered only if some
					// reducer concatenates in order.
					result = collect(plan, row, groupSlots, aggregates, owner,
							Arrays.stream(aggregates).anyMatch(aggregate ->
									aggregate.reducer.mergeLaw
											== NativeReducerCapabilities.MergeLaw.ORDERED_CONCAT));
				}
				lease.commit();
			} catch (EncounterOrderFallback fallback) {
				// A non-null real failure is rethrown directly when unchecked and wrapped when
				// checked. Otherwise the fallback only requests ordered evaluation over the
				// original plan.
				Throwable problem = EncounterOrderFallback.realFailure(fallback);
				if (problem != null) {
					lease.abort(problem);
					if (problem instanceof RuntimeException typed) {
						throw typed;
					}
					if (problem instanceof Error typed) {
						throw typed;
					}
					throw new QueryEvaluationException(problem);
				}
				lease.discard();
				result = collect(original, row, groupSlots, aggregates, owner, true);
			} catch (IOException | RuntimeException | Error failure) {
				lease.abort(failure);
				throw failure;
			}
		}
		if (row.runtimePlan != null) {
			row.runtimePlan.activate("packedFtreeAggregate", new SlotPlan[] { original });
		}
		LmdbNativeExplain.recordExecutionPath(explainTarget, "packedFtreeAggregate");
		return result;
	}

	private static List<BindingSet> collect(SlotPlan plan, RowState row, int[] groupSlots,
			AggregateSpec[] aggregates, NativeGroupIteration owner, boolean ordered) throws IOException {
		AggregateSpec[] effective = aggregates;
		if (!ordered) {
			// Without ordering, a non-distinct COUNT is rewritten to COUNT(*) when its slot is in
			// the assured mask. The same rewrite applies to a wildcard count whose row slots
			// contribute nothing outside that mask. The array is cloned on the first rewrite, so
			// the caller's array stays unchanged.
			long assured = SlotPlan.assuredMask(plan);
			for (int i = 0; i < aggregates.length; i++) {
				AggregateSpec spec = aggregates[i];
				if (spec.distinct || spec.kind != AggKind.COUNT) {
					continue;
				}
				if ((spec.slot >= 0 && (assured & (1L << spec.slot)) != 0L)
						|| (spec.isWildcardCount() && spec.rowSlots != null && spec.rowSlots.length != 0
								&& spec.rowInputMask(assured) == 0L)) {
					if (effective == aggregates) {
						effective = aggregates.clone();
					}
					effective[i] = AggregateSpec.star(spec.name);
				}
			}
		}
		// Marginals need unordered input, no exact-values metrics, the property not set to
		// "false", and every reducer supporting marginals.
		if (!ordered && row.exactValuesMetrics == null
				&& !"false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.factorMarginals"))
				&& Arrays.stream(effective).allMatch(aggregate -> aggregate.reducer.supportsMarginal())) {
			return collectMarginals(plan, row, groupSlots, effective, owner);
		}
		// One bit per needed slot; group slots 0 and 3 give binary 1001, and aggregate argument
		// and row slots are added the same way.
		long demanded = 0L;
		for (int slot : groupSlots) {
			demanded |= 1L << slot;
		}
		for (AggregateSpec aggregate : effective) {
			if (aggregate.slot >= 0) {
				demanded |= 1L << aggregate.slot;
			}
			if (aggregate.rowSlots != null) {
				for (int slot : aggregate.rowSlots) {
					demanded |= 1L << slot;
				}
			}
		}
		AggContext context = new AggContext(row.source, owner.strictCompare, !ordered);
		LmdbNativeAttemptMetrics metrics = LmdbNativeAttemptMetrics.direct();
		try (NativeGroupTable table = NativeGroupTable.create(groupSlots, effective, context,
				AggregateDistinctChannels.allHash(effective), true, false)) {
			long matched = 0L;
			try (RowCursor input = ordered
					? LmdbNativePackedMorsels.openOrderedScalar(plan, row)
					: LmdbNativeFactorProjections.openRows(plan, row,
					LmdbNativeAggregateCompiler.slotsOf(demanded), true)) {
				while (row.advance(input)) {
					// A factorized row stands for multiplicity identical rows, while a plain
					// cursor row counts once.
					long multiplicity = input instanceof FactorizedRowCursor factor
							? factor.multiplicity()
							: 1L;
					table.add(row, multiplicity);
					if (row.exactValuesMetrics != null) {
						// Saturates at Long.MAX_VALUE instead of wrapping.
						matched = multiplicity > Long.MAX_VALUE - matched
								? Long.MAX_VALUE
								: matched + multiplicity;
					}
				}
			}
			List<BindingSet> result = table.results(owner, metrics);
			row.recordExactValuesMatched(matched);
			return result;
		} finally {
			context.close();
		}
	}

	private static List<BindingSet> collectMarginals(SlotPlan plan, RowState row, int[] groupSlots,
			AggregateSpec[] specs, NativeGroupIteration owner) throws IOException {
		// For each spec, its argument slot and whether its reducer is weight-sensitive; the layout
		// groups these into projections.
		int[] arguments = new int[specs.length];
		boolean[] needsWeight = new boolean[specs.length];
		for (int i = 0; i < specs.length; i++) {
			arguments[i] = specs[i].slot;
			needsWeight[i] = specs[i].reducer.weightSensitive;
		}
		FactorProjectionLayout layout = new FactorProjectionLayout(groupSlots, arguments, needsWeight);
		int[][] columns = layout.columns();
		AggregateDistinctChannels membership = AggregateDistinctChannels.allHash(specs);
		int[][] updates = new int[layout.size()][];
		int[][] memberships = new int[layout.size()][];
		for (int p = 0; p < updates.length; p++) {
			updates[p] = layout.channels(p);
			// Maps the spec channels that a projection updates to distinct-membership channels,
			// dropping negatives and duplicates.
			memberships[p] = Arrays.stream(updates[p])
					.map(channel -> membership.specChannels[channel])
					.filter(specChannel -> specChannel >= 0)
					.distinct()
					.toArray();
		}
		// The producer fork feeds the projection source; the projected fork is rebound for each
		// projected row.
		RowState producer = row.fork();
		RowState projected = row.fork();
		int mark = projected.mark();
		AggContext context = new AggContext(row.source, owner.strictCompare, true);
		try (NativeGroupTable table = NativeGroupTable.create(groupSlots, specs, context, membership, true, false);
				NativeFactorProjections input = LmdbNativeFactorProjections.open(plan, producer, columns,
						layout.exactWeights())) {
			if (input == null) {
				throw new IllegalStateException(
						"Admitted packed algebra declined marginal transport");
			}
			while (input.nextBatch()) {
				for (int p = 0; p < columns.length; p++) {
					while (input.next(p)) {
						// Clears the previous projected row's bindings so that bindOrCheckTerm
						// sees only this row.
						projected.rollback(mark);
						for (int slot : columns[p]) {
							long id = input.value(slot);
							// -1 marks an unbound column value
							if (id != -1L && !projected.bindOrCheckTerm(slot, id)) {
								throw new IllegalStateException("Inconsistent projected aggregate binding");
							}
						}
						// The multiplicity applies only if a weight-sensitive spec updated here
						// has input; otherwise each projected row counts once.
						long multiplicity = 1L;
						for (int i : updates[p]) {
							if (needsWeight[i] && specs[i].hasInput(projected)) {
								multiplicity = input.multiplicity();
								break;
							}
						}
						table.addProjected(projected, multiplicity, updates[p], memberships[p]);
					}
				}
			}
			return table.results(owner, LmdbNativeAttemptMetrics.direct());
		} finally {
			// Leaves the projected fork unbound even when evaluation throws.
			projected.rollback(mark);
			context.close();
		}
	}
}

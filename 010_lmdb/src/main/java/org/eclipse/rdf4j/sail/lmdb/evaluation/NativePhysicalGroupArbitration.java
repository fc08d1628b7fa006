/*
 * Chooses the physical plan for a grouping step by offering competing candidates to a
 * LmdbNativeStrategyArbiter. The typed table plan is always offered, and the ordered plan is
 * offered when orderedPlan returns one. When the step has a full-value alternative, that
 * alternative's candidates are offered through a FullAttempt. The owner cursor takes ownership of
 * the FullAttempt as soon as it exists. One telemetry StringBuilder is shared by all cost quotes.
 * preview only runs the arbiter's preview and returns nothing, while select opens the winner and
 * returns it with its tag, predicted work and start time.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class NativePhysicalGroupArbitration {
	/**
	 * Result of select: the opened winner, its tag, its predicted work, and the nanoTime read just
	 * before selection.
	 */
	record Selection(
			LmdbNativeStrategySelection<NativeResultCursor> selected,
			String tag,
			double predictedWork,
			long startedNanos) {
	}

	private NativePhysicalGroupArbitration() {
	}

	static Selection select(NativeGroupStep step, NativeGroupResultCursor owner, NativeGroupIteration iteration,
			RowState row) throws IOException {
		return prepare(step, owner, iteration, row, false);
	}

	static void preview(NativeGroupStep step, NativeGroupResultCursor owner, NativeGroupIteration iteration,
			RowState row) throws IOException {
		prepare(step, owner, iteration, row, true);
	}

	private static Selection prepare(NativeGroupStep step, NativeGroupResultCursor owner, NativeGroupIteration iteration,
			RowState row, boolean preview) throws IOException {
		StringBuilder telemetry = new StringBuilder("[");
		NativeAggregateCostQuotes quotes = new NativeAggregateCostQuotes(iteration, row, telemetry);
		LmdbNativeStrategySelection<NativeResultCursor> selected = null;
		// try-with-resources closes the arbiter on every path, including the preview return.
		try (LmdbNativeStrategyArbiter<NativeResultCursor> arbiter = LmdbNativeStrategyArbiter
				.<NativeResultCursor>forExpr(iteration.explainTarget, iteration.source)
				.forcing(iteration.forcedExecutionStrategy, iteration.decisionPoint())) {
			offerTyped(arbiter, quotes, NativeGroupResultCursor.tablePlan(iteration), iteration, row, owner);
			NativeGroupResultCursor.GroupingPlan ordered = NativeGroupResultCursor.orderedPlan(iteration, row);
			if (ordered != null) {
				offerTyped(arbiter, quotes, ordered, iteration, row, owner);
			}
			NativeGroupStep full = step.fullValueAlternative();
			FullAttempt fullAttempt = null;
			if (full != null) {
				fullAttempt = new FullAttempt(full, iteration);
				owner.ownAlternative(fullAttempt);
				fullAttempt.offer(arbiter, telemetry);
			}
			// Preview stops before selection. It also inspects the full-value iteration's argument
			// plan when there is one.
			if (preview) {
				arbiter.preview(iteration.decisionPoint());
				if (fullAttempt != null) {
					LmdbNativeStrategyPreview.inspect(fullAttempt.iteration.arg);
				}
				return null;
			}
			// Read just before selectWithObservation, so the start time in Selection comes before
			// the winner is opened.
			long started = System.nanoTime();
			selected = arbiter.selectWithObservation();
			// Checked after selection. If the query was cancelled in the meantime, the exception
			// reaches the catch below, which closes the selected winner.
			iteration.cancellation.check();
			if (selected == null) {
				throw new QueryEvaluationException("No legal native physical aggregate candidate could open");
			}
			return new Selection(selected, arbiter.winningTag(), arbiter.winningPredictedWork(), started);
		} catch (IOException | RuntimeException | Error failure) {
			// selected is set only once selectWithObservation returns, so a failure during
			// offering leaves nothing here to close beyond the arbiter. After selection, the
			// winner is marked failed and both its value and the selection are closed before
			// rethrowing.
			if (selected != null) {
				selected.failed(failure);
				KernelRuntime.closeResource(selected.value(), failure);
				KernelRuntime.closeResource(selected, failure);
			}
			throw failure;
		}
	}

	private static void offerTyped(LmdbNativeStrategyArbiter<NativeResultCursor> arbiter,
			NativeAggregateCostQuotes quotes,
			NativeGroupResultCursor.GroupingPlan plan, NativeGroupIteration iteration, RowState row,
			NativeGroupResultCursor owner) throws IOException {
		// When bindLexicalInputs returns null the plan is offered unchanged. Otherwise a copy with
		// the bound input keeps the channels, streaming flag and tag.
		SlotPlan quotedInput = NativeAggregatePhysicalPlan.bindLexicalInputs(plan.input(), row);
		NativeGroupResultCursor.GroupingPlan actual = quotedInput == null
				? plan
				: new NativeGroupResultCursor.GroupingPlan(quotedInput, plan.channels(), plan.streaming(), plan.tag());
		// The proposal is built inside a supplier the arbiter calls, and the cursor is opened only
		// through the nested opener. Its estimate comes from estimateWork at the row's bound mask.
		// The fourth argument is 1.0 only when there are no group slots and no HAVING condition,
		// the case with a single group, and NaN otherwise.
		arbiter.offer(() -> quotes.attach(new LmdbNativeStrategyProposal<NativeResultCursor>(
				() -> actual.open(iteration, owner.executionContext()),
				actual.input().estimateWork(row, row.boundMask()),
				LmdbNativeWork.ZERO,
				iteration.groupSlots.length == 0 && iteration.havingCondition == null ? 1.0 : Double.NaN,
				actual.tag(), () -> {}, false)
				.withAggregatePhysicalPlan(NativeAggregatePhysicalPlan.typed(actual, iteration))));
	}

	/**
	 * Holds the full-value alternative's own evaluation source, NativeGroupIteration, RowState,
	 * filter lease and metrics. selected records whether a candidate from this attempt was mapped
	 * into a cursor, and close uses it to decide whether the filter lease is committed or aborted.
	 */
	private static final class FullAttempt implements AutoCloseable {
		private final NativeGroupIteration iteration;
		private final RowState row;
		private final SyntheticValueSource evaluation;
		private final boolean closeContext;
		private final NativeFilterLease filters = new NativeFilterLease();
		private final LmdbNativeAttemptMetrics metrics;
		private final SlotPlan originalArg;
		private final boolean seeded;
		private boolean closed;
		private boolean selected;

		FullAttempt(NativeGroupStep full, NativeGroupIteration parent) {
			// The evaluation source is derived while the parent source is attached. A
			// SyntheticValueSource gets a per-invocation view over the alternative's keys, layout
			// and parent bindings. closeContext is true only when the evaluation is not inherited,
			// and then this attempt closes the execution context.
			try (SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource.attachEvaluation(parent.source)) {
				this.evaluation = full.source instanceof SyntheticValueSource synthetic
						? synthetic.forInvocation(full.generatedKeys, full.layout, parent.base)
						: SyntheticValueSource.forEvaluation(full.source);
				this.closeContext = !SyntheticValueSource.inheritedEvaluation(evaluation);
			}
			this.originalArg = full.arg;
			this.metrics = LmdbNativeAttemptMetrics.root(parent.explainTarget);
			NativeGroupIteration accepted = null;
			RowState acceptedRow = null;
			try {
				accepted = new NativeGroupIteration(evaluation, filters.borrow(full.arg), full.layout,
						full.groupSlots, full.aggregates, full.strictCompare, parent.base, full.prefixPattern,
						full.prefixRunPlan, full.prefixCountRunRows, full.prefixDistinctRuns, full.prefixRunFilter,
						full.prefixRootKindFilter, full.prefixMinRunCount, full.existsIntersection,
						full.adjacencyAggregate, full.havingCondition, parent.explainTarget,
						parent.forcedExecutionStrategy, full.evaluationContext(evaluation));
				accepted.typeMatrix = full.typeMatrix;
				accepted.alternatives = full.alternatives;
				acceptedRow = new RowState(evaluation, full.layout, parent.base, parent.explainTarget,
						accepted.cancellation);
				// offer proposes nothing when initialize returned false.
				seeded = accepted.initialize(acceptedRow);
				iteration = accepted;
				row = acceptedRow;
			} catch (RuntimeException | Error failure) {
				KernelRuntime.closeResource(accepted, failure);
				if (accepted != null) {
					KernelRuntime.closeResource(accepted.aggContext::close, failure);
				}
				if (acceptedRow != null) {
					KernelRuntime.closeResource(acceptedRow::closeDecodedInputs, failure);
				}
				filters.abort(failure);
				if (closeContext) {
					KernelRuntime.closeResource(evaluation.executionContext(), failure);
				}
				throw failure;
			}
		}

		void offer(LmdbNativeStrategyArbiter<NativeResultCursor> arbiter, StringBuilder telemetry) throws IOException {
			if (!seeded) {
				return;
			}
			NativeAggregateCostQuotes quotes = new NativeAggregateCostQuotes(iteration, row, telemetry);
			// The adapter forwards each proposer and the terminal fallback to the arbiter,
			// converting row-list proposals into cursor proposals through map.
			iteration.offerCandidates(row, metrics, originalArg, new LmdbNativeCandidateOffers<List<BindingSet>>() {
				@Override
				LmdbNativeCandidateOffers<List<BindingSet>> offer(
						LmdbNativeStrategyArbiter.Proposer<List<BindingSet>> proposer) throws IOException {
					arbiter.offer(() -> map(proposer.propose(), quotes));
					return this;
				}

				@Override
				LmdbNativeCandidateOffers<List<BindingSet>> terminalFallback(
						LmdbNativeStrategyArbiter.Proposer<List<BindingSet>> proposer) {
					arbiter.terminalFallback(() -> map(proposer.propose(), quotes));
					return this;
				}
			});
		}

		private LmdbNativeStrategyProposal<NativeResultCursor> map(LmdbNativeStrategyProposal<List<BindingSet>> proposal,
				NativeAggregateCostQuotes quotes) {
			if (proposal == null) {
				return null;
			}
			String tag = proposal.tag;
			// These two tags get a suffix, for example nestedLoop becomes nestedLoop(fullValue),
			// and the suffixed tag is what quotes and the mapped proposal carry.
			if ("nestedLoop".equals(tag) || "orderedDistinctGroups".equals(tag)) {
				tag = tag + "(fullValue)";
			}
			quotes.attach(proposal, tag);
			// A final copy is needed because tag is reassigned, and the lambda can only capture an
			// effectively final variable.
			String actualTag = tag;
			// The mapping commits this attempt's metrics to the parent, records the execution
			// path, and sets selected, which makes close commit the filter lease.
			return proposal.map(rows -> {
				metrics.commitToParent();
				LmdbNativeExplain.recordExecutionPath(iteration.explainTarget, actualTag);
				NativeResultCursor cursor = cursor(rows);
				selected = true;
				return cursor;
			}, tag);
		}

		private NativeResultCursor cursor(List<BindingSet> rows) {
			Iterator<BindingSet> results = rows.iterator();
			return new NativeResultCursor() {
				private boolean closed;

				@Override
				public NativeResultRow next() {
					iteration.cancellation.check();
					return results.hasNext() ? NativeResultRow.fromBindingSet(results.next()) : null;
				}

				@Override
				public NativeExecutionContext executionContext() {
					return evaluation.executionContext();
				}

				@Override
				public NativeCancellationToken cancellation() {
					return iteration.cancellation;
				}

				@Override
				public void close() {
					if (closed) {
						return;
					}
					closed = true;
					// The iterator and then the list are closed if they are AutoCloseable. The
					// failure from the first close is handed to the second, so a failure is thrown
					// only after both closes.
					Throwable failure = results instanceof AutoCloseable resource
							? KernelRuntime.closeResource(resource, null)
							: null;
					failure = rows instanceof AutoCloseable resource
							? KernelRuntime.closeResource(resource, failure)
							: failure;
					if (failure != null) {
						NativeContextClosingIteration.throwFailure(failure);
					}
				}
			};
		}

		@Override
		public void close() {
			// Only the first call does anything. Each close's failure is handed to the next
			// closeResource call and thrown once after all of them. The lease is committed if
			// selected is set and aborted otherwise.
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = KernelRuntime.closeResource(iteration, null);
			failure = KernelRuntime.closeResource(iteration.aggContext::close, failure);
			failure = KernelRuntime.closeResource(row::closeDecodedInputs, failure);
			failure = KernelRuntime.closeResource(selected ? filters::commit : () -> filters.abort(null), failure);
			failure = KernelRuntime.closeResource(iteration.prefixRunFilter == null
					? null
					: iteration.prefixRunFilter::close, failure);
			if (closeContext) {
				failure = KernelRuntime.closeResource(evaluation.executionContext(), failure);
			}
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}
}

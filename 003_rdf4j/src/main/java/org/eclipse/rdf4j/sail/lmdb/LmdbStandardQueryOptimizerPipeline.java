/*
 * Builds the optimizer list from the standard pipeline, which is handed an order-blind wrapper of
 * the triple source, and changes the list only while walking it once. With experimental
 * optimizations on, the join optimizer is replaced by an LMDB one, the order-by optimizer follows
 * OrderLimitOptimizer or else goes at the end, and the DISTINCT marking optimizer follows the last
 * anchor-join or reflexive-path optimizer. The reflexive star path optimizer always follows the
 * join optimizer, if there is one, and the list ends with group pushdown for the native engine or
 * with the DISTINCT witness optimizer otherwise.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizerPipeline;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.FilterOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.OrderLimitOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.ParentReferenceChecker;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.QueryJoinOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.StandardQueryOptimizerPipeline;

/**
 * Keeps the normal standard optimizer order, but swaps in LMDB-specific join-order estimation and ordered-evaluation
 * graph rewrites.
 */
@Experimental
@InternalUseOnly
public final class LmdbStandardQueryOptimizerPipeline implements QueryOptimizerPipeline {

	/**
	 * One shared instance is used in every list, and the ParentReferenceChecker added after it is
	 * built around that same instance.
	 */
	private static final ReflexiveStarPathOptimizer REFLEXIVE_STAR_PATH_OPTIMIZER = new ReflexiveStarPathOptimizer();

	private final StandardQueryOptimizerPipeline delegate;
	private final TripleSource tripleSource;
	private final EvaluationStatistics evaluationStatistics;
	private final EvaluationStrategy strategy;
	private final boolean nativeEngine;
	private final boolean stableOrderDistinct;

	@InternalUseOnly
	public LmdbStandardQueryOptimizerPipeline(EvaluationStrategy strategy,
			TripleSource tripleSource,
			EvaluationStatistics evaluationStatistics) {
		this(strategy, tripleSource, evaluationStatistics, false);
	}

	@InternalUseOnly
	public LmdbStandardQueryOptimizerPipeline(EvaluationStrategy strategy,
			TripleSource tripleSource,
			EvaluationStatistics evaluationStatistics,
			boolean nativeEngine) {
		this(strategy, tripleSource, evaluationStatistics, nativeEngine, false);
	}

	/**
	 * @param stableOrderDistinct whether to add the stable-order DISTINCT optimizers; not allowed together with
	 *                            {@code nativeEngine}
	 */
	@InternalUseOnly
	LmdbStandardQueryOptimizerPipeline(EvaluationStrategy strategy,
			TripleSource tripleSource,
			EvaluationStatistics evaluationStatistics,
			boolean nativeEngine,
			boolean stableOrderDistinct) {
		// The two flags are rejected together before any field is set.
		if (nativeEngine && stableOrderDistinct) {
			throw new IllegalArgumentException(
					"The native engine keeps its own planner; stableOrderDistinct is only for the generic engine");
		}
		this.nativeEngine = nativeEngine;
		this.stableOrderDistinct = stableOrderDistinct;
		// The delegate sees the order-blind wrapper, while the unwrapped triple source is kept for
		// the LMDB optimizers added later.
		this.delegate = new StandardQueryOptimizerPipeline(strategy,
				new LmdbOrderBlindTripleSource(tripleSource),
				evaluationStatistics);
		this.tripleSource = tripleSource;
		this.evaluationStatistics = evaluationStatistics;
		this.strategy = strategy;
	}

	@Override
	public BindingSet getOptimizerInputBindings(QueryOptimizer optimizer, BindingSet initialBindings) {
		if (optimizer instanceof LmdbDistinctWitnessOptimizer) {
			// the witness optimizer gets the initial bindings unchanged
			return initialBindings;
		}
		return delegate.getOptimizerInputBindings(optimizer, initialBindings);
	}

	@Override
	public Iterable<QueryOptimizer> getOptimizers() {
		// Read on every call, so each list follows the current execution policy.
		boolean experimental = strategy.getQueryExecutionPolicy().experimentalQueryOptimizations();
		List<QueryOptimizer> optimizers = new ArrayList<>();
		boolean inserted = false;
		// Stays -1 when the delegate has no join optimizer; in that case no reflexive path
		// optimizer is added.
		int afterJoinOrdering = -1;

		for (QueryOptimizer optimizer : delegate.getOptimizers()) {
			// With stableOrderDistinct, the anchor-join optimizer is used even when the statistics
			// could estimate joins.
			if (experimental && optimizer instanceof QueryJoinOptimizer && stableOrderDistinct) {
				optimizers.add(new LmdbDistinctAnchorJoinOptimizer(evaluationStatistics, strategy.isTrackResultSize(),
						tripleSource, strategy.getQueryExecutionPolicy()));
			} else if (experimental
					&& optimizer instanceof QueryJoinOptimizer
					&& !evaluationStatistics.supportsJoinEstimation()) {
				optimizers.add(new LmdbIndexAwareJoinOptimizer(evaluationStatistics,
						strategy.isTrackResultSize(),
						new LmdbOrderBlindTripleSource(tripleSource),
						strategy.getQueryExecutionPolicy()));
			} else {
				optimizers.add(optimizer);
			}
			if (optimizer instanceof QueryJoinOptimizer) {
				// The index just past the join optimizer's slot, so the next entry is the one that
				// follows it.
				afterJoinOrdering = optimizers.size();
			}

			if (experimental && optimizer instanceof OrderLimitOptimizer) {
				optimizers.add(new LmdbOrderByOptimizer(tripleSource));
				inserted = true;
			}
		}

		if (afterJoinOrdering >= 0) {
			// Example: the join optimizer at index 5 and a ParentReferenceChecker at 6 give
			// afterJoinOrdering 6; the reflexive optimizer goes to 7 and a new checker for it to
			// 8.
			boolean checkParents = afterJoinOrdering < optimizers.size()
					&& optimizers.get(afterJoinOrdering) instanceof ParentReferenceChecker;
			int position = checkParents ? afterJoinOrdering + 1 : afterJoinOrdering;
			optimizers.add(position, REFLEXIVE_STAR_PATH_OPTIMIZER);
			if (checkParents) {
				optimizers.add(position + 1, new ParentReferenceChecker(REFLEXIVE_STAR_PATH_OPTIMIZER));
			}
		}

		if (experimental && stableOrderDistinct) {
			// insert after the last anchor-join or reflexive-path optimizer
			int position = 0;
			for (int i = 0; i < optimizers.size(); i++) {
				QueryOptimizer optimizer = optimizers.get(i);
				if (optimizer instanceof LmdbDistinctAnchorJoinOptimizer
						|| optimizer instanceof ReflexiveStarPathOptimizer) {
					position = i + 1;
				}
			}
			optimizers.add(position, new LmdbDistinctOrderMarkingOptimizer(tripleSource));
		}

		// Fallback when the delegate had no OrderLimitOptimizer.
		if (experimental && !inserted) {
			optimizers.add(new LmdbOrderByOptimizer(tripleSource));
		}

		if (nativeEngine) {
			insertGroupPushdown(optimizers);
		} else {
			// without the experimental pipeline the marking optimizer is added here
			if (stableOrderDistinct && !experimental) {
				optimizers.add(new LmdbDistinctOrderMarkingOptimizer(tripleSource));
			}
			optimizers.add(new LmdbDistinctWitnessOptimizer());
		}

		return optimizers;
	}

	/**
	 * Inserts once, after the first FilterOptimizer and past one ParentReferenceChecker right
	 * after it; nothing is added when no FilterOptimizer is present.
	 */
	private static void insertGroupPushdown(List<QueryOptimizer> optimizers) {
		for (int i = 0; i < optimizers.size(); i++) {
			if (optimizers.get(i) instanceof FilterOptimizer) {
				int position = i + 1;
				if (position < optimizers.size()
						&& optimizers.get(position) instanceof ParentReferenceChecker) {
					position++;
				}
				optimizers.add(position, new LmdbSubqueryGroupPushdownOptimizer());
				return;
			}
		}
	}
}

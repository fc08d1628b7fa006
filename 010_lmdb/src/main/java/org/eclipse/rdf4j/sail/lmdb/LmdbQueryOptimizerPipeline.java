/*
 * Builds the ordered list of query optimizers used for LMDB query evaluation. When the strategy's
 * execution policy has experimental optimizations turned off, it hands back the list from
 * LmdbStandardQueryOptimizerPipeline. Otherwise it returns a fixed sequence that mixes shared
 * static optimizer instances with per-call ones built from the strategy, triple source or
 * statistics. With JVM assertions on, a ParentReferenceChecker is placed before the first
 * optimizer and after each one.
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
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.BindingAssignerOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.CompareOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.ConjunctiveConstraintSplitterOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.ConstantOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.FilterOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.GraphScopeOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.IterativeEvaluationOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.OrderLimitOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.ParentReferenceChecker;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.ProjectionRemovalOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.QueryModelNormalizerOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.RegexAsStringFunctionOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.SameTermFilterOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.StandardQueryOptimizerPipeline;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.UnionScopeChangeOptimizer;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

@Experimental
@InternalUseOnly
public final class LmdbQueryOptimizerPipeline implements QueryOptimizerPipeline {

	/**
	 * Stays false unless the JVM runs with assertions enabled, because the assignment in the
	 * static block sits inside an assert.
	 */
	private static boolean assertsEnabled = false;

	/**
	 * These ten optimizers are created once in the static initializer and shared by every pipeline
	 * instance and every getOptimizers call.
	 */
	private static final BindingAssignerOptimizer BINDING_ASSIGNER;
	private static final GraphScopeOptimizer GRAPH_SCOPE_OPTIMIZER;
	private static final CompareOptimizer COMPARE_OPTIMIZER;
	private static final ConjunctiveConstraintSplitterOptimizer CONJUNCTIVE_CONSTRAINT_SPLITTER;
	private static final SameTermFilterOptimizer SAME_TERM_FILTER_OPTIMIZER;
	private static final UnionScopeChangeOptimizer UNION_SCOPE_CHANGE_OPTIMIZER;
	private static final QueryModelNormalizerOptimizer QUERY_MODEL_NORMALIZER;
	private static final ProjectionRemovalOptimizer PROJECTION_REMOVAL_OPTIMIZER;
	private static final IterativeEvaluationOptimizer ITERATIVE_EVALUATION_OPTIMIZER;
	private static final OrderLimitOptimizer ORDER_LIMIT_OPTIMIZER;

	private final EvaluationStrategy strategy;
	private final TripleSource tripleSource;
	private final EvaluationStatistics evaluationStatistics;

	static {
		// only set when the JVM runs with assertions enabled
		assert assertsEnabled = true;
		BINDING_ASSIGNER = new BindingAssignerOptimizer();
		GRAPH_SCOPE_OPTIMIZER = new GraphScopeOptimizer();
		COMPARE_OPTIMIZER = new CompareOptimizer();
		CONJUNCTIVE_CONSTRAINT_SPLITTER = new ConjunctiveConstraintSplitterOptimizer();
		SAME_TERM_FILTER_OPTIMIZER = new SameTermFilterOptimizer();
		UNION_SCOPE_CHANGE_OPTIMIZER = new UnionScopeChangeOptimizer();
		QUERY_MODEL_NORMALIZER = new QueryModelNormalizerOptimizer();
		PROJECTION_REMOVAL_OPTIMIZER = new ProjectionRemovalOptimizer();
		ITERATIVE_EVALUATION_OPTIMIZER = new IterativeEvaluationOptimizer();
		ORDER_LIMIT_OPTIMIZER = new OrderLimitOptimizer();
	}

	/**
	 * Only stores its collaborators. The optimizer list is built later, each time getOptimizers is
	 * called.
	 */
	@InternalUseOnly
	public LmdbQueryOptimizerPipeline(
			final EvaluationStrategy strategy,
			final TripleSource tripleSource,
			final EvaluationStatistics evaluationStatistics) {
		this.strategy = strategy;
		this.tripleSource = tripleSource;
		this.evaluationStatistics = evaluationStatistics;
	}

	@Override
	public BindingSet getOptimizerInputBindings(final QueryOptimizer optimizer, final BindingSet initialBindings) {
		// Uses the standard pipeline's rule for which bindings each optimizer receives, so both
		// pipelines feed optimizers the same way.
		return StandardQueryOptimizerPipeline.preparedPlanInputBindings(optimizer, initialBindings);
	}

	@Override
	public Iterable<QueryOptimizer> getOptimizers() {
		// The policy is read on every call, so one pipeline instance can give different lists if
		// the policy changes.
		if (!strategy.getQueryExecutionPolicy().experimentalQueryOptimizations()) {
			return new LmdbStandardQueryOptimizerPipeline(strategy, tripleSource, evaluationStatistics)
					.getOptimizers();
		}

		// List order is the order the optimizers are returned in. Entries built with new depend on
		// this pipeline's strategy, triple source or statistics. ConstantOptimizer gets an empty
		// binding set rather than the query's initial bindings.
		List<QueryOptimizer> optimizers = List.of(
				BINDING_ASSIGNER,
				GRAPH_SCOPE_OPTIMIZER,
				StandardQueryOptimizerPipeline.TUPLE_FUNCTION_MAGIC_PROPERTY_OPTIMIZER,
				new ConstantOptimizer(strategy, EmptyBindingSet.getInstance()),
				new RegexAsStringFunctionOptimizer(tripleSource.getValueFactory()),
				COMPARE_OPTIMIZER,
				CONJUNCTIVE_CONSTRAINT_SPLITTER,
				SAME_TERM_FILTER_OPTIMIZER,
				UNION_SCOPE_CHANGE_OPTIMIZER,
				QUERY_MODEL_NORMALIZER,
				PROJECTION_REMOVAL_OPTIMIZER,
				new FilterOptimizer(null, false, false),
				ITERATIVE_EVALUATION_OPTIMIZER,
				new LmdbFilterSimplifierOptimizer(evaluationStatistics),
				new LmdbSketchJoinOptimizer(evaluationStatistics, strategy.isTrackResultSize()),
				StandardQueryOptimizerPipeline.getFilterInValuesOptimizer(),
				ORDER_LIMIT_OPTIMIZER,
				new LmdbOrderByOptimizer(tripleSource));

		// The 18 optimizers become 37 entries: one leading checker, then each optimizer followed
		// by its own checker. A new list is built because the List.of result cannot be modified.
		if (assertsEnabled) {
			List<QueryOptimizer> checked = new ArrayList<>();
			// Each checker is given the optimizer that ran just before it, or null for the check
			// made before any optimizer runs.
			checked.add(new ParentReferenceChecker(null));
			for (QueryOptimizer optimizer : optimizers) {
				checked.add(optimizer);
				checked.add(new ParentReferenceChecker(optimizer));
			}
			optimizers = checked;
		}

		return optimizers;
	}
}

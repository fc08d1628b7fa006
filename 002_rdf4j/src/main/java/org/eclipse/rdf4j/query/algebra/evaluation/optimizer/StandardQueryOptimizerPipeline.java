package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizerPipeline;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * The optimizers that every query runs through, in their order: binding and constant substitution first, then the
 * rewrites of filters and scopes, then filter placement, join ordering and the ordering of results.
 */
public class StandardQueryOptimizerPipeline implements QueryOptimizerPipeline {

	/** Set only by the assert in the static block, so it is true only when assertions are enabled. */
	private static boolean assertsEnabled = false;

	public static final TupleFunctionMagicPropertyOptimizer TUPLE_FUNCTION_MAGIC_PROPERTY_OPTIMIZER = new TupleFunctionMagicPropertyOptimizer();

	private static final BindingAssignerOptimizer BINDING_ASSIGNER = new BindingAssignerOptimizer();
	private static final CompareOptimizer COMPARE_OPTIMIZER = new CompareOptimizer();
	private static final ConjunctiveConstraintSplitterOptimizer CONJUNCTIVE_CONSTRAINT_SPLITTER = new ConjunctiveConstraintSplitterOptimizer();
	private static final SameTermFilterOptimizer SAME_TERM_FILTER_OPTIMIZER = new SameTermFilterOptimizer();
	private static final UnionScopeChangeOptimizer UNION_SCOPE_CHANGE_OPTIMIZER = new UnionScopeChangeOptimizer();
	private static final QueryModelNormalizerOptimizer QUERY_MODEL_NORMALIZER = new QueryModelNormalizerOptimizer();
	private static final ProjectionRemovalOptimizer PROJECTION_REMOVAL_OPTIMIZER = new ProjectionRemovalOptimizer();
	private static final IterativeEvaluationOptimizer ITERATIVE_EVALUATION_OPTIMIZER = new IterativeEvaluationOptimizer();
	private static final OrderLimitOptimizer ORDER_LIMIT_OPTIMIZER = new OrderLimitOptimizer();
	private static final FilterInValuesOptimizer FILTER_IN_VALUES_OPTIMIZER = new FilterInValuesOptimizer();

	static {
		assert assertsEnabled = true;
	}

	private final EvaluationStrategy strategy;
	private final TripleSource tripleSource;
	private final EvaluationStatistics evaluationStatistics;

	public StandardQueryOptimizerPipeline(EvaluationStrategy strategy, TripleSource tripleSource,
			EvaluationStatistics evaluationStatistics) {
		this.strategy = strategy;
		this.tripleSource = tripleSource;
		this.evaluationStatistics = evaluationStatistics;
	}

	public static QueryOptimizer getFilterInValuesOptimizer() {
		return FILTER_IN_VALUES_OPTIMIZER;
	}

	/**
	 * The bindings an optimizer may see when the optimized tree is kept as a prepared plan and run again with other
	 * bindings: the binding assigner, which writes binding values into the tree, sees none, so that the plan holds
	 * no value of one run; every other optimizer sees the initial bindings.
	 */
	public static BindingSet preparedPlanInputBindings(QueryOptimizer optimizer, BindingSet initialBindings) {
		if (optimizer instanceof BindingAssignerOptimizer) {
			return EmptyBindingSet.getInstance();
		}
		return initialBindings;
	}

	@Override
	public BindingSet getOptimizerInputBindings(QueryOptimizer optimizer, BindingSet initialBindings) {
		return preparedPlanInputBindings(optimizer, initialBindings);
	}

	@Override
	public Iterable<QueryOptimizer> getOptimizers() {
		List<QueryOptimizer> optimizers = List.of(
				BINDING_ASSIGNER,
				new GraphScopeOptimizer(strategy.getQueryExecutionPolicy()),
				TUPLE_FUNCTION_MAGIC_PROPERTY_OPTIMIZER,
				new ConstantOptimizer(strategy, EmptyBindingSet.getInstance()),
				new RegexAsStringFunctionOptimizer(tripleSource.getValueFactory()),
				COMPARE_OPTIMIZER,
				CONJUNCTIVE_CONSTRAINT_SPLITTER,
				SAME_TERM_FILTER_OPTIMIZER,
				UNION_SCOPE_CHANGE_OPTIMIZER,
				QUERY_MODEL_NORMALIZER,
				PROJECTION_REMOVAL_OPTIMIZER,
				new FilterOptimizer(strategy, true, true),
				ITERATIVE_EVALUATION_OPTIMIZER,
				new QueryJoinOptimizer(evaluationStatistics, strategy.isTrackResultSize(), tripleSource,
						strategy.getQueryExecutionPolicy()),
				FILTER_IN_VALUES_OPTIMIZER,
				ORDER_LIMIT_OPTIMIZER);

		// With assertions on, a ParentReferenceChecker runs before the first optimizer and after each one.
		if (assertsEnabled) {
			List<QueryOptimizer> checked = new ArrayList<>();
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

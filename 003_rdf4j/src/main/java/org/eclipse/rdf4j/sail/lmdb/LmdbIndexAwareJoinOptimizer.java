package org.eclipse.rdf4j.sail.lmdb;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.QueryJoinOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.sketch.SketchBasedJoinEstimator;

/**
 * A query join optimizer that is aware of LMDB index statistics.
 *
 * @see QueryJoinOptimizer
 * @see LmdbEvaluationStatistics
 */
class LmdbIndexAwareJoinOptimizer extends QueryJoinOptimizer {

	private final EvaluationStatistics lmdbStatistics;

	/**
	 * Creates a new LmdbIndexAwareJoinOptimizer using the provided statistics.
	 *
	 * @param statistics      The evaluation statistics.
	 * @param trackResultSize Passed on to {@link QueryJoinOptimizer}.
	 * @param tripleSource    The triple source.
	 * @param executionPolicy The query execution policy.
	 */
	LmdbIndexAwareJoinOptimizer(EvaluationStatistics statistics, boolean trackResultSize, TripleSource tripleSource,
			QueryExecutionPolicy executionPolicy) {
		super(statistics, trackResultSize, tripleSource, executionPolicy);
		this.lmdbStatistics = statistics;
	}

	@Override
	protected QueryJoinOptimizer.JoinVisitor createJoinVisitor() {
		return new IndexAwareJoinVisitor();
	}

	protected class IndexAwareJoinVisitor extends QueryJoinOptimizer.JoinVisitor {

		protected IndexAwareJoinVisitor() {
			super();
		}

		/**
		 * {@inheritDoc}
		 *
		 * When the LMDB statistics cannot estimate joins, the cost of a statement pattern is raised for each bound
		 * variable that the fallback access path cannot use as an index prefix.
		 */
		@Override
		protected double getTupleExprCost(TupleExpr tupleExpr, Map<TupleExpr, Double> cardinalityMap,
				Map<TupleExpr, List<Var>> varsMap, Map<Var, Integer> varFreqMap) {
			double cost = super.getTupleExprCost(tupleExpr, cardinalityMap, varsMap, varFreqMap);
			// Only statement patterns are adjusted, and only when LMDB statistics are in use and
			// cannot estimate joins.
			if (!(tupleExpr instanceof StatementPattern) ||
					!(lmdbStatistics instanceof LmdbEvaluationStatistics) ||
					((LmdbEvaluationStatistics) lmdbStatistics).supportsJoinEstimation()) {
				return cost;
			}
			StatementPattern sp = (StatementPattern) tupleExpr;
			List<Var> vars = varsMap.get(sp);
			if (vars == null) {
				return cost;
			}
			List<Var> unboundVars = this.getUnboundVars(vars);
			// This collects named non-constant variables that are not unbound, meaning those bound
			// by earlier joins.
			Set<String> boundNames = new HashSet<>();
			int nonConstantVarCount = 0;
			for (Var var : vars) {
				if (var.hasValue()) {
					continue;
				}
				nonConstantVarCount++;
				if (var.getName() == null || unboundVars.contains(var)) {
					continue;
				}
				boundNames.add(var.getName());
			}
			// nonConstantVarCount is at least 1 past this point, so the exponent below never
			// divides by zero.
			if (boundNames.isEmpty()) {
				return cost;
			}
			LmdbEvaluationStatistics lmdbStats = (LmdbEvaluationStatistics) lmdbStatistics;
			// There is one mask bit per Component ordinal. For example, bit 1 << S.ordinal() set
			// means the subject can serve as an index prefix.
			int prefixMask = lmdbStats.fallbackAccessPrefixMask(sp, boundNames);
			// Bound variables covered by the fallback index prefix are not penalised; constants are left untouched.
			removePrefixBinding(boundNames, prefixMask, SketchBasedJoinEstimator.Component.S, sp.getSubjectVar());
			removePrefixBinding(boundNames, prefixMask, SketchBasedJoinEstimator.Component.P,
					sp.getPredicateVar());
			removePrefixBinding(boundNames, prefixMask, SketchBasedJoinEstimator.Component.O, sp.getObjectVar());
			removePrefixBinding(boundNames, prefixMask, SketchBasedJoinEstimator.Component.C, sp.getContextVar());
			int residualBoundVarCount = boundNames.size();
			if (residualBoundVarCount == 0) {
				return cost;
			}
			double cardinality = sp.isCardinalitySet() ? sp.getCardinality() : cardinalityMap.get(sp);
			// For example, a cardinality of 95 with 1 residual bound variable out of 2 multiplies
			// the cost by 100^0.5 = 10.
			return cost * Math.pow(cardinality + 5.0, (double) residualBoundVarCount / nonConstantVarCount);
		}

		private static void removePrefixBinding(
				Set<String> boundNames,
				int prefixMask,
				SketchBasedJoinEstimator.Component component,
				Var componentVar) {
			// Constants are skipped because they were never added to boundNames.
			if ((prefixMask & (1 << component.ordinal())) != 0 && !componentVar.hasValue()) {
				boundNames.remove(componentVar.getName());
			}
		}
	}
}

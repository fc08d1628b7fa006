package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.BinaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * Estimates the number of results of query tree nodes and the share of bindings that a filter lets pass. The plain
 * statistics know nothing of the data: a statement pattern matches fewer statements the more of its subject,
 * predicate and object are bound. Stores that keep counts subclass this class and its {@link CardinalityCalculator}.
 */
public class EvaluationStatistics {

	/** The factor by which each unbound subject, predicate or object multiplies a pattern's estimate. */
	protected static final double UNBOUND_COMPONENT_FACTOR = 100.0;

	/** The estimate of a node whose size nothing here can judge, such as a SERVICE. */
	protected static final double UNKNOWN_CARDINALITY = 1000.0;

	/**
	 * Whether {@link #getCardinality(TupleExpr)} estimates joins from the data; the plain statistics only multiply
	 * the sizes of the join's arguments.
	 */
	public boolean supportsJoinEstimation() {
		return false;
	}

	public double getCardinality(TupleExpr expr) {
		CardinalityCalculator calculator = createCardinalityCalculator();
		expr.visit(calculator);
		return calculator.getCardinality();
	}

	protected CardinalityCalculator createCardinalityCalculator() {
		return new CardinalityCalculator();
	}

	/**
	 * The share of bindings that {@code filter}'s condition lets pass, judged from the form of the condition alone.
	 */
	public FilterPassEstimate estimateFilterPass(Filter filter) {
		if (filter == null || filter.getCondition() == null) {
			return new FilterPassEstimate(-1.0d, FilterPassEstimate.Source.UNKNOWN);
		}
		return new FilterPassEstimate(heuristicPassRatio(filter.getCondition()), FilterPassEstimate.Source.HEURISTIC);
	}

	/**
	 * Told after a filter ran how many bindings passed it and how many it removed. The plain statistics learn
	 * nothing from it; statistics that keep observations override it.
	 */
	public void recordFilterOutcome(Filter filter, long passedCount, long filteredCount) {
		// plain statistics keep no observations
	}

	protected static double heuristicPassRatio(ValueExpr condition) {
		if (condition instanceof And) {
			return heuristicPassRatio(((And) condition).getLeftArg())
					* heuristicPassRatio(((And) condition).getRightArg());
		}
		if (condition instanceof Or) {
			double left = heuristicPassRatio(((Or) condition).getLeftArg());
			double right = heuristicPassRatio(((Or) condition).getRightArg());
			return 1.0d - (1.0d - left) * (1.0d - right);
		}
		if (condition instanceof Not) {
			return 1.0d - heuristicPassRatio(((Not) condition).getArg());
		}
		if (condition instanceof SameTerm
				|| condition instanceof Compare && ((Compare) condition).getOperator() == Compare.CompareOp.EQ) {
			return 0.1d;
		}
		if (condition instanceof Compare) {
			return ((Compare) condition).getOperator() == Compare.CompareOp.NE ? 0.9d : 0.33d;
		}
		if (condition instanceof Regex) {
			return 0.25d;
		}
		if (condition instanceof Bound) {
			return 0.9d;
		}
		if (condition instanceof Exists) {
			return 0.5d;
		}
		return 0.5d;
	}

	/**
	 * Walks a tuple expression bottom-up and leaves its estimated result size in {@link #cardinality}.
	 */
	protected class CardinalityCalculator extends AbstractQueryModelVisitor<RuntimeException> {

		protected double cardinality;

		public double getCardinality() {
			return cardinality;
		}

		@Override
		public void meet(StatementPattern node) {
			cardinality = getCardinality(node);
		}

		protected double getCardinality(StatementPattern sp) {
			if (sp.isCardinalitySet()) {
				return sp.getCardinality();
			}
			double estimate = 1.0d;
			for (Var var : new Var[] { sp.getSubjectVar(), sp.getPredicateVar(), sp.getObjectVar() }) {
				if (var == null || !var.hasValue()) {
					estimate *= UNBOUND_COMPONENT_FACTOR;
				}
			}
			return estimate;
		}

		@Override
		public void meet(EmptySet node) {
			cardinality = 0.0d;
		}

		@Override
		public void meet(SingletonSet node) {
			cardinality = 1.0d;
		}

		@Override
		public void meet(ZeroLengthPath node) {
			cardinality = node.getSubjectVar().hasValue() || node.getObjectVar().hasValue() ? 1.0d
					: UNKNOWN_CARDINALITY;
		}

		@Override
		public void meet(ArbitraryLengthPath node) {
			node.getPathExpression().visit(this);
			cardinality *= 10.0d;
		}

		@Override
		public void meet(BindingSetAssignment node) {
			double count = 0.0d;
			for (Object ignored : node.getBindingSets()) {
				count++;
			}
			cardinality = count;
		}

		@Override
		public void meet(Service node) {
			cardinality = UNKNOWN_CARDINALITY;
		}

		@Override
		public void meet(Filter node) {
			node.getArg().visit(this);
			double ratio = estimateFilterPass(node).getPlanningPassRatio();
			if (ratio >= 0.0d && ratio <= 1.0d) {
				cardinality *= ratio;
			}
		}

		@Override
		public void meet(Slice node) {
			node.getArg().visit(this);
			if (node.hasLimit()) {
				cardinality = Math.min(cardinality, node.getLimit());
			}
		}

		@Override
		public void meet(Union node) {
			cardinality = cardinalityOf(node.getLeftArg()) + cardinalityOf(node.getRightArg());
		}

		@Override
		public void meet(Difference node) {
			cardinality = cardinalityOf(node.getLeftArg());
		}

		@Override
		public void meet(Intersection node) {
			cardinality = Math.min(cardinalityOf(node.getLeftArg()), cardinalityOf(node.getRightArg()));
		}

		@Override
		public void meet(LeftJoin node) {
			double left = cardinalityOf(node.getLeftArg());
			cardinality = Math.max(left, left * cardinalityOf(node.getRightArg()));
		}

		@Override
		protected void meetBinaryTupleOperator(BinaryTupleOperator node) {
			// joins and other products: the size of the cross product
			cardinality = cardinalityOf(node.getLeftArg()) * cardinalityOf(node.getRightArg());
		}

		@Override
		protected void meetUnaryTupleOperator(UnaryTupleOperator node) {
			node.getArg().visit(this);
		}

		@Override
		protected void meetNode(QueryModelNode node) {
			if (node instanceof TupleExpr) {
				cardinality = UNKNOWN_CARDINALITY;
			} else {
				super.meetNode(node);
			}
		}

		protected double cardinalityOf(TupleExpr expr) {
			expr.visit(this);
			return cardinality;
		}
	}

	/**
	 * An estimate of the share of bindings that a filter lets pass, with where it comes from and, for learned
	 * estimates, how many bindings it was learned from (-1 when none).
	 */
	public static class FilterPassEstimate {

		public enum Source {
			/** Nothing could be estimated; the ratio is not valid. */
			UNKNOWN,
			/** Judged from the form of the condition. */
			HEURISTIC,
			/** Observed for this exact filter. */
			LEARNED_FILTER,
			/** Observed for filters of the same form on patterns of the same shape. */
			LEARNED_TEMPLATE,
			/** Observed for any filter on patterns of the same shape. */
			LEARNED_PATTERN
		}

		private static final double Z95 = 1.96d;

		private final double passRatio;
		private final Source source;
		private final long evidenceCount;

		public FilterPassEstimate(double passRatio, Source source) {
			this(passRatio, source, -1L);
		}

		public FilterPassEstimate(double passRatio, Source source, long evidenceCount) {
			this.passRatio = passRatio;
			this.source = source;
			this.evidenceCount = evidenceCount;
		}

		public double getPassRatio() {
			return passRatio;
		}

		public Source getSource() {
			return source;
		}

		public long getEvidenceCount() {
			return evidenceCount;
		}

		/** The lower end of the 95% Wilson interval of the ratio, NaN without evidence. */
		public double getLower95PassRatio() {
			return wilsonBound(-1.0d);
		}

		/** The upper end of the 95% Wilson interval of the ratio, NaN without evidence. */
		public double getUpper95PassRatio() {
			return wilsonBound(1.0d);
		}

		/** How far the ratio can be trusted, from 0 (no evidence) towards 1. */
		public double getConfidenceScore() {
			if (evidenceCount <= 0L) {
				return 0.0d;
			}
			double upper = getUpper95PassRatio();
			double lower = getLower95PassRatio();
			return Math.max(0.0d, 1.0d - (upper - lower));
		}

		/**
		 * The ratio that planning uses: the observed ratio moved towards the upper end of its interval by the
		 * uncertainty left, so that a filter seen on few bindings is not trusted to remove many.
		 */
		public double getPlanningPassRatio() {
			if (evidenceCount <= 0L || passRatio < 0.0d || passRatio > 1.0d) {
				return passRatio;
			}
			double confidence = getConfidenceScore();
			return passRatio + (1.0d - confidence) * (getUpper95PassRatio() - passRatio);
		}

		private double wilsonBound(double sign) {
			if (evidenceCount <= 0L || passRatio < 0.0d || passRatio > 1.0d) {
				return Double.NaN;
			}
			double n = evidenceCount;
			double z2 = Z95 * Z95;
			double centre = passRatio + z2 / (2.0d * n);
			double spread = Z95 * Math.sqrt(passRatio * (1.0d - passRatio) / n + z2 / (4.0d * n * n));
			double bound = (centre + sign * spread) / (1.0d + z2 / n);
			return Math.min(1.0d, Math.max(0.0d, bound));
		}

		@Override
		public String toString() {
			return "FilterPassEstimate[" + passRatio + ", " + source + ", " + evidenceCount + "]";
		}
	}
}

/*
 * Walks a query algebra tree bottom-up and stamps each tuple expression with a result-size
 * estimate, a cost estimate, a plannedWorkRows metric and planner/source string metrics. Every
 * handler visits its children before computing its own numbers, so parents read estimates the
 * children have just written. Finite estimates already on a node are usually kept, optional
 * EvaluationStatistics fill gaps, and operator-specific rules (sum, min, max, pass-through, limit)
 * combine child values otherwise. NaN is the shared "unknown" marker between helpers, and a node
 * is left untouched when no finite row and work values can be found.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Locale;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.BinaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.DescribeOperator;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TripleRef;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.TupleFunctionCall;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;

final class LmdbTupleExprEstimateAnnotator extends AbstractSimpleQueryModelVisitor<RuntimeException> {

	/**
	 * Written to plannerId only when that metric is still unset, so an id stamped earlier is kept.
	 */
	private static final String PLANNER_ID = "lmdb-sketch";
	/**
	 * The labels here and below are what plannedEstimateSource can receive from this visitor when
	 * no earlier source exists.
	 */
	private static final String GENERIC_STATISTICS = "generic-statistics";
	private static final String LMDB_ACCESS_PATH = "lmdb-access-path";
	private static final String LMDB_JOIN_PLAN = "lmdb-join-plan";
	private static final String LMDB_SYNTHETIC = "lmdb-synthetic";
	private static final String GROUP_DISTINCT = "lmdb-sketch-var-stats";
	/**
	 * Lookup is by exact class, so a subclass of a listed type does not match in
	 * hasAnnotationPolicy.
	 */
	private static final Set<Class<? extends TupleExpr>> ANNOTATION_POLICY_TYPES = Set.of(StatementPattern.class,
			Join.class, LeftJoin.class, Union.class, Filter.class, Projection.class, MultiProjection.class,
			Extension.class, QueryRoot.class, DescribeOperator.class, Reduced.class, Order.class, Slice.class,
			Distinct.class, Group.class, Difference.class, Intersection.class, BindingSetAssignment.class,
			EmptySet.class, SingletonSet.class, ZeroLengthPath.class, ArbitraryLengthPath.class, TripleRef.class,
			TupleFunctionCall.class, Service.class);

	/**
	 * May be null, in which case statistics-based rows and filter pass estimates come back as NaN
	 * or null and only existing or child-derived numbers are used.
	 */
	private final EvaluationStatistics statistics;

	LmdbTupleExprEstimateAnnotator(EvaluationStatistics statistics) {
		super(false);
		this.statistics = statistics;
	}

	static boolean hasAnnotationPolicy(Class<? extends TupleExpr> tupleExprType) {
		return ANNOTATION_POLICY_TYPES.contains(tupleExprType);
	}

	/**
	 * Entry point; a null tree is ignored rather than rejected.
	 */
	void annotate(TupleExpr tupleExpr) {
		if (tupleExpr != null) {
			tupleExpr.visit(this);
		}
	}

	@Override
	public void meet(StatementPattern node) {
		// Keeps any source set by earlier access-path or join planning, falling back to the
		// generic label.
		stampLeaf(node, sourceForExistingPlan(node, GENERIC_STATISTICS));
	}

	@Override
	public void meet(org.eclipse.rdf4j.query.algebra.BindingSetAssignment node) {
		stampLeaf(node, GENERIC_STATISTICS);
	}

	@Override
	public void meet(org.eclipse.rdf4j.query.algebra.EmptySet node) {
		stampLeaf(node, GENERIC_STATISTICS);
	}

	@Override
	public void meet(org.eclipse.rdf4j.query.algebra.SingletonSet node) {
		stampLeaf(node, GENERIC_STATISTICS);
	}

	@Override
	public void meet(ZeroLengthPath node) {
		// Inner nodes are stamped first, but the path's own numbers come from its existing
		// estimate or statistics via stampLeaf, not from its children.
		node.visitChildren(this);
		stampLeaf(node, GENERIC_STATISTICS);
	}

	@Override
	public void meet(ArbitraryLengthPath node) {
		node.visitChildren(this);
		stampLeaf(node, GENERIC_STATISTICS);
	}

	@Override
	public void meet(TripleRef node) {
		node.visitChildren(this);
		stampLeaf(node, GENERIC_STATISTICS);
	}

	@Override
	public void meet(QueryRoot node) {
		// The root copies its child's rows and work unchanged, adding no per-row cost; a non-tuple
		// argument yields NaN and leaves the root's existing values in place.
		node.visitChildren(this);
		TupleExpr child = tupleArg(node);
		stampEstimate(node, nodeRows(child), nodeWorkRows(child), LMDB_SYNTHETIC);
	}

	@Override
	public void meet(Projection node) {
		stampPassThrough(node, true);
	}

	@Override
	public void meet(MultiProjection node) {
		stampPassThrough(node, true);
	}

	@Override
	public void meet(Extension node) {
		stampPassThrough(node, true);
	}

	@Override
	public void meet(DescribeOperator node) {
		stampPassThrough(node, true);
	}

	@Override
	public void meet(Reduced node) {
		stampPassThrough(node, true);
	}

	@Override
	public void meet(Order node) {
		stampPassThrough(node, true);
	}

	@Override
	public void meet(Distinct node) {
		stampPassThrough(node, true);
	}

	@Override
	public void meet(Service node) {
		// Same pass-through rule as the other unary operators, but labelled as generic statistics.
		stampPassThrough(node, true, GENERIC_STATISTICS);
	}

	@Override
	public void meet(Slice node) {
		// Offset is subtracted before limit is applied: 100 child rows, offset 30, limit 50 gives
		// 70 then 50; offset 200 gives 0.
		node.getArg().visit(this);
		double childRows = nodeRows(node.getArg());
		double rows = childRows;
		if (isFiniteNonNegative(rows) && node.hasOffset()) {
			rows = Math.max(0d, rows - node.getOffset());
		}
		if (isFiniteNonNegative(rows) && node.hasLimit()) {
			rows = Math.min(rows, node.getLimit());
		}
		// Work is not reduced by the limit; it is the child's work plus one pass over all child
		// rows.
		stampEstimate(node, rows, passThroughWork(node.getArg(), childRows, true), LMDB_SYNTHETIC);
	}

	@Override
	public void meet(Filter node) {
		node.getArg().visit(this);
		// Telemetry is stamped before stampEstimate because it sets plannedEstimateSource
		// unconditionally, and stampEstimate then leaves that non-null source alone.
		EvaluationStatistics.FilterPassEstimate passEstimate = statistics == null
				? null
				: statistics.estimateFilterPass(node);
		stampFilterTelemetry(node, passEstimate);
		double childRows = nodeRows(node.getArg());
		double rows = estimateFilterRows(node, childRows, passEstimate);
		double workRows = passThroughWork(node.getArg(), childRows, true);
		stampEstimate(node, rows, workRows, filterSelectivitySource(passEstimate, true));
	}

	@Override
	public void meet(Group node) {
		node.getArg().visit(this);
		// Labelled as variable-statistics based only when grouping is estimated to shrink the
		// input; otherwise the synthetic label is used.
		double childRows = nodeRows(node.getArg());
		double rows = estimateGroupRows(node, childRows);
		double workRows = passThroughWork(node.getArg(), childRows, true);
		String source = isFiniteNonNegative(rows) && isFiniteNonNegative(childRows) && rows < childRows
				? GROUP_DISTINCT
				: LMDB_SYNTHETIC;
		stampEstimate(node, rows, workRows, source);
	}

	@Override
	public void meet(Join node) {
		node.getLeftArg().visit(this);
		node.getRightArg().visit(this);
		// An estimate already on the join, such as one written by join planning, is kept; only a
		// missing one is synthesized from the children.
		double rows = nodeRows(node);
		if (!isFiniteNonNegative(rows)) {
			rows = syntheticJoinRows(node.getLeftArg(), node.getRightArg());
		}
		// Unlike the other binary handlers, an existing cost on the join wins over the summed
		// child work.
		double workRows = currentWorkOrCombinedChildren(node);
		stampEstimate(node, rows, workRows, sourceForExistingPlan(node, LMDB_SYNTHETIC));
	}

	@Override
	public void meet(LeftJoin node) {
		node.getLeftArg().visit(this);
		node.getRightArg().visit(this);
		// An optional join returns at least every left row, so rows are the larger of left rows
		// and statistics rows: left 10 with statistics 25 gives 25, with statistics 4 gives 10.
		double leftRows = nodeRows(node.getLeftArg());
		double matchedRows = statisticsRows(node);
		double rows = isFiniteNonNegative(leftRows) && isFiniteNonNegative(matchedRows)
				? Math.max(leftRows, matchedRows)
				: finiteOr(matchedRows, leftRows);
		double workRows = add(nodeWorkRows(node.getLeftArg()), nodeWorkRows(node.getRightArg()));
		stampEstimate(node, rows, workRows, sourceForExistingPlan(node, LMDB_SYNTHETIC));
	}

	@Override
	public void meet(Union node) {
		node.getLeftArg().visit(this);
		node.getRightArg().visit(this);
		// Both rows and work are summed; an unknown side contributes nothing rather than making
		// the total unknown.
		stampEstimate(node, add(nodeRows(node.getLeftArg()), nodeRows(node.getRightArg())),
				add(nodeWorkRows(node.getLeftArg()), nodeWorkRows(node.getRightArg())), LMDB_SYNTHETIC);
	}

	@Override
	public void meet(Difference node) {
		node.getLeftArg().visit(this);
		node.getRightArg().visit(this);
		// The node's own finite estimate wins, else the left side's rows, since subtracting rows
		// cannot exceed the left input.
		double rows = finiteOr(node.getResultSizeEstimate(), nodeRows(node.getLeftArg()));
		stampEstimate(node, rows, add(nodeWorkRows(node.getLeftArg()), nodeWorkRows(node.getRightArg())),
				sourceForExistingPlan(node, LMDB_SYNTHETIC));
	}

	@Override
	public void meet(Intersection node) {
		node.getLeftArg().visit(this);
		node.getRightArg().visit(this);
		double leftRows = nodeRows(node.getLeftArg());
		double rightRows = nodeRows(node.getRightArg());
		// The smaller side bounds the result: 40 and 900 rows give 40; if one side is unknown the
		// other is used.
		double rows = isFiniteNonNegative(leftRows) && isFiniteNonNegative(rightRows) ? Math.min(leftRows, rightRows)
				: finiteOr(leftRows, rightRows);
		stampEstimate(node, rows, add(nodeWorkRows(node.getLeftArg()), nodeWorkRows(node.getRightArg())),
				LMDB_SYNTHETIC);
	}

	@Override
	protected void meetUnaryTupleOperator(UnaryTupleOperator node) {
		stampPassThrough(node, true);
	}

	@Override
	protected void meetBinaryTupleOperator(BinaryTupleOperator node) {
		// Fallback for other binary operators: own estimate or statistics for rows, summed child
		// work for cost.
		node.getLeftArg().visit(this);
		node.getRightArg().visit(this);
		double rows = currentRowsOrStatistics(node);
		double workRows = add(nodeWorkRows(node.getLeftArg()), nodeWorkRows(node.getRightArg()));
		stampEstimate(node, rows, workRows, sourceForExistingPlan(node, LMDB_SYNTHETIC));
	}

	@Override
	public void meetOther(QueryModelNode node) {
		// Table function calls have no dedicated meet method here, so they are caught in the
		// generic hook; anything else goes to the base behaviour.
		if (node instanceof TupleFunctionCall) {
			TupleFunctionCall tupleFunctionCall = (TupleFunctionCall) node;
			tupleFunctionCall.visitChildren(this);
			stampLeaf(tupleFunctionCall, GENERIC_STATISTICS);
			return;
		}
		super.meetOther(node);
	}

	private void stampPassThrough(UnaryTupleOperator node, boolean rowPassWork) {
		stampPassThrough(node, rowPassWork, LMDB_SYNTHETIC);
	}

	private void stampPassThrough(UnaryTupleOperator node, boolean rowPassWork, String source) {
		node.getArg().visit(this);
		double childRows = nodeRows(node.getArg());
		// A finite estimate already on the operator wins over the child's rows.
		double rows = finiteOr(nodeRows(node), childRows);
		// Work is the child's work plus one pass over the child's rows; child work 120 with 30
		// rows gives 150.
		stampEstimate(node, rows, passThroughWork(node.getArg(), childRows, rowPassWork), source);
	}

	private void stampLeaf(TupleExpr node, String source) {
		// Leaves have no children to derive from, so rows come from their own estimate or
		// statistics and missing work falls back to the row count.
		double rows = currentRowsOrStatistics(node);
		double workRows = currentWork(node);
		if (!isFiniteNonNegative(workRows)) {
			workRows = rows;
		}
		stampEstimate(node, rows, workRows, source);
	}

	private double estimateFilterRows(Filter filter, double childRows,
			EvaluationStatistics.FilterPassEstimate passEstimate) {
		// With a valid ratio the filter scales its input: 200 child rows at 0.25 gives 50.
		double passRatio = passEstimate == null ? Double.NaN : passEstimate.getPlanningPassRatio();
		if (isValidPassRatio(passRatio) && isFiniteNonNegative(childRows)) {
			return childRows * passRatio;
		}
		// Without a usable ratio, the filter's own estimate or statistics are used, else the
		// unfiltered child rows.
		return finiteOr(currentRowsOrStatistics(filter), childRows);
	}

	private double estimateGroupRows(Group group, double childRows) {
		// Grouping without group-by names yields one row for any non-empty input, 0 for empty
		// input, and NaN stays NaN.
		if (group.getGroupBindingNames().isEmpty()) {
			return isFiniteNonNegative(childRows) && childRows > 0 ? 1d : childRows;
		}
		double rows = currentRowsOrStatistics(group);
		// A grouped estimate is capped at the input size, since grouping cannot add rows.
		if (isFiniteNonNegative(rows) && isFiniteNonNegative(childRows)) {
			return Math.min(rows, childRows);
		}
		return finiteOr(rows, childRows);
	}

	private double syntheticJoinRows(TupleExpr left, TupleExpr right) {
		double leftRows = nodeRows(left);
		double rightRows = nodeRows(right);
		// If one side is unknown the other side's rows stand in for the join.
		if (!isFiniteNonNegative(leftRows) || !isFiniteNonNegative(rightRows)) {
			return finiteOr(leftRows, rightRows);
		}
		// When both sides bind variables, the join is assumed to be bounded by the smaller side,
		// at least 1: 40 and 1000 give 40, 0 and 500 give 1.
		if (!left.getBindingNames().isEmpty() && !right.getBindingNames().isEmpty()) {
			return Math.max(1d, Math.min(leftRows, rightRows));
		}
		// If either side binds nothing, every pair is produced: 1 row joined with 500 gives 500.
		return leftRows * rightRows;
	}

	private double passThroughWork(TupleExpr child, double childRows, boolean rowPassWork) {
		double childWork = nodeWorkRows(child);
		if (!rowPassWork) {
			return childWork;
		}
		// When the caller's row count is unusable, the child's stored estimate is read again.
		double passRows = isFiniteNonNegative(childRows) ? childRows : nodeRows(child);
		if (isFiniteNonNegative(childWork) && isFiniteNonNegative(passRows)) {
			return childWork + passRows;
		}
		return finiteOr(childWork, passRows);
	}

	private void stampEstimate(TupleExpr node, double rows, double workRows, String source) {
		// Fallback chain: missing rows take the node's current estimate, missing work takes its
		// current cost, then each missing value borrows the other.
		if (!isFiniteNonNegative(rows)) {
			rows = nodeRows(node);
		}
		if (!isFiniteNonNegative(workRows)) {
			workRows = currentWork(node);
		}
		if (!isFiniteNonNegative(workRows)) {
			workRows = rows;
		}
		if (!isFiniteNonNegative(rows)) {
			rows = workRows;
		}
		// If neither value can be made finite, nothing is written, so the node keeps whatever it
		// had.
		if (!isFiniteNonNegative(rows) || !isFiniteNonNegative(workRows)) {
			return;
		}
		// Result size, cost and plannedWorkRows are overwritten on every stamp, while plannerId
		// and source below only fill empty slots.
		node.setResultSizeEstimate(rows);
		node.setCostEstimate(workRows);
		node.setDoubleMetricPlanned("plannedWorkRows", workRows);
		if (node.getStringMetricPlanned("plannerId") == null) {
			node.setStringMetricPlanned("plannerId", PLANNER_ID);
		}
		if (node.getStringMetricPlanned("plannedEstimateSource") == null) {
			node.setStringMetricPlanned("plannedEstimateSource", source);
		}
	}

	/**
	 * Each ratio metric is written only when it lies in [0, 1], confidence only when finite and
	 * evidence count only when non-negative; the two source metrics are always written,
	 * overwriting earlier values.
	 */
	private void stampFilterTelemetry(Filter filter, EvaluationStatistics.FilterPassEstimate estimate) {
		String source = filterSelectivitySource(estimate, true);
		if (estimate != null && isValidPassRatio(estimate.getPlanningPassRatio())) {
			filter.setDoubleMetricPlanned("plannedFilterPassRatio",
					estimate.getPlanningPassRatio());
		}
		if (estimate != null && isValidPassRatio(estimate.getPassRatio())) {
			filter.setDoubleMetricPlanned("plannedFilterPassRatioRaw", estimate.getPassRatio());
		}
		if (estimate != null && isValidPassRatio(estimate.getLower95PassRatio())) {
			filter.setDoubleMetricPlanned("plannedFilterPassRatioLower",
					estimate.getLower95PassRatio());
		}
		if (estimate != null && isValidPassRatio(estimate.getUpper95PassRatio())) {
			filter.setDoubleMetricPlanned("plannedFilterPassRatioUpper",
					estimate.getUpper95PassRatio());
		}
		if (estimate != null && Double.isFinite(estimate.getConfidenceScore())) {
			filter.setDoubleMetricPlanned("plannedFilterConfidence", estimate.getConfidenceScore());
		}
		if (estimate != null && estimate.getEvidenceCount() >= 0L) {
			filter.setLongMetricPlanned("plannedFilterEvidenceCount",
					estimate.getEvidenceCount());
		}
		filter.setStringMetricPlanned("filterSelectivitySource", source);
		filter.setStringMetricPlanned("plannedEstimateSource", source);
	}

	/**
	 * A null or UNKNOWN estimate maps to the synthetic label when the fallback flag is set, else
	 * null; other sources use the lower-cased enum name, with Locale.ROOT keeping casing the same
	 * on every default locale.
	 */
	private String filterSelectivitySource(EvaluationStatistics.FilterPassEstimate estimate,
			boolean syntheticFallback) {
		if (estimate == null
				|| estimate.getSource() == EvaluationStatistics.FilterPassEstimate.Source.UNKNOWN) {
			return syntheticFallback ? LMDB_SYNTHETIC : null;
		}
		return estimate.getSource().name().toLowerCase(Locale.ROOT);
	}

	// An existing estimate source wins; otherwise access-path metrics, then join-plan metrics, decide the source.
	private String sourceForExistingPlan(TupleExpr node, String fallback) {
		String source = node.getStringMetricPlanned("plannedEstimateSource");
		if (source != null) {
			return source;
		}
		// NaN or negative access row metrics do not count as evidence of an access-path plan.
		if (node.getStringMetricPlanned("plannedIndexAccessMode") != null
				|| isFiniteNonNegative(node.getDoubleMetricPlanned("plannedAccessRows"))
				|| isFiniteNonNegative(node.getDoubleMetricPlanned("plannedAccessWorkRows"))) {
			return LMDB_ACCESS_PATH;
		}
		if (node.getStringMetricPlanned("optimizer.logicalExploration") != null
				|| node.getStringMetricPlanned("plannerAlgorithm") != null) {
			return LMDB_JOIN_PLAN;
		}
		return fallback;
	}

	/**
	 * The node's own finite estimate is preferred; statistics are consulted only when it is
	 * missing.
	 */
	private double currentRowsOrStatistics(TupleExpr node) {
		double rows = nodeRows(node);
		if (isFiniteNonNegative(rows)) {
			return rows;
		}
		return statisticsRows(node);
	}

	private double currentWorkOrCombinedChildren(BinaryTupleOperator node) {
		double workRows = currentWork(node);
		if (isFiniteNonNegative(workRows)) {
			return workRows;
		}
		return add(nodeWorkRows(node.getLeftArg()), nodeWorkRows(node.getRightArg()));
	}

	/**
	 * Negative or non-finite cardinalities are turned into NaN so callers treat them as missing.
	 */
	private double statisticsRows(TupleExpr node) {
		if (statistics == null) {
			return Double.NaN;
		}
		double rows = statistics.getCardinality(node);
		return isFiniteNonNegative(rows) ? rows : Double.NaN;
	}

	/**
	 * Null nodes and invalid estimates both become NaN.
	 */
	private double nodeRows(TupleExpr node) {
		if (node == null) {
			return Double.NaN;
		}
		double rows = node.getResultSizeEstimate();
		return isFiniteNonNegative(rows) ? rows : Double.NaN;
	}

	/**
	 * The plannedWorkRows metric written by stampEstimate is preferred over the raw cost estimate.
	 */
	private double nodeWorkRows(TupleExpr node) {
		if (node == null) {
			return Double.NaN;
		}
		double workRows = node.getDoubleMetricPlanned("plannedWorkRows");
		if (isFiniteNonNegative(workRows)) {
			return workRows;
		}
		return currentWork(node);
	}

	private double currentWork(TupleExpr node) {
		double workRows = node.getCostEstimate();
		return isFiniteNonNegative(workRows) ? workRows : Double.NaN;
	}

	/**
	 * Returns null for a non-tuple argument, which nodeRows and nodeWorkRows turn into NaN.
	 */
	private TupleExpr tupleArg(QueryRoot node) {
		return node.getArg() instanceof TupleExpr ? node.getArg() : null;
	}

	/**
	 * An unknown operand is dropped, not treated as zero: 5 plus NaN gives 5; a sum that overflows
	 * to infinity becomes NaN.
	 */
	private double add(double left, double right) {
		if (!isFiniteNonNegative(left) || !isFiniteNonNegative(right)) {
			return finiteOr(left, right);
		}
		double sum = left + right;
		return Double.isFinite(sum) ? sum : Double.NaN;
	}

	/**
	 * The fallback is returned unchecked, so the result may still be NaN.
	 */
	private double finiteOr(double preferred, double fallback) {
		return isFiniteNonNegative(preferred) ? preferred : fallback;
	}

	private boolean isValidPassRatio(double value) {
		return Double.isFinite(value) && value >= 0d && value <= 1d;
	}

	private boolean isFiniteNonNegative(double value) {
		return Double.isFinite(value) && value >= 0d;
	}
}

package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;

/** Compares the estimated work of restricted per-row probes against independent evaluation of the inner side. */
public record RestrictionJoinCost(boolean preferProbes, boolean cacheResults,
		double opens, double fullProbeWork, double independentWork, double firstProbeWork,
		double independentStartupWork) {
	// Byte budget for correlations assumed to stay cached.
	private static final double CACHE_RESIDENT_BUDGET_BYTES = 1_048_576.0;

	/**
	 * Estimates whether restricted probes of the inner side are cheaper than evaluating it independently, in full
	 * work or, for first-row consumers, in startup work.
	 */
	public static RestrictionJoinCost estimate(TupleExpr rightInput, TupleExpr leftInput,
			PreparedRestrictionPlan plan, EvaluationStatistics statistics,
			QueryAlgebraBindingAnalysis bindingAnalysis) {
		// leftInput is the side being probed and rightInput supplies the rows. When leftInput is a
		// Graph over a single statement pattern, that pattern prices the probes.
		var prepared = leftInput instanceof Graph graph ? graph : null;
		StatementPattern rightLeaf = graphLeaf(prepared);
		double innerRows = innerRows(leftInput, prepared, rightLeaf, statistics);
		// A VALUES supply with a known row collection is priced row by row.
		if (rightInput instanceof BindingSetAssignment values
				&& values.getBindingSets() instanceof Collection<?> bindingSets) {
			return priceValues(values, bindingSets.size(), plan, rightLeaf, prepared, innerRows, statistics,
					leftInput);
		}
		double outerRows = rows(rightInput, statistics);
		double independentWork = independentWork(innerRows, outerRows);
		// A probe is assumed to narrow the work only when the supplying side assures, or is known
		// to guarantee, at least one seek name.
		boolean evidence = !Collections.disjoint(rightInput.getAssuredBindingNames(), plan.seekNames());
		if (!evidence) {
			var output = bindingAnalysis.outputFacts(rightInput, bindingAnalysis.rootContext());
			evidence = output.guaranteedOutputsKnown()
					&& !Collections.disjoint(output.guaranteedOutputs(), plan.seekNames());
		}
		// Example: innerRows 10,000 with evidence gives 100 per probe and perProbe 101. With 50
		// outer rows that is 5,050, against 2 × 10,000 + 50 = 20,050 for independent evaluation.
		double probeWork = evidence ? Math.sqrt(innerRows) : innerRows;
		double perProbe = 1.0 + probeWork;
		double fullProbeWork = outerRows * perProbe;
		return choose(evidence, false, outerRows, fullProbeWork, independentWork, perProbe, innerRows,
				leftInput);
	}

	/**
	 * Returns true when the VALUES rows that bind no empirical variable would alone cost more than
	 * independent evaluation. It always returns false for a non-VALUES supply, a VALUES that
	 * assures an empirical variable, a first-row consumer, an infinite estimate, or declared
	 * outputs that miss an empirical variable.
	 */
	public static boolean rejectsBroadValues(TupleExpr rightInput, Graph prepared,
			Set<String> empiricalVariables, EvaluationStatistics statistics) {
		if (!(rightInput instanceof BindingSetAssignment values)
				|| !(values.getBindingSets() instanceof Collection<?> bindingSets)
				|| !Collections.disjoint(values.getAssuredBindingNames(), empiricalVariables)
				|| firstOnly(prepared)) {
			return false;
		}
		double innerRows = innerRows(prepared, prepared, graphLeaf(prepared), statistics);
		Set<String> declaredOutput = prepared.getBindingNames();
		if (!Double.isFinite(innerRows) || !declaredOutput.containsAll(empiricalVariables)) {
			return false;
		}
		// A positive pattern template whose rows fit the cache budget is not rejected.
		if (positivePatterns(prepared.getArg())
				&& innerRows * cachedRowBytes(declaredOutput.size()) <= CACHE_RESIDENT_BUDGET_BYTES) {
			return false;
		}
		double independentWork = independentWork(innerRows, bindingSets.size());
		double broadWork = 0.0;
		for (BindingSet bindings : values.getBindingSets()) {
			if (hasSeekValue(bindings, empiricalVariables)) {
				continue;
			}
			// A value without a seek binding probes the whole inner side.
			broadWork += 1.0 + innerRows;
			// The loop stops as soon as the broad probes exceed independent work.
			if (broadWork > independentWork) {
				return true;
			}
		}
		return false;
	}

	// Prices one probe per VALUES row; with a cacheable inner side, repeated frames still held in a simulated
	// cache window are free.
	private static RestrictionJoinCost priceValues(BindingSetAssignment values, int supplyRows,
			PreparedRestrictionPlan plan, StatementPattern rightLeaf, Graph prepared,
			double innerRows, EvaluationStatistics statistics, TupleExpr leftInput) {
		// Access order makes this an LRU, so pollFirstEntry evicts the least recently used frame.
		var seen = new LinkedHashMap<RestrictionFrame, Double>(16, 0.75F, true);
		double opens = 0, fullProbeWork = 0, firstProbeWork = 0, retainedBytes = 0;
		boolean evidence = false, repeatedEvidence = false;
		// Repeats are only reused for a positive conjunction of statement patterns.
		boolean cacheRepeats = prepared != null && positivePatterns(prepared.getArg());
		var seekNames = plan.seekNames();
		for (BindingSet bindings : values.getBindingSets()) {
			var frame = plan.layout().capture(bindings, null);
			// A repeat still in the window costs nothing and does not count as an open.
			Double repeated = cacheRepeats ? seen.get(frame) : null;
			if (repeated != null) {
				repeatedEvidence = true;
				continue;
			}
			boolean seekEvidence = hasSeekValue(bindings, seekNames);
			evidence |= seekEvidence;
			double cardinality = !seekEvidence ? innerRows
					: rightLeaf != null ? cardinality(statistics, rightLeaf, prepared.getGraphName(), bindings)
							// Without a single-pattern leaf, assume a seek reduces the rows to their square root.
							: Math.sqrt(innerRows);
			// Startup work is priced by the first probe only.
			if (opens == 0) {
				// Startup cost covers only reaching the first row, so the cardinality is capped at
				// 1.
				firstProbeWork = 1.0 + Math.min(1.0, cardinality);
			}
			opens++;
			fullProbeWork += 1.0 + cardinality;
			if (cacheRepeats) {
				long key = RestrictionResultCache.keyBytes(frame);
				double retained = key + cardinality * cachedRowBytes(plan.layout().size());
				// A correlation too large for the budget is never retained, so its repeats are priced fresh.
				if (key < 0 || retained > CACHE_RESIDENT_BUDGET_BYTES) {
					continue;
				}
				// The window holds at most 64 frames and at most the byte budget.
				while (!seen.isEmpty()
						&& (seen.size() >= 64
								|| retainedBytes + retained > CACHE_RESIDENT_BUDGET_BYTES)) {
					retainedBytes -= seen.pollFirstEntry().getValue();
				}
				seen.put(frame, retained);
				retainedBytes += retained;
			}
		}
		return choose(evidence, repeatedEvidence, opens, fullProbeWork, independentWork(innerRows, supplyRows),
				firstProbeWork, innerRows, leftInput);
	}

	private static boolean hasSeekValue(BindingSet bindings, Set<String> seekNames) {
		for (String name : seekNames) {
			if (bindings.getValue(name) != null) {
				return true;
			}
		}
		return false;
	}

	// Estimated bytes of one cached row with the given number of bindings.
	private static long cachedRowBytes(int rightBindings) {
		// Example: 3 bindings give 96 + 48 × 3 = 240 bytes.
		return 96 + 48L * rightBindings;
	}

	private static double independentWork(double innerRows, double outerRows) {
		// The inner side is charged twice its rows, plus one unit per outer row.
		return 2.0 * innerRows + outerRows;
	}

	// True for a bare statement pattern or a join of such.
	private static boolean positivePatterns(TupleExpr arg) {
		// The exact class test excludes subclasses of StatementPattern.
		return arg.getClass() == StatementPattern.class
				|| arg instanceof Join join
						&& positivePatterns(join.getLeftArg()) && positivePatterns(join.getRightArg());
	}

	private static RestrictionJoinCost choose(boolean evidence, boolean cacheRepeats, double opens,
			double workMetric, double independentWork, double firstProbeWork, double innerRows,
			TupleExpr leftInput) {
		// Independent startup reaches a first row after at most min(innerRows, opens) units, plus
		// one.
		double independentFirstWork = Math.min(innerRows, opens) + 1.0;
		boolean firstRow = firstOnly(leftInput);
		// First-row consumers compare startup work; all others compare full work.
		return new RestrictionJoinCost(evidence
				&& (firstRow ? firstProbeWork <= independentFirstWork : workMetric <= independentWork),
				cacheRepeats, opens, workMetric, independentWork, firstProbeWork, independentFirstWork);
	}

	/**
	 * True only when leftInput's parent is a Join and the first non-Projection ancestor above it
	 * is a Slice with offset ≤ 0 and limit 1.
	 */
	private static boolean firstOnly(TupleExpr leftInput) {
		QueryModelNode parent = leftInput.getParentNode();
		parent = parent instanceof Join ? parent.getParentNode() : null;
		while (parent instanceof Projection) {
			parent = parent.getParentNode();
		}
		return parent instanceof Slice slice && slice.getOffset() <= 0 && slice.getLimit() == 1;
	}

	private static StatementPattern graphLeaf(Graph graph) {
		return graph != null && graph.getArg().getClass() == StatementPattern.class
				? (StatementPattern) graph.getArg() : null;
	}

	private static double innerRows(TupleExpr rightInput, Graph prepared,
			StatementPattern rightLeaf, EvaluationStatistics statistics) {
		return rightLeaf == null ? rows(rightInput, statistics)
				: cardinality(statistics, rightLeaf, prepared.getGraphName(), null);
	}

	private static double rows(TupleExpr expression, EvaluationStatistics statistics) {
		double rows = expression.getResultSizeEstimate();
		// A negative or non-finite estimate falls back to statistics. For a Graph, the statistics
		// use its argument.
		if (rows < 0 || !Double.isFinite(rows)) {
			rows = statistics.getCardinality(expression instanceof Graph g ? g.getArg() : expression);
		}
		// Never estimate fewer than one row.
		return Math.max(1, rows);
	}

	// Estimates the pattern with the row's values bound into its unbound variables.
	private static double cardinality(EvaluationStatistics statistics, StatementPattern original,
			Var graph, BindingSet bindings) {
		// Null bindings leave every variable as written, giving the unrestricted cardinality.
		// Negative estimates are clamped to 0.
		StatementPattern pattern = new StatementPattern(StatementPattern.Scope.NAMED_CONTEXTS,
				operand(original.getSubjectVar(), bindings),
				operand(original.getPredicateVar(), bindings),
				operand(original.getObjectVar(), bindings),
				operand(graph, bindings));
		return Math.max(0.0, statistics.getCardinality(pattern));
	}

	private static Var operand(Var original, BindingSet bindings) {
		// Constant variables, and names the row leaves unbound, keep a copy of the original var.
		Value value = bindings == null || original.hasValue() ? null : bindings.getValue(original.getName());
		return value == null ? original.clone()
				: Var.of(original.getName(), value);
	}

	public void explain(Join join) {
		join.setDoubleMetricPlanned("graphRestrictionEstimatedOpens", opens);
		join.setDoubleMetricPlanned("graphRestrictionEstimatedFullWork", fullProbeWork);
		join.setDoubleMetricPlanned("graphIndependentEstimatedFullWork", independentWork);
		join.setDoubleMetricPlanned("graphRestrictionEstimatedStartupWork", firstProbeWork);
		join.setDoubleMetricPlanned("graphIndependentEstimatedStartupWork", independentStartupWork);
	}
}

package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.datasketches.theta.CompactSketch;
import org.apache.datasketches.theta.SetOperation;
import org.apache.datasketches.theta.Sketch;
import org.apache.datasketches.theta.UpdateSketch;
import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

/**
 * Estimates the sizes of statement patterns and of their joins from DataSketches Theta sketches, and plans join
 * orders from those estimates with the {@link SketchJoinOrderPlanner}.
 * <p>
 * {@link #rebuild()} reads every statement of the {@link SketchStatementSource} once and keeps, per predicate and for
 * all predicates together, the number of statements and sketches of the distinct subjects and objects (and of the
 * contexts overall). A pattern's size follows from the count of its predicate divided by the distinct values of each
 * bound component; a join's size from the sizes of its sides and the estimated overlap (a sketch intersection) of the
 * values of each shared variable.
 */
@Experimental
public class SketchBasedJoinEstimator implements JoinOrderPlanner {

	/** The components of a statement; masks use bit {@code ordinal()}. */
	public enum Component {
		S,
		P,
		O,
		C
	}

	/** What the planner did with a join. */
	public enum SketchPlannerPath {
		/** A plan was made from the sketches. */
		ROBUST_USED,
		/** An argument is of a kind the sketches can estimate, but not in this form or number. */
		UNSUPPORTED_SHAPE,
		/** An argument wraps its patterns in an operator the sketches cannot estimate. */
		UNSUPPORTED_WRAPPER
	}

	/** Lets a store correct the work of reading a pattern by the access path it really has. */
	public interface JoinOrderWorkAdjuster {

		JoinOrderWorkAdjuster NO_OP = (accessShape, defaultWorkRows) -> defaultWorkRows;

		double adjustedWorkRows(AccessShape accessShape, double defaultWorkRows);
	}

	/** Measures the share of a pattern's statements that a filter lets pass, by sampling them. */
	public interface PatternFilterSamplingEstimator {

		PatternFilterSampleEstimate estimateFilterPass(Filter filter, StatementPattern pattern);

		default double estimateFilterPassRatio(Filter filter, StatementPattern pattern) {
			return estimateFilterPass(filter, pattern).passRatio();
		}
	}

	/** A sampled pass ratio and the number of statements sampled; -1 for both when nothing was sampled. */
	public record PatternFilterSampleEstimate(double passRatio, long sampleSize) {
	}

	/** The share of rows a filter keeps when nothing better is known. */
	private static final double DEFAULT_FILTER_PASS_RATIO = 0.5d;

	private static final int DEFAULT_NOMINAL_ENTRIES = 4096;

	private final SketchStatementSource source;
	private final int nominalEntries;
	private volatile PatternStatistics statistics;
	private volatile PatternFilterSamplingEstimator filterSamplingEstimator;

	public SketchBasedJoinEstimator(SketchStatementSource source) {
		this(source, DEFAULT_NOMINAL_ENTRIES);
	}

	public SketchBasedJoinEstimator(SketchStatementSource source, int nominalEntries) {
		this.source = source;
		this.nominalEntries = nominalEntries;
		this.statistics = new Builder(nominalEntries).build();
	}

	public void setFilterSamplingEstimator(PatternFilterSamplingEstimator filterSamplingEstimator) {
		this.filterSamplingEstimator = filterSamplingEstimator;
	}

	/** Reads every statement of the source and replaces the sketches. */
	public void rebuild() {
		Builder builder = new Builder(nominalEntries);
		try (CloseableIteration<? extends Statement> statements = source.getStatements(null, null, null)) {
			while (statements.hasNext()) {
				builder.add(statements.next());
			}
		}
		statistics = builder.build();
	}

	@Override
	public Optional<JoinOrderPlan> estimateJoinOrder(List<TupleExpr> joinArgs, Set<String> initiallyBoundVars,
			Algorithm algorithm, List<FilterConstraint> deferredFilters) {
		return new SketchJoinOrderPlanner(this, JoinOrderWorkAdjuster.NO_OP, joinArgs, initiallyBoundVars,
				deferredFilters).plan(algorithm).plan();
	}

	// estimates for the planner

	JoinOrderingSketchIntersectionCache newJoinOrderingSketchIntersectionCache() {
		return new JoinOrderingSketchIntersectionCache();
	}

	/**
	 * The rows of one join argument when the given names are bound: a statement pattern, a filter chain over one, or a
	 * VALUES block; null for anything else.
	 */
	TuplePlanEstimate factorEstimateForJoinOrdering(TupleExpr tupleExpr, Set<String> boundVars) {
		if (tupleExpr instanceof StatementPattern pattern) {
			return patternEstimate(pattern, boundVars);
		}
		if (tupleExpr instanceof BindingSetAssignment assignment) {
			return assignmentEstimate(assignment);
		}
		if (tupleExpr instanceof Filter filter && !TupleExprs.isVariableScopeChange(filter)) {
			TupleExpr arg = filter.getArg();
			TuplePlanEstimate estimate = factorEstimateForJoinOrdering(arg, boundVars);
			StatementPattern pattern = filteredPattern(arg);
			if (estimate == null || pattern == null) {
				return null;
			}
			return withOutputRowsForJoinOrdering(estimate, estimate.outputRows() * filterPassRatio(filter, pattern));
		}
		return null;
	}

	/** The rows of a whole sub-tree: a join argument, or a join of them in their order; null if not estimable. */
	TuplePlanEstimate planEstimateForJoinOrdering(TupleExpr tupleExpr, Set<String> boundVars) {
		if (tupleExpr instanceof Join join && !TupleExprs.isVariableScopeChange(join)) {
			TuplePlanEstimate left = planEstimateForJoinOrdering(join.getLeftArg(), boundVars);
			TuplePlanEstimate right = planEstimateForJoinOrdering(join.getRightArg(), boundVars);
			if (left == null || right == null) {
				return null;
			}
			return joinedPlanEstimate(estimateJoinStepForJoinOrdering(left, right, null));
		}
		return factorEstimateForJoinOrdering(tupleExpr, boundVars);
	}

	TuplePlanEstimate conditionedFactorEstimateForJoinOrdering(TupleExpr tupleExpr, String[] variableNames,
			long boundVarMask) {
		return factorEstimateForJoinOrdering(tupleExpr, names(variableNames, boundVarMask));
	}

	double factorOutputRowsForJoinOrdering(TupleExpr tupleExpr, Set<String> boundVars) {
		TuplePlanEstimate estimate = planEstimateForJoinOrdering(tupleExpr, boundVars);
		return estimate == null ? Double.NaN : estimate.outputRows();
	}

	double factorOutputRowsForJoinOrdering(TupleExpr tupleExpr, String[] variableNames, long boundVarMask) {
		return factorOutputRowsForJoinOrdering(tupleExpr, names(variableNames, boundVarMask));
	}

	TuplePlanEstimate withOutputRowsForJoinOrdering(TuplePlanEstimate estimate, double outputRows) {
		Map<String, VariableEstimate> variables = new LinkedHashMap<>();
		estimate.variables.forEach((name, variable) -> variables.put(name, variable.capped(outputRows)));
		return new TuplePlanEstimate(outputRows, variables);
	}

	TuplePlanEstimate joinedPlanEstimate(JoinStepEstimate step) {
		return step.joined;
	}

	/**
	 * Joins two estimates: for each shared variable, the rows of both sides that meet on one value, times the number
	 * of values both sides hold (estimated by intersecting their sketches); without a shared variable, the product.
	 */
	JoinStepEstimate estimateJoinStepForJoinOrdering(TuplePlanEstimate left, TuplePlanEstimate right,
			JoinOrderingSketchIntersectionCache cache) {
		double rows = left.outputRows() * right.outputRows();
		Map<String, VariableEstimate> variables = new LinkedHashMap<>(left.variables);
		for (Map.Entry<String, VariableEstimate> entry : right.variables.entrySet()) {
			VariableEstimate leftVariable = left.variables.get(entry.getKey());
			VariableEstimate rightVariable = entry.getValue();
			if (leftVariable == null) {
				variables.put(entry.getKey(), rightVariable);
				continue;
			}
			double overlap = overlap(leftVariable, rightVariable, cache);
			rows = rows * overlap / (Math.max(1.0d, leftVariable.distinct()) * Math.max(1.0d, rightVariable.distinct()));
			variables.put(entry.getKey(), new VariableEstimate(overlap,
					leftVariable.distinct() <= rightVariable.distinct() ? leftVariable.sketch() : rightVariable.sketch()));
		}
		double outputRows = rows;
		variables.replaceAll((name, variable) -> variable.capped(outputRows));
		return new JoinStepEstimate(outputRows, new TuplePlanEstimate(outputRows, variables));
	}

	/** How a statement pattern would be read with the given names bound; null for anything else. */
	AccessShape accessShapeForJoinOrdering(TupleExpr tupleExpr, String[] variableNames, long boundVarMask) {
		StatementPattern pattern = filteredPattern(tupleExpr);
		if (pattern == null) {
			return null;
		}
		Set<String> bound = names(variableNames, boundVarMask);
		Var[] vars = components(pattern);
		int lookupMask = 0;
		int joinMask = 0;
		String[] joinNames = new String[vars.length];
		for (Component component : Component.values()) {
			Var var = vars[component.ordinal()];
			if (var == null) {
				continue;
			}
			if (var.hasValue()) {
				lookupMask |= 1 << component.ordinal();
			} else if (bound.contains(var.getName())) {
				lookupMask |= 1 << component.ordinal();
				joinMask |= 1 << component.ordinal();
				joinNames[component.ordinal()] = var.getName();
			}
		}
		return new AccessShape(pattern, lookupMask, joinMask, joinNames, statistics);
	}

	private double filterPassRatio(Filter filter, StatementPattern pattern) {
		PatternFilterSamplingEstimator sampler = filterSamplingEstimator;
		if (sampler != null) {
			double ratio = sampler.estimateFilterPassRatio(filter, pattern);
			if (ratio >= 0.0d && ratio <= 1.0d) {
				return ratio;
			}
		}
		return DEFAULT_FILTER_PASS_RATIO;
	}

	private static StatementPattern filteredPattern(TupleExpr tupleExpr) {
		if (tupleExpr instanceof StatementPattern pattern) {
			return pattern;
		}
		if (tupleExpr instanceof Filter filter && !TupleExprs.isVariableScopeChange(filter)) {
			return filteredPattern(filter.getArg());
		}
		return null;
	}

	private TuplePlanEstimate patternEstimate(StatementPattern pattern, Set<String> boundVars) {
		PatternStatistics stats = statistics;
		Var[] vars = components(pattern);
		int boundMask = 0;
		for (Component component : Component.values()) {
			Var var = vars[component.ordinal()];
			if (var != null && (var.hasValue() || boundVars.contains(var.getName()))) {
				boundMask |= 1 << component.ordinal();
			}
		}
		double rows = stats.rows(pattern, boundMask);
		Map<String, VariableEstimate> variables = new LinkedHashMap<>();
		for (Component component : Component.values()) {
			Var var = vars[component.ordinal()];
			if (var == null || var.hasValue() || boundVars.contains(var.getName())) {
				continue;
			}
			Sketch sketch = stats.sketch(pattern, component);
			double distinct = sketch == null ? rows : sketch.getEstimate();
			VariableEstimate variable = new VariableEstimate(Math.min(rows, distinct), sketch);
			variables.merge(var.getName(), variable,
					(first, second) -> first.distinct() <= second.distinct() ? first : second);
		}
		return new TuplePlanEstimate(rows, variables);
	}

	private TuplePlanEstimate assignmentEstimate(BindingSetAssignment assignment) {
		if (!assignment.hasRepeatableBindingSets()) {
			return null;
		}
		double rows = 0.0d;
		Map<String, Set<Value>> values = new HashMap<>();
		for (BindingSet bindingSet : assignment.getBindingSets()) {
			rows++;
			for (String name : assignment.getBindingNames()) {
				Value value = bindingSet.getValue(name);
				if (value != null) {
					values.computeIfAbsent(name, ignored -> new HashSet<>()).add(value);
				}
			}
		}
		Map<String, VariableEstimate> variables = new LinkedHashMap<>();
		for (Map.Entry<String, Set<Value>> entry : values.entrySet()) {
			UpdateSketch sketch = UpdateSketch.builder().setNominalEntries(nominalEntries).build();
			entry.getValue().forEach(value -> sketch.update(key(value)));
			variables.put(entry.getKey(), new VariableEstimate(entry.getValue().size(), sketch.compact()));
		}
		return new TuplePlanEstimate(rows, variables);
	}

	private static double overlap(VariableEstimate left, VariableEstimate right,
			JoinOrderingSketchIntersectionCache cache) {
		double smaller = Math.min(left.distinct(), right.distinct());
		if (left.sketch() == null || right.sketch() == null) {
			return smaller;
		}
		Double cached = cache == null ? null : cache.get(left.sketch(), right.sketch());
		if (cached == null) {
			CompactSketch intersection = SetOperation.builder().buildIntersection().intersect(left.sketch(),
					right.sketch());
			cached = intersection.getEstimate();
			if (cache != null) {
				cache.put(left.sketch(), right.sketch(), cached);
			}
		}
		return Math.min(smaller, cached);
	}

	private static Set<String> names(String[] variableNames, long mask) {
		Set<String> names = new HashSet<>();
		for (long remaining = mask; remaining != 0L; remaining &= remaining - 1L) {
			int index = Long.numberOfTrailingZeros(remaining);
			if (index < variableNames.length) {
				names.add(variableNames[index]);
			}
		}
		return names;
	}

	private static Var[] components(StatementPattern pattern) {
		return new Var[] { pattern.getSubjectVar(), pattern.getPredicateVar(), pattern.getObjectVar(),
				pattern.getContextVar() };
	}

	private static String key(Value value) {
		return value.isLiteral() ? value.toString() : value.stringValue();
	}

	/** The estimated rows of a plan and, per variable it binds, its distinct values and their sketch. */
	public static final class TuplePlanEstimate {

		private final double outputRows;
		private final Map<String, VariableEstimate> variables;

		private TuplePlanEstimate(double outputRows, Map<String, VariableEstimate> variables) {
			this.outputRows = outputRows;
			this.variables = variables;
		}

		public double outputRows() {
			return outputRows;
		}

		/** The distinct values of variable {@code variableNames[variableId]}, NaN when it binds none. */
		double distinctBinding(int variableId, String[] variableNames) {
			VariableEstimate variable = variableId < variableNames.length ? variables.get(variableNames[variableId])
					: null;
			return variable == null ? Double.NaN : variable.distinct();
		}

		String summary() {
			StringBuilder summary = new StringBuilder("rows=").append(Math.round(outputRows)).append(" distinct={");
			variables.forEach((name, variable) -> summary.append(name)
					.append('=')
					.append(Math.round(variable.distinct()))
					.append(' '));
			return summary.append('}').toString();
		}
	}

	/** The estimate of one join step: its output rows and the joined plan. */
	public static final class JoinStepEstimate {

		private final double outputRows;
		private final TuplePlanEstimate joined;

		private JoinStepEstimate(double outputRows, TuplePlanEstimate joined) {
			this.outputRows = outputRows;
			this.joined = joined;
		}

		public double outputRows() {
			return outputRows;
		}
	}

	/** How a statement pattern is read: which components the lookup binds, by constants or by earlier joins. */
	public static final class AccessShape {

		private final StatementPattern pattern;
		private final int lookupBoundComponentMask;
		private final int joinBoundComponentMask;
		private final String[] joinBoundVarNames;
		private final PatternStatistics statistics;

		private AccessShape(StatementPattern pattern, int lookupBoundComponentMask, int joinBoundComponentMask,
				String[] joinBoundVarNames, PatternStatistics statistics) {
			this.pattern = pattern;
			this.lookupBoundComponentMask = lookupBoundComponentMask;
			this.joinBoundComponentMask = joinBoundComponentMask;
			this.joinBoundVarNames = joinBoundVarNames;
			this.statistics = statistics;
		}

		public StatementPattern pattern() {
			return pattern;
		}

		public int lookupBoundComponentMask() {
			return lookupBoundComponentMask;
		}

		public int joinBoundComponentMask() {
			return joinBoundComponentMask;
		}

		/** The name of the variable an earlier join binds in {@code component}, or null. */
		public String joinBoundVarName(Component component) {
			return joinBoundVarNames[component.ordinal()];
		}

		/** The statements one lookup reads when the components of {@code componentMask} are bound. */
		public double estimateAccessRows(int componentMask) {
			return statistics.rows(pattern, componentMask);
		}

		/** Whether a lookup with these components bound finds at most one statement: subject, predicate, object. */
		public boolean isDirectLookup(int componentMask) {
			int statement = 1 << Component.S.ordinal() | 1 << Component.P.ordinal() | 1 << Component.O.ordinal();
			return (componentMask & statement) == statement;
		}
	}

	/** Sketch intersections computed while planning one join, by the identity of the two sketches. */
	static final class JoinOrderingSketchIntersectionCache {

		private final Map<Sketch, Map<Sketch, Double>> intersections = new IdentityHashMap<>();

		private Double get(Sketch left, Sketch right) {
			Map<Sketch, Double> row = intersections.get(left);
			return row == null ? null : row.get(right);
		}

		private void put(Sketch left, Sketch right, double estimate) {
			intersections.computeIfAbsent(left, ignored -> new IdentityHashMap<>()).put(right, estimate);
			intersections.computeIfAbsent(right, ignored -> new IdentityHashMap<>()).put(left, estimate);
		}
	}

	private record VariableEstimate(double distinct, Sketch sketch) {

		VariableEstimate capped(double rows) {
			return distinct <= rows ? this : new VariableEstimate(rows, sketch);
		}
	}

	/** Counts and sketches of one predicate, or of all statements. */
	private record Counts(long statements, Sketch subjects, Sketch objects) {
	}

	private static final class PatternStatistics {

		private final Counts all;
		private final Map<IRI, Counts> byPredicate;
		private final Sketch contexts;

		private PatternStatistics(Counts all, Map<IRI, Counts> byPredicate, Sketch contexts) {
			this.all = all;
			this.byPredicate = byPredicate;
			this.contexts = contexts;
		}

		/** The statements matching the pattern when the components of {@code boundMask} are bound. */
		double rows(StatementPattern pattern, int boundMask) {
			Var predicate = pattern.getPredicateVar();
			Counts counts = all;
			double rows = all.statements();
			if (predicate != null && predicate.hasValue()) {
				counts = byPredicate.get(predicate.getValue());
				if (counts == null) {
					return 0.0d;
				}
				rows = counts.statements();
			} else if ((boundMask & 1 << Component.P.ordinal()) != 0) {
				rows /= Math.max(1, byPredicate.size());
			}
			if ((boundMask & 1 << Component.S.ordinal()) != 0) {
				rows /= Math.max(1.0d, counts.subjects().getEstimate());
			}
			if ((boundMask & 1 << Component.O.ordinal()) != 0) {
				rows /= Math.max(1.0d, counts.objects().getEstimate());
			}
			if ((boundMask & 1 << Component.C.ordinal()) != 0) {
				rows /= Math.max(1.0d, contexts.getEstimate());
			}
			return rows;
		}

		/** The sketch of the values a variable in {@code component} of the pattern takes, or null. */
		Sketch sketch(StatementPattern pattern, Component component) {
			Var predicate = pattern.getPredicateVar();
			Counts counts = predicate != null && predicate.hasValue() ? byPredicate.get(predicate.getValue()) : all;
			if (counts == null) {
				return null;
			}
			return switch (component) {
			case S -> counts.subjects();
			case O -> counts.objects();
			case C -> contexts;
			case P -> null;
			};
		}
	}

	private static final class Builder {

		private final int nominalEntries;
		private final UpdateSketch subjects;
		private final UpdateSketch objects;
		private final UpdateSketch contexts;
		private final Map<IRI, PredicateBuilder> predicates = new HashMap<>();
		private long statements;

		private Builder(int nominalEntries) {
			this.nominalEntries = nominalEntries;
			this.subjects = newSketch(nominalEntries);
			this.objects = newSketch(nominalEntries);
			this.contexts = newSketch(nominalEntries);
		}

		void add(Statement statement) {
			statements++;
			String subject = key(statement.getSubject());
			String object = key(statement.getObject());
			subjects.update(subject);
			objects.update(object);
			if (statement.getContext() != null) {
				contexts.update(key(statement.getContext()));
			}
			PredicateBuilder predicate = predicates.computeIfAbsent(statement.getPredicate(),
					ignored -> new PredicateBuilder(newSketch(nominalEntries), newSketch(nominalEntries)));
			predicate.statements++;
			predicate.subjects.update(subject);
			predicate.objects.update(object);
		}

		PatternStatistics build() {
			Map<IRI, Counts> byPredicate = new HashMap<>();
			predicates.forEach((iri, predicate) -> byPredicate.put(iri,
					new Counts(predicate.statements, predicate.subjects.compact(), predicate.objects.compact())));
			return new PatternStatistics(new Counts(statements, subjects.compact(), objects.compact()),
					byPredicate, contexts.compact());
		}

		private static UpdateSketch newSketch(int nominalEntries) {
			return UpdateSketch.builder().setNominalEntries(nominalEntries).build();
		}
	}

	private static final class PredicateBuilder {

		private final UpdateSketch subjects;
		private final UpdateSketch objects;
		private long statements;

		private PredicateBuilder(UpdateSketch subjects, UpdateSketch objects) {
			this.subjects = subjects;
			this.objects = objects;
		}
	}
}

/*
 * Rewrites a filter whose condition is an IN list, an `=` or a sameTerm between an unbound
 * variable and constants into a join of a VALUES-style BindingSetAssignment with the filter's
 * argument. The visitor works bottom-up. It checks that the filter is attached, does not change
 * variable scope, has a repeatable argument and can see every condition variable. It also checks
 * that the argument is guaranteed to bind the anchored variable. When the argument already holds a
 * single-variable assignment for that name, its rows are narrowed instead. Each rewrite
 * invalidates the shared binding analysis so later visits recompute facts.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;
import org.eclipse.rdf4j.query.impl.ListBindingSet;

/** Rewrites safe exact filters over repeatable branches into an exact VALUES join. */
final class FilterInValuesOptimizer implements QueryOptimizer {
	/**
	 * Upper bound on distinct list constants, counted after duplicates are dropped; one more than
	 * this cancels the rewrite.
	 */
	private static final int MAX_VALUES = 64;

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		// One analysis, seeded with the query's external bindings, is shared by every visit and
		// invalidated after each tree change.
		QueryAlgebraBindingAnalysis analysis = QueryAlgebraBindingAnalysis.withBindingValues(tupleExpr, bindings);
		tupleExpr.visit(new Visitor(analysis));
	}

	private static final class Visitor extends AbstractSimpleQueryModelVisitor<RuntimeException> {
		private final QueryAlgebraBindingAnalysis analysis;

		private Visitor(QueryAlgebraBindingAnalysis analysis) {
			super(false);
			this.analysis = analysis;
		}

		@Override
		public void meet(Filter filter) {
			// Children are visited first, so inner filters are rewritten before the outer filter's
			// facts are computed.
			super.meet(filter);
			// A detached filter cannot be replaced, and the rewrite requires the argument to be
			// repeatable because it is cloned into a new join.
			if (filter.getParentNode() == null || isScopeBoundary(filter)
					|| !QueryEvaluationUtility.isRepeatable(filter.getArg())) {
				return;
			}
			Filter.ConditionBindingScope bindingScope = FilterBindingScope.resolve(filter);
			// When the filter exposes only some bindings to its condition, every variable the
			// condition mentions must be among them.
			if (!bindingScope.retainsAllBindings()
					&& !bindingScope.bindingNames()
							.containsAll(VarNameCollector.process(filter.getCondition()))) {
				return;
			}

			// Null means the condition has an unsupported shape or holds a rejected constant.
			BindingSetAssignment assignment = safeValuesAnchor(filter.getCondition());
			if (assignment == null) {
				return;
			}

			QueryAlgebraBindingAnalysis.ReadOnlyContext input = analysis.contextAt(filter.getArg());
			QueryAlgebraBindingAnalysis.OutputFacts facts = analysis.outputFacts(filter.getArg(), input);
			// If the argument could leave the variable unbound, the join would bind it to each
			// listed value on rows the filter would have dropped, so the variable must be
			// guaranteed bound after the argument.
			if (!facts.possibleOutputsKnown() || !facts.guaranteedOutputsKnown()
					|| !analysis.guaranteedAfter(facts).containsAll(assignment.getBindingNames())) {
				return;
			}

			// True means the tree was already changed, by narrowing an existing anchor or by
			// replacing the filter with an empty set.
			if (mergeWithExistingValuesAnchor(filter, assignment)) {
				analysis.invalidate();
				return;
			}

			invalidateAncestorMergeJoins(filter);
			// A clone of the argument is used because the original is still the filter's child
			// when the replacement is built.
			filter.replaceWith(new Join(assignment, filter.getArg().clone()));
			analysis.invalidate();
		}
	}

	/**
	 * Walks every ancestor up to the root, not only the direct parent, clearing merge-join on each
	 * Join found.
	 */
	private static void invalidateAncestorMergeJoins(QueryModelNode rewrittenNode) {
		for (QueryModelNode parent = rewrittenNode.getParentNode(); parent != null; parent = parent.getParentNode()) {
			if (parent instanceof Join join) {
				join.setMergeJoin(false);
			}
		}
	}

	private static boolean isScopeBoundary(Filter filter) {
		return filter != null && filter.isVariableScopeChange();
	}

	/**
	 * Only IN, `=` (EQ) and sameTerm yield an anchor; other operators, and negated forms wrapped
	 * in another node, give null.
	 */
	private static BindingSetAssignment safeValuesAnchor(ValueExpr condition) {
		if (condition instanceof ListMemberOperator) {
			return listValuesAnchor((ListMemberOperator) condition);
		}
		if (condition instanceof Compare compare && compare.getOperator() == Compare.CompareOp.EQ) {
			return singleValueAnchor(compare.getLeftArg(), compare.getRightArg());
		}
		if (condition instanceof SameTerm sameTerm) {
			return singleValueAnchor(sameTerm.getLeftArg(), sameTerm.getRightArg());
		}
		return null;
	}

	/**
	 * The first argument is the tested variable and the rest must all be constants. For example,
	 * ?x IN (<a>, <b>, <a>) yields two rows, <a> then <b>, in first-seen order. Fewer than two
	 * arguments means there is no constant to anchor.
	 */
	private static BindingSetAssignment listValuesAnchor(ListMemberOperator operator) {
		List<ValueExpr> arguments = operator.getArguments();
		if (arguments == null || arguments.size() < 2 || !(arguments.getFirst() instanceof Var var)
				|| var.hasValue() || var.getName() == null) {
			return null;
		}
		LinkedHashSet<Value> values = new LinkedHashSet<>();
		for (int i = 1; i < arguments.size(); i++) {
			if (!(arguments.get(i) instanceof ValueConstant)) {
				return null;
			}
			Value value = ((ValueConstant) arguments.get(i)).getValue();
			if (!isSafeValuesAnchorValue(value)) {
				return null;
			}
			values.add(value);
			// The size is checked after the add, so repeated constants never count toward the
			// limit.
			if (values.size() > MAX_VALUES) {
				return null;
			}
		}
		return valuesAnchor(var.getName(), values);
	}

	/**
	 * Applies only to a one-name anchor. Existing rows are kept in their order when their value is
	 * allowed. For example, rows a, b, c with IN (b, d) keep only b, and the filter is dropped. A
	 * row without the binding aborts the merge. If no row survives, the filter becomes an empty
	 * set only when its argument may be skipped; otherwise false sends the caller on to build a
	 * new join.
	 */
	private static boolean mergeWithExistingValuesAnchor(Filter filter, BindingSetAssignment assignment) {
		String bindingName = singleBindingName(assignment);
		if (bindingName == null) {
			return false;
		}
		BindingSetAssignment existingAssignment = findExistingValuesAnchor(filter.getArg(), bindingName);
		if (existingAssignment == null) {
			return false;
		}
		LinkedHashSet<Value> allowedValues = valuesForBinding(assignment, bindingName);
		List<BindingSet> mergedBindingSets = new ArrayList<>();
		for (BindingSet bindingSet : existingAssignment.getBindingSets()) {
			Value value = bindingSet.getValue(bindingName);
			if (value == null) {
				return false;
			}
			if (allowedValues.contains(value)) {
				mergedBindingSets.add(bindingSet);
			}
		}
		if (mergedBindingSets.isEmpty()) {
			if (!QueryEvaluationUtility.canDiscardWithoutEvaluation(filter.getArg())) {
				return false;
			}
			filter.replaceWith(new EmptySet());
			return true;
		}
		existingAssignment.setBindingSets(mergedBindingSets);
		existingAssignment.setLongMetricPlanned("optimizer.exactValues", 1L);
		filter.replaceWith(filter.getArg().clone());
		return true;
	}

	/**
	 * Looks at the argument itself and descends only through Join children, left before right,
	 * with the first match winning. The match must bind exactly this one name and have repeatable
	 * rows.
	 */
	private static BindingSetAssignment findExistingValuesAnchor(TupleExpr tupleExpr, String bindingName) {
		if (tupleExpr instanceof BindingSetAssignment assignment) {
			if (assignment.hasRepeatableBindingSets()
					&& Set.of(bindingName).equals(assignment.getBindingNames())) {
				return assignment;
			}
		} else if (tupleExpr instanceof Join join) {
			BindingSetAssignment left = findExistingValuesAnchor(join.getLeftArg(), bindingName);
			if (left != null) {
				return left;
			}
			return findExistingValuesAnchor(join.getRightArg(), bindingName);
		}
		return null;
	}

	private static String singleBindingName(BindingSetAssignment assignment) {
		Set<String> bindingNames = assignment.getBindingNames();
		if (bindingNames.size() != 1) {
			return null;
		}
		return bindingNames.iterator().next();
	}

	private static LinkedHashSet<Value> valuesForBinding(BindingSetAssignment assignment, String bindingName) {
		LinkedHashSet<Value> values = new LinkedHashSet<>();
		for (BindingSet bindingSet : assignment.getBindingSets()) {
			values.add(bindingSet.getValue(bindingName));
		}
		return values;
	}

	/**
	 * Operand order is irrelevant: ?x = <a> and <a> = ?x give the same anchor. A variable against
	 * a variable, or a constant against a constant, gives null.
	 */
	private static BindingSetAssignment singleValueAnchor(ValueExpr left, ValueExpr right) {
		if (left instanceof Var && right instanceof ValueConstant) {
			return singleValueAnchor((Var) left, (ValueConstant) right);
		}
		if (right instanceof Var && left instanceof ValueConstant) {
			return singleValueAnchor((Var) right, (ValueConstant) left);
		}
		return null;
	}

	private static BindingSetAssignment singleValueAnchor(Var var, ValueConstant constant) {
		if (var.hasValue() || var.getName() == null || !isSafeValuesAnchorValue(constant.getValue())) {
			return null;
		}
		LinkedHashSet<Value> values = new LinkedHashSet<>();
		values.add(constant.getValue());
		return valuesAnchor(var.getName(), values);
	}

	/**
	 * Builds one row per value, each binding only the given name. An empty value set gives null.
	 */
	private static BindingSetAssignment valuesAnchor(String bindingName, LinkedHashSet<Value> values) {
		if (values.isEmpty()) {
			return null;
		}
		BindingSetAssignment assignment = new BindingSetAssignment();
		assignment.setBindingNames(Set.of(bindingName));
		assignment.setLongMetricPlanned("optimizer.exactValues", 1L);
		List<String> bindingNames = List.of(bindingName);
		List<BindingSet> bindingSets = new ArrayList<>(values.size());
		for (Value value : values) {
			bindingSets.add(new ListBindingSet(bindingNames, List.of(value)));
		}
		assignment.setBindingSets(List.copyOf(bindingSets));
		return assignment;
	}

	/**
	 * Only IRIs and literals qualify, so blank nodes and other values are rejected.
	 */
	private static boolean isSafeValuesAnchorValue(Value value) {
		return value instanceof IRI
				|| (value instanceof Literal && !isUnsafeCoreInEqualityValue((Literal) value));
	}

	/**
	 * Rejects numeric, calendar, duration and boolean XSD literals, where SPARQL value equality
	 * can differ from term equality. For example, "1"^^xsd:integer = "1.0"^^xsd:decimal holds in a
	 * filter, yet a VALUES join matching terms would drop that row. Literals with non-XSD
	 * datatypes are accepted.
	 */
	private static boolean isUnsafeCoreInEqualityValue(Literal literal) {
		org.eclipse.rdf4j.model.base.CoreDatatype coreDatatype = literal.getCoreDatatype();
		if (!coreDatatype.isXSDDatatype()) {
			return false;
		}
		org.eclipse.rdf4j.model.base.CoreDatatype.XSD xsdDatatype = coreDatatype.asXSDDatatypeOrNull();
		return xsdDatatype.isNumericDatatype()
				|| xsdDatatype.isCalendarDatatype()
				|| xsdDatatype.isDurationDatatype()
				|| xsdDatatype == org.eclipse.rdf4j.model.base.CoreDatatype.XSD.BOOLEAN;
	}
}

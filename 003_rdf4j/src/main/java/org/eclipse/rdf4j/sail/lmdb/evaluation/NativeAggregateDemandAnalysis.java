/*
 * Decides, for each aggregate in a query tree, whether the query ever needs more than the string
 * length of its result. A Builder walks the tuple expressions top-down and maps each binding name
 * to a Definition whose sources record which values feed it. Comparisons, grouping keys, filters
 * and unknown uses mark the definitions they reach as fully demanded, while a lone string-length
 * call marks only length demand. propagate then pushes each demand back through the source links
 * to the aggregates. Only a GROUP_CONCAT whose strongest demand is length-only becomes
 * LEXICAL_LENGTH; every other aggregate, reached or not, is FULL_VALUE, and copySubtree carries
 * the result onto a structurally equal copy of the tree.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.AbstractAggregateOperator;
import org.eclipse.rdf4j.query.algebra.AggregateOperator;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupConcat;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * Classifies native aggregate outputs by the observable consequences of their values.
 */
final class NativeAggregateDemandAnalysis {

	/**
	 * Per-aggregate result. definition is an opaque identity token that copySubtree shares between
	 * an element and its copy, so callers can tell that two elements come from the same analysis
	 * entry.
	 */
	private record Evidence(NativeAggregateResultDemand demand, Object definition) {
	}

	private final IdentityHashMap<GroupElem, Evidence> demands;

	private NativeAggregateDemandAnalysis(IdentityHashMap<GroupElem, Evidence> demands) {
		this.demands = demands;
	}

	/**
	 * The root's outputs leave the query, so all of them are observed FULL. propagate must run
	 * before demands are read, because observe only marks the definitions it reaches directly. A
	 * demand of 0 (never reached) also maps to FULL_VALUE.
	 */
	static NativeAggregateDemandAnalysis analyze(TupleExpr root) {
		Builder builder = new Builder();
		builder.observeAll(builder.tuple(root, Map.of()), Builder.FULL);
		builder.propagate();
		IdentityHashMap<GroupElem, Evidence> demands = new IdentityHashMap<>();
		builder.aggregates.forEach((element, evidence) -> demands.put(element,
				new Evidence(evidence.demand == Builder.LENGTH && element.getOperator() instanceof GroupConcat
						? NativeAggregateResultDemand.LEXICAL_LENGTH
						: NativeAggregateResultDemand.FULL_VALUE,
						new Object())));
		return new NativeAggregateDemandAnalysis(demands);
	}

	/**
	 * Returns the demand recorded for the element; an element without an entry requires the full value.
	 */
	NativeAggregateResultDemand demand(GroupElem element) {
		Evidence evidence = demands.get(element);
		return evidence == null ? NativeAggregateResultDemand.FULL_VALUE : evidence.demand();
	}

	/**
	 * Returns the identity token of the analysis entry recorded for the element, or null if there is none.
	 */
	Object definition(GroupElem element) {
		Evidence evidence = demands.get(element);
		return evidence == null ? null : evidence.definition();
	}

	/**
	 * Carries the analysis onto an equal copied subtree. Any structural mismatch yields an empty analysis. The
	 * original tree is never mutated.
	 */
	NativeAggregateDemandAnalysis copySubtree(QueryModelNode original, QueryModelNode copy) {
		IdentityHashMap<GroupElem, Evidence> result = new IdentityHashMap<>();
		// The equals check rejects copies whose contents differ, and the walk then pairs nodes by
		// position. Either failure discards any partial entries, so no copied element keeps a
		// demand taken from a mismatched node.
		if (!original.equals(copy) || !copy(original, copy, result)) {
			result.clear();
		}
		return new NativeAggregateDemandAnalysis(result);
	}

	private boolean copy(
			QueryModelNode original,
			QueryModelNode target,
			IdentityHashMap<GroupElem, Evidence> result) {
		// Walks the original and the copy in lockstep and stops with false at the first class or
		// child-count mismatch.
		if (original.getClass() != target.getClass()) {
			return false;
		}
		// Separators are compared and walked explicitly, before the generic walk over children.
		if (original instanceof GroupConcat concat && target instanceof GroupConcat copiedConcat) {
			ValueExpr separator = concat.getSeparator();
			ValueExpr copiedSeparator = copiedConcat.getSeparator();
			if (!Objects.equals(separator, copiedSeparator)
					|| separator != null && !copy(separator, copiedSeparator, result)) {
				return false;
			}
		}
		// The copied element gets the same Evidence instance, so definition() returns the same
		// token for both trees.
		if (original instanceof GroupElem element && target instanceof GroupElem copied
				&& demands.containsKey(element)) {
			result.put(copied, demands.get(element));
		}
		List<QueryModelNode> originals = children(original);
		List<QueryModelNode> targets = children(target);
		if (originals.size() != targets.size()) {
			return false;
		}
		for (int i = 0; i < originals.size(); i++) {
			if (!copy(originals.get(i), targets.get(i), result)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects only direct children: meetNode adds the child without recursing, so each child
	 * appears once, in visiting order.
	 */
	private static List<QueryModelNode> children(QueryModelNode node) {
		List<QueryModelNode> result = new ArrayList<>();
		node.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {

			@Override
			protected void meetNode(QueryModelNode child) {
				result.add(child);
			}
		});
		return result;
	}

	/**
	 * A node in the value-flow graph. aggregate is non-null only for a group element's own output,
	 * sources are the definitions whose values this one carries, and demand is 0, LENGTH or FULL
	 * and only ever rises.
	 */
	private static final class Definition {

		final GroupElem aggregate;

		final List<Definition> sources = new ArrayList<>();

		int demand;

		Definition(GroupElem aggregate) {
			this.aggregate = aggregate;
		}
	}

	/**
	 * LENGTH ranks below FULL, so observe's >= check lets FULL replace LENGTH but never the other
	 * way round.
	 */
	private static final class Builder {

		static final int LENGTH = 1;

		static final int FULL = 2;

		final IdentityHashMap<GroupElem, Definition> aggregates = new IdentityHashMap<>();

		/**
		 * Definitions whose demand has risen and must still be passed to their sources. A
		 * definition can be queued at most twice, once for each level, so propagate terminates.
		 */
		final ArrayDeque<Definition> pending = new ArrayDeque<>();

		/**
		 * Returns the bindings an expression produces, each mapped to its Definition. inherited
		 * holds bindings supplied from outside, such as the left side of a Lateral or the input of
		 * an EXISTS, which scans compare against.
		 */
		Map<String, Definition> tuple(TupleExpr expression, Map<String, Definition> inherited) {
			if (expression instanceof QueryRoot root) {
				return tuple(root.getArg(), inherited);
			}
			if (expression instanceof Projection projection) {
				// A subquery projection sees no outer bindings, so outer definitions are never
				// demanded through it.
				Map<String, Definition> input = tuple(projection.getArg(),
						projection.isSubquery() ? Map.of() : inherited);
				Map<String, Definition> output = new HashMap<>();
				for (ProjectionElem element : projection.getProjectionElemList().getElements()) {
					// Each output is a fresh alias under the projected name, so demand on it
					// reaches the input through propagate. A name missing from the input yields an
					// alias with no sources.
					output.put(element.getProjectionAlias().orElse(element.getName()),
							alias(input.get(element.getName())));
				}
				return output;
			}
			if (expression instanceof Extension extension) {
				Map<String, Definition> result = new HashMap<>(tuple(extension.getArg(), inherited));
				for (ExtensionElem element : extension.getElements()) {
					ValueExpr value = element.getExpr();
					Definition existing = result.get(element.getName());
					// An extension that rebinds a name to the same aggregate already produced
					// under that name keeps the group's Definition, so demand on the name still
					// reaches the GroupElem.
					if (value instanceof AggregateOperator aggregate && mirrors(existing, aggregate)) {
						continue;
					}
					// A plain variable copy is an alias. Any other expression is analysed for what
					// it reads and yields a fresh value with no sources. For example,
					// BIND(STRLEN(?c) AS ?n) marks ?c as LENGTH whatever later happens to ?n.
					if (value instanceof Var variable && !variable.hasValue()) {
						result.put(element.getName(), alias(result.get(variable.getName())));
					} else {
						expression(value, result);
						result.put(element.getName(), new Definition(null));
					}
				}
				return result;
			}
			if (expression instanceof Group group) {
				Map<String, Definition> input = tuple(group.getArg(), inherited);
				Map<String, Definition> output = new HashMap<>();
				for (String name : group.getGroupBindingNames()) {
					Definition definition = input.get(name);
					// Grouping keys are compared to form groups, so their inputs need full values.
					observe(definition, FULL);
					output.put(name, alias(definition));
				}
				for (GroupElem element : group.getGroupElements()) {
					AggregateOperator operator = element.getOperator();
					if (operator instanceof GroupConcat) {
						// Group concatenation needs the complete lexical values.
						observeAll(input, FULL);
					} else if (operator instanceof AbstractAggregateOperator aggregate && aggregate.getArg() != null) {
						// The argument expression decides the demand; for example, SUM(STRLEN(?s))
						// marks ?s only as LENGTH. An aggregate with a null argument takes the
						// else branch.
						expression(aggregate.getArg(), input);
					} else {
						// Unknown or custom aggregates must receive values.
						observeAll(input, FULL);
					}
					Definition definition = new Definition(element);
					aggregates.put(element, definition);
					output.put(element.getName(), definition);
				}
				return output;
			}
			if (expression instanceof Union union) {
				// A Union does not compare its two sides, so shared names merge without adding
				// demand.
				return merge(tuple(union.getLeftArg(), inherited),
						tuple(union.getRightArg(), inherited), false);
			}
			if (expression instanceof Join join) {
				return merge(tuple(join.getLeftArg(), inherited),
						tuple(join.getRightArg(), inherited), true);
			}
			if (expression instanceof LeftJoin join) {
				Map<String, Definition> result = merge(tuple(join.getLeftArg(), inherited),
						tuple(join.getRightArg(), inherited), true);
				// The condition can see every merged binding and is treated as comparing all of
				// them.
				if (join.hasCondition()) {
					observeAll(result, FULL);
					expression(join.getCondition(), result);
				}
				return result;
			}
			if (expression instanceof Difference difference) {
				Map<String, Definition> left = tuple(difference.getLeftArg(), inherited);
				// merge runs only for the demand it places on shared names; the result keeps the
				// left bindings alone.
				merge(left, tuple(difference.getRightArg(), inherited), true);
				return left;
			}
			if (expression instanceof Lateral lateral) {
				Map<String, Definition> left = tuple(lateral.getLeftArg(), inherited);
				// Left bindings become the right side's inherited bindings, where scans compare
				// them, so all of them are demanded in full.
				observeAll(left, FULL);
				return merge(left, tuple(lateral.getRightArg(), left), true);
			}
			if (expression instanceof SingletonSet) {
				return new HashMap<>(inherited);
			}
			if (expression instanceof EmptySet) {
				return Map.of();
			}
			if (expression instanceof StatementPattern || expression instanceof BindingSetAssignment) {
				// Scans keep the inherited definitions and add a fresh source-less definition for
				// each new name.
				Map<String, Definition> result = new HashMap<>(inherited);
				for (String name : expression.getBindingNames()) {
					observe(inherited.get(name), FULL); // Inherited bindings are compared, so they are fully demanded.
					result.putIfAbsent(name, new Definition(null));
				}
				return result;
			}
			// Other nodes are opaque: every available binding is demanded in full.
			Map<String, Definition> result = new HashMap<>(inherited);
			// Children of an opaque node are merged as if joined, and then every visible binding
			// is marked FULL.
			for (QueryModelNode child : NativeAggregateDemandAnalysis.children(expression)) {
				if (child instanceof TupleExpr tuple) {
					result = merge(result, tuple(tuple, inherited), true);
				}
			}
			observeAll(result, FULL);
			// The Filter condition is still walked so that subqueries nested in it, such as
			// EXISTS, get analysed.
			if (expression instanceof Filter filter) {
				expression(filter.getCondition(), result);
			}
			for (String name : expression.getBindingNames()) {
				result.putIfAbsent(name, new Definition(null));
			}
			return result;
		}

		/**
		 * True only when the existing definition belongs to a group element with an equal operator
		 * and, for GROUP_CONCAT, an equal or equally absent separator.
		 */
		private boolean mirrors(Definition definition, AggregateOperator aggregate) {
			if (definition == null || definition.aggregate == null
					|| !definition.aggregate.getOperator().equals(aggregate)) {
				return false;
			}
			if (aggregate instanceof GroupConcat concat) {
				ValueExpr separator = concat.getSeparator();
				ValueExpr original = ((GroupConcat) definition.aggregate.getOperator()).getSeparator();
				return separator == null ? original == null : separator.equals(original);
			}
			return true;
		}

		private void expression(ValueExpr expression, Map<String, Definition> input) {
			if (expression instanceof ValueConstant) {
				return;
			}
			if (expression instanceof Var variable) {
				if (!variable.hasValue()) {
					observe(input.get(variable.getName()), FULL);
				}
				return;
			}
			// Demand is limited to length only for a single-argument string-length call on an
			// unbound variable that the native function library knows. STRLEN(?x) marks ?x as
			// LENGTH, while STRLEN(CONCAT(?x, "a")) takes the generic branch and marks everything
			// FULL.
			if (expression instanceof FunctionCall function && LmdbNativeFunctionLibrary.entry(function) != null
					&& FN.STRING_LENGTH.stringValue().equals(function.getURI())
					&& function.getArgs().size() == 1
					&& function.getArgs().get(0) instanceof Var variable && !variable.hasValue()) {
				observe(input.get(variable.getName()), LENGTH);
				return;
			}
			// Arithmetic passes each operand to its own analysis, so STRLEN(?x) + 1 still records
			// only LENGTH for ?x.
			if (expression instanceof MathExpr) {
				for (QueryModelNode child : NativeAggregateDemandAnalysis.children(expression)) {
					if (child instanceof ValueExpr value) {
						expression(value, input);
					}
				}
			} else {
				// Any other expression may inspect any value, so the whole input becomes FULL
				// before its operands and subqueries are analysed.
				observeAll(input, FULL);
				if (expression instanceof Exists exists) {
					tuple(exists.getSubQuery(), input);
				} else {
					for (QueryModelNode child : NativeAggregateDemandAnalysis.children(expression)) {
						if (child instanceof ValueExpr value) {
							expression(value, input);
						} else if (child instanceof TupleExpr tuple) {
							tuple(tuple, input);
						}
					}
				}
			}
		}

		/**
		 * When both sides bind a name to different definitions, the result is a new alias whose
		 * sources are both of them. With comparesShared, both are first marked FULL, because joins
		 * compare shared values.
		 */
		private Map<String, Definition> merge(
				Map<String, Definition> left, Map<String, Definition> right,
				boolean comparesShared) {
			Map<String, Definition> result = new HashMap<>(left);
			right.forEach((name, definition) -> {
				Definition previous = result.get(name);
				if (previous == null) {
					result.put(name, alias(definition));
				} else if (previous != definition) {
					if (comparesShared) {
						observe(previous, FULL);
						observe(definition, FULL);
					}
					Definition combined = alias(previous);
					combined.sources.add(definition);
					result.put(name, combined);
				}
			});
			return result;
		}

		/**
		 * A null source gives an alias with no sources, so demand placed on it reaches nothing.
		 */
		private Definition alias(Definition source) {
			Definition alias = new Definition(null);
			if (source != null) {
				alias.sources.add(source);
			}
			return alias;
		}

		private void observeAll(Map<String, Definition> definitions, int demand) {
			definitions.values().forEach(definition -> observe(definition, demand));
		}

		private void observe(Definition definition, int demand) {
			if (definition == null || definition.demand >= demand) {
				return;
			}
			definition.demand = demand;
			pending.add(definition);
		}

		/**
		 * FIFO drain: each dequeued definition passes its current demand to every source. Demands
		 * only rise, so the loop ends.
		 */
		private void propagate() {
			while (!pending.isEmpty()) {
				Definition definition = pending.removeFirst();
				for (Definition source : definition.sources) {
					observe(source, definition.demand);
				}
			}
		}
	}
}

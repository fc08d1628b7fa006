/*
 * Walks a query algebra tree to prove which aggregate results are read only through the
 * string-length function, so a GROUP_CONCAT result can be reported as needing just its lexical
 * length. The builder maps each variable name in scope to a Definition node; projections, joins
 * and renames create alias nodes that link back to their sources, and each use records a LENGTH or
 * FULL demand on a node. Demands are then pushed back through the source links until none rises,
 * and any aggregate not proved LENGTH is reported as FULL_VALUE. An equal, node-for-node matching
 * copy of an analyzed tree can take over these results.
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
 * Conservatively demonstrates that an aggregate result is consumed only as an exact lexical length.
 */
final class NativeAggregateDemandAnalysis {
	/**
	 * Pairs a demand with a fresh identity object; a copied subtree reuses the same Evidence, so
	 * equal identities show one static definition.
	 */
	private record Evidence(NativeAggregateResultDemand demand, Object definition) {
	}

	/**
	 * Keyed by node identity, not equals, so structurally equal group elements in different places
	 * keep separate evidence.
	 */
	private final IdentityHashMap<GroupElem, Evidence> demands;

	private NativeAggregateDemandAnalysis(IdentityHashMap<GroupElem, Evidence> demands) {
		this.demands = demands;
	}

	static NativeAggregateDemandAnalysis analyze(TupleExpr root) {
		Builder builder = new Builder();
		// Names produced at the root are read by whatever consumes the results, so every one of
		// them starts with FULL demand before propagation.
		Map<String, Definition> consumed = builder.tuple(root, Map.of());
		builder.observeAll(consumed, Builder.FULL);
		builder.propagate();
		IdentityHashMap<GroupElem, Evidence> demands = new IdentityHashMap<>();
		// Only GROUP_CONCAT elements whose demand ended exactly at LENGTH are downgraded; any
		// other operator, an unused element with demand 0, or FULL gives FULL_VALUE.
		builder.aggregates.forEach((element, definition) -> demands.put(element,
				new Evidence(definition.demand == Builder.LENGTH
						&& element.getOperator() instanceof GroupConcat
						? NativeAggregateResultDemand.LEXICAL_LENGTH
						: NativeAggregateResultDemand.FULL_VALUE,
						new Object())));
		return new NativeAggregateDemandAnalysis(demands);
	}

	NativeAggregateResultDemand demand(GroupElem element) {
		// Elements unknown to the analysis, such as nodes of an unmatched copy, default to
		// FULL_VALUE.
		Evidence evidence = demands.get(element);
		return evidence == null ? NativeAggregateResultDemand.FULL_VALUE
				: evidence.demand();
	}

	/** Identity of the exact static definition that supports the demand, or null when none exists. */
	Object definition(GroupElem element) {
		Evidence evidence = demands.get(element);
		return evidence == null ? null : evidence.definition();
	}

	/** Transfers the evidence from an analyzed tree to its structurally identical copy. */
	NativeAggregateDemandAnalysis copySubtree(QueryModelNode original, QueryModelNode copy) {
		IdentityHashMap<GroupElem, Evidence> result = new IdentityHashMap<>();
		// A mismatch anywhere discards every partial entry, so a copy gets either all evidence or
		// none.
		if (!original.equals(copy) || !copy(original, copy, result)) {
			result.clear();
		}
		return new NativeAggregateDemandAnalysis(result);
	}

	private boolean copy(QueryModelNode original, QueryModelNode target,
			IdentityHashMap<GroupElem, Evidence> result) {
		if (original.getClass() != target.getClass()) return false;
		// Separators must be equal, and a non-null separator is also matched recursively; children
		// are otherwise paired in visit order with equal classes and counts.
		if (original instanceof GroupConcat concat && target instanceof GroupConcat copiedConcat) {
			ValueExpr separator = concat.getSeparator();
			ValueExpr copiedSeparator = copiedConcat.getSeparator();
			if (!Objects.equals(separator, copiedSeparator)
					|| separator != null && !copy(separator, copiedSeparator, result)) {
				return false;
			}
		}
		if (original instanceof GroupElem element && target instanceof GroupElem copied
				&& demands.containsKey(element)) {
			result.put(copied, demands.get(element));
		}
		List<QueryModelNode> originals = children(original);
		List<QueryModelNode> targets = children(target);
		if (originals.size() != targets.size()) return false;
		for (int i = 0; i < originals.size(); i++) {
			if (!copy(originals.get(i), targets.get(i), result)) return false;
		}
		return true;
	}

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
	 * One node of the dependency graph: aggregate is set only for a group element's own output,
	 * sources lists the definitions it derives from, and demand is 0, LENGTH or FULL and never
	 * falls.
	 */
	private static final class Definition {
		final GroupElem aggregate;
		final List<Definition> sources = new ArrayList<>();
		int demand;

		Definition(GroupElem aggregate) {
			this.aggregate = aggregate;
		}
	}

	private static final class Builder {
		static final int LENGTH = 1;
		static final int FULL = 2;
		final IdentityHashMap<GroupElem, Definition> aggregates = new IdentityHashMap<>();
		/**
		 * Worklist of definitions whose demand rose and still has to be pushed to their sources.
		 */
		final ArrayDeque<Definition> pending = new ArrayDeque<>();

		Map<String, Definition> tuple(TupleExpr expression, Map<String, Definition> inherited) {
			if (expression instanceof QueryRoot root) return tuple(root.getArg(), inherited);
			if (expression instanceof Projection projection) {
				// A subquery projection hides outer bindings from its body; each output name, the
				// alias when present, maps to a fresh alias of the input definition.
				Map<String, Definition> input = tuple(projection.getArg(),
						projection.isSubquery() ? Map.of() : inherited);
				Map<String, Definition> output = new HashMap<>();
				for (ProjectionElem element : projection.getProjectionElemList().getElements()) {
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
					// An aggregate equal to the one already bound to this name, with the same
					// separator for GROUP_CONCAT, is taken as a mirror and leaves the existing
					// definition in place.
					if (value instanceof AggregateOperator aggregate && mirrors(existing, aggregate)) {
						continue;
					}
					// A plain rename aliases the source variable instead of counting as a use.
					if (value instanceof Var variable && !variable.hasValue()) {
						result.put(element.getName(), alias(result.get(variable.getName())));
						continue;
					}
					expression(value, result);
					// Any other expression is analysed for its uses, and its result gets a fresh
					// definition with no sources.
					result.put(element.getName(), new Definition(null));
				}
				return result;
			}
			if (expression instanceof Group group) {
				Map<String, Definition> input = tuple(group.getArg(), inherited);
				Map<String, Definition> output = new HashMap<>();
				for (String name : group.getGroupBindingNames()) {
					Definition definition = input.get(name);
					observe(definition, FULL);
					output.put(name, alias(definition));
				}
				for (GroupElem element : group.getGroupElements()) {
					AggregateOperator operator = element.getOperator();
					// GROUP_CONCAT and argument-less aggregates mark every input FULL; other
					// aggregates only analyse their argument expression.
					if (operator instanceof GroupConcat) {
						observeAll(input, FULL);
					} else if (operator instanceof AbstractAggregateOperator aggregate && aggregate.getArg() != null) {
						expression(aggregate.getArg(), input);
					} else {
						observeAll(input, FULL);
					}
					Definition definition = new Definition(element);
					aggregates.put(element, definition);
					output.put(element.getName(), definition);
				}
				return output;
			}
			if (expression instanceof Union union) {
				// Shared names across union branches are not compared, so they are not observed here.
				return merge(tuple(union.getLeftArg(), inherited), tuple(union.getRightArg(), inherited), false);
			}
			if (expression instanceof Join join) {
				// Joins compare shared names, so a name defined differently on the two sides needs
				// FULL on both.
				return merge(tuple(join.getLeftArg(), inherited), tuple(join.getRightArg(), inherited), true);
			}
			if (expression instanceof LeftJoin leftJoin) {
				Map<String, Definition> result = merge(tuple(leftJoin.getLeftArg(), inherited),
						tuple(leftJoin.getRightArg(), inherited), true);
				if (leftJoin.hasCondition()) {
					// A left join condition marks every binding in scope FULL before its own
					// expression is analysed.
					observeAll(result, FULL);
					expression(leftJoin.getCondition(), result);
				}
				return result;
			}
			if (expression instanceof Difference difference) {
				Map<String, Definition> left = tuple(difference.getLeftArg(), inherited);
				// Only the left side's names survive a difference, but the merge still marks
				// differing shared names FULL since they are compared.
				merge(left, tuple(difference.getRightArg(), inherited), true);
				return left;
			}
			if (expression instanceof Lateral lateral) {
				Map<String, Definition> left = tuple(lateral.getLeftArg(), inherited);
				// Left outputs are marked FULL and become the inherited bindings of the right
				// side.
				observeAll(left, FULL);
				return merge(left, tuple(lateral.getRightArg(), left), true);
			}
			if (expression instanceof SingletonSet) return new HashMap<>(inherited);
			if (expression instanceof EmptySet) return Map.of();
			if (expression instanceof StatementPattern || expression instanceof BindingSetAssignment) {
				Map<String, Definition> result = new HashMap<>(inherited);
				for (String name : expression.getBindingNames()) {
					// A pattern matches its variables against stored values, so any inherited
					// definition for them needs the full value; new names get a sourceless
					// definition.
					observe(inherited.get(name), FULL);
					result.putIfAbsent(name, new Definition(null));
				}
				return result;
			}
			// Any other operator is handled conservatively: child tuples are merged and every name
			// in scope is marked FULL.
			Map<String, Definition> result = new HashMap<>(inherited);
			for (QueryModelNode child : children(expression)) {
				if (child instanceof TupleExpr tuple) result = merge(result, tuple(tuple, inherited), true);
			}
			observeAll(result, FULL);
			if (expression instanceof Filter filter) expression(filter.getCondition(), result);
			for (String name : expression.getBindingNames()) {
				result.putIfAbsent(name, new Definition(null));
			}
			return result;
		}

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
			if (expression instanceof ValueConstant) return;
			if (expression instanceof Var variable) {
				if (!variable.hasValue()) observe(input.get(variable.getName()), FULL);
				return;
			}
			// Only the string-length function applied directly to one unbound variable counts as a
			// LENGTH use; applied to anything else it falls through to the FULL case below.
			if (expression instanceof FunctionCall function && FN.STRING_LENGTH.stringValue()
					.equals(function.getURI())
					&& function.getArgs().size() == 1
					&& function.getArgs().get(0) instanceof Var argument
					&& !argument.hasValue()) {
				observe(input.get(argument.getName()), LENGTH);
				return;
			}
			// Arithmetic reads no variable by itself, so only its operands are analysed, letting
			// for example a sum of two string lengths keep both at LENGTH.
			if (expression instanceof MathExpr) {
				for (QueryModelNode child : children(expression)) {
					if (child instanceof ValueExpr value) expression(value, input);
				}
				return;
			}
			// Any other expression marks every name in scope FULL; an EXISTS subquery is then
			// analysed with the current names inherited.
			observeAll(input, FULL);
			if (expression instanceof Exists exists) {
				tuple(exists.getSubQuery(), input);
				return;
			}
			for (QueryModelNode child : children(expression)) {
				if (child instanceof ValueExpr value) expression(value, input);
				else if (child instanceof TupleExpr tuple) tuple(tuple, input);
			}
		}

		private Map<String, Definition> merge(Map<String, Definition> left,
				Map<String, Definition> right, boolean comparesShared) {
			Map<String, Definition> result = new HashMap<>(left);
			right.forEach((name, definition) -> {
				// The same definition on both sides needs no new node; differing ones get an alias
				// with both as sources, and are marked FULL only when the operator compares shared
				// names.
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

		private Definition alias(Definition source) {
			Definition alias = new Definition(null);
			if (source != null) alias.sources.add(source);
			return alias;
		}

		private void observeAll(Map<String, Definition> definitions, int demand) {
			definitions.values().forEach(definition -> observe(definition, demand));
		}

		private void observe(Definition definition, int demand) {
			// Demand only rises, from 0 to LENGTH to FULL, so each definition is queued at most
			// twice, which bounds propagation.
			if (definition != null && definition.demand < demand) {
				definition.demand = demand;
				pending.add(definition);
			}
		}

		private void propagate() {
			while (!pending.isEmpty()) {
				Definition definition = pending.removeFirst();
				// Sources receive the demand current at dequeue time, so a definition queued at
				// LENGTH and raised to FULL before its turn pushes FULL.
				for (Definition source : definition.sources) observe(source, definition.demand);
			}
		}
	}
}

package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.TupleFunctionCall;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunctionRegistry;
import org.eclipse.rdf4j.query.algebra.evaluation.function.tuple.AbstractTupleFunction;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

/**
 * A {@link QueryOptimizer} that recognizes property-style tuple function usage and rewrites each such pattern group
 * to a {@link Lateral} over {@link TupleFunctionCall} operands.
 * <p>
 * A predicate whose IRI is registered as an {@link AbstractTupleFunction} is treated as
 * {@code predicate(subject, object)}: the {@code subject} supplies the call arguments and the {@code object} the
 * result variables; either may be an RDF collection, which is expanded into its members. Tuple functions that are not
 * {@link AbstractTupleFunction} are left untouched and evaluated as ordinary property patterns.
 */
@Experimental
public class TupleFunctionMagicPropertyOptimizer implements QueryOptimizer {

	private final TupleFunctionRegistry registry;

	/**
	 * A magic tuple-function call found in a property-pattern group: the pattern that introduces it, its resolved
	 * subject arguments, and its resolved object results.
	 */
	private record MagicCall(StatementPattern pattern, List<Var> arguments, List<Var> results) {
	}

	public TupleFunctionMagicPropertyOptimizer() {
		this(TupleFunctionRegistry.getInstance());
	}

	public TupleFunctionMagicPropertyOptimizer(TupleFunctionRegistry registry) {
		this.registry = registry;
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		// Collect the affected group roots first, then rewrite the deepest groups before their enclosing ones.
		List<TupleExpr> groups = magicGroups(tupleExpr, registry);
		// Deepest roots come first, so an inner group is replaced before the enclosing group
		// collects its operands.
		groups.sort(Comparator.comparingInt(TupleFunctionMagicPropertyOptimizer::depth).reversed());

		for (TupleExpr group : groups) {
			// A root without a parent cannot be replaced in place. consumedStatements applies the
			// same test, so both agree on which groups are rewritten.
			if (group.getParentNode() != null) {
				rewrite(group);
			}
		}
	}

	/**
	 * The statement patterns (magic properties and their list statements) that a rewrite of the given expression
	 * would consume.
	 */
	@InternalUseOnly
	public static Set<StatementPattern> consumedStatements(TupleExpr tupleExpr, TupleFunctionRegistry registry) {
		// Identity set, so equal-looking patterns in different places are counted separately.
		Set<StatementPattern> consumed = Collections.newSetFromMap(new IdentityHashMap<>());
		for (TupleExpr group : magicGroups(tupleExpr, registry)) {
			if (group.getParentNode() != null) {
				List<TupleExpr> operands = new ArrayList<>();
				collectOperands(group, operands, true);
				magicCalls(operands, consumed, registry);
			}
		}
		return consumed;
	}

	/**
	 * The root of each maximal property-pattern group (join chain) containing at least one magic-property statement
	 * pattern.
	 */
	private static List<TupleExpr> magicGroups(TupleExpr tupleExpr, TupleFunctionRegistry registry) {
		List<TupleExpr> groups = new ArrayList<>();
		// Several magic patterns in one join chain share a root, which is recorded once.
		Set<TupleExpr> seen = Collections.newSetFromMap(new IdentityHashMap<>());

		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(false) {
			@Override
			public void meet(StatementPattern node) {
				if (isMagicProperty(node, registry)) {
					TupleExpr root = groupRoot(node);
					if (seen.add(root)) {
						groups.add(root);
					}
				}
			}
		});
		return groups;
	}

	/**
	 * True if the statement pattern's predicate is a constant IRI registered as an {@link AbstractTupleFunction}.
	 */
	@InternalUseOnly
	public static boolean isMagicProperty(StatementPattern node, TupleFunctionRegistry registry) {
		Var predicate = node.getPredicateVar();
		// Looked up by the IRI string. Registered functions that are not AbstractTupleFunction do
		// not count.
		return predicate != null && predicate.hasValue() && predicate.getValue() instanceof IRI
				&& registry.get(((IRI) predicate.getValue()).stringValue())
						.filter(AbstractTupleFunction.class::isInstance)
						.isPresent();
	}

	private static int depth(QueryModelNode node) {
		int depth = 0;
		while ((node = node.getParentNode()) != null) {
			depth++;
		}
		return depth;
	}

	private void rewrite(TupleExpr root) {
		List<TupleExpr> operands = new ArrayList<>();
		collectOperands(root, operands, true);

		Set<StatementPattern> consumed = Collections.newSetFromMap(new IdentityHashMap<>());

		// Build one call per magic property; the statements consumed by the calls are left out of the ordinary
		// operands.
		List<TupleExpr> calls = new ArrayList<>();
		Set<String> inputNames = new LinkedHashSet<>();
		for (MagicCall magic : magicCalls(operands, consumed, registry)) {
			calls.add(call(magic.pattern(), magic.arguments(), magic.results(), inputNames));
		}

		List<TupleExpr> ordinary = new ArrayList<>();
		for (TupleExpr operand : operands) {
			// Only statements taken by a call are dropped. Every other operand is cloned into the
			// left side of the Lateral.
			if (operand instanceof StatementPattern && consumed.contains((StatementPattern) operand)) {
				continue;
			}
			ordinary.add(operand.clone());
		}

		Lateral lateral = new Lateral(join(ordinary), join(calls), inputNames);
		// Keeps any scope boundary the replaced root had.
		lateral.setVariableScopeChange(TupleExprs.isVariableScopeChange(root));
		root.replaceWith(lateral);
	}

	private static List<MagicCall> magicCalls(List<TupleExpr> operands, Set<StatementPattern> consumed,
			TupleFunctionRegistry registry) {
		List<StatementPattern> patterns = new ArrayList<>();
		for (TupleExpr operand : operands) {
			if (operand instanceof StatementPattern) {
				patterns.add((StatementPattern) operand);
			}
		}

		List<MagicCall> calls = new ArrayList<>();
		for (StatementPattern pattern : patterns) {
			if (!isMagicProperty(pattern, registry)) {
				continue;
			}
			// Resolving the subject and object may add list-spine statements to consumed. The
			// magic pattern itself is added after.
			List<Var> args = resolveList(pattern.getSubjectVar(), patterns, consumed);
			List<Var> results = resolveList(pattern.getObjectVar(), patterns, consumed);
			calls.add(new MagicCall(pattern, args, results));
			consumed.add(pattern);
		}
		return calls;
	}

	/**
	 * With no operands this is a SingletonSet. Otherwise it builds a left-deep chain: [a, b, c]
	 * gives Join(Join(a, b), c).
	 */
	private static TupleExpr join(List<TupleExpr> operands) {
		if (operands.isEmpty()) {
			return new SingletonSet();
		}
		TupleExpr result = operands.get(0);
		for (int i = 1; i < operands.size(); i++) {
			result = new Join(result, operands.get(i));
		}
		return result;
	}

	private static TupleFunctionCall call(StatementPattern pattern, List<Var> args, List<Var> results,
			Set<String> inputNames) {
		TupleFunctionCall call = new TupleFunctionCall();
		// Safe because isMagicProperty admitted only constant IRI predicates.
		call.setURI(pattern.getPredicateVar().getValue().stringValue());
		for (Var arg : args) {
			if (arg.hasValue()) {
				// constant argument: include it directly in the call rather than importing an external binding
				call.addArg(new ValueConstant(arg.getValue()));
			} else {
				// variable argument: import its binding from the outer query
				call.addArg(arg.clone());
				inputNames.add(arg.getName());
			}
		}
		for (Var result : results) {
			call.addResultVar(result.clone());
			// Result variable names also go into inputNames, not only argument names.
			inputNames.add(result.getName());
		}
		return call;
	}

	/**
	 * The outermost enclosing {@link Join} of {@code node} that is reachable without crossing a variable-scope
	 * boundary.
	 */
	private static TupleExpr groupRoot(TupleExpr node) {
		// Climbs through Join parents. A Join that opens its own scope becomes the root instead of
		// being climbed past.
		TupleExpr root = node;
		while (root.getParentNode() instanceof Join) {
			Join join = (Join) root.getParentNode();
			// A Join that opens a new variable scope starts a separate group.
			if (root instanceof Join && ((Join) root).isVariableScopeChange()) {
				break;
			}
			root = join;
		}
		return root;
	}

	/**
	 * The leaf operands of the join chain rooted at {@code node}, stopping at variable-scope join boundaries (a nested
	 * join that opens its own scope) — those are opaque leaves of this group.
	 */
	private static void collectOperands(TupleExpr node, List<TupleExpr> operands, boolean isRoot) {
		// The root Join is always expanded, even when it opens a scope. Nested scope-opening joins
		// stay single leaves.
		if (node instanceof Join && (isRoot || !((Join) node).isVariableScopeChange())) {
			collectOperands(((Join) node).getLeftArg(), operands, false);
			collectOperands(((Join) node).getRightArg(), operands, false);
		} else {
			operands.add(node);
		}
	}

	/**
	 * Resolves a list term to its members: for a blank-node list head, follows {@code rdf:first}/{@code rdf:rest}
	 * statements within the group to the terminating {@code rdf:nil}, consuming those statement patterns; for any other
	 * term, returns it as a single item. A shape mismatch is deliberately safe: the head is kept as one ordinary value,
	 * and any visited list-spine statements remain available to native graph-pattern evaluation.
	 */
	private static List<Var> resolveList(Var head, List<StatementPattern> group, Set<StatementPattern> consumed) {
		List<Var> items = new ArrayList<>();
		// Constants and named variables are single items. Only unbound anonymous variables are
		// followed as lists.
		if (head.hasValue() || !head.isAnonymous()) {
			items.add(head);
			return items;
		}
		List<StatementPattern> candidateConsumed = new ArrayList<>();
		Set<String> visited = new HashSet<>();
		Var current = head;
		while (true) {
			// Spine statements are consumed only when the list ends in rdf:nil. For example, _:l
			// first ?a, rest _:m, and _:m first ?b, rest nil yields [?a, ?b] and consumes four
			// patterns.
			if (current.hasValue()) {
				if (RDF.NIL.equals(current.getValue())) {
					consumed.addAll(candidateConsumed);
					return items;
				}
				items.clear();
				items.add(head);
				return items;
			}
			// Revisiting a node means a cycle, so the head falls back to a single value.
			if (!visited.add(current.getName())) {
				items.clear();
				items.add(head);
				return items;
			}
			StatementPattern first = find(group, current, RDF.FIRST);
			StatementPattern rest = find(group, current, RDF.REST);
			// A missing first or rest statement falls back to the head, and no spine statement is
			// consumed.
			if (first == null || rest == null) {
				items.clear();
				items.add(head);
				return items;
			}
			candidateConsumed.add(first);
			candidateConsumed.add(rest);
			items.add(first.getObjectVar());
			current = rest.getObjectVar();
		}
	}

	private static StatementPattern find(List<StatementPattern> group, Var subject, IRI predicate) {
		for (StatementPattern sp : group) {
			Var s = sp.getSubjectVar();
			Var p = sp.getPredicateVar();
			// Matches only an unbound subject with the same name and a constant predicate. The
			// first match wins.
			if (!s.hasValue() && s.getName().equals(subject.getName()) && p.hasValue()
					&& predicate.equals(p.getValue())) {
				return sp;
			}
		}
		return null;
	}

	/**
	 * The variables referenced by a tuple-function call (its argument variables and result variables).
	 */
	public static List<Var> variables(TupleFunctionCall call) {
		// Constant arguments are skipped. Only Var arguments and the result variables are
		// returned.
		List<Var> vars = new ArrayList<>(call.getArgs().size() + call.getResultVars().size());
		for (ValueExpr arg : call.getArgs()) {
			if (arg instanceof Var) {
				vars.add((Var) arg);
			}
		}
		vars.addAll(call.getResultVars());
		return vars;
	}
}

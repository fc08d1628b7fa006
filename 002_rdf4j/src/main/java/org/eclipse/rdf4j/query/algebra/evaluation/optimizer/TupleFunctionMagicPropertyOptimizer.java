/*
 * Finds statement patterns whose constant IRI predicate names an AbstractTupleFunction in the
 * registry, climbs from each to the root of its join group, and rewrites each distinct group,
 * deepest first. A rewrite flattens the group's joins into operands. It turns each magic pattern,
 * together with the rdf:first/rdf:rest patterns that spell out its subject and object lists, into
 * a TupleFunctionCall. It then replaces the group with a Lateral whose left side joins clones of
 * the leftover operands and whose right side joins the calls. The name set handed to the Lateral
 * gathers every unbound call argument and every result variable.
 */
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
 * Rewrites join groups containing magic-property patterns into a {@link Lateral} whose right side holds the
 * corresponding {@link TupleFunctionCall}s.
 *
 * <p>Only join groups containing a {@link StatementPattern} whose constant predicate IRI resolves to an
 * {@link AbstractTupleFunction} in the function registry are considered. Linear {@link Join} chains are merged into
 * one group before rewrite, unless {@linkplain Join#isVariableScopeChange() variable-scope barriers} are crossed.
 */
@Experimental
public class TupleFunctionMagicPropertyOptimizer implements QueryOptimizer {

	/**
	 * Resolves predicate IRIs by their string value; entries that are not AbstractTupleFunction
	 * are ignored.
	 */
	private final TupleFunctionRegistry registry;

	public TupleFunctionMagicPropertyOptimizer() {
		this(TupleFunctionRegistry.getInstance());
	}

	public TupleFunctionMagicPropertyOptimizer(TupleFunctionRegistry registry) {
		this.registry = registry;
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		// Roots are kept in discovery order, and the identity set stops two magic patterns in the
		// same group from queuing that group twice.
		List<TupleExpr> roots = new ArrayList<>();
		Set<TupleExpr> seen = Collections.newSetFromMap(new IdentityHashMap<>());

		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<>(false) {
			@Override
			public void meet(StatementPattern sp) {
				if (isMagicPattern(sp)) {
					TupleExpr root = groupRoot(sp);
					if (seen.add(root)) {
						roots.add(root);
					}
				}
			}
		});

		// Innermost groups first so nested magic predicates rewrite before their parents.
		roots.sort(Comparator.comparingInt(TupleFunctionMagicPropertyOptimizer::depth).reversed());

		// Roots are sorted by descending depth, so a deeper group is replaced before an enclosing
		// group clones its operands.
		for (TupleExpr root : roots) {
			// A root with no parent, such as the expression passed in itself, is skipped because
			// there is no parent to splice the Lateral into.
			if (root.getParentNode() != null) {
				rewrite(root);
			}
		}
	}

	/**
	 * Matches patterns whose constant IRI predicate is registered as an {@link AbstractTupleFunction}.
	 */
	private boolean isMagicPattern(StatementPattern sp) {
		var pred = sp.getPredicateVar();
		// The predicate must be bound, and bound to an IRI; a variable predicate or a literal
		// never counts as magic.
		if (pred == null || !pred.hasValue() || !(pred.getValue() instanceof IRI)) {
			return false;
		}
		return registry.get(((IRI) pred.getValue()).stringValue())
				.filter(AbstractTupleFunction.class::isInstance)
				.isPresent();
	}

	/**
	 * Counts parent hops up to the tree root; for example, a node whose grandparent has no parent
	 * has depth 2.
	 */
	private static int depth(QueryModelNode node) {
		int d = 0;
		QueryModelNode p = node;
		while ((p = p.getParentNode()) != null) {
			d++;
		}
		return d;
	}

	private void rewrite(TupleExpr root) {
		// The group's scope flag is read before the root is replaced, then copied onto the Lateral
		// so the boundary survives the rewrite.
		boolean scopeChange = TupleExprs.isVariableScopeChange(root);

		List<TupleExpr> operands = new ArrayList<>();
		// Passing true lets the root flatten even when it is itself a scope-change join; nested
		// flagged joins stay whole as single operands.
		collectOperands(root, operands, true);

		// Only direct pattern operands can be magic patterns or list cells, so patterns nested
		// under other operators are never consumed.
		List<StatementPattern> sps = new ArrayList<>();
		for (TupleExpr op : operands) {
			if (op instanceof StatementPattern) {
				sps.add((StatementPattern) op);
			}
		}

		Set<StatementPattern> consumed = Collections.newSetFromMap(new IdentityHashMap<>());
		List<TupleExpr> calls = new ArrayList<>();
		// Insertion order is kept and repeated names collapse to one entry.
		Set<String> safe = new LinkedHashSet<>();

		for (StatementPattern sp : sps) {
			if (isMagicPattern(sp)) {
				List<StatementPattern> anon = new ArrayList<>();
				// Arguments come from the subject and result variables from the object; both lists
				// add their cell patterns to the same consumed list.
				List<Var> args = resolveList(sp.getSubjectVar(), sps, anon);
				List<Var> vars = resolveList(sp.getObjectVar(), sps, anon);

				calls.add(call(sp, args, vars, safe));
				consumed.add(sp);
				consumed.addAll(anon);
			}
		}

		List<TupleExpr> base = new ArrayList<>();
		for (TupleExpr op : operands) {
			if (op instanceof StatementPattern && consumed.contains((StatementPattern) op)) {
				continue;
			}
			// Leftover operands are cloned rather than moved, so the Lateral gets its own nodes
			// while the replaced root keeps the originals.
			base.add(op.clone());
		}

		// With nothing left on the left side, join returns a SingletonSet, which yields one empty
		// row for the calls to extend.
		Lateral lateral = new Lateral(join(base), join(calls), safe);
		lateral.setVariableScopeChange(scopeChange);
		root.replaceWith(lateral);
	}

	/**
	 * Builds a left-deep chain: [a, b, c] becomes Join(Join(a, b), c), and a single part is
	 * returned unjoined.
	 */
	private static TupleExpr join(List<TupleExpr> parts) {
		if (parts.isEmpty()) {
			return new SingletonSet();
		}
		TupleExpr result = parts.get(0);
		for (int i = 1; i < parts.size(); i++) {
			result = new Join(result, parts.get(i));
		}
		return result;
	}

	private static TupleFunctionCall call(
			StatementPattern sp, List<Var> args, List<Var> vars, Set<String> safe) {
		TupleFunctionCall call = new TupleFunctionCall();
		// The predicate is known to be a bound IRI here because the pattern already passed
		// isMagicPattern.
		call.setURI(sp.getPredicateVar().getValue().stringValue());

		for (Var arg : args) {
			// Bound arguments become ValueConstants; unbound ones stay variables and are recorded
			// in the name set.
			if (arg.hasValue()) {
				call.addArg(new ValueConstant(arg.getValue()));
			} else {
				call.addArg(arg.clone());
				safe.add(arg.getName());
			}
		}

		for (Var var : vars) {
			call.addResultVar(var.clone());
			safe.add(var.getName());
		}

		return call;
	}

	/**
	 * Outermost group root: walks up through parent joins, stopping at a join that is a
	 * {@link Join#isVariableScopeChange() variable-scope barrier}.
	 */
	private static TupleExpr groupRoot(TupleExpr expr) {
		// For example, a pattern under an unflagged join A, under a flagged join B, under join C
		// climbs from the pattern to A and then to B, stops because B is flagged, and returns B.
		TupleExpr cur = expr;
		while (cur.getParentNode() instanceof Join) {
			Join parent = (Join) cur.getParentNode();
			if (cur instanceof Join && ((Join) cur).isVariableScopeChange()) {
				break;
			}
			cur = parent;
		}
		return cur;
	}

	/**
	 * Collect linear {@link Join} operands for one group. Joins are not merged across
	 * {@link Join#isVariableScopeChange() variable-scope changes}; the group root itself may carry the flag.
	 */
	private static void collectOperands(TupleExpr expr, List<TupleExpr> out, boolean islandRoot) {
		// A flagged join is flattened only when it is the group root; deeper flagged joins are
		// kept as single operands.
		if (expr instanceof Join && (islandRoot || !((Join) expr).isVariableScopeChange())) {
			collectOperands(((Join) expr).getLeftArg(), out, false);
			collectOperands(((Join) expr).getRightArg(), out, false);
			return;
		}
		out.add(expr);
	}

	/** Resolve one rdf list anchored at {@code var}; all-or-nothing. */
	private static List<Var> resolveList(Var var, List<StatementPattern> sps, List<StatementPattern> anon) {
		List<Var> result = new ArrayList<>();

		// A constant or a named variable is treated as a one-element list, and no patterns are
		// consumed.
		if (var.hasValue() || !var.isAnonymous()) {
			result.add(var);
			return result;
		}

		// Cell patterns collect here and are handed to anon only when the whole list resolves. For
		// example, _:l1 first ?a, _:l1 rest _:l2, _:l2 first ?b, _:l2 rest rdf:nil yields [?a, ?b]
		// and four consumed patterns.
		List<StatementPattern> collected = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		Var curr = var;

		while (true) {
			if (curr.hasValue()) {
				// Ending on any constant other than rdf:nil abandons the list and falls back to
				// [var].
				if (!RDF.NIL.equals(curr.getValue())) {
					result.clear();
					result.add(var);
					return result;
				}
				break;
			}

			// Meeting a node name a second time means the chain loops, so it falls back instead of
			// walking forever.
			if (!seen.add(curr.getName())) {
				result.clear();
				result.add(var);
				return result;
			}

			StatementPattern first = find(sps, curr, RDF.FIRST);
			StatementPattern rest = find(sps, curr, RDF.REST);

			// A node without both a first and a rest pattern abandons the whole list, not just the
			// tail.
			if (first == null || rest == null) {
				result.clear();
				result.add(var);
				return result;
			}

			collected.add(first);
			collected.add(rest);
			result.add(first.getObjectVar());
			// Later nodes are followed by name only; whether they are anonymous is not checked.
			curr = rest.getObjectVar();
		}

		anon.addAll(collected);
		return result;
	}

	/**
	 * Matches on an unbound subject with the same variable name and the given constant predicate;
	 * the first such match in list order wins.
	 */
	private static StatementPattern find(List<StatementPattern> sps, Var subject, IRI predicate) {
		for (StatementPattern sp : sps) {
			Var s = sp.getSubjectVar();
			Var p = sp.getPredicateVar();
			if (!s.hasValue() && s.getName().equals(subject.getName()) && p.hasValue()
					&& predicate.equals(p.getValue())) {
				return sp;
			}
		}
		return null;
	}

	/**
	 * Returns argument variables first, skipping constant arguments, and then all result
	 * variables.
	 */
	public static List<Var> variables(TupleFunctionCall call) {
		List<Var> result = new ArrayList<>(call.getArgs().size() + call.getResultVars().size());
		for (ValueExpr arg : call.getArgs()) {
			if (arg instanceof Var) {
				result.add((Var) arg);
			}
		}
		result.addAll(call.getResultVars());
		return result;
	}
}

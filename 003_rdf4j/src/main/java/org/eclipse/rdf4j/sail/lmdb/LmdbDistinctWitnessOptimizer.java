/*
 * Rewrites a query whose top is DISTINCT over a plain projection, so that join patterns
 * contributing only locally used variables are checked as EXISTS filters instead of being joined
 * as rows. optimize first counts variable uses across the projected tree with collectUses. It
 * aborts on any operator other than statement patterns, joins, unions and condition-free left
 * joins. rewrite then walks the tree, and for each join built purely of statement patterns,
 * rewritePatterns picks the witnesses, removeWitnesses detaches them and each one is re-added as a
 * filter. When the plan has a partition binding, the rewrite is tried on a clone first and kept
 * only if that binding is unchanged.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.BinaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

/**
 * Under a top-level DISTINCT projection, moves join patterns whose otherwise unused variables are not retained into
 * EXISTS filters.
 */
final class LmdbDistinctWitnessOptimizer implements QueryOptimizer {

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		// The optimizer may be handed the root or its argument directly, so both shapes are
		// accepted.
		TupleExpr top = tupleExpr instanceof QueryRoot root ? root.getArg() : tupleExpr;
		if (!(top instanceof Distinct distinct) || !(distinct.getArg() instanceof Projection projection)) {
			return;
		}
		// Only a projection without its own context is rewritten; any other shape leaves the tree
		// untouched.
		if (projection.getProjectionContext() != null) {
			return;
		}

		// Counts, per variable name, how many statement patterns mention it. A count of 1 means
		// the variable lives in a single pattern, which is what makes that pattern removable.
		Map<String, Integer> uses = new HashMap<>();
		if (!collectUses(projection.getArg(), uses)) {
			return;
		}

		// Names bound by the caller or projected out must keep their values, so they are never
		// treated as local even when used only once.
		Set<String> finiteTerminalValues = new HashSet<>(bindings.getBindingNames());
		for (ProjectionElem element : projection.getProjectionElemList().getElements()) {
			finiteTerminalValues.add(element.getName());
		}

		// Rewriting could shift which binding the planned order partitions on. The clone lets both
		// plans be compared before the real tree is touched, and a failed or changed rewrite
		// leaves the query as it was.
		Optional<String> currentPartition = new LmdbPlannedOrder(projection, dataset).partitionBindingName();
		if (currentPartition.isPresent()) {
			Projection candidate = projection.clone();
			if (!rewriteProjection(candidate, uses, finiteTerminalValues) || !currentPartition
					.equals(new LmdbPlannedOrder(candidate, dataset).partitionBindingName())) {
				return;
			}
		}
		rewriteProjection(projection, uses, finiteTerminalValues);
	}

	private static boolean rewriteProjection(Projection projection, Map<String, Integer> uses,
			Set<String> finiteTerminalValues) {
		TupleExpr rewritten = rewrite(projection.getArg(), uses, finiteTerminalValues);
		if (rewritten == null) {
			return false;
		}
		projection.setArg(rewritten);
		return true;
	}

	private static boolean collectUses(TupleExpr expr, Map<String, Integer> uses) {
		// Exact class match, so subclasses of StatementPattern abort the optimization like any
		// other unsupported node.
		if (expr.getClass() == StatementPattern.class) {
			for (String name : variableNames((StatementPattern) expr)) {
				uses.merge(name, 1, Integer::sum);
			}
			return true;
		}
		// A left join with a condition aborts the whole optimization, as does any other node type.
		if (expr.getClass() == Join.class || expr.getClass() == Union.class
				|| expr.getClass() == LeftJoin.class && !((LeftJoin) expr).hasCondition()) {
			BinaryTupleOperator binary = (BinaryTupleOperator) expr;
			return collectUses(binary.getLeftArg(), uses) && collectUses(binary.getRightArg(), uses);
		}
		return false;
	}

	/**
	 * Returns the replacement for expr, or null when nothing in it changed; callers only swap in
	 * non-null results.
	 */
	private static TupleExpr rewrite(TupleExpr expr, Map<String, Integer> uses, Set<String> finiteTerminalValues) {
		if (expr instanceof Join join) {
			if (join.isMergeJoin()) {
				return null;
			}
			// A join that changes scope or mixes in other operators falls through to the generic
			// binary case, so pattern-only joins nested below it can still be rewritten.
			if (!TupleExprs.isVariableScopeChange(join)) {
				List<StatementPattern> patterns = new ArrayList<>();
				if (collectPatterns(join, patterns)) {
					return rewritePatterns(join, patterns, uses, finiteTerminalValues);
				}
			}
		}
		if (expr instanceof BinaryTupleOperator binary) {
			TupleExpr left = binary.getLeftArg();
			TupleExpr right = binary.getRightArg();
			TupleExpr leftRewrite = rewrite(left, uses, finiteTerminalValues);
			TupleExpr rightRewrite = rewrite(right, uses, finiteTerminalValues);
			if (leftRewrite != null) {
				binary.setLeftArg(leftRewrite);
			}
			if (rightRewrite != null) {
				binary.setRightArg(rightRewrite);
			}
			if (leftRewrite != null || rightRewrite != null) {
				return expr;
			}
		}
		return null;
	}

	private static boolean collectPatterns(TupleExpr expr, List<StatementPattern> patterns) {
		if (TupleExprs.isVariableScopeChange(expr)) {
			return false;
		}
		if (expr instanceof StatementPattern statementPattern) {
			patterns.add(statementPattern);
			return true;
		}
		return expr instanceof Join join && !join.isMergeJoin()
				&& collectPatterns(join.getLeftArg(), patterns)
				&& collectPatterns(join.getRightArg(), patterns);
	}

	private static TupleExpr rewritePatterns(Join original, List<StatementPattern> patterns,
			Map<String, Integer> uses, Set<String> finiteTerminalValues) {
		// Identity-based, since two patterns may be equal by value yet be distinct nodes in the
		// tree.
		Set<StatementPattern> witnesses = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<String> earlierBindings = new HashSet<>();
		for (StatementPattern pattern : patterns) {
			Set<String> names = variableNames(pattern);
			Set<String> shared = new HashSet<>(names);
			// Keeps only names that link the pattern to others or to the output. For example, in
			// ?o :q ?x where ?x appears nowhere else and is not projected, shared becomes {o}.
			shared.removeIf(
					name -> uses.get(name) == 1 && !finiteTerminalValues.contains(name));
			Var context = pattern.getContextVar();
			boolean dynamicContext = context != null && shared.contains(context.getName());
			// A pattern qualifies when it has at least one local and at least one linking
			// variable, its graph context is not linking, no variable carries a preset value, and
			// every linking variable is bound by an earlier kept pattern. The first pattern can
			// never qualify because earlierBindings starts empty, so the join always keeps at
			// least one pattern.
			boolean witness = pattern.getOrder() == null
					&& shared.size() < names.size()
					&& !shared.isEmpty()
					&& !dynamicContext
					&& pattern.getVarList().stream().noneMatch(var -> !var.isConstant() && var.hasValue())
					&& earlierBindings.containsAll(shared);
			if (witness) {
				witnesses.add(pattern);
			} else {
				// Clearing here means only the witnesses after the last kept pattern are moved;
				// with patterns A, W1, B, W2, only W2 becomes a filter.
				witnesses.clear();
				// Only subject, predicate and object names count as assured; the context variable
				// is not added.
				addAssuredNames(pattern, earlierBindings);
			}
		}
		if (witnesses.isEmpty()) {
			return null;
		}

		TupleExpr result = removeWitnesses(original, witnesses);
		for (StatementPattern pattern : patterns) {
			if (witnesses.contains(pattern)) {
				// Filters are stacked in the original pattern order, each wrapping the previous
				// result, and their conditions may see all bindings.
				Filter filter = new Filter(result, new Exists(pattern));
				filter.setConditionBindingScope(Filter.ConditionBindingScope.ALL);
				result = filter;
			}
		}
		return result;
	}

	/**
	 * Returns null when expr itself is a witness, and collapses a join to its surviving side when
	 * the other side vanishes.
	 */
	private static TupleExpr removeWitnesses(TupleExpr expr, Set<StatementPattern> witnesses) {
		if (expr instanceof Join join) {
			TupleExpr left = removeWitnesses(join.getLeftArg(), witnesses);
			TupleExpr right = removeWitnesses(join.getRightArg(), witnesses);
			if (left == null) {
				return right;
			}
			if (right == null) {
				return left;
			}
			join.setLeftArg(left);
			join.setRightArg(right);
			return join;
		}
		return witnesses.contains(expr) ? null : expr;
	}

	private static void addAssuredNames(StatementPattern pattern, Set<String> names) {
		for (Var var : List.of(pattern.getSubjectVar(), pattern.getPredicateVar(), pattern.getObjectVar())) {
			if (!var.isConstant()) {
				names.add(var.getName());
			}
		}
	}

	private static Set<String> variableNames(StatementPattern pattern) {
		Set<String> names = new HashSet<>(4);
		for (Var var : pattern.getVarList()) {
			if (!var.isConstant()) {
				names.add(var.getName());
			}
		}
		return names;
	}
}

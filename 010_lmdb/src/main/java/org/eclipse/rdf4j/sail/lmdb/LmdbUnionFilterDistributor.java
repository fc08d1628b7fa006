/*
 * Rewrites a flat join sequence that holds exactly one union so that the factors before the union
 * are copied into each union branch, together with the deferred filters those branches can
 * evaluate. The prefix must start with a factor containing a binding set assignment, and may be
 * followed by factors that share bindings with it. tryDistribute checks every precondition first
 * and returns null as soon as one fails, so a partial rewrite is never returned. Joining, filter
 * wrapping and branch optimization are delegated to the three callback interfaces the caller
 * supplies. The rebuilt branches and suffix are made from clones, so the input expressions are
 * never restructured.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/**
 * Distributes a finite join prefix (anchored by a binding set assignment) and its applicable filters into both
 * branches of a single union in a join sequence.
 */
final class LmdbUnionFilterDistributor {

	private LmdbUnionFilterDistributor() {
	}

	/**
	 * A null result means the caller should keep its original join order. A non-null result
	 * replaces the whole sequence, including any factors after the union.
	 */
	static TupleExpr tryDistribute(List<TupleExpr> joinArgs, List<DeferredFilter> filters,
			Set<String> outerBoundVars, BranchOptimizer branchOptimizer, JoinFactory joinFactory,
			FilterWrapper filterWrapper) {
		if (joinArgs.size() < 2) {
			return null;
		}

		// For example, [assignment, pattern, union, pattern2] gives index 2, and a second union
		// anywhere in the list aborts.
		int unionIndex = singleUnionIndex(joinArgs);
		if (unionIndex < 0) {
			return null;
		}

		List<TupleExpr> prefixFactors = new ArrayList<>(joinArgs.size() - 1);
		List<TupleExpr> suffixFactors = new ArrayList<>(joinArgs.subList(unionIndex + 1, joinArgs.size()));
		// Starts from the variables bound outside the join and grows as each prefix factor is
		// accepted, so later factors can depend on earlier ones.
		Set<String> prefixBindings = new HashSet<>(outerBoundVars);
		boolean hasFinitePrefixAnchor = false;
		// The flag is still false at index 0, so the first argument must itself be an anchor. Any
		// factor that is neither an anchor nor a safe dependent stops the whole rewrite.
		for (int i = 0; i < unionIndex; i++) {
			TupleExpr joinArg = joinArgs.get(i);
			Optional<Set<String>> assignmentNames = finitePrefixAnchorNames(joinArg);
			if (assignmentNames.isPresent()) {
				hasFinitePrefixAnchor = true;
				prefixBindings.addAll(assignmentNames.get());
				prefixBindings.addAll(joinArg.getBindingNames());
				prefixFactors.add(joinArg);
			} else if (hasFinitePrefixAnchor && isSafeDependentPrefixFactor(joinArg, prefixBindings)) {
				prefixFactors.add(joinArg);
				prefixBindings.addAll(joinArg.getBindingNames());
			} else {
				return null;
			}
		}
		// A union at index 0 leaves no prefix, and the loop body never runs.
		if (!hasFinitePrefixAnchor || prefixFactors.isEmpty()) {
			return null;
		}

		Union union = (Union) joinArgs.get(unionIndex);
		if (!isSafeUnionDistributionBranch(union.getLeftArg(), prefixBindings)
				|| !isSafeUnionDistributionBranch(union.getRightArg(), prefixBindings)) {
			return null;
		}

		// These are the variables a branch can see once the prefix is inside it. They decide
		// filter placement and are the outer bindings used when optimizing the suffix.
		Set<String> branchAvailableBindings = new HashSet<>(prefixBindings);
		branchAvailableBindings.addAll(union.getBindingNames());
		Set<String> finalAvailableBindings = new HashSet<>(branchAvailableBindings);
		for (TupleExpr suffixFactor : suffixFactors) {
			finalAvailableBindings.addAll(suffixFactor.getBindingNames());
		}

		// Filters go into each branch when possible, otherwise after the suffix join; anything else aborts.
		List<DeferredFilter> branchFilters = new ArrayList<>();
		List<DeferredFilter> postUnionFilters = new ArrayList<>();
		for (DeferredFilter filter : filters) {
			// A branch filter ends up in both branch copies, so only repeatable conditions are
			// moved.
			if (!QueryEvaluationUtility.isRepeatable(filter.condition)) {
				return null;
			}
			// For example, a filter on ?a and ?b, where ?a comes from the assignment and ?b from
			// the union, goes into each branch. A filter that also needs ?c, bound only in the
			// suffix, waits until after the suffix join.
			if (branchAvailableBindings.containsAll(filter.requiredVars)) {
				branchFilters.add(filter);
			} else if (finalAvailableBindings.containsAll(filter.requiredVars)) {
				postUnionFilters.add(filter);
			} else {
				return null;
			}
		}

		TupleExpr left = buildBranch(union.getLeftArg(), prefixFactors, branchFilters, outerBoundVars,
				branchOptimizer, joinFactory, filterWrapper);
		TupleExpr right = buildBranch(union.getRightArg(), prefixFactors, branchFilters, outerBoundVars,
				branchOptimizer, joinFactory, filterWrapper);
		Union distributed = new Union(left, right);
		// Keeps the scope flag of the original union on the rebuilt one.
		distributed.setVariableScopeChange(union.isVariableScopeChange());

		if (suffixFactors.isEmpty()) {
			return distributed;
		}

		TupleExpr suffix = joinFactors(suffixFactors, joinFactory);
		// The suffix runs after the distributed union, so it is optimized as if the prefix and
		// union variables are already bound.
		suffix = branchOptimizer.optimize(suffix, branchAvailableBindings);
		TupleExpr root = joinFactory.create(distributed, suffix);
		return filterWrapper.wrap(root, postUnionFilters, "unionSuffix");
	}

	/** Returns the index of the only union among the join arguments, or -1 if there is none or more than one. */
	private static int singleUnionIndex(List<TupleExpr> joinArgs) {
		int unionIndex = -1;
		for (int i = 0; i < joinArgs.size(); i++) {
			if (joinArgs.get(i) instanceof Union) {
				if (unionIndex >= 0) {
					return -1;
				}
				unionIndex = i;
			}
		}
		return unionIndex;
	}

	private static TupleExpr buildBranch(TupleExpr branch, List<TupleExpr> prefixFactors,
			List<DeferredFilter> filters, Set<String> outerBoundVars, BranchOptimizer branchOptimizer,
			JoinFactory joinFactory, FilterWrapper filterWrapper) {
		// The branch is cloned so the original union tree is left untouched, and joinFactors
		// clones each prefix factor, so the two branches never share nodes.
		TupleExpr root = prependPrefix(branch.clone(), prefixFactors, joinFactory);
		root = filterWrapper.wrap(root, filters, "unionBranch");
		// Only the outer variables are passed here, because the prefix now lives inside the
		// branch.
		root = branchOptimizer.optimize(root, outerBoundVars);
		return root;
	}

	private static TupleExpr prependPrefix(TupleExpr branch, List<TupleExpr> prefixFactors,
			JoinFactory joinFactory) {
		// Placement order: inside the first scope-changing filter whose condition the prefix can
		// satisfy, otherwise under a top-level extension, otherwise joined above the branch.
		if (prependPrefixIntoScopedFilter(branch, prefixFactors, joinFactory)) {
			return branch;
		}
		if (branch instanceof Extension) {
			Extension extension = (Extension) branch;
			extension.setArg(joinPrefix(prefixFactors, extension.getArg(), joinFactory));
			return extension;
		}
		return joinPrefix(prefixFactors, branch, joinFactory);
	}

	/**
	 * Descends through filters without a scope change, both sides of joins and extensions without
	 * a scope change, and edits the tree in place. It returns true as soon as the prefix has been
	 * inserted.
	 */
	private static boolean prependPrefixIntoScopedFilter(TupleExpr tupleExpr, List<TupleExpr> prefixFactors,
			JoinFactory joinFactory) {
		if (tupleExpr instanceof Filter) {
			Filter filter = (Filter) tupleExpr;
			if (filter.isVariableScopeChange()) {
				// When the prefix cannot supply the condition's variables, the search stops here
				// and does not look below this filter.
				if (!conditionBindingsAvailableAfterPrefix(filter, prefixFactors)) {
					return false;
				}
				filter.setArg(joinPrefix(prefixFactors, filter.getArg(), joinFactory));
				return true;
			}
			return prependPrefixIntoScopedFilter(filter.getArg(), prefixFactors, joinFactory);
		}
		if (tupleExpr instanceof Join) {
			Join join = (Join) tupleExpr;
			// The left side is tried first, and the right side is searched only when the left side
			// did not take the prefix.
			return prependPrefixIntoScopedFilter(join.getLeftArg(), prefixFactors, joinFactory)
					|| prependPrefixIntoScopedFilter(join.getRightArg(), prefixFactors, joinFactory);
		}
		if (tupleExpr instanceof Extension) {
			Extension extension = (Extension) tupleExpr;
			if (!extension.isVariableScopeChange()) {
				return prependPrefixIntoScopedFilter(extension.getArg(), prefixFactors, joinFactory);
			}
		}
		return false;
	}

	private static boolean conditionBindingsAvailableAfterPrefix(Filter filter,
			List<TupleExpr> prefixFactors) {
		// Counts the filter's own argument plus every prefix factor as binding sources for the
		// condition's variables.
		Set<String> bindingNames = new HashSet<>(filter.getArg().getBindingNames());
		for (TupleExpr prefixFactor : prefixFactors) {
			bindingNames.addAll(prefixFactor.getBindingNames());
		}
		return bindingNames.containsAll(VarNameCollector.process(filter.getCondition()));
	}

	private static TupleExpr joinPrefix(List<TupleExpr> prefixFactors, TupleExpr branch,
			JoinFactory joinFactory) {
		TupleExpr root = joinFactors(prefixFactors, joinFactory);
		// The root is null only when there are no prefix factors.
		return root == null ? branch : joinFactory.create(root, branch);
	}

	/**
	 * Builds a left-deep join of clones, for example [a, b, c] gives Join(Join(a', b'), c'). An
	 * empty list gives null.
	 */
	private static TupleExpr joinFactors(List<TupleExpr> factors, JoinFactory joinFactory) {
		TupleExpr root = null;
		for (TupleExpr factor : factors) {
			TupleExpr clone = factor.clone();
			root = root == null ? clone : joinFactory.create(root, clone);
		}
		return root;
	}

	/**
	 * Uses the names from LmdbJoinPlanSupport when it reports any. Otherwise it collects the
	 * assured names of every nested binding set assignment, and an empty collection means this is
	 * not an anchor.
	 */
	private static Optional<Set<String>> finitePrefixAnchorNames(TupleExpr tupleExpr) {
		if (!QueryEvaluationUtility.isRepeatable(tupleExpr)) {
			return Optional.empty();
		}
		Optional<Set<String>> names = LmdbJoinPlanSupport.positionableBindingSetAssignmentNames(tupleExpr);
		if (names.isPresent()) {
			return names;
		}

		Set<String> found = new HashSet<>();
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(BindingSetAssignment node) {
				found.addAll(node.getAssuredBindingNames());
			}
		});
		return found.isEmpty() ? Optional.empty() : Optional.of(found);
	}

	/**
	 * A dependent factor must be repeatable and share at least one variable with the prefix. Every
	 * variable it can bind must be assured, and it must contain no left join, service, group,
	 * projection, extension or union.
	 */
	private static boolean isSafeDependentPrefixFactor(TupleExpr tupleExpr, Set<String> prefixBindings) {
		if (!QueryEvaluationUtility.isRepeatable(tupleExpr)
				|| !hasSharedBinding(tupleExpr.getBindingNames(), prefixBindings)
				|| !tupleExpr.getAssuredBindingNames().containsAll(tupleExpr.getBindingNames())) {
			return false;
		}
		// A one-element array serves as a flag that the anonymous visitor can set. The overrides
		// do not call super, so the subtree under a rejected node is not visited.
		boolean[] unsafe = { false };
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(LeftJoin node) {
				unsafe[0] = true;
			}

			@Override
			public void meet(Service node) {
				unsafe[0] = true;
			}

			@Override
			public void meet(Group node) {
				unsafe[0] = true;
			}

			@Override
			public void meet(Projection node) {
				unsafe[0] = true;
			}

			@Override
			public void meet(Extension node) {
				unsafe[0] = true;
			}

			@Override
			public void meet(Union node) {
				unsafe[0] = true;
			}
		});
		return !unsafe[0];
	}

	private static boolean hasSharedBinding(Set<String> left, Set<String> right) {
		for (String name : left) {
			if (right.contains(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the prefix check, this accepts filters and extensions when their expressions are
	 * repeatable. It also accepts nested unions that keep the variable scope.
	 */
	private static boolean isSafeUnionDistributionBranch(TupleExpr branch, Set<String> prefixBindings) {
		if (!QueryEvaluationUtility.isRepeatable(branch)) {
			return false;
		}
		boolean[] unsafe = { false };
		branch.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(LeftJoin node) {
				unsafe[0] = true;
			}

			@Override
			public void meet(Service node) {
				unsafe[0] = true;
			}

			@Override
			public void meet(Group node) {
				unsafe[0] = true;
			}

			@Override
			public void meet(Projection node) {
				unsafe[0] = true;
			}

			@Override
			public void meet(Filter node) {
				if (!QueryEvaluationUtility.isRepeatable(node.getCondition())) {
					unsafe[0] = true;
					return;
				}
				// Continues into the filter's condition and argument so nested nodes are checked
				// too.
				super.meet(node);
			}

			@Override
			public void meet(Extension node) {
				// An extension must not rebind a prefix variable and must be repeatable.
				for (ExtensionElem element : node.getElements()) {
					if (prefixBindings.contains(element.getName())
							|| !QueryEvaluationUtility.isRepeatable(element.getExpr())) {
						unsafe[0] = true;
						return;
					}
				}
				super.meet(node);
			}

			@Override
			public void meet(Union node) {
				if (node.isVariableScopeChange()) {
					unsafe[0] = true;
					return;
				}
				super.meet(node);
			}
		});
		return !unsafe[0];
	}

	/**
	 * The second argument lists the variables that are already bound when the expression is
	 * evaluated.
	 */
	interface BranchOptimizer {
		TupleExpr optimize(TupleExpr branch, Set<String> outerBoundVars);
	}

	interface JoinFactory {
		Join create(TupleExpr left, TupleExpr right);
	}

	/**
	 * The label says where the filters are placed: "unionBranch" inside each branch, or
	 * "unionSuffix" above the suffix join.
	 */
	interface FilterWrapper {
		TupleExpr wrap(TupleExpr root, List<DeferredFilter> filters, String label);
	}
}

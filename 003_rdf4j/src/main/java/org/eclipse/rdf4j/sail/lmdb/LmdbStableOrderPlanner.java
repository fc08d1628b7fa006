/*
 * Traces a requested binding down a query algebra tree to a statement pattern whose index can
 * return rows in that binding's order. On the way it renames the binding through projections and
 * extensions, passes through filters, slices, DISTINCT/REDUCED and the left side of left joins,
 * and at each join picks the argument that must drive evaluation. plan ranks the candidates that
 * survive and returns one Resolution, which changes nothing until apply is called. apply makes the
 * chosen arguments the left side of their joins, turns off merge join, sets the pattern's order
 * and marks the path above it as ordered.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.JoinQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.OrderedEvaluation;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * Plans a stable ordering: picks a binding that an anchor statement pattern can deliver in index order, lets the
 * joins above it be driven by the ordered side and marks the path up to the planned input as ordered.
 */
@Experimental
@InternalUseOnly
public final class LmdbStableOrderPlanner {
	/**
	 * Assured candidates win, then a lower order rank (0 subject/object, 1 predicate/context, 2
	 * other), then the binding name alphabetically. Example: assured ?s anchored on a subject
	 * (rank 0) beats assured ?p anchored on a predicate (rank 1).
	 */
	private static final Comparator<Resolution> RESOLUTION_COMPARATOR = Comparator
			.comparingInt((Resolution resolution) -> resolution.isAssured() ? 0 : 1)
			.thenComparingInt(Resolution::getOrderRank)
			.thenComparing(Resolution::getVisibleBindingName);

	private final TripleSource tripleSource;
	/**
	 * When null, supportedOrders asks the triple source directly, with no dataset graphs
	 * substituted.
	 */
	private final Dataset dataset;

	@InternalUseOnly
	public LmdbStableOrderPlanner(TripleSource tripleSource) {
		this(tripleSource, null);
	}

	/**
	 * @param dataset the query dataset, used to resolve the contexts a pattern reads; {@code null} for no dataset
	 *                restriction
	 */
	LmdbStableOrderPlanner(TripleSource tripleSource, Dataset dataset) {
		this.tripleSource = tripleSource;
		this.dataset = dataset;
	}

	@InternalUseOnly
	public Optional<Resolution> plan(TupleExpr tupleExpr) {
		// Sorted so candidates are built and compared in a fixed order whatever the set's
		// iteration order.
		List<String> bindingNames = new ArrayList<>(tupleExpr.getBindingNames());
		Collections.sort(bindingNames);
		Set<String> assuredBindingNames = tupleExpr.getAssuredBindingNames();

		Resolution best = null;
		for (String bindingName : bindingNames) {
			// Both names start equal; resolve rewrites only the requested name as it passes
			// renaming operators, while the visible name stays the one reported to callers.
			Resolution candidate = resolve(tupleExpr, bindingName, bindingName);
			if (candidate == null) {
				continue;
			}
			// A candidate whose right-side driving argument reads outer bindings is dropped before
			// ranking rather than ranked low.
			if (candidate.isFilterUnsafe()) {
				continue;
			}

			// keep the best candidate: assured first, then anchor rank, then name
			candidate = candidate.withPlannedInput(tupleExpr, assuredBindingNames.contains(bindingName));
			// The strict comparison keeps the earlier candidate when two compare equal.
			if (best == null || RESOLUTION_COMPARATOR.compare(candidate, best) < 0) {
				best = candidate;
			}
		}
		return Optional.ofNullable(best);
	}

	/**
	 * Resolves an ordering over one specific binding name.
	 */
	Optional<Resolution> plan(TupleExpr tupleExpr, String visibleBindingName) {
		// Runs the same checks as the ranking loop, but for one name, so there is nothing to
		// compare.
		Resolution resolution = resolve(tupleExpr, visibleBindingName, visibleBindingName);
		if (resolution == null || resolution.isFilterUnsafe()) {
			return Optional.empty();
		}
		return Optional.of(resolution.withPlannedInput(tupleExpr,
				tupleExpr.getAssuredBindingNames().contains(visibleBindingName)));
	}

	/**
	 * Reports whether the given binding resolves to an ordering that is rejected only because an ordered join
	 * argument depends on outer bindings.
	 */
	boolean isBlockedByPushedFilter(TupleExpr tupleExpr, String visibleBindingName) {
		Resolution resolution = resolve(tupleExpr, visibleBindingName, visibleBindingName);
		return resolution != null && resolution.isFilterUnsafe();
	}

	/**
	 * Returns null whenever the name cannot be traced to an orderable pattern; otherwise a
	 * Resolution with the join directives collected below this node. Example: for SELECT (?x AS
	 * ?y), a request for y continues below the projection as x, while y stays the visible name.
	 */
	private Resolution resolve(TupleExpr tupleExpr, String requestedName, String visibleBindingName) {
		if (tupleExpr instanceof QueryRoot) {
			return resolve(((QueryRoot) tupleExpr).getArg(), requestedName, visibleBindingName);
		}
		if (tupleExpr instanceof Projection) {
			Projection projection = (Projection) tupleExpr;
			String sourceName = mapProjection(projection.getProjectionElemList(), requestedName);
			return sourceName == null ? null
					: resolve(projection.getArg(), sourceName, visibleBindingName);
		}
		if (tupleExpr instanceof MultiProjection) {
			String sourceName = mapMultiProjection((MultiProjection) tupleExpr, requestedName);
			return sourceName == null ? null
					: resolve(((MultiProjection) tupleExpr).getArg(), sourceName, visibleBindingName);
		}
		if (tupleExpr instanceof Extension) {
			String sourceName = mapExtension((Extension) tupleExpr, requestedName);
			return sourceName == null ? null
					: resolve(((Extension) tupleExpr).getArg(), sourceName, visibleBindingName);
		}
		// These operators neither rename bindings nor take part in the join choice, so the search
		// just goes to their argument.
		if (tupleExpr instanceof Filter || tupleExpr instanceof Slice
				|| tupleExpr instanceof Distinct || tupleExpr instanceof Reduced) {
			return resolve(((UnaryTupleOperator) tupleExpr).getArg(), requestedName, visibleBindingName);
		}
		if (tupleExpr instanceof Join) {
			return resolve((Join) tupleExpr, requestedName, visibleBindingName);
		}
		if (tupleExpr instanceof LeftJoin) {
			// Only the required left side can anchor, and only when it always binds the name.
			TupleExpr left = ((LeftJoin) tupleExpr).getLeftArg();
			return left.getAssuredBindingNames().contains(requestedName)
					? resolve(left, requestedName, visibleBindingName)
					: null;
		}
		if (tupleExpr instanceof StatementPattern) {
			return resolve((StatementPattern) tupleExpr, requestedName, visibleBindingName);
		}
		if (tupleExpr instanceof Service || tupleExpr instanceof Union
				|| TupleExprs.isVariableScopeChange(tupleExpr)
				|| TupleExprs.containsSubquery(tupleExpr)) {
			// services, unions and scope changes are not ordered
			return null;
		}
		return null;
	}

	/**
	 * The left argument is tried first; the right one only when the left cannot anchor or cannot
	 * drive. Only a right-side choice computes filterUnsafe, since the left side stays in place.
	 */
	private Resolution resolve(Join join, String requestedName, String visibleBindingName) {
		TupleExpr leftArg = join.getLeftArg();
		TupleExpr rightArg = join.getRightArg();
		Resolution left = resolve(leftArg, requestedName, visibleBindingName);
		if (left != null && canDriveJoin(leftArg, rightArg, requestedName)) {
			// Directives are appended while the recursion unwinds, so the list runs from the
			// innermost join to the outermost.
			return left.withJoinDirective(new JoinDirective(join, leftArg, false));
		}
		Resolution right = resolve(rightArg, requestedName, visibleBindingName);
		if (right != null && canDriveJoin(rightArg, leftArg, requestedName)) {
			return right.withJoinDirective(new JoinDirective(join, rightArg, dependsOnOuterBindings(rightArg)));
		}
		return null;
	}

	private Resolution resolve(StatementPattern statementPattern, String requestedName, String visibleBindingName) {
		// the graph variable only anchors an order within named-context scope
		Var context = statementPattern.getContextVar();
		if (context != null && requestedName.equals(context.getName())
				&& statementPattern.getScope() != StatementPattern.Scope.NAMED_CONTEXTS) {
			return null;
		}
		// The new Resolution anchors on the pattern's own Var, has no join directives and uses the
		// pattern itself as planned input until plan replaces it with the whole tree.
		for (Var supportedOrder : supportedOrders(statementPattern)) {
			if (requestedName.equals(supportedOrder.getName())) {
				return new Resolution(visibleBindingName, statementPattern, supportedOrder,
						Collections.emptyList(), statementPattern, false);
			}
		}
		return null;
	}

	/**
	 * The pattern's supported orders, asked with the contexts the query dataset selects for it (NIL graphs stand for
	 * the null context).
	 */
	private Set<Var> supportedOrders(StatementPattern pattern) {
		Var context = pattern.getContextVar();
		// With no dataset, or a constant context, the pattern's own contexts already say what is
		// read.
		if (dataset == null || (context != null && context.hasValue())) {
			return pattern.getSupportedOrders(tripleSource);
		}
		// The pattern's scope selects which dataset graph set applies.
		Set<Resource> selectedGraphs = pattern.getScope() == StatementPattern.Scope.NAMED_CONTEXTS
				? dataset.getNamedGraphResources()
				: dataset.getDefaultGraphResources();
		if (selectedGraphs.isEmpty() || !usesQueryDataset(pattern)) {
			// no graph restriction, or the pattern does not read the query dataset
			return pattern.getSupportedOrders(tripleSource);
		}
		// Example: default graphs {rdf4j:nil, ex:g} become the contexts null and ex:g, in the
		// set's iteration order.
		Resource[] physicalContexts = new Resource[selectedGraphs.size()];
		int index = 0;
		for (Resource graph : selectedGraphs) {
			physicalContexts[index++] = (RDF4J.NIL.equals(graph) || SESAME.NIL.equals(graph)) ? null : graph;
		}
		// The lambda ignores the contexts passed in and always asks with the dataset-derived ones.
		return pattern.getSupportedOrders(
				(subject, predicate, object, contexts) -> tripleSource.getSupportedOrders(subject, predicate, object,
						physicalContexts));
	}

	private static boolean usesQueryDataset(StatementPattern pattern) {
		// SERVICE bodies and default-scope patterns under GRAPH do not read the query dataset
		boolean defaultScope = pattern.getScope() == StatementPattern.Scope.DEFAULT_CONTEXTS;
		// Checks every ancestor up to the root: any Service ancestor gives false, and for a
		// default-scope pattern so does any Graph ancestor.
		for (QueryModelNode parent = pattern.getParentNode(); parent != null; parent = parent.getParentNode()) {
			if (parent instanceof Service) {
				return false;
			}
			if (defaultScope && parent instanceof Graph) {
				return false;
			}
		}
		return true;
	}

	private static boolean dependsOnOuterBindings(TupleExpr arg) {
		// true if a filter, extension or optional condition uses variables not guaranteed bound at that point
		QueryAlgebraBindingAnalysis analysis = QueryAlgebraBindingAnalysis.withBindingValues(arg,
				EmptyBindingSet.getInstance());
		// A one-element array lets the anonymous visitor record the result, since it cannot assign
		// a local variable.
		boolean[] found = { false };
		arg.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Filter node) {
				check(node.getCondition());
				super.meet(node);
			}

			@Override
			public void meet(ExtensionElem node) {
				check(node.getExpr());
				super.meet(node);
			}

			@Override
			public void meet(LeftJoin node) {
				if (node.getCondition() != null) {
					check(node.getCondition());
				}
				super.meet(node);
			}

			private void check(ValueExpr expr) {
				// Example: FILTER(?a > ?b) where only ?a is guaranteed at the filter sets the
				// flag; once set, later checks are skipped.
				if (!found[0]
						&& !analysis.contextAt(expr).guaranteedNames().containsAll(VarNameCollector.process(expr))) {
					found[0] = true;
				}
			}
		});
		return found[0];
	}

	private boolean canDriveJoin(TupleExpr ordered, TupleExpr other, String requestedName) {
		// the ordered side must always bind the name and the other side must contain no extension
		return ordered.getAssuredBindingNames().contains(requestedName)
				&& !TupleExprs.containsExtension(other)
				&& JoinQueryEvaluationStep.supportsOrderedLeft(ordered, other);
	}

	/**
	 * Requires ordered evaluation from {@code anchor} up to {@code argument}, and on the result-shaping operators
	 * directly above {@code order}.
	 */
	static void requireOrder(StatementPattern anchor, TupleExpr argument, Order order) {
		// The Order node itself is not marked here; the climb starts at its parent and stops at
		// the first operator outside the listed kinds or at a parent that is not a TupleExpr.
		requireOrderedPath(anchor, argument);
		for (QueryModelNode parent = order.getParentNode();
				parent instanceof TupleExpr;
				parent = parent.getParentNode()) {
			TupleExpr modifier = (TupleExpr) parent;
			if (modifier instanceof QueryRoot || modifier instanceof Projection
					|| modifier instanceof MultiProjection || modifier instanceof Extension
					|| modifier instanceof Filter || modifier instanceof Slice
					|| modifier instanceof Distinct || modifier instanceof Reduced) {
				OrderedEvaluation.require(modifier);
			} else {
				return;
			}
		}
	}

	/**
	 * Requires ordered evaluation on every node from the parent of {@code anchor} up to {@code input}.
	 */
	private static void requireOrderedPath(StatementPattern anchor, TupleExpr input) {
		// Precondition: input is anchor or one of its ancestors; when it is anchor itself, nothing
		// is marked.
		for (QueryModelNode node = anchor; node != input; node = node.getParentNode()) {
			OrderedEvaluation.require((TupleExpr) node.getParentNode());
		}
	}

	/**
	 * Maps an outer name to the inner name that feeds it, matching on the alias or else the name.
	 * Two elements that give the same target from different sources are ambiguous and yield null;
	 * repeating the same source is allowed. Example: ?x AS ?y, request y, gives x.
	 */
	private String mapProjection(ProjectionElemList projectionElemList, String requestedName) {
		String resolved = null;
		for (ProjectionElem projectionElem : projectionElemList.getElements()) {
			String targetName = projectionElem.getProjectionAlias().orElse(projectionElem.getName());
			if (!requestedName.equals(targetName)) {
				continue;
			}
			if (resolved != null && !resolved.equals(projectionElem.getName())) {
				return null;
			}
			resolved = projectionElem.getName();
		}
		return resolved;
	}

	private String mapMultiProjection(MultiProjection multiProjection, String requestedName) {
		String resolved = null;
		// Every projection list must map the name to the same source; a list that lacks it, or a
		// disagreement, yields null, and with no lists the result is null.
		for (ProjectionElemList projectionElemList : multiProjection.getProjections()) {
			String current = mapProjection(projectionElemList, requestedName);
			if (current == null) {
				return null;
			}
			if (resolved == null) {
				resolved = current;
			} else if (!resolved.equals(current)) {
				return null;
			}
		}
		return resolved;
	}

	/**
	 * Follows plain variable copies. Example: BIND(?a AS ?b) and BIND(?b AS ?c), request c, goes c
	 * to b to a; a has no element, so a is returned. A computed expression, a repeated name (a
	 * cycle) or a Var with a null name yields null.
	 */
	private String mapExtension(Extension extension, String requestedName) {
		String currentName = requestedName;
		Set<String> seen = new HashSet<>();

		do {
			ExtensionElem extensionElem = findExtensionElem(extension, currentName);
			if (extensionElem == null) {
				return currentName;
			}
			if (!seen.add(currentName) || !(extensionElem.getExpr() instanceof Var)) {
				return null;
			}
			currentName = ((Var) extensionElem.getExpr()).getName();
		} while (currentName != null);

		return null;
	}

	private ExtensionElem findExtensionElem(Extension extension, String requestedName) {
		for (ExtensionElem extensionElem : extension.getElements()) {
			if (requestedName.equals(extensionElem.getName())) {
				return extensionElem;
			}
		}
		return null;
	}

	@Experimental
	@InternalUseOnly
	public static final class Resolution {
		private final String visibleBindingName;
		private final StatementPattern statementPattern;
		/**
		 * The pattern's Var whose name matches the requested name after renaming, which may differ
		 * from the visible name.
		 */
		private final Var anchorVar;
		private final List<JoinDirective> joinDirectives;
		/**
		 * Top of the path that apply marks as ordered; plan sets it to the whole tree passed in.
		 */
		private final TupleExpr plannedInput;
		private final boolean assured;

		private Resolution(String visibleBindingName, StatementPattern statementPattern, Var anchorVar,
				List<JoinDirective> joinDirectives, TupleExpr plannedInput, boolean assured) {
			this.visibleBindingName = visibleBindingName;
			this.statementPattern = statementPattern;
			this.anchorVar = anchorVar;
			this.joinDirectives = joinDirectives;
			this.plannedInput = plannedInput;
			this.assured = assured;
		}

		@InternalUseOnly
		public String getVisibleBindingName() {
			return visibleBindingName;
		}

		StatementPattern getStatementPattern() {
			return statementPattern;
		}

		Var getAnchorVar() {
			return anchorVar;
		}

		boolean isAssured() {
			return assured;
		}

		boolean isFilterUnsafe() {
			for (JoinDirective joinDirective : joinDirectives) {
				if (joinDirective.filterUnsafe) {
					return true;
				}
			}
			return false;
		}

		int getOrderRank() {
			// Applies the ranking that RESOLUTION_COMPARATOR uses: an anchor in subject or object
			// position is preferred over one in predicate or context position.
			if (matches(statementPattern.getSubjectVar()) || matches(statementPattern.getObjectVar())) {
				return 0;
			}
			if (matches(statementPattern.getPredicateVar()) || matches(statementPattern.getContextVar())) {
				return 1;
			}
			return 2;
		}

		@InternalUseOnly
		public void apply() {
			// Joins are rearranged first, then the pattern's order is set, then the path is
			// marked. Calling apply again does not swap the joins back, because the ordered
			// argument is by then on the left.
			for (JoinDirective joinDirective : joinDirectives) {
				joinDirective.apply();
			}
			statementPattern.setOrder(anchorVar);
			LmdbStableOrderPlanner.requireOrderedPath(statementPattern, plannedInput);
		}

		private Resolution withPlannedInput(TupleExpr input, boolean assured) {
			// Returns the same instance when neither value changes.
			if (plannedInput == input && this.assured == assured) {
				return this;
			}
			return new Resolution(visibleBindingName, statementPattern, anchorVar, joinDirectives, input,
					assured);
		}

		private Resolution withJoinDirective(JoinDirective joinDirective) {
			// Copies rather than appends, so a Resolution already held elsewhere keeps its list.
			List<JoinDirective> updated = new ArrayList<>(joinDirectives.size() + 1);
			updated.addAll(joinDirectives);
			updated.add(joinDirective);
			return new Resolution(visibleBindingName, statementPattern, anchorVar,
					Collections.unmodifiableList(updated), plannedInput, assured);
		}

		private boolean matches(Var candidate) {
			// Matches by name only; a null Var or a null name never matches.
			return candidate != null && candidate.getName() != null && candidate.getName().equals(anchorVar.getName());
		}
	}

	/**
	 * Records, for one join, which argument must be on the left when the plan is applied and
	 * whether that argument reads outer bindings.
	 */
	private static final class JoinDirective {
		private final Join join;
		private final TupleExpr orderedArg;
		private final boolean filterUnsafe;

		private JoinDirective(Join join, TupleExpr orderedArg, boolean filterUnsafe) {
			this.join = join;
			this.orderedArg = orderedArg;
			this.filterUnsafe = filterUnsafe;
		}

		private void apply() {
			// The ordered argument is moved to the left when needed, and merge join is always
			// turned off, even when no swap happens.
			if (join.getRightArg() == orderedArg) {
				TupleExpr oldLeft = join.getLeftArg();
				join.setLeftArg(join.getRightArg());
				join.setRightArg(oldLeft);
			}
			join.setMergeJoin(false);
		}
	}
}

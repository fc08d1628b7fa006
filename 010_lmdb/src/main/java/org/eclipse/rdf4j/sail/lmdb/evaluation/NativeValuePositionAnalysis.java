/*
 * For each algebra node, computes a map from variable name to a bitmask of the statement positions
 * where that variable, or any name unified with it, occurs (1 subject, 2 predicate, 4 object, 8
 * context). A visitor walks the tree once, giving every variable a union-find symbol inside a
 * scope and OR-ing position bits into the symbol's root. Extensions that copy a variable,
 * projection aliases and some sameTerm filters join two names into one symbol. After the walk,
 * each scope is frozen into an immutable map, and lookups walk down or up the tree to the nearest
 * recorded scope. Copy and graph-replacement methods carry these maps onto rewritten trees, while
 * aggregate demand queries go to the separate demand analysis.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TripleRef;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.ValueExprTripleRef;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;

final class NativeValuePositionAnalysis {

	/**
	 * Nodes visited in the same scope share one frozen map instance.
	 */
	private final IdentityHashMap<QueryModelNode, Map<String, Integer>> scopes;
	/**
	 * Masks seen inside a group's argument, which can differ from the group's own output scope
	 * because aggregate binding names are shadowed there.
	 */
	private final IdentityHashMap<Group, Map<String, Integer>> groupInputs;
	private final NativeAggregateDemandAnalysis aggregateDemands;
	/**
	 * When true, every aggregate demand is reported as FULL_VALUE, whatever the demand analysis
	 * says.
	 */
	private final boolean fullAggregateValues;

	private NativeValuePositionAnalysis(IdentityHashMap<QueryModelNode, Map<String, Integer>> scopes,
			IdentityHashMap<Group, Map<String, Integer>> groupInputs,
			NativeAggregateDemandAnalysis aggregateDemands) {
		this(scopes, groupInputs, aggregateDemands, false);
	}

	private NativeValuePositionAnalysis(IdentityHashMap<QueryModelNode, Map<String, Integer>> scopes,
			IdentityHashMap<Group, Map<String, Integer>> groupInputs,
			NativeAggregateDemandAnalysis aggregateDemands,
			boolean fullAggregateValues) {
		this.scopes = scopes;
		this.groupInputs = groupInputs;
		this.aggregateDemands = aggregateDemands;
		this.fullAggregateValues = fullAggregateValues;
	}

	static NativeValuePositionAnalysis analyze(TupleExpr root) {
		Collector collector = new Collector();
		root.visit(collector);
		// Freezing happens only after the whole traversal, so later joins are included, and each
		// Scope is frozen once so its nodes share the resulting map.
		IdentityHashMap<Scope, Map<String, Integer>> frozen = new IdentityHashMap<>();
		IdentityHashMap<QueryModelNode, Map<String, Integer>> scopes = new IdentityHashMap<>();
		collector.scopes.forEach((node, scope) -> scopes.put(node,
				frozen.computeIfAbsent(scope, Scope::freeze)));
		IdentityHashMap<Group, Map<String, Integer>> inputs = new IdentityHashMap<>();
		collector.groupInputs.forEach((node, scope) -> inputs.put(node,
				frozen.computeIfAbsent(scope, Scope::freeze)));
		return new NativeValuePositionAnalysis(scopes, inputs,
				NativeAggregateDemandAnalysis.analyze(root));
	}

	NativeAggregateResultDemand aggregateDemand(GroupElem element) {
		return fullAggregateValues ? NativeAggregateResultDemand.FULL_VALUE
				: aggregateDemands.demand(element);
	}

	Object aggregateDefinition(GroupElem element) {
		return aggregateDemands.definition(element);
	}

	NativeValuePositionAnalysis fullAggregateValues() {
		// Returns this when the flag is already set; otherwise a copy that shares the same maps
		// and demand analysis.
		return fullAggregateValues ? this
				: new NativeValuePositionAnalysis(scopes, groupInputs, aggregateDemands, true);
	}

	boolean requiresFullAggregateValues() {
		return fullAggregateValues;
	}

	Map<String, Integer> masksFor(TupleExpr node) {
		Map<String, Integer> known = knownMasksFor(node);
		// Nodes outside the analysed tree get a fresh analysis with the node itself as root.
		return known != null ? known : analyze(node).scopes.get(node);
	}

	boolean containsContext(TupleExpr node) {
		return knownMasksFor(node) != null;
	}

	private Map<String, Integer> knownMasksFor(TupleExpr node) {
		TupleExpr inner = node;
		// Steps down through unary wrappers to the node that records the scope, but stops at
		// Projection and Group, which open or own scopes of their own, and at QueryRoot.
		while (!(inner instanceof QueryRoot) && inner instanceof UnaryTupleOperator
				&& !(inner instanceof Projection) && !(inner instanceof Group)) {
			inner = ((UnaryTupleOperator) inner).getArg();
		}
		Map<String, Integer> exact = scopes.get(inner);
		if (exact != null) {
			return exact;
		}
		QueryModelNode child = null;
		// Falls back to the nearest ancestor with a recorded scope; child remembers the previous
		// step, so a group's input masks apply only when the climb came up through the group's
		// argument.
		for (QueryModelNode ancestor = node; ancestor != null; ancestor = ancestor.getParentNode()) {
			if (ancestor instanceof Group group
					&& group.getArg() == child && groupInputs.containsKey(group)) {
				return groupInputs.get(group);
			}
			Map<String, Integer> inherited = scopes.get(ancestor);
			if (inherited != null) {
				return inherited;
			}
			child = ancestor;
		}
		return null;
	}

	NativeValuePositionAnalysis copySubtree(QueryModelNode original, QueryModelNode copy) {
		IdentityHashMap<QueryModelNode, Map<String, Integer>> copiedScopes = new IdentityHashMap<>();
		IdentityHashMap<Group, Map<String, Integer>> copiedInputs = new IdentityHashMap<>();
		copyScopes(original, copy, copiedScopes, copiedInputs);
		return new NativeValuePositionAnalysis(copiedScopes, copiedInputs,
				aggregateDemands.copySubtree(original, copy), fullAggregateValues);
	}

	NativeValuePositionAnalysis withGraphReplacements(Map<Graph, TupleExpr> replacements) {
		IdentityHashMap<QueryModelNode, Map<String, Integer>> copiedScopes = new IdentityHashMap<>(scopes);
		// Every node in a replacement tree gets the masks of the Graph node it stands in for.
		replacements.forEach((graph, replacement) -> {
			Map<String, Integer> masks = masksFor(graph);
			replacement.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				protected void meetNode(QueryModelNode node) {
					copiedScopes.put(node, masks);
					super.meetNode(node);
				}
			});
		});
		return new NativeValuePositionAnalysis(copiedScopes,
				new IdentityHashMap<>(groupInputs), aggregateDemands, fullAggregateValues);
	}

	private void copyScopes(QueryModelNode original, QueryModelNode copy,
			IdentityHashMap<QueryModelNode, Map<String, Integer>> copiedScopes,
			IdentityHashMap<Group, Map<String, Integer>> copiedInputs) {
		Map<String, Integer> masks = scopes.get(original);
		// A node without its own entry inherits masks through masksFor, so every copied node ends
		// up with an entry.
		if (masks == null && original instanceof TupleExpr) {
			masks = masksFor((TupleExpr) original);
		}
		if (masks != null) {
			copiedScopes.put(copy, masks);
		}
		if (original instanceof Group && copy instanceof Group && groupInputs.containsKey(original)) {
			copiedInputs.put((Group) copy, groupInputs.get(original));
		}
		List<QueryModelNode> originals = children(original);
		List<QueryModelNode> copies = children(copy);
		// Children are paired by position, so the copy must have exactly the same shape as the
		// original.
		if (originals.size() != copies.size()) {
			throw new IllegalArgumentException("algebra copy has a different child shape");
		}
		for (int i = 0; i < originals.size(); i++) {
			copyScopes(originals.get(i), copies.get(i), copiedScopes, copiedInputs);
		}
	}

	private static List<QueryModelNode> children(QueryModelNode node) {
		List<QueryModelNode> children = new ArrayList<>();
		node.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode child) {
				children.add(child);
			}
		});
		return children;
	}

	// union-find node; the root carries the combined position mask of all joined variables
	private static final class Symbol {
		Symbol parent = this;
		int mask;
		int rank;

		Symbol root() {
			if (parent != this) {
				parent = parent.root();
			}
			return parent;
		}

		void join(Symbol other) {
			Symbol left = root();
			Symbol right = other.root();
			if (left == right) {
				return;
			}
			if (left.rank < right.rank) {
				Symbol temporary = left;
				left = right;
				right = temporary;
			}
			else if (left.rank == right.rank) {
				left.rank++;
			}
			right.parent = left;
			// The surviving root takes the union of both masks; for example, joining a
			// subject-only symbol (1) with an object-only symbol (4) gives 5.
			left.mask |= right.mask;
		}
	}

	private static final class Scope {
		final Map<String, Symbol> symbols = new HashMap<>();
		final Scope inputParent;
		final Set<String> shadowed;

		Scope() {
			this(null, Set.of());
		}

		Scope(Scope inputParent, Set<String> shadowed) {
			this.inputParent = inputParent;
			this.shadowed = shadowed;
		}

		Symbol symbol(String name) {
			// A name not shadowed resolves to the parent scope's symbol, so positions seen inside
			// a group argument also show in the outer scope. Aggregate names get a fresh symbol
			// instead.
			return symbols.computeIfAbsent(name, key -> (inputParent == null || shadowed.contains(key))
					? new Symbol() : inputParent.symbol(key));
		}

		Map<String, Integer> freeze() {
			Map<String, Integer> masks = new HashMap<>();
			// Reads each name's mask from its root, so all joined names report the same combined
			// mask.
			symbols.forEach((name, symbol) -> masks.put(name, symbol.root().mask));
			return Map.copyOf(masks);
		}
	}

	// position bits: 1 = subject, 2 = predicate, 4 = object, 8 = context
	private static final class Collector extends AbstractQueryModelVisitor<RuntimeException> {
		final IdentityHashMap<QueryModelNode, Scope> scopes = new IdentityHashMap<>();
		final IdentityHashMap<Group, Scope> groupInputs = new IdentityHashMap<>();
		/**
		 * The scope currently being filled; Group and Projection swap it while visiting their
		 * arguments and then restore it.
		 */
		Scope scope = new Scope();

		@Override
		protected void meetNode(QueryModelNode node) {
			scopes.put(node, scope);
			super.meetNode(node);
		}

		public void meet(Var node) {
			if (variable(node)) {
				scope.symbol(node.getName());
			}
			meetNode(node);
		}

		private void position(Var var, int mask) {
			if (variable(var)) {
				scope.symbol(var.getName()).root().mask |= mask;
			}
		}

		private static boolean variable(Var var) {
			// Constants and anonymous variables that carry a value are not treated as variables,
			// so they get no symbol and no position bits.
			return var != null && !var.isConstant()
					&& (!var.hasValue() || !var.isAnonymous());
		}

		public void meet(StatementPattern node) {
			position(node.getSubjectVar(), 1);
			position(node.getPredicateVar(), 2);
			position(node.getObjectVar(), 4);
			position(node.getContextVar(), 8);
			meetNode(node);
		}

		@Override
		public void meet(Graph node) {
			position(node.getGraphName(), 8);
			meetNode(node);
		}

		public void meet(TripleRef node) {
			position(node.getSubjectVar(), 1);
			position(node.getPredicateVar(), 2);
			position(node.getObjectVar(), 4);
			meetNode(node);
		}

		public void meet(ValueExprTripleRef node) {
			if (node.getSubjectExpr() instanceof Var subject) {
				position(subject, 1);
			}
			if (node.getPredicateExpr() instanceof Var predicate) {
				position(predicate, 2);
			}
			if (node.getObjectExpr() instanceof Var object) {
				position(object, 4);
			}
			meetNode(node);
		}

		@Override
		public void meetOther(QueryModelNode node) {
			if (node instanceof ValueExprTripleRef) {
				meet((ValueExprTripleRef) node);
			}
			else {
				super.meetOther(node);
			}
		}

		public void meet(ArbitraryLengthPath node) {
			position(node.getSubjectVar(), 1);
			position(node.getObjectVar(), 4);
			position(node.getContextVar(), 8);
			meetNode(node);
		}

		public void meet(ZeroLengthPath node) {
			// Both ends of a zero-length path bind the same term, so each is marked as both
			// subject and object (1 | 4 = 5).
			position(node.getSubjectVar(), 5);
			position(node.getObjectVar(), 5);
			position(node.getContextVar(), 8);
			meetNode(node);
		}

		@Override
		public void meet(Filter node) {
			// Names are joined only for a sameTerm between two unbound variables, at least one of
			// them parser-anonymous, when both names are assured by the filter's argument and the
			// filter lets the condition see all of its bindings.
			if (node.getCondition() instanceof SameTerm sameTerm
					&& FilterBindingScope.allowsAllConditionBindings(node)
					&& sameTerm.getLeftArg() instanceof Var left
					&& sameTerm.getRightArg() instanceof Var right
					&& variable(left) && variable(right)
					&& !left.hasValue() && !right.hasValue()
					&& (parserAnonymous(left) || parserAnonymous(right))) {
				var assured = node.getArg().getAssuredBindingNames();
				if (assured.contains(left.getName()) && assured.contains(right.getName())) {
					scope.symbol(left.getName()).join(scope.symbol(right.getName()));
				}
			}
			meetNode(node);
		}

		private static boolean parserAnonymous(Var var) {
			return var.isAnonymous() && !var.isBNode();
		}

		@Override
		public void meet(ExtensionElem node) {
			// The output symbol is always created; when the expression is a plain variable, the
			// output shares that variable's combined mask.
			Symbol output = scope.symbol(node.getName());
			if (node.getExpr() instanceof Var var && variable(var)) {
				output.join(scope.symbol(var.getName()));
			}
			meetNode(node);
		}

		public void meet(Group node) {
			// The group node is registered in the outer scope directly, so the generic meetNode
			// path does not run for it. Aggregate result names are declared there before the input
			// scope shadows them.
			Scope output = scope;
			scopes.put(node, output);
			for (GroupElem aggregate : node.getGroupElements()) {
				output.symbol(aggregate.getName());
			}
			Scope input = new Scope(output, node.getAggregateBindingNames());
			groupInputs.put(node, input);
			scope = input;
			node.getArg().visit(this);
			for (GroupElem aggregate : node.getGroupElements()) {
				// Aggregate operators are visited in the input scope, because they read the
				// grouped bindings.
				aggregate.getOperator().visit(this);
			}
			scope = output;
		}

		@Override
		public void meet(Projection node) {
			Scope outer = scope;
			// A subquery below the top level starts an isolated scope, so its inner variables do
			// not merge with outer names of the same spelling.
			boolean boundary = node.isSubquery() && !topProjection(node);
			if (boundary) {
				scope = new Scope();
			}
			scopes.put(node, scope);
			node.getArg().visit(this);
			for (ProjectionElem element : node.getProjectionElemList().getElements()) {
				String target = element.getProjectionAlias().orElse(element.getName());
				Symbol source = scope.symbol(element.getName());
				// For SELECT (?x AS ?y), the inner ?x is joined with ?y; across a boundary it is
				// also joined with the outer ?y, so positions flow both ways.
				source.join(scope.symbol(target));
				if (boundary) {
					source.join(outer.symbol(target));
				}
			}
			scope = outer;
		}

		public void meet(MultiProjection node) {
			// Children are visited first, so the source names already carry their positions when
			// the aliases are joined.
			meetNode(node);
			for (ProjectionElemList list : node.getProjections()) {
				for (ProjectionElem element : list.getElements()) {
					scope.symbol(element.getName()).join(
							scope.symbol(element.getProjectionAlias().orElse(element.getName())));
				}
			}
		}

		private static boolean topProjection(Projection node) {
			// True when only non-projection unary operators lie between the node and a QueryRoot
			// or the tree's top; any other ancestor makes it a nested subquery.
			for (QueryModelNode parent = node.getParentNode(); parent != null; parent = parent.getParentNode()) {
				if (parent instanceof QueryRoot) {
					return true;
				}
				if (!(parent instanceof UnaryTupleOperator) || parent instanceof Projection) {
					return false;
				}
			}
			return true;
		}
	}
}

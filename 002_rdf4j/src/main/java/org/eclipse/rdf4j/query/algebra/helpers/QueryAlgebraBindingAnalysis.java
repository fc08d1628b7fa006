/*
 * Computes binding facts for a query algebra tree in two directions: top-down, a ReadOnlyContext
 * says which variable names a node can see, may find bound, will find bound, or finds fixed to one
 * value or limited to certain value kinds; bottom-up, OutputFacts say what a tuple expression
 * produces from a given context. contextAt walks up from a node to the nearest cached ancestor and
 * back down, calling childInput for each parent and child pair. childInput dispatches on the
 * parent's operator type and often needs outputFacts of a sibling evaluated earlier. outputFacts
 * calls transfer, which recurses into children through childInput, so both directions share the
 * same contexts. All results sit in identity-keyed caches owned by the instance, so after the tree
 * changes the caller must call invalidate before asking again.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.AggregateOperator;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.IsBNode;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsNumeric;
import org.eclipse.rdf4j.query.algebra.IsResource;
import org.eclipse.rdf4j.query.algebra.IsTriple;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.TripleRef;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.TupleFunctionCall;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.UnaryValueOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * Query entrypoint for understanding how variable bindings flow through a query tree.
 *
 * <p>
 * This class answers the local binding question an optimizer usually needs before moving or rewriting an operator:
 * {@code would this operator observe the same bindings here as it did there?} In other words, {@code contextAt(node)}
 * describes which variables are visible, possibly-bound, or guaranteed before a child in that node's subtree is
 * evaluated. {@code outputFacts(expression, input)} describes which variables that expression can produce, whether
 * those names are guaranteed, whether they replace inherited values, and whether a production can be known empty. The
 * implementation caches the top-down scope frontier and the bottom-up output facts.
 * </p>
 */
@InternalUseOnly
public final class QueryAlgebraBindingAnalysis {

	/**
	 * Join algorithm names for which the right argument is evaluated with the join's own input
	 * rather than with each left row. joinRightInput checks this set first, then
	 * LEFT_ROW_JOIN_ALGORITHMS; any other non-empty name gives the right argument an unknown
	 * binding domain.
	 */
	private static final Set<String> INPUT_ONLY_JOIN_ALGORITHMS = Set.of("HashJoinIteration",
			"InnerMergeJoinIterator", "ScopedLeftJoinIterator");

	/**
	 * Join algorithm names that feed each left row into the right argument, so the right
	 * argument's context is the join input plus the left argument's output facts.
	 */
	private static final Set<String> LEFT_ROW_JOIN_ALGORITHMS = Set.of("JoinIterator", "ServiceJoinIterator",
			"BoundStatementPatternJoinIteration", "BoundStatementPatternGuardJoinIteration",
			"BoundStatementPatternLeftJoinIteration");

	/**
	 * Tree this analysis was built for. Its context is kept in contextCache even across
	 * invalidate(), and invalidate(TupleExpr) rejects any other node while this is non-null.
	 */
	private final TupleExpr root;

	/**
	 * Context for the root. When built from a binding set its scope identity is 0, while
	 * identities handed out by nextScopeIdentity start at 1, so the root scope never shares an
	 * identity with a scope-opening node.
	 */
	private final ReadOnlyContext rootContext;

	/**
	 * Set only by forBindingAssignment. It changes several rules: withOutput restores inherited
	 * external parameters, an AUTO filter scope keeps every binding, left joins keep external
	 * names visible, Group overwrites only aggregate names, and projections report renamed targets
	 * as overwritten.
	 */
	private final boolean bindingAssignment;

	/**
	 * Node-to-context map filled lazily by contextAt. It is keyed by node identity, so two equal
	 * nodes at different positions keep separate entries.
	 */
	private final Map<QueryModelNode, ReadOnlyContext> contextCache = new IdentityHashMap<>();

	/**
	 * One scope identity per scope-opening node. Repeated childInput calls for the same node reuse
	 * it, so the resulting contexts compare equal and later cache lookups hit.
	 */
	private final Map<QueryModelNode, Long> scopeIdentities = new IdentityHashMap<>();

	/**
	 * Memo for outputFacts. OutputKey compares the context by identity, so an equal but distinct
	 * context object gets its own entry; reusing the contexts this class hands out is what makes
	 * the cache effective.
	 */
	private final Map<OutputKey, OutputFacts> outputCache = new HashMap<>();

	/**
	 * Memo for containsResultSetModifier, keyed by expression and context identity like
	 * outputCache.
	 */
	private final Map<OutputKey, Boolean> resultSetModifierCache = new HashMap<>();

	/**
	 * Memo for childInput, keyed by the identities of parent, child and context.
	 */
	private final Map<ChildInputKey, ReadOnlyContext> childInputCache = new HashMap<>();

	/**
	 * Memo for leftJoinInput, keyed by the LeftJoin and the context passed to it.
	 */
	private final Map<OutputKey, ReadOnlyContext> leftJoinInputCache = new HashMap<>();

	/**
	 * Source of fresh scope identities. It is not reset by invalidate, so identities given out
	 * after invalidation differ from earlier ones.
	 */
	private final AtomicLong nextScopeIdentity = new AtomicLong(1);

	/**
	 * Builds an analysis with bindingAssignment off; withGuaranteedInputNames uses this path.
	 */
	private QueryAlgebraBindingAnalysis(TupleExpr root, BindingSet initialBindings, Set<String> externalNames,
			Set<String> possibleInputNames) {
		this(root, initialBindings, externalNames, possibleInputNames, false);
	}

	/**
	 * Keeps only initial bindings whose value is non-null and whose name is in externalNames.
	 * Example: bindings {x=a, y=b} with externalNames {x} give fixed values {x=a}. Every external
	 * name becomes visible, possibly bound and guaranteed, and names in possibleInputNames are
	 * added as visible and possibly bound only.
	 */
	private QueryAlgebraBindingAnalysis(TupleExpr root, BindingSet initialBindings, Set<String> externalNames,
			Set<String> possibleInputNames, boolean bindingAssignment) {
		this.root = root;
		this.bindingAssignment = bindingAssignment;
		Map<String, Value> values = new HashMap<>();
		if (initialBindings != null) {
			for (String name : initialBindings.getBindingNames()) {
				Value value = initialBindings.getValue(name);
				if (value != null && externalNames.contains(name)) {
					values.put(name, value);
				}
			}
		}
		// The root scope gets identity 0 and a known binding domain, so names not listed are
		// reported as UNBOUND, not UNKNOWN.
		this.rootContext = ReadOnlyContext.external(values, externalNames, 0)
				.withPossibleInputs(possibleInputNames);
		if (root != null) {
			// Seeding the cache makes contextAt stop its upward walk at the root instead of
			// running past it.
			contextCache.put(root, rootContext);
		}
	}

	/**
	 * Uses a caller-built root context as given; bindingAssignment stays off, so withOutput
	 * applies facts without restoring parameters.
	 */
	private QueryAlgebraBindingAnalysis(TupleExpr root, ReadOnlyContext rootContext) {
		this.root = root;
		this.rootContext = rootContext;
		this.bindingAssignment = false;
		if (root != null) {
			contextCache.put(root, rootContext);
		}
	}

	/**
	 * Every name with a non-null value in initialBindings becomes a guaranteed external binding
	 * with that fixed value, except names used as a projection's inherited graph parameter.
	 */
	public static QueryAlgebraBindingAnalysis withBindingValues(TupleExpr root, BindingSet initialBindings) {
		return withBindingValues(root, initialBindings, false);
	}

	/**
	 * Same input handling as withBindingValues, but with bindingAssignment on.
	 */
	public static QueryAlgebraBindingAnalysis forBindingAssignment(TupleExpr root, BindingSet initialBindings) {
		return withBindingValues(root, initialBindings, true);
	}

	private static QueryAlgebraBindingAnalysis withBindingValues(TupleExpr root, BindingSet initialBindings,
			boolean bindingAssignment) {
		// A null binding set is treated as empty; the root context then binds nothing but still
		// has a known domain.
		BindingSet values = initialBindings == null ? EmptyBindingSet.getInstance() : initialBindings;
		Set<String> names = new HashSet<>();
		for (String name : values.getBindingNames()) {
			if (values.getValue(name) != null) {
				names.add(name);
			}
		}
		// The tree is only walked when there is something to remove. A removed name stays in the
		// binding set but is filtered out in the constructor by the externalNames check.
		if (!names.isEmpty() && root != null) {
			root.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(Projection projection) {
					// A projection's inherited graph parameter is not treated as an external binding.
					names.remove(projection.getInheritedGraphParameter());
					super.meet(projection);
				}
			});
		}
		return new QueryAlgebraBindingAnalysis(root, values, names, Set.of(), bindingAssignment);
	}

	public static QueryAlgebraBindingAnalysis withInputContextAndPossibleInputs(TupleExpr root, ReadOnlyContext input,
			Set<String> possibleInputNames) {
		// possibleInputNames is copied with Set.copyOf, so a null element throws
		// NullPointerException just as a null argument does.
		return new QueryAlgebraBindingAnalysis(root, Objects.requireNonNull(input, "input").withPossibleInputs(
				Set.copyOf(Objects.requireNonNull(possibleInputNames, "possibleInputNames"))));
	}

	public static QueryAlgebraBindingAnalysis withGuaranteedInputNames(TupleExpr root, Set<String> inputNames) {
		// These names become guaranteed and visible but get no fixed value or value kind, because
		// the binding set passed along is empty.
		Set<String> names = Set.copyOf(Objects.requireNonNull(inputNames, "inputNames"));
		return new QueryAlgebraBindingAnalysis(root, EmptyBindingSet.getInstance(), names, Set.of());
	}

	public ReadOnlyContext rootContext() {
		return rootContext;
	}

	/**
	 * Returns a cached context or derives it. Example: root R, join J under R, pattern S under J,
	 * with only R cached. The upward walk pushes S and then J; popping J gives childInput(R, J,
	 * context of R), and popping S gives childInput(J, S, context of J). Each step is cached, so
	 * later calls for any of these nodes are lookups.
	 */
	public ReadOnlyContext contextAt(QueryModelNode node) {
		Objects.requireNonNull(node, "node");
		ReadOnlyContext cached = contextCache.get(node);
		if (cached != null) {
			return cached;
		}

		Deque<QueryModelNode> path = new ArrayDeque<>();
		QueryModelNode current = node;
		// Stops at the first ancestor with a cached context, so each node's context is computed at
		// most once until invalidation.
		while (current != null && !contextCache.containsKey(current)) {
			path.push(current);
			current = current.getParentNode();
		}
		// A null current means no ancestor was cached, as with a node outside the analysed tree or
		// a null root; the walk then starts from rootContext.
		ReadOnlyContext context = current == null ? rootContext : contextCache.get(current);
		while (!path.isEmpty()) {
			QueryModelNode child = path.pop();
			QueryModelNode parent = child.getParentNode();
			// The topmost node of a detached chain has no parent and receives the starting context
			// unchanged.
			if (parent != null) {
				context = childInput(parent, child, context);
			}
			contextCache.put(child, context);
		}
		return contextCache.get(node);
	}

	/**
	 * Pre-order walk that hands the visitor each node together with the context that node sees.
	 * Returning false skips that node's subtree. Contexts computed here go through the childInput
	 * cache but are not stored in contextCache.
	 */
	public void visitScoped(QueryModelNode node, ReadOnlyContext input, ScopedNodeVisitor visitor) {
		if (!visitor.visit(node, input)) {
			return;
		}
		node.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode child) {
				// Each child's context is derived from this node's context, not from contextAt, so
				// a walk started with a hypothetical input stays consistent under that input.
				QueryAlgebraBindingAnalysis.this.visitScoped(child,
						QueryAlgebraBindingAnalysis.this.childInput(node, child, input), visitor);
			}
		});
	}

	/**
	 * Memoized wrapper around transfer. The key uses the identity of input, so callers should pass
	 * contexts returned by this class to get cache hits.
	 */
	public OutputFacts outputFacts(TupleExpr expression, ReadOnlyContext input) {
		Objects.requireNonNull(expression, "expression");
		Objects.requireNonNull(input, "input");
		OutputKey key = new OutputKey(expression, input);
		OutputFacts cached = outputCache.get(key);
		if (cached != null) {
			return cached;
		}
		OutputFacts result = transfer(expression, input);
		outputCache.put(key, result);
		return result;
	}

	public OutputFacts outputFacts(TupleExpr expression) {
		// Evaluates the expression under the context at its current position in the tree.
		return outputFacts(expression, contextAt(expression));
	}

	/**
	 * Checks in order: a Var carrying a value is BOUND; an unnamed Var is UNKNOWN; a guaranteed
	 * name is BOUND; a possibly bound name is POSSIBLY_BOUND; any other name is UNBOUND when the
	 * domain is known and UNKNOWN otherwise.
	 */
	public BindingState bindingState(Var var, ReadOnlyContext input) {
		Objects.requireNonNull(var, "var");
		Objects.requireNonNull(input, "input");
		if (var.hasValue()) {
			return BindingState.BOUND;
		}
		String name = var.getName();
		if (name == null) {
			return BindingState.UNKNOWN;
		}
		if (input.guaranteedNames.contains(name)) {
			return BindingState.BOUND;
		}
		if (input.maybeBoundNames.contains(name)) {
			return BindingState.POSSIBLY_BOUND;
		}
		return input.bindingDomainKnown ? BindingState.UNBOUND : BindingState.UNKNOWN;
	}

	/**
	 * Stable means the same scope identity on both sides plus the per-name checks of
	 * bindingFactsStableAt, so a move across a scope boundary always fails.
	 */
	public boolean bindingsStableAt(Set<String> names, ReadOnlyContext source, ReadOnlyContext destinationInput,
			OutputFacts destinationFacts, OutputFacts crossedSiblingFacts) {
		return source.scopeIdentity == destinationInput.scopeIdentity
				&& bindingFactsStableAt(names, source, destinationInput, destinationFacts, crossedSiblingFacts);
	}

	/**
	 * Decides whether names keep the same binding facts when moved from source to just after
	 * destinationFacts. The destination context is destinationInput with those facts applied;
	 * every name must be equivalent there, and a crossed sibling must not add uncertainty.
	 * crossedSiblingFacts may be null, meaning nothing is crossed.
	 */
	public boolean bindingFactsStableAt(Set<String> names, ReadOnlyContext source, ReadOnlyContext destinationInput,
			OutputFacts destinationFacts, OutputFacts crossedSiblingFacts) {
		// Facts that are not fully known cannot prove stability, so the answer is false rather
		// than a guess.
		if (!destinationFacts.possibleOutputsKnown || !destinationFacts.guaranteedOutputsKnown
				|| crossedSiblingFacts != null && !crossedSiblingFacts.possibleOutputsKnown) {
			return false;
		}
		// The same withOutput is used as elsewhere, so in binding assignment mode restored
		// external parameters count toward the comparison.
		ReadOnlyContext destination = withOutput(destinationInput, destinationFacts);
		if (!bindingFactsEquivalent(names, source, destination)) {
			return false;
		}
		for (String name : names) {
			if (crossedSiblingFacts != null) {
				// A sibling that may bind the name could change it unless the destination already
				// guarantees it.
				if (crossedSiblingFacts.possibleOutputs.contains(name)
						&& !destination.guaranteedNames.contains(name)) {
					return false;
				}
				// Example: the sibling overwrites x. If the source has x fixed to a and the
				// destination also has a, the move is still stable; if the source has no fixed
				// value for x, it is not.
				if (crossedSiblingFacts.overwrittenInputNames.contains(name) && (source.fixedValues.get(name) == null
						|| !source.fixedValues.get(name).equals(destination.fixedValues.get(name)))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Per-name check using plain name sets. A name counts as relationally constrained when a
	 * sibling may feed it, both sides guarantee it and no sibling overwrites it; then only
	 * visibility and possible binding must match, and fixed values or kinds may differ. Every
	 * other name needs full equivalence, and must be guaranteed at the source if a sibling may
	 * feed it, and must not be overwritten.
	 */
	public boolean bindingFactsStableAt(Set<String> names, ReadOnlyContext source, ReadOnlyContext destination,
			Set<String> possibleSiblingInputs, Set<String> overwrittenSiblingInputs) {
		// With an unknown domain on either side, an absent name could still be bound, so nothing
		// can be shown stable.
		if (!source.bindingDomainKnown || !destination.bindingDomainKnown) {
			return false;
		}
		for (String name : names) {
			boolean relationallyConstrained = possibleSiblingInputs.contains(name)
					&& source.guaranteedNames.contains(name) && destination.guaranteedNames.contains(name)
					&& !overwrittenSiblingInputs.contains(name);
			if (relationallyConstrained) {
				if (source.visibleNames.contains(name) != destination.visibleNames.contains(name)
						|| source.maybeBoundNames.contains(name) != destination.maybeBoundNames.contains(name)) {
					return false;
				}
				continue;
			}
			if (!bindingFactsEquivalent(Set.of(name), source, destination)) {
				return false;
			}
			if (possibleSiblingInputs.contains(name) && !source.guaranteedNames.contains(name)) {
				return false;
			}
			if (overwrittenSiblingInputs.contains(name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares visibility, possible binding, guarantee, fixed value and value kinds name by name.
	 * A missing kind entry counts as the empty set and two missing fixed values count as equal; an
	 * empty name set gives true.
	 */
	public boolean bindingFactsEquivalent(Set<String> names, ReadOnlyContext left, ReadOnlyContext right) {
		for (String name : names) {
			if (left.visibleNames.contains(name) != right.visibleNames.contains(name)
					|| left.maybeBoundNames.contains(name) != right.maybeBoundNames.contains(name)
					|| left.guaranteedNames.contains(name) != right.guaranteedNames.contains(name)
					|| !Objects.equals(left.fixedValues.get(name), right.fixedValues.get(name))
					|| !left.valueKinds.getOrDefault(name, Set.of())
							.equals(right.valueKinds.getOrDefault(name, Set.of()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the context a join inserted in place of replacedNode would receive. As the right
	 * argument of a Join it is the join input plus the left argument's output, whatever join
	 * algorithm is set; in every other position it is the ordinary childInput from the parent's
	 * context.
	 */
	public ReadOnlyContext contextForInsertedJoin(TupleExpr replacedNode) {
		QueryModelNode parent = replacedNode.getParentNode();
		if (parent == null) {
			return contextAt(replacedNode);
		}
		ReadOnlyContext parentInput = contextAt(parent);
		if (parent instanceof Join join && replacedNode == join.getRightArg()) {
			return withOutput(parentInput, outputFacts(join.getLeftArg(), parentInput));
		}
		return childInput(parent, replacedNode, parentInput);
	}

	/**
	 * Throws IllegalArgumentException for any node other than the root this analysis was built
	 * with, unless that root is null.
	 */
	public void invalidate(TupleExpr changedRoot) {
		if (root != null && changedRoot != root) {
			throw new IllegalArgumentException("analysis invalidation must use the invocation root");
		}
		invalidate();
	}

	/**
	 * Clears every cache and puts the root context back. Scope identities are cleared too and the
	 * counter keeps running, so contexts computed afterwards have new identities and never equal
	 * contexts obtained before.
	 */
	public void invalidate() {
		contextCache.clear();
		if (root != null) {
			contextCache.put(root, rootContext);
		}
		outputCache.clear();
		resultSetModifierCache.clear();
		childInputCache.clear();
		leftJoinInputCache.clear();
		scopeIdentities.clear();
	}

	MutableScope mutableScope(ReadOnlyContext initial) {
		// Mutable copy of a context, used to add extension elements and lateral inputs one at a
		// time.
		return new MutableScope(initial);
	}

	/**
	 * Applies facts through the context's cached withOutput. In binding assignment mode it then
	 * puts back the inherited external parameters the facts did not overwrite, because
	 * computeWithOutput drops fixed and external values for any produced name. Example: external
	 * g=a, an expression that may produce g but does not overwrite it; the plain frame loses g's
	 * value, and this step restores g as guaranteed, fixed to a, and external again.
	 */
	private ReadOnlyContext withOutput(ReadOnlyContext input, OutputFacts facts) {
		ReadOnlyContext frame = input.withOutput(facts);
		if (bindingAssignment && facts.possibleOutputsKnown && facts.canProduceRows) {
			Map<String, Value> parameters = new HashMap<>(facts.inheritedInput.externalValues);
			parameters.keySet().removeAll(facts.overwrittenInputNames);
			if (parameters.isEmpty()) {
				// Nothing to restore, so the cached frame is returned unchanged.
				return frame;
			}
			Set<String> visible = new HashSet<>(frame.visibleNames);
			Set<String> maybe = new HashSet<>(frame.maybeBoundNames);
			Set<String> guaranteed = new HashSet<>(frame.guaranteedNames);
			Map<String, Value> fixed = new HashMap<>(frame.fixedValues);
			Map<String, Set<ValueKind>> kinds = new HashMap<>(frame.valueKinds);
			Map<String, Value> external = new HashMap<>(frame.externalValues);
			Set<String> externalNames = new HashSet<>(frame.externalGuaranteedNames);
			visible.addAll(parameters.keySet());
			maybe.addAll(parameters.keySet());
			guaranteed.addAll(parameters.keySet());
			fixed.putAll(parameters);
			external.putAll(parameters);
			externalNames.addAll(parameters.keySet());
			// A restored parameter has a single known value, so its kind set holds exactly that
			// value's kind.
			parameters.forEach((name, value) -> kinds.put(name, Set.of(valueKind(value))));
			return new ReadOnlyContext(visible, maybe, guaranteed, fixed, kinds, external, externalNames,
					frame.scopeIdentity, frame.bindingDomainKnown, frame.lateralInputs);
		}
		return frame;
	}

	/**
	 * Splits the variables an expression reads into three groups. An unbound, non-constant named
	 * Var outside any subquery is direct. Inside a subquery it is correlated or local depending on
	 * whether it may be bound both at the expression and at its own position. The possible outputs
	 * of a BindingSetAssignment inside a subquery are classified the same way.
	 */
	public Dependencies dependencies(ValueExpr expression, ReadOnlyContext input) {
		Set<String> direct = new HashSet<>();
		Set<String> correlated = new HashSet<>();
		Set<String> local = new HashSet<>();
		visitScoped(expression, input, (node, nodeInput) -> {
			if (node instanceof Var var
					&& !var.isConstant()
					&& !var.hasValue()
					&& var.getName() != null) {
				if (isWithinSubquery(var, expression)) {
					classifySubqueryReference(var.getName(), input, nodeInput, correlated, local);
				} else {
					direct.add(var.getName());
				}
			}
			if (node instanceof BindingSetAssignment assignment && isWithinSubquery(assignment, expression)) {
				// nodeInput is the assignment's scoped context, so its facts match what it would
				// produce at that position.
				OutputFacts outputs = outputFacts(assignment, nodeInput);
				if (outputs.possibleOutputsKnown) {
					for (String name : outputs.possibleOutputs) {
						classifySubqueryReference(name, input, nodeInput, correlated, local);
					}
				}
			}
			return true;
		});
		return new Dependencies(direct, correlated, local);
	}

	private void classifySubqueryReference(String name, ReadOnlyContext dependencyInput, ReadOnlyContext nodeInput,
			Set<String> correlated, Set<String> local) {
		// A reference is correlated only when the name may be bound both at the expression and at the
		// referencing node; otherwise it is local to the subquery.
		if (dependencyInput.maybeBoundNames.contains(name) && nodeInput.maybeBoundNames.contains(name)) {
			// Example: x may be bound at the FILTER and again at the Var inside an EXISTS pattern,
			// so x is correlated; if a subquery projection hides x at that Var, x is local.
			correlated.add(name);
		} else {
			local.add(name);
		}
	}

	/**
	 * Walks up from node toward expression. It counts the node as inside a subquery only when it
	 * lies within the tuple subquery of a SubQueryValueOperator, not in the operator's other
	 * arguments. The subquery test runs before the stop test, so an expression that is itself a
	 * subquery operator still counts.
	 */
	private boolean isWithinSubquery(QueryModelNode node, ValueExpr expression) {
		for (QueryModelNode current = node; current != null; current = current.getParentNode()) {
			if (current instanceof SubQueryValueOperator subQuery
					&& isDescendantOf(node, subQuery.getSubQuery())) {
				return true;
			}
			if (current == expression) {
				return false;
			}
		}
		return false;
	}

	/**
	 * The node counts as its own descendant.
	 */
	private boolean isDescendantOf(QueryModelNode node, QueryModelNode ancestor) {
		for (QueryModelNode current = node; current != null; current = current.getParentNode()) {
			if (current == ancestor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Memoized per parent, child and context identity. Returning the same object for the same key
	 * lets downstream caches keyed by context identity hit.
	 */
	public ReadOnlyContext childInput(QueryModelNode parent, QueryModelNode child, ReadOnlyContext input) {
		ChildInputKey key = new ChildInputKey(parent, child, input);
		ReadOnlyContext cached = childInputCache.get(key);
		if (cached != null) {
			return cached;
		}
		ReadOnlyContext result = computeChildInput(parent, child, input);
		childInputCache.put(key, result);
		return result;
	}

	/**
	 * Dispatch on the parent's type, where order matters: specific cases such as a Projection's
	 * argument or an Order's elements come before the pass-through list, and only unrecognized
	 * parents reach the fallbacks. An unrecognized tuple child gets an empty context with unknown
	 * domain, and any other child sees the parent's context unchanged.
	 */
	private ReadOnlyContext computeChildInput(QueryModelNode parent, QueryModelNode child, ReadOnlyContext input) {
		if (parent instanceof Graph) {
			// Every child of a Graph sees the Graph's own context.
			return input;
		}
		if (parent instanceof Filter filter) {
			if (child == filter.getCondition()) {
				// The condition sees the rows of the filter argument, then the filter's binding
				// scope may hide some names.
				ReadOnlyContext conditionInput = withOutput(input, outputFacts(filter.getArg(), input));
				return scopedFilterConditionInput(filter, conditionInput);
			}
			return input;
		}
		if (parent instanceof Extension extension) {
			if (child instanceof ExtensionElem element) {
				// An element whose aggregate belongs to a Group below the extension is evaluated
				// over the rows entering that group, not over the extension's input.
				Group aggregateGroup = findAggregateGroup(extension.getArg(), element);
				if (aggregateGroup != null) {
					// Aggregates are evaluated over the rows entering the group.
					ReadOnlyContext rowInput = contextAt(aggregateGroup.getArg());
					return withOutput(rowInput, outputFacts(aggregateGroup.getArg(), rowInput));
				}
				// Plain elements start from the argument's output; the loop applies earlier
				// elements in order and stops at this one.
				MutableScope scope = mutableScope(withOutput(input, outputFacts(extension.getArg(), input)));
				// Extension elements are sequential; each element sees the ones before it.
				for (ExtensionElem previous : extension.getElements()) {
					if (previous == element) {
						break;
					}
					addExtensionElement(scope, previous);
				}
				return scope.snapshot();
			}
			return input;
		}
		if (parent instanceof LeftJoin leftJoin) {
			// Computed once and shared by all three children; the right arm falls back to the raw
			// input in the cases below.
			ReadOnlyContext leftJoinInput = leftJoinInput(leftJoin, input);
			if (child == leftJoin.getRightArg()) {
				// A right arm that contains a subquery, or whose subquery would see injected left
				// bindings, gets the left join's raw input under a fresh scope identity keyed by
				// the right arm.
				if (TupleExprs.containsSubquery(leftJoin.getRightArg())
						|| TupleExprs.subqueryObservesInjectedBindings(leftJoin.getRightArg(),
								leftJoin.getLeftArg().getBindingNames())) {
					return input.withScopeIdentity(nextScopeId(leftJoin.getRightArg()));
				}
				// An independently evaluated arm or one containing a result-set modifier sees only the
				// left join's own input.
				if (TupleExprs.requiresIndependentEvaluation(leftJoin.getRightArg())
						|| containsResultSetModifier(leftJoin.getRightArg(), input)) {
					return input;
				}
				// By default the right arm sees each left row on top of the input with
				// optional-only names hidden.
				return withOutput(leftJoinInput, outputFacts(leftJoin.getLeftArg(), leftJoinInput));
			}
			if (child == leftJoin.getLeftArg()) {
				// The left arm never sees names that only the optional arm or the condition use.
				return leftJoinInput;
			}
			if (child == leftJoin.getCondition()) {
				OutputFacts left = outputFacts(leftJoin.getLeftArg(), leftJoinInput);
				ReadOnlyContext leftFrame = withOutput(leftJoinInput, left);
				Set<String> conditionNames = VarNameCollector.process(leftJoin.getCondition());
				// Assured variables are bound by the left operand; a condition over them only needs the
				// left frame.
				if (leftJoin.getAssuredBindingNames().containsAll(conditionNames)) {
					return leftFrame;
				}
				// Otherwise the condition sees the combined left and right row.
				OutputFacts right = outputFacts(leftJoin.getRightArg(),
						childInput(leftJoin, leftJoin.getRightArg(), input));
				return withOutput(leftJoinInput, matchedLeftJoinFacts(left, right, leftJoinInput));
			}
			return input;
		}
		if (parent instanceof Lateral lateral && child == lateral.getRightArg()) {
			// Only the right argument of a Lateral gets special treatment; the left argument falls
			// through to the later checks.
			return lateralRightInput(lateral, input);
		}
		if (parent instanceof ArbitraryLengthPath path && child == path.getPathExpression()) {
			// The path expression is evaluated with the path's own context.
			return input;
		}
		if (parent instanceof Join join) {
			if (child == join.getRightArg()) {
				return joinRightInput(join, input);
			}
			return input;
		}
		if (parent instanceof Union union) {
			// Both branches share one scope identity keyed by the union, so they compare as the
			// same scope as each other but not as the union's parent.
			return TupleExprs.isVariableScopeChange(union)
					? input.withScopeIdentity(nextScopeId(union))
					: input;
		}
		if (parent instanceof Difference || parent instanceof Intersection) {
			// Both arms of a Difference or Intersection see the operator's own context.
			return input;
		}
		if (parent instanceof Projection projection && child == projection.getArg()) {
			// A subquery projection opens a new scope.
			ReadOnlyContext selected = input.selectLateralProjectionInput(List.of(projection.getProjectionElemList()));
			return projection.isSubquery() ? selected.withScopeIdentity(nextScopeId(projection)) : selected;
		}
		if (parent instanceof MultiProjection multiProjection && child == multiProjection.getArg()) {
			// A MultiProjection selects lateral inputs against all its projection lists at once.
			return input.selectLateralProjectionInput(multiProjection.getProjections());
		}
		if (parent instanceof Group group) {
			// The grouped argument sees the group's input; each GroupElem sees the argument's
			// output, since aggregates read its rows.
			if (child == group.getArg()) {
				return input;
			}
			if (child instanceof GroupElem) {
				return withOutput(input, outputFacts(group.getArg(), input));
			}
		}
		if (parent instanceof Order order && child instanceof OrderElem) {
			// Order elements are evaluated over the rows of the ordered argument.
			return withOutput(input, outputFacts(order.getArg(), input));
		}
		// Pass-through parents: their remaining children see the parent's context unchanged,
		// including projection element lists and the Order argument.
		if (parent instanceof QueryRoot
				|| parent instanceof Distinct
				|| parent instanceof Reduced
				|| parent instanceof Slice
				|| parent instanceof Order
				|| parent instanceof Projection
				|| parent instanceof MultiProjection
				|| parent instanceof Service) {
			return input;
		}
		if (parent instanceof Exists exists && child == exists.getSubQuery()) {
			// Checked before the general subquery case so the EXISTS subquery is keyed by the
			// Exists node.
			return input.withScopeIdentity(nextScopeId(exists));
		}
		if (parent instanceof SubQueryValueOperator subQuery && child instanceof TupleExpr) {
			// Only the tuple child of a subquery operator opens a new scope; value arguments fall
			// through to the final branch.
			return input.withScopeIdentity(nextScopeId(subQuery));
		}
		if (parent instanceof UnaryTupleOperator unary && child == unary.getArg()) {
			// The argument of an unrecognized unary operator gets an empty context with unknown
			// domain and a fresh scope.
			return unknownChildInput(parent, input);
		}
		if (child instanceof TupleExpr) {
			// Any other tuple child of an unrecognized parent is treated the same way.
			return unknownChildInput(parent, input);
		}
		// Value-expression children of unrecognized parents see the parent's context as is.
		return input;
	}

	/**
	 * In binding assignment mode an AUTO condition scope keeps every name. Otherwise the resolved
	 * scope decides: if it keeps everything the input is returned unchanged, else every known name
	 * outside its binding names is hidden. Example: a condition context that knows x, y and z with
	 * scope names {x} keeps only x.
	 */
	private ReadOnlyContext scopedFilterConditionInput(Filter filter, ReadOnlyContext conditionInput) {
		if (bindingAssignment && filter.getConditionBindingScope().isAuto()) {
			return conditionInput;
		}
		Filter.ConditionBindingScope scope = FilterBindingScope.resolve(filter);
		if (scope.retainsAllBindings()) {
			return conditionInput;
		}
		// Collects names from every set and map, so a name known only as an external value is
		// still hidden.
		Set<String> hidden = new HashSet<>(conditionInput.visibleNames);
		hidden.addAll(conditionInput.maybeBoundNames);
		hidden.addAll(conditionInput.guaranteedNames);
		hidden.addAll(conditionInput.externalValues.keySet());
		hidden.addAll(conditionInput.externalGuaranteedNames);
		hidden.removeAll(scope.bindingNames());
		return conditionInput.without(hidden);
	}

	/**
	 * Precedence: an explicit algorithm name, then a SERVICE right argument, then merge join, then
	 * the scope checks, then the default. Example: HashJoinIteration gives the join input;
	 * JoinIterator gives the join input plus left output; any unlisted name gives the join input
	 * with unknown domain, so bindingState reports UNKNOWN for absent names.
	 */
	private ReadOnlyContext joinRightInput(Join join, ReadOnlyContext input) {
		TupleExpr right = join.getRightArg();
		String algorithm = join.getAlgorithmName();
		if (algorithm != null && !algorithm.isEmpty()) {
			if (INPUT_ONLY_JOIN_ALGORITHMS.contains(algorithm)) {
				return input;
			}
			if (LEFT_ROW_JOIN_ALGORITHMS.contains(algorithm)) {
				// These algorithms evaluate the right argument with each left row.
				return withOutput(input, outputFacts(join.getLeftArg(), input));
			}
			// Other algorithms leave the binding domain of the right argument unknown.
			return input.withUnknownDomain();
		}
		if (right instanceof Service) {
			// SERVICE receives the bindings of the left row.
			return withOutput(input, outputFacts(join.getLeftArg(), input));
		}
		if (join.isMergeJoin()) {
			// A merge join evaluates its right argument with the join's own input.
			return input;
		}
		// A right argument evaluated on its own, containing a result-set modifier or a Difference,
		// or with a subquery that would observe injected left names, sees only the join input.
		if (isOutOfScopeForLeftBindings(right, input)
				|| TupleExprs.subqueryObservesInjectedBindings(right, join.getLeftArg().getBindingNames())) {
			return input;
		}
		// Otherwise the right argument sees the bindings of the left row.
		return withOutput(input, outputFacts(join.getLeftArg(), input));
	}

	/**
	 * Empty context with unknown domain and a scope identity keyed by the parent; lateral frames
	 * are carried through.
	 */
	private ReadOnlyContext unknownChildInput(QueryModelNode parent, ReadOnlyContext input) {
		return input.enterUnknownScope(nextScopeId(parent));
	}

	/**
	 * Facts for rows where the optional arm matched. If either arm is unknown or known to be empty
	 * the result is unknown, which still reports canProduceRows. Both arms' guarantees hold on a
	 * matched row, so guaranteed is their union.
	 */
	private OutputFacts matchedLeftJoinFacts(OutputFacts left, OutputFacts right, ReadOnlyContext input) {
		if (!left.possibleOutputsKnown || !right.possibleOutputsKnown || !left.canProduceRows
				|| !right.canProduceRows) {
			return OutputFacts.unknown(input);
		}
		Set<String> possible = union(left.possibleOutputs, right.possibleOutputs);
		Set<String> guaranteed = union(left.guaranteedOutputs, right.guaranteedOutputs);
		Set<String> overwritten = union(left.overwrittenInputNames, right.overwrittenInputNames);
		// Inherited names survive the match unless either arm produces or overwrites them.
		Set<String> retained = new HashSet<>(input.maybeBoundNames);
		retained.removeAll(possible);
		retained.removeAll(overwritten);
		return OutputFacts.known(possible, guaranteed, joinFixedValues(left, right, guaranteed),
				joinKinds(left, right, guaranteed), input, true, retained)
				.withOverwrittenInputs(overwritten);
	}

	/**
	 * Memoized per LeftJoin and context identity, since all three children of a LeftJoin and its
	 * transfer case ask for it.
	 */
	private ReadOnlyContext leftJoinInput(LeftJoin leftJoin, ReadOnlyContext input) {
		OutputKey key = new OutputKey(leftJoin, input);
		ReadOnlyContext cached = leftJoinInputCache.get(key);
		if (cached != null) {
			return cached;
		}
		ReadOnlyContext result = computeLeftJoinInput(leftJoin, input);
		leftJoinInputCache.put(key, result);
		return result;
	}

	/**
	 * Hides names that the optional arm or the condition use but the left arm does not bind, so
	 * the left arm cannot see them. Example: input may bind {x, y}, the right arm uses {y, z}, the
	 * left arm binds {x}; y and z are removed and x stays. An arm evaluated on its own, or one
	 * whose subquery observes injected names, leaves the input unchanged.
	 */
	private ReadOnlyContext computeLeftJoinInput(LeftJoin leftJoin, ReadOnlyContext input) {
		if (TupleExprs.requiresIndependentEvaluation(leftJoin.getRightArg())
				|| TupleExprs.subqueryObservesInjectedBindings(leftJoin.getRightArg(),
						leftJoin.getLeftArg().getBindingNames())) {
			return input;
		}
		Set<String> optionalInputNames = new HashSet<>(VarNameCollector.process(leftJoin.getRightArg()));
		if (leftJoin.hasCondition()) {
			optionalInputNames.addAll(VarNameCollector.process(leftJoin.getCondition()));
		}
		optionalInputNames.removeAll(leftJoin.getLeftArg().getBindingNames());
		// Inherited assignment inputs stay visible.
		if (bindingAssignment) {
			optionalInputNames.removeAll(input.externalGuaranteedNames);
		}
		// Names used only by the optional arm or the condition are hidden from the left join input.
		return input.without(optionalInputNames);
	}

	/**
	 * Builds the right argument's context from the lateral's input. Each right input name the left
	 * may produce, and that the input does not already guarantee, is added. If the input may bind
	 * it too and the left guarantees it, it is guaranteed with no fixed value, and kinds are
	 * merged only when both sides know them. If only the left binds it, the left's fixed value is
	 * kept; a name the left does not guarantee is only possible.
	 */
	private ReadOnlyContext lateralRightInput(Lateral lateral, ReadOnlyContext input) {
		OutputFacts left = outputFacts(lateral.getLeftArg(), input);
		MutableScope rightInput = mutableScope(input);
		for (String name : lateral.getRightInputBindingNames()) {
			// Skips names the left argument is known not to produce and names the input already
			// guarantees.
			if (left.possibleOutputsKnown && !left.possibleOutputs.contains(name)
					|| input.guaranteedNames.contains(name)) {
				continue;
			}
			Set<ValueKind> leftKinds = left.valueKinds.get(name);
			if (input.maybeBoundNames.contains(name)) {
				if (left.guaranteedOutputs.contains(name)) {
					// Bound by the left argument but possibly also by the surrounding input, so no single
					// value is known.
					Set<ValueKind> inputKinds = input.valueKinds.get(name);
					Set<ValueKind> mergedKinds = inputKinds != null && leftKinds != null
							? unionKinds(inputKinds, leftKinds) : Set.of();
					rightInput.bind(name, null, mergedKinds);
				} else {
					rightInput.possible(name);
				}
				continue;
			}
			if (left.guaranteedOutputs.contains(name)) {
				rightInput.bind(name, left.fixedValues.get(name), leftKinds == null ? Set.of() : leftKinds);
			} else {
				rightInput.possible(name);
			}
		}
		// Records a lateral frame so a projection inside the right argument can later drop names
		// it does not select.
		return rightInput.snapshot().withLateralInputs(lateral, input);
	}

	private Set<ValueKind> unionKinds(Set<ValueKind> left, Set<ValueKind> right) {
		// Returns an immutable merged set of kinds.
		Set<ValueKind> result = new HashSet<>(left);
		result.addAll(right);
		return Set.copyOf(result);
	}

	/**
	 * Only for elements whose expression contains an aggregate. Searches depth-first through the
	 * argument and returns the first Group listing the element's name among its aggregate
	 * bindings. Subquery projections, unions, differences, laterals and services stop the search,
	 * since a Group below them is not the one that feeds this element.
	 */
	private Group findAggregateGroup(TupleExpr expression, ExtensionElem element) {
		if (!containsAggregate(element.getExpr())) {
			return null;
		}
		if (expression instanceof Group group) {
			return group.getAggregateBindingNames().contains(element.getName()) ? group : null;
		}
		if (expression instanceof Projection projection && projection.isSubquery()
				|| expression instanceof Union
				|| expression instanceof Difference
				|| expression instanceof Lateral
				|| expression instanceof Service) {
			return null;
		}
		for (TupleExpr child : TupleExprs.getChildren(expression)) {
			Group childGroup = findAggregateGroup(child, element);
			if (childGroup != null) {
				return childGroup;
			}
		}
		return null;
	}

	/**
	 * A top-level aggregate is found directly; otherwise the visitor checks each unary value
	 * operator and stops descending once one aggregate has been found.
	 */
	private boolean containsAggregate(ValueExpr expression) {
		if (expression instanceof AggregateOperator) {
			return true;
		}
		boolean[] found = { false };
		expression.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetUnaryValueOperator(UnaryValueOperator operator) {
				if (operator instanceof AggregateOperator) {
					found[0] = true;
				} else if (!found[0]) {
					super.meetUnaryValueOperator(operator);
				}
			}
		});
		return found[0];
	}

	private boolean isOutOfScopeForLeftBindings(TupleExpr expression, ReadOnlyContext input) {
		// Any of these makes the right argument ignore left-row bindings in joinRightInput.
		return TupleExprs.requiresIndependentEvaluation(expression)
				|| containsResultSetModifier(expression, input)
				|| containsDifferenceInScope(expression);
	}

	/**
	 * Memoized per expression and context identity, because the check recurses and calls
	 * outputFacts.
	 */
	private boolean containsResultSetModifier(TupleExpr expression, ReadOnlyContext input) {
		OutputKey key = new OutputKey(expression, input);
		Boolean cached = resultSetModifierCache.get(key);
		if (cached != null) {
			return cached;
		}
		boolean result = computeContainsResultSetModifier(expression, input);
		resultSetModifierCache.put(key, result);
		return result;
	}

	/**
	 * SERVICE is opaque and never counts; LIMIT/OFFSET always counts. DISTINCT or REDUCED counts
	 * unless its argument's possible and guaranteed outputs are known and equal. Example: DISTINCT
	 * over a pattern with possible and guaranteed {s, o} does not count; add an OPTIONAL that may
	 * bind x and it does. Join and LeftJoin children are checked with the parent's context; other
	 * children use childInput.
	 */
	private boolean computeContainsResultSetModifier(TupleExpr expression, ReadOnlyContext input) {
		if (expression instanceof Service) {
			return false;
		}
		if (expression instanceof Slice) {
			return true;
		}
		if (expression instanceof Distinct || expression instanceof Reduced) {
			TupleExpr argument = ((UnaryTupleOperator) expression).getArg();
			OutputFacts facts = outputFacts(argument, childInput(expression, argument, input));
			if (!facts.possibleOutputsKnown() || !facts.guaranteedOutputsKnown()
					|| !facts.possibleOutputs().equals(facts.guaranteedOutputs())) {
				return true;
			}
		}
		for (TupleExpr child : TupleExprs.getChildren(expression)) {
			ReadOnlyContext childContext = expression instanceof Join || expression instanceof LeftJoin
					? input : childInput(expression, child, input);
			if (containsResultSetModifier(child, childContext)) {
				return true;
			}
		}
		return false;
	}

	private boolean containsDifferenceInScope(TupleExpr expression) {
		// A Difference anywhere below, short of a SERVICE or LATERAL, counts as in scope.
		if (expression instanceof Difference) {
			return true;
		}
		if (expression instanceof Service || expression instanceof Lateral) {
			return false;
		}
		for (TupleExpr child : TupleExprs.getChildren(expression)) {
			if (containsDifferenceInScope(child)) {
				return true;
			}
		}
		return false;
	}

	private long nextScopeId(QueryModelNode scope) {
		// Stable per node until invalidate clears the map.
		return scopeIdentities.computeIfAbsent(scope, ignored -> nextScopeIdentity.getAndIncrement());
	}

	/**
	 * Per-operator output facts. Children are evaluated through outputFacts with the context
	 * childInput gives them, so transfer sees the same contexts contextAt would. Any type not
	 * listed returns unknown facts.
	 */
	private OutputFacts transfer(TupleExpr expression, ReadOnlyContext input) {
		if (expression instanceof Graph graph) {
			// The graph argument sees the Graph's own context, matching computeChildInput.
			OutputFacts child = outputFacts(graph.getArg(), input);
			if (!child.possibleOutputsKnown || !child.guaranteedOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			Set<String> possible = new HashSet<>(child.possibleOutputs);
			Set<String> guaranteed = new HashSet<>(child.guaranteedOutputs);
			Map<String, Value> fixed = new HashMap<>(child.fixedValues);
			Map<String, Set<ValueKind>> kinds = new HashMap<>(child.valueKinds);
			Var name = graph.getGraphName();
			// A constant graph name adds nothing; a variable one is always bound, to an IRI or
			// blank node, and keeps a value if the Var carries one or the input fixes it.
			if (!name.isConstant()) {
				possible.add(name.getName());
				guaranteed.add(name.getName());
				Value value = name.hasValue() ? name.getValue() : input.fixedValues.get(name.getName());
				if (value != null) {
					fixed.put(name.getName(), value);
				}
				kinds.put(name.getName(), Set.of(ValueKind.IRI, ValueKind.BNODE));
			}
			return OutputFacts.known(possible, guaranteed, fixed, kinds, input, child.canProduceRows)
					.withOverwrittenInputs(child.overwrittenInputNames);
		}
		if (expression instanceof EmptySet) {
			// Known to produce no rows, so withOutput turns it into an empty context with known
			// domain.
			return OutputFacts.knownEmpty(input);
		}
		if (expression instanceof SingletonSet) {
			// One row with no new bindings; every possibly bound input name is retained.
			return OutputFacts.known(Set.of(), Set.of(), Map.of(), Map.of(), input, true);
		}
		if (expression instanceof StatementPattern statement) {
			// Every named non-constant Var of the pattern is both possible and guaranteed; a value
			// comes from the Var itself or from the input's fixed values, and kinds follow from
			// those values.
			Set<String> names = variableNames(statement.getVarList());
			Map<String, Value> fixed = fixedFromVars(statement.getVarList(), input);
			return OutputFacts.known(names, names, fixed, kindsFromValues(fixed), input, true);
		}
		if (expression instanceof ZeroLengthPath path) {
			// All named Vars are guaranteed, except the context Var when the subject or object may
			// already be bound.
			Set<String> names = variableNames(path.getVarList());
			Set<String> guaranteed = new HashSet<>(names);
			if (zeroLengthEndpointMayBeBound(path.getSubjectVar(), path.getObjectVar(), input)) {
				guaranteed.removeAll(variableNames(path.getContextVar()));
			}
			return OutputFacts.known(names, guaranteed, Map.of(), Map.of(), input, true);
		}
		if (expression instanceof ArbitraryLengthPath arbitraryPath) {
			// Subject, object and context Vars are produced. A zero minimum length with a possibly
			// bound endpoint drops the context guarantee. Path expression outputs are added as
			// possible; their guarantees and fixed values count only when at least one step is
			// required. Example: minimum 1 with the path guaranteeing m makes m guaranteed;
			// minimum 0 leaves m only possible.
			Set<String> possible = variableNames(arbitraryPath.getSubjectVar(), arbitraryPath.getObjectVar(),
					arbitraryPath.getContextVar());
			Set<String> guaranteed = new HashSet<>(possible);
			if (arbitraryPath.getMinLength() == 0
					&& zeroLengthEndpointMayBeBound(arbitraryPath.getSubjectVar(), arbitraryPath.getObjectVar(), input)) {
				guaranteed.removeAll(variableNames(arbitraryPath.getContextVar()));
			}
			Map<String, Value> fixed = fixedFromVars(input, arbitraryPath.getSubjectVar(), arbitraryPath.getObjectVar(),
					arbitraryPath.getContextVar());
			if (arbitraryPath.getPathExpression() != null) {
				OutputFacts pathFacts = outputFacts(arbitraryPath.getPathExpression(), input);
				// An unknown inner path makes the whole path unknown.
				if (!pathFacts.possibleOutputsKnown) {
					return OutputFacts.unknown(input);
				}
				possible.addAll(pathFacts.possibleOutputs);
				if (arbitraryPath.getMinLength() > 0) {
					guaranteed.addAll(pathFacts.guaranteedOutputs);
					fixed.putAll(pathFacts.fixedValues);
				}
			}
			return OutputFacts.known(possible, guaranteed, fixed, kindsFromValues(fixed), input, true);
		}
		if (expression instanceof TripleRef tripleRef) {
			// Same rule as a statement pattern.
			Set<String> names = variableNames(tripleRef.getVarList());
			Map<String, Value> fixed = fixedFromVars(tripleRef.getVarList(), input);
			return OutputFacts.known(names, names, fixed, kindsFromValues(fixed), input, true);
		}
		if (expression instanceof BindingSetAssignment assignment) {
			return assignmentFacts(assignment, input);
		}
		if (expression instanceof Projection projection) {
			// The argument is evaluated in the projection's child context, which may open a new
			// scope for a subquery.
			OutputFacts child = outputFacts(projection.getArg(), childInput(projection, projection.getArg(), input));
			if (!child.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			return project(child, projection.getProjectionElemList(), input,
					includesParentBindings(projection));
		}
		if (expression instanceof MultiProjection multiProjection) {
			return multiProjectionFacts(multiProjection, input);
		}
		if (expression instanceof Extension extension) {
			return extensionFacts(extension, input);
		}
		if (expression instanceof Filter filter) {
			OutputFacts child = outputFacts(filter.getArg(), childInput(filter, filter.getArg(), input));
			// A known empty argument stays known empty; the filter cannot add rows.
			if (child.isKnownEmpty()) {
				return child;
			}
			if (!child.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			return filterFacts(child, filter.getCondition(), input);
		}
		if (expression instanceof LeftJoin leftJoin) {
			// The left and right arms are evaluated under their own child contexts: the left sees
			// optional-only names hidden, the right usually sees left rows.
			OutputFacts left = outputFacts(leftJoin.getLeftArg(), childInput(leftJoin, leftJoin.getLeftArg(), input));
			ReadOnlyContext rightInput = childInput(leftJoin, leftJoin.getRightArg(), input);
			OutputFacts right = outputFacts(leftJoin.getRightArg(), rightInput);
			if (!left.possibleOutputsKnown || !right.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			// Only the left operand's guarantees hold for every row; facts of the optional arm apply
			// to matched rows only.
			Set<String> guaranteed = new HashSet<>(left.guaranteedOutputs);
			Map<String, Value> fixed = leftJoinFixedValues(left, right, guaranteed);
			Map<String, Set<ValueKind>> kinds = leftJoinValueKinds(left, right, guaranteed);
			Set<String> overwritten = union(left.overwrittenInputNames, right.overwrittenInputNames);
			// Rows exist whenever the left arm has rows; an unmatched optional never removes them.
			return OutputFacts.known(union(left.possibleOutputs, right.possibleOutputs), guaranteed, fixed, kinds,
					input, left.canProduceRows)
					.withOverwrittenInputs(overwritten);
		}
		if (expression instanceof Union union) {
			// Branch contexts come from childInput, so branches of a scope-changing union are
			// evaluated under the new scope.
			OutputFacts left = outputFacts(union.getLeftArg(), childInput(union, union.getLeftArg(), input));
			OutputFacts right = outputFacts(union.getRightArg(), childInput(union, union.getRightArg(), input));
			// A branch known to be empty contributes no rows; use the other branch's facts.
			if (left.isKnownEmpty() || right.isKnownEmpty()) {
				// When both branches are known empty, the right one is chosen and stays known
				// empty.
				OutputFacts live = left.isKnownEmpty() ? right : left;
				return live.possibleOutputsKnown
						? OutputFacts.known(live.possibleOutputs, live.guaranteedOutputs, live.fixedValues,
						live.valueKinds, input, live.canProduceRows, live.retainedInputNames)
						.withOverwrittenInputs(live.overwrittenInputNames)
						: OutputFacts.unknown(input);
			}
			if (!left.possibleOutputsKnown || !right.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			// Example: left guarantees {x, y}, right guarantees {x}; only x is guaranteed, and y's
			// fixed value is dropped.
			Set<String> guaranteed = intersection(left.guaranteedOutputs, right.guaranteedOutputs);
			Set<String> overwritten = union(left.overwrittenInputNames, right.overwrittenInputNames);
			// Inherited names are retained only when both branches retain them.
			return OutputFacts.known(union(left.possibleOutputs, right.possibleOutputs), guaranteed,
					unionFixedValues(left, right, guaranteed), unionKinds(left, right, guaranteed), input,
					left.canProduceRows || right.canProduceRows,
					intersection(left.retainedInputNames, right.retainedInputNames))
					.withOverwrittenInputs(overwritten);
		}
		if (expression instanceof Intersection intersection) {
			OutputFacts left = outputFacts(intersection.getLeftArg(),
					childInput(intersection, intersection.getLeftArg(), input));
			OutputFacts right = outputFacts(intersection.getRightArg(),
					childInput(intersection, intersection.getRightArg(), input));
			if (!left.possibleOutputsKnown || !right.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			// Only names both arms may produce survive; guarantees must hold in both.
			Set<String> possible = intersection(left.possibleOutputs, right.possibleOutputs);
			Set<String> guaranteed = intersection(left.guaranteedOutputs, right.guaranteedOutputs);
			Set<String> overwritten = union(left.overwrittenInputNames, right.overwrittenInputNames);
			return OutputFacts.known(possible, guaranteed, joinFixedValues(left, right, guaranteed),
					joinKinds(left, right, guaranteed), input, left.canProduceRows && right.canProduceRows,
					left.retainedInputNames).withOverwrittenInputs(overwritten);
		}
		if (expression instanceof Difference difference) {
			// The right arm only removes rows, so the result is exactly the left arm's facts.
			return outputFacts(difference.getLeftArg(),
					childInput(difference, difference.getLeftArg(), input));
		}
		if (expression instanceof Join join) {
			OutputFacts left = outputFacts(join.getLeftArg(), childInput(join, join.getLeftArg(), input));
			OutputFacts right = outputFacts(join.getRightArg(), childInput(join, join.getRightArg(), input));
			if (!left.possibleOutputsKnown || !right.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			// A joined row has every binding of both sides, so guarantees add up; rows exist only
			// if both sides can produce them.
			Set<String> guaranteed = union(left.guaranteedOutputs, right.guaranteedOutputs);
			Set<String> overwritten = union(left.overwrittenInputNames, right.overwrittenInputNames);
			return OutputFacts.known(union(left.possibleOutputs, right.possibleOutputs), guaranteed,
					joinFixedValues(left, right, guaranteed), joinKinds(left, right, guaranteed), input,
					left.canProduceRows && right.canProduceRows,
					left.retainedInputNames).withOverwrittenInputs(overwritten);
		}
		if (expression instanceof Lateral lateral) {
			// The right argument's context carries the lateral inputs computed by
			// lateralRightInput.
			OutputFacts left = outputFacts(lateral.getLeftArg(), childInput(lateral, lateral.getLeftArg(), input));
			ReadOnlyContext rightInput = childInput(lateral, lateral.getRightArg(), input);
			OutputFacts right = outputFacts(lateral.getRightArg(), rightInput);
			if (!left.possibleOutputsKnown || !right.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			Set<String> guaranteed = union(left.guaranteedOutputs, right.guaranteedOutputs);
			Set<String> overwritten = union(left.overwrittenInputNames, right.overwrittenInputNames);
			return OutputFacts.known(union(left.possibleOutputs, right.possibleOutputs), guaranteed,
					joinFixedValues(left, right, guaranteed), joinKinds(left, right, guaranteed), input,
					left.canProduceRows && right.canProduceRows).withOverwrittenInputs(overwritten);
		}
		if (expression instanceof Group group) {
			// Group keys and aggregates are produced; only group keys guaranteed after the child,
			// including retained inherited names, stay guaranteed. Example: GROUP BY g with COUNT
			// as c over a child guaranteeing g gives possible {g, c} and guaranteed {g}.
			ReadOnlyContext rowInput = childInput(group, group.getArg(), input);
			OutputFacts child = outputFacts(group.getArg(), rowInput);
			if (!child.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			Set<String> possible = new HashSet<>(group.getGroupBindingNames());
			possible.addAll(group.getAggregateBindingNames());
			Set<String> guaranteed = intersection(guaranteedAfter(child), group.getGroupBindingNames());
			Map<String, Value> fixed = retain(fixedValuesAfter(child), guaranteed);
			Map<String, Set<ValueKind>> kinds = retainKinds(valueKindsAfter(child), guaranteed);
			Set<String> overwritten = new HashSet<>(child.overwrittenInputNames);
			overwritten.retainAll(possible);
			// In binding assignment mode aggregate outputs replace inherited values; otherwise any
			// output name the input may already bind counts as overwritten.
			if (bindingAssignment) {
				overwritten.addAll(group.getAggregateBindingNames());
			} else {
				for (String name : possible) {
					if (input.maybeBoundNames.contains(name)) {
						overwritten.add(name);
					}
				}
			}
			// Without group keys an aggregate query always yields one row.
			boolean canProduceRows = group.getGroupBindingNames().isEmpty() || child.canProduceRows;
			return OutputFacts.known(possible, guaranteed, fixed, kinds, input, canProduceRows)
					.withOverwrittenInputs(overwritten);
		}
		if (expression instanceof TupleFunctionCall call) {
			// Result Vars may be bound, but nothing is guaranteed.
			return OutputFacts.known(variableNames(call.getResultVars()), Set.of(), Map.of(), Map.of(), input,
					true);
		}
		if (expression instanceof Service service) {
			// The service expression is evaluated in its own child context, which equals the
			// SERVICE's.
			OutputFacts child = outputFacts(service.getServiceExpr(),
					childInput(service, service.getServiceExpr(), input));
			if (!child.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			// A silent SERVICE guarantees none of its outputs.
			return service.isSilent()
					? OutputFacts.known(child.possibleOutputs, Set.of(), Map.of(), Map.of(), input, true)
					: child;
		}
		if (expression instanceof Distinct || expression instanceof Reduced
				|| expression instanceof Slice
				|| expression instanceof Order
				|| expression instanceof QueryRoot) {
			// These modifiers pass their argument's facts through unchanged.
			return outputFacts(((UnaryTupleOperator) expression).getArg(),
					childInput(expression, ((UnaryTupleOperator) expression).getArg(), input));
		}
		return OutputFacts.unknown(input);
	}

	/**
	 * Bindings that cannot be iterated twice are not inspected, so facts stay unknown. Example:
	 * rows {x=1, y=2} and {x=1} give possible {x, y}, guaranteed {x}, x fixed to 1 with kind
	 * literal; if the second row had x=2, x would lose both its fixed value and its kinds. No rows
	 * at all gives known empty facts.
	 */
	private OutputFacts assignmentFacts(BindingSetAssignment assignment, ReadOnlyContext input) {
		if (!assignment.hasRepeatableBindingSets()) {
			return OutputFacts.unknown(input);
		}
		Set<String> possible = new HashSet<>();
		Set<String> guaranteed = null;
		Map<String, Value> fixed = new HashMap<>();
		Map<String, ValueKind> candidateKinds = new HashMap<>();
		Set<String> varyingValues = new HashSet<>();
		boolean hasRows = false;
		for (BindingSet row : assignment.getBindingSets()) {
			hasRows = true;
			Set<String> rowNames = new HashSet<>();
			for (String name : row.getBindingNames()) {
				Value value = row.getValue(name);
				// A null value is treated as the name being unbound in that row.
				if (value == null) {
					continue;
				}
				rowNames.add(name);
				possible.add(name);
				Value previous = fixed.putIfAbsent(name, value);
				if (previous != null && !previous.equals(value)) {
					varyingValues.add(name);
				}
				// The kind of the first value seen is kept; a name with varying values loses its
				// kind even if every value is the same kind.
				candidateKinds.putIfAbsent(name, valueKind(value));
			}
			if (guaranteed == null) {
				guaranteed = new HashSet<>(rowNames);
			} else {
				guaranteed.retainAll(rowNames);
			}
		}
		if (!hasRows) {
			return OutputFacts.knownEmpty(input);
		}
		Set<String> guaranteedNames = guaranteed == null ? Set.of() : guaranteed;
		// Only names bound in every row to the same value keep a fixed value.
		fixed.keySet().retainAll(guaranteedNames);
		fixed.keySet().removeAll(varyingValues);
		Map<String, Set<ValueKind>> kinds = new HashMap<>();
		for (String name : guaranteedNames) {
			ValueKind kind = candidateKinds.get(name);
			if (kind != null && !varyingValues.contains(name)) {
				kinds.put(name, Set.of(kind));
			}
		}
		return OutputFacts.known(possible, guaranteedNames, fixed, kinds, input, true);
	}

	/**
	 * Returns base unchanged when it is known empty or no element is evaluated. Otherwise every
	 * evaluated name counts as overwritten, even when base is unknown. Each element is then judged
	 * in order against a scope that already contains earlier elements, so an element reading a
	 * guaranteed earlier one is guaranteed too.
	 */
	private OutputFacts extensionFacts(Extension extension, ReadOnlyContext input) {
		OutputFacts base = outputFacts(extension.getArg(), childInput(extension, extension.getArg(), input));
		if (base.isKnownEmpty() || extension.getElements().stream().noneMatch(TupleExprs::isEvaluatedExtensionElement)) {
			return base;
		}
		Set<String> overwritten = new HashSet<>(base.overwrittenInputNames);
		for (ExtensionElem element : extension.getElements()) {
			if (TupleExprs.isEvaluatedExtensionElement(element) && element.getName() != null) {
				overwritten.add(element.getName());
			}
		}
		if (!base.possibleOutputsKnown) {
			return OutputFacts.unknown(input).withOverwrittenInputs(overwritten);
		}
		MutableScope scope = mutableScope(withOutput(input, base));
		Set<String> possible = new HashSet<>(base.possibleOutputs);
		Set<String> guaranteed = new HashSet<>(base.guaranteedOutputs);
		Map<String, Value> fixed = new HashMap<>(base.fixedValues);
		Map<String, Set<ValueKind>> kinds = new HashMap<>(base.valueKinds);
		for (ExtensionElem element : extension.getElements()) {
			String name = element.getName();
			if (name == null || !TupleExprs.isEvaluatedExtensionElement(element)) {
				continue;
			}
			// The snapshot includes earlier elements' effects, mirroring what childInput gives the
			// element itself.
			ValueExprFacts expressionFacts = expressionFacts(element.getExpr(), scope.snapshot());
			possible.add(name);
			// Old facts for the name are cleared first, so the element's own result fully replaces
			// them.
			guaranteed.remove(name);
			fixed.remove(name);
			kinds.remove(name);
			scope.remove(name);
			// Only an expression certain to produce a value makes the name guaranteed.
			if (expressionFacts.guaranteed) {
				guaranteed.add(name);
				if (expressionFacts.fixedValue != null) {
					fixed.put(name, expressionFacts.fixedValue);
				}
				if (!expressionFacts.kinds.isEmpty()) {
					kinds.put(name, expressionFacts.kinds);
				}
				scope.bind(name, expressionFacts.fixedValue, expressionFacts.kinds);
			} else {
				scope.possible(name);
			}
		}
		return OutputFacts.known(possible, guaranteed, fixed, kinds, input, base.canProduceRows,
				base.retainedInputNames).withOverwrittenInputs(overwritten);
	}

	/**
	 * Same per-element step as the loop in extensionFacts, used by childInput to replay elements
	 * before the one being visited.
	 */
	private void addExtensionElement(MutableScope scope, ExtensionElem element) {
		String name = element.getName();
		if (name == null || !TupleExprs.isEvaluatedExtensionElement(element)) {
			return;
		}
		ValueExprFacts facts = expressionFacts(element.getExpr(), scope.snapshot());
		scope.remove(name);
		if (facts.guaranteed) {
			scope.bind(name, facts.fixedValue, facts.kinds);
		} else {
			scope.possible(name);
		}
	}

	/**
	 * The condition can only strengthen guarantees and kinds, not possible names. canProduceRows
	 * is true because a filter is not shown to reject every row.
	 */
	private OutputFacts filterFacts(OutputFacts child, ValueExpr condition, ReadOnlyContext input) {
		Set<String> guaranteed = new HashSet<>(child.guaranteedOutputs);
		Map<String, Value> fixed = new HashMap<>(child.fixedValues);
		Map<String, Set<ValueKind>> kinds = new HashMap<>(child.valueKinds);
		applyFilterFacts(condition, child.possibleOutputs, guaranteed, fixed, kinds);
		return OutputFacts.known(child.possibleOutputs, guaranteed, fixed, kinds, input, true,
				child.retainedInputNames).withOverwrittenInputs(child.overwrittenInputNames);
	}

	/**
	 * Reads guarantees from a condition: both sides of a conjunction apply, BOUND(v) guarantees v,
	 * and a type test guarantees its Var and sets its kinds. Other shapes add nothing. Example:
	 * isIRI(o) && BOUND(x) with possible {o, x} makes both guaranteed and o's kinds {IRI}. Only
	 * names already in the possible set are affected, and fixed values are never changed.
	 */
	private void applyFilterFacts(ValueExpr expression, Set<String> possible, Set<String> guaranteed,
			Map<String, Value> fixed, Map<String, Set<ValueKind>> kinds) {
		if (expression instanceof And and) {
			applyFilterFacts(and.getLeftArg(), possible, guaranteed, fixed, kinds);
			applyFilterFacts(and.getRightArg(), possible, guaranteed, fixed, kinds);
			return;
		}
		if (expression instanceof Bound bound
				&& bound.getArg() instanceof Var var
				&& !var.hasValue()
				&& possible.contains(var.getName())) {
			guaranteed.add(var.getName());
			return;
		}
		if (expression instanceof IsBNode
				|| expression instanceof IsLiteral
				|| expression instanceof IsNumeric
				|| expression instanceof IsResource
				|| expression instanceof IsTriple
				|| expression instanceof IsURI) {
			ValueExpr arg = ((UnaryValueOperator) expression).getArg();
			if (arg instanceof Var argVar
					&& !argVar.hasValue()
					&& possible.contains(argVar.getName())) {
				guaranteed.add(argVar.getName());
				// Kinds are replaced, not merged, so the test's kind set narrows whatever was
				// known before.
				kinds.put(argVar.getName(), switch (expression) {
					case IsBNode ignored -> Set.of(ValueKind.BNODE);
					case IsLiteral ignored -> Set.of(ValueKind.LITERAL);
					case IsNumeric ignored -> Set.of(ValueKind.LITERAL);
					case IsResource ignored -> Set.of(ValueKind.IRI, ValueKind.BNODE);
					case IsTriple ignored -> Set.of(ValueKind.TRIPLE);
					case IsURI ignored -> Set.of(ValueKind.IRI);
					default -> Set.of();
				});
			}
		}
	}

	/**
	 * guaranteed means the expression surely yields a value; fixedValue may still be null.
	 * Constants and valued Vars give their value and kind, BOUND always gives a literal, and a
	 * type test gives a literal when its argument is guaranteed. STR gives a literal for certain
	 * IRI, literal or triple arguments; everything else is unknown.
	 */
	private ValueExprFacts expressionFacts(ValueExpr expression, ReadOnlyContext input) {
		if (expression instanceof ValueConstant constant) {
			return new ValueExprFacts(true, constant.getValue(), Set.of(valueKind(constant.getValue())));
		}
		if (expression instanceof Var var) {
			if (var.hasValue()) {
				return new ValueExprFacts(true, var.getValue(), Set.of(valueKind(var.getValue())));
			}
			// A visible name counts only if guaranteed; visible but merely possible gives unknown.
			if (var.getName() != null && input.visibleNames.contains(var.getName())) {
				if (input.guaranteedNames.contains(var.getName())) {
					return new ValueExprFacts(true, input.fixedValues.get(var.getName()),
							input.valueKinds.getOrDefault(var.getName(), Set.of()));
				}
				// Visible but only possibly bound.
				return ValueExprFacts.unknown();
			}
			// A guaranteed name that is not visible still yields its value.
			if (var.getName() != null && input.guaranteedNames.contains(var.getName())) {
				return new ValueExprFacts(true, input.fixedValues.get(var.getName()),
						input.valueKinds.getOrDefault(var.getName(), Set.of()));
			}
			return ValueExprFacts.unknown();
		}
		if (expression instanceof Bound) {
			return new ValueExprFacts(true, null, Set.of(ValueKind.LITERAL));
		}
		if (expression instanceof IsBNode
				|| expression instanceof IsLiteral
				|| expression instanceof IsNumeric
				|| expression instanceof IsResource
				|| expression instanceof IsTriple
				|| expression instanceof IsURI) {
			ValueExprFacts argument = expressionFacts(((UnaryValueOperator) expression).getArg(), input);
			return argument.guaranteed
					? new ValueExprFacts(true, null, Set.of(ValueKind.LITERAL))
					: ValueExprFacts.unknown();
		}
		if (expression instanceof Str str) {
			// A blank node or unknown kind fails the check, and the code falls through to unknown.
			ValueExprFacts argument = expressionFacts(str.getArg(), input);
			// STR of a certain IRI, literal or triple term yields a literal.
			if (argument.guaranteed && !argument.kinds.isEmpty()
					&& argument.kinds.stream().allMatch(this::strAccepts)) {
				return new ValueExprFacts(true, null, Set.of(ValueKind.LITERAL));
			}
		}
		if (expression instanceof AggregateOperator) {
			return ValueExprFacts.unknown();
		}
		return ValueExprFacts.unknown();
	}

	private boolean strAccepts(ValueKind kind) {
		return kind == ValueKind.IRI || kind == ValueKind.LITERAL || kind == ValueKind.TRIPLE;
	}

	/**
	 * First widens the child's facts with retained inherited names, guaranteed and fixed where the
	 * inherited input has them. Then each element maps a source name to its alias. Example: child
	 * may bind x, input guarantees y=a, elements x AS z and y; z takes x's facts from the child, y
	 * keeps the input's fixed value a.
	 */
	private OutputFacts project(OutputFacts child, ProjectionElemList elements, ReadOnlyContext input,
			boolean includeParentBindings) {
		Set<String> childPossible = new HashSet<>(child.possibleOutputs);
		// Retained inputs count as bindings of the child.
		childPossible.addAll(child.retainedInputNames);
		Set<String> childGuaranteed = new HashSet<>(child.guaranteedOutputs);
		// A retained input is guaranteed when the inherited input guarantees it.
		Set<String> retainedGuaranteed = new HashSet<>(child.retainedInputNames);
		retainedGuaranteed.retainAll(child.inheritedInput.guaranteedNames);
		childGuaranteed.addAll(retainedGuaranteed);
		Map<String, Value> childFixed = new HashMap<>(child.fixedValues);
		Map<String, Set<ValueKind>> childKinds = new HashMap<>(child.valueKinds);
		for (String name : child.retainedInputNames) {
			Value value = child.inheritedInput.fixedValues.get(name);
			if (value != null) {
				childFixed.put(name, value);
			}
			Set<ValueKind> valueKinds = child.inheritedInput.valueKinds.get(name);
			if (valueKinds != null) {
				childKinds.put(name, valueKinds);
			}
		}

		Set<String> possible = new HashSet<>();
		Set<String> guaranteed = new HashSet<>();
		Map<String, Value> fixed = new HashMap<>();
		Map<String, Set<ValueKind>> kinds = new HashMap<>();
		for (ProjectionElem element : elements.getElements()) {
			String source = element.getName();
			String target = element.getProjectionAlias().orElse(source);
			boolean childMayBind = childPossible.contains(source);
			boolean inputMayBind = input.maybeBoundNames.contains(source);
			// A source bound neither by the child nor by the input is dropped from the output.
			if (!childMayBind && !inputMayBind) {
				continue;
			}
			possible.add(target);
			boolean childAlwaysBinds = childGuaranteed.contains(source);
			boolean inputAlwaysBinds = input.guaranteedNames.contains(source);
			if (childAlwaysBinds || inputAlwaysBinds) {
				guaranteed.add(target);
			}
			Value childValue = childFixed.get(source);
			Value inputValue = input.fixedValues.get(source);
			// A fixed value comes from the child when it always binds; from the input when only
			// the input binds; and when both may bind, only if they agree.
			if (childAlwaysBinds && childValue != null) {
				fixed.put(target, childValue);
			} else if (!childMayBind && inputAlwaysBinds && inputValue != null) {
				fixed.put(target, inputValue);
			} else if (childMayBind && inputAlwaysBinds && childValue != null
					&& childValue.equals(inputValue)) {
				fixed.put(target, childValue);
			}
			Set<ValueKind> childValueKinds = childKinds.get(source);
			Set<ValueKind> inputValueKinds = input.valueKinds.get(source);
			// Kinds follow the same choice, except that when both may bind, the two sets are
			// merged.
			if (childAlwaysBinds && childValueKinds != null) {
				kinds.put(target, childValueKinds);
			} else if (!childMayBind && inputAlwaysBinds && inputValueKinds != null) {
				kinds.put(target, inputValueKinds);
			} else if (childMayBind && inputAlwaysBinds && childValueKinds != null
					&& inputValueKinds != null) {
				Set<ValueKind> combined = new HashSet<>(childValueKinds);
				combined.addAll(inputValueKinds);
				kinds.put(target, combined);
			}
		}
		// A projection nested inside another projection passes the enclosing bindings through.
		Set<String> retained = includeParentBindings ? new HashSet<>(input.maybeBoundNames) : Set.of();
		OutputFacts projected = OutputFacts.known(possible, guaranteed, fixed, kinds, input,
				child.canProduceRows, retained);
		if (!bindingAssignment) {
			return projected;
		}
		Set<String> overwritten = new HashSet<>();
		for (ProjectionElem element : elements.getElements()) {
			String source = element.getName();
			String target = element.getProjectionAlias().orElse(source);
			// Renamed targets and names already overwritten by the child replace the input binding.
			if (source.equals(target) && !child.overwrittenInputNames.contains(source)) {
				continue;
			}
			overwritten.add(target);
		}
		return projected.withOverwrittenInputs(overwritten);
	}

	private boolean includesParentBindings(Projection projection) {
		// True if any ancestor is a projection, at any depth.
		for (QueryModelNode ancestor = projection.getParentNode(); ancestor != null; ancestor = ancestor
				.getParentNode()) {
			if (ancestor instanceof Projection || ancestor instanceof MultiProjection) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each projection list acts as one output arm. Possible names are the union of arms and
	 * guaranteed names the intersection. A fixed value survives only if every arm has the same
	 * one, and kinds only if every arm knows them. An empty list of projections produces no names.
	 * Nothing is retained.
	 */
	private OutputFacts multiProjectionFacts(MultiProjection projection, ReadOnlyContext input) {
		OutputFacts child = outputFacts(projection.getArg(), childInput(projection, projection.getArg(), input));
		if (!child.possibleOutputsKnown) {
			return OutputFacts.unknown(input);
		}
		if (projection.getProjections().isEmpty()) {
			return OutputFacts.known(Set.of(), Set.of(), Map.of(), Map.of(), input, child.canProduceRows,
					Set.of());
		}
		List<OutputFacts> projectedFacts = new ArrayList<>();
		Set<String> possible = new HashSet<>();
		Set<String> guaranteed = null;
		for (ProjectionElemList elements : projection.getProjections()) {
			OutputFacts projected = project(child, elements, input, false);
			projectedFacts.add(projected);
			possible.addAll(projected.possibleOutputs);
			if (guaranteed == null) {
				guaranteed = new HashSet<>(projected.guaranteedOutputs);
			} else {
				guaranteed.retainAll(projected.guaranteedOutputs);
			}
		}
		Set<String> guaranteedNames = guaranteed == null ? Set.of() : guaranteed;
		Map<String, Value> fixed = new HashMap<>();
		Map<String, Set<ValueKind>> kinds = new HashMap<>();
		for (String name : guaranteedNames) {
			Value candidate = null;
			boolean sameValue = true;
			Set<ValueKind> combinedKinds = new HashSet<>();
			boolean knownKinds = true;
			for (OutputFacts projected : projectedFacts) {
				Value armValue = projected.fixedValues.get(name);
				// Example: arms fixing x to a, a and b lose x's fixed value; an arm with no fixed
				// value has the same effect.
				if (armValue == null || candidate != null && !candidate.equals(armValue)) {
					sameValue = false;
				} else if (candidate == null) {
					candidate = armValue;
				}
				Set<ValueKind> armKinds = projected.valueKinds.get(name);
				if (armKinds == null || armKinds.isEmpty()) {
					knownKinds = false;
				} else {
					combinedKinds.addAll(armKinds);
				}
			}
			if (sameValue && candidate != null) {
				fixed.put(name, candidate);
			}
			if (knownKinds && !combinedKinds.isEmpty()) {
				kinds.put(name, combinedKinds);
			}
		}
		OutputFacts result = OutputFacts.known(possible, guaranteedNames, fixed, kinds, input,
				child.canProduceRows, Set.of());
		if (!bindingAssignment) {
			return result;
		}
		Set<String> overwritten = new HashSet<>();
		for (OutputFacts projected : projectedFacts) {
			overwritten.addAll(projected.overwrittenInputNames);
		}
		return result.withOverwrittenInputs(overwritten);
	}

	/**
	 * Takes each value from the Var itself or from the input's fixed values; constant and unnamed
	 * Vars are skipped.
	 */
	private Map<String, Value> fixedFromVars(Iterable<Var> vars, ReadOnlyContext input) {
		Map<String, Value> result = new HashMap<>();
		for (Var var : vars) {
			if (var != null && !var.isConstant() && var.getName() != null) {
				Value value = var.hasValue() ? var.getValue() : input.fixedValues.get(var.getName());
				if (value != null) {
					result.put(var.getName(), value);
				}
			}
		}
		return result;
	}

	/**
	 * Varargs form of the same rule, tolerating null Vars.
	 */
	private Map<String, Value> fixedFromVars(ReadOnlyContext input, Var... vars) {
		Map<String, Value> result = new HashMap<>();
		for (Var var : vars) {
			if (var != null && !var.isConstant() && var.getName() != null) {
				Value value = var.hasValue() ? var.getValue() : input.fixedValues.get(var.getName());
				if (value != null) {
					result.put(var.getName(), value);
				}
			}
		}
		return result;
	}

	/**
	 * Named non-constant Vars only; null entries are skipped.
	 */
	private Set<String> variableNames(Iterable<Var> vars) {
		Set<String> result = new HashSet<>();
		for (Var var : vars) {
			if (var != null && !var.isConstant() && var.getName() != null) {
				result.add(var.getName());
			}
		}
		return result;
	}

	private static boolean zeroLengthEndpointMayBeBound(Var subject, Var object, ReadOnlyContext input) {
		// When an endpoint may already be bound, the context variable of the path is not guaranteed.
		return mayBeBound(subject, input) || mayBeBound(object, input);
	}

	/**
	 * A missing, valued or unnamed endpoint counts as possibly bound, so the context guarantee is
	 * dropped rather than claimed.
	 */
	private static boolean mayBeBound(Var var, ReadOnlyContext input) {
		return var == null
				|| var.hasValue()
				|| var.getName() == null
				|| input.maybeBoundNames().contains(var.getName());
	}

	private Set<String> variableNames(Var... vars) {
		Set<String> result = new HashSet<>();
		for (Var var : vars) {
			if (var != null && !var.isConstant() && var.getName() != null) {
				result.add(var.getName());
			}
		}
		return result;
	}

	/**
	 * One-element kind sets derived from fixed values.
	 */
	private Map<String, Set<ValueKind>> kindsFromValues(Map<String, Value> values) {
		Map<String, Set<ValueKind>> result = new HashMap<>();
		values.forEach((name, value) -> result.put(name, Set.of(valueKind(value))));
		return result;
	}

	/**
	 * Guaranteed outputs plus retained names the inherited input guarantees.
	 */
	public Set<String> guaranteedAfter(OutputFacts facts) {
		Set<String> result = new HashSet<>(facts.guaranteedOutputs);
		for (String name : facts.retainedInputNames) {
			if (facts.inheritedInput.guaranteedNames.contains(name)) {
				result.add(name);
			}
		}
		return result;
	}

	/**
	 * The expression's own values win over inherited ones because of putIfAbsent.
	 */
	private Map<String, Value> fixedValuesAfter(OutputFacts facts) {
		Map<String, Value> result = new HashMap<>(facts.fixedValues);
		for (String name : facts.retainedInputNames) {
			Value value = facts.inheritedInput.fixedValues.get(name);
			if (value != null) {
				result.putIfAbsent(name, value);
			}
		}
		return result;
	}

	private Map<String, Set<ValueKind>> valueKindsAfter(OutputFacts facts) {
		Map<String, Set<ValueKind>> result = new HashMap<>(facts.valueKinds);
		for (String name : facts.retainedInputNames) {
			Set<ValueKind> kinds = facts.inheritedInput.valueKinds.get(name);
			if (kinds != null) {
				result.putIfAbsent(name, kinds);
			}
		}
		return result;
	}

	/**
	 * For each left-guaranteed name with a known left value: if the optional arm can produce rows
	 * and may bind the name, the value survives only when the right guarantees the same value;
	 * otherwise the left value stands. Example: left x=a, right guarantees x=b gives no fixed x.
	 */
	private Map<String, Value> leftJoinFixedValues(OutputFacts left, OutputFacts right,
			Set<String> guaranteed) {
		Map<String, Value> leftValues = fixedValuesAfter(left);
		Map<String, Value> rightValues = fixedValuesAfter(right);
		Map<String, Value> result = new HashMap<>();
		for (String name : guaranteed) {
			Value leftValue = leftValues.get(name);
			if (leftValue == null) {
				continue;
			}
			if (right.canProduceRows && right.possibleOutputs.contains(name)) {
				// A matched optional row may bind the name; keep the value only if both sides agree.
				if (right.guaranteedOutputs.contains(name) && leftValue.equals(rightValues.get(name))) {
					result.put(name, leftValue);
				}
			} else {
				// The optional arm cannot bind this name.
				result.put(name, leftValue);
			}
		}
		return result;
	}

	/**
	 * Same shape as leftJoinFixedValues, but kinds of the two sides are merged instead of required
	 * to match.
	 */
	private Map<String, Set<ValueKind>> leftJoinValueKinds(OutputFacts left, OutputFacts right,
			Set<String> guaranteed) {
		Map<String, Set<ValueKind>> leftKinds = valueKindsAfter(left);
		Map<String, Set<ValueKind>> rightKinds = valueKindsAfter(right);
		Map<String, Set<ValueKind>> result = new HashMap<>();
		for (String name : guaranteed) {
			Set<ValueKind> leftValueKinds = leftKinds.get(name);
			if (leftValueKinds == null) {
				continue;
			}
			if (right.canProduceRows && right.possibleOutputs.contains(name)) {
				// Matched and unmatched rows together may carry the kinds of either side.
				Set<ValueKind> rightValueKinds = rightKinds.get(name);
				if (right.guaranteedOutputs.contains(name) && rightValueKinds != null) {
					Set<ValueKind> combined = new HashSet<>(leftValueKinds);
					combined.addAll(rightValueKinds);
					result.put(name, Set.copyOf(combined));
				}
			} else {
				result.put(name, leftValueKinds);
			}
		}
		return result;
	}

	/**
	 * Each branch must give the same value; a value missing on either side drops the name.
	 */
	private Map<String, Value> unionFixedValues(OutputFacts left, OutputFacts right,
			Set<String> guaranteed) {
		Map<String, Value> result = new HashMap<>();
		for (String name : guaranteed) {
			Value a = left.fixedValues.get(name);
			Value b = right.fixedValues.get(name);
			if (a != null && a.equals(b)) {
				result.put(name, a);
			}
		}
		return result;
	}

	/**
	 * Both branches must know kinds; the result is their merge.
	 */
	private Map<String, Set<ValueKind>> unionKinds(OutputFacts left, OutputFacts right, Set<String> guaranteed) {
		Map<String, Set<ValueKind>> result = new HashMap<>();
		for (String name : guaranteed) {
			Set<ValueKind> a = left.valueKinds.get(name);
			Set<ValueKind> b = right.valueKinds.get(name);
			if (a != null && b != null) {
				Set<ValueKind> merged = new HashSet<>(a);
				merged.addAll(b);
				result.put(name, Set.copyOf(merged));
			}
		}
		return result;
	}

	/**
	 * On a conflict the name is dropped; otherwise whichever side knows a value supplies it.
	 * Example: left a, right unknown gives a; left a, right b gives nothing.
	 */
	private Map<String, Value> joinFixedValues(OutputFacts left, OutputFacts right,
			Set<String> guaranteed) {
		Map<String, Value> result = new HashMap<>();
		for (String name : guaranteed) {
			Value a = left.fixedValues.get(name);
			Value b = right.fixedValues.get(name);
			if (a != null && b != null && !a.equals(b)) {
				continue;
			}
			if (a != null || b != null) {
				result.put(name, a != null ? a : b);
			}
		}
		return result;
	}

	/**
	 * Kinds known on both sides are merged; kinds known on one side are taken as they are.
	 */
	private Map<String, Set<ValueKind>> joinKinds(OutputFacts left, OutputFacts right, Set<String> guaranteed) {
		Map<String, Set<ValueKind>> result = new HashMap<>();
		for (String name : guaranteed) {
			Set<ValueKind> a = left.valueKinds.get(name);
			Set<ValueKind> b = right.valueKinds.get(name);
			if (a != null && b != null) {
				Set<ValueKind> merged = new HashSet<>(a);
				merged.addAll(b);
				result.put(name, Set.copyOf(merged));
			} else if (a != null || b != null) {
				result.put(name, a != null ? a : b);
			}
		}
		return result;
	}

	private Set<String> union(Set<String> left, Set<String> right) {
		// Returns a fresh mutable set.
		Set<String> result = new HashSet<>(left);
		result.addAll(right);
		return result;
	}

	private Set<String> intersection(Set<String> left, Set<String> right) {
		// Returns a fresh mutable set.
		Set<String> result = new HashSet<>(left);
		result.retainAll(right);
		return result;
	}

	/**
	 * Only names present in source keep an entry.
	 */
	private Map<String, Value> retain(Map<String, Value> source, Set<String> names) {
		Map<String, Value> result = new HashMap<>();
		for (String name : names) {
			Value value = source.get(name);
			if (value != null) {
				result.put(name, value);
			}
		}
		return result;
	}

	/**
	 * Only names present in source keep an entry.
	 */
	private Map<String, Set<ValueKind>> retainKinds(Map<String, Set<ValueKind>> source, Set<String> names) {
		Map<String, Set<ValueKind>> result = new HashMap<>();
		for (String name : names) {
			Set<ValueKind> kinds = source.get(name);
			if (kinds != null) {
				result.put(name, kinds);
			}
		}
		return result;
	}

	/**
	 * UNKNOWN covers values that are none of the four RDF term types, and null.
	 */
	private ValueKind valueKind(Value value) {
		if (value instanceof IRI) {
			return ValueKind.IRI;
		}
		if (value instanceof BNode) {
			return ValueKind.BNODE;
		}
		if (value instanceof Literal) {
			return ValueKind.LITERAL;
		}
		if (value instanceof TripleTerm) {
			return ValueKind.TRIPLE;
		}
		return ValueKind.UNKNOWN;
	}

	/**
	 * Callback for visitScoped; returning false skips the node's children.
	 */
	@FunctionalInterface
	public interface ScopedNodeVisitor {
		boolean visit(QueryModelNode node, ReadOnlyContext input);
	}

	/**
	 * Identity-based key: the same expression under an equal but distinct context is a different
	 * entry.
	 */
	private record OutputKey(TupleExpr expression, ReadOnlyContext input) {

		@Override
		public boolean equals(Object other) {
			return other instanceof OutputKey key
					&& expression == key.expression
					&& input == key.input;
		}

		@Override
		public int hashCode() {
			return 31 * System.identityHashCode(expression) + System.identityHashCode(input);
		}
	}

	/**
	 * Identity-based key over parent, child and context.
	 */
	private record ChildInputKey(QueryModelNode parent, QueryModelNode child, ReadOnlyContext input) {

		@Override
		public boolean equals(Object other) {
			return other instanceof ChildInputKey key
					&& parent == key.parent
					&& child == key.child
					&& input == key.input;
		}

		@Override
		public int hashCode() {
			return 31 * (31 * System.identityHashCode(parent)
					+ System.identityHashCode(child)) + System.identityHashCode(input);
		}
	}

	/**
	 * Facts about one value expression. Kinds are copied into an immutable set, so a null kind set
	 * or element throws.
	 */
	private record ValueExprFacts(boolean guaranteed, Value fixedValue, Set<ValueKind> kinds) {

		private ValueExprFacts {
			kinds = Set.copyOf(kinds);
		}

		private static ValueExprFacts unknown() {
			return new ValueExprFacts(false, null, Set.of());
		}
	}

	/**
	 * Answer of bindingState for a single Var.
	 */
	public enum BindingState {
		BOUND, POSSIBLY_BOUND, UNBOUND, UNKNOWN
	}

	/**
	 * Term type of a bound value; UNKNOWN when it cannot be told.
	 */
	public enum ValueKind {
		IRI, BNODE, LITERAL, TRIPLE, UNKNOWN
	}

	/**
	 * Immutable facts for one expression under one context: which names it may and always
	 * produces, their fixed values and kinds, which inherited names pass through or are replaced,
	 * and whether any row can come out.
	 */
	public static final class OutputFacts {
		private final boolean possibleOutputsKnown;

		private final boolean guaranteedOutputsKnown;

		private final Set<String> possibleOutputs;

		private final Set<String> guaranteedOutputs;

		private final Map<String, Value> fixedValues;

		private final Map<String, Set<ValueKind>> valueKinds;

		/**
		 * Context the facts were computed against; ReadOnlyContext.withOutput builds its frame
		 * from this, not from the receiver.
		 */
		private final ReadOnlyContext inheritedInput;

		/**
		 * Guaranteed names of the inherited input.
		 */
		private final Set<String> inheritedInputNames;

		/**
		 * Inherited possibly bound names that pass through untouched; known() keeps this disjoint
		 * from possibleOutputs.
		 */
		private final Set<String> retainedInputNames;

		/**
		 * Inherited names the expression replaces; withOutput removes them from the frame before
		 * adding outputs.
		 */
		private final Set<String> overwrittenInputNames;

		/**
		 * False only for known empty facts and their derivatives.
		 */
		private final boolean canProduceRows;

		private OutputFacts(boolean possibleOutputsKnown, boolean guaranteedOutputsKnown,
				Set<String> possibleOutputs, Set<String> guaranteedOutputs,
				Map<String, Value> fixedValues, Map<String, Set<ValueKind>> valueKinds,
				ReadOnlyContext inheritedInput, Set<String> retainedInputNames,
				Set<String> overwrittenInputNames, boolean canProduceRows) {
			this.possibleOutputsKnown = possibleOutputsKnown;
			this.guaranteedOutputsKnown = guaranteedOutputsKnown;
			this.possibleOutputs = Set.copyOf(possibleOutputs);
			this.guaranteedOutputs = Set.copyOf(guaranteedOutputs);
			this.fixedValues = Map.copyOf(fixedValues);
			Map<String, Set<ValueKind>> kindsCopy = new HashMap<>();
			valueKinds.forEach((name, kinds) -> kindsCopy.put(name, Set.copyOf(kinds)));
			this.valueKinds = Map.copyOf(kindsCopy);
			this.inheritedInput = inheritedInput;
			this.inheritedInputNames = inheritedInput.guaranteedNames;
			this.retainedInputNames = Set.copyOf(retainedInputNames);
			this.overwrittenInputNames = Set.copyOf(overwrittenInputNames);
			this.canProduceRows = canProduceRows;
		}

		/**
		 * canProduceRows stays true so unknown facts are never mistaken for known empty ones.
		 */
		static OutputFacts unknown(ReadOnlyContext input) {
			return new OutputFacts(false, false, Set.of(), Set.of(), Map.of(), Map.of(), input, Set.of(),
					Set.of(), true);
		}

		/**
		 * Known to produce nothing, with no outputs and nothing retained.
		 */
		static OutputFacts knownEmpty(ReadOnlyContext input) {
			return new OutputFacts(true, true, Set.of(), Set.of(), Map.of(), Map.of(), input, Set.of(), Set.of(),
					false);
		}

		/**
		 * Default retention: every inherited possibly bound name the expression does not produce.
		 */
		static OutputFacts known(Set<String> possible, Set<String> guaranteed,
				Map<String, Value> fixed, Map<String, Set<ValueKind>> kinds,
				ReadOnlyContext input, boolean canProduceRows) {
			Set<String> retained = new HashSet<>(input.maybeBoundNames);
			retained.removeAll(possible);
			return known(possible, guaranteed, fixed, kinds, input, canProduceRows, retained);
		}

		/**
		 * Retained names are narrowed to inherited possible names and kept apart from outputs;
		 * overwritten names start empty and are added with withOverwrittenInputs.
		 */
		static OutputFacts known(Set<String> possible, Set<String> guaranteed,
				Map<String, Value> fixed, Map<String, Set<ValueKind>> kinds,
				ReadOnlyContext input, boolean canProduceRows, Set<String> retainedInputNames) {
			Set<String> retained = new HashSet<>(retainedInputNames);
			retained.retainAll(input.maybeBoundNames);
			retained.removeAll(possible);
			return new OutputFacts(true, true, possible, guaranteed, fixed, kinds, input, retained, Set.of(),
					canProduceRows);
		}

		/**
		 * Replaces retained names, narrowed the same way and excluding overwritten names.
		 */
		OutputFacts withRetainedInputs(Set<String> names) {
			Set<String> retained = new HashSet<>(names);
			retained.retainAll(inheritedInput.maybeBoundNames);
			retained.removeAll(possibleOutputs);
			retained.removeAll(overwrittenInputNames);
			return new OutputFacts(possibleOutputsKnown, guaranteedOutputsKnown, possibleOutputs,
					guaranteedOutputs, fixedValues, valueKinds, inheritedInput, retained,
					overwrittenInputNames, canProduceRows);
		}

		/**
		 * Adds overwritten names and strips them from retained names, so a name is never both.
		 */
		OutputFacts withOverwrittenInputs(Set<String> names) {
			Set<String> overwritten = new HashSet<>(overwrittenInputNames);
			overwritten.addAll(names);
			Set<String> retained = new HashSet<>(retainedInputNames);
			retained.removeAll(names);
			return new OutputFacts(possibleOutputsKnown, guaranteedOutputsKnown, possibleOutputs,
					guaranteedOutputs, fixedValues, valueKinds, inheritedInput, retained, overwritten,
					canProduceRows);
		}

		public boolean isKnownEmpty() {
			// Unknown facts are never known empty.
			return possibleOutputsKnown && !canProduceRows;
		}

		// Cache of the results of only(), keyed by the requested names.
		private final Map<Set<String>, OutputFacts> projections = new HashMap<>();

		/**
		 * Memoized restriction to a name set. The projection is computed outside the lock;
		 * putIfAbsent keeps the first result if two callers race. The key is copied so later
		 * changes to the caller's set do not affect the cache.
		 */
		public OutputFacts only(Set<String> names) {
			synchronized (projections) {
				OutputFacts cached = projections.get(names);
				if (cached != null) {
					return cached;
				}
			}
			OutputFacts projected = computeOnly(names);
			synchronized (projections) {
				projections.putIfAbsent(Set.copyOf(names), projected);
				return projections.get(names);
			}
		}

		/**
		 * Keeps only the requested names in outputs, values, kinds and retained names; overwritten
		 * names are kept whole.
		 */
		private OutputFacts computeOnly(Set<String> names) {
			Set<String> possible = new HashSet<>(possibleOutputs);
			possible.retainAll(names);
			Set<String> guaranteed = new HashSet<>(guaranteedOutputs);
			guaranteed.retainAll(names);
			Map<String, Value> fixed = new HashMap<>();
			for (String name : names) {
				Value value = fixedValues.get(name);
				if (value != null) {
					fixed.put(name, value);
				}
			}
			Map<String, Set<ValueKind>> kinds = new HashMap<>();
			for (String name : names) {
				Set<ValueKind> nameKinds = valueKinds.get(name);
				if (nameKinds != null) {
					kinds.put(name, nameKinds);
				}
			}
			Set<String> retained = new HashSet<>(retainedInputNames);
			retained.retainAll(names);
			return new OutputFacts(possibleOutputsKnown, guaranteedOutputsKnown, possible, guaranteed, fixed,
					kinds, inheritedInput, retained, overwrittenInputNames, canProduceRows);
		}

		public boolean possibleOutputsKnown() {
			return possibleOutputsKnown;
		}

		public boolean guaranteedOutputsKnown() {
			return guaranteedOutputsKnown;
		}

		public Set<String> possibleOutputs() {
			return possibleOutputs;
		}

		public Set<String> guaranteedOutputs() {
			return guaranteedOutputs;
		}

		public Map<String, Value> fixedValues() {
			return fixedValues;
		}

		public Map<String, Set<ValueKind>> valueKinds() {
			return valueKinds;
		}

		public ReadOnlyContext inheritedInput() {
			return inheritedInput;
		}

		public Set<String> inheritedInputNames() {
			return inheritedInputNames;
		}

		public Set<String> retainedInputNames() {
			return retainedInputNames;
		}

		public Set<String> overwrittenInputNames() {
			return overwrittenInputNames;
		}

		public boolean canProduceRows() {
			return canProduceRows;
		}
	}

	/**
	 * Chain of lateral injection frames. original is the context before the lateral, names the
	 * injectable names, and previous the enclosing frame.
	 */
	private record LateralInputFrame(
			ReadOnlyContext original,
			Set<String> names,
			boolean conditional,
			LateralInputFrame previous) {
	}

	/**
	 * Immutable description of the bindings a node sees. Equality compares every set and map by
	 * value and the lateral frame chain by identity.
	 */
	public static final class ReadOnlyContext {
		private final Set<String> visibleNames;

		private final Set<String> maybeBoundNames;

		private final Set<String> guaranteedNames;

		private final Map<String, Value> fixedValues;

		private final Map<String, Set<ValueKind>> valueKinds;

		private final Map<String, Value> externalValues;

		private final Set<String> externalGuaranteedNames;

		private final long scopeIdentity;

		/**
		 * False means a name missing from every set may still be bound, so bindingState answers
		 * UNKNOWN instead of UNBOUND.
		 */
		private final boolean bindingDomainKnown;
		private final LateralInputFrame lateralInputs;

		private ReadOnlyContext(Set<String> visibleNames, Set<String> maybeBoundNames,
				Set<String> guaranteedNames, Map<String, Value> fixedValues,
				Map<String, Set<ValueKind>> valueKinds, Map<String, Value> externalValues,
				Set<String> externalGuaranteedNames, long scopeIdentity,
				boolean bindingDomainKnown) {
			this(visibleNames, maybeBoundNames, guaranteedNames, fixedValues, valueKinds, externalValues,
					externalGuaranteedNames, scopeIdentity, bindingDomainKnown, null);
		}

		private ReadOnlyContext(Set<String> visibleNames, Set<String> maybeBoundNames,
				Set<String> guaranteedNames, Map<String, Value> fixedValues,
				Map<String, Set<ValueKind>> valueKinds, Map<String, Value> externalValues,
				Set<String> externalGuaranteedNames, long scopeIdentity,
				boolean bindingDomainKnown, LateralInputFrame lateralInputs) {
			// Everything is copied into immutable collections, so later changes to the arguments
			// are not seen.
			this.visibleNames = Set.copyOf(visibleNames);
			this.maybeBoundNames = Set.copyOf(maybeBoundNames);
			this.guaranteedNames = Set.copyOf(guaranteedNames);
			this.fixedValues = Map.copyOf(fixedValues);
			Map<String, Set<ValueKind>> kindsCopy = new HashMap<>();
			valueKinds.forEach((name, kinds) -> kindsCopy.put(name, Set.copyOf(kinds)));
			this.valueKinds = Map.copyOf(kindsCopy);
			this.externalValues = Map.copyOf(externalValues);
			this.externalGuaranteedNames = Set.copyOf(externalGuaranteedNames);
			this.scopeIdentity = scopeIdentity;
			this.bindingDomainKnown = bindingDomainKnown;
			this.lateralInputs = lateralInputs;
		}

		/**
		 * All external names are visible, possibly bound, guaranteed and external; only those with
		 * values get fixed values and kinds.
		 */
		private static ReadOnlyContext external(Map<String, Value> values, Set<String> externalNames,
				long scopeIdentity) {
			Set<String> names = Set.copyOf(externalNames);
			Map<String, Set<ValueKind>> kinds = new HashMap<>();
			values.forEach((name, value) -> kinds.put(name, Set.of(valueKindOf(value))));
			return new ReadOnlyContext(names, names, names, values, kinds, values, names, scopeIdentity,
					true);
		}

		/**
		 * Adds names as visible and possibly bound without guaranteeing them.
		 */
		private ReadOnlyContext withPossibleInputs(Set<String> names) {
			Set<String> visible = new HashSet<>(visibleNames);
			Set<String> maybe = new HashSet<>(maybeBoundNames);
			visible.addAll(names);
			maybe.addAll(names);
			return new ReadOnlyContext(visible, maybe, guaranteedNames, fixedValues, valueKinds,
					externalValues, externalGuaranteedNames, scopeIdentity, bindingDomainKnown, lateralInputs);
		}

		/**
		 * Candidates are right input names the original context does not guarantee. For a
		 * conditional frame, if some candidate outside the right argument's binding names is not
		 * possibly bound in a known original domain, no frame is recorded. No candidates also
		 * means no frame.
		 */
		private ReadOnlyContext withLateralInputs(Lateral lateral, ReadOnlyContext original) {
			Set<String> candidates = new HashSet<>(lateral.getRightInputBindingNames());
			candidates.removeAll(original.guaranteedNames);
			if (candidates.isEmpty()) {
				return this;
			}
			boolean conditional = TupleExprs.preservesDirectSubSelectBindings(lateral.getRightArg(), candidates);
			if (conditional) {
				Set<String> outside = new HashSet<>(candidates);
				outside.removeAll(lateral.getRightArg().getBindingNames());
				if (original.bindingDomainKnown
						&& outside.stream().anyMatch(name -> !original.maybeBoundNames.contains(name))) {
					return this;
				}
			}
			return new ReadOnlyContext(visibleNames, maybeBoundNames, guaranteedNames, fixedValues, valueKinds,
					externalValues, externalGuaranteedNames, scopeIdentity, bindingDomainKnown,
					new LateralInputFrame(original, Set.copyOf(candidates), conditional, lateralInputs));
		}

		/**
		 * Each injected name that no projection selects is removed; it is added back as possibly
		 * bound unless its frame is unconditional and the original known domain did not bind it.
		 * Consumed names are then taken out of the frame chain so deeper projections do not
		 * process them again.
		 */
		private ReadOnlyContext selectLateralProjectionInput(List<ProjectionElemList> projections) {
			if (lateralInputs == null) {
				return this;
			}
			MutableScope selected = new MutableScope(this);
			Set<String> consumed = new HashSet<>();
			for (LateralInputFrame frame = lateralInputs; frame != null; frame = frame.previous) {
				for (String name : frame.names) {
					if (projections.stream().anyMatch(elements -> TupleExprs.projectsSourceName(elements, name))) {
						continue;
					}
					consumed.add(name);
					selected.remove(name);
					if (!frame.conditional && frame.original.bindingDomainKnown
							&& !frame.original.maybeBoundNames.contains(name)) {
						continue;
					}
					selected.possible(name);
				}
			}
			if (consumed.isEmpty()) {
				return this;
			}
			selected.lateralInputs = consumeLateralInputs(lateralInputs, consumed);
			return selected.snapshot();
		}

		/**
		 * Rebuilds the chain without the given names, dropping frames left empty; order is kept.
		 */
		private static LateralInputFrame consumeLateralInputs(LateralInputFrame frame, Set<String> names) {
			if (frame == null) {
				return null;
			}
			LateralInputFrame previous = consumeLateralInputs(frame.previous, names);
			Set<String> remaining = new HashSet<>(frame.names);
			remaining.removeAll(names);
			return remaining.isEmpty() ? previous
					: new LateralInputFrame(frame.original, Set.copyOf(remaining), frame.conditional, previous);
		}

		/**
		 * Per-instance cache of frames, keyed by facts identity.
		 */
		private final Map<OutputFacts, ReadOnlyContext> outputFrames = new IdentityHashMap<>();

		/**
		 * The frame is computed outside the lock; putIfAbsent keeps the first frame if two callers
		 * race.
		 */
		public ReadOnlyContext withOutput(OutputFacts facts) {
			synchronized (outputFrames) {
				ReadOnlyContext cached = outputFrames.get(facts);
				if (cached != null) {
					return cached;
				}
			}
			ReadOnlyContext frame = computeWithOutput(facts);
			synchronized (outputFrames) {
				outputFrames.putIfAbsent(facts, frame);
				return outputFrames.get(facts);
			}
		}

		/**
		 * Builds the frame from facts.inheritedInput; the receiver only supplies the cache.
		 * Inherited state keeps only retained names, then overwritten names are stripped. If rows
		 * can come out, possible outputs become visible and possibly bound with old values
		 * cleared, and guaranteed outputs set their fixed values and kinds.
		 */
		private ReadOnlyContext computeWithOutput(OutputFacts facts) {
			Set<String> visible = new HashSet<>(facts.inheritedInput.visibleNames);
			Set<String> maybe = new HashSet<>(facts.inheritedInput.maybeBoundNames);
			Set<String> guaranteed = new HashSet<>(facts.inheritedInput.guaranteedNames);
			Map<String, Value> values = new HashMap<>(facts.inheritedInput.fixedValues);
			Map<String, Set<ValueKind>> kinds = new HashMap<>(facts.inheritedInput.valueKinds);
			Map<String, Value> external = new HashMap<>(facts.inheritedInput.externalValues);
			Set<String> externalNames = new HashSet<>(facts.inheritedInput.externalGuaranteedNames);
			Set<String> retained = new HashSet<>(facts.retainedInputNames);
			retained.removeAll(facts.overwrittenInputNames);

			visible.retainAll(retained);
			maybe.retainAll(retained);
			guaranteed.retainAll(retained);
			values.keySet().retainAll(retained);
			kinds.keySet().retainAll(retained);
			external.keySet().retainAll(retained);
			externalNames.retainAll(retained);

			for (String name : facts.overwrittenInputNames) {
				visible.remove(name);
				maybe.remove(name);
				guaranteed.remove(name);
				values.remove(name);
				kinds.remove(name);
				external.remove(name);
				externalNames.remove(name);
			}
			// Example: inherited guarantees y=a, facts retain y and produce x guaranteed to b; the
			// frame has x and y guaranteed with values b and a.
			if (facts.possibleOutputsKnown && facts.canProduceRows) {
				for (String name : facts.possibleOutputs) {
					visible.add(name);
					maybe.add(name);
					values.remove(name);
					kinds.remove(name);
					external.remove(name);
					externalNames.remove(name);
				}
				visible.addAll(facts.possibleOutputs);
				maybe.addAll(facts.possibleOutputs);
				for (String name : facts.guaranteedOutputs) {
					guaranteed.add(name);
					Value value = facts.fixedValues.get(name);
					if (value != null) {
						values.put(name, value);
					} else {
						values.remove(name);
					}
					Set<ValueKind> valueKinds = facts.valueKinds.get(name);
					if (valueKinds != null) {
						kinds.put(name, valueKinds);
					} else {
						kinds.remove(name);
					}
				}
				return new ReadOnlyContext(visible, maybe, guaranteed, values, kinds, external, externalNames,
						facts.inheritedInput.scopeIdentity,
						facts.possibleOutputsKnown && facts.inheritedInput.bindingDomainKnown,
						facts.inheritedInput.lateralInputs);
			}
			// No rows or unknown outputs leave nothing bound; the domain is known only when
			// outputs are known, as for known empty facts.
			return new ReadOnlyContext(Set.of(), Set.of(), Set.of(), Map.of(), Map.of(), Map.of(), Set.of(),
					facts.inheritedInput.scopeIdentity, facts.possibleOutputsKnown,
					facts.inheritedInput.lateralInputs);
		}

		/**
		 * An empty set returns this instance, so identity-keyed caches keep hitting.
		 */
		ReadOnlyContext without(Set<String> names) {
			if (names.isEmpty()) {
				return this;
			}
			Set<String> visible = new HashSet<>(visibleNames);
			Set<String> maybe = new HashSet<>(maybeBoundNames);
			Set<String> guaranteed = new HashSet<>(guaranteedNames);
			Map<String, Value> values = new HashMap<>(fixedValues);
			Map<String, Set<ValueKind>> kinds = new HashMap<>(valueKinds);
			Map<String, Value> external = new HashMap<>(externalValues);
			Set<String> externalNames = new HashSet<>(externalGuaranteedNames);
			visible.removeAll(names);
			maybe.removeAll(names);
			guaranteed.removeAll(names);
			values.keySet().removeAll(names);
			kinds.keySet().removeAll(names);
			external.keySet().removeAll(names);
			externalNames.removeAll(names);
			return new ReadOnlyContext(visible, maybe, guaranteed, values, kinds, external, externalNames,
					scopeIdentity, bindingDomainKnown, lateralInputs);
		}

		/**
		 * Forgets every name, marks the domain unknown and switches scope; lateral frames remain.
		 */
		ReadOnlyContext enterUnknownScope(long newIdentity) {
			return new ReadOnlyContext(Set.of(), Set.of(), Set.of(), Map.of(), Map.of(), Map.of(), Set.of(),
					newIdentity, false, lateralInputs);
		}

		/**
		 * Only the scope identity changes.
		 */
		ReadOnlyContext withScopeIdentity(long newIdentity) {
			return new ReadOnlyContext(visibleNames, maybeBoundNames, guaranteedNames, fixedValues, valueKinds,
					externalValues, externalGuaranteedNames, newIdentity, bindingDomainKnown, lateralInputs);
		}

		/**
		 * Only the domain flag changes, so absent names become UNKNOWN.
		 */
		ReadOnlyContext withUnknownDomain() {
			return new ReadOnlyContext(visibleNames, maybeBoundNames, guaranteedNames, fixedValues, valueKinds,
					externalValues, externalGuaranteedNames, scopeIdentity, false, lateralInputs);
		}

		/**
		 * Same mapping as the instance method valueKind, usable from the static factory.
		 */
		private static ValueKind valueKindOf(Value value) {
			if (value instanceof IRI) {
				return ValueKind.IRI;
			}
			if (value instanceof BNode) {
				return ValueKind.BNODE;
			}
			if (value instanceof Literal) {
				return ValueKind.LITERAL;
			}
			if (value instanceof TripleTerm) {
				return ValueKind.TRIPLE;
			}
			return ValueKind.UNKNOWN;
		}

		public Set<String> visibleNames() {
			return visibleNames;
		}

		public Set<String> maybeBoundNames() {
			return maybeBoundNames;
		}

		public Set<String> guaranteedNames() {
			return guaranteedNames;
		}

		public Map<String, Value> fixedValues() {
			return fixedValues;
		}

		public Map<String, Set<ValueKind>> valueKinds() {
			return valueKinds;
		}

		public Map<String, Value> externalValues() {
			return externalValues;
		}

		public Set<String> externalGuaranteedNames() {
			return externalGuaranteedNames;
		}

		public boolean bindingDomainKnown() {
			return bindingDomainKnown;
		}

		public long scopeIdentity() {
			return scopeIdentity;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			// Frame chains are compared by identity, so contexts built with separately created but
			// equal frames are not equal.
			return other instanceof ReadOnlyContext context
					&& scopeIdentity == context.scopeIdentity
					&& lateralInputs == context.lateralInputs
					&& bindingDomainKnown == context.bindingDomainKnown
					&& visibleNames.equals(context.visibleNames)
					&& maybeBoundNames.equals(context.maybeBoundNames)
					&& guaranteedNames.equals(context.guaranteedNames)
					&& fixedValues.equals(context.fixedValues)
					&& valueKinds.equals(context.valueKinds)
					&& externalValues.equals(context.externalValues)
					&& externalGuaranteedNames.equals(context.externalGuaranteedNames);
		}

		@Override
		public int hashCode() {
			// The hash is cached; 0 means it has not been computed yet.
			int h = hash;
			// 0 marks not yet computed; a real hash of 0 is stored as 1 so it is not recomputed
			// each time.
			if (h == 0) {
				h = Objects.hash(visibleNames, maybeBoundNames, guaranteedNames, fixedValues,
						valueKinds, externalValues, externalGuaranteedNames, scopeIdentity,
						bindingDomainKnown, System.identityHashCode(lateralInputs));
				if (h == 0) {
					h = 1;
				}
				hash = h;
			}
			return h;
		}

		private int hash;
	}

	/**
	 * Mutable working copy of a context, turned back into one with snapshot. lateralInputs is not
	 * final so selectLateralProjectionInput can replace the chain.
	 */
	static final class MutableScope {

		private LateralInputFrame lateralInputs;
		private final Set<String> visibleNames;

		private final Set<String> maybeBoundNames;

		private final Set<String> guaranteedNames;

		private final Map<String, Value> fixedValues;

		private final Map<String, Set<ValueKind>> valueKinds;

		private final Map<String, Value> externalValues;

		private final Set<String> externalGuaranteedNames;

		private final long scopeIdentity;

		private final boolean bindingDomainKnown;

		private MutableScope(ReadOnlyContext initial) {
			this.lateralInputs = initial.lateralInputs;
			this.visibleNames = new HashSet<>(initial.visibleNames);
			this.maybeBoundNames = new HashSet<>(initial.maybeBoundNames);
			this.guaranteedNames = new HashSet<>(initial.guaranteedNames);
			this.fixedValues = new HashMap<>(initial.fixedValues);
			this.valueKinds = new HashMap<>(initial.valueKinds);
			this.externalValues = new HashMap<>(initial.externalValues);
			this.externalGuaranteedNames = new HashSet<>(initial.externalGuaranteedNames);
			this.scopeIdentity = initial.scopeIdentity;
			this.bindingDomainKnown = initial.bindingDomainKnown;
		}

		/**
		 * Leaves guarantees, values and kinds untouched, so callers remove a name first to weaken
		 * it.
		 */
		void possible(String name) {
			visibleNames.add(name);
			maybeBoundNames.add(name);
		}

		/**
		 * A null value clears any previous fixed value and empty kinds clear previous kinds, so
		 * nothing stale survives a rebind.
		 */
		void bind(String name, Value value, Set<ValueKind> kinds) {
			possible(name);
			guaranteedNames.add(name);
			if (value != null) {
				fixedValues.put(name, value);
			} else {
				fixedValues.remove(name);
			}
			if (kinds.isEmpty()) {
				valueKinds.remove(name);
			} else {
				valueKinds.put(name, Set.copyOf(kinds));
			}
		}

		/**
		 * Also clears external entries, so the name loses its external status.
		 */
		void remove(String name) {
			visibleNames.remove(name);
			maybeBoundNames.remove(name);
			guaranteedNames.remove(name);
			fixedValues.remove(name);
			valueKinds.remove(name);
			externalValues.remove(name);
			externalGuaranteedNames.remove(name);
		}

		ReadOnlyContext snapshot() {
			// Copies the current state; further changes do not affect the snapshot.
			return new ReadOnlyContext(visibleNames, maybeBoundNames, guaranteedNames, fixedValues, valueKinds,
					externalValues, externalGuaranteedNames, scopeIdentity, bindingDomainKnown, lateralInputs);
		}
	}

	/**
	 * Result of dependencies(): names read directly, names inside subqueries that are correlated
	 * with the outer expression, and names local to those subqueries.
	 */
	public static final class Dependencies {

		private final Set<String> directReferences;

		private final Set<String> correlatedInputs;

		private final Set<String> existsLocals;

		private Dependencies(Set<String> directReferences, Set<String> correlatedInputs,
				Set<String> existsLocals) {
			this.directReferences = Set.copyOf(directReferences);
			this.correlatedInputs = Set.copyOf(correlatedInputs);
			this.existsLocals = Set.copyOf(existsLocals);
		}

		public Set<String> directReferences() {
			return directReferences;
		}

		public Set<String> correlatedInputs() {
			return correlatedInputs;
		}

		public Set<String> existsLocals() {
			return existsLocals;
		}
	}
}

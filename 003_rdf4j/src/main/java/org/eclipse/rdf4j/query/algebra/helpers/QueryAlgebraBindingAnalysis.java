/*
 * Computes, for a query algebra tree, which variable names each node's evaluation can see, may see
 * bound, is guaranteed to see bound, and which fixed values and value kinds those bindings carry.
 * Downward, contextAt walks from a node to its nearest cached ancestor and applies childInput edge
 * by edge, with computeChildInput choosing the rule by the parent's operator type. Upward,
 * outputFacts runs transfer on a subtree to describe the rows it yields, and withOutput folds
 * those facts into the scope seen after the producer. The two directions call each other, and
 * results are memoized in lazily created maps keyed by node identity and by the identity of the
 * input context, so callers must call invalidate after changing the tree. Scope identities handed
 * out per scope node mark boundaries such as subqueries, and the stability checks compare facts
 * for a set of names between two contexts.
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
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.AggregateOperator;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.DescribeOperator;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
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
import org.eclipse.rdf4j.query.algebra.Window;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * Read-only binding facts for a query algebra tree.
 *
 * <p>
 * The analysis models the bindings visible while evaluating each child-parent edge. It reports whether a variable is
 * bound, possibly bound, unbound, or unknown.
 *
 * <p>
 * Contexts, child inputs and output facts are cached per node identity and input context; callers that change the
 * tree must invalidate the analysis.
 */
@InternalUseOnly
public final class QueryAlgebraBindingAnalysis {

	/** Specialized joins whose right input is the join input itself. */
	private static final Set<String> INPUT_ONLY_JOIN_ALGORITHMS = Set.of(
			"HashJoinIteration",
			"InnerMergeJoinIterator",
			"ScopedLeftJoinIterator");

	/** Specialized join implementations that evaluate the right side once per left row. */
	private static final Set<String> LEFT_ROW_JOIN_ALGORITHMS = Set.of(
			"JoinIterator",
			"ServiceJoinIterator",
			"BoundStatementPatternJoinIteration",
			"BoundStatementPatternGuardJoinIteration",
			"BoundStatementPatternLeftJoinIteration");

	/**
	 * The invocation root. contextAt answers it directly with rootContext, and
	 * invalidate(TupleExpr) accepts only this node, or any node when it is null.
	 */
	private final TupleExpr root;
	/**
	 * Input scope of the root. The public factories build it from initial bindings with scope
	 * identity 0; the private context constructor takes it as supplied.
	 */
	private final ReadOnlyContext rootContext;
	/**
	 * True only when built by forBindingAssignment. It changes several rules: withOutput re-adds
	 * external parameters above producers, auto-scoped filter conditions keep their full input,
	 * left-join inputs keep external guaranteed names, and Group and projection overwrite sets are
	 * computed differently.
	 */
	private final boolean bindingAssignment;
	/**
	 * When null, every context-only statement variable reported by TupleExprs counts as possibly
	 * unbound; otherwise the predicate decides per statement pattern.
	 */
	private final Predicate<StatementPattern> datasetCanScanDefaultContext;
	/**
	 * Identity map from node to its stable input scope. contextAt creates it on first use and
	 * seeds it with the root; invalidate clears it and re-seeds the root.
	 */
	private Map<QueryModelNode, ReadOnlyContext> contextCache;
	/**
	 * Identity-keyed memo tables for structural subtree questions. Their answers do not depend on
	 * the input context, so one entry per subtree suffices.
	 */
	private Map<TupleExpr, Boolean> nullableContextSubtrees;
	private Map<TupleExpr, Boolean> graphBoundarySubtrees;
	private Map<TupleExpr, Boolean> differenceScopeSubtrees;
	private Map<TupleExpr, Boolean> modifierSubtrees;
	private Map<TupleExpr, Boolean> subqueryProjectionSubtrees;
	/**
	 * Scope identity assigned to each scope node, so repeated childInput calls for the same
	 * subquery or union yield equal identities.
	 */
	private Map<QueryModelNode, Long> scopeIdentities;
	/**
	 * Output facts memoized per expression and input, both compared by reference, so an equal but
	 * distinct context object causes a recomputation.
	 */
	private Map<OutputKey, OutputFacts> outputCache;
	private Map<OutputKey, Boolean> resultSetModifierCache;
	private Map<ChildInputKey, ReadOnlyContext> childInputCache;
	private Map<OutputKey, ReadOnlyContext> leftJoinInputCache;
	/**
	 * Starts at 1 because the root context built by the factories uses 0, so a scope entered later
	 * never shares the root's identity.
	 */
	private final AtomicLong nextScopeIdentity = new AtomicLong(1L);

	/**
	 * Answer of bindingState. BOUND covers valued variables and guaranteed names, POSSIBLY_BOUND
	 * covers names only possibly bound, and UNBOUND is reported only when the context's binding
	 * domain is known; otherwise the answer is UNKNOWN.
	 */
	public enum BindingState {
		BOUND,
		POSSIBLY_BOUND,
		UNBOUND,
		UNKNOWN
	}

	/**
	 * Callback for visitScoped; returning false stops the walk from descending into that node's
	 * children, while siblings are still visited.
	 */
	@FunctionalInterface
	public interface ScopedNodeVisitor {
		boolean visit(QueryModelNode node, ReadOnlyContext input);
	}

	/**
	 * Runtime class of an RDF value as classified by valueKindOf and valueKind; any value that is
	 * not an IRI, blank node, literal or triple term maps to UNKNOWN.
	 */
	public enum ValueKind {
		IRI,
		BNODE,
		LITERAL,
		TRIPLE,
		UNKNOWN
	}

	/**
	 * Immutable scope seen by a node: names visible, possibly bound, and guaranteed bound, plus
	 * fixed values and kind sets for guaranteed names, external values from the caller, a scope
	 * identity and the lateral frame stack. equals and hashCode make it usable as a value, but the
	 * analysis caches compare contexts by reference.
	 */
	public static final class ReadOnlyContext {
		/**
		 * Names a value expression may read; expressionFacts consults this before guaranteedNames
		 * when evaluating a variable.
		 */
		private final Set<String> visibleNames;
		private final Set<String> maybeBoundNames;
		private final Set<String> guaranteedNames;
		/**
		 * Name to value for bindings known to hold exactly that value on every row of this scope.
		 */
		private final Map<String, Value> fixedValues;
		private final Map<String, Set<ValueKind>> valueKinds;
		/**
		 * Values supplied by the caller's initial bindings; they survive withOutput only when
		 * retained, and the binding-assignment rule re-adds them.
		 */
		private final Map<String, Value> externalValues;
		private final Set<String> externalGuaranteedNames;
		/**
		 * Identifies the scope domain in which name-keyed binding facts apply. A new identity requires callers to prove
		 * destination facts explicitly.
		 */
		private final long scopeIdentity;
		/**
		 * True when the producer domain contains every binding that can be authoritatively invalidated.
		 */
		private final boolean bindingDomainKnown;
		/**
		 * Stack of lateral left-side names that a nested projection may still select. A name is consumed at the first
		 * projection that does not project it.
		 */
		private final LateralInputFrame lateralInputs;

		/**
		 * Lazily cached hash code; 0 means not yet computed, so a computed 0 is stored as 1 to
		 * avoid recomputing it on every call.
		 */
		private int hash;

		/**
		 * Builds a context with no lateral frame, as used at the root and for plain snapshots.
		 */
		private ReadOnlyContext(
				Set<String> visibleNames,
				Set<String> maybeBoundNames,
				Set<String> guaranteedNames,
				Map<String, Value> fixedValues,
				Map<String, Set<ValueKind>> valueKinds,
				Map<String, Value> externalValues,
				Set<String> externalGuaranteedNames,
				long scopeIdentity,
				boolean bindingDomainKnown) {
			this(visibleNames, maybeBoundNames, guaranteedNames, fixedValues, valueKinds,
					externalValues, externalGuaranteedNames, scopeIdentity, bindingDomainKnown, null);
		}

		/**
		 * Copies every collection into immutable form. Passing the very same set object for
		 * visible and maybe-bound names, or for maybe-bound and guaranteed names, makes the fields
		 * share one copy; computeWithOutput tests that sharing by reference to avoid building two
		 * sets.
		 */
		private ReadOnlyContext(
				Set<String> visibleNames,
				Set<String> maybeBoundNames,
				Set<String> guaranteedNames,
				Map<String, Value> fixedValues,
				Map<String, Set<ValueKind>> valueKinds,
				Map<String, Value> externalValues,
				Set<String> externalGuaranteedNames,
				long scopeIdentity,
				boolean bindingDomainKnown,
				LateralInputFrame lateralInputs) {
			this.visibleNames = immutableNames(visibleNames);
			this.maybeBoundNames = maybeBoundNames == visibleNames ? this.visibleNames
					: immutableNames(maybeBoundNames);
			this.guaranteedNames = guaranteedNames == maybeBoundNames ? this.maybeBoundNames
					: immutableNames(guaranteedNames);
			// Map.copyOf rejects null keys and values, so callers must drop a name rather than
			// store a null value for it.
			this.fixedValues = Map.copyOf(fixedValues);
			this.valueKinds = immutableKinds(valueKinds);
			this.externalValues = Map.copyOf(externalValues);
			this.externalGuaranteedNames = immutableNames(externalGuaranteedNames);
			this.scopeIdentity = scopeIdentity;
			this.bindingDomainKnown = bindingDomainKnown;
			this.lateralInputs = lateralInputs;
		}

		/**
		 * Builds the root scope from the caller's inputs. Each name is visible, possibly bound,
		 * guaranteed and external-guaranteed at once, and each supplied value also gets its single
		 * kind; for example values {x→IRI} with names {x, y} give all sets {x, y}, fixed {x→IRI}
		 * and kinds {x→{IRI}}. The domain is marked known.
		 */
		private static ReadOnlyContext external(
				final Map<String, Value> values,
				final Set<String> externalNames,
				final long scopeIdentity) {
			final Set<String> names = Set.copyOf(externalNames);
			final Map<String, Value> fixed = Map.copyOf(values);
			final Map<String, Set<ValueKind>> kinds;
			if (fixed.isEmpty()) {
				kinds = Map.of();
			} else {
				kinds = new HashMap<>();
				for (Map.Entry<String, Value> entry : fixed.entrySet()) {
					kinds.put(entry.getKey(), Set.of(valueKindOf(entry.getValue())));
				}
			}
			return new ReadOnlyContext(names, names, names, fixed, kinds, fixed, names, scopeIdentity, true);
		}

		/**
		 * Adds names as visible and possibly bound without guaranteeing them. An empty set returns
		 * the same instance, which keeps identity-keyed caches hitting for unchanged scopes.
		 */
		private ReadOnlyContext withPossibleInputs(Set<String> names) {
			if (names.isEmpty()) {
				return this;
			}

			Set<String> visible = new HashSet<>(visibleNames);
			Set<String> maybe = new HashSet<>(maybeBoundNames);
			visible.addAll(names);
			maybe.addAll(names);

			return new ReadOnlyContext(visible, maybe, guaranteedNames, fixedValues, valueKinds,
					externalValues, externalGuaranteedNames, scopeIdentity, bindingDomainKnown, lateralInputs);
		}

		/**
		 * Pushes a lateral frame holding the right-input binding names the outer input does not
		 * already guarantee, so nested projections can later decide whether those names stay
		 * visible. No frame is pushed when no candidate remains.
		 */
		private ReadOnlyContext withLateralInputs(Lateral lateral, ReadOnlyContext original) {
			Set<String> candidates = new HashSet<>(lateral.getRightInputBindingNames());
			// Names already guaranteed by the outer input need no lateral frame.
			candidates.removeAll(original.guaranteedNames);
			if (candidates.isEmpty()) {
				return this;
			}
			// When the right argument's sub-select is reported as preserving these candidates, the
			// frame is conditional; a conditional frame is skipped entirely if a candidate bound
			// outside the right argument cannot be bound in a known outer domain.
			boolean conditional = TupleExprs.preservesDirectSubSelectBindings(lateral.getRightArg(), candidates);
			if (conditional) {
				// Conditional candidates bound outside the right argument must be possible in a known outer domain.
				Set<String> outside = new HashSet<>(candidates);
				outside.removeAll(lateral.getRightArg().getBindingNames());
				if (original.bindingDomainKnown && outside.stream().anyMatch(
						name -> !original.maybeBoundNames.contains(name))) {
					return this;
				}
			}
			return new ReadOnlyContext(
					visibleNames, maybeBoundNames, guaranteedNames, fixedValues, valueKinds,
					externalValues, externalGuaranteedNames, scopeIdentity, bindingDomainKnown,
					new LateralInputFrame(original, Set.copyOf(candidates), conditional, lateralInputs));
		}

		/**
		 * Applies the lateral stack at a projection. Each frame name that no projection list
		 * projects is consumed: it is removed from the scope and re-added as possibly bound,
		 * except when its frame is unconditional and its outer domain is known and never had it
		 * possibly bound. For example frame {x, y} with a projection of x only consumes y, leaving
		 * a frame {x}.
		 */
		private ReadOnlyContext selectLateralProjectionInput(final List<ProjectionElemList> projections) {
			if (lateralInputs == null) {
				return this;
			}
			final MutableScope selected = new MutableScope(this);
			final Set<String> consumed = new HashSet<>();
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
			// Nothing consumed means the scope is unchanged, so the same instance is returned to
			// keep cache keys stable.
			if (consumed.isEmpty()) {
				return this;
			}
			selected.lateralInputs = consumeLateralInputs(lateralInputs, consumed);
			return selected.snapshot();
		}

		/**
		 * Rebuilds the frame chain without the consumed names, innermost frames first, dropping
		 * frames left empty so later projections do not see them again.
		 */
		private static LateralInputFrame consumeLateralInputs(
				final LateralInputFrame frame,
				final Set<String> names) {
			if (frame == null) {
				return null;
			}
			final LateralInputFrame previous = consumeLateralInputs(frame.previous, names);
			Set<String> remaining = new HashSet<>(frame.names);
			remaining.removeAll(names);
			return remaining.isEmpty() ? previous : new LateralInputFrame(
					frame.original, Set.copyOf(remaining), frame.conditional, previous);
		}

		/**
		 * Computes the output scope implied by a child result, preserving the child's authoritative binding domain.
		 */
		public ReadOnlyContext withOutput(OutputFacts facts) {
			// The receiver's own fields are not read; the frame is derived solely from facts and
			// its inheritedInput, so caching it on the facts object is sound for any receiver.
			final ReadOnlyContext known = facts.outputFrame;
			if (known != null) {
				return known;
			}
			final ReadOnlyContext frame = computeWithOutput(facts);
			// Concurrent callers share the first frame stored for these facts.
			return OutputFacts.OUTPUT_FRAME.compareAndSet(facts, null, frame)
					? frame
					: facts.outputFrame;
		}

		/**
		 * Three cases. Known, row-producing facts with no retained inputs and no values or kinds
		 * take a fast path that keeps only output names. Known, row-producing facts otherwise
		 * merge retained inherited facts with the outputs. Unknown or never-producing facts yield
		 * an empty scope whose domain is known exactly when outputs are known.
		 */
		private static ReadOnlyContext computeWithOutput(final OutputFacts facts) {

			if (facts.possibleOutputsKnown && facts.canProduceRows
					&& facts.retainedInputNames.isEmpty()
					&& facts.fixedValues.isEmpty() && facts.valueKinds.isEmpty()) {
				return new ReadOnlyContext(
						facts.possibleOutputs, facts.possibleOutputs, facts.guaranteedOutputs,
						Map.of(), Map.of(), Map.of(), Set.of(), facts.inheritedInput.scopeIdentity,
						facts.inheritedInput.bindingDomainKnown, facts.inheritedInput.lateralInputs);
			}
			if (facts.possibleOutputsKnown && facts.canProduceRows) {

				final ReadOnlyContext inherited = facts.inheritedInput;
				Set<String> retained = facts.retainedInputNames;
				// An overwritten input may hold a different value after the producer, so it is not
				// carried through as retained.
				if (!facts.overwrittenInputNames.isEmpty() && !retained.isEmpty()) {
					retained = new HashSet<>(retained);
					retained.removeAll(facts.overwrittenInputNames);
				}

				// May-bound view includes every possible row and the deliberately retained inputs.
				final Set<String> visible = retainedNames(inherited.visibleNames, retained);
				visible.addAll(facts.possibleOutputs);
				final Set<String> maybe;
				// Keeps the visible and maybe-bound sets shared when the inherited context shared
				// them, which lets the constructor store one copy.
				if (inherited.maybeBoundNames == inherited.visibleNames) {
					maybe = visible;
				} else {
					maybe = retainedNames(inherited.maybeBoundNames, retained);
					maybe.addAll(facts.possibleOutputs);
				}

				// Bindings invisible in the child scope remain visible only when they were retained explicitly.
				final Set<String> guaranteed = retainedNames(inherited.guaranteedNames, retained);
				final Map<String, Value> values = retainedEntries(inherited.fixedValues, retained);
				final Map<String, Set<ValueKind>> kinds = retainedEntries(inherited.valueKinds, retained);
				final Map<String, Value> external = retainedEntries(inherited.externalValues, retained);
				final Set<String> externalGuaranteed = retainedNames(inherited.externalGuaranteedNames, retained);

				// A name the producer may bind can no longer be assumed to hold the inherited
				// value or kind, so such entries are dropped before the guarantees are applied.
				if (!values.isEmpty() || !kinds.isEmpty() || !external.isEmpty() || !externalGuaranteed.isEmpty()) {
					for (String possible : facts.possibleOutputs) {
						values.remove(possible);
						kinds.remove(possible);
						external.remove(possible);
						externalGuaranteed.remove(possible);
					}
				}

				// Guarantees override the possible steps above; values are carried only on that authoritative path.
				for (String guaranteedName : facts.guaranteedOutputs) {
					guaranteed.add(guaranteedName);
					final Value fixed = facts.fixedValues.get(guaranteedName);
					if (fixed != null) {
						values.put(guaranteedName, fixed);
					} else {
						values.remove(guaranteedName);
					}
					final Set<ValueKind> guaranteedKinds = facts.valueKinds.get(guaranteedName);
					if (guaranteedKinds != null) {
						kinds.put(guaranteedName, guaranteedKinds);
					} else {
						kinds.remove(guaranteedName);
					}
				}

				return new ReadOnlyContext(visible, maybe, guaranteed, values, kinds, external,
						externalGuaranteed, facts.inheritedInput.scopeIdentity,
						facts.possibleOutputsKnown && facts.inheritedInput.bindingDomainKnown,
						facts.inheritedInput.lateralInputs);
			}

			// For known-empty facts the result has no names but a known domain, so every name
			// reports UNBOUND; for unknown facts the domain is unknown and names report UNKNOWN.
			return new ReadOnlyContext(Set.of(), Set.of(), Set.of(), Map.of(), Map.of(), Map.of(), Set.of(),
					facts.inheritedInput.scopeIdentity, facts.possibleOutputsKnown,
					facts.inheritedInput.lateralInputs);
		}

		/**
		 * Returns a fresh mutable set even when empty, because computeWithOutput adds output names
		 * to the result afterwards.
		 */
		private static Set<String> retainedNames(Set<String> names, Set<String> retained) {
			Set<String> result = new HashSet<>();
			if (!names.isEmpty() && !retained.isEmpty()) {
				for (String name : names) {
					if (retained.contains(name)) {
						result.add(name);
					}
				}
			}
			return result;
		}

		/**
		 * Like retainedNames for map entries; the returned map is mutable because callers remove
		 * and add entries.
		 */
		private static <V> Map<String, V> retainedEntries(Map<String, V> entries, Set<String> retained) {
			Map<String, V> result = new HashMap<>();
			if (!entries.isEmpty() && !retained.isEmpty()) {
				for (Map.Entry<String, V> entry : entries.entrySet()) {
					if (retained.contains(entry.getKey())) {
						result.put(entry.getKey(), entry.getValue());
					}
				}
			}
			return result;
		}

		/**
		 * Removes the names from every set and map, keeping scope identity, domain flag and
		 * lateral stack; an empty argument returns this instance.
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
			Set<String> externalGuaranteed = new HashSet<>(externalGuaranteedNames);
			visible.removeAll(names);
			maybe.removeAll(names);
			guaranteed.removeAll(names);
			values.keySet().removeAll(names);
			kinds.keySet().removeAll(names);
			external.keySet().removeAll(names);
			externalGuaranteed.removeAll(names);
			return new ReadOnlyContext(visible, maybe, guaranteed, values, kinds, external,
					externalGuaranteed, scopeIdentity, bindingDomainKnown, lateralInputs);
		}

		/**
		 * Enters a scope whose inputs are not modeled: all facts are dropped and the domain is
		 * marked unknown, so bindingState answers UNKNOWN for every unvalued name. The lateral
		 * stack is kept.
		 */
		ReadOnlyContext enterUnknownScope(long newScopeIdentity) {
			return new ReadOnlyContext(Set.of(), Set.of(), Set.of(), Map.of(), Map.of(), Map.of(),
					Set.of(), newScopeIdentity, false, lateralInputs);
		}

		/**
		 * Same facts under a new identity; bindingsStableAt then fails for any comparison across
		 * this boundary because identities differ.
		 */
		ReadOnlyContext withScopeIdentity(long newScopeIdentity) {
			return new ReadOnlyContext(visibleNames, maybeBoundNames, guaranteedNames, fixedValues, valueKinds,
					externalValues, externalGuaranteedNames, newScopeIdentity, bindingDomainKnown, lateralInputs);
		}

		/**
		 * Keeps every fact but names outside the maybe-bound set become UNKNOWN rather than
		 * UNBOUND, and stability checks stop succeeding.
		 */
		ReadOnlyContext withUnknownDomain() {
			return new ReadOnlyContext(visibleNames, maybeBoundNames, guaranteedNames, fixedValues, valueKinds,
					externalValues, externalGuaranteedNames, scopeIdentity, false, lateralInputs);
		}

		/**
		 * Tests the value's type in the order IRI, blank node, literal, triple term.
		 */
		private static ValueKind valueKindOf(final Value value) {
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

		/**
		 * Compares lateral stacks by reference, so two contexts with equal but separately built
		 * frames are unequal.
		 */
		@Override
		public boolean equals(final Object other) {
			if (this == other) {
				return true;
			}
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

		/**
		 * Uses the identity hash of the lateral stack to stay consistent with the reference
		 * comparison in equals.
		 */
		@Override
		public int hashCode() {
			int h = hash;
			if (h == 0) {
				h = Objects.hash(visibleNames, maybeBoundNames, guaranteedNames, fixedValues, valueKinds,
						externalValues, externalGuaranteedNames, scopeIdentity, bindingDomainKnown,
						System.identityHashCode(lateralInputs));
				if (h == 0) {
					h = 1;
				}
				hash = h;
			}
			return h;
		}
	}

	/**
	 * Facts about the bindings produced by one evaluated subtree for all binding sets admitted as its input.
	 *
	 * <p>
	 * Value facts describe fixed values of guaranteed bindings only. Possible bindings carry no value presumption.
	 * Kinds are separate facts: a fixed IRI, for example, has the single kind {@link ValueKind#IRI}.
	 */
	public static final class OutputFacts {
		/**
		 * The output scope computed by {@link ReadOnlyContext#withOutput(OutputFacts)}, computed once and shared.
		 */
		private static final AtomicReferenceFieldUpdater<OutputFacts, ReadOnlyContext> OUTPUT_FRAME = AtomicReferenceFieldUpdater
				.newUpdater(OutputFacts.class, ReadOnlyContext.class, "outputFrame");

		/**
		 * Written only through OUTPUT_FRAME's compare-and-set, so concurrent calls to withOutput
		 * publish one frame.
		 */
		private volatile ReadOnlyContext outputFrame;
		/**
		 * False means the producer may bind names the analysis cannot list; withOutput then yields
		 * an unknown domain.
		 */
		private final boolean possibleOutputsKnown;
		private final boolean guaranteedOutputsKnown;
		private final Set<String> possibleOutputs;
		private final Set<String> guaranteedOutputs;
		private final Map<String, Value> fixedValues;
		private final Map<String, Set<ValueKind>> valueKinds;
		private final ReadOnlyContext inheritedInput;
		/**
		 * Snapshot of the input's guaranteed names taken at construction.
		 */
		private final Set<String> inheritedInputNames;
		/**
		 * Input names that pass through the producer unchanged and stay visible above it; never
		 * overlaps possibleOutputs when built through known.
		 */
		private final Set<String> retainedInputNames;
		/**
		 * Input bindings that the producer may replace with a different value.
		 */
		private final Set<String> overwrittenInputNames;
		/**
		 * False only for producers proven to yield no row; unknown facts keep it true.
		 */
		private final boolean canProduceRows;

		/**
		 * Shares one immutable set when the same object is passed for possible and guaranteed
		 * outputs; Join's transfer depends on that sharing to detect that both sides guarantee
		 * everything they produce.
		 */
		private OutputFacts(
				boolean possibleOutputsKnown,
				boolean guaranteedOutputsKnown,
				Set<String> possibleOutputs,
				Set<String> guaranteedOutputs,
				Map<String, Value> fixedValues,
				Map<String, Set<ValueKind>> valueKinds,
				ReadOnlyContext inheritedInput,
				Set<String> retainedInputNames,
				Set<String> overwrittenInputNames,
				boolean canProduceRows) {
			this.possibleOutputsKnown = possibleOutputsKnown;
			this.guaranteedOutputsKnown = guaranteedOutputsKnown;
			this.possibleOutputs = immutableNames(possibleOutputs);
			this.guaranteedOutputs = guaranteedOutputs == possibleOutputs ? this.possibleOutputs
					: immutableNames(guaranteedOutputs);
			this.fixedValues = Map.copyOf(fixedValues);
			this.valueKinds = immutableKinds(valueKinds);
			this.inheritedInput = inheritedInput;
			this.inheritedInputNames = inheritedInput.guaranteedNames;
			this.retainedInputNames = immutableNames(retainedInputNames);
			this.overwrittenInputNames = immutableNames(overwrittenInputNames);
			this.canProduceRows = canProduceRows;
		}

		/**
		 * Nothing is known, so the producer is assumed able to produce rows.
		 */
		static OutputFacts unknown(ReadOnlyContext input) {
			return new OutputFacts(false, false, Set.of(), Set.of(), Map.of(), Map.of(), input, Set.of(), Set.of(),
					true);
		}

		/**
		 * Known facts with no outputs and no rows; withOutput maps them to an empty scope with a
		 * known domain.
		 */
		static OutputFacts knownEmpty(ReadOnlyContext input) {
			return new OutputFacts(true, true, Set.of(), Set.of(), Map.of(), Map.of(), input, Set.of(), Set.of(),
					false);
		}

		/** Creates facts with the conservative default: retain every currently possible input binding. */
		static OutputFacts known(
				final Set<String> possible,
				final Set<String> guaranteed,
				final Map<String, Value> fixed,
				final Map<String, Set<ValueKind>> kinds,
				final ReadOnlyContext input,
				final boolean canProduceRows) {
			// Passes the input's maybe-bound names as the retained set, which the general overload
			// then narrows.
			return known(possible, guaranteed, fixed, kinds, input, canProduceRows, input.maybeBoundNames);
		}

		/**
		 * Keeps only requested names that the input may bind and the producer does not output. For
		 * example input maybe-bound {a, b}, possible {b, c} and request {a, b, z} give retained
		 * {a}. Overwritten names start empty.
		 */
		static OutputFacts known(
				final Set<String> possible,
				final Set<String> guaranteed,
				final Map<String, Value> fixed,
				final Map<String, Set<ValueKind>> kinds,
				final ReadOnlyContext input,
				final boolean canProduceRows,
				final Set<String> retainedInputNames) {
			final Set<String> retained;
			if (retainedInputNames.isEmpty() || input.maybeBoundNames.isEmpty()) {
				retained = Set.of();
			} else {
				retained = new HashSet<>();
				for (String name : retainedInputNames) {
					if (input.maybeBoundNames.contains(name) && !possible.contains(name)) {
						retained.add(name);
					}
				}
			}
			return new OutputFacts(true, true, possible, guaranteed, fixed, kinds, input, retained,
					Set.of(), canProduceRows);
		}

		/**
		 * Replaces, not extends, the retained set, using the same filter plus removal of
		 * overwritten names.
		 */
		OutputFacts withRetainedInputs(final Set<String> names) {
			final Set<String> retained = new HashSet<>(names);
			retained.retainAll(inheritedInput.maybeBoundNames);
			retained.removeAll(possibleOutputs);
			retained.removeAll(overwrittenInputNames);
			return new OutputFacts(possibleOutputsKnown, guaranteedOutputsKnown, possibleOutputs, guaranteedOutputs,
					fixedValues, valueKinds, inheritedInput, retained, overwrittenInputNames, canProduceRows);
		}

		/**
		 * Accumulates overwritten names and removes them from the retained set, since an
		 * overwritten input cannot pass through unchanged.
		 */
		OutputFacts withOverwrittenInputs(final Set<String> names) {
			if (names.isEmpty()) {
				return this;
			}
			final Set<String> overwritten = new HashSet<>(overwrittenInputNames);
			overwritten.addAll(names);
			final Set<String> retained = new HashSet<>(retainedInputNames);
			retained.removeAll(names);
			return new OutputFacts(possibleOutputsKnown, guaranteedOutputsKnown, possibleOutputs, guaranteedOutputs,
					fixedValues, valueKinds, inheritedInput, retained, overwritten, canProduceRows);
		}

		/** True only when the subtree was analyzed and has no possible result row for any admitted input. */
		public boolean isKnownEmpty() {
			// Unknown facts are never known empty, even though they carry canProduceRows true.
			return possibleOutputsKnown && !canProduceRows;
		}

		/**
		 * Results of only, guarded by synchronizing on the map itself.
		 */
		private final Map<Set<String>, OutputFacts> projections = new HashMap<>();

		/**
		 * Restricts these facts to {@code names}; the result is cached per name set.
		 */
		public OutputFacts only(final Set<String> names) {
			// The computation runs outside the lock; putIfAbsent followed by get makes concurrent
			// callers return the first stored result. The key is copied so a later change to the
			// caller's set cannot corrupt the map.
			synchronized (projections) {
				final OutputFacts cached = projections.get(names);
				if (cached != null) {
					return cached;
				}
			}
			final OutputFacts projected = computeOnly(names);
			synchronized (projections) {
				projections.putIfAbsent(Set.copyOf(names), projected);
				return projections.get(names);
			}
		}

		/**
		 * Narrows possible, guaranteed, fixed, kind and retained facts to the names, but keeps
		 * overwritten names and the inherited input whole.
		 */
		private OutputFacts computeOnly(final Set<String> names) {
			final Set<String> possible = new HashSet<>(possibleOutputs);
			possible.retainAll(names);
			final Set<String> guaranteed = new HashSet<>(guaranteedOutputs);
			guaranteed.retainAll(names);
			final Map<String, Value> fixed = new HashMap<>();
			for (String name : names) {
				final Value value = fixedValues.get(name);
				if (value != null) {
					fixed.put(name, value);
				}
			}
			final Map<String, Set<ValueKind>> kinds = new HashMap<>();
			for (String name : names) {
				final Set<ValueKind> nameKinds = valueKinds.get(name);
				if (nameKinds != null) {
					kinds.put(name, nameKinds);
				}
			}
			final Set<String> retained = new HashSet<>(retainedInputNames);
			retained.retainAll(names);
			return new OutputFacts(possibleOutputsKnown, guaranteedOutputsKnown, possible, guaranteed, fixed, kinds,
					inheritedInput, retained, overwrittenInputNames, canProduceRows);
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
	 * Result of dependencies: names referenced outside subqueries, subquery names also possibly
	 * bound at the expression's input, and subquery-local names.
	 */
	public static final class Dependencies {
		private final Set<String> directReferences;
		private final Set<String> correlatedInputs;
		private final Set<String> existsLocals;

		private Dependencies(
				Set<String> directReferences,
				Set<String> correlatedInputs,
				Set<String> existsLocals) {
			this.directReferences = immutableNames(directReferences);
			this.correlatedInputs = immutableNames(correlatedInputs);
			this.existsLocals = immutableNames(existsLocals);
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

	/**
	 * One entry of the lateral input stack: the outer context, its candidate names, and whether they are conditional.
	 */
	private record LateralInputFrame(
			ReadOnlyContext original,
			Set<String> names,
			boolean conditional,
			LateralInputFrame previous) {
	}

	/**
	 * Mutable builder for a {@link ReadOnlyContext}.
	 */
	static final class MutableScope {
		/**
		 * Not final because selectLateralProjectionInput replaces the stack after consuming names.
		 */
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

		/**
		 * Copies every collection so edits never reach the source context.
		 */
		private MutableScope(ReadOnlyContext initial) {
			lateralInputs = initial.lateralInputs;
			visibleNames = new HashSet<>(initial.visibleNames);
			maybeBoundNames = new HashSet<>(initial.maybeBoundNames);
			guaranteedNames = new HashSet<>(initial.guaranteedNames);
			fixedValues = new HashMap<>(initial.fixedValues);
			valueKinds = new HashMap<>(initial.valueKinds);
			externalValues = new HashMap<>(initial.externalValues);
			externalGuaranteedNames = new HashSet<>(initial.externalGuaranteedNames);
			scopeIdentity = initial.scopeIdentity;
			bindingDomainKnown = initial.bindingDomainKnown;
		}

		/**
		 * Marks a name possible without touching guaranteed or value facts; callers call remove
		 * first when the old facts must not survive.
		 */
		void possible(final String name) {
			visibleNames.add(name);
			maybeBoundNames.add(name);
		}

		/**
		 * A null value removes any stale fixed value, and empty kinds remove the kinds entry, so
		 * the scope never keeps facts from an earlier binding of the name.
		 */
		void bind(final String name, final Value value, final Set<ValueKind> kinds) {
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
		 * Clears every fact for the name, including external ones, before an element or lateral
		 * name is re-bound.
		 */
		void remove(final String name) {
			visibleNames.remove(name);
			maybeBoundNames.remove(name);
			guaranteedNames.remove(name);
			fixedValues.remove(name);
			valueKinds.remove(name);
			externalValues.remove(name);
			externalGuaranteedNames.remove(name);
		}

		/**
		 * Freezes the builder; the builder stays usable and later edits do not affect the
		 * snapshot.
		 */
		ReadOnlyContext snapshot() {
			return new ReadOnlyContext(visibleNames, maybeBoundNames, guaranteedNames, fixedValues, valueKinds,
					externalValues, externalGuaranteedNames, scopeIdentity, bindingDomainKnown, lateralInputs);
		}
	}

	/**
	 * Identity-based cache key for an expression and its input context.
	 */
	private record OutputKey(TupleExpr expression, ReadOnlyContext input) {
		/**
		 * Reference equality on both parts, matching the identity hash below.
		 */
		@Override
		public boolean equals(final Object other) {
			return other instanceof OutputKey key
					&& expression == key.expression
					&& input == key.input;
		}

		@Override
		public int hashCode() {
			return 31 * System.identityHashCode(expression) + System.identityHashCode(input);
		}
	}

	/** Cache key for immediate child-input facts in one concrete parent edge and producer scope. */
	private record ChildInputKey(
			QueryModelNode parent,
			QueryModelNode child,
			ReadOnlyContext input) {
		/**
		 * Reference equality on parent, child and input; a distinct but equal input is a cache
		 * miss.
		 */
		@Override
		public boolean equals(final Object other) {
			return other instanceof ChildInputKey key
					&& parent == key.parent
					&& child == key.child
					&& input == key.input;
		}

		@Override
		public int hashCode() {
			return 31 * (31 * System.identityHashCode(parent) + System.identityHashCode(child))
					+ System.identityHashCode(input);
		}
	}

	/** Whether a value expression always yields a value, its fixed value if known, and its possible kinds. */
	private record ValueExprFacts(boolean guaranteed, Value fixedValue, Set<ValueKind> kinds) {

		/**
		 * Not guaranteed, no fixed value, no kinds.
		 */
		private static ValueExprFacts unknown() {
			return new ValueExprFacts(false, null, Set.of());
		}

		/**
		 * Copies kinds immutably; Set.copyOf rejects null, so callers pass an empty set rather
		 * than null.
		 */
		private ValueExprFacts {
			kinds = Set.copyOf(kinds);
		}
	}

	/**
	 * Analyzes the bindings implied by {@code initialBindings}.
	 *
	 * @param root          the query algebra to analyze
	 * @param initialBindings caller-supplied runtime or static inputs; {@code null} denotes no input
	 */
	public static QueryAlgebraBindingAnalysis withBindingValues(
			final TupleExpr root,
			final BindingSet initialBindings) {
		// No dataset predicate, so every context-only variable reported by TupleExprs counts as
		// possibly unbound.
		return withBindingValues(root, initialBindings, false, null);
	}

	/**
	 * Analyzes the bindings implied by {@code initialBindings}, treating a context variable as possibly unbound only
	 * when {@code dataset} allows scanning the default context.
	 */
	public static QueryAlgebraBindingAnalysis withBindingValues(
			final TupleExpr root,
			final BindingSet initialBindings,
			final Dataset dataset) {
		// The predicate narrows nullable context variables to statement patterns for which
		// TupleExprs.canScanDefaultContext holds under this dataset.
		return withBindingValues(root, initialBindings, false,
				statement -> TupleExprs.canScanDefaultContext(statement, dataset));
	}

	/**
	 * Analyzes a root on which every BindingSetAssignment observes the complete assignment.
	 *
	 * @param root          the query algebra to analyze
	 * @param initialBindings the assignment represented by every such leaf
	 */
	public static QueryAlgebraBindingAnalysis forBindingAssignment(
			final TupleExpr root,
			final BindingSet initialBindings) {
		// Same input handling as withBindingValues, but with the binding-assignment rules enabled.
		return withBindingValues(root, initialBindings, true, null);
	}

	private static QueryAlgebraBindingAnalysis withBindingValues(
			final TupleExpr root,
			final BindingSet initialBindings,
			final boolean bindingAssignment,
			final Predicate<StatementPattern> datasetCanScanDefaultContext) {
		// A null binding set is treated as empty, and names whose value is null are not counted as
		// inputs.
		final BindingSet values = initialBindings == null ? EmptyBindingSet.getInstance() : initialBindings;
		final Set<String> bound = new HashSet<>();
		for (String name : values.getBindingNames()) {
			if (values.getValue(name) != null) {
				bound.add(name);
			}
		}
		// Removal below is guarded by a non-empty set because Set.of() is immutable and would
		// throw on remove.
		final Set<String> names = bound.isEmpty() ? Set.of() : bound;
		if (!names.isEmpty() && root != null) {
			root.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(Projection projection) {
					// Inherited graph parameters of projections are not treated as external inputs.
					names.remove(projection.getInheritedGraphParameter());
					super.meet(projection);
				}

				@Override
				public void meet(StatementPattern node) {
					// Statement patterns contain no projections.
				}
			});
		}
		// The names become guaranteed external names with the values found in the binding set; no
		// names are added as merely possible.
		return new QueryAlgebraBindingAnalysis(root, values, names, Set.of(), bindingAssignment,
				datasetCanScanDefaultContext);
	}

	/**
	 * Analyzes a root from an externally supplied input context.
	 *
	 * @param root          the query algebra to analyze
	 * @param input         the authoritative input scope supplied by the caller
	 * @param possibleInputNames names whose input may remain as a conservative possible binding
	 */
	public static QueryAlgebraBindingAnalysis withInputContextAndPossibleInputs(
			final TupleExpr root,
			final ReadOnlyContext input,
			final Set<String> possibleInputNames) {
		// Uses the supplied context as the root scope with the extra names only possibly bound;
		// binding-assignment mode is off and no dataset predicate is used.
		return new QueryAlgebraBindingAnalysis(root,
				Objects.requireNonNull(input, "input").withPossibleInputs(
						Set.copyOf(Objects.requireNonNull(possibleInputNames, "possibleInputNames"))));
	}

	/**
	 * Analyzes a root whose input guarantees the given names without fixing their values.
	 */
	public static QueryAlgebraBindingAnalysis withGuaranteedInputNames(
			final TupleExpr root,
			final Set<String> inputNames) {
		// The empty binding set supplies no values, so every name is guaranteed with no fixed
		// value and no kinds.
		final Set<String> names = Set.copyOf(Objects.requireNonNull(inputNames, "inputNames"));
		return new QueryAlgebraBindingAnalysis(root, EmptyBindingSet.getInstance(), names, Set.of());
	}

	private QueryAlgebraBindingAnalysis(
			final TupleExpr root,
			final BindingSet initialBindings,
			final Set<String> externalNames,
			final Set<String> possibleInputNames) {
		this(root, initialBindings, externalNames, possibleInputNames, false, null);
	}

	/**
	 * Picks values only for external names, with a shortcut for one name; then builds the root
	 * scope with identity 0 and adds the possible-only names.
	 */
	private QueryAlgebraBindingAnalysis(
			final TupleExpr root,
			final BindingSet initialBindings,
			final Set<String> externalNames,
			final Set<String> possibleInputNames,
			final boolean bindingAssignment,
			final Predicate<StatementPattern> datasetCanScanDefaultContext) {
		this.root = root;
		this.bindingAssignment = bindingAssignment;
		this.datasetCanScanDefaultContext = datasetCanScanDefaultContext;
		final Map<String, Value> values;
		final Set<String> names;
		if (initialBindings == null || externalNames.isEmpty()) {
			names = externalNames;
			values = Map.of();
		} else if (externalNames.size() == 1) {
			final String name = externalNames.iterator().next();
			final Value value = initialBindings.getValue(name);
			values = value == null ? Map.of() : Map.of(name, value);
			names = Set.of(name);
		} else {
			values = new HashMap<>();
			for (String name : initialBindings.getBindingNames()) {
				final Value value = initialBindings.getValue(name);
				if (value != null && externalNames.contains(name)) {
					values.put(name, value);
				}
			}
			names = externalNames;
		}
		// Possible inputs are applied after the external names, so a name in both stays
		// guaranteed.
		this.rootContext = ReadOnlyContext.external(values, names, 0L)
				.withPossibleInputs(possibleInputNames);
	}

	/**
	 * Takes a caller-built context as the root scope without copying or adjusting it.
	 */
	private QueryAlgebraBindingAnalysis(TupleExpr root, ReadOnlyContext inputContext) {
		this.root = root;
		this.rootContext = inputContext;
		this.bindingAssignment = false;
		this.datasetCanScanDefaultContext = null;
	}

	/** The scope supplied to the invocation root before any child input has been applied. */
	public ReadOnlyContext rootContext() {
		return rootContext;
	}

	/** The stable scope in which {@code node} evaluates its operation. */
	public ReadOnlyContext contextAt(final QueryModelNode node) {
		// A null node fails fast; the root itself needs no cache.
		Objects.requireNonNull(node, "node");
		if (node == root) {
			return rootContext;
		}
		Map<QueryModelNode, ReadOnlyContext> contexts = contextCache;
		if (contexts == null) {
			contexts = new IdentityHashMap<>();
			if (root != null) {
				contexts.put(root, rootContext);
			}
			contextCache = contexts;
		}
		final ReadOnlyContext cached = contexts.get(node);
		if (cached != null) {
			return cached;
		}

		// Materialize the uncached ancestor chain once, then derive each edge input top-down.
		final Deque<QueryModelNode> path = new ArrayDeque<>();
		QueryModelNode current = node;
		while (current != null && !contexts.containsKey(current)) {
			path.push(current);
			current = current.getParentNode();
		}
		// If no ancestor is cached, such as a node outside the root's tree, the walk starts from
		// rootContext at the topmost node, which then has no parent and keeps that scope.
		ReadOnlyContext inherited = current == null ? rootContext : contexts.get(current);
		while (!path.isEmpty()) {
			final QueryModelNode ancestor = path.pop();
			final QueryModelNode parent = ancestor.getParentNode();
			if (parent != null) {
				inherited = childInput(parent, ancestor, inherited);
			}
			contexts.put(ancestor, inherited);
		}
		return contexts.get(node);
	}

	/** Visits nodes whose value expressions/conditions are evaluated against their actual parent scope. */
	public void visitScoped(
			final QueryModelNode node,
			final ReadOnlyContext input,
			final ScopedNodeVisitor visitor) {
		// Pre-order walk; each child receives the scope its parent gives it through childInput, so
		// nested conditions see their real evaluation scope.
		if (!visitor.visit(node, input)) {
			return;
		}
		node.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(final QueryModelNode child) {
				visitScoped(child, childInput(node, child, input), visitor);
			}
		});
	}

	/** Facts describing the rows that may be produced by {@code expression} for {@code input}. */
	public OutputFacts outputFacts(final TupleExpr expression, final ReadOnlyContext input) {
		// Memoizes by identity of expression and input; transfer recursively fills the cache for
		// subtrees, so repeated questions about the same edge are answered once.
		Objects.requireNonNull(expression, "expression");
		Objects.requireNonNull(input, "input");
		final OutputKey key = new OutputKey(expression, input);
		final OutputFacts cached = outputCache == null ? null : outputCache.get(key);
		if (cached != null) {
			return cached;
		}

		final OutputFacts facts = transfer(expression, input);
		if (outputCache == null) {
			outputCache = new HashMap<>();
		}
		outputCache.put(key, facts);
		return facts;
	}

	/** Facts produced by {@code expression} in its stable input scope. */
	public OutputFacts outputFacts(final TupleExpr expression) {
		// Uses the node's stable scope from contextAt as input.
		return outputFacts(expression, contextAt(expression));
	}

	/** Reports {@link BindingState#UNKNOWN} for unnamed variables and for names outside a known binding domain. */
	public BindingState bindingState(final Var var, final ReadOnlyContext input) {
		// For example, with guaranteed {x}, maybe-bound {x, y} and a known domain, x is BOUND, y
		// POSSIBLY_BOUND and z UNBOUND; with an unknown domain z becomes UNKNOWN.
		Objects.requireNonNull(var, "var");
		Objects.requireNonNull(input, "input");
		if (var.hasValue()) {
			return BindingState.BOUND;
		}
		final String name = var.getName();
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
	 * The same check as the facts-based bindingFactsStableAt, but first requires source and
	 * destination to share a scope identity, so it never succeeds across a subquery or union scope
	 * boundary.
	 */
	public boolean bindingsStableAt(
			final Set<String> names,
			final ReadOnlyContext source,
			final ReadOnlyContext destinationInput,
			final OutputFacts destinationFacts,
			final OutputFacts crossedSiblingFacts) {
		return source.scopeIdentity == destinationInput.scopeIdentity
				&& bindingFactsStableAt(names, source, destinationInput, destinationFacts, crossedSiblingFacts);
	}

	/**
	 * Compares binding facts across a deliberate scope boundary. The proof requires the destination's output facts and
	 * the crossed sibling's possible outputs to be known.
	 */
	public boolean bindingFactsStableAt(
			final Set<String> names,
			final ReadOnlyContext source,
			final ReadOnlyContext destinationInput,
			final OutputFacts destinationFacts,
			final OutputFacts crossedSiblingFacts) {
		// Without complete destination facts or a known sibling output set, nothing is proved and
		// the answer is false.
		if (!destinationFacts.possibleOutputsKnown || !destinationFacts.guaranteedOutputsKnown
				|| crossedSiblingFacts != null && !crossedSiblingFacts.possibleOutputsKnown) {
			return false;
		}
		// Uses the analysis-level withOutput, so binding-assignment parameters restored above the
		// destination count in the comparison.
		final ReadOnlyContext destination = withOutput(destinationInput, destinationFacts);
		if (!bindingFactsEquivalent(names, source, destination)) {
			return false;
		}
		// For each name, a sibling that may bind it requires the destination to guarantee it, and
		// a sibling that overwrites it requires an equal fixed value on both sides. For example,
		// if the sibling overwrites x and the source fixes x to v, the destination must also fix x
		// to v.
		for (String name : names) {
			if (crossedSiblingFacts != null) {
				if (crossedSiblingFacts.possibleOutputs.contains(name)
						&& !destination.guaranteedNames.contains(name)) {
					return false;
				}

				// An overwritten binding is stable only when source and destination share the same fixed value.
				if (crossedSiblingFacts.overwrittenInputNames.contains(name)
						&& (source.fixedValues.get(name) == null
								|| !source.fixedValues.get(name).equals(destination.fixedValues.get(name)))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Set-based form used when sibling inputs are known as name sets; both contexts need known
	 * binding domains.
	 */
	public boolean bindingFactsStableAt(
			final Set<String> names,
			final ReadOnlyContext source,
			final ReadOnlyContext destination,
			final Set<String> possibleSiblingInputs,
			final Set<String> overwrittenSiblingInputs) {
		if (!source.bindingDomainKnown || !destination.bindingDomainKnown) {
			return false;
		}
		for (String name : names) {
			// A name guaranteed on both sides and possibly supplied by a non-overwriting sibling
			// is tied by the join relation, so its values need not be compared.
			final boolean relationallyConstrained = possibleSiblingInputs.contains(name)
					&& source.guaranteedNames.contains(name)
					&& destination.guaranteedNames.contains(name)
					&& !overwrittenSiblingInputs.contains(name);

			if (relationallyConstrained) {
				// Only visibility and possibility must agree; the value is constrained by the sibling relation.
				final boolean equal = source.visibleNames.contains(name) == destination.visibleNames.contains(name)
						&& source.maybeBoundNames.contains(name) == destination.maybeBoundNames.contains(name);
				if (!equal) {
					return false;
				}
				continue;
			}
			if (!bindingFactsEquivalent(Set.of(name), source, destination)) {
				return false;
			}

			// A sibling input that the source does not guarantee may differ at the destination.
			if (possibleSiblingInputs.contains(name) && !source.guaranteedNames.contains(name)) {
				return false;
			}

			// A sibling may write a different value for each otherwise identical input row.
			if (overwrittenSiblingInputs.contains(name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares visibility, possibility, guarantee, fixed value and kinds per name, treating a
	 * missing kind set as empty; external values and the scope identity are not compared.
	 */
	public boolean bindingFactsEquivalent(
			final Set<String> names,
			final ReadOnlyContext left,
			final ReadOnlyContext right) {
		for (String name : names) {
			if (left.visibleNames.contains(name) != right.visibleNames.contains(name)
					|| left.maybeBoundNames.contains(name) != right.maybeBoundNames.contains(name)
					|| left.guaranteedNames.contains(name) != right.guaranteedNames.contains(name)
					|| !Objects.equals(left.fixedValues.get(name), right.fixedValues.get(name))
					|| !(left.valueKinds.getOrDefault(name, Set.of())
							.equals(right.valueKinds.getOrDefault(name, Set.of())))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Gives the scope a join inserted in place of replacedNode would receive. For the right
	 * argument of a Join it uses the left sibling's output or possible sibling input directly,
	 * without consulting the join's algorithm name.
	 */
	public ReadOnlyContext contextForInsertedJoin(final TupleExpr replacedNode) {
		final QueryModelNode parent = replacedNode.getParentNode();
		if (parent == null) {
			return contextAt(replacedNode);
		}
		final ReadOnlyContext parentInput = contextAt(parent);
		if (parent instanceof Join join && replacedNode == join.getRightArg()) {
			return siblingInput(join.getLeftArg(), join.getRightArg(), parentInput, true);
		}
		return childInput(parent, replacedNode, parentInput);
	}

	/**
	 * Accepts only the invocation root, or any node when the root is null, then clears all caches.
	 */
	public void invalidate(TupleExpr changedRoot) {
		if (root != null && changedRoot != root) {
			throw new IllegalArgumentException("analysis invalidation must use the invocation root");
		}
		invalidate();
	}

	/**
	 * Some maps are cleared in place and others dropped; either way the next query recomputes
	 * them. The scope counter is not reset, so identities handed out after invalidation never
	 * equal earlier ones.
	 */
	public void invalidate() {
		if (contextCache != null) {
			contextCache.clear();
			if (root != null) {
				contextCache.put(root, rootContext);
			}
		}
		if (nullableContextSubtrees != null) {
			nullableContextSubtrees.clear();
		}
		graphBoundarySubtrees = null;
		differenceScopeSubtrees = null;
		modifierSubtrees = null;
		subqueryProjectionSubtrees = null;
		outputCache = null;
		resultSetModifierCache = null;
		childInputCache = null;
		leftJoinInputCache = null;
		if (scopeIdentities != null) {
			scopeIdentities.clear();
		}
	}

	/**
	 * Builder over a copy of the given context.
	 */
	MutableScope mutableScope(final ReadOnlyContext initial) {
		return new MutableScope(initial);
	}

	/**
	 * In binding-assignment mode, external parameters that the producer does not overwrite are
	 * added back as guaranteed with their fixed values and kinds. For example, with parameter x=v
	 * and a producer that overwrites only y, the frame above it again guarantees x fixed to v.
	 */
	private ReadOnlyContext withOutput(final ReadOnlyContext input, final OutputFacts facts) {
		final ReadOnlyContext frame = input.withOutput(facts);
		// Outside binding-assignment mode, or for unknown or empty facts, the plain frame is
		// returned.
		if (!bindingAssignment || !facts.possibleOutputsKnown || !facts.canProduceRows) {
			return frame;
		}
		// Assignment parameters stay bound above producers that do not overwrite them.
		final Map<String, Value> parameters = new HashMap<>(facts.inheritedInput.externalValues);
		parameters.keySet().removeAll(facts.overwrittenInputNames);
		if (parameters.isEmpty()) {
			return frame;
		}
		final Set<String> visible = new HashSet<>(frame.visibleNames);
		final Set<String> maybe = new HashSet<>(frame.maybeBoundNames);
		final Set<String> guaranteed = new HashSet<>(frame.guaranteedNames);
		final Map<String, Value> fixed = new HashMap<>(frame.fixedValues);
		final Map<String, Set<ValueKind>> kinds = new HashMap<>(frame.valueKinds);
		final Map<String, Value> external = new HashMap<>(frame.externalValues);
		final Set<String> externalGuaranteed = new HashSet<>(frame.externalGuaranteedNames);
		visible.addAll(parameters.keySet());
		maybe.addAll(parameters.keySet());
		guaranteed.addAll(parameters.keySet());
		fixed.putAll(parameters);
		external.putAll(parameters);
		externalGuaranteed.addAll(parameters.keySet());
		parameters.forEach((name, value) -> kinds.put(name, Set.of(valueKind(value))));
		return new ReadOnlyContext(visible, maybe, guaranteed, fixed, kinds, external, externalGuaranteed,
				frame.scopeIdentity, frame.bindingDomainKnown, frame.lateralInputs);
	}

	/** Variable names referenced by {@code expression}, split into direct, correlated and subquery-local names. */
	public Dependencies dependencies(final ValueExpr expression, final ReadOnlyContext input) {
		// Walks the expression with scoped inputs. Unvalued, non-constant named variables outside
		// subqueries are direct references, subquery variables are classified by
		// classifySubqueryReference, and possible outputs of binding-set assignments inside
		// subqueries are classified the same way.
		final Set<String> direct = new HashSet<>();
		final Set<String> correlated = new HashSet<>();
		final Set<String> local = new HashSet<>();
		visitScoped(expression, input, (node, nodeInput) -> {
			if (node instanceof Var var && !var.isConstant() && !var.hasValue() && var.getName() != null) {
				if (isWithinSubquery(var, expression)) {
					classifySubqueryReference(var.getName(), input, nodeInput, correlated, local);
				} else {
					direct.add(var.getName());
				}
			}
			if (node instanceof BindingSetAssignment assignment && isWithinSubquery(assignment, expression)) {
				final OutputFacts outputs = outputFacts(assignment, nodeInput);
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

	/**
	 * A name is correlated only when it may be bound both at the expression's input and at the
	 * node's own input; otherwise it is local to the subquery.
	 */
	private void classifySubqueryReference(
			final String name,
			final ReadOnlyContext dependencyInput,
			final ReadOnlyContext nodeInput,
			final Set<String> correlated,
			final Set<String> local) {
		if (dependencyInput.maybeBoundNames.contains(name) && nodeInput.maybeBoundNames.contains(name)) {
			correlated.add(name);
		} else {
			local.add(name);
		}
	}

	/**
	 * Walks up from the node until reaching the expression. Passing a subquery operator counts
	 * only when the node lies inside that operator's subquery, so operands outside the subquery
	 * are not treated as subquery references.
	 */
	private boolean isWithinSubquery(final QueryModelNode node, final ValueExpr expression) {
		for (QueryModelNode current = node; current != null; current = current.getParentNode()) {
			if (current instanceof SubQueryValueOperator subQuery && isDescendantOf(node, subQuery.getSubQuery())) {
				return true;
			}
			if (current == expression) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Includes the node itself as its own descendant.
	 */
	private boolean isDescendantOf(final QueryModelNode node, final QueryModelNode ancestor) {
		for (QueryModelNode current = node; current != null; current = current.getParentNode()) {
			if (current == ancestor) {
				return true;
			}
		}
		return false;
	}

	/** The input scope that {@code parent} supplies to {@code child} when {@code parent} receives {@code input}. */
	public ReadOnlyContext childInput(
			final QueryModelNode parent,
			final QueryModelNode child,
			final ReadOnlyContext input) {
		// Pass-through edges return the parent's input unchanged and skip the cache, so only edges
		// that derive a new scope are stored.
		if (passesInputThrough(parent, child)) {
			return input;
		}
		final ChildInputKey key = new ChildInputKey(parent, child, input);
		final ReadOnlyContext cached = childInputCache == null ? null : childInputCache.get(key);
		if (cached != null) {
			return cached;
		}
		final ReadOnlyContext result = computeChildInput(parent, child, input);
		if (childInputCache == null) {
			childInputCache = new HashMap<>();
		}
		childInputCache.put(key, result);
		return result;
	}

	/**
	 * Value-expression parents pass input to value children; an exact Filter passes it to its
	 * argument; an exact Join passes it to every child except the right argument. The exact class
	 * tests send subclasses through computeChildInput.
	 */
	private static boolean passesInputThrough(final QueryModelNode parent, final QueryModelNode child) {
		if (parent instanceof ValueExpr) {
			return !(parent instanceof TupleExpr) && !(child instanceof TupleExpr);
		}
		if (parent.getClass() == Filter.class) {
			return child != ((Filter) parent).getCondition();
		}
		return parent.getClass() == Join.class && child != ((Join) parent).getRightArg();
	}

	/**
	 * Chooses a rule by parent type in a fixed order; earlier branches shadow later ones, so a new
	 * operator type must be placed before any broader instanceof test that would match it.
	 */
	private ReadOnlyContext computeChildInput(
			final QueryModelNode parent,
			final QueryModelNode child,
			final ReadOnlyContext input) {
		// A graph clause's children see the same scope.
		if (parent instanceof Graph) {
			return input;
		}
		if (parent instanceof Filter filter) {
			if (child != filter.getCondition()) {
				return input;
			}
			// The condition sees the argument's output frame, then scopedFilterConditionInput
			// hides names the filter's scope excludes.
			final ReadOnlyContext conditionInput = withOutput(input, outputFacts(filter.getArg(), input));
			return scopedFilterConditionInput(filter, conditionInput);
		}
		if (parent instanceof Extension extension) {
			if (!(child instanceof ExtensionElem element)) {
				return input;
			}
			// An aggregate element sees the rows of the group it aggregates.
			final Group aggregateGroup = findAggregateGroup(extension.getArg(), element);
			if (aggregateGroup != null) {
				final ReadOnlyContext rowInput = contextAt(aggregateGroup.getArg());
				return withOutput(rowInput, outputFacts(aggregateGroup.getArg(), rowInput));
			}
			// Other elements see the argument's output plus every earlier element.
			final MutableScope scope = mutableScope(withOutput(input, outputFacts(extension.getArg(), input)));
			for (ExtensionElem previous : extension.getElements()) {
				if (previous == element) {
					break;
				}
				addExtensionElement(scope, previous);
			}
			return scope.snapshot();
		}
		if (parent instanceof LeftJoin leftJoin) {
			// Computed once per left join and input; the left argument and the optional side's
			// sibling input both start from it.
			final ReadOnlyContext leftJoinInput = leftJoinInput(leftJoin, input);
			if (child == leftJoin.getRightArg()) {
				if (TupleExprs.containsSubquery(leftJoin.getRightArg())
						|| subqueryObservesBindingsOf(leftJoin.getRightArg(), leftJoin.getLeftArg())) {
					// A subquery in the optional side, or one that observes the left side's names,
					// gets the same facts under a new scope identity.
					return input.withScopeIdentity(nextScopeId(leftJoin.getRightArg()));
				}
				if (requiresIndependentEvaluation(leftJoin.getRightArg())
						|| containsResultSetModifier(leftJoin.getRightArg(), input)) {
					// Independently evaluated or modified optional sides receive the left join's
					// raw input, without left rows or hidden-name removal.
					return input;
				}
				return siblingInput(leftJoin.getLeftArg(), leftJoin.getRightArg(), leftJoinInput, false);
			}
			if (child == leftJoin.getLeftArg()) {
				return leftJoinInput;
			}
			if (child == leftJoin.getCondition()) {
				final OutputFacts left = outputFacts(leftJoin.getLeftArg(), leftJoinInput);
				final ReadOnlyContext leftFrame = withOutput(leftJoinInput, left);
				final Set<String> conditionNames = VarNameCollector.process(leftJoin.getCondition());
				// If the left join's assured names cover every condition variable, the left frame
				// alone describes the condition's scope; otherwise the scope of matched rows from
				// both sides is used.
				if (leftJoin.getAssuredBindingNames().containsAll(conditionNames)) {
					return leftFrame;
				}
				final OutputFacts right = outputFacts(leftJoin.getRightArg(),
						childInput(leftJoin, leftJoin.getRightArg(), input));
				return withOutput(leftJoinInput, matchedLeftJoinFacts(left, right, leftJoinInput));
			}
			return input;
		}
		if (parent instanceof Lateral lateral && child == lateral.getRightArg()) {
			return lateralRightInput(lateral, input);
		}
		if (parent instanceof Window window && child == window.getArg()) {
			return input;
		}
		if (parent instanceof ArbitraryLengthPath path && child == path.getPathExpression()) {
			return input;
		}
		if (parent instanceof Join join) {
			if (child == join.getRightArg()) {
				return joinRightInput(join, input);
			}
			return input;
		}
		// When TupleExprs reports the union as a variable scope change, both branches share the
		// union's scope identity; otherwise they share the input unchanged.
		if (parent instanceof Union union) {
			return TupleExprs.isVariableScopeChange(union) ? input.withScopeIdentity(nextScopeId(union)) : input;
		}
		if (parent instanceof Difference || parent instanceof Intersection) {
			return input;
		}
		if (parent instanceof Projection projection && child == projection.getArg()) {
			final ReadOnlyContext selected = input
					.selectLateralProjectionInput(List.of(projection.getProjectionElemList()));
			// A subquery projection also starts a new scope identity after the lateral selection.
			return projection.isSubquery() ? selected.withScopeIdentity(nextScopeId(projection)) : selected;
		}
		if (parent instanceof MultiProjection multiProjection && child == multiProjection.getArg()) {
			return input.selectLateralProjectionInput(multiProjection.getProjections());
		}
		if (parent instanceof Group group) {
			if (child == group.getArg()) {
				return input;
			}
			if (child instanceof GroupElem) {
				// Grouping elements see the argument's output rows.
				return withOutput(input, outputFacts(group.getArg(), input));
			}
		}
		if (parent instanceof Order order && child instanceof OrderElem) {
			return withOutput(input, outputFacts(order.getArg(), input));
		}
		// These operators hand their input unchanged to the remaining children, such as their
		// argument or projection lists.
		if (parent instanceof QueryRoot || parent instanceof Distinct || parent instanceof Reduced
				|| parent instanceof Slice || parent instanceof Order || parent instanceof Projection
				|| parent instanceof MultiProjection || parent instanceof Service
				|| parent instanceof DescribeOperator) {
			return input;
		}
		if (parent instanceof Exists exists && child == exists.getSubQuery()) {
			return input.withScopeIdentity(nextScopeId(exists));
		}
		if (parent instanceof SubQueryValueOperator subQuery && child instanceof TupleExpr) {
			return input.withScopeIdentity(nextScopeId(subQuery));
		}
		// Any other unary operator's argument enters an unknown scope, so no binding fact is
		// claimed below it.
		if (parent instanceof UnaryTupleOperator unary && child == unary.getArg()) {
			return unknownChildInput(parent, input);
		}
		if (child instanceof TupleExpr) {
			return unknownChildInput(parent, input);
		}
		// Remaining value children share the parent's input.
		return input;
	}

	/**
	 * Example: with condition input visible {a, b, x}, external {x} and a scope naming {a}, hidden
	 * is {b, x}; with an automatic scope, external x stays and only b is hidden.
	 */
	private ReadOnlyContext scopedFilterConditionInput(
			final Filter filter,
			final ReadOnlyContext conditionInput) {
		if (bindingAssignment && filter.getConditionBindingScope().isAuto()) {
			return conditionInput;
		}
		final Filter.ConditionBindingScope scope = FilterBindingScope.resolve(filter);
		if (scope.retainsAllBindings()) {
			return conditionInput;
		}
		// Hide every binding that the condition's scope does not name.
		final Set<String> hidden = new HashSet<>(conditionInput.visibleNames);
		hidden.addAll(conditionInput.maybeBoundNames);
		hidden.addAll(conditionInput.guaranteedNames);
		hidden.addAll(conditionInput.externalValues.keySet());
		hidden.addAll(conditionInput.externalGuaranteedNames);
		hidden.removeAll(scope.bindingNames());
		// An automatic scope is applied when the filter runs, which keeps the query's initial bindings.
		if (filter.getConditionBindingScope().isAuto()) {
			hidden.removeAll(conditionInput.externalValues.keySet());
			hidden.removeAll(conditionInput.externalGuaranteedNames);
		}
		return conditionInput.without(hidden);
	}

	/**
	 * An algorithm name, when present, decides the right input: scoped left joins with overlapping
	 * nullable contexts get possible sibling input, input-only algorithms get the join's input,
	 * per-left-row algorithms get the left output frame, and any other name gets an unknown
	 * domain. Without a name, service, merge-join and scope-boundary cases are handled before the
	 * general sibling rule.
	 */
	private ReadOnlyContext joinRightInput(final Join join, final ReadOnlyContext input) {
		final TupleExpr right = join.getRightArg();
		final String algorithm = join.getAlgorithmName();
		if (algorithm != null && !algorithm.isEmpty()) {
			if ("ScopedLeftJoinIterator".equals(algorithm)
					&& maySelectSiblingInputs(join.getLeftArg(), right, true)) {
				return possibleSiblingInput(input, outputFacts(join.getLeftArg(), input));
			}
			if (INPUT_ONLY_JOIN_ALGORITHMS.contains(algorithm)) {
				return input;
			}
			if (LEFT_ROW_JOIN_ALGORITHMS.contains(algorithm)) {
				return withOutput(input, outputFacts(join.getLeftArg(), input));
			}
			// An unrecognized algorithm may feed the right side in any way.
			return input.withUnknownDomain();
		}
		if (right instanceof Service) {
			return withOutput(input, outputFacts(join.getLeftArg(), input));
		}
		if (join.isMergeJoin()) {
			return input;
		}
		// Right sides evaluated independently, containing result-set modifiers or differences, or
		// with subqueries observing left names, receive the join's input rather than left rows.
		if (isOutOfScopeForLeftBindings(right, input) || subqueryObservesBindingsOf(right, join.getLeftArg())) {
			return input;
		}
		return siblingInput(join.getLeftArg(), right, input, true);
	}

	/**
	 * When nullable context variables may let the left side's bindings select the right side's
	 * matches, the right side sees left outputs only as possible; otherwise it sees the left
	 * output frame.
	 */
	private ReadOnlyContext siblingInput(
			final TupleExpr left,
			final TupleExpr right,
			final ReadOnlyContext input,
			final boolean innerJoin) {
		final OutputFacts leftOutput = outputFacts(left, input);
		return maySelectSiblingInputs(left, right, innerJoin)
				? possibleSiblingInput(input, leftOutput)
				: withOutput(input, leftOutput);
	}

	/**
	 * Overwritten names are removed first, then the left side's possible outputs are added as
	 * possible only; an unknown left side turns the domain unknown instead.
	 */
	private ReadOnlyContext possibleSiblingInput(final ReadOnlyContext input, final OutputFacts leftOutput) {
		final ReadOnlyContext retained = input.without(leftOutput.overwrittenInputNames);
		return leftOutput.possibleOutputsKnown
				? retained.withPossibleInputs(leftOutput.possibleOutputs)
				: retained.withUnknownDomain();
	}

	/**
	 * Checks the right side against the left's names; for inner joins the left side is also
	 * checked against the right's names.
	 */
	private boolean maySelectSiblingInputs(final TupleExpr left, final TupleExpr right, final boolean innerJoin) {
		return overlapsNullableContexts(right, left) || innerJoin && overlapsNullableContexts(left, right);
	}

	/**
	 * True when the expression contains a nullable context variable whose name the sibling also
	 * binds.
	 */
	private boolean overlapsNullableContexts(final TupleExpr expression, final TupleExpr sibling) {
		return containsNullableContext(expression)
				&& observesNullableContext(expression, sibling.getBindingNames());
	}

	/**
	 * Service subtrees are not searched. The answer depends only on the subtree, so it is cached
	 * per node identity.
	 */
	private boolean containsNullableContext(final TupleExpr expression) {
		if (nullableContextSubtrees == null) {
			nullableContextSubtrees = new IdentityHashMap<>();
		}
		final Boolean cached = nullableContextSubtrees.get(expression);
		if (cached != null) {
			return cached;
		}
		boolean contains = false;
		if (expression instanceof StatementPattern statement) {
			contains = nullableContextBinding(statement) != null;
		} else if (!(expression instanceof Service)) {
			for (TupleExpr child : TupleExprs.getChildren(expression)) {
				if (containsNullableContext(child)) {
					contains = true;
					break;
				}
			}
		}
		nullableContextSubtrees.put(expression, contains);
		return contains;
	}

	/**
	 * Descends only into subtrees already known to contain a nullable context, and checks whether
	 * the context name is among the given names.
	 */
	private boolean observesNullableContext(final TupleExpr expression, final Set<String> names) {
		if (names.isEmpty() || !containsNullableContext(expression)) {
			return false;
		}
		if (expression instanceof StatementPattern statement) {
			return names.contains(nullableContextBinding(statement));
		}
		for (TupleExpr child : TupleExprs.getChildren(expression)) {
			if (observesNullableContext(child, names)) {
				return true;
			}
		}
		return false;
	}

	/** The context variable of {@code statement} that may stay unbound, or {@code null}. */
	private String nullableContextBinding(final StatementPattern statement) {
		// The dataset predicate can only narrow the set of nullable context names reported by
		// TupleExprs.
		final String name = TupleExprs.contextOnlyBindingName(statement);
		return name != null && (datasetCanScanDefaultContext == null || datasetCanScanDefaultContext.test(statement))
				? name
				: null;
	}

	/**
	 * Uses the parent's stable scope identity so repeated entries into the same scope compare
	 * equal.
	 */
	private ReadOnlyContext unknownChildInput(final QueryModelNode parent, final ReadOnlyContext input) {
		return input.enterUnknownScope(nextScopeId(parent));
	}

	/** Facts of the left-join rows where the optional side matched. */
	private OutputFacts matchedLeftJoinFacts(
			final OutputFacts left,
			final OutputFacts right,
			final ReadOnlyContext input) {
		// Rows where the optional side matched behave like a join: possible and guaranteed names
		// are unions of both sides. Unknown facts, or a side that cannot produce rows, make the
		// result unknown.
		if (!left.possibleOutputsKnown || !right.possibleOutputsKnown || !left.canProduceRows
				|| !right.canProduceRows) {
			return OutputFacts.unknown(input);
		}
		final Set<String> possible = union(left.possibleOutputs, right.possibleOutputs);
		final Set<String> guaranteed = union(left.guaranteedOutputs, right.guaranteedOutputs);
		final Set<String> overwritten = union(left.overwrittenInputNames, right.overwrittenInputNames);
		// Input names are retained unless a side outputs or overwrites them.
		final Set<String> retained = new HashSet<>(input.maybeBoundNames);
		retained.removeAll(possible);
		retained.removeAll(overwritten);
		return OutputFacts.known(possible, guaranteed, joinFixedValues(left, right, guaranteed),
				joinKinds(left, right, guaranteed), input, true, retained).withOverwrittenInputs(overwritten);
	}

	/**
	 * Cached with the same identity key shape as output facts.
	 */
	private ReadOnlyContext leftJoinInput(final LeftJoin leftJoin, final ReadOnlyContext input) {
		final OutputKey key = new OutputKey(leftJoin, input);
		final ReadOnlyContext cached = leftJoinInputCache == null ? null : leftJoinInputCache.get(key);
		if (cached != null) {
			return cached;
		}
		final ReadOnlyContext result = computeLeftJoinInput(leftJoin, input);
		if (leftJoinInputCache == null) {
			leftJoinInputCache = new HashMap<>();
		}
		leftJoinInputCache.put(key, result);
		return result;
	}

	/**
	 * Names used only by the optional side and condition are hidden. For example, a left side
	 * binding {s}, right side using {s, o} and condition using {z} hide {o, z}; in
	 * binding-assignment mode external guaranteed names are never hidden. Independently evaluated
	 * optional sides, or subqueries observing left names, keep the input whole.
	 */
	private ReadOnlyContext computeLeftJoinInput(final LeftJoin leftJoin, final ReadOnlyContext input) {
		if (requiresIndependentEvaluation(leftJoin.getRightArg())
				|| subqueryObservesBindingsOf(leftJoin.getRightArg(), leftJoin.getLeftArg())) {
			return input;
		}
		// Names used only by the optional side and its condition are hidden from the left-join input.
		final Set<String> optionalInputNames = new HashSet<>(VarNameCollector.process(leftJoin.getRightArg()));
		if (leftJoin.hasCondition()) {
			optionalInputNames.addAll(VarNameCollector.process(leftJoin.getCondition()));
		}
		optionalInputNames.removeAll(leftJoin.getLeftArg().getBindingNames());
		if (bindingAssignment) {
			optionalInputNames.removeAll(input.externalGuaranteedNames);
		}
		return input.without(optionalInputNames);
	}

	/**
	 * Searches for the Group whose aggregate names include the element's name, without crossing
	 * subquery projections, unions, differences, laterals or services.
	 */
	private Group findAggregateGroup(final TupleExpr expression, final ExtensionElem element) {
		if (!containsAggregate(element.getExpr())) {
			return null;
		}
		if (expression instanceof Group group) {
			return group.getAggregateBindingNames().contains(element.getName()) ? group : null;
		}
		if (expression instanceof Projection projection && projection.isSubquery()
				|| expression instanceof Union || expression instanceof Difference
				|| expression instanceof Lateral || expression instanceof Service) {
			return null;
		}
		for (TupleExpr child : TupleExprs.getChildren(expression)) {
			final Group group = findAggregateGroup(child, element);
			if (group != null) {
				return group;
			}
		}
		return null;
	}

	/**
	 * The flag stops descent once an aggregate is found.
	 */
	private boolean containsAggregate(final ValueExpr expression) {
		if (expression instanceof AggregateOperator) {
			return true;
		}
		final boolean[] found = { false };
		expression.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetUnaryValueOperator(final UnaryValueOperator operator) {
				if (operator instanceof AggregateOperator) {
					found[0] = true;
				} else if (!found[0]) {
					super.meetUnaryValueOperator(operator);
				}
			}
		});
		return found[0];
	}

	/**
	 * Any of these properties means the right side's result cannot be filtered by left-row
	 * bindings.
	 */
	private boolean isOutOfScopeForLeftBindings(final TupleExpr expression, final ReadOnlyContext input) {
		return requiresIndependentEvaluation(expression) || containsResultSetModifier(expression, input)
				|| containsDifferenceInScope(expression);
	}

	/**
	 * The structural check runs first, so expressions without any modifier skip the
	 * input-dependent cache entirely.
	 */
	private boolean containsResultSetModifier(final TupleExpr expression, final ReadOnlyContext input) {
		if (!containsModifierOperator(expression)) {
			return false;
		}
		final OutputKey key = new OutputKey(expression, input);
		final Boolean cached = resultSetModifierCache == null ? null : resultSetModifierCache.get(key);
		if (cached != null) {
			return cached;
		}
		final boolean result = computeContainsResultSetModifier(expression, input);
		if (resultSetModifierCache == null) {
			resultSetModifierCache = new HashMap<>();
		}
		resultSetModifierCache.put(key, result);
		return result;
	}

	/**
	 * Slices always count. Distinct and Reduced count unless every row provably binds exactly the
	 * same names, that is, known possible outputs equal known guaranteed outputs. Children of Join
	 * and LeftJoin are checked against the parent's own input rather than a derived child input.
	 */
	private boolean computeContainsResultSetModifier(final TupleExpr expression, final ReadOnlyContext input) {
		if (expression instanceof Service) {
			return false;
		}
		if (expression instanceof Slice) {
			return true;
		}
		if (expression instanceof Distinct || expression instanceof Reduced) {
			// Duplicate removal is harmless only when every row binds exactly the same names.
			final TupleExpr argument = ((UnaryTupleOperator) expression).getArg();
			final OutputFacts facts = outputFacts(argument, childInput(expression, argument, input));
			if (!facts.possibleOutputsKnown() || !facts.guaranteedOutputsKnown()
					|| !facts.possibleOutputs().equals(facts.guaranteedOutputs())) {
				return true;
			}
		}
		for (TupleExpr child : TupleExprs.getChildren(expression)) {
			final ReadOnlyContext childContext = expression instanceof Join || expression instanceof LeftJoin
					? input
					: childInput(expression, child, input);
			if (containsResultSetModifier(child, childContext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the subtree contains a subquery projection and TupleExprs reports that subquery as
	 * observing the sibling's binding names.
	 */
	private boolean subqueryObservesBindingsOf(final TupleExpr subtree, final TupleExpr sibling) {
		return containsSubqueryProjection(subtree)
				&& TupleExprs.subqueryObservesInjectedBindings(subtree, sibling.getBindingNames());
	}

	/**
	 * The visitor stops descending past the first subquery projection; the answer is cached per
	 * subtree.
	 */
	private boolean containsSubqueryProjection(final TupleExpr subtree) {
		if (subqueryProjectionSubtrees == null) {
			subqueryProjectionSubtrees = new IdentityHashMap<>();
		}
		final Boolean cached = subqueryProjectionSubtrees.get(subtree);
		if (cached != null) {
			return cached;
		}
		final boolean[] found = { false };
		subtree.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(false) {
			@Override
			public void meet(final Projection projection) {
				if (projection.isSubquery()) {
					found[0] = true;
				} else if (!found[0]) {
					super.meet(projection);
				}
			}
		});
		subqueryProjectionSubtrees.put(subtree, found[0]);
		return found[0];
	}

	/**
	 * Service subtrees are not searched; modifier nodes themselves answer without caching.
	 */
	private boolean containsModifierOperator(final TupleExpr expression) {
		if (expression instanceof Service) {
			return false;
		}
		if (expression instanceof Slice || expression instanceof Distinct || expression instanceof Reduced) {
			return true;
		}
		if (modifierSubtrees == null) {
			modifierSubtrees = new IdentityHashMap<>();
		}
		final Boolean cached = modifierSubtrees.get(expression);
		if (cached != null) {
			return cached;
		}
		boolean contains = false;
		for (TupleExpr child : TupleExprs.getChildren(expression)) {
			if (containsModifierOperator(child)) {
				contains = true;
				break;
			}
		}
		modifierSubtrees.put(expression, contains);
		return contains;
	}

	/**
	 * Lateral and Service subtrees are not searched.
	 */
	private boolean containsDifferenceInScope(final TupleExpr expression) {
		if (expression instanceof Difference) {
			return true;
		}
		if (expression instanceof Service || expression instanceof Lateral) {
			return false;
		}
		if (differenceScopeSubtrees == null) {
			differenceScopeSubtrees = new IdentityHashMap<>();
		}
		final Boolean cached = differenceScopeSubtrees.get(expression);
		if (cached != null) {
			return cached;
		}
		boolean contains = false;
		for (TupleExpr child : TupleExprs.getChildren(expression)) {
			if (containsDifferenceInScope(child)) {
				contains = true;
				break;
			}
		}
		differenceScopeSubtrees.put(expression, contains);
		return contains;
	}

	/**
	 * Services are never treated as independently evaluated here, even if they contain subqueries
	 * or graph clauses.
	 */
	private boolean requiresIndependentEvaluation(final TupleExpr expression) {
		return !(expression instanceof Service) && (TupleExprs.isVariableScopeChange(expression)
				|| TupleExprs.containsSubquery(expression) || containsGraphBoundary(expression));
	}

	/**
	 * Cached per subtree; services stop the search.
	 */
	private boolean containsGraphBoundary(final TupleExpr expression) {
		if (expression instanceof Graph) {
			return true;
		}
		if (expression instanceof Service) {
			return false;
		}
		if (graphBoundarySubtrees == null) {
			graphBoundarySubtrees = new IdentityHashMap<>();
		}
		final Boolean cached = graphBoundarySubtrees.get(expression);
		if (cached != null) {
			return cached;
		}
		boolean contains = false;
		for (TupleExpr child : TupleExprs.getChildren(expression)) {
			if (containsGraphBoundary(child)) {
				contains = true;
				break;
			}
		}
		graphBoundarySubtrees.put(expression, contains);
		return contains;
	}

	/** A scope identity that is stable per scope node until the analysis is invalidated. */
	private long nextScopeId(final QueryModelNode scope) {
		// The counter is atomic, but the identity map is a plain IdentityHashMap.
		if (scopeIdentities == null) {
			scopeIdentities = new IdentityHashMap<>();
		}
		return scopeIdentities.computeIfAbsent(scope, ignored -> nextScopeIdentity.getAndIncrement());
	}

	/**
	 * Computes output facts per operator kind. Each branch first obtains its children's facts
	 * through outputFacts with the right child input, then combines possible and guaranteed names,
	 * fixed values, kinds, row possibility and overwritten names. Operators not listed fall back
	 * to unknown facts.
	 */
	private OutputFacts transfer(final TupleExpr expression, final ReadOnlyContext input) {
		if (expression instanceof Graph graph) {
			final OutputFacts child = outputFacts(graph.getArg(), input);
			if (child.possibleOutputsKnown && child.guaranteedOutputsKnown) {
				final Set<String> possible = new HashSet<>(child.possibleOutputs);
				final Set<String> guaranteed = new HashSet<>(child.guaranteedOutputs);
				final Map<String, Value> fixed = new HashMap<>(child.fixedValues);
				final Map<String, Set<ValueKind>> kinds = new HashMap<>(child.valueKinds);
				final Var name = graph.getGraphName();
				// A variable graph name is guaranteed with kinds IRI or blank node, and fixed when
				// the variable or the input supplies a value.
				if (!name.isConstant()) {
					possible.add(name.getName());
					guaranteed.add(name.getName());
					final Value value = name.hasValue() ? name.getValue() : input.fixedValues.get(name.getName());
					if (value != null) {
						fixed.put(name.getName(), value);
					}
					kinds.put(name.getName(), Set.of(ValueKind.IRI, ValueKind.BNODE));
				}
				return OutputFacts.known(possible, guaranteed, fixed, kinds, input, child.canProduceRows)
						.withOverwrittenInputs(child.overwrittenInputNames);
			}
			return OutputFacts.unknown(input);
		}
		if (expression instanceof EmptySet) {
			return OutputFacts.knownEmpty(input);
		}
		if (expression instanceof SingletonSet) {
			return OutputFacts.known(Set.of(), Set.of(), Map.of(), Map.of(), input, true);
		}
		if (expression instanceof StatementPattern statement) {
			final Set<String> names = variableNames(statement.getVarList());
			final Map<String, Value> fixed = fixedFromVars(statement.getVarList(), input);
			final String nullableContext = nullableContextBinding(statement);
			final Set<String> guaranteed;
			// A nullable context variable is guaranteed only when the input already guarantees it.
			if (nullableContext == null || input.guaranteedNames.contains(nullableContext)) {
				guaranteed = names;
			} else {
				guaranteed = new HashSet<>(names);
				guaranteed.remove(nullableContext);
			}
			return OutputFacts.known(names, guaranteed, fixed, kindsFromValues(fixed), input, true);
		}
		if (expression instanceof ZeroLengthPath path) {
			final Set<String> names = variableNames(path.getVarList());
			final Set<String> guaranteed = new HashSet<>(names);
			// If an endpoint may be bound, the path can match without binding a context, so the
			// context variable is not guaranteed.
			if (zeroLengthEndpointMayBeBound(path.getSubjectVar(), path.getObjectVar(), input)) {
				guaranteed.removeAll(variableNames(path.getContextVar()));
			}
			return OutputFacts.known(names, guaranteed, Map.of(), Map.of(), input, true);
		}
		if (expression instanceof ArbitraryLengthPath path) {
			final Set<String> possible = variableNames(
					path.getSubjectVar(), path.getObjectVar(), path.getContextVar());
			final Set<String> guaranteed = new HashSet<>(possible);
			if (path.getMinLength() == 0 && zeroLengthEndpointMayBeBound(
					path.getSubjectVar(), path.getObjectVar(), input)) {
				guaranteed.removeAll(variableNames(path.getContextVar()));
			}
			final Map<String, Value> fixed = fixedFromVars(input,
					path.getSubjectVar(), path.getObjectVar(), path.getContextVar());
			if (path.getPathExpression() != null) {
				final OutputFacts pathFacts = outputFacts(path.getPathExpression(), input);
				if (!pathFacts.possibleOutputsKnown) {
					return OutputFacts.unknown(input);
				}
				possible.addAll(pathFacts.possibleOutputs);
				// With minimum length 0 the path can match without evaluating its expression, so
				// only a minimum of at least 1 adds the expression's guarantees and values.
				if (path.getMinLength() > 0) {
					guaranteed.addAll(pathFacts.guaranteedOutputs);
					fixed.putAll(pathFacts.fixedValues);
				}
			}
			return OutputFacts.known(possible, guaranteed, fixed, kindsFromValues(fixed), input, true);
		}
		if (expression instanceof TripleRef triple) {
			final Set<String> names = variableNames(triple.getVarList());
			final Map<String, Value> fixed = fixedFromVars(triple.getVarList(), input);
			return OutputFacts.known(names, names, fixed, kindsFromValues(fixed), input, true);
		}
		if (expression instanceof BindingSetAssignment assignment) {
			return assignmentFacts(assignment, input);
		}
		if (expression instanceof Projection projection) {
			final OutputFacts child = outputFacts(projection.getArg(),
					childInput(projection, projection.getArg(), input));
			if (!child.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			// Unknown child facts make the projection unknown; otherwise project maps child names
			// to projected names.
			return project(child, projection.getProjectionElemList(), input, includesParentBindings(projection));
		}
		if (expression instanceof MultiProjection multiProjection) {
			return multiProjectionFacts(multiProjection, input);
		}
		if (expression instanceof Extension extension) {
			return extensionFacts(extension, input);
		}
		if (expression instanceof Filter filter) {
			final OutputFacts child = outputFacts(filter.getArg(),
					childInput(filter, filter.getArg(), input));
			if (child.isKnownEmpty()) {
				// A filter over no rows remains empty.
				return child;
			}
			if (!child.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			return filterFacts(child, filter.getCondition(), input);
		}
		if (expression instanceof LeftJoin leftJoin) {
			final OutputFacts left = outputFacts(leftJoin.getLeftArg(),
					childInput(leftJoin, leftJoin.getLeftArg(), input));
			final ReadOnlyContext rightInput = childInput(leftJoin, leftJoin.getRightArg(), input);
			final OutputFacts right = outputFacts(leftJoin.getRightArg(), rightInput);
			// Left join rows always carry left guarantees only; right names are merely possible,
			// and row possibility follows the left side.
			if (!left.possibleOutputsKnown || !right.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			final Set<String> guaranteed = new HashSet<>(left.guaranteedOutputs);
			final Map<String, Value> fixed = leftJoinFixedValues(left, right, guaranteed);
			final Map<String, Set<ValueKind>> kinds = leftJoinValueKinds(left, right, guaranteed);
			final Set<String> overwritten = union(
					left.overwrittenInputNames, right.overwrittenInputNames);
			return OutputFacts.known(union(left.possibleOutputs, right.possibleOutputs),
					guaranteed, fixed, kinds, input, left.canProduceRows)
					.withOverwrittenInputs(overwritten);
		}
		if (expression instanceof Union union) {
			final OutputFacts left = outputFacts(union.getLeftArg(),
					childInput(union, union.getLeftArg(), input));
			final OutputFacts right = outputFacts(union.getRightArg(),
					childInput(union, union.getRightArg(), input));
			// A known-empty branch contributes no rows, so the other branch's facts are re-based
			// on this input. For example, an empty left branch with a right branch guaranteeing
			// {x} keeps {x} guaranteed rather than intersecting with nothing.
			if (left.isKnownEmpty() || right.isKnownEmpty()) {
				final OutputFacts live = left.isKnownEmpty() ? right : left;
				return live.possibleOutputsKnown
						? OutputFacts.known(live.possibleOutputs, live.guaranteedOutputs, live.fixedValues,
								live.valueKinds, input, live.canProduceRows, live.retainedInputNames)
								.withOverwrittenInputs(live.overwrittenInputNames)
						: OutputFacts.unknown(input);
			}
			if (!left.possibleOutputsKnown || !right.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			// Both branches must guarantee a name for the union to guarantee it.
			final Set<String> guaranteed = intersection(left.guaranteedOutputs, right.guaranteedOutputs);
			final Set<String> overwritten = union(left.overwrittenInputNames, right.overwrittenInputNames);
			return OutputFacts.known(union(left.possibleOutputs, right.possibleOutputs),
					guaranteed, unionFixedValues(left, right, guaranteed),
					unionKinds(left, right, guaranteed), input,
					left.canProduceRows || right.canProduceRows,
					intersection(left.retainedInputNames, right.retainedInputNames))
					.withOverwrittenInputs(overwritten);
		}
		if (expression instanceof Intersection intersection) {
			final OutputFacts left = outputFacts(intersection.getLeftArg(),
					childInput(intersection, intersection.getLeftArg(), input));
			final OutputFacts right = outputFacts(intersection.getRightArg(),
					childInput(intersection, intersection.getRightArg(), input));
			if (!left.possibleOutputsKnown || !right.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			// Only names both sides may output can appear in intersected rows.
			final Set<String> possible = intersection(left.possibleOutputs, right.possibleOutputs);
			final Set<String> guaranteed = intersection(left.guaranteedOutputs, right.guaranteedOutputs);
			final Set<String> overwritten = union(left.overwrittenInputNames, right.overwrittenInputNames);
			return OutputFacts.known(possible, guaranteed, joinFixedValues(left, right, guaranteed),
					joinKinds(left, right, guaranteed), input,
					left.canProduceRows && right.canProduceRows, left.retainedInputNames)
					.withOverwrittenInputs(overwritten);
		}
		if (expression instanceof Difference difference) {
			final OutputFacts left = outputFacts(difference.getLeftArg(),
					childInput(difference, difference.getLeftArg(), input));
			// The result is the left argument's facts object itself, built against the left
			// child's input.
			return left;
		}
		if (expression instanceof Join join) {
			final OutputFacts left = outputFacts(join.getLeftArg(), childInput(join, join.getLeftArg(), input));
			final OutputFacts right = outputFacts(join.getRightArg(), childInput(join, join.getRightArg(), input));
			if (!left.possibleOutputsKnown || !right.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			final Set<String> possible = unionOf(left.possibleOutputs, right.possibleOutputs);
			// When both sides guarantee all their outputs, the union of possible names is reused
			// as the guaranteed set.
			final Set<String> guaranteed = left.guaranteedOutputs == left.possibleOutputs
					&& right.guaranteedOutputs == right.possibleOutputs
					? possible
					: unionOf(left.guaranteedOutputs, right.guaranteedOutputs);
			final Set<String> overwritten = unionOf(left.overwrittenInputNames, right.overwrittenInputNames);
			// A join can produce rows only when both sides can.
			return OutputFacts.known(possible, guaranteed, joinFixedValues(left, right, guaranteed),
					joinKinds(left, right, guaranteed), input, left.canProduceRows && right.canProduceRows,
					left.retainedInputNames)
					.withOverwrittenInputs(overwritten);
		}
		if (expression instanceof Lateral lateral) {
			final OutputFacts left = outputFacts(lateral.getLeftArg(),
					childInput(lateral, lateral.getLeftArg(), input));
			final ReadOnlyContext rightInput = childInput(lateral, lateral.getRightArg(), input);
			final OutputFacts right = outputFacts(lateral.getRightArg(), rightInput);
			if (!left.possibleOutputsKnown || !right.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			final Set<String> guaranteed = union(left.guaranteedOutputs, right.guaranteedOutputs);
			final Set<String> overwritten = union(
					left.overwrittenInputNames, right.overwrittenInputNames);
			return OutputFacts.known(union(left.possibleOutputs, right.possibleOutputs),
					guaranteed, joinFixedValues(left, right, guaranteed),
					joinKinds(left, right, guaranteed), input,
					left.canProduceRows && right.canProduceRows).withOverwrittenInputs(overwritten);
		}
		if (expression instanceof Group group) {
			final ReadOnlyContext rowInput = childInput(group, group.getArg(), input);
			final OutputFacts child = outputFacts(group.getArg(), rowInput);
			if (!child.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			final Set<String> possible = new HashSet<>(group.getGroupBindingNames());
			possible.addAll(group.getAggregateBindingNames());
			// Only grouping names the argument guarantees stay guaranteed; aggregate results are
			// possible but never guaranteed.
			final Set<String> guaranteed = intersection(guaranteedAfter(child), group.getGroupBindingNames());
			final Map<String, Value> fixed = retain(fixedValuesAfter(child), guaranteed);
			final Map<String, Set<ValueKind>> kinds = retainKinds(valueKindsAfter(child), guaranteed);
			final Set<String> overwritten = new HashSet<>(child.overwrittenInputNames);
			overwritten.retainAll(possible);
			// In binding-assignment mode aggregate names count as overwritten; otherwise every
			// output name the input may bind counts, since grouping replaces it.
			if (bindingAssignment) {
				overwritten.addAll(group.getAggregateBindingNames());
			} else {
				for (String name : possible) {
					if (input.maybeBoundNames.contains(name)) {
						overwritten.add(name);
					}
				}
			}
			// An ungrouped aggregate always returns one row, even for an empty input.
			final boolean canProduceRows = group.getGroupBindingNames().isEmpty() || child.canProduceRows;
			return OutputFacts.known(possible, guaranteed, fixed, kinds, input, canProduceRows)
					.withOverwrittenInputs(overwritten);
		}
		if (expression instanceof TupleFunctionCall call) {
			// The result variables may be bound; none of them is guaranteed.
			return OutputFacts.known(variableNames(call.getResultVars()), Set.of(), Map.of(), Map.of(), input, true);
		}
		if (expression instanceof Service service) {
			final OutputFacts child = outputFacts(service.getServiceExpr(),
					childInput(service, service.getServiceExpr(), input));
			if (!child.possibleOutputsKnown) {
				return OutputFacts.unknown(input);
			}
			// A silent service may yield rows without its bindings, so nothing stays guaranteed; a
			// non-silent one keeps its child's facts.
			return service.isSilent()
					? OutputFacts.known(child.possibleOutputs, Set.of(), Map.of(), Map.of(), input, true)
					: child;
		}
		// These operators do not change which names rows bind, so their argument's facts are
		// returned as is.
		if (expression instanceof Distinct || expression instanceof Reduced
				|| expression instanceof Slice || expression instanceof Order
				|| expression instanceof QueryRoot) {
			return outputFacts(((UnaryTupleOperator) expression).getArg(),
					childInput(expression, ((UnaryTupleOperator) expression).getArg(), input));
		}
		return OutputFacts.unknown(input);
	}

	/**
	 * Scans every row, tracking each name's first value, whether its value varies, and the last
	 * row number through which it appeared on every row. For rows {x=a, y=b}, {x=a}, {x=c, y=b}, x
	 * is present through row 3 and so guaranteed but varying, hence not fixed; y stops at row 1,
	 * so it is only possible.
	 */
	private OutputFacts assignmentFacts(BindingSetAssignment assignment, ReadOnlyContext input) {
		// A single-use iterable can be consumed by execution; analysis must therefore remain conservative.
		if (!assignment.hasRepeatableBindingSets()) {
			return OutputFacts.unknown(input);
		}

		final Map<String, AssignmentColumn> columns = new HashMap<>();
		long rows = 0;
		for (BindingSet row : assignment.getBindingSets()) {
			rows++;
			for (String name : row.getBindingNames()) {
				final Value value = row.getValue(name);
				if (value == null) {
					continue;
				}
				AssignmentColumn column = columns.get(name);
				if (column == null) {
					column = new AssignmentColumn(value);
					columns.put(name, column);
				} else if (!column.firstValue.equals(value)) {
					column.varying = true;
				}
				// A name first seen after row 1 starts at 0 and never catches up, so it can never
				// become guaranteed.
				if (column.presentThrough == rows - 1) {
					column.presentThrough = rows;
				}
			}
		}
		// No rows at all means the assignment is known empty.
		if (rows == 0) {
			return OutputFacts.knownEmpty(input);
		}

		final Set<String> guaranteed = new HashSet<>();
		final Map<String, Value> fixed = new HashMap<>();
		final Map<String, Set<ValueKind>> kinds = new HashMap<>();
		for (Map.Entry<String, AssignmentColumn> entry : columns.entrySet()) {
			final AssignmentColumn column = entry.getValue();
			if (column.presentThrough == rows) {
				final String name = entry.getKey();
				guaranteed.add(name);
				if (!column.varying) {
					fixed.put(name, column.firstValue);
					kinds.put(name, Set.of(valueKind(column.firstValue)));
				}
			}
		}
		return OutputFacts.known(columns.keySet(), guaranteed, fixed, kinds, input, true);
	}

	/**
	 * Per-name state for assignmentFacts; firstValue decides fixedness when varying stays false.
	 */
	private static final class AssignmentColumn {
		final Value firstValue;
		long presentThrough;
		boolean varying;

		AssignmentColumn(final Value firstValue) {
			this.firstValue = firstValue;
		}
	}

	/**
	 * Elements are applied in order to a scope built from the argument's output. For BIND("x" AS
	 * ?a) followed by BIND(?a AS ?b), a is guaranteed with that literal, and b then reads a as
	 * guaranteed with the same fixed value.
	 */
	private OutputFacts extensionFacts(final Extension extension, final ReadOnlyContext input) {
		final OutputFacts base = outputFacts(extension.getArg(),
				childInput(extension, extension.getArg(), input));
		if (base.isKnownEmpty()
				|| extension.getElements().stream().noneMatch(TupleExprs::isEvaluatedExtensionElement)) {
			return base;
		}

		// Each evaluated element overwrites any input binding of the same name.
		final Set<String> overwritten = new HashSet<>(base.overwrittenInputNames);
		for (ExtensionElem element : extension.getElements()) {
			if (TupleExprs.isEvaluatedExtensionElement(element) && element.getName() != null) {
				overwritten.add(element.getName());
			}
		}

		// Even unknown facts record the element names as overwritten, so stability checks treat
		// them as replaced.
		if (!base.possibleOutputsKnown) {
			return OutputFacts.unknown(input).withOverwrittenInputs(overwritten);
		}

		// Elements are evaluated left to right, each seeing the ones before it.
		final MutableScope scope = mutableScope(withOutput(input, base));
		final Set<String> possible = new HashSet<>(base.possibleOutputs);
		final Set<String> guaranteed = new HashSet<>(base.guaranteedOutputs);
		final Map<String, Value> fixed = new HashMap<>(base.fixedValues);
		final Map<String, Set<ValueKind>> kinds = new HashMap<>(base.valueKinds);
		for (ExtensionElem element : extension.getElements()) {
			final String name = element.getName();
			if (name != null && !TupleExprs.isEvaluatedExtensionElement(element)) {
				continue;
			}
			if (name == null) {
				continue;
			}
			final ValueExprFacts expressionFacts = expressionFacts(element.getExpr(), scope.snapshot());
			possible.add(name);
			// Earlier facts about the name are cleared before applying the new expression's facts,
			// so a re-bound name never keeps a stale value or kind.
			guaranteed.remove(name);
			fixed.remove(name);
			kinds.remove(name);
			scope.remove(name);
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
		return OutputFacts.known(possible, guaranteed, fixed, kinds, input,
				base.canProduceRows, base.retainedInputNames)
				.withOverwrittenInputs(overwritten);
	}

	/**
	 * Applies one evaluated element to the scope the next element will see; unnamed or
	 * non-evaluated elements change nothing.
	 */
	private void addExtensionElement(
			final MutableScope scope,
			final ExtensionElem element) {
		final String name = element.getName();
		if (name == null || !TupleExprs.isEvaluatedExtensionElement(element)) {
			return;
		}
		final ValueExprFacts facts = expressionFacts(element.getExpr(), scope.snapshot());
		scope.remove(name);
		if (facts.guaranteed) {
			scope.bind(name, facts.fixedValue, facts.kinds);
		} else {
			scope.possible(name);
		}
	}

	/**
	 * Row possibility is reported as true for any child that is not known empty; the condition is
	 * never judged unsatisfiable.
	 */
	private OutputFacts filterFacts(
			final OutputFacts child,
			final ValueExpr condition,
			final ReadOnlyContext input) {
		if (!mayAddFilterFacts(condition)) {
			return OutputFacts.known(child.possibleOutputs, child.guaranteedOutputs, child.fixedValues,
					child.valueKinds, input, true, child.retainedInputNames)
					.withOverwrittenInputs(child.overwrittenInputNames);
		}
		final Set<String> guaranteed = new HashSet<>(child.guaranteedOutputs);
		final Map<String, Value> fixed = new HashMap<>(child.fixedValues);
		final Map<String, Set<ValueKind>> kinds = new HashMap<>(child.valueKinds);
		applyFilterFacts(condition, child.possibleOutputs, guaranteed, fixed, kinds);
		return OutputFacts.known(child.possibleOutputs, guaranteed, fixed, kinds, input, true,
				child.retainedInputNames)
				.withOverwrittenInputs(child.overwrittenInputNames);
	}

	/**
	 * Only conjunctions of bound checks and term-type tests can add guarantees; any other
	 * condition keeps the child's facts.
	 */
	private static boolean mayAddFilterFacts(final ValueExpr condition) {
		if (condition instanceof And and) {
			return mayAddFilterFacts(and.getLeftArg()) || mayAddFilterFacts(and.getRightArg());
		}
		return condition instanceof Bound
				|| condition instanceof IsBNode
				|| condition instanceof IsLiteral
				|| condition instanceof IsNumeric
				|| condition instanceof IsResource
				|| condition instanceof IsTriple
				|| condition instanceof IsURI;
	}

	/**
	 * Conjunctions apply both sides. A bound check or type test on an unvalued variable the child
	 * may output makes it guaranteed, and a type test also replaces its kinds. For example,
	 * isIRI(?x) guarantees x with kinds {IRI}. Disjunctions and negations add nothing.
	 */
	private void applyFilterFacts(
			final ValueExpr condition,
			final Set<String> possible,
			final Set<String> guaranteed,
			final Map<String, Value> fixed,
			final Map<String, Set<ValueKind>> kinds) {
		if (condition instanceof And and) {
			applyFilterFacts(and.getLeftArg(), possible, guaranteed, fixed, kinds);
			applyFilterFacts(and.getRightArg(), possible, guaranteed, fixed, kinds);
			return;
		}
		if (condition instanceof Bound bound
				&& bound.getArg() instanceof Var var
				&& !var.hasValue()
				&& possible.contains(var.getName())) {
			guaranteed.add(var.getName());
			return;
		}
		if (condition instanceof IsBNode || condition instanceof IsLiteral
				|| condition instanceof IsNumeric || condition instanceof IsResource
				|| condition instanceof IsTriple || condition instanceof IsURI) {
			final ValueExpr arg = ((UnaryValueOperator) condition).getArg();
			if (arg instanceof Var var && !var.hasValue() && possible.contains(var.getName())) {
				guaranteed.add(var.getName());
				kinds.put(var.getName(), switch (condition) {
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
	 * Derives whether an expression always yields a value, its fixed value and its kinds.
	 * Constants and valued variables are fixed; a visible variable is guaranteed only if the scope
	 * guarantees it; bound checks and type tests give literals; str, concat and strdt are
	 * recognized in limited cases. Everything else is unknown.
	 */
	private ValueExprFacts expressionFacts(final ValueExpr expression, final ReadOnlyContext input) {
		if (expression instanceof ValueConstant constant) {
			return new ValueExprFacts(true, constant.getValue(), Set.of(valueKind(constant.getValue())));
		}
		if (expression instanceof Var var) {
			if (var.hasValue()) {
				return new ValueExprFacts(true, var.getValue(), Set.of(valueKind(var.getValue())));
			}
			if (var.getName() != null && input.visibleNames.contains(var.getName())) {
				if (input.guaranteedNames.contains(var.getName())) {
					return new ValueExprFacts(true, input.fixedValues.get(var.getName()),
							input.valueKinds.getOrDefault(var.getName(), Set.of()));
				}
				return ValueExprFacts.unknown();
			}
			// A name not visible to the expression is still accepted when the scope guarantees it.
			if (var.getName() != null && input.guaranteedNames.contains(var.getName())) {
				return new ValueExprFacts(true, input.fixedValues.get(var.getName()),
						input.valueKinds.getOrDefault(var.getName(), Set.of()));
			}
			return ValueExprFacts.unknown();
		}
		if (expression instanceof Bound) {
			return new ValueExprFacts(true, null, Set.of(ValueKind.LITERAL));
		}
		if (expression instanceof IsBNode || expression instanceof IsLiteral || expression instanceof IsNumeric
				|| expression instanceof IsResource || expression instanceof IsTriple || expression instanceof IsURI) {
			// A type test over an argument that always has a value always yields a literal, with
			// no fixed value.
			final ValueExprFacts argument = expressionFacts(((UnaryValueOperator) expression).getArg(), input);
			return argument.guaranteed
					? new ValueExprFacts(true, null, Set.of(ValueKind.LITERAL))
					: ValueExprFacts.unknown();
		}
		if (expression instanceof Str str) {
			final ValueExprFacts argument = expressionFacts(str.getArg(), input);
			if (argument.guaranteed && !argument.kinds.isEmpty()
					&& argument.kinds.stream().allMatch(this::strAccepts)) {
				return new ValueExprFacts(true, null, Set.of(ValueKind.LITERAL));
			}
		}
		if (expression instanceof FunctionCall call) {
			// Fixed only when every argument has a fixed xsd:string literal value. For example,
			// arguments "ab" and "cd" give the fixed literal "abcd"; any other argument makes the
			// result unknown.
			if (FN.CONCAT.toString().equals(call.getURI())) {
				final StringBuilder label = new StringBuilder();
				for (ValueExpr argument : call.getArgs()) {
					final Value fixed = expressionFacts(argument, input).fixedValue;
					if (fixed instanceof Literal literal
							&& literal.getCoreDatatype() == CoreDatatype.XSD.STRING) {
						label.append(literal.getLabel());
						continue;
					}
					return ValueExprFacts.unknown();
				}
				return new ValueExprFacts(true,
						SimpleValueFactory.getInstance().createLiteral(label.toString()),
						Set.of(ValueKind.LITERAL));
			}
			if ("STRDT".equals(call.getURI()) && call.getArgs().size() == 2) {
				final Value lexical = expressionFacts(call.getArgs().get(0), input).fixedValue;
				final Value datatype = expressionFacts(call.getArgs().get(1), input).fixedValue;
				// A string lexical form valid for a non-language-string datatype always yields a
				// literal; its value is not computed.
				if (lexical instanceof Literal literal
						&& literal.getCoreDatatype() == CoreDatatype.XSD.STRING
						&& datatype instanceof IRI iri
						&& !CoreDatatype.RDF.LANGSTRING.getIri().equals(iri)
						&& !CoreDatatype.RDF.DIRLANGSTRING.getIri().equals(iri)
						&& XMLDatatypeUtil.isValidValue(literal.getLabel(), iri)) {
					return new ValueExprFacts(true, null, Set.of(ValueKind.LITERAL));
				}
			}
		}
		if (expression instanceof AggregateOperator) {
			return ValueExprFacts.unknown();
		}
		return ValueExprFacts.unknown();
	}

	/**
	 * Blank nodes and unknown kinds are excluded, so str over them is not treated as always
	 * yielding a value.
	 */
	private boolean strAccepts(final ValueKind kind) {
		return kind == ValueKind.IRI || kind == ValueKind.LITERAL || kind == ValueKind.TRIPLE;
	}

	/**
	 * Maps each projection element from its source name to its projected name. A name counts if
	 * the child may output it or the input may bind it. A fixed value is taken from the child when
	 * the child guarantees it, from the input when only the input guarantees it, or when both
	 * agree. For example, ?x AS ?y with the child guaranteeing x fixed to v gives y guaranteed and
	 * fixed to v.
	 */
	private OutputFacts project(
			final OutputFacts child,
			final ProjectionElemList projections,
			final ReadOnlyContext input,
			final boolean includeParentBindings) {
		// Retained inputs of the child count as child outputs for the projection.
		final Set<String> childPossible = new HashSet<>(child.possibleOutputs);
		childPossible.addAll(child.retainedInputNames);
		final Set<String> childGuaranteed = new HashSet<>(child.guaranteedOutputs);
		final Set<String> retainedGuaranteed = new HashSet<>(child.retainedInputNames);
		retainedGuaranteed.retainAll(child.inheritedInput.guaranteedNames);
		childGuaranteed.addAll(retainedGuaranteed);
		final Map<String, Value> childFixed = new HashMap<>(child.fixedValues);
		final Map<String, Set<ValueKind>> childKinds = new HashMap<>(child.valueKinds);
		for (String name : child.retainedInputNames) {
			final Value value = child.inheritedInput.fixedValues.get(name);
			if (value != null) {
				childFixed.put(name, value);
			}
			final Set<ValueKind> valueKinds = child.inheritedInput.valueKinds.get(name);
			if (valueKinds != null) {
				childKinds.put(name, valueKinds);
			}
		}
		final Set<String> possible = new HashSet<>();
		final Set<String> guaranteed = new HashSet<>();
		final Map<String, Value> fixed = new HashMap<>();
		final Map<String, Set<ValueKind>> kinds = new HashMap<>();
		for (ProjectionElem projection : projections.getElements()) {
			final String source = projection.getName();
			final String projectedName = projection.getProjectionAlias().orElse(source);
			final boolean childPossibleOutput = childPossible.contains(source);
			final boolean inputPossible = input.maybeBoundNames.contains(source);
			// A source name neither the child nor the input may bind is left out of the output
			// entirely.
			if (!childPossibleOutput && !inputPossible) {
				continue;
			}
			possible.add(projectedName);
			final boolean childGuaranteedOutput = childGuaranteed.contains(source);
			final boolean inputGuaranteed = input.guaranteedNames.contains(source);
			if (childGuaranteedOutput || inputGuaranteed) {
				guaranteed.add(projectedName);
			}
			final Value childFixedValue = childFixed.get(source);
			final Value inputFixedValue = input.fixedValues.get(source);
			if (childGuaranteedOutput && childFixedValue != null) {
				fixed.put(projectedName, childFixedValue);
			} else if (!childPossibleOutput && inputGuaranteed && inputFixedValue != null) {
				fixed.put(projectedName, inputFixedValue);
			} else if (childPossibleOutput && inputGuaranteed && childFixedValue != null
					&& childFixedValue.equals(inputFixedValue)) {
				fixed.put(projectedName, childFixedValue);
			}
			final Set<ValueKind> childValueKinds = childKinds.get(source);
			final Set<ValueKind> inputValueKinds = input.valueKinds.get(source);
			if (childGuaranteedOutput && childValueKinds != null) {
				kinds.put(projectedName, childValueKinds);
			} else if (!childPossibleOutput && inputGuaranteed && inputValueKinds != null) {
				kinds.put(projectedName, inputValueKinds);
			} else if (childPossibleOutput && inputGuaranteed
					&& childValueKinds != null && inputValueKinds != null) {
				final Set<ValueKind> combined = new HashSet<>(childValueKinds);
				combined.addAll(inputValueKinds);
				kinds.put(projectedName, combined);
			}
		}
		// Only projections nested inside another projection keep the parent's possible bindings as
		// retained inputs.
		final Set<String> retained = includeParentBindings ? new HashSet<>(input.maybeBoundNames) : Set.of();
		final OutputFacts projected = OutputFacts.known(possible, guaranteed, fixed, kinds, input,
				child.canProduceRows, retained);
		if (!bindingAssignment) {
			return projected;
		}

		final Set<String> overwritten = new HashSet<>();
		for (ProjectionElem projection : projections.getElements()) {
			final String source = projection.getName();
			final String projectedName = projection.getProjectionAlias().orElse(source);
			if (!source.equals(projectedName)
					|| child.overwrittenInputNames.contains(source)) {
				// A renamed or overwritten name replaces the parent's value.
				overwritten.add(projectedName);
			}
		}
		return projected.withOverwrittenInputs(overwritten);
	}

	/**
	 * True when any ancestor, not only the parent, is a projection or multi-projection.
	 */
	private boolean includesParentBindings(final Projection projection) {
		for (QueryModelNode ancestor = projection.getParentNode(); ancestor != null; ancestor = ancestor
				.getParentNode()) {
			if (ancestor instanceof Projection || ancestor instanceof MultiProjection) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Projects each list separately. Possible names are united, and guaranteed names are those
	 * every list guarantees. A name stays fixed only when every list fixes the same value, and
	 * kinds are united only when every list reports some.
	 */
	private OutputFacts multiProjectionFacts(
			final MultiProjection multiProjection,
			final ReadOnlyContext input) {
		final OutputFacts child = outputFacts(multiProjection.getArg(),
				childInput(multiProjection, multiProjection.getArg(), input));
		if (!child.possibleOutputsKnown) {
			return OutputFacts.unknown(input);
		}
		// With no projection lists, rows bind nothing, but row possibility still follows the
		// argument.
		if (multiProjection.getProjections().isEmpty()) {
			return OutputFacts.known(Set.of(), Set.of(), Map.of(), Map.of(), input, child.canProduceRows, Set.of());
		}
		List<OutputFacts> projectedFacts = new ArrayList<>();
		Set<String> possible = new HashSet<>();
		Set<String> guaranteed = null;
		for (ProjectionElemList projections : multiProjection.getProjections()) {
			final OutputFacts projected = project(child, projections, input, false);
			projectedFacts.add(projected);
			possible.addAll(projected.possibleOutputs);
			if (guaranteed == null) {
				guaranteed = new HashSet<>(projected.guaranteedOutputs);
			} else {
				guaranteed.retainAll(projected.guaranteedOutputs);
			}
		}
		final Set<String> guaranteedNames = guaranteed == null ? Set.of() : guaranteed;
		final Map<String, Value> fixed = new HashMap<>();
		final Map<String, Set<ValueKind>> kinds = new HashMap<>();
		for (String name : guaranteedNames) {
			Value candidate = null;
			boolean sameValue = true;
			Set<ValueKind> combinedKinds = new HashSet<>();
			boolean knownKinds = true;
			for (OutputFacts projected : projectedFacts) {
				final Value armValue = projected.fixedValues.get(name);
				if (armValue == null || candidate != null && !candidate.equals(armValue)) {
					sameValue = false;
				} else if (candidate == null) {
					candidate = armValue;
				}
				final Set<ValueKind> armKinds = projected.valueKinds.get(name);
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
		final OutputFacts result = OutputFacts.known(
				possible, guaranteedNames, fixed, kinds, input, child.canProduceRows, Set.of());
		if (!bindingAssignment) {
			return result;
		}
		final Set<String> overwritten = new HashSet<>();
		for (OutputFacts projected : projectedFacts) {
			overwritten.addAll(projected.overwrittenInputNames);
		}
		return result.withOverwrittenInputs(overwritten);
	}

	/**
	 * Builds the right argument's scope from the input plus left outputs. Names the left side is
	 * known not to output and names the input already guarantees are skipped. A name the left side
	 * guarantees becomes guaranteed; when the input may also bind it, its fixed value is dropped
	 * and kinds are merged only when both sides report them.
	 */
	private ReadOnlyContext lateralRightInput(final Lateral lateral, final ReadOnlyContext input) {
		final OutputFacts left = outputFacts(lateral.getLeftArg(), input);
		final MutableScope rightInput = mutableScope(input);
		for (String name : lateral.getRightInputBindingNames()) {
			if (left.possibleOutputsKnown && !left.possibleOutputs.contains(name)) {
				continue;
			}
			if (input.guaranteedNames.contains(name)) {
				continue;
			}
			final Set<ValueKind> leftKinds = left.valueKinds.get(name);
			if (input.maybeBoundNames.contains(name)) {
				if (left.guaranteedOutputs.contains(name)) {
					final Set<ValueKind> inputKinds = input.valueKinds.get(name);
					final Set<ValueKind> mergedKinds = inputKinds == null || leftKinds == null
							? Set.of()
							: unionKinds(inputKinds, leftKinds);
					rightInput.bind(name, null, mergedKinds);
				} else {
					rightInput.possible(name);
				}
				continue;
			}
			if (left.guaranteedOutputs.contains(name)) {
				rightInput.bind(name, left.fixedValues.get(name),
						leftKinds == null ? Set.of() : leftKinds);
			} else {
				rightInput.possible(name);
			}
		}
		// The lateral frame is pushed last so nested projections can decide which of these names
		// remain.
		return rightInput.snapshot()
				.withLateralInputs(lateral, input);
	}

	/**
	 * Returns an immutable copy of the merged kinds.
	 */
	private Set<ValueKind> unionKinds(final Set<ValueKind> left, final Set<ValueKind> right) {
		final Set<ValueKind> result = new HashSet<>(left);
		result.addAll(right);
		return Set.copyOf(result);
	}

	/**
	 * Takes a variable's own value or the input's fixed value for its name; constant and unnamed
	 * variables are skipped.
	 */
	private Map<String, Value> fixedFromVars(final Iterable<Var> vars, final ReadOnlyContext input) {
		final Map<String, Value> result = new HashMap<>();
		for (Var var : vars) {
			if (var == null || var.isConstant() || var.getName() == null) {
				continue;
			}
			final Value value = var.hasValue() ? var.getValue() : input.fixedValues.get(var.getName());
			if (value != null) {
				result.put(var.getName(), value);
			}
		}
		return result;
	}

	/**
	 * Varargs form of the same rule; null variables are skipped.
	 */
	private Map<String, Value> fixedFromVars(final ReadOnlyContext input, final Var... vars) {
		final Map<String, Value> result = new HashMap<>();
		for (Var var : vars) {
			if (var == null || var.isConstant() || var.getName() == null) {
				continue;
			}
			final Value value = var.hasValue() ? var.getValue() : input.fixedValues.get(var.getName());
			if (value != null) {
				result.put(var.getName(), value);
			}
		}
		return result;
	}

	/**
	 * Constants, unnamed and null variables contribute no names.
	 */
	private Set<String> variableNames(final Iterable<Var> vars) {
		final Set<String> result = new HashSet<>();
		for (Var var : vars) {
			if (var != null && !var.isConstant() && var.getName() != null) {
				result.add(var.getName());
			}
		}
		return result;
	}

	/**
	 * True when either endpoint is absent, unnamed, has a value, or may be bound by the input.
	 */
	private static boolean zeroLengthEndpointMayBeBound(
			final Var subject,
			final Var object,
			final ReadOnlyContext input) {
		// If either endpoint may already be bound, a zero-length match can occur without binding
		// the context variable.
		return mayBeBound(subject, input) || mayBeBound(object, input);
	}

	/**
	 * A null endpoint, an unnamed one or one with a value counts as bound.
	 */
	private static boolean mayBeBound(final Var endpoint, final ReadOnlyContext input) {
		return endpoint == null || endpoint.hasValue() || endpoint.getName() == null
				|| input.maybeBoundNames().contains(endpoint.getName());
	}

	private Set<String> variableNames(final Var... vars) {
		final Set<String> result = new HashSet<>();
		for (Var var : vars) {
			if (var != null && !var.isConstant() && var.getName() != null) {
				result.add(var.getName());
			}
		}
		return result;
	}

	/**
	 * Each fixed value yields its single kind.
	 */
	private Map<String, Set<ValueKind>> kindsFromValues(final Map<String, Value> fixedValues) {
		final Map<String, Set<ValueKind>> result = new HashMap<>();
		fixedValues.forEach((name, value) -> result.put(name, Set.of(valueKind(value))));
		return result;
	}

	/**
	 * Output guarantees plus retained inputs that the inherited input guarantees.
	 */
	public Set<String> guaranteedAfter(final OutputFacts child) {
		final Set<String> result = new HashSet<>(child.guaranteedOutputs);
		for (String name : child.retainedInputNames) {
			if (child.inheritedInput.guaranteedNames.contains(name)) {
				result.add(name);
			}
		}
		return result;
	}

	/**
	 * putIfAbsent keeps the producer's own value over a retained input value for the same name.
	 */
	private Map<String, Value> fixedValuesAfter(final OutputFacts child) {
		final Map<String, Value> result = new HashMap<>(child.fixedValues);
		for (String name : child.retainedInputNames) {
			final Value value = child.inheritedInput.fixedValues.get(name);
			if (value != null) {
				result.putIfAbsent(name, value);
			}
		}
		return result;
	}

	/**
	 * Same rule for kinds: the producer's kinds win over retained input kinds.
	 */
	private Map<String, Set<ValueKind>> valueKindsAfter(final OutputFacts child) {
		final Map<String, Set<ValueKind>> result = new HashMap<>(child.valueKinds);
		for (String name : child.retainedInputNames) {
			final Set<ValueKind> kinds = child.inheritedInput.valueKinds.get(name);
			if (kinds != null) {
				result.putIfAbsent(name, kinds);
			}
		}
		return result;
	}

	/**
	 * A guaranteed left value survives when the right side cannot bind the name, or when the right
	 * side guarantees the same value. For example, left x=v with right possibly binding x but not
	 * guaranteeing it drops the value.
	 */
	private Map<String, Value> leftJoinFixedValues(
			final OutputFacts left,
			final OutputFacts right,
			final Set<String> guaranteed) {
		final Map<String, Value> leftValues = fixedValuesAfter(left);
		final Map<String, Value> rightValues = fixedValuesAfter(right);
		final Map<String, Value> result = new HashMap<>();
		for (String name : guaranteed) {
			final Value leftValue = leftValues.get(name);
			if (leftValue == null) {
				continue;
			}
			if (!(right.canProduceRows && right.possibleOutputs.contains(name))) {
				result.put(name, leftValue);
			} else if (right.guaranteedOutputs.contains(name) && leftValue.equals(rightValues.get(name))) {
				result.put(name, leftValue);
			}
		}
		return result;
	}

	/**
	 * Kinds follow the same cases, but agreeing right-side kinds are merged rather than compared.
	 */
	private Map<String, Set<ValueKind>> leftJoinValueKinds(
			final OutputFacts left,
			final OutputFacts right,
			final Set<String> guaranteed) {
		final Map<String, Set<ValueKind>> leftKinds = valueKindsAfter(left);
		final Map<String, Set<ValueKind>> rightKinds = valueKindsAfter(right);
		final Map<String, Set<ValueKind>> result = new HashMap<>();
		for (String name : guaranteed) {
			final Set<ValueKind> leftValueKinds = leftKinds.get(name);
			if (leftValueKinds == null) {
				continue;
			}
			if (!(right.canProduceRows && right.possibleOutputs.contains(name))) {
				result.put(name, leftValueKinds);
			} else {
				final Set<ValueKind> rightValueKinds = rightKinds.get(name);
				if (right.guaranteedOutputs.contains(name) && rightValueKinds != null) {
					final Set<ValueKind> combined = new HashSet<>(leftValueKinds);
					combined.addAll(rightValueKinds);
					result.put(name, Set.copyOf(combined));
				}
			}
		}
		return result;
	}

	/**
	 * The guaranteed set passed in is the intersection of both branches' guarantees; a name fixed
	 * on only one branch is dropped.
	 */
	private Map<String, Value> unionFixedValues(
			final OutputFacts left,
			final OutputFacts right,
			final Set<String> guaranteed) {
		// A union row comes from either branch, so only values shared by both branches are fixed.
		final Map<String, Value> result = new HashMap<>();
		for (String name : guaranteed) {
			final Value a = left.fixedValues.get(name);
			final Value b = right.fixedValues.get(name);
			if (a != null && a.equals(b)) {
				result.put(name, a);
			}
		}
		return result;
	}

	/**
	 * Kinds are kept only when both branches report them, merged, since a row may come from either
	 * branch.
	 */
	private Map<String, Set<ValueKind>> unionKinds(
			final OutputFacts left,
			final OutputFacts right,
			final Set<String> guaranteed) {
		final Map<String, Set<ValueKind>> result = new HashMap<>();
		for (String name : guaranteed) {
			final Set<ValueKind> a = left.valueKinds.get(name);
			final Set<ValueKind> b = right.valueKinds.get(name);
			if (a != null && b != null) {
				final Set<ValueKind> merged = new HashSet<>(a);
				merged.addAll(b);
				result.put(name, Set.copyOf(merged));
			}
		}
		return result;
	}

	private Map<String, Value> joinFixedValues(
			final OutputFacts left,
			final OutputFacts right,
			final Set<String> guaranteed) {
		// A name fixed on both sides of a join keeps its value only when both agree; a value fixed on one side
		// only is kept as is.
		final Map<String, Value> result = new HashMap<>();
		for (String name : guaranteed) {
			final Value a = left.fixedValues.get(name);
			final Value b = right.fixedValues.get(name);
			// For example, left x=v and right x unknown keep v; left x=v and right x=w drop x.
			if ((a == null || b == null || a.equals(b)) && (a != null || b != null)) {
				result.put(name, a != null ? a : b);
			}
		}
		return result;
	}

	/**
	 * A name with kinds on one side only keeps those kinds; both sides' kinds are merged.
	 */
	private Map<String, Set<ValueKind>> joinKinds(
			final OutputFacts left,
			final OutputFacts right,
			final Set<String> guaranteed) {
		final Map<String, Set<ValueKind>> result = new HashMap<>();
		for (String name : guaranteed) {
			final Set<ValueKind> a = left.valueKinds.get(name);
			final Set<ValueKind> b = right.valueKinds.get(name);
			if (a != null && b != null) {
				final Set<ValueKind> merged = new HashSet<>(a);
				merged.addAll(b);
				result.put(name, Set.copyOf(merged));
			} else if (a != null || b != null) {
				result.put(name, a != null ? a : b);
			}
		}
		return result;
	}

	/**
	 * Always returns a new mutable set.
	 */
	private Set<String> union(final Set<String> left, final Set<String> right) {
		final Set<String> result = new HashSet<>(left);
		result.addAll(right);
		return result;
	}

	/**
	 * May return one of its arguments unchanged, so callers must not modify the result; Join
	 * relies on this to keep guaranteed outputs identical to possible outputs.
	 */
	private static Set<String> unionOf(final Set<String> left, final Set<String> right) {
		if (right.isEmpty()) {
			return left;
		}
		if (left.isEmpty()) {
			return right;
		}
		final Set<String> result = new HashSet<>((left.size() + right.size()) * 2);
		result.addAll(left);
		result.addAll(right);
		return result;
	}

	/**
	 * Returns a new mutable set.
	 */
	private Set<String> intersection(final Set<String> left, final Set<String> right) {
		final Set<String> result = new HashSet<>(left);
		result.retainAll(right);
		return result;
	}

	/**
	 * Keeps only listed names that have a value.
	 */
	private Map<String, Value> retain(final Map<String, Value> values, final Set<String> names) {
		final Map<String, Value> result = new HashMap<>();
		for (String name : names) {
			final Value value = values.get(name);
			if (value != null) {
				result.put(name, value);
			}
		}
		return result;
	}

	/**
	 * Keeps only listed names that have kinds.
	 */
	private Map<String, Set<ValueKind>> retainKinds(
			final Map<String, Set<ValueKind>> kinds,
			final Set<String> names) {
		final Map<String, Set<ValueKind>> result = new HashMap<>();
		for (String name : names) {
			final Set<ValueKind> value = kinds.get(name);
			if (value != null) {
				result.put(name, value);
			}
		}
		return result;
	}

	/**
	 * Same classification as valueKindOf, in the same type order.
	 */
	private ValueKind valueKind(final Value value) {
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
	 * Typed empty array for toArray, so the copy gets a String array.
	 */
	private static final String[] NO_NAMES = new String[0];

	/** Immutable snapshot of {@code names}; the empty state is shared. */
	private static Set<String> immutableNames(final Set<String> names) {
		// A HashSet holds no duplicates, so Set.of over its elements cannot fail on duplicates; it
		// does reject null elements.
		if (names.isEmpty()) {
			return Set.of();
		}
		if (names.getClass() == HashSet.class) {
			return Set.of(names.toArray(NO_NAMES));
		}
		// Set.copyOf returns an already immutable set without copying it.
		return Set.copyOf(names);
	}

	/**
	 * Maps other than HashMap whose kind sets are all already immutable are copied shallowly;
	 * otherwise every kind set is copied. Set.copyOf returning the same instance identifies sets
	 * that are already immutable.
	 */
	private static Map<String, Set<ValueKind>> immutableKinds(final Map<String, Set<ValueKind>> kinds) {
		if (kinds.isEmpty()) {
			return Map.of();
		}
		if (!(kinds instanceof HashMap)) {
			boolean immutableValues = true;
			for (Set<ValueKind> values : kinds.values()) {
				if (Set.copyOf(values) != values) {
					immutableValues = false;
					break;
				}
			}
			if (immutableValues) {
				return Map.copyOf(kinds);
			}
		}
		final Map<String, Set<ValueKind>> copy = new HashMap<>();
		kinds.forEach((name, values) -> copy.put(name, Set.copyOf(values)));
		return Map.copyOf(copy);
	}
}

/*
 * Wraps a native LMDB query source so that ids minted for plan constants (the catalog) and for
 * values computed during a query (the execution context) can sit beside store ids. Scan, count,
 * estimate and statistics calls test each constrained id with synthetic(). A synthetic id
 * short-circuits to an empty, zero or absent result, and anything else is forwarded to the
 * delegate unchanged. Value lookups try the execution context first, then the catalog, then the
 * delegate. A thread-local holds the wrapper attached on the current thread: attachEvaluation sets
 * it, EvaluationScope.close restores the previous one, and the forEvaluation/forInvocation
 * factories reuse or derive contexts from it. Wrappers built without a context are compile-scoped
 * and refuse to intern.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.sail.lmdb.EmptyRecordIterator;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.LmdbRootScanPartition;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;
import org.eclipse.rdf4j.sail.lmdb.ValueResolutionScope;

/**
 * Experimental native value source that overlays plan-local and query-scoped synthetic ids on a delegate source.
 *
 * <p>The LMDB-shaped scan methods forward to the delegate source unchanged (synthetic ids never appear in
 * {@code quads}, so any synthetic id in a specified position can match nothing).
 */
@Experimental
class SyntheticValueSource implements NativeLmdbQuerySource {

	/**
	 * Wrapper attached to the current thread by attachEvaluation; the factories read it to decide
	 * whether to reuse the active wrapper, derive a child of its context or start a fresh root
	 * context.
	 */
	private static final ThreadLocal<SyntheticValueSource> ACTIVE_EVALUATION = new ThreadLocal<>();
	/**
	 * Shared empty iterator returned by every scan that a synthetic id rules out.
	 */
	static final RecordIterator EMPTY = EmptyRecordIterator.INSTANCE;

	/**
	 * Store-backed source that receives every call not answered from synthetic state.
	 */
	final NativeLmdbQuerySource delegate;
	/**
	 * Plan-local constants; consulted by synthetic(), by the idOf fallback and by lazyValue.
	 */
	final PlanValueCatalog catalog;
	/**
	 * Compared by reference in the factories, so a wrapper is reused only for the identical policy
	 * instance.
	 */
	final QueryExecutionPolicy queryExecutionPolicy;
	/**
	 * Null for compile-scoped wrappers; a non-null context enables interning, term authority
	 * construction and registration as the context's evaluation source.
	 */
	private final NativeExecutionContext context;
	/**
	 * Built only when a context exists, over this wrapper's idSpace(); null otherwise.
	 */
	private final LmdbNativeTermAuthority authority;
	/**
	 * Starts as NONE and is only consulted while generatedKeyAuthority is non-null.
	 */
	private NativeGeneratedKeyPlan generatedKeyPlan = NativeGeneratedKeyPlan.NONE;
	/**
	 * Set only by the proof-based forInvocation or by installGeneratedKeyPolicy; while it is
	 * non-null the factories never reuse this wrapper or share its terms.
	 */
	private NativeGeneratedKeyAuthority generatedKeyAuthority;
	/**
	 * When non-null, idSpace() returns it instead of this wrapper, so a child can report its
	 * parent's id space.
	 */
	private final Object syntheticIdSpace;

	/**
	 * Compile-scoped wrapper with the default policy; it has no context, so interning throws until
	 * forEvaluation() is used.
	 */
	SyntheticValueSource(NativeLmdbQuerySource delegate, PlanValueCatalog catalog) {
		this(delegate, catalog, QueryExecutionPolicy.DEFAULT);
	}

	/**
	 * Passes a null context and a null id space, so the result is compile-scoped.
	 */
	SyntheticValueSource(
			NativeLmdbQuerySource delegate, PlanValueCatalog catalog, QueryExecutionPolicy policy) {
		this(delegate, catalog, null, null, policy);
	}

	/**
	 * Evaluation-scoped wrapper whose policy is taken from the given context and which owns its id
	 * space.
	 */
	private SyntheticValueSource(
			NativeLmdbQuerySource delegate, PlanValueCatalog catalog, NativeExecutionContext context) {
		this(delegate, catalog, context, null, context.queryExecutionPolicy);
	}

	/**
	 * syntheticIdSpace is assigned before the authority is built because idSpace() reads it. The
	 * authority is created before registration, so the retainQueryScopedValue callback handed to
	 * the context can already use it.
	 */
	private SyntheticValueSource(
			NativeLmdbQuerySource delegate,
			PlanValueCatalog catalog,
			NativeExecutionContext context,
			Object syntheticIdSpace,
			QueryExecutionPolicy policy) {
		this.delegate = delegate;
		this.catalog = catalog;
		this.queryExecutionPolicy = policy;
		this.context = context;
		this.syntheticIdSpace = syntheticIdSpace;
		this.authority = context == null
				? null
				: new LmdbNativeTermAuthority(
						delegate, catalog, context, idSpace());
		// Registers this wrapper as the context's evaluation source and routes query-scoped values
		// the context receives back to retainQueryScopedValue.
		if (context != null) {
			context.installEvaluationSource(this);
			context.installQueryScopedValueRegistrar(this::retainQueryScopedValue);
		}
	}

	/** Returns the per-execution overlay rooted in this wrapper or an already active wrapper. */
	SyntheticValueSource forEvaluation() {
		// Three outcomes: with no active wrapper, or one under a different policy, a fresh root
		// context is created; an active wrapper over the same delegate and catalog with no
		// generated-key authority is returned as is; otherwise a child context of the active one
		// is created.
		SyntheticValueSource active = ACTIVE_EVALUATION.get();
		if (active == null || active.queryExecutionPolicy != queryExecutionPolicy) {
			return new SyntheticValueSource(
					delegate,
					catalog,
					new NativeExecutionContext(queryExecutionPolicy));
		}
		if (active.delegate == delegate && active.catalog == catalog
				&& active.generatedKeyAuthority == null) {
			return active;
		}
		// The new wrapper gets a null syntheticIdSpace, so it reports itself as its id space
		// rather than the active wrapper's.
		return new SyntheticValueSource(
				delegate, catalog, new NativeExecutionContext(active.context));
	}

	/** Snapshots {@code bindings} as one dependent invocation frame over this wrapper's base. */
	SyntheticValueSource forInvocation(BindingSet bindings) {
		// The thread's active wrapper is the preferred parent; an evaluation-scoped wrapper falls
		// back to itself, while a compile-scoped one with nothing active gets a fresh context.
		SyntheticValueSource parent = ACTIVE_EVALUATION.get();
		if (parent == null && context != null) {
			parent = this;
		}
		if (parent == null
				|| parent.queryExecutionPolicy != queryExecutionPolicy) {
			NativeExecutionContext invocation = new NativeExecutionContext(queryExecutionPolicy);
			// The fresh context takes the supplied bindings as its query base.
			invocation.initializeQueryBase(bindings);
			return new SyntheticValueSource(delegate, catalog, invocation);
		}
		// Terms are shared only when the parent wraps the same delegate and catalog and has no
		// generated-key authority. In that case the child reports the parent's idSpace();
		// otherwise it owns its id space.
		boolean shareTerms = parent.delegate == delegate && parent.catalog == catalog
				&& parent.generatedKeyAuthority == null;
		NativeExecutionContext invocation = new NativeExecutionContext(parent.context, bindings, shareTerms);
		return new SyntheticValueSource(
				delegate,
				catalog,
				invocation,
				shareTerms ? parent.idSpace() : null,
				queryExecutionPolicy);
	}

	/** Creates a child context whose query base keeps only the condition's bindings. */
	NativeExecutionContext forConditionBindings(Filter.ConditionBindingScope scope) {
		// Requires an evaluation-scoped wrapper, since it reads the context's query base. Example:
		// a base binding ?a, ?b and ?c with scope names {a, c} leaves a projection with only ?a
		// and ?c.
		BindingSet base = context.queryBase();
		QueryBindingSet projected = NativeEntryBindings.copyValues(base);
		for (String name : base.getBindingNames()) {
			if (!scope.bindingNames().contains(name)) {
				projected.removeBinding(name);
			}
		}
		NativeExecutionContext projectedContext = new NativeExecutionContext(
				context, NativeEntryBindings.preserve(base, projected));
		// The constructor registers the new wrapper as the projected context's evaluation source.
		new SyntheticValueSource(delegate, catalog, projectedContext, idSpace(), queryExecutionPolicy);
		return projectedContext;
	}

	/** Derives the policy from the source or the active evaluation. */
	static SyntheticValueSource forEvaluation(NativeLmdbQuerySource source) {
		SyntheticValueSource active = ACTIVE_EVALUATION.get();
		QueryExecutionPolicy policy = source instanceof SyntheticValueSource synthetic
				? synthetic.queryExecutionPolicy
				: active == null
						? QueryExecutionPolicy.DEFAULT
						: active.queryExecutionPolicy;
		return forEvaluation(source, policy);
	}

	static SyntheticValueSource forEvaluation(
			NativeLmdbQuerySource source, QueryExecutionPolicy policy) {
		// An existing wrapper derives its own overlay through the instance forEvaluation.
		if (source instanceof SyntheticValueSource synthetic) {
			return synthetic.forEvaluation();
		}
		SyntheticValueSource active = ACTIVE_EVALUATION.get();
		// The active wrapper is reused only when it wraps exactly this raw source under the
		// identical policy and carries no generated-key authority.
		if (active != null && active.delegate == source && active.generatedKeyAuthority == null
				&& active.queryExecutionPolicy == policy) {
			return active;
		}
		// A raw source is first wrapped as compile-scoped with an empty catalog, then given an
		// evaluation context.
		return new SyntheticValueSource(source, PlanValueCatalog.EMPTY, policy)
				.forEvaluation();
	}

	/**
	 * Same split as forEvaluation: wrappers derive directly, and raw sources are first wrapped
	 * with an empty catalog under the given policy.
	 */
	static SyntheticValueSource forInvocation(
			NativeLmdbQuerySource source, QueryExecutionPolicy policy, BindingSet bindings) {
		return source instanceof SyntheticValueSource synthetic
				? synthetic.forInvocation(bindings)
				: new SyntheticValueSource(source, PlanValueCatalog.EMPTY, policy)
						.forInvocation(bindings);
	}

	/** Entry point deriving policy from an existing source or active invocation. */
	static SyntheticValueSource forInvocation(NativeLmdbQuerySource source, BindingSet bindings) {
		// Policy resolution matches the static forEvaluation: source wrapper, then active wrapper,
		// then the default.
		SyntheticValueSource active = ACTIVE_EVALUATION.get();
		QueryExecutionPolicy policy = source instanceof SyntheticValueSource synthetic
				? synthetic.queryExecutionPolicy
				: active == null
						? QueryExecutionPolicy.DEFAULT
						: active.queryExecutionPolicy;
		return forInvocation(source, policy, bindings);
	}

	SyntheticValueSource forInvocation(
			NativeGeneratedKeyPlan proof,
			NativeSlotLayout layout,
			BindingSet bindings) {
		// The invocation wrapper is always derived. The key plan and authority are attached only
		// when the proof is enabled for this layout and these bindings. The authority comes from
		// the context's nativeState keyed by the proof, and the supplier builds one over the new
		// wrapper's authority and context.
		SyntheticValueSource result = forInvocation(bindings);
		if (proof.enabled(layout, bindings)) {
			result.generatedKeyPlan = proof;
			result.generatedKeyAuthority =
					result.context.nativeState(
							proof,
							() -> new NativeGeneratedKeyAuthority(
									result.authority, result.context));
			proof.activated();
		}
		return result;
	}

	/**
	 * Generated-key authority when installed, otherwise the ordinary term authority (null for
	 * compile-scoped wrappers).
	 */
	NativeTermAuthority keyAuthority() {
		return generatedKeyAuthority == null ? authority : generatedKeyAuthority;
	}

	/**
	 * Lets SyntheticParallelSource.close reach the private authority it must release.
	 */
	final NativeGeneratedKeyAuthority generatedKeyAuthorityForClose() {
		return generatedKeyAuthority;
	}

	/**
	 * Does nothing for a null or empty plan or a compile-scoped wrapper. Unlike the proof-based
	 * forInvocation, it builds a new authority directly instead of going through nativeState.
	 */
	void installGeneratedKeyPolicy(NativeGeneratedKeyPlan proof) {
		if (proof == null || proof.isEmpty() || context == null) {
			return;
		}
		generatedKeyPlan = proof;
		generatedKeyAuthority = new NativeGeneratedKeyAuthority(authority, context);
	}

	/**
	 * Returns -1 for null, 0 for an assignment the key plan discards, a generated-key id for an
	 * accepted assignment, and an ordinary interned id otherwise.
	 */
	long internComputedValue(
			CopyBinding assignment, Value value, int positionMask) {
		if (value == null) {
			return -1L;
		}
		if (generatedKeyAuthority != null
				&& generatedKeyPlan.discards(assignment)) {
			return 0L;
		}
		// Accepted values are mapped to the context's authoritative query-scoped value before the
		// generated-key authority interns them, as on the ordinary path.
		return generatedKeyAuthority != null
				&& generatedKeyPlan.accepts(assignment)
				? generatedKeyAuthority.intern(
						context.authoritativeQueryScopedValue(value))
				: internComputedValue(value, positionMask);
	}

	/**
	 * Same as the four-argument form without a row, so no stored input id can be reused.
	 */
	long internComputedValue(
			CopyBinding assignment,
			LmdbNativeValueCodec.DecodedValue value,
			int positionMask) {
		return internComputedValue(assignment, value, positionMask, null);
	}

	/**
	 * Decoded-value variant; the optional row lets an input id that passed through unchanged be
	 * returned without re-interning.
	 */
	long internComputedValue(CopyBinding assignment, LmdbNativeValueCodec.DecodedValue value, int positionMask, RowState row) {
		// Discarded assignments short-circuit before the value is decoded.
		if (generatedKeyAuthority != null
				&& generatedKeyPlan.discards(assignment)) {
			return 0L;
		}
		// Plain strings go straight to the generated-key authority unless query-scoped values could collide.
		if (value != null && value.plainStringLiteral()
				&& generatedKeyAuthority != null
				&& generatedKeyPlan.accepts(assignment)
				&& !context.hasQueryScopedValues()) {
			return generatedKeyAuthority.internString(value.label());
		}
		// Accepted assignments always go through the generated-key authority.
		if (generatedKeyAuthority != null
				&& generatedKeyPlan.accepts(assignment)) {
			return internComputedValue(
					assignment, toValue(value), positionMask);
		}
		// A null row, or a row reporting -1, falls through to decoding and interning the value.
		long unchangedStoredInputId = row == null
				? -1L
				: row.unchangedStoredInputId(value);
		if (unchangedStoredInputId != -1L) {
			return unchangedStoredInputId;
		}
		return internComputedValue(
				assignment, toValue(value), positionMask);
	}

	/**
	 * A non-wrapper source leaves the thread-local untouched and gets a scope whose close does
	 * nothing. The previous wrapper is captured before the set, so closing restores it; scopes
	 * must close in reverse order of attachment.
	 */
	static EvaluationScope attachEvaluation(NativeLmdbQuerySource source) {
		SyntheticValueSource active = source instanceof SyntheticValueSource
				? (SyntheticValueSource) source
				: null;
		SyntheticValueSource previous = ACTIVE_EVALUATION.get();
		if (active != null) {
			ACTIVE_EVALUATION.set(active);
		}
		return new EvaluationScope(previous, active != null);
	}

	/**
	 * Reference check on whether this exact source is the wrapper attached to the current thread.
	 */
	static boolean inheritedEvaluation(NativeLmdbQuerySource source) {
		return source != null && ACTIVE_EVALUATION.get() == source;
	}

	/**
	 * Closeable that restores the thread-local to the state attachEvaluation found, meant for
	 * try-with-resources.
	 */
	static final class EvaluationScope implements AutoCloseable {

		private final SyntheticValueSource previous;
		private final boolean changed;

		private EvaluationScope(SyntheticValueSource previous, boolean changed) {
			this.previous = previous;
			this.changed = changed;
		}

		@Override
		public void close() {
			if (!changed) {
				return;
			}
			// With no previous wrapper the entry is removed rather than set to null.
			if (previous == null) {
				ACTIVE_EVALUATION.remove();
			} else {
				ACTIVE_EVALUATION.set(previous);
			}
		}
	}

	NativeExecutionContext executionContext() {
		return context;
	}

	LmdbNativeTermAuthority authority() {
		return authority;
	}

	/**
	 * An id is synthetic when the catalog or, for evaluation-scoped wrappers, the execution
	 * context holds it.
	 */
	boolean synthetic(long id) {
		return catalog.contains(id) || (context != null && context.contains(id));
	}

	/**
	 * Decodes first, then interns with position mask 0.
	 */
	long internComputedValue(LmdbNativeValueCodec.DecodedValue decoded) {
		return internComputedValue(toValue(decoded));
	}

	long internComputedValue(Value value) {
		return internComputedValue(value, 0);
	}

	/**
	 * Null yields -1; a compile-scoped wrapper throws. Otherwise the value is swapped for the
	 * context's authoritative query-scoped value before the resolver interns it.
	 */
	long internComputedValue(Value value, int positionMask) {
		if (value == null) {
			return -1L;
		}
		if (context == null) {
			throw new IllegalStateException(
					"compile-scoped synthetic source cannot intern computed values; use forEvaluation()");
		}
		value = context.authoritativeQueryScopedValue(value);
		return authority.valueResolver().intern(value, positionMask);
	}

	/**
	 * Records the value in the context together with the store id the resolver reports for it;
	 * this is the callback registered in the constructor.
	 */
	void retainQueryScopedValue(Value value) {
		if (context == null) {
			throw new IllegalStateException(
					"compile-scoped synthetic source cannot retain query-scoped values; use forEvaluation()");
		}
		context.retainQueryScopedValue(value, authority.valueResolver().storeId(value));
	}

	/**
	 * Returns -1 for a compile-scoped wrapper or null value; otherwise eligible values are
	 * interned in the execution context rather than through the term authority.
	 */
	long internEntryBinding(Value value) {
		if (context == null || value == null) {
			return -1L;
		}
		// Language-tagged literals and values that are neither literals, IRIs nor blank nodes are not interned.
		if (value instanceof Literal && ((Literal) value).getLanguage().isPresent()) {
			return -1L;
		}
		if (value instanceof Literal || value.isIRI() || value.isBNode()) {
			return context.internValue(value);
		}
		return -1L;
	}

	private static Value toValue(LmdbNativeValueCodec.DecodedValue decoded) {
		return LmdbNativeValueCodec.toValue(decoded);
	}

	/**
	 * All four positions are checked for unresolved keys before any synthetic test, so an
	 * unresolved key throws even when another position is synthetic.
	 */
	boolean anySynthetic(long subj, long pred, long obj, long context) {
		requireResolvedProbeTerm(subj);
		requireResolvedProbeTerm(pred);
		requireResolvedProbeTerm(obj);
		requireResolvedProbeTerm(context);
		return synthetic(subj) || synthetic(pred) || synthetic(obj) || synthetic(context);
	}

	/**
	 * Only evaluation-scoped wrappers can detect unresolved keys; compile-scoped ones let every id
	 * through.
	 */
	private void requireResolvedProbeTerm(long id) {
		if (context != null && context.isUnresolvedKey(id)) {
			throw new IllegalStateException("Unresolved terminal key escaped into a dictionary probe");
		}
	}

	@Override
	public long idOf(Value value) throws QueryEvaluationException {
		return idOf(value, 0);
	}

	@Override
	public long idOf(Value value, int positionMask) throws QueryEvaluationException {
		// While the context is open, the resolver's answer is final and there is no fallback.
		// Closed or compile-scoped wrappers ask the delegate first and use the catalog only when
		// the delegate returns -1.
		if (authority != null && value != null && !context.isClosed()) {
			return authority.valueResolver().lookup(value, positionMask);
		}
		long id = delegate.idOf(value, positionMask);
		if (id != -1L) {
			return id;
		}
		return catalog.idOf(value);
	}

	@Override
	public Object valueLookupScope() {
		return delegate.valueLookupScope();
	}

	@Override
	public LmdbNativeValueCodec nativeValueCodec() {
		return delegate.nativeValueCodec();
	}

	/**
	 * Uses position mask 0 and the delegate overload without a resolution scope.
	 */
	@Override
	public Value lazyValue(long id) throws QueryEvaluationException {
		return lazyValue(id, 0);
	}

	@Override
	public Value lazyValue(long id, int positionMask) throws QueryEvaluationException {
		return lazyValue(id, positionMask, null, false);
	}

	@Override
	public Value lazyValue(long id, int positionMask, ValueResolutionScope valueScope)
			throws QueryEvaluationException {
		// The flag records that a scope was supplied, so the matching delegate overload is chosen.
		return lazyValue(id, positionMask, valueScope, true);
	}

	@Override
	public Object projectedValueSnapshot() {
		return delegate.projectedValueSnapshot();
	}

	@Override
	public Value reuseProjectedValue(
			Object snapshot, long id, int positionMask, ValueResolutionScope valueScope, Value supplied,
			long semanticVersion) {
		// Synthetic ids and closed contexts have no store-backed projected value to reuse.
		if (context != null && (context.isClosed() || context.contains(id)) || catalog.contains(id)) {
			return null;
		}
		return delegate.reuseProjectedValue(snapshot, id, positionMask, valueScope, supplied,
				semanticVersion);
	}

	@Override
	public boolean withProjectedValueAccess(
			ValueResolutionScope scope, Predicate<ProjectedValueAccess> capture) {
		// Access is refused when plan constants exist or when the context is closed or may shadow
		// store values. Compile-scoped wrappers with an empty catalog hand the caller the
		// delegate's access directly; evaluation-scoped ones wrap it.
		if (!catalog.isEmpty()
				|| context != null && (context.isClosed() || context.mayShadowProjectedStoreValues())) {
			return false;
		}
		if (context == null) {
			return delegate.withProjectedValueAccess(scope, capture);
		}
		return delegate.withProjectedValueAccess(scope,
				access -> capture.test(new UnshadowedProjectedAccess(access, context)));
	}

	/**
	 * Repeats the context checks on every call, because the context may close or start shadowing
	 * after access was captured; it then answers null, or -1 for the epoch, instead of consulting
	 * the backing access.
	 */
	private record UnshadowedProjectedAccess(ProjectedValueAccess backing,
			NativeExecutionContext context) implements ProjectedValueAccess {

		@Override
		public Object snapshot() {
			return backing.snapshot();
		}

		@Override
		public Value lookup(long id, int positionMask, ValueResolutionScope scope) {
			return context.isClosed() || context.mayShadowProjectedStoreValues()
					? null
					: backing.lookup(id, positionMask, scope);
		}

		@Override
		public Value reuse(long id, int positionMask, ValueResolutionScope scope, Value supplied,
				long semanticVersion) {
			return context.isClosed() || context.mayShadowProjectedStoreValues()
					? null
					: backing.reuse(id, positionMask, scope, supplied, semanticVersion);
		}

		@Override
		public long detachedProjectionEpoch() {
			return context.isClosed() || context.mayShadowProjectedStoreValues()
					? -1L
					: backing.detachedProjectionEpoch();
		}

		@Override
		public Value lookupDetached(long id, int positionMask, ValueResolutionScope scope) {
			return context.isClosed() || context.mayShadowProjectedStoreValues()
					? null
					: backing.lookupDetached(id, positionMask, scope);
		}
	}

	/**
	 * Context values take precedence over plan constants, and both over the delegate. The shared
	 * counter is incremented only when a synthetic source answers.
	 */
	private Value lazyValue(long id, int positionMask, ValueResolutionScope valueScope, boolean explicitScope) {
		if (context != null) {
			Value interned = context.valueOf(id);
			if (interned != null) {
				LmdbNativeExpressionCompiler.LAZY_VALUE_CALLS.incrementAndGet();
				return interned;
			}
		}
		Value planConstant = catalog.valueOf(id);
		if (planConstant != null) {
			LmdbNativeExpressionCompiler.LAZY_VALUE_CALLS.incrementAndGet();
			return planConstant;
		}
		return explicitScope ? delegate.lazyValue(id, positionMask, valueScope) : delegate.lazyValue(id, positionMask);
	}

	@Override
	public Object idSpace() {
		// Without a shared space the wrapper itself identifies its id space, so different wrappers
		// report different spaces.
		return syntheticIdSpace == null ? this : syntheticIdSpace;
	}

	// Synthetic ids are not canonical dictionary ids.
	@Override
	public boolean hasCanonicalIds() {
		return false;
	}

	@Override
	public Object costModelIdentity() {
		return delegate.costModelIdentity();
	}

	@Override
	public LmdbNativeCostModelContext costModelContext() {
		return delegate.costModelContext();
	}

	@Override
	public long literalDatatypeId(long id) {
		// Synthetic ids report -1 instead of asking the delegate for a datatype.
		return synthetic(id) ? -1L : delegate.literalDatatypeId(id);
	}

	@Override
	public int literalDatatypeIds(
			long[] ids, int offset, int length, long[] target, int targetOffset) {
		// The delegate fills the whole range first; synthetic slots are then overwritten with -1.
		// The returned count is the delegate's, unchanged. Example: ids [s, 7] with s synthetic
		// leaves target[0] = -1 and target[1] as the delegate set it.
		int populated = delegate.literalDatatypeIds(ids, offset, length, target, targetOffset);
		for (int i = 0; i < length; i++) {
			if (synthetic(ids[offset + i])) {
				target[targetOffset + i] = -1L;
			}
		}
		return populated;
	}

	@Override
	public boolean supportsTripleTermScan() {
		return delegate.supportsTripleTermScan();
	}

	@Override
	public RecordIterator tripleTerms(long subj, long pred, long obj) throws IOException {
		// No cancellation handle is passed.
		return tripleTerms(subj, pred, obj, null);
	}

	@Override
	public RecordIterator tripleTerms(
			long subj, long pred, long obj, CursorCancellation cancellation) throws IOException {
		// Triple terms have only three positions, so no graph context is checked.
		requireResolvedProbeTerm(subj);
		requireResolvedProbeTerm(pred);
		requireResolvedProbeTerm(obj);
		// Synthetic ids never occur in stored triple terms, so a constrained synthetic position matches nothing.
		if (synthetic(subj) || synthetic(pred) || synthetic(obj)) {
			return EMPTY;
		}
		return delegate.tripleTerms(subj, pred, obj, cancellation);
	}

	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context) throws IOException {
		// The cast picks the observer overload over the range and partition overloads that also
		// take a trailing object.
		return statements(subj, pred, obj, context, (AdjacencyAccessObserver) null);
	}

	@Override
	public RecordIterator statements(
			long subj, long pred, long obj, long context, AdjacencyAccessObserver observer)
			throws IOException {
		return statements(subj, pred, obj, context, observer, null);
	}

	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer, CursorCancellation cancellation) throws IOException {
		// Every statements-style scan below uses the same guard: unresolved keys throw, a
		// synthetic position returns EMPTY, and anything else goes to the matching delegate
		// method.
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.statements(subj, pred, obj, context, observer, cancellation);
	}

	@Override
	public RecordIterator statementsInEncounterOrder(
			long subj,
			long pred,
			long obj,
			long context,
			AdjacencyAccessObserver observer) throws IOException {
		// Passes no cancellation handle.
		return statementsInEncounterOrder(subj, pred, obj, context, observer, null);
	}

	@Override
	public RecordIterator statementsInEncounterOrder(
			long subj,
			long pred,
			long obj,
			long context,
			AdjacencyAccessObserver observer,
			CursorCancellation cancellation) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.statementsInEncounterOrder(subj, pred, obj, context, observer, cancellation);
	}

	@Override
	public RecordIterator lmdbStatements(
			long subj, long pred, long obj, long context, AdjacencyAccessObserver observer)
			throws IOException {
		// Passes no cancellation handle.
		return lmdbStatements(subj, pred, obj, context, observer, null);
	}

	@Override
	public RecordIterator lmdbStatements(
			long subj,
			long pred,
			long obj,
			long context,
			AdjacencyAccessObserver observer,
			CursorCancellation cancellation) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.lmdbStatements(subj, pred, obj, context, observer, cancellation);
	}

	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context, LmdbKeyRange range)
			throws IOException {
		// Passes no observer and no cancellation handle.
		return statements(subj, pred, obj, context, range, null);
	}

	@Override
	public RecordIterator statements(
			long subj, long pred, long obj, long context, LmdbKeyRange range,
			AdjacencyAccessObserver observer) throws IOException {
		return statements(subj, pred, obj, context, range, observer, null);
	}

	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context, LmdbKeyRange range,
			AdjacencyAccessObserver observer, CursorCancellation cancellation) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.statements(subj, pred, obj, context, range, observer, cancellation);
	}

	@Override
	public RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context)
			throws IOException {
		// The cast selects the observer overload for the ordered scan.
		return statements(order, subj, pred, obj, context, (AdjacencyAccessObserver) null);
	}

	@Override
	public RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws IOException {
		return statements(order, subj, pred, obj, context, observer, null);
	}

	@Override
	public RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer, CursorCancellation cancellation) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.statements(order, subj, pred, obj, context, observer, cancellation);
	}

	@Override
	public RecordIterator lmdbStatements(StatementOrder order, long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws IOException {
		return lmdbStatements(order, subj, pred, obj, context, observer, null);
	}

	@Override
	public RecordIterator lmdbStatements(StatementOrder order, long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer, CursorCancellation cancellation) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.lmdbStatements(order, subj, pred, obj, context, observer, cancellation);
	}

	@Override
	public IndexAccessProfile indexAccessProfile() {
		return delegate.indexAccessProfile();
	}

	@Override
	public IndexAccessProfile pinnedLmdbSweepProfile() {
		return delegate.pinnedLmdbSweepProfile();
	}

	// Scans constrained by a synthetic id report no index.
	@Override
	public String indexName(long subj, long pred, long obj, long context) {
		// An empty name is returned for scans a synthetic id rules out.
		return anySynthetic(subj, pred, obj, context) ? "" : delegate.indexName(subj, pred, obj, context);
	}

	@Override
	public String indexName(StatementOrder order, long subj, long pred, long obj, long context) {
		return anySynthetic(subj, pred, obj, context) ? "" : delegate.indexName(order, subj, pred, obj, context);
	}

	// Synthetic ids never occur in quads, so a constrained synthetic position has no prefix runs to plan.
	@Override
	public LmdbPrefixRunPlan prefixRunPlan(
			int[] prefixFields, long subj, long pred, long obj, long context) {
		if (anySynthetic(subj, pred, obj, context)) {
			return null;
		}
		return delegate.prefixRunPlan(prefixFields, subj, pred, obj, context);
	}

	@Override
	public LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
			boolean countRunRows) throws IOException {
		// Passes no observer.
		return prefixRuns(plan, subj, pred, obj, context, countRunRows, null);
	}

	@Override
	public LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
			boolean countRunRows, org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.AdjacencyAccessObserver observer)
			throws IOException {
		// Captures the current cancellation handle rather than passing null.
		return prefixRuns(plan, subj, pred, obj, context, countRunRows, observer,
				org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.captureCursorCancellation());
	}

	@Override
	public LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
			boolean countRunRows, org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.CursorCancellation cancellation)
			throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			// Uses the cursor type's own empty instance instead of EMPTY.
			return LmdbPrefixRunCursor.EMPTY;
		}
		return delegate.prefixRuns(plan, subj, pred, obj, context, countRunRows, observer, cancellation);
	}

	// Synthetic ids never occur in quads, so a constrained synthetic position captures no boundary values.
	@Override
	public long[][] prefixRunSplitValues(LmdbPrefixRunPlan plan, long subj, long pred, long obj, long context,
			int targetPartitions, int tupleLength) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			// An empty array means no split boundaries.
			return new long[0][];
		}
		return delegate.prefixRunSplitValues(plan, subj, pred, obj, context, targetPartitions, tupleLength);
	}

	@Override
	public NativeProbe newProbe() {
		// Captures the current cancellation handle for the wrapped probe.
		return newProbe(org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.captureCursorCancellation());
	}

	@Override
	public NativeProbe newProbe(org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.CursorCancellation cancellation) {
		// The delegate probe is opened first and wrapped. Only open and the predicate-keyed
		// methods are guarded; node-domain methods take no id and forward unchanged. Closing the
		// wrapper closes the delegate probe.
		NativeProbe inner = delegate.newProbe(cancellation);
		return new NativeProbe() {

			@Override
			public RecordIterator open(long subj, long pred, long obj, long context) throws IOException {
				return open(subj, pred, obj, context, null);
			}

			@Override
			public RecordIterator open(long subj, long pred, long obj, long context,
					AdjacencyAccessObserver observer) throws IOException {
				// Same guard as the scan methods: unresolved keys throw and synthetic ids yield
				// EMPTY.
				if (anySynthetic(subj, pred, obj, context)) {
					return EMPTY;
				}
				return inner.open(subj, pred, obj, context, observer);
			}

			@Override
			public boolean adjacencyCacheBacked() {
				return inner.adjacencyCacheBacked();
			}

			@Override
			public LmdbNativeIdDomain adjacencyCacheKeyDomain()
					throws IOException {
				return inner.adjacencyCacheKeyDomain();
			}

			@Override
			public NativeAdjacency adjacency(long predicate, boolean bySubject) throws IOException {
				// A synthetic predicate has no stored adjacency, so null is returned without
				// asking the delegate probe.
				return synthetic(predicate) ? null : inner.adjacency(predicate, bySubject);
			}

			@Override
			public NativeAdjacency adjacency(long predicate, boolean bySubject,
					AdjacencyAccessObserver observer) throws IOException {
				if (synthetic(predicate)) {
					return null;
				}
				return inner.adjacency(predicate, bySubject, observer);
			}

			// Synthetic predicates have no stored adjacency, so they get no label synopsis.
			@Override
			public LabelSynopsis labelSynopsis(long predicate, boolean bySubject)
					throws IOException {
				return synthetic(predicate) ? null : inner.labelSynopsis(predicate, bySubject);
			}

			@Override
			public NodeDomainSynopsis nodeDomainSynopsis(boolean bySubject) throws IOException {
				return inner.nodeDomainSynopsis(bySubject);
			}

			@Override
			public NodeDomainPresence nodeDomainPresence(boolean bySubject) throws IOException {
				return inner.nodeDomainPresence(bySubject);
			}

			@Override
			public NodeDomainIntersection nodeDomainIntersection(
					boolean leftBySubject, boolean rightBySubject) throws IOException {
				return inner.nodeDomainIntersection(leftBySubject, rightBySubject);
			}

			@Override
			public DatatypeSummary nodeDomainDatatypeSummary(
					boolean bySubject, DatatypeSummaryBuildObserver observer) throws IOException {
				return inner.nodeDomainDatatypeSummary(bySubject, observer);
			}

			@Override
			public NodePredicates nodePredicates(boolean bySubject) throws IOException {
				return inner.nodePredicates(bySubject);
			}

			@Override
			public DynamicAdjacency dynamicAdjacency(boolean bySubject) throws IOException {
				return inner.dynamicAdjacency(bySubject);
			}

			@Override
			public WildcardAdjacency wildcardAdjacency(boolean bySubject)
					throws IOException {
				return inner.wildcardAdjacency(bySubject);
			}

			@Override
			public void close() {
				inner.close();
			}
		};
	}

	@Override
	public long count(long subj, long pred, long obj, long context) throws IOException {
		// Passes no cancellation handle.
		return count(subj, pred, obj, context, null);
	}

	@Override
	public long count(long subj, long pred, long obj, long context,
			CursorCancellation cancellation) throws IOException {
		// A synthetic position counts zero rows.
		if (anySynthetic(subj, pred, obj, context)) {
			return 0;
		}
		return delegate.count(subj, pred, obj, context, cancellation);
	}

	@Override
	public boolean countsContextFromMetadata(long context) throws IOException {
		// With -1 in the subject, predicate and object positions, a synthetic context returns true
		// without consulting the delegate.
		return anySynthetic(-1, -1, -1, context) || delegate.countsContextFromMetadata(context);
	}

	@Override
	public boolean has(long subj, long pred, long obj, long context) throws IOException {
		// The cast selects the observer overload.
		return has(subj, pred, obj, context, (AdjacencyAccessObserver) null);
	}

	@Override
	public boolean has(long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws IOException {
		return has(subj, pred, obj, context, observer, null);
	}

	@Override
	public boolean has(long subj, long pred, long obj, long context, AdjacencyAccessObserver observer,
			CursorCancellation cancellation) throws IOException {
		// A synthetic position means the pattern is absent.
		if (anySynthetic(subj, pred, obj, context)) {
			return false;
		}
		return delegate.has(subj, pred, obj, context, observer, cancellation);
	}

	@Override
	public double estimate(long subj, long pred, long obj, long context) {
		// Synthetic patterns estimate to zero rows.
		if (anySynthetic(subj, pred, obj, context)) {
			return 0;
		}
		return delegate.estimate(subj, pred, obj, context);
	}

	@Override
	public OptionalDouble meanFanOut(long predicate, boolean bySubject) {
		// Per-predicate statistics below return an empty optional (or null for prepared counts)
		// for a synthetic predicate, because there is no stored data to describe.
		return synthetic(predicate) ? OptionalDouble.empty() : delegate.meanFanOut(predicate, bySubject);
	}

	@Override
	public OptionalDouble distinctFanOutKeys(long predicate, boolean bySubject) {
		return synthetic(predicate) ? OptionalDouble.empty() : delegate.distinctFanOutKeys(predicate, bySubject);
	}

	@Override
	public OptionalLong adjacencyKeyDomainCardinality(long predicate, boolean bySubject) {
		return synthetic(predicate)
				? OptionalLong.empty()
				: delegate.adjacencyKeyDomainCardinality(predicate, bySubject);
	}

	@Override
	public boolean mayHaveWildcardViews() {
		return delegate.mayHaveWildcardViews();
	}

	@Override
	public OptionalLong predicateDomainCardinality() {
		return delegate.predicateDomainCardinality();
	}

	@Override
	public OptionalDouble meanNodeDegree(boolean bySubject) {
		return delegate.meanNodeDegree(bySubject);
	}

	@Override
	public OptionalDouble meanNodePredicates(boolean bySubject) {
		return delegate.meanNodePredicates(bySubject);
	}

	@Override
	public OptionalLong exactDegree(long predicate, long key, boolean bySubject) {
		// Both the predicate and the key must be non-synthetic for an exact degree.
		return !synthetic(predicate) && !synthetic(key)
				? delegate.exactDegree(predicate, key, bySubject)
				: OptionalLong.empty();
	}

	@Override
	public OptionalLong exactPredicateCount(long predicate) {
		return synthetic(predicate) ? OptionalLong.empty() : delegate.exactPredicateCount(predicate);
	}

	@Override
	public NativeLmdbQuerySource.PreparedPredicateCount prepareExactPredicateCount(long predicate) {
		return synthetic(predicate) ? null : delegate.prepareExactPredicateCount(predicate);
	}

	@Override
	public OrderedIntegerDomain orderedIntegerDomain(
			long subj, long pred, long obj, long context, int varyingField) {
		// Null means no ordered integer domain is available.
		return anySynthetic(subj, pred, obj, context) ? null
				: delegate.orderedIntegerDomain(subj, pred, obj, context, varyingField);
	}

	@Override
	public boolean hasStatementsInSource() {
		return delegate.hasStatementsInSource();
	}

	// Synthetic ids participate in no quads, so a constrained synthetic position has no range and no partitions.
	@Override
	public OptionalLong rootScanPartitionCountUpperBound(
			long subj, long pred, long obj, long context, int targetPartitions) {
		// Zero is reported as an upper bound, matching the empty partition array planned below.
		return anySynthetic(subj, pred, obj, context) ? OptionalLong.of(0)
				: delegate.rootScanPartitionCountUpperBound(subj, pred, obj, context, targetPartitions);
	}

	@Override
	public LmdbRootScanPartition[] planRootScanPartitions(long subj, long pred, long obj, long context,
			int targetPartitions) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return new LmdbRootScanPartition[0];
		}
		return delegate.planRootScanPartitions(subj, pred, obj, context, targetPartitions);
	}

	@Override
	public RecordIterator statements(
			long subj, long pred, long obj, long context, LmdbRootScanPartition partition)
			throws IOException {
		// The partition form of statements is routed through partitionStatements with no
		// cancellation handle.
		return partitionStatements(subj, pred, obj, context, partition, null);
	}

	@Override
	public RecordIterator partitionStatements(
			long subj,
			long pred,
			long obj,
			long context,
			LmdbRootScanPartition partition,
			CursorCancellation cancellation) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.partitionStatements(
				subj, pred, obj, context, partition, cancellation);
	}

	@Override
	public ParallelSource[] openParallelSources(int count) throws IOException {
		// A null result from the delegate means parallel sources are unavailable, and it is
		// returned unchanged.
		ParallelSource[] opened = delegate.openParallelSources(count);
		if (opened == null) {
			return null;
		}
		ParallelSource[] result = new ParallelSource[count];
		boolean complete = false;
		Throwable primary = null;
		// Any early null return or thrown problem leaves complete false, so the finally block
		// closes every opened source. Example: count 2 with three sources returned gives null, and
		// all three raw sources are closed.
		try {
			// A result of the wrong length is ineligible; the finally block closes what was opened.
			if (opened.length != count) {
				return null;
			}
			// Workers must share the delegate's id space; a null space or any mismatching worker
			// makes the whole set ineligible.
			Object delegateIdSpace = delegate.idSpace();
			if (delegateIdSpace == null) {
				return null;
			}
			for (int i = 0; i < count; i++) {
				if (opened[i] == null || opened[i].idSpace() != delegateIdSpace) {
					return null;
				}
				// Each worker shares this wrapper's catalog, context, id space, key plan and
				// policy but wraps its own delegate source.
				result[i] = new SyntheticParallelSource(
						opened[i], catalog, context, idSpace(), generatedKeyPlan, queryExecutionPolicy);
			}
			complete = true;
			return result;
		} catch (RuntimeException | Error problem) {
			primary = problem;
			throw problem;
		} finally {
			if (!complete) {
				Throwable closeFailure = null;
				for (int i = 0; i < opened.length; i++) {
					// A slot that already has a wrapper is closed through it, which also releases
					// its key authority; other slots close the raw source. The length check covers
					// a delegate that returned more sources than requested.
					ParallelSource source = i < result.length && result[i] != null
							? result[i]
							: opened[i];
					if (source != null) {
						try {
							source.close();
						} catch (RuntimeException | Error closeProblem) {
							// While a primary problem is propagating, close failures are
							// suppressed into it. Otherwise the first close failure is kept and
							// later ones are suppressed into it.
							if (primary != null && primary != closeProblem) {
								primary.addSuppressed(closeProblem);
							} else if (closeFailure == null) {
								closeFailure = closeProblem;
							} else if (closeFailure != closeProblem) {
								closeFailure.addSuppressed(closeProblem);
							}
						}
					}
				}
				// A close failure is thrown only when nothing else is propagating; it then
				// replaces a null return.
				if (primary == null && closeFailure instanceof RuntimeException runtimeException) {
					throw runtimeException;
				}
				if (primary == null && closeFailure instanceof Error error) {
					throw error;
				}
			}
		}
	}

	/**
	 * Per-worker wrapper that owns one parallel delegate source and, when a plan is installed, a
	 * generated-key authority of its own.
	 */
	private static final class SyntheticParallelSource extends SyntheticValueSource
			implements ParallelSource {

		private final ParallelSource owned;
		/**
		 * Guarded by the synchronized close so the owned resources are released at most once.
		 */
		private boolean closed;

		private SyntheticParallelSource(
				ParallelSource owned,
				PlanValueCatalog catalog,
				NativeExecutionContext context,
				Object syntheticIdSpace,
				NativeGeneratedKeyPlan generatedKeyPlan,
				QueryExecutionPolicy policy) {
			// Shares the parent's execution context; close() releases only the owned delegate and key authority.
			super(owned, catalog, context, syntheticIdSpace, policy);
			this.owned = owned;
			// The plan is installed after the superclass constructor, which has already registered
			// this worker as the shared context's evaluation source. Each worker builds a separate
			// key authority; with a null context nothing is installed.
			installGeneratedKeyPolicy(generatedKeyPlan);
		}

		@Override
		public long snapshotId() {
			return owned.snapshotId();
		}

		/**
		 * A repeated close does nothing. The key authority is still closed when closing the owned
		 * source fails. The first failure is rethrown, with a second one suppressed into it.
		 */
		@Override
		public synchronized void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			try {
				owned.close();
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
			NativeGeneratedKeyAuthority workerAuthority = generatedKeyAuthorityForClose();
			if (workerAuthority != null) {
				try {
					workerAuthority.close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				}
			}
			if (failure instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			if (failure instanceof Error error) {
				throw error;
			}
		}
	}
}

/*
 * Wraps a store-backed query source so that ids not found in the store resolve through two extra
 * layers: plan constants in a catalog, and values that an execution context interns during a
 * query. Any statement, count, estimate or adjacency request that names one of those extra ids is
 * answered as empty without reaching the wrapped source. Instances with no execution context are
 * compile-scoped and cannot intern or retain values. The forEvaluation and forInvocation factories
 * create context-bearing instances, or reuse one, based on a thread-local active evaluation. That
 * thread-local is set by attachEvaluation and restored when the returned scope closes, so scopes
 * must close in reverse order of opening. openParallelSources wraps per-worker sources that share
 * this instance's context and id space.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.OptionalDouble;
import java.util.OptionalLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.LmdbRootScanPartition;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * {@link NativeLmdbQuerySource} wrapper that resolves plan-constant and query-scoped values, and short-circuits
 * statement access that mentions a synthetic value.
 */
@Experimental
class SyntheticValueSource implements NativeLmdbQuerySource {
	/**
	 * Holds the source installed by attachEvaluation on this thread; the factories compare against
	 * it to reuse an evaluation or to chain a child context under it.
	 */
	private static final ThreadLocal<SyntheticValueSource> ACTIVE_EVALUATION = new ThreadLocal<>();
	/**
	 * Shared result for any access that names a synthetic id: next always returns null and close
	 * does nothing.
	 */
	static final RecordIterator EMPTY = new RecordIterator() {
		@Override
		public long[] next() {
			return null;
		}

		@Override
		public void close() {
		}
	};

	final NativeLmdbQuerySource delegate;
	final PlanValueCatalog catalog;
	final QueryExecutionPolicy queryExecutionPolicy;
	/**
	 * Null for compile-scoped instances; authority is null exactly when this is null, and many
	 * methods below branch on that.
	 */
	private final NativeExecutionContext context;
	private final LmdbNativeTermAuthority authority;
	/**
	 * Starts as NONE and is replaced only together with generatedKeyAuthority, either in the
	 * proof-taking forInvocation or in installGeneratedKeyPolicy.
	 */
	private NativeGeneratedKeyPlan generatedKeyPlan = NativeGeneratedKeyPlan.NONE;
	private NativeGeneratedKeyAuthority generatedKeyAuthority;
	/**
	 * When null, idSpace() returns this instance, so ids interned here form a separate space; when
	 * set, ids are shared with the parent that supplied it.
	 */
	private final Object syntheticIdSpace;

	/**
	 * Compile-scoped constructor with the default policy.
	 */
	SyntheticValueSource(NativeLmdbQuerySource delegate, PlanValueCatalog catalog) {
		this(delegate, catalog, QueryExecutionPolicy.DEFAULT);
	}

	/**
	 * Compile-scoped constructor: no context, so synthetic() checks only the catalog.
	 */
	SyntheticValueSource(NativeLmdbQuerySource delegate, PlanValueCatalog catalog, QueryExecutionPolicy policy) {
		this(delegate, catalog, null, null, policy);
	}

	/**
	 * Builds an evaluation instance with its own id space and the policy carried by the context.
	 */
	private SyntheticValueSource(NativeLmdbQuerySource delegate, PlanValueCatalog catalog,
			NativeExecutionContext context) {
		this(delegate, catalog, context, null, context.queryExecutionPolicy);
	}

	/**
	 * syntheticIdSpace is assigned before authority because idSpace() reads it when the authority
	 * is built. With a context, the constructor registers this instance as the context's
	 * evaluation source and value registrar, so creating an instance also changes the context.
	 */
	private SyntheticValueSource(NativeLmdbQuerySource delegate, PlanValueCatalog catalog,
			NativeExecutionContext context, Object syntheticIdSpace, QueryExecutionPolicy policy) {
		this.delegate = delegate;
		this.catalog = catalog;
		this.queryExecutionPolicy = policy;
		this.context = context;
		this.syntheticIdSpace = syntheticIdSpace;
		this.authority = context == null ? null : new LmdbNativeTermAuthority(delegate, catalog, context, idSpace());
		if (context != null) {
			context.installEvaluationSource(this);
			context.installQueryScopedValueRegistrar(this::retainQueryScopedValue);
		}
	}

	/**
	 * Reuse the active evaluation only when it has the same policy object, wraps the same delegate
	 * and catalog, and has no generated-key authority. If only the policy matches, chain a new
	 * context under the active one; otherwise start a fresh context. The policy is compared by
	 * identity, not equality.
	 */
	SyntheticValueSource forEvaluation() {
		SyntheticValueSource active = ACTIVE_EVALUATION.get();
		if (active != null && active.queryExecutionPolicy == queryExecutionPolicy) {
			if (active.delegate == delegate && active.catalog == catalog
					&& active.generatedKeyAuthority == null) {
				return active;
			}
			return new SyntheticValueSource(delegate, catalog, new NativeExecutionContext(active.context));
		}
		return new SyntheticValueSource(delegate, catalog, new NativeExecutionContext(queryExecutionPolicy));
	}

	/**
	 * Parent is the active evaluation, or this instance when nothing is active and this one
	 * already has a context. Terms are shared with the parent only when delegate and catalog are
	 * the same objects and the parent has no generated-key authority. Only then does the child
	 * reuse the parent's id space; otherwise it gets its own.
	 */
	SyntheticValueSource forInvocation(BindingSet bindings) {
		SyntheticValueSource parent = ACTIVE_EVALUATION.get();
		if (parent == null && context != null) {
			parent = this;
		}
		if (parent != null && parent.queryExecutionPolicy == queryExecutionPolicy) {
			boolean shareTerms = parent.delegate == delegate && parent.catalog == catalog
					&& parent.generatedKeyAuthority == null;
			NativeExecutionContext invocation = new NativeExecutionContext(parent.context, bindings, shareTerms);
			return new SyntheticValueSource(delegate, catalog, invocation, shareTerms ? parent.idSpace() : null,
					queryExecutionPolicy);
		}
		// No compatible parent: the bindings seed a fresh context's query base.
		NativeExecutionContext invocation = new NativeExecutionContext(queryExecutionPolicy);
		invocation.initializeQueryBase(bindings);
		return new SyntheticValueSource(delegate, catalog, invocation);
	}

	/**
	 * Needs a context-bearing instance, since it reads context.queryBase(). It keeps only the
	 * bindings named by the scope; for example, base {a, b, c} with scope names {a} projects to
	 * {a}.
	 */
	NativeExecutionContext forConditionBindings(Filter.ConditionBindingScope scope) {
		BindingSet base = context.queryBase();
		QueryBindingSet projected = NativeEntryBindings.copyValues(base);
		for (String name : base.getBindingNames()) {
			if (!scope.bindingNames().contains(name)) {
				projected.removeBinding(name);
			}
		}
		NativeExecutionContext projectedContext = new NativeExecutionContext(context,
				NativeEntryBindings.preserve(base, projected));
		// The instance is discarded, but its constructor registers it in projectedContext as the
		// evaluation source and value registrar, reusing this id space.
		new SyntheticValueSource(delegate, catalog, projectedContext, idSpace(), queryExecutionPolicy);
		return projectedContext;
	}

	/**
	 * Policy comes from the source itself when it is synthetic, otherwise from the active
	 * evaluation, otherwise DEFAULT.
	 */
	static SyntheticValueSource forEvaluation(NativeLmdbQuerySource source) {
		SyntheticValueSource active = ACTIVE_EVALUATION.get();
		QueryExecutionPolicy policy = source instanceof SyntheticValueSource synthetic
				? synthetic.queryExecutionPolicy
				: active == null ? QueryExecutionPolicy.DEFAULT : active.queryExecutionPolicy;
		return forEvaluation(source, policy);
	}

	/**
	 * A synthetic source uses its own policy, so the policy argument is not consulted in that
	 * case.
	 */
	static SyntheticValueSource forEvaluation(NativeLmdbQuerySource source, QueryExecutionPolicy policy) {
		if (source instanceof SyntheticValueSource synthetic) {
			return synthetic.forEvaluation();
		}
		SyntheticValueSource active = ACTIVE_EVALUATION.get();
		// A raw source that matches the active evaluation's delegate, with the same policy and no
		// generated-key authority, continues that evaluation.
		if (active != null && active.delegate == source
				&& active.generatedKeyAuthority == null
				&& active.queryExecutionPolicy == policy) {
			return active;
		}
		// Wraps with an empty catalog; forEvaluation() may still reuse or chain under the active
		// evaluation.
		return new SyntheticValueSource(source, PlanValueCatalog.EMPTY, policy).forEvaluation();
	}

	/**
	 * Wraps a raw source in a compile-scoped instance with an empty catalog, then derives the
	 * invocation from it.
	 */
	static SyntheticValueSource forInvocation(NativeLmdbQuerySource source, QueryExecutionPolicy policy,
			BindingSet bindings) {
		return source instanceof SyntheticValueSource synthetic
				? synthetic.forInvocation(bindings)
				: new SyntheticValueSource(source, PlanValueCatalog.EMPTY, policy).forInvocation(bindings);
	}

	/**
	 * Policy selection mirrors the static one-argument forEvaluation.
	 */
	static SyntheticValueSource forInvocation(NativeLmdbQuerySource source, BindingSet bindings) {
		SyntheticValueSource active = ACTIVE_EVALUATION.get();
		QueryExecutionPolicy policy = source instanceof SyntheticValueSource synthetic
				? synthetic.queryExecutionPolicy
				: active == null ? QueryExecutionPolicy.DEFAULT : active.queryExecutionPolicy;
		return forInvocation(source, policy, bindings);
	}

	/**
	 * Builds the invocation first, then enables generated keys only if the proof accepts this
	 * layout and these bindings. The authority comes from the invocation context's native state
	 * under the proof key, built over the invocation's own authority and context by the supplier.
	 */
	SyntheticValueSource forInvocation(NativeGeneratedKeyPlan proof, NativeSlotLayout layout,
			BindingSet bindings) {
		SyntheticValueSource result = forInvocation(bindings);
		if (proof.enabled(layout, bindings)) {
			result.generatedKeyPlan = proof;
			result.generatedKeyAuthority = result.context.nativeState(proof,
					() -> new NativeGeneratedKeyAuthority(result.authority, result.context));
			proof.activated();
		}
		return result;
	}

	/**
	 * Generated-key authority when one is installed, else the dictionary-backed authority, which
	 * is null for compile-scoped instances.
	 */
	NativeTermAuthority keyAuthority() {
		return generatedKeyAuthority == null ? authority : generatedKeyAuthority;
	}

	/**
	 * Exposed so the parallel-worker subclass can close its per-worker authority.
	 */
	final NativeGeneratedKeyAuthority generatedKeyAuthorityForClose() {
		return generatedKeyAuthority;
	}

	/**
	 * Does nothing for a null or empty proof and for compile-scoped instances. Otherwise it builds
	 * a new authority directly instead of going through the context's native state, so each caller
	 * gets its own.
	 */
	void installGeneratedKeyPolicy(NativeGeneratedKeyPlan proof) {
		if (proof == null || proof.isEmpty() || context == null) {
			return;
		}
		generatedKeyPlan = proof;
		generatedKeyAuthority = new NativeGeneratedKeyAuthority(authority, context);
	}

	/**
	 * Returns -1 for null. Returns 0 when the generated-key plan discards this assignment.
	 * Accepted assignments are interned by the generated-key authority after swapping in the
	 * context's authoritative query-scoped form. All other cases take the dictionary path.
	 */
	long internComputedValue(CopyBinding assignment, Value value, int positionMask) {
		if (value == null) {
			return -1L;
		}
		if (generatedKeyAuthority != null && generatedKeyPlan.discards(assignment)) {
			return 0L;
		}
		return generatedKeyAuthority != null && generatedKeyPlan.accepts(assignment)
				? generatedKeyAuthority.intern(context.authoritativeQueryScopedValue(value))
				: internComputedValue(value, positionMask);
	}

	/**
	 * Same as the row-aware overload with no row, so stored-id reuse is never tried.
	 */
	long internComputedValue(CopyBinding assignment, LmdbNativeValueCodec.DecodedValue value, int positionMask) {
		return internComputedValue(assignment, value, positionMask, null);
	}

	/**
	 * Checks run in this order: discard (0 even for a null value), then the string fast path, then
	 * generated-key interning, then reuse of an unchanged stored id from the row, and last plain
	 * interning.
	 */
	long internComputedValue(CopyBinding assignment, LmdbNativeValueCodec.DecodedValue value,
			int positionMask, RowState row) {
		if (generatedKeyAuthority != null && generatedKeyPlan.discards(assignment)) {
			return 0L;
		}
		// Interns the label alone without building a Value. This is valid only when the context
		// holds no query-scoped values, because otherwise the authoritative-value swap in the
		// Value overload could replace it.
		if (value != null && value.plainStringLiteral()
				&& generatedKeyAuthority != null
				&& generatedKeyPlan.accepts(assignment)
				&& !context.hasQueryScopedValues()) {
			return generatedKeyAuthority.internString(value.label());
		}
		if (generatedKeyAuthority != null && generatedKeyPlan.accepts(assignment)) {
			// Takes the Value overload, which repeats the discard and accept checks and then uses
			// the generated-key authority.
			return internComputedValue(assignment, toValue(value), positionMask);
		}
		// -1 means the row has no unchanged stored id for this value; any other id is returned as
		// is, skipping interning.
		long unchangedStoredInputId = row == null ? -1L : row.unchangedStoredInputId(value);
		if (unchangedStoredInputId != -1L) {
			return unchangedStoredInputId;
		}
		return internComputedValue(assignment, toValue(value), positionMask);
	}

	/**
	 * Makes the given source the thread's active evaluation until the returned scope is closed.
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
	 * Identity test against the thread's active evaluation; null never matches.
	 */
	static boolean inheritedEvaluation(NativeLmdbQuerySource source) {
		return source != null && ACTIVE_EVALUATION.get() == source;
	}

	/**
	 * Remembers what attachEvaluation replaced, and whether it replaced anything.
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
			// Removing, not setting null, leaves no entry on the thread when the outermost scope
			// closes.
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
	 * A compile-scoped instance checks only the catalog; an evaluation instance also checks ids
	 * its context interned.
	 */
	boolean synthetic(long id) {
		return catalog.contains(id) || context != null && context.contains(id);
	}

	long internComputedValue(LmdbNativeValueCodec.DecodedValue decoded) {
		return internComputedValue(toValue(decoded));
	}

	long internComputedValue(Value value) {
		return internComputedValue(value, 0);
	}

	/**
	 * Returns -1 for null and throws for compile-scoped instances. Otherwise it swaps in the
	 * context's authoritative query-scoped form before interning through the resolver with the
	 * position mask.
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
	 * Installed as the context's query-scoped value registrar in the constructor; it pairs the
	 * value with the store id the resolver reports for it.
	 */
	void retainQueryScopedValue(Value value) {
		if (context == null) {
			throw new IllegalStateException(
					"compile-scoped synthetic source cannot retain query-scoped values; use forEvaluation()");
		}
		context.retainQueryScopedValue(value, authority.valueResolver().storeId(value));
	}

	/**
	 * Returns -1 for compile-scoped instances, null, language-tagged literals and any value that
	 * is none of literal, IRI or blank node. Only the remaining values are interned in the
	 * context.
	 */
	long internEntryBinding(Value value) {
		if (context == null || value == null) {
			return -1L;
		}
		if (value instanceof Literal && ((Literal) value).getLanguage().isPresent()) {
			return -1L;
		}
		if (!(value instanceof Literal) && !value.isIRI() && !value.isBNode()) {
			return -1L;
		}
		return context.internValue(value);
	}

	private static Value toValue(LmdbNativeValueCodec.DecodedValue decoded) {
		return LmdbNativeValueCodec.toValue(decoded);
	}

	/**
	 * All four positions are checked for unresolved keys before any synthetic test. An unresolved
	 * key therefore throws even when another position alone would have made the result empty.
	 */
	boolean anySynthetic(long subj, long pred, long obj, long context) {
		requireResolvedProbeTerm(subj);
		requireResolvedProbeTerm(pred);
		requireResolvedProbeTerm(obj);
		requireResolvedProbeTerm(context);
		return synthetic(subj) || synthetic(pred) || synthetic(obj) || synthetic(context);
	}

	/**
	 * Compile-scoped instances skip the check, since they have no context to track unresolved
	 * keys.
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

	/**
	 * While the context is open, lookup goes through the authority's resolver. Otherwise it goes
	 * to the delegate, and a -1 there falls back to the plan catalog. A null value always takes
	 * the delegate path.
	 */
	@Override
	public long idOf(Value value, int positionMask) throws QueryEvaluationException {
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

	@Override
	public Value lazyValue(long id) throws QueryEvaluationException {
		return lazyValue(id, 0);
	}

	/**
	 * Resolution order: context-interned values first, then plan constants, then the delegate. The
	 * lazy-value counter is bumped only for hits in the first two.
	 */
	@Override
	public Value lazyValue(long id, int positionMask) throws QueryEvaluationException {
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
		return delegate.lazyValue(id, positionMask);
	}

	/**
	 * Returns this instance unless a parent's id space was passed in, so ids are comparable only
	 * between instances that share it.
	 */
	@Override
	public Object idSpace() {
		return syntheticIdSpace == null ? this : syntheticIdSpace;
	}

	/**
	 * Always false for this wrapper, whatever the delegate reports.
	 */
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

	/**
	 * Synthetic ids get -1 instead of a store lookup.
	 */
	@Override
	public long literalDatatypeId(long id) {
		return synthetic(id) ? -1L : delegate.literalDatatypeId(id);
	}

	/**
	 * The delegate fills target first, then synthetic entries are overwritten with -1. The count
	 * returned is the delegate's, unchanged by the overwrites.
	 */
	@Override
	public int literalDatatypeIds(long[] ids, int offset, int length, long[] target, int targetOffset) {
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

	/**
	 * Triple-term lookups have no context position, so only three positions are checked.
	 */
	@Override
	public RecordIterator tripleTerms(long subj, long pred, long obj) throws IOException {
		requireResolvedProbeTerm(subj);
		requireResolvedProbeTerm(pred);
		requireResolvedProbeTerm(obj);
		if (synthetic(subj) || synthetic(pred) || synthetic(obj)) {
			return EMPTY;
		}
		return delegate.tripleTerms(subj, pred, obj);
	}

	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context) throws IOException {
		return statements(subj, pred, obj, context, (AdjacencyAccessObserver) null);
	}

	/**
	 * A synthetic id in any position cannot match stored data, so EMPTY is returned and the
	 * delegate is never opened.
	 */
	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.statements(subj, pred, obj, context, observer);
	}

	@Override
	public RecordIterator statementsInEncounterOrder(long subj, long pred, long obj,
			long context, AdjacencyAccessObserver observer) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.statementsInEncounterOrder(subj, pred, obj, context, observer);
	}

	@Override
	public RecordIterator lmdbStatements(long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.lmdbStatements(subj, pred, obj, context, observer);
	}

	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context, LmdbKeyRange range)
			throws IOException {
		return statements(subj, pred, obj, context, range, null);
	}

	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context, LmdbKeyRange range,
			AdjacencyAccessObserver observer) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.statements(subj, pred, obj, context, range, observer);
	}

	@Override
	public RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context)
			throws IOException {
		return statements(order, subj, pred, obj, context, null);
	}

	@Override
	public RecordIterator statements(StatementOrder order, long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.statements(order, subj, pred, obj, context, observer);
	}

	@Override
	public RecordIterator lmdbStatements(StatementOrder order, long subj, long pred, long obj,
			long context, AdjacencyAccessObserver observer) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.lmdbStatements(order, subj, pred, obj, context, observer);
	}

	@Override
	public IndexAccessProfile indexAccessProfile() {
		return delegate.indexAccessProfile();
	}

	@Override
	public IndexAccessProfile pinnedLmdbSweepProfile() {
		return delegate.pinnedLmdbSweepProfile();
	}

	/**
	 * An empty name stands for the case where no index is consulted because a synthetic id is
	 * present.
	 */
	@Override
	public String indexName(long subj, long pred, long obj, long context) {
		return anySynthetic(subj, pred, obj, context) ? "" : delegate.indexName(subj, pred, obj, context);
	}

	@Override
	public String indexName(StatementOrder order, long subj, long pred, long obj, long context) {
		return anySynthetic(subj, pred, obj, context) ? "" : delegate.indexName(order, subj, pred, obj, context);
	}

	/**
	 * Null plan when any position is synthetic; prefixRuns then returns the empty cursor for the
	 * same arguments.
	 */
	@Override
	public LmdbPrefixRunPlan prefixRunPlan(int[] prefixFields, long subj, long pred, long obj, long context) {
		if (anySynthetic(subj, pred, obj, context)) {
			return null;
		}
		return delegate.prefixRunPlan(prefixFields, subj, pred, obj, context);
	}

	@Override
	public LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj,
			long context, boolean countRunRows) throws IOException {
		return prefixRuns(plan, subj, pred, obj, context, countRunRows, null);
	}

	@Override
	public LmdbPrefixRunCursor prefixRuns(LmdbPrefixRunPlan plan, long subj, long pred, long obj,
			long context, boolean countRunRows, AdjacencyAccessObserver observer) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return LmdbPrefixRunCursor.EMPTY;
		}
		return delegate.prefixRuns(plan, subj, pred, obj, context, countRunRows, observer);
	}

	@Override
	public long[][] prefixRunSplitValues(LmdbPrefixRunPlan plan, long subj, long pred, long obj,
			long context, int targetPartitions, int tupleLength) throws IOException {
		// Zero split values for synthetic patterns, so there is nothing to partition.
		if (anySynthetic(subj, pred, obj, context)) {
			return new long[0][];
		}
		return delegate.prefixRunSplitValues(
				plan, subj, pred, obj, context, targetPartitions, tupleLength);
	}

	/**
	 * Wraps one delegate probe. Pattern opens and predicate-keyed lookups are filtered for
	 * synthetic ids; domain-wide summaries pass straight through, since they take no id.
	 */
	@Override
	public NativeProbe newProbe() {
		NativeProbe inner = delegate.newProbe();
		return new NativeProbe() {
			@Override
			public RecordIterator open(long subj, long pred, long obj, long context) throws IOException {
				return open(subj, pred, obj, context, null);
			}

			@Override
			public RecordIterator open(long subj, long pred, long obj, long context,
					AdjacencyAccessObserver observer)
					throws IOException {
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
			public LmdbNativeIdDomain adjacencyCacheKeyDomain() throws IOException {
				return inner.adjacencyCacheKeyDomain();
			}

			@Override
			public NativeAdjacency adjacency(long predicate, boolean bySubject) throws IOException {
				// Null adjacency for a synthetic predicate, matching the null prefix plan above.
				return synthetic(predicate) ? null : inner.adjacency(predicate, bySubject);
			}

			@Override
			public NativeAdjacency adjacency(long predicate, boolean bySubject, AdjacencyAccessObserver observer)
					throws IOException {
				if (synthetic(predicate)) {
					return null;
				}
				return inner.adjacency(predicate, bySubject, observer);
			}

			@Override
			public LabelSynopsis labelSynopsis(long predicate, boolean bySubject) throws IOException {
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
			public NodeDomainIntersection nodeDomainIntersection(boolean leftBySubject, boolean rightBySubject)
					throws IOException {
				return inner.nodeDomainIntersection(leftBySubject, rightBySubject);
			}

			@Override
			public DatatypeSummary nodeDomainDatatypeSummary(boolean bySubject,
					DatatypeSummaryBuildObserver observer) throws IOException {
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
			public WildcardAdjacency wildcardAdjacency(boolean bySubject) throws IOException {
				return inner.wildcardAdjacency(bySubject);
			}

			@Override
			public void close() {
				inner.close();
			}
		};
	}

	/**
	 * Count 0 and estimate 0 for synthetic patterns, consistent with the empty iterators.
	 */
	@Override
	public long count(long subj, long pred, long obj, long context) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return 0;
		}
		return delegate.count(subj, pred, obj, context);
	}

	@Override
	public boolean has(long subj, long pred, long obj, long context) throws IOException {
		return has(subj, pred, obj, context, null);
	}

	/**
	 * A null observer goes to the delegate's observer-less overload rather than passing null
	 * through.
	 */
	@Override
	public boolean has(long subj, long pred, long obj, long context,
			AdjacencyAccessObserver observer) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return false;
		}
		return observer == null
				? delegate.has(subj, pred, obj, context)
				: delegate.has(subj, pred, obj, context, observer);
	}

	@Override
	public double estimate(long subj, long pred, long obj, long context) {
		if (anySynthetic(subj, pred, obj, context)) {
			return 0;
		}
		return delegate.estimate(subj, pred, obj, context);
	}

	@Override
	public OptionalDouble meanFanOut(long predicate, boolean bySubject) {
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

	/**
	 * The key is checked as well as the predicate, since either being synthetic makes the degree
	 * unknown to the store.
	 */
	@Override
	public OptionalLong exactDegree(long predicate, long key, boolean bySubject) {
		return synthetic(predicate) || synthetic(key)
				? OptionalLong.empty()
				: delegate.exactDegree(predicate, key, bySubject);
	}

	@Override
	public OptionalLong exactPredicateCount(long predicate) {
		return synthetic(predicate) ? OptionalLong.empty() : delegate.exactPredicateCount(predicate);
	}

	/**
	 * Null instead of a prepared count when the predicate is synthetic.
	 */
	@Override
	public PreparedPredicateCount prepareExactPredicateCount(long predicate) {
		return synthetic(predicate) ? null : delegate.prepareExactPredicateCount(predicate);
	}

	@Override
	public OrderedIntegerDomain orderedIntegerDomain(long subj, long pred, long obj, long context,
			int varyingField) {
		return anySynthetic(subj, pred, obj, context) ? null
				: delegate.orderedIntegerDomain(subj, pred, obj, context, varyingField);
	}

	@Override
	public boolean hasStatementsInSource() {
		return delegate.hasStatementsInSource();
	}

	/**
	 * A zero-length partition array for synthetic patterns means there is no scan to split.
	 */
	@Override
	public LmdbRootScanPartition[] planRootScanPartitions(long subj, long pred, long obj, long context,
			int targetPartitions) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return new LmdbRootScanPartition[0];
		}
		return delegate.planRootScanPartitions(subj, pred, obj, context, targetPartitions);
	}

	@Override
	public RecordIterator statements(long subj, long pred, long obj, long context,
			LmdbRootScanPartition partition) throws IOException {
		if (anySynthetic(subj, pred, obj, context)) {
			return EMPTY;
		}
		return delegate.statements(subj, pred, obj, context, partition);
	}

	/**
	 * Returns null when the delegate has no parallel sources, returns the wrong number, has a null
	 * id space, or any worker is null or uses a different id space. On every null return the
	 * finally block closes whatever was opened. Each worker shares this instance's catalog,
	 * context, id space, plan and policy.
	 */
	@Override
	public ParallelSource[] openParallelSources(int count) throws IOException {
		ParallelSource[] opened = delegate.openParallelSources(count);
		if (opened == null) {
			return null;
		}
		// Sized by count, not opened.length; the cleanup loop guards the index so a longer opened
		// array is still fully closed.
		ParallelSource[] result = new ParallelSource[count];
		boolean complete = false;
		Throwable primary = null;
		try {
			if (opened.length != count) {
				return null;
			}
			Object delegateIdSpace = delegate.idSpace();
			if (delegateIdSpace == null) {
				return null;
			}
			for (int i = 0; i < count; i++) {
				// For example, with count 4 and a null third worker, the two wrappers already
				// built are closed through the wrappers and the rest directly.
				if (opened[i] == null || opened[i].idSpace() != delegateIdSpace) {
					return null;
				}
				result[i] = new SyntheticParallelSource(opened[i], catalog, context, idSpace(),
						generatedKeyPlan, queryExecutionPolicy);
			}
			complete = true;
			return result;
		} catch (RuntimeException | Error problem) {
			primary = problem;
			throw problem;
		}
		finally {
			// Cleanup runs for both a null return and a thrown problem. Close failures are
			// suppressed into the primary problem when there is one. Otherwise the first close
			// failure is thrown, with later ones suppressed into it.
			if (!complete) {
				Throwable closeFailure = null;
				for (int i = 0; i < opened.length; i++) {
					// Wrappers are closed in place of their owned sources, so their worker
					// authorities close too.
					ParallelSource source = i < result.length && result[i] != null ? result[i] : opened[i];
					if (source != null) {
						try {
							source.close();
						} catch (RuntimeException | Error closeProblem) {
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
	 * Parallel worker view: the owned worker source acts as the delegate. The super constructor
	 * registers the worker in the shared context as evaluation source and registrar, and the
	 * worker installs its own generated-key authority.
	 */
	private static final class SyntheticParallelSource extends SyntheticValueSource
			implements NativeLmdbQuerySource.ParallelSource {
		private final NativeLmdbQuerySource.ParallelSource owned;
		private boolean closed;

		private SyntheticParallelSource(NativeLmdbQuerySource.ParallelSource owned, PlanValueCatalog catalog,
				NativeExecutionContext context, Object syntheticIdSpace, NativeGeneratedKeyPlan generatedKeyPlan,
				QueryExecutionPolicy policy) {
			super(owned, catalog, context, syntheticIdSpace, policy);
			this.owned = owned;
			installGeneratedKeyPolicy(generatedKeyPlan);
		}

		@Override
		public long snapshotId() {
			return owned.snapshotId();
		}

		/**
		 * Synchronized and idempotent. It closes the owned source and then the worker's
		 * generated-key authority, even when the first close fails. The first failure is rethrown,
		 * with the second suppressed into it.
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

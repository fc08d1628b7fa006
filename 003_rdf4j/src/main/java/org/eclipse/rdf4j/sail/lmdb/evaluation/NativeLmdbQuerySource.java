package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.LmdbRootScanPartition;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.ValuePosition;
import org.eclipse.rdf4j.sail.lmdb.ValueResolutionScope;
import org.eclipse.rdf4j.sail.lmdb.ValueStore;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

/**
 * Id-level statement access used by the native LMDB query executor.
 */
@Experimental
@InternalUseOnly
public interface NativeLmdbQuerySource {
	public static final String LMDB_ENCOUNTER_ORDER_REASON = "ENCOUNTER_ORDER_REQUIRES_LMDB";

	/** Sentinel for an unknown or wildcard id. */
	public static final long UNKNOWN_ID = -1L;

	/**
	 * Checks the thread's current token before polling the probe deadline.
	 */
	static void checkpointCancellation() {
		NativeCancellationToken.checkCurrent();
		LmdbNativeProbeDeadline.poll(0);
	}

	/**
	 * Captures the current native cancellation token once, avoiding a thread-local lookup for every delivered record.
	 */
	static CursorCancellation captureCursorCancellation() {
		return captureCursorCancellation(NativeCancellationToken.current());
	}

	static CursorCancellation captureCursorCancellation(final NativeCancellationToken token) {
		final LmdbNativeProbeDeadline deadline = LmdbNativeProbeDeadline.currentOrNull();
		// Returns null when neither a token nor a probe deadline is active, so holders must
		// null-check before polling.
		return token == null && deadline == null ? null : new CursorCancellation(token, deadline);
	}

	static void checkpointRecordCancellation() {
		// Always throws; with no token captured, the error is a plain QueryInterruptedException.
		throw recordCancellation(null);
	}

	static void checkpointRecordCancellation(final CursorCancellation cancellation) {
		// Always throws, using the captured token when there is one.
		throw cancellation == null ? recordCancellation(null) : cancellation.cancelled();
	}

	/**
	 * Returns rather than throws so callers can write throw. With a token, token.check() runs
	 * first, so any exception it raises takes precedence over the generic cancellation.
	 */
	private static RuntimeException recordCancellation(final NativeCancellationToken token) {
		if (token == null) {
			return new QueryInterruptedException("LMDB record iteration cancelled");
		}
		token.check();
		return new KernelQueryCancelledException(token, token);
	}

	/** The token and probe deadline captured when native record production began. */
	final class CursorCancellation {
		private final NativeCancellationToken token;
		/**
		 * The thread that created this scope; the per-thread work trackers below belong to it.
		 */
		private final Thread workThread;
		private final NativeCancellationToken.CursorWork work;
		private final LmdbNativeProbeDeadline deadline;
		private final NativeCancellationToken.CursorWork deadlineWork;
		private volatile Runnable graphContinuationPoll;

		private CursorCancellation(final NativeCancellationToken token, final LmdbNativeProbeDeadline deadline) {
			this.token = token;
			this.workThread = Thread.currentThread();
			// Both trackers are created for workThread. pollGraphContinuation and forWorker
			// compare against it before relying on them.
			this.work = token == null ? null : token.cursorWork(workThread);
			this.deadline = deadline;
			this.deadlineWork = deadline == null ? null : deadline.cursorWork(workThread);
		}

		/**
		 * Exact variant: checks the token whenever cancellation is published, and the deadline on
		 * every call, not just when a poll is due.
		 */
		public void checkpoint() {
			poll(true);
		}

		/**
		 * Checks token and deadline unconditionally, ignoring poll pacing.
		 */
		public void checkpointNow() {
			if (token != null) {
				token.check();
			}
			checkpointProbeDeadline();
		}

		/** Checks the token only once cancellation has been published. */
		public void checkpointPublishedCancellation() {
			// token.check() is skipped entirely until cancellation is published.
			if (token != null && token.cancellationPublished()) {
				token.check();
			}
		}

		/** Checks published cancellation and, once the deadline has tripped, the probe deadline. */
		public void checkpointPublishedStops() {
			checkpointPublishedCancellation();
			if (deadline != null && deadline.tripped()) {
				checkpointProbeDeadline();
			}
		}

		public void poll() {
			poll(false);
		}

		/**
		 * && binds tighter than ||, so pollDue is consulted on every call and exactDeadline only
		 * adds the published-cancellation check. work is non-null only when a token exists, so
		 * token is present here.
		 */
		private void poll(final boolean exactDeadline) {
			if (work != null && (work.pollDue(token)
					|| exactDeadline && token.cancellationPublished())) {
				token.check();
			}
			// With exactDeadline the deadline is checked on every call; otherwise it is checked
			// only when its tracker says a poll is due.
			if (deadlineWork != null && (deadlineWork.pollDue() || exactDeadline)) {
				checkpointProbeDeadline();
			}
		}

		/**
		 * Returns a stable cancellation callback. On the owning thread it polls; on any other thread it checks
		 * immediately.
		 */
		public Runnable graphContinuationPoll() {
			// Built lazily and cached in a volatile field. Two threads calling at once may each
			// publish a lambda, but both call pollGraphContinuation on this scope.
			Runnable poll = graphContinuationPoll;
			if (poll == null) {
				poll = this::pollGraphContinuation;
				graphContinuationPoll = poll;
			}
			return poll;
		}

		private void pollGraphContinuation() {
			// A thread other than workThread does not use this scope's poll trackers; it performs
			// a full check instead.
			if (workThread != Thread.currentThread()) {
				checkpointNow();
				return;
			}
			poll();
		}

		public CursorCancellation forWorker() {
			// A different thread gets a new scope with the same token and deadline and its own
			// trackers.
			return workThread == Thread.currentThread() ? this
					: new CursorCancellation(token, deadline);
		}

		/**
		 * Adopts this cancellation scope on the current thread; a new worker scope is checked immediately.
		 */
		public CursorCancellation transferToWorker() {
			final CursorCancellation worker = forWorker();
			// A new worker scope has no polling history, so it is checked at once rather than
			// after its first poll interval.
			if (worker != this) {
				worker.checkpointNow();
			}
			return worker;
		}

		/**
		 * Reports without throwing. It uses deadline.expired(), whereas checkpointPublishedStops
		 * waits for tripped() before checking.
		 */
		public boolean checkpointSignalled() {
			return token != null && token.cancellationPublished()
					|| deadline != null && deadline.expired();
		}

		public void checkpointProbeDeadline() {
			// The token is checked first, so a published cancellation is raised in preference to
			// the deadline error, which is one shared instance.
			if (deadline != null && deadline.expired()) {
				if (token != null) {
					token.check();
				}
				throw LmdbNativeProbeDeadlineExceeded.INSTANCE;
			}
		}

		public RuntimeException cancelled() {
			return recordCancellation(token);
		}
	}

	/** Validator for a named-graph restriction, or null. */
	default Runnable stableGraphRestrictionValidator() {
		return null;
	}

	/**
	 * Resolve a query value against the store behind this source.
	 */
	long idOf(Value value) throws QueryEvaluationException;

	/**
	 * Resolve a query value for the given position mask. The default validates the mask and ignores it.
	 */
	default long idOf(
			final Value value,
			final int positionMask) throws QueryEvaluationException {
		// The mask is validated even though this default ignores it, so an invalid mask fails for
		// every source.
		ValuePosition.validateMask(positionMask);
		return idOf(value);
	}

	/**
	 * Value lookup scope of the backing value store, or null when the id space is not a value store.
	 */
	default Object valueLookupScope() {
		final Object space = idSpace();
		if (!(space instanceof ValueStore)) {
			return null;
		}
		try {
			return ((ValueStore) space).valueLookupScope();
		} catch (final IOException e) {
			// An IOException from the store surfaces as a QueryEvaluationException.
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * The term this source's store holds for {@code id}.
	 */
	Value lazyValue(long id) throws QueryEvaluationException;

	/**
	 * The term for {@code id} with the caller's {@link ValuePosition position mask}; the default ignores the mask.
	 */
	default Value lazyValue(final long id, final int positionMask) throws QueryEvaluationException {
		return lazyValue(id);
	}

	/** Position-aware overload with an explicit value scope; the default ignores the scope. */
	default Value lazyValue(
			final long id,
			final int positionMask,
			final ValueResolutionScope valueScope) throws QueryEvaluationException {
		return lazyValue(id, positionMask);
	}

	/**
	 * Projected-value state of the lexical reader this source observes, or null.
	 */
	default Object projectedValueSnapshot() {
		return null;
	}

	/**
	 * Returns a value that may be reused for a projected-value lookup, or null when no reuse is possible.
	 */
	default Value reuseProjectedValue(
			final Object snapshot,
			final long id,
			final int positionMask,
			final ValueResolutionScope valueScope,
			final Value supplied,
			final long semanticVersion) {
		return null;
	}

	/**
	 * Run one callback against projected-value access; returns false when unsupported.
	 */
	default boolean withProjectedValueAccess(
			final ValueResolutionScope scope,
			final Predicate<ProjectedValueAccess> capture) {
		return false;
	}

	/** Projected-value lookup handed to {@link #withProjectedValueAccess}. */
	interface ProjectedValueAccess {
		Object snapshot();

		Value lookup(long id, int positionMask, ValueResolutionScope valueScope);

		Value reuse(long id, int positionMask, ValueResolutionScope valueScope, Value supplied, long semanticVersion);

		/** Epoch of detached projections, or -1 when there are none. */
		default long detachedProjectionEpoch() {
			return -1L;
		}

		/** Detached lookup; the default finds nothing. */
		default Value lookupDetached(final long id, final int positionMask, final ValueResolutionScope valueScope) {
			return null;
		}
	}

	/**
	 * Whether {@link #tripleTerms} is available.
	 */
	default boolean supportsTripleTermScan() {
		return false;
	}

	/**
	 * Visits triple terms matching the pattern. Wildcard {@code -1} matches any id.
	 */
	default RecordIterator tripleTerms(
			final long subj,
			final long pred,
			final long obj) throws IOException {
		throw new UnsupportedOperationException(
				"triple-term scans are not supported by " + getClass().getName());
	}

	/**
	 * For a literal's id, the id of its datatype IRI, or {@link #UNKNOWN_ID} when unavailable.
	 */
	default long literalDatatypeId(final long id) {
		return UNKNOWN_ID;
	}

	/**
	 * Fill a caller-owned datatype-id vector from a vector of value ids, with the semantics of
	 * {@link #literalDatatypeId(long)}.
	 */
	default int literalDatatypeIds(
			final long[] ids,
			final int offset,
			final int length,
			final long[] target,
			final int targetOffset) {
		// Both ranges are checked before any write, so a bad range leaves target untouched. The
		// return value is always length.
		Objects.checkFromIndexSize(offset, length, ids.length);
		Objects.checkFromIndexSize(targetOffset, length, target.length);
		for (int i = 0; i < length; i++) {
			target[targetOffset + i] = literalDatatypeId(ids[offset + i]);
		}
		return length;
	}

	/**
	 * A codec for the value store behind this source, or null when the id space is not a value store.
	 */
	default LmdbNativeValueCodec nativeValueCodec() {
		Object idSpace = idSpace();
		// A new codec is built on every call.
		return idSpace instanceof ValueStore ? new LmdbNativeValueCodec((ValueStore) idSpace) : null;
	}

	/**
	 * Identity of the id space this source's term ids belong to.
	 */
	Object idSpace();

	/** True unless the backing value store does not use canonical language tags. */
	default boolean hasCanonicalIds() {
		final Object idSpace = idSpace();
		// Sources whose id space is not a ValueStore are treated as canonical.
		return !(idSpace instanceof ValueStore) || ((ValueStore) idSpace).usesCanonicalLanguageTags();
	}

	/**
	 * Key for the cost model of this source; defaults to {@link #idSpace()}.
	 */
	default Object costModelIdentity() {
		return idSpace();
	}

	/** Storage-specific cost model context, or null. */
	default LmdbNativeCostModelContext costModelContext() {
		return null;
	}

	/** Release the shared learner retained for this cost identity. */
	static void releaseCostModel(final Object identity) {
		LmdbNativeAdvisoryLearner.release(identity);
	}

	/** Cancellation-aware overload; the default ignores {@code cancellation}. */
	default long count(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final CursorCancellation cancellation)
			throws IOException {
		// The cancellation-aware overloads drop cancellation and delegate to the observer-aware
		// forms, which drop the observer by default.
		return count(subj, pred, obj, context);
	}

	/** Cancellation-aware overload; the default ignores {@code cancellation}. */
	default boolean has(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final AdjacencyAccessObserver observer,
			final CursorCancellation cancellation)
			throws IOException {
		return has(subj, pred, obj, context, observer);
	}

	/** Cancellation-aware overload; the default ignores {@code cancellation}. */
	default RecordIterator statements(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final AdjacencyAccessObserver observer,
			final CursorCancellation cancellation)
			throws IOException {
		return statements(subj, pred, obj, context, observer);
	}

	/** Cancellation-aware encounter-order scan; the default ignores {@code cancellation}. */
	default RecordIterator statementsInEncounterOrder(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final AdjacencyAccessObserver observer,
			final CursorCancellation cancellation)
			throws IOException {
		return statementsInEncounterOrder(subj, pred, obj, context, observer);
	}

	/** Cancellation-aware LMDB-only scan; the default ignores {@code cancellation}. */
	default RecordIterator lmdbStatements(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final AdjacencyAccessObserver observer,
			final CursorCancellation cancellation)
			throws IOException {
		return lmdbStatements(subj, pred, obj, context, observer);
	}

	/** Range-aware cancellation-aware overload. */
	default RecordIterator statements(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final LmdbKeyRange range,
			final AdjacencyAccessObserver observer,
			final CursorCancellation cancellation)
			throws IOException {
		return statements(subj, pred, obj, context, range, observer);
	}

	/** Ordered cancellation-aware overload. */
	default RecordIterator statements(
			final StatementOrder order,
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final AdjacencyAccessObserver observer,
			final CursorCancellation cancellation)
			throws IOException {
		return statements(order, subj, pred, obj, context, observer);
	}

	/** Ordered cancellation-aware LMDB-only scan. */
	default RecordIterator lmdbStatements(
			final StatementOrder order,
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final AdjacencyAccessObserver observer,
			final CursorCancellation cancellation)
			throws IOException {
		return lmdbStatements(order, subj, pred, obj, context, observer);
	}

	/**
	 * Cancellation-aware partition scan; the default ignores {@code cancellation}.
	 */
	default RecordIterator partitionStatements(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final LmdbRootScanPartition partition,
			final CursorCancellation cancellation)
			throws IOException {
		// Drops cancellation and delegates to the partition overload, which throws
		// UnsupportedOperationException unless overridden.
		return statements(subj, pred, obj, context, partition);
	}

	/**
	 * Cancellation-aware triple-term scan; the default ignores {@code cancellation}.
	 */
	default RecordIterator tripleTerms(
			final long subj,
			final long pred,
			final long obj,
			final CursorCancellation cancellation)
			throws IOException {
		return tripleTerms(subj, pred, obj);
	}

	/**
	 * Cancellation-aware probe factory; the default ignores {@code cancellation}.
	 */
	default NativeProbe newProbe(final CursorCancellation cancellation) {
		return newProbe();
	}

	/**
	 * The matching id-pattern cursor for this source view. Each id is literal, defined in {@link #idSpace()}, or
	 * {@link #UNKNOWN_ID} (wildcard).
	 */
	RecordIterator statements(long subj, long pred, long obj, long context) throws IOException;

	/**
	 * Observer of the access paths chosen for statement scans.
	 */
	@Experimental
	interface AdjacencyAccessObserver {
		void access(
				boolean adjacency,
				String reason,
				StatementOrder requestedOrder,
				long subj,
				long pred,
				long obj,
				long context);

		/** Record a generated candidate. Default no-op. */
		default void candidate(
				final String source,
				final String reason,
				final StatementOrder requestedOrder,
				final long subj,
				final long pred,
				final long obj,
				final long context) {
		}

		/** Record the route that was actually opened. */
		default void selected(
				final boolean adjacency,
				final String reason,
				final StatementOrder requestedOrder,
				final long subj,
				final long pred,
				final long obj,
				final long context) {
			// Reporting a selection also records an access by default.
			access(adjacency, reason, requestedOrder, subj, pred, obj, context);
		}

		/** Record a candidate that was outranked. Default no-op. */
		default void outranked(
				final String source,
				final String reason,
				final StatementOrder requestedOrder,
				final long subj,
				final long pred,
				final long obj,
				final long context) {
		}

		/** Record that no candidate was eligible. */
		default void ineligible(
				final String reason,
				final StatementOrder requestedOrder,
				final long subj,
				final long pred,
				final long obj,
				final long context) {
			// An ineligible pattern is recorded as a non-adjacency access.
			access(false, reason, requestedOrder, subj, pred, obj, context);
		}

		/** Record rows examined by a cursor. Default no-op. */
		default void measurement(
				final boolean adjacency,
				final long scannedRows,
				final long matchedRows,
				final long filteredRows,
				final boolean censored) {
		}

		/**
		 * Records cursor work; the default drops {@code physicalScanCount}.
		 */
		default void measurement(
				final boolean adjacency,
				final long scannedRows,
				final long matchedRows,
				final long filteredRows,
				final boolean censored,
				final boolean physicalScanCount) {
			// physicalScanCount is dropped; the other counts are forwarded unchanged.
			measurement(adjacency, scannedRows, matchedRows, filteredRows, censored);
		}
	}

	/**
	 * Observer-aware scan; ordinary sources ignore {@code observer}.
	 */
	default RecordIterator statements(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final AdjacencyAccessObserver observer) throws IOException {
		return statements(subj, pred, obj, context);
	}

	/**
	 * Encounter-order scan with an adjacency observer; defaults to the ordinary observer-aware scan.
	 */
	default RecordIterator statementsInEncounterOrder(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final AdjacencyAccessObserver observer) throws IOException {
		// Without an override, encounter-order and LMDB-only scans are the same as the ordinary
		// observer-aware scan.
		return statements(subj, pred, obj, context, observer);
	}

	/**
	 * LMDB-only scan; defaults to the ordinary observer-aware scan.
	 */
	default RecordIterator lmdbStatements(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final AdjacencyAccessObserver observer) throws IOException {
		return statements(subj, pred, obj, context, observer);
	}

	/**
	 * Range-aware scan; the default ignores {@code range}.
	 */
	default RecordIterator statements(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final LmdbKeyRange range) throws IOException {
		return statements(subj, pred, obj, context);
	}

	/** Range-aware scan with an adjacency-access observer. */
	default RecordIterator statements(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final LmdbKeyRange range,
			final AdjacencyAccessObserver observer) throws IOException {
		return statements(subj, pred, obj, context, range);
	}

	/**
	 * Open this pattern in the requested statement order; unsupported by default.
	 */
	default RecordIterator statements(
			final StatementOrder order,
			final long subj,
			final long pred,
			final long obj,
			final long context) throws IOException {
		// Every ordered overload ends here by default, including the ordered LMDB-only scans.
		throw new UnsupportedOperationException("Ordered native statement scans are not supported");
	}

	/** Ordered scan with an adjacency observer. */
	default RecordIterator statements(
			final StatementOrder order,
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final AdjacencyAccessObserver observer) throws IOException {
		return statements(order, subj, pred, obj, context);
	}

	/** LMDB-only ordered scan. */
	default RecordIterator lmdbStatements(
			final StatementOrder order,
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final AdjacencyAccessObserver observer) throws IOException {
		return statements(order, subj, pred, obj, context, observer);
	}

	/**
	 * The storage scan this pattern maps to, or {@code ""} when the source cannot report one.
	 */
	default String indexName(final long subj, final long pred, final long obj, final long context) {
		return "";
	}

	/** Name the storage scan for an explicit order, or {@code ""} when unknown. */
	default String indexName(final StatementOrder order, final long subj, final long pred, final long obj,
			final long context) {
		// The order is dropped by default, so the name is the same as for the unordered pattern.
		return indexName(subj, pred, obj, context);
	}

	/**
	 * Physical index inventory of this source, or null when unknown.
	 */
	default IndexAccessProfile indexAccessProfile() {
		return null;
	}

	/**
	 * Pinned LMDB companion of {@link #indexAccessProfile()}, or null.
	 */
	default IndexAccessProfile pinnedLmdbSweepProfile() {
		return null;
	}

	/** Physical index layout inventory. */
	@Experimental
	record IndexAccessProfile(
			long entries,
			int sources,
			int[][] prefixes,
			boolean adjacencyPossible,
			long adjacencyPredicateWork,
			long outgoingAdjacencyWork,
			long incomingAdjacencyWork) {
		public IndexAccessProfile {
			// adjacencyPredicateWork accepts -2 and -1 as sentinels; the other work values accept
			// only -1. prefixes needs one row per StatementOrder plus a leading row for unordered
			// access.
			if (entries < 0L || sources < 1 || adjacencyPredicateWork < -2L
					|| outgoingAdjacencyWork < -1L || incomingAdjacencyWork < -1L
					|| prefixes.length != StatementOrder.values().length + 1) {
				throw new IllegalArgumentException("Invalid physical index access profile");
			}
			// Rows are cloned before their lengths are checked, so the record never shares arrays
			// with the caller.
			prefixes = Arrays.stream(prefixes).map(int[]::clone).toArray(int[][]::new);
			for (final int[] row : prefixes) {
				// Each row has 16 entries, one per SPOC binding mask: four positions give 2^4
				// combinations.
				if (row.length != 16) {
					throw new IllegalArgumentException("Invalid physical index binding masks");
				}
			}
		}

		/** Defensive copy of the prefix matrix, indexed by unordered-first order and SPOC binding mask. */
		@Override
		public int[][] prefixes() {
			return Arrays.stream(prefixes).map(int[]::clone).toArray(int[][]::new);
		}

		public int prefixMask(final StatementOrder order, final int bindingMask) {
			// A null order reads row 0; a StatementOrder with ordinal 2 reads row 3. bindingMask
			// must be in 0..15, otherwise the array access throws.
			return prefixes[order == null ? 0 : order.ordinal() + 1][bindingMask];
		}
	}

	/**
	 * Plan of prefix runs over the given fields, or null when unsupported.
	 */
	default LmdbPrefixRunPlan prefixRunPlan(
			final int[] prefixFields,
			final long subj,
			final long pred,
			final long obj,
			final long context) {
		return null;
	}

	/** Cancellation-aware prefix-run factory; the default ignores {@code cancellation}. */
	default LmdbPrefixRunCursor prefixRuns(
			final LmdbPrefixRunPlan plan,
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final boolean countRunRows,
			final AdjacencyAccessObserver observer,
			final CursorCancellation cancellation) throws IOException {
		return prefixRuns(plan, subj, pred, obj, context, countRunRows, observer);
	}

	/** Prefix-run factory; null when unsupported. */
	default LmdbPrefixRunCursor prefixRuns(
			final LmdbPrefixRunPlan plan,
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final boolean countRunRows) throws IOException {
		return null;
	}

	/** Observer-aware prefix-run factory; the default ignores {@code observer}. */
	default LmdbPrefixRunCursor prefixRuns(
			final LmdbPrefixRunPlan plan,
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final boolean countRunRows,
			final AdjacencyAccessObserver observer) throws IOException {
		return prefixRuns(plan, subj, pred, obj, context, countRunRows);
	}

	/**
	 * Split keys for a prefix-run plan, or null when the source cannot provide them.
	 */
	default long[][] prefixRunSplitValues(
			final LmdbPrefixRunPlan plan,
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final int targetPartitions,
			final int tupleLength) throws IOException {
		return null;
	}

	/** Create a reusable cursor that closes the previous iterator on each open. */
	default NativeProbe newProbe() {
		// Only one iterator is open at a time. Each open closes the previous one, so a returned
		// iterator must not be used after the next open or close.
		return new NativeProbe() {
			private RecordIterator current;

			@Override
			public RecordIterator open(
					final long subj,
					final long pred,
					final long obj,
					final long context) throws IOException {
				if (current != null) {
					current.close();
				}
				current = statements(subj, pred, obj, context);
				return current;
			}

			@Override
			public void close() {
				if (current != null) {
					current.close();
					current = null;
				}
			}
		};
	}

	/**
	 * Result cardinality for the same id pattern.
	 */
	long count(long subj, long pred, long obj, long context) throws IOException;

	/**
	 * Reusable task-local statement cursor with optional adjacency views.
	 */
	@Experimental
	interface NativeProbe extends Closeable {
		RecordIterator open(long subj, long pred, long obj, long context) throws IOException;

		default RecordIterator open(
				final long subj,
				final long pred,
				final long obj,
				final long context,
				final AdjacencyAccessObserver observer) throws IOException {
			return open(subj, pred, obj, context);
		}

		/**
		 * Whether adjacency views of this probe are served from a shared cache.
		 */
		default boolean adjacencyCacheBacked() {
			return false;
		}

		/**
		 * Key domain of the adjacency cache, or null when unavailable.
		 */
		default LmdbNativeIdDomain adjacencyCacheKeyDomain() throws IOException {
			return null;
		}

		/**
		 * Adjacency view of a predicate, or null when unavailable.
		 */
		default NativeAdjacency adjacency(final long predicate, final boolean bySubject)
				throws IOException {
			return null;
		}

		/** Label synopsis of a predicate, or null when unavailable. */
		default LabelSynopsis labelSynopsis(final long predicate, final boolean bySubject) throws IOException {
			return null;
		}

		/** Node-domain synopsis, or null when unavailable. */
		default NodeDomainSynopsis nodeDomainSynopsis(final boolean bySubject) throws IOException {
			return null;
		}

		/** Node-domain presence, or null when unavailable. */
		default NodeDomainPresence nodeDomainPresence(final boolean bySubject) throws IOException {
			return null;
		}

		/**
		 * Intersection of two node domains, tried in both directions; null when neither pairing is available.
		 */
		default NodeDomainIntersection nodeDomainIntersection(
				final boolean leftBySubject,
				final boolean rightBySubject) throws IOException {
			final NodeDomainSynopsis left = nodeDomainSynopsis(leftBySubject);
			if (leftBySubject == rightBySubject) {
				// When both sides match, the domain is intersected with itself.
				return left == null ? null : left.intersection(left);
			}
			final NodeDomainPresence right = nodeDomainPresence(rightBySubject);
			// First tries the left synopsis against the right presence; otherwise it tries the
			// pairing with the roles swapped.
			if (left != null && right != null) {
				return left.intersection(right);
			}
			final NodeDomainSynopsis reversedLeft = nodeDomainSynopsis(rightBySubject);
			final NodeDomainPresence reversedRight = nodeDomainPresence(leftBySubject);
			return reversedLeft != null && reversedRight != null ? reversedLeft.intersection(reversedRight) : null;
		}

		/** Datatype summary of a node domain, or null when unavailable. */
		default DatatypeSummary nodeDomainDatatypeSummary(
				final boolean bySubject,
				final DatatypeSummaryBuildObserver observer) throws IOException {
			return null;
		}

		/** Node-to-predicate view, or null when unavailable. */
		default NodePredicates nodePredicates(final boolean bySubject) throws IOException {
			return null;
		}

		/** Dynamic adjacency view, or null when unavailable. */
		default DynamicAdjacency dynamicAdjacency(final boolean bySubject) throws IOException {
			return null;
		}

		/** Wildcard-predicate adjacency view, or null when unavailable. */
		default WildcardAdjacency wildcardAdjacency(final boolean bySubject) throws IOException {
			return null;
		}

		/** Opens an adjacency view and reports the outcome to {@code observer}. */
		default NativeAdjacency adjacency(
				final long predicate,
				final boolean bySubject,
				final AdjacencyAccessObserver observer) throws IOException {
			final NativeAdjacency adjacency = adjacency(predicate, bySubject);
			if (observer != null) {
				// The observer sees subject-keyed views as order S and object-keyed ones as O,
				// with -1 in every position except the predicate.
				observer.access(adjacency != null,
						adjacency != null ? "COMPLETE_ADJACENCY_VIEW"
								: "ADJACENCY_VIEW_UNAVAILABLE[probeReturnedNull]",
						bySubject ? StatementOrder.S : StatementOrder.O, -1L, predicate, -1L, -1L);
			}
			return adjacency;
		}

		@Override
		void close();
	}

	/** Labels of one adjacency run. */
	@Experimental
	interface LabelSynopsis {
		boolean borrowLabels(long key, NativeAdjacency.NeighborSlice target);
	}

	/** Node-domain membership. */
	@Experimental
	interface NodeDomainPresence {
		long cardinality();

		boolean contains(long nodeId);

		/** Intersection cardinality, or -1 when unknown. */
		default long intersectionCardinality(final NodeDomainPresence other) {
			return -1L;
		}
	}

	/** Node domain with a root cursor. */
	@Experimental
	interface NodeDomainSynopsis extends NodeDomainPresence {
		@Override
		long cardinality();

		@Override
		boolean contains(long nodeId);

		RootCursor cursor();

		/** Intersection with another domain, or null when unavailable. */
		default NodeDomainIntersection intersection(final NodeDomainPresence other) {
			return null;
		}

		@Experimental
		interface RootCursor {
			boolean next();

			long rootId();

			long quadMultiplicity();
		}
	}

	/** Partitioned intersection of two node domains. */
	@Experimental
	interface NodeDomainIntersection {
		long estimatedWork();

		boolean contains(long nodeId);

		int partitionCount();

		long countPartition(int partitionIndex);

		Cursor cursor(int partitionIndex);

		@Experimental
		interface Cursor {
			boolean next();

			long nodeId();
		}
	}

	/** Observer of literal-header batches while a datatype summary is built. */
	@Experimental
	interface DatatypeSummaryBuildObserver {
		void literalHeaderBatch(boolean headerAvailable);
	}

	/** Representative ids grouped by datatype. */
	@Experimental
	interface DatatypeSummary {
		GroupCursor cursor();

		@Experimental
		interface GroupCursor {
			boolean next();

			long representativeId();

			long datatypeId();

			boolean referenced();

			long quadMultiplicity();
		}
	}

	/** Handle-addressed neighbour/context runs. */
	@Experimental
	interface RunView {
		/** Extent of a run section and its common context, if any. */
		final class ContextSpan {
			private long end;
			/**
			 * A negative context means the span has no common context; -1 is the value stored when
			 * none is known.
			 */
			private long context = -1L;

			public void set(final long end, final long commonContext) {
				this.end = end;
				context = commonContext;
			}

			public long end() {
				return end;
			}

			public boolean hasCommonContext() {
				return context >= 0L;
			}

			public long commonContext() {
				if (!hasCommonContext()) {
					throw new IllegalStateException("span has no common context proof");
				}
				return context;
			}

			/** Whether a raw context passes the wanted, accepted and default-graph restrictions. */
			public static boolean acceptsContext(
					final long raw,
					final long wanted,
					final long[] accepted,
					final boolean excludeDefault) {
				// && binds tighter than ||. A raw 0 is rejected when the default graph is
				// excluded, and any mismatch with a non-negative wanted id is rejected.
				if (excludeDefault && raw == 0L || wanted >= 0L && raw != wanted) {
					return false;
				}
				// A null list accepts every graph; an empty array accepts none.
				if (accepted == null) {
					return true;
				}
				for (final long graph : accepted) {
					if (raw == graph) {
						return true;
					}
				}
				return false;
			}

			/**
			 * Copies one span of a run; returns the rows copied, or 0 when the span's common context is rejected.
			 * {@link #end()} gives the next offset.
			 */
			public int copyAccepted(
					final RunView view,
					final long handle,
					final long from,
					final long limit,
					final int maximum,
					final long[] neighbors,
					final int neighborOffset,
					final long[] graphs,
					final int contextOffset,
					final long wanted,
					final long[] accepted,
					final boolean excludeDefault) {
				if (from < 0L || limit < from || maximum < 0) {
					throw new IllegalArgumentException("invalid context window");
				}
				// With no wanted id, no accepted list and no default-graph exclusion, every row
				// passes. Rows are then copied directly without a span lookup, and the span is
				// reported without a common context.
				if (wanted < 0L && accepted == null && !excludeDefault) {
					// The cast is bounded by maximum, so it cannot overflow int.
					final int count = view.copyNeighbors(handle, from, (int) Math.min(maximum, limit - from),
							neighbors, neighborOffset);
					// A short context copy is an error rather than a partial batch, because
					// neighbours and contexts must stay row-aligned.
					if (graphs != null && view.copyContexts(handle, from, count, graphs, contextOffset) != count) {
						throw new IllegalStateException("native adjacency returned a short context copy");
					}
					set(from + count, -1L);
					return count;
				}
				// The view fills this object, so end and context are read back from it below.
				view.contextSpan(handle, from, this);
				// The span is clipped to the caller's limit. With from 10, limit 30 and a span
				// ending at 40, only rows 10 to 29 are in play.
				final long rawEnd = Math.min(limit, end);
				// A span that does not move past from would make the caller's loop repeat the same
				// offset forever.
				if (from < limit && rawEnd <= from) {
					throw new IllegalStateException("context span made no progress");
				}
				final long common = hasCommonContext() ? commonContext() : -1L;
				// A rejected common context skips the whole span. The call copies 0 rows and end()
				// moves to the clipped span end. A 0 return with end() past from therefore means
				// "skip ahead", not "exhausted".
				if (common >= 0L && !acceptsContext(common, wanted, accepted, excludeDefault)) {
					set(rawEnd, common);
					return 0;
				}
				// Example: from 10, clipped end 40 and maximum 16 copy rows 10 to 25 and leave
				// end() at 26, still inside the same span.
				final int requested = (int) Math.min(maximum, rawEnd - from);
				// Rows of a span without a common context are copied with their own contexts and
				// are not filtered here; checking each of them against the restrictions is left to
				// the caller. With a common context, contexts are not copied and are filled in
				// below.
				final int count = view.copyContextSpan(handle, from, requested, neighbors, neighborOffset,
						common >= 0L ? null : graphs, contextOffset);
				if (count != requested) {
					throw new IllegalStateException("native adjacency returned a short context-span copy");
				}
				if (common >= 0L && graphs != null) {
					// For a common-context span the contexts were not copied, so they are filled
					// from the common value here.
					Arrays.fill(graphs, contextOffset, contextOffset + count, common);
				}
				set(from + count, common);
				return count;
			}

			/** Same as the handle-based overload, for a key-run cursor's current run. */
			public int copyAccepted(
					final NativeAdjacency.KeyRunCursor view,
					final long from,
					final long limit,
					final int maximum,
					final long[] neighbors,
					final int neighborOffset,
					final long[] graphs,
					final int contextOffset,
					final long wanted,
					final long[] accepted,
					final boolean excludeDefault) {
				if (from < 0L || limit < from || maximum < 0) {
					throw new IllegalArgumentException("invalid context window");
				}
				if (wanted < 0L && accepted == null && !excludeDefault) {
					final int count = view.copyNeighbors(from, (int) Math.min(maximum, limit - from), neighbors,
							neighborOffset);
					if (graphs != null && view.copyContexts(from, count, graphs, contextOffset) != count) {
						throw new IllegalStateException("native adjacency returned a short context copy");
					}
					set(from + count, -1L);
					return count;
				}
				// A cursor without span support is treated as one span up to the limit with no
				// common context.
				if (!view.contextSpan(from, this)) {
					set(limit, -1L);
				}
				final long rawEnd = Math.min(limit, end);
				if (from < limit && rawEnd <= from) {
					throw new IllegalStateException("context span made no progress");
				}
				final long common = hasCommonContext() ? commonContext() : -1L;
				if (common >= 0L && !acceptsContext(common, wanted, accepted, excludeDefault)) {
					set(rawEnd, common);
					return 0;
				}
				final int requested = (int) Math.min(maximum, rawEnd - from);
				final int count = view.copyContextSpan(from, requested, neighbors, neighborOffset,
						common >= 0L ? null : graphs, contextOffset);
				if (count != requested) {
					throw new IllegalStateException("native adjacency returned a short context-span copy");
				}
				if (common >= 0L && graphs != null) {
					Arrays.fill(graphs, contextOffset, contextOffset + count, common);
				}
				set(from + count, common);
				return count;
			}
		}

		/** Span from {@code fromOffset}; the default covers the rest of the run with no common context. */
		default void contextSpan(final long runHandle, final long fromOffset, final ContextSpan target) {
			// fromOffset may equal the run size, which gives an empty span.
			final long count = size(runHandle);
			if (fromOffset < 0L || fromOffset > count) {
				throw new IllegalArgumentException("context span offset out of range: " + fromOffset);
			}
			target.set(count, -1L);
		}

		default long neighborInContextSpan(final long runHandle, final long offset) {
			return neighborAt(runHandle, offset);
		}

		default long contextInContextSpan(final long runHandle, final long offset) {
			return contextAt(runHandle, offset);
		}

		default int copyContextSpan(
				final long runHandle,
				final long fromOffset,
				final int length,
				final long[] neighbors,
				final int neighborOffset,
				final long[] contexts,
				final int contextOffset) {
			// A null neighbour array copies contexts alone.
			if (neighbors == null) {
				return copyContexts(runHandle, fromOffset, length, contexts, contextOffset);
			}
			final int count = copyNeighbors(runHandle, fromOffset, length, neighbors, neighborOffset);
			if (contexts != null && copyContexts(runHandle, fromOffset, count, contexts, contextOffset) != count) {
				throw new IllegalStateException("native adjacency returned a short context copy");
			}
			return count;
		}

		long size(long runHandle);

		long neighborAt(long runHandle, long runOffset);

		long contextAt(long runHandle, long runOffset);

		default int copyNeighbors(
				final long runHandle,
				final long runOffset,
				final int length,
				final long[] target,
				final int targetOffset) {
			// Clamped to the run end: size 10, offset 7 and length 5 copy 3.
			final int copied = (int) Math.min(length, size(runHandle) - runOffset);
			for (int i = 0; i < copied; i++) {
				target[targetOffset + i] = neighborAt(runHandle, runOffset + i);
			}
			return copied;
		}

		default int copyContexts(
				final long runHandle,
				final long runOffset,
				final int length,
				final long[] target,
				final int targetOffset) {
			final int copied = (int) Math.min(length, size(runHandle) - runOffset);
			for (int i = 0; i < copied; i++) {
				target[targetOffset + i] = contextAt(runHandle, runOffset + i);
			}
			return copied;
		}

		/** First offset at or after the given entry, or -1 when unsupported. */
		default long lowerBound(
				final long runHandle,
				final long fromOffset,
				final long neighbor,
				final long context) {
			return -1L;
		}

		default boolean runsNeighborOrdered() {
			return false;
		}
	}

	/** Root-and-predicate to run lookup. */
	@Experimental
	interface DynamicAdjacency extends RunView {
		/**
		 * Same sentinels as NativeAdjacency, so handles from any view are compared the same way.
		 */
		long NOT_FOUND = NativeAdjacency.NOT_FOUND;
		long NOT_COVERED = NativeAdjacency.NOT_COVERED;

		long runFor(long key, long predicate);
	}

	/** Node-to-predicate rows. */
	@Experimental
	interface NodePredicates extends RunView {
		long NOT_FOUND = NativeAdjacency.NOT_FOUND;
		long NOT_COVERED = NativeAdjacency.NOT_COVERED;

		/** Node count, or -1 when unknown. */
		default long nodeCount() {
			return -1L;
		}

		long find(long node);

		long rowSize(long rowHandle);

		int copyRow(
				long node,
				long rowHandle,
				long offset,
				int length,
				long[] predicates,
				int predicateOffset,
				long[] runs,
				int runOffset);

		/**
		 * Cursor over one node's predicate row; values are valid until the next advance().
		 */
		@Experimental
		interface PredicateRowCursor extends AutoCloseable {
			boolean advance();

			long predicate();

			long runHandle();

			long work();

			@Override
			default void close() {
			}
		}

		/** Row cursor for {@code node}, or null when the node is not covered. */
		default PredicateRowCursor openRow(final long node) {
			final long rowHandle = find(node);
			// An uncovered node gets no cursor at all, while NOT_FOUND yields a cursor that is
			// empty from the start.
			if (rowHandle == NOT_COVERED) {
				return null;
			}
			return new PredicateRowCursor() {
				private static final int CHUNK = 256;
				private final long[] predicates = new long[CHUNK];
				private final long[] runs = new long[CHUNK];
				private long offset;
				private long observedWork;
				private int index;
				private int count;
				private long predicate;
				private long run;

				@Override
				public boolean advance() {
					if (rowHandle == NOT_FOUND) {
						return false;
					}
					// Rows are pulled in chunks of CHUNK; a 600-entry row takes copies of 256, 256
					// and 88.
					if (index == count) {
						count = copyRow(node, rowHandle, offset, CHUNK, predicates, 0,
								runs, 0);
						index = 0;
						// A copy of 0 ends the row; this test precedes the range check, so 0 is
						// never reported as invalid.
						if (count == 0) {
							return false;
						}
						if (count < 0 || count > CHUNK) {
							throw new IllegalStateException(
									"invalid node-predicate row copy count: " + count);
						}
						// addExact throws instead of wrapping if the row offset would pass
						// Long.MAX_VALUE.
						offset = Math.addExact(offset, count);
					}
					predicate = predicates[index];
					run = runs[index++];
					// work counts delivered entries and saturates at Long.MAX_VALUE.
					if (observedWork != Long.MAX_VALUE) {
						observedWork++;
					}
					return true;
				}

				@Override
				public long predicate() {
					return predicate;
				}

				@Override
				public long runHandle() {
					return run;
				}

				@Override
				public long work() {
					return observedWork;
				}
			};
		}

		/** Mean predicates per node, or NaN when unknown. */
		default double meanPredicateDegree() {
			return Double.NaN;
		}
	}

	/** Adjacency over all predicates, bound to one predicate plane at a time. */
	@Experimental
	interface WildcardAdjacency extends RunView, AutoCloseable {
		int predicateCount();

		long predicateAt(int ordinal);

		/** Binary search over the unsigned-sorted predicates; -1 when absent. */
		default int predicateOrdinal(final long predicateId) {
			// Requires predicateAt to be sorted by Long.compareUnsigned. Ids with the top bit set
			// sort after all others, so a signed order would miss them.
			int low = 0;
			int high = predicateCount() - 1;
			while (low <= high) {
				// Halving the distance avoids int overflow in low + high.
				final int middle = low + ((high - low) >>> 1);
				final int comparison = Long.compareUnsigned(predicateAt(middle), predicateId);
				if (comparison < 0) {
					low = middle + 1;
				} else if (comparison == 0) {
					return middle;
				} else {
					high = middle - 1;
				}
			}
			return -1;
		}

		void bind(int predicateOrdinal);

		int boundPredicateOrdinal();

		long keyCount();

		long maximumKey();

		long keyAt(long keyOrdinal);

		int findBatch(long[] keys, int keyOffset, int count, long[] runHandles, int runOffset);

		/** First lane with a positive run handle, or -1. */
		default int anyBatch(
				final long[] keys,
				final int keyOffset,
				final int count,
				final long[] runHandles,
				final int runOffset) {
			// Every lane's handle is written before the scan, so runHandles holds the full batch
			// result even when an early lane matches.
			findBatch(keys, keyOffset, count, runHandles, runOffset);
			for (int lane = 0; lane < count; lane++) {
				// Only positive handles are runs; NOT_FOUND, NOT_COVERED and 0 count as no match.
				// The returned lane is relative to runOffset.
				if (runHandles[runOffset + lane] > 0L) {
					return lane;
				}
			}
			return -1;
		}

		NativeAdjacency.KeyRunCursor openKeyRunCursor();

		default long quadCount() {
			return -1L;
		}

		/** Key-run cursor over ordinals [fromOrdinal, toOrdinal). */
		default NativeAdjacency.KeyRunCursor openKeyRunCursor(
				final long fromOrdinal,
				final long toOrdinal) {
			final long count = keyCount();
			// A negative key count rejects every window, so a view without a key count cannot be
			// windowed.
			if (fromOrdinal < 0 || toOrdinal < fromOrdinal || count < 0 || toOrdinal > count) {
				throw new IllegalArgumentException("invalid wildcard key-run window: ["
						+ fromOrdinal + ", " + toOrdinal + ") of " + count);
			}
			final NativeAdjacency.KeyRunCursor delegate = openKeyRunCursor();
			if (delegate == null) {
				return null;
			}
			return NativeAdjacency.boundedKeyRunCursor(delegate, fromOrdinal, toOrdinal);
		}

		default NativeAdjacency.AdjacencyPageCursor openPageCursor() {
			return null;
		}

		default long pageCount() {
			return -1L;
		}

		default NativeAdjacency.AdjacencyPageCursor openPageCursor(final long fromPage, final long toPage) {
			return null;
		}

		@Override
		void close();
	}

	/**
	 * Adjacency runs of one predicate, keyed by root.
	 */
	@Experimental
	interface NativeAdjacency extends RunView, AutoCloseable {
		/**
		 * Positive handles address runs. NOT_FOUND means the key has no run; NOT_COVERED means
		 * this view cannot answer for the key.
		 */
		long NOT_FOUND = -1L;
		long NOT_COVERED = -2L;

		/** Bounded view over ordinals [fromOrdinal, toOrdinal) of a delegate cursor. */
		static KeyRunCursor boundedKeyRunCursor(
				final KeyRunCursor delegate,
				final long fromOrdinal,
				final long toOrdinal) {
			// Only advance is windowed; every run accessor passes straight through to the
			// delegate's current entry.
			return new KeyRunCursor() {
				// Counts delegate entries consumed so far. The skip to fromOrdinal happens lazily
				// on the first advance, so accessors called before that see the delegate's own
				// position.
				private long ordinal;

				@Override
				public boolean contextSpan(
						final long fromOffset,
						final ContextSpan target) {
					return delegate.contextSpan(fromOffset, target);
				}

				@Override
				public long neighborInContextSpan(final long offset) {
					return delegate.neighborInContextSpan(offset);
				}

				@Override
				public long contextInContextSpan(final long offset) {
					return delegate.contextInContextSpan(offset);
				}

				@Override
				public int copyContextSpan(
						final long fromOffset,
						final int length,
						final long[] neighbors,
						final int neighborOffset,
						final long[] contexts,
						final int contextOffset) {
					return delegate.copyContextSpan(fromOffset, length, neighbors,
							neighborOffset, contexts, contextOffset);
				}

				@Override
				public boolean advance() {
					// Skips entries below fromOrdinal; a delegate that ends first yields an empty
					// window.
					while (ordinal < fromOrdinal) {
						if (!delegate.advance()) {
							return false;
						}
						ordinal++;
					}
					// Stops at toOrdinal without advancing the delegate further. For window [3,
					// 5), the first call consumes ordinals 0 to 2 and lands on 3, the second lands
					// on 4, and the third returns false.
					if (ordinal >= toOrdinal || !delegate.advance()) {
						return false;
					}
					ordinal++;
					return true;
				}

				@Override
				public long key() {
					return delegate.key();
				}

				@Override
				public long runHandle() {
					return delegate.runHandle();
				}

				@Override
				public long runSize() {
					return delegate.runSize();
				}

				@Override
				public long distinctNeighborCount() {
					return delegate.distinctNeighborCount();
				}

				@Override
				public long neighborAt(final long runOffset) {
					return delegate.neighborAt(runOffset);
				}

				@Override
				public long contextAt(final long runOffset) {
					return delegate.contextAt(runOffset);
				}

				@Override
				public int copyNeighbors(
						final long runOffset,
						final int length,
						final long[] target,
						final int targetOffset) {
					return delegate.copyNeighbors(runOffset, length, target, targetOffset);
				}

				@Override
				public int copyContexts(
						final long runOffset,
						final int length,
						final long[] target,
						final int targetOffset) {
					return delegate.copyContexts(runOffset, length, target, targetOffset);
				}

				@Override
				public void close() {
					delegate.close();
				}
			};
		}

		/** Page-wise cursor over adjacency rows and their fibers. */
		@Experimental
		interface AdjacencyPageCursor extends AutoCloseable {
			int ALL_TERM_KINDS = 63;

			@Experimental
			enum TermKindColumn {
				ROW,
				NEIGHBOR
			}

			boolean advance();

			int rowCount();

			int fiberCount();

			long quadCount();

			long firstRow();

			default long firstNeighbor() {
				return neighborAt(0, 0);
			}

			/** Mask of term kinds in a column; the default reports {@link #ALL_TERM_KINDS}. */
			default int headerTermKindMask(final TermKindColumn column) {
				Objects.requireNonNull(column, "column");
				return ALL_TERM_KINDS;
			}

			default boolean hasCommonContext() {
				return false;
			}

			default long commonContext() {
				throw new UnsupportedOperationException("common context is unavailable");
			}

			/** Copies quads of one row; -1 when unsupported. */
			default int copyRowQuads(
					final int rowIndex,
					final int fromQuad,
					final int length,
					final long[] neighbors,
					final long[] contexts) {
				return -1;
			}

			default int copyRootCounts(
					final int fromRow,
					final int length,
					final long[] rootTarget,
					final int rootOffset,
					final long[] countTarget,
					final int countOffset) {
				Objects.requireNonNull(rootTarget, "rootTarget");
				Objects.requireNonNull(countTarget, "countTarget");
				final int rows = rowCount();
				// Bounds are written as subtractions so no sum can overflow int. The negative
				// checks come first, which keeps each subtraction in range.
				if (rows < 0 || fromRow < 0 || length < 0 || fromRow > rows || length > rows - fromRow
						|| rootOffset < 0 || countOffset < 0 || rootOffset > rootTarget.length - length
						|| countOffset > countTarget.length - length) {
					throw new IllegalArgumentException("invalid root-count batch range");
				}
				for (int i = 0; i < length; i++) {
					rootTarget[rootOffset + i] = rowAt(fromRow + i);
					countTarget[countOffset + i] = rowQuadCount(fromRow + i);
				}
				return length;
			}

			default boolean supportsContextAccess() {
				return false;
			}

			long rowAt(int rowIndex);

			long rowQuadCount(int rowIndex);

			int rowFiberCount(int rowIndex);

			long neighborAt(int rowIndex, int fiberIndex);

			long fiberContextCount(int rowIndex, int fiberIndex);

			int copyRowFibers(
					int rowIndex,
					int fromFiber,
					int length,
					long[] neighbors,
					int neighborOffset,
					long[] contextCounts,
					int contextCountOffset);

			boolean uniformRowTermKind();

			boolean uniformRowLiteralDatatype();

			boolean uniformNeighborTermKind();

			boolean uniformNeighborLiteralDatatype();

			@Override
			default void close() {
			}
		}

		default AdjacencyPageCursor openPageCursor() {
			return null;
		}

		default long pageCount() {
			return -1L;
		}

		default long quadCount() {
			return -1L;
		}

		default AdjacencyPageCursor openPageCursor(final long fromPage, final long toPage) {
			return null;
		}

		/** Run handle for {@code key}, or {@link #NOT_FOUND}/{@link #NOT_COVERED}. */
		long find(long key);

		/** Batch of per-predicate plane counts. */
		@Experimental
		final class PlaneBatch {
			private final long[] predicates;
			private final long[] quadCounts;
			private final long[] socRootCounts;
			private final long[] oscRootCounts;
			private int size;

			public PlaneBatch(final int capacity) {
				if (capacity <= 0) {
					throw new IllegalArgumentException(
							"plane batch capacity must be positive");
				}
				predicates = new long[capacity];
				quadCounts = new long[capacity];
				socRootCounts = new long[capacity];
				oscRootCounts = new long[capacity];
			}

			public int capacity() {
				return predicates.length;
			}

			public int size() {
				return size;
			}

			/**
			 * Live arrays, not copies; entries at or beyond size() are stale.
			 */
			public long[] predicates() {
				return predicates;
			}

			public long[] quadCounts() {
				return quadCounts;
			}

			public long[] socRootCounts() {
				return socRootCounts;
			}

			public long[] oscRootCounts() {
				return oscRootCounts;
			}

			public void clear() {
				size = 0;
			}

			public void append(
					final long predicate,
					final long quadCount,
					final long socRootCount,
					final long oscRootCount) {
				// Appending past capacity throws instead of growing; callers drain and clear the
				// batch.
				if (size == capacity()) {
					throw new IllegalStateException("plane batch is full");
				}
				predicates[size] = predicate;
				quadCounts[size] = quadCount;
				socRootCounts[size] = socRootCount;
				oscRootCounts[size] = oscRootCount;
				size++;
			}
		}

		/**
		 * Reusable batch of root metadata, tracking whether id types, term kinds and literal datatypes are uniform.
		 */
		@Experimental
		final class RootBatch {
			/**
			 * Bits for the per-row flags array. fillRoots sets DISTINCT_NEIGHBOR_COUNT_AVAILABLE
			 * only for a non-negative count.
			 */
			public static final int DISTINCT_NEIGHBOR_COUNT_AVAILABLE = 1;
			public static final int UNIFORM_CONTEXT = 1 << 1;
			public static final int EMPTY_ID_TYPE = Integer.MAX_VALUE;
			public static final int MIXED_ID_TYPES = Integer.MIN_VALUE;
			public static final int EMPTY_TERM_KIND = Integer.MAX_VALUE;
			public static final int MIXED_TERM_KINDS = Integer.MIN_VALUE;
			public static final int EMPTY_CORE_DATATYPE_TAG = Integer.MAX_VALUE;

			private final long[] rootIds;
			private final int[] predicateOrdinals;
			private final long[] runHandles;
			private final long[] quadMultiplicities;
			private final long[] distinctNeighborCounts;
			private final int[] flags;
			private int size;
			private int uniformRootIdType = EMPTY_ID_TYPE;
			private int uniformRootTermKind = EMPTY_TERM_KIND;
			private int uniformRootCoreDatatypeTag = EMPTY_CORE_DATATYPE_TAG;

			public RootBatch(final int capacity) {
				if (capacity <= 0) {
					throw new IllegalArgumentException(
							"root batch capacity must be positive");
				}
				rootIds = new long[capacity];
				predicateOrdinals = new int[capacity];
				runHandles = new long[capacity];
				quadMultiplicities = new long[capacity];
				distinctNeighborCounts = new long[capacity];
				flags = new int[capacity];
			}

			public int capacity() {
				return rootIds.length;
			}

			public int size() {
				return size;
			}

			/**
			 * Accessors return the live arrays, not copies; only indexes below size() are
			 * meaningful.
			 */
			public long[] rootIds() {
				return rootIds;
			}

			public int[] predicateOrdinals() {
				return predicateOrdinals;
			}

			public long[] runHandles() {
				return runHandles;
			}

			public long[] quadMultiplicities() {
				return quadMultiplicities;
			}

			public long[] distinctNeighborCounts() {
				return distinctNeighborCounts;
			}

			public int[] flags() {
				return flags;
			}

			public int uniformRootIdType() {
				return uniformRootIdType;
			}

			public int uniformRootTermKind() {
				return uniformRootTermKind;
			}

			public int uniformRootCoreDatatypeTag() {
				return uniformRootCoreDatatypeTag;
			}

			/**
			 * clear resets only size and uniformity; the arrays keep stale entries beyond size.
			 */
			public void clear() {
				size = 0;
				uniformRootIdType = EMPTY_ID_TYPE;
				uniformRootTermKind = EMPTY_TERM_KIND;
				uniformRootCoreDatatypeTag = EMPTY_CORE_DATATYPE_TAG;
			}

			public void append(
					final long rootId,
					final int predicateOrdinal,
					final long runHandle,
					final long quadMultiplicity,
					final long distinctNeighborCount,
					final int rowFlags) {
				if (size == capacity()) {
					throw new IllegalStateException("root batch is full");
				}
				final int rootIdType = ValueIds.getIdType(rootId);
				final int rootTermKind = ValueIds.termKind(rootId);
				// The first entry sets both uniform fields; later entries only downgrade them to
				// the MIXED sentinels.
				if (size == 0) {
					uniformRootIdType = rootIdType;
					uniformRootTermKind = rootTermKind;
				} else if (uniformRootIdType != rootIdType) {
					uniformRootIdType = MIXED_ID_TYPES;
				}
				if (size != 0 && uniformRootTermKind != rootTermKind) {
					uniformRootTermKind = MIXED_TERM_KINDS;
				}
				// term kind 2: literal; mixed datatypes collapse to tag 0
				if (rootTermKind == 2) {
					final int datatypeTag = ValueIds.encodedCoreDatatypeTag(rootId);
					// Non-literal roots leave the datatype tag alone. It stays EMPTY for a batch
					// without literals and reflects only the literals of a mixed batch, so read it
					// together with the term kind.
					if (uniformRootCoreDatatypeTag == EMPTY_CORE_DATATYPE_TAG) {
						uniformRootCoreDatatypeTag = datatypeTag;
					} else if (uniformRootCoreDatatypeTag != datatypeTag) {
						uniformRootCoreDatatypeTag = 0;
					}
				}
				rootIds[size] = rootId;
				predicateOrdinals[size] = predicateOrdinal;
				runHandles[size] = runHandle;
				quadMultiplicities[size] = quadMultiplicity;
				distinctNeighborCounts[size] = distinctNeighborCount;
				flags[size] = rowFlags;
				size++;
			}
		}

		/** Reusable batch of neighbour fibers; capacity is fixed at construction. */
		@Experimental
		final class FiberBatch {
			private static final int DECODE_CAPACITY = 1024;
			public static final int EMPTY_ID_TYPE = Integer.MAX_VALUE;
			public static final int MIXED_ID_TYPES = Integer.MIN_VALUE;
			public static final int EMPTY_TERM_KIND = Integer.MAX_VALUE;
			public static final int MIXED_TERM_KINDS = Integer.MIN_VALUE;
			public static final int EMPTY_CORE_DATATYPE_TAG = Integer.MAX_VALUE;

			private final long[] neighborIds;
			private final long[] contextMultiplicities;
			private final long[] decodedNeighbors = new long[DECODE_CAPACITY];
			private int size;
			private Object runOwner;
			private long rootId;
			private long runHandle;
			private long runSize;
			private long nextRunOffset;
			private long loadedRunOffset;
			private int decodedIndex;
			private int decodedCount;
			private boolean pendingFiber;
			private long pendingNeighbor;
			private long pendingMultiplicity;
			private int uniformNeighborIdType = EMPTY_ID_TYPE;
			private int uniformNeighborTermKind = EMPTY_TERM_KIND;
			private int uniformNeighborCoreDatatypeTag = EMPTY_CORE_DATATYPE_TAG;

			public FiberBatch(final int capacity) {
				if (capacity <= 0) {
					throw new IllegalArgumentException(
							"fiber batch capacity must be positive");
				}
				neighborIds = new long[capacity];
				contextMultiplicities = new long[capacity];
				// Long.MIN_VALUE makes the first prepare see a changed run even when the owner is
				// null and the root and size are 0, so the progress fields start from a full
				// reset.
				runHandle = Long.MIN_VALUE;
			}

			public int capacity() {
				return neighborIds.length;
			}

			public int size() {
				return size;
			}

			public long[] neighborIds() {
				return neighborIds;
			}

			public long[] contextMultiplicities() {
				return contextMultiplicities;
			}

			/**
			 * Progress through the current run since the run last changed.
			 */
			public long nextRunOffset() {
				return nextRunOffset;
			}

			public int uniformNeighborIdType() {
				return uniformNeighborIdType;
			}

			public int uniformNeighborTermKind() {
				return uniformNeighborTermKind;
			}

			public int uniformNeighborCoreDatatypeTag() {
				return uniformNeighborCoreDatatypeTag;
			}

			private void prepare(
					final Object currentRunOwner,
					final long currentRootId,
					final long currentRunHandle,
					final long currentRunSize) {
				// Batch contents and the uniformity fields reset on every prepare, even while the
				// same run continues.
				size = 0;
				uniformNeighborIdType = EMPTY_ID_TYPE;
				uniformNeighborTermKind = EMPTY_TERM_KIND;
				uniformNeighborCoreDatatypeTag = EMPTY_CORE_DATATYPE_TAG;
				// progress is kept while the same run continues, reset when it changes
				if (runOwner != currentRunOwner || rootId != currentRootId
						|| runHandle != currentRunHandle || runSize != currentRunSize) {
					runOwner = currentRunOwner;
					rootId = currentRootId;
					runHandle = currentRunHandle;
					runSize = currentRunSize;
					nextRunOffset = 0;
					loadedRunOffset = 0;
					decodedIndex = 0;
					decodedCount = 0;
					pendingFiber = false;
					pendingNeighbor = 0;
					pendingMultiplicity = 0;
				}
			}

			/**
			 * Begin a producer-filled batch; callers then fill {@link #neighborIds} and
			 * {@link #contextMultiplicities} and call {@link #commitPhysical(int)} to validate it.
			 */
			public void preparePhysical(
					final Object currentRunOwner,
					final long currentRootId,
					final long currentRunHandle,
					final long currentRunSize) {
				prepare(currentRunOwner, currentRootId, currentRunHandle, currentRunSize);
			}

			public void commitPhysical(final int copied) {
				commitPhysical(copied, true);
			}

			public void commitPhysical(
					final int copied,
					final boolean classifyTermTraits) {
				if (copied < 0 || copied > capacity()) {
					throw new IllegalArgumentException("invalid physical fiber count: " + copied);
				}
				if (!classifyTermTraits) {
					// Validate progress only; the uniformity fields are left unset.
					for (int i = 0; i < copied; i++) {
						final long multiplicity = contextMultiplicities[i];
						// Written as nextRunOffset > runSize - multiplicity so the sum cannot
						// overflow. With runSize 10 and nextRunOffset 8, a multiplicity of 3 is
						// rejected and 2 is accepted. Zero or negative multiplicities are rejected
						// too, which keeps progress strictly increasing.
						if (multiplicity <= 0 || nextRunOffset > runSize - multiplicity) {
							throw new IllegalStateException(
									"physical fiber exceeds its declared run");
						}
						nextRunOffset += multiplicity;
					}
					// size is set directly, so the uniform id-type, term-kind and datatype fields
					// keep the EMPTY values set by prepare.
					size = copied;
					return;
				}
				for (int i = 0; i < copied; i++) {
					final long neighbor = neighborIds[i];
					final long multiplicity = contextMultiplicities[i];
					// Same overflow-free run check as the unclassified path.
					if (multiplicity <= 0 || nextRunOffset > runSize - multiplicity) {
						throw new IllegalStateException("physical fiber exceeds its declared run");
					}
					// append writes back to the same slot, since size equals i on every pass; it
					// runs here to update the uniformity fields.
					append(neighbor, multiplicity);
					nextRunOffset += multiplicity;
				}
			}

			private void append(final long neighborId, final long contextMultiplicity) {
				final int neighborIdType = ValueIds.getIdType(neighborId);
				final int neighborTermKind = ValueIds.termKind(neighborId);
				if (size == 0) {
					uniformNeighborIdType = neighborIdType;
					uniformNeighborTermKind = neighborTermKind;
				} else if (uniformNeighborIdType != neighborIdType) {
					uniformNeighborIdType = MIXED_ID_TYPES;
				}
				if (size != 0 && uniformNeighborTermKind != neighborTermKind) {
					uniformNeighborTermKind = MIXED_TERM_KINDS;
				}
				// term kind 2: literal; mixed datatypes collapse to tag 0
				if (neighborTermKind == 2) {
					final int datatypeTag = ValueIds.encodedCoreDatatypeTag(neighborId);
					if (uniformNeighborCoreDatatypeTag == EMPTY_CORE_DATATYPE_TAG) {
						uniformNeighborCoreDatatypeTag = datatypeTag;
					} else if (uniformNeighborCoreDatatypeTag != datatypeTag) {
						uniformNeighborCoreDatatypeTag = 0;
					}
				}
				neighborIds[size] = neighborId;
				contextMultiplicities[size] = contextMultiplicity;
				size++;
			}

			private boolean ensureDecoded(
					final RunView view,
					final long currentRunHandle) {
				if (decodedIndex < decodedCount) {
					return true;
				}
				// loadedRunOffset runs ahead of nextRunOffset by the unconsumed part of the decode
				// buffer. The run ends when it reaches the declared size.
				if (loadedRunOffset >= runSize) {
					return false;
				}
				// At most DECODE_CAPACITY rows are pulled at once; a 3000-row run loads 1024, 1024
				// and 952.
				final int requested =
						(int) Math.min(decodedNeighbors.length, runSize - loadedRunOffset);
				final int copied = view.copyNeighbors(currentRunHandle, loadedRunOffset,
						requested, decodedNeighbors, 0);
				// A copy of zero or fewer rows before the declared size would otherwise leave
				// fiber decoding stuck at the same offset.
				if (copied <= 0) {
					throw new IllegalStateException(
							"adjacency fiber run ended before its declared size");
				}
				loadedRunOffset += copied;
				decodedIndex = 0;
				decodedCount = copied;
				return true;
			}

			private long peekDecoded() {
				return decodedNeighbors[decodedIndex];
			}

			private void consumeDecoded() {
				decodedIndex++;
				nextRunOffset++;
			}
		}

		/** Borrowed slice of neighbour ids. */
		@Experimental
		final class NeighborSlice {
			private long[] values;
			private int offset;
			private int length;

			public long[] values() {
				return values;
			}

			public int offset() {
				return offset;
			}

			public int length() {
				return length;
			}

			public void bind(final long[] values, final int offset, final int length) {
				Objects.requireNonNull(values, "values");
				// The subtraction form avoids int overflow in offset + length.
				if (offset < 0 || length < 0 || offset > values.length - length) {
					throw new IllegalArgumentException("invalid borrowed neighbor slice");
				}
				// The array is borrowed, not copied; the slice sees later changes to it.
				this.values = values;
				this.offset = offset;
				this.length = length;
			}

			public void clear() {
				values = null;
				offset = 0;
				length = 0;
			}
		}

		/**
		 * Cursor over the run of one bound key at a time.
		 */
		@Experimental
		interface BoundRunCursor extends AutoCloseable {
			/** Borrow the bound run into a factor batch; false when unsupported. */
			default boolean borrow(
					final BorrowedFactorBatch target,
					final int lane) {
				return false;
			}

			/** Same span accessor as {@link RunView#neighborInContextSpan}. */
			default long neighborInContextSpan(final long offset) {
				return neighborAt(offset);
			}

			default long contextInContextSpan(final long offset) {
				return contextAt(offset);
			}

			/** Span from {@code fromOffset}; false when no span is available. */
			default boolean contextSpan(
					final long fromOffset,
					final ContextSpan target) {
				return false;
			}

			default int copyContextSpan(
					final long fromOffset,
					final int length,
					final long[] neighbors,
					final int neighborOffset,
					final long[] contexts,
					final int contextOffset) {
				if (neighbors == null) {
					return copyContexts(fromOffset, length, contexts, contextOffset);
				}
				final int copied = copyNeighbors(fromOffset, length, neighbors, neighborOffset);
				if (contexts != null
						&& copyContexts(fromOffset, copied, contexts, contextOffset) != copied) {
					throw new IllegalStateException(
							"native adjacency returned a short context copy");
				}
				return copied;
			}

			long bind(long key);

			long neighborAt(long runOffset);

			long contextAt(long runOffset);

			int copyNeighbors(long runOffset, int length, long[] target, int targetOffset);

			int copyContexts(long runOffset, int length, long[] target, int targetOffset);

			/** See {@link RunView#lowerBound}. */
			default long lowerBound(
					final long fromOffset,
					final long neighbor,
					final long context) {
				return -1L;
			}

			@Override
			default void close() {
			}
		}

		/**
		 * Forward cursor over the keys of one plane and their runs.
		 */
		@Experimental
		interface KeyRunCursor extends AutoCloseable {
			long DISTINCT_NEIGHBOR_COUNT_UNKNOWN = -1L;

			/** As {@link RunView#contextSpan}; false when no span is available. */
			default boolean contextSpan(final long fromOffset, final ContextSpan target) {
				return false;
			}

			default long neighborInContextSpan(final long offset) {
				return neighborAt(offset);
			}

			default long contextInContextSpan(final long offset) {
				return contextAt(offset);
			}

			default int copyContextSpan(
					final long fromOffset,
					final int length,
					final long[] neighbors,
					final int neighborOffset,
					final long[] contexts,
					final int contextOffset) {
				if (neighbors == null) {
					return copyContexts(fromOffset, length, contexts, contextOffset);
				}
				final int copied = copyNeighbors(fromOffset, length, neighbors, neighborOffset);
				if (contexts != null
						&& copyContexts(fromOffset, copied, contexts, contextOffset) != copied) {
					throw new IllegalStateException(
							"native adjacency returned a short context copy");
				}
				return copied;
			}

			/** Borrow the current run into a factor batch; false when unsupported. */
			default boolean borrow(
					final BorrowedFactorBatch target,
					final int lane) {
				return false;
			}

			boolean advance();

			/** Next key, or -1 when exhausted. */
			default long nextKey() {
				return advance() ? key() : -1L;
			}

			/** Fill a batch of keys; returns the number copied. */
			default int fillKeys(
					final long[] target,
					final int targetOffset,
					final int maximum) {
				Objects.requireNonNull(target, "target");
				// Written as targetOffset > length - maximum so the bound check cannot overflow
				// int.
				if (targetOffset < 0 || maximum < 0 || targetOffset > target.length - maximum) {
					throw new IllegalArgumentException(
							"invalid key-run batch target range");
				}
				int copied = 0;
				// The count is tested before advance, so a full target never consumes an extra
				// key.
				while (copied < maximum && advance()) {
					target[targetOffset + copied++] = key();
				}
				return copied;
			}

			/** Fill separate key and run-size batches. */
			default int fillRootCounts(
					final long[] rootTarget,
					final int rootOffset,
					final long[] countTarget,
					final int countOffset,
					final int maximum) {
				Objects.requireNonNull(rootTarget, "rootTarget");
				Objects.requireNonNull(countTarget, "countTarget");
				if (rootOffset < 0 || countOffset < 0 || maximum < 0
						|| rootOffset > rootTarget.length - maximum
						|| countOffset > countTarget.length - maximum) {
					throw new IllegalArgumentException(
							"invalid root-count batch target range");
				}
				int copied = 0;
				// Same order as fillKeys: a full target does not advance the cursor.
				while (copied < maximum && advance()) {
					rootTarget[rootOffset + copied] = key();
					countTarget[countOffset + copied] = runSize();
					copied++;
				}
				return copied;
			}

			/** Fill a root batch, including distinct neighbour counts. */
			default int fillRoots(
					final int predicateOrdinal,
					final RootBatch target) {
				return fillRoots(predicateOrdinal, target, true);
			}

			/** {@code includeDistinctNeighborCount=false} skips the distinct neighbour count. */
			default int fillRoots(
					final int predicateOrdinal,
					final RootBatch target,
					final boolean includeDistinctNeighborCount) {
				Objects.requireNonNull(target, "target");
				// The target is cleared first, so each call returns a fresh batch and earlier
				// entries are lost.
				target.clear();
				while (target.size() < target.capacity() && advance()) {
					final long distinct =
							includeDistinctNeighborCount ? distinctNeighborCount()
									: DISTINCT_NEIGHBOR_COUNT_UNKNOWN;
					// A negative count, including the skipped case, leaves the availability flag
					// unset.
					final int flags = distinct >= 0L ? RootBatch.DISTINCT_NEIGHBOR_COUNT_AVAILABLE
							: 0;
					target.append(key(), predicateOrdinal, runHandle(), runSize(), distinct,
							flags);
				}
				return target.size();
			}

			long key();

			long runHandle();

			long runSize();

			default long distinctNeighborCount() {
				return DISTINCT_NEIGHBOR_COUNT_UNKNOWN;
			}

			/** Decode the current run into fibers of equal neighbours, continuing where the last call stopped. */
			default int fillFibers(final FiberBatch target) {
				Objects.requireNonNull(target, "target");
				final long currentRunSize = runSize();
				// The cursor itself is the run owner, so a batch continues only while this cursor
				// stays on the same key, handle and size.
				target.prepare(this, key(), runHandle(), currentRunSize);
				while (target.size() < target.capacity()
						&& target.nextRunOffset < currentRunSize) {
					final long neighbor = neighborAt(target.nextRunOffset);
					// Fiber multiplicity is the number of consecutive rows with the same
					// neighbour.
					final long start = target.nextRunOffset++;
					while (target.nextRunOffset < currentRunSize
							&& neighborAt(target.nextRunOffset) == neighbor) {
						target.nextRunOffset++;
					}
					target.append(neighbor, target.nextRunOffset - start);
				}
				return target.size();
			}

			/** The default ignores {@code classifyTermTraits}. */
			default int fillFibers(
					final FiberBatch target,
					final boolean classifyTermTraits) {
				return fillFibers(target);
			}

			/**
			 * Copy a subrun as neighbour/multiplicity groups rather than individual rows.
			 */
			default int copyFibers(
					final long runOffset,
					final int length,
					final long[] neighborTarget,
					final int neighborOffset,
					final long[] multiplicityTarget,
					final int multiplicityOffset) {
				Objects.requireNonNull(neighborTarget, "neighborTarget");
				Objects.requireNonNull(multiplicityTarget, "multiplicityTarget");
				final long currentRunSize = runSize();
				// runOffset may equal the run size, which copies nothing. length counts fibers,
				// not rows.
				if (runOffset < 0 || runOffset > currentRunSize || length < 0
						|| neighborOffset < 0 || multiplicityOffset < 0
						|| neighborOffset > neighborTarget.length - length
						|| multiplicityOffset > multiplicityTarget.length - length) {
					throw new IllegalArgumentException(
							"invalid key-run fiber-copy range");
				}
				int copied = 0;
				long offset = runOffset;
				// For run neighbours [5,5,7,9,9,9] from offset 0 with length 2, the result is
				// neighbours [5,7] with multiplicities [2,1]. The end offset is not returned; it
				// is runOffset plus the copied multiplicities. A start inside a fiber counts only
				// the rows from runOffset.
				while (copied < length && offset < currentRunSize) {
					final long neighbor = neighborAt(offset);
					final long start = offset++;
					while (offset < currentRunSize && neighborAt(offset) == neighbor) {
						offset++;
					}
					neighborTarget[neighborOffset + copied] = neighbor;
					multiplicityTarget[multiplicityOffset + copied] = offset - start;
					copied++;
				}
				return copied;
			}

			long neighborAt(long runOffset);

			long contextAt(long runOffset);

			int copyNeighbors(long runOffset, int length, long[] target, int targetOffset);

			int copyContexts(long runOffset, int length, long[] target, int targetOffset);

			@Override
			default void close() {
			}
		}

		/** Factor source for this view, or null. */
		default BorrowedFactorBatch.Source openFactorSource() {
			return null;
		}

		default boolean borrowRun(
				final long handle,
				final BorrowedFactorBatch target,
				final int lane) {
			return false;
		}

		/**
		 * Borrow the neighbours of {@code key} into {@code target}; the default clears it and returns false.
		 */
		default boolean borrowNeighbors(
				final long key,
				final NeighborSlice target) {
			Objects.requireNonNull(target, "target");
			target.clear();
			return false;
		}

		default boolean supportsBorrowedNeighbors() {
			return false;
		}

		/**
		 * Start a fresh bound cursor over this view.
		 */
		default BoundRunCursor openBoundRunCursor() {
			final NativeAdjacency adjacency = this;
			return new BoundRunCursor() {
				private long handle;

				@Override
				public long neighborInContextSpan(final long offset) {
					return adjacency.neighborInContextSpan(handle, offset);
				}

				@Override
				public long contextInContextSpan(final long offset) {
					return adjacency.contextInContextSpan(handle, offset);
				}

				@Override
				public boolean contextSpan(
						final long fromOffset,
						final ContextSpan target) {
					// The adjacency view always fills the span, so this cursor always reports one.
					adjacency.contextSpan(handle, fromOffset, target);
					return true;
				}

				@Override
				public int copyContextSpan(
						final long fromOffset,
						final int length,
						final long[] neighbors,
						final int neighborOffset,
						final long[] contexts,
						final int contextOffset) {
					return adjacency.copyContextSpan(handle, fromOffset, length, neighbors,
							neighborOffset, contexts, contextOffset);
				}

				@Override
				public boolean borrow(
						final BorrowedFactorBatch target,
						final int lane) {
					return adjacency.borrowRun(handle, target, lane);
				}

				@Override
				public long bind(final long key) {
					handle = adjacency.find(key);
					// Returns the run size for a positive handle, otherwise the non-positive
					// handle itself, so callers tell a run from NOT_FOUND or NOT_COVERED by sign.
					// The other accessors use whatever handle the last bind stored.
					return handle > 0 ? adjacency.size(handle) : handle;
				}

				@Override
				public long neighborAt(final long runOffset) {
					return adjacency.neighborAt(handle, runOffset);
				}

				@Override
				public long contextAt(final long runOffset) {
					return adjacency.contextAt(handle, runOffset);
				}

				@Override
				public int copyNeighbors(
						final long runOffset,
						final int length,
						final long[] target,
						final int targetOffset) {
					return adjacency.copyNeighbors(handle, runOffset, length, target,
							targetOffset);
				}

				@Override
				public int copyContexts(
						final long runOffset,
						final int length,
						final long[] target,
						final int targetOffset) {
					return adjacency.copyContexts(handle, runOffset, length, target,
							targetOffset);
				}

				@Override
				public long lowerBound(
						final long fromOffset,
						final long neighbor,
						final long context) {
					return adjacency.lowerBound(handle, fromOffset, neighbor, context);
				}
			};
		}

		/** Looks up every key; returns the number of positive run handles. */
		default int findBatch(
				final long[] keys,
				final int keyOffset,
				final int count,
				final long[] runHandles,
				final int runOffset) {
			Objects.requireNonNull(keys, "keys");
			Objects.requireNonNull(runHandles, "runHandles");
			// Range checks are written as subtractions so that no offset plus count can overflow
			// int.
			if (keyOffset < 0 || count < 0 || keyOffset > keys.length - count
					|| runOffset < 0 || runOffset > runHandles.length - count) {
				throw new IllegalArgumentException("invalid adjacency batch range");
			}
			int found = 0;
			for (int i = 0; i < count; i++) {
				final long handle = find(keys[keyOffset + i]);
				// Every lane receives its handle, sentinel or not; only positive ones are counted.
				runHandles[runOffset + i] = handle;
				if (handle > 0) {
					found++;
				}
			}
			return found;
		}

		/** Decode fibers from an existing run; the same batch continues across calls. */
		default int fillFibers(
				final long rootId,
				final long runHandle,
				final FiberBatch target) {
			Objects.requireNonNull(target, "target");
			if (runHandle <= 0) {
				throw new IllegalArgumentException(
						"fiber scan requires a positive run handle");
			}
			final long currentRunSize = size(runHandle);
			// Progress survives only while this view, root, handle and size stay the same.
			// Interleaving another run resets the batch to offset 0.
			target.prepare(this, rootId, runHandle, currentRunSize);
			while (target.size() < target.capacity()) {
				// A new fiber starts from the next decoded neighbour. When the run is exhausted
				// the loop ends with a partly filled batch.
				if (!target.pendingFiber) {
					if (!target.ensureDecoded(this, runHandle)) {
						break;
					}
					target.pendingNeighbor = target.peekDecoded();
					target.pendingMultiplicity = 0;
					target.pendingFiber = true;
				}
				// Consumes every consecutive copy of the pending neighbour, refilling the decode
				// buffer as needed, so a fiber is never split between two buffer loads or two
				// calls. Only adjacent equal neighbours merge: neighbours [4,4,6,4] give fibers
				// (4,2), (6,1), (4,1).
				while (target.ensureDecoded(this, runHandle)
						&& target.peekDecoded() == target.pendingNeighbor) {
					target.consumeDecoded();
					target.pendingMultiplicity++;
				}
				// pendingFiber is cleared in the same pass, so no partial fiber is carried into
				// the next call.
				target.append(target.pendingNeighbor, target.pendingMultiplicity);
				target.pendingFiber = false;
			}
			return target.size();
		}

		default boolean supportsKeyEnumeration() {
			return false;
		}

		/**
		 * True only when every enumerated key has a nonempty run.
		 */
		default boolean keysImplyNonEmptyRuns() {
			return false;
		}

		/** Key count, or -1 when unknown. */
		default long keyCount() {
			return -1L;
		}

		/** Key at an ordinal in [0, keyCount()). */
		default long keyAt(final long keyOrdinal) {
			throw new UnsupportedOperationException(
					"key enumeration is not supported by this adjacency view");
		}

		/** Unsigned lower bound of {@code key} in [0, keyCount()]. */
		default long lowerBoundKeyOrdinal(final long key) {
			long low = 0;
			long high = keyCount();
			// A negative key count marks a view that cannot enumerate keys.
			if (high < 0) {
				throw new UnsupportedOperationException(
						"key enumeration is not supported by this adjacency view");
			}
			// Keys must be sorted by Long.compareUnsigned. For keys [2, 5, 9], key 6 gives 2, key
			// 1 gives 0 and key 10 gives 3, the key count.
			while (low < high) {
				final long mid = (low + high) >>> 1;
				if (Long.compareUnsigned(keyAt(mid), key) < 0) {
					low = mid + 1;
				} else {
					high = mid;
				}
			}
			return low;
		}

		/** Key-ordered cursor over this view, or null if the view cannot enumerate. */
		default KeyRunCursor openKeyRunCursor() {
			if (!supportsKeyEnumeration()) {
				return null;
			}
			final NativeAdjacency adjacency = this;
			return new KeyRunCursor() {
				// The key count is read once, when the cursor opens.
				private final long count = adjacency.keyCount();
				private long ordinal;
				private long key, handle, size;

				@Override
				public boolean advance() {
					if (ordinal >= count) {
						return false;
					}
					// Each step looks up the run for the enumerated key. A key without a positive
					// handle still yields an entry, with run size 0.
					key = adjacency.keyAt(ordinal++);
					handle = adjacency.find(key);
					size = handle > 0 ? adjacency.size(handle) : 0;
					return true;
				}

				@Override
				public long key() {
					return key;
				}

				@Override
				public long runHandle() {
					return handle;
				}

				@Override
				public long runSize() {
					return size;
				}

				@Override
				public boolean contextSpan(final long fromOffset, final ContextSpan target) {
					adjacency.contextSpan(handle, fromOffset, target);
					return true;
				}

				@Override
				public long neighborInContextSpan(final long offset) {
					return adjacency.neighborInContextSpan(handle, offset);
				}

				@Override
				public long contextInContextSpan(final long offset) {
					return adjacency.contextInContextSpan(handle, offset);
				}

				@Override
				public int copyContextSpan(
						final long fromOffset,
						final int length,
						final long[] neighbors,
						final int neighborOffset,
						final long[] contexts,
						final int contextOffset) {
					return adjacency.copyContextSpan(handle, fromOffset, length, neighbors,
							neighborOffset, contexts, contextOffset);
				}

				@Override
				public long neighborAt(final long runOffset) {
					return adjacency.neighborAt(handle, runOffset);
				}

				@Override
				public long contextAt(final long runOffset) {
					return adjacency.contextAt(handle, runOffset);
				}

				@Override
				public int copyNeighbors(
						final long runOffset,
						final int length,
						final long[] target,
						final int targetOffset) {
					return adjacency.copyNeighbors(handle, runOffset, length, target,
							targetOffset);
				}

				@Override
				public int copyContexts(
						final long runOffset,
						final int length,
						final long[] target,
						final int targetOffset) {
					return adjacency.copyContexts(handle, runOffset, length, target,
							targetOffset);
				}
			};
		}

		/**
		 * Key-run cursor over ordinals [fromOrdinal, toOrdinal).
		 */
		default KeyRunCursor openKeyRunCursor(
				final long fromOrdinal,
				final long toOrdinal) {
			final long count = keyCount();
			if (fromOrdinal < 0 || toOrdinal < fromOrdinal || count < 0 || toOrdinal > count) {
				throw new IllegalArgumentException("invalid key-run window: ["
						+ fromOrdinal + ", " + toOrdinal + ") of " + count);
			}
			final KeyRunCursor delegate = openKeyRunCursor();
			if (delegate == null) {
				// A view that cannot enumerate keys yields null here, after the window itself was
				// accepted.
				return null;
			}
			return boundedKeyRunCursor(delegate, fromOrdinal, toOrdinal);
		}

		@Override
		default void close() {
		}
	}

	/** Whether counts for {@code context} can come from metadata. Default: no. */
	default boolean countsContextFromMetadata(final long context) throws IOException {
		return false;
	}

	boolean has(long subj, long pred, long obj, long context) throws IOException;

	/** Observer-aware existence probe; the default ignores {@code observer}. */
	default boolean has(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final AdjacencyAccessObserver observer) throws IOException {
		return has(subj, pred, obj, context);
	}

	/** Cardinality estimate for the pattern. */
	double estimate(long subj, long pred, long obj, long context);

	/**
	 * Mean fan-out of {@code predicate}. Default: unknown.
	 */
	default OptionalDouble meanFanOut(final long predicate, final boolean bySubject) {
		return OptionalDouble.empty();
	}

	/**
	 * Number of distinct fan-out keys of {@code predicate}. Default: unknown.
	 */
	default OptionalDouble distinctFanOutKeys(final long predicate, final boolean bySubject) {
		return OptionalDouble.empty();
	}

	/**
	 * Probability that one of {@code candidateKeys} keys matches {@code predicate}, capped at 1; empty when unknown.
	 */
	default OptionalDouble matchProbability(final long predicate, final boolean bySubject,
			final double candidateKeys) {
		// !(x > 0) also rejects NaN, so zero, negative, NaN and infinite counts all give an empty
		// result.
		if (!(candidateKeys > 0.0d) || !Double.isFinite(candidateKeys)) {
			return OptionalDouble.empty();
		}
		final OptionalLong exact = adjacencyKeyDomainCardinality(predicate, bySubject);
		// An exact key-domain cardinality is preferred over the distinct-key estimate.
		final double distinct = exact.isPresent() ? exact.getAsLong()
				: distinctFanOutKeys(predicate, bySubject).orElse(Double.NaN);
		if (!Double.isFinite(distinct) || distinct < 0.0d) {
			return OptionalDouble.empty();
		}
		// 50 distinct keys over 200 candidates give 0.25; 500 over 200 is capped at 1.
		return OptionalDouble.of(Math.min(1.0d, distinct / candidateKeys));
	}

	/**
	 * Key-domain cardinality of the adjacency of {@code predicate}. Default: unknown.
	 */
	default OptionalLong adjacencyKeyDomainCardinality(final long predicate, final boolean bySubject) {
		return OptionalLong.empty();
	}

	/**
	 * False only when this source is known to have no wildcard views.
	 */
	default boolean mayHaveWildcardViews() {
		return true;
	}

	/**
	 * Number of distinct predicates. Default: unknown.
	 */
	default OptionalLong predicateDomainCardinality() {
		return OptionalLong.empty();
	}

	/**
	 * Mean degree per node. Default: unknown.
	 */
	default OptionalDouble meanNodeDegree(final boolean bySubject) {
		return OptionalDouble.empty();
	}

	/**
	 * Mean number of predicates per node. Default: unknown.
	 */
	default OptionalDouble meanNodePredicates(final boolean bySubject) {
		return OptionalDouble.empty();
	}

	/**
	 * Exact degree of {@code key} for {@code predicate}. Default: unknown.
	 */
	default OptionalLong exactDegree(final long predicate, final long key, final boolean bySubject) {
		return OptionalLong.empty();
	}

	/**
	 * Exact statement count of {@code predicate}. Default: unknown.
	 */
	default OptionalLong exactPredicateCount(final long predicate) {
		return OptionalLong.empty();
	}

	/** Prepared exact predicate count, or null when unavailable. */
	default PreparedPredicateCount prepareExactPredicateCount(final long predicate) {
		return null;
	}

	/** An exact predicate count with its estimated work. */
	interface PreparedPredicateCount {
		double workUnits();

		/**
		 * The low and high bounds default to the point estimate.
		 */
		default double workUnitsLow() {
			return workUnits();
		}

		default double workUnitsHigh() {
			return workUnits();
		}

		default OptionalLong metadataLookups() {
			return OptionalLong.empty();
		}

		OptionalLong execute() throws IOException;
	}

	/** Ordered integer value range of one index field. */
	@Experimental
	record OrderedIntegerDomain(String indexFieldSeq, long minValue, long maxValue) {
		public OrderedIntegerDomain {
			Objects.requireNonNull(indexFieldSeq, "indexFieldSeq");
			// Equal bounds are allowed, giving a single-value domain.
			if (minValue > maxValue) {
				throw new IllegalArgumentException("ordered-integer domain minimum exceeds maximum");
			}
		}
	}

	/**
	 * Ordered integer domain of the varying field, or null when unknown.
	 */
	default OrderedIntegerDomain orderedIntegerDomain(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final int varyingField) {
		return null;
	}

	boolean hasStatementsInSource();

	/**
	 * An independently scannable view of the same source, closed when parallel scanning ends.
	 */
	@Experimental
	interface ParallelSource extends NativeLmdbQuerySource, Closeable {
		/**
		 * Long.MIN_VALUE marks an unknown snapshot.
		 */
		long UNKNOWN_SNAPSHOT_ID = Long.MIN_VALUE;

		/**
		 * Snapshot identity, or {@link #UNKNOWN_SNAPSHOT_ID}.
		 */
		default long snapshotId() {
			return UNKNOWN_SNAPSHOT_ID;
		}

		@Override
		void close();
	}

	/**
	 * Open parallel views, or null when unsupported.
	 */
	default ParallelSource[] openParallelSources(final int count) throws IOException {
		return null;
	}

	/**
	 * Upper bound on the number of root-scan partitions. Default: unknown.
	 */
	default OptionalLong rootScanPartitionCountUpperBound(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final int targetPartitions) {
		return OptionalLong.empty();
	}

	/** Disjoint partitions of the pattern's scan, or null. */
	default LmdbRootScanPartition[] planRootScanPartitions(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final int targetPartitions) throws IOException {
		return null;
	}

	/** Open one partition of the pattern's scan; unsupported by default. */
	default RecordIterator statements(
			final long subj,
			final long pred,
			final long obj,
			final long context,
			final LmdbRootScanPartition partition) throws IOException {
		throw new UnsupportedOperationException(
				"Range-partitioned scans are not supported by this source");
	}
}

/*
 * Wraps a result iteration so that each row is snapshotted and every LMDB value reachable from it,
 * including literal datatypes, triple-term parts and other value children, is decoded before the
 * row is handed out. Under the object monitor, hasNext and next call prepareNext. It pulls one
 * source row, either through a DirectSource or inside a thread-local SourcePull frame. It then
 * decodes cold values with a flat per-leaf pass or with breadth-first waves grouped by store
 * revision. One resolution scope per ValueStore is kept and closed only once the stream is closed
 * and no call is active. Close, cancellation and interrupts from other threads coordinate through
 * the lifetime lock, the attention flag and at most one delivered interrupt.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.PreparedElementIteration;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.InternedIRI;
import org.eclipse.rdf4j.model.impl.SimpleIRI;
import org.eclipse.rdf4j.model.impl.SimpleLiteral;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.algebra.evaluation.ArrayBindingSet;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.features.SailResultValueExtractor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeProjectedBindingSet;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbBNode;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbIRI;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbLiteral;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

/**
 * Owns one repository result stream and exposes each row only after every reachable LMDB value in it has been
 * resolved. Cancellation and close may come from other threads and forward at most one interrupt to the active call.
 */
final class RepositoryValueIteration<T>
	implements CloseableIteration<T>, CooperativeCancellation, PreparedElementIteration {

	/**
	 * Cold values of one wave are grouped and sorted in chunks of this size; for example, a wave
	 * of 2500 values is handled as chunks 0–1023, 1024–2047 and 2048–2499, each grouped by
	 * revision on its own.
	 */
	private static final int WAVE_VALUES = 1024;
	/**
	 * After resolution the scratch is kept for the next row only if its visited map held at most
	 * this many values, so a row with a large value graph does not pin a large map.
	 */
	private static final int MAX_RETAINED_SCRATCH_VALUES = 64;

	/**
	 * A source that can hand out its next row directly, returning {@link #PULL_UNAVAILABLE} when the regular
	 * {@code hasNext()}/{@code next()} path must be used and {@link #PULL_ENDED} when it is exhausted.
	 */
	interface DirectSource {

		/**
		 * prepareNext compares the result by identity against the two sentinels and otherwise
		 * casts it unchecked to the row type.
		 */
		Object pullRepositoryRow();
	}

	/**
	 * Pull sentinel: no direct row is available; the source must be pulled through {@code hasNext()}/{@code next()}.
	 */
	static final Object PULL_UNAVAILABLE = new Object();

	/**
	 * Pull sentinel: the direct path found the source exhausted.
	 */
	static final Object PULL_ENDED = new Object();

	/**
	 * Innermost SourcePull of the current thread; frames form a chain through previous, pushed by
	 * beginSourcePull and popped by SourcePull.close, so code running inside
	 * source.hasNext()/next() can find the pull that reached it.
	 */
	private static final ThreadLocal<SourcePull> SOURCE_PULL = new ThreadLocal<>();

	/**
	 * A cold value awaiting decoding, together with the identity used to group and order it.
	 */
	private record PendingValue(LmdbValue value, LmdbValue.InternalIdentity identity) {
	}

	/**
	 * Within one revision group, values are decoded in ascending numeric id order.
	 */
	private static final Comparator<PendingValue> ID_ORDER = Comparator
			.comparingLong(p -> p.identity.id());

	/**
	 * Closed at most once, through closeSource.
	 */
	private final CloseableIteration<? extends T> source;
	/**
	 * The pull frame reused for every row of this stream while no other pull of it is in progress.
	 */
	private final SourcePull sourcePull = new SourcePull(this);
	/**
	 * Set only by bindObservedSource, and only for binding-set streams; otherwise rows always come
	 * through hasNext()/next().
	 */
	private DirectSource directSource;
	private final SailResultValueExtractor<T> extractor;
	private final Consumer<RepositoryValueIteration<?>> onClose;
	private final ValueStore store;
	private final ValueResolutionScope transactionScope;
	/**
	 * One resolution scope per ValueStore: the own store's is opened in the constructor and other
	 * stores' are added lazily by scopeFor; retireReaders and drainIfIdle read it outside the
	 * object monitor.
	 */
	private final Map<ValueStore, ValueResolutionScope> scopes = new ConcurrentHashMap<>();
	/**
	 * Lock for interrupt delivery, scope publication and the drain claim, separate from the object
	 * monitor so close and cancellation from other threads do not wait for an active hasNext or
	 * next.
	 */
	private final Object lifetime = new Object();
	private final AtomicBoolean sourceClosed = new AtomicBoolean();
	/**
	 * Once the source reports no more rows, later calls close the stream without touching the
	 * source again.
	 */
	private boolean sourceEnded;
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * Nesting depth of hasNext/next calls on the monitor-holding thread; only the outermost call
	 * publishes and clears activeThread.
	 */
	private int activeCalls;
	private volatile boolean cancellationRequested;
	private volatile Thread activeThread;
	/**
	 * Raised by close, cancellation and interrupt requests; it disables next's fast path and makes
	 * endCall take the slow checks.
	 */
	private volatile boolean attention;
	/**
	 * True while an interrupt sent by this stream may still be pending on the active thread;
	 * endCall consumes it.
	 */
	private boolean interruptDelivered;
	/**
	 * Running count passed to each execution-context checkpoint.
	 */
	private int checkpointCalls;
	private Thread foregroundThread;
	/**
	 * Foreground handle cached for foregroundThread and refetched when a call arrives on another
	 * thread.
	 */
	private ValueResolutionScope.Foreground foreground;
	/**
	 * Ensures scopes are closed and onClose runs once, whichever of close or endCall drains first.
	 */
	private boolean drainClaimed;
	private ArrayBindingSet.ResultSnapshotLayout arraySnapshotLayout;
	private ResolutionScratch resolutionScratch;
	/**
	 * One-entry cache for ownScope: the last revision resolved and its scope.
	 */
	private ValueStoreRevision flatRevision;
	private ValueResolutionScope flatScope;
	private T row;
	private boolean rowReady;
	/**
	 * Leaf states of the flat pass: READY can be exposed as is, COLD can be decoded here in one of
	 * this stream's scopes, GENERAL needs resolveWaves.
	 */
	private static final int READY = 0;
	private static final int COLD = 1;
	private static final int GENERAL = -1;

	/**
	 * Opens the own store's result scope immediately, so a scope exists for the common case before
	 * any row is pulled.
	 */
	RepositoryValueIteration(CloseableIteration<? extends T> source, SailResultValueExtractor<T> extractor,
			ValueStore store, ValueResolutionScope transactionScope, Consumer<RepositoryValueIteration<?>> onClose) {
		this.source = source;
		this.extractor = extractor;
		this.store = store;
		this.transactionScope = transactionScope;
		this.onClose = onClose;
		scopes.put(store, store.openResultValueResolutionScope());
	}

	/**
	 * Returns false without touching the source when beginCall refuses a closed stream; any
	 * failure closes the stream before it is rethrown, and endCall runs in every case.
	 */
	@Override
	public synchronized boolean hasNext() {
		if (!beginCall()) {
			return false;
		}
		Throwable failure = null;
		try {
			return prepareNext();
		} catch (RuntimeException | Error caught) {
			failure = caught;
			closeAfterFailure(caught);
			throw caught;
		} finally {
			endCall(failure);
		}
	}

	/**
	 * Fast path: a row already prepared by hasNext is returned without beginCall, unless attention
	 * or a thread interrupt requires the full checks.
	 */
	@Override
	public synchronized T next() {
		T ready = row;
		if (ready != null && rowReady && !attention && !Thread.currentThread().isInterrupted()) {
			row = null;
			rowReady = false;
			return ready;
		}
		if (!beginCall()) {
			throw new NoSuchElementException();
		}
		Throwable failure = null;
		try {
			// Prepares a row only if hasNext has not already done so; checkActive then rejects a
			// stream that was closed or cancelled meanwhile.
			if (!rowReady && !prepareNext()) {
				throw new NoSuchElementException();
			}
			checkActive();
			T result = row;
			row = null;
			rowReady = false;
			return result;
		} catch (RuntimeException | Error caught) {
			failure = caught;
			closeAfterFailure(caught);
			throw caught;
		} finally {
			endCall(failure);
		}
	}

	@Override
	public boolean hasPreparedElement() {
		return rowReady && row != null && !attention;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException(
				"LMDB query results cannot be modified through their iteration");
	}

	/**
	 * Steps, in order: check activity, reuse a ready row, pull one source row, snapshot it, decide
	 * which roots still need decoding, decode them, check again, then publish the row.
	 */
	private boolean prepareNext() {
		checkActive();
		if (rowReady) {
			return true;
		}
		if (sourceEnded) {
			close();
			return false;
		}
		// The direct path is skipped while a pull of this stream is already in progress.
		DirectSource direct = directSource;
		Object pulled = direct != null && !sourcePull.inUse
				? direct.pullRepositoryRow()
				: PULL_UNAVAILABLE;
		boolean available;
		T sourceRow;
		if (pulled == PULL_UNAVAILABLE) {
			// The pull runs inside a SourcePull frame so code reached by the source can find it
			// through SOURCE_PULL; availability is marked claimed once hasNext returns, so
			// claimAvailability during source.next() returns null.
			try (SourcePull pull = beginSourcePull()) {
				available = source.hasNext();
				pull.availabilityClaimed = true;
				// The source call may have closed this stream, directly or from another thread, so
				// the row is dropped.
				if (closed.get()) {
					return false;
				}
				sourceRow = available ? source.next() : null;
			}
		} else {
			available = pulled != PULL_ENDED;
			@SuppressWarnings("unchecked")
			T directRow = available ? (T) pulled : null;
			sourceRow = directRow;
			if (closed.get()) {
				return false;
			}
		}
		if (!available) {
			sourceEnded = true;
			close();
			return false;
		}

		// A natively projected binding set may already hold a fully captured snapshot, which then
		// replaces the extractor's copy.
		NativeProjectedBindingSet projected = extractor == SailResultValueExtractor.BINDING_SETS
				&& sourceRow instanceof NativeProjectedBindingSet nativeRow
						? nativeRow
						: null;
		MapBindingSet snapshot = projected == null ? null : projected.snapshotIfFullyCaptured();
		boolean captured = snapshot != null;
		Value[] flatValues = null;
		// Only the exact ArrayBindingSet class takes this path; subclasses fall back to
		// extractor.snapshot.
		if (extractor == SailResultValueExtractor.BINDING_SETS && sourceRow != null
				&& sourceRow.getClass() == ArrayBindingSet.class) {
			// The snapshot layout is reused for as long as consecutive rows match it.
			ArrayBindingSet array = (ArrayBindingSet) sourceRow;
			if (arraySnapshotLayout == null || !arraySnapshotLayout.matches(array)) {
				arraySnapshotLayout = new ArrayBindingSet.ResultSnapshotLayout(array);
			}
			snapshot = arraySnapshotLayout.snapshot(array);
			flatValues = snapshot == null ? null : arraySnapshotLayout.snapshotValues();
		}
		// The cast is unchecked; it holds because both snapshot paths run only for the binding-set
		// extractor.
		T nextRow = snapshot == null ? extractor.snapshot(sourceRow) : (T) snapshot;
		if (closed.get()) {
			return false;
		}
		List<Value> roots;
		// Root selection: captured projections report their own unprepared roots; a flat row fully
		// handled by resolveFlat needs nothing more; map bindings and other rows are scanned. A
		// null list means every value is already prepared.
		if (captured) {
			roots = projected.capturedRootsRequiringPreparation(RepositoryValueIteration::isPrepared);
		} else if (flatValues != null && resolveFlat(flatValues)) {
			roots = null;
		} else if (extractor == SailResultValueExtractor.BINDING_SETS && nextRow instanceof MapBindingSet bindings) {
			roots = bindingRootsRequiringPreparation(bindings);
		} else {
			roots = rootsRequiringPreparation(nextRow);
		}
		if (roots != null) {
			resolveWaves(roots);
		}
		// Decoding can take long and call out, so activity is checked again before the row becomes
		// visible.
		checkActive();
		row = nextRow;
		rowReady = true;
		return true;
	}

	/**
	 * Collects every non-null extracted root; if any is unprepared, the whole list is returned and
	 * resolveWaves skips those already initialized. For example, roots [prepared IRI, cold
	 * literal] give both roots; [prepared, prepared] gives null.
	 */
	private List<Value> rootsRequiringPreparation(T nextRow) {
		List<Value> roots = new ArrayList<>();
		boolean[] prepared = { true };
		extractor.extract(nextRow, root -> {
			if (root != null) {
				roots.add(root);
				prepared[0] &= isPrepared(root);
			}
		});
		return prepared[0] ? null : roots;
	}

	/**
	 * A first pass only checks, so a fully prepared row allocates no list; the second pass copies
	 * every value, including nulls, which resolveWaves ignores.
	 */
	private static List<Value> bindingRootsRequiringPreparation(MapBindingSet bindings) {
		boolean[] prepared = { true };
		bindings.forEachValue(value -> prepared[0] &= isPrepared(value));
		if (prepared[0]) {
			return null;
		}
		List<Value> roots = new ArrayList<>(bindings.size());
		bindings.forEachValue(roots::add);
		return roots;
	}

	/**
	 * Whether the current thread is inside a source pull of this open stream.
	 */
	boolean isPullingSource() {
		// Only the innermost frame counts: a pull of this stream nested under another stream's
		// frame does not match.
		SourcePull pull = SOURCE_PULL.get();
		return !closed.get() && pull != null && pull.exposure == this;
	}

	/**
	 * Registers the source observed by this stream's pulls. Only binding-set streams take part; a source that also
	 * implements {@link DirectSource} is pulled through it when possible.
	 */
	void bindObservedSource(CloseableIteration<?> replayable) {
		if (extractor == SailResultValueExtractor.BINDING_SETS) {
			sourcePull.observedSource = replayable;
			directSource = replayable instanceof DirectSource direct ? direct : null;
		}
	}

	/**
	 * The pull of {@code replayable} currently on this thread, if any, for an open stream.
	 */
	static SourcePull currentSourcePull(CloseableIteration<?> replayable) {
		// Only frames created from the reusable sourcePull carry observedSource; extra frames made
		// for nested pulls have none, so they never match here.
		SourcePull pull = SOURCE_PULL.get();
		return pull != null && pull.observedSource == replayable && !pull.exposure.closed.get()
				? pull
				: null;
	}

	/**
	 * Whether the repository pull currently on this thread captures {@code owner}'s projected rows.
	 */
	static boolean capturesRepositoryProjection(Object owner) {
		SourcePull pull = SOURCE_PULL.get();
		return pull != null && pull.projectionOwner == owner && !pull.exposure.closed.get();
	}

	/**
	 * Reuses the stream's frame unless a pull of this stream is already running on it, then pushes
	 * the frame onto the thread's chain; it must be closed in reverse order, which
	 * try-with-resources ensures.
	 */
	private SourcePull beginSourcePull() {
		SourcePull pull = sourcePull.inUse ? new SourcePull(this) : sourcePull;
		pull.previous = SOURCE_PULL.get();
		pull.inUse = true;
		SOURCE_PULL.set(pull);
		return pull;
	}

	/**
	 * Thread-local frame of one source pull. Closing it restores the enclosing frame and releases any read retained
	 * during the pull.
	 */
	static final class SourcePull implements SailClosable {

		/**
		 * The stream that owns this pull.
		 */
		private final RepositoryValueIteration<?> exposure;
		private CloseableIteration<?> observedSource;
		private SourcePull previous;
		private boolean inUse;
		private boolean availabilityClaimed;
		private LmdbStoreConnection.ObservedRead observedRead;
		private Object projectionOwner;

		private SourcePull(RepositoryValueIteration<?> exposure) {
			this.exposure = exposure;
		}

		/**
		 * Claims availability for this pull, returning this pull or {@code null} when availability was already
		 * claimed.
		 */
		SourcePull claimAvailability() {
			if (availabilityClaimed) {
				return null;
			}
			availabilityClaimed = true;
			return this;
		}

		/**
		 * Retains the read opened during this pull; it is released when the pull closes unless taken first.
		 */
		void retain(LmdbStoreConnection.ObservedRead read) {
			// At most one read may be retained per pull.
			assert observedRead == null;
			observedRead = read;
		}

		/**
		 * Hands over the retained read, if any; the caller then owns its release.
		 */
		LmdbStoreConnection.ObservedRead takeRead() {
			LmdbStoreConnection.ObservedRead read = observedRead;
			observedRead = null;
			return read;
		}

		/**
		 * Marks whose repository projection this pull captures.
		 */
		void projectionOwner(Object owner) {
			projectionOwner = owner;
		}

		@Override
		public void close() {
			SOURCE_PULL.set(previous);
			previous = null;
			LmdbStoreConnection.ObservedRead read = takeRead();
			try {
				if (read != null) {
					read.close();
				}
			} finally {
				projectionOwner = null;
				availabilityClaimed = false;
				inUse = false;
			}
		}
	}

	/**
	 * Whether the value, including any datatype or nested values, can be exposed without further resolution. Never
	 * decodes anything.
	 */
	private static boolean isPrepared(Value value) {
		if (value == null) {
			return true;
		}
		Class<?> type = value.getClass();
		if (type == LmdbIRI.class) {
			LmdbIRI iri = (LmdbIRI) value;
			return iri.isInitialized()
					&& !(iri.getValueStoreRevision() instanceof ValueStoreRevision.Lazy);
		}
		if (type == LmdbLiteral.class) {
			LmdbLiteral literal = (LmdbLiteral) value;
			return literal.isInitialized()
					&& !(literal.getValueStoreRevision() instanceof ValueStoreRevision.Lazy)
					&& isPrepared(literal.loadedDatatype());
		}
		if (type == LmdbBNode.class) {
			LmdbBNode bnode = (LmdbBNode) value;
			return bnode.isInitialized()
					&& !(bnode.getValueStoreRevision() instanceof ValueStoreRevision.Lazy);
		}
		// Plain IRI implementations (exact classes only) carry no store revision.
		if (type == InternedIRI.class || type == SimpleIRI.class) {
			return true;
		}
		if (type == SimpleLiteral.class) {
			return isPrepared(((SimpleLiteral) value).getDatatype());
		}
		// Prepared wrappers are unprepared while they have no payload or their proof's revision is
		// Lazy; non-literal payloads are ready, literal payloads depend on their datatype, and
		// other payloads fall through to the slow path.
		PreparedLmdbValue.State state = PreparedLmdbValue.nonTripleState(value);
		if (state != null) {
			Value payload = state.payload;
			if (payload == null || state.proof.identity().revision() instanceof ValueStoreRevision.Lazy) {
				return false;
			}
			if (state.type != Value.Type.Literal) {
				return true;
			}
			if (payload instanceof LmdbLiteral literal) {
				return isPrepared(literal.getDatatype());
			}
			if (payload instanceof SimpleLiteral literal) {
				return isPrepared(literal.getDatatype());
			}
			if (payload instanceof Literal literal) {
				return isPrepared(literal.getDatatype());
			}
		}
		return isOtherValuePrepared(value);
	}

	/**
	 * Generic slow path of {@link #isPrepared(Value)} for value types without a fast path above.
	 */
	private static boolean isOtherValuePrepared(Value value) {
		// Triple terms are always sent to the wave resolver so their parts are visited.
		if (value instanceof TripleTerm) {
			return false;
		}
		if (value instanceof LmdbValue lmdb) {
			if (!lmdb.isInitialized() || lmdb.getValueStoreRevision() instanceof ValueStoreRevision.Lazy) {
				return false;
			}
			// A literal without a Literal payload is prepared only if all its value children are
			// null or prepared.
			if (value instanceof Literal) {
				if (lmdb instanceof PreparedLmdbValue.Prepared prepared
						&& prepared.state().payload instanceof Literal literal) {
					return isPrepared(literal.getDatatype());
				}
				boolean[] prepared = { true };
				lmdb.visitValueChildren(child -> prepared[0] &= child == null || isPrepared(child));
				return prepared[0];
			}
			return true;
		}
		// Non-LMDB values are prepared unless they are literals with an unprepared datatype.
		return !(value instanceof Literal literal) || isPrepared(literal.getDatatype());
	}

	/**
	 * Decodes cold LMDB leaves of a flat row directly. Returns {@code false} when some value needs the general
	 * resolver instead.
	 */
	private boolean resolveFlat(Value[] values) {
		boolean cold = false;
		for (Value value : values) {
			if (value == null) {
				continue;
			}
			Class<?> type = value.getClass();
			int state;
			if (type == LmdbIRI.class || type == LmdbBNode.class) {
				state = leafState((LmdbValue) value);
			} else if (type == LmdbLiteral.class) {
				LmdbLiteral literal = (LmdbLiteral) value;
				state = leafState(literal);
				if (state == READY) {
					state = datatypeState(literal.loadedDatatype());
				}
			} else {
				state = isPrepared(value) ? READY : GENERAL;
			}
			if (state == GENERAL) {
				return false;
			}
			cold |= state == COLD;
		}
		if (!cold) {
			return true;
		}

		ValueResolutionScope active = null;
		ValueResolutionScope.Foreground holder = null;
		ValueResolutionScope previous = null;
		boolean general = false;
		try {
			for (Value value : values) {
				if (value == null) {
					continue;
				}
				Class<?> type = value.getClass();
				// Only these three classes can be COLD; every other non-null value was READY in
				// the first pass.
				if (type != LmdbIRI.class && type != LmdbBNode.class && type != LmdbLiteral.class) {
					continue;
				}
				LmdbValue leaf = (LmdbValue) value;
				if (!leaf.isInitialized()) {
					// The first pass only admitted an uninitialized leaf as COLD when this lookup
					// returned a scope.
					ValueResolutionScope scope = ownScope(
							leaf.getInternalIdentity().revision());
					if (scope != active) {
						if (active != null) {
							// Leaves the previous scope's foreground before entering the next one;
							// the holder is fetched once, on the first entry.
							ValueResolutionScope.exitForeground(holder, previous);
						} else {
							holder = foregroundHolder();
						}
						active = scope;
						previous = scope.enterForeground(holder);
					}
					decodeLeaf(leaf);
				}
				// A cold literal's datatype was not examined in the first pass, because it is only
				// known after decoding, so it is classified here.
				if (type == LmdbLiteral.class) {
					IRI datatype = ((LmdbLiteral) value).loadedDatatype();
					int state = datatypeState(datatype);
					if (state == COLD) {
						LmdbValue child = (LmdbValue) datatype;
						ValueResolutionScope scope = ownScope(
								child.getInternalIdentity().revision());
						if (scope != active) {
							if (active != null) {
								ValueResolutionScope.exitForeground(holder, previous);
							} else {
								holder = foregroundHolder();
							}
							active = scope;
							previous = scope.enterForeground(holder);
						}
						decodeLeaf(child);
					} else if (state == GENERAL) {
						// Such a datatype is left to the general resolver after this pass.
						general = true;
					}
				}
			}
		} finally {
			// Leaves the last entered foreground even when decoding throws.
			if (active != null) {
				ValueResolutionScope.exitForeground(holder, previous);
			}
		}
		// The whole row goes to the wave resolver; leaves decoded above are initialized by now and
		// are only traversed.
		if (general) {
			List<Value> roots = new ArrayList<>(values.length);
			for (Value value : values) {
				if (value != null) {
					roots.add(value);
				}
			}
			resolveWaves(roots);
		}
		return true;
	}

	/**
	 * The foreground handle is fetched again only when the calling thread differs from the one
	 * cached.
	 */
	private ValueResolutionScope.Foreground foregroundHolder() {
		Thread current = Thread.currentThread();
		if (foregroundThread != current) {
			foreground = ValueResolutionScope.foreground();
			foregroundThread = current;
		}
		return foreground;
	}

	/**
	 * An initialized leaf with a Lazy revision of another store is GENERAL, so the wave path
	 * reserves that store's scope; an uninitialized leaf is COLD only if it is not externally
	 * owned and one of this stream's scopes protects its revision.
	 */
	private int leafState(LmdbValue leaf) {
		ValueStoreRevision revision = leaf.getInternalIdentity().revision();
		if (leaf.isInitialized()) {
			return revision instanceof ValueStoreRevision.Lazy
					&& revision.getValueStore() != store ? GENERAL : READY;
		}
		return !leaf.isExternallyOwned() && ownScope(revision) != null ? COLD : GENERAL;
	}

	private int datatypeState(IRI datatype) {
		// A literal without a datatype needs nothing more.
		if (datatype == null) {
			return READY;
		}
		if (datatype.getClass() == LmdbIRI.class) {
			return leafState((LmdbIRI) datatype);
		}
		return isPrepared(datatype) ? READY : GENERAL;
	}

	/**
	 * The cache is used only while its scope is still open. Otherwise only Lazy revisions of this
	 * store qualify: the transaction scope is chosen if it protects the revision, else the result
	 * scope, and the chosen scope must protect it. Any other revision yields null.
	 */
	private ValueResolutionScope ownScope(ValueStoreRevision revision) {
		if (revision == flatRevision) {
			ValueResolutionScope scope = flatScope;
			if (scope.isOpen()) {
				return scope;
			}
		}
		if (revision instanceof ValueStoreRevision.Lazy lazy && lazy.getValueStore() == store) {
			ValueResolutionScope scope = transactionScope != null
					&& transactionScope.protects(lazy)
							? transactionScope
							: scopes.get(store);
			if (scope != null && scope.protects(lazy)) {
				flatRevision = revision;
				flatScope = scope;
				return scope;
			}
			return null;
		}
		return null;
	}

	/**
	 * A value that is still uninitialized after init fails the row; hasNext/next then close the
	 * stream and rethrow.
	 */
	private void decodeLeaf(LmdbValue value) {
		value.init();
		if (!value.isInitialized()) {
			throw new SailException("A repository result value could not be resolved");
		}
	}

	private static final class ResolutionScratch {

		/**
		 * Identity map: equal but distinct value instances are each visited and decoded.
		 */
		final IdentityHashMap<Value, Boolean> visited = new IdentityHashMap<>(8);
		final List<LmdbValue> wave = new ArrayList<>();
	}

	/**
	 * The scratch is taken out of the field during use, so a nested resolution on the same stream
	 * gets a fresh one.
	 */
	private void resolveWaves(List<Value> roots) {
		ResolutionScratch scratch = resolutionScratch;
		resolutionScratch = null;
		if (scratch == null) {
			scratch = new ResolutionScratch();
		}
		try {
			resolveWaves(roots, scratch);
		} finally {
			// Only a small scratch is kept, and only if no nested call has already put one back.
			if (resolutionScratch == null && scratch.visited.size() <= MAX_RETAINED_SCRATCH_VALUES) {
				scratch.visited.clear();
				scratch.wave.clear();
				resolutionScratch = scratch;
			}
		}
	}

	/**
	 * Each round walks the current roots depth-first through already-initialized composites and
	 * collects uninitialized LMDB values into a wave, then decodes the wave; the decoded values'
	 * children become the next roots. Example: an initialized literal with a cold LmdbIRI datatype
	 * is expanded, the datatype joins the wave, and once decoded it has no children, so the loop
	 * ends.
	 */
	private void resolveWaves(List<Value> roots, ResolutionScratch scratch) {
		IdentityHashMap<Value, Boolean> visited = scratch.visited;
		List<LmdbValue> wave = scratch.wave;
		Descendants descendants = null;
		List<Value> next = roots;
		while (!next.isEmpty()) {
			for (Value root : next) {
				Value value = root;
				while (value != null) {
					LmdbValue lmdb = value instanceof LmdbValue nativeValue ? nativeValue : null;
					boolean cold = lmdb != null && !lmdb.isInitialized();
					boolean expand = !cold && mayHaveValueChildren(value);
					if (cold || expand) {
						// Values already visited, whether shared or cyclic, are skipped and the
						// walk moves on to the next stacked descendant.
						if (visited.put(value, Boolean.TRUE) != null) {
							value = descendants == null ? null : descendants.stack.pollLast();
							continue;
						}
					}
					if (lmdb != null) {
						// A foreign store's scope is opened before decoding, so activateRevision
						// finds it in the map.
						reserveForeignOwner(lmdb.getValueStoreRevision());
					}
					if (cold) {
						wave.add(lmdb);
					} else if (expand) {
						if (descendants == null) {
							descendants = new Descendants();
						}
						visitChildren(value, descendants);
					}
					value = descendants == null ? null : descendants.stack.pollLast();
				}
			}
			// An empty wave means every reachable value is initialized.
			if (wave.isEmpty()) {
				return;
			}
			// A fresh list is needed because the wave list is cleared and reused in the next
			// round.
			next = new ArrayList<>();
			decodeWave(wave, next);
			wave.clear();
		}
	}

	/**
	 * Explicit stack of children still to visit, so deep nesting needs no recursion.
	 */
	private static final class Descendants implements Consumer<Value> {

		final ArrayDeque<Value> stack = new ArrayDeque<>();

		@Override
		public void accept(Value child) {
			if (child != null) {
				stack.addLast(child);
			}
		}
	}

	/**
	 * Opens, or reuses, the result scope of another store whose Lazy revision appears in the row.
	 */
	private void reserveForeignOwner(ValueStoreRevision revision) {
		if (revision instanceof ValueStoreRevision.Lazy) {
			ValueStore owner = revision.getValueStore();
			if (owner != null && owner != store) {
				scopeFor(owner);
			}
		}
	}

	/**
	 * A single cold value skips grouping; otherwise each chunk is grouped by revision in order of
	 * first appearance, each group is sorted by id, and its revision's scope is activated once for
	 * the whole group.
	 */
	private void decodeWave(List<LmdbValue> wave, List<Value> next) {
		Consumer<Value> enqueue = child -> {
			if (child != null) {
				next.add(child);
			}
		};
		if (wave.size() == 1) {
			LmdbValue value = wave.get(0);
			try (SailClosable activation = activateRevision(value.getInternalIdentity().revision())) {
				decodeValue(value, enqueue);
			}
			return;
		}
		for (int start = 0; start < wave.size(); start += WAVE_VALUES) {
			Map<ValueStoreRevision, List<PendingValue>> groups = new LinkedHashMap<>();
			int end = Math.min(wave.size(), start + WAVE_VALUES);
			for (int index = start; index < end; index++) {
				LmdbValue value = wave.get(index);
				LmdbValue.InternalIdentity identity = value.getInternalIdentity();
				groups.computeIfAbsent(identity.revision(), ignored -> new ArrayList<>())
						.add(new PendingValue(value, identity));
			}
			for (Map.Entry<ValueStoreRevision, List<PendingValue>> group : groups.entrySet()) {
				List<PendingValue> values = group.getValue();
				values.sort(ID_ORDER);
				try (SailClosable activation = activateRevision(group.getKey())) {
					for (PendingValue pending : values) {
						decodeValue(pending.value, enqueue);
					}
				}
			}
		}
	}

	/**
	 * This store's values use the open transaction scope when it protects a Lazy revision, or when
	 * the revision is not Lazy; otherwise the owner's result scope is used, opened on demand. A
	 * null owner yields a null activation, which try-with-resources skips.
	 */
	private SailClosable activateRevision(ValueStoreRevision revision) {
		ValueStore owner = revision.getValueStore();
		ValueResolutionScope scope = owner == store && transactionScope != null
				&& transactionScope.isOpen()
				&& (!(revision instanceof ValueStoreRevision.Lazy lazy)
						|| transactionScope.protects(lazy))
						? transactionScope
						: owner == null ? null : scopes.get(owner);
		if (owner != null && scope == null) {
			scope = scopeFor(owner);
		}
		return scope == null ? null : scope.activateForeground();
	}

	private void decodeValue(LmdbValue value, Consumer<Value> enqueue) {
		// Checked per value, so cancellation or close stops a long wave between decodes.
		checkActive();
		value.init();
		if (!value.isInitialized()) {
			throw new SailException("A repository result value could not be resolved");
		}
		if (mayHaveValueChildren(value)) {
			visitChildren(value, enqueue);
		}
	}

	/**
	 * Literals and triple terms may reference other values; plain LMDB IRIs and blank nodes and
	 * Prepared wrappers are treated as leaves, and other LMDB classes may have children.
	 */
	private static boolean mayHaveValueChildren(Value value) {
		if (value instanceof Literal || value instanceof TripleTerm) {
			return true;
		}
		return value instanceof LmdbValue
				&& !(value instanceof PreparedLmdbValue.Prepared)
				&& value.getClass() != LmdbIRI.class
				&& value.getClass() != LmdbBNode.class;
	}

	private static void visitChildren(Value value, Consumer<Value> visitor) {
		if (value instanceof LmdbValue lmdb) {
			lmdb.visitValueChildren(visitor);
		} else if (value instanceof TripleTerm triple) {
			visitor.accept(triple.getSubject());
			visitor.accept(triple.getPredicate());
			visitor.accept(triple.getObject());
		} else if (value instanceof Literal literal) {
			visitor.accept(literal.getDatatype());
		}
	}

	/**
	 * Throws on close, cancellation or a thread interrupt; otherwise reports a checkpoint with the
	 * running call count.
	 */
	private void checkActive() {
		if (closed.get() || cancellationRequested || Thread.currentThread().isInterrupted()) {
			throw new QueryInterruptedException(
					"Query evaluation was interrupted during repository value exposure");
		}
		QueryExecutionContext.checkpoint("repository-value-exposure", ++checkpointCalls);
	}

	/**
	 * The new scope is opened outside the lock and published only while the stream is open; when
	 * another call won the race or the stream closed, the new scope is closed, and checkActive
	 * throws in the closed case.
	 */
	private ValueResolutionScope scopeFor(ValueStore owner) {
		ValueResolutionScope existing = scopes.get(owner);
		if (existing != null) {
			return existing;
		}
		ValueResolutionScope admitted = owner.openResultValueResolutionScope();
		synchronized (lifetime) {
			if (!closed.get()) {
				existing = scopes.putIfAbsent(owner, admitted);
				if (existing == null) {
					return admitted;
				}
			}
		}
		admitted.close();
		checkActive();
		return existing;
	}

	/**
	 * A nested call only increments the depth while the stream is open. The outermost call
	 * publishes activeThread before reading attention, so a concurrent close or cancel either sees
	 * the thread or is seen here; a closed stream is drained and refused.
	 */
	private boolean beginCall() {
		if (activeCalls != 0) {
			if (closed.get()) {
				return false;
			}
			activeCalls++;
			return true;
		}
		activeThread = Thread.currentThread();
		if (attention && closed.get()) {
			activeThread = null;
			drainIfIdle();
			return false;
		}
		activeCalls = 1;
		return true;
	}

	/**
	 * On leaving the outermost call, an interrupt this stream delivered is cleared so it does not
	 * leak to the caller, and a close that happened during the call, which could not drain then,
	 * is drained now. Cleanup failures are added to the original failure rather than replacing it.
	 */
	private void endCall(Throwable failure) {
		assert activeCalls > 0;
		if (--activeCalls != 0) {
			return;
		}
		activeThread = null;
		if (!attention) {
			return;
		}
		synchronized (lifetime) {
			if (interruptDelivered) {
				interruptDelivered = false;
				Thread.interrupted();
			}
			if (!closed.get()) {
				return;
			}
		}
		try {
			drainIfIdle();
		} catch (RuntimeException | Error cleanup) {
			if (failure == null) {
				throw cleanup;
			}
			if (cleanup != failure) {
				failure.addSuppressed(cleanup);
			}
		}
	}

	@Override
	public boolean requestCancellation() {
		// After close the stream has reached its terminal state; there is nothing left to cancel.
		if (closed.get()) {
			return false;
		}
		cancellationRequested = true;
		attention = true;
		CooperativeCancellation.forward(source);
		synchronized (lifetime) {
			Thread thread = activeThread;
			if (thread != null && thread != Thread.currentThread() && !interruptDelivered) {
				interruptDelivered = true;
				thread.interrupt();
			}
		}
		return true;
	}

	/**
	 * If the active call is not on the requesting thread, forwards one interrupt to it.
	 */
	void interruptActiveCall() {
		// Raises attention without marking cancellation, so checkActive fails only if the
		// interrupt reaches the active thread.
		attention = true;
		synchronized (lifetime) {
			Thread thread = activeThread;
			if (thread != null && thread != Thread.currentThread() && !interruptDelivered) {
				interruptDelivered = true;
				thread.interrupt();
			}
		}
	}

	/**
	 * Retires the readers of every resolution scope this iteration holds.
	 */
	void retireReaders() {
		// Every scope is attempted on a copy of the map's values; failures are combined and the
		// first is thrown after all have run.
		Throwable failure = null;
		for (ValueResolutionScope scope : List.copyOf(scopes.values())) {
			try {
				scope.retireReaders();
			} catch (RuntimeException | Error cleanup) {
				failure = combine(failure, cleanup);
			}
		}
		throwCleanup(failure);
	}

	private void closeSource() {
		if (sourceClosed.compareAndSet(false, true)) {
			source.close();
		}
	}

	/**
	 * A cleanup failure is attached to the failure being rethrown by hasNext/next.
	 */
	private void closeAfterFailure(Throwable failure) {
		try {
			close();
		} catch (RuntimeException | Error cleanup) {
			if (failure != cleanup) {
				failure.addSuppressed(cleanup);
			}
		}
	}

	@Override
	public void close() {
		attention = true;
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		Throwable failure = null;
		try {
			closeSource();
		} catch (RuntimeException | Error cleanup) {
			failure = cleanup;
		}
		try {
			drainIfIdle();
		} catch (RuntimeException | Error cleanup) {
			failure = combine(failure, cleanup);
		}
		throwCleanup(failure);
	}

	/**
	 * Under the lock, claims the drain once, detaches the scopes and drops the prepared row; the
	 * scopes are closed and onClose is called outside the lock, and every step runs even if an
	 * earlier one fails.
	 */
	private void drainIfIdle() {
		List<ValueResolutionScope> retired;
		synchronized (lifetime) {
			if (!closed.get() || activeThread != null || drainClaimed) {
				return;
			}
			drainClaimed = true;
			retired = List.copyOf(scopes.values());
			scopes.clear();
			arraySnapshotLayout = null;
			row = null;
			rowReady = false;
		}
		Throwable failure = null;
		for (ValueResolutionScope scope : retired) {
			try {
				scope.close();
			} catch (RuntimeException | Error cleanup) {
				failure = combine(failure, cleanup);
			}
		}
		try {
			onClose.accept(this);
		} catch (RuntimeException | Error cleanup) {
			failure = combine(failure, cleanup);
		}
		throwCleanup(failure);
	}

	/**
	 * Keeps the first failure and attaches later ones as suppressed, skipping self-suppression.
	 */
	private static Throwable combine(Throwable failure, Throwable cleanup) {
		if (failure == null) {
			return cleanup;
		}
		if (cleanup != failure) {
			failure.addSuppressed(cleanup);
		}
		return failure;
	}

	/**
	 * Does nothing for null; only runtime exceptions and errors are ever collected, so no checked
	 * exception reaches here.
	 */
	private static void throwCleanup(Throwable failure) {
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure instanceof RuntimeException exception) {
			throw exception;
		}
	}
}

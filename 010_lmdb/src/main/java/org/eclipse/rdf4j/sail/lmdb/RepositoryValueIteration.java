/*
 * Wraps a query result iteration so that every row it hands out has its LMDB values resolved
 * before the row is returned. prepareNext pulls one row from the source, snapshots it through the
 * extractor and collects its values. If any value is not prepared, it opens scopes for the owning
 * stores and resolves lazy values breadth-first, in batches grouped by revision. hasNext and next
 * are bracketed by beginCall and endCall, which count active calls under the lifetime lock. close
 * marks the iteration closed, but the scopes are closed and onClose runs only once no call is
 * active, whichever of close or endCall reaches that idle state first. requestCancellation sets a
 * flag, forwards the request to the source and interrupts the thread that is running a call.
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
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.features.SailResultValueExtractor;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

final class RepositoryValueIteration<T> implements CloseableIteration<T>, CooperativeCancellation {
	// Maximum number of values grouped into one resolution batch.
	private static final int WAVE_VALUES = 1024;
	/**
	 * Holds this iteration only while its source is being pulled, and is restored afterwards, so
	 * an inner iteration pulled on the same thread puts the outer one back; isPullingSource reads
	 * it.
	 */
	private static final ThreadLocal<RepositoryValueIteration<?>> SOURCE_PULL = new ThreadLocal<>();

	/**
	 * Keeps the identity read before init so that sorting within a revision group uses that id.
	 */
	private record PendingValue(LmdbValue value, LmdbValue.InternalIdentity identity) {
	}

	private static final Comparator<PendingValue> ID_ORDER = Comparator.comparingLong(value -> value.identity.id());

	private final CloseableIteration<? extends T> source;
	private final SailResultValueExtractor<T> extractor;
	private final Consumer<RepositoryValueIteration<?>> onClose;
	private final ValueStore store;
	private final ValueResolutionScope transactionScope;
	/**
	 * One resolution scope per owning store. The constructor's store is added first, scopeFor adds
	 * the others, and only drainIfIdle empties the map.
	 */
	private final Map<ValueStore, ValueResolutionScope> scopes = new ConcurrentHashMap<>();
	/**
	 * Lock guarding activeCalls, activeThread, interruptDelivered, drainClaimed and publication
	 * into scopes.
	 */
	private final Object lifetime = new Object();
	private final AtomicBoolean sourceClosed = new AtomicBoolean();
	/**
	 * Once set, the next prepareNext closes the iteration without touching the source again.
	 */
	private boolean sourceEnded;
	private final AtomicBoolean closed = new AtomicBoolean();
	private int activeCalls;
	private volatile boolean cancellationRequested;
	private Thread activeThread;
	private boolean interruptDelivered;
	private boolean drainClaimed;
	/**
	 * Buffers one prepared row between hasNext and next, so repeated hasNext calls do not consume
	 * extra source rows.
	 */
	private T row;
	private boolean rowReady;

	RepositoryValueIteration(CloseableIteration<? extends T> source, SailResultValueExtractor<T> extractor,
			ValueStore store, ValueResolutionScope transactionScope,
			Consumer<RepositoryValueIteration<?>> onClose) {
		this.source = source;
		this.extractor = extractor;
		this.store = store;
		this.transactionScope = transactionScope;
		this.onClose = onClose;
		scopes.put(store, store.openResultValueResolutionScope());
	}

	@Override
	public synchronized boolean hasNext() {
		// After close, hasNext reports exhaustion rather than throwing.
		if (!beginCall()) {
			return false;
		}
		Throwable failure = null;
		try {
			return prepareNext();
		} catch (RuntimeException | Error t) {
			failure = t;
			// Any failure closes the iteration before it is rethrown; endCall receives the failure
			// so that cleanup errors are suppressed into it.
			closeAfterFailure(t);
			throw t;
		} finally {
			endCall(failure);
		}
	}

	@Override
	public synchronized T next() {
		if (!beginCall()) {
			throw new NoSuchElementException();
		}
		Throwable failure = null;
		try {
			if (!prepareNext()) {
				throw new NoSuchElementException();
			}
			// Rechecked so that a cancellation arriving after hasNext prepared a row stops next
			// from returning that row.
			checkActive();
			T result = row;
			row = null;
			rowReady = false;
			return result;
		} catch (RuntimeException | Error t) {
			failure = t;
			closeAfterFailure(t);
			throw t;
		} finally {
			endCall(failure);
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("LMDB query results cannot be modified through their iteration");
	}

	private boolean prepareNext() {
		checkActive();
		if (rowReady) {
			return true;
		}
		if (sourceEnded) {
			close();
			return false;
		}
		boolean available = sourceHasNext();
		// close is not synchronized, so another thread may have closed the iteration while the
		// source was being pulled; in that case end without producing a row.
		if (closed.get()) {
			return false;
		}
		if (!available) {
			sourceEnded = true;
			close();
			return false;
		}
		T nextRow = extractor.snapshot(sourceNext());
		if (closed.get()) {
			return false;
		}
		List<Value> roots = new ArrayList<>();
		// A single-element array lets the lambda accumulate whether every non-null root is
		// prepared.
		boolean[] prepared = { true };
		extractor.extract(nextRow, v -> {
			if (v != null) {
				roots.add(v);
				prepared[0] &= isPrepared(v);
			}
		});
		// Owners are captured, and values resolved, only when some root is unprepared.
		if (!prepared[0]) {
			Map<Value, Boolean> capturedOwners = new IdentityHashMap<>();
			for (Value root : roots) {
				captureReadyOwners(root, capturedOwners);
			}
			resolveWaves(roots);
		}
		checkActive();
		row = nextRow;
		rowReady = true;
		return true;
	}

	boolean isPullingSource() {
		return !closed.get() && SOURCE_PULL.get() == this;
	}

	private boolean sourceHasNext() {
		RepositoryValueIteration<?> previous = SOURCE_PULL.get();
		SOURCE_PULL.set(this);
		try {
			return source.hasNext();
		} finally {
			restoreSourcePull(previous);
		}
	}

	private T sourceNext() {
		RepositoryValueIteration<?> previous = SOURCE_PULL.get();
		SOURCE_PULL.set(this);
		try {
			return source.next();
		} finally {
			restoreSourcePull(previous);
		}
	}

	private static void restoreSourcePull(RepositoryValueIteration<?> previous) {
		if (previous == null) {
			SOURCE_PULL.remove();
		} else {
			SOURCE_PULL.set(previous);
		}
	}

	/**
	 * Triple terms always count as unprepared. An LmdbValue is prepared when it is initialized and
	 * its revision is not Lazy, and for literals also when every child is prepared. Any other
	 * literal depends on its datatype, and all other values are prepared.
	 */
	private static boolean isPrepared(Value value) {
		if (value instanceof TripleTerm) {
			return false;
		}
		if (value instanceof LmdbValue v) {
			if (!v.isInitialized() || v.getValueStoreRevision() instanceof ValueStoreRevision.Lazy) {
				return false;
			}
			// An initialized literal is only prepared once its nested children are.
			if (v instanceof Literal) {
				boolean[] prepared = { true };
				v.visitValueChildren(child -> prepared[0] &= child == null || isPrepared(child));
				return prepared[0];
			}
			return true;
		}
		return !(value instanceof Literal literal) || isPrepared(literal.getDatatype());
	}

	/**
	 * Depth-first walk using an explicit stack, with an identity map that skips repeated values.
	 * It opens a scope for each owner of a Lazy-revision value and does not descend into an
	 * uninitialized LmdbValue.
	 */
	private void captureReadyOwners(Value root, Map<Value, Boolean> captured) {
		ArrayDeque<Value> pending = new ArrayDeque<>();
		pending.add(root);
		while (!pending.isEmpty()) {
			Value value = pending.removeLast();
			if (captured.put(value, Boolean.TRUE) != null) {
				continue;
			}
			if (value instanceof LmdbValue lmdb) {
				ValueStore owner = lmdb.getInternalIdentity().revision().getValueStore();
				// Open the owning store's scope before its lazy values are resolved.
				if (owner != null && lmdb.getValueStoreRevision() instanceof ValueStoreRevision.Lazy) {
					scopeFor(owner);
				}
				if (!lmdb.isInitialized()) {
					continue;
				}
			}
			visitChildren(value, child -> {
				if (child != null) {
					pending.add(child);
				}
			});
		}
	}

	/**
	 * Processes each wave in chunks of WAVE_VALUES; for example, 2500 roots give chunks of 1024,
	 * 1024 and 452. Within a chunk, uninitialized LmdbValues are grouped by revision in first-seen
	 * order, each group is sorted by id and then initialized. The children of these values, and of
	 * values already initialized, form the next wave. The visited map spans all waves, so each
	 * value is handled at most once.
	 */
	private void resolveWaves(List<Value> roots) {
		Map<Value, Boolean> visited = new IdentityHashMap<>();
		List<Value> wave = roots;
		while (!wave.isEmpty()) {
			List<Value> next = new ArrayList<>();
			for (int start = 0; start < wave.size(); start += WAVE_VALUES) {
				Map<ValueStoreRevision, List<PendingValue>> lazy = new LinkedHashMap<>();
				for (int i = start; i < Math.min(wave.size(), start + WAVE_VALUES); i++) {
					Value value = wave.get(i);
					if (visited.put(value, Boolean.TRUE) != null) {
						continue;
					}
					if (value instanceof LmdbValue lmdb && !lmdb.isInitialized()) {
						LmdbValue.InternalIdentity identity = lmdb.getInternalIdentity();
						lazy.computeIfAbsent(identity.revision(), k -> new ArrayList<>())
								.add(new PendingValue(lmdb, identity));
					} else {
						appendChildren(value, next);
					}
				}
				for (Map.Entry<ValueStoreRevision, List<PendingValue>> entry : lazy.entrySet()) {
					List<PendingValue> values = entry.getValue();
					values.sort(ID_ORDER);
					ValueStore owner = entry.getKey().getValueStore();
					// The transaction scope is used only for this iteration's own store while that
					// scope is open, and for a Lazy revision only if the scope protects it;
					// otherwise the per-store scope is used.
					ValueResolutionScope scope = owner == store
							&& transactionScope != null
							&& transactionScope.isOpen()
							&& (!(entry.getKey() instanceof ValueStoreRevision.Lazy lazyRevision)
									|| transactionScope.protects(lazyRevision))
							? transactionScope
							: owner == null ? null : scopes.get(owner);
					if (owner != null && scope == null) {
						scope = scopeFor(owner);
					}
					// A null resource is skipped by try-with-resources, so values whose revision
					// has no store are initialized without an activation.
					try (SailClosable ignore = scope == null ? null : scope.activateForeground()) {
						for (PendingValue pending : values) {
							LmdbValue value = pending.value;
							checkActive();
							value.init();
							if (!value.isInitialized()) {
								// A value that init leaves uninitialized is treated as a failure,
								// which then closes the iteration.
								throw new SailException("A repository result value could not be resolved");
							}
							appendChildren(value, next);
						}
					}
				}
			}
			wave = next;
		}
	}

	private void appendChildren(Value value, List<Value> next) {
		visitChildren(value, child -> {
			if (child != null) {
				next.add(child);
			}
		});
	}

	private static void visitChildren(Value value, Consumer<Value> visitor) {
		if (value instanceof LmdbValue lmdb) {
			lmdb.visitValueChildren(visitor);
		} else if (value instanceof TripleTerm t) {
			visitor.accept(t.getSubject());
			visitor.accept(t.getPredicate());
			visitor.accept(t.getObject());
		} else if (value instanceof Literal literal) {
			visitor.accept(literal.getDatatype());
		}
	}

	private void checkActive() {
		if (closed.get() || cancellationRequested || Thread.currentThread().isInterrupted()) {
			throw new QueryInterruptedException("Query evaluation was interrupted during repository value exposure");
		}
		// Runs only after the local closed, cancellation and interrupt checks have passed.
		QueryExecutionContext.checkpoint("repository-value-exposure");
	}

	/**
	 * The scope is opened outside the lock. If another thread has already published one, or the
	 * iteration has closed, the new scope is released. When the iteration is closed, checkActive
	 * throws, so null is never returned.
	 */
	private ValueResolutionScope scopeFor(ValueStore owner) {
		ValueResolutionScope existing = scopes.get(owner);
		if (existing != null) {
			return existing;
		}
		ValueResolutionScope admitted = owner.openResultValueResolutionScope();
		// Publish the new scope only while still open; otherwise release it.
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

	private boolean beginCall() {
		synchronized (lifetime) {
			if (closed.get()) {
				return false;
			}
			activeCalls++;
			// Records the thread running the call so that requestCancellation can interrupt it.
			activeThread = Thread.currentThread();
			return true;
		}
	}

	/**
	 * When the last active call ends, this clears an interrupt delivered by requestCancellation,
	 * then drains if the iteration has closed. A cleanup error is thrown only when the call itself
	 * did not fail; otherwise it is suppressed into the call's failure.
	 */
	private void endCall(Throwable failure) {
		synchronized (lifetime) {
			assert activeCalls > 0;
			activeCalls--;
			if (activeCalls == 0) {
				activeThread = null;
				if (interruptDelivered) {
					interruptDelivered = false;
					Thread.interrupted();
				}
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
		if (closed.get()) {
			return false;
		}
		cancellationRequested = true;
		// Do not wait on an idle iteration. The next hasNext/next call observes the
		// cancellation before preparing or returning a value.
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

	void retireReaders() {
		Throwable failure = null;
		// Iterates over a copy so that concurrent scopeFor calls do not disturb the loop. It
		// continues past failures and rethrows the first one with the others suppressed.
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
		// Guarantees the source is closed at most once, even if close and a failure path race.
		if (sourceClosed.compareAndSet(false, true)) {
			source.close();
		}
	}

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
	 * drainClaimed makes closing the scopes and calling onClose happen once. The scopes are
	 * snapshotted and cleared under the lock, then closed outside it.
	 */
	private void drainIfIdle() {
		List<ValueResolutionScope> retired;
		synchronized (lifetime) {
			if (!closed.get() || activeCalls != 0 || drainClaimed) {
				return;
			}
			drainClaimed = true;
			retired = List.copyOf(scopes.values());
			scopes.clear();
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
	 * Keeps the first failure and adds later ones as suppressed, skipping self-suppression, which
	 * Throwable.addSuppressed rejects.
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
	 * Does nothing for null; only unchecked failures are ever collected, so no other case arises.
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

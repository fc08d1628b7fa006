package org.eclipse.rdf4j.sail.lmdb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.sail.SailConflictException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.base.SailDataset;
import org.eclipse.rdf4j.sail.base.SailSink;
import org.eclipse.rdf4j.sail.base.SailSource;
import org.eclipse.rdf4j.sail.base.SailSourceBranch;
import org.eclipse.rdf4j.sail.base.SailStore;
import org.eclipse.rdf4j.sail.base.TemporaryFlushingException;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

/**
 * The explicit and the inferred statements of an LMDB store, with its values and namespaces: values in the value
 * store ({@code values/}), statements and namespaces in the triple store ({@code triples/}). A dataset reads a
 * {@link ReadView}: the view of its connection's dataset admission (shared by the reads of a snapshot transaction),
 * else one of its own; a sink writes into one write transaction of each store, taken under the store's writer lock
 * at its first change and committed when it is flushed (values first, so that no committed statement names an
 * uncommitted value). A map that fills grows at once: the read attempts whose views it resets are told, so that a
 * read not yet handed out replays on a new view; a view that was read from fails with a
 * {@link MapResizeConflictException} rather than read another snapshot.
 */
class LmdbSailStore implements SailStore {

	/** The phases of a map growth episode. */
	enum GrowthPhase {
		OPEN,
		DRAIN_WRITERS
	}

	/** The environment whose map is resized. */
	enum MapResizeKind {
		TRIPLE_STORE,
		VALUE_STORE
	}

	/** A read or write that met a map resize of the given environment and must be run again. */
	static class MapResizeConflictException extends SailException {

		private static final long serialVersionUID = 1L;

		private final MapResizeKind kind;
		private final transient ReadAttemptLease owner;
		private final transient MapGrowthToken episode;

		MapResizeConflictException(MapResizeKind kind, String message) {
			this(kind, message, null, null);
		}

		/** A replay that the read attempt {@code owner} asked for itself on the growth {@code episode}. */
		MapResizeConflictException(MapResizeKind kind, String message, ReadAttemptLease owner,
				MapGrowthToken episode) {
			super(message);
			this.kind = kind;
			this.owner = owner;
			this.episode = episode;
		}

		MapResizeKind kind() {
			return kind;
		}

		boolean belongsToReplay(ReadAttemptLease owner, MapGrowthToken episode) {
			return this.owner != null && this.owner == owner && this.episode == episode;
		}
	}

	/**
	 * Told, on the thread that grows a map, which read views of which read attempts the growth invalidates; answers
	 * whether the attempt will replay its reads.
	 */
	@FunctionalInterface
	interface MapGrowthObserver {

		boolean requestReplay(MapResizeKind kind, MapGrowthToken token, long deadlineNanos,
				List<ReadAttemptLease> attempts, List<ReadViewLease> views);
	}

	/** One map growth: active from the moment the map is about to be resized until it was. */
	static final class MapGrowthToken {

		private final MapResizeKind kind;
		private boolean active = true;

		private MapGrowthToken(MapResizeKind kind) {
			this.kind = kind;
		}

		private synchronized boolean isActive() {
			return active;
		}

		private synchronized void end() {
			active = false;
			notifyAll();
		}

		private synchronized void await() throws SailException {
			while (active) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SailException("Interrupted while waiting for the LMDB " + kind + " map to grow", e);
				}
			}
		}
	}

	/**
	 * A snapshot of the committed statements: one read transaction of the triple store and a read snapshot of the
	 * value store, at one data revision. It is shared by the datasets opened on it and closed with the last of its
	 * holders.
	 */
	final class ReadView implements SailClosable {

		private final TxnManager.Txn tripleTxn;
		private final long revision;
		private final long tripleVersion;
		private final long valueVersion;
		private final ValueStore.ReadSnapshot values;
		private int holders = 1;
		private boolean ownerReleased;
		private boolean closed;

		private ReadView() throws SailException {
			TxnManager txns = tripleStore.getTxnManager();
			try {
				long stamp = txns.acquireReadBarrier();
				try {
					// read before the transaction opens: a commit between the two only makes the snapshot look stale
					this.revision = tripleStore.getDataRevision();
					this.tripleVersion = txns.version();
					this.valueVersion = valueStore.getTxnManager().version();
					// pins the revision before the snapshot opens: values that later commits retire stay while it reads
					this.values = valueStore.openReadSnapshot(revision);
					try {
						this.tripleTxn = txns.createReadTxn();
					} catch (IOException | RuntimeException e) {
						values.close();
						throw e;
					}
				} finally {
					txns.lockManager().unlockRead(stamp);
				}
			} catch (IOException e) {
				throw new SailException(e);
			}
		}

		TxnManager.Txn tripleTxn() {
			return tripleTxn;
		}

		/** The value store's snapshot of the same revision. */
		ValueStore.ReadSnapshot valueSnapshot() {
			return values;
		}

		/** Whether the statistics read from this view still describe the committed data. */
		boolean isCurrentForStatistics() {
			return revision == tripleStore.getDataRevision();
		}

		/** The environment whose map was resized since this view was opened, null while it reads its snapshot. */
		private MapResizeKind resized() {
			if (tripleVersion != tripleStore.getTxnManager().version()) {
				return MapResizeKind.TRIPLE_STORE;
			}
			return valueVersion != valueStore.getTxnManager().version() ? MapResizeKind.VALUE_STORE : null;
		}

		private synchronized boolean retain() {
			if (closed) {
				return false;
			}
			holders++;
			return true;
		}

		private void release() {
			synchronized (this) {
				if (closed || --holders > 0) {
					return;
				}
				closed = true;
			}
			try {
				tripleTxn.close();
			} finally {
				values.close();
			}
		}

		synchronized boolean isClosed() {
			return closed;
		}

		/** Releases the view for the one that opened it; datasets still reading it keep it open. */
		@Override
		public void close() {
			synchronized (this) {
				if (ownerReleased) {
					return;
				}
				ownerReleased = true;
			}
			release();
		}
	}

	/** The use of a read view by one read attempt, through one dataset admission. */
	final class ReadViewLease {

		private final ReadView view;
		private final ReadAttemptLease owner;
		private volatile boolean abandoned;

		private ReadViewLease(ReadView view, ReadAttemptLease owner) {
			this.view = view;
			this.owner = owner;
		}

		boolean belongsTo(ReadAttemptLease attempt) {
			return attempt != null && owner == attempt;
		}

		boolean isClosed() {
			return abandoned || view.isClosed();
		}

		/** Gives the view up without having handed out anything read from it: a replay reads a new one. */
		void abandonUnobserved() {
			abandoned = true;
		}

		/** Fails when the read attempt was cancelled, or when a map resize reset the snapshot that it read. */
		void ensureNativeSnapshotsValid() throws SailException {
			if (owner != null && owner.cancelled) {
				throw new SailException("The LMDB read operation was cancelled");
			}
			MapResizeKind resized = view.resized();
			if (resized != null) {
				throw new MapResizeConflictException(resized,
						"The LMDB snapshot of this read was reset by a map resize");
			}
		}
	}

	/**
	 * A read attempt of a connection (its transaction) or of one read operation: its read views are told of map
	 * growth through its observer. The generation changes when a replay retired what the attempt had reserved.
	 */
	final class ReadAttemptLease {

		private final MapGrowthObserver observer;
		private final List<ReadViewLease> views = new ArrayList<>();
		private volatile long generation;
		private volatile boolean closed;
		private volatile boolean cancelled;
		private volatile boolean writeIntent;

		private ReadAttemptLease(MapGrowthObserver observer) {
			this.observer = observer;
		}

		long generation() {
			return generation;
		}

		boolean isClosed() {
			return closed;
		}

		/** Ends the reads of the attempt: map growth no longer concerns it. */
		void close() {
			closed = true;
			synchronized (attempts) {
				attempts.remove(this);
				views.clear();
			}
		}

		/** Ends the transaction that this lease admitted; its reads end with it. */
		void completeTransaction() {
			close();
		}

		void cancel() {
			cancelled = true;
		}

		/** The attempt writes: its reads can no longer be replayed, so map growth does not offer it a replay. */
		void markWriteIntent() {
			writeIntent = true;
		}
	}

	/** The admission of the datasets that one read opens: they read its view. */
	final class DatasetAdmission implements SailClosable {

		private final ReadView view;
		private final ReadViewLease lease;
		private final DatasetAdmission previous;
		private boolean closed;

		private DatasetAdmission(ReadView view, ReadViewLease lease) {
			this.view = view;
			this.lease = lease;
			this.previous = currentAdmission.get();
			currentAdmission.set(this);
		}

		ReadView view() {
			return view;
		}

		ReadViewLease readViewLease() {
			return lease;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			if (currentAdmission.get() == this) {
				if (previous == null) {
					currentAdmission.remove();
				} else {
					currentAdmission.set(previous);
				}
			}
			view.release();
		}
	}

	/**
	 * The publication of a connection's frozen flush batch: a commit confirms it to the connection; a failure that
	 * ends the commit is kept for the connection until it rolls back.
	 */
	final class FlushPublication implements SailSource.Publication {

		private final LmdbStoreConnection connection;
		private final SailSource.FlushBatch batch;
		private final SailClosable ownership;
		private boolean committed;
		private boolean failed;

		private FlushPublication(LmdbStoreConnection connection, SailSource.FlushBatch batch) {
			this.connection = connection;
			this.batch = batch;
			this.ownership = enterWriterOwner(connection);
		}

		void commit() {
			committed = true;
			connection.recordFrozenCommit(batch);
		}

		@Override
		public void fail() {
			failed = true;
		}

		void reportTerminalFailure(Throwable failure) {
			if (!committed) {
				recordFailedCommit(connection, connection.writeAttempt(), failure);
			}
		}

		@Override
		public void close() {
			try {
				if (failed) {
					rollback(connection);
				}
			} finally {
				ownership.close();
			}
		}
	}

	/** The namespaces as a NONE transaction's checkpoint published them; unavailable without such a transaction. */
	record CheckpointNamespaceSnapshot(boolean available, Map<String, String> namespaces) {
	}

	/** What the store keeps for a connection that writes: its NONE branches and a failed commit. */
	private static final class WriterState {

		private final List<SailSource> noneBranches = new ArrayList<>();
		private final List<LmdbSailSink> openSinks = new ArrayList<>();
		private boolean noneAdded;
		private boolean noneRemoved;
		private boolean checkpointed;
		private LmdbStoreConnection.WriteAttempt failedAttempt;
		private Throwable failure;
	}

	private final ValueStore valueStore;
	private final TripleStore tripleStore;
	private final NamespaceStore namespaceStore;
	private final ReentrantLock writeLock = new ReentrantLock();
	private final LmdbSailSource explicit = new LmdbSailSource(true);
	private final LmdbSailSource inferred = new LmdbSailSource(false);
	private final EvaluationStatistics statistics;
	private final LmdbStoreConfig config;
	private final LmdbQueryResultCache queryResultCache = new LmdbQueryResultCache();
	/** Whether a write transaction of the store is open, and whether it changed anything, for direct adjacency. */
	private final AtomicBoolean storeTxnStarted = new AtomicBoolean();
	private final AtomicBoolean storeTxnDirty = new AtomicBoolean();
	/** The direct adjacency index, kept when the configuration enables it; else null. */
	private final LmdbDirectAdjacencyStore directAdjacency;
	/** The open read attempts, told of map growth. */
	private final Set<ReadAttemptLease> attempts = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Map<LmdbStoreConnection, WriterState> writers = new IdentityHashMap<>();
	/** Connections admitted to produce value cleanup work, while asynchronous value cleanup is enabled. */
	private final Set<LmdbStoreConnection> cleanupProducers = Collections.newSetFromMap(new IdentityHashMap<>());
	private final ThreadLocal<DatasetAdmission> currentAdmission = new ThreadLocal<>();
	private final ThreadLocal<ReadViewLease> capturedView = new ThreadLocal<>();
	private final ThreadLocal<Supplier<List<ReadViewLease>>> readResources = new ThreadLocal<>();
	private final ThreadLocal<LmdbStoreConnection> writerOwner = new ThreadLocal<>();
	private final ExecutorService replayRetirement = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "rdf4j-lmdb-replay-retirement");
		thread.setDaemon(true);
		return thread;
	});
	/** The thread that publishes a connection's NONE changes, while it does. */
	private Thread noneFlushThread;
	private final File dataDir;
	private final LmdbStoreFormat format;
	/** The initial run import that the first NONE writer into the empty store feeds; null when none is open. */
	private volatile LmdbInitialRunImport initialImport;

	LmdbSailStore(File dataDir, LmdbStoreConfig config, LmdbStoreFormat format) throws IOException {
		this.config = config;
		this.dataDir = dataDir;
		this.format = format;
		// a marker left by an import that never completed: the store is reset to an empty one
		boolean reset = LmdbInitialRunImport.resetInterruptedImport(dataDir.toPath(), format);
		this.valueStore = new ValueStore(new File(dataDir, "values"), config, format);
		try {
			this.tripleStore = new TripleStore(new File(dataDir, "triples"), config);
			try {
				this.namespaceStore = new NamespaceStore(tripleStore);
			} catch (IOException | RuntimeException e) {
				tripleStore.close();
				throw e;
			}
		} catch (IOException | RuntimeException e) {
			try {
				valueStore.close();
			} catch (IOException closing) {
				e.addSuppressed(closing);
			}
			throw e;
		}
		tripleStore.getTxnManager().setGrowthListener(new GrowthNotifier(MapResizeKind.TRIPLE_STORE));
		valueStore.getTxnManager().setGrowthListener(new GrowthNotifier(MapResizeKind.VALUE_STORE));
		this.statistics = new LmdbEvaluationStatistics(valueStore, tripleStore);
		try {
			LmdbDirectAdjacencyOptions adjacencyOptions = LmdbDirectAdjacencyOptions.resolve(config);
			this.directAdjacency = adjacencyOptions.mode() == DirectAdjacencyMode.DISABLED ? null
					: new LmdbDirectAdjacencyStore(tripleStore, valueStore, storeTxnStarted, storeTxnDirty,
							adjacencyOptions);
			if (directAdjacency != null && adjacencyOptions.buildOnStart()) {
				directAdjacency.triggerBuild();
			}
			if (reset) {
				LmdbInitialRunImport.completeReset(dataDir.toPath(), format);
			}
		} catch (RuntimeException e) {
			replayRetirement.shutdownNow();
			try {
				tripleStore.close();
			} finally {
				valueStore.close();
			}
			throw e;
		}
	}

	@Override
	public ValueFactory getValueFactory() {
		return valueStore;
	}

	@Override
	public EvaluationStatistics getEvaluationStatistics() {
		return statistics;
	}

	@Override
	public SailSource getExplicitSailSource() {
		return explicit;
	}

	@Override
	public SailSource getInferredSailSource() {
		return inferred;
	}

	/** Changes with every commit of statements or namespaces. */
	long dataRevision() {
		return tripleStore.getDataRevision();
	}

	LmdbQueryResultCache queryResultCache() {
		return queryResultCache;
	}

	/**
	 * The sources that a connection's NONE transaction reads and writes: the committed statements, with branches
	 * whose pending changes the store publishes as checkpoints.
	 */
	SailSource getExplicitSailSource(LmdbStoreConnection connection) {
		return new NoneSource(connection, explicit);
	}

	SailSource getInferredSailSource(LmdbStoreConnection connection) {
		return new NoneSource(connection, inferred);
	}

	/** The direct adjacency index, null unless the configuration enables it. */
	LmdbDirectAdjacencyStore directAdjacencyStore() {
		return directAdjacency;
	}

	// ---- read attempts, views and map growth ----

	ReadAttemptLease registerReadAttempt(LmdbStoreConnection connection, MapGrowthObserver observer) {
		return register(new ReadAttemptLease(observer));
	}

	/**
	 * Registers the read attempt of one read operation; inside a transaction it is admitted under the transaction's
	 * lease, and ends no later than that one.
	 */
	ReadAttemptLease registerOperationReadAttempt(Object operation, MapGrowthObserver observer,
			ReadAttemptLease transactionAdmission) {
		if (transactionAdmission != null && transactionAdmission.isClosed()) {
			throw new SailException("The LMDB transaction's read attempt has already ended");
		}
		return register(new ReadAttemptLease(observer));
	}

	private ReadAttemptLease register(ReadAttemptLease lease) {
		synchronized (attempts) {
			attempts.add(lease);
		}
		return lease;
	}

	/** The view that a transaction's reads share, on the snapshot of its first read. */
	ReadView createTransactionReadView(MapGrowthObserver observer, ReadAttemptLease attempt) {
		return new ReadView();
	}

	/**
	 * Admits the datasets of one read: they read the given view, or a new one, until the admission is closed. The
	 * lease stands for this use of the view by the read attempt.
	 */
	DatasetAdmission beginDatasetAdmission(IsolationLevel level, ReadView view, MapGrowthObserver observer,
			ReadAttemptLease attempt) {
		ReadView admitted = view != null && view.retain() ? view : new ReadView();
		ReadViewLease lease = new ReadViewLease(admitted, attempt);
		if (attempt != null) {
			synchronized (attempts) {
				attempt.views.add(lease);
			}
		}
		return new DatasetAdmission(admitted, lease);
	}

	/** The view that the current thread reads through: its admission's, else the one its read captured. */
	ReadViewLease currentReadViewLease() {
		DatasetAdmission admission = currentAdmission.get();
		if (admission != null) {
			return admission.lease;
		}
		ReadViewLease captured = capturedView.get();
		if (captured != null) {
			return captured;
		}
		Supplier<List<ReadViewLease>> resources = readResources.get();
		if (resources != null) {
			List<ReadViewLease> views = resources.get();
			for (int i = views.size() - 1; i >= 0; i--) {
				if (!views.get(i).isClosed()) {
					return views.get(i);
				}
			}
		}
		return null;
	}

	/** Binds the views that a read holds to the current thread, until the returned closable is closed. */
	SailClosable enterReadResourceContext(Supplier<List<ReadViewLease>> views) {
		Supplier<List<ReadViewLease>> previous = readResources.get();
		readResources.set(views);
		return () -> restore(readResources, previous);
	}

	/**
	 * Lets a worker thread read for a read attempt that captured the given views; refused when the attempt was
	 * replayed since.
	 */
	SailClosable enterCapturedReadViews(ReadAttemptLease admission, long generation, List<ReadViewLease> views,
			ReadViewLease preferred) {
		if (admission != null && admission.generation() != generation) {
			throw new SailConflictException("The LMDB read attempt was replayed; retry the read");
		}
		ReadViewLease previous = capturedView.get();
		capturedView.set(preferred != null ? preferred : views.size() == 1 ? views.get(0) : null);
		return () -> restore(capturedView, previous);
	}

	private static <T> void restore(ThreadLocal<T> local, T previous) {
		if (previous == null) {
			local.remove();
		} else {
			local.set(previous);
		}
	}

	/** The view that holds the attempt's reservation: its first one still open. */
	ReadViewLease reservedEpochLease(ReadAttemptLease attempt) {
		if (attempt == null) {
			return null;
		}
		synchronized (attempts) {
			for (ReadViewLease lease : attempt.views) {
				if (!lease.isClosed()) {
					return lease;
				}
			}
		}
		return null;
	}

	/** Retires what a replayed attempt read: its views are given up and its captured contexts become stale. */
	void retireReservedEpoch(ReadAttemptLease attempt, Set<ReadViewLease> views) {
		for (ReadViewLease view : views) {
			view.abandonUnobserved();
		}
		if (attempt != null) {
			synchronized (attempts) {
				attempt.views.removeIf(ReadViewLease::isClosed);
				attempt.generation++;
			}
		}
	}

	boolean isGrowthActive(MapGrowthToken token) {
		return token != null && token.isActive();
	}

	void awaitGrowthEnd(MapGrowthToken token) throws SailException {
		token.await();
	}

	/** Runs the retirement of a replayed read attempt off the reading thread. */
	Future<?> submitReplayRetirement(Runnable task) {
		return replayRetirement.submit(task);
	}

	/** Tells the read attempts that still read a snapshot of the environment whose map is about to grow. */
	private final class GrowthNotifier implements TxnManager.GrowthListener {

		private final MapResizeKind kind;
		private MapGrowthToken token;

		GrowthNotifier(MapResizeKind kind) {
			this.kind = kind;
		}

		@Override
		public void growthStarting() {
			MapGrowthToken growth = new MapGrowthToken(kind);
			token = growth;
			List<ReadAttemptLease> affected = new ArrayList<>();
			List<ReadViewLease> views = new ArrayList<>();
			synchronized (attempts) {
				for (ReadAttemptLease attempt : attempts) {
					attempt.views.removeIf(ReadViewLease::isClosed);
					if (!attempt.closed && !attempt.writeIntent && !attempt.views.isEmpty()) {
						affected.add(attempt);
						views.addAll(attempt.views);
					}
				}
			}
			long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
			List<ReadAttemptLease> told = List.copyOf(affected);
			List<ReadViewLease> invalidated = List.copyOf(views);
			for (ReadAttemptLease attempt : told) {
				if (attempt.observer != null) {
					attempt.observer.requestReplay(kind, growth, deadline, told, invalidated);
				}
			}
		}

		@Override
		public void growthEnded() {
			MapGrowthToken growth = token;
			token = null;
			if (growth != null) {
				growth.end();
			}
		}
	}

	// ---- writers ----

	private WriterState writer(LmdbStoreConnection connection) {
		synchronized (writers) {
			return writers.computeIfAbsent(connection, c -> new WriterState());
		}
	}

	private WriterState existingWriter(LmdbStoreConnection connection) {
		synchronized (writers) {
			return writers.get(connection);
		}
	}

	/** The current thread acts for the connection's transaction until the returned closable is closed. */
	SailClosable enterWriterOwner(LmdbStoreConnection connection) {
		LmdbStoreConnection previous = writerOwner.get();
		writerOwner.set(connection);
		return () -> restore(writerOwner, previous);
	}

	/** Refuses further work in a transaction whose commit failed until it is rolled back. */
	void checkWriterTransaction(LmdbStoreConnection connection) throws SailException {
		WriterState state = existingWriter(connection);
		if (state != null && state.failure != null && connection.retainsFailedWriteAttempt(state.failedAttempt)) {
			throw new SailException("The LMDB transaction failed to commit and must be rolled back", state.failure);
		}
	}

	void recordFailedCommit(LmdbStoreConnection connection, LmdbStoreConnection.WriteAttempt attempt,
			Throwable failure) {
		WriterState state = writer(connection);
		synchronized (writers) {
			state.failedAttempt = attempt;
			state.failure = failure;
		}
	}

	/** The write attempt whose commit failed, for a rollback that no longer holds one. */
	LmdbStoreConnection.WriteAttempt failedWriterAttempt(LmdbStoreConnection connection) {
		WriterState state = existingWriter(connection);
		return state == null ? null : state.failedAttempt;
	}

	/** Publishes the changes that a connection flushes at commit or at the end of an update. */
	SailClosable beginPublication(LmdbStoreConnection connection) {
		SailClosable ownership = enterWriterOwner(connection);
		return new SailSource.Publication() {
			private boolean failed;

			@Override
			public void fail() {
				failed = true;
			}

			@Override
			public void close() {
				try {
					if (failed) {
						rollback(connection);
					}
				} finally {
					ownership.close();
				}
			}
		};
	}

	FlushPublication beginPublication(LmdbStoreConnection connection, SailSource.FlushBatch batch) {
		return new FlushPublication(connection, batch);
	}

	/** Grows the maps before a flush when the growth policy sees them nearly full. */
	void growForProjectedWrite(LmdbStoreConnection connection) throws SailException {
		grow(false);
	}

	/** Grows the triple store's map after a flush failed on a full map, before the flush is run again. */
	void growForStatementReplay(LmdbStoreConnection connection, TemporaryFlushingException temporary)
			throws SailException {
		grow(true);
	}

	private void grow(boolean force) throws SailException {
		writeLock.lock();
		try {
			tripleStore.growMap(0L, force);
		} catch (IOException e) {
			throw new SailException(e);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * A flush that failed on a full map or on a map resize may be run again: its write transactions are aborted and
	 * the failure is handed back as temporary; null for any other failure.
	 */
	TemporaryFlushingException abortForStatementReplay(LmdbStoreConnection connection, RuntimeException failure) {
		for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
			if (cause instanceof MapResizeConflictException
					|| cause instanceof IOException && String.valueOf(cause.getMessage()).contains("MDB_MAP_FULL")) {
				rollback(connection);
				return new TemporaryFlushingException("The LMDB map must grow before the flush", failure);
			}
		}
		return null;
	}

	/** Aborts the write transactions that the connection's sinks still hold open. */
	void rollback(LmdbStoreConnection connection) {
		WriterState state = existingWriter(connection);
		if (state == null) {
			return;
		}
		List<LmdbSailSink> open;
		synchronized (writers) {
			open = List.copyOf(state.openSinks);
		}
		for (LmdbSailSink sink : open) {
			sink.close();
		}
	}

	/** Forgets what the store kept for the connection's transaction once it was rolled back or closed. */
	void completeWriterRollback(LmdbStoreConnection connection) {
		rollback(connection);
		synchronized (writers) {
			writers.remove(connection);
		}
	}

	/** Forgets the connection's NONE branches and failure once its transaction committed. */
	void retireCompletedNoneAttempt(LmdbStoreConnection connection, LmdbStoreConnection.WriteAttempt attempt) {
		synchronized (writers) {
			WriterState state = writers.get(connection);
			if (state != null && state.openSinks.isEmpty()) {
				writers.remove(connection);
			}
		}
	}

	// ---- the NONE pending path ----

	/**
	 * Publishes the changes pending in the connection's NONE branches, as a checkpoint that stays committed when the
	 * transaction is rolled back; with {@code publish} the connection is told of it.
	 */
	void flushNonePending(LmdbStoreConnection connection, boolean publish) throws SailException {
		WriterState state = existingWriter(connection);
		if (state == null) {
			return;
		}
		List<SailSource> branches;
		synchronized (writers) {
			awaitNoneFlush();
			branches = List.copyOf(state.noneBranches);
			noneFlushThread = Thread.currentThread();
		}
		try (SailClosable ownership = enterWriterOwner(connection)) {
			for (SailSource branch : branches) {
				branch.flush();
			}
		} finally {
			synchronized (writers) {
				noneFlushThread = null;
				writers.notifyAll();
			}
		}
		boolean added;
		boolean removed;
		synchronized (writers) {
			added = state.noneAdded;
			removed = state.noneRemoved;
			state.noneAdded = false;
			state.noneRemoved = false;
		}
		if (publish && (added || removed)) {
			synchronized (writers) {
				state.checkpointed = true;
			}
			connection.recordNoneCheckpoint(added, removed);
		}
	}

	/** Drops the changes that the connection's NONE branches hold and did not publish. */
	void discardNonePending(LmdbStoreConnection connection) {
		WriterState state = existingWriter(connection);
		if (state == null) {
			return;
		}
		List<SailSource> branches;
		synchronized (writers) {
			branches = List.copyOf(state.noneBranches);
			state.noneBranches.clear();
		}
		for (SailSource branch : branches) {
			branch.close();
		}
	}

	/** A removal under NONE reads what the connection published (its initial import included) and its branches. */
	SailClosable enterNoneMutationRead(LmdbStoreConnection connection) {
		completeInitialRunImport();
		return enterWriterOwner(connection);
	}

	/**
	 * A read waits until a NONE publication in progress is complete, so that it sees all of it or none; the statements
	 * that an initial run import holds are merged into the store first.
	 */
	void completeInitialRunImportBeforeRead(LmdbStoreConnection connection) throws SailException {
		awaitNoneFlush();
		completeInitialRunImport();
	}

	/** Waits while another connection publishes its NONE changes. */
	void awaitInitialRunImport(LmdbStoreConnection connection) throws SailException {
		awaitNoneFlush();
	}

	private void awaitNoneFlush() throws SailException {
		synchronized (writers) {
			while (noneFlushThread != null && noneFlushThread != Thread.currentThread()) {
				try {
					writers.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SailException("Interrupted while waiting for an LMDB NONE publication", e);
				}
			}
		}
	}

	/** Drops the unpublished NONE changes of a rolled-back transaction (its checkpoints stay). */
	void rollbackInitialRunImport(LmdbStoreConnection connection) {
		LmdbInitialRunImport runImport = initialImport;
		if (runImport != null && runImport.owner == connection) {
			writeLock.lock();
			try {
				runImport.rollbackChunk();
			} finally {
				writeLock.unlock();
			}
		}
		discardNonePending(connection);
	}

	/**
	 * Ends the NONE branches of a transaction attempt: committed, they were published; else they are dropped. The
	 * connection's initial run import ends with it: its published chunks are merged into the store.
	 */
	void finishInitialNoneImport(LmdbStoreConnection connection, LmdbStoreConnection.WriteAttempt attempt,
			boolean committed) {
		LmdbInitialRunImport runImport = initialImport;
		if (runImport != null && runImport.owner == connection) {
			completeInitialRunImport();
		}
		WriterState state = existingWriter(connection);
		if (state != null) {
			synchronized (writers) {
				state.noneBranches.clear();
				if (committed) {
					state.noneAdded = false;
					state.noneRemoved = false;
				}
			}
		}
	}

	void finishInitialNoneImport(LmdbStoreConnection connection, LmdbStoreConnection.WriteAttempt attempt) {
		finishInitialNoneImport(connection, attempt, false);
	}

	// ---- the initial run import ----

	/** Key transactions of the merge: their records and bytes. */
	private static final int IMPORT_TRANSACTION_RECORDS = 100_000;
	private static final long IMPORT_TRANSACTION_BYTES = 64L << 20;

	/**
	 * The initial run import that the connection's explicit NONE sink adds to, with the writer lock held for the
	 * chunk; the first NONE writer into an empty store begins it. Null when the sink writes to the store itself.
	 */
	private LmdbInitialRunImport enterInitialRunImport(LmdbStoreConnection connection, boolean explicit)
			throws IOException {
		if (!explicit || !format.usesCanonicalIriEncoding()) {
			return null;
		}
		writeLock.lock();
		LmdbInitialRunImport runImport = null;
		try {
			completeForeignInitialRunImport(connection);
			runImport = initialImport;
			if (runImport == null && tripleStore.isEmpty()) {
				List<TripleIndex> indexes = tripleStore.getIndexes();
				int[][] fieldOrders = new int[indexes.size()][];
				for (int i = 0; i < fieldOrders.length; i++) {
					fieldOrders[i] = fieldOrder(indexes.get(i));
				}
				runImport = LmdbInitialRunImport.begin(connection, dataDir.toPath(), fieldOrders,
						config.getForceSync(), format);
				initialImport = runImport;
				if (directAdjacency != null) {
					directAdjacency.deferMaintenanceForInitialImport();
				}
			}
			return runImport;
		} finally {
			if (runImport == null) {
				writeLock.unlock();
			}
		}
	}

	/** For each key position of an index, the quad slot (0 s, 1 p, 2 o, 3 c) that it holds. */
	private static int[] fieldOrder(TripleIndex index) {
		char[] fieldSeq = index.getFieldSeq();
		int[] fields = new int[fieldSeq.length];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = "spoc".indexOf(fieldSeq[i]);
		}
		return fields;
	}

	/** A writer other than the import's owner merges the import into the store before it writes. */
	private void completeForeignInitialRunImport(LmdbStoreConnection writer) {
		LmdbInitialRunImport runImport = initialImport;
		if (runImport != null && runImport.owner != writer) {
			completeInitialRunImport();
		}
	}

	/**
	 * Merges the published chunks of the open initial run import into the statement indexes and removes its marker;
	 * a failed merge leaves the import open, and its marker resets the store at the next start.
	 */
	private void completeInitialRunImport() throws SailException {
		if (initialImport == null) {
			return;
		}
		writeLock.lock();
		try {
			LmdbInitialRunImport runImport = initialImport;
			if (runImport == null) {
				return;
			}
			runImport.markCompleting();
			runImport.awaitMarkerDurable();
			List<LmdbSortedRuns.Runs> runs = runImport.tripleRuns();
			tripleStore.growMap(runImport.projectedTripleBytes(), false);
			long mergedFrom = tripleStore.getDataRevision() + 1;
			tripleStore.beginBulkOwnership();
			try {
				runImport.markMerging();
				Map<Long, Long> contexts = new TreeMap<>();
				List<TripleIndex> indexes = tripleStore.getIndexes();
				for (int i = 0; i < indexes.size(); i++) {
					int[] fields = fieldOrder(indexes.get(i));
					boolean counting = i == 0;
					long[] row = new long[LmdbSortedRuns.ROW_LONGS];
					try (LmdbSortedRuns.Merge merge = new LmdbSortedRuns.Merge(runs.get(i), fields, true)) {
						tripleStore.appendBulkIndex(new String(indexes.get(i).getFieldSeq()), tuple -> {
							if (!merge.next(row)) {
								return false;
							}
							for (int f = 0; f < fields.length; f++) {
								tuple[f] = row[fields[f]];
							}
							if (counting) {
								contexts.merge(row[3], 1L, Long::sum);
							}
							return true;
						}, IMPORT_TRANSACTION_RECORDS, IMPORT_TRANSACTION_BYTES);
					}
				}
				Iterator<Map.Entry<Long, Long>> counts = contexts.entrySet().iterator();
				tripleStore.appendBulkContexts(pair -> {
					if (!counts.hasNext()) {
						return false;
					}
					Map.Entry<Long, Long> count = counts.next();
					pair[0] = count.getKey();
					pair[1] = count.getValue();
					return true;
				}, IMPORT_TRANSACTION_RECORDS, IMPORT_TRANSACTION_BYTES);
				tripleStore.commit();
			} finally {
				tripleStore.rollback();
			}
			initialImport = null;
			if (directAdjacency != null) {
				// the merged revisions hold no statement changes that the adjacency could apply: it is built anew
				directAdjacency.markGap(mergedFrom);
				directAdjacency.resumeMaintenanceAfterInitialImport();
			}
			runImport.finished();
		} catch (IOException e) {
			throw new SailException("Unable to complete the LMDB initial import", e);
		} finally {
			writeLock.unlock();
		}
	}

	/** Reloads the namespaces held in memory from the committed ones, after a rollback. */
	void rebuildAfterInitialNoneImport() throws SailException {
		writeLock.lock();
		try {
			namespaceStore.restore(tripleStore.readNamespaces());
		} catch (IOException e) {
			throw new SailException(e);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * The namespaces that a NONE transaction reads once it published a checkpoint: its pending changes are published
	 * first; unavailable before, when its reads see its branches.
	 */
	CheckpointNamespaceSnapshot snapshotNamespacesForCheckpointOwner(LmdbStoreConnection connection) {
		WriterState state = existingWriter(connection);
		boolean checkpointed;
		synchronized (writers) {
			checkpointed = state != null && state.checkpointed;
		}
		if (!checkpointed) {
			return new CheckpointNamespaceSnapshot(false, Map.of());
		}
		flushNonePending(connection, true);
		return new CheckpointNamespaceSnapshot(true, namespaceStore.snapshot());
	}

	// ---- value cleanup ----

	/** Whether removed values are cleaned up by a bounded number of admitted producers. */
	boolean asyncValueCleanupEnabled() {
		return config.isAsyncValueCleanupMaxPendingProducersConfigured();
	}

	boolean hasValueCleanupProducer(LmdbStoreConnection connection) {
		synchronized (cleanupProducers) {
			return cleanupProducers.contains(connection);
		}
	}

	/**
	 * Admits a writing connection as a producer of value cleanup work; when the producers are at their limit it waits
	 * for one to end, if it may.
	 */
	void admitValueCleanupProducer(LmdbStoreConnection connection, boolean mayWait) throws SailException {
		synchronized (cleanupProducers) {
			while (mayWait && cleanupProducers.size() >= config.getAsyncValueCleanupMaxPendingProducers()) {
				try {
					cleanupProducers.wait(config.getAsyncValueCleanupAdmissionTimeoutMillis());
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SailException("Interrupted while waiting for LMDB value cleanup admission", e);
				}
				mayWait = false;
			}
			cleanupProducers.add(connection);
		}
	}

	void completeValueCleanupProducer(LmdbStoreConnection connection, ReadAttemptLease admission) {
		synchronized (cleanupProducers) {
			if (cleanupProducers.remove(connection)) {
				cleanupProducers.notifyAll();
			}
		}
	}

	/** After a commit that wrote statements: the cached query results, all of earlier revisions, are dropped. */
	void completePostCommitValueMaintenance() {
		queryResultCache.clear();
	}

	/** Statement writes admit the store's writer: a NONE write waits while another connection publishes. */
	void noteStatementWriteAttempt(IsolationLevel level) throws SailException {
		if (level == IsolationLevels.NONE) {
			awaitNoneFlush();
		}
	}

	@Override
	public void close() throws SailException {
		try {
			completeInitialRunImport();
		} finally {
			closeStores();
		}
	}

	private void closeStores() throws SailException {
		replayRetirement.shutdownNow();
		if (directAdjacency != null) {
			directAdjacency.close();
		}
		writeLock.lock();
		try {
			try {
				tripleStore.close();
			} finally {
				valueStore.close();
			}
		} catch (IOException e) {
			throw new SailException(e);
		} finally {
			writeLock.unlock();
		}
	}

	/** Stands for a value that the store does not hold; -1 ({@link LmdbValue#UNKNOWN_ID}) means any value. */
	private static final long ABSENT = -2L;

	/** The id of a value, -1 for null (any), {@link #ABSENT} when the store does not hold it. */
	private long id(Value value) throws IOException {
		if (value == null) {
			return -1L;
		}
		long id = valueStore.getId(value);
		return id == LmdbValue.UNKNOWN_ID ? ABSENT : id;
	}

	/** The ids of the contexts asked for: -1 for all when none is given, 0 for the default graph. */
	private List<Long> contextIds(Resource... contexts) throws IOException {
		List<Long> ids = new ArrayList<>();
		if (contexts == null || contexts.length == 0) {
			ids.add(-1L);
			return ids;
		}
		for (Resource context : contexts) {
			long id = context == null ? 0L : valueStore.getId(context);
			if (id != LmdbValue.UNKNOWN_ID) {
				ids.add(id);
			}
		}
		return ids;
	}

	private Resource context(long id) {
		return id == 0L ? null : (Resource) valueStore.getLazyValue(id);
	}

	/** The statements of one kind, explicit or inferred. */
	private final class LmdbSailSource implements SailSource {

		private final boolean explicit;

		LmdbSailSource(boolean explicit) {
			this.explicit = explicit;
		}

		@Override
		public SailSource fork() {
			return new SailSourceBranch(this);
		}

		@Override
		public SailSink sink(IsolationLevel level) throws SailException {
			completeForeignInitialRunImport(writerOwner.get());
			return new LmdbSailSink(explicit);
		}

		@Override
		public SailDataset dataset(IsolationLevel level) throws SailException {
			return new LmdbSailDataset(explicit);
		}

		@Override
		public void flush() throws SailException {
			// the committed state is this source's own: nothing lies beyond it
		}

		@Override
		public void close() throws SailException {
			// the store closes its environments
		}
	}

	/**
	 * The statements of one kind as a connection's NONE transaction sees them: the committed ones, read and written
	 * like the store's own source; its branches are kept for the store to publish as checkpoints.
	 */
	private final class NoneSource implements SailSource {

		private final LmdbStoreConnection connection;
		private final LmdbSailSource committed;

		NoneSource(LmdbStoreConnection connection, LmdbSailSource committed) {
			this.connection = connection;
			this.committed = committed;
		}

		@Override
		public SailSource fork() {
			SailSource branch = new SailSourceBranch(this);
			WriterState state = writer(connection);
			synchronized (writers) {
				state.noneBranches.add(branch);
			}
			return branch;
		}

		@Override
		public SailSink sink(IsolationLevel level) throws SailException {
			WriterState state = writer(connection);
			SailSink sink = committed.sink(level);
			return new SailSink() {
				/** Whether this sink's additions go to the initial run import, once the first one decided. */
				private boolean decided;
				/** The import whose chunk this sink fills, with the writer lock held until the chunk ends. */
				private LmdbInitialRunImport runImport;

				@Override
				public void approve(Resource subj, IRI pred, Value obj, Resource ctx) throws SailException {
					try {
						if (!decided) {
							decided = true;
							runImport = enterInitialRunImport(connection, committed.explicit);
						}
						if (runImport == null) {
							sink.approve(subj, pred, obj, ctx);
						} else {
							// the values go to the sink's value transaction, the statement to the import's chunk
							((LmdbSailSink) sink).begin();
							runImport.addQuads(new long[] { valueStore.storeValue(subj) },
									new long[] { valueStore.storeValue(pred) }, new long[] { valueStore.storeValue(obj) },
									new long[] { ctx == null ? 0L : valueStore.storeValue(ctx) }, 1);
						}
					} catch (IOException e) {
						throw new SailException(e);
					}
					noted(true, false);
				}

				@Override
				public void deprecate(Statement statement) throws SailException {
					mergeImport();
					sink.deprecate(statement);
					noted(false, true);
				}

				@Override
				public void clear(Resource... contexts) throws SailException {
					mergeImport();
					sink.clear(contexts);
					noted(false, true);
				}

				/** A removal sees the imported statements: the chunk is published and the import merged first. */
				private void mergeImport() throws SailException {
					if (runImport != null) {
						flush();
						completeInitialRunImport();
					}
				}

				private void endChunk(boolean publish) {
					LmdbInitialRunImport chunk = runImport;
					runImport = null;
					if (chunk != null) {
						try {
							if (publish) {
								chunk.commitChunk();
							} else {
								chunk.rollbackChunk();
							}
						} finally {
							writeLock.unlock();
						}
					}
				}

				@Override
				public void setNamespace(String prefix, String name) throws SailException {
					sink.setNamespace(prefix, name);
				}

				@Override
				public void removeNamespace(String prefix) throws SailException {
					sink.removeNamespace(prefix);
				}

				@Override
				public void clearNamespaces() throws SailException {
					sink.clearNamespaces();
				}

				@Override
				public void flush() throws SailException {
					boolean flushed = false;
					try {
						if (runImport != null) {
							runImport.awaitMarkerDurable();
						}
						sink.flush();
						flushed = true;
					} catch (IOException e) {
						throw new SailException(e);
					} finally {
						endChunk(flushed);
					}
					decided = false;
				}

				@Override
				public void close() throws SailException {
					try {
						sink.close();
					} finally {
						endChunk(false);
					}
				}

				private void noted(boolean added, boolean removed) {
					synchronized (writers) {
						state.noneAdded |= added;
						state.noneRemoved |= removed;
					}
				}
			};
		}

		@Override
		public SailDataset dataset(IsolationLevel level) throws SailException {
			return committed.dataset(level);
		}

		@Override
		public void flush() throws SailException {
			committed.flush();
		}

		@Override
		public void close() throws SailException {
			committed.close();
		}
	}

	/**
	 * Changes written into the write transactions of both stores; namespace changes are kept until the flush and
	 * stored with the statements.
	 */
	private final class LmdbSailSink implements SailSink {

		private final boolean explicit;
		private final List<Consumer<Map<String, String>>> namespaceChanges = new ArrayList<>();
		private boolean writing;
		/** The connection whose transaction the open write transactions belong to, if one was acting. */
		private LmdbStoreConnection owner;

		LmdbSailSink(boolean explicit) {
			this.explicit = explicit;
		}

		private void begin() throws IOException {
			if (!writing) {
				writeLock.lock();
				writing = true;
				owner = writerOwner.get();
				if (owner != null) {
					WriterState state = writer(owner);
					synchronized (writers) {
						state.openSinks.add(this);
					}
				}
				try {
					valueStore.startTransaction();
					tripleStore.startTransaction();
					storeTxnStarted.set(true);
				} catch (IOException | RuntimeException e) {
					end();
					throw e;
				}
			}
		}

		private void end() {
			if (owner != null) {
				WriterState state = existingWriter(owner);
				if (state != null) {
					synchronized (writers) {
						state.openSinks.remove(this);
					}
				}
				owner = null;
			}
			valueStore.rollback();
			tripleStore.rollback();
			storeTxnStarted.set(false);
			storeTxnDirty.set(false);
			writing = false;
			writeLock.unlock();
		}

		@Override
		public void approve(Resource subj, IRI pred, Value obj, Resource ctx) throws SailException {
			try {
				begin();
				storeTxnDirty.set(true);
				tripleStore.storeTriple(valueStore.storeValue(subj), valueStore.storeValue(pred),
						valueStore.storeValue(obj), ctx == null ? 0L : valueStore.storeValue(ctx), explicit);
			} catch (IOException e) {
				throw new SailException(e);
			}
		}

		@Override
		public void deprecate(Statement statement) throws SailException {
			try {
				begin();
				storeTxnDirty.set(true);
				long subj = id(statement.getSubject());
				long pred = id(statement.getPredicate());
				long obj = id(statement.getObject());
				long ctx = statement.getContext() == null ? 0L : id(statement.getContext());
				if (subj != ABSENT && pred != ABSENT && obj != ABSENT && ctx != ABSENT) {
					tripleStore.removeTriple(subj, pred, obj, ctx, explicit);
				}
			} catch (IOException e) {
				throw new SailException(e);
			}
		}

		@Override
		public void clear(Resource... contexts) throws SailException {
			try {
				begin();
				storeTxnDirty.set(true);
				for (long context : contextIds(contexts)) {
					tripleStore.removeTriples(-1L, -1L, -1L, context, explicit);
				}
			} catch (IOException e) {
				throw new SailException(e);
			}
		}

		@Override
		public void setNamespace(String prefix, String name) throws SailException {
			namespaceChanges.add(namespaces -> namespaces.put(prefix, name));
		}

		@Override
		public void removeNamespace(String prefix) throws SailException {
			namespaceChanges.add(namespaces -> namespaces.remove(prefix));
		}

		@Override
		public void clearNamespaces() throws SailException {
			namespaceChanges.add(Map::clear);
		}

		@Override
		public void flush() throws SailException {
			if (!writing && namespaceChanges.isEmpty()) {
				return;
			}
			try {
				begin();
				Map<String, String> namespaces = null;
				if (!namespaceChanges.isEmpty()) {
					namespaces = namespaceStore.snapshot();
					for (Consumer<Map<String, String>> change : namespaceChanges) {
						change.accept(namespaces);
					}
					tripleStore.commitNamespaceSnapshot(namespaces);
				}
				valueStore.commit();
				tripleStore.commit();
				if (namespaces != null) {
					namespaceStore.restore(namespaces);
				}
				namespaceChanges.clear();
			} catch (IOException e) {
				throw new SailException(e);
			} finally {
				end();
			}
		}

		@Override
		public void close() throws SailException {
			namespaceChanges.clear();
			if (writing) {
				end();
			}
		}
	}

	/** The statements of one kind and the namespaces, as committed when the dataset was opened. */
	private final class LmdbSailDataset implements SailDataset, NativeLmdbQuerySource {

		private final boolean explicit;
		private final ReadView view;
		private final TxnManager.Txn txn;
		private final long revision;
		private final Map<String, String> namespaces;
		private boolean closed;

		/** Reads the view of the thread's dataset admission, else a snapshot of its own. */
		LmdbSailDataset(boolean explicit) throws SailException {
			this.explicit = explicit;
			DatasetAdmission admission = currentAdmission.get();
			this.view = admission != null && admission.view.retain() ? admission.view : new ReadView();
			this.txn = view.tripleTxn;
			this.revision = view.revision;
			this.namespaces = namespaceStore.snapshot();
		}

		@Override
		public CloseableIteration<? extends Namespace> getNamespaces() throws SailException {
			Iterator<Namespace> it = namespaces.entrySet()
					.stream()
					.<Namespace>map(e -> new SimpleNamespace(e.getKey(), e.getValue()))
					.iterator();
			return new CloseableIteratorIteration<>(it);
		}

		@Override
		public String getNamespace(String prefix) throws SailException {
			return namespaces.get(prefix);
		}

		@Override
		public CloseableIteration<? extends Resource> getContextIDs() throws SailException {
			List<Resource> contexts = new ArrayList<>();
			try (RecordIterator rows = tripleStore.getContexts(txn)) {
				for (long[] row = rows.next(); row != null; row = rows.next()) {
					if (row[0] != 0L && tripleStore.hasTriples(txn, -1L, -1L, -1L, row[0], explicit)) {
						contexts.add(context(row[0]));
					}
				}
			} catch (IOException e) {
				throw new SailException(e);
			}
			return new CloseableIteratorIteration<>(contexts.iterator());
		}

		@Override
		public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
				Resource... contexts) throws SailException {
			try {
				long s = id(subj);
				long p = id(pred);
				long o = id(obj);
				List<Long> ctxs = contextIds(contexts);
				if (s == ABSENT || p == ABSENT || o == ABSENT || ctxs.isEmpty()) {
					return new CloseableIteratorIteration<>(List.<Statement>of().iterator());
				}
				return new Statements(s, p, o, ctxs.iterator());
			} catch (IOException e) {
				throw new SailException(e);
			}
		}

		/** The orders that an index reads the pattern in, for one context or all. */
		@Override
		public Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
			try {
				long s = id(subj);
				long p = id(pred);
				long o = id(obj);
				List<Long> ctxs = contextIds(contexts);
				if (s == ABSENT || p == ABSENT || o == ABSENT || ctxs.size() != 1) {
					return Set.of();
				}
				return tripleStore.getSupportedOrders(s, p, o, ctxs.get(0));
			} catch (IOException e) {
				throw new SailException(e);
			}
		}

		@Override
		public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
				Value obj, Resource... contexts) throws SailException {
			Set<StatementOrder> supported = getSupportedOrders(subj, pred, obj, contexts);
			if (!supported.contains(order)) {
				throw new SailException("Statement order " + order + " is not supported for this pattern");
			}
			try {
				return new Statements(id(subj), id(pred), id(obj), contextIds(contexts).iterator(), order);
			} catch (IOException e) {
				throw new SailException(e);
			}
		}

		/** Ordered reads come in the order of the value ids. */
		@Override
		public Comparator<Value> getComparator() {
			return Comparator.comparingLong(value -> {
				try {
					return valueStore.getId(value);
				} catch (IOException e) {
					throw new SailException(e);
				}
			});
		}

		@Override
		public boolean isSnapshotCurrent() {
			return revision == tripleStore.getDataRevision();
		}

		// the native engine reads the same snapshot in id space: -1 for any id, context 0 for the default graph

		@Override
		public long idOf(Value value) {
			try {
				return valueStore.getId(value);
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
		}

		@Override
		public Value lazyValue(long id) {
			return valueStore.getLazyValue(id);
		}

		@Override
		public Object idSpace() {
			return valueStore;
		}

		@Override
		public RecordIterator statements(long subj, long pred, long obj, long context) {
			return tripleStore.getTriples(txn, subj, pred, obj, context, explicit);
		}

		@Override
		public long count(long subj, long pred, long obj, long context) throws IOException {
			long count = 0L;
			try (RecordIterator rows = statements(subj, pred, obj, context)) {
				while (rows.next() != null) {
					count++;
				}
			}
			return count;
		}

		@Override
		public boolean has(long subj, long pred, long obj, long context) throws IOException {
			return tripleStore.hasTriples(txn, subj, pred, obj, context, explicit);
		}

		@Override
		public double estimate(long subj, long pred, long obj, long context) {
			try {
				return tripleStore.cardinality(subj, pred, obj, context);
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
		}

		@Override
		public boolean hasStatementsInSource() {
			try {
				return has(-1L, -1L, -1L, -1L);
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
		}

		/** Probes that also hand out the direct adjacency of the dataset's revision, when the store keeps one. */
		@Override
		public NativeProbe newProbe() {
			NativeProbe scans = NativeLmdbQuerySource.super.newProbe();
			if (directAdjacency == null) {
				return scans;
			}
			return new NativeProbe() {
				private LmdbAdjacencyReadView adjacencyView;

				@Override
				public RecordIterator open(long subj, long pred, long obj, long context) throws IOException {
					return scans.open(subj, pred, obj, context);
				}

				@Override
				public NativeAdjacency adjacency(long predicate, boolean bySubject) {
					if (adjacencyView == null) {
						adjacencyView = directAdjacency.acquire(revision);
					}
					return directAdjacency.adjacency(adjacencyView, predicate, bySubject, explicit);
				}

				@Override
				public void close() {
					try {
						scans.close();
					} finally {
						if (adjacencyView != null) {
							adjacencyView.close();
						}
					}
				}
			};
		}

		@Override
		public void close() throws SailException {
			if (!closed) {
				closed = true;
				view.release();
			}
		}

		/** The statements of a pattern, one context id after the other. */
		private final class Statements extends LookAheadIteration<Statement> {

			private final long subj;
			private final long pred;
			private final long obj;
			private final Iterator<Long> contexts;
			private final StatementOrder order;
			private RecordIterator records;

			Statements(long subj, long pred, long obj, Iterator<Long> contexts) {
				this(subj, pred, obj, contexts, null);
			}

			Statements(long subj, long pred, long obj, Iterator<Long> contexts, StatementOrder order) {
				this.order = order;
				this.subj = subj;
				this.pred = pred;
				this.obj = obj;
				this.contexts = contexts;
			}

			@Override
			protected Statement getNextElement() {
				while (true) {
					if (records == null) {
						if (!contexts.hasNext()) {
							return null;
						}
						long context = contexts.next();
						records = order == null ? tripleStore.getTriples(txn, subj, pred, obj, context, explicit)
								: tripleStore.getTriples(txn, order, subj, pred, obj, context, explicit);
					}
					long[] quad = records.next();
					if (quad != null) {
						return valueStore.createStatement((Resource) valueStore.getLazyValue(quad[0]),
								(IRI) valueStore.getLazyValue(quad[1]), valueStore.getLazyValue(quad[2]),
								context(quad[3]));
					}
					closeRecords();
				}
			}

			private void closeRecords() {
				if (records != null) {
					RecordIterator closing = records;
					records = null;
					closing.close();
				}
			}

			@Override
			protected void handleClose() {
				try {
					closeRecords();
				} finally {
					super.handleClose();
				}
			}
		}
	}
}

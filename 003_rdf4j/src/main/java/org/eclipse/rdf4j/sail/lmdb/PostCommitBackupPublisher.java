/*
 * Keeps a durable on-disk outbox of committed change sets and publishes them to a backup service
 * in strict transaction order on one background thread. A caller first calls prepare to write a
 * stage file and move the triple store's outbox head to it, then calls committed to queue it, then
 * released to let it publish. Stages form a chain through their predecessor identities, ending at
 * the last acknowledged stage. At construction the chain between the stored head and the
 * acknowledgement file is replayed, so any stage not yet acknowledged is published again.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.SailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous publisher with a durable pre-destructive stage and publication boundary.
 */
final class PostCommitBackupPublisher implements LmdbSailStore.CommitListener {

	private static final Logger logger = LoggerFactory.getLogger(PostCommitBackupPublisher.class);
	static final String DIRECTORY = "backup-outbox";
	static final String ARCHIVE_DIRECTORY = DIRECTORY + "-archive";
	/**
	 * Name of the acknowledgement file, which holds the magic number, the last published stage
	 * identity and its transaction (28 bytes).
	 */
	private static final String ACK = "published";
	private static final int MAGIC = 1379159857;
	/**
	 * Sentinel compared against the outbox head to tell whether the committed chain holds any
	 * stage.
	 */
	static final UUID EMPTY = new UUID(0L, 0L);
	private final LmdbSailStore backingStore;
	private final Path directory;
	/**
	 * A single thread runs every publish task, so stages reach the backup service one at a time.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "LmdbBackupPublisher");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * One prepared change set, linked to the stage before it by predecessor and
	 * previousTransaction, where transaction is always previousTransaction plus one.
	 */
	static final class Stage {
		final UUID id;
		final UUID predecessor;
		final long transaction;
		final long previousTransaction;
		final int count;
		final Path path;
		/**
		 * Both flags must be true before the stage can publish; they are read and written under
		 * the publisher's monitor.
		 */
		boolean released;
		boolean durable;

		Stage(UUID id, UUID predecessor, long transaction, long previousTransaction, int count, Path path) {
			this.id = id;
			this.predecessor = predecessor;
			this.transaction = transaction;
			this.previousTransaction = previousTransaction;
			this.count = count;
			this.path = path;
		}
	}
	/**
	 * Stages waiting to publish, keyed by transaction, so firstEntry is always the oldest one, the
	 * next to publish.
	 */
	private final TreeMap<Long, Stage> pending = new TreeMap<>();
	private LmdbBackupServiceImpl backupService;
	/**
	 * The last published stage and its transaction; the next stage must name exactly this pair as
	 * its predecessor.
	 */
	private UUID acknowledged;
	private long acknowledgedTransaction;
	/**
	 * failed stops all later publication for good; scheduled keeps at most one publish task queued
	 * or running.
	 */
	private boolean scheduled;
	private boolean failed;
	private boolean closed;
	/**
	 * Callbacks run on the worker thread just before records are handed over and just before the
	 * acknowledgement is written; by default they do nothing.
	 */
	private volatile Runnable beforePublication = () -> {
	};
	private volatile Runnable beforeAcknowledgement = () -> {
	};

	/**
	 * Archives any existing live outbox, then writes a current-boundary acknowledgement. The boundary belongs to the
	 * current generation, so later startup cannot treat its head as a missing acknowledgement.
	 */
	static void resetForNewGeneration(LmdbSailStore store) throws IOException {
		// Boundaries are synced and native directories made durable before the acknowledgement
		// records the head they imply.
		store.valueStore().syncBackupBoundary();
		store.getTripleStore().syncBackupBoundary();
		Path root = store.dataDirectory();
		LmdbBackupServiceImpl.createDurableDirectories(root.resolve("values"));
		LmdbBackupServiceImpl.createDurableDirectories(root.resolve("triples"));
		Path directory = root.resolve(DIRECTORY);
		// The old outbox moves whole, under a random name, into the archive, and both parent
		// directories are then forced so the move survives a crash.
		if (Files.exists(directory)) {
			Path archive = root.resolve(ARCHIVE_DIRECTORY);
			LmdbBackupServiceImpl.createDurableDirectories(archive);
			Files.move(directory, archive.resolve(UUID.randomUUID().toString()),
					StandardCopyOption.ATOMIC_MOVE);
			StoreProperties.forceParentDirectory(archive);
			StoreProperties.forceParentDirectory(root);
		}
		// The fresh acknowledgement names the current head, so recovery finds an empty chain
		// between head and acknowledgement.
		writeAcknowledgement(directory, store.getTripleStore().getBackupOutboxHead(),
				store.getCurrentCommittedTxnId());
	}
	/**
	 * Reads or creates the acknowledgement, then rebuilds the pending queue by recovery; any
	 * failure shuts the worker down and is raised as a SailException.
	 */
	PostCommitBackupPublisher(LmdbSailStore backingStore, LmdbBackupServiceImpl backupService) {
		this.backingStore = backingStore;
		directory = backingStore.dataDirectory().resolve(DIRECTORY);
		try {
			LmdbBackupServiceImpl.createDurableDirectories(directory);
			// Sync the native backup boundaries before reading the acknowledgement.
			backingStore.valueStore().syncBackupBoundary();
			backingStore.getTripleStore().syncBackupBoundary();
			LmdbBackupServiceImpl.createDurableDirectories(backingStore.dataDirectory().resolve("values"));
			LmdbBackupServiceImpl.createDurableDirectories(backingStore.dataDirectory().resolve("triples"));
			Path ack = directory.resolve(ACK);
			if (Files.exists(ack)) {
				try (DataInputStream input = open(ack)) {
					if (input.readInt() != MAGIC) {
						throw new IOException("Invalid LMDB outbox acknowledgement");
					}
					acknowledged = readIdentity(input);
					acknowledgedTransaction = input.readLong();
					// Reject negative boundaries and trailing bytes.
					if (acknowledgedTransaction < 0 || input.read() != -1) {
						throw new IOException("Malformed LMDB outbox acknowledgement");
					}
				}
			} else if (backingStore.getTripleStore().getBackupOutboxHead().equals(EMPTY)) {
				acknowledged = EMPTY;
				acknowledgedTransaction = backingStore.getCurrentCommittedTxnId();
				writeAcknowledgement(directory, acknowledged, acknowledgedTransaction);
			} else {
				throw new IOException("Missing LMDB outbox acknowledgement for committed chain");
			}
			recover();
		} catch (IOException | RuntimeException failure) {
			worker.shutdown();
			throw new SailException("Unable to recover durable LMDB backup outbox", failure);
		}
		// This reads the constructor parameter, not the field, which is still null at this point.
		if (backupService != null) {
			setBackupService(backupService);
		}
	}
	/**
	 * Walks the chain backwards from the stored head to the acknowledged identity, checking that
	 * each stage's transaction steps down by one.
	 */
	private void recover() throws IOException {
		UUID head = backingStore.getTripleStore().getBackupOutboxHead();
		long expected = backingStore.getCurrentCommittedTxnId();
		List<Stage> recovered = new ArrayList<>();
		Set<UUID> visited = new HashSet<>();
		// Example: acknowledgement A at 5 and head C at 7, where C names B at 6 and B names A; C
		// and B match their expected values, the loop stops at A, and expected ends at 5, equal to
		// the acknowledged transaction.
		while (!head.equals(acknowledged)) {
			// The visited set catches cycles, and reaching EMPTY means the chain never met the
			// acknowledgement.
			if (head.equals(EMPTY) || !visited.add(head)) {
				throw new IOException("Broken LMDB committed outbox chain");
			}
			Stage stage = readStage(directory.resolve(head + ".stage"));
			if (!stage.id.equals(head) || stage.transaction != expected) {
				throw new IOException("LMDB outbox identity or boundary mismatch");
			}
			stage.released = true;
			stage.durable = true;
			recovered.add(stage);
			head = stage.predecessor;
			expected = stage.previousTransaction;
		}
		if (expected != acknowledgedTransaction) {
			throw new IOException("LMDB outbox acknowledgement boundary mismatch");
		}
		// Recovery follows newest -> oldest but publication consumes one contiguous ascending queue.
		Collections.reverse(recovered);
		for (Stage stage : recovered) {
			pending.put(stage.transaction, stage);
		}
		// Stage files outside the recovered chain and leftover temporaries from prepare or
		// acknowledgement writes are deleted.
		Set<Path> retained = new HashSet<>();
		recovered.forEach(recovered_stage -> retained.add(recovered_stage.path));
		try (Stream<Path> files = Files.list(directory)) {
			for (Path path : files.toList()) {
				String name = path.getFileName().toString();
				if ((name.endsWith(".stage") && !retained.contains(path)) || name.startsWith(".prepare-")) {
					Files.delete(path);
				}
			}
		}
	}
	/**
	 * The service learns the acknowledged transaction as its baseline before any stage is
	 * scheduled to it.
	 */
	synchronized void setBackupService(LmdbBackupServiceImpl service) {
		backupService = service;
		service.initializePublicationBaseline(acknowledgedTransaction);
		schedule();
	}
	/**
	 * Writes the stage to a temporary file, forces it, renames it into place atomically, and
	 * forces the directory; only then is the new head handed to the triple store.
	 */
	Stage prepare(long previousTransaction, List<LmdbBackupDeltaCodec.Record> records) throws IOException {
		synchronized (this) {
			if (closed) {
				throw new IOException("LMDB backup publisher is closed");
			}
		}
		UUID id = UUID.randomUUID();
		// incrementExact throws ArithmeticException if previousTransaction is Long.MAX_VALUE.
		Stage stage = new Stage(id, backingStore.getTripleStore().getBackupOutboxHead(),
				Math.incrementExact(previousTransaction), previousTransaction, records.size(),
				directory.resolve(id + ".stage"));
		Path temporary = Files.createTempFile(directory, ".prepare-", ".stage");
		try {
			try (DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(Files.newOutputStream(temporary)))) {
				out.writeInt(MAGIC);
				writeIdentity(out, id);
				writeIdentity(out, stage.predecessor);
				out.writeLong(stage.transaction);
				out.writeLong(previousTransaction);
				out.writeInt(records.size());
				for (LmdbBackupDeltaCodec.Record record : records) {
					LmdbBackupDeltaCodec.writeRecord(out, record);
				}
			}
			forceFile(temporary);
			Files.move(temporary, stage.path, StandardCopyOption.ATOMIC_MOVE);
			StoreProperties.forceParentDirectory(directory);
			stage.durable = true;
			backingStore.getTripleStore().setPendingBackupOutboxHead(id);
			return stage;
		} finally {
			// After a successful move the temporary no longer exists; after a failure this removes
			// the partial file.
			Files.deleteIfExists(temporary);
		}
	}
	/**
	 * Queues a committed stage; a stage already acknowledged is ignored, repeating the same stage
	 * changes nothing, and a different stage at the same transaction is an error.
	 */
	synchronized void committed(Stage stage) {
		if (stage != null && !stage.id.equals(acknowledged)) {
			Stage prior = pending.putIfAbsent(stage.transaction, stage);
			if (prior != null && !prior.id.equals(stage.id)) {
				throw new IllegalStateException("Conflicting committed LMDB backup stage");
			}
		}
	}
	/**
	 * Marks the stage publishable and tries to start the worker; a later stage released early
	 * waits until every earlier one is released.
	 */
	synchronized void released(Stage stage) {
		if (stage != null) {
			stage.released = true;
			schedule();
		}
	}
	/**
	 * Runs under the monitor, and starts a task only when the oldest pending stage is both
	 * released and durable.
	 */
	private void schedule() {
		if (!scheduled && !failed && !closed && backupService != null && !pending.isEmpty()
				&& pending.firstEntry().getValue().released && pending.firstEntry().getValue().durable) {
			scheduled = true;
			worker.execute(this::publish);
		}
	}
	/**
	 * Drains the queue in order, taking each head stage under the lock but doing file and service
	 * work outside it; it exits once the head is not ready or a failure is flagged.
	 */
	private void publish() {
		while (true) {
			Stage stage;
			LmdbBackupServiceImpl service;
			synchronized (this) {
				stage = pending.isEmpty() ? null : pending.firstEntry().getValue();
				if (stage == null || !stage.released || !stage.durable || failed) {
					scheduled = false;
					notifyAll();
					return;
				}
				service = backupService;
			}
			try {
				// Checks that the head stage continues directly from the last acknowledgement, so
				// a gap in the queue stops publication rather than skipping transactions.
				if (!stage.predecessor.equals(acknowledged)
						|| stage.previousTransaction != acknowledgedTransaction) {
					throw new IOException("Noncontiguous LMDB backup outbox publication");
				}
				// Wait until the store allows publication to proceed.
				backingStore.awaitBackupPublicationRelease();
				beforePublication.run();
				// Records are streamed from the stage file, and any readers left open are closed
				// once the service returns.
				try (StageRecords records = new StageRecords(stage)) {
					service.onCommit(stage.transaction, stage.previousTransaction, records);
				}
				beforeAcknowledgement.run();
				// The acknowledgement is written only after the service accepts the stage; a crash
				// before this point leaves the stage in the chain, so recovery publishes it again.
				writeAcknowledgement(directory, stage.id, stage.transaction);
				synchronized (this) {
					acknowledged = stage.id;
					acknowledgedTransaction = stage.transaction;
					pending.remove(stage.transaction);
				}
				// Deleted after the acknowledgement, so a leftover file is removed by recovery as
				// no longer retained.
				Files.deleteIfExists(stage.path);
			} catch (Throwable failure) {
				logger.warn("Durable LMDB backup publication stopped at transaction {}", stage.transaction, failure);
				service.onCommitFailure(stage.transaction, failure);
				synchronized (this) {
					failed = true;
					scheduled = false;
					notifyAll();
				}
				return;
			}
		}
	}
	/**
	 * Read-only list view that rereads records from the stage file on demand instead of holding
	 * them in memory.
	 */
	private static final class StageRecords extends AbstractList<LmdbBackupDeltaCodec.Record>
			implements AutoCloseable {

		private final Stage stage;
		/**
		 * Readers opened by iterators and not yet read to the end, so close can release them.
		 */
		private final Set<DataInputStream> readers = new HashSet<>();
		private StageRecords(Stage stage) {
			this.stage = stage;
		}

		/**
		 * Closes every tracked reader, throws the first error and attaches later ones as
		 * suppressed.
		 */
		@Override
		public void close() throws IOException {
			IOException failure = null;
			for (DataInputStream reader : readers) {
				try {
					reader.close();
				} catch (IOException error) {
					if (failure == null) {
						failure = error;
					} else {
						failure.addSuppressed(error);
					}
				}
			}
			readers.clear();
			if (failure != null) {
				throw failure;
			}
		}

		@Override
		public int size() {
			return stage.count;
		}

		/**
		 * Each call opens a new reader and reads every record, so the trailing-byte check at the
		 * last record runs and the reader closes itself.
		 */
		@Override
		public LmdbBackupDeltaCodec.Record get(int index) {
			Objects.checkIndex(index, size());
			Iterator<LmdbBackupDeltaCodec.Record> iterator = iterator();
			LmdbBackupDeltaCodec.Record result = null;
			for (int i = 0; i < size(); i++) {
				LmdbBackupDeltaCodec.Record value = iterator.next();
				if (i == index) {
					result = value;
				}
			}
			return result;
		}

		@Override
		public Iterator<LmdbBackupDeltaCodec.Record> iterator() {
			try {
				DataInputStream input = open(stage.path);
				readers.add(input);
				// Skip the stage header: magic, two identities, two transactions and the record count.
				input.skipNBytes(56);
				return new Iterator<>() {
					private int remaining = stage.count;

					@Override
					public boolean hasNext() {
						return remaining > 0;
					}

					@Override
					public LmdbBackupDeltaCodec.Record next() {
						if (remaining == 0) {
							throw new NoSuchElementException();
						}
						try {
							LmdbBackupDeltaCodec.Record record = LmdbBackupDeltaCodec.readRecord(input,
									SimpleValueFactory.getInstance());
							// After the last record the file must be at end of stream; the
							// finished reader is closed and dropped from tracking.
							if (--remaining == 0) {
								if (input.read() != -1) {
									throw new IOException("Trailing bytes in LMDB outbox stage");
								}
								input.close();
								readers.remove(input);
							}
							return record;
						} catch (IOException | RuntimeException failure) {
							try {
								input.close();
							} catch (IOException cleanup) {
								failure.addSuppressed(cleanup);
							}
							throw failure instanceof IOException io ? new UncheckedIOException(io)
									: (RuntimeException) failure;
						}
					}
				};
			} catch (IOException failure) {
				throw new UncheckedIOException(failure);
			}
		}
	}
	/**
	 * Parses and checks only the 56-byte header; records are read later through StageRecords.
	 */
	private static Stage readStage(Path path) throws IOException {
		try (DataInputStream input = open(path)) {
			if (input.readInt() != MAGIC) {
				throw new IOException("Invalid LMDB outbox stage");
			}
			UUID id = readIdentity(input);
			UUID predecessor = readIdentity(input);
			long transaction = input.readLong();
			long previous = input.readLong();
			int count = input.readInt();
			// A stage must be one past a non-negative previous transaction and hold at least one
			// record.
			if (previous < 0 || transaction != Math.incrementExact(previous) || count <= 0) {
				throw new IOException("Malformed LMDB outbox stage boundary");
			}
			return new Stage(id, predecessor, transaction, previous, count, path);
		}
	}
	private static DataInputStream open(Path path) throws IOException {
		return new DataInputStream(new BufferedInputStream(Files.newInputStream(path)));
	}
	/**
	 * force(true) flushes both the file's content and its metadata to storage.
	 */
	static void forceFile(Path path) throws IOException {
		try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
			channel.force(true);
		}
	}
	private static UUID readIdentity(DataInputStream input) throws IOException {
		return new UUID(input.readLong(), input.readLong());
	}
	private static void writeIdentity(DataOutputStream output, UUID id) throws IOException {
		output.writeLong(id.getMostSignificantBits());
		output.writeLong(id.getLeastSignificantBits());
	}
	/**
	 * Replaced atomically, so a reader always sees either the whole old acknowledgement or the
	 * whole new one.
	 */
	private static void writeAcknowledgement(Path directory, UUID id, long transaction) throws IOException {
		LmdbBackupServiceImpl.createDurableDirectories(directory);
		// Stage the acknowledgement under a hidden name covered by recovery cleanup.
		Path temporary = Files.createTempFile(directory, ".prepare-ack-", ".bin");
		try {
			try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(temporary))) {
				output.writeInt(MAGIC);
				writeIdentity(output, id);
				output.writeLong(transaction);
			}
			forceFile(temporary);
			Files.move(temporary, directory.resolve(ACK), StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
			StoreProperties.forceParentDirectory(directory);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}
	/**
	 * Forces the snapshot's native MDB files to disk and writes a snapshot-local outbox acknowledgement at the given
	 * transaction.
	 */
	void snapshotBaseline(Path target, long transaction) throws IOException {
		// Each snapshot environment's data file is forced and its directory made durable before
		// the acknowledgement is written.
		for (String environment : List.of("values", "triples")) {
			Path nativeDirectory = target.resolve(environment);
			forceFile(nativeDirectory.resolve("data.mdb"));
			LmdbBackupServiceImpl.createDurableDirectories(nativeDirectory);
		}
		writeAcknowledgement(target.resolve(DIRECTORY), backingStore.getTripleStore().getBackupOutboxHead(),
				transaction);
	}
	void setBeforePublication(Runnable callback) {
		beforePublication = callback;
	}
	void setBeforeAcknowledgement(Runnable callback) {
		beforeAcknowledgement = callback;
	}
	/**
	 * The direct listener path is refused; records must arrive through prepare, committed and
	 * released so a durable stage exists first.
	 */
	@Override
	public void onCommit(long transactionId, long previousRequiredTxn,
			List<LmdbBackupDeltaCodec.Record> records) {
		// Publication must go through a durable prepared stage.
		throw new IllegalStateException("Production backup publication requires a durable prepared stage");
	}
	/**
	 * Forwarded only once a backup service is attached; before that the failure is dropped.
	 */
	@Override
	public void onCommitFailure(long transactionId, long previousRequiredTxn,
			List<LmdbBackupDeltaCodec.Record> records, Throwable error) {
		if (backupService != null) {
			backupService.onCommitFailure(transactionId, error);
		}
	}
	/**
	 * Calls after the first return at once; otherwise it waits for the worker to finish and
	 * restores the interrupt flag if interrupted while waiting.
	 */
	void close() {
		boolean interrupted;
		synchronized (this) {
			if (closed) {
				return;
			}
			// Scheduling before setting closed gives a released head stage one last chance to run,
			// and the publish loop keeps draining ready stages after shutdown.
			schedule();
			closed = true;
			worker.shutdown();
			interrupted = false;
		}
		try {
			// awaitTermination is retried in a loop, so an interrupt does not end the wait early.
			while (!worker.isTerminated()) {
				try {
					worker.awaitTermination(1, TimeUnit.DAYS);
				} catch (InterruptedException failure) {
					interrupted = true;
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
	synchronized boolean isClosed() {
		return closed;
	}
}

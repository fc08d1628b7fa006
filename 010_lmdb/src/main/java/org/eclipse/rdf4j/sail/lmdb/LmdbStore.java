package org.eclipse.rdf4j.sail.lmdb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.rdf4j.common.concurrent.locks.Lock;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategyFactory;
import org.eclipse.rdf4j.sail.NotifyingSailConnection;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailStore;
import org.eclipse.rdf4j.sail.helpers.AbstractNotifyingSail;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeEvaluationStrategyFactory;

/**
 * A store that keeps its values, statements and namespaces in LMDB, in its data directory: {@code values/},
 * {@code triples/}, {@code store.properties} and the compatibility marker {@code lmdbrdf.ver}. Queries are evaluated
 * by the native engine unless the system property {@code rdf4j.lmdb.nativeQueryEngine.enabled} is false.
 */
public class LmdbStore extends AbstractNotifyingSail {

	private static final String CORE_LITERAL_REFERENCE_MARKER = "rdf4j-lmdb-core-literal-reference-v1\n";

	private final LmdbStoreConfig config;
	private final ReentrantReadWriteLock transactionLock = new ReentrantReadWriteLock();
	private volatile LmdbSailStore store;

	public LmdbStore() {
		this(new LmdbStoreConfig());
	}

	public LmdbStore(LmdbStoreConfig config) {
		this.config = config;
	}

	public LmdbStore(File dataDir, LmdbStoreConfig config) {
		this(config);
		setDataDir(dataDir);
	}

	/**
	 * Writes the marker that says the store's literal ids refer to core datatypes, through a temporary file and an
	 * atomic rename.
	 */
	public static void writeCoreLiteralReferenceMarker(Path directory) throws IOException {
		Files.createDirectories(directory);
		Path temporary = Files.createTempFile(directory, "lmdbrdf.ver-", ".tmp");
		try {
			Files.writeString(temporary, CORE_LITERAL_REFERENCE_MARKER, StandardCharsets.UTF_8);
			Files.move(temporary, directory.resolve("lmdbrdf.ver"), StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	@Override
	protected void initializeInternal() throws SailException {
		File dataDir = getDataDir();
		if (dataDir == null) {
			throw new SailException("Data dir has not been set");
		}
		try {
			Files.createDirectories(dataDir.toPath());
			StoreProperties properties = new StoreProperties(dataDir);
			properties.load();
			LmdbStoreFormat format = LmdbStoreFormat.resolve(dataDir, properties, config);
			if (properties.isLoaded() && properties.getTripleIndexes() != null) {
				// the indexes on disk are the ones the store was written with
				config.setTripleIndexes(properties.getTripleIndexes());
			}
			if (!properties.isLoaded() && !format.isLegacy()) {
				// a new store: the marker first, so that store.properties never stands without it
				format.initializeProperties(properties);
				properties.setTripleIndexes(config.getTripleIndexes());
				writeCoreLiteralReferenceMarker(dataDir.toPath());
				properties.save();
			}
			store = new LmdbSailStore(dataDir, config, format);
		} catch (IOException e) {
			throw new SailException(e);
		}
	}

	@Override
	protected void shutDownInternal() throws SailException {
		LmdbSailStore closing = store;
		store = null;
		if (closing != null) {
			closing.close();
		}
	}

	@Override
	public boolean isWritable() throws SailException {
		File dataDir = getDataDir();
		return dataDir != null && Files.isWritable(dataDir.toPath());
	}

	@Override
	public ValueFactory getValueFactory() {
		return getBackingStore().getValueFactory();
	}

	@Override
	protected NotifyingSailConnection getConnectionInternal() throws SailException {
		return new LmdbStoreConnection(this);
	}

	LmdbSailStore getBackingStore() {
		LmdbSailStore current = store;
		if (current == null) {
			throw new SailException("The store is not initialized");
		}
		return current;
	}

	SailStore getSailStore() {
		return getBackingStore();
	}

	SailStore getConnectionSailStore() {
		return getBackingStore();
	}

	EvaluationStrategyFactory getConnectionEvaluationStrategyFactory() {
		return isNativeQueryEngineEnabled() ? new LmdbNativeEvaluationStrategyFactory(null)
				: new LmdbDefaultEvaluationStrategyFactory(null);
	}

	/** Whether queries run on the native engine; the system property {@code rdf4j.lmdb.nativeQueryEngine.enabled}. */
	public boolean isNativeQueryEngineEnabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.nativeQueryEngine.enabled", "true"));
	}

	/** How often a read-only operation is run again after a map growth invalidated its snapshot. */
	int getReadOnlyReplayMaxRetries() {
		return Integer.getInteger("rdf4j.lmdb.readOnlyReplay.maxRetries", 8);
	}

	/** With the default isolation level NONE, transactions write one after the other, each under the store's lock. */
	boolean isIsolationDisabled() {
		return getDefaultIsolationLevel() == IsolationLevels.NONE;
	}

	/**
	 * The lock a transaction starts under: the exclusive one when isolation is disabled (held until its commit),
	 * else a shared one, which only waits for such a transaction to end.
	 */
	Lock getTransactionLock(IsolationLevel level) {
		java.util.concurrent.locks.Lock lock = isIsolationDisabled() ? transactionLock.writeLock()
				: transactionLock.readLock();
		lock.lock();
		AtomicBoolean active = new AtomicBoolean(true);
		return new Lock() {
			@Override
			public boolean isActive() {
				return active.get();
			}

			@Override
			public void release() {
				if (active.compareAndSet(true, false)) {
					lock.unlock();
				}
			}
		};
	}
}

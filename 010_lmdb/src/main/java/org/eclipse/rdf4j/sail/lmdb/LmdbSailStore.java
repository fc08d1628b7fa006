package org.eclipse.rdf4j.sail.lmdb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailDataset;
import org.eclipse.rdf4j.sail.base.SailSink;
import org.eclipse.rdf4j.sail.base.SailSource;
import org.eclipse.rdf4j.sail.base.SailSourceBranch;
import org.eclipse.rdf4j.sail.base.SailStore;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

/**
 * The explicit and the inferred statements of an LMDB store, with its values and namespaces: values in the value
 * store ({@code values/}), statements and namespaces in the triple store ({@code triples/}). A dataset reads the
 * snapshot of one LMDB read transaction; a sink writes into one write transaction of each store, taken under the
 * store's writer lock at its first change and committed when it is flushed (values first, so that no committed
 * statement names an uncommitted value).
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

		MapResizeConflictException(MapResizeKind kind, String message) {
			super(message);
			this.kind = kind;
		}

		MapResizeKind kind() {
			return kind;
		}
	}

	private final ValueStore valueStore;
	private final TripleStore tripleStore;
	private final NamespaceStore namespaceStore;
	private final ReentrantLock writeLock = new ReentrantLock();
	private final LmdbSailSource explicit = new LmdbSailSource(true);
	private final LmdbSailSource inferred = new LmdbSailSource(false);
	private final EvaluationStatistics statistics;

	LmdbSailStore(File dataDir, LmdbStoreConfig config, LmdbStoreFormat format) throws IOException {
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
		LmdbStatementPatternCardinalitySource cardinalities = new LmdbStatementPatternCardinalitySource(valueStore,
				tripleStore);
		this.statistics = new EvaluationStatistics() {
			@Override
			protected CardinalityCalculator createCardinalityCalculator() {
				return new CardinalityCalculator() {
					@Override
					protected double getCardinality(StatementPattern sp) {
						double estimate = cardinalities.estimate(sp);
						return estimate < 0 ? super.getCardinality(sp) : estimate;
					}
				};
			}
		};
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

	@Override
	public void close() throws SailException {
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
	 * Changes written into the write transactions of both stores; namespace changes are kept until the flush and
	 * stored with the statements.
	 */
	private final class LmdbSailSink implements SailSink {

		private final boolean explicit;
		private final List<Consumer<Map<String, String>>> namespaceChanges = new ArrayList<>();
		private boolean writing;

		LmdbSailSink(boolean explicit) {
			this.explicit = explicit;
		}

		private void begin() throws IOException {
			if (!writing) {
				writeLock.lock();
				writing = true;
				try {
					valueStore.startTransaction();
					tripleStore.startTransaction();
				} catch (IOException | RuntimeException e) {
					end();
					throw e;
				}
			}
		}

		private void end() {
			valueStore.rollback();
			tripleStore.rollback();
			writing = false;
			writeLock.unlock();
		}

		@Override
		public void approve(Resource subj, IRI pred, Value obj, Resource ctx) throws SailException {
			try {
				begin();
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
	private final class LmdbSailDataset implements SailDataset {

		private final boolean explicit;
		private final TxnManager.Txn txn;
		private final long revision;
		private final Map<String, String> namespaces;

		LmdbSailDataset(boolean explicit) throws SailException {
			this.explicit = explicit;
			try {
				long stamp = tripleStore.getTxnManager().acquireReadBarrier();
				try {
					// read before the transaction opens: a commit between the two only makes the snapshot look stale
					this.revision = tripleStore.getDataRevision();
					this.txn = tripleStore.getTxnManager().createReadTxn();
				} finally {
					tripleStore.getTxnManager().lockManager().unlockRead(stamp);
				}
			} catch (IOException e) {
				throw new SailException(e);
			}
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

		@Override
		public boolean isSnapshotCurrent() {
			return revision == tripleStore.getDataRevision();
		}

		@Override
		public void close() throws SailException {
			txn.close();
		}

		/** The statements of a pattern, one context id after the other. */
		private final class Statements extends LookAheadIteration<Statement> {

			private final long subj;
			private final long pred;
			private final long obj;
			private final Iterator<Long> contexts;
			private RecordIterator records;

			Statements(long subj, long pred, long obj, Iterator<Long> contexts) {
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
						records = tripleStore.getTriples(txn, subj, pred, obj, contexts.next(), explicit);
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

/*
 * Caches the complete row lists of query results, tagged with the store revision at which they
 * were computed. record wraps a source iteration and copies each row as the caller consumes it.
 * The rows are stored only when the source is drained, the per-entry row cap was not hit, and the
 * revision has not changed. lookup serves fresh copies only for an exact revision match and drops
 * entries with any other revision. An access-ordered map evicts the least recently used entries to
 * keep the total row count under a limit. The map and row total are guarded by the cache monitor,
 * while the hit and store counters are LongAdders.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

import org.eclipse.rdf4j.common.iteration.AbstractCloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.impl.MapBindingSet;

/**
 * A small revision-checked cache for query results. Entries are keyed by the query algebra, detached binding values,
 * dataset and inference mode. An entry is only served for the revision it was stored at.
 */
final class LmdbQueryResultCache {

	/**
	 * Both limits are read by the no-arg constructor, with defaults of 100,000 rows per entry and
	 * 1,000,000 rows in total.
	 */
	static final String MAX_ROWS_PER_ENTRY_PROPERTY = "rdf4j.lmdb.resultCache.maxRowsPerEntry";
	static final String MAX_ROWS_PROPERTY = "rdf4j.lmdb.resultCache.maxRows";

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	private final int maxRowsPerEntry;
	private final long maxRows;

	record Key(
			String algebra,
			Map<String, Value> bindings,
			Set<Resource> defaultGraphs,
			Set<Resource> namedGraphs,
			boolean explicitReadDataset,
			boolean includeInferred) {

		static Key of(
				final TupleExpr tupleExpr,
				final Dataset dataset,
				final BindingSet bindings,
				final boolean includeInferred) {
			final Map<String, Value> parameters = new TreeMap<>();
			if (bindings != null) {
				// Each bound value is rebuilt through detach, so the key holds its own copies and
				// not the caller's value objects.
				bindings.forEach(b -> parameters.put(b.getName(), detach(b.getValue())));
			}
			// A null dataset gives null graph sets and false for the explicit flag, which is a
			// different key from a dataset with empty graph sets.
			return new Key(tupleExpr.toString(),
					Collections.unmodifiableMap(parameters),
					dataset == null ? null : Set.copyOf(dataset.getDefaultGraphResources()),
					dataset == null ? null : Set.copyOf(dataset.getNamedGraphResources()),
					dataset != null && dataset.isExplicitReadDataset(),
					includeInferred);
		}
	}

	record Stats(long hits, long stores, int entries, long rows) {}

	private record Entry(long revision, List<BindingSet> rows) {}

	/**
	 * The access order is set to true, so every get in lookup moves its entry to the end.
	 * Iteration therefore starts at the least recently used entry, which store relies on for
	 * eviction.
	 */
	private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * The sum of rows.size() over all entries. It is updated only under the monitor.
	 */
	private long cachedRows;
	private final LongAdder hits = new LongAdder();
	private final LongAdder stores = new LongAdder();

	LmdbQueryResultCache() {
		this(Integer.getInteger(MAX_ROWS_PER_ENTRY_PROPERTY, 100_000),
				Long.getLong(MAX_ROWS_PROPERTY, 1_000_000L));
	}

	LmdbQueryResultCache(final int maxRowsPerEntry, final long maxRows) {
		// Negative limits are clamped to 0. With a per-entry cap of 0, the first row abandons
		// recording, but an empty result can still be stored because 0 + 0 > 0 is false.
		this.maxRowsPerEntry = Math.max(0, maxRowsPerEntry);
		this.maxRows = Math.max(0, maxRows);
	}

	Optional<CloseableIteration<BindingSet>> lookup(final Key key, final long revision) {
		final List<BindingSet> rows;
		synchronized (this) {
			final Entry entry = entries.get(key);
			if (entry == null) {
				return Optional.empty();
			}
			// Any revision mismatch, older or newer, evicts the entry.
			if (entry.revision != revision) {
				remove(key, entry);
				return Optional.empty();
			}
			// The entry's list came from List.copyOf and cannot change, so the copying below runs
			// without holding the lock.
			rows = entry.rows;
		}
		hits.increment();
		final List<BindingSet> copies = new ArrayList<>(rows.size());
		for (final BindingSet row : rows) {
			// Each caller gets new QueryBindingSet copies, so changes made to the served rows
			// never reach the cached ones.
			copies.add(new QueryBindingSet(row));
		}
		return Optional.of(new CloseableIteratorIteration<>(copies.iterator()));
	}

	CloseableIteration<BindingSet> record(
			final Key key,
			final long revision,
			final LongSupplier currentRevision,
			final CloseableIteration<? extends BindingSet> source) {
		return new Recording(source, key, revision, currentRevision);
	}

	synchronized void clear() {
		entries.clear();
		cachedRows = 0;
	}

	synchronized Stats stats() {
		return new Stats(hits.sum(), stores.sum(), entries.size(), cachedRows);
	}

	private synchronized void store(final Key key, final long revision, final List<BindingSet> rows) {
		// The old entry is removed first so its rows do not count against the limit. Example: with
		// maxRows 10 and entries A(4) and B(5), storing C(3) gives 9 + 3 > 10, so A is evicted,
		// leaving 5 + 3 = 8.
		final Entry previous = entries.remove(key);
		if (previous != null) {
			cachedRows -= previous.rows.size();
		}
		final Iterator<Map.Entry<Key, Entry>> eldest = entries.entrySet().iterator();
		while (cachedRows + rows.size() > maxRows && eldest.hasNext()) {
			cachedRows -= eldest.next().getValue().rows.size();
			eldest.remove();
		}
		// A single result larger than maxRows is dropped, and any previous entry for this key has
		// already been removed.
		if (cachedRows + rows.size() > maxRows) {
			return;
		}
		entries.put(key, new Entry(revision, List.copyOf(rows)));
		cachedRows += rows.size();
		stores.increment();
	}

	private void remove(final Key key, final Entry entry) {
		// Removes only if the key still maps to this exact entry, so a newer entry stored in the
		// meantime is kept.
		if (entries.remove(key, entry)) {
			cachedRows -= entry.rows.size();
		}
	}

	private final class Recording extends AbstractCloseableIteration<BindingSet> {
		private final CloseableIteration<? extends BindingSet> source;
		private final Key key;
		private final long revision;
		private final LongSupplier currentRevision;
		private List<BindingSet> rows = new ArrayList<>();

		private Recording(
				final CloseableIteration<? extends BindingSet> source,
				final Key key,
				final long revision,
				final LongSupplier currentRevision) {
			this.source = source;
			this.key = key;
			this.revision = revision;
			this.currentRevision = currentRevision;
		}

		@Override
		public boolean hasNext() {
			if (isClosed()) {
				return false;
			}
			final boolean hasNext = source.hasNext();
			if (!hasNext) {
				// The rows are stored only if recording was not abandoned and no write changed the
				// revision since recording began. In either case the source is closed once it is
				// exhausted.
				if (rows != null && currentRevision.getAsLong() == revision) {
					store(key, revision, rows);
				}
				rows = null;
				close();
			}
			return hasNext;
		}

		@Override
		public BindingSet next() {
			if (isClosed()) {
				throw new NoSuchElementException("The iteration has been closed.");
			}
			final BindingSet row = source.next();
			if (rows != null) {
				// Example with a cap of 2: the third row sets rows to null. Rows still pass
				// through to the caller, but nothing is cached.
				if (rows.size() >= maxRowsPerEntry) {
					rows = null;
				} else {
					rows.add(detach(row));
				}
			}
			return row;
		}

		@Override
		protected void handleClose() {
			// Closing before exhaustion discards the partial rows, so only fully drained results
			// are ever stored.
			rows = null;
			source.close();
		}
	}

	private static BindingSet detach(final BindingSet row) {
		final MapBindingSet copy = new MapBindingSet(row.size());
		row.forEach(binding -> copy.addBinding(binding.getName(), detach(binding.getValue())));
		return copy;
	}

	/**
	 * Rebuilds the value with the simple value factory, recursing into triple terms. A
	 * language-tagged literal keeps its base direction, and any other literal gets its datatype
	 * IRI rebuilt. Value types not handled here throw.
	 */
	static Value detach(final Value value) {
		if (value == null) {
			return null;
		}
		if (value instanceof IRI iri) {
			return VF.createIRI(iri.stringValue());
		}
		if (value instanceof BNode bnode) {
			return VF.createBNode(bnode.getID());
		}
		if (value instanceof Literal literal) {
			final Optional<String> language = literal.getLanguage();
			return language.isPresent()
					? VF.createLiteral(literal.getLabel(), language.get(), literal.getBaseDirection())
					: VF.createLiteral(literal.getLabel(), VF.createIRI(literal.getDatatype().stringValue()));
		}
		if (value instanceof TripleTerm triple) {
			return VF.createTripleTerm((Resource) detach(triple.getSubject()),
					(IRI) detach(triple.getPredicate()),
					detach(triple.getObject()));
		}
		throw new IllegalArgumentException("Unsupported value type " + value.getClass().getName());
	}
}

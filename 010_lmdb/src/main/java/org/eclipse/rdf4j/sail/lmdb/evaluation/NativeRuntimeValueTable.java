package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.model.RdfTermKey;

/**
 * Interns the values that a query computes and the store does not hold, under ids above {@link #BASE} drawn from
 * a shared counter. Each spelling gets one id; an equal value with another spelling gets its own id whose
 * {@link #key(long) key} is the id of the first equal value. The table holds its values in memory while its
 * {@link Budget} grants the bytes, and moves them to a {@link NativeRuntimeValueSpill} once it refuses.
 */
final class NativeRuntimeValueTable implements AutoCloseable {

	/** The first runtime id; the spill addresses its records by the distance from this base. */
	static final long BASE = -9223370937343147008L;

	private final AtomicLong nextId;
	private final Budget budget;
	private final NativeCancellationToken cancellation;
	private final UnaryOperator<Value> representative;
	private final Map<RdfTermKey, Long> idsBySpelling = new HashMap<>();
	private final Map<Value, Long> canonicalByValue = new HashMap<>();
	private final Map<Long, Entry> entries = new HashMap<>();
	private final AtomicInteger count = new AtomicInteger();
	private NativeRuntimeValueSpill spill;
	private long accountedBytes;
	private boolean closed;

	private record Entry(Value value, long canonical, boolean unresolved) {
	}

	NativeRuntimeValueTable(AtomicLong nextId, Budget budget, NativeCancellationToken cancellation,
			UnaryOperator<Value> representative) {
		this.nextId = nextId;
		this.budget = budget;
		this.cancellation = cancellation;
		this.representative = representative == null ? UnaryOperator.identity() : representative;
	}

	long intern(Value value, boolean unresolved) {
		return intern(value, unresolved, null, false);
	}

	/**
	 * Returns the id of the value's spelling, interning it first when new. Unless the caller already passes the
	 * query-scoped representative, the value is replaced by it.
	 */
	synchronized long intern(Value value, boolean unresolved, RdfTermKey spelling, boolean preserveRepresentative) {
		checkOpen();
		if (cancellation != null) {
			cancellation.check();
		}
		Value interned = preserveRepresentative ? value : representative.apply(value);
		if (spill != null) {
			return spill.intern(interned, unresolved);
		}
		RdfTermKey key = spelling != null ? spelling : RdfTermKey.of(interned);
		Long existing = idsBySpelling.get(key);
		if (existing != null) {
			return existing;
		}
		long bytes = retainedValueBytes(interned, 96);
		if (!budget.reserve(bytes)) {
			return spillAndIntern(interned, unresolved);
		}
		accountedBytes += bytes;
		long id = nextId.getAndIncrement();
		Long canonical = canonicalByValue.putIfAbsent(interned, id);
		idsBySpelling.put(key, id);
		entries.put(id, new Entry(interned, canonical == null ? id : canonical, unresolved));
		count.incrementAndGet();
		return id;
	}

	private long spillAndIntern(Value value, boolean unresolved) {
		try {
			spill = new NativeRuntimeValueSpill(nextId, count, cancellation, representative);
			List<Map.Entry<Long, Entry>> held = new ArrayList<>(entries.entrySet());
			held.sort(Map.Entry.comparingByKey());
			for (Map.Entry<Long, Entry> held1 : held) {
				Entry entry = held1.getValue();
				spill.copy(held1.getKey(), entry.value(), ((entry.canonical() - BASE + 1) << 1)
						| (entry.unresolved() ? 1 : 0));
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Runtime-value spill failed", e);
		}
		idsBySpelling.clear();
		canonicalByValue.clear();
		entries.clear();
		budget.release(accountedBytes);
		accountedBytes = 0L;
		return spill.intern(value, unresolved);
	}

	/** The canonical id of the value under {@code id}: the id of the first interned value equal to it. */
	synchronized long key(long id) {
		Entry entry = entries.get(id);
		if (entry != null) {
			return entry.canonical();
		}
		if (spill != null) {
			long word = spill.metadata(id);
			if (word != 0L) {
				return BASE + (word >>> 1) - 1;
			}
		}
		return id;
	}

	synchronized Value valueOf(long id) {
		Entry entry = entries.get(id);
		if (entry != null) {
			return entry.value();
		}
		return spill == null || closed ? null : spill.valueOf(id);
	}

	synchronized boolean contains(long id) {
		return entries.containsKey(id) || spill != null && !closed && spill.metadata(id) != 0L;
	}

	synchronized boolean unresolved(long id) {
		Entry entry = entries.get(id);
		if (entry != null) {
			return entry.unresolved();
		}
		return spill != null && !closed && (spill.metadata(id) & 1L) != 0L;
	}

	int size() {
		return count.get();
	}

	synchronized long accountedBytes() {
		return accountedBytes;
	}

	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		budget.release(accountedBytes);
		accountedBytes = 0L;
		entries.clear();
		idsBySpelling.clear();
		canonicalByValue.clear();
		if (spill != null) {
			spill.close();
		}
	}

	private void checkOpen() {
		if (closed) {
			throw new QueryEvaluationException("Runtime-value table is closed");
		}
	}

	/** Identical spelling: same kind of term, same lexical form, language, datatype and direction. */
	static boolean sameSpelling(Value left, Value right) {
		return left != null && right != null && RdfTermKey.of(left).matches(right);
	}

	/** The spelling hash of the value, mixed with the seed. */
	static int contentHash(Value value, long seed) {
		long h = (RdfTermKey.spellingHash(value) ^ seed) * 0x9E3779B97F4A7C15L;
		return (int) (h ^ (h >>> 32));
	}

	/** Approximate heap bytes that a retained value takes, plus the caller's overhead. */
	static long retainedValueBytes(Value value, int overhead) {
		if (value == null) {
			return overhead;
		}
		long bytes = overhead + 48L + 2L * value.stringValue().length();
		if (value instanceof Literal literal) {
			bytes += 2L * literal.getDatatype().stringValue().length()
					+ literal.getLanguage().map(language -> 40L + 2L * language.length()).orElse(0L);
		}
		return bytes;
	}

	/** A byte budget shared by the runtime-value tables of one query, also drawn from the query's ledger. */
	static final class Budget {

		private final long maxBytes;
		private final LmdbQueryMemoryManager.QueryLedger ledger;
		private LmdbQueryMemoryManager.Reservation reservation;
		private long usedBytes;

		Budget(long maxBytes, LmdbQueryMemoryManager.QueryLedger ledger) {
			this.maxBytes = maxBytes;
			this.ledger = ledger;
		}

		/** The budget of system property {@code rdf4j.lmdb.native.runtimeValues.maxBytes} (64 MiB). */
		static Budget configured(LmdbQueryMemoryManager.QueryLedger ledger) {
			return new Budget(Long.getLong("rdf4j.lmdb.native.runtimeValues.maxBytes", 64L << 20), ledger);
		}

		synchronized boolean reserve(long bytes) {
			if (usedBytes + bytes > maxBytes) {
				return false;
			}
			if (ledger != null) {
				if (reservation == null) {
					reservation = ledger.reserve(bytes, null);
					if (reservation == null) {
						return false;
					}
				} else if (!reservation.tryGrow(bytes)) {
					return false;
				}
			}
			usedBytes += bytes;
			return true;
		}

		synchronized void release(long bytes) {
			long released = Math.min(bytes, usedBytes);
			usedBytes -= released;
			if (reservation != null && released > 0L) {
				reservation.release(released);
			}
		}

		synchronized long usedBytes() {
			return usedBytes;
		}
	}
}

/*
 * Builds an in-memory chained hash table from a generic subquery's solutions and serves key probes
 * from it. Each entry maps an interned key term id to interned payload ids or lexical-summary
 * cells. open obtains the Index through the execution context's scoped state and wraps it in an
 * IndexSession. For each probe key the session's seek, nextMatch and bindMatch are called in that
 * order. If any solution's key or payload cannot be interned, the whole index becomes legacy-only
 * and every seek answers LEGACY. Every enlargement is charged against the query memory ledger
 * before any array is replaced.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Adapter that exposes existing generic keyed-subquery solutions through {@link NativeKeyedSubqueryProvider}.
 * <p>
 * Results without reusable RDF-term identity force the join to use the exact legacy subquery cursor.
 */
@Experimental
final class NativeKeyedSubqueryIndex implements NativeKeyedSubqueryProvider {

	/**
	 * Returned by tag(), which the interface's default executionTag uses for recorded execution
	 * paths.
	 */
	static final String TAG = "generic";

	private final NativeSubqueryPlan sub;

	NativeKeyedSubqueryIndex(NativeSubqueryPlan sub) {
		this.sub = sub;
	}

	@Override
	public String tag() {
		return TAG;
	}

	@Override
	public NativeKeyedSubqueryProvider forWorker(NativeSubqueryPlan workerSub) {
		// Each worker gets a fresh provider bound to its own subquery plan; nothing is shared with
		// this instance.
		return new NativeKeyedSubqueryIndex(workerSub);
	}

	@Override
	public NativeKeyedSubqueryProvider.Session open(RowState row, NativeKeyedSubqueryJoinPlan plan) {
		NativeExecutionContext execution = sub.executionContextOf(row);
		// Index.build is the supplier handed to the scoped-state helper under an IndexKey for this
		// plan; only that supplier drains the subquery.
		Index index = NativeSubqueryPlan.attemptScopedState(execution, new IndexKey(sub),
				() -> Index.build(row, sub, plan, execution));
		return new IndexSession(index, plan.payloadSlots);
	}

	/**
	 * Record equality delegates to the wrapped plan's equals, so two keys are equal exactly when
	 * their plans are.
	 */
	private record IndexKey(NativeSubqueryPlan sub) {
	}

	/**
	 * Budget-checked chained hash representation of all keyed solutions needed by one dependent evaluation scope.
	 */
	static final class Index implements AutoCloseable {

		private static final int INITIAL_ENTRIES = 16;
		private static final long ENTRY_FIXED_BYTES = 28L;
		private static final long SUMMARY_CELL_BYTES = 64L;

		private final LmdbNativeTermAuthority authority;
		private final int payloadColumns;
		private final KernelRuntime.AggregateMemory memory;
		/**
		 * Parallel arrays indexed by entry number: keyIds, hashes and next hold one value per
		 * entry, while payload and summaries hold payloadColumns values per entry starting at
		 * entry * payloadColumns.
		 */
		private long[] keyIds = new long[0];
		private long[] hashes = new long[0];
		private int[] next = new int[0];
		private long[] payload = new long[0];
		/**
		 * Stays null until the first solution carrying a lexical summary, so indexes without
		 * summaries are never charged for it.
		 */
		private NativeResultCell[] summaries;
		/**
		 * Head entry of each chain, or -1 when the bucket is empty; grow sizes it to twice the
		 * entry capacity, which is a power of two.
		 */
		private int[] buckets = new int[0];
		private int size;
		private long accountedBytes;
		/**
		 * Once set, the remaining solutions are not read and every session seek answers LEGACY.
		 */
		private boolean legacyOnly;
		private boolean closed;

		private Index(LmdbNativeTermAuthority authority, int payloadColumns,
				KernelRuntime.AggregateMemory memory) {
			this.authority = authority;
			this.payloadColumns = payloadColumns;
			this.memory = memory;
		}

		static Index build(RowState row, NativeSubqueryPlan sub, NativeKeyedSubqueryJoinPlan plan,
				NativeExecutionContext execution) {
			if (!(row.source instanceof SyntheticValueSource synthetic) || synthetic.authority() == null) {
				throw new IllegalStateException("keyed subquery index built without an evaluation-scoped authority");
			}
			String[] names = sub.outNames();
			int[] slots = sub.outSlots();
			int keyColumn = -1;
			int[] payloadColumns = new int[plan.payloadSlots.length];
			int next = 0;
			// Payload columns keep the subquery's output order with the key skipped, the same
			// order the join plan uses for plan.payloadSlots.
			for (int column = 0; column < slots.length; column++) {
				if (slots[column] == plan.keySlot) {
					keyColumn = column;
				} else {
					payloadColumns[next++] = column;
				}
			}
			if (keyColumn < 0 || next != payloadColumns.length) {
				throw new IllegalStateException("keyed subquery output does not contain its key column");
			}
			Index index = new Index(synthetic.authority(), next,
					KernelRuntime.AggregateMemory.forLedger(execution.memoryLedger()));
			Throwable failure = null;
			try (NativeResultCursor solutions = sub.openSolutions(row)) {
				long[] ids = new long[next];
				NativeResultCell[] cells = new NativeResultCell[next];
				NativeResultRow solution;
				int tick = 0;
				while ((solution = solutions.next()) != null) {
					// Cancellation and the probe deadline are checked once per solution, so a long
					// subquery can be stopped mid-build.
					row.cancellation.check();
					LmdbNativeProbeDeadline.poll(++tick);
					NativeResultCell keyCell = solution.cell(names[keyColumn]);
					// An unbound or non-term key cannot be hashed by id, so the whole index falls
					// back to the legacy path.
					if (keyCell.kind() != NativeResultCell.Kind.RDF_TERM
							|| keyCell.state() != NativeResultCell.State.BOUND) {
						index.legacyOnly = true;
						break;
					}
					long keyId = sub.internTerm(row, keyCell.value(), plan.keySlot);
					if (keyId == -1L) {
						index.legacyOnly = true;
						break;
					}
					boolean summarized = false;
					for (int p = 0; p < ids.length; p++) {
						NativeResultCell cell = solution.cell(names[payloadColumns[p]]);
						// ids and cells are reused across solutions, so each column is reset
						// first; an unbound payload column stays -1 and is skipped at bind time.
						ids[p] = -1L;
						cells[p] = null;
						if (cell.kind() == NativeResultCell.Kind.LEXICAL_SUMMARY) {
							cells[p] = cell;
							summarized = true;
						} else if (cell.state() == NativeResultCell.State.BOUND) {
							ids[p] = sub.internTerm(row, cell.value(), plan.payloadSlots[p]);
							if (ids[p] == -1L) {
								index.legacyOnly = true;
								break;
							}
						}
					}
					if (index.legacyOnly) {
						break;
					}
					// cells is passed only when at least one column is a summary, which keeps the
					// summaries array unallocated otherwise.
					index.add(keyId, ids, summarized ? cells : null);
				}
			} catch (RuntimeException | Error problem) {
				// On failure the partly built index is closed with the failure attached and the
				// problem is rethrown; on success the caller owns the index.
				failure = problem;
				throw problem;
			} finally {
				if (failure != null) {
					KernelRuntime.closeResource(index, failure);
				}
			}
			NativeKeyedSubqueryJoinPlan.GENERIC_INDEX_BUILDS.incrementAndGet();
			return index;
		}

		private void add(long keyId, long[] ids, NativeResultCell[] cells) {
			// The first add grows from 0 to 16 entries, which also creates buckets before bucket()
			// is first used.
			if (size == keyIds.length) {
				grow();
			}
			long hash = authority.termHashKey(keyId);
			// The first summarized entry allocates summaries for the current capacity at 8 bytes
			// per cell; with capacity 16 and 2 payload columns that is 16*2*8 = 256 bytes.
			if (cells != null && summaries == null) {
				reserve(Math.multiplyExact(keyIds.length * (long) payloadColumns, Long.BYTES));
				summaries = new NativeResultCell[keyIds.length * payloadColumns];
			}
			if (cells != null) {
				// Each summarized entry is also charged SUMMARY_CELL_BYTES per payload column.
				reserve(Math.multiplyExact(payloadColumns, SUMMARY_CELL_BYTES));
			}
			keyIds[size] = keyId;
			hashes[size] = hash;
			System.arraycopy(ids, 0, payload, size * payloadColumns, payloadColumns);
			if (cells != null) {
				System.arraycopy(cells, 0, summaries, size * payloadColumns, payloadColumns);
			}
			int bucket = bucket(hash);
			// New entries are prepended to their bucket's chain.
			next[size] = buckets[bucket];
			buckets[bucket] = size;
			size++;
		}

		private int bucket(long hash) {
			// The upper 32 bits of the mixed hash are masked by buckets.length - 1, which needs a
			// power-of-two length: capacity 16 gives 32 buckets and mask 31.
			long mixed = hash * 0x9E3779B97F4A7C15L;
			return (int) (mixed >>> 32) & (buckets.length - 1);
		}

		private long bytesFor(int entries) {
			// With 2 payload columns and 16 entries: 16*(28+16) = 704, plus 2*16*4 = 128, giving
			// 832; with summaries another 16*2*8 = 256 is added.
			long bytes = Math.multiplyExact(entries, ENTRY_FIXED_BYTES + payloadColumns * (long) Long.BYTES);
			bytes = Math.addExact(bytes, Math.multiplyExact(2L * entries, Integer.BYTES));
			if (summaries != null) {
				bytes = Math.addExact(bytes, Math.multiplyExact(entries * (long) payloadColumns, Long.BYTES));
			}
			return bytes;
		}

		private void reserve(long bytes) {
			if (bytes <= 0L) {
				return;
			}
			if (!memory.tryReserve(bytes)) {
				throw new QueryEvaluationException("Keyed subquery index refused by query memory ledger");
			}
			accountedBytes += bytes;
		}

		private void grow() {
			int capacity = keyIds.length == 0 ? INITIAL_ENTRIES : Math.multiplyExact(keyIds.length, 2);
			long before = bytesFor(keyIds.length);
			boolean hadSummaries = summaries != null;
			// Only the difference between the old and new sizes is reserved, and before any array
			// is replaced, so a refused reservation leaves the index unchanged.
			reserve(bytesFor(capacity) - before);
			keyIds = Arrays.copyOf(keyIds, capacity);
			hashes = Arrays.copyOf(hashes, capacity);
			next = Arrays.copyOf(next, capacity);
			payload = Arrays.copyOf(payload, Math.multiplyExact(capacity, Math.max(payloadColumns, 1)));
			if (hadSummaries) {
				summaries = Arrays.copyOf(summaries, Math.multiplyExact(capacity,
						Math.max(payloadColumns, 1)));
			}
			buckets = new int[Math.multiplyExact(capacity, 2)];
			Arrays.fill(buckets, -1);
			// Every entry is rehashed into the new buckets; walking from the last entry and
			// prepending leaves each chain in ascending entry order.
			for (int entry = size - 1; entry >= 0; entry--) {
				int bucket = bucket(hashes[entry]);
				next[entry] = buckets[bucket];
				buckets[bucket] = entry;
			}
		}

		/**
		 * The hash is compared first, then either identical ids or the authority's sameRdfTerm, so
		 * two ids of one RDF term still match; -1 means the chain ended.
		 */
		private int find(long keyId, long hash, int from) {
			for (int entry = from; entry >= 0; entry = next[entry]) {
				if (hashes[entry] == hash
						&& (keyIds[entry] == keyId || authority.sameRdfTerm(keyIds[entry], keyId))) {
					return entry;
				}
			}
			return -1;
		}

		@Override
		public void close() {
			// Repeated close calls are ignored; the first drops all arrays and closes the memory
			// handle.
			if (closed) {
				return;
			}
			closed = true;
			hashes = null;
			keyIds = null;
			buckets = null;
			next = null;
			payload = null;
			summaries = null;
			memory.close();
		}
	}

	private static final class IndexSession implements NativeKeyedSubqueryProvider.Session {

		/**
		 * Direct-mapped cache of seek results, one key per slot, so colliding keys overwrite each
		 * other.
		 */
		private static final int CACHE_ENTRIES = 256;
		/**
		 * Marks an unused cache slot, distinct from -1, which caches a lookup that found nothing.
		 */
		private static final int EMPTY = -2;
		private final Index index;
		private final int[] payloadSlots;
		private final long[] cacheIds = new long[CACHE_ENTRIES];
		private final int[] cacheFirst = new int[CACHE_ENTRIES];
		private long probeKey;
		private int pendingFirst = -1;
		private int current = -1;

		private IndexSession(Index index, int[] payloadSlots) {
			this.index = index;
			this.payloadSlots = payloadSlots;
			Arrays.fill(cacheFirst, EMPTY);
		}

		@Override
		public NativeKeyedSubqueryProvider.Lookup seek(long keyId) {
			// Cleared first so nextMatch returns false after an ABSENT or LEGACY answer.
			current = -1;
			pendingFirst = -1;
			if (index.legacyOnly) {
				return NativeKeyedSubqueryProvider.Lookup.LEGACY;
			}
			// The slot comes from the top 8 bits of the mixed key id (>>> 56 yields 0..255).
			int slot = (int) (keyId * 0x9E3779B97F4A7C15L >>> 56) & (CACHE_ENTRIES - 1);
			int first;
			if (cacheFirst[slot] != EMPTY && cacheIds[slot] == keyId) {
				first = cacheFirst[slot];
			} else {
				long hash = index.authority.termHashKey(keyId);
				// With no entries, buckets may still be empty: mask 0 - 1 = -1 would give an
				// out-of-range index, so the search is skipped.
				first = index.size == 0 ? -1 : index.find(keyId, hash, index.buckets[index.bucket(hash)]);
				cacheIds[slot] = keyId;
				cacheFirst[slot] = first;
			}
			probeKey = keyId;
			// Lets the first nextMatch return the found entry without searching again.
			pendingFirst = first;
			return first >= 0 ? NativeKeyedSubqueryProvider.Lookup.MATCH
					: NativeKeyedSubqueryProvider.Lookup.ABSENT;
		}

		@Override
		public boolean nextMatch() {
			if (pendingFirst >= 0) {
				current = pendingFirst;
				pendingFirst = -1;
				return true;
			}
			if (current < 0) {
				return false;
			}
			// Later matches resume after current's chain link and reuse current's hash, which
			// equals the probe key's hash for any match.
			current = index.find(probeKey, index.hashes[current], index.next[current]);
			return current >= 0;
		}

		@Override
		public boolean bindMatch(RowState row) {
			// payloadSlots.length equals index.payloadColumns, as checked in build, so base + p
			// stays inside this entry.
			int base = current * index.payloadColumns;
			for (int p = 0; p < payloadSlots.length; p++) {
				// A stored summary is always bound; otherwise an id of -1 (unbound in the
				// solution) leaves the slot alone, and a conflicting id returns false so the
				// caller can roll back.
				NativeResultCell summary = index.summaries == null ? null : index.summaries[base + p];
				if (summary != null) {
					row.bindSummary(payloadSlots[p], summary);
				} else {
					long id = index.payload[base + p];
					if (id != -1L
							&& !row.bindOrCheckTerm(payloadSlots[p], id)) {
						return false;
					}
				}
			}
			return true;
		}

		@Override
		public void close() {
			// Only the cursor position is cleared; the session does not close the Index.
			current = -1;
			pendingFirst = -1;
		}
	}
}

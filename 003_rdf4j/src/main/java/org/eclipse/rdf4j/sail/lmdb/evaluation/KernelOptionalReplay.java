/*
 * Caches, keyed by the input columns, the output column values an OPTIONAL subgroup produced, so a
 * repeated key can be replayed instead of evaluated again. The caller calls open for each input
 * row. On null it evaluates the subgroup, passes each output row to record and then calls
 * complete; a non-null Rows is written back row by row with replay. Growth first reserves bytes
 * from a per-site cap (bounded mode only) and from the shared Budget.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Memoizes the output rows of an OPTIONAL subgroup per input key, within per-site and shared byte budgets.
 */
@Experimental
@InternalUseOnly
public final class KernelOptionalReplay extends NativeOptionalReplayCache<KernelOptionalReplay.Rows> {

	public static final String ENABLED_PROPERTY = "rdf4j.lmdb.irKernel.optionalReplay.enabled";

	static final int WINDOW = 1024;
	static final int MIN_HIT_RATE_DENOMINATOR = 8;
	static final long INITIAL_BACKOFF = 4096L;
	static final long MAX_BACKOFF = 4194304L;
	static final long SITE_MAX_BYTES = 2097152L;
	static final int MAX_BOUNDED_ENTRY_ROWS = 4096;
	static final int MAX_ENTRY_ROWS = 16384;

	private static final Rows EMPTY = new Rows(new long[0], 0);

	/**
	 * A separate instance from EMPTY, given to the superclass as the rejection value; a lookup
	 * that finds a rejected entry returns null and starts no recording.
	 */
	private static final Rows TOO_LARGE = new Rows(EMPTY.values, 0);

	/** Byte cap shared by every replay site created with the same budget. */
	public static final class Budget {
		/**
		 * 8 MiB cap shared by all sites that use this budget.
		 */
		private static final long MAX_BYTES = 8L << 20;
		private final KernelRuntime.MemoryAccount memory;
		private long bytes;

		public Budget(KernelRuntime.MemoryAccount memory) {
			this.memory = memory;
		}

		boolean reserve(long additional) {
			// Comparing against MAX_BYTES - bytes avoids overflow, and the memory account is asked
			// only after the cap check passes.
			if (additional > MAX_BYTES - bytes || !memory.tryReserve(additional)) {
				return false;
			}
			bytes += additional;
			return true;
		}

		void release(long released) {
			memory.release(released);
			bytes -= released;
		}
	}

	public static Budget budgetFor(KernelContext context, KernelRuntime.MemoryAccount memory) {
		// The budget is null, which disables replay, when there is no memory account, no group
		// memory ledger, or the property is set to false; the property defaults to true.
		return memory != null && context.groupMemoryLedger() != null
				&& Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"))
				? new Budget(memory)
				: null;
	}

	public static KernelOptionalReplay create(Budget budget, int[] inputs, int[] outputs, boolean bounded) {
		return budget == null ? null : new KernelOptionalReplay(budget, inputs, outputs, bounded);
	}

	private final Budget budget;
	private final int[] outputs;
	private final boolean bounded;
	private final long entryBytes;

	private GroupKey recordingKey;
	private long[] recording;
	private int length;
	private boolean noMoreAdmissions;
	private long siteBytes;
	private int windowLookups;
	private int windowHits;
	private long backoff = INITIAL_BACKOFF;
	private long bypassRemaining;
	private boolean bypassed;

	public record Rows(long[] values, int length) {
	}

	public KernelOptionalReplay(Budget budget, int[] inputs, int[] outputs, boolean bounded) {
		super(inputs.clone(), TOO_LARGE);
		this.budget = budget;
		this.outputs = outputs.clone();
		this.bounded = bounded;
		// Fixed charge per entry: 128 bytes plus 8 per input column, so three inputs cost 152
		// bytes.
		entryBytes = 128L + inputs.length * 8L;
	}

	public Rows open(long[] row) {
		// Any unfinished recording from the previous open is dropped and its bytes are released.
		if (recordingKey != null) {
			abandon();
		}
		if (bypassRemaining > 0L) {
			bypassRemaining--;
			bypassed = true;
			return null;
		}
		bypassed = false;
		final Rows cached = lookupRows(row);
		final boolean hit = cached != null && !isRejected(cached);

		// In bounded mode, every 1024 lookups close a window whose hit rate decides whether
		// caching continues.
		if (bounded) {
			if (hit) {
				windowHits++;
			}
			if (++windowLookups >= WINDOW) {
				closeWindow();
			}
		}
		if (cached != null) {
			return hit ? cached : null;
		}
		// On a miss, recording starts only if the entry charge fits; after one failed reservation
		// no key is admitted until a window reset.
		if (!noMoreAdmissions) {
			if (reserve(entryBytes)) {
				recordingKey = copyLookupKey();
				recording = EMPTY.values;
			} else {
				noMoreAdmissions = true;
			}
		}
		return null;
	}

	public boolean lastOpenBypassed() {
		return bypassed;
	}

	/**
	 * Writes one cached row's output columns, starting at offset, and returns the offset of the
	 * next row.
	 */
	public int replay(Rows rows, int offset, long[] row) {
		for (int column : outputs) {
			row[column] = rows.values[offset++];
		}
		return offset;
	}

	public void record(long[] row) {
		if (recordingKey == null) {
			return;
		}
		final int required = length + outputs.length;
		// If growing fails, the recording was already rejected or abandoned, so this and later
		// rows are ignored.
		if (required > recording.length && !grow(required)) {
			return;
		}
		for (int column : outputs) {
			recording[length++] = row[column];
		}
	}

	public void complete() {
		if (recordingKey == null) {
			return;
		}
		if (length == 0) {
			release(arrayBytes(recording.length));
			publish(recordingKey, EMPTY);
		} else {
			// Bounded sites trim unused capacity: 8 cells holding 6 give back 80 - 64 = 16 bytes.
			if (bounded && recording.length > length) {
				final long slack = arrayBytes(recording.length) - arrayBytes(length);
				recording = Arrays.copyOf(recording, length);
				release(slack);
			}
			publish(recordingKey, new Rows(recording, length));
		}
		clearRecording();
	}

	public void abandon() {
		if (recordingKey != null) {
			release(entryBytes + arrayBytes(recording.length));
			clearRecording();
		}
	}

	private boolean grow(int required) {
		// Past 4096 rows per entry (16384 when unbounded) the key is marked rejected; only its
		// array bytes are released here.
		final int maxCells = outputs.length * (bounded ? MAX_BOUNDED_ENTRY_ROWS : MAX_ENTRY_ROWS);
		if (required > maxCells) {
			reject(recordingKey);
			release(arrayBytes(recording.length));
			clearRecording();
			return false;
		}
		// Capacity at least doubles: with two outputs the cells go 2, 4, 8. The new array is
		// reserved before the old one is released, so both are briefly counted.
		final int capacity = Math.min(maxCells, Math.max(required, recording.length * 2));
		if (!reserve(arrayBytes(capacity))) {
			noMoreAdmissions = true;
			abandon();
			return false;
		}
		final long oldBytes = arrayBytes(recording.length);
		recording = Arrays.copyOf(recording, capacity);
		release(oldBytes);
		return true;
	}

	private void closeWindow() {
		// With 1024 lookups, at least 128 hits keep caching on.
		if (windowHits * MIN_HIT_RATE_DENOMINATOR >= (long) windowLookups) {
			backoff = INITIAL_BACKOFF;
		} else {
			// Lookups are bypassed for backoff opens, starting at 4096 and doubling up to 4194304;
			// entries are dropped and all site bytes released.
			bypassRemaining = backoff;
			backoff = Math.min(MAX_BACKOFF, backoff * 2);
			abandon();
			clearEntries();
			release(siteBytes);
			noMoreAdmissions = false;
		}
		windowLookups = 0;
		windowHits = 0;
	}

	private boolean reserve(long additional) {
		// The site cap applies only in bounded mode; the shared budget applies always.
		if (bounded && additional > SITE_MAX_BYTES - siteBytes || !budget.reserve(additional)) {
			return false;
		}
		siteBytes += additional;
		return true;
	}

	private void release(long released) {
		budget.release(released);
		siteBytes -= released;
	}

	private void clearRecording() {
		recordingKey = null;
		recording = null;
		length = 0;
	}

	private static long arrayBytes(int capacity) {
		// A 16-byte header plus 8 bytes per cell; zero capacity costs nothing, which matches the
		// shared EMPTY array.
		return capacity == 0 ? 0L : 16L + capacity * 8L;
	}
}

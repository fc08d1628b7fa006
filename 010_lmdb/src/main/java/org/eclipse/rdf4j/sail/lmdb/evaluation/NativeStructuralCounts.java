/*
 * Accumulates per-group count vectors over one or more output channels, then streams them back as
 * result rows. Channels are split across NativeCountGroupStore chunks of 64 channels each. Group
 * keys are either strictly positive longs or RDF values interned into a private execution context,
 * with a null key stored as -1. Input goes through add or mergeFrom; results() finishes every
 * store, after which input is rejected, and returns a cursor that stitches the chunks back
 * together row by row. Memory is reserved against the owner's query ledger. close() cancels first
 * and then releases everything under the same lock the cursor advances with. rootWorkspace
 * separately sizes bookkeeping for the wildcard adjacency catalog.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Accumulator for structural COUNT results per group key. Output channels are split across count stores of up to
 * {@value #CHANNELS_PER_STORE} channels each, which are read back in a shared group order.
 */
final class NativeStructuralCounts implements AutoCloseable {

	/**
	 * For example, 130 channels use 3 stores of widths 64, 64 and 2.
	 */
	private static final int CHANNELS_PER_STORE = 64;

	private final NativeExecutionContext owner;
	private final NativeExecutionContext values;
	private final NativeCancellationToken cancellation;
	private final KernelRuntime.AggregateMemory memory;
	/**
	 * Starts empty, so a close after a failed constructor loops over no stores.
	 */
	private NativeCountGroupStore[] stores = new NativeCountGroupStore[0];
	private final boolean integerKeys;
	private final boolean ownsOwner;
	private final int channels;
	/**
	 * Serialises cursor advances against close, so resources are not released while a row is being
	 * read.
	 */
	private final Object advanceLock = new Object();
	/**
	 * Reused one-element key buffer for addChannel, so concurrent adds through this instance would
	 * share it.
	 */
	private final long[] group = new long[1];
	/**
	 * Holds the key plus the widest store's channels and is reused for every store.
	 */
	private long[] read;
	/**
	 * Bytes reserved for the most recently returned row, released when the cursor advances again.
	 */
	private long rowBytes;
	private AggContext dictionary;
	/**
	 * First failure seen; every later next() rethrows it.
	 */
	private Throwable terminalFailure;
	private boolean finished;
	/**
	 * Volatile because checkWritable reads it without holding advanceLock.
	 */
	private volatile boolean closed;

	/**
	 * Workspace memory for a structural COUNT, taken from the source's execution context ledger or, without one, from a
	 * standalone query memory scope that it owns.
	 */
	static final class RootWorkspace implements AutoCloseable {
		private final LmdbNativeQueryMemoryScope standalone;
		private final KernelRuntime.AggregateMemory memory;

		/**
		 * Uses the source's execution context ledger when the source is a SyntheticValueSource
		 * with a context. Otherwise it creates its own scope and takes a ledger for the hash-join
		 * query memory from it.
		 */
		private RootWorkspace(NativeLmdbQuerySource source) {
			NativeExecutionContext context = source instanceof SyntheticValueSource synthetic
					? synthetic.executionContext()
					: null;
			standalone = context == null ? new LmdbNativeQueryMemoryScope() : null;
			memory = KernelRuntime.AggregateMemory.forLedger(context == null
					? standalone.ledger(LmdbNativeHashJoin.queryMemory())
					: context.memoryLedger());
		}

		@Override
		public void close() {
			// Memory is closed before the standalone scope, and a failure from either is chained,
			// so both are attempted before anything is thrown.
			Throwable failure = KernelRuntime.closeResource(memory, null);
			failure = KernelRuntime.closeResource(standalone == null ? null : standalone::close, failure);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	/**
	 * Reserves the workspace bookkeeping, including 4096 bytes per predicate of the wildcard adjacency catalog. Returns
	 * null when no catalog is available.
	 */
	static RootWorkspace rootWorkspace(NativeLmdbQuerySource source, NativeCancellationToken cancellation)
			throws IOException {
		RootWorkspace workspace = new RootWorkspace(source);
		try {
			// A fixed 1024 bytes is reserved before probing for the catalog.
			workspace.memory.reserve(1024L);
			int planes;
			try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
				// Prefers the adjacency selected with true and falls back to the one selected with
				// false.
				NativeLmdbQuerySource.WildcardAdjacency selected = probe.wildcardAdjacency(true);
				if (selected == null) {
					selected = probe.wildcardAdjacency(false);
				}
				try (NativeLmdbQuerySource.WildcardAdjacency catalog = selected) {
					cancellation.check();
					// No catalog or a negative predicate count closes the workspace and yields
					// null. The catalog and probe are closed by their try blocks before the
					// per-predicate reservation.
					if (catalog == null || (planes = catalog.predicateCount()) < 0) {
						workspace.close();
						return null;
					}
				}
			}
			// For example, 10 predicates reserve 40960 bytes. An overflow raises
			// ArithmeticException, which the handler below turns into a closed workspace.
			workspace.memory.reserve(Math.multiplyExact(4096L, planes));
			return workspace;
		} catch (IOException | RuntimeException | Error failure) {
			KernelRuntime.closeResource(workspace, failure);
			throw failure;
		}
	}

	NativeStructuralCounts(NativeLmdbQuerySource source, NativeCancellationToken cancellation, int channels,
			boolean integerKeys) {
		if (channels < 1)
			throw new IllegalArgumentException("A structural count needs at least one output channel");
		// Reuses the source when it already carries an execution context; otherwise it wraps the
		// source in a fresh evaluation.
		SyntheticValueSource evaluation = source instanceof SyntheticValueSource synthetic
				&& synthetic.executionContext() != null
						? synthetic
						: SyntheticValueSource.forEvaluation(source);
		owner = evaluation.executionContext();
		// The owner is closed with these counts only when a new evaluation was created here and it
		// is not inherited.
		ownsOwner = evaluation != source && !SyntheticValueSource.inheritedEvaluation(evaluation);
		// A child context for interning RDF keys, created only when keys are not integers.
		values = integerKeys ? null : new NativeExecutionContext(owner);
		// close() requests cancellation on this token, which is built from the caller's one.
		this.cancellation = new NativeCancellationToken(cancellation);
		this.channels = channels;
		this.integerKeys = integerKeys;
		LmdbQueryMemoryManager.QueryLedger ledger = owner.memoryLedger();
		memory = KernelRuntime.AggregateMemory.forLedger(ledger);
		// Ceiling division: 65 channels give (65 + 63) / 64 = 2 stores.
		int count = Math.toIntExact((channels + (long) CHANNELS_PER_STORE - 1L) / CHANNELS_PER_STORE);
		try {
			// Reserves 1024 bytes plus 128 per channel; 3 channels reserve 1408.
			memory.reserve(Math.addExact(1024L, Math.multiplyExact(128L, (long) channels)));
			stores = new NativeCountGroupStore[count];
			read = new long[1 + Math.min(channels, CHANNELS_PER_STORE)];
			for (int i = 0; i < count; i++) {
				// Only the last store can be narrower; with 65 channels, store 1 gets 65 - 64 = 1
				// channel.
				int width = Math.min(CHANNELS_PER_STORE, channels - i * CHANNELS_PER_STORE);
				stores[i] = new NativeCountGroupStore(1, new boolean[width], key -> key,
						LmdbNativeProbeDeadline.currentKernelCancellation(this.cancellation, null), ledger);
			}
		} catch (Throwable failure) {
			// Whatever was built so far is closed, with the original failure as the primary one.
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
			throw new AssertionError("unreachable");
		}
	}

	LmdbQueryMemoryManager.QueryLedger ledger() {
		return owner.memoryLedger();
	}

	NativeExecutionContext executionContext() {
		return owner;
	}

	void reserveWorkspace(long bytes) {
		memory.reserve(bytes);
	}

	/**
	 * Only one dictionary may be installed; it is closed together with these counts.
	 */
	AggContext valueCache(NativeLmdbQuerySource source) {
		if (dictionary != null)
			throw new IllegalStateException("Structural dictionary cache is already installed");
		return dictionary = new AggContext(source, true, false, false, memory);
	}

	/**
	 * A zero multiplicity returns before interning, so it never creates a group key.
	 */
	void add(Value key, long multiplicity) {
		if (multiplicity == 0L) {
			return;
		}
		addEncoded(intern(key), multiplicity);
	}

	void add(Value key, long[] contributions) {
		addEncoded(intern(key), contributions);
	}

	/**
	 * Only positive keys are accepted, and only on an integer-key collector.
	 */
	void add(long key, long multiplicity) {
		if (!integerKeys || key <= 0L) {
			throw new IllegalArgumentException("The structural integer-key domain is strictly positive");
		}
		if (multiplicity == 0L) {
			return;
		}
		addEncoded(key, multiplicity);
	}

	private long intern(Value key) {
		if (integerKeys) {
			throw new IllegalArgumentException("This collector requires an actual RDF group key");
		}
		checkWritable();
		// A null key becomes the -1 sentinel, which keyValue turns back into null and results()
		// emits as unbound.
		if (key == null) {
			return -1L;
		}
		// Interns the value into the private context and converts it to its runtime table key.
		return values.runtimeValueTable().key(values.internGeneratedKey(key));
	}

	private Value keyValue(long key) {
		if (key == -1L) {
			return null;
		}
		Value value = values.valueOf(key);
		if (value == null) {
			throw new QueryEvaluationException("Unresolvable retained structural group key " + key);
		}
		return value;
	}

	private void addEncoded(long key, long multiplicity) {
		checkWritable();
		// The unary path serves only single-channel collectors and positive counts.
		if (channels != 1 || multiplicity <= 0L)
			throw new IllegalArgumentException("A unary structural contribution must be positive");
		stores[0].addSingleCount(key, 0L, multiplicity);
	}

	private void addEncoded(long key, long[] contributions) {
		checkWritable();
		if (contributions.length != channels)
			throw new IllegalArgumentException("Wrong structural output width");
		group[0] = key;
		// Each store takes its own slice of channels, rebased to a local index by subtracting
		// from. Channel 70 goes to store 1 as local channel 6.
		for (int i = 0; i < stores.length; i++) {
			NativeCountGroupStore store = stores[i];
			store.addChannel(group, -1, 0L, 1L);
			int from = i * CHANNELS_PER_STORE;
			int end = Math.min(channels, from + CHANNELS_PER_STORE);
			for (int channel = from; channel < end; channel++) {
				// Polling per channel lets cancellation interrupt very wide rows.
				cancellation.poll(channel);
				long contribution = contributions[channel];
				// A negative entry throws part way through the row, after earlier channels and
				// stores have already been added.
				if (contribution < 0L) {
					throw new IllegalArgumentException("Negative structural count contribution");
				}
				if (contribution != 0L) {
					store.addChannel(group, channel - from, 0L, contribution);
				}
			}
		}
	}

	/**
	 * Adds an independently-owned partial aggregate into this one and closes it. Both aggregates must use the same key
	 * domain and output width.
	 */
	void mergeFrom(NativeStructuralCounts other) {
		// Key domain and width must match, and merging into itself is rejected.
		if (channels != other.channels || integerKeys != other.integerKeys || this == other)
			throw new IllegalArgumentException("Incompatible structural count merge");
		long[] input = new long[channels + 1];
		long[] contributions = new long[channels];
		// The other aggregate is closed on exit, whether the merge succeeds or fails.
		try (NativeStructuralCounts counts = other) {
			other.finish();
			while (other.nextCounts(input)) {
				cancellation.check();
				// RDF keys are resolved through the other aggregate's context and re-interned
				// here, because interned key numbers belong to one context.
				long key = integerKeys ? input[0] : intern(other.keyValue(input[0]));
				// A zero single-channel count takes the array path, because the unary path rejects
				// non-positive counts.
				if (channels == 1 && input[1] != 0L)
					addEncoded(key, input[1]);
				else {
					System.arraycopy(input, 1, contributions, 0, channels);
					addEncoded(key, contributions);
				}
			}
		}
	}

	/**
	 * Idempotent; once it runs, checkWritable rejects further input.
	 */
	private void finish() {
		if (!finished) {
			cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			for (NativeCountGroupStore store : stores) {
				store.finish();
			}
			finished = true;
		}
	}

	/**
	 * Reads one group from each store and stitches the group into target. With 130 channels, store
	 * 0 fills target[1..64], store 1 fills target[65..128] and store 2 fills target[129..130].
	 * This requires every store to yield the same keys in the same order.
	 */
	private boolean nextCounts(long[] target) {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		boolean found = stores[0].next(read);
		if (found) {
			target[0] = read[0];
			System.arraycopy(read, 1, target, 1, Math.min(channels, CHANNELS_PER_STORE));
		}
		for (int i = 1; i < stores.length; i++) {
			boolean next = stores[i].next(read);
			// Every store must end together and agree on the key.
			if (found != next || found && target[0] != read[0])
				throw new IllegalStateException("Structural count channel chunks lost their shared group order");
			if (found) {
				int from = i * CHANNELS_PER_STORE;
				System.arraycopy(read, 1, target, 1 + from, Math.min(CHANNELS_PER_STORE, channels - from));
			}
		}
		return found;
	}

	/**
	 * Finishes the input, so no more adds are accepted. The columns are the key name followed by
	 * the channel names, in order.
	 */
	NativeResultCursor results(String keyName, String... channelNames) {
		if (channelNames.length != channels)
			throw new IllegalArgumentException("Wrong structural result schema");
		finish();
		String[] names = new String[channels + 1];
		names[0] = keyName;
		System.arraycopy(channelNames, 0, names, 1, channels);
		NativeResultRow.Schema schema = new NativeResultRow.Schema(names);
		long[] output = new long[channels + 1];
		return new NativeResultCursor() {
			@Override
			public NativeResultRow next() {
				synchronized (advanceLock) {
					if (terminalFailure != null) {
						NativeContextClosingIteration.throwFailure(terminalFailure);
					}
					if (closed)
						return null;
					try {
						// Releases the previous row's reservation before advancing, so only the
						// latest row stays accounted.
						memory.release(rowBytes);
						rowBytes = 0;
						if (!nextCounts(output)) {
							// Exhaustion closes all resources, so later calls return null.
							closeCompleted();
							return null;
						}
						NativeResultCell[] cells = new NativeResultCell[names.length];
						// Integer keys are emitted as integer literals; RDF keys are resolved back
						// from the private context.
						Value key = integerKeys
								? SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(output[0]))
								: keyValue(output[0]);
						cells[0] = key == null ? NativeResultCell.unbound() : NativeResultCell.term(key);
						// Estimates 128 bytes plus 64 per cell plus each retained value. One
						// channel starts at 128 + 128 = 256 bytes.
						long bytes = Math.addExact(128L + 64L * cells.length, key == null ? 0L
								: NativeRuntimeValueTable.retainedValueBytes(key, 0));
						for (int i = 0; i < channels; i++) {
							Value count = SimpleValueFactory.getInstance()
									.createLiteral(BigInteger.valueOf(output[i + 1]));
							cells[i + 1] = NativeResultCell.term(count);
							bytes = Math.addExact(bytes, NativeRuntimeValueTable.retainedValueBytes(count, 0));
						}
						memory.reserve(bytes);
						rowBytes = bytes;
						cancellation.check();
						return new NativeResultRow(schema, cells);
					} catch (Throwable failure) {
						// Remembered before closing, so every later next() rethrows the same
						// failure.
						terminalFailure = failure;
						NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
						throw new AssertionError("unreachable");
					}
				}
			}

			@Override
			public NativeExecutionContext executionContext() {
				return owner;
			}

			@Override
			public NativeCancellationToken cancellation() {
				return cancellation;
			}

			@Override
			public void close() {
				// Closing the cursor closes the whole accumulator.
				NativeStructuralCounts.this.close();
			}
		};
	}

	private void checkWritable() {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		// Any add after finish or close is rejected.
		if (closed || finished)
			throw new QueryEvaluationException("Structural count input is closed");
	}

	@Override
	public void close() {
		if (!closed) {
			cancellation.requestCancellation();
			// Cancel first so an advancing cursor stops, then release the resources under the advance lock.
			synchronized (advanceLock) {
				closeCompleted();
			}
		}
	}

	/**
	 * Marks closed first, so repeated calls do nothing. It then closes stores, dictionary, value
	 * context, memory and an owned owner in that order, chaining failures so each close is
	 * attempted.
	 */
	private void closeCompleted() {
		if (!closed) {
			closed = true;
			Throwable failure = null;
			for (NativeCountGroupStore store : stores) {
				failure = KernelRuntime.closeResource(store, failure);
			}
			failure = KernelRuntime.closeResource(dictionary == null ? null : dictionary::close, failure);
			failure = KernelRuntime.closeResource(values, failure);
			failure = KernelRuntime.closeResource(memory, failure);
			if (ownsOwner) {
				failure = KernelRuntime.closeResource(owner, failure);
			}
			if (failure != null) {
				// The first close failure becomes terminal only if no earlier failure was
				// recorded.
				if (terminalFailure == null)
					terminalFailure = failure;
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}
}

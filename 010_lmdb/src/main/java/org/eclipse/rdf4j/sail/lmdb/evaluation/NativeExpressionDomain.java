/*
 * Memoizes scalar expression results within one query evaluation. The key is the term ids in the
 * slots the expression reads, so a repeated tuple skips re-evaluation. The static truth, id and
 * value entry points first decide whether caching applies. They then get a per-worker Scope, which
 * lazily creates one domain per recipe or policy owner, all charged to a shared query memory
 * ledger. Each domain either keeps only the last tuple, or keeps a linear-probing hash table that
 * spills to a payload file plus an on-disk index when its memory budget is exceeded. Membership
 * reuses the hashed store as an exact set of id tuples, and any failure closes a domain and is
 * rethrown on every later call.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongConsumer;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class NativeExpressionDomain implements AutoCloseable {
	/**
	 * Reserved from the ledger by every domain before it may be used, and subtracted from maxBytes
	 * when sizing the table and the in-memory outcomes.
	 */
	private static final long WORKSPACE_BYTES = 4096L;
	/**
	 * Reserved once per Scope for its domain map; when the ledger refuses it, the Scope keeps no
	 * map and every lookup falls back to uncached evaluation.
	 */
	private static final long SCOPE_STRUCTURAL_BYTES = 1072L;
	/**
	 * Sentinel that lookups return for an absent tuple, kept distinct from a cached null value
	 * outcome.
	 */
	private static final Object MISSING = new Object();

	/**
	 * Chooses which evaluator interface compute casts to, and how outcomes are sized, written to
	 * and read from a spill file.
	 */
	private enum Kind {
		TRUTH,
		ID,
		VALUE
	}

	/**
	 * Suffixes are combined as "nativeRowTermDomain" + name + "Actual", e.g.
	 * nativeRowTermDomainHitsActual, the same names that uncached and Scope.publish add to.
	 */
	private static final String[] METRICS = {
			"InputRows", "Evaluations", "Hits", "Spills", "Refusals", "Uncached", "LastTuple", "Hashed",
			"IoReads", "IoWrites", "IoReadBytes", "IoWriteBytes" };

	/**
	 * Registers every metric on the target, but only when runtime telemetry is enabled for it.
	 */
	static void initializeMetrics(TupleExpr target) {
		if (LmdbNativeExplain.runtimeTelemetryEnabled(target)) {
			for (String metric : METRICS) {
				LmdbNativeExplain.initializeRuntimeMetric(
						target,
						"nativeRowTermDomain" + metric + "Actual");
			}
		}
	}

	/**
	 * Backed by a LongAdder so many worker threads can increment cheaply; get sums the cells and
	 * may miss increments racing with it.
	 */
	static final class DiagnosticCounter {
		private final LongAdder count = new LongAdder();

		void increment() {
			count.increment();
		}

		long get() {
			return count.sum();
		}
	}

	/**
	 * Process-wide counters shared by all domains, unlike the per-domain fields that Scope.publish
	 * reports.
	 */
	static final DiagnosticCounter EVALUATIONS = new DiagnosticCounter();
	static final DiagnosticCounter HITS = new DiagnosticCounter();
	/**
	 * Process-wide spill-file and I/O tallies, updated by create, delete, readIo and writeIo.
	 */
	static final AtomicLong SPILL_FILES_CREATED = new AtomicLong();
	static final AtomicLong SPILL_FILES_DELETED = new AtomicLong();
	static final AtomicLong IO_READ_OPERATIONS = new AtomicLong();
	static final AtomicLong IO_WRITE_OPERATIONS = new AtomicLong();
	static final AtomicLong IO_READ_BYTES = new AtomicLong();
	static final AtomicLong IO_WRITE_BYTES = new AtomicLong();

	private final Kind kind;
	private final NativeExpressionDomainPolicy.Mode mode;
	private final NativeCancellationToken cancellation;
	private final KernelRuntime.AggregateMemory memory;
	private final long maxBytes;
	/**
	 * Random per-domain starting value for tuple hashes, so slot placement differs between
	 * domains.
	 */
	private final long seed = ThreadLocalRandom.current().nextLong();
	private final boolean admitted;
	/**
	 * Slot indexes the expression reads, in ascending order, taken from the set bits of the
	 * dependency mask.
	 */
	private int[] dependencies;
	/**
	 * Reused buffer holding the current tuple's ids; sameKeys, memorySlot, findDisk and remember
	 * all compare against it or copy from it.
	 */
	private long[] scratch;
	private NativeSpillValueCodec codec;
	/**
	 * Flat key array: slot s holds its tuple at keys[s * dependencies.length] onward.
	 */
	private long[] keys;
	private long[] hashes;
	private Object[] outcomes;
	private boolean[] occupied;
	/**
	 * Zero before the first insert and after a spill; otherwise a power of two, so "& (capacity -
	 * 1)" wraps each probe.
	 */
	private int capacity;
	private int size;
	/**
	 * Ledger bytes currently reserved for the table arrays, released when the table is replaced or
	 * spilled.
	 */
	private long arenaBytes;
	/**
	 * Ledger bytes reserved for outcomes held in memory, or for the single kept outcome in
	 * LAST_TUPLE mode.
	 */
	private long payloadBytes;
	private Path payloadPath;
	private Path indexPath;
	private RandomAccessFile payload;
	private RandomAccessFile index;
	/**
	 * Slot count of the on-disk index; it starts at 64 and only doubles, so it stays a power of
	 * two for masking.
	 */
	private long diskCapacity = 64L;
	private long diskSize;
	private boolean closed;
	private long inputRows;
	private long evaluations;
	private long hits;
	private long ioReads;
	private long ioWrites;
	private long ioReadBytes;
	private long ioWriteBytes;
	/**
	 * Allocated only in LAST_TUPLE mode; holds the ids whose outcome is in previousOutcome while
	 * previousPresent is set.
	 */
	private long[] previousTuple;
	private Object previousOutcome;
	private boolean previousPresent;
	/**
	 * Set once a call fails; every later call rethrows it instead of running against a closed
	 * store.
	 */
	private Throwable terminalFailure;

	/**
	 * Returns null when the row has no execution context. The key combines source, term authority,
	 * current thread and probe attempt, so each worker thread and each attempt gets its own Scope.
	 * When an attempt is active, it is told to discard the Scope from the execution state when the
	 * attempt's state is dropped.
	 */
	static Scope scope(RowState row) {
		SyntheticValueSource source = row.evaluationScope();
		NativeExecutionContext execution = source == null ? null : source
				.executionContext();
		if (execution == null) {
			return null;
		}
		LmdbNativeProbeDeadline attempt = LmdbNativeProbeDeadline
				.currentOrNull();
		ScopeKey key = new ScopeKey(source, row.termAuthority(),
				Thread.currentThread(), attempt);
		Scope scope = execution.nativeState(key,
				() -> new Scope(execution.memoryLedger(),
						execution.cancellation(),
						execution::authoritativeQueryScopedValue,
						row.telemetryTarget));
		if (attempt != null) {
			attempt.retainAttemptState(key,
					() -> execution.discardNativeState(key, scope));
		}
		return scope;
	}

	private record ScopeKey(SyntheticValueSource source,
			NativeTermAuthority authority, Thread worker,
			LmdbNativeProbeDeadline attempt) {
	}

	/**
	 * Typed entry points: each delegates to evaluate and casts the result to its kind's outcome
	 * type.
	 */
	static LmdbNativeTruth truth(LmdbNativeSlotReader row, Object recipe,
			NativeScalarPlan plan, LmdbNativeTruthEvaluator evaluator) {
		return (LmdbNativeTruth) evaluate(row, recipe, plan, Kind.TRUTH,
				evaluator);
	}

	static long id(LmdbNativeSlotReader row, Object recipe,
			NativeScalarPlan plan, LmdbNativeIdEvaluator evaluator) {
		return (Long) evaluate(row, recipe, plan, Kind.ID, evaluator);
	}

	static LmdbNativeValueCodec.DecodedValue value(LmdbNativeSlotReader row,
			Object recipe, NativeScalarPlan plan,
			LmdbNativeValueEvaluator evaluator) {
		return (LmdbNativeValueCodec.DecodedValue) evaluate(row, recipe, plan,
				Kind.VALUE, evaluator);
	}

	/**
	 * Computes directly when there is no plan, when the plan forbids reuse for this scope, or when
	 * any dependency slot holds a summary cell. A policy decision of UNCACHED, a missing Scope or
	 * a refused domain all lead to a counted uncached evaluation.
	 */
	private static Object evaluate(LmdbNativeSlotReader row, Object recipe,
			NativeScalarPlan plan, Kind kind, Object evaluator) {
		checkReader(row);
		if (plan == null || !plan
				.canReuseAcrossSolutions(row.evaluationScope() != null)) {
			return compute(row, kind, evaluator);
		}
		// Visits set bits lowest first: reads & (reads - 1) clears the lowest one, so mask 0b1010
		// checks slot 1, then slot 3.
		for (long reads = plan.dependencyMask(); reads != 0L; reads &= reads
				- 1L) {
			if (row.summaryCell(Long.numberOfTrailingZeros(reads)) != null) {
				return compute(row, kind, evaluator);
			}
		}
		NativeExpressionDomainPolicy.Decision decision = row
				.expressionDomainDecision(recipe, plan);
		if (decision.mode == NativeExpressionDomainPolicy.Mode.UNCACHED) {
			return uncached(row, kind, evaluator);
		}
		Scope scope = row.expressionDomains();
		NativeExpressionDomain domain = scope == null ? null : scope
				.domain(recipe, plan, kind, decision);
		return domain == null
				? uncached(row, kind, evaluator)
				: domain.evaluate(row, evaluator);
	}

	/**
	 * Counts the row as one input, one evaluation and one uncached evaluation against the row's
	 * telemetry target.
	 */
	private static Object uncached(LmdbNativeSlotReader row, Kind kind,
			Object evaluator) {
		LmdbNativeExplain.addRuntimeMetric(row.expressionTelemetryTarget(),
				"nativeRowTermDomainInputRowsActual", 1L);
		LmdbNativeExplain.addRuntimeMetric(row.expressionTelemetryTarget(),
				"nativeRowTermDomainEvaluationsActual", 1L);
		LmdbNativeExplain.addRuntimeMetric(row.expressionTelemetryTarget(),
				"nativeRowTermDomainUncachedActual", 1L);
		return compute(row, kind, evaluator);
	}

	/**
	 * Checks the row's own cancellation token when it has one, then polls the probe deadline.
	 */
	static void checkReader(LmdbNativeSlotReader row) {
		NativeCancellationToken cancellation = row.expressionCancellation();
		if (cancellation != null) {
			cancellation.check();
		}
		LmdbNativeProbeDeadline.poll(0);
	}

	/**
	 * The switch covers every Kind. The reader is checked again afterwards, so a cancellation or
	 * deadline raised during evaluation surfaces before the result is used.
	 */
	private static Object compute(LmdbNativeSlotReader row, Kind kind,
			Object evaluator) {
		EVALUATIONS.increment();
		Object result;
		result = switch (kind) {
		case TRUTH -> ((LmdbNativeTruthEvaluator) evaluator).eval(row);
		case ID -> ((LmdbNativeIdEvaluator) evaluator).eval(row);
		case VALUE -> ((LmdbNativeValueEvaluator) evaluator).eval(row);
		};
		checkReader(row);
		return result;
	}

	/**
	 * Holds the domains of one worker within an evaluation. Its methods that read or change the
	 * domain map are synchronized, and its ledger view is closed last.
	 */
	static final class Scope implements AutoCloseable {
		private final LmdbQueryMemoryManager.QueryLedger ledger;
		private final NativeCancellationToken cancellation;
		private final UnaryOperator<Value> representative;
		private final KernelRuntime.AggregateMemory memory;
		private final TupleExpr telemetryTarget;
		/**
		 * Identity-keyed, so two equal but distinct recipe objects get separate domains; a null
		 * value records a refused domain.
		 */
		private Map<Object, NativeExpressionDomain> domains;
		/**
		 * Number of map entries already paid for at 128 bytes each; a new key beyond that count
		 * needs another reservation.
		 */
		private int paidIndexEntries;
		private boolean closed;

		Scope(LmdbQueryMemoryManager.QueryLedger ledger,
				NativeCancellationToken cancellation,
				UnaryOperator<Value> representative, TupleExpr telemetryTarget) {
			this.ledger = ledger;
			this.cancellation = cancellation;
			this.representative = representative;
			this.telemetryTarget = telemetryTarget;
			memory = KernelRuntime.AggregateMemory.forLedger(ledger);
			if (memory.tryReserve(SCOPE_STRUCTURAL_BYTES)) {
				domains = new IdentityHashMap<>(16);
			}
		}

		/**
		 * Throws once closed. The key is the policy owner when given, else the recipe, and a
		 * policy Entry bound to another Scope yields null. A domain the ledger refuses is closed,
		 * counted as a refusal and stored as null, so containsKey stops later rows from retrying
		 * its creation.
		 */
		synchronized NativeExpressionDomain domain(Object recipe,
				NativeScalarPlan plan, Kind kind,
				NativeExpressionDomainPolicy.Decision decision) {
			if (closed) {
				throw new IllegalStateException(
						"Expression domains belong to a closed evaluation");
			}
			cancellation.check();
			if (domains == null) {
				return null;
			}
			Object key = decision.owner == null ? recipe : decision.owner;
			if (key instanceof NativeExpressionDomainPolicy.Entry entry
					&& entry.scope != null
					&& entry.scope != this) {
				return null;
			}
			NativeExpressionDomain domain = domains.get(key);
			if (domain == null && !domains.containsKey(key)) {
				if (domains.size() >= paidIndexEntries) {
					if (!memory.tryReserve(128L)) {
						return null;
					}
					paidIndexEntries++;
				}
				domain = new NativeExpressionDomain(plan, kind, decision.mode,
						ledger, cancellation, representative);
				if (!domain.admitted) {
					domain.close();
					domain = null;
					LmdbNativeExplain.addRuntimeMetric(telemetryTarget,
							"nativeRowTermDomainRefusalsActual", 1L);
				}
				domains.put(key, domain);
				if (key instanceof NativeExpressionDomainPolicy.Entry entry) {
					entry.scope = this;
				}
			}
			return domain;
		}

		/**
		 * Detaches the entry from this Scope; a live domain has its metrics published before it is
		 * closed.
		 */
		synchronized void release(NativeExpressionDomainPolicy.Entry entry) {
			NativeExpressionDomain domain = domains == null ? null
					: domains.remove(entry);
			entry.scope = null;
			if (domain != null) {
				publish(domain);
				domain.close();
			}
		}

		/**
		 * Spills reports 1 for a domain that created a payload file, else 0. The input rows are
		 * also added to either the LastTuple or the Hashed total, chosen by mode.
		 */
		private void publish(NativeExpressionDomain domain) {
			LmdbNativeExplain.addRuntimeMetric(telemetryTarget,
					"nativeRowTermDomainInputRowsActual", domain.inputRows);
			LmdbNativeExplain.addRuntimeMetric(telemetryTarget,
					"nativeRowTermDomainEvaluationsActual", domain.evaluations);
			LmdbNativeExplain.addRuntimeMetric(telemetryTarget,
					"nativeRowTermDomainHitsActual", domain.hits);
			LmdbNativeExplain.addRuntimeMetric(telemetryTarget,
					"nativeRowTermDomainSpillsActual",
					domain.payloadPath == null ? 0L : 1L);
			LmdbNativeExplain.addRuntimeMetric(telemetryTarget,
					"nativeRowTermDomainIoReadsActual", domain.ioReads);
			LmdbNativeExplain.addRuntimeMetric(telemetryTarget,
					"nativeRowTermDomainIoWritesActual", domain.ioWrites);
			LmdbNativeExplain.addRuntimeMetric(telemetryTarget,
					"nativeRowTermDomainIoReadBytesActual",
					domain.ioReadBytes);
			LmdbNativeExplain.addRuntimeMetric(telemetryTarget,
					"nativeRowTermDomainIoWriteBytesActual",
					domain.ioWriteBytes);
			String mode = domain.mode == NativeExpressionDomainPolicy.Mode.LAST_TUPLE
					? "LastTuple"
					: "Hashed";
			LmdbNativeExplain.addRuntimeMetric(telemetryTarget,
					"nativeRowTermDomain" + mode + "Actual",
					domain.inputRows);
		}

		@Override
		public synchronized void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			if (domains != null) {
				for (Map.Entry<Object, NativeExpressionDomain> entry : domains
						.entrySet()) {
					NativeExpressionDomain domain = entry.getValue();
					if (entry.getKey() instanceof NativeExpressionDomainPolicy.Entry input) {
						input.scope = null;
					}
					if (domain != null) {
						publish(domain);
					}
					failure = KernelRuntime.closeResource(domain, failure);
				}
				domains.clear();
			}
			failure = KernelRuntime.closeResource(memory, failure);
			throwIfFailed(failure);
		}
	}

	private NativeExpressionDomain(NativeScalarPlan plan, Kind kind,
			NativeExpressionDomainPolicy.Mode mode,
			LmdbQueryMemoryManager.QueryLedger ledger,
			NativeCancellationToken cancellation,
			UnaryOperator<Value> representative) {
		this(plan.dependencyMask(), kind, mode, ledger, cancellation,
				representative);
	}

	/**
	 * Reserves WORKSPACE_BYTES first. When that is refused, admitted stays false, no buffers are
	 * built, and the caller must close the domain.
	 */
	private NativeExpressionDomain(long dependencyMask, Kind kind,
			NativeExpressionDomainPolicy.Mode mode,
			LmdbQueryMemoryManager.QueryLedger ledger,
			NativeCancellationToken cancellation,
			UnaryOperator<Value> representative) {
		this.kind = kind;
		this.mode = mode;
		this.cancellation = cancellation;
		this.memory = KernelRuntime.AggregateMemory.forLedger(ledger);
		this.maxBytes = NativeCountGroupStore.configuredMaxBytes();
		this.admitted = memory.tryReserve(WORKSPACE_BYTES);
		if (admitted) {
			// Example: mask 0b101 gives dependencies {0, 2} and a two-long scratch buffer.
			dependencies = new int[Long.bitCount(dependencyMask)];
			int position = 0;
			for (long reads = dependencyMask; reads != 0L; reads &= reads
					- 1L) {
				dependencies[position++] = Long
						.numberOfTrailingZeros(reads);
			}
			scratch = new long[dependencies.length];
			if (mode == NativeExpressionDomainPolicy.Mode.LAST_TUPLE) {
				previousTuple = new long[dependencies.length];
			}
			// Codec for VALUE outcomes written to the spill file; it polls the probe deadline
			// while it works.
			codec = new NativeSpillValueCodec(cancellation, representative,
					() -> LmdbNativeProbeDeadline.poll(0));
		}
	}

	/**
	 * Exact set of fixed-width id tuples built on a HASHED ID domain: the tuple is the key and the
	 * representative id is the stored outcome. Construction throws AllocationDeniedException when
	 * the workspace can't be reserved.
	 */
	static final class Membership implements AutoCloseable {
		private final NativeExpressionDomain store;
		private long size;

		Membership(int width, LmdbQueryMemoryManager.QueryLedger ledger,
				NativeCancellationToken cancellation) {
			if (width < 0 || width > Long.SIZE) {
				throw new IllegalArgumentException(
						"Invalid exact tuple width");
			}
			// Width w maps to the first w slots, e.g. 3 gives mask 0b111. Width 64 needs -1,
			// because shifting a long by 64 leaves it unchanged.
			long mask = width == Long.SIZE ? -1L : (1L << width) - 1L;
			store = new NativeExpressionDomain(mask, Kind.ID,
					NativeExpressionDomainPolicy.Mode.HASHED, ledger,
					cancellation, UnaryOperator.identity());
			if (!store.admitted) {
				store.close();
				throw new KernelRuntime.AllocationDeniedException();
			}
		}

		/**
		 * Returns true only for a tuple not seen before; the size counter throws
		 * ArithmeticException rather than wrap.
		 */
		boolean add(long[] exactKey, long representativeId) {
			boolean fresh = store.addMember(exactKey, representativeId);
			if (fresh) {
				size = Math.addExact(size, 1L);
			}
			return fresh;
		}

		long size() {
			return size;
		}

		/**
		 * Visits ids in table slot order in memory, or index slot order after a spill, not in
		 * insertion order.
		 */
		void forEachId(LongConsumer consumer) {
			store.forEachMember(consumer);
		}

		@Override
		public void close() {
			store.close();
		}
	}

	/**
	 * A width mismatch is rejected before the try and leaves the store usable. Otherwise the tuple
	 * is hashed exactly as in evaluate and looked up in whichever store is active, and
	 * representativeId is stored only when the tuple is absent. Any failure inside the try closes
	 * the store for good.
	 */
	private synchronized boolean addMember(long[] exactKey,
			long representativeId) {
		checkAvailable();
		if (exactKey.length != scratch.length) {
			throw new IllegalArgumentException(
					"Exact tuple width differs from membership recipe");
		}
		try {
			check();
			long hash = seed;
			for (int position = 0; position < scratch.length; position++) {
				poll(position);
				scratch[position] = exactKey[position];
				hash = mix(hash ^ mix(exactKey[position]));
			}
			if ((payload == null
					? findMemory(hash)
					: findDisk(hash)) != MISSING) {
				check();
				return false;
			}
			remember(hash, representativeId);
			check();
			return true;
		} catch (Throwable failure) {
			failMembership(failure);
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * In memory, each occupied slot's outcome is passed straight to the consumer. On disk, each
	 * used index slot points at a record, and the seek skips the record's hash and key longs to
	 * reach the stored id.
	 */
	private synchronized void forEachMember(LongConsumer consumer) {
		checkAvailable();
		try {
			if (payload == null) {
				for (int slot = 0; slot < capacity; slot++) {
					poll(slot);
					if (occupied[slot]) {
						consumer.accept((Long) outcomes[slot]);
					}
				}
			} else {
				for (long slot = 0; slot < diskCapacity; slot++) {
					poll((int) slot);
					long offset = entry(index, slot);
					if (offset != 0L) {
						// Offsets are stored plus one. For two-wide keys, the id sits at offset -
						// 1 + 8 * 3, i.e. 24 bytes into the record.
						payload.seek(offset - 1L + Long.BYTES
								* (1L + scratch.length));
						consumer.accept((Long) readOutcome());
						readIo(Long.BYTES);
					}
				}
			}
			check();
		} catch (Throwable failure) {
			failMembership(failure);
		}
	}

	/**
	 * Rethrows a recorded failure before checking for closure, so callers see the original cause.
	 */
	private void checkAvailable() {
		if (terminalFailure != null) {
			NativeContextClosingIteration.throwFailure(terminalFailure);
		}
		if (closed) {
			throw new IllegalStateException("Exact tuple domain is closed");
		}
	}

	/**
	 * Wraps spill IOExceptions, closes the store, and keeps any close failure together with the
	 * original before throwing.
	 */
	private void failMembership(Throwable failure) {
		if (failure instanceof IOException io) {
			failure = new java.io.UncheckedIOException(
					"Exact membership spill failed", io);
		}
		terminalFailure = retainCleanup(failure,
				KernelRuntime.closeResource(this, null));
		NativeContextClosingIteration.throwFailure(terminalFailure);
	}

	/**
	 * Once spilled, every new outcome goes to disk. Otherwise the table must be able to grow, and
	 * the outcome must fit under maxBytes after the workspace, table and earlier outcomes, and
	 * also in the ledger. If any test fails, including a negative size, the whole table moves to
	 * disk first and the outcome is appended there.
	 */
	private void remember(long hash, Object outcome) throws IOException {
		if (payload != null) {
			appendDisk(hash, scratch, 0, outcome);
			return;
		}
		long bytes = outcomeBytes(outcome);
		if (bytes >= 0 && ensureCapacity()
				&& bytes <= maxBytes - WORKSPACE_BYTES - arenaBytes
						- payloadBytes
				&& memory.tryReserve(bytes)) {
			payloadBytes += bytes;
			// memorySlot stops at the first empty slot here, because the tuple was just found
			// absent.
			int slot = memorySlot(hash);
			System.arraycopy(scratch, 0, keys, slot * dependencies.length,
					dependencies.length);
			hashes[slot] = hash;
			outcomes[slot] = outcome;
			occupied[slot] = true;
			size++;
			return;
		}
		spill();
		appendDisk(hash, scratch, 0, outcome);
	}

	/**
	 * LAST_TUPLE compares only with the previous miss's ids, while HASHED looks in the table or,
	 * after a spill, on disk. A miss computes the outcome and stores it according to mode, and a
	 * hit returns the stored outcome after rechecking cancellation.
	 */
	private synchronized Object evaluate(LmdbNativeSlotReader row, Object evaluator) {
		if (terminalFailure != null) {
			NativeContextClosingIteration.throwFailure(terminalFailure);
		}
		if (closed) {
			throw new IllegalStateException("Expression domain is closed");
		}
		try {
			check();
			inputRows++;
			long hash = seed;
			for (int position = 0; position < dependencies.length; position++) {
				long id = row.id(dependencies[position]);
				scratch[position] = id;
				hash = mix(hash ^ mix(id));
			}
			// LAST_TUPLE hits only when a previous outcome was kept and its ids equal scratch.
			Object found = mode == NativeExpressionDomainPolicy.Mode.LAST_TUPLE
					? previousPresent && sameKeys(previousTuple, 0)
							? previousOutcome
							: MISSING
					: payload == null ? findMemory(hash) : findDisk(hash);
			if (found != MISSING) {
				check();
				checkReader(row);
				HITS.increment();
				hits++;
				return found;
			}
			evaluations++;
			Object outcome = compute(row, kind, evaluator);
			check();
			checkReader(row);
			if (mode == NativeExpressionDomainPolicy.Mode.LAST_TUPLE) {
				rememberLast(outcome);
			} else {
				remember(hash, outcome);
			}
			return outcome;
		} catch (Throwable e) {
			// A cancellation raised by the row's own token while the domain's token is still live
			// is rethrown untouched, so the shared domain stays open for other rows. Every other
			// failure closes the domain and is kept as terminal.
			Throwable failure = e;
			NativeCancellationToken local = row.expressionCancellation();
			if (failure instanceof KernelQueryCancelledException cancelled
					&& local != null && local != cancellation
					&& (cancelled == KernelQueryCancelledException.INSTANCE
							|| cancelled.observedBy(local))
					&& local.isCancellationRequested()
					&& !cancellation.isCancellationRequested()) {
				throw cancelled;
			}
			if (failure instanceof IOException io) {
				failure = new java.io.UncheckedIOException(
						"Expression-domain spill failed", io);
			}
			Throwable cleanup = KernelRuntime.closeResource(this, null);
			Throwable retained = retainCleanup(failure, cleanup);
			terminalFailure = retained;
			NativeContextClosingIteration.throwFailure(retained);
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * Drops the previous entry and its reservation first, so a refused reservation leaves nothing
	 * cached and the next row recomputes. For example, an ID outcome needs 24 bytes and is not
	 * kept when maxBytes minus the workspace is smaller.
	 */
	private void rememberLast(Object outcome) {
		previousPresent = false;
		previousOutcome = null;
		memory.release(payloadBytes);
		payloadBytes = 0L;
		long bytes = outcomeBytes(outcome);
		if (bytes < 0 || bytes > maxBytes - WORKSPACE_BYTES
				|| !memory.tryReserve(bytes)) {
			return;
		}
		payloadBytes = bytes;
		System.arraycopy(scratch, 0, previousTuple, 0, dependencies.length);
		previousOutcome = outcome;
		previousPresent = true;
	}

	/**
	 * A zero capacity means nothing is stored yet, and occupied is still null.
	 */
	private Object findMemory(long hash) {
		if (capacity == 0) {
			return MISSING;
		}
		int slot = memorySlot(hash);
		return occupied[slot] ? outcomes[slot] : MISSING;
	}

	/**
	 * Linear probing from the low hash bits. It returns the slot holding the same hash and ids, or
	 * the first empty slot, and it ends because ensureCapacity keeps at least a quarter of the
	 * slots free.
	 */
	private int memorySlot(long hash) {
		int slot = ((int) hash) & (capacity - 1);
		int ticks = 0;
		while (occupied[slot]) {
			poll(ticks);
			if (hashes[slot] == hash
					&& sameKeys(keys, slot * dependencies.length)) {
				break;
			}
			slot = (slot + 1) & (capacity - 1);
			ticks++;
		}
		return slot;
	}

	/**
	 * Compares scratch with the dependencies.length ids that start at offset in candidate.
	 */
	private boolean sameKeys(long[] candidate, int offset) {
		for (int position = 0; position < dependencies.length; position++) {
			if (candidate[offset + position] != scratch[position]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The table has room while size is below three quarters of capacity: 16 slots hold 12 entries,
	 * and the 13th insert doubles the table to 32. Each slot is charged two longs, one byte and a
	 * long per key id, plus 256 bytes in total; with two dependencies, 16 slots cost 256 + 16 * 33
	 * = 784 bytes. Returns false when the budget or the ledger refuses.
	 */
	private boolean ensureCapacity() {
		if (capacity != 0 && size < capacity - (capacity >>> 2)) {
			return true;
		}
		int replacement = capacity == 0 ? 16 : Math.multiplyExact(capacity, 2);
		long bytes = 256L + replacement
				* (2L * Long.BYTES + Byte.BYTES
						+ Long.BYTES * dependencies.length);
		if (bytes > maxBytes - WORKSPACE_BYTES - arenaBytes - payloadBytes
				|| !memory.tryReserve(bytes)) {
			return false;
		}
		// The new arrays are reserved before the old reservation is released, so both are charged
		// briefly. Reinsertion needs no key comparison, since old entries are all distinct.
		long[] oldKeys = keys;
		long[] oldHashes = hashes;
		Object[] oldOutcomes = outcomes;
		boolean[] oldOccupied = occupied;
		int oldCapacity = capacity;
		long oldBytes = arenaBytes;
		keys = new long[Math.multiplyExact(replacement, dependencies.length)];
		hashes = new long[replacement];
		outcomes = new Object[replacement];
		occupied = new boolean[replacement];
		capacity = replacement;
		arenaBytes = bytes;
		for (int old = 0; old < oldCapacity; old++) {
			poll(old);
			if (oldOccupied[old]) {
				int slot = (int) oldHashes[old] & (capacity - 1);
				while (occupied[slot]) {
					slot = (slot + 1) & (capacity - 1);
				}
				System.arraycopy(oldKeys, old * dependencies.length, keys,
						slot * dependencies.length, dependencies.length);
				hashes[slot] = oldHashes[old];
				outcomes[slot] = oldOutcomes[old];
				occupied[slot] = true;
			}
		}
		memory.release(oldBytes);
		return true;
	}

	/**
	 * Ledger charge per outcome: nothing for a truth value, 24 bytes for an id, the owned bytes
	 * for a decoded value, and nothing for null.
	 */
	private long outcomeBytes(Object outcome) {
		return switch (kind) {
		case TRUTH -> 0L;
		case ID -> Long.BYTES * 3L;
		case VALUE -> outcome == null ? 0L
				: ((LmdbNativeValueCodec.DecodedValue) outcome).ownedBytes();
		};
	}

	/**
	 * Creates the payload and index temp files and sizes the index to diskCapacity slots. It then
	 * copies every table entry to disk, drops the table and returns all its ledger bytes; from
	 * then on, lookups and inserts use the files only.
	 */
	private void spill() throws IOException {
		try (NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent
				.start("spill", cancellation)) {
			payloadPath = create("payload");
			indexPath = create("index");
			payload = new RandomAccessFile(payloadPath.toFile(), "rw");
			index = new RandomAccessFile(indexPath.toFile(), "rw");
			resizeIndex(index, diskCapacity * Long.BYTES);
			for (int slot = 0; slot < capacity; slot++) {
				poll(slot);
				if (occupied[slot]) {
					appendDisk(hashes[slot], keys, slot * dependencies.length,
							outcomes[slot]);
				}
			}
			keys = null;
			hashes = null;
			outcomes = null;
			occupied = null;
			memory.release(arenaBytes + payloadBytes);
			payloadBytes = 0L;
			arenaBytes = 0L;
			size = 0;
			capacity = 0;
			phase.complete();
		}
	}

	/**
	 * Probes index slots from the hash's low bits until it meets an empty slot. Each candidate
	 * record is read hash first, then its ids, and the I/O tally counts the bytes actually read,
	 * including a partial read on a mismatch.
	 */
	private Object findDisk(long hash) throws IOException {
		long slot = hash & (diskCapacity - 1L);
		int ticks = 0;
		for (;;) {
			poll(ticks);
			long offset = entry(index, slot);
			// Zero marks an empty slot, which is why offsets are stored plus one.
			if (offset == 0L) {
				return MISSING;
			}
			payload.seek(offset - 1L);
			long start = payload.getFilePointer();
			try {
				if (payload.readLong() == hash) {
					boolean same = true;
					for (int position = 0; position < dependencies.length; position++) {
						same &= payload.readLong() == scratch[position];
					}
					if (same) {
						return readOutcome();
					}
				}
			} finally {
				readIo(payload.getFilePointer() - start);
			}
			slot = (slot + 1L) & (diskCapacity - 1L);
			ticks++;
		}
	}

	/**
	 * Record layout is the hash, one long per dependency, then the outcome. The index grows first
	 * once it is three quarters full, e.g. at 48 of 64 slots. The index slot is written only after
	 * the record and a cancellation check.
	 */
	private void appendDisk(long hash, long[] tuple, int from,
			Object outcome) throws IOException {
		if (diskSize >= diskCapacity - (diskCapacity >>> 2)) {
			growDisk();
		}
		long offset = payload.length();
		payload.seek(offset);
		try {
			payload.writeLong(hash);
			for (int position = 0; position < dependencies.length; position++) {
				payload.writeLong(tuple[from + position]);
			}
			writeOutcome(outcome);
		} finally {
			writeIo(payload.getFilePointer() - offset);
		}
		check();
		writeEntry(index, freeSlot(index, diskCapacity, hash), offset + 1L);
		diskSize++;
	}

	/**
	 * A truth value writes its ordinal byte and an id writes the long. A value writes tag 0 for
	 * null, 1 for error, or 2 followed by the codec's encoding.
	 */
	private void writeOutcome(Object outcome) throws IOException {
		switch (kind) {
		case TRUTH -> payload.writeByte(((LmdbNativeTruth) outcome).ordinal());
		case ID -> payload.writeLong((Long) outcome);
		case VALUE -> {
			LmdbNativeValueCodec.DecodedValue decoded = (LmdbNativeValueCodec.DecodedValue) outcome;
			payload.writeByte(decoded == null ? 0
					: decoded.error() ? 1 : 2);
			if (decoded != null && !decoded.error()) {
				codec.write(payload,
						LmdbNativeValueCodec.toValue(decoded));
			}
		}
		}
	}

	/**
	 * Mirror of writeOutcome; an unknown value tag throws IOException.
	 */
	private Object readOutcome() throws IOException {
		return switch (kind) {
		case TRUTH -> LmdbNativeTruth.values()[payload.readUnsignedByte()];
		case ID -> payload.readLong();
		case VALUE -> {
			int type = payload.readUnsignedByte();
			yield switch (type) {
			case 0 -> null;
			case 1 -> LmdbNativeValueCodec.DecodedValue.ERROR;
			case 2 -> LmdbNativeValueCodec.fromValue(codec.read(payload));
			default -> throw new IOException("Invalid expression-domain outcome");
			};
		}
		};
	}

	/**
	 * Builds a doubled index in a new temp file by reading each stored record's hash and
	 * reinserting its offset, then swaps it in and deletes the old file. If the swap was not
	 * reached, the replacement is closed and deleted. IOExceptions are rethrown unchanged, so
	 * callers convert them like other spill errors.
	 */
	private void growDisk() throws IOException {
		long replacementCapacity = Math.multiplyExact(diskCapacity, 2L);
		Path replacementPath = create("index");
		RandomAccessFile replacement = null;
		boolean published = false;
		Throwable failure = null;
		try {
			replacement = new RandomAccessFile(replacementPath.toFile(), "rw");
			resizeIndex(replacement,
					Math.multiplyExact(replacementCapacity, Long.BYTES));
			for (long slot = 0; slot < diskCapacity; slot++) {
				poll((int) slot);
				long offset = entry(index, slot);
				if (offset != 0L) {
					payload.seek(offset - 1L);
					long hash = payload.readLong();
					readIo(Long.BYTES);
					writeEntry(replacement,
							freeSlot(replacement, replacementCapacity, hash),
							offset);
				}
			}
			RandomAccessFile old = index;
			Path oldPath = indexPath;
			index = replacement;
			indexPath = replacementPath;
			diskCapacity = replacementCapacity;
			published = true;
			Throwable released = KernelRuntime.closeResource(old, null);
			throwIfFailed(delete(oldPath, released));
		} catch (Throwable problem) {
			failure = problem;
		}
		if (!published) {
			failure = retainCleanup(failure,
					KernelRuntime.closeResource(replacement, null));
			failure = delete(replacementPath, failure);
		}
		if (failure instanceof IOException io) {
			throw io;
		}
		throwIfFailed(failure);
	}

	/**
	 * Linear probe for the first zero entry; length must be a power of two for the mask to wrap.
	 */
	private long freeSlot(RandomAccessFile file, long length, long hash)
			throws IOException {
		long slot = hash & (length - 1L);
		int ticks = 0;
		while (entry(file, slot) != 0L) {
			poll(ticks);
			slot = (slot + 1L) & (length - 1L);
			ticks++;
		}
		return slot;
	}

	/**
	 * Index slots are 8-byte longs at slot * 8; each access counts as one I/O.
	 */
	private long entry(RandomAccessFile file, long slot)
			throws IOException {
		file.seek(Math.multiplyExact(slot, Long.BYTES));
		long result = file.readLong();
		readIo(Long.BYTES);
		return result;
	}

	private void writeEntry(RandomAccessFile file, long slot, long offset)
			throws IOException {
		file.seek(Math.multiplyExact(slot, Long.BYTES));
		file.writeLong(offset);
		writeIo(Long.BYTES);
	}

	/**
	 * Counts only the bytes added by the resize as written.
	 */
	private void resizeIndex(RandomAccessFile file, long bytes)
			throws IOException {
		long previous = file.length();
		file.setLength(bytes);
		writeIo(Math.max(0L, bytes - previous));
	}

	/**
	 * Updates both this domain's tallies and the process-wide ones.
	 */
	private void readIo(long bytes) {
		ioReads++;
		ioReadBytes += bytes;
		IO_READ_OPERATIONS.incrementAndGet();
		IO_READ_BYTES.addAndGet(bytes);
	}

	private void writeIo(long bytes) {
		ioWrites++;
		ioWriteBytes += bytes;
		IO_WRITE_OPERATIONS.incrementAndGet();
		IO_WRITE_BYTES.addAndGet(bytes);
	}

	/**
	 * Xor-shift and multiply steps spread the id bits, so the low bits used for slot masking
	 * depend on the whole value.
	 */
	private static long mix(long value) {
		value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
		value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
		return value ^ (value >>> 31);
	}

	/**
	 * Creates a file in the default temp directory and counts each creation.
	 */
	private static Path create(String kind) throws IOException {
		Path path = Files.createTempFile("rdf4j-lmdb-expression-" + kind + "-",
				".spill");
		SPILL_FILES_CREATED.incrementAndGet();
		return path;
	}

	/**
	 * check tests the domain's token and the probe deadline outright, while poll passes its loop
	 * counter to both.
	 */
	private void check() {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
	}

	private void poll(int ticks) {
		cancellation.poll(ticks);
		LmdbNativeProbeDeadline.poll(ticks);
	}

	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		keys = null;
		hashes = null;
		outcomes = null;
		occupied = null;
		previousTuple = null;
		previousOutcome = null;
		Throwable failure = KernelRuntime.closeResource(payload, null);
		failure = KernelRuntime.closeResource(index, failure);
		failure = delete(payloadPath, failure);
		failure = delete(indexPath, failure);
		failure = KernelRuntime.closeResource(memory, failure);
		throwIfFailed(failure);
	}

	private static void throwIfFailed(Throwable failure) {
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	/**
	 * Returns failure unchanged when cleanup succeeded. When the failure is the deadline
	 * singleton, a real failure found in the cleanup takes precedence, with the deadline added as
	 * suppressed; otherwise closeResource merges the cleanup failure into the original.
	 */
	private static Throwable retainCleanup(Throwable failure,
			Throwable cleanup) {
		if (cleanup == null) {
			return failure;
		}
		if (failure == LmdbNativeProbeDeadlineExceeded.INSTANCE) {
			Throwable real = LmdbNativeParallelKernelAggregate
					.realFailureInControlGraph(cleanup);
			if (real != null) {
				real.addSuppressed(failure);
				return real;
			}
			return failure;
		}
		return KernelRuntime.closeResource(() -> throwIfFailed(cleanup),
				failure);
	}

	/**
	 * Deletes an existing spill file and counts it; a delete error is merged into the incoming
	 * failure instead of replacing it.
	 */
	private static Throwable delete(Path path, Throwable failure) {
		try {
			if (path != null && Files.deleteIfExists(path)) {
				SPILL_FILES_DELETED.incrementAndGet();
			}
		} catch (IOException cleanup) {
			failure = retainCleanup(failure,
					new java.io.UncheckedIOException(cleanup));
		}
		return failure;
	}
}

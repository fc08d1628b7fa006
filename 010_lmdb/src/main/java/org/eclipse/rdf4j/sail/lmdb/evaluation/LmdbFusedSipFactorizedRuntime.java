/*
 * Keeps per-invocation state for the fused SIP and factorized runtime in a Session bound to the
 * evaluating thread through a ThreadLocal. Kernels install domains under integer ids, and probes
 * look them up by id while counting tests, rejects and bypasses. A domain whose estimated bytes do
 * not fit the session's byte budget is installed as ALL, so probes on it accept everything.
 * Counters are either LongAdders, updated without a lock, or plain fields guarded by the session's
 * monitor, which telemetry() also takes to build its immutable records. attach returns a Scope
 * that restores the previously attached session, so scopes must close innermost first.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Per-invocation state of the fused SIP and factorized runtime: the domains installed by generated kernels, the
 * memory they retain and the telemetry that the runtime plan renders. A session is attached to the evaluating
 * thread; without one, {@link #current()} hands out a detached session whose domains and counts are dropped, so
 * every probe then answers "may contain" and results stay exact.
 */
final class LmdbFusedSipFactorizedRuntime {

	/**
	 * Empty when no session is attached, in which case current() builds a new detached session on
	 * each call.
	 */
	private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();

	private LmdbFusedSipFactorizedRuntime() {
	}

	/**
	 * Uses Long.MAX_VALUE as the budget, so the session has no effective byte limit.
	 */
	static Session create(int queryKey, boolean telemetry) {
		return create(queryKey, Long.MAX_VALUE, telemetry);
	}

	/**
	 * A null maxBytes also means no limit.
	 */
	static Session create(int queryKey, Long maxBytes, boolean telemetry) {
		return new Session(queryKey, maxBytes == null ? Long.MAX_VALUE : maxBytes, telemetry);
	}

	static Session currentOrNull() {
		return CURRENT.get();
	}

	static Session current() {
		Session session = CURRENT.get();
		// The detached session has query key 0 and telemetry off, and because it is not stored,
		// domains installed on it are not seen by any later call.
		return session != null ? session : new Session(0, Long.MAX_VALUE, false);
	}

	/** Attaches the session (or none, for null) to this thread until the scope closes. */
	static Scope attach(Session session) {
		// The previous session is captured before it is replaced, so closing the Scope puts it
		// back rather than clearing the slot.
		Session previous = CURRENT.get();
		if (session == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(session);
		}
		return () -> {
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		};
	}

	/** Attaches a parent's session on a worker thread; the worker shares its domains and counts. */
	static Scope inherit(Session parent) {
		// The worker refers to the parent's Session object itself, so updates from both threads
		// land in the same concurrent map and LongAdders.
		return attach(parent);
	}

	/**
	 * Narrows close() to throw no checked exception, so a Scope fits try-with-resources without a
	 * catch.
	 */
	interface Scope extends AutoCloseable {
		@Override
		void close();
	}

	static final class Session implements AutoCloseable, LmdbFactorizedBatch.MemoryAccount {

		private final int queryKey;
		private final long maxBytes;
		private final boolean telemetryEnabled;
		private final Map<Integer, DomainState> domains = new ConcurrentHashMap<>();
		/**
		 * Filled by recordImplicitSip with ids -1, -2, ... in recording order; guarded by the
		 * session monitor.
		 */
		private final List<DomainState> implicitDomains = new ArrayList<>();
		private final Map<Integer, FilterState> filters = new LinkedHashMap<>();
		private final Map<String, Long> kernelBinds = new LinkedHashMap<>();
		private final LinkedHashSet<String> modes = new LinkedHashSet<>();
		/**
		 * Bytes held on this session's budget by factorized batches and installed domains.
		 */
		private final AtomicLong retainedBytes = new AtomicLong();
		private final LongAdder sipTests = new LongAdder();
		private final LongAdder sipRejects = new LongAdder();
		private final LongAdder sipBypasses = new LongAdder();
		private final LongAdder sipDrivenRows = new LongAdder();
		private long memoryRefusals;
		/**
		 * Running sums of the eight recordFactorizedLevel arguments, in argument order.
		 */
		private final long[] levels = new long[8];
		private long materializationBoundaries;
		private long flattenedRows;
		private long refusals;
		private long relocatedFilterTests;
		private long filtersRelocated;
		private volatile boolean closed;

		private Session(int queryKey, long maxBytes, boolean telemetryEnabled) {
			this.queryKey = queryKey;
			this.maxBytes = maxBytes;
			this.telemetryEnabled = telemetryEnabled;
		}

		/** Claims bytes of the session's budget; a refused claim is counted and leaves nothing retained. */
		@Override
		public boolean claim(long deltaBytes) {
			// Adds first and undoes on excess, so the check needs no lock. Example: with maxBytes
			// 100 and 80 retained, a claim of 30 reaches 110, is subtracted back to 80 and returns
			// false. A negative delta works as a release and always succeeds.
			long updated = retainedBytes.addAndGet(deltaBytes);
			if (deltaBytes > 0L && updated > maxBytes) {
				retainedBytes.addAndGet(-deltaBytes);
				synchronized (this) {
					memoryRefusals++;
				}
				return false;
			}
			return true;
		}

		/** Gives claimed bytes back to the budget. */
		void release(long bytes) {
			retainedBytes.addAndGet(-bytes);
		}

		long remainingBytes() {
			// Clamped at zero, so a budget that is used up reads as 0 rather than as a negative
			// number.
			return Math.max(0L, maxBytes - retainedBytes.get());
		}

		synchronized long memoryRefusals() {
			return memoryRefusals;
		}

		void installDomain(int domainId, String label, String producer, LmdbNativeSipFilter.Domain domain,
				long buildNanos, long claimedBytes) {
			LmdbNativeSipFilter.Domain installed = domain;
			long bytes = domain.estimatedBytes();
			// A domain reporting zero or negative size is installed without any claim.
			if (bytes > 0L && !claimDomainBytes(bytes)) {
				// A domain over the budget is not retained: ALL keeps every probe exact.
				installed = LmdbNativeSipFilter.ALL;
				bytes = 0L;
			}
			// Re-installing an id replaces the earlier domain and returns its bytes. The new claim
			// is made before that return, so both must fit the budget at once. A domain that was
			// installed as ALL recorded 0 bytes and returns nothing.
			DomainState replaced = domains.put(domainId,
					new DomainState(domainId, label, producer, installed, buildNanos, claimedBytes, bytes));
			if (replaced != null) {
				retainedBytes.addAndGet(-replaced.bytes);
			}
		}

		/**
		 * Same add-then-undo as claim, used for the positive sizes that installDomain passes.
		 */
		private boolean claimDomainBytes(long bytes) {
			if (retainedBytes.addAndGet(bytes) > maxBytes) {
				retainedBytes.addAndGet(-bytes);
				synchronized (this) {
					memoryRefusals++;
				}
				return false;
			}
			return true;
		}

		void registerDomainConsumer(int domainId, String consumer) {
			DomainState state = domains.get(domainId);
			if (state != null) {
				state.consumer(consumer);
			}
		}

		/**
		 * An id without a domain counts as a bypass and accepts, which keeps results exact.
		 * Otherwise the test is counted on the domain and also on the session totals.
		 */
		boolean mayContain(int domainId, long value) {
			DomainState state = domains.get(domainId);
			if (state == null) {
				sipBypasses.increment();
				return true;
			}
			boolean accepted = state.domain.mayContain(value);
			state.tests.increment();
			sipTests.increment();
			if (!accepted) {
				state.rejects.increment();
				sipRejects.increment();
			}
			return accepted;
		}

		int compactSorted(int domainId, long[] values, int offset, int length) {
			DomainState state = domains.get(domainId);
			if (state == null) {
				sipBypasses.add(length);
				return length;
			}
			// Tests grow by length and rejects by length minus the retained count; for example, 10
			// values with 7 retained add 10 tests and 3 rejects. With no domain, all length values
			// count as bypasses.
			int retained = state.domain.compactSorted(values, offset, length);
			state.tests.add(length);
			state.rejects.add(length - retained);
			sipTests.add(length);
			sipRejects.add(length - retained);
			return retained;
		}

		void recordSipBatch(int domainId, String consumer, long tested, long rejected) {
			if (tested <= 0L) {
				return;
			}
			// Rejects are clamped into [0, tested]. The session totals grow even when the id has
			// no domain.
			long clamped = Math.max(0L, Math.min(tested, rejected));
			DomainState state = domains.get(domainId);
			if (state != null) {
				state.consumer(consumer);
				state.tests.add(tested);
				state.rejects.add(clamped);
			}
			sipTests.add(tested);
			sipRejects.add(clamped);
		}

		void recordDomainDriven(int domainId, String consumer, long rows) {
			DomainState state = domains.get(domainId);
			if (state != null) {
				state.consumer(consumer);
				// Negative row counts are recorded as zero.
				state.drivenRows.add(Math.max(0L, rows));
			}
			sipDrivenRows.add(Math.max(0L, rows));
		}

		synchronized void recordImplicitSip(String label, String producer, String consumer, String representation,
				boolean exact, long cardinalityUpperBound, long tested, long rejected, long rows) {
			long clamped = Math.max(0L, Math.min(tested, rejected));
			// Implicit domains carry only a descriptor and zero bytes, so they take nothing from
			// the budget; the first one gets id -1.
			DomainState state = new DomainState(-1 - implicitDomains.size(), label, producer,
					LmdbNativeSipFilter.descriptor(representation, exact, cardinalityUpperBound), 0L, 0L, 0L);
			state.consumer(consumer);
			state.tests.add(Math.max(0L, tested));
			state.rejects.add(clamped);
			state.drivenRows.add(Math.max(0L, rows));
			implicitDomains.add(state);
			sipTests.add(Math.max(0L, tested));
			sipRejects.add(clamped);
			sipDrivenRows.add(Math.max(0L, rows));
		}

		/** A factorized batch on this session's budget; a refused batch counts as a factorization refusal. */
		LmdbFactorizedBatch batch(int rootCapacity, int levelCapacity) {
			try {
				// The session passes itself as the batch's memory account; a refusal is counted
				// here and rethrown to the caller.
				return new LmdbFactorizedBatch(rootCapacity, levelCapacity, this);
			} catch (LmdbFactorizedBatch.FactorizationRefused refused) {
				synchronized (this) {
					refusals++;
				}
				throw refused;
			}
		}

		synchronized void markFactorizationMode(String mode) {
			modes.add(mode);
		}

		synchronized void recordKernelBind(String route, String identity) {
			// Counts binds per route and identity joined by '='. telemetry copies the map with
			// Map.copyOf, which keeps no iteration order.
			kernelBinds.merge(route + "=" + identity, 1L, Long::sum);
		}

		synchronized void recordFactorizedLevel(long rootRows, long parentRows, long candidates, long storedLanes,
				long rejectedBeforeMaterialization, long optionalNullLanes, long flatEquivalentRows,
				long multiplicityExtra) {
			long[] values = { rootRows, parentRows, candidates, storedLanes, rejectedBeforeMaterialization,
					optionalNullLanes, flatEquivalentRows, multiplicityExtra };
			for (int i = 0; i < values.length; i++) {
				levels[i] += values[i];
			}
		}

		synchronized void recordMaterializationBoundary(long rows) {
			materializationBoundaries++;
			flattenedRows += Math.max(0L, rows);
		}

		synchronized void recordFilterPlacement(int filterKey, String label, int originalStage, int selectedStage,
				boolean learned) {
			FilterState state = filter(filterKey, label, originalStage, selectedStage);
			state.learned |= learned;
			state.placements++;
			// A move counts only when an original stage is known (non-negative) and differs from
			// the selected stage.
			if (originalStage >= 0 && selectedStage != originalStage) {
				state.moves++;
				filtersRelocated++;
			}
		}

		synchronized void observeFilter(int filterKey, String label, int originalStage, int selectedStage,
				long tested, long accepted, long elapsedNanos, long downstreamRowsAvoided) {
			FilterState state = filter(filterKey, label, originalStage, selectedStage);
			state.observations++;
			state.tested += tested;
			state.accepted += accepted;
			state.elapsedNanos += elapsedNanos;
			state.downstreamRowsAvoided += downstreamRowsAvoided;
			if (originalStage >= 0 && selectedStage != originalStage) {
				relocatedFilterTests += tested;
			}
		}

		private FilterState filter(int filterKey, String label, int originalStage, int selectedStage) {
			// The label comes from the first call for a key, and later labels are ignored. The
			// stages follow the latest call, except that a negative original stage leaves the
			// stored one unchanged.
			FilterState state = filters.computeIfAbsent(filterKey, k -> new FilterState(filterKey, label));
			if (originalStage >= 0) {
				state.originalStage = originalStage;
			}
			state.selectedStage = selectedStage;
			return state;
		}

		/** A snapshot of the counts, or {@link Telemetry#EMPTY} when the session records none. */
		synchronized Telemetry telemetry() {
			// Counters still accumulate while telemetry is off; only the snapshot is skipped.
			if (!telemetryEnabled) {
				return Telemetry.EMPTY;
			}
			List<DomainTelemetry> domainTelemetry = new ArrayList<>();
			// Explicit domains come sorted by id, followed by implicit domains in recording order.
			domains.values()
					.stream()
					.sorted((a, b) -> Integer.compare(a.id, b.id))
					.forEach(state -> domainTelemetry.add(state.snapshot()));
			implicitDomains.forEach(state -> domainTelemetry.add(state.snapshot()));
			List<FilterTelemetry> filterTelemetry = new ArrayList<>();
			filters.values().forEach(state -> filterTelemetry.add(state.snapshot()));
			// levels is read in the argument order of recordFactorizedLevel.
			FactorizationTelemetry factorization = new FactorizationTelemetry(List.copyOf(modes), levels[0],
					levels[1], levels[2], levels[3], levels[4], levels[5], levels[6], levels[7],
					materializationBoundaries, flattenedRows, refusals);
			return new Telemetry(queryKey, sipTests.sum(), sipRejects.sum(), sipBypasses.sum(), sipDrivenRows.sum(),
					retainedBytes.get(), memoryRefusals, List.copyOf(domainTelemetry), factorization,
					List.copyOf(filterTelemetry), relocatedFilterTests, filtersRelocated, Map.copyOf(kernelBinds));
		}

		/** Releases the installed domains; closing twice is harmless. */
		@Override
		public void close() {
			// A second close returns early. Implicit domains, filters and counters are kept, so
			// telemetry after close still reports them, and mayContain then bypasses every id.
			if (closed) {
				return;
			}
			closed = true;
			domains.clear();
			retainedBytes.set(0L);
		}
	}

	/**
	 * Shared by probing threads: its counters are LongAdders, and the consumer set is guarded by
	 * its own monitor rather than by the session's.
	 */
	private static final class DomainState {
		final int id;
		final String label;
		final String producer;
		final LmdbNativeSipFilter.Domain domain;
		final long buildNanos;
		final long claimedBytes;
		/**
		 * Bytes actually claimed on the session budget at install, 0 when ALL was installed;
		 * claimedBytes is the caller's figure, used only in telemetry.
		 */
		final long bytes;
		final LongAdder tests = new LongAdder();
		final LongAdder rejects = new LongAdder();
		final LongAdder drivenRows = new LongAdder();
		private final LinkedHashSet<String> consumers = new LinkedHashSet<>();

		DomainState(int id, String label, String producer, LmdbNativeSipFilter.Domain domain, long buildNanos,
				long claimedBytes, long bytes) {
			this.id = id;
			this.label = label;
			this.producer = producer;
			this.domain = domain;
			this.buildNanos = buildNanos;
			this.claimedBytes = claimedBytes;
			this.bytes = bytes;
		}

		void consumer(String consumer) {
			if (consumer != null) {
				synchronized (consumers) {
					consumers.add(consumer);
				}
			}
		}

		DomainTelemetry snapshot() {
			List<String> names;
			synchronized (consumers) {
				names = List.copyOf(consumers);
			}
			return new DomainTelemetry(id, label, producer, domain.representation(), domain.exact(),
					domain.cardinalityUpperBound(), claimedBytes, bytes, buildNanos, names, tests.sum(), rejects.sum(),
					drivenRows.sum());
		}
	}

	/**
	 * Changed only under the session monitor, through the synchronized placement and observation
	 * methods.
	 */
	private static final class FilterState {
		final int id;
		final String label;
		int originalStage = -1;
		int selectedStage = -1;
		boolean learned;
		long placements;
		long moves;
		long observations;
		long tested;
		long accepted;
		long elapsedNanos;
		long downstreamRowsAvoided;

		FilterState(int id, String label) {
			this.id = id;
			this.label = label;
		}

		FilterTelemetry snapshot() {
			return new FilterTelemetry(id, label, originalStage, selectedStage, learned, placements, moves,
					observations, tested, accepted, elapsedNanos, downstreamRowsAvoided);
		}
	}

	record Telemetry(int queryKey, long sipTests, long sipRejects, long sipBypasses, long sipDrivenRows,
			long retainedBytes, long memoryRefusals, List<DomainTelemetry> domains,
			FactorizationTelemetry factorization, List<FilterTelemetry> filters, long relocatedFilterTests,
			long filtersRelocated, Map<String, Long> kernelBinds) {

		static final Telemetry EMPTY = new Telemetry(0, 0L, 0L, 0L, 0L, 0L, 0L, List.of(),
				new FactorizationTelemetry(List.of(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L), List.of(), 0L, 0L,
				Map.of());

		boolean runtimeSipUsed() {
			// Bypasses alone do not count as use.
			return sipTests > 0L || sipDrivenRows > 0L;
		}

		/** Installed domains that can reject something, that is all but ALL. */
		long activeDomainCount() {
			// Compares representation strings, so any domain whose representation equals ALL's is
			// excluded.
			return domains.stream()
					.filter(domain -> !LmdbNativeSipFilter.ALL.representation().equals(domain.representation()))
					.count();
		}

		double sipRejectionRatio() {
			// For example, 40 rejects out of 200 tests give 0.2; the result is 0 when nothing was
			// tested.
			return sipTests == 0L ? 0.0d : (double) sipRejects / sipTests;
		}
	}

	record DomainTelemetry(int id, String label, String producer, String representation, boolean exact,
			long cardinalityUpperBound, long claimedBytes, long estimatedBytes, long buildNanos,
			List<String> consumers, long tests, long rejects, long drivenRows) {
	}

	record FilterTelemetry(int id, String label, int originalStage, int selectedStage, boolean learned,
			long placements, long moves, long observations, long tested, long accepted, long elapsedNanos,
			long downstreamRowsAvoided) {

		boolean used() {
			// A placement alone, without a move or an observation, does not count as use.
			return moves > 0L || observations > 0L;
		}
	}

	record FactorizationTelemetry(List<String> modes, long rootRows, long parentRows, long candidateRows,
			long storedLanes, long rejectedBeforeMaterialization, long optionalNullLanes, long flatEquivalentRows,
			long multiplicityExtra, long materializationBoundaries, long flattenedRows, long refusals) {

		boolean used() {
			return !modes.isEmpty();
		}

		/** Flat rows that the stored lanes stand for, per stored lane. */
		double compressionRatio() {
			// For example, 1000 flat-equivalent rows over 50 stored lanes give 20.0; the result is
			// 0 when no lanes were stored.
			return storedLanes == 0L ? 0.0d : (double) flatEquivalentRows / storedLanes;
		}
	}
}

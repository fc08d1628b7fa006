/*
 * Static entry points that generated kernels call. Most calls pass their events on to
 * LmdbFusedSipFactorizedRuntime.current() and also add to process-wide counters, which telemetry()
 * reads and resetTelemetry() clears. Filter observations build a score per filter key.
 * preferredFilterStage reads that score and uses the learned stage only after four observations.
 * All state here is static, so counts from every thread and caller add into the same totals.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Shared runtime counters, domain installation and filter-placement feedback used by generated kernels.
 */
@Experimental
@InternalUseOnly
public final class LmdbFusedKernelRuntime {

	/**
	 * Per filter key. Each entry is replaced as a whole through compute and is never removed, and
	 * resetTelemetry does not clear this map.
	 */
	private static final ConcurrentHashMap<Integer, SharedFilterFeedback> FILTER_FEEDBACK = new ConcurrentHashMap<>();
	/**
	 * LongAdder lets many threads add at once cheaply. The four counters are summed one at a time,
	 * so they are not one consistent snapshot.
	 */
	private static final LongAdder SIP_TESTS = new LongAdder();
	private static final LongAdder SIP_REJECTS = new LongAdder();
	private static final LongAdder FACTORIZED_ROWS_AVOIDED = new LongAdder();
	private static final LongAdder FILTERS_RELOCATED = new LongAdder();

	private LmdbFusedKernelRuntime() {
	}

	/**
	 * Installs an exact source domain. Values must be unsigned encoded LMDB IDs, compatible with
	 * {@link LmdbNativeSipFilter}.
	 */
	public static void installExactDomain(int domainId, long[] unsignedSortedValues, int offset, int length) {
		// For domainId 7 this uses the label "domain[7]" and the producer "generated".
		installExactDomain(domainId, "domain[" + domainId + "]", "generated", unsignedSortedValues, offset, length);
	}

	/** Installs an exact source domain with label and producer provenance. */
	public static void installExactDomain(int domainId, String label, String producer, long[] unsignedSortedValues,
			int offset, int length) {
		// The measured time covers only building the domain and is passed to the runtime with the
		// install.
		long started = System.nanoTime();
		LmdbNativeSipFilter.Domain domain;
		// A null array is checked first and means an unrestricted domain. A non-null array with
		// length zero or less means an empty domain.
		if (unsignedSortedValues == null) {
			domain = LmdbNativeSipFilter.ALL;
		} else if (length <= 0) {
			domain = LmdbNativeSipFilter.EMPTY;
		} else {
			try {
				// Sorted input takes this path. If it throws IllegalArgumentException, the same
				// slice is fed value by value into a builder.
				domain = LmdbNativeSipFilter.borrowedSorted(unsignedSortedValues, offset, length);
			} catch (IllegalArgumentException unsorted) {
				// The byte budget length * 8L is computed as a long, so a large length cannot
				// overflow int.
				LmdbNativeSipFilter.Builder builder = LmdbNativeSipFilter.builder(length, length * 8L, false);
				for (int i = 0; i < length; i++) {
					builder.accept(unsignedSortedValues[offset + i]);
				}
				domain = builder.build();
			}
		}
		long elapsed = System.nanoTime() - started;
		LmdbFusedSipFactorizedRuntime.current().installDomain(domainId, label, producer, domain, elapsed, 0L);
	}

	/** Installs a generated integer-key domain with the value range `first...first+stride*(count-1)`. */
	public static void installAffineDomain(int domainId, long first, long stride, int count) {
		installAffineDomain(domainId, "domain[" + domainId + "]", "generated", first, stride, count);
	}

	/** Installs a generated integer-key domain with explicit provenance metadata. */
	public static void installAffineDomain(int domainId, String label, String producer, long first, long stride,
			int count) {
		// Affine domains are computed from first, stride and count, so the install time is
		// recorded as zero.
		LmdbFusedSipFactorizedRuntime.current()
				.installDomain(domainId, label, producer, LmdbNativeSipFilter.affine(first, stride, count), 0L, 0L);
	}

	/** Registers a consumer for an already-installed domain. */
	public static void registerDomainConsumer(int domainId, String consumer) {
		LmdbFusedSipFactorizedRuntime.current().registerDomainConsumer(domainId, consumer);
	}

	/** Returns true when a probable or proven match may exist for {@code value}. */
	public static boolean sipMayContain(int domainId, long value) {
		// Every call counts as one test, and a rejection is counted only when the runtime answers
		// false.
		SIP_TESTS.increment();
		boolean accepted = LmdbFusedSipFactorizedRuntime.current().mayContain(domainId, value);
		if (!accepted) {
			SIP_REJECTS.increment();
		}
		return accepted;
	}

	/** Records a batch of SIP tests and rejections for a domain consumer. */
	public static void recordSipBatch(int domainId, String consumer, long tested, long rejected) {
		LmdbFusedSipFactorizedRuntime.current().recordSipBatch(domainId, consumer, tested, rejected);
		// The batch always reaches the runtime, but only positive batches update the global
		// totals. Rejections are clamped to 0..tested, so tested 10 with rejected 15 adds 10, and
		// rejected -3 adds 0.
		if (tested > 0L) {
			SIP_TESTS.add(tested);
			SIP_REJECTS.add(Math.max(0L, Math.min(tested, rejected)));
		}
	}

	/** Records rows produced by a domain-driven path without counting them as SIP rejections. */
	public static void recordDomainDriven(int domainId, String consumer, long rows) {
		LmdbFusedSipFactorizedRuntime.current().recordDomainDriven(domainId, consumer, rows);
	}

	/** Records an implicit SIP activation with its test and rejection counts. */
	public static void recordImplicitSip(String label, String producer, String consumer, String representation,
			boolean exact, long cardinalityUpperBound, long tested, long rejected) {
		LmdbFusedSipFactorizedRuntime.current().recordImplicitSip(label, producer, consumer, representation, exact,
				cardinalityUpperBound, tested, rejected, 0L);
		if (tested > 0L) {
			SIP_TESTS.add(tested);
			SIP_REJECTS.add(Math.max(0L, Math.min(tested, rejected)));
		}
	}

	/** Records the rows of an implicit domain-driven path, without SIP tests or rejections. */
	public static void recordImplicitDomainDriven(String label, String producer, String consumer, String representation,
			boolean exact, long cardinalityUpperBound, long rows) {
		// Uses the same runtime call with zero tests and rejections, so the global SIP counters
		// stay unchanged.
		LmdbFusedSipFactorizedRuntime.current().recordImplicitSip(label, producer, consumer, representation, exact,
				cardinalityUpperBound, 0L, 0L, rows);
	}

	/** Rewrites a sorted-value prefix in place and returns the retained count. */
	public static int sipCompactSorted(int domainId, long[] values, int offset, int length) {
		// The runtime decides how many of the length values are kept.
		int retained = LmdbFusedSipFactorizedRuntime.current().compactSorted(domainId, values, offset, length);
		// All length values count as tests and the dropped ones as rejections: length 8 with 5
		// retained adds 8 tests and 3 rejections.
		SIP_TESTS.add(length);
		SIP_REJECTS.add(length - retained);
		return retained;
	}

	public static LmdbFactorizedBatch newFactorizedBatch(int rootCapacity, int levels) {
		return LmdbFusedSipFactorizedRuntime.current().batch(rootCapacity, levels);
	}

	public static void markNestedKernelFactorization() {
		// Tags the current runtime's factorization mode as "NESTED_KERNEL".
		LmdbFusedSipFactorizedRuntime.current().markFactorizationMode("NESTED_KERNEL");
	}

	/** Classifies the bound kernel as the interpreter or by its simple class name. */
	public static void recordKernelBind(String route, Object kernel) {
		// A null kernel records nothing.
		if (kernel == null) {
			return;
		}
		final String identity;
		if (kernel instanceof LmdbNativeKernelInterpreter) {
			identity = "interpreter";
		} else {
			// An anonymous class has an empty simple name, so its bind is recorded with "".
			identity = kernel.getClass().getSimpleName();
		}
		LmdbFusedSipFactorizedRuntime.current().recordKernelBind(route, identity);
	}

	public static void recordFactorizedLevel(long rootRows, long parentRows, long candidates, long storedLanes,
			long rejectedBeforeMaterialization, long optionalNullLanes, long flatEquivalentRows,
			long multiplicityExtra) {
		// All eight counts are passed on unchanged. Nothing here updates the global counters.
		LmdbFusedSipFactorizedRuntime.current().recordFactorizedLevel(rootRows, parentRows, candidates, storedLanes,
				rejectedBeforeMaterialization, optionalNullLanes, flatEquivalentRows, multiplicityExtra);
	}

	public static void materializationBoundary(long rows) {
		LmdbFusedSipFactorizedRuntime.current().recordMaterializationBoundary(rows);
	}

	public static void factorizedRowsAvoided(long rows) {
		// Only positive counts are added, and only to the local counter, which the runtime never
		// sees.
		if (rows > 0L) {
			FACTORIZED_ROWS_AVOIDED.add(rows);
		}
	}

	/** Returns the learned stage once enough observations exist, otherwise the fallback stage. */
	public static int preferredFilterStage(int filterKey, int fallbackStage) {
		SharedFilterFeedback feedback = FILTER_FEEDBACK.get(filterKey);
		// With three observations or fewer the fallback is returned, even when a different stage
		// has already scored best.
		int stage = feedback != null && feedback.observations >= 4 ? feedback.preferredStage : fallbackStage;
		boolean learned = feedback != null && feedback.observations >= 4;
		// Counted on every call that moves the filter, so a filter consulted repeatedly adds to
		// this counter each time.
		if (stage != fallbackStage) {
			FILTERS_RELOCATED.increment();
		}
		LmdbFusedSipFactorizedRuntime.current()
				.recordFilterPlacement(filterKey, "filter#" + filterKey, fallbackStage, stage, learned);
		return stage;
	}

	public static void recordGeneratedFilterPlacement(int filterKey, String label, int originalStage,
			int selectedStage) {
		// The stage was chosen by generated code, not by feedback, so it is recorded as not
		// learned.
		LmdbFusedSipFactorizedRuntime.current().recordFilterPlacement(filterKey, label, originalStage, selectedStage,
				false);
	}

	public static void observeGeneratedFilter(int filterKey, String label, int originalStage, int selectedStage,
			long tested, long accepted, long elapsedNanos, long downstreamRowsAvoided) {
		// These counts are not validated here, unlike in observeFilterVector, and they go to both
		// the runtime and the local feedback.
		LmdbFusedSipFactorizedRuntime.current().observeFilter(filterKey, label, originalStage, selectedStage, tested,
				accepted, elapsedNanos, downstreamRowsAvoided);
		updateFilterFeedback(filterKey, selectedStage, tested, accepted, elapsedNanos, downstreamRowsAvoided);
	}

	/** Records one filter vector's counts; inconsistent counts are ignored. */
	public static void observeFilterVector(int filterKey, int stage, long tested, long accepted, long elapsedNanos,
			long downstreamRowsAvoided) {
		// Inconsistent input is dropped entirely, for example tested 0, or 12 accepted out of 10
		// tested. Neither the feedback map nor the runtime sees it.
		if (tested <= 0L || accepted < 0L || accepted > tested || elapsedNanos < 0L) {
			return;
		}
		updateFilterFeedback(filterKey, stage, tested, accepted, elapsedNanos, downstreamRowsAvoided);
		// The original stage is unknown on this path, so -1 is passed.
		LmdbFusedSipFactorizedRuntime.current().observeFilter(filterKey, "filter#" + filterKey, -1, stage, tested,
				accepted, elapsedNanos, downstreamRowsAvoided);
	}

	private static void updateFilterFeedback(int filterKey, int stage, long tested, long accepted, long elapsedNanos,
			long downstreamRowsAvoided) {
		// compute runs atomically for each key. The first observation creates an entry that counts
		// as one observation.
		FILTER_FEEDBACK.compute(filterKey,
				(k, old) -> old == null
						? new SharedFilterFeedback(stage, tested, accepted, elapsedNanos, downstreamRowsAvoided, 1)
						: old.update(stage, tested, accepted, elapsedNanos, downstreamRowsAvoided));
	}

	public static Telemetry telemetry() {
		return new Telemetry(SIP_TESTS.sum(), SIP_REJECTS.sum(), FACTORIZED_ROWS_AVOIDED.sum(),
				FILTERS_RELOCATED.sum());
	}

	public static void resetTelemetry() {
		SIP_TESTS.reset();
		SIP_REJECTS.reset();
		FACTORIZED_ROWS_AVOIDED.reset();
		FILTERS_RELOCATED.reset();
	}

	@Experimental
	public record Telemetry(long sipTests, long sipRejects, long factorizedRowsAvoided, long filtersRelocated) {
		public double sipRejectionRatio() {
			// Zero tests yields 0.0 instead of dividing by zero.
			return sipTests == 0 ? 0.0 : (double) sipRejects / sipTests;
		}
	}

	private static final class SharedFilterFeedback {
		/**
		 * The stage that currently scores best for this filter key.
		 */
		private final int preferredStage;
		/**
		 * Work saved per nanosecond, either from the first observation or blended over later ones.
		 */
		private final double score;
		/**
		 * Counts every update, whether or not it changed the stage. preferredFilterStage compares
		 * this count with 4.
		 */
		private final int observations;

		SharedFilterFeedback(int stage, long tested, long accepted, long elapsed, long avoided, int observations) {
			this.preferredStage = stage;
			this.score = score(tested, accepted, elapsed, avoided);
			this.observations = observations;
		}

		SharedFilterFeedback update(int stage, long tested, long accepted, long elapsed, long avoided) {
			double candidate = score(tested, accepted, elapsed, avoided);
			int selectedStage = preferredStage;
			double selectedScore = score;
			// A new stage wins only if it scores more than 12.5% above the current score. With
			// score 1.0, a candidate of 1.2 switches and the score becomes 1.2, while a candidate
			// of 1.1 keeps the stage and blends the score to 0.8 + 0.22 = 1.02.
			if (candidate > score * 1.125d) {
				selectedStage = stage;
				selectedScore = candidate;
			} else {
				selectedScore = score * 0.8d + candidate * 0.2d;
			}
			return new SharedFilterFeedback(selectedStage, selectedScore, observations + 1);
		}

		private SharedFilterFeedback(int preferredStage, double score, int observations) {
			this.preferredStage = preferredStage;
			this.score = score;
			this.observations = observations;
		}

		private static double score(long tested, long accepted, long elapsed, long avoided) {
			double rejected = tested - accepted;
			// Rejected rows plus non-negative avoided rows, divided by elapsed time with a minimum
			// of 1. For example, tested 100, accepted 40, avoided 20 and elapsed 400 gives (60 +
			// 20) / 400 = 0.2.
			return (rejected + Math.max(0L, avoided)) / Math.max(1.0d, elapsed);
		}
	}
}

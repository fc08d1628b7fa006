package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * One offered evaluation strategy for one multi-join query -- a batch pipeline, parallel pipelines, factorized row
 * sets, an irKernel compilation tier, or another native planner candidate. The chosen proposal is {@link #open()
 * opened}; the others are closed unopened.
 * <p>
 * {@link #work} is the work interval of the proposal; {@link #startupWork} is the part of that work that must finish
 * before the first result can be delivered; {@link #estRows} is the expected output row count used to scale the work
 * estimate for a consumed prefix ({@link #effectiveWork}).
 */
@Experimental
final class LmdbNativeStrategyProposal<T> implements AutoCloseable {

	static final double PARALLEL_STARTUP_COST = 12500.0;
	static final String PARALLEL_STARTUP_COST_PROPERTY = "rdf4j.lmdb.parallel.startupWork";

	final Opener<T> opener;
	final LmdbNativeWork startupWork;
	final double estRows;
	double estCost;
	final LmdbNativeWork work;
	final String tag;
	final boolean probeable;
	private final Runnable releaseIfUnused;
	private Runnable beforeOpen;
	private boolean opened;
	private boolean closed;
	private LmdbNativeCostEstimate physicalEstimate;
	private NativeAggregatePhysicalPlan aggregatePhysicalPlan;
	private NativeAggregatePhysicalPlan.ColdAnchor coldAnchor;
	private ExpectedPlanningPrior expectedPlanningPrior;
	private LmdbNativeWork planningWork;
	LmdbNativeKernelExecution.ExecutionResourceWitness executionResourceWitness;
	private NativeAggregateExecutionEvent.Descriptor aggregateExecution;
	private IdentityHashMap<LmdbNativeStrategyProposal<?>, String> physicalDominators;
	private LmdbNativeStrategyProposal<?> mappedOrigin;

	/** Component-wise cost quote. */
	private LmdbNativeCostQuote costQuote;

	/**
	 * Expected work for full consumption ({@code expectedTotalWork}) and before the first output row
	 * ({@code expectedBeforeFirstOutputWork}).
	 */
	record ExpectedPlanningPrior(double expectedTotalWork, double expectedBeforeFirstOutputWork) {
		/**
		 * NaN fails isFinite, so it is rejected here too.
		 */
		ExpectedPlanningPrior {
			if (!Double.isFinite(expectedTotalWork) || expectedTotalWork < 0.0 ||
					!Double.isFinite(expectedBeforeFirstOutputWork) || expectedBeforeFirstOutputWork < 0.0 ||
					expectedBeforeFirstOutputWork > expectedTotalWork) {
				throw new IllegalArgumentException(
						"expected planning work must be finite, nonnegative, and ordered");
			}
		}

		/**
		 * An invalid total yields null rather than an exception.
		 */
		static ExpectedPlanningPrior blocking(double expectedTotalWork) {
			return Double.isFinite(expectedTotalWork) && expectedTotalWork >= 0.0
					? new ExpectedPlanningPrior(expectedTotalWork, expectedTotalWork)
					: null;
		}

		ExpectedPlanningPrior forSlice(double sliceRows, double estimatedRows) {
			// Consuming no rows costs nothing, not even startup.
			if (sliceRows == 0.0) {
				return blocking(0.0);
			}
			// A prior whose before-first work already equals its total has no marginal row work to
			// scale, so it is returned unchanged.
			if (!Double.isFinite(sliceRows) || sliceRows < 0.0 ||
					expectedBeforeFirstOutputWork >= expectedTotalWork ||
					!Double.isFinite(estimatedRows) || estimatedRows <= 0.0) {
				return this;
			}
			// Prior (1000,200) with 250 of 1000 rows gives 200+0.25*800=400, so the result is
			// (400,200). A slice past the estimate is capped at fraction 1.
			double fraction = Math.min(1.0, sliceRows / estimatedRows);
			double expected = expectedBeforeFirstOutputWork
					+ fraction * (expectedTotalWork - expectedBeforeFirstOutputWork);
			// Null is returned instead of letting the constructor throw on a non-finite total.
			return Double.isFinite(expected)
					? new ExpectedPlanningPrior(expected, expectedBeforeFirstOutputWork)
					: null;
		}
	}

	<R> LmdbNativeStrategyProposal<R> map(Function<? super T, ? extends R> mapper,
			String mappedTag) {
		// The mapped opener opens this proposal, so this proposal's open-once rule also covers the
		// mapped one. A null value is passed through and the mapper is skipped.
		LmdbNativeStrategyProposal<R> result = new LmdbNativeStrategyProposal<>(() -> {
			T value = open();
			if (value == null) {
				return null;
			}
			try {
				return mapper.apply(value);
			} catch (RuntimeException | Error failure) {
				// The opened value never reaches the caller once the mapper fails, so it is closed
				// here before the failure is rethrown.
				if (value instanceof AutoCloseable resource) {
					KernelRuntime.closeResource(resource, failure);
				}
				throw failure;
			}
		}, work, startupWork, estRows, mappedTag, this::close, probeable);
		result.physicalEstimate = physicalEstimate;
		result.aggregatePhysicalPlan = aggregatePhysicalPlan;
		result.coldAnchor = coldAnchor;
		result.expectedPlanningPrior = expectedPlanningPrior;
		result.planningWork = planningWork;
		result.estCost = estCost;
		result.executionResourceWitness = executionResourceWitness;
		// Dominance proofs and the opening hook and descriptor are not copied. Proofs are found
		// through mappedOrigin.
		result.mappedOrigin = this;
		return result;
	}

	/*
	 * Attaches a planning quote. It is adopted, together with its high bound as the cost, only when the static work is
	 * unknown and the quote is known.
	 */
	LmdbNativeStrategyProposal<T> withPlanningWork(LmdbNativeWork planning) {
		// The guard rejects a second quote only after one was adopted. A quote ignored at the next
		// check leaves the slot free.
		if (opened || closed || planningWork != null) {
			throw new IllegalStateException(
					"A planning quote belongs to one unopened proposal");
		}
		Objects.requireNonNull(planning);
		// Known static work takes precedence. An unknown quote is ignored, and planningWork then
		// stays null.
		if (work.known() || !planning.known()) {
			return this;
		}
		planningWork = planning;
		// The quote's high bound becomes the cost, the pessimistic end of the interval.
		estCost = planning.high();
		return this;
	}

	LmdbNativeStrategyProposal<T> withOptionalPlanningWork(LmdbNativeWork planning) {
		return planning == null ? this : withPlanningWork(planning);
	}

	LmdbNativeWork planningWork() {
		return planningWork;
	}

	LmdbNativeStrategyProposal<T> withCostQuote(LmdbNativeCostQuote quote) {
		this.costQuote = quote;
		return this;
	}

	LmdbNativeStrategyProposal<T> withOptionalCostQuote(LmdbNativeCostQuote quote) {
		return quote == null ? this : withCostQuote(quote);
	}

	/**
	 * The work interval to compare for a consumed prefix of {@code sliceRows}. With a planning quote, the startup part
	 * is kept and the remainder scaled by the consumed fraction of {@link #estRows}; without one, this is
	 * {@link #effectiveWork(double)}.
	 */
	LmdbNativeWork comparableWork(double sliceRows) {
		LmdbNativeWork planning = planningWork;
		if (planning == null) {
			return effectiveWork(sliceRows);
		}
		// The negated test also rejects a NaN slice. A slice at or past estRows, or an infinite
		// slice, returns the full quote. An infinite estRows gives fraction 0, which keeps only
		// the startup part.
		if (!(sliceRows >= 0.0) || Double.isNaN(estRows) || estRows <= 0.0 || sliceRows >= estRows) {
			return planning;
		}
		double fraction = sliceRows / estRows;
		// Startup bounds are clamped into the quote. Quote [100,400], startup [20,50], 250 of 1000
		// rows gives low 20+0.25*80=40 and high 50+0.25*350=137.5.
		double startupLow = Math.min(startupWork.low(), planning.low());
		double startupHigh = Math.min(startupWork.known() ? startupWork.high() : planning.high(), planning.high());
		double low = startupLow + fraction * Math.max(0.0, planning.low() - startupLow);
		double high = startupHigh + fraction * Math.max(0.0, planning.high() - startupHigh);
		// The min/max keeps the pair ordered even when the clamped startup bounds cross.
		return LmdbNativeWork.between(Math.min(low, high), Math.max(low, high));
	}

	LmdbNativeStrategyProposal<T> withExpectedPlanningPrior(ExpectedPlanningPrior prior) {
		if (opened || closed || expectedPlanningPrior != null) {
			throw new IllegalStateException(
					"An expected planning prior belongs to one unopened proposal");
		}
		expectedPlanningPrior = Objects.requireNonNull(prior);
		return this;
	}

	LmdbNativeStrategyProposal<T> withOptionalExpectedPlanningPrior(
			ExpectedPlanningPrior prior) {
		return prior == null ? this : withExpectedPlanningPrior(prior);
	}

	ExpectedPlanningPrior expectedPlanningPrior() {
		return expectedPlanningPrior;
	}

	/**
	 * The expected planning work for consuming {@code sliceRows} rows, or null when it cannot be derived from the
	 * available evidence.
	 */
	ExpectedPlanningPrior expectedPlanningPriorForSlice(double sliceRows) {
		if (!Double.isFinite(sliceRows) || sliceRows < 0.0) {
			return null;
		}
		if (sliceRows == 0.0) {
			return ExpectedPlanningPrior.blocking(0.0);
		}
		ExpectedPlanningPrior prior = expectedPlanningPrior;
		if (physicalEstimate != null) {
			if (!physicalEstimate.workEvidence().isComplete()) {
				// An incomplete physical estimate needs an injected prior plus a witness or a cold anchor.
				if (prior == null
						|| executionResourceWitness == null && coldAnchor == null) {
					return null;
				}
			} else if (samePhysicalWork(physicalEstimate.startup(), physicalEstimate.total())) {
				// Startup equals total: there is no marginal row work, so the total is not scaled by the prefix.
				double total = prior == null
						? (work.known() ? midpoint(work) : Double.NaN)
						: prior.expectedTotalWork();
				return preserveProvenWorkBounds(ExpectedPlanningPrior.blocking(total));
			} else if (prior == null && !physicalEstimate.startup().isZero()) {
				return null;
			}
		}
		if (prior == null) {
			if (!work.known()) {
				return null;
			}
			double total = midpoint(work);
			// The startup midpoint is clamped to the total so the prior's ordering rule holds.
			double beforeFirst = startupWork.known() ? Math.min(midpoint(startupWork), total) : 0.0;
			prior = new ExpectedPlanningPrior(total, beforeFirst);
		} else if (!work.known() && executionResourceWitness == null && coldAnchor == null &&
				(physicalEstimate == null || !physicalEstimate.workEvidence().isComplete())) {
			// Without known work, an injected prior needs a witness, a cold anchor or a complete physical estimate.
			return null;
		}
		prior = preserveProvenWorkBounds(prior);
		return prior == null ? null : prior.forSlice(sliceRows, estRows);
	}

	/**
	 * Rejects a prior whose total lies outside the proven work bounds, and raises its before-first-output part to the
	 * startup floor.
	 */
	private ExpectedPlanningPrior preserveProvenWorkBounds(ExpectedPlanningPrior prior) {
		if (prior == null) {
			return null;
		}
		// The low bound is checked even for unknown work. The high bound is checked only when the
		// work is known.
		if (prior.expectedTotalWork() < work.low()
				|| work.known() && prior.expectedTotalWork() > work.high()) {
			return null;
		}
		double startupFloor = startupWork.low();
		if (prior.expectedTotalWork() < startupFloor) {
			return null;
		}
		// Prior (500,50) with startup floor 120 becomes (500,120). A floor above the total rejects
		// the prior.
		double expectedStartup = Math.max(prior.expectedBeforeFirstOutputWork(), startupFloor);
		if (expectedStartup > prior.expectedTotalWork()) {
			return null;
		}
		return expectedStartup == prior.expectedBeforeFirstOutputWork()
				? prior
				: new ExpectedPlanningPrior(prior.expectedTotalWork(), expectedStartup);
	}

	private static boolean samePhysicalWork(LmdbNativeCostVector first, LmdbNativeCostVector second) {
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			// The comparison uses exact double equality on every feature's low, expected and high
			// value.
			if (first.low(feature) != second.low(feature) ||
					first.expected(feature) != second.expected(feature) ||
					first.high(feature) != second.high(feature)) {
				return false;
			}
		}
		return true;
	}

	LmdbNativeStrategyProposal<T> withExecutionResourceWitness(
			LmdbNativeKernelExecution.ExecutionResourceWitness witness) {
		if (opened || closed || executionResourceWitness != null) {
			throw new IllegalStateException(
					"An execution resource witness belongs to one unopened proposal");
		}
		executionResourceWitness = Objects.requireNonNull(witness);
		return this;
	}

	LmdbNativeStrategyProposal<T> withOptionalExecutionResourceWitness(
			LmdbNativeKernelExecution.ExecutionResourceWitness witness) {
		return witness == null ? this : withExecutionResourceWitness(witness);
	}

	LmdbNativeKernelExecution.ExecutionResourceWitness executionResourceWitness() {
		return executionResourceWitness;
	}

	/*
	 * Records that another unopened proposal physically dominates this one, together with the proof text.
	 */
	void physicallyDominatedBy(LmdbNativeStrategyProposal<?> alternative, String proof) {
		if (opened || closed || alternative == this) {
			throw new IllegalStateException("Physical dominance belongs to distinct unopened alternatives");
		}
		if (physicalDominators == null) {
			physicalDominators = new IdentityHashMap<>();
		}
		// A second proof for the same alternative replaces the first.
		physicalDominators.put(Objects.requireNonNull(alternative), Objects.requireNonNull(proof));
	}

	String physicalDominanceProof(List<? extends LmdbNativeStrategyProposal<?>> remaining) {
		// Dominators are keyed by identity on the origin proposals, so the remaining alternatives
		// are translated to their origins before lookup.
		if (mappedOrigin != null) {
			return mappedOrigin
					.physicalDominanceProof(remaining.stream().map(LmdbNativeStrategyProposal::mappedOriginOrSelf)
							.toList());
		}
		if (physicalDominators != null) {
			// The first alternative in the order of remaining that has a recorded proof wins.
			for (LmdbNativeStrategyProposal<?> alternative : remaining) {
				String proof = physicalDominators.get(alternative);
				if (proof != null) {
					return alternative.tag + ": " + proof;
				}
			}
		}
		return null;
	}

	private static LmdbNativeStrategyProposal<?> mappedOriginOrSelf(
			LmdbNativeStrategyProposal<?> proposal) {
		return proposal.mappedOrigin == null ? proposal : proposal.mappedOrigin;
	}

	LmdbNativeStrategyProposal<T> withPhysicalEstimate(LmdbNativeCostEstimate estimate) {
		if (opened || closed || physicalEstimate != null) {
			throw new IllegalStateException("A physical estimate belongs to one unopened proposal");
		}
		physicalEstimate = Objects.requireNonNull(estimate);
		return this;
	}

	LmdbNativeStrategyProposal<T> withIncompletePhysicalWork(LmdbNativeCostEstimate partialEstimate,
			String reason) {
		return withPhysicalEstimate(Objects.requireNonNull(partialEstimate).withWorkEvidence(
				partialEstimate.workEvidence().withMissingProof(reason)));
	}

	LmdbNativeStrategyProposal<T> withAggregatePhysicalPlan(NativeAggregatePhysicalPlan plan) {
		if (opened || closed || aggregatePhysicalPlan != null) {
			throw new IllegalStateException("An aggregate physical plan belongs to one unopened proposal");
		}
		aggregatePhysicalPlan = Objects.requireNonNull(plan);
		return this;
	}

	LmdbNativeStrategyProposal<T> withOptionalAggregatePhysicalPlan(
			NativeAggregatePhysicalPlan plan) {
		return plan == null ? this : withAggregatePhysicalPlan(plan);
	}

	NativeAggregatePhysicalPlan aggregatePhysicalPlan() {
		return aggregatePhysicalPlan;
	}

	LmdbNativeStrategyProposal<T> withColdAnchor(NativeAggregatePhysicalPlan.ColdAnchor anchor) {
		if (opened || closed || coldAnchor != null) {
			throw new IllegalStateException("A cold anchor belongs to one unopened proposal");
		}
		coldAnchor = Objects.requireNonNull(anchor);
		return this;
	}

	NativeAggregatePhysicalPlan.ColdAnchor coldAnchor() {
		return coldAnchor;
	}

	/*
	 * Routes the later opening of this proposal through the given aggregate execution descriptor.
	 */
	void observeAggregateOpening(NativeAggregateExecutionEvent.Descriptor descriptor) {
		if (opened || closed || aggregateExecution != null) {
			throw new IllegalStateException(
					"Aggregate opening attribution belongs to one unopened proposal");
		}
		// The descriptor is not null-checked. A null descriptor leaves opening on the plain
		// opener.
		aggregateExecution = descriptor;
	}

	/**
	 * @param opener opens the result of the chosen proposal
	 * @param tag    the diagnostic strategy tag, such as "batch", "parallelPipelines", "irKernel" or "factorizedRows"
	 */
	LmdbNativeStrategyProposal(Opener<T> opener, double estCost, String tag) {
		this(opener, estCost, tag, () -> {
		});
	}

	/**
	 * @param onProposalClosed invoked once when the proposal is closed without ever having been opened
	 */
	LmdbNativeStrategyProposal(Opener<T> opener, double estCost, String tag,
			Runnable onProposalClosed) {
		this(opener, LmdbNativeWork.exact(estCost), estCost, tag, onProposalClosed);
	}

	/**
	 * Construct a proposal from a work interval. Its startup work is zero and its output row estimate unknown;
	 * operators that know their startup work use the startup-work constructor instead.
	 */
	LmdbNativeStrategyProposal(Opener<T> opener, LmdbNativeWork work, String tag,
			Runnable onProposalClosed) {
		// Unknown work gives an infinite cost, so the proposal loses every cost comparison.
		this(opener, work, work.known() ? work.high() : Double.POSITIVE_INFINITY, tag, onProposalClosed);
	}

	private LmdbNativeStrategyProposal(Opener<T> opener, LmdbNativeWork work, double estCost,
			String tag, Runnable onProposalClosed) {
		// NaN estRows marks the row count unknown, which turns off prefix scaling.
		this(opener, work, LmdbNativeWork.ZERO, Double.NaN, estCost, tag, onProposalClosed, true);
	}

	/**
	 * Construct a proposal whose startup interval may be smaller than its total work interval. {@code estRows} is the
	 * estimate of the proposal's output rows.
	 */
	LmdbNativeStrategyProposal(Opener<T> opener, LmdbNativeWork work, LmdbNativeWork startupWork,
			double estRows, String tag, Runnable onProposalClosed) {
		this(opener, work, startupWork, estRows, work.known() ? work.high() : Double.POSITIVE_INFINITY, tag,
				onProposalClosed, true);
	}

	LmdbNativeStrategyProposal(Opener<T> opener, LmdbNativeWork work, LmdbNativeWork startupWork,
			double estRows, String tag, Runnable onProposalClosed, boolean probeable) {
		this(opener, work, startupWork, estRows, work.known() ? work.high() : Double.POSITIVE_INFINITY, tag,
				onProposalClosed, probeable);
	}

	private LmdbNativeStrategyProposal(Opener<T> opener, LmdbNativeWork work, LmdbNativeWork startupWork,
			double estRows, double estCost, String tag, Runnable onProposalClosed, boolean probeable) {
		this.opener = opener;
		this.work = work;
		// A null startup interval counts as zero startup work.
		this.startupWork = startupWork == null ? LmdbNativeWork.ZERO : startupWork;
		this.estRows = estRows;
		this.estCost = estCost;
		this.tag = tag;
		this.probeable = probeable;
		this.releaseIfUnused = onProposalClosed;
	}

	/**
	 * The work interval for a consumed prefix of {@code sliceRows}: the upper bound stays the total high bound, while
	 * the lower bound drops to the startup work (zero when no rows are consumed). An invalid slice leaves
	 * {@link #work} unchanged.
	 */
	LmdbNativeWork effectiveWork(double sliceRows) {
		if (!Double.isFinite(sliceRows) || sliceRows < 0.0) {
			return work;
		}
		// A positive slice keeps at least the startup floor, clamped so the lower bound never
		// exceeds the high bound.
		double lower = sliceRows == 0.0 ? 0.0 : Math.min(startupWork.low(), work.high());
		return LmdbNativeWork.between(lower, work.high());
	}

	private double expectedWork(double sliceRows) {
		// A planning quote, when adopted, replaces the static work as the basis for the total.
		double total = midpoint(planningWork != null ? planningWork : work);
		if (!Double.isFinite(sliceRows) || sliceRows < 0.0 ||
				!Double.isFinite(estRows) || estRows <= 0.0) {
			return total;
		}
		double startup = startupWork.known() ? Math.min(midpoint(startupWork), total) : 0.0;
		double fraction = Math.min(1.0, sliceRows / estRows);
		return startup + fraction * (total - startup);
	}

	/**
	 * An estimate for the selected executable, keyed by the mode axes of its tag family, with zero work vectors and
	 * incomplete work evidence.
	 */
	LmdbNativeCostEstimate directTimingEstimate() {
		String family = baseTag(tag);
		LmdbNativePhysicalVariantKey key = LmdbNativePhysicalVariantKey.builder(family)
				.physicalOrderAndProperties(family)
				.groupingMode(groupingMode(family))
				.distinctMode(distinctMode(family))
				.sortMode(sortMode(family))
				.executionMode(executionMode(family))
				.propertyPreserving(propertyPreserving(family))
				.requiresHashing(requiresHashing(family))
				.build();
		LmdbNativeCostVector zero = LmdbNativeCostVector.zero();
		return new LmdbNativeCostEstimate(key, zero, zero, 0.0, 0.5,
				NativePhysicalWorkEvidence.incomplete(
						"the selected executable has no complete physical work quote"));
	}

	/**
	 * Translate the work interval into a physical cost estimate for a consumed prefix of {@code sliceRows}. An
	 * attached physical estimate is returned instead, scaled to the consumed fraction; null when the work is unknown.
	 */
	LmdbNativeCostEstimate adaptiveEstimate(double sliceRows) {
		if (physicalEstimate != null) {
			double rows = physicalEstimate.estimatedOutputRows();
			// The physical estimate is scaled only for a valid slice below its own row estimate.
			// Otherwise it is returned whole.
			if (Double.isFinite(sliceRows) && sliceRows >= 0.0 && rows > 0.0 && sliceRows < rows) {
				return physicalEstimate.forConsumption(sliceRows / rows);
			}
			return physicalEstimate;
		}
		LmdbNativeWork effective = comparableWork(sliceRows);
		if (!effective.known()) {
			return null;
		}
		String family = baseTag(tag);
		LmdbNativeCostVector.Feature rowFeature = rowFeature(family);
		double startupLow = Math.min(startupWork.low(), effective.low());
		double startupHigh = Math.min(startupWork.known() ? startupWork.high() : effective.high(), effective.high());
		// The expected startup work is the midpoint of its interval.
		final double k = 0.5;
		double startupExpected = startupLow + (startupHigh - startupLow) * k;
		// The expected total is clamped into the comparable interval and never falls below the
		// expected startup.
		double fullExpected = Math.max(startupExpected,
				Math.max(effective.low(), Math.min(effective.high(), expectedWork(sliceRows))));

		LmdbNativeCostVector.Builder startup = LmdbNativeCostVector.builder()
				.add(LmdbNativeCostVector.Feature.OPEN, 1.0);
		LmdbNativeCostVector.Builder total = LmdbNativeCostVector.builder()
				.add(LmdbNativeCostVector.Feature.OPEN, 1.0);
		double workerStartIntercept = 0.0;
		// A parallel family is charged one worker start, and the startup cost is subtracted from
		// row work. Startup high 20000 with the default 12500 leaves 7500 of row work.
		if (isParallel(family)) {
			startup.add(LmdbNativeCostVector.Feature.WORKER_START, 1.0);
			total.add(LmdbNativeCostVector.Feature.WORKER_START, 1.0);
			// The worker start cost is taken out of the row work below.
			workerStartIntercept = parallelStartupCost();
		}
		double startupRowLow = Math.max(0.0, startupLow - workerStartIntercept);
		double startupRowHigh = Math.max(0.0, startupHigh - workerStartIntercept);
		double startupRowExpected = Math.max(startupRowLow,
				Math.min(startupRowHigh, startupExpected - workerStartIntercept));
		// The row feature is added only when some row work remains after the intercept.
		if (startupRowHigh > 0.0) {
			startup.add(rowFeature, startupRowLow, startupRowExpected, startupRowHigh);
		}
		double totalRowLow = Math.max(0.0, effective.low() - workerStartIntercept);
		double totalRowHigh = Math.max(0.0, effective.high() - workerStartIntercept);
		double totalRowExpected = Math.max(totalRowLow,
				Math.min(totalRowHigh, fullExpected - workerStartIntercept));
		if (totalRowHigh > 0.0) {
			total.add(rowFeature, totalRowLow, totalRowExpected, totalRowHigh);
		}

		// An unknown or negative estRows counts as zero output rows.
		double outputRows = Double.isFinite(estRows) && estRows >= 0.0 ? estRows : 0.0;
		int consumptionBucket = 100;
		// A NaN slice fails this test. 250 of 1000 rows gives bucket 25, while a full or unknown
		// slice stays at 100.
		if (sliceRows >= 0.0 && outputRows > 0.0 && sliceRows < outputRows) {
			double fraction = sliceRows / outputRows;
			outputRows = sliceRows;
			consumptionBucket = (int) Math.round(fraction * 100.0);
		}
		if (outputRows > 0.0) {
			total.add(LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION, outputRows);
		}
		// Relative half-width of the work interval around the expected total, capped at 4.
		double uncertainty = fullExpected > 0.0
				? Math.min(4.0, (effective.high() - effective.low()) / (2.0 * fullExpected))
				: 0.0;

		LmdbNativePhysicalVariantKey key = LmdbNativePhysicalVariantKey.builder(family)
				.physicalOrderAndProperties(family)
				.cardinalityBucket(cardinalityBucket(fullExpected))
				.groupingMode(groupingMode(family))
				.distinctMode(distinctMode(family))
				.sortMode(sortMode(family))
				.executionMode(executionMode(family))
				.consumptionFractionBucket(consumptionBucket)
				.propertyPreserving(propertyPreserving(family))
				.requiresHashing(requiresHashing(family))
				.build();
		return new LmdbNativeCostEstimate(key, startup.build(), total.build(), outputRows, uncertainty);
	}

	private static String baseTag(String value) {
		if (value == null || value.isBlank()) {
			return "unknown";
		}
		// "irKernel(4)" becomes "irKernel". A tag that starts with '(' is kept whole.
		int parameters = value.indexOf('(');
		return parameters > 0 ? value.substring(0, parameters) : value;
	}

	private static LmdbNativeCostVector.Feature rowFeature(String family) {
		return switch (family) {
		case "irKernel",
			"irKernelWildcard",
			"irKernelParallel",
			"irKernelDistinctParallel",
			"irAggregate",
			"irAggregateTypeMatrix",
			"irAggregateTypeMatrixParallel",
			"irAggregateWildcard",
			"irAggregateParallel",
			"janinoAggregate" ->
			LmdbNativeCostVector.Feature.GENERATED_ROW;
		case "irAggregateInterpreted",
				"irAggregateTypeMatrixInterpreted",
				"irAggregateTypeMatrixParallelInterpreted",
				"irAggregateWildcardInterpreted",
				"irAggregateParallelInterpreted",
				"irKernelInterpreted",
				"irKernelWildcardInterpreted",
				"irKernelParallelInterpreted",
				"irKernelDistinctParallelInterpreted" ->
			LmdbNativeCostVector.Feature.INTERPRETED_ROW;
		case "batch",
			"wildcardPredicateBatch",
			"wildcardPredicateReduced",
			"chunkPipeline",
			"factorizedRows",
			"factorizedTail",
			"orderedFactorizedSort",
			"orderedFactorizedTopK",
			"parallelPipelines",
			"parallelAggregation" ->
			LmdbNativeCostVector.Feature.BATCH_ROW;
		// Unlisted families are charged as interpreted rows.
		default -> LmdbNativeCostVector.Feature.INTERPRETED_ROW;
		};
	}

	private static LmdbNativePhysicalVariantKey.ExecutionMode executionMode(String family) {
		// The parallel test comes first, so a parallel factorized tag is PARALLEL. The factorized
		// test precedes the row feature, so "factorizedRows" is FACTORIZED although it counts
		// BATCH_ROW.
		if (isParallel(family)) {
			return LmdbNativePhysicalVariantKey.ExecutionMode.PARALLEL;
		}
		if (family.contains("factorized") || family.contains("Factorized")) {
			return LmdbNativePhysicalVariantKey.ExecutionMode.FACTORIZED;
		}
		return switch (rowFeature(family)) {
		case GENERATED_ROW -> LmdbNativePhysicalVariantKey.ExecutionMode.GENERATED;
		case BATCH_ROW -> LmdbNativePhysicalVariantKey.ExecutionMode.BATCH;
		default -> "nestedLoop".equals(family)
				? LmdbNativePhysicalVariantKey.ExecutionMode.NESTED_FALLBACK
				: LmdbNativePhysicalVariantKey.ExecutionMode.INTERPRETED;
		};
	}

	private static LmdbNativePhysicalVariantKey.GroupingMode groupingMode(String family) {
		// Ordered and prefix families are tested before aggregate names, so an ordered aggregate
		// streams its groups instead of hashing them.
		if (family.contains("ordered") || family.contains("Ordered") || family.contains("prefix")) {
			return LmdbNativePhysicalVariantKey.GroupingMode.STREAMING_GROUPS;
		}
		if (family.contains("Aggregate") || family.contains("aggregate") ||
				family.contains("Groups") || "factorizedTail".equals(family)) {
			return LmdbNativePhysicalVariantKey.GroupingMode.HASHED;
		}
		return LmdbNativePhysicalVariantKey.GroupingMode.NONE;
	}

	private static LmdbNativePhysicalVariantKey.DistinctMode distinctMode(String family) {
		return family.contains("Distinct") || family.contains("distinct")
				? LmdbNativePhysicalVariantKey.DistinctMode.HASH
				: LmdbNativePhysicalVariantKey.DistinctMode.NONE;
	}

	private static LmdbNativePhysicalVariantKey.SortMode sortMode(String family) {
		// An explicit sort or top-k wins over a preserved order, so "orderedFactorizedSort" is
		// ENFORCED.
		if (family.contains("Sort") || family.contains("TopK")) {
			return LmdbNativePhysicalVariantKey.SortMode.ENFORCED;
		}
		if (family.contains("ordered") || family.contains("Ordered") || family.contains("prefix")) {
			return LmdbNativePhysicalVariantKey.SortMode.PRESERVED;
		}
		return LmdbNativePhysicalVariantKey.SortMode.NONE;
	}

	private static boolean isParallel(String family) {
		return family.contains("Parallel") || family.contains("parallel");
	}

	private static boolean propertyPreserving(String family) {
		return family.contains("ordered") || family.contains("Ordered") || family.contains("prefix") ||
				"wcoj".equals(family);
	}

	private static boolean requiresHashing(String family) {
		return family.contains("Hash") || family.contains("hash") ||
				family.contains("factorized") || family.contains("Factorized") ||
				family.contains("Aggregate") || family.contains("aggregate") ||
				"batch".equals(family);
	}

	private static int cardinalityBucket(double count) {
		// Counts at or below 1 fall in bucket 0. A count of 1000 has exponent 9 and lands in
		// bucket 10. Infinity and NaN reach the cap of 63.
		return count <= 1.0 ? 0 : Math.min(63, Math.getExponent(count) + 1);
	}

	private static double midpoint(LmdbNativeWork interval) {
		return interval.low() + (interval.high() - interval.low()) * 0.5;
	}

	/**
	 * Open the chosen proposal. Only the first call may open, and never after the proposal was closed.
	 */
	synchronized T open() throws IOException {
		if (closed) {
			throw new IllegalStateException("strategy proposal already closed");
		}
		if (opened) {
			throw new IllegalStateException("strategy proposal already opened");
		}
		// The proposal counts as opened before the hook and the opener run. If either throws, a
		// later close will not run the unused-release.
		opened = true;
		if (beforeOpen != null) {
			beforeOpen.run();
		}
		return aggregateExecution == null ? opener.open() : aggregateExecution.open(opener);
	}

	/*
	 * Installs a hook that runs just before the opener.
	 */
	synchronized void beforeOpen(Runnable hook) {
		if (opened || closed) {
			throw new IllegalStateException(
					"an opening hook belongs to an unopened proposal");
		}
		beforeOpen = hook;
	}

	/**
	 * Close the proposal; an unopened proposal releases its resources. Idempotent.
	 */
	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Only a never-opened proposal releases. After opening, the opened result owns the
		// resources.
		if (!opened) {
			releaseIfUnused.run();
		}
	}

	/** The opener of a chosen proposal; throws on I/O failure. */
	@FunctionalInterface
	interface Opener<T> {
		T open() throws IOException;
	}

	/**
	 * Static cost of the batch pipeline: the left rows plus the build rows; infinite for negative or overflowing input.
	 */
	static double batchCost(double leftRows, double buildRows) {
		if (leftRows < 0.0 || buildRows < 0.0) {
			return Double.POSITIVE_INFINITY;
		}
		// NaN input passes the sign check, but its sum is not finite, so it also ends infinite.
		double cost = leftRows + buildRows;
		return Double.isFinite(cost) ? cost : Double.POSITIVE_INFINITY;
	}

	/** The total work divided across the workers, plus the configured parallel startup cost. */
	static double parallelCost(double totalWork, int workers) {
		// With 100000 work over 4 workers and the default startup cost, this is 25000+12500=37500.
		return parallelCost(totalWork, workers, parallelStartupCost());
	}

	/**
	 * The total work divided across the workers, plus {@code startupCost}; infinite for negative work, no workers or
	 * overflow.
	 */
	static double parallelCost(double totalWork, int workers, double startupCost) {
		if (totalWork < 0.0 || workers <= 0) {
			return Double.POSITIVE_INFINITY;
		}
		double cost = totalWork / workers + startupCost;
		return Double.isFinite(cost) ? cost : Double.POSITIVE_INFINITY;
	}

	/**
	 * The parallel startup cost from the system property; missing, malformed or negative values fall back to the
	 * default.
	 */
	static double parallelStartupCost() {
		// The property is read on every call, so a change takes effect on the next costing.
		String configured = System.getProperty(PARALLEL_STARTUP_COST_PROPERTY);
		if (configured == null) {
			return PARALLEL_STARTUP_COST;
		}
		try {
			double parsed = Double.parseDouble(configured);
			return Double.isFinite(parsed) && parsed >= 0.0
					? parsed
					: PARALLEL_STARTUP_COST;
		} catch (NumberFormatException ignored) {
			return PARALLEL_STARTUP_COST;
		}
	}

	/**
	 * Static cost of factorized row sets: each prefix pattern is probed once per surviving prefix combination, charging
	 * one per probe plus its hits; the remaining patterns are charged once per prefix combination as independent
	 * branches.
	 */
	static double factorizedCost(MultiJoinPlan.OrderedPlan derived, int prefixLength, RowState row) {
		return factorizedCost(derived.order, prefixLength, row.boundMask(), row.source, row, Double.NaN);
	}

	/**
	 * As above, with the first pattern's row estimate capped at {@code pivotChildrenOverride}.
	 */
	static double factorizedCost(MultiJoinPlan.OrderedPlan derived, int prefixLength, RowState row,
			double pivotChildrenOverride) {
		return factorizedCost(derived.order, prefixLength, row.boundMask(), row.source, row, pivotChildrenOverride);
	}

	/** Cost a factorized order from a bound mask; only pattern children can be estimated without a row. */
	static double factorizedCost(SlotPlan[] order, int prefixLength, long boundMask,
			NativeLmdbQuerySource source) {
		return factorizedCost(order, prefixLength, boundMask, source, null, Double.NaN);
	}

	private static double factorizedCost(SlotPlan[] order, int prefixLength, long boundMask,
			NativeLmdbQuerySource source, RowState row, double pivotChildrenOverride) {
		if (prefixLength < 0 || prefixLength > order.length) {
			return Double.POSITIVE_INFINITY;
		}
		double prefixRows = 1.0;
		double work = 0.0;
		long entryMask = boundMask;
		for (int i = 0; i < prefixLength; i++) {
			double rowsPerProbe = childEstimate(order[i], entryMask, source, row);
			if (!(rowsPerProbe >= 0.0) || !Double.isFinite(rowsPerProbe)) {
				// Negative, NaN or infinite estimates make the route unusable.
				return Double.POSITIVE_INFINITY;
			}
			// The override caps only the first prefix pattern. The default NaN fails the check and
			// leaves the estimate uncapped.
			if (i == 0 && pivotChildrenOverride >= 0.0 && Double.isFinite(pivotChildrenOverride)) {
				rowsPerProbe = Math.min(rowsPerProbe, pivotChildrenOverride);
			}
			// Each prefix pattern costs one probe per surviving prefix combination plus its hits.
			// With per-probe estimates 10 then 3, work is 1*(1+10)=11 and then 11+10*(1+3)=51,
			// leaving 30 prefix combinations.
			work += prefixRows * (1.0 + rowsPerProbe);
			prefixRows *= rowsPerProbe;
			if (!Double.isFinite(work) || !Double.isFinite(prefixRows)) {
				return Double.POSITIVE_INFINITY;
			}
			// The mask grows only after the pattern is estimated, so each pattern sees just the
			// variables bound by earlier patterns.
			entryMask |= order[i].producedMask();
		}
		double branchWork = 0.0;
		// Branch patterns all use the same final prefix mask and do not bind for each other,
		// because they are costed as independent branches. With branches of 2 and 5 rows after 30
		// prefixes, the cost is 51+30*(3+6)=321.
		for (int i = prefixLength; i < order.length; i++) {
			double rowsPerProbe = childEstimate(order[i], entryMask, source, row);
			if (!(rowsPerProbe >= 0.0) || !Double.isFinite(rowsPerProbe)) {
				return Double.POSITIVE_INFINITY;
			}
			branchWork += 1.0 + rowsPerProbe;
			if (!Double.isFinite(branchWork)) {
				return Double.POSITIVE_INFINITY;
			}
		}
		// When prefixLength equals order.length, branchWork stays 0 and the cost is the prefix
		// work alone.
		double cost = work + prefixRows * branchWork;
		return Double.isFinite(cost) ? cost : Double.POSITIVE_INFINITY;
	}

	private static double childEstimate(SlotPlan child, long entryMask,
			NativeLmdbQuerySource source, RowState row) {
		if (child instanceof PatternPlan pattern) {
			return pattern.estimateForBoundMask(entryMask, source);
		}
		// Without a row, a non-pattern child costs infinity, so mask-only costing rejects any
		// order that contains one.
		return row != null ? child.estimate(row) : Double.POSITIVE_INFINITY;
	}

	/**
	 * Choose the cheaper of the batch and parallel proposals. Ties go to batch.
	 */
	static String chooseTag(double batchCost, double parallelCost) {
		// A NaN parallel cost fails the comparison and so chooses batch.
		return parallelCost < batchCost ? "parallelPipelines" : "batch";
	}

	/**
	 * Returns {@code tag} when exactly one of the batch and parallel proposals is present, otherwise null.
	 */
	static String onlyProposalTag(String tag, boolean batchPresent, boolean parallelPresent) {
		// If both or neither proposal is present, the result is null.
		return batchPresent ^ parallelPresent ? tag : null;
	}
}

package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * One typed strategy proposal before bounded candidate selection.
 *
 * <p>
 * {@code work} is the proposal's cost interval and {@code opener} opens the strategy once it is selected.
 * {@code estRows} is the row count the estimates imply. {@code tag} names the strategy family.
 * </p>
 *
 * @param <T> the opened result type
 */
@Experimental
final class LmdbNativeStrategyProposal<T> implements AutoCloseable {

	/**
	 * Opens the strategy's cursor or plan, or returns {@code null} when the strategy proves its result empty. A thrown
	 * exception stays a genuine error.
	 */
	@FunctionalInterface
	interface Opener<T> {

		T open() throws IOException;
	}

	/** Opens the bound strategy only when the evaluation pipeline is ready to drain it. */
	final Opener<T> opener;

	/** The strategy's estimated cost interval. */
	final LmdbNativeWork work;

	/** Startup work before the stream's first row. */
	final LmdbNativeWork startupWork;

	/** Predicted row count the estimates imply (NaN when unknown). */
	final double estRows;

	/** The strategy family this proposal represents, e.g. {@code chunkPipeline}. */
	final String tag;

	/** Releases anything owned by a proposal that is closed without being opened. */
	private final Runnable releaseIfUnused;

	/** Invoked immediately before the strategy is opened. */
	private Runnable beforeOpen;

	/** Whether the proposal has been opened; enforces the single-open contract. */
	private boolean opened;

	/** Whether this proposal has been closed. */
	private boolean closed;

	/** Physical work quote known before open. */
	private NativePhysicalWorkQuote physicalQuote;

	/** Explicit aggregate physical plan. */
	private NativeAggregatePhysicalPlan aggregatePhysicalPlan;

	/** Aggregate cold anchor attached to this proposal. */
	private NativeAggregatePhysicalPlan.ColdAnchor coldAnchor;

	/** Pre-open bound used to rank a proposal whose own work is unknown. */
	private LmdbNativeWork planningWork;

	/** Optional observer that performs the open when set. */
	private NativeAggregateExecutionEvent.Descriptor aggregateExecution;

	/** The worker reservation that owns this proposal's parallelism. */
	private LmdbNativeParallelPipelines.TaskReservation parallelReservation;

	/** Workers carried over from the proposal this one was mapped from. */
	private int mappedWorkers;

	/** Component-wise cost quote. */
	private LmdbNativeCostQuote costQuote;

	/** Family IDs rejected when this proposal survives. */
	private Set<String> dominates = Set.of();

	/** The prior key for this parallel proposal. */
	LmdbNativeStaticPrior.ParallelShape parallelShape;

	/**
	 * Transforms the opened result, keeping the estimates and quotes of this proposal.
	 */
	<R> LmdbNativeStrategyProposal<R> map(Function<? super T, ? extends R> mapper, String mappedTag) {
		LmdbNativeStrategyProposal<R> mapped = new LmdbNativeStrategyProposal<>(
				() -> {
					// This runs the source proposal's single open, so the source is marked opened
					// and its own close later does nothing.
					T opened = open();
					if (opened == null) {
						return null;
					}

					try {
						return mapper.apply(opened);
					} catch (RuntimeException | Error failure) {
						// If the mapper fails, the already opened resource is closed and the
						// outcome of that close is passed to KernelRuntime before the mapper's
						// failure is rethrown.
						if (opened instanceof AutoCloseable closeable) {
							KernelRuntime.rethrowCloseFailureIfNotPrimary(KernelRuntime.closeResource(
									closeable, failure), failure);
						}
						throw failure;
					}
				},
				work, startupWork, estRows, mappedTag, this::close);
		mapped.physicalQuote = physicalQuote;
		mapped.aggregatePhysicalPlan = aggregatePhysicalPlan;
		mapped.coldAnchor = coldAnchor;
		mapped.planningWork = planningWork;
		mapped.costQuote = costQuote;
		mapped.parallelShape = parallelShape;
		mapped.dominates = dominates;
		// The mapped proposal reports the workers this proposal owns at mapping time.
		mapped.mappedWorkers = parallelWorkers();
		return mapped;
	}

	/** One inspectable cost decomposition. */
	LmdbNativeStrategyProposal<T> withCostQuote(LmdbNativeCostQuote quote) {
		this.costQuote = quote;
		return this;
	}

	/** Adds the quote when one is given. */
	LmdbNativeStrategyProposal<T> withOptionalCostQuote(LmdbNativeCostQuote quote) {
		return quote == null ? this : withCostQuote(quote);
	}

	/** Gives this unopened proposal the worker reservation that owns its parallelism. */
	LmdbNativeStrategyProposal<T> withParallelReservation(
			LmdbNativeParallelPipelines.TaskReservation reservation) {
		// Each attachment is accepted only once and only before open or close; a second attempt
		// throws.
		if (opened || closed || parallelReservation != null) {
			throw new IllegalStateException("A parallel reservation belongs to one unopened proposal");
		}
		this.parallelReservation = reservation;
		return this;
	}

	/** The workers this proposal owns. */
	int parallelWorkers() {
		// A held reservation takes precedence over workers carried over by map().
		return parallelReservation != null ? parallelReservation.grantedWorkers() : mappedWorkers;
	}

	LmdbNativeStrategyProposal<T> withParallelShape(LmdbNativeStaticPrior.ParallelShape shape) {
		this.parallelShape = shape;
		return this;
	}

	/** Component-wise cost, or {@code null} when none was given. */
	LmdbNativeCostQuote costQuote() {
		return costQuote;
	}

	/** Family tags dominated by this proposal when it survives. */
	LmdbNativeStrategyProposal<T> withDominates(Set<String> ids) {
		// The set is copied, so later changes to the caller's set do not affect it; a null set or
		// a null element throws.
		dominates = Set.copyOf(ids);
		return this;
	}

	/** Family IDs rejected by this proposal when it survives. */
	Set<String> dominates() {
		return dominates;
	}

	/**
	 * Records a planning estimate used to rank the proposal before it opens. It is kept only when {@code work} is
	 * unknown and the estimate is known.
	 */
	LmdbNativeStrategyProposal<T> withPlanningWork(LmdbNativeWork planning) {
		if (opened || closed || planningWork != null) {
			throw new IllegalStateException("A planning quote belongs to one unopened proposal");
		}
		// A null estimate is rejected even when it would be ignored.
		Objects.requireNonNull(planning);
		// A proposal with known work keeps it; only an unknown cost is ranked through the planning bound.
		if (!work.known() && planning.known()) {
			planningWork = planning;
		}
		return this;
	}

	LmdbNativeStrategyProposal<T> withOptionalPlanningWork(LmdbNativeWork planning) {
		return planning == null ? this : withPlanningWork(planning);
	}

	LmdbNativeWork planningWork() {
		return planningWork;
	}

	/** Records physical work evidence before this strategy's cursor exists. */
	LmdbNativeStrategyProposal<T> withPhysicalQuote(NativePhysicalWorkQuote quote) {
		if (opened || closed || physicalQuote != null) {
			throw new IllegalStateException("A physical quote belongs to one unopened proposal");
		}
		this.physicalQuote = Objects.requireNonNull(quote);
		return this;
	}

	/**
	 * Keeps the bounds of a partial quote while marking its work evidence incomplete for the given reason.
	 */
	LmdbNativeStrategyProposal<T> withIncompletePhysicalWork(NativePhysicalWorkQuote partialQuote, String reason) {
		return withPhysicalQuote(Objects.requireNonNull(partialQuote)
				.withWorkEvidence(partialQuote.workEvidence().withMissingProof(reason)));
	}

	LmdbNativeStrategyProposal<T> withAggregatePhysicalPlan(NativeAggregatePhysicalPlan plan) {
		if (opened || closed || aggregatePhysicalPlan != null) {
			throw new IllegalStateException("An aggregate physical plan belongs to one unopened proposal");
		}
		this.aggregatePhysicalPlan = Objects.requireNonNull(plan);
		return this;
	}

	LmdbNativeStrategyProposal<T> withOptionalAggregatePhysicalPlan(NativeAggregatePhysicalPlan plan) {
		return plan == null ? this : withAggregatePhysicalPlan(plan);
	}

	NativeAggregatePhysicalPlan aggregatePhysicalPlan() {
		return aggregatePhysicalPlan;
	}

	LmdbNativeStrategyProposal<T> withColdAnchor(NativeAggregatePhysicalPlan.ColdAnchor anchor) {
		if (opened || closed || coldAnchor != null) {
			throw new IllegalStateException("A cold anchor belongs to one unopened proposal");
		}
		this.coldAnchor = Objects.requireNonNull(anchor);
		return this;
	}

	NativeAggregatePhysicalPlan.ColdAnchor coldAnchor() {
		return coldAnchor;
	}

	void observeAggregateOpening(NativeAggregateExecutionEvent.Descriptor descriptor) {
		if (opened || closed || aggregateExecution != null) {
			throw new IllegalStateException("Aggregate opening attribution belongs to one unopened proposal");
		}
		aggregateExecution = descriptor;
	}

	LmdbNativeStrategyProposal(Opener<T> opener, double work, String tag) {
		this(opener, work, tag, () -> {
		});
	}

	LmdbNativeStrategyProposal(Opener<T> opener, double work, String tag, Runnable releaseIfUnused) {
		this(opener, LmdbNativeWork.exact(work), tag, releaseIfUnused);
	}

	LmdbNativeStrategyProposal(Opener<T> opener, LmdbNativeWork work, String tag,
			Runnable releaseIfUnused) {
		this(opener, work, LmdbNativeWork.ZERO, Double.NaN, tag, releaseIfUnused);
	}

	LmdbNativeStrategyProposal(
			Opener<T> opener,
			LmdbNativeWork work,
			LmdbNativeWork startupWork,
			double estRows,
			String tag,
			Runnable releaseIfUnused) {
		this.opener = opener;
		this.work = work;
		this.startupWork = startupWork == null ? LmdbNativeWork.ZERO : startupWork;
		this.estRows = estRows;
		this.tag = tag;
		this.releaseIfUnused = releaseIfUnused;
	}

	/**
	 * A zero quote explicitly marked as lacking complete physical work evidence.
	 */
	NativePhysicalWorkQuote directTimingQuote() {
		LmdbNativeCostVector zero = LmdbNativeCostVector.zero();
		return NativePhysicalWorkQuote.of(zero, zero, 0.0,
				NativePhysicalWorkEvidence.incomplete(
						"the selected executable has no complete physical work quote"));
	}

	/**
	 * The recorded physical quote, or one derived from the planning or work interval; {@code null} when that interval
	 * is unknown.
	 */
	NativePhysicalWorkQuote typedQuote() {
		if (physicalQuote != null) {
			return physicalQuote;
		}

		// A planning bound replaces the work interval and marks the quote as sampled.
		LmdbNativeWork effectiveWork = planningWork != null ? planningWork : work;
		if (!effectiveWork.known()) {
			return null;
		}

		String family = baseTag(tag);
		LmdbNativeCostVector.Feature rowFeature = rowFeature(family);
		// Startup is clipped into the total interval; an unknown startup high falls back to the
		// total high. For example, startup [2, 6] and total [4, 10] give startup expected 4 and
		// total expected 7.
		double startupLow = Math.min(startupWork.low(), effectiveWork.low());
		double startupHigh = Math.min(startupWork.known() ? startupWork.high() : effectiveWork.high(),
				effectiveWork.high());
		double startupExpected = startupLow + ((startupHigh - startupLow) * 0.5);
		// Total expected is the midpoint clamped into [low, high], and it is never below startup
		// expected.
		double totalExpected = Math.max(startupExpected, Math.max(effectiveWork.low(),
				Math.min(effectiveWork.high(), midpoint(effectiveWork))));

		// Every quote pays exactly one OPEN in both startup and total.
		LmdbNativeCostVector.Builder startupBuilder = LmdbNativeCostVector.builder()
				.add(LmdbNativeCostVector.Feature.OPEN, 1.0);
		LmdbNativeCostVector.Builder totalBuilder = LmdbNativeCostVector.builder()
				.add(LmdbNativeCostVector.Feature.OPEN, 1.0);
		// Parallel families get one placeholder worker start; quote() scales it to the owned
		// worker count.
		if (isParallel(family)) {
			startupBuilder.add(LmdbNativeCostVector.Feature.WORKER_START, 1.0);
			totalBuilder.add(LmdbNativeCostVector.Feature.WORKER_START, 1.0);
		}

		// Row work is the interval minus the parallel worker-start cost. A sampled planning bound
		// keeps its row bounds open: low 0 and high unbounded.
		double workerStartIntercept = isParallel(family) ? LmdbNativeWork.parallelStartupCost() : 0.0;
		double startupRowLow = Math.max(0.0, startupLow - workerStartIntercept);
		double startupRowHigh = Math.max(0.0, startupHigh - workerStartIntercept);
		double startupRowExpected = Math.max(startupRowLow,
				Math.min(startupRowHigh, startupExpected - workerStartIntercept));
		boolean sampled = planningWork != null;
		// A startup row term is added only when row work remains after the worker-start intercept.
		if (startupRowHigh > 0.0) {
			startupBuilder.add(rowFeature,
					sampled ? 0.0 : startupRowLow,
					startupRowExpected,
					sampled ? Double.POSITIVE_INFINITY : startupRowHigh);
		}

		double totalRowLow = Math.max(0.0, effectiveWork.low() - workerStartIntercept);
		double totalRowHigh = Math.max(0.0, effectiveWork.high() - workerStartIntercept);
		double totalRowExpected = Math.max(totalRowLow,
				Math.min(totalRowHigh, totalExpected - workerStartIntercept));
		if (sampled) {
			// A sampled total keeps open bounds but always expects at least one unit of row work.
			totalBuilder.add(rowFeature, 0.0, Math.max(1.0, totalRowExpected),
					Double.POSITIVE_INFINITY);
		} else if (totalRowHigh > 0.0) {
			totalBuilder.add(rowFeature, totalRowLow, totalRowExpected, totalRowHigh);
		}

		// NaN, infinite or negative estRows count as zero output rows.
		double outputRows = Double.isFinite(estRows) && estRows >= 0.0 ? estRows : 0.0;
		return NativePhysicalWorkQuote.of(startupBuilder.build(), totalBuilder.build(), outputRows);
	}

	private static String baseTag(String value) {
		if (value == null || value.isBlank()) {
			return "unknown";
		}
		int parameterStart = value.indexOf('(');
		// "batch(x)" becomes "batch". A '(' at index 0 leaves the tag whole.
		return parameterStart > 0 ? value.substring(0, parameterStart) : value;
	}

	private static LmdbNativeCostVector.Feature rowFeature(String family) {
		return switch (family) {
		case "batch", "wildcardPredicateBatch", "wildcardPredicateReduced",
				"chunkPipeline", "factorizedRows", "factorizedTail",
				"orderedFactorizedSort", "orderedFactorizedTopK", "parallelPipelines",
				"parallelAggregation" ->
				LmdbNativeCostVector.Feature.BATCH_ROW;
		case "irKernel", "irKernelWildcard", "irKernelParallel",
				"irKernelDistinctParallel", "irAggregate", "irAggregateTypeMatrix",
				"irAggregateTypeMatrixParallel", "irAggregateWildcard",
				"irAggregateParallel", "janinoAggregate" ->
				LmdbNativeCostVector.Feature.GENERATED_ROW;
		case "irKernelInterpreted", "irKernelWildcardInterpreted",
				"irKernelParallelInterpreted", "irKernelDistinctParallelInterpreted",
				"irAggregateInterpreted", "irAggregateTypeMatrixInterpreted",
				"irAggregateTypeMatrixParallelInterpreted",
				"irAggregateWildcardInterpreted",
				"irAggregateParallelInterpreted" ->
				LmdbNativeCostVector.Feature.INTERPRETED_ROW;
		// Unlisted families are priced like interpreted rows.
		default -> LmdbNativeCostVector.Feature.INTERPRETED_ROW;
		};
	}

	private static boolean isParallel(String family) {
		// The match is case-sensitive, so both capitalizations are listed.
		return family.contains("Parallel") || family.contains("parallel");
	}

	private static double midpoint(LmdbNativeWork work) {
		return work.low() + ((work.high() - work.low()) * 0.5);
	}

	/**
	 * Runs the opener once. Returns {@code null} when the reservation is not admitted or the strategy proves its result
	 * empty.
	 */
	synchronized T open() throws IOException {
		if (closed) {
			throw new IllegalStateException("strategy proposal already closed");
		}
		if (opened) {
			throw new IllegalStateException("strategy proposal already opened");
		}
		// The proposal is marked opened before anything can fail, so a failed or refused open is
		// never retried, and a later close() no longer runs releaseIfUnused or releases the
		// reservation.
		opened = true;
		try {
			// A reservation that is not admitted is released here and reported like a proven-empty
			// result; the opener never runs.
			if (parallelReservation != null && !parallelReservation.admit()) {
				parallelReservation.close();
				return null;
			}

			if (beforeOpen != null) {
				beforeOpen.run();
			}
			T result = aggregateExecution == null
					? opener.open()
					: aggregateExecution.open(opener);
			// A non-null result keeps the reservation held, because close() releases it only for
			// an unopened proposal.
			if (result == null && parallelReservation != null) {
				parallelReservation.close();
			}
			return result;
		} catch (IOException | RuntimeException | Error failure) {
			if (parallelReservation != null) {
				parallelReservation.close();
			}
			throw failure;
		}
	}

	/** Installs a hook run immediately before opening. */
	synchronized void beforeOpen(Runnable hook) {
		if (opened || closed) {
			throw new IllegalStateException("an opening hook belongs to an unopened proposal");
		}
		beforeOpen = hook;
	}

	@Override
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Once opened, the result owns its resources, and close() releases nothing.
		if (!opened) {
			try {
				// The reservation is released even if releaseIfUnused throws.
				releaseIfUnused.run();
			} finally {
				if (parallelReservation != null) {
					parallelReservation.close();
				}
			}
		}
	}

	/**
	 * Wraps the proposal as a candidate that opens lazily.
	 */
	static <T> LmdbNativeCandidate<T> candidate(LmdbNativeStrategyProposal<T> proposal) {
		return candidate(proposal, null);
	}

	static <T> LmdbNativeCandidate<T> candidate(
			LmdbNativeStrategyProposal<T> proposal, LmdbNativeWork externalWork) {
		LmdbNativeCandidate<T> contender = LmdbNativeCandidate.of(
				proposal.tag, quote(proposal, externalWork), proposal::open, proposal::close);
		return proposal.dominates().isEmpty() ? contender : contender.dominating(proposal.dominates());
	}

	/** Quote without an external work estimate. */
	static LmdbNativeCostQuote quote(LmdbNativeStrategyProposal<?> proposal) {
		return quote(proposal, null);
	}

	private static LmdbNativeWork estimated(LmdbNativeWork work, LmdbNativeWork estimate) {
		if (!work.known() && estimate != null && estimate.known()) {
			// Unknown work is capped by the estimate's high but never below its own low. Low 3
			// with estimate [1, 8] gives [3, 8]; with estimate [1, 2] it gives [3, 3].
			return LmdbNativeWork.between(work.low(), Math.max(work.low(), estimate.high()));
		}
		return work;
	}

	static LmdbNativeCostQuote quote(LmdbNativeStrategyProposal<?> proposal,
			LmdbNativeWork externalWork) {
		// An explicit cost quote takes precedence. Only a recorded physical quote, never a derived
		// one, refines it.
		if (proposal.costQuote() != null) {
			return finishQuote(proposal, proposal.costQuote(), proposal.physicalQuote, externalWork);
		}
		NativePhysicalWorkQuote physical = proposal.typedQuote();
		if (physical != null) {
			LmdbNativeCostVector physicalStreaming = physical.quote().streaming();
			LmdbNativeCostVector physicalStartup = physical.startup();
			double workerStarts = physicalStartup.expected(LmdbNativeCostVector.Feature.WORKER_START);
			// A WORKER_START count in (0, 2) is the single placeholder from typedQuote. It is
			// topped up to the real worker count, so 1 placeholder with 4 workers adds 3.
			if (workerStarts > 0.0 && workerStarts < 2.0) {
				// Price a parallel proposal with its owned workers, or at least two when it owns none.
				int parallelWorkers = proposal.parallelWorkers() > 0 ? proposal.parallelWorkers()
						: Math.max(2, LmdbNativeKernelExecution.parallelProposalWorkers());
				physicalStartup = physicalStartup.plus(LmdbNativeCostVector.point(
						LmdbNativeCostVector.Feature.WORKER_START, parallelWorkers - workerStarts));
				double speedup = proposal.parallelShape != null
						? LmdbNativeStaticPrior.parallelSpeedup(proposal.parallelShape, parallelWorkers)
						: LmdbNativeStaticPrior.measuredParallelSpeedup(proposal.tag, parallelWorkers);
				// Streaming work is scaled by workers / speedup. For example, 4 workers at speedup
				// 2.5 scale it by 1.6.
				physicalStreaming = physicalStreaming.scale(parallelWorkers / speedup);
				if (proposal.parallelShape != null) {
					// A known parallel shape also pays its merge cost at startup.
					physicalStartup = physicalStartup.plus(
							LmdbNativeStaticPrior.parallelMerge(proposal.parallelShape, parallelWorkers));
				}
			}
			return finishQuote(proposal, new LmdbNativeCostQuote(physicalStartup,
					physicalStreaming, physical.outputRows(),
					false, false), physical, externalWork);
		}
		// This path is reached only when no physical quote can be derived, that is, when the
		// effective work interval is unknown.
		LmdbNativeWork quote = proposal.planningWork != null ? proposal.planningWork : proposal.work;
		double acceptedRows = proposal.estRows;
		LmdbNativeWork startup = estimated(proposal.startupWork == null
				? LmdbNativeWork.ZERO : proposal.startupWork, externalWork);
		LmdbNativeWork streaming = estimated(subtract(quote, startup), externalWork);
		// A known external estimate marks the quote as estimated rather than as plain work.
		LmdbNativeCostQuote result = externalWork != null && externalWork.known()
				? LmdbNativeCostQuote.estimated(startup, streaming, acceptedRows)
				: LmdbNativeCostQuote.ofWork(startup, streaming, acceptedRows);
		return finishQuote(proposal, result, null, externalWork);
	}

	private static LmdbNativeCostQuote finishQuote(LmdbNativeStrategyProposal<?> proposal,
			LmdbNativeCostQuote result, NativePhysicalWorkQuote physical, LmdbNativeWork externalWork) {
		if (physical != null) {
			NativePhysicalWorkEvidence evidence = physical.workEvidence();
			NativePhysicalWorkEvidence.ExactFacts fixed = evidence.fixedFacts();
			NativePhysicalWorkEvidence.ExactFacts fullDrain = evidence.fullDrainFacts();
			LmdbNativeCostVector.Feature outputFeature =
					LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION;
			// Output counts as proven empty from the quote's flag, or from an exact zero
			// output-materialization count in either the fixed or the full-drain facts.
			if (physical.quote().outputProvenEmpty()
					|| fixed.contains(outputFeature)
							&& fixed.counts().expected(outputFeature) == 0.0
					|| fullDrain.contains(outputFeature)
							&& fullDrain.counts().expected(outputFeature) == 0.0) {
				result = result.withProvenEmptyOutput();
			}
			// Incomplete evidence adds an unbounded SCANNED_ROW term for the expected scan not
			// already represented. For example, a sampled interval [100, 300] has midpoint 200;
			// with 50 represented, the term is [0, 150, infinity].
			if (!evidence.isComplete()) {
				LmdbNativeWork sampledInput = externalWork != null && externalWork.known()
						? externalWork : proposal.planningWork() != null
								&& proposal.planningWork().known() ? proposal.planningWork()
								: proposal.work.known() ? proposal.work : null;
				double expectedScan = sampledInput == null ? 0.0 : midpoint(sampledInput);
				double representedScan = result.total().expected(
						LmdbNativeCostVector.Feature.SCANNED_ROW);
				double unknown = Math.max(0.0, expectedScan - representedScan);
				LmdbNativeCostVector unknownScan = LmdbNativeCostVector.bounds(
						LmdbNativeCostVector.Feature.SCANNED_ROW, 0.0, unknown,
						Double.POSITIVE_INFINITY);
				result = new LmdbNativeCostQuote(result.startup(),
						result.streaming().plus(unknownScan), result.outputRows(), result.ordered(),
						result.distinct(), result.chunked(), result.inputSpread(),
						result.outputProvenEmpty());
			}
		}
		// Worker starts are rewritten last, so they override any WORKER_START count set earlier.
		return withQuotedWorkerStartup(proposal, result);
	}

	private static LmdbNativeCostQuote withQuotedWorkerStartup(
			LmdbNativeStrategyProposal<?> proposal, LmdbNativeCostQuote result) {
		int workers = proposal.parallelWorkers();
		// Without owned or mapped workers, any WORKER_START count priced earlier is kept as is.
		if (workers == 0) {
			return result;
		}
		// All worker starts are charged to startup, and streaming carries none.
		return new LmdbNativeCostQuote(withWorkerStarts(result.startup(), workers),
				withWorkerStarts(result.streaming(), 0.0), result.outputRows(),
				result.ordered(), result.distinct(), result.chunked(),
				result.inputSpread(), result.outputProvenEmpty());
	}

	private static LmdbNativeCostVector withWorkerStarts(LmdbNativeCostVector vector, double workers) {
		LmdbNativeCostVector.Builder result = LmdbNativeCostVector.builder();
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			if (feature == LmdbNativeCostVector.Feature.WORKER_START) {
				// Every other feature keeps its bounds, and WORKER_START is replaced by the given
				// count.
				result.add(feature, workers);
			} else {
				result.add(feature, vector.low(feature), vector.expected(feature), vector.high(feature));
			}
		}
		return result.build();
	}

	private static LmdbNativeWork subtract(LmdbNativeWork total, LmdbNativeWork startup) {
		// An exactly zero startup leaves the total unchanged, including an unknown total.
		if (startup.equals(LmdbNativeWork.ZERO)) {
			return total;
		}
		// Startup never takes the remainder below zero. Total [10, 20] minus startup [3, 5] gives
		// [7, 15]; startup [12, 25] gives [0, 0].
		double low = Math.max(0.0, total.low() - Math.min(startup.low(), total.low()));
		// Only an unknown total leaves the remainder's upper bound unknown; an unknown startup subtracts nothing.
		double high = !total.known() ? Double.POSITIVE_INFINITY
				: Math.max(low, total.high() - (startup.known()
						? Math.min(startup.high(), total.high()) : 0.0));
		return LmdbNativeWork.between(low, high);
	}
}

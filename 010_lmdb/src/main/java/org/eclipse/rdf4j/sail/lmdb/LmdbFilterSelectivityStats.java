/*
 * Learns how often a query filter lets rows of a triple pattern through, and answers the
 * optimizer's pass-ratio questions from those numbers. Observed outcomes are added into count maps
 * keyed by pattern plus filter (and filter template). Estimates come from a cached sample or from
 * a bounded reservoir sample that evaluates the filter over rows read from an LMDB read view. Each
 * estimate request also votes for a background sampling queue, which a later cycle drains one
 * request at a time. Counts and samples are saved to a sidecar file tied to the estimator's
 * metadata revision. A reset bumps a revision counter so that in-flight samples are discarded.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.InterruptingTimeLimit;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.CompareAll;
import org.eclipse.rdf4j.query.algebra.CompareAny;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.FilterSelectivityKeys;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinStatsProvider;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.PatternKey;
import org.eclipse.rdf4j.query.algebra.evaluation.sketch.SketchBasedJoinEstimator;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A lightweight learned store for per-pattern filter selectivity.
 * <p>
 * It stores compact per-filter outcome counts and sampled pass ratios on disk and keeps a small merged per-pattern
 * summary in memory. The goal is to learn whether a recurring modifier family tends to prune or preserve rows for the
 * same pattern (or broader predicate class).
 */
class LmdbFilterSelectivityStats implements JoinStatsProvider, SketchBasedJoinEstimator.PatternFilterSamplingEstimator {
	/**
	 * Logs each background queue event (queued, dropped, sampled, skipped) and a summary for each
	 * cycle.
	 */
	private static final Logger logger = LoggerFactory.getLogger(LmdbFilterSelectivityStats.class);
	/**
	 * Rebuilds predicate IRIs when pattern keys are read back from the sidecar.
	 */
	private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * Appended to the estimator path's file name, so an estimator at "x" gets a sibling sidecar
	 * "x.filters".
	 */
	private static final String SIDECAR_SUFFIX = ".filters";
	/**
	 * Written first in the sidecar; loading also accepts version 2, but drops its sampled entries
	 * and marks the stats dirty so they are rewritten in this format.
	 */
	private static final int PERSIST_VERSION = 3;
	/**
	 * Bounded evidence size for optimizer-time filter samples. Evaluating filters is row-proportional, so the number
	 * collected from a scan must be capped independently of the row cap. This keeps zero-pass detection meaningful
	 * while avoiding a full scan of large LMDB runs.
	 */
	private static final int SAMPLE_RESERVOIR_SIZE = 256;
	/** Avoid caching zero-pass estimates from tiny streams that were stopped by budget, timeout, or interruption. */
	private static final int ZERO_HIT_SAMPLE_MIN_EVIDENCE = SAMPLE_RESERVOIR_SIZE;
	/**
	 * Together with the ratio threshold: a filter expected to remove fewer than 32 rows and under
	 * a quarter of the rows gets no sampling budget.
	 */
	private static final double LOW_BENEFIT_ROWS_THRESHOLD = 32.0d;
	/**
	 * Benefit-to-runtime row ratio below which a small benefit is not worth sampling.
	 */
	private static final double LOW_BENEFIT_RATIO_THRESHOLD = 0.25d;
	/**
	 * Row count at which the runtime scale in the budget formula reaches 1, on a log1p scale.
	 */
	private static final double FULL_SCAN_ROW_BUDGET = 1_000_000.0d;
	/**
	 * Cap on queued background requests; beyond it the request that sorts last in queue order is
	 * evicted.
	 */
	private static final int MAX_BACKGROUND_SAMPLING_REQUESTS = 4096;
	/**
	 * Marks a bound value with no id in the store; kept apart from -1, which means an unbound
	 * wildcard position.
	 */
	private static final long MISSING_VALUE_ID = Long.MIN_VALUE;

	/**
	 * Sibling of the estimator path that holds the persisted counts and samples.
	 */
	private final Path sidecarPath;
	private final TripleStore tripleStore;
	private final ValueStore valueStore;
	/**
	 * Directory whose metadata.bin size and modification time identify the estimator snapshot the
	 * sidecar belongs to.
	 */
	private final Path estimatorPath;
	private final boolean optimizerSamplingEnabled;
	/**
	 * Wall-clock cap for one foreground sample; zero or less disables foreground sampling.
	 */
	private final long optimizerSamplingMaxMillis;
	/**
	 * Upper bound on rows scanned per sample, shared by foreground and background sampling.
	 */
	private final int optimizerSamplingMaxRows;
	private final boolean backgroundRawSamplingEnabled;
	/**
	 * Supplies a read view for each sampling run; while unset, sampling always yields no result.
	 */
	private Supplier<LmdbSailStore.DatasetAdmission> samplingViewSupplier;
	/**
	 * Per pattern plus exact filter key; persisted and the source from which the per-pattern
	 * totals are rebuilt on load.
	 */
	private final Map<PatternFilterKey, LearnedCounts> learnedByFilter = new HashMap<>();
	/**
	 * Per pattern plus filter template key; persisted.
	 */
	private final Map<PatternFilterKey, LearnedCounts> learnedByTemplate = new HashMap<>();
	/**
	 * Per-pattern totals across filters; not written to disk but rebuilt from the per-filter
	 * entries on load.
	 */
	private final Map<PatternKey, LearnedCounts> learnedByPattern = new HashMap<>();
	/**
	 * Cached usable samples per pattern plus filter; persisted.
	 */
	private final Map<PatternFilterKey, SampledPassRatio> sampledByFilter = new HashMap<>();
	/**
	 * Pending background requests keyed like the sample cache; volatile and cleared on reset.
	 */
	private final Map<PatternFilterKey, BackgroundSamplingRequest> backgroundSamplingRequests = new HashMap<>();
	/**
	 * Cached store cardinalities per id tuple; volatile and cleared on reset.
	 */
	private final Map<RuntimeRowsKey, Double> expectedRuntimeRowsByPattern = new HashMap<>();
	/**
	 * Set when persisted maps change; cleared only after a sidecar write succeeds.
	 */
	private boolean dirty;
	/**
	 * Increases with every vote so the queue can break ties in favour of the most recently
	 * requested entry.
	 */
	private long backgroundSamplingSequence;
	/**
	 * Bumped by every reset; sampling results carry the value seen before sampling and are cached
	 * only if it is unchanged.
	 */
	private long statisticsRevision;

	/**
	 * Defaults: foreground sampling on with a 2 ms and 4096-row cap, background sampling on.
	 */
	LmdbFilterSelectivityStats(Path estimatorPath, TripleStore tripleStore, ValueStore valueStore) {
		this(estimatorPath, tripleStore, valueStore, true,
				2L, 4096, true);
	}

	LmdbFilterSelectivityStats(Path estimatorPath, TripleStore tripleStore, ValueStore valueStore,
			boolean optimizerSamplingEnabled, long optimizerSamplingMaxMillis, int optimizerSamplingMaxRows) {
		this(estimatorPath, tripleStore, valueStore, optimizerSamplingEnabled, optimizerSamplingMaxMillis,
				optimizerSamplingMaxRows, true);
	}

	LmdbFilterSelectivityStats(Path estimatorPath, TripleStore tripleStore, ValueStore valueStore,
			boolean optimizerSamplingEnabled, long optimizerSamplingMaxMillis, int optimizerSamplingMaxRows,
			boolean backgroundRawSamplingEnabled) {
		// Negative limits are clamped to zero, which turns foreground sampling off rather than
		// failing.
		this.estimatorPath = Objects.requireNonNull(estimatorPath, "estimatorPath");
		this.sidecarPath = estimatorPath.resolveSibling(estimatorPath.getFileName().toString() + SIDECAR_SUFFIX);
		this.tripleStore = Objects.requireNonNull(tripleStore, "tripleStore");
		this.valueStore = Objects.requireNonNull(valueStore, "valueStore");
		this.optimizerSamplingEnabled = optimizerSamplingEnabled;
		this.optimizerSamplingMaxMillis = Math.max(0L, optimizerSamplingMaxMillis);
		this.optimizerSamplingMaxRows = Math.max(0, optimizerSamplingMaxRows);
		this.backgroundRawSamplingEnabled = backgroundRawSamplingEnabled;
		// Loads runs last, after every field it reads is assigned; a missing, stale or unreadable
		// sidecar leaves all maps empty.
		loadIfPresent();
	}

	/**
	 * Must be called before any sample can be taken; null is rejected.
	 */
	void setSamplingViewSupplier(Supplier<LmdbSailStore.DatasetAdmission> samplingViewSupplier) {
		this.samplingViewSupplier = Objects.requireNonNull(samplingViewSupplier, "samplingViewSupplier");
	}

	@Override
	public synchronized void reset() {
		// The revision bumps even when nothing is cleared, so a sample started earlier is not
		// cached after a reset.
		statisticsRevision++;
		boolean hasPersistedStats = !learnedByFilter.isEmpty() || !learnedByTemplate.isEmpty()
				|| !learnedByPattern.isEmpty() || !sampledByFilter.isEmpty();
		boolean hasVolatileStats = !backgroundSamplingRequests.isEmpty()
				|| !expectedRuntimeRowsByPattern.isEmpty();
		if (!hasPersistedStats && !hasVolatileStats) {
			return;
		}
		learnedByFilter.clear();
		learnedByTemplate.clear();
		learnedByPattern.clear();
		sampledByFilter.clear();
		backgroundSamplingRequests.clear();
		expectedRuntimeRowsByPattern.clear();
		// Only the counts and samples are written to disk, so clearing just the volatile queue and
		// cardinality cache leaves the sidecar as it is.
		if (hasPersistedStats) {
			dirty = true;
		}
	}

	/**
	 * Any store write clears all learned stats, since both counts and samples describe the data as
	 * it was.
	 */
	void recordStoreMutation() {
		reset();
	}

	@Override
	public synchronized void recordCall(PatternKey key) {
	}

	@Override
	public synchronized void recordResults(PatternKey key, long resultCount) {
	}

	@Override
	public synchronized void recordFilterOutcome(PatternKey key, String filterKey, long passedCount, long filteredCount) {
		// Public entry points always add to the per-pattern totals and, with no template key, skip
		// the template map.
		recordFilterOutcome(key, filterKey, null, passedCount, filteredCount, true);
	}

	@Override
	public synchronized void recordFilterOutcome(PatternKey key, String filterKey, String filterTemplateKey,
			long passedCount, long filteredCount) {
		recordFilterOutcome(key, filterKey, filterTemplateKey, passedCount, filteredCount, true);
	}

	synchronized void recordFilterOutcome(PatternKey key, String filterKey, String filterTemplateKey,
			long passedCount, long filteredCount, boolean includePatternAggregate) {
		// An outcome with no positive count adds nothing; for example passed 0 and filtered 0 is
		// ignored, while passed 5 and filtered 0 is kept.
		if (key == null || filterKey == null || (passedCount <= 0 && filteredCount <= 0)) {
			return;
		}
		PatternFilterKey patternFilterKey = new PatternFilterKey(key, filterKey);
		// Negative counts are clamped to zero inside add, so a mixed call such as passed -3 and
		// filtered 7 records 0 and 7.
		learnedByFilter.computeIfAbsent(patternFilterKey, ignored -> new LearnedCounts()).add(passedCount,
				filteredCount);
		if (filterTemplateKey != null) {
			PatternFilterKey patternTemplateKey = new PatternFilterKey(key, filterTemplateKey);
			learnedByTemplate.computeIfAbsent(patternTemplateKey, ignored -> new LearnedCounts()).add(passedCount,
					filteredCount);
		}
		// The per-pattern totals can be skipped, so a caller can record a filter outcome without
		// changing the pattern's overall ratio.
		if (includePatternAggregate) {
			learnedByPattern.computeIfAbsent(key, ignored -> new LearnedCounts()).add(passedCount, filteredCount);
		}
		dirty = true;
	}

	@Override
	public synchronized double getFilterPassRatio(PatternKey key, String filterKey) {
		LearnedCounts counts = learnedByFilter.get(new PatternFilterKey(key, filterKey));
		return counts == null ? -1.0d : counts.passRatio();
	}

	@Override
	public synchronized double getFilterTemplatePassRatio(PatternKey key, String filterTemplateKey) {
		LearnedCounts counts = learnedByTemplate.get(new PatternFilterKey(key, filterTemplateKey));
		return counts == null ? -1.0d : counts.passRatio();
	}

	@Override
	public synchronized double getPatternPassRatio(PatternKey key) {
		LearnedCounts counts = learnedByPattern.get(key);
		return counts == null ? -1.0d : counts.passRatio();
	}

	@Override
	public synchronized long getFilterObservationCount(PatternKey key, String filterKey) {
		LearnedCounts counts = learnedByFilter.get(new PatternFilterKey(key, filterKey));
		return counts == null ? -1L : counts.total();
	}

	@Override
	public synchronized long getFilterTemplateObservationCount(PatternKey key, String filterTemplateKey) {
		LearnedCounts counts = learnedByTemplate.get(new PatternFilterKey(key, filterTemplateKey));
		return counts == null ? -1L : counts.total();
	}

	@Override
	public synchronized long getPatternObservationCount(PatternKey key) {
		LearnedCounts counts = learnedByPattern.get(key);
		return counts == null ? -1L : counts.total();
	}

	/**
	 * This provider keeps only filter statistics, so seeding is a no-op.
	 */
	@Override
	public synchronized void seedIfAbsent(PatternKey key, double defaultCardinality, long priorCalls) {
	}

	@Override
	public synchronized double getAverageResults(PatternKey key) {
		return -1.0d;
	}

	@Override
	public synchronized boolean hasStats(PatternKey key) {
		LearnedCounts counts = learnedByPattern.get(key);
		return counts != null && counts.total() > 0;
	}

	@Override
	public synchronized long getTotalCalls() {
		return 0L;
	}

	@Override
	public double estimateFilterPassRatio(Filter filter, StatementPattern pattern) {
		return estimateFilterPass(filter, pattern).passRatio();
	}

	@Override
	public SketchBasedJoinEstimator.PatternFilterSampleEstimate estimateFilterPass(Filter filter,
			StatementPattern pattern) {
		PatternFilterKey key = samplingKey(filter, pattern);
		if (key == null) {
			// A result of (-1, -1) tells the optimizer there is no sample-based estimate.
			return new SketchBasedJoinEstimator.PatternFilterSampleEstimate(-1.0d, -1L);
		}
		if (!supportsSampling(filter, pattern)) {
			return new SketchBasedJoinEstimator.PatternFilterSampleEstimate(-1.0d, -1L);
		}
		// May be null when a bound value is unknown to the store or an id lookup fails; the vote
		// and the sampler both ignore a null candidate.
		SamplingCandidate candidate = samplingCandidate(filter, pattern, key);
		// Every estimate request votes, even one answered from the cache, so frequently asked
		// pairs move up the background queue.
		voteBackgroundSamplingRequest(candidate, true);
		synchronized (this) {
			SampledPassRatio cached = sampledByFilter.get(key);
			if (isUsableSampledPassRatio(cached)) {
				return new SketchBasedJoinEstimator.PatternFilterSampleEstimate(cached.passRatio, cached.sampleSize);
			}
		}
		if (!optimizerSamplingEnabled || optimizerSamplingMaxMillis <= 0 || optimizerSamplingMaxRows <= 0) {
			return new SketchBasedJoinEstimator.PatternFilterSampleEstimate(-1.0d, -1L);
		}
		// Captured before sampling so a reset during the scan stops the result from being cached.
		long revision = currentStatisticsRevision();
		SampledPassRatio sampled = sampleFilterPassRatio(candidate, true, 0L);
		if (!isUsableSampledPassRatio(sampled)) {
			return new SketchBasedJoinEstimator.PatternFilterSampleEstimate(-1.0d, -1L);
		}
		// The result is returned even when it is not cached, because it was valid for the view it
		// was read from.
		cacheSampleIfCurrent(key, sampled, revision);
		return new SketchBasedJoinEstimator.PatternFilterSampleEstimate(sampled.passRatio, sampled.sampleSize);
	}

	private synchronized long currentStatisticsRevision() {
		return statisticsRevision;
	}

	private synchronized void cacheSampleIfCurrent(PatternFilterKey key, SampledPassRatio sampled, long revision) {
		// Stored only if the view was current for statistics and no reset happened since the
		// revision was read.
		if (sampled.cacheableSnapshot && statisticsRevision == revision) {
			sampledByFilter.put(key, sampled);
			dirty = true;
		}
	}

	/**
	 * Takes up to maxCount requests in queue order and removes them from the queue. Each is
	 * returned as a snapshot with cloned pattern and condition, so later votes and payload
	 * refreshes do not touch the copy being sampled.
	 */
	synchronized List<BackgroundSamplingRequest> drainBackgroundSamplingRequests(int maxCount) {
		if (maxCount <= 0 || backgroundSamplingRequests.isEmpty()) {
			return List.of();
		}
		List<BackgroundSamplingRequest> ordered = new ArrayList<>(backgroundSamplingRequests.values());
		ordered.sort(BackgroundSamplingRequest::compareForQueue);
		int limit = Math.min(maxCount, ordered.size());
		List<BackgroundSamplingRequest> drained = new ArrayList<>(limit);
		for (int i = 0; i < limit; i++) {
			BackgroundSamplingRequest request = ordered.get(i);
			backgroundSamplingRequests.remove(request.key);
			drained.add(request.snapshot());
		}
		return drained;
	}

	/**
	 * Drains and samples one request at a time until the time limit passes or the queue is empty.
	 * Each drain locks only briefly, so foreground estimates and votes can go on between samples.
	 * A request that yields no usable sample is not requeued; it comes back only if voted for
	 * again. Returns how many requests produced a usable sample.
	 */
	int runBackgroundSamplingCycle(long maxMillis) {
		if (!backgroundRawSamplingEnabled || maxMillis <= 0) {
			return 0;
		}
		int pendingBefore = pendingBackgroundSamplingRequests();
		if (pendingBefore == 0) {
			return 0;
		}
		long startNanos = System.nanoTime();
		logger.info("LMDB background filter sampling cycle started: pendingRequests={}, maxMillis={}",
				pendingBefore, maxMillis);
		long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(maxMillis);
		int attemptedCount = 0;
		int sampledCount = 0;
		// The overall deadline is also passed into each sample, so a long scan stops at the cycle
		// limit.
		while (!samplingDeadlineExceeded(deadlineNanos)) {
			List<BackgroundSamplingRequest> requests = drainBackgroundSamplingRequests(1);
			if (requests.isEmpty()) {
				break;
			}
			BackgroundSamplingRequest request = requests.getFirst();
			attemptedCount++;
			long revision = currentStatisticsRevision();
			// Background sampling skips the foreground enable and time checks in the budget, but
			// still needs a positive row cap and benefit.
			SampledPassRatio sampled = sampleFilterPassRatio(request.toSamplingCandidate(), false, deadlineNanos);
			if (!isUsableSampledPassRatio(sampled)) {
				logger.info("LMDB background filter sampling skipped request: predicate={}, filterKey={}, votes={}, foregroundNeeded={}, expectedRuntimeRows={}, expectedBenefitRows={}",
						request.predicateIri(), request.filterKey(), request.voteCount(),
						request.foregroundNeeded(), request.expectedRuntimeRows(), request.expectedBenefitRows());
				continue;
			}
			cacheSampleIfCurrent(request.key, sampled, revision);
			logger.info("LMDB background filter sampling sampled request: predicate={}, filterKey={}, passRatio={}, sampleSize={}, votes={}, foregroundNeeded={}, expectedRuntimeRows={}, expectedBenefitRows={}",
					request.predicateIri(), request.filterKey(), sampled.passRatio, sampled.sampleSize,
					request.voteCount(), request.foregroundNeeded(), request.expectedRuntimeRows(),
					request.expectedBenefitRows());
			sampledCount++;
		}
		logger.info("LMDB background filter sampling cycle finished: attemptedRequests={}, sampledRequests={}, remainingRequests={}, elapsedMillis={}",
				attemptedCount, sampledCount, pendingBackgroundSamplingRequests(),
				TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
		return sampledCount;
	}

	synchronized int pendingBackgroundSamplingRequests() {
		return backgroundSamplingRequests.size();
	}

	/**
	 * Writes to a temporary file and moves it over the sidecar, trying an atomic move first. On
	 * any failure the temporary file is deleted and the dirty flag stays set, so the next call
	 * tries again. Nothing is written while the estimator metadata file is missing, since the
	 * sidecar must record which snapshot it belongs to.
	 */
	synchronized void persistIfDirty() {
		if (!dirty) {
			return;
		}
		SnapshotRevision estimatorRevision = currentEstimatorRevision();
		if (estimatorRevision == null) {
			return;
		}
		Path tempPath = sidecarPath.resolveSibling(sidecarPath.getFileName().toString() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(tempPath))) {
			// Layout: version, estimator size and modification time, then counted sections for
			// per-filter counts, template counts and samples; each entry is a key followed by its
			// value.
			out.writeInt(PERSIST_VERSION);
			estimatorRevision.writeTo(out);
			out.writeInt(learnedByFilter.size());
			for (Map.Entry<PatternFilterKey, LearnedCounts> entry : learnedByFilter.entrySet()) {
				entry.getKey().writeTo(out);
				entry.getValue().writeTo(out);
			}
			out.writeInt(learnedByTemplate.size());
			for (Map.Entry<PatternFilterKey, LearnedCounts> entry : learnedByTemplate.entrySet()) {
				entry.getKey().writeTo(out);
				entry.getValue().writeTo(out);
			}
			out.writeInt(sampledByFilter.size());
			for (Map.Entry<PatternFilterKey, SampledPassRatio> entry : sampledByFilter.entrySet()) {
				entry.getKey().writeTo(out);
				entry.getValue().writeTo(out);
			}
		} catch (IOException e) {
			try {
				Files.deleteIfExists(tempPath);
			} catch (IOException ignore) {
			}
			return;
		}
		try {
			Files.move(tempPath, sidecarPath, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException atomicMoveFailure) {
			try {
				Files.move(tempPath, sidecarPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException moveFailure) {
				try {
					Files.deleteIfExists(tempPath);
				} catch (IOException ignore) {
				}
				return;
			}
		}
		// Reached only after the move succeeded.
		dirty = false;
	}

	/**
	 * Reads into local maps and installs them only after the whole file has parsed, so a truncated
	 * or malformed sidecar leaves the live maps as they were. Any IO or runtime error, such as a
	 * negative string length, abandons the load without raising.
	 */
	private void loadIfPresent() {
		if (!Files.isRegularFile(sidecarPath)) {
			return;
		}
		SnapshotRevision currentRevision = currentEstimatorRevision();
		if (currentRevision == null) {
			return;
		}
		Map<PatternFilterKey, LearnedCounts> loadedLearned = new HashMap<>();
		Map<PatternFilterKey, LearnedCounts> loadedTemplates = new HashMap<>();
		Map<PatternKey, LearnedCounts> loadedPatternTotals = new HashMap<>();
		Map<PatternFilterKey, SampledPassRatio> loadedSampled = new HashMap<>();
		int persistedVersion;
		try (DataInputStream in = new DataInputStream(Files.newInputStream(sidecarPath))) {
			persistedVersion = in.readInt();
			// Unknown versions are ignored rather than rejected, leaving the store to start empty.
			if (persistedVersion != PERSIST_VERSION && persistedVersion != 2) {
				return;
			}
			SnapshotRevision persistedRevision = SnapshotRevision.readFrom(in);
			if (!persistedRevision.matches(currentRevision)) {
				// The sidecar was written against a different estimator snapshot; discard it.
				return;
			}
			int learnedEntries = in.readInt();
			for (int i = 0; i < learnedEntries; i++) {
				PatternFilterKey key = PatternFilterKey.readFrom(in);
				LearnedCounts counts = LearnedCounts.readFrom(in);
				// Entries with a zero total are dropped, and each kept per-filter entry is added
				// into the rebuilt per-pattern totals.
				if (counts.total() > 0) {
					loadedLearned.put(key, counts);
					loadedPatternTotals.computeIfAbsent(key.patternKey, ignored -> new LearnedCounts())
							.add(counts.passedCount, counts.filteredCount);
				}
			}
			int templateEntries = in.readInt();
			for (int i = 0; i < templateEntries; i++) {
				PatternFilterKey key = PatternFilterKey.readFrom(in);
				LearnedCounts counts = LearnedCounts.readFrom(in);
				if (counts.total() > 0) {
					loadedTemplates.put(key, counts);
				}
			}
			int sampledEntries = in.readInt();
			for (int i = 0; i < sampledEntries; i++) {
				PatternFilterKey key = PatternFilterKey.readFrom(in);
				SampledPassRatio sampled = SampledPassRatio.readFrom(in);
				// Samples from version 2 files are skipped, and so are zero-ratio samples below
				// the evidence minimum.
				if (persistedVersion == PERSIST_VERSION && isUsableSampledPassRatio(sampled)) {
					loadedSampled.put(key, sampled);
				}
			}
		} catch (IOException | RuntimeException ignore) {
			return;
		}
		// Runs from the constructor, but holds the monitor so the maps are installed under the
		// same lock as every other access.
		synchronized (this) {
			learnedByFilter.clear();
			learnedByFilter.putAll(loadedLearned);
			learnedByTemplate.clear();
			learnedByTemplate.putAll(loadedTemplates);
			learnedByPattern.clear();
			learnedByPattern.putAll(loadedPatternTotals);
			sampledByFilter.clear();
			sampledByFilter.putAll(loadedSampled);
			// Sidecars in an older format are rewritten in the current format on the next persist.
			dirty = persistedVersion != PERSIST_VERSION;
		}
	}

	/**
	 * Resolves the pattern's ids against the live value store to estimate the scan size and the
	 * filter's benefit. The pattern and condition are cloned so the candidate does not share query
	 * model nodes with the optimizer's tree. A bound value with no id means the pattern can match
	 * nothing, so no candidate is made.
	 */
	private SamplingCandidate samplingCandidate(Filter filter, StatementPattern pattern, PatternFilterKey key) {
		try {
			long subjId = resolvePatternId(pattern.getSubjectVar());
			long predId = resolvePatternId(pattern.getPredicateVar());
			long objId = resolvePatternId(pattern.getObjectVar());
			long contextId = resolvePatternId(pattern.getContextVar());
			if (subjId == MISSING_VALUE_ID || predId == MISSING_VALUE_ID || objId == MISSING_VALUE_ID
					|| contextId == MISSING_VALUE_ID) {
				return null;
			}
			double expectedRuntimeRows = expectedRuntimeRows(subjId, predId, objId, contextId);
			double expectedBenefitRows = expectedBenefitRows(filter, expectedRuntimeRows);
			return new SamplingCandidate(key, pattern.clone(), filter.getCondition().clone(), subjId, predId, objId,
					contextId, expectedRuntimeRows, expectedBenefitRows);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Collects up to 256 matching rows with reservoir sampling, evaluates the filter over them,
	 * and returns passed divided by sampled. Returns null when there is no budget, no suitable
	 * scan order, too little time, too little evidence, an evaluation failure or a time-limit
	 * abort. Foreground runs set their own deadline from the configured milliseconds; background
	 * runs use the deadline passed in.
	 */
	private SampledPassRatio sampleFilterPassRatio(SamplingCandidate candidate, boolean foregroundSampling,
			long deadlineNanos) {
		if (candidate == null || samplingViewSupplier == null) {
			return null;
		}
		// Uses full decision uncertainty; for example 1000 expected rows under a 4096-row cap
		// gives a budget of 1000.
		int scanBudget = samplingRowBudget(candidate.expectedRuntimeRows, candidate.expectedBenefitRows, 1.0d,
				foregroundSampling);
		if (scanBudget <= 0) {
			return null;
		}
		if (foregroundSampling) {
			deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(optimizerSamplingMaxMillis);
		}
		// Without an order whose leading variable the filter does not read, sampling is refused.
		StatementOrder samplingOrder = samplingOrder(candidate);
		if (samplingOrder == null) {
			return null;
		}
		// For example a budget of 100 rows keeps every eligible row, while 4096 rows feed a
		// 256-slot reservoir.
		int reservoirSize = Math.min(SAMPLE_RESERVOIR_SIZE, scanBudget);
		List<BindingSet> samples = new ArrayList<>(reservoirSize);
		int eligibleRows = 0;
		int scannedRows = 0;
		long remainingNanos = deadlineNanos - System.nanoTime();
		if (remainingNanos <= 0) {
			return null;
		}
		long remainingMillis = TimeUnit.NANOSECONDS.toMillis(remainingNanos);
		// Rounds the remaining time up to whole milliseconds, so 1.5 ms becomes 2 ms rather than 1
		// ms or 0 ms.
		if (TimeUnit.MILLISECONDS.toNanos(remainingMillis) < remainingNanos) {
			remainingMillis++;
		}
		InterruptingTimeLimit samplingLimit = InterruptingTimeLimit.start(remainingMillis);
		try (InterruptingTimeLimit limit = samplingLimit;
				LmdbSailStore.DatasetAdmission admission = samplingViewSupplier.get()) {
			LmdbSailStore.ReadView view = admission.view();
			ValueStore.ReadSnapshot values = view.valueSnapshot();
			// Ids are resolved again against this view's snapshot, since the ids from candidate
			// creation came from the live store and may differ.
			long subjId = resolvePatternId(values, candidate.pattern.getSubjectVar());
			long predId = resolvePatternId(values, candidate.pattern.getPredicateVar());
			long objId = resolvePatternId(values, candidate.pattern.getObjectVar());
			long contextId = resolvePatternId(values, candidate.pattern.getContextVar());
			if (subjId == MISSING_VALUE_ID || predId == MISSING_VALUE_ID || objId == MISSING_VALUE_ID
					|| contextId == MISSING_VALUE_ID) {
				return null;
			}
			DefaultEvaluationStrategy strategy = samplingStrategy();
			QueryValueEvaluationStep condition = prepareCondition(strategy, candidate.condition);
			if (condition == null) {
				return null;
			}
			TxnManager.Txn txn = view.tripleTxn();
			// Scans explicit statements first, then inferred ones, with one shared row budget and
			// deadline across both passes.
			for (boolean explicit : new boolean[] { true, false }) {
				try (RecordIterator triples = tripleStore.getTriples(txn, samplingOrder, subjId, predId, objId,
						contextId, explicit)) {
					long[] row;
					while (scannedRows < scanBudget
							&& !samplingDeadlineExceeded(deadlineNanos)
							&& (row = triples.next()) != null) {
						scannedRows++;
						// Rows that break a repeated variable, such as ?x :p ?x with differing
						// subject and object ids, are scanned but not counted as eligible.
						if (!matchesRepeatedVarEquality(candidate.pattern, row)) {
							continue;
						}
						BindingSet bindingSet = toBindingSet(values, candidate.pattern, row);
						eligibleRows++;
						if (samples.size() < reservoirSize) {
							samples.add(bindingSet);
						} else {
							// Standard reservoir step: row number n replaces a random slot with
							// probability 256/n, so at 512 eligible rows a new row enters half the
							// time.
							int replacementIndex = ThreadLocalRandom.current().nextInt(eligibleRows);
							if (replacementIndex < reservoirSize) {
								samples.set(replacementIndex, bindingSet);
							}
						}
					}
				}
				if (scannedRows >= scanBudget || samplingDeadlineExceeded(deadlineNanos)) {
					break;
				}
			}
			// Large patterns (over 64 expected rows) need at least 16 samples, or the whole budget
			// if smaller; small ones need one.
			if (samples.size() < minimumSamplingEvidence(candidate.expectedRuntimeRows, scanBudget)) {
				return null;
			}
			int passed = 0;
			for (BindingSet sample : samples) {
				// Checked before each evaluation, so a fired limit returns no estimate instead of
				// a ratio over a partial sample.
				if (samplingLimit.fired()) {
					return null;
				}
				// An interrupt aborts sampling instead of being counted as a filter miss.
				if (Thread.currentThread().isInterrupted()) {
					throw new QueryInterruptedException("Query evaluation was interrupted");
				}
				try {
					if (strategy.isTrue(condition, sample)) {
						passed++;
					}
				} catch (QueryInterruptedException failure) {
					throw failure;
				} catch (ValueExprEvaluationException stableEvaluationError) {
					// SPARQL effective-boolean-value errors count as filter misses.
				} catch (RuntimeException runtimeFailure) {
					return null;
				}
			}
			// A zero ratio is trusted only with a full 256-row reservoir, matching the rule the
			// cache applies.
			if (passed == 0 && samples.size() < SAMPLE_RESERVOIR_SIZE) {
				return null;
			}
			// The view decides whether this result may be cached; for example 64 passing out of
			// 256 gives 0.25.
			return new SampledPassRatio((double) passed / (double) samples.size(), samples.size(),
					view.isCurrentForStatistics());
		} catch (RuntimeException failure) {
			// A failure caused by the time limit, with no interrupt pending, counts as no
			// estimate; an interrupt or other failure propagates.
			if (samplingLimit.fired() && !Thread.currentThread().isInterrupted()) {
				return null;
			}
			throw failure;
		} catch (IOException ioFailure) {
			return null;
		}
	}

	/**
	 * Adds a vote for background sampling; candidates with non-positive or non-finite runtime or
	 * benefit rows are ignored, as they would get no budget anyway.
	 */
	private synchronized void voteBackgroundSamplingRequest(SamplingCandidate candidate,
			boolean foregroundNeeded) {
		if (!backgroundRawSamplingEnabled || candidate == null
				|| candidate.expectedRuntimeRows <= 0.0d
				|| candidate.expectedBenefitRows <= 0.0d
				|| !Double.isFinite(candidate.expectedRuntimeRows)
				|| !Double.isFinite(candidate.expectedBenefitRows)) {
			return;
		}
		BackgroundSamplingRequest request = backgroundSamplingRequests.get(candidate.key);
		if (request == null) {
			request = new BackgroundSamplingRequest(candidate);
			backgroundSamplingRequests.put(candidate.key, request);
			logger.info("LMDB background filter sampling queued request: predicate={}, filterKey={}, expectedRuntimeRows={}, expectedBenefitRows={}",
					request.predicateIri(), request.filterKey(), request.expectedRuntimeRows(),
					request.expectedBenefitRows());
		}
		// The sequence increments under this lock, so each vote gets a distinct recency stamp.
		request.vote(candidate, foregroundNeeded, ++backgroundSamplingSequence);
		trimBackgroundSamplingRequests();
	}

	/**
	 * Called under the lock from voting. Each pass finds the request that compares after all
	 * others, meaning the lowest priority, and removes it until the size is back at the cap.
	 */
	private void trimBackgroundSamplingRequests() {
		while (backgroundSamplingRequests.size() > MAX_BACKGROUND_SAMPLING_REQUESTS) {
			BackgroundSamplingRequest lowest = null;
			for (BackgroundSamplingRequest request : backgroundSamplingRequests.values()) {
				if (lowest == null || BackgroundSamplingRequest.compareForQueue(request, lowest) > 0) {
					lowest = request;
				}
			}
			if (lowest == null) {
				return;
			}
			backgroundSamplingRequests.remove(lowest.key);
			logger.info("LMDB background filter sampling dropped queued request: predicate={}, filterKey={}, votes={}, expectedRuntimeRows={}, expectedBenefitRows={}",
					lowest.predicateIri(), lowest.filterKey(), lowest.voteCount(),
					lowest.expectedRuntimeRows(), lowest.expectedBenefitRows());
		}
	}

	/**
	 * Foreground budget with a caller-supplied uncertainty, clamped to between 0.25 and 1, which
	 * scales the budget for large patterns.
	 */
	int optimizerSamplingRowBudget(double expectedRuntimeRows, double expectedBenefitRows,
			double decisionUncertainty) {
		return samplingRowBudget(expectedRuntimeRows, expectedBenefitRows, decisionUncertainty, true);
	}

	/**
	 * Returns zero when sampling is off or the inputs are non-positive or non-finite. Small
	 * patterns get a full scan up to the row cap. Larger ones get a log-scaled share of the cap,
	 * at least min(cap, 32). For example, with a 4096-row cap, 100000 runtime rows and 80000
	 * benefit rows: runtime scale is about 0.833, benefit scale clamps to 1, uncertainty is 1,
	 * giving about 3414 rows.
	 */
	private int samplingRowBudget(double expectedRuntimeRows, double expectedBenefitRows,
			double decisionUncertainty, boolean foregroundSampling) {
		if ((foregroundSampling && (!optimizerSamplingEnabled || optimizerSamplingMaxMillis <= 0))
				|| optimizerSamplingMaxRows <= 0
				|| !Double.isFinite(expectedRuntimeRows) || !Double.isFinite(expectedBenefitRows)
				|| expectedRuntimeRows <= 0.0d
				|| expectedBenefitRows <= 0.0d) {
			return 0;
		}
		// Benefit is capped at the runtime rows, so the benefit ratio stays between 0 and 1.
		double runtimeRows = Math.max(1.0d, expectedRuntimeRows);
		double benefitRows = Math.min(runtimeRows, Math.max(0.0d, expectedBenefitRows));
		double benefitRatio = benefitRows / runtimeRows;
		// For example 100 runtime rows with 20 benefit rows: 20 is under 32 and 0.2 is under 0.25,
		// so no sampling.
		if (benefitRows < LOW_BENEFIT_ROWS_THRESHOLD && benefitRatio < LOW_BENEFIT_RATIO_THRESHOLD) {
			return 0;
		}
		if (runtimeRows <= optimizerSamplingMaxRows) {
			return Math.max(1, Math.min(optimizerSamplingMaxRows, (int) Math.ceil(runtimeRows)));
		}

		double runtimeScale = clamp01(Math.log1p(runtimeRows) / Math.log1p(FULL_SCAN_ROW_BUDGET));
		double benefitScale = clamp01(Math.max(benefitRatio,
				Math.log1p(benefitRows) / Math.log1p(optimizerSamplingMaxRows)));
		double uncertaintyScale = clamp(decisionUncertainty, 0.25d, 1.0d);
		int budget = (int) Math.ceil(optimizerSamplingMaxRows * runtimeScale * benefitScale * uncertaintyScale);
		if (budget <= 0) {
			return 0;
		}
		int minimumUsefulBudget = Math.min(optimizerSamplingMaxRows, 32);
		return Math.min(optimizerSamplingMaxRows, Math.max(minimumUsefulBudget, budget));
	}

	/**
	 * Looks up the store's cardinality for the id tuple, with -1 for wildcards, and caches it. The
	 * store is called outside the lock. A result computed across a reset is returned but not
	 * cached. A lookup failure falls back to the row cap, which gives a full-cap budget when
	 * sampled.
	 */
	private double expectedRuntimeRows(long subjId, long predId, long objId, long contextId) {
		RuntimeRowsKey key = new RuntimeRowsKey(subjId, predId, objId, contextId);
		long revision;
		synchronized (this) {
			Double cached = expectedRuntimeRowsByPattern.get(key);
			if (cached != null) {
				return cached;
			}
			revision = statisticsRevision;
		}
		try {
			double rows = tripleStore.cardinality(subjId, predId, objId, contextId);
			// A NaN, infinite or non-positive cardinality becomes 0, which later yields no budget
			// and no vote.
			double sanitizedRows = Double.isFinite(rows) && rows > 0.0d ? rows : 0.0d;
			synchronized (this) {
				if (statisticsRevision != revision) {
					return sanitizedRows;
				}
				Double cached = expectedRuntimeRowsByPattern.putIfAbsent(key, sanitizedRows);
				return cached == null ? sanitizedRows : cached;
			}
		} catch (IOException | RuntimeException e) {
			return optimizerSamplingMaxRows;
		}
	}

	/**
	 * Runtime rows times the filter's reduction potential; for example 10000 rows with an equality
	 * filter gives 8000.
	 */
	private double expectedBenefitRows(Filter filter, double expectedRuntimeRows) {
		if (!Double.isFinite(expectedRuntimeRows) || expectedRuntimeRows <= 0.0d) {
			return 0.0d;
		}
		return expectedRuntimeRows * filterReductionPotential(filter);
	}

	/**
	 * Takes the highest weight among the condition's nodes: 0.35 by default, 0.80 for = or !=,
	 * 0.55 for other comparisons, 0.70 for IN lists and 0.45 for function calls. For example a >
	 * comparison combined with a function call gives 0.55.
	 */
	private double filterReductionPotential(Filter filter) {
		if (filter == null || filter.getCondition() == null) {
			return 0.0d;
		}
		final double[] potential = { 0.35d };
		filter.getCondition().visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Compare node) {
				switch (node.getOperator()) {
				case EQ:
				case NE:
					potential[0] = Math.max(potential[0], 0.80d);
					break;
				default:
					potential[0] = Math.max(potential[0], 0.55d);
					break;
				}
				super.meet(node);
			}

			@Override
			public void meet(ListMemberOperator node) {
				potential[0] = Math.max(potential[0], 0.70d);
				super.meet(node);
			}

			@Override
			public void meet(FunctionCall node) {
				potential[0] = Math.max(potential[0], 0.45d);
				super.meet(node);
			}
		});
		return clamp01(potential[0]);
	}

	/**
	 * Needs one sample for patterns of 64 expected rows or fewer, or with a non-finite estimate;
	 * otherwise min(budget, 16).
	 */
	private static int minimumSamplingEvidence(double expectedRuntimeRows, int scanBudget) {
		if (!Double.isFinite(expectedRuntimeRows) || expectedRuntimeRows <= 64.0d) {
			return 1;
		}
		return Math.min(scanBudget, 16);
	}

	/**
	 * Compares by difference, so it stays correct if nanoTime values wrap past Long.MAX_VALUE.
	 */
	private static boolean samplingDeadlineExceeded(long deadlineNanos) {
		return System.nanoTime() - deadlineNanos >= 0L;
	}

	private static double clamp01(double value) {
		return clamp(value, 0.0d, 1.0d);
	}

	/**
	 * A non-finite value maps to the minimum, so a NaN log ratio gives a scale of 0 rather than
	 * spreading NaN.
	 */
	private static double clamp(double value, double min, double max) {
		if (!Double.isFinite(value)) {
			return min;
		}
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Returns null if the condition cannot be compiled, which makes the sample return no estimate.
	 */
	private QueryValueEvaluationStep prepareCondition(DefaultEvaluationStrategy strategy, ValueExpr condition) {
		try {
			return strategy.precompile(condition, new QueryEvaluationContext.Minimal(null, valueStore, null));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The triple source returns no statements, so only expressions over the sample's own bindings
	 * can be evaluated; the value store serves as value factory.
	 */
	private DefaultEvaluationStrategy samplingStrategy() {
		return new DefaultEvaluationStrategy(new TripleSource() {
			@Override
			public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
					Resource... contexts) throws QueryEvaluationException {
				return TripleSource.EMPTY_ITERATION;
			}

			@Override
			public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
					Value obj, Resource... contexts) throws QueryEvaluationException {
				return TripleSource.EMPTY_ITERATION;
			}

			@Override
			public ValueFactory getValueFactory() {
				return valueStore;
			}
		}, null);
	}

	/**
	 * Accepts a filter only when every unbound variable it reads is one of the pattern's bindings
	 * and it has no EXISTS, ANY or ALL. Those need other data, which the empty sampling triple
	 * source cannot give. For example FILTER(?o > 5) on ?s :p ?o passes, while one reading ?z does
	 * not.
	 */
	private boolean supportsSampling(Filter filter, StatementPattern pattern) {
		if (filter == null || filter.getCondition() == null || pattern == null) {
			return false;
		}
		Set<String> patternBindings = pattern.getBindingNames();
		if (patternBindings.isEmpty()) {
			return false;
		}
		final boolean[] supported = { true };
		filter.getCondition().visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Var node) {
				if (!supported[0]) {
					return;
				}
				if (node.hasValue()) {
					return;
				}
				if (node.getName() != null && !patternBindings.contains(node.getName())) {
					supported[0] = false;
				}
			}

			@Override
			public void meet(Exists node) {
				supported[0] = false;
			}

			@Override
			public void meet(CompareAny node) {
				supported[0] = false;
			}

			@Override
			public void meet(CompareAll node) {
				supported[0] = false;
			}
		});
		return supported[0];
	}

	/**
	 * Picks a scan order led by an unbound pattern variable the filter does not read. A budget-cut
	 * scan then reads a prefix sorted on that variable, not a narrow range of the values being
	 * tested. The order from the store's index name is preferred if supported; otherwise any
	 * supported order that qualifies is used.
	 */
	private StatementOrder samplingOrder(SamplingCandidate candidate) {
		Set<String> filteredBindings = VarNameCollector.process(candidate.condition);
		Set<StatementOrder> supportedOrders = tripleStore.getSupportedOrders(candidate.subjId, candidate.predId,
				candidate.objId, candidate.contextId);
		StatementOrder defaultOrder = firstVaryingOrder(tripleStore.getIndexName(candidate.subjId, candidate.predId,
				candidate.objId, candidate.contextId), candidate.pattern);
		if (isOrderIndependentOfFilter(defaultOrder, candidate.pattern, filteredBindings)
				&& supportedOrders.contains(defaultOrder)) {
			return defaultOrder;
		}
		for (StatementOrder order : supportedOrders) {
			if (isOrderIndependentOfFilter(order, candidate.pattern, filteredBindings)) {
				return order;
			}
		}
		return null;
	}

	/**
	 * Walks the index name's letters and returns the first position whose pattern variable is
	 * unbound; for "spoc" with the subject bound and predicate free this is P.
	 */
	private static StatementOrder firstVaryingOrder(String indexName, StatementPattern pattern) {
		for (int i = 0; i < indexName.length(); i++) {
			StatementOrder order = switch (indexName.charAt(i)) {
			case 's' -> StatementOrder.S;
			case 'p' -> StatementOrder.P;
			case 'o' -> StatementOrder.O;
			case 'c' -> StatementOrder.C;
			default -> null;
			};
			Var var = patternVar(pattern, order);
			if (var != null && !var.hasValue()) {
				return order;
			}
		}
		return null;
	}

	private static boolean isOrderIndependentOfFilter(StatementOrder order, StatementPattern pattern,
			Set<String> filteredBindings) {
		Var var = patternVar(pattern, order);
		// Constants and unnamed variables never qualify as an ordering variable.
		return var != null && !var.hasValue() && var.getName() != null && !filteredBindings.contains(var.getName());
	}

	private static Var patternVar(StatementPattern pattern, StatementOrder order) {
		if (order == null) {
			return null;
		}
		return switch (order) {
		case S -> pattern.getSubjectVar();
		case P -> pattern.getPredicateVar();
		case O -> pattern.getObjectVar();
		case C -> pattern.getContextVar();
		};
	}

	/**
	 * Returns null when the optimizer's key helper cannot form a pattern key, which disables
	 * sampling for this pair.
	 */
	private PatternFilterKey samplingKey(Filter filter, StatementPattern pattern) {
		if (filter == null || filter.getCondition() == null || pattern == null) {
			return null;
		}
		PatternKey patternKey = FilterSelectivityKeys.patternKeyFor(pattern);
		if (patternKey == null) {
			return null;
		}
		return new PatternFilterKey(patternKey, FilterSelectivityKeys.filterKeyFor(filter.getCondition()));
	}

	// Unbound positions resolve to -1 (wildcard); bound values unknown to the store resolve to MISSING_VALUE_ID.
	private long resolvePatternId(Var var) throws IOException {
		// Looks ids up through the live value store, for estimating before a read view is opened.
		if (var == null || !var.hasValue()) {
			return -1L;
		}
		long id = valueStore.getId(var.getValue());
		return id == -1L ? MISSING_VALUE_ID : id;
	}

	private long resolvePatternId(ValueStore.ReadSnapshot snapshot, Var var) throws IOException {
		if (var == null || !var.hasValue()) {
			return -1L;
		}
		// Resolves against the given read snapshot, so ids agree with the rows the sampling scan
		// returns.
		long id = valueStore.getStatementId(snapshot, var.getValue());
		return id == -1L ? MISSING_VALUE_ID : id;
	}

	/**
	 * Row positions 0 to 3 are subject, predicate, object and context; the first id seen for a
	 * name must equal every later id for that name.
	 */
	private boolean matchesRepeatedVarEquality(StatementPattern pattern, long[] row) {
		Map<String, Long> bindingsByName = new HashMap<>(4);
		return matchesRepeatedVar(pattern.getSubjectVar(), row[0], bindingsByName)
				&& matchesRepeatedVar(pattern.getPredicateVar(), row[1], bindingsByName)
				&& matchesRepeatedVar(pattern.getObjectVar(), row[2], bindingsByName)
				&& matchesRepeatedVar(pattern.getContextVar(), row[3], bindingsByName);
	}

	private boolean matchesRepeatedVar(Var var, long valueId, Map<String, Long> bindingsByName) {
		// Constants and unnamed variables impose no equality rule.
		if (var == null || var.hasValue() || var.getName() == null) {
			return true;
		}
		Long existing = bindingsByName.putIfAbsent(var.getName(), valueId);
		return existing == null || existing == valueId;
	}

	/**
	 * Binds each named unbound variable once, in subject, predicate, object, context order,
	 * turning ids into values through the snapshot.
	 */
	private BindingSet toBindingSet(ValueStore.ReadSnapshot snapshot, StatementPattern pattern, long[] row)
			throws IOException {
		QueryBindingSet bindingSet = new QueryBindingSet();
		addBinding(snapshot, bindingSet, pattern.getSubjectVar(), row[0]);
		addBinding(snapshot, bindingSet, pattern.getPredicateVar(), row[1]);
		addBinding(snapshot, bindingSet, pattern.getObjectVar(), row[2]);
		addBinding(snapshot, bindingSet, pattern.getContextVar(), row[3]);
		return bindingSet;
	}

	private void addBinding(ValueStore.ReadSnapshot snapshot, QueryBindingSet bindingSet, Var var, long valueId)
			throws IOException {
		// A zero id leaves the variable unbound, and a name already bound earlier in the row is
		// not rebound.
		if (var == null || var.hasValue() || var.getName() == null || bindingSet.hasBinding(var.getName())
				|| valueId == 0L) {
			return;
		}
		bindingSet.addBinding(var.getName(), valueStore.getValue(snapshot, valueId));
	}

	/**
	 * Running totals of rows that passed or were removed by a filter; negative inputs add nothing.
	 */
	private static final class LearnedCounts {
		private long passedCount;
		private long filteredCount;

		private void add(long passedCount, long filteredCount) {
			this.passedCount += Math.max(0L, passedCount);
			this.filteredCount += Math.max(0L, filteredCount);
		}

		private long total() {
			return passedCount + filteredCount;
		}

		/**
		 * Returns -1 for an empty entry so it cannot be mistaken for a zero pass ratio.
		 */
		private double passRatio() {
			long total = total();
			if (total <= 0) {
				return -1.0d;
			}
			return ((double) passedCount) / ((double) total);
		}

		private void writeTo(DataOutputStream out) throws IOException {
			out.writeLong(passedCount);
			out.writeLong(filteredCount);
		}

		private static LearnedCounts readFrom(DataInputStream in) throws IOException {
			LearnedCounts counts = new LearnedCounts();
			// Negative stored counts are clamped to zero when read.
			counts.passedCount = Math.max(0L, in.readLong());
			counts.filteredCount = Math.max(0L, in.readLong());
			return counts;
		}
	}

	/**
	 * Pending background work for one pattern plus filter key, merging all votes it received; the
	 * payload is the candidate with the highest benefit seen.
	 */
	static final class BackgroundSamplingRequest {
		private final PatternFilterKey key;
		private StatementPattern pattern;
		private ValueExpr condition;
		private long subjId;
		private long predId;
		private long objId;
		private long contextId;
		private long voteCount;
		private double expectedRuntimeRows;
		private double expectedBenefitRows;
		private boolean foregroundNeeded;
		private long lastRequestedSequence;

		private BackgroundSamplingRequest(SamplingCandidate candidate) {
			this.key = Objects.requireNonNull(candidate.key, "key");
			refreshSamplingPayload(candidate);
		}

		private BackgroundSamplingRequest(PatternFilterKey key, StatementPattern pattern, ValueExpr condition,
				long subjId, long predId, long objId, long contextId, long voteCount,
				double expectedRuntimeRows, double expectedBenefitRows, boolean foregroundNeeded,
				long lastRequestedSequence) {
			this.key = Objects.requireNonNull(key, "key");
			this.pattern = Objects.requireNonNull(pattern, "pattern");
			this.condition = Objects.requireNonNull(condition, "condition");
			this.subjId = subjId;
			this.predId = predId;
			this.objId = objId;
			this.contextId = contextId;
			this.voteCount = voteCount;
			this.expectedRuntimeRows = expectedRuntimeRows;
			this.expectedBenefitRows = expectedBenefitRows;
			this.foregroundNeeded = foregroundNeeded;
			this.lastRequestedSequence = lastRequestedSequence;
		}

		/**
		 * Whether to refresh is decided before the benefit is raised; runtime and benefit rows
		 * keep their maxima, and the foreground flag, once set, stays set.
		 */
		private void vote(SamplingCandidate candidate, boolean foregroundNeeded, long sequence) {
			boolean refreshPayload = candidate.expectedBenefitRows > expectedBenefitRows;
			voteCount++;
			expectedRuntimeRows = Math.max(expectedRuntimeRows, candidate.expectedRuntimeRows);
			expectedBenefitRows = Math.max(expectedBenefitRows, candidate.expectedBenefitRows);
			if (refreshPayload) {
				refreshSamplingPayload(candidate);
			}
			this.foregroundNeeded |= foregroundNeeded;
			lastRequestedSequence = sequence;
		}

		private BackgroundSamplingRequest snapshot() {
			return new BackgroundSamplingRequest(key, pattern.clone(), condition.clone(), subjId, predId, objId,
					contextId, voteCount, expectedRuntimeRows, expectedBenefitRows, foregroundNeeded,
					lastRequestedSequence);
		}

		/** Clones the pattern and condition so each sampling run works on its own query model nodes. */
		private SamplingCandidate toSamplingCandidate() {
			return new SamplingCandidate(key, pattern.clone(), condition.clone(), subjId, predId, objId,
					contextId, expectedRuntimeRows, expectedBenefitRows);
		}

		private void refreshSamplingPayload(SamplingCandidate candidate) {
			pattern = candidate.pattern.clone();
			condition = candidate.condition.clone();
			subjId = candidate.subjId;
			predId = candidate.predId;
			objId = candidate.objId;
			contextId = candidate.contextId;
		}

		/**
		 * Sorts best first: foreground-needed, then more votes, then higher benefit rows, then the
		 * latest request. A negative result means left should be sampled before right.
		 */
		private static int compareForQueue(BackgroundSamplingRequest left, BackgroundSamplingRequest right) {
			int compare = Boolean.compare(right.foregroundNeeded, left.foregroundNeeded);
			if (compare != 0) {
				return compare;
			}
			compare = Long.compare(right.voteCount, left.voteCount);
			if (compare != 0) {
				return compare;
			}
			compare = Double.compare(right.expectedBenefitRows, left.expectedBenefitRows);
			if (compare != 0) {
				return compare;
			}
			return Long.compare(right.lastRequestedSequence, left.lastRequestedSequence);
		}

		String predicateIri() {
			IRI predicate = key.patternKey.predicate();
			// Empty string when the key has no predicate, for logging only.
			return predicate == null ? "" : predicate.stringValue();
		}

		String filterKey() {
			return key.filterKey;
		}

		long voteCount() {
			return voteCount;
		}

		double expectedRuntimeRows() {
			return expectedRuntimeRows;
		}

		double expectedBenefitRows() {
			return expectedBenefitRows;
		}

		boolean foregroundNeeded() {
			return foregroundNeeded;
		}
	}

	/**
	 * Identifies an estimator snapshot by metadata file size and modification time in
	 * milliseconds; a sidecar loads only when both match.
	 */
	private record SnapshotRevision(long size, long lastModifiedMillis) {
		private boolean matches(SnapshotRevision other) {
			return other != null && size == other.size && lastModifiedMillis == other.lastModifiedMillis;
		}

		private void writeTo(DataOutputStream out) throws IOException {
			out.writeLong(size);
			out.writeLong(lastModifiedMillis);
		}

		private static SnapshotRevision readFrom(DataInputStream in) throws IOException {
			return new SnapshotRevision(in.readLong(), in.readLong());
		}
	}

	/**
	 * Returns null when the metadata file is missing or unreadable, which blocks both loading and
	 * persisting.
	 */
	private SnapshotRevision currentEstimatorRevision() {
		try {
			Path metadataPath = estimatorPath.resolve("metadata.bin");
			if (!Files.isRegularFile(metadataPath)) {
				return null;
			}
			BasicFileAttributes attributes = Files.readAttributes(metadataPath, BasicFileAttributes.class);
			return new SnapshotRevision(attributes.size(), attributes.lastModifiedTime().toMillis());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Combines a pattern key with a filter key or template key; both parts must be non-null.
	 */
	private record PatternFilterKey(PatternKey patternKey, String filterKey) {
		private PatternFilterKey {
			Objects.requireNonNull(patternKey, "patternKey");
			Objects.requireNonNull(filterKey, "filterKey");
		}

		/**
		 * Writes a presence flag and the predicate IRI, then the bound mask, then the filter key,
		 * each string length-prefixed UTF-8.
		 */
		private void writeTo(DataOutputStream out) throws IOException {
			IRI predicate = patternKey.predicate();
			out.writeBoolean(predicate != null);
			if (predicate != null) {
				writeString(out, predicate.stringValue());
			}
			out.writeInt(patternKey.boundMask());
			writeString(out, filterKey);
		}

		private static PatternFilterKey readFrom(DataInputStream in) throws IOException {
			IRI predicate = in.readBoolean() ? VF.createIRI(readString(in)) : null;
			PatternKey patternKey = new PatternKey(predicate, in.readInt());
			return new PatternFilterKey(patternKey, readString(in));
		}
	}

	/**
	 * Cardinality cache key over the four ids, with -1 for wildcards; equality compares all four
	 * and the record's hashCode uses the same fields.
	 */
	private record RuntimeRowsKey(long subjId, long predId, long objId, long contextId) {
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof RuntimeRowsKey that)) {
				return false;
			}
			return subjId == that.subjId && predId == that.predId && objId == that.objId
					&& contextId == that.contextId;
		}
	}

	/**
	 * Bundles a pattern-filter pair with its cloned pattern and condition, resolved ids and row
	 * estimates, for foreground sampling or a queued request.
	 */
	private record SamplingCandidate(PatternFilterKey key, StatementPattern pattern, ValueExpr condition,
			long subjId, long predId, long objId, long contextId, double expectedRuntimeRows,
			double expectedBenefitRows) {
	}

	/**
	 * A pass ratio with the number of rows it was taken from; the cacheable flag is not persisted
	 * and reads back as true.
	 */
	private record SampledPassRatio(double passRatio, int sampleSize, boolean cacheableSnapshot) {
		private SampledPassRatio(double passRatio, int sampleSize) {
			this(passRatio, sampleSize, true);
		}

		private void writeTo(DataOutputStream out) throws IOException {
			out.writeDouble(passRatio);
			out.writeInt(sampleSize);
		}

		private static SampledPassRatio readFrom(DataInputStream in) throws IOException {
			return new SampledPassRatio(in.readDouble(), in.readInt());
		}
	}

	private static boolean isValidPassRatio(double value) {
		return Double.isFinite(value) && value >= 0.0d && value <= 1.0d;
	}

	/**
	 * Rejects ratios outside 0 to 1, and zero ratios from fewer than 256 samples; for example 0 of
	 * 100 is unusable while 3 of 100 gives 0.03.
	 */
	private static boolean isUsableSampledPassRatio(SampledPassRatio sampled) {
		return sampled != null && isValidPassRatio(sampled.passRatio)
				&& (sampled.passRatio > 0.0d || sampled.sampleSize >= ZERO_HIT_SAMPLE_MIN_EVIDENCE);
	}

	/**
	 * Writes a length-prefixed UTF-8 string, the format readString expects.
	 */
	private static void writeString(DataOutputStream out, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static String readString(DataInputStream in) throws IOException {
		// A negative or oversized length raises an error, which the sidecar loader catches to
		// abandon the load.
		int length = in.readInt();
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes.length == 0 ? "" : new String(bytes, StandardCharsets.UTF_8);
	}
}

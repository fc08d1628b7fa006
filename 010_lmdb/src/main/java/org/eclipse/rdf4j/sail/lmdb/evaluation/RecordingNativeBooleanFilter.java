/*
 * Wraps another NativeBooleanFilter, passing all evaluation and capability queries to it while
 * counting the rows it passes and rejects. Counts build up in plain fields and are flushed on
 * close. A filter with an outcomeTarget adds them to that target's atomic totals. A root filter
 * reports its own counts, plus any merged in, to the statistics under its Filter. Forks made with
 * a WorkerContext target the instance that forked them, so worker counts reach the root if the
 * workers close before it does.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;

/**
 * Native predicate decorator that records run outcomes once and delegates execution.
 */
@Experimental
final class RecordingNativeBooleanFilter implements NativeBooleanFilter {
	final NativeBooleanFilter delegate;
	final Filter filter;
	final EvaluationStatistics statistics;
	final AdaptiveFilterMetadata adaptive;
	/**
	 * Receive counts merged in from forks; the local fields are updated only by the filter's own
	 * accept and selectBatch calls.
	 */
	final AtomicLong passed = new AtomicLong();
	final AtomicLong filtered = new AtomicLong();
	/**
	 * Null for a filter that reports to statistics itself.
	 */
	private final RecordingNativeBooleanFilter outcomeTarget;
	private long localPassed;
	private long localFiltered;

	RecordingNativeBooleanFilter(NativeBooleanFilter delegate, Filter filter, EvaluationStatistics statistics) {
		this(delegate, filter, statistics, AdaptiveFilterMetadata.missing(), null);
	}

	RecordingNativeBooleanFilter(NativeBooleanFilter delegate, Filter filter, EvaluationStatistics statistics,
			AdaptiveFilterMetadata adaptive) {
		this(delegate, filter, statistics, adaptive, null);
	}

	private RecordingNativeBooleanFilter(NativeBooleanFilter delegate, Filter filter, EvaluationStatistics statistics,
			AdaptiveFilterMetadata adaptive, RecordingNativeBooleanFilter outcomeTarget) {
		this.delegate = delegate;
		this.filter = filter;
		this.statistics = statistics;
		this.adaptive = adaptive;
		this.outcomeTarget = outcomeTarget;
	}

	@Override
	public boolean accept(RowState state) {
		boolean accepted = delegate.accept(state);
		if (accepted) {
			localPassed++;
		} else {
			localFiltered++;
		}
		return accepted;
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		return delegate.capabilities();
	}

	@Override
	public int selectBatch(NativeBatch batch, int[] sel, int n, RowState scratch) {
		int accepted = delegate.selectBatch(batch, sel, n, scratch);
		localPassed += accepted;
		// The n candidate rows minus those kept gives the number rejected.
		localFiltered += n - accepted;
		return accepted;
	}

	@Override
	public long batchReadMask() {
		return delegate.batchReadMask();
	}

	@Override
	public KernelTermKindProof pageProof(int[] argSlots) {
		return delegate.pageProof(argSlots);
	}

	@Override
	public boolean variablePredicateExists() {
		return delegate.variablePredicateExists();
	}

	@Override
	public boolean parallelWorkerForkable() {
		return delegate.parallelWorkerForkable();
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker() {
		// The fork gets no target, so its close reports straight to statistics.
		return forkForParallelWorker((RecordingNativeBooleanFilter) null);
	}

	/**
	 * Returns null when the delegate cannot fork.
	 */
	NativeBooleanFilter forkForParallelWorker(RecordingNativeBooleanFilter target) {
		NativeBooleanFilter workerDelegate = delegate.forkForParallelWorker();
		return workerDelegate == null ? null
				: new RecordingNativeBooleanFilter(workerDelegate, filter, statistics, adaptive, target);
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
		NativeBooleanFilter workerDelegate = delegate.forkForParallelWorker(context);
		return workerDelegate == null ? null
				: new RecordingNativeBooleanFilter(workerDelegate, filter, statistics, adaptive, this);
	}

	@Override
	public void close() {
		// getAndSet drains the merged totals, so a second close does not report them again.
		long passedCount = localPassed + passed.getAndSet(0L);
		long filteredCount = localFiltered + filtered.getAndSet(0L);
		localPassed = 0L;
		localFiltered = 0L;
		// Nothing is reported when no rows were seen.
		if (passedCount > 0L || filteredCount > 0L) {
			if (outcomeTarget != null) {
				outcomeTarget.mergeOutcomes(passedCount, filteredCount);
			} else {
				// Statistics errors are swallowed so that delegate.close still runs.
				try {
					statistics.recordFilterOutcome(filter, passedCount, filteredCount);
				} catch (RuntimeException ignored) {
					// Failures while recording statistics are ignored.
				}
			}
		}
		delegate.close();
	}

	private void mergeOutcomes(long passedCount, long filteredCount) {
		passed.addAndGet(passedCount);
		filtered.addAndGet(filteredCount);
	}

	/**
	 * Drops local and merged counts without reporting them, so a later close records none of them.
	 */
	void discardOutcomes() {
		localPassed = 0L;
		localFiltered = 0L;
		passed.set(0L);
		filtered.set(0L);
	}
}

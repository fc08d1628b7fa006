package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;

/**
 * Compiled boolean evaluator bundle for native filters and construct WHERE predicates. Scalar predicates keep the
 * plan descriptor; batch selection evaluates each selected row through a reader over the batch's slot lanes.
 */
@Experimental
final class LmdbNativeCompiledBoolean implements NativeBooleanFilter {

	private final long requiredMask;
	private final LmdbNativeTruthEvaluator evaluator;
	private final NativeScalarPlan scalarPlan;

	LmdbNativeCompiledBoolean(final long requiredMask, final LmdbNativeTruthEvaluator evaluator) {
		this(requiredMask, evaluator, null);
	}

	LmdbNativeCompiledBoolean(final long requiredMask, final LmdbNativeTruthEvaluator evaluator,
			final NativeScalarPlan scalarPlan) {
		this.requiredMask = requiredMask;
		this.evaluator = evaluator;
		this.scalarPlan = scalarPlan;
	}

	long requiredMask() {
		return requiredMask;
	}

	NativeScalarPlan scalarPlan() {
		return scalarPlan;
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		return NativePredicateCapabilities.scalar(scalarPlan);
	}

	boolean workerBindable() {
		return scalarPlan != null && scalarPlan.workerBindable();
	}

	@Override
	public boolean accept(final RowState row) {
		// The row must also be an LmdbNativeSlotReader; otherwise the cast throws
		// ClassCastException.
		return accept((LmdbNativeSlotReader) row);
	}

	@Override
	public int selectBatch(final NativeBatch batch, final int[] sel, final int n, final RowState scratch) {
		// One reader serves the whole batch; only physicalRow changes between rows.
		final BatchSlotReader reader = new BatchSlotReader(batch, scratch);
		int accepted = 0;
		for (int i = 0; i < n; i++) {
			final int physicalRow = sel[i];
			reader.physicalRow = physicalRow;
			if (accept(reader)) {
				// Compacts sel in place: accepted never exceeds i, so no unread entry is
				// overwritten and order is kept. Entries at or after the returned count are stale.
				sel[accepted++] = physicalRow;
			}
		}
		return accepted;
	}

	@Override
	public long batchReadMask() {
		return requiredMask;
	}

	@Override
	public KernelTermKindProof pageProof(final int[] argSlots) {
		return scalarPlan == null ? null : scalarPlan.termKindProof(argSlots);
	}

	boolean accept(final LmdbNativeSlotReader row) {
		// Only TRUE passes; every other truth value drops the row.
		return NativeExpressionDomain.truth(row, this, scalarPlan, evaluator) == LmdbNativeTruth.TRUE;
	}

	/**
	 * Whether this compiled filter may be duplicated onto worker-local pipelines: bindable scalar plans can rebind
	 * through a worker context, while non-bindable lambdas remain serial.
	 */
	@Override
	public boolean parallelWorkerForkable() {
		return workerBindable();
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker() {
		// Always null; forking goes through the WorkerContext overload.
		return null;
	}

	/**
	 * Binds a worker-context duplicate for page-parallel evaluation, or returns {@code null} when there is no scalar
	 * plan to bind.
	 */
	@Override
	public NativeBooleanFilter forkForParallelWorker(final NativeScalarPlan.WorkerContext context) {
		return bindForWorker(context);
	}

	LmdbNativeCompiledBoolean bindForWorker(final NativeScalarPlan.WorkerContext context) {
		// Returns null without a scalar plan, matching workerBindable() being false.
		return scalarPlan == null ? null : scalarPlan.bindBoolean(context);
	}

	/** Reads one physical row of a batch, delegating row-independent state to the owning row. */
	private static final class BatchSlotReader implements LmdbNativeSlotReader {

		private final NativeBatch batch;
		private final NativeTermAuthority termAuthority;
		private final NativeSlotLayout layout;
		private final RowState owner;
		/**
		 * Mutable and set by selectBatch before each accept, so a reader must not be shared
		 * between threads.
		 */
		private int physicalRow;

		private BatchSlotReader(final NativeBatch batch, final RowState owner) {
			this.batch = batch;
			this.termAuthority = owner.termAuthority();
			this.layout = owner.layout;
			this.owner = owner;
		}

		@Override
		public long id(final int slot) {
			// Lanes are slot-major: with capacity 1024, slot 2, row 5 reads index 2 * 1024 + 5 =
			// 2053.
			return batch.slots[slot * batch.capacity + physicalRow];
		}

		@Override
		public int positionMask(final int slot) {
			// Comes from the layout, so it is the same for every row of the batch.
			return layout.positionMask(slot);
		}

		@Override
		public NativeTermAuthority termAuthority() {
			return termAuthority;
		}

		@Override
		public SyntheticValueSource evaluationScope() {
			return owner.evaluationScope();
		}

		@Override
		public NativeExpressionDomain.Scope expressionDomains() {
			return owner.expressionDomains();
		}

		@Override
		public NativeCancellationToken expressionCancellation() {
			return owner.cancellation;
		}

		@Override
		public NativeExpressionDomainPolicy.Decision expressionDomainDecision(final Object carrier,
				final NativeScalarPlan plan) {
			// Ignores carrier and plan; only the owner's flag decides.
			return owner.hashedExpressionDomains
					? NativeExpressionDomainPolicy.Decision.HASHED
					: NativeExpressionDomainPolicy.Decision.UNCACHED;
		}

		@Override
		public TupleExpr expressionTelemetryTarget() {
			return owner.telemetryTarget;
		}
	}
}

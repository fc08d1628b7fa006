package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

/**
 * A native alternative implementation of an aggregate evaluation step.
 */
interface NativeAggregateAlternative extends QueryEvaluationStep {
	/**
	 * Estimates the work this alternative needs against the given source.
	 */
	LmdbNativeWork estimateWork(NativeLmdbQuerySource source) throws IOException;

	/**
	 * Prepares a physical plan for the invocation. A null result means that no prepared plan is available.
	 */
	default Prepared prepare(RowState row) throws IOException {
		return null;
	}

	/** Opens the exact native result for the given bindings. */
	@FunctionalInterface
	interface ExactOpener {
		CloseableIteration<BindingSet> open(
				BindingSet parentBindings, NativeCancellationToken cancellation);
	}

	/**
	 * Wraps an opener into a prepared plan without physical pricing. It only opens for empty bindings within the
	 * evaluation it was prepared for, and declines otherwise.
	 */
	static Prepared unpriced(
			RowState row,
			LmdbNativeWork work,
			TupleExpr target,
			String tag,
			ExactOpener opener) {
		// Captured now so that evaluate can decline a call from a different evaluation than the
		// one this plan was prepared in.
		long evaluationId = row.cancellation.evaluationId();
		return new Prepared() {
			@Override
			public LmdbNativeWork estimateWork() {
				return work;
			}

			@Override
			public NativeAggregatePhysicalPlan.Retention retention() {
				return null;
			}

			@Override
			public NativeAggregatePhysicalPlan.Work quote(RowState row) {
				return null;
			}

			@Override
			public String properties() {
				return "EXACT_NATIVE[physicalFeatures=UNKNOWN]";
			}

			@Override
			public CloseableIteration<BindingSet> evaluate(
					BindingSet parentBindings, NativeCancellationToken cancellation) {
				cancellation.check();
				// Non-empty parent bindings or a different evaluation id decline with null, so
				// callers must handle a null iteration.
				if (!parentBindings.isEmpty() || cancellation.evaluationId() != evaluationId) {
					return decline(target, tag, "native lexical invocation changed");
				}
				return opener.open(parentBindings, cancellation);
			}
		};
	}

	/** Records a declination and returns null. */
	static CloseableIteration<BindingSet> decline(
			TupleExpr target, String tag, String reason) {
		LmdbNativeAttemptMetrics.recordDecline(target, tag, reason);
		return null;
	}

	CloseableIteration<BindingSet> evaluate(
			BindingSet parentBindings, NativeCancellationToken cancellation);

	static LmdbNativeWork rootSweep(
			NativeLmdbQuerySource source, boolean outgoing, long predicate) throws IOException {
		NativeCancellationToken cancellation = NativeCancellationToken.forSource(source);
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
				NativeLmdbQuerySource.WildcardAdjacency planes
						= probe.wildcardAdjacency(outgoing)) {
			// Without adjacency planes the work cannot be estimated.
			if (planes == null) return LmdbNativeWork.UNKNOWN;
			double roots = 0d;
			for (int index = 0; index < planes.predicateCount(); index++) {
				cancellation.check();
				LmdbNativeProbeDeadline.poll(0);
				// -1 selects every predicate; otherwise only the plane of that predicate is
				// counted.
				if (predicate != -1L && planes.predicateAt(index) != predicate) continue;
				planes.bind(index);
				long count = planes.keyCount();
				// A negative key count means unknown, which makes the whole estimate unknown.
				if (count < 0L) return LmdbNativeWork.UNKNOWN;
				roots += count;
			}
			// The lower bound is one unit per plane plus one per root. The upper bound charges
			// each root 3 plus log2 of the plane count, e.g. 8 planes and 100 roots give between
			// 108 and 608.
			double planesWork = planes.predicateCount();
			double mergeLevels = Math.log(Math.max(1, planes.predicateCount())) / Math.log(2d);
			return LmdbNativeWork.between(planesWork + roots,
					planesWork + roots * (3d + mergeLevels));
		}
	}

	interface Prepared extends NativeAggregatePhysicalPlan.Producer {
		LmdbNativeWork estimateWork();

		NativeAggregatePhysicalPlan.Retention retention();

		CloseableIteration<BindingSet> evaluate(
				BindingSet parentBindings, NativeCancellationToken cancellation);
	}
}

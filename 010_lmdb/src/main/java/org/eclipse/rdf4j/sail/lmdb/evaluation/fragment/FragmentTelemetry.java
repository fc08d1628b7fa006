package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import java.util.concurrent.atomic.LongAdder;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Low-overhead counters for fragment telemetry. Values are exposed so tests can assert deltas around a controlled
 * workload.
 */
@Experimental
public final class FragmentTelemetry {

	private FragmentTelemetry() {
	}

	/**
	 * The counters are static and shared by every thread and query; LongAdder keeps concurrent
	 * increments cheap.
	 */
	public static final LongAdder FAST_PATH_DECISIONS = new LongAdder();
	public static final LongAdder ESCAPES = new LongAdder();
	public static final LongAdder PHYSICAL_REJECTIONS = new LongAdder();
	public static final LongAdder LOGICAL_MULTIPLICITY_REJECTED = new LongAdder();

	public static final LongAdder MEMO_HITS = new LongAdder();
	public static final LongAdder MEMO_MISSES = new LongAdder();

	public static final LongAdder RECOGNIZED = new LongAdder();
	public static final LongAdder DECLINED = new LongAdder();

	/** Returns a snapshot of all eight counters, in declaration order, for delta assertions. */
	public static long[] snapshot() {
		// Each counter is summed separately, so the snapshot is not atomic across counters. Index
		// order is fixed for delta comparisons.
		return new long[] {
				FAST_PATH_DECISIONS.sum(),
				ESCAPES.sum(),
				PHYSICAL_REJECTIONS.sum(),
				LOGICAL_MULTIPLICITY_REJECTED.sum(),
				MEMO_HITS.sum(),
				MEMO_MISSES.sum(),
				RECOGNIZED.sum(),
				DECLINED.sum(),
		};
	}
}

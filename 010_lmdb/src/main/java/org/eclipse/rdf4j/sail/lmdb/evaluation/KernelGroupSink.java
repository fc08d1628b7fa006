package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;

/**
 * Groups a kernel's rows by their key columns in a {@link NativeCountGroupStore}: either counts per group (plain
 * or distinct channels) or, without channels, the distinct rows themselves. Finished groups become output rows of
 * the keys followed by the counts, filtered by HAVING on one count and then ordered and cut by a
 * {@link KernelOrderSink}.
 */
final class KernelGroupSink implements AutoCloseable {

	private final NativeCountGroupStore groups;
	private final KernelOrderSink output;
	private final int width;
	private final int channels;
	private final int havingOutput;
	private final int havingOp;
	private final long havingThreshold;
	private boolean finished;

	private KernelGroupSink(NativeCountGroupStore groups, KernelOrderSink output, int width, int channels,
			int havingOutput, int havingOp, long havingThreshold) {
		this.groups = groups;
		this.output = output;
		this.width = width;
		this.channels = channels;
		this.havingOutput = havingOutput;
		this.havingOp = havingOp;
		this.havingThreshold = havingThreshold;
	}

	/**
	 * A sink for the context's rows, or null when its hooks give no canonical term keys (ids alone would then split
	 * equal terms) or grouped counts are switched off.
	 */
	static KernelGroupSink tryCreate(KernelContext context, int width, boolean[] distinct, int[] orderKeys,
			boolean[] descending, boolean valueOrder, long offset, long limit, int havingOutput, int havingOp,
			long havingThreshold) {
		KernelHooks keys = context.hooks == null ? null : context.hooks.keySemantics();
		if (keys == null || !keys.supportsCanonicalTermKeys() || !NativeCountGroupStore.enabled()) {
			return null;
		}
		NativeCountGroupStore groups = new NativeCountGroupStore(width, distinct, keys::canonicalTermKey,
				context.cancellation, context.memoryLedger);
		KernelOrderSink output = new KernelOrderSink(width + distinct.length, orderKeys, descending,
				valueOrder ? context.hooks : null, context.cancellation, offset, limit);
		return new KernelGroupSink(groups, output, width, distinct.length, havingOutput, havingOp,
				havingThreshold);
	}

	void add(long[] keys, long[] inputs, long weight) {
		groups.add(keys, inputs, weight);
	}

	void addChannel(long[] keys, int channel, long input, long weight) {
		groups.addChannel(keys, channel, input, weight);
	}

	void addSingleCount(long key, long input, long weight) {
		groups.addSingleCount(key, input, weight);
	}

	/** Adds a row whose columns are all keys, for DISTINCT. */
	void addDistinct(long[] row) {
		groups.addChannel(row, -1, -1L, 1L);
	}

	void finish() {
		if (finished) {
			return;
		}
		finished = true;
		long[] row = new long[width + channels];
		while (groups.next(row)) {
			if (havingOutput < 0 || having(row[width + havingOutput])) {
				output.add(row);
			}
		}
		output.finish();
	}

	private boolean having(long count) {
		return switch (havingOp) {
		case 0 -> count == havingThreshold;
		case 1 -> count != havingThreshold;
		case 2 -> count < havingThreshold;
		case 3 -> count <= havingThreshold;
		case 4 -> count > havingThreshold;
		default -> count >= havingThreshold;
		};
	}

	int fill(long[] buffer, int maxRows) {
		finish();
		return output.fill(buffer, maxRows);
	}

	@Override
	public void close() {
		groups.close();
		output.close();
	}
}

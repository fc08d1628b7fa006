package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

	private final LmdbNativeKernelIr.Kernel kernel;
	/// Row column whose emitted values come in contiguous distinct runs, or {@code -1}.
	private int contiguousDistinctColumn = -1;
	private final LmdbNativeKernelIr.Emit emit;
	private final int stride;
	private KernelContext context;
	private KernelHooks hooks;
	private KernelHooks keyHooks;
	private KernelCancellation cancel;
	private long[] v;
	private Op root;
	private long[] out;
	private long[] rowScratch;
	private KernelOrderSink orderedRows;
	// Cursors opened during evaluation; all of them are closed in close().
	private final java.util.List<NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursors = new java.util.ArrayList<>();
	// Cached bound cursor per IR node site.
	private final IdentityHashMap<LmdbNativeKernelIr.Node, NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursorSites = new IdentityHashMap<>();
	private final java.util.List<KernelExpansionCursors.Intersection> intersectionCursors = new java.util.ArrayList<>();
	private final java.util.List<NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[]> activeKeyCursors = new java.util.ArrayList<>();
	private final java.util.List<ProjectionProgram> projectionPrograms = new java.util.ArrayList<>();
	private KernelPlan.Cursor[] planCursors;
	private long[][] scanBuffers;
	private long[][] planBuffers;
	private KernelRuntime.LongRowMap[] hashTables;
	private long[][] hashKeyScratch;
	private long[][] hashPayloadScratch;
	private boolean[] leftGroupFlags;
	private KernelGroupSink groupSink;
	private KernelRuntime.LongIntMap groups;
	private KernelRuntime.RowSet groupKeys;
	private long[] groupScratch;
	private long[][] agC;
	private KernelRuntime.LongHashSet[][] agD;
	private long[][] agL;
	private boolean[][] agB;
	private long[][] agW;
	private double[][] agM;
	private boolean[] agO;
	private KernelRuntime.AggregateMemory aggregateMemory;
	private KernelOptionalReplay.Budget optionalReplayBudget;
	private boolean chargeAggregateOutput;
	// Bytes of aggregate arrays charged against aggregateMemory, released at close.
	private long aggregateArrayBytes;
	private long[] sgC;
	private long[] sgL;
	private boolean[] sgB;
	private long[] dal;
	private KernelRuntime.RowSet dedup;
	/// Accepted-row count after which the pull source is closed; -1 means no cap.
	private long emitCutoffCap = -1L;
	private long[] rfTest;
	private long[] rfAccept;
	private long[] sipTest;
	private long[] sipReject;
	private long[] sipDriven;
	private long[] implicitSipDriven;
	private long[] sipBatchTests;
	private long[] sipBatchRejects;
	private boolean closed;
	private PullPipeline pullRows;
	private long pullAccepted;
	private boolean pullDone;

	@Override
	/// Releases cursors, scratch buffers and memory charges.
	public void close() {
		// Idempotent.
		if (closed) {
			return;
		}
		closed = true;
		// The group sink is closed before anything else.
		Throwable failure = KernelRuntime.closeResource(groupSink, null);
		groupSink = null;
		try {
			fireCloseTelemetry();
		} catch (RuntimeException | Error problem) {
			if (failure == null) {
				failure = problem;
			} else {
				failure.addSuppressed(problem);
			}
		}
		if (pullRows != null) {
			// Each closeResource call receives the failure so far and returns it with any new one
			// added, so every resource is closed and one throwable reaches rethrowCloseFailure.
			failure = KernelRuntime.closeResource(pullRows, failure);
			pullRows = null;
		}
		for (ProjectionProgram program : projectionPrograms) {
			failure = KernelRuntime.closeResource(program::close, failure);
		}
		projectionPrograms.clear();
		for (NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor : boundCursors) {
			failure = KernelRuntime.closeResource(cursor, failure);
		}
		boundCursors.clear();
		boundCursorSites.clear();
		for (KernelExpansionCursors.Intersection cursor : intersectionCursors) {
			failure = KernelRuntime.closeResource(cursor, failure);
		}
		intersectionCursors.clear();
		for (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot : activeKeyCursors) {
			// Only the cursor in each holder is closed and cleared; the holder array itself stays
			// with whoever shares it.
			failure = KernelRuntime.closeResource(slot[0], failure);
			slot[0] = null;
		}
		// Close each plan cursor together with its context plan.
		if (planCursors != null) {
			for (int p = 0; p < planCursors.length; p++) {
				failure = KernelRuntime.closeResource(planCursors[p], failure);
				planCursors[p] = null;
				if (context != null) {
					// The plan cursors and context.plans share the index p, so context.plans must
					// be at least as long as planCursors.
					failure = KernelRuntime.closeResource(context.plans[p], failure);
				}
			}
		}
		activeKeyCursors.clear();
		failure = KernelRuntime.closeResource(orderedRows, failure);
		orderedRows = null;
		failure = KernelRuntime.closeResource(dedup, failure);
		dedup = null;
		if (agD != null) {
			for (KernelRuntime.LongHashSet[] sets : agD) {
				if (sets != null) {
					for (int index = 0; index < sets.length; index++) {
						failure = KernelRuntime.closeResource(sets[index], failure);
						sets[index] = null;
					}
				}
			}
		}
		failure = KernelRuntime.closeResource(groups, failure);
		groups = null;
		failure = KernelRuntime.closeResource(groupKeys, failure);
		groupKeys = null;
		// The charged bytes are released before aggregateMemory itself is closed, and the count is
		// zeroed afterwards, so a charge is never released twice.
		if (aggregateArrayBytes > 0 && aggregateMemory != null) {
			try {
				aggregateMemory.release(aggregateArrayBytes);
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
		}
		aggregateArrayBytes = 0;
		failure = KernelRuntime.closeResource(aggregateMemory, failure);
		aggregateMemory = null;
		optionalReplayBudget = null;
		chargeAggregateOutput = false;
		context = null;
		hooks = null;
		keyHooks = null;
		cancel = null;
		v = null;
		root = null;
		out = rowScratch = null;
		planCursors = null;
		scanBuffers = null;
		planBuffers = null;
		hashTables = null;
		hashKeyScratch = hashPayloadScratch = null;
		leftGroupFlags = null;
		groupScratch = null;
		agC = null;
		agD = null;
		agL = null;
		agB = null;
		agW = null;
		agM = null;
		agO = null;
		sgC = sgL = null;
		sgB = null;
		dal = null;
		dedup = null;
		rfTest = rfAccept = null;
		sipTest = sipReject = sipDriven = implicitSipDriven = null;
		sipBatchTests = sipBatchRejects = null;
		// Any failure collected above is thrown only after every field has been cleared.
		KernelRuntime.rethrowCloseFailure(failure);
	}

	/// Whether every node of the chain, recursively through unions, left groups and lexical left
	/// joins, can run in pull mode; wildcard enumerations qualify only with payload demand.
	private static boolean pullSupported(List<LmdbNativeKernelIr.Node> nodes) {
		for (LmdbNativeKernelIr.Node node : nodes) {
			if (node instanceof LmdbNativeKernelIr.Union branch) {
				for (List<LmdbNativeKernelIr.Node> arm : branch.branches) {
					if (!pullSupported(arm)) {
						return false;
					}
				}
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.LeftGroup arm) {
				if (!pullSupported(arm.arm)) {
					return false;
				}
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin join) {
				if (!pullSupported(join.left) || !pullSupported(join.right)) {
					return false;
				}
				continue;
			}
			if (!(node instanceof LmdbNativeKernelIr.Exists
					|| node instanceof LmdbNativeKernelIr.HashBuild
					|| node instanceof LmdbNativeKernelIr.PlanRows
					|| node instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection
					|| node instanceof LmdbNativeKernelIr.EnumerateTerms
					|| node instanceof LmdbNativeKernelIr.PathExpand
					|| node instanceof LmdbNativeKernelIr.Intersect
					|| node instanceof LmdbNativeKernelIr.ProbeVariable
					|| node instanceof LmdbNativeKernelIr.LeftProbe
					|| node instanceof LmdbNativeKernelIr.EnumerateDomain
					|| node instanceof LmdbNativeKernelIr.Probe
					|| node instanceof LmdbNativeKernelIr.EnumerateAdjKeys
					|| node instanceof LmdbNativeKernelIr.ScanQuad
					|| node instanceof LmdbNativeKernelIr.HashProbe
					|| node instanceof LmdbNativeKernelIr.ProbeClose
					|| node instanceof LmdbNativeKernelIr.SipDomainProbe
					|| node instanceof LmdbNativeKernelIr.SipKeyProbe
					|| node instanceof LmdbNativeKernelIr.EnumerateEntry
					|| node instanceof LmdbNativeKernelIr.BindAlias
					|| node instanceof LmdbNativeKernelIr.BindHook
					|| node instanceof LmdbNativeKernelIr.FilterCompareId
					|| node instanceof LmdbNativeKernelIr.FilterEntryCompatible
					|| node instanceof LmdbNativeKernelIr.FilterInConstants
					|| node instanceof LmdbNativeKernelIr.FilterRangeUnsigned
					|| node instanceof LmdbNativeKernelIr.FilterDateCompare
					|| node instanceof LmdbNativeKernelIr.FilterFragmentCompare
					|| node instanceof LmdbNativeKernelIr.FilterValue
					|| node instanceof LmdbNativeKernelIr.FilterResidual)) {
				if (node instanceof LmdbNativeKernelIr.EnumeratePredicates scan) {
					if (scan.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						return false;
					}
					continue;
				}
				if (node instanceof LmdbNativeKernelIr.EnumerateWildcard scan) {
					if (scan.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						return false;
					}
					continue;
				}
				if (node instanceof LmdbNativeKernelIr.SipDomainWildcard scan) {
					if (scan.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						return false;
					}
					continue;
				}
				if (node instanceof LmdbNativeKernelIr.SipKeyWildcard scan) {
					if (scan.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						return false;
					}
					continue;
				}
				return false;
			}
		}
		return true;
	}

	/// Copies up to maxRows rows from the pull pipeline into the target, applying OFFSET, LIMIT and
	/// the emit cutoff cap.
	private int fillPull(long[] into, int maxRows) {
		if (pullDone) {
			return 0;
		}
		// With LIMIT 0 the source is closed without pulling a single row.
		if (emit.mods.limit == 0) {
			pullDone = true;
			pullRows.close();
			return 0;
		}
		// Cancellation is checked once per call, not once per row.
		KernelRuntime.checkCancelled(cancel);
		int written = 0;
		// The target must hold at least maxRows times stride longs.
		while (written < maxRows) {
			// pullAccepted also counts rows that OFFSET skips. With offset 2 and a cap of 5, at
			// most 3 rows are written in total.
			if (emitCutoffCap >= 0 && pullAccepted >= emitCutoffCap) {
				// Cap reached: close the source early.
				pullDone = true;
				pullRows.close();
				break;
			}
			if (!pullRows.next()) {
				pullDone = true;
				pullRows.close();
				break;
			}
			// Rows rejected here count toward neither OFFSET nor the cap.
			if (!prepareEmitRow()) {
				continue;
			}
			final long position = pullAccepted++;
			if (position < emit.mods.offset) {
				continue;
			}
			System.arraycopy(rowScratch, 0, into, written * stride, stride);
			written++;
		}
		return written;
	}

	/// One step of the interpreted operator tree.
	private interface Op {
		boolean run();
	}

	/// Restores a chosen set of row columns from a saved copy of the row.
	abstract static class PullRestore {
		private static final PullRestore EMPTY = new RangePullRestore(0, 0);

		final int count;

		private PullRestore(final int count) {
			this.count = count;
		}

		private static PullRestore wholeRow(final int width) {
			return new RangePullRestore(0, width);
		}

		static PullRestore of(final BitSet columns, final int width) {
			final int count = columns.cardinality();
			// Every empty set shares one no-op instance.
			if (count == 0) {
				return EMPTY;
			}
			// A set that covers the whole row, or that has a bit at or beyond width, restores the
			// entire row.
			if (count == width || columns.length() > width) {
				return wholeRow(width);
			}
			final int first = columns.nextSetBit(0);
			// The bits form one run exactly when the span from the first to the last set bit
			// equals the count. For example, {3,4,5} gives length 6 - first 3 = 3.
			if (columns.length() - first == count) {
				return new RangePullRestore(first, count);
			}
			int runs = 0;
			// Counts the runs of adjacent set bits. For example, {0,1,4,7,8} has 3 runs.
			for (int set = first; set >= 0; set = columns.nextSetBit(columns.nextClearBit(set))) {
				runs++;
			}
			// When every run has length one, as in {1,3,6}, the columns are kept as a plain index
			// list.
			if (runs == count) {
				return new ScatteredPullRestore(columns.stream().toArray());
			}
			// The runs are stored as (start, length) pairs. For example, {0,1,4,7,8} becomes [0,2,
			// 4,1, 7,2].
			final int[] spans = new int[runs * 2];
			int next = 0;
			for (int set = first; set >= 0; ) {
				final int afterRun = columns.nextClearBit(set);
				spans[next++] = set;
				spans[next++] = afterRun - set;
				set = columns.nextSetBit(afterRun);
			}
			return new GroupedPullRestore(count, spans);
		}

		abstract void restore(long[] saved, long[] row);

		abstract int[] columns();
	}

	private static final class RangePullRestore extends PullRestore {
		private final int first;

		private RangePullRestore(final int first, final int count) {
			super(count);
			this.first = first;
		}

		@Override
		void restore(final long[] saved, final long[] row) {
			// A single column is assigned directly. A count of zero, as in EMPTY, copies nothing.
			if (count == 1) {
				row[first] = saved[first];
			} else if (count != 0) {
				System.arraycopy(saved, first, row, first, count);
			}
		}

		@Override
		int[] columns() {
			// A fresh array is built on every call.
			final int[] synthesized = new int[count];
			for (int i = 0; i < count; i++) {
				synthesized[i] = first + i;
			}
			return synthesized;
		}
	}

	private static final class ScatteredPullRestore extends PullRestore {
		private final int[] columns;

		private ScatteredPullRestore(final int[] columns) {
			super(columns.length);
			this.columns = columns;
		}

		@Override
		void restore(final long[] saved, final long[] row) {
			if (count == 2) {
				final int first = columns[0];
				final int second = columns[1];
				row[first] = saved[first];
				row[second] = saved[second];
				return;
			}
			for (final int column : columns) {
				row[column] = saved[column];
			}
		}

		@Override
		int[] columns() {
			// The result is a clone, so callers cannot change the columns this instance restores.
			return columns.clone();
		}
	}

	private static final class GroupedPullRestore extends PullRestore {
		private final int[] spans;

		private GroupedPullRestore(final int count, final int[] spans) {
			super(count);
			this.spans = spans;
		}

		@Override
		void restore(final long[] saved, final long[] row) {
			for (int i = 0; i < spans.length; i += 2) {
				final int first = spans[i];
				final int length = spans[i + 1];
				if (length == 1) {
					row[first] = saved[first];
				} else {
					System.arraycopy(saved, first, row, first, length);
				}
			}
		}

		@Override
		int[] columns() {
			final int[] expanded = new int[count];
			int at = 0;
			for (int i = 0; i < spans.length; i += 2) {
				final int first = spans[i];
				final int length = spans[i + 1];
				for (int column = first; column < first + length; column++) {
					expanded[at++] = column;
				}
			}
			return expanded;
		}
	}

	enum PullRestoreTestMode {
		WHOLE_ROW,
		VERIFY
	}

	record PullRestoreSite(LmdbNativeKernelIr.Node node, boolean scheduled, int[] restoredColumns,
			List<List<PullRestoreSite>> children, boolean restoresAfterOpen, long restoreApplications) {
	}

	List<PullRestoreSite> pullRestoreSites() {
		// The list is empty until a pull pipeline exists and again after close.
		return pullRows == null ? List.of() : pullRows.restoreSites();
	}

	/// Returns the column, or {@code -1} once closed.
	int contiguousDistinctColumn() {
		return closed ? -1 : contiguousDistinctColumn;
	}

	/// Returns the output position of that column, or {@code -1} when there is none.
	int contiguousDistinctOutput() {
		final int column = contiguousDistinctColumn();
		if (column >= 0) {
			// Returns the first output slot that emits the column.
			for (int output = 0; output < emit.cols.length; output++) {
				if (emit.cols[output] == column) {
					return output;
				}
			}
		}
		return -1;
	}

	/// Delegates each restore and then checks that the row matches the saved copy.
	private static final class VerifiedPullRestore extends PullRestore {
		private final PullRestore delegate;
		private final LmdbNativeKernelIr.Node node;
		private long applications;

		private VerifiedPullRestore(final PullRestore delegate, final LmdbNativeKernelIr.Node node) {
			super(delegate.count);
			this.delegate = delegate;
			this.node = node;
		}

		@Override
		void restore(final long[] saved, final long[] row) {
			// Counts every restore, including one whose verification then fails.
			applications++;
			delegate.restore(saved, row);
			verify(node, saved, row);
		}

		@Override
		int[] columns() {
			return delegate.columns();
		}

		static void verify(final LmdbNativeKernelIr.Node node, final long[] saved, final long[] row) {
			// The whole row is compared, not only the restored columns, so a column changed by the
			// node but left out of the restore set also fails.
			final int mismatch = Arrays.mismatch(saved, row);
			if (mismatch >= 0) {
				throw new AssertionError(
						"Pull restore for " + node.getClass().getSimpleName() +
								" missed column " + mismatch +
								" (expected " + saved[mismatch] +
								", got " + row[mismatch] + ')');
			}
		}
	}

	private static void addColumns(final BitSet writes, final int... columns) {
		for (final int column : columns) {
			// Negative indices are skipped, so layout columns reported as negative are not marked.
			if (column >= 0) {
				writes.set(column);
			}
		}
	}

	private void addProjectionWrites(final LmdbNativeProducerSchedule schedule, final BitSet writes) {
		final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
		addColumns(writes, layout.predicateCol(), layout.rootCol(), layout.neighborCol(), layout.contextCol());
		for (int project = 0; project < schedule.savedColumns.length; project++) {
			// Saved column set 0 is not added as writes; the writes of every program, including
			// program 0, still are.
			if (project != 0) {
				addColumns(writes, schedule.savedColumns[project]);
			}
			// programs is indexed in parallel with savedColumns, so it needs at least
			// savedColumns.length entries.
			addFusedWrites(schedule.programs.get(project), writes);
		}
	}

	private void addFusedWrites(final List<LmdbNativeKernelIr.Node> nodes, final BitSet writes) {
		for (final LmdbNativeKernelIr.Node node : nodes) {
			addNodeWrites(node, writes);
			// This recursion goes through addProjectionWrites into the schedule's own programs. It
			// ends only if no schedule's programs lead back to a node that owns that schedule.
			final LmdbNativeProducerSchedule schedule = kernel.producerSchedules.get(nodes, node);
			if (schedule != null) {
				addProjectionWrites(schedule, writes);
			}
		}
	}

}

package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.function.IntUnaryOperator;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;

/**
 * Executes a native-kernel IR by walking its operator tree and following the supplied plan.
 */
@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

	private final LmdbNativeKernelIr.Kernel kernel;
	private final boolean factorCountFold;
	private final LmdbNativeKernelIr.Aggregate aggregate;
	private final LmdbNativeKernelIr.Emit emit;
	private final boolean telemetry;

	private KernelContext context;
	private KernelHooks hooks;
	private KernelHooks keyHooks;
	private KernelCancellation cancel;
	private long[] v;
	private int outCount;
	private long[] rowScratch;
	private final KernelWorkCounters workCounters = new KernelWorkCounters();
	private ProjectionProgram activeProjection;

	private KernelFactorCursor factorCursor;
	private long factorFallbackWeight;
	private long factorAccepted;

	private KernelRuntime.LongRowMap[] hashTables;
	private long[][] hashKeyScratch;
	private long[][] hashPayloadScratch;
	private boolean[] leftGroupFlags;
	private int nextLeftGroupId;

	private KernelGroupSink groupSink;
	private KernelRuntime.LongIntMap groups;
	private KernelRuntime.RowSet groupKeys;
	private long[] groupScratch;
	private int accCap;
	private int distinctExpected;
	private long[][] agC;
	private KernelRuntime.LongHashSet[][] agD;
	private long[][] agL;
	private boolean[][] agB;
	private long[][] agW;
	private double[][] agM;
	private boolean[] agO;
	private KernelRuntime.AggregateMemory aggregateMemory;
	private long aggregateArrayBytes;

	private boolean sgSeen;
	private long sgKey;
	private long[] sgC;
	private long[] sgL;
	private boolean[] sgB;

	private long[] dal;
	private boolean dseen;
	private KernelRuntime.RowSet dedup;
	private long emitCutoffCap = -1L;

	private long[] rfTest;
	private long[] rfAccept;
	private long factorCandidates;
	private long factorRejected;
	private long[] sipTest;
	private long[] sipReject;

	private interface Op {
		boolean run();
	}

	/**
	 * Builds an optional arm, run once per outer row. If the arm yields no row at all, the
	 * continuation still runs once, with the restore columns put back and the reset columns set to
	 * -1L. A true result from either path stops the caller.
	 */
	private Op buildLeftGroup(LmdbNativeKernelIr.LeftGroup group, Op cont, boolean early) {
		// Each built group takes its own slot, so leftGroupFlags must hold at least as many
		// entries as groups built.
		int flag = nextLeftGroupId++;
		int[] resetCols = group.resetColumns();
		int[] restoreCols = group.restoreColumns();
		long[] reuseSaved = new long[restoreCols.length];
		// The flag records whether the optional arm produced any row.
		Op arm = build(group.arm, 0, () -> {
			leftGroupFlags[flag] = true;
			return cont.run();
		}, early);
		return () -> {
			// The arm may overwrite these columns before it fails, so they are saved first and
			// restored only on the no-row path.
			for (int i = 0; i < restoreCols.length; i++) {
				reuseSaved[i] = v[restoreCols[i]];
			}
			leftGroupFlags[flag] = false;
			if (arm.run()) {
				return true;
			}
			if (!leftGroupFlags[flag]) {
				for (int i = 0; i < restoreCols.length; i++) {
					v[restoreCols[i]] = reuseSaved[i];
				}
				for (int col : resetCols) {
					v[col] = -1L;
				}
				return cont.run();
			}
			// The arm produced rows and none of them stopped the pipeline, so no fallback row is
			// added.
			return false;
		};
	}

	/**
	 * Problem columns are cleared while the left and right sides run, so both bind them afresh. A
	 * right row is kept only if its binding agrees with the value saved from the outer frame. The
	 * outer values are put back around each continuation call and again on exit, even on an
	 * exception.
	 */
	private Op buildLexicalFrameLeftJoin(LmdbNativeKernelIr.LexicalFrameLeftJoin group, Op cont, boolean early) {
		long[] saved = new long[group.problemCols.length];
		boolean[] any = new boolean[1];
		int[] right = group.resetColumns();
		Op tail = () -> {
			any[0] = true;
			for (int i = 0; i < group.problemCols.length; i++) {
				long have = saved[i];
				long next = v[group.problemCols[i]];
				// A -1L on either side counts as compatible. Only two bound, differing values
				// reject the right row.
				if (have != -1L && next != -1L && next != have) {
					return false;
				}
			}
			restoreLexicalFrame(group.problemCols, saved);
			boolean stop = cont.run();
			clearLexicalFrame(group.problemCols);
			return stop;
		};
		Op rightOp = build(group.right, 0, tail, early);
		Op leftOp = build(group.left, 0, () -> {
			any[0] = false;
			clearLexicalFrame(group.problemCols);
			if (rightOp.run()) {
				return true;
			}
			// No right row passed the tail, so the left row continues once with the right-side
			// columns unset.
			if (!any[0]) {
				for (int col : right) {
					v[col] = -1L;
				}
				restoreLexicalFrame(group.problemCols, saved);
				boolean stop = cont.run();
				clearLexicalFrame(group.problemCols);
				return stop;
			}
			return false;
		}, early);
		return () -> {
			for (int i = 0; i < group.problemCols.length; i++) {
				saved[i] = v[group.problemCols[i]];
			}
			clearLexicalFrame(group.problemCols);
			try {
				return leftOp.run();
			} finally {
				restoreLexicalFrame(group.problemCols, saved);
			}
		};
	}

	private void clearLexicalFrame(int[] cols) {
		for (int col : cols) {
			v[col] = -1L;
		}
	}

	private void restoreLexicalFrame(int[] cols, long[] saved) {
		for (int i = 0; i < cols.length; i++) {
			v[cols[i]] = saved[i];
		}
	}

	private Op buildExists(LmdbNativeKernelIr.Exists op, Op cont) {
		// The witness is built with early exit and a continuation that returns true, so the first
		// match ends the subpipeline.
		Op witness = build(op.pipeline, 0, () -> true, true);
		return () -> {
			boolean found = witness.run();
			if (op.negated ? !found : found) {
				return cont.run();
			}
			return false;
		};
	}

	private Op buildUnion(LmdbNativeKernelIr.Union op, Op cont, boolean early) {
		int[] reset = op.resetColumns();
		Op[] branches = new Op[op.branches.size()];
		for (int i = 0; i < branches.length; i++) {
			branches[i] = build(op.branches.get(i), 0, cont, early);
		}
		return () -> {
			for (Op branch : branches) {
				// Bindings from an earlier branch are cleared before each branch, so they cannot
				// leak into the next one. A branch returning true skips the remaining branches.
				for (int col : reset) {
					v[col] = -1L;
				}
				if (branch.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildHashBuild(LmdbNativeKernelIr.HashBuild op, Op cont) {
		long[] keyScratch = hashKeyScratch[op.tableId];
		long[] rowScratch0 = hashPayloadScratch[op.tableId];
		// This sink returns false, so the build pipeline always runs to exhaustion.
		Op down = build(op.pipeline, 0, () -> {
			for (int i = 0; i < op.keyCols.length; i++) {
				keyScratch[i] = v[op.keyCols[i]];
			}
			for (int i = 0; i < op.payloadCols.length; i++) {
				rowScratch0[i] = v[op.payloadCols[i]];
			}
			hashTables[op.tableId].add(keyScratch, rowScratch0);
			return false;
		}, false);
		return () -> {
			// The table is replaced on every run, so rows built for an earlier outer row never
			// reach the probe.
			hashTables[op.tableId] = new KernelRuntime.LongRowMap(op.keyCols.length, op.payloadCols.length,
					op.maxRows);
			down.run();
			return cont.run();
		};
	}

	private Op buildHashProbe(LmdbNativeKernelIr.HashProbe op, Op cont) {
		return () -> {
			long[] lk = hashKeyScratch[op.tableId];
			KernelRuntime.LongRowMap table = hashTables[op.tableId];
			for (int i = 0; i < op.keys.length; i++) {
				long key = read(op.keys[i]);
				lk[i] = key;
			}
			// Walks the chain of rows for this key. A negative index ends the chain, including
			// when nothing matches. Cancellation is polled once per candidate.
			for (int mv = table.lookup(lk); mv >= 0; mv = table.next(mv)) {
				poll();
				for (int j = 0; j < op.dstCols.length; j++) {
					v[op.dstCols[j]] = table.payload(mv, j);
				}
				if (cont.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildFilterResidual(LmdbNativeKernelIr.FilterResidual op, Op cont) {
		int stream = telemetry ? registerFilterSite(op) : -1;
		return () -> {
			// Residual arguments are handed to the engine slots before the test reads them.
			for (int i = 0; i < op.args.length; i++) {
				long value = read(op.args[i]);
				hooks.residualSlot(op.engineSlots[i], value);
			}
			if (stream >= 0) {
				rfTest[stream]++;
				factorCandidates++;
			}
			if (hooks.testResidual(op.residualId)) {
				if (stream >= 0) {
					rfAccept[stream]++;
				}
				return cont.run();
			}
			if (stream >= 0) {
				factorRejected++;
			}
			return false;
		};
	}

	private Op buildFilterGuard(LmdbNativeKernelIr.Node op, Op cont) {
		int stream = telemetry ? registerFilterSite(op) : -1;
		// SIP counters exist only for constant-set filters with a domain of 0 or more.
		int sipSite = telemetry && (op instanceof LmdbNativeKernelIr.FilterInConstants filter) && filter.domain >= 0
				? registerSipFilter(filter) : -1;
		return () -> {
			if (stream >= 0) {
				rfTest[stream]++;
				factorCandidates++;
			}
			if (sipSite >= 0) {
				sipTest[sipSite]++;
			}
			if (testFilterCondition(op)) {
				if (stream >= 0) {
					rfAccept[stream]++;
				}
				return cont.run();
			}
			if (stream >= 0) {
				factorRejected++;
			}
			if (sipSite >= 0) {
				sipReject[sipSite]++;
			}
			return false;
		};
	}

	/**
	 * Every node type not matched above must be a FilterValue, otherwise the cast throws
	 * ClassCastException.
	 */
	private boolean testFilterCondition(LmdbNativeKernelIr.Node op) {
		if (op instanceof LmdbNativeKernelIr.FilterCompareId filter) {
			long l = read(filter.left);
			long r = read(filter.right);
			boolean differ = l != r;
			return filter.negated ? differ : !differ;
		}
		if (op instanceof LmdbNativeKernelIr.FilterEntryCompatible filter) {
			long value = read(filter.value);
			// An unset value (-1L) passes, as does a value equal to the constant.
			return value == -1L || value == context.constants[filter.constant];
		}
		if (op instanceof LmdbNativeKernelIr.FilterInConstants filter) {
			long value = read(filter.value);
			for (int constant : filter.constantIndices) {
				if (value == context.constants[constant]) {
					return true;
				}
			}
			return false;
		}
		if (op instanceof LmdbNativeKernelIr.FilterRangeUnsigned filter) {
			long value = read(filter.value);
			// Both bounds are inclusive and compared unsigned, so -1L ranks above every other id
			// and passes only when the high bound is also -1L.
			return Long.compareUnsigned(value, context.constants[filter.lowConstant]) >= 0
					&& Long.compareUnsigned(value, context.constants[filter.highConstant]) <= 0;
		}
		if (op instanceof LmdbNativeKernelIr.FilterDateCompare filter) {
			return KernelRuntime.testDateCompare(read(filter.value), context.constants[filter.constantIndex], filter.op,
					filter.constantOnLeft, filter.checkBound, hooks, filter.filterId);
		}
		if (op instanceof LmdbNativeKernelIr.FilterFragmentCompare filter) {
			return KernelRuntime.testOrderedCompare(read(filter.value), context.constants[filter.constantIndex],
					filter.op, filter.constantOnLeft, hooks, filter.filterId);
		}
		LmdbNativeKernelIr.FilterValue filter = (LmdbNativeKernelIr.FilterValue) op;
		// Page facts apply only to reusable filters that have a proof while a projection is
		// active. A cached 1 skips re-evaluation.
		if (filter.reusable && filter.pageProof != null && activeProjection != null) {
			// 7: no page fact known; bit 1 clear: the filter cannot pass; exactly 1: the filter always passes.
			Integer cached = activeProjection.pageFacts.get(filter);
			int facts = cached == null ? 7 : cached.intValue();
			if (facts != 1) {
				IntUnaryOperator pageIds = activeProjection.idReaders.get(filter);
				if (pageIds != null) {
					facts = filter.pageProof.evaluate(pageIds);
				}
			}
			if ((facts & 1) == 0) {
				return false;
			}
			if (facts == 1) {
				return true;
			}
		}
		// At most three arguments reach the hook. Absent ones are passed as -1L.
		long a0 = filter.args.length > 0 ? read(filter.args[0]) : -1L;
		long a1 = filter.args.length > 1 ? read(filter.args[1]) : -1L;
		long a2 = filter.args.length > 2 ? read(filter.args[2]) : -1L;
		workCounters.recordValueFilter();
		return hooks.testFilter(filter.filterId, a0, a1, a2);
	}

	private boolean ctxAccepted(long ctx, LmdbNativeKernelIr.Operand g, boolean excludeDefault) {
		// When excludeDefault is set, context 0 is always rejected. A null operand accepts any
		// other context.
		if (excludeDefault && ctx == 0L) {
			return false;
		}
		return g == null || ctx == read(g);
	}

	/**
	 * True when aggregate state is folded one group run at a time instead of in hashed accumulators.
	 */
	private boolean streamingGroups() {
		return kernel.aggregateStateMode == LmdbNativeKernelIr.Kernel.AggregateStateMode.STREAMING_GROUPS;
	}

	/**
	 * Does nothing when a group sink takes the rows. Streaming mode keeps one running group and
	 * accepts only output kinds 0, 1 and 2.
	 */
	private void allocateAggregateState() {
		if (groupSink != null) {
			return;
		}
		if (streamingGroups()) {
			sgSeen = false;
			sgKey = -1L;
			sgC = new long[aggregate.outputs.length];
			sgL = new long[aggregate.outputs.length];
			sgB = new boolean[aggregate.outputs.length];
			for (int i = 0; i < aggregate.outputs.length; i++) {
				int kind = aggregate.outputs[i].kind;
				if (kind != 0 && kind != 1 && kind != 2) {
					throw new IllegalStateException("unsupported streaming aggregate kind " + kind);
				}
				sgL[i] = -1L;
			}
			return;
		}
		distinctExpected = context.distinctExpected;
		// One group column uses a long-keyed map, several use a row set plus scratch, and none use
		// the single group index 0.
		if (aggregate.groupCols.length == 1) {
			groups = new KernelRuntime.LongIntMap(16, keyHooks, aggregateMemory,
					KernelRuntime.cancellationPoll(cancel));
		} else if (aggregate.groupCols.length > 1) {
			groupKeys = new KernelRuntime.RowSet(aggregate.groupCols.length, 16, keyHooks, aggregateMemory,
					KernelRuntime.cancellationPoll(cancel));
			groupScratch = newLongAggregateArray(aggregate.groupCols.length);
		}
		accCap = 16;
		int outputs = aggregate.outputs.length;
		// Each outer array is counted at 8 bytes per slot before it is created, and agO at 1 byte
		// per slot.
		reserveAggregateArray(outputs, 8L);
		agC = new long[outputs][];
		reserveAggregateArray(outputs, 8L);
		agD = new KernelRuntime.LongHashSet[outputs][];
		reserveAggregateArray(outputs, 8L);
		agL = new long[outputs][];
		reserveAggregateArray(outputs, 8L);
		agB = new boolean[outputs][];
		reserveAggregateArray(outputs, 8L);
		agW = new long[outputs][];
		reserveAggregateArray(outputs, 8L);
		agM = new double[outputs][];
		reserveAggregateArray(outputs, 1L);
		agO = new boolean[outputs];
		for (int i = 0; i < outputs; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			switch (output.kind) {
			case 0:
			case 1:
				agC[i] = newLongAggregateArray(accCap);
				break;
			case 2:
			case 9:
			case 10:
				// Hook-handled distinct outputs get no per-group set here.
				if (output.hookDistinct) {
					break;
				}
				reserveAggregateArray(accCap, 8L);
				agD[i] = new KernelRuntime.LongHashSet[accCap];
				// Extra ordered state is allocated only for kind 2 with an ordered domain. agO
				// records whether that domain's keys are unsigned nondecreasing.
				if (output.kind == 2 && output.orderedDomain >= 0) {
					agC[i] = newLongAggregateArray(accCap);
					agL[i] = newLongAggregateArray(accCap);
					agB[i] = newBooleanAggregateArray(accCap);
					agO[i] = KernelRuntime.unsignedNondecreasing(context.keyDomains[output.orderedDomain],
							context.keyDomainOffsets[output.orderedDomain],
							context.keyDomainLengths[output.orderedDomain]);
				}
				break;
			case 3:
			case 6:
			case 11:
				break;
			case 7:
			case 8:
				agW[i] = newLongAggregateArray(accCap);
				agB[i] = newBooleanAggregateArray(accCap);
				break;
			default:
				agM[i] = newDoubleAggregateArray(accCap);
				agB[i] = newBooleanAggregateArray(accCap);
				break;
			}
		}
	}

	private long[] newLongAggregateArray(int length) {
		reserveAggregateArray(length, Long.BYTES);
		return new long[length];
	}

	private boolean[] newBooleanAggregateArray(int length) {
		reserveAggregateArray(length, Byte.BYTES);
		return new boolean[length];
	}

	private double[] newDoubleAggregateArray(int length) {
		reserveAggregateArray(length, Double.BYTES);
		return new double[length];
	}

	private void reserveAggregateArray(long elements, long bytesPerElement) {
		reserveAggregateBytes(KernelRuntime.aggregateArrayBytes(elements, bytesPerElement));
	}

	private void reserveAggregateBytes(long bytes) {
		long total = KernelRuntime.aggregateTotalBytes(aggregateArrayBytes, bytes);
		if (aggregateMemory != null) {
			aggregateMemory.reserve(bytes);
		}
		// The tracked total changes only after reserve returns, so a throwing reservation leaves
		// it as it was.
		aggregateArrayBytes = total;
	}

	private void releaseAggregateBytes(long bytes) {
		// A release that is negative or larger than the tracked total is rejected, so the counter
		// never goes below zero.
		if (bytes < 0L || bytes > aggregateArrayBytes) {
			throw new IllegalArgumentException("invalid aggregate array release");
		}
		if (aggregateMemory != null) {
			aggregateMemory.release(bytes);
		}
		aggregateArrayBytes -= bytes;
	}

	private boolean prepareEmitRow() {
		for (int i = 0; i < emit.cols.length; i++) {
			rowScratch[i] = v[emit.cols[i]];
		}
		// The sink absorbs the row, and false keeps the row from being appended here.
		if (groupSink != null) {
			groupSink.addDistinct(rowScratch);
			return false;
		}
		if (emit.distinct) {
			int shared = emit.alignedCount;
			// Rows are expected to arrive in runs sharing their first `shared` columns. The dedup
			// set is cleared whenever that prefix changes, so it only ever holds one run. Without
			// a dedup set, only the first row of each run passes.
			if (shared > 0) {
				boolean run = !dseen;
				if (!run) {
					for (int i = 0; i < shared; i++) {
						// With semantic keys, the prefix is compared by RDF term rather than by
						// raw id.
						if (kernel.requirements.semanticKeys
								? !keyHooks.sameRdfTerm(rowScratch[i], dal[i])
								: rowScratch[i] != dal[i]) {
							run = true;
							break;
						}
					}
				}
				if (run) {
					dseen = true;
					System.arraycopy(rowScratch, 0, dal, 0, shared);
					if (dedup != null) {
						dedup.clear();
					}
				} else if (dedup == null) {
					return false;
				}
			}
			if (dedup != null) {
				// A negative result drops the row as a duplicate.
				if (dedup.addIfAbsent(rowScratch, shared) < 0) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean emitRowTerminal() {
		if (!prepareEmitRow()) {
			return false;
		}
		// A negative cap disables the cutoff. For a cap of 10, the 10th row is appended and true
		// is returned, and any later call returns true without appending.
		if (emitCutoffCap >= 0 && outCount >= emitCutoffCap) {
			return true;
		}
		appendRow();
		return emitCutoffCap >= 0 && outCount >= emitCutoffCap;
	}

	private boolean updateTerminal() {
		// Grouped folded counts add the opened multiplicity directly. addExact throws on overflow
		// instead of wrapping.
		if (factorCursor != null && factorCursor.grouped() && factorCountFold) {
			factorAccepted = Math.addExact(factorAccepted, factorCursor.openedMultiplicity());
		} else {
			if (factorCursor != null) {
				boolean needsDedicatedWeight = false;
				for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
					// Multiplicity weighting is needed only for a kind-0 output or for an output
					// column that is bound. Otherwise each row counts as 1.
					if (output.kind == 0 || KernelHooks.isBoundValue(hooks, v[output.col])) {
						needsDedicatedWeight = true;
						break;
					}
				}
				updateTerminalBy(needsDedicatedWeight
						? (factorCursor.grouped() ? factorCursor.multiplicity() : factorFallbackWeight) : 1L);
				return false;
			}
			if (streamingGroups()) {
				updateStreaming();
			} else {
				updateHashed();
			}
		}
		// Always false, so aggregation consumes the whole pipeline.
		return false;
	}

	private void updateTerminalBy(long multiplicity) {
		// Zero or negative multiplicities add nothing.
		if (multiplicity <= 0) {
			return;
		}
		if (groupSink != null) {
			updateBoundedCounts(multiplicity);
			return;
		}
		if (streamingGroups()) {
			long key = v[aggregate.groupCols[0]];
			if (!sgSeen) {
				sgSeen = true;
				sgKey = key;
			} else if (!keyHooks.sameRdfTerm(sgKey, key)) {
				emitStreamingGroup();
				for (int i = 0; i < aggregate.outputs.length; i++) {
					sgC[i] = 0L;
					sgB[i] = false;
					sgL[i] = -1L;
				}
				sgKey = key;
			}
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				if (output.kind == 0) {
					sgC[i] = Math.addExact(sgC[i], multiplicity);
				} else if (output.kind == 1 && KernelHooks.isBoundValue(hooks, v[output.col])) {
					sgC[i] = Math.addExact(sgC[i], multiplicity);
				} else if (output.kind != 1) {
					throw new IllegalStateException("non-count output in multiplicity tail");
				}
			}
			return;
		}
		int g;
		if (aggregate.groupCols.length == 0) {
			g = 0;
		} else if (aggregate.groupCols.length == 1) {
			g = groups.getOrInsert(v[aggregate.groupCols[0]]);
		} else {
			for (int i = 0; i < aggregate.groupCols.length; i++) {
				groupScratch[i] = v[aggregate.groupCols[i]];
			}
			g = groupKeys.internOrGet(groupScratch, 0);
		}
		ensure(g);
		for (int i = 0; i < aggregate.outputs.length; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			if (output.kind == 0) {
				agC[i][g] = Math.addExact(agC[i][g], multiplicity);
			} else if (output.kind == 1 && KernelHooks.isBoundValue(hooks, v[output.col])) {
				agC[i][g] = Math.addExact(agC[i][g], multiplicity);
			} else if (output.kind != 1) {
				throw new IllegalStateException("non-count output in multiplicity tail");
			}
		}
	}

}

/*
 * Runs a compiled LMDB query kernel without generating code: the kernel is a list of IR nodes that
 * ends in either a row-emitting or an aggregating terminal. bind turns the node list into one of
 * two forms. The first is a chain of push-style Op closures, where each node calls the next one
 * for every row it produces and the terminal appends rows or updates aggregate state. The second,
 * used for resumable row kernels, is a PullPipeline of open/next/close stages that fill draws rows
 * from on demand. Every operator reads and writes one shared row array of column values, and
 * per-stage snapshots put it back as iteration backs out. fill runs the push chain once and then
 * pages out the buffered results, close releases every cursor, buffer and memory charge, and a
 * later bind starts over.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.isFilter;
import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.isSingleActivationNode;
import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.isStatelessRowNode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.runtime.SwitchBootstraps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.BindAlias;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.BindHook;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateAdjKeys;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateDomain;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateEntry;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateNodeDomainIntersection;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumeratePredicates;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateTerms;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateWildcard;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Exists;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterEntryCompatible;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterResidual;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.HashBuild;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.HashProbe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Intersect;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Kernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.LeftGroup;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.LeftProbe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.LexicalFrameLeftJoin;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.PathExpand;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.PlanRows;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Probe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.ProbeClose;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.ProbeVariable;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.ScanQuad;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.SipDomainProbe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.SipDomainWildcard;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.SipKeyProbe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.SipKeyWildcard;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Union;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelAdjacencyCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorPredicate;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelIdMasks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelMarginalCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelProjectionCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQuadCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;

/// Interprets LMDB native kernels with row (Emit) or aggregate terminals.
@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {
    /**
     * Test-only alternatives to the normal restore choice. A null mode, which forRows(kernel)
     * passes, lets installRestore replace a whole-row descriptor with a plain array copy.
     * WHOLE_ROW forces full copies everywhere and makes every stage restore right after open.
     * VERIFY wraps each descriptor so every restore is checked against the saved row.
     */
    enum PullRestoreTestMode {
        /** Restore the complete row at every site. */
        WHOLE_ROW,
        /** Apply exact restores while structurally asserting that they equal a complete-row restore. */
        VERIFY
    }

	/**
	 * Inspection snapshot of one stage's restore choice: the node, whether it is a scheduled
	 * projection stage, the restored columns, the same data for its nested pipelines, whether it
	 * restores right after open, and the number of restores a VerifiedPullRestore applied (-1 when
	 * the descriptor is not verified).
	 */
	record PullRestoreSite(LmdbNativeKernelIr.Node node, boolean scheduled, int[] restoredColumns,
			List<List<PullRestoreSite>> children, boolean restoresAfterOpen, long restoreApplications) {
	}

	List<PullRestoreSite> pullRestoreSites() {
		// Empty when the kernel runs push-style or after close, because only the demand-driven
		// path in bindOpen builds pullRows and close drops it.
		return pullRows == null ? List.of() : pullRows.restoreSites();
	}

	/// Returns the column, or {@code -1} once closed.
	int contiguousDistinctColumn() {
		// The field keeps its last value after close until the next bind resets it to -1, so the
		// closed flag is checked here.
		return closed ? -1 : contiguousDistinctColumn;
	}

	/// Returns the output position of that column, or {@code -1} when there is none.
	int contiguousDistinctOutput() {
		final int column = contiguousDistinctColumn();
		if (column >= 0) {
			// Linear search of the emitted columns where the first output position that projects
			// the column wins. E.g. with cols [4, 2, 4] and distinct column 4 the result is 0.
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
		/**
		 * Number of restores that went through this wrapper, reported in
		 * PullRestoreSite.restoreApplications.
		 */
		private long applications;

		private VerifiedPullRestore(final PullRestore delegate, final LmdbNativeKernelIr.Node node) {
			// Reuses the delegate's column count so that restoreSites and the whole-row test in
			// installRestore see the same size as the unwrapped descriptor.
			super(delegate.count);
			this.delegate = delegate;
			this.node = node;
		}

		@Override
		void restore(final long[] saved, final long[] row) {
			applications++;
			// The delegate restores only its chosen columns, and verify then compares the entire
			// row with the snapshot. Any column a stage wrote outside its descriptor therefore
			// surfaces as an AssertionError here instead of leaking into later rows.
			delegate.restore(saved, row);
			verify(node, saved, row);
		}

		@Override
		int[] columns() {
			return delegate.columns();
		}

		static void verify(final LmdbNativeKernelIr.Node node, final long[] saved, final long[] row) {
			// Arrays.mismatch returns the first index where the arrays differ, or -1 when they are
			// equal. E.g. saved [1, 2, 3] against row [1, 9, 3] reports column 1, expected 2, got
			// 9.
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

    /** Adds all slots that a node can write, recursively descending into nested child plans. */
    private void addNodeWrites(Node root, BitSet writes) {
        // requireNonNull keeps a null node from reaching typeSwitch, which would otherwise report
        // it through its null ordinal rather than a clear exception.
        Node node = Objects.requireNonNull(root);
        // stage is the restart index handed to typeSwitch. When a label matched but the follow-up
        // check in a case fails, the scan resumes from a later label instead of starting again at
        // zero.
        int stage = 0;
        while (true) {
            // typeSwitch returns the index of the first class label, at or after stage, that node
            // is an instance of. It returns 28, the label count, when none matches, and that value
            // lands in the default branch.
            switch (typeSwitch(node, stage)) {
            case 0: {
                var planRows = (PlanRows) node;
                // A plan writes exactly its output columns. addColumns ignores negative entries,
                // so unused positions cost nothing.
                addColumns(writes, planRows.outCols);
                return;
            } case 1: {
                var exists = (Exists) node;
                // Exists and HashBuild write whatever their inner pipelines write, and
                // addFusedWrites collects that recursively, including any producer schedule
                // inside.
                addFusedWrites(exists.pipeline, writes);
                return;
            } case 2: {
                var hash = (HashBuild) node;
                addFusedWrites(hash.pipeline, writes);
                return;
            } case 3: {
                var union = (Union) node;
                // A union writes its reset columns, which are set to -1 before each branch, plus
                // the writes of every branch.
                addColumns(writes, union.resetColumns());
                for (var branch : union.branches) {
                    addFusedWrites(branch, writes);
                }
                return;
            } case 4: {
                var group = (LeftGroup) node;
                // A left group writes the columns it pads with -1 and the columns it restores when
                // the arm finds nothing, plus everything its arm writes.
                addColumns(writes, group.resetColumns());
                addColumns(writes, group.restoreColumns());
                addFusedWrites(group.arm, writes);
                return;
            } case 5: {
                var lexical = (LexicalFrameLeftJoin) node;
                // The lexical join clears and restores its problem columns, pads its reset columns
                // and runs both sides, so all four column sets count as writes.
                addColumns(writes, lexical.problemCols);
                addColumns(writes, lexical.resetColumns());
                addFusedWrites(lexical.left, writes);
                addFusedWrites(lexical.right, writes);
                return;
            } case 6: {
                var enumerate = (EnumeratePredicates) node;
                // Wildcard enumerators report their produced columns plus the context column; a
                // context column of -1 is skipped by addColumns.
                addWildcardWrites(enumerate, enumerate.ctxCol, writes);
                return;
            } case 7: {
                var wildcard = (EnumerateWildcard) node;
                addWildcardWrites(wildcard, wildcard.ctxCol, writes);
                return;
            } case 8: {
                var probe = (SipDomainWildcard) node;
                addWildcardWrites(probe, probe.ctxCol, writes);
                return;
            } case 9: {
                var probe = (SipKeyWildcard) node;
                addWildcardWrites(probe, probe.ctxCol, writes);
                return;
            } case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17:
            case 18: case 19: case 20: case 21: case 22: case 23: case 24: // Row nodes whose sealed writes are known
                // statically.
                if (node instanceof EnumerateAdjKeys || node instanceof EnumerateDomain
                        || node instanceof EnumerateNodeDomainIntersection || node instanceof EnumerateTerms
                        || node instanceof SipDomainProbe || node instanceof SipKeyProbe || node instanceof Probe
                        || node instanceof ProbeVariable || node instanceof ScanQuad || node instanceof Intersect
                        || node instanceof LeftProbe || node instanceof PathExpand || node instanceof HashProbe
                        || node instanceof BindAlias || node instanceof BindHook) {
                    // produced is the node's own report of the columns it writes. The instanceof
                    // chain repeats the label match, so a node that reached these ordinals but
                    // fails the check restarts the scan at label 25.
                    node.produced(writes);
                    return;
                }
                // Restarting at 25 lets the remaining labels still be tried for this node before
                // falling to the default branch.
                stage = 25;
                continue;
            case 25:
            case 26:
            case 27:
                // These nodes write no column.
                if (node instanceof EnumerateEntry || node instanceof ProbeClose
                        || node instanceof FilterEntryCompatible) {
                    // EnumerateEntry, ProbeClose and FilterEntryCompatible only gate or repeat the
                    // current row, so their write set stays empty.
                    return;
                }
                stage = 28;
                continue;
            default: // A filter observes state without changing it; other nodes have no known write set.
                if (!isFilter(node)) {
                    // An unrecognised node that is not a filter is marked as writing every column,
                    // which makes restores around it copy the whole row.
                    writes.set(0, kernel.columnCount);
                }
                return;
            }
        }
    }

    /** Adds a wildcard enumerator's selected slots plus an optional context transfer column. */
    private static void addWildcardWrites(Node node, int contextColumn, BitSet writes) {
        // Shared by the four wildcard node kinds, whose context column is read from a differently
        // typed field in each.
        node.produced(writes);
        addColumns(writes, contextColumn);
    }

    /**
     * Whether a stage's reset can change the row. open snapshots the row before reset runs, so a
     * MAY_WRITE_ROW stage gets a restore right after open to undo what reset wrote; a
     * PRESERVES_ROW stage can advance directly.
     */
    private enum PullReset {
        PRESERVES_ROW, MAY_WRITE_ROW
    }

	/**
	 * Turns one IR node into a pull stage. reset binds the inputs read from the current row and
	 * positions the source, advance writes the next row's columns into v and reports whether one
	 * exists, and release closes whatever reset opened. Nodes without a dedicated stage fall back
	 * to a buffered stage that runs their push operator.
	 */
	private PullStage pullStage(LmdbNativeKernelIr.Node node) {
		if (node instanceof LmdbNativeKernelIr.PlanRows plan) {
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				// Sized at least one so that a plan with no output columns still has a buffer for
				// fill.
				final long[] values = new long[Math.max(1, plan.outCols.length)];
				KernelPlan.Cursor cursor;

				@Override
				void reset() {
					// Inputs are read from the row at reset time, so the plan sees the bindings of
					// the enclosing stages as they stood when this stage opened.
					KernelPlan owner = context.plans[plan.plan];
					for (int i = 0; i < plan.inputs.length; i++) {
						owner.setInput(i, read(plan.inputs[i]));
					}
					cursor = owner.open();
				}

				@Override
				boolean advance() {
					KernelRuntime.checkCancelled(cancel);
					// Asks for exactly one row per advance so that the stage yields rows one at a
					// time; a cursor returning more than the demand breaks that contract and is
					// rejected below.
					int count = cursor.fill(values, 1);
					if (count == 0) {
						return false;
					}
					if (count != 1) {
						throw new IllegalStateException("plan cursor exceeded row demand");
					}
					for (int i = 0; i < plan.outCols.length; i++) {
						v[plan.outCols[i]] = values[i];
					}
					return true;
				}

				@Override
				void release() {
					// The field is cleared before closing, so a failing close cannot leave a
					// cursor reference behind for a second close.
					KernelPlan.Cursor owned = cursor;
					cursor = null;
					KernelRuntime.closePlanCursor(owned, null);
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection domain) {
			// Node kinds that produce one value per cursor step share expansionStage: the supplier
			// opens a fresh cursor on each reset and each value lands in the given column.
			return expansionStage(node, () -> new KernelExpansionCursors.Domains(
					context.nodeDomainIntersections[domain.view], cancel), domain.col);
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateTerms terms) {
			return expansionStage(node, () -> new KernelExpansionCursors.Terms(context.scanner, terms.scan, cancel),
					terms.col);
		}
		if (node instanceof LmdbNativeKernelIr.PathExpand path) {
			return expansionStage(node, () -> {
				// The context operands and the source are read inside the supplier, that is when
				// reset creates the cursor, not when the stage is built.
				long[] contexts = new long[path.contexts.length];
				for (int i = 0; i < contexts.length; i++) {
					contexts[i] = read(path.contexts[i]);
				}
				return new KernelExpansionCursors.Path(context.adjacencies[path.adjacency], read(path.source),
						path.minHops, contexts, cancel);
			}, path.dstCol);
		}
		if (node instanceof LmdbNativeKernelIr.Intersect intersect) {
			return expansionStage(node, () -> {
				// One adjacency view and one key per intersected side, index-aligned; the keys
				// come from the row at reset.
				NativeLmdbQuerySource.NativeAdjacency[] views = new NativeLmdbQuerySource.NativeAdjacency[intersect.adjacencies.length];
				long[] keys = new long[views.length];
				for (int i = 0; i < views.length; i++) {
					views[i] = context.adjacencies[intersect.adjacencies[i]];
					keys[i] = read(intersect.keys[i]);
				}
				return new KernelExpansionCursors.Intersection(views, keys, cancel);
			}, intersect.valueCol);
		}
		if (node instanceof LmdbNativeKernelIr.ProbeVariable probe) {
			// The dynamic view is resolved once when the stage is built; only the run handle
			// changes between resets.
			NativeLmdbQuerySource.DynamicAdjacency view = context.dynamicAdjacencies[probe.view];
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				long handle, position, end;

				@Override
				void reset() {
					// end and position are zeroed first, so an unbound key or predicate leaves an
					// empty stage whose first advance returns false.
					end = 0;
					position = 0;
					long key = read(probe.key);
					long predicate = read(probe.predicate);
					// -1L marks an unbound term: nothing to probe
					if (key == -1L || predicate == -1L) {
						return;
					}
					handle = view.runFor(key, predicate);
					if (handle == -2L) {
						throw new IllegalStateException(
								"dynamic adjacency refused a runtime predicate after kernel bind");
					}
					// Only a positive handle names a run; zero and other negative values leave end
					// at 0 and the stage empty.
					if (handle > 0) {
						end = view.size(handle);
					}
				}

				@Override
				boolean advance() {
					while (position < end) {
						poll();
						long at = position++;
						if (probe.ctxActive()) {
							// A rejected context skips the row. When the current span shares one
							// context, the whole span is skipped at once by moving position to the
							// span's end. E.g. a span ending at 20 whose common context is
							// rejected moves position from 11 straight to 20.
							long ctx = KernelRuntime.contextInSpan(view, handle, at, contextSpan);
							if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (probe.ctxCol >= 0) {
								v[probe.ctxCol] = ctx;
							}
						}
						v[probe.valueCol] = probe.ctxActive()
								? view.neighborInContextSpan(handle, at)
								: view.neighborAt(handle, at);
						// Flagging exhaustion when the last offset is taken lets PullPipeline.next
						// skip a restore and an advance that would only find nothing.
						exhausted = position == end;
						return true;
					}
					return false;
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.LeftProbe probe) {
			// The bound-run cursor is opened once when the stage is built and rebound on every
			// reset; adding it to boundCursors is what lets close() release it.
			NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor = context.adjacencies[probe.adjacency]
					.openBoundRunCursor();
			boundCursors.add(cursor);
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				long position, end;

				@Override
				void reset() {
					position = 0;
					long key = read(probe.key);
					// bind returns the run length for the key; an unbound key is treated as length
					// 0 without touching the cursor.
					end = key == -1L ? 0 : cursor.bind(key);
				}

				@Override
				boolean advance() {
					if (position < end) {
						v[probe.valueCol] = cursor.neighborAt(position++);
						exhausted = position == end;
						return true;
					}
					// With no neighbours, including an unbound key, the stage still yields exactly
					// one row with the value column set to -1. It marks itself exhausted so the
					// pipeline does not ask again and get a second padded row.
					if (end <= 0) {
						v[probe.valueCol] = -1L;
						exhausted = true;
						return true;
					}
					return false;
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateDomain domain) {
			// The telemetry site index, or -1 when telemetry is off or the domain is not
			// SIP-driven; the counter array it indexes is allocated later in bindOpen, after
			// building.
			int site = telemetry && domain.sipDriven ? registerSipDriven(domain) : -1;
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				int position;

				@Override
				void reset() {
					position = 0;
				}

				@Override
				boolean advance() {
					// The length is read from the bound context on each advance; the domain's keys
					// sit at keyDomainOffsets inside the shared keyDomains array.
					int length = context.keyDomainLengths[domain.domain];
					if (position >= length) {
						return false;
					}
					v[domain.col] = context.keyDomains[domain.domain][context.keyDomainOffsets[domain.domain]
							+ position++];
					exhausted = position == length;
					if (site >= 0) {
						sipDriven[site]++;
					}
					return true;
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.Probe probe) {
			// Same cursor reuse as LeftProbe. boundCursorSites also records the cursor per node so
			// that a ProjectionProgram scheduled on this probe can reuse it (see reusableSource).
			NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor = context.adjacencies[probe.adjacency]
					.openBoundRunCursor();
			boundCursors.add(cursor);
			boundCursorSites.put(probe, cursor);
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				long position, end;

				@Override
				void reset() {
					position = 0;
					long key = read(probe.key);
					end = key == -1L ? 0 : cursor.bind(key);
				}

				@Override
				boolean advance() {
					while (position < end) {
						poll();
						long at = position++;
						if (probe.ctxActive()) {
							long ctx = KernelRuntime.contextInSpan(cursor, at, contextSpan);
							if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (probe.ctxCol >= 0) {
								v[probe.ctxCol] = ctx;
							}
						}
						v[probe.valueCol] = probe.ctxActive()
								? cursor.neighborInContextSpan(at)
								: cursor.neighborAt(at);
						exhausted = position == end;
						return true;
					}
					return false;
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys) {
			int site = telemetry && keys.sipDriven ? registerImplicitSipDriven(keys) : -1;
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
				long key, position, end;

				@Override
				void reset() {
					end = 0;
					position = 0;
					// A fixed adjacency walks all its keys and needs nothing from the row; only
					// the wildcard form reads a runtime predicate.
					if (!keys.wildcard) {
						cursor = context.adjacencies[keys.adjacency].openKeyRunCursor();
						return;
					}
					NativeLmdbQuerySource.WildcardAdjacency view = context.wildcardAdjacencies[keys.adjacency];
					long predicate = read(keys.runtimePredicate);
					// An unbound predicate, or one the wildcard view has no ordinal for, leaves
					// cursor null, which advance reports as no rows.
					int ordinal = predicate == -1L ? -1 : view.predicateOrdinal(predicate);
					if (ordinal < 0) {
						cursor = null;
						return;
					}
					// The predicate plane is bound before the key cursor is opened, since the
					// cursor is taken from the view in its bound state.
					view.bind(ordinal);
					cursor = view.openKeyRunCursor();
					if (cursor == null) {
						throw new IllegalStateException("wildcard plane refused key enumeration after bind");
					}
				}

				@Override
				boolean advance() {
					if (cursor == null) {
						return false;
					}
					// Two-level walk. The first branch emits neighbours of the current key's run;
					// when the run is used up, the key cursor advances and the next key's run is
					// loaded.
					while (true) {
						if (position < end) {
							poll();
							long at = position++;
							if (keys.ctxActive()) {
								long ctx = KernelRuntime.contextInSpan(cursor, at, contextSpan);
								if (!ctxAccepted(ctx, keys.ctxMatch, keys.ctxExcludeDefault)) {
									if (contextSpan.hasCommonContext()) {
										position = Math.max(position, contextSpan.end());
									}
									continue;
								}
								if (keys.ctxCol >= 0) {
									v[keys.ctxCol] = ctx;
								}
							}
							// The key is rewritten for every neighbour because this stage writes
							// keyCol, so the restore before each advance puts its snapshot value
							// back.
							v[keys.keyCol] = key;
							v[keys.valueCol] = keys.ctxActive()
									? cursor.neighborInContextSpan(at)
									: cursor.neighborAt(at);
							return true;
						}
						poll();
						if (!cursor.advance()) {
							return false;
						}
						key = cursor.key();
						if (site >= 0) {
							implicitSipDriven[site]++;
						}
						// Without a value column the stage yields one row per key and never loads
						// the run.
						if (keys.valueCol < 0) {
							v[keys.keyCol] = key;
							return true;
						}
						// position and end now describe the new key's run; an empty run falls
						// straight back to the key cursor on the next loop pass.
						position = 0;
						end = cursor.runSize();
					}
				}

				@Override
				void release() {
					NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor owned = cursor;
					cursor = null;
					KernelRuntime.closeCursor(owned, null);
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.ScanQuad scan) {
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				final long[] values = new long[4];
				KernelQuadCursor cursor;

				@Override
				void reset() {
					if (telemetry) {
						workCounters.recordScanOpen();
					}
					// Null term operands become -1, an open position; the four terms are read from
					// the row at reset, so each activation scans under the current bindings.
					cursor = context.scanner.open(scan.scan,
							scan.terms[0] == null ? -1 : read(scan.terms[0]),
							scan.terms[1] == null ? -1 : read(scan.terms[1]),
							scan.terms[2] == null ? -1 : read(scan.terms[2]),
							scan.terms[3] == null ? -1 : read(scan.terms[3]));
				}

				@Override
				boolean advance() {
					KernelRuntime.checkCancelled(cancel);
					int count = cursor.fill(values, 1);
					if (count == 0) {
						return false;
					}
					if (count != 1) {
						throw new IllegalStateException("scan cursor exceeded row demand");
					}
					for (int i = 0; i < 4; i++) {
						// Only quad positions with an output column (non-negative outCols entry)
						// are copied into the row.
						if (scan.outCols[i] >= 0) {
							v[scan.outCols[i]] = values[i];
						}
					}
					return true;
				}

				@Override
				void release() {
					KernelQuadCursor owned = cursor;
					cursor = null;
					KernelRuntime.closeScanCursor(owned, null);
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.Union union) {
			// Each branch becomes its own pull pipeline, built once here; the same instances are
			// reset for every activation of the union.
			PullPipeline[] branches = new PullPipeline[union.branches.size()];
			for (int i = 0; i < branches.length; i++) {
				branches[i] = pullPipeline(union.branches.get(i));
			}
			int[] resetColumns = union.resetColumns();
			// The reset columns are passed as frame writes so that the restore descriptors built
			// from this stage's writes cover them.
			return new PullStage(node, List.of(branches), PullReset.PRESERVES_ROW, new int[][] { resetColumns }) {
				int branch;
				boolean opened;

				@Override
				void reset() {
					branch = 0;
					opened = false;
				}

				@Override
				boolean advance() {
					// Branches run one after another. Before a branch opens, the reset columns are
					// set to -1. After it runs dry it is closed and the whole row is copied back
					// from this stage's snapshot, so the next branch starts from the union's input
					// row.
					while (branch < branches.length) {
						if (!opened) {
							for (int col : resetColumns) {
								v[col] = -1L;
							}
							branches[branch].reset();
							opened = true;
						}
						if (branches[branch].next()) {
							return true;
						}
						branches[branch].close();
						System.arraycopy(saved, 0, v, 0, v.length);
						branch++;
						opened = false;
					}
					return false;
				}

				@Override
				void release() {
					// Only a branch that is open and not finished needs closing; a union that ran
					// out has branch equal to branches.length.
					if (opened && branch < branches.length) {
						branches[branch].close();
					}
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.LeftGroup left) {
			PullPipeline arm = pullPipeline(left.arm);
			// Computed once per stage. When false, arm rows never claim exhaustion, because some
			// arm stage cannot prove it.
			boolean canProveExhaustion = arm.canProveExhaustion();
			int[] resetColumns = left.resetColumns();
			// memo may be null, and the arm then always runs live.
			KernelOptionalReplay memo = LmdbNativeOptionalReplay.create(left, kernel, optionalReplayBudget);
			return new PullStage(node, List.of(arm), PullReset.PRESERVES_ROW, new int[][] { resetColumns }) {
				boolean matched;
				KernelOptionalReplay.Rows replay;
				int replayOffset;

				@Override
				void reset() {
					matched = false;
					replayOffset = 0;
					// open looks up rows recorded earlier for the current row's inputs. null means
					// the arm runs live, and it is recorded when memo exists.
					replay = memo == null ? null : memo.open(v);
					if (replay == null) {
						arm.reset();
						if (telemetry) {
							workCounters.recordOptionalArmOpen();
							if (memo != null && memo.lastOpenBypassed()) {
								workCounters.recordOptionalCacheBypass();
							}
						}
					} else if (telemetry) {
						workCounters.recordOptionalArmReplay();
					}
				}

				@Override
				boolean advance() {
					if (replay != null) {
						// Each replay call writes the next recorded row into v and returns the
						// offset that follows it; reaching the end marks the stage exhausted.
						if (replayOffset < replay.length()) {
							replayOffset = memo.replay(replay, replayOffset, v);
							matched = true;
							exhausted = replayOffset == replay.length();
							return true;
						}
					} else if (arm.next()) {
						matched = true;
						// exhaustedAfterOutput is true only when every arm stage flagged its last
						// row, which is safe to trust only when canProveExhaustion held.
						exhausted = canProveExhaustion && arm.exhaustedAfterOutput();
						// Live rows are recorded as they pass. complete is called either when the
						// arm proves exhaustion on its last row or when the arm returns no more
						// rows, so the memo learns the recording is whole.
						if (memo != null) {
							memo.record(v);
							if (exhausted) {
								memo.complete();
							}
						}
						return true;
					} else if (memo != null) {
						memo.complete();
					}
					// The arm gave no row, so one padded row is emitted: the snapshot is restored
					// first, undoing whatever the failed arm left in the row, then the group's
					// columns are set to -1.
					if (!matched) {
						exhausted = true;
						System.arraycopy(saved, 0, v, 0, v.length);
						for (int col : resetColumns) {
							v[col] = -1L;
						}
						return true;
					}
					return false;
				}

				@Override
				void release() {
					// A recording still in progress is abandoned on release. A replay never opened
					// the arm, so only a live run closes it.
					if (memo != null) {
						memo.abandon();
					}
					if (replay == null) {
						arm.close();
					}
					replay = null;
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lexical) {
			PullPipeline left = pullPipeline(lexical.left);
			PullPipeline right = pullPipeline(lexical.right);
			int[] resetColumns = lexical.resetColumns();
			// MAY_WRITE_ROW because reset clears the problem columns in v. The frame writes are
			// the reset columns and the problem columns.
			return new PullStage(node, List.of(left, right), PullReset.MAY_WRITE_ROW, resetColumns,
					lexical.problemCols) {
				// Copy of the row after each left match, used to rebuild the padded row when the
				// right side yields nothing.
				final long[] leftRow = new long[kernel.columnCount];
				boolean rightActive, rightExists;

				@Override
				void reset() {
					// The outer values of the problem columns stay in the snapshot that open took;
					// the live row has them cleared so the left side binds them freely.
					rightExists = rightActive = false;
					clearLexicalFrame(lexical.problemCols);
					left.reset();
				}

				@Override
				boolean advance() {
					while (true) {
						if (rightActive) {
							while (right.next()) {
								rightExists = true;
								// A right row is kept unless some problem column is bound both in
								// the outer snapshot and in the right row, to different values.
								// E.g. outer 7 with right 7 or -1 passes, outer 7 with right 8 is
								// skipped. Kept rows get every problem column overwritten with the
								// outer value, -1 included.
								boolean compatible = true;
								for (int col : lexical.problemCols) {
									long expected = saved[col];
									long actual = v[col];
									if (expected != -1L && actual != -1L && expected != actual) {
										compatible = false;
										break;
									}
								}
								if (compatible) {
									for (int col : lexical.problemCols) {
										v[col] = saved[col];
									}
									return true;
								}
							}
							right.close();
							rightActive = false;
							// rightExists records that the right side produced any row, compatible
							// or not. Only when it produced none is a padded row built from the
							// saved left row, with the reset columns at -1 and the outer problem
							// values restored.
							if (!rightExists) {
								System.arraycopy(leftRow, 0, v, 0, v.length);
								for (int col : resetColumns) {
									v[col] = -1L;
								}
								for (int col : lexical.problemCols) {
									v[col] = saved[col];
								}
								return true;
							}
						}
						// The frame is cleared before pulling the next left row, so the left side
						// advances with free problem columns.
						clearLexicalFrame(lexical.problemCols);
						if (!left.next()) {
							return false;
						}
						// The frame is cleared again after the copy, so the right side also starts
						// with the problem columns unbound while leftRow keeps the left side's
						// bindings.
						System.arraycopy(v, 0, leftRow, 0, v.length);
						clearLexicalFrame(lexical.problemCols);
						right.reset();
						rightActive = true;
						rightExists = false;
					}
				}

				@Override
				void release() {
					// Both sides are closed, right first, even if one close throws; the first
					// failure is kept, a distinct second one is suppressed into it, and the result
					// is rethrown once.
					Throwable failure = null;
					try {
						right.close();
					} catch (RuntimeException | Error problem) {
						failure = problem;
					}
					try {
						left.close();
					} catch (RuntimeException | Error problem) {
						if (failure == null) {
							failure = problem;
						} else if (failure != problem) {
							failure.addSuppressed(problem);
						}
					}
					KernelRuntime.rethrowCloseFailure(failure);
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.HashProbe probe) {
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				KernelRuntime.LongRowMap table;
				int match;

				@Override
				void reset() {
					// The table built by the matching HashBuild is found by tableId. The key
					// scratch array is shared per table, so it is filled and consumed within this
					// one lookup.
					table = hashTables[probe.tableId];
					long[] key = hashKeyScratch[probe.tableId];
					for (int i = 0; i < probe.keys.length; i++) {
						key[i] = read(probe.keys[i]);
					}
					match = table.lookup(key);
				}

				@Override
				boolean advance() {
					// lookup and next return a negative index when no further row has the key;
					// each match copies its payload columns into the row.
					if (match < 0) {
						return false;
					}
					for (int i = 0; i < probe.dstCols.length; i++) {
						v[probe.dstCols[i]] = table.payload(match, i);
					}
					match = table.next(match);
					return true;
				}
			};
		}
		// Wildcard predicate and wildcard key enumeration get dedicated stages only under PAYLOAD
		// demand; other demands reach the buffered stage at the end of this method.
		if (node instanceof LmdbNativeKernelIr.EnumeratePredicates enumerate
				&& enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			return pullEnumeratePredicates(enumerate);
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateWildcard enumerate
				&& enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			return pullEnumerateWildcard(enumerate);
		}
		if (node instanceof LmdbNativeKernelIr.ProbeClose probe) {
			return pullProbeClose(probe);
		}
		if (node instanceof LmdbNativeKernelIr.SipDomainProbe probe) {
			return pullSipDomainProbe(probe);
		}
		if (node instanceof LmdbNativeKernelIr.SipKeyProbe probe) {
			return pullSipKeyProbe(probe);
		}
		if (node instanceof LmdbNativeKernelIr.SipDomainWildcard probe
				&& probe.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			return pullSipDomainWildcard(probe);
		}
		if (node instanceof LmdbNativeKernelIr.SipKeyWildcard probe
				&& probe.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			return pullSipKeyWildcard(probe);
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateEntry
				|| node instanceof LmdbNativeKernelIr.BindAlias
				|| node instanceof LmdbNativeKernelIr.BindHook
				|| node instanceof LmdbNativeKernelIr.FilterResidual
				|| LmdbNativeKernelIr.isFilter(node)
				|| node instanceof LmdbNativeKernelIr.FilterEntryCompatible
				|| node instanceof LmdbNativeKernelIr.Exists
				|| node instanceof LmdbNativeKernelIr.HashBuild) {
			// The push operator is built with a continuation that returns true, so run() reports
			// whether the node let the current row through once.
			Op scalar = buildNode(node, () -> true, false);
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				@Override
				boolean advance() {
					// Exhausted is set before running because these nodes give at most one row per
					// activation, so the pipeline never asks them a second time.
					exhausted = true;
					return scalar.run();
				}
			};
		}
		// Other nodes are run push-style once per reset and their rows buffered for pulling
		return new PullStage(node) {
			final List<long[]> rows = new ArrayList<>();
			// The continuation clones the row and returns false, so the push operator runs to
			// completion and every row it produces is buffered.
			final Op collect = buildNode(node, () -> {
				rows.add(v.clone());
				return false;
			}, false);
			int position;

			@Override
			void reset() {
				position = 0;
				rows.clear();
				collect.run();
			}

			@Override
			boolean advance() {
				if (position == rows.size()) {
					return false;
				}
				// Buffered rows are copied whole, which is why the stage is treated as writing
				// every column.
				System.arraycopy(rows.get(position++), 0, v, 0, v.length);
				return true;
			}

			@Override
			void release() {
				rows.clear();
			}
		};
	}

    /** A traditional open/advance/close stage implemented by one node or by a scheduled projection program. */
    private abstract class PullStage {
        /**
         * Snapshot of the row taken by open; next() restores from it before each advance and
         * close() copies all of it back.
         */
        final long[] saved = new long[kernel.columnCount];
        final Node node;
        /**
         * True only for the stage built from a producer schedule. Such stages are excluded from
         * the distinctness and exhaustion proofs in PullPipeline.
         */
        final boolean scheduled;
        final List<PullPipeline> nested;
        final boolean restoresAfterOpen;
        /**
         * Columns this stage and its nested pipelines may write. installRestores reads it and
         * installRestore then drops it.
         */
        BitSet writes;
        /**
         * Descriptor of the columns next() restores; null means the whole row is copied.
         */
        PullRestore restore;
        /**
         * active is set between open and close. exhausted is the stage's claim that its last
         * advance returned its final row.
         */
        boolean active, exhausted;

        PullStage(Node node, PullReset reset) {
            this(node, false, List.of(), reset);
            // writes was allocated by the private constructor, so addNodeWrites can fill it in
            // place.
            addNodeWrites(node, writes);
        }

        /** A stage whose node may write any column. */
        PullStage(Node node) {
            this(node, false, List.of(), PullReset.MAY_WRITE_ROW);
            // Every column is marked as written, matching the MAY_WRITE_ROW choice passed above.
            writes.set(0, kernel.columnCount);
        }

        PullStage(Node node, List<PullPipeline> nested, PullReset reset, int[]... frameWrites) {
            this(node, false, nested, reset);
            for (var columns : frameWrites) {
                addColumns(writes, columns);
            }
        }

        PullStage(LmdbNativeProducerSchedule schedule, PullPipeline fallback) {
            // The fallback pipeline is the only nested pipeline, and addProjectionWrites adds the
            // schedule's layout columns and the columns its level programs write.
            this(schedule.producer, true, List.of(fallback), PullReset.MAY_WRITE_ROW);
            addProjectionWrites(schedule, writes);
        }

        private PullStage(Node node, boolean scheduled, List<PullPipeline> nested, PullReset reset) {
            this.node = node;
            this.scheduled = scheduled;
            this.nested = nested;
            this.writes = new BitSet(kernel.columnCount);
            // A stage restores after open when its reset may change the row, or always under
            // WHOLE_ROW testing.
            this.restoresAfterOpen = reset == PullReset.MAY_WRITE_ROW
                    || pullRestoreTestMode == PullRestoreTestMode.WHOLE_ROW;
            // Nested writes are merged first, so every constructor path starts from the children's
            // columns.
            for (var child : nested) {
                writes.or(child.writes);
            }
        }

        final void installRestore(PullRestore descriptor) {
            // Outside the test modes, a descriptor covering every column is replaced by null,
            // which next() turns into one array copy. WHOLE_ROW forces that path, and VERIFY wraps
            // the descriptor to check each restore.
            restore = switch (pullRestoreTestMode) {
            case null -> descriptor.count == kernel.columnCount ? null : descriptor;
            case WHOLE_ROW -> null;
            case VERIFY -> new VerifiedPullRestore(descriptor, node);
            };
            // The write set is released once the restore is chosen, so contiguousDistinctColumn
            // and anything else reading writes must run before installRestores.
            writes = null;
            // Nested pipelines take this stage's descriptor, which already covers their writes
            // because the constructor merged them in.
            for (var child : nested) {
                child.installEnclosingRestore(descriptor);
            }
        }

        final void open() {
            // The snapshot is taken before reset, so reset reads the incoming row and the first
            // next() can undo anything reset wrote.
            System.arraycopy(v, 0, saved, 0, v.length);
            active = true;
            exhausted = false;
            reset();
        }

        /** Restores one row image before discovering a replacement. */
        final boolean next() {
            // Restoring before advance undoes what this stage and the later stages wrote for the
            // previous row, so advance works from the row as it was at open.
            var descriptor = restore;
            if (descriptor == null) {
                System.arraycopy(saved, 0, v, 0, v.length);
            } else {
                descriptor.restore(saved, v);
            }
            return advancePolled();
        }

        /** Polls, then advances without restoring the row. */
        final boolean advancePolled() {
            // Counts one cancellation tick per advance.
            LmdbNativeKernelInterpreter.this.poll();
            return advance();
        }

        final void close() {
            if (!active) {
                return;
            }
            // close on an inactive stage does nothing, so a stage is released at most once per
            // open.
            active = false;
            try {
                release();
            } finally {
                // The full-row copy runs even when release throws, so the enclosing stage gets its
                // row back.
                System.arraycopy(saved, 0, v, 0, v.length);
            }
        }

        /**
         * Default hooks: stages that need no setup or cleanup leave reset and release empty.
         */
        void reset() {
        }

        abstract boolean advance();

        void release() {
        }
    }

    /**
     * Creates a pipeline that also verifies elided restores when the test mode is VERIFY.
     */
    private PullPipeline pullPipeline(List<Node> nodes) {
        // VERIFY uses a pipeline subclass that also checks the row wherever a restore right after
        // open is skipped.
        return pullRestoreTestMode == PullRestoreTestMode.VERIFY
                ? new VerifiedPullPipeline(nodes) : new PullPipeline(nodes);
    }

    /** An iterative nested-loop join over open/next/close stages. */
    private class PullPipeline implements AutoCloseable {
        /**
         * One stage per node, except that a producer schedule collapses its covered nodes into a
         * single projection stage.
         */
        final PullStage[] stages;
        BitSet writes = new BitSet(kernel.columnCount);
        /**
         * Index of the stage being advanced; equal to stages.length when a complete row is ready
         * to return.
         */
        int depth;
        /**
         * Set when a row was returned, so the next call first backs out of the output position.
         */
        boolean output;
        /**
         * Set when the pipeline ran dry or was closed; it makes next() and close() no-ops until
         * reset.
         */
        boolean done;

        PullPipeline(List<Node> nodes) {
            // Nodes covered by a producer schedule become one projection stage; all others become ordinary stages.
            var pull = new ArrayList<PullStage>();
            // A schedule covers the nodes from index up to schedule.nextIndex. Those nodes become
            // one projection stage whose fallback pipeline is built from copies of the same nodes.
            for (int index = 0; index < nodes.size();) {
                var schedule = kernel.producerSchedules.get(nodes, nodes.get(index));
                if (schedule == null) {
                    pull.add(pullStage(nodes.get(index++)));
                    continue;
                }
                pull.add(pullProjection(schedule, List.copyOf(nodes.subList(index, schedule.nextIndex))));
                index = schedule.nextIndex;
            }
            stages = pull.toArray(PullStage[]::new);
            for (var stage : stages) {
                writes.or(stage.writes);
            }
        }

        /** Returns a column whose values are distinct in this one-binding pipeline, or -1. */
        int contiguousDistinctColumn() {
            // Stateless and single-activation stages are skipped; the first other stage must be a distinct root
            // whose column no later stage writes.
            for (int stage = 0; stage < stages.length; ++stage) {
                var source = stages[stage];
                var node = source.node;
                // Stages that only gate or bind once per activation do not change which distinct
                // value is current, so the search passes over them to the first stage that can
                // emit several rows.
                if (!isStatelessRowNode(node) && !isSingleActivationNode(node)
                        && (!(node instanceof ProbeClose close) || close.multiplicity)) {
                    int column = distinctRootColumn(source);
                    if (column < 0) {
                        return -1;
                    }
                    // Any later stage writing the column would break contiguity. E.g. a root key
                    // enumerator on column 3 followed by stages writing columns 4 and 5 gives 3,
                    // but a later stage writing column 3 gives -1.
                    for (int suffix = stage + 1; suffix < stages.length; ++suffix) {
                        if (stages[suffix].writes.get(column)) {
                            return -1;
                        }
                    }
                    return column;
                }
            }
            return -1;
        }

        /**
         * Returns a root enumerator's stable, separate key column, or -1. Scheduled producers are excluded.
         */
        private int distinctRootColumn(PullStage stage) {
            if (stage.scheduled) {
                return -1;
            }
            // A non-wildcard key enumerator qualifies when its key, value and context columns are
            // all different and its adjacency view exists and supports key enumeration.
            if (stage.node instanceof EnumerateAdjKeys keys && !keys.wildcard
                    && separateRootColumn(keys.keyCol, keys.valueCol, keys.ctxCol)
                    && enumeratesDistinctKeys(keys.adjacency)) {
                return keys.keyCol;
            }
            if (stage.node instanceof SipKeyProbe probe
                    && separateRootColumn(probe.keyCol, probe.valueCol, probe.ctxCol)
                    && enumeratesDistinctKeys(probe.domainAdjacency)) {
                return probe.keyCol;
            }
            if (stage.node instanceof LexicalFrameLeftJoin lexical) {
                // A lexical join passes through its left side's column when the right side never
                // writes it and it is not one of the problem columns the join overwrites.
                var left = stage.nested.get(0);
                var right = stage.nested.get(1);
                int column = left.contiguousDistinctColumn();
                if (column >= 0 && !right.writes.get(column)
                        && Arrays.stream(lexical.problemCols).noneMatch(problem -> problem == column)) {
                    return column;
                }
            }
            return -1;
        }

        private static boolean separateRootColumn(int key, int value, int context) {
            // A negative context means no context column. E.g. key 1, value 2, context 1 fails,
            // while key 1, value 2, context -1 passes.
            return key != value && (context < 0 || context != key && context != value);
        }

        private boolean enumeratesDistinctKeys(int adjacency) {
            var view = context.adjacencies[adjacency];
            return view != null && view.supportsKeyEnumeration();
        }

        /**
         * Installs, for every stage, a descriptor of the columns written by that stage and the stages after it. A new
         * descriptor is only built when the suffix grew.
         */
        void installRestores() {
            // Walks the stages from last to first, OR-ing each one's writes into a growing suffix,
            // so every stage gets a descriptor of its own columns plus those of all later stages.
            // E.g. writes {0}, {1, 2}, {2} give descriptors {0, 1, 2}, {1, 2}, {2}.
            var suffix = new BitSet(kernel.columnCount);
            int restoredCount = 0;
            var restoredDescriptor = PullRestore.EMPTY;
            for (int stage = stages.length - 1; stage >= 0; --stage) {
                var current = stages[stage];
                suffix.or(current.writes);
                int cardinality = suffix.cardinality();
                // A new descriptor is built only when the suffix grew, so consecutive stages that
                // add nothing new share one instance.
                if (cardinality != restoredCount) {
                    restoredDescriptor = PullRestore.of(suffix, kernel.columnCount);
                    restoredCount = cardinality;
                }
                current.installRestore(restoredDescriptor);
            }
            // The pipeline-level write set is dropped too; distinctRootColumn and pipeline
            // constructors no longer need it.
            writes = null;
        }

        /** Adopts an enclosing stage's descriptor for every stage of this pipeline. */
        void installEnclosingRestore(PullRestore descriptor) {
            for (var stage : stages) {
                stage.installRestore(descriptor);
            }
            writes = null;
        }

        /** Captures the installed restore descriptor of every reachable stage. */
        List<PullRestoreSite> restoreSites() {
            var sites = new ArrayList<PullRestoreSite>(stages.length);
            for (var stage : stages) {
                // Nested pipelines are reported recursively, in the same order as the stage's
                // nested list.
                var children = stage.nested.stream().map(PullPipeline::restoreSites).toList();
                // A null restore is reported as a whole-row descriptor, which is what next() does
                // in that case.
                var descriptor = stage.restore == null
                        ? PullRestore.wholeRow(kernel.columnCount) : stage.restore;
                sites.add(new PullRestoreSite(stage.node, stage.scheduled,
                        descriptor.columns(), children, stage.restoresAfterOpen,
                        descriptor instanceof VerifiedPullRestore verified ? verified.applications : -1L));
            }
            return List.copyOf(sites);
        }

        void reset() {
            // Rewinds only the loop state. Stage state is re-established when each stage is
            // reopened by open().
            depth = 0;
            output = false;
            done = false;
        }

        /**
         * Advances the rightmost stage that still has rows; stages that run out are closed and the previous stage is
         * advanced, then later stages are reopened under the new prefix.
         */
        boolean next() {
            // Iteration example with stages A and B. The first call opens A and then B and returns
            // the row. The next call backs out to B and advances it; when B runs out it is closed,
            // depth drops to A, A advances and B is reopened under A's new row. When A also runs
            // out, depth becomes -1 and the pipeline is done.
            if (done) {
                return false;
            }
            if (output) {
                output = false;
                --depth;
            }
            // Iterates the nested loops without recursion.
            while (depth >= 0) {
                if (depth == stages.length) {
                    output = true;
                    return true;
                }
                var stage = stages[depth];
                boolean found;
                // An active stage that flagged exhaustion is treated as finished without calling
                // next(), which also skips its restore.
                if (stage.active) {
                    found = !stage.exhausted && stage.next();
                } else {
                    stage.open();
                    // Right after open the snapshot equals the row, so a restore is only needed
                    // when reset may have written it; otherwise the stage advances directly, with
                    // checkElidedRestore as the hook VERIFY uses.
                    if (stage.restoresAfterOpen) {
                        found = stage.next();
                    } else {
                        checkElidedRestore(stage);
                        found = stage.advancePolled();
                    }
                }
                if (found) {
                    ++depth;
                } else {
                    // A stage with no further rows is closed, which copies its snapshot back, and
                    // control moves to the stage before it.
                    stage.close();
                    --depth;
                }
            }
            done = true;
            return false;
        }

        /** Whether every stage is unscheduled and of a kind whose exhaustion can be proven. */
        boolean canProveExhaustion() {
            // Lists the stage kinds whose advance flags exhaustion on a final row. Any scheduled
            // stage, or any other kind, makes the answer false.
            for (var stage : stages) {
                var node = stage.node;
                if (!stage.scheduled && (
                        node instanceof ProbeVariable || node instanceof LeftProbe
                                || node instanceof EnumerateDomain || node instanceof Probe
                                || node instanceof LeftGroup || node instanceof ProbeClose
                                || node instanceof EnumerateEntry || node instanceof BindAlias || node instanceof BindHook
                                || node instanceof FilterResidual || isFilter(node)
                                || node instanceof FilterEntryCompatible || node instanceof Exists
                                || node instanceof HashBuild)) {
                    continue;
                }
                return false;
            }
            return true;
        }

        boolean exhaustedAfterOutput() {
            // Meaningful right after a row was returned: the pipeline has no more rows when every
            // stage flagged its last one.
            for (var stage : stages) {
                if (!stage.exhausted) {
                    return false;
                }
            }
            return true;
        }

        /**
         * No-op in the base pipeline; VerifiedPullPipeline overrides it to compare the row with
         * the stage's snapshot.
         */
        void checkElidedRestore(PullStage stage) {
        }

        @Override
        public void close() {
            if (done) {
                return;
            }
            done = true;
            Throwable failure = null;
            // Closes from the deepest stage outward. Because each close copies its snapshot back,
            // the last copy comes from the first stage and leaves the row as it was before the
            // pipeline opened.
            for (int index = stages.length - 1; index >= 0; --index) {
                try {
                    stages[index].close();
                } catch (RuntimeException | Error closeFailure) {
                    // The first failure is kept and later distinct ones are suppressed into it, so
                    // every stage is still closed.
                    if (failure == null) {
                        failure = closeFailure;
                    } else if (closeFailure != failure) {
                        failure.addSuppressed(closeFailure);
                    }
                }
            }
            KernelRuntime.rethrowCloseFailure(failure);
        }
    }

    /** A pipeline that checks the row against the saved snapshot wherever a restore after open is elided. */
    private final class VerifiedPullPipeline extends PullPipeline {
        VerifiedPullPipeline(List<Node> nodes) {
            super(nodes);
        }

        @Override
        void checkElidedRestore(PullStage stage) {
            // Checks that the row right after open still equals the snapshot, i.e. that reset of a
            // PRESERVES_ROW stage left the row untouched.
            VerifiedPullRestore.verify(stage.node, stage.saved, v);
        }
    }

    /**
     * Adapts a scheduled projection program into one stage, using the ordinary pipeline when the program opens no
     * cursor.
     */
    private PullStage pullProjection(LmdbNativeProducerSchedule schedule, List<Node> ordinary) {
        // The program and the fallback pipeline are both built eagerly, so reset can switch
        // between them without building anything.
        var program = new ProjectionProgram(schedule);
        var fallback = pullPipeline(ordinary);
        return new PullStage(schedule, fallback) {
            boolean ordinaryActive;

            @Override
            void reset() {
                // open returns null when no projection cursor can be made for this activation; the
                // same nodes then run one by one through the fallback.
                ordinaryActive = program.open() == null;
                if (ordinaryActive) {
                    fallback.reset();
                }
            }

            @Override
            boolean advance() {
                // The projection cursor's advance writes row columns through the program's enter
                // callbacks.
                return ordinaryActive ? fallback.next() : program.cursor.advance();
            }

            @Override
            void release() {
                // Only the path chosen at reset is released: the fallback pipeline, or the
                // projection cursor if one is still open.
                if (ordinaryActive) {
                    fallback.close();
                } else if (program.cursor != null) {
                    program.closeCursor();
                }
            }
        };
    }

	private static void addColumns(final BitSet writes, final int... columns) {
		for (final int column : columns) {
			// Negative entries are skipped, so optional columns encoded as -1 can be passed
			// directly.
			if (column >= 0) {
				writes.set(column);
			}
		}
	}

	private void addProjectionWrites(final LmdbNativeProducerSchedule schedule, final BitSet writes) {
		final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
		addColumns(writes, layout.predicateCol(), layout.rootCol(), layout.neighborCol(), layout.contextCol());
		// Level 0 saved columns are captured from the row by ProjectionProgram.open as inputs, so
		// only levels from 1 upward add their saved columns as writes.
		for (int project = 0; project < schedule.savedColumns.length; project++) {
			if (project != 0) {
				addColumns(writes, schedule.savedColumns[project]);
			}
			addFusedWrites(schedule.programs.get(project), writes);
		}
	}

	private void addFusedWrites(final List<LmdbNativeKernelIr.Node> nodes, final BitSet writes) {
		for (final LmdbNativeKernelIr.Node node : nodes) {
			addNodeWrites(node, writes);
			// A node that heads a producer schedule also contributes the schedule's projection
			// columns.
			final LmdbNativeProducerSchedule schedule = kernel.producerSchedules.get(nodes, node);
			if (schedule != null) {
				addProjectionWrites(schedule, writes);
			}
		}
	}

	/** System property that enables the kernel interpreter. */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.kernelInterpreter.enabled";
	/** System property that enables interpreter warm-up. */
	static final String WARMUP_PROPERTY = "rdf4j.lmdb.kernelInterpreter.warmup";
	private static final int KEY_CHUNK = 256;

	/** Whether the interpreter is enabled for this JVM. */
	static boolean enabled() {
		// Boolean.parseBoolean with a default of "true": the interpreter is on unless the property
		// holds something other than a case-insensitive "true".
		return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
	}

	/** Whether warm-up is enabled; requires the interpreter to be enabled too. */
	static boolean warmupEnabled() {
		// Warm-up follows the same parsing and is off whenever the interpreter itself is disabled.
		return enabled() && Boolean.parseBoolean(System.getProperty(WARMUP_PROPERTY, "true"));
	}

	static JaninoKernel forAggregate(LmdbNativeKernelIr.Kernel kernel) {
		// Returns null when this class cannot run the kernel. Callers treat null as "no
		// interpreter kernel".
		if (kernel == null) {
			return null;
		}
		// A type-matrix aggregate is handled by its own kernel class before the generic aggregate
		// checks.
		if (kernel.terminal instanceof LmdbNativeKernelIr.TypeMatrixAggregate typeMatrix) {
			return new LmdbNativeTypeMatrixKernel(typeMatrix);
		}
		if (!(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)) {
			return null;
		}
		// Partitioned group state is not supported here, so such kernels are declined.
		if (kernel.aggregateStateMode == LmdbNativeKernelIr.Kernel.AggregateStateMode.PARTITIONED_GROUPS) {
			return null;
		}
		if (!supported(kernel.pipeline)) {
			return null;
		}
		return new LmdbNativeKernelInterpreter(kernel);
	}

	static JaninoKernel forRows(LmdbNativeKernelIr.Kernel kernel) {
		return forRows(kernel, null);
	}

	static LmdbNativeKernelInterpreter forRows(LmdbNativeKernelIr.Kernel kernel,
			PullRestoreTestMode pullRestoreTestMode) {
		// Only kernels with a row-emitting terminal are accepted; aggregates go through
		// forAggregate.
		if (kernel == null || !(kernel.terminal instanceof LmdbNativeKernelIr.Emit)) {
			return null;
		}
		if (!supported(kernel.pipeline)) {
			return null;
		}
		// Resumable kernels must also pass pullSupported, the same test bindOpen uses when it
		// decides on demand-driven execution.
		if (kernel.resumable && !pullSupported(kernel.pipeline)) {
			return null;
		}
		return new LmdbNativeKernelInterpreter(kernel, pullRestoreTestMode);
	}

	private static boolean supported(java.util.List<LmdbNativeKernelIr.Node> nodes) {
		// Recurses into the nested pipelines of Exists, LeftGroup, LexicalFrameLeftJoin, Union and
		// HashBuild; any other node must be one of the kinds listed below.
		for (LmdbNativeKernelIr.Node node : nodes) {
			if (node instanceof LmdbNativeKernelIr.Exists e) {
				if (!supported(e.pipeline)) {
					return false;
				}
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.LeftGroup g) {
				if (!supported(g.arm)) {
					return false;
				}
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin j) {
				if (!supported(j.left) || !supported(j.right)) {
					return false;
				}
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.Union u) {
				for (java.util.List<LmdbNativeKernelIr.Node> b : u.branches) {
					if (!supported(b)) {
						return false;
					}
				}
				continue;
			}
			if (node instanceof LmdbNativeKernelIr.HashBuild b) {
				if (!supported(b.pipeline)) {
					return false;
				}
				continue;
			}
			if (!(node instanceof LmdbNativeKernelIr.EnumerateAdjKeys)
					&& !(node instanceof LmdbNativeKernelIr.EnumerateDomain)
					&& !(node instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection)
					&& !(node instanceof LmdbNativeKernelIr.EnumerateEntry)
					&& !(node instanceof LmdbNativeKernelIr.EnumerateTerms)
					&& !(node instanceof LmdbNativeKernelIr.EnumeratePredicates)
					&& !(node instanceof LmdbNativeKernelIr.EnumerateWildcard)
					&& !(node instanceof LmdbNativeKernelIr.Probe)
					&& !(node instanceof LmdbNativeKernelIr.ProbeVariable)
					&& !(node instanceof LmdbNativeKernelIr.ProbeClose)
					&& !(node instanceof LmdbNativeKernelIr.SipDomainProbe)
					&& !(node instanceof LmdbNativeKernelIr.SipKeyProbe)
					&& !(node instanceof LmdbNativeKernelIr.SipDomainWildcard)
					&& !(node instanceof LmdbNativeKernelIr.SipKeyWildcard)
					&& !(node instanceof LmdbNativeKernelIr.ScanQuad)
					&& !(node instanceof LmdbNativeKernelIr.PlanRows)
					&& !(node instanceof LmdbNativeKernelIr.Intersect)
					&& !(node instanceof LmdbNativeKernelIr.LeftProbe)
					&& !(node instanceof LmdbNativeKernelIr.PathExpand)
					&& !(node instanceof LmdbNativeKernelIr.HashProbe)
					&& !(node instanceof LmdbNativeKernelIr.BindAlias)
					&& !(node instanceof LmdbNativeKernelIr.BindHook)
					&& !(node instanceof LmdbNativeKernelIr.FilterCompareId)
					&& !(node instanceof LmdbNativeKernelIr.FilterEntryCompatible)
					&& !(node instanceof LmdbNativeKernelIr.FilterInConstants)
					&& !(node instanceof LmdbNativeKernelIr.FilterRangeUnsigned)
					&& !(node instanceof LmdbNativeKernelIr.FilterDateCompare)
					&& !(node instanceof LmdbNativeKernelIr.FilterFragmentCompare)
					&& !(node instanceof LmdbNativeKernelIr.FilterValue)
					&& !(node instanceof LmdbNativeKernelIr.FilterResidual)) {
				return false;
			}
		}
		return true;
	}

	// Column the pull pipeline reports as contiguous and distinct, or -1.
	private int contiguousDistinctColumn = -1;

	/**
	 * Exactly one of aggregate and emit is non-null for kernels accepted by the factories, chosen
	 * from the terminal's type in the constructor.
	 */
	private final LmdbNativeKernelIr.Aggregate aggregate;
	private final LmdbNativeKernelIr.Emit emit;
	/**
	 * Longs per output row from kernel.stride(); rows in out, rowScratch and the caller's buffers
	 * are packed at this width.
	 */
	private final int stride;
	/**
	 * Set only for the FULL telemetry mode; it enables site registration and all counters below.
	 */
	private final boolean telemetry;
	private final PullRestoreTestMode pullRestoreTestMode;

	/** The bound per-execution context. */
	private KernelContext context;
	private KernelHooks hooks;
	/**
	 * Key-equality semantics from hooks.keySemantics(), used for group keys, distinct rows and
	 * sameRdfTerm checks.
	 */
	private KernelHooks keyHooks;
	private KernelCancellation cancel;
	/**
	 * Counter behind poll(); reset at bind.
	 */
	private int pollTick;

	/**
	 * Shared scratch that KernelRuntime.contextInSpan fills. Each operator reads it right after
	 * the call, before any other context lookup overwrites it.
	 */
	private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();

	/**
	 * The current row: one value per kernel column, filled with -1 at bind. Operators read their
	 * inputs from it and write their outputs into it.
	 */
	private long[] v;
	/**
	 * Entry operator of the push chain; null when the pull pipeline is used.
	 */
	private Op root;
	/**
	 * Set before the push run so that fill runs the chain at most once per bind.
	 */
	private boolean ran;

	/** Projection output row. */
	private long[] out;
	/**
	 * Rows buffered in out; fill hands them out from outPos onward.
	 */
	private int outCount;
	private int outPos;
	/**
	 * The output row being assembled, stride wide; appendRow copies it into out or the order sink.
	 */
	private long[] rowScratch;

	/**
	 * Bounded ordering sink used instead of out when kernel.boundedOrder is set; it receives
	 * offset and limit at construction.
	 */
	private KernelOrderSink orderedRows;
	// Cursors opened during evaluation; all of them are closed in close().
	private final java.util.List<NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursors = new java.util.ArrayList<>();
	/**
	 * Bound-run cursor per Probe node, so a projection program on that probe can reuse the cursor
	 * already opened for it.
	 */
	private final IdentityHashMap<LmdbNativeKernelIr.Node, NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursorSites = new IdentityHashMap<>();
	/**
	 * Intersection cursors built by buildIntersect, kept here so close() releases them.
	 */
	private final List<KernelExpansionCursors.Intersection> intersectionCursors = new ArrayList<>();

	/** Key cursors owned by pull stages; each slot holds the one live cursor opened by its stage. */
	private final List<NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[]> activeKeyCursors = new ArrayList<>();
	/**
	 * Every ProjectionProgram adds itself here on construction so that close() releases its cursor
	 * and owner.
	 */
	private final List<ProjectionProgram> projectionPrograms = new ArrayList<>();

	/** Work counters for the kernel. */
	private final KernelWorkCounters workCounters = new KernelWorkCounters();
	/**
	 * Program whose level program is running; testFilterCondition reads its page facts and id
	 * readers for reusable value filters.
	 */
	private ProjectionProgram activeProjection;
	/**
	 * One slot per plan holding the cursor buildPlanRows has open, so close() can reach it.
	 */
	private KernelPlan.Cursor[] planCursors;
	/**
	 * Set while buildPlanFactors runs, so updateTerminal can weight rows by the cursor's
	 * multiplicities.
	 */
	private KernelFactorCursor factorCursor;
	/**
	 * Row weight of the current ungrouped factor row, used by updateTerminal when outputs observe
	 * the weight.
	 */
	private long factorFallbackWeight;
	/**
	 * Opened multiplicity summed over the bindings of one prefix under count folding; reset at
	 * each prefix.
	 */
	private long factorAccepted;
	/**
	 * Lazily allocated quad buffers per scan id; see scanBuffer.
	 */
	private long[][] scanBuffers;
	/**
	 * Lazily allocated row buffers per plan id, 256 rows wide.
	 */
	private long[][] planBuffers;

	/** Hash-join build tables, indexed by scratch id. */
	private KernelRuntime.LongRowMap[] hashTables;

	/** Per-table insert-key scratch, sized from the pipeline's scratch layouts. */
	private long[][] hashKeyScratch;

	/** Per-table insert-payload scratch, sized from the pipeline's scratch layouts. */
	private long[][] hashPayloadScratch;
    /**
     * One flag per left-group slot, set when the group's arm produced a row in the current
     * activation.
     */
    private boolean[] leftGroupFlags;

	/**
	 * Bounded group sink from KernelGroupSink.tryCreate. When present it replaces the in-memory
	 * group state and output buffering.
	 */
	private KernelGroupSink groupSink;
	/**
	 * Reused input arrays for the group sink: group key values and per-output values, -1 for
	 * unbound.
	 */
	private long[] boundedGroupInput;
	private long[] boundedCountInput;

	/**
	 * Dense group ids for a single grouping column; ids index the per-group accumulator arrays.
	 */
	private KernelRuntime.LongIntMap groups;
	/**
	 * Dense group ids for several grouping columns, interned as rows.
	 */
	private KernelRuntime.RowSet groupKeys;
	/**
	 * Holds the group column values of the current row while it is interned.
	 */
	private long[] groupScratch;
	/**
	 * Current length of every per-group accumulator array; ensure grows them together.
	 */
	private int accCap;
	/**
	 * Expected distinct values per group, copied from the context and used to size new hash sets.
	 */
	private int distinctExpected;
	/**
	 * Per output, per group counts; also the distinct counts for ordered-domain outputs.
	 */
	private long[][] agC;
	/**
	 * Per output, per group hash sets of values seen, for distinct counting and distinct numeric
	 * kinds.
	 */
	private KernelRuntime.LongHashSet[][] agD;
	/**
	 * Per output, per group last counted value, used by ordered-domain distinct counting.
	 */
	private long[][] agL;
	/**
	 * Per output, per group flag that the group has a value in agL, agW or agM.
	 */
	private boolean[][] agB;
	/**
	 * Per output, per group current winner for kinds 7 and 8, chosen through hooks.replacesWinner.
	 */
	private long[][] agW;
	/**
	 * Per output, per group extreme numeric value as a double, for the min and max style kinds.
	 */
	private double[][] agM;
	/**
	 * Per output: whether its ordered key domain is unsigned nondecreasing, enabling last-value
	 * distinct counting.
	 */
	private boolean[] agO;
	/**
	 * Memory ledger adapter from the context; every aggregate array allocation is charged to it.
	 */
	private KernelRuntime.AggregateMemory aggregateMemory;
	/**
	 * Budget given to optional-replay memos; it must exist before building because the builders
	 * capture it.
	 */
	private KernelOptionalReplay.Budget optionalReplayBudget;
	/**
	 * When set, growth of out is charged to aggregateMemory as well.
	 */
	private boolean chargeAggregateOutput;
	// Bytes of aggregate arrays charged against aggregateMemory, released at close.
	private long aggregateArrayBytes;

	/**
	 * Streaming-groups state: whether a group has started and its key.
	 */
	private boolean sgSeen;
	private long sgKey;
	private long[] sgC;
	private long[] sgL;
	private boolean[] sgB;

	/**
	 * Aligned-prefix deduplication for DISTINCT rows: the last aligned prefix seen and whether one
	 * has been seen.
	 */
	private long[] dal;
	private boolean dseen;
	/**
	 * Set of residual (non-aligned) column values for DISTINCT, cleared whenever the aligned
	 * prefix changes.
	 */
	private KernelRuntime.RowSet dedup;
    /**
     * Number of accepted rows after which the emit terminal stops the pipeline, or -1 for no
     * cutoff.
     */
    private long emitCutoffCap = -1L;

    private void allocateAggregateState() {
        // A group sink keeps its own state, so none is allocated here.
        if (groupSink != null) {
            return;
        }
        // Streaming groups keep one running group, so only three small per-output arrays are
        // needed.
        if (streamingGroups()) {
            sgSeen = false;
            sgKey = -1L;
            sgC = new long[aggregate.outputs.length];
            sgL = new long[aggregate.outputs.length];
            sgB = new boolean[aggregate.outputs.length];
            for (int i = 0; i < aggregate.outputs.length; i++) {
                int kind = aggregate.outputs[i].kind;
                // Streaming mode handles only kinds 0, 1 and 2; any other kind fails at bind
                // rather than mid-run.
                if (kind != 0 && kind != 1 && kind != 2) {
                    throw new IllegalStateException("unsupported streaming aggregate kind " + kind);
                }
                // -1 marks that no value has been counted yet for the group.
                sgL[i] = -1L;
            }
            return;
        }
        // Hashed mode: no group columns means a single group 0; one column uses a long map,
        // several use a row set.
        distinctExpected = context.distinctExpected;
        if (aggregate.groupCols.length == 1) {
            groups = new KernelRuntime.LongIntMap(16, keyHooks, aggregateMemory, KernelRuntime.cancellationPoll(cancel));
        } else if (aggregate.groupCols.length > 1) {
            groupKeys = new KernelRuntime.RowSet(aggregate.groupCols.length, 16, keyHooks, aggregateMemory,
                    KernelRuntime.cancellationPoll(cancel));
            groupScratch = newLongAggregateArray(aggregate.groupCols.length);
        }
        accCap = 16;
        int outputs = aggregate.outputs.length;
        // Each outer array is charged to aggregateMemory before it is allocated, so the ledger
        // records the bytes ahead of the allocation.
        reserveAggregateArray(outputs, Long.BYTES);
        agC = new long[outputs][];
        reserveAggregateArray(outputs, Long.BYTES);
        agD = new KernelRuntime.LongHashSet[outputs][];
        reserveAggregateArray(outputs, Long.BYTES);
        agL = new long[outputs][];
        reserveAggregateArray(outputs, Long.BYTES);
        agB = new boolean[outputs][];
        reserveAggregateArray(outputs, Long.BYTES);
        agW = new long[outputs][];
        reserveAggregateArray(outputs, Long.BYTES);
        agM = new double[outputs][];
        reserveAggregateArray(outputs, Byte.BYTES);
        agO = new boolean[outputs];
        for (int i = 0; i < outputs; i++) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
            // The arrays an output gets depend on its kind. Counting kinds get agC. Kinds 2, 9 and
            // 10 get per-group hash sets unless hooks handle distinctness, and kind 2 over an
            // ordered domain also gets last-value state. Kinds 3, 6 and 11 keep their state in
            // hooks, 7 and 8 keep a winner, and the rest keep a double extreme.
            switch (output.kind) {
            case 0:
            case 1:
                agC[i] = newLongAggregateArray(accCap);
                break;
            case 2:
            case 9:
            case 10:
                if (output.hookDistinct) {
                    break;
                }
                reserveAggregateArray(accCap, Long.BYTES);
                agD[i] = new KernelRuntime.LongHashSet[accCap];
                if (output.kind == 2 && output.orderedDomain >= 0) {
                    agC[i] = newLongAggregateArray(accCap);
                    agL[i] = newLongAggregateArray(accCap);
                    agB[i] = newBooleanAggregateArray(accCap);
                    // Records whether the ordered domain's keys are unsigned nondecreasing; ensure
                    // skips the hash set for such outputs.
                    agO[i] = KernelRuntime.unsignedNondecreasing(context.keyDomains[output.orderedDomain],
                            context.keyDomainOffsets[output.orderedDomain], context.keyDomainLengths[output.orderedDomain]);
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
        // Doubles are charged at Long.BYTES, the same eight bytes per element.
        reserveAggregateArray(length, Long.BYTES);
        return new double[length];
    }

    private void reserveAggregateArray(long elements, long elementBytes) {
        reserveAggregateBytes(KernelRuntime.aggregateArrayBytes(elements, elementBytes));
    }

    private void reserveAggregateBytes(long bytes) {
        // The new total is computed before the ledger is charged, and the field changes only after
        // reserve returns, so a failed reservation leaves aggregateArrayBytes as it was.
        long total = KernelRuntime.aggregateTotalBytes(aggregateArrayBytes, bytes);
        if (aggregateMemory != null) {
            aggregateMemory.reserve(bytes);
        }
        aggregateArrayBytes = total;
    }

    private void releaseAggregateBytes(long bytes) {
        // Rejects negative releases and releases larger than what is recorded, so the counter
        // cannot go below zero.
        if (bytes < 0L || bytes > aggregateArrayBytes) {
            throw new IllegalArgumentException("invalid aggregate array release");
        }
        if (aggregateMemory != null) {
            aggregateMemory.release(bytes);
        }
        aggregateArrayBytes -= bytes;
    }

    private boolean prepareEmitRow() {
        // Projects the emitted columns of the row into rowScratch before any DISTINCT test.
        for (int i = 0; i < emit.cols.length; i++) {
            rowScratch[i] = v[emit.cols[i]];
        }
        // With a group sink every row is handed to it, and false tells the caller not to append it
        // as well.
        if (groupSink != null) {
            groupSink.addDistinct(rowScratch);
            return false;
        }
        if (emit.distinct) {
            int aligned = emit.alignedCount;
            // alignedCount leading output columns form the aligned prefix. A changed prefix resets
            // deduplication, so DISTINCT is exact only when rows with equal prefixes arrive next
            // to each other.
            if (aligned > 0) {
                boolean advance = !dseen;
                if (!advance) {
                    for (int i = 0; i < aligned; i++) {
                        // Semantic keys compare prefix values as RDF terms through keyHooks,
                        // otherwise by raw id.
                        if (kernel.requirements.semanticKeys
                                ? !keyHooks.sameRdfTerm(rowScratch[i], dal[i])
                                : rowScratch[i] != dal[i]) {
                            advance = true;
                            break;
                        }
                    }
                }
                // A new prefix is remembered and the residual set is cleared, since residual
                // values only need to be unique within a prefix.
                if (advance) {
                    dseen = true;
                    System.arraycopy(rowScratch, 0, dal, 0, aligned);
                    if (dedup != null) {
                        dedup.clear();
                    }
                } else if (dedup == null) {
                    // Same prefix and no residual columns: the whole row repeats the previous one
                    // and is dropped.
                    return false;
                }
            }
            // A negative result from addIfAbsent means the residual columns were already present
            // for this prefix, so the row is dropped.
            if (dedup != null && dedup.addIfAbsent(rowScratch, aligned) < 0) {
                return false;
            }
        }
        return true;
    }

    private boolean emitRowTerminal() {
        // Rows rejected as duplicates never count against the cutoff.
        if (!prepareEmitRow()) {
            return false;
        }
        // Once emitCutoffCap rows are stored, further rows are neither appended nor counted and
        // the pipeline is asked to stop.
        if (emitCutoffCap >= 0L && outCount >= emitCutoffCap) {
            return true;
        }
        appendRow();
        // E.g. with a cap of 15, appending the 15th row makes this return true and the push chain
        // stops.
        return emitCutoffCap >= 0L && outCount >= emitCutoffCap;
    }

    private boolean updateTerminal() {
        // With count folding, only the opened multiplicity is accumulated here; buildPlanFactors
        // multiplies the sum by the remainder multiplicity after the prefix's bindings. All paths
        // return false, so aggregation never stops the pipeline early.
        if (factorCursor != null && factorCursor.grouped() && factorCountFold) {
            factorAccepted = Math.addExact(factorAccepted, factorCursor.openedMultiplicity());
        } else if (factorCursor != null) {
            // Without folding, a factor row weighs its multiplicity when any output counts it
            // (kind 0, or a bound argument) and 1 otherwise; an ungrouped cursor supplies its
            // per-row fallback weight.
            boolean needsWeight = false;
            for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
                if (output.kind == 0
                        || KernelHooks.isBoundValue(hooks, v[output.col])) {
                    needsWeight = true;
                    break;
                }
            }
            updateTerminalBy(needsWeight
                    ? factorCursor.grouped() ? factorCursor.multiplicity()
                            : factorFallbackWeight
                    : 1L);
            return false;
        } else if (streamingGroups()) {
            updateStreaming();
        } else {
            updateHashed();
        }
        return false;
    }

    private void updateTerminalBy(long multiplicity) {
        // A multiplicity of zero or less adds nothing.
        if (multiplicity <= 0L) {
            return;
        }
        // E.g. a multiplicity of 3 adds 3 to a kind-0 count. Only count outputs can be weighted
        // this way; the branches below reject other kinds.
        if (groupSink != null) {
            updateBoundedCounts(multiplicity);
            return;
        }
        // Streaming mode detects group changes exactly as updateStreaming does, then adds the
        // multiplicity to the running counts.
        if (streamingGroups()) {
            long key = v[aggregate.groupCols[0]];
            if (!sgSeen) {
                sgSeen = true;
                sgKey = key;
            } else if (!keyHooks.sameRdfTerm(sgKey, key)) {
                // The finished group is emitted before its counters are reset for the new key.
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
                } else if (output.kind == 1
                        && KernelHooks.isBoundValue(hooks, v[output.col])) {
                    sgC[i] = Math.addExact(sgC[i], multiplicity);
                } else if (output.kind != 1) {
                    throw new IllegalStateException("non-count output in multiplicity tail");
                }
            }
            return;
        }
        int group;
        // Group resolution as in updateHashed, followed by ensure so the group has accumulator
        // slots.
        if (aggregate.groupCols.length == 0) {
            group = 0;
        } else if (aggregate.groupCols.length == 1) {
            group = groups.getOrInsert(v[aggregate.groupCols[0]]);
        } else {
            for (int i = 0; i < aggregate.groupCols.length; i++) {
                groupScratch[i] = v[aggregate.groupCols[i]];
            }
            group = groupKeys.internOrGet(groupScratch, 0);
        }
        ensure(group);
        for (int i = 0; i < aggregate.outputs.length; i++) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
            if (output.kind == 0) {
                agC[i][group] = Math.addExact(agC[i][group], multiplicity);
            } else if (output.kind == 1
                    && KernelHooks.isBoundValue(hooks, v[output.col])) {
                agC[i][group] = Math.addExact(agC[i][group], multiplicity);
            } else if (output.kind != 1) {
                throw new IllegalStateException("non-count output in multiplicity tail");
            }
        }
    }

    private void updateBoundedCounts(long weight) {
        // Fast path for one group column and one non-distinct output; unbound argument values are
        // passed as -1 and kind-0 outputs pass 0.
        if (aggregate.groupCols.length == 1 && aggregate.outputs.length == 1
                && aggregate.outputs[0].kind != 2) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[0];
            long value = output.kind == 0 ? 0L : v[output.col];
            groupSink.addSingleCount(v[aggregate.groupCols[0]],
                    output.kind == 0 || KernelHooks.isBoundValue(hooks, value)
                            ? value
                            : -1L,
                    weight);
            return;
        }
        // General path: the group key and one value per output are staged in the reused arrays
        // before one call to the sink.
        for (int i = 0; i < aggregate.groupCols.length; i++) {
            boundedGroupInput[i] = v[aggregate.groupCols[i]];
        }
        for (int i = 0; i < aggregate.outputs.length; i++) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
            long value = output.kind == 0 ? 0L : v[output.col];
            boundedCountInput[i] = output.kind == 0
                    || KernelHooks.isBoundValue(hooks, value) ? value : -1L;
        }
        groupSink.add(boundedGroupInput, boundedCountInput, weight);
    }

    private void updateHashed() {
        // A group sink receives the row as a weight-1 bounded count.
        if (groupSink != null) {
            updateBoundedCounts(1L);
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
            // Outputs without an argument column read 0.
            long value = output.col < 0 ? 0L : v[output.col];
            switch (output.kind) {
            case 0:
                agC[i][g]++;
                break;
            case 1:
                if (KernelHooks.isBoundValue(hooks, value)) {
                    agC[i][g]++;
                }
                break;
            case 2:
                // Only bound values count. Hooks handle distinctness themselves when hookDistinct
                // is set.
                if (KernelHooks.isBoundValue(hooks, value)) {
                    if (output.hookDistinct) {
                        hooks.accumulateDistinct(i, g, value);
                    } else if (output.orderedDomain >= 0) {
                        // an ordered key domain lets equal values be recognised by comparing with the last one
                        if (agO[i]) {
                            // agB marks that a last value exists; a value is counted only when it
                            // differs from that last one.
                            if (!agB[i][g] || !keyHooks.sameRdfTerm(agL[i][g], value)) {
                                agL[i][g] = value;
                                agB[i][g] = true;
                                agC[i][g]++;
                            }
                        } else {
                            agD[i][g].add(value);
                        }
                    } else {
                        agD[i][g].add(value);
                    }
                }
                break;
            case 3:
            case 6:
                if (KernelHooks.isBoundValue(hooks, value)) {
                    hooks.accumulateNumeric(i, g, value);
                }
                break;
            case 4:
                // Keeps the smallest numeric value as a double; values the hooks do not treat as
                // numeric under the output's position mask are ignored.
                if (KernelHooks.isBoundValue(hooks, value)
                        && hooks.isNumeric(value, hooks.aggregatePositionMask(i))) {
                    double t = hooks.doubleValue(value, hooks.aggregatePositionMask(i));
                    if (!agB[i][g] || t < agM[i][g]) {
                        agM[i][g] = t;
                        agB[i][g] = true;
                    }
                }
                break;
            case 7:
            case 8:
                // The first bound value wins outright; later ones replace it only when
                // hooks.replacesWinner says so, with the boolean distinguishing kind 7 from kind
                // 8.
                if (KernelHooks.isBoundValue(hooks, value) && (!agB[i][g]
                        || hooks.replacesWinner(value, agW[i][g], output.kind == 7, hooks.aggregatePositionMask(i)))) {
                    agW[i][g] = value;
                    agB[i][g] = true;
                }
                break;
            case 9:
            case 10:
                if (output.hookDistinct) {
                    if (KernelHooks.isBoundValue(hooks, value)) {
                        hooks.accumulateDistinct(i, g, value);
                    }
                    break;
                }
                // Distinct numeric kinds accumulate a value only the first time the set accepts
                // it, so repeats do not change the numeric state.
                if (KernelHooks.isBoundValue(hooks, value) && agD[i][g].add(value)) {
                    hooks.accumulateNumeric(i, g, value);
                }
                break;
            case 11:
                // Row-based outputs stage every listed column in the hooks before accumulating the
                // group.
                for (int column : output.rowCols) {
                    hooks.setAggregateInput(column, v[column]);
                }
                hooks.accumulateRow(i, g);
                break;
            default:
                // Keeps the largest numeric value as a double, mirroring the smallest-value kind.
                if (KernelHooks.isBoundValue(hooks, value)
                        && hooks.isNumeric(value, hooks.aggregatePositionMask(i))) {
                    double t = hooks.doubleValue(value, hooks.aggregatePositionMask(i));
                    if (!agB[i][g] || t > agM[i][g]) {
                        agM[i][g] = t;
                        agB[i][g] = true;
                    }
                }
                break;
            }
        }
    }

    private void ensure(int g) {
        // Makes g a valid index into every accumulator array; all arrays grow together so one
        // capacity describes them.
        if (g >= accCap) {
            int cap = accCap;
            // cap is grown repeatedly with checkedDoubleCapacity until it exceeds g.
            while (cap <= g) {
                cap = KernelRuntime.checkedDoubleCapacity(cap);
            }
            int outputs = aggregate.outputs.length;
            long replacementBytes = 0L;
            long oldBytes = 0L;
            // The byte costs of the new and old inner arrays are summed with Math.addExact, which
            // throws on overflow instead of wrapping.
            for (int i = 0; i < outputs; i++) {
                if (agC[i] != null) {
                    replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
                    oldBytes = Math.addExact(oldBytes, arrayBytes(agC[i].length, Long.BYTES));
                }
                if (agD[i] != null) {
                    replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
                    oldBytes = Math.addExact(oldBytes, arrayBytes(agD[i].length, Long.BYTES));
                }
                if (agL[i] != null) {
                    replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
                    oldBytes = Math.addExact(oldBytes, arrayBytes(agL[i].length, Long.BYTES));
                }
                if (agB[i] != null) {
                    replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Byte.BYTES));
                    oldBytes = Math.addExact(oldBytes, arrayBytes(agB[i].length, Byte.BYTES));
                }
                if (agW[i] != null) {
                    replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
                    oldBytes = Math.addExact(oldBytes, arrayBytes(agW[i].length, Long.BYTES));
                }
                if (agM[i] != null) {
                    replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
                    oldBytes = Math.addExact(oldBytes, arrayBytes(agM[i].length, Long.BYTES));
                }
            }
            // the six outer replacement arrays are reserved while old and new inner arrays coexist
            long stagingBytes = Math.multiplyExact(6L, arrayBytes(outputs, Long.BYTES));
            // New inner arrays and the temporary outer arrays are charged before anything is
            // allocated.
            reserveAggregateBytes(Math.addExact(replacementBytes, stagingBytes));
            long[][] replacementC = new long[outputs][];
            KernelRuntime.LongHashSet[][] replacementD = new KernelRuntime.LongHashSet[outputs][];
            long[][] replacementL = new long[outputs][];
            boolean[][] replacementB = new boolean[outputs][];
            long[][] replacementW = new long[outputs][];
            double[][] replacementM = new double[outputs][];
            // Copies go into fresh outer arrays, so a failed copy leaves the live accumulators
            // untouched.
            try {
                for (int i = 0; i < outputs; i++) {
                    if (agC[i] != null) {
                        replacementC[i] = Arrays.copyOf(agC[i], cap);
                    }
                    if (agD[i] != null) {
                        replacementD[i] = Arrays.copyOf(agD[i], cap);
                    }
                    if (agL[i] != null) {
                        replacementL[i] = Arrays.copyOf(agL[i], cap);
                    }
                    if (agB[i] != null) {
                        replacementB[i] = Arrays.copyOf(agB[i], cap);
                    }
                    if (agW[i] != null) {
                        replacementW[i] = Arrays.copyOf(agW[i], cap);
                    }
                    if (agM[i] != null) {
                        replacementM[i] = Arrays.copyOf(agM[i], cap);
                    }
                }
            } catch (RuntimeException | Error problem) {
                // On failure, the charges made just above are released before rethrowing, leaving
                // the ledger as it was.
                releaseAggregateBytes(stagingBytes);
                releaseAggregateBytes(replacementBytes);
                throw problem;
            }
            // The swap happens only after every copy succeeded.
            for (int i = 0; i < outputs; i++) {
                agC[i] = replacementC[i];
                agD[i] = replacementD[i];
                agL[i] = replacementL[i];
                agB[i] = replacementB[i];
                agW[i] = replacementW[i];
                agM[i] = replacementM[i];
            }
            // The old inner arrays and the staging charge are released only after the swap.
            releaseAggregateBytes(oldBytes);
            releaseAggregateBytes(stagingBytes);
            accCap = cap;
        }
        for (int i = 0; i < aggregate.outputs.length; i++) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
            // Hash sets are created lazily per group, once the group first needs slots.
            if (agD[i] != null && agD[i][g] == null) {
                // Ordered-domain kind 2 outputs over a nondecreasing domain count by last-value
                // comparison and need no set.
                if (output.kind != 2 || output.orderedDomain < 0 || !agO[i]) {
                    agD[i][g] = new KernelRuntime.LongHashSet(distinctExpected, keyHooks, aggregateMemory,
                            KernelRuntime.cancellationPoll(cancel));
                }
            }
        }
    }

    private static long arrayBytes(long elements, long elementBytes) {
        return KernelRuntime.aggregateArrayBytes(elements, elementBytes);
    }

    private void updateStreaming() {
        // Rows with equal keys must arrive together: a key change emits the current group and
        // resets its state, so a key seen again later starts a second group.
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
            switch (output.kind) {
            case 0:
                sgC[i]++;
                break;
            case 1:
                if (KernelHooks.isBoundValue(hooks, v[output.col])) {
                    sgC[i]++;
                }
                break;
            default:
                long value = v[output.col];
                // Kind 2 counts a value only when it differs from the group's previous counted
                // value, so equal values count once only when they are adjacent.
                if (KernelHooks.isBoundValue(hooks, value) && (!sgB[i] || !keyHooks.sameRdfTerm(sgL[i], value))) {
                    sgB[i] = true;
                    sgL[i] = value;
                    sgC[i]++;
                }
            }
        }
    }

	/**
	 * Filter nodes registered for telemetry during building; an index into rfTest and rfAccept.
	 */
	private final List<LmdbNativeKernelIr.Node> filterSites = new ArrayList<>();
	/**
	 * Per filter site test and accept counts.
	 */
	private long[] rfTest;
	private long[] rfAccept;
	/**
	 * Totals over all registered filters, reported as one factorized level at close.
	 */
	private long factorCandidates;
	private long factorRejected;
	/**
	 * FilterInConstants nodes over a key domain, registered for SIP telemetry.
	 */
	private final List<LmdbNativeKernelIr.FilterInConstants> sipFilterSites = new ArrayList<>();
	/**
	 * Per SIP filter site test and reject counts.
	 */
	private long[] sipTest;
	private long[] sipReject;
	/**
	 * Domain enumerations registered as SIP-driven, with their driven counts.
	 */
	private final List<LmdbNativeKernelIr.EnumerateDomain> sipDrivenSites = new ArrayList<>();
	private long[] sipDriven;
	/**
	 * Key enumerations registered as implicitly SIP-driven, with their driven counts.
	 */
	private final List<LmdbNativeKernelIr.EnumerateAdjKeys> implicitSipDrivenSites = new ArrayList<>();
	private long[] implicitSipDriven;
	/**
	 * Batched SIP probes, with their batch test and reject counts.
	 */
	private final List<LmdbNativeKernelIr.Node> sipBatchProbeSites = new ArrayList<>();
	private long[] sipBatchTests;
	private long[] sipBatchRejects;

    private void emitStreamingGroup() {
        // HAVING compares one output's count with a threshold; a group that fails is dropped.
        if (aggregate.having != null
                && !compare(sgC[aggregate.having.outputIndex], aggregate.having.op, aggregate.having.threshold)) {
            return;
        }
        // Streaming output puts the key in slot 0 and each count at its outputOffset.
        rowScratch[0] = sgKey;
        for (int column = 0; column < aggregate.outputs.length; column++) {
            rowScratch[aggregate.outputOffset(column)] = sgC[column];
        }
        appendRow();
    }

    private void emitHashedGroup(final int group) {
        if (aggregate.having != null) {
            final int column = aggregate.having.outputIndex;
            // The HAVING count of a distinct output comes from distinctCount; other outputs use
            // agC.
            final long count = aggregate.outputs[column].kind == 2
                    ? distinctCount(aggregate.outputs[column], column, group)
                    : agC[column][group];
            if (!compare(count, aggregate.having.op, aggregate.having.threshold)) {
                return;
            }
        }
        // Group keys are written back from the group maps, since the row no longer holds them.
        if (aggregate.groupCols.length == 1) {
            rowScratch[0] = groups.keyAt(group);
        } else if (aggregate.groupCols.length > 1) {
            for (int column = 0; column < aggregate.groupCols.length; column++) {
                rowScratch[column] = groupKeys.value(group, column);
            }
        }
        for (int column = 0; column < aggregate.outputs.length; column++) {
            final LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[column];
            final int slot = aggregate.outputOffset(column);
            switch (output.kind) {
            case 0:
            case 1:
                rowScratch[slot] = agC[column][group];
                break;
            case 2:
                // A hook-distinct output writes the group index; otherwise the distinct count is
                // written.
                rowScratch[slot] = output.hookDistinct ? group : distinctCount(output, column, group);
                break;
            case 3:
            case 6:
            case 9:
            case 10:
            case 11:
                // These kinds accumulated in the hooks under this group index, so the index itself
                // is the emitted value.
                rowScratch[slot] = group;
                break;
            case 7:
            case 8:
                // A group without a winner emits -1.
                rowScratch[slot] = agB[column][group] ? agW[column][group] : -1L;
                break;
            default:
                // The extreme is emitted as the double's raw bits, or -1 when the group never saw
                // a numeric value.
                rowScratch[slot] = agB[column][group]
                        ? Double.doubleToLongBits(agM[column][group])
                        : -1L;
                break;
            }
        }
        appendRow();
    }

    private long distinctCount(final LmdbNativeKernelIr.AggregateOutput output, final int column, final int group) {
        // Ordered-domain counting keeps its result in agC.
        if (output.orderedDomain >= 0 && agO[column]) {
            return agC[column][group];
        }
        final KernelRuntime.LongHashSet set = agD[column][group];
        // A missing set counts as zero.
        return set == null ? 0L : set.size();
    }

    private static boolean compare(final long left, final int operator, final long right) {
        // Operator codes: 0 is ==, 1 is !=, 2 is <, 3 is <=, 4 is >, and anything else is >=.
        switch (operator) {
        case 0:
            return left == right;
        case 1:
            return left != right;
        case 2:
            return left < right;
        case 3:
            return left <= right;
        case 4:
            return left > right;
        default:
            return left >= right;
        }
    }

    private void appendRow() {
        // A bounded order sink takes every row and handles ordering and slicing itself.
        if (orderedRows != null) {
            orderedRows.add(rowScratch);
            return;
        }
        // Checked before growth, using the current row count.
        KernelRuntime.checkMaterializationCapacity(cancel, outCount);
        // A stride of 0 skips the capacity test, which would otherwise divide by zero. E.g. the
        // default allocation of 192 longs at stride 3 holds 64 rows, and the 65th row doubles it.
        if (stride != 0 && outCount + 1L > out.length / stride) {
            if (!chargeAggregateOutput) {
                // Uncharged output simply doubles the array.
                out = Arrays.copyOf(out, out.length * 2);
            } else {
                // Charged growth reserves the new array first, releases that reservation if the
                // copy fails, and releases the old array's bytes only after the swap.
                final int oldLength = out.length;
                final int newLength = KernelRuntime.checkedDoubleCapacity(oldLength);
                final long oldBytes = arrayBytes(oldLength, Long.BYTES);
                final long newBytes = arrayBytes(newLength, Long.BYTES);
                reserveAggregateBytes(newBytes);
                final long[] expanded;
                try {
                    expanded = Arrays.copyOf(out, newLength);
                } catch (RuntimeException | Error failure) {
                    releaseAggregateBytes(newBytes);
                    throw failure;
                }
                out = expanded;
                releaseAggregateBytes(oldBytes);
            }
        }
        // The row lands at outCount * stride.
        System.arraycopy(rowScratch, 0, out, outCount * stride, stride);
        outCount++;
    }

    private void flush() {
        // A group sink finishes its own output; fill reads from it afterwards.
        if (groupSink != null) {
            groupSink.finish();
            return;
        }
        // Row kernels only need ordering and slicing applied to the buffered rows.
        if (aggregate == null) {
            applyOutputMods(emit.mods);
            return;
        }
        if (streamingGroups()) {
            // The last streaming group is emitted only if any row arrived.
            if (sgSeen) {
                emitStreamingGroup();
            }
        } else if (aggregate.groupCols.length == 0) {
            // An aggregate without group columns emits one row even over no input, through group
            // 0.
            ensure(0);
            emitHashedGroup(0);
        } else if (aggregate.groupCols.length == 1) {
            // Hashed groups are emitted in id order, with a cancellation tick per group.
            final int groupCount = groups.size();
            for (int group = 0; group < groupCount; group++) {
                poll();
                emitHashedGroup(group);
            }
        } else {
            final int groupCount = groupKeys.size();
            for (int group = 0; group < groupCount; group++) {
                poll();
                emitHashedGroup(group);
            }
        }
        // Aggregate ordering and slicing apply to the emitted group rows.
        applyOutputMods(aggregate.mods);
    }

    private void applyOutputMods(final LmdbNativeKernelIr.OutputMods modifiers) {
        // The order sink already received offset and limit at construction, so finishing it is all
        // that is left.
        if (orderedRows != null) {
            orderedRows.finish();
            return;
        }
        if (modifiers.orderKeys != null) {
            final KernelHooks comparisonHooks = modifiers.valueOrder ? hooks : null;
            // With a limit, only the first limit plus offset rows in order are kept. E.g. 20 rows,
            // LIMIT 5, OFFSET 3: top-k keeps 8, the offset drops 3 and 5 remain.
            if (modifiers.limit >= 0L) {
                final int bounded = NativeSliceMath.boundedInt(
                        NativeSliceMath.limitPlusOffset(modifiers.limit, modifiers.offset));
                outCount = KernelRuntime.topKRows(out, outCount, stride, modifiers.orderKeys,
                        modifiers.descending, comparisonHooks, bounded);
            } else {
                // Without a limit the whole buffer is sorted in place.
                KernelRuntime.sortRows(out, outCount, stride, modifiers.orderKeys,
                        modifiers.descending, comparisonHooks);
            }
        }
        // The offset is applied by moving the surviving rows to the front. E.g. 8 rows and offset
        // 3 leave rows 3 to 7 as rows 0 to 4.
        if (modifiers.offset > 0L) {
            final int offset = NativeSliceMath.boundedInt(modifiers.offset);
            final int drop = Math.min(outCount, offset);
            System.arraycopy(out, drop * stride, out, 0, (outCount - drop) * stride);
            outCount -= drop;
        }
        // The limit only trims outCount; the array keeps its length.
        if (modifiers.limit >= 0L) {
            final int limit = NativeSliceMath.boundedInt(modifiers.limit);
            if (outCount > limit) {
                outCount = limit;
            }
        }
    }

    private int registerFilterSite(final LmdbNativeKernelIr.Node predicate) {
        // Sites are registered while operators are built; the returned index addresses counter
        // arrays that bindOpen allocates after building finishes.
        filterSites.add(predicate);
        return filterSites.size() - 1;
    }

    private int registerSipFilter(final LmdbNativeKernelIr.FilterInConstants predicate) {
        sipFilterSites.add(predicate);
        return sipFilterSites.size() - 1;
    }

    private int registerSipDriven(final LmdbNativeKernelIr.EnumerateDomain enumeration) {
        sipDrivenSites.add(enumeration);
        return sipDrivenSites.size() - 1;
    }

    private int registerImplicitSipDriven(final LmdbNativeKernelIr.EnumerateAdjKeys enumeration) {
        implicitSipDrivenSites.add(enumeration);
        return implicitSipDrivenSites.size() - 1;
    }

    /**
     * Shared by the domain and key forms of batched SIP probes; fireCloseTelemetry tells them
     * apart by type.
     */
    private int registerSipBatchProbe(final LmdbNativeKernelIr.Node probe) {
        sipBatchProbeSites.add(probe);
        return sipBatchProbeSites.size() - 1;
    }

    private void fireBindTelemetry() {
        // All reporting is skipped unless telemetry is FULL.
        if (!telemetry) {
            return;
        }
        LmdbFusedKernelRuntime.markNestedKernelFactorization();
        // Every key domain of the bound context is published with its exact contents.
        for (int slot = 0; slot < kernel.requirements.domains; slot++) {
            LmdbFusedKernelRuntime.installExactDomain(slot, "keyDomain[" + slot + "]",
                    "KernelContext.keyDomains[" + slot + "]", context.keyDomains[slot],
                    context.keyDomainOffsets[slot], context.keyDomainLengths[slot]);
        }
        // Each SIP filter, driven domain and batched domain probe is registered as a consumer of
        // its domain, with a default label when the node has none.
        for (final LmdbNativeKernelIr.FilterInConstants predicate : sipFilterSites) {
            LmdbFusedKernelRuntime.registerDomainConsumer(predicate.domain,
                    predicate.consumer == null ? "exact-membership" : predicate.consumer);
        }
        for (final LmdbNativeKernelIr.EnumerateDomain enumeration : sipDrivenSites) {
            LmdbFusedKernelRuntime.registerDomainConsumer(enumeration.domain,
                    enumeration.consumer == null ? "domain-driven" : enumeration.consumer);
        }
        for (final LmdbNativeKernelIr.Node probe : sipBatchProbeSites) {
            if (probe instanceof LmdbNativeKernelIr.SipDomainProbe domainProbe) {
                LmdbFusedKernelRuntime.registerDomainConsumer(domainProbe.domain,
                        "BatchProbe(adjacency=" + domainProbe.probeAdjacency + ")");
            }
        }
        for (int site = 0; site < filterSites.size(); site++) {
            final LmdbNativeKernelIr.Node filter = filterSites.get(site);
            // A filter without a selected stage reports its registration index as its placement,
            // and one without an original stage reports its placement as the expected stage.
            final int placed = filter.selectedFilterStage >= 0 ? filter.selectedFilterStage : site;
            final int expected = filter.originalFilterStage >= 0 ? filter.originalFilterStage : placed;
            LmdbFusedKernelRuntime.recordGeneratedFilterPlacement(filterKey(filter), filterLabel(filter),
                    expected, placed);
        }
    }

    private void fireCloseTelemetry() {
        // context is null when the kernel was never bound, and the counter arrays then do not
        // exist.
        if (!telemetry || context == null) {
            return;
        }
        // Counters accumulated during the run are reported per site in registration order.
        for (int site = 0; site < sipFilterSites.size(); site++) {
            final LmdbNativeKernelIr.FilterInConstants predicate = sipFilterSites.get(site);
            LmdbFusedKernelRuntime.recordSipBatch(predicate.domain,
                    predicate.consumer == null ? "exact-membership" : predicate.consumer,
                    sipTest[site], sipReject[site]);
        }
        for (int site = 0; site < sipDrivenSites.size(); site++) {
            final LmdbNativeKernelIr.EnumerateDomain enumeration = sipDrivenSites.get(site);
            LmdbFusedKernelRuntime.recordDomainDriven(enumeration.domain,
                    enumeration.consumer == null ? "domain-driven" : enumeration.consumer,
                    sipDriven[site]);
        }
        // Implicit domain-driven sites are labelled from the adjacency number, with Long.MAX_VALUE
        // passed as the bound.
        for (int site = 0; site < implicitSipDrivenSites.size(); site++) {
            final LmdbNativeKernelIr.EnumerateAdjKeys enumeration = implicitSipDrivenSites.get(site);
            LmdbFusedKernelRuntime.recordImplicitDomainDriven("adjacency-key-domain[a="
                            + enumeration.adjacency + "]",
                    "physical adjacency key cursor",
                    enumeration.sipConsumer == null ? "domain-driven probe" : enumeration.sipConsumer,
                    "ADJACENCY_KEY_DOMAIN", true, Long.MAX_VALUE, implicitSipDriven[site]);
        }
        // Batched probes report tests and rejects; the key form is labelled from its two
        // adjacencies.
        for (int site = 0; site < sipBatchProbeSites.size(); site++) {
            final LmdbNativeKernelIr.Node probe = sipBatchProbeSites.get(site);
            if (probe instanceof LmdbNativeKernelIr.SipDomainProbe domainProbe) {
                LmdbFusedKernelRuntime.recordSipBatch(domainProbe.domain,
                        "BatchProbe(adjacency=" + domainProbe.probeAdjacency + ")",
                        sipBatchTests[site], sipBatchRejects[site]);
            } else {
                final LmdbNativeKernelIr.SipKeyProbe keyProbe = (LmdbNativeKernelIr.SipKeyProbe) probe;
                LmdbFusedKernelRuntime.recordImplicitSip("adjacency-key-batch[a="
                                + keyProbe.domainAdjacency + "]",
                        "physical adjacency key cursor",
                        "BatchProbe(adjacency=" + keyProbe.probeAdjacency + ")",
                        "ADJACENCY_BATCH_SEMIJOIN", true, Long.MAX_VALUE,
                        sipBatchTests[site], sipBatchRejects[site]);
            }
        }
        for (int site = 0; site < filterSites.size(); site++) {
            final LmdbNativeKernelIr.Node filter = filterSites.get(site);
            final int placed = filter.selectedFilterStage >= 0 ? filter.selectedFilterStage : site;
            final int expected = filter.originalFilterStage >= 0 ? filter.originalFilterStage : placed;
            // Rejects are derived as tests minus accepts.
            LmdbFusedKernelRuntime.observeGeneratedFilter(filterKey(filter), filterLabel(filter),
                    expected, placed, rfTest[site], rfAccept[site], 0L, rfTest[site] - rfAccept[site]);
        }
        // The filter totals are reported as one factorized level only when filters were
        // registered.
        if (!filterSites.isEmpty()) {
            LmdbFusedKernelRuntime.recordFactorizedLevel(0L, 0L, factorCandidates,
                    factorCandidates - factorRejected, factorRejected, 0L, factorCandidates, 0L);
        }
    }

    // 32-bit FNV-1a hash of the filter's shape key.
    private static int filterKey(final LmdbNativeKernelIr.Node predicate) {
        // Hashes the same shape string that filterLabel shows, so key and label stay paired in
        // telemetry.
        final StringBuilder shape = new StringBuilder();
        predicate.key(shape);
        int value = 0x811c9dc5;
        for (int character = 0; character < shape.length(); character++) {
            value ^= shape.charAt(character);
            value *= 0x01000193;
        }
        return value;
    }

    private static String filterLabel(final LmdbNativeKernelIr.Node predicate) {
        final StringBuilder shape = new StringBuilder();
        predicate.key(shape);
        // Labels longer than 160 characters are cut to 157 characters plus three dots, 160 in
        // total.
        return shape.length() <= 160 ? shape.toString() : shape.substring(0, 157) + "...";
    }

    // Dispatches on the node's runtime class through a lazily linked SwitchBootstraps.typeSwitch
    // call site; a linkage failure is cached and rethrown on every later call.
    private static int typeSwitch(final LmdbNativeKernelIr.Node value, final int ordinal) {
        // Cell 0 holds the linked call site, or the error from linking it.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The call site's type is (Node, int) int, and the label classes are listed in the
                // order the case indices in addNodeWrites expect.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "typeSwitch", switchType(),
                        LmdbNativeKernelIr.PlanRows.class,
                        LmdbNativeKernelIr.Exists.class,
                        LmdbNativeKernelIr.HashBuild.class,
                        LmdbNativeKernelIr.Union.class,
                        LmdbNativeKernelIr.LeftGroup.class,
                        LmdbNativeKernelIr.LexicalFrameLeftJoin.class,
                        LmdbNativeKernelIr.EnumeratePredicates.class,
                        LmdbNativeKernelIr.EnumerateWildcard.class,
                        LmdbNativeKernelIr.SipDomainWildcard.class,
                        LmdbNativeKernelIr.SipKeyWildcard.class,
                        LmdbNativeKernelIr.EnumerateAdjKeys.class,
                        LmdbNativeKernelIr.EnumerateDomain.class,
                        LmdbNativeKernelIr.EnumerateNodeDomainIntersection.class,
                        LmdbNativeKernelIr.EnumerateTerms.class,
                        LmdbNativeKernelIr.SipDomainProbe.class,
                        LmdbNativeKernelIr.SipKeyProbe.class,
                        LmdbNativeKernelIr.Probe.class,
                        LmdbNativeKernelIr.ProbeVariable.class,
                        LmdbNativeKernelIr.ScanQuad.class,
                        LmdbNativeKernelIr.Intersect.class,
                        LmdbNativeKernelIr.LeftProbe.class,
                        LmdbNativeKernelIr.PathExpand.class,
                        LmdbNativeKernelIr.HashProbe.class,
                        LmdbNativeKernelIr.BindAlias.class,
                        LmdbNativeKernelIr.BindHook.class,
                        LmdbNativeKernelIr.EnumerateEntry.class,
                        LmdbNativeKernelIr.ProbeClose.class,
                        LmdbNativeKernelIr.FilterEntryCompatible.class), null);
            } catch (final LinkageError error) {
                // A linkage failure is stored as well, so later calls rethrow it without trying to
                // link again.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // get() rethrows a stored error; invokeExact needs the exact (Node, int) int type that
            // Linkage.site checked.
            final MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (int) target.invokeExact(value, ordinal);
        } catch (final Throwable thrown) {
            // pass rethrows whatever the target threw without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle of SwitchBootstraps.typeSwitch, or the error from looking it up.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        SwitchBootstraps.class, "typeSwitch", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be stored like any other link failure.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The standard bootstrap shape: lookup, name, method type and the label objects.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                MethodType.class, Object[].class);
    }

    /**
     * Matches what typeSwitch in this class passes: a Node and a restart index, returning a case
     * index.
     */
    private static MethodType switchType() {
        return MethodType.methodType(int.class, LmdbNativeKernelIr.Node.class, int.class);
    }

    private static final class Linkage {

        /**
         * Two write-once cells shared by all instances: 0 for the call site, 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        /**
         * Exactly one of value and error is meaningful; get() prefers the error.
         */
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet lets the first stored result win when threads race, and every caller
            // then uses the stored one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                // The bootstrap result must be a CallSite whose target type equals the requested
                // MethodType; otherwise the link is rejected.
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError, preferring one found as its
         * cause. The specific checks below override the generic IncompatibleClassChangeError, e.g.
         * NoSuchMethodException becomes NoSuchMethodError.
         */
        static LinkageError failure(final ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // The original cause is chained, or the reflective exception itself when it has none.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        // Rethrows any throwable without wrapping, checked or not.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

	private Op buildProbe(LmdbNativeKernelIr.Probe probe, Op next) {
		// The bound-run cursor is opened once when the operator is built and rebound to the key on
		// every activation; boundCursors lets close() release it.
		NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor = context.adjacencies[probe.adjacency]
				.openBoundRunCursor();
		boundCursors.add(cursor);
		boundCursorSites.put(probe, cursor);
		boolean ctxActive = probe.ctxActive();
		return () -> {
			long key = read(probe.key);

			// An unbound key yields no rows; unlike LeftProbe, there is no padding.
			if (key == -1L) {
				return false;
			}

			long end = cursor.bind(key);

			if (end <= 0L) {
				return false;
			}

			for (long i = 0; i < end; i++) {
				poll();

				if (ctxActive) {
					long ctx = KernelRuntime.contextInSpan(cursor, i, contextSpan);

					if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
						if (contextSpan.hasCommonContext()) {
							// Setting i to the span's last row makes the loop increment land on
							// the first row after the span, skipping a rejected span in one step.
							i = Math.max(i, contextSpan.end() - 1);
						}
						continue;
					}

					if (probe.ctxCol >= 0) {
						v[probe.ctxCol] = ctx;
					}
				}

				v[probe.valueCol] = ctxActive ? cursor.neighborInContextSpan(i)
						: cursor.neighborAt(i);

				// A true return from downstream means stop, and it is passed straight up.
				if (next.run()) {
					return true;
				}
			}

			return false;
		};

	}

	/// A variable-predicate probe reads the predicate from its slot and resolves the run through the dynamic
	/// adjacency. An unset key or predicate (`-1`) yields no rows; a refused predicate (`-2`) is an error.
	private Op buildProbeVariable(LmdbNativeKernelIr.ProbeVariable probe, Op next) {
		NativeLmdbQuerySource.DynamicAdjacency view = context.dynamicAdjacencies[probe.view];
		boolean ctxActive = probe.ctxActive();

		return () -> {
			long key = read(probe.key);
			long pred = read(probe.predicate);

			if (key == -1L || pred == -1L) {
				return false;
			}

			// A handle of 0 or another negative value other than -2 means the key has no run for
			// this predicate.
			long rh = view.runFor(key, pred);

			if (rh == -2L) {
				throw new IllegalStateException(
						"dynamic adjacency refused a runtime predicate after kernel bind");
			}

			if (rh <= 0L) {
				return false;
			}

			long end = view.size(rh);

			for (long i = 0; i < end; i++) {
				poll();

				if (ctxActive) {
					long ctx = KernelRuntime.contextInSpan(view, rh, i, contextSpan);

					if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
						if (contextSpan.hasCommonContext()) {
							i = Math.max(i, contextSpan.end() - 1);
						}
						continue;
					}

					if (probe.ctxCol >= 0) {
						v[probe.ctxCol] = ctx;
					}
				}

				v[probe.valueCol] = ctxActive ? view.neighborInContextSpan(rh, i) : view.neighborAt(rh, i);

				if (next.run()) {
					return true;
				}
			}

			return false;
		};
	}

	/// CLOSE-mode probe: counts the edges from `key` to `target` in the key's run and emits one row per parallel
	/// edge, or a single row under boolean demand. With seek enabled, a lower-bound seek starts the walk over the
	/// equal neighbours.
	private Op buildProbeClose(LmdbNativeKernelIr.ProbeClose close, Op next, boolean booleanMode) {
		// Sizes and neighbours are read through the same view, dynamic or fixed, that the run
		// handle comes from.
		NativeLmdbQuerySource.RunView view = close.dynamic
				? context.dynamicAdjacencies[close.adjacency]
				: context.adjacencies[close.adjacency];

		return () -> {
			long key = read(close.key);
			long target = read(close.target);

			if (key == -1L || target == -1L) {
				return false;
			}

			long rh;

			// The dynamic form also needs a bound predicate to select the run.
			if (close.dynamic) {
				long predicate = read(close.predicate);

				if (predicate == -1L) {
					return false;
				}

				rh = context.dynamicAdjacencies[close.adjacency].runFor(key, predicate);

				if (rh == -2L) {
					throw new IllegalStateException(
							"dynamic adjacency refused a runtime predicate after kernel bind");
				}
			} else {
				rh = context.adjacencies[close.adjacency].find(key);
			}

			if (rh <= 0L) {
				return false;
			}

			// m counts neighbours equal to target. E.g. a run [3, 5, 5, 9] with target 5 gives m =
			// 2 on a full scan.
			long m = 0L;
			long end = view.size(rh);

			if (close.seek) {
				// A non-negative seek offset starts a walk that counts consecutive neighbours
				// equal to target and stops at the first different one.
				long off = view.lowerBound(rh, 0, target, 0);

				if (off >= 0) {
					for (long i = off; i < end && view.neighborAt(rh, i) == target; i++) {
						poll();
						m++;
					}
				} else {
					// no seek position: count the whole run
					for (long i = 0; i < end; i++) {
						poll();
						if (view.neighborAt(rh, i) == target) {
							m++;
						}
					}
				}
			} else {
				for (long i = 0; i < end; i++) {
					poll();
					if (view.neighborAt(rh, i) == target) {
						m++;
					}
				}
			}

			// Under multiplicity, and outside boolean mode, downstream runs once per matching
			// edge, e.g. twice for m = 2.
			if (close.multiplicity && !booleanMode) {
				for (long r = 0; r < m; r++) {
					poll();
					if (next.run()) {
						return true;
					}
				}
				return false;
			} else {
				// Otherwise downstream runs once when at least one edge matched.
				return m > 0L && next.run();
			}
		};
	}

	/// SIP domain probe: resolves the runs of the domain keys in batches of 256, then walks only the runs that were
	/// found.
	private Op buildSipDomainProbe(LmdbNativeKernelIr.SipDomainProbe probe, Op next) {
		// The adjacency and the domain's slice are captured at build time from the bound context.
		NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.probeAdjacency];
		long[] dom = context.keyDomains[probe.domain];
		int domO = context.keyDomainOffsets[probe.domain];
		int domL = context.keyDomainLengths[probe.domain];
		// Reused handle buffer; each batch overwrites it.
		long[] handles = new long[256];
		int site = registerSipBatchProbe(probe);
		boolean ctxActive = probe.ctxActive();

		return () -> {
			for (int base = 0; base < domL; base += 256) {
				// E.g. a domain of 600 keys is probed in batches of 256, 256 and 88.
				int count = Math.min(256, domL - base);

				// findBatch writes one run handle per key and returns how many keys were found;
				// lanes with a non-positive handle are skipped.
				int found = adjacency.findBatch(dom, domO + base, count, handles, 0);
				if (telemetry) {
					// Tests count every key in the batch; rejects are the keys without a run.
					sipBatchTests[site] += count;
					sipBatchRejects[site] += (count - found);
				}

				for (int index = 0; index < count; index++) {
					long rh = handles[index];

					if (rh <= 0L) {
						continue;
					}

					// The domain key is written once per found run, before its neighbours are
					// walked.
					v[probe.keyCol] = dom[domO + base + index];

					long end = adjacency.size(rh);

					for (long i = 0; i < end; i++) {
						poll();

						if (ctxActive) {
							long ctx = KernelRuntime.contextInSpan(adjacency, rh, i, contextSpan);

							if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									i = Math.max(i, contextSpan.end() - 1);
								}
								continue;
							}

							if (probe.ctxCol >= 0) {
								v[probe.ctxCol] = ctx;
							}
						}

						v[probe.valueCol] = ctxActive ? adjacency.neighborInContextSpan(rh, i) :
								adjacency.neighborAt(rh, i);

						if (next.run()) {
							return true;
						}
					}
				}
			}
			return false;
		};
	}

	/// Batched run resolution ahead of the probe walk. The key cursor is held in the cursor slot while it is open;
	/// keys stream in chunks of 256 into the probe adjacency's batch lookup.
	private Op buildSipKeyProbe(LmdbNativeKernelIr.SipKeyProbe probe, Op next) {
		NativeLmdbQuerySource.NativeAdjacency domainAdj = context.adjacencies[probe.domainAdjacency];
		NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.probeAdjacency];

		// The slot exposes the live key cursor to close() while this operator holds it open.
		NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		long[] keys = new long[256];
		long[] handles = new long[256];
		int site = registerSipBatchProbe(probe);
		boolean ctxActive = probe.ctxActive();

		return () -> {
			// A fresh key cursor per activation; a null cursor means nothing to enumerate.
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = domainAdj.openKeyRunCursor();
			if (cursor == null) {
				return false;
			}

			slot[0] = cursor;
			Throwable cursorFailure = null;

			try {
				int count;

				// fillKeys returns the number of keys copied into the buffer; 0 ends the
				// enumeration.
				while ((count = cursor.fillKeys(keys, 0, 256)) > 0) {
					poll();

					int found = adjacency.findBatch(keys, 0, count, handles, 0);
					if (telemetry) {
						sipBatchTests[site] += count;
						sipBatchRejects[site] += (count - found);
					}

					for (int index = 0; index < count; index++) {
						long rh = handles[index];

						if (rh <= 0L) {
							continue;
						}

						v[probe.keyCol] = keys[index];

						long end = adjacency.size(rh);

						for (long i = 0; i < end; i++) {
							poll();

							if (ctxActive) {
								long ctx = KernelRuntime.contextInSpan(adjacency, rh, i, contextSpan);

								if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
									if (contextSpan.hasCommonContext()) {
										i = Math.max(i, contextSpan.end() - 1);
									}
									continue;
								}

								if (probe.ctxCol >= 0) {
									v[probe.ctxCol] = ctx;
								}
							}

							v[probe.valueCol] = ctxActive ? adjacency.neighborInContextSpan(rh, i) :
									adjacency.neighborAt(rh, i);

							if (next.run()) {
								return true;
							}
						}
					}
				}
				return false;
			} catch (RuntimeException | Error failure) {
				cursorFailure = failure;
				throw failure;
			} finally {
				// The slot is cleared before closing, so close() does not see a cursor this
				// finally has already closed.
				slot[0] = null;
				KernelRuntime.closeCursor(cursor, cursorFailure);
			}
		};
	}

	private Op buildSipDomainWildcard(LmdbNativeKernelIr.SipDomainWildcard probe, Op next) {
		// Binds each predicate plane in turn and probes the domain keys against it in batches of
		// 256; runWildcardSipBatch walks each batch.
		NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[probe.wildcardView];
		long[] domain = context.keyDomains[probe.domain];
		int offset = context.keyDomainOffsets[probe.domain];
		int length = context.keyDomainLengths[probe.domain];

		long[] handles = new long[256];

		return () -> {
			for (int predicateOrdinal = 0; predicateOrdinal < wildcard.predicateCount();
					predicateOrdinal++) {
				poll();
				wildcard.bind(predicateOrdinal);
				boolean predicateSatisfied = false;

				// Batching of a plane stops once an any-demand reports a match for it.
				for (int base = 0; base < length && !predicateSatisfied; base += 256) {
					int count = Math.min(256, length - base);
					wildcard.findBatch(domain, offset + base, count, handles, 0);
					int status = runWildcardSipBatch(probe, wildcard, domain, offset + base, count, handles,
							predicateOrdinal, probe.demand, probe.keyCol, probe.predicateCol, probe.valueCol,
							probe.ctxCol, probe.ctxMatch, probe.ctxExcludeDefault, next);
					// Status 2 means downstream asked to stop.
					if (status == 2) {
						return true;
					}
					predicateSatisfied = status == 1;
				}
				// NODE_ANY needs one witness for the node, so the first satisfied plane ends the
				// whole operator.
				if (predicateSatisfied && probe.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
					return false;
				}
			}
			return false;
		};
	}

	private Op buildSipKeyWildcard(LmdbNativeKernelIr.SipKeyWildcard probe, Op next) {
		NativeLmdbQuerySource.NativeAdjacency domain = context.adjacencies[probe.domainAdjacency];
		NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[probe.wildcardView];
		NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		long[] keys = new long[256];
		long[] handles = new long[256];

		return () -> {
			for (int predicateOrdinal = 0; predicateOrdinal < wildcard.predicateCount();
					predicateOrdinal++) {
				poll();
				wildcard.bind(predicateOrdinal);
				// A fresh key cursor over the domain adjacency is opened for each plane; a null
				// cursor ends the whole operator, not just this plane.
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = domain.openKeyRunCursor();
				if (cursor == null) {
					return false;
				}
				slot[0] = cursor;
				boolean predicateSatisfied = false;
				Throwable cursorFailure = null;
				try {
					int count;
					// Keys stream in chunks of 256 until the cursor is empty or the plane is
					// satisfied.
					while (!predicateSatisfied && (count = cursor.fillKeys(keys, 0, 256)) > 0) {
						wildcard.findBatch(keys, 0, count, handles, 0);
						int status = runWildcardSipBatch(probe, wildcard, keys, 0, count, handles,
								predicateOrdinal,
								probe.demand, probe.keyCol, probe.predicateCol, probe.valueCol, probe.ctxCol,
								probe.ctxMatch, probe.ctxExcludeDefault, next);
						if (status == 2) {
							return true;
						}
						predicateSatisfied = status == 1;
					}
				} catch (RuntimeException | Error failure) {
					cursorFailure = failure;
					throw failure;
				} finally {
					slot[0] = null;
					KernelRuntime.closeCursor(cursor, cursorFailure);
				}
				// Same NODE_ANY early end as the domain form.
				if (predicateSatisfied && probe.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
					return false;
				}
			}
			return false;
		};
	}

	/// Walks one batch of resolved wildcard runs. Returns 2 when the downstream stopped early, 1 when an
	/// any-demand found its first match, and 0 otherwise.
	private int runWildcardSipBatch(LmdbNativeKernelIr.Node producer,
			NativeLmdbQuerySource.WildcardAdjacency wildcard, long[] keys, int keyOffset,
			int count, long[] handles, int predicateOrdinal, LmdbWildcardPhysicalDemand.Demand demand,
			int keyCol, int predicateCol, int valueCol, int ctxCol, LmdbNativeKernelIr.Operand ctxMatch,
			boolean ctxExcludeDefault, Op next) {
		// Context handling is on when any of the three context settings is present.
		boolean ctxActive = ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		for (int lane = 0; lane < count; lane++) {
			long run = handles[lane];
			// A refused plane is an error; it differs from an absent key.
			if (run == -2L) {
				throw new IllegalStateException("wildcard adjacency refused a SIP plane after kernel" +
						" bind");
			}
			if (run <= 0L) {
				continue;
			}
			long end = wildcard.size(run);
			v[keyCol] = keys[keyOffset + lane];
			// Counting tail: the run size goes straight into the aggregate as a multiplicity, e.g.
			// a run of 4 adds 4 to a kind-0 count, without running downstream.
			if (demand == LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
					&& wildcardMultiplicityTail(producer)) {
				v[predicateCol] = wildcard.predicateAt(predicateOrdinal);
				updateTerminalBy(end);
				continue;
			}
			// Presence demands test only whether the run has an accepted context, then run
			// downstream once for the run.
			if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
				if (ctxActive && !hasAcceptedWildcardSipContext(wildcard, run, end, ctxMatch,
						ctxExcludeDefault)) {
					continue;
				}
				// NODE_ANY leaves the predicate column untouched; the other presence demands bind
				// it.
				if (demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
					v[predicateCol] = wildcard.predicateAt(predicateOrdinal);
				}
				if (next.run()) {
					return 2;
				}
				// The any-demands report status 1 after their first row, which ends the plane in
				// the caller; PAIR_PRESENCE keeps going over the remaining lanes.
				if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
						|| demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY) {
					return 1;
				}
				continue;
			}
			// Other demands walk every row of the run with the predicate bound.
			v[predicateCol] = wildcard.predicateAt(predicateOrdinal);
			for (long runOffset = 0; runOffset < end; runOffset++) {
				poll();
				if (ctxActive) {
					long contextId = KernelRuntime.contextInSpan(wildcard, run, runOffset, contextSpan);
					if (!ctxAccepted(contextId, ctxMatch, ctxExcludeDefault)) {
						if (contextSpan.hasCommonContext()) {
							runOffset = Math.max(runOffset, contextSpan.end() - 1L);
						}
						continue;
					}
					if (ctxCol >= 0) {
						v[ctxCol] = contextId;
					}
				}
				// Only PAYLOAD demand writes the neighbour value.
				if (demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
					v[valueCol] = ctxActive ? wildcard.neighborInContextSpan(run, runOffset) :
							wildcard.neighborAt(run, runOffset);
				}
				if (next.run()) {
					return 2;
				}
			}
		}
		return 0;
	}

	/// Whether a pair-multiplicity wildcard is the last pipeline node and the aggregate needs neither its value nor
	/// its context column, so a run can be counted by its size alone.
	private boolean wildcardMultiplicityTail(LmdbNativeKernelIr.Node producer) {
		// The producer must be the last node of the top-level pipeline of an aggregate kernel.
		if (aggregate == null || kernel.pipeline.isEmpty()
				|| kernel.pipeline.get(kernel.pipeline.size() - 1) != producer) {
			return false;
		}
		int valueCol;
		int ctxCol;
		// Only a PAIR_MULTIPLICITY wildcard without context handling qualifies.
		if (producer instanceof LmdbNativeKernelIr.SipDomainWildcard wildcard
				&& wildcard.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
				&& !wildcard.ctxActive()) {
			valueCol = wildcard.valueCol;
			ctxCol = wildcard.ctxCol;
		} else if (producer instanceof LmdbNativeKernelIr.SipKeyWildcard wildcard
				&& wildcard.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
				&& !wildcard.ctxActive()) {
			valueCol = wildcard.valueCol;
			ctxCol = wildcard.ctxCol;
		} else {
			return false;
		}
		// Group columns and counted columns must not be the value or context columns, because this
		// mode never writes them.
		for (int groupCol : aggregate.groupCols) {
			if (groupCol == valueCol || groupCol == ctxCol) {
				return false;
			}
		}
		for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
			if (output.kind != 0 && (output.kind != 1 || output.col == valueCol
					|| output.col == ctxCol)) {
				return false;
			}
		}
		return true;
	}

	private boolean hasAcceptedWildcardSipContext(NativeLmdbQuerySource.WildcardAdjacency wildcard, long run,
			long end, LmdbNativeKernelIr.Operand ctxMatch, boolean ctxExcludeDefault) {
		// Returns at the first row with an accepted context; rows are checked one by one without
		// span skipping.
		for (long runOffset = 0; runOffset < end; runOffset++) {
			poll();
			if (ctxAccepted(KernelRuntime.contextInSpan(wildcard, run, runOffset, contextSpan),
					ctxMatch, ctxExcludeDefault)) {
				return true;
			}
		}
		return false;
	}

	private long[] scanBuffer(int scan) {
		// One buffer per scan id, allocated on first use and reused by later activations,
		// including EnumerateTerms on the same scan.
		long[] buffer = scanBuffers[scan];
		if (buffer == null) {
			buffer = new long[1024]; // 256 rows of four packed terms
			scanBuffers[scan] = buffer;
		}
		return buffer;
	}

	private Op buildScanQuad(LmdbNativeKernelIr.ScanQuad scan, Op next) {
		// Terms are read on each activation, so the scan reopens under the current row's bindings.
		return () -> {
			long t0 = scan.terms[0] == null ? -1L : read(scan.terms[0]);
			long t1 = scan.terms[1] == null ? -1L : read(scan.terms[1]);
			long t2 = scan.terms[2] == null ? -1L : read(scan.terms[2]);
			long t3 = scan.terms[3] == null ? -1L : read(scan.terms[3]);
			// Null term operands become -1, an open position in the scan.
			KernelQuadCursor cur = context.scanner.open(scan.scan, t0, t1, t2, t3);
			Throwable failure = null;
			try {
				long[] buffer = scanBuffer(scan.scan);
				int n;
				// fill returns up to 256 rows of four terms; cancellation is checked once per
				// batch.
				while ((n = cur.fill(buffer, 256)) > 0) {
					KernelRuntime.checkCancelled(cancel);
					for (int i = 0; i < n; i++) {
						// copy each of the row's four terms into its output column, if it has one
						for (int position = 0; position < 4; position++) {
							int col = scan.outCols[position];
							if (col >= 0) {
								v[col] = buffer[i * 4 + position];
							}
						}
						if (next.run()) {
							return true;
						}
					}
				}
				return false;
			} catch (RuntimeException | Error problem) {
				failure = problem;
				throw problem;
			} finally {
				// The cursor is closed on every exit, with any failure passed along so the close
				// can attach to it.
				KernelRuntime.closeScanCursor(cur, failure);
			}
		};
	}

	private long guardScalar(LmdbNativeKernelIr.Operand operand, long[] prefix,
			LmdbNativeKernelIr.FactorCountGuards spec) {
		// A guard operand with a position reads from the prefix of factor values; any other
		// operand reads from the row.
		int position = spec.position(operand);
		return position < 0 ? read(operand) : prefix[position];
	}

	private long[] guardColumn(LmdbNativeKernelIr.Operand operand, long[][] columns,
			LmdbNativeKernelIr.FactorCountGuards spec) {
		// Operands without a position get no column; filter hands both the column and the scalar
		// to KernelIdMasks.
		int position = spec.position(operand);
		return position < 0 ? null : columns[position];
	}

	private PullStage pullProbeClose(LmdbNativeKernelIr.ProbeClose close) {
		// Pull form of the close probe: reset counts the matching edges once, and advance yields
		// that many rows without writing any column.
		final NativeLmdbQuerySource.RunView view = close.dynamic
				? context.dynamicAdjacencies[close.adjacency]
				: context.adjacencies[close.adjacency];
		return new PullStage(close, PullReset.PRESERVES_ROW) {
			long remaining;

			@Override
			void reset() {
				// remaining starts at 0, so every early return below leaves the stage empty.
				remaining = 0L;
				final long key = read(close.key);
				final long target = read(close.target);
				// -1 marks an unbound operand
				if (key == -1L || target == -1L) {
					return;
				}
				final long run;
				if (close.dynamic) {
					final long predicate = read(close.predicate);
					if (predicate == -1L) {
						return;
					}
					run = context.dynamicAdjacencies[close.adjacency].runFor(key, predicate);
					// -2 marks a lookup the adjacency refused
					if (run == -2L) {
						throw new IllegalStateException(
								"dynamic adjacency refused a runtime predicate after kernel bind");
					}
				} else {
					run = context.adjacencies[close.adjacency].find(key);
				}
				if (run <= 0L) {
					return;
				}
				final long end = view.size(run);
				// -1 as start stands for "no seek position" and leads to the full scan.
				final long start = close.seek ? view.lowerBound(run, 0L, target, 0L) : -1L;
				if (start >= 0L) {
					for (long i = start; i < end && view.neighborAt(run, i) == target; i++) {
						poll();
						remaining++;
					}
				} else {
					for (long i = 0L; i < end; i++) {
						poll();
						if (view.neighborAt(run, i) == target) {
							remaining++;
						}
					}
				}
				// Without multiplicity at most one row is produced. E.g. 3 parallel edges give 3
				// rows with multiplicity and 1 without.
				if (!close.multiplicity && remaining > 1L) {
					remaining = 1L;
				}
			}

			@Override
			boolean advance() {
				if (remaining == 0L) {
					return false;
				}
				poll();
				remaining--;
				// exhausted is set with the last row, so the pipeline does not ask again.
				exhausted = remaining == 0L;
				return true;
			}
		};
	}

	private PullStage pullEnumeratePredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate) {
		// The wildcard form is a different walk over predicate planes and has its own stage.
		if (enumerate.wildcard) {
			return pullEnumerateWildcardPredicates(enumerate);
		}
		final NativeLmdbQuerySource.NodePredicates predicates = context.nodePredicates[enumerate.view];
		return new PullStage(enumerate, PullReset.PRESERVES_ROW) {
			NativeLmdbQuerySource.NodePredicates.PredicateRowCursor cursor;
			long run;
			long predicate;
			long position;
			long end;

			@Override
			void reset() {
				end = 0L;
				position = 0L;
				final long key = read(enumerate.key);
				// An unbound key leaves cursor null and the stage empty; a bound key the
				// projection refuses is an error.
				cursor = key == -1L ? null : predicates.openRow(key);
				if (key != -1L && cursor == null) {
					throw new IllegalStateException(
							"node-predicate projection refused a node after kernel bind");
				}
			}

			@Override
			boolean advance() {
				// Outer level: one predicate and its run per cursor advance. Inner level: the
				// neighbours of that run.
				while (cursor != null) {
					while (position < end) {
						poll();
						final long at = position++;
						if (enumerate.ctxActive()) {
							final long ctx = KernelRuntime.contextInSpan(predicates, run, at, contextSpan);
							if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (enumerate.ctxCol >= 0) {
								v[enumerate.ctxCol] = ctx;
							}
						}
						// The predicate is written with each row because this stage's restore may
						// have put the snapshot value back.
						v[enumerate.predicateCol] = predicate;
						v[enumerate.valueCol] = enumerate.ctxActive()
								? predicates.neighborInContextSpan(run, at)
								: predicates.neighborAt(run, at);
						return true;
					}
					// Loading a run writes the predicate at once and starts the inner walk at
					// offset 0.
					if (!cursor.advance()) {
						return false;
					}
					predicate = cursor.predicate();
					v[enumerate.predicateCol] = predicate;
					run = cursor.runHandle();
					end = predicates.size(run);
					position = 0L;
				}
				return false;
			}

			@Override
			void release() {
				// Cleared before closing so that a failing close cannot leave a stale reference.
				final NativeLmdbQuerySource.NodePredicates.PredicateRowCursor owned = cursor;
				cursor = null;
				KernelRuntime.closeCursor(owned, null);
			}
		};
	}

	private PullStage pullEnumerateWildcardPredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate) {
		// Looks up the bound key in each predicate plane in turn, yielding the neighbours of each
		// found run; an optional target keeps only neighbours equal to it.
		final NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[enumerate.view];
		final long[] keys = new long[1];
		final long[] runs = new long[1];
		return new PullStage(enumerate, PullReset.PRESERVES_ROW) {
			int predicateOrdinal;
			long key;
			long target;
			long run;
			long position;
			long end;

			@Override
			void reset() {
				predicateOrdinal = 0;
				end = 0L;
				position = 0L;
				key = read(enumerate.key);
				target = enumerate.target == null ? -1L : read(enumerate.target);
				// An unbound key, or a target operand that is unbound, skips every plane by
				// starting the ordinal at the plane count.
				if (key == -1L || enumerate.target != null && target == -1L) {
					predicateOrdinal = wildcard.predicateCount();
				}
			}

			@Override
			boolean advance() {
				for (; ; ) {
					if (position < end) {
						poll();
						final long at = position++;
						if (enumerate.ctxActive()) {
							final long ctx = KernelRuntime.contextInSpan(wildcard, run, at, contextSpan);
							if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (enumerate.ctxCol >= 0) {
								v[enumerate.ctxCol] = ctx;
							}
						}
						final long neighbor = enumerate.ctxActive()
								? wildcard.neighborInContextSpan(run, at)
								: wildcard.neighborAt(run, at);
						if (enumerate.target != null && neighbor != target) {
							continue;
						}
						// predicateOrdinal was advanced past the bound plane when its run was
						// loaded, hence the -1.
						v[enumerate.predicateCol] = wildcard.predicateAt(predicateOrdinal - 1);
						if (enumerate.valueCol >= 0) {
							v[enumerate.valueCol] = neighbor;
						}
						return true;
					}
					if (predicateOrdinal >= wildcard.predicateCount()) {
						return false;
					}
					final int current = predicateOrdinal++;
					poll();
					// Binding changes the view to the next plane before the key is looked up in
					// it.
					wildcard.bind(current);
					keys[0] = key;
					// Single-key batch lookup through reused one-element arrays.
					wildcard.findBatch(keys, 0, 1, runs, 0);
					run = runs[0];
					if (run == -2L) {
						throw new IllegalStateException(
								"wildcard adjacency refused a node after kernel bind");
					}
					// A key absent from this plane moves on to the next plane.
					if (run <= 0L) {
						continue;
					}
					end = wildcard.size(run);
					position = 0L;
				}
			}
		};
	}

	private PullStage pullEnumerateWildcard(LmdbNativeKernelIr.EnumerateWildcard enumerate) {
		// Binds each predicate plane, walks its keys with a key cursor and each key's run; the
		// cursor is closed before the next plane is bound.
		final NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[enumerate.view];
		return new PullStage(enumerate, PullReset.PRESERVES_ROW) {
			int predicateOrdinal;
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
			long key;
			long position;
			long end;

			@Override
			void reset() {
				predicateOrdinal = 0;
				end = 0L;
				position = 0L;
				cursor = null;
			}

			@Override
			boolean advance() {
				for (; ; ) {
					// Rows come from the current key's run while any remain.
					if (cursor != null && position < end) {
						poll();
						final long at = position++;
						if (enumerate.ctxActive()) {
							final long ctx = KernelRuntime.contextInSpan(cursor, at, contextSpan);
							if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (enumerate.ctxCol >= 0) {
								v[enumerate.ctxCol] = ctx;
							}
						}
						v[enumerate.keyCol] = key;
						v[enumerate.predicateCol] = wildcard.predicateAt(predicateOrdinal - 1);
						v[enumerate.valueCol] = enumerate.ctxActive()
								? cursor.neighborInContextSpan(at)
								: cursor.neighborAt(at);
						return true;
					}
					// A spent run advances the key cursor; a spent cursor is closed before moving
					// on to the next plane.
					if (cursor != null) {
						if (cursor.advance()) {
							key = cursor.key();
							end = cursor.runSize();
							position = 0L;
							continue;
						}
						final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor owned = cursor;
						cursor = null;
						KernelRuntime.closeCursor(owned, null);
					}
					if (predicateOrdinal >= wildcard.predicateCount()) {
						return false;
					}
					final int current = predicateOrdinal++;
					poll();
					wildcard.bind(current);
					cursor = wildcard.openKeyRunCursor();
					if (cursor == null) {
						throw new IllegalStateException("wildcard plane refused key enumeration after bind");
					}
					// A plane without keys moves straight on to the next plane.
					if (!cursor.advance()) {
						continue;
					}
					key = cursor.key();
					end = cursor.runSize();
					position = 0L;
				}
			}

			@Override
			void release() {
				final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor owned = cursor;
				cursor = null;
				KernelRuntime.closeCursor(owned, null);
			}
		};
	}

	private PullStage pullSipDomainProbe(LmdbNativeKernelIr.SipDomainProbe probe) {
		// The adjacency and the domain slice are captured once when the stage is built.
		final NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.probeAdjacency];
		final long[] domain = context.keyDomains[probe.domain];
		final int domainOffset = context.keyDomainOffsets[probe.domain];
		final int domainLength = context.keyDomainLengths[probe.domain];
		final long[] handles = new long[256];
		// Registers a batch-probe telemetry site during pull building too, so counters exist for
		// it after bind.
		final int site = registerSipBatchProbe(probe);
		return new PullStage(probe, PullReset.PRESERVES_ROW) {
			// Three nested positions: domainPosition over the domain in batches of up to 256 keys,
			// lane within the current batch's handles, and position within the current run.
			int domainPosition;
			int batchBase;
			int batchCount;
			int lane;
			long run;
			long position;
			long end;

			@Override
			void reset() {
				lane = 0;
				batchCount = 0;
				batchBase = 0;
				domainPosition = 0;
				run = -1L;
				end = 0L;
				position = 0L;
			}

			@Override
			boolean advance() {
				for (; ; ) {
					if (run > 0L && position < end) {
						poll();
						final long at = position++;
						if (probe.ctxActive()) {
							final long ctx = KernelRuntime.contextInSpan(adjacency, run, at, contextSpan);
							if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (probe.ctxCol >= 0) {
								v[probe.ctxCol] = ctx;
							}
						}
						// lane was advanced when this run was taken, so batchBase + lane - 1
						// recovers the domain key that owns the run.
						v[probe.keyCol] = domain[domainOffset + batchBase + lane - 1];
						v[probe.valueCol] = probe.ctxActive()
								? adjacency.neighborInContextSpan(run, at)
								: adjacency.neighborAt(run, at);
						return true;
					}
					// The next handle of the batch; non-positive handles are keys with no run and
					// are skipped.
					if (lane < batchCount) {
						run = handles[lane++];
						if (run <= 0L) {
							continue;
						}
						end = adjacency.size(run);
						position = 0L;
						continue;
					}
					// When the domain is used up, the stage is done.
					if (domainPosition >= domainLength) {
						return false;
					}
					// E.g. a domain of 300 keys gives batches at base 0 of 256 keys and at base
					// 256 of 44 keys.
					batchBase = domainPosition;
					batchCount = Math.min(256, domainLength - domainPosition);
					domainPosition += batchCount;
					lane = 0;
					poll();
					// Each new batch is resolved in one call before its lanes are walked.
					final int found = adjacency.findBatch(
							domain, domainOffset + batchBase, batchCount, handles, 0);
					if (telemetry) {
						sipBatchTests[site] += batchCount;
						sipBatchRejects[site] += batchCount - found;
					}
				}
			}
		};
	}

	private PullStage pullSipKeyProbe(LmdbNativeKernelIr.SipKeyProbe probe) {
		// Keys come from a key cursor over one adjacency and are probed in batches against
		// another.
		final NativeLmdbQuerySource.NativeAdjacency domain = context.adjacencies[probe.domainAdjacency];
		final NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.probeAdjacency];
		// The slot lets close() reach the key cursor this stage has open.
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		final long[] keys = new long[256];
		final long[] handles = new long[256];
		final int site = registerSipBatchProbe(probe);
		return new PullStage(probe, PullReset.PRESERVES_ROW) {
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
			int batchCount;
			int lane;
			long run;
			long position;
			long end;

			@Override
			void reset() {
				lane = 0;
				batchCount = 0;
				run = -1L;
				end = 0L;
				position = 0L;
				// The key cursor is opened on reset and parked in the slot; a null cursor yields
				// no rows.
				cursor = domain.openKeyRunCursor();
				slot[0] = cursor;
			}

			@Override
			boolean advance() {
				for (; ; ) {
					if (run > 0L && position < end) {
						poll();
						final long at = position++;
						if (probe.ctxActive()) {
							final long ctx = KernelRuntime.contextInSpan(adjacency, run, at, contextSpan);
							if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (probe.ctxCol >= 0) {
								v[probe.ctxCol] = ctx;
							}
						}
						// The key whose run is being walked is the one at lane - 1, because lane
						// advanced when the run was taken.
						v[probe.keyCol] = keys[lane - 1];
						v[probe.valueCol] = probe.ctxActive()
								? adjacency.neighborInContextSpan(run, at)
								: adjacency.neighborAt(run, at);
						return true;
					}
					if (lane < batchCount) {
						run = handles[lane++];
						if (run <= 0L) {
							continue;
						}
						end = adjacency.size(run);
						position = 0L;
						continue;
					}
					if (cursor == null) {
						return false;
					}
					// A batch of up to 256 keys; 0 means the key cursor is used up.
					batchCount = cursor.fillKeys(keys, 0, 256);
					if (batchCount == 0) {
						return false;
					}
					lane = 0;
					poll();
					final int found = adjacency.findBatch(keys, 0, batchCount, handles, 0);
					if (telemetry) {
						sipBatchTests[site] += batchCount;
						sipBatchRejects[site] += batchCount - found;
					}
				}
			}

			@Override
			void release() {
				// Cleared from both the field and the slot before closing, so close() cannot reach
				// it a second time.
				final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor owned = cursor;
				cursor = null;
				slot[0] = null;
				KernelRuntime.closeCursor(owned, null);
			}
		};
	}

	/**
	 * Guards close against running twice and makes fill return nothing after close.
	 */
	private boolean closed;
	/**
	 * Demand-driven row pipeline; null for push execution.
	 */
	private PullPipeline pullRows;
	/**
	 * Rows accepted after DISTINCT in pull mode, compared against the offset and the cutoff.
	 */
	private long pullAccepted;
	/**
	 * Set once the pull pipeline ran dry, hit the cutoff or was closed.
	 */
	private boolean pullDone;

	@Override
	/// Releases cursors, scratch buffers and memory charges.
	public void close() {
		// Idempotent.
		if (closed) {
			return;
		}
		// Set first, so a failure later in close cannot lead to a second pass.
		closed = true;
		// The group sink is closed before anything else.
		Throwable failure = KernelRuntime.closeResource(groupSink, null);
		groupSink = null;
		try {
			// Telemetry is reported while the counters still exist; they are dropped further down.
			fireCloseTelemetry();
		} catch (RuntimeException | Error problem) {
			if (failure == null) {
				failure = problem;
			} else {
				failure.addSuppressed(problem);
			}
		}
		// Each resource is closed even if an earlier one failed; failures are threaded through
		// closeResource and rethrown once at the end.
		if (pullRows != null) {
			failure = KernelRuntime.closeResource(pullRows, failure);
			pullRows = null;
		}
		// Projection programs close their cursors and reusable owners.
		for (ProjectionProgram program : projectionPrograms) {
			failure = KernelRuntime.closeResource(program::close, failure);
		}
		projectionPrograms.clear();
		// Bound-run cursors opened by probes are closed here, not per activation.
		for (NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor : boundCursors) {
			failure = KernelRuntime.closeResource(cursor, failure);
		}
		boundCursors.clear();
		boundCursorSites.clear();
		for (KernelExpansionCursors.Intersection cursor : intersectionCursors) {
			failure = KernelRuntime.closeResource(cursor, failure);
		}
		intersectionCursors.clear();
		// Slots still holding a key cursor belong to an operator whose run did not reach its own
		// finally.
		for (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot : activeKeyCursors) {
			failure = KernelRuntime.closeResource(slot[0], failure);
			slot[0] = null;
		}
		// Close each plan cursor together with its context plan.
		if (planCursors != null) {
			// Each plan cursor slot is closed along with the context's plan of the same index.
			for (int p = 0; p < planCursors.length; p++) {
				failure = KernelRuntime.closeResource(planCursors[p], failure);
				planCursors[p] = null;
				if (context != null) {
					failure = KernelRuntime.closeResource(context.plans[p], failure);
				}
			}
		}
		activeKeyCursors.clear();
		failure = KernelRuntime.closeResource(orderedRows, failure);
		orderedRows = null;
		failure = KernelRuntime.closeResource(dedup, failure);
		dedup = null;
		// Per-group hash sets are closed one by one and cleared.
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
		// Whatever aggregate bytes are still recorded are released in one call before the memory
		// handle itself is closed.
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
		// Dropping the references ends this bind; a later bind builds everything again.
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
		// The site lists are cleared so the next build registers fresh sites.
		filterSites.clear();
		sipFilterSites.clear();
		sipDrivenSites.clear();
		implicitSipDrivenSites.clear();
		sipBatchProbeSites.clear();
		// The accumulated failure, if any, is rethrown only after everything was released.
		KernelRuntime.rethrowCloseFailure(failure);
	}

	/// Whether every node of the chain, recursively through unions, left groups and lexical left
	/// joins, can run in pull mode; wildcard enumerations qualify only with payload demand.
	private static boolean pullSupported(List<LmdbNativeKernelIr.Node> nodes) {
		// Union, LeftGroup and LexicalFrameLeftJoin qualify only through their nested pipelines.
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
			// Nodes on this list are accepted; any other node gets a second chance below only as a
			// wildcard kind with PAYLOAD demand.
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
				// Wildcard kinds have pull stages only under PAYLOAD demand.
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
		if (emit.mods.limit == 0) {
			pullDone = true;
			pullRows.close();
			return 0;
		}
		// Cancellation is checked once per fill call, in addition to the per-advance ticks.
		KernelRuntime.checkCancelled(cancel);
		int written = 0;
		while (written < maxRows) {
			// Cap reached: e.g. OFFSET 2 LIMIT 3 gives a cap of 5 accepted rows, and the pipeline
			// is closed early.
			if (emitCutoffCap >= 0 && pullAccepted >= emitCutoffCap) {
				// Cap reached: close the source early.
				pullDone = true;
				pullRows.close();
				break;
			}
			// A pipeline that runs dry is closed at once so its cursors are released before the
			// caller stops pulling.
			if (!pullRows.next()) {
				pullDone = true;
				pullRows.close();
				break;
			}
			// Duplicates are skipped before they count toward the offset or the cap.
			if (!prepareEmitRow()) {
				continue;
			}
			// Accepted rows before the offset are consumed but not copied. E.g. with OFFSET 2,
			// accepted positions 0 and 1 are skipped and 2, 3 and 4 are written.
			final long position = pullAccepted++;
			if (position < emit.mods.offset) {
				continue;
			}
			// Rows are packed at stride into the caller's buffer.
			System.arraycopy(rowScratch, 0, into, written * stride, stride);
			written++;
		}
		return written;
	}
	/**
	 * Next free slot in leftGroupFlags; buildLeftGroup hands slots out and bindOpen resets the
	 * counter.
	 */
	private int nextLeftGroupId;

	/// One fused operator: runs the pipeline suffix it owns and returns whether the downstream asked to stop early.
	@FunctionalInterface
	private interface Op {

		/**
		 * Returning true means downstream asked to stop; the caller must return true without
		 * producing more rows.
		 */
		boolean run();
	}

    /**
     * Opens the bound plan and continues the pipeline once per returned row. In weighted mode each row's multiplicity
     * goes straight to the terminal count. Afterwards the output columns are reset to the plan's inputs, or to
     * {@code -1} where a column has no input.
     */
    private Op buildPlanRows(LmdbNativeKernelIr.PlanRows pr, Op next) {
        final int n = pr.outCols.length;
        // Weighted mode applies when the kernel lets plan weights feed the count terminal
        // directly.
        final boolean weighted = LmdbNativeKernelIr.weightedPlanCount(kernel);
        // Weight buffer matching one 256-row fill.
        final long[] bagWeights = weighted ? new long[256] : null;
        return () -> {
            // Inputs are set from the row on every activation before the plan is opened.
            KernelPlan plan = context.plans[pr.plan];
            for (int i = 0; i < pr.inputs.length; i++) {
                plan.setInput(i, read(pr.inputs[i]));
            }
            KernelPlan.Cursor cursor = plan.open();
            // The slot exposes the open cursor to close() while this activation runs.
            planCursors[pr.plan] = cursor;
            long[] buffer = planBuffers[pr.plan];
            // The row buffer is allocated on first use per plan and reused; width is the number of
            // output columns, at least 1.
            if (buffer == null) {
                buffer = new long[256 * Math.max(n, 1)];
                planBuffers[pr.plan] = buffer;
            }
            Throwable thrown = null;
            try {
                int got;
                while (true) {
                    // fillWeighted also fills one weight per row; a non-positive return ends the
                    // loop.
                    got = weighted
                            ? cursor.fillWeighted(buffer, bagWeights, 256)
                            : cursor.fill(buffer, 256);
                    if (got <= 0) {
                        break;
                    }
                    poll();
                    for (int i = 0; i < got; i++) {
                        for (int j = 0; j < n; j++) {
                            v[pr.outCols[j]] = buffer[i * n + j];
                        }
                        // In weighted mode each row's weight goes to the terminal count and
                        // downstream is not run.
                        if (weighted) {
                            long multiplicity = bagWeights[i];
                            if (multiplicity <= 0L) {
                                throw new IllegalStateException("nonpositive plan multiplicity");
                            }
                            updateTerminalBy(multiplicity);
                            continue;
                        }
                        if (next.run()) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (RuntimeException | Error e) {
                thrown = e;
                throw e;
            } finally {
                // The finally resets the plan's output columns to the values of the plan inputs
                // they mirror, or -1, so the row no longer shows the last plan row.
                planCursors[pr.plan] = null;
                try {
                    KernelRuntime.closePlanCursor(cursor, thrown);
                } finally {
                    for (int planCol : pr.outCols) {
                        int input = pr.inputForColumn(planCol);
                        v[planCol] = input < 0 ? -1L : plan.input(input);
                    }
                }
            }
        };
    }

    /**
     * N-way intersection over the bound adjacencies: each common value continues the pipeline.
     */
    private Op buildIntersect(LmdbNativeKernelIr.Intersect it, Op next) {
        return buildIntersect(it, next, false);
    }

    /**
     * When {@code discountGroup} is set, groups are counted into the terminal instead of running the rest of the
     * pipeline.
     */
    private Op buildIntersect(LmdbNativeKernelIr.Intersect it, Op next, boolean discountGroup) {
        // Views are resolved once when the operator is built.
        NativeLmdbQuerySource.NativeAdjacency[] adjs = new NativeLmdbQuerySource.NativeAdjacency[it.adjacencies.length];
        for (int i = 0; i < adjs.length; i++) {
            adjs[i] = context.adjacencies[it.adjacencies[i]];
        }
        // The intersection cursor is created once and rebound per activation; intersectionCursors
        // lets close() release it.
        KernelExpansionCursors.Intersection intersection = new KernelExpansionCursors.Intersection(adjs, cancel);
        intersectionCursors.add(intersection);
        // The whole-count tail applies only in counting mode and when the kernel allows it.
        boolean aggregateMultiCount = discountGroup
                && LmdbNativeKernelIr.intersectionTotalCountTail(kernel);
        return () -> {
            // Keys are read from the row on every activation before bind.
            for (int i = 0; i < adjs.length; i++) {
                intersection.key(i, read(it.keys[i]));
            }
            intersection.bind();
            // One call counts every remaining common value into the terminal.
            if (aggregateMultiCount) {
                updateTerminalBy(intersection.countRemainingGroups());
                return false;
            } else if (discountGroup) {
                // Counting mode: each common value is counted once, weighted by its group
                // multiplicity when some output observes it.
                while (intersection.nextGroup()) {
                    v[it.valueCol] = intersection.value();
                    boolean multiColumnProjection = false;
                    for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
                        if (output.kind == 0
                                || KernelHooks.isBoundValue(hooks, v[output.col])) {
                            multiColumnProjection = true;
                            break;
                        }
                    }
                    updateTerminalBy(multiColumnProjection
                            ? intersection.groupMultiplicity()
                            : 1L);
                }
                return false;
            } else {
                // Ordinary mode: each common value continues the pipeline.
                while (intersection.next()) {
                    v[it.valueCol] = intersection.value();
                    if (next.run()) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Left-probes the adjacency by an already-bound key: each matching value continues the pipeline; if there is none,
     * or the key is unbound, the column is bound to {@code -1} and the pipeline continues exactly once.
     */
    private Op buildLeftProbe(LmdbNativeKernelIr.LeftProbe lx, Op next) {
        NativeLmdbQuerySource.NativeAdjacency adj = context.adjacencies[lx.adjacency];
        return () -> {
            boolean matched = false;
            long k = read(lx.key);
            // The adjacency's find gives the key's run handle; a non-positive handle means no
            // neighbours.
            if (k != -1L) {
                long rh = adj.find(k);
                if (rh > 0) {
                    long deg = adj.size(rh);
                    for (long a = 0; a < deg; a++) {
                        poll();
                        v[lx.valueCol] = adj.neighborAt(rh, a);
                        matched = true;
                        if (next.run()) {
                            return true;
                        }
                    }
                }
            }
            // No neighbour or unbound key: one padded row with -1 continues the pipeline.
            if (!matched) {
                v[lx.valueCol] = -1L;
                return next.run();
            }
            return false;
        };
    }

    private Op buildPathExpand(LmdbNativeKernelIr.PathExpand path, Op next) {
        return () -> {
            long[] contexts = new long[path.contexts.length];
            for (int i = 0; i < contexts.length; i++) {
                contexts[i] = read(path.contexts[i]);
            }
            // A fresh search per activation, built from contexts and the source read at that time.
            try (KernelExpansionCursors.Path search = new KernelExpansionCursors.Path(
                    context.adjacencies[path.adjacency], read(path.source),
                    path.minHops, contexts, cancel)) {
                while (search.next()) {
                    v[path.dstCol] = search.value();
                    if (next.run()) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * OPTIONAL group: runs the arm (or replays its memoized rows); if no row came through, the saved columns are
     * restored, the group's own columns are reset to {@code -1}, and the pipeline continues exactly once.
     */
    private Op buildLeftGroup(LmdbNativeKernelIr.LeftGroup lg, Op next, boolean discountCandidateGroups) {
        // Slot in leftGroupFlags unique to this built group.
        final int slot = nextLeftGroupId++;
        // Columns padded with -1 when the arm yields nothing.
        final int[] leaves = lg.resetColumns();
        // Columns restored when the arm yields nothing; their values are saved at the start of
        // each activation.
        final int[] backed = lg.restoreColumns();
        final long[] saved = new long[backed.length];
        final KernelOptionalReplay memo = LmdbNativeOptionalReplay.create(
                lg,
                kernel,
                optionalReplayBudget);
        // The arm's continuation marks a match, records the row for replay and continues the
        // pipeline.
        final Op arm = build(lg.arm, 0, () -> {
            leftGroupFlags[slot] = true;
            if (memo != null) {
                memo.record(v);
            }
            return next.run();
        }, discountCandidateGroups);
        return () -> {
            for (int i = 0; i < backed.length; i++) {
                saved[i] = v[backed[i]];
            }
            // The flag is cleared at the start of each activation.
            leftGroupFlags[slot] = false;
            KernelOptionalReplay.Rows replay =
                    memo == null ? null : memo.open(v);
            if (replay != null) {
                if (telemetry) {
                    workCounters.recordOptionalArmReplay();
                }
                // A replay writes each recorded row into the row and continues the pipeline as if
                // the arm had produced it.
                for (int offset = 0; offset < replay.length();) {
                    poll();
                    offset = memo.replay(replay, offset, v);
                    leftGroupFlags[slot] = true;
                    if (next.run()) {
                        return true;
                    }
                }
            } else {
                if (telemetry) {
                    workCounters.recordOptionalArmOpen();
                    if (memo != null && memo.lastOpenBypassed()) {
                        workCounters.recordOptionalCacheBypass();
                    }
                }
                // A stop requested by downstream abandons the recording, which is incomplete at
                // that point.
                if (arm.run()) {
                    if (memo != null) {
                        memo.abandon();
                    }
                    return true;
                }
                // A run that ended normally completes the recording for later replays.
                if (memo != null) {
                    memo.complete();
                }
            }
            // No arm row: restore the saved columns, pad the group's columns and continue once.
            if (!leftGroupFlags[slot]) {
                for (int i = 0; i < backed.length; i++) {
                    v[backed[i]] = saved[i];
                }
                for (int c : leaves) {
                    v[c] = -1L;
                }
                return next.run();
            }
            return false;
        };
    }

    /**
     * Saves the outer problem frame, runs the left and then the OPTIONAL right side on a cleared frame, and emits a
     * padded row once when no compatible right row exists.
     */
    private Op buildLexicalFrameLeftJoin(LmdbNativeKernelIr.LexicalFrameLeftJoin lfx,
                                         Op next,
                                         boolean discountCandidateGroups) {
        // Outer values of the problem columns, saved on each activation.
        final long[] saved = new long[lfx.problemCols.length];
        // One-element holder the continuations use to signal that the right side produced a row.
        final boolean[] matched = new boolean[1];
        final int[] padCols = lfx.resetColumns();
        // The right continuation marks any row as a match, then drops rows that conflict with a
        // bound outer value.
        final Op right = build(lfx.right, 0, () -> {
            matched[0] = true;
            for (int i = 0; i < lfx.problemCols.length; i++) {
                long expected = saved[i];
                long actual = v[lfx.problemCols[i]];
                if (expected != -1L && actual != -1L && actual != expected) {
                    return false;
                }
            }
            // The outer values are put back for downstream and cleared again afterwards, so the
            // right side continues on a cleared frame.
            restoreLexicalFrame(lfx.problemCols, saved);
            boolean stop = next.run();
            clearLexicalFrame(lfx.problemCols);
            return stop;
        }, discountCandidateGroups);
        // For each left row the frame is cleared, the right side runs, and a padded row follows
        // when it produced nothing.
        final Op left = build(lfx.left, 0, () -> {
            matched[0] = false;
            clearLexicalFrame(lfx.problemCols);
            if (right.run()) {
                return true;
            }
            if (!matched[0]) {
                for (int c : padCols) {
                    v[c] = -1L;
                }
                restoreLexicalFrame(lfx.problemCols, saved);
                boolean stop = next.run();
                clearLexicalFrame(lfx.problemCols);
                return stop;
            }
            return false;
        }, discountCandidateGroups);
        return () -> {
            // The outer problem values are saved and the frame is cleared before the left side
            // runs.
            for (int i = 0; i < lfx.problemCols.length; i++) {
                saved[i] = v[lfx.problemCols[i]];
            }
            clearLexicalFrame(lfx.problemCols);
            try {
                return left.run();
            } finally {
                // The outer values are restored on every exit, including exceptions.
                restoreLexicalFrame(lfx.problemCols, saved);
            }
        };
    }

    private void clearLexicalFrame(int[] columns) {
        for (int col : columns) {
            v[col] = -1L;
        }
    }

    private void restoreLexicalFrame(int[] columns, long[] saved) {
        for (int i = 0; i < columns.length; i++) {
            v[columns[i]] = saved[i];
        }
    }

    /**
     * Nested {@code EXISTS}: the inner pipeline stops at its first row; {@code negated} inverts the test.
     */
    private Op buildExists(LmdbNativeKernelIr.Exists ex, Op next) {
        // Built in boolean mode with a continuation returning true, so witness.run() returns true
        // at the first inner row.
        Op witness = build(ex.pipeline, 0, () -> true, true);
        return () -> {
            boolean any = witness.run();
            // negated inverts the witness test; downstream runs at most once per activation.
            if (ex.negated ? !any : any) {
                return next.run();
            }
            return false;
        };
    }

    /** Runs each branch in turn, resetting the union's columns to {@code -1} before each one. */
    private Op buildUnion(LmdbNativeKernelIr.Union union, Op next, boolean discountCandidateGroups) {
        int[] resetColumns = union.resetColumns();
        Op[] branches = new Op[union.branches.size()];
        for (int b = 0; b < branches.length; b++) {
            // Every branch ends in the same continuation op.
            branches[b] = build(union.branches.get(b), 0, next, discountCandidateGroups);
        }
        return () -> {
            for (Op branch : branches) {
                // Columns of earlier branches are cleared so they do not leak into the next
                // branch.
                for (int c : resetColumns) {
                    v[c] = -1L;
                }
                if (branch.run()) {
                    return true;
                }
            }
            return false;
        };
    }

    /** Drains the build pipeline into a fresh hash table, then continues the pipeline once. */
    private Op buildHashBuild(LmdbNativeKernelIr.HashBuild hashBuild, Op next) {
        // Scratch arrays are captured at build time, so allocateHashTables must run before
        // building.
        long[] keyScratch = hashKeyScratch[hashBuild.tableId];
        long[] payloadScratch = hashPayloadScratch[hashBuild.tableId];
        Op drain = build(hashBuild.pipeline, 0, () -> {
            for (int i = 0; i < hashBuild.keyCols.length; i++) {
                keyScratch[i] = v[hashBuild.keyCols[i]];
            }
            for (int i = 0; i < hashBuild.payloadCols.length; i++) {
                payloadScratch[i] = v[hashBuild.payloadCols[i]];
            }
            hashTables[hashBuild.tableId].add(keyScratch, payloadScratch);
            // Returning false drains the entire build side into the table.
            return false;
        }, false);
        return () -> {
            // A fresh table per activation, bounded by maxRows and charged to the context's
            // hash-build memory.
            hashTables[hashBuild.tableId] = new KernelRuntime.LongRowMap(hashBuild.keyCols.length,
                    hashBuild.payloadCols.length, hashBuild.maxRows, context.hashBuildMemory);
            // The drain's result is ignored; downstream runs once after the table is complete.
            drain.run();
            return next.run();
        };
    }

    /** Looks up the bound key in the hash table and continues the pipeline once per matching payload row. */
    private Op buildHashProbe(LmdbNativeKernelIr.HashProbe probe, Op next) {
        return () -> {
            long[] keyScratch = hashKeyScratch[probe.tableId];
            KernelRuntime.LongRowMap table = hashTables[probe.tableId];
            for (int i = 0; i < probe.keys.length; i++) {
                keyScratch[i] = read(probe.keys[i]);
            }
            // Walks the chain of rows sharing the key, copying each payload into the destination
            // columns.
            for (int m = table.lookup(keyScratch); m >= 0; m = table.next(m)) {
                poll();
                for (int j = 0; j < probe.dstCols.length; j++) {
                    v[probe.dstCols[j]] = table.payload(m, j);
                }
                if (next.run()) {
                    return true;
                }
            }
            return false;
        };
    }

    /** Hands the arguments to the engine's residual filter; counts tests and accepts when telemetry is on. */
    private Op buildFilterResidual(LmdbNativeKernelIr.FilterResidual residual, Op next) {
        int filterSite = telemetry ? registerFilterSite(residual) : -1;
        return () -> {
            // Arguments are staged into engine slots before the residual test reads them.
            for (int i = 0; i < residual.args.length; i++) {
                hooks.residualSlot(residual.engineSlots[i], read(residual.args[i]));
            }
            if (filterSite >= 0) {
                rfTest[filterSite] += 1L;
                factorCandidates += 1L;
            }
            // hooks.testResidual decides; telemetry counts the test before and the accept or
            // reject after.
            if (hooks.testResidual(residual.residualId)) {
                if (filterSite >= 0) {
                    rfAccept[filterSite] += 1L;
                }
                return next.run();
            }
            if (filterSite >= 0) {
                factorRejected += 1L;
            }
            return false;
        };
    }

    /** Continues the pipeline only when the filter node holds; counts tests and rejects when telemetry is on. */
    private Op buildFilterGuard(LmdbNativeKernelIr.Node node, Op next) {
        int filterSite = telemetry ? registerFilterSite(node) : -1;
        // A SIP site is registered only for a constant-membership filter tied to a key domain.
        int sipSite = telemetry && node instanceof LmdbNativeKernelIr.FilterInConstants
                && ((LmdbNativeKernelIr.FilterInConstants) node).domain >= 0
                ? registerSipFilter((LmdbNativeKernelIr.FilterInConstants) node) : -1;
        return () -> {
            if (filterSite >= 0) {
                rfTest[filterSite] += 1L;
                factorCandidates += 1L;
            }
            if (sipSite >= 0) {
                sipTest[sipSite] += 1L;
            }
            // testFilterCondition evaluates the node against the current row.
            if (testFilterCondition(node)) {
                if (filterSite >= 0) {
                    rfAccept[filterSite] += 1L;
                }
                return next.run();
            }
            if (filterSite >= 0) {
                factorRejected += 1L;
            }
            if (sipSite >= 0) {
                sipReject[sipSite] += 1L;
            }
            return false;
        };
    }

    private boolean testFilterCondition(LmdbNativeKernelIr.Node node) {
        // FilterValue is the final case, reached by a cast once no other kind matched.
        if (node instanceof LmdbNativeKernelIr.FilterCompareId compare) {
            long left = read(compare.left);
            long right = read(compare.right);
            return compare.negated ? left != right : left == right;
        }
        if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible entry) {
            long value = read(entry.value);
            // An unbound value (-1) is compatible with any constant.
            return value == -1L || value == context.constants[entry.constant];
        }
        if (node instanceof LmdbNativeKernelIr.FilterInConstants in) {
            // Membership in the listed constants, compared by id.
            long value = read(in.value);
            for (int index : in.constantIndices) {
                if (value == context.constants[index]) {
                    return true;
                }
            }
            return false;
        }
        if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned range) {
            long value = read(range.value);
            // Inclusive unsigned range; an unbound -1 compares as the largest unsigned value and
            // passes only when the high bound is also -1.
            return Long.compareUnsigned(value, context.constants[range.lowConstant]) >= 0
                    && Long.compareUnsigned(value, context.constants[range.highConstant]) <= 0;
        }
        if (node instanceof LmdbNativeKernelIr.FilterDateCompare date) {
            return KernelRuntime.testDateCompare(read(date.value), context.constants[date.constantIndex],
                    date.op, date.constantOnLeft, date.checkBound, hooks, date.filterId);
        }
        if (node instanceof LmdbNativeKernelIr.FilterFragmentCompare fragment) {
            return KernelRuntime.testOrderedCompare(read(fragment.value), context.constants[fragment.constantIndex],
                    fragment.op, fragment.constantOnLeft, hooks, fragment.filterId);
        }
        LmdbNativeKernelIr.FilterValue valueFilter = (LmdbNativeKernelIr.FilterValue) node;
        // Outcome bits from the page proof: bit 0 means "may pass"; exactly 1 means "always passes".
        if (valueFilter.reusable && valueFilter.pageProof != null && activeProjection != null) {
            // Reusable value filters with a page proof first consult the facts of the page being
            // projected.
            Integer pageFact = activeProjection.pageFacts.get(valueFilter);
            int outcomes = pageFact == null ? 7 : pageFact.intValue();
            // When no stored page fact is exactly 1, the id-based proof for the current row is
            // evaluated, if a reader exists.
            if (outcomes != 1) {
                IntUnaryOperator reader = activeProjection.idReaders.get(valueFilter);
                if (reader != null) {
                    outcomes = valueFilter.pageProof.evaluate(reader);
                }
            }
            // A proof that rules out passing rejects without calling the hooks; a proof of "always
            // passes" accepts.
            if ((outcomes & 1) == 0) {
                return false;
            }
            if (outcomes == 1) {
                return true;
            }
        }
        // Up to three arguments are passed; missing ones are -1.
        long a0 = valueFilter.args.length > 0 ? read(valueFilter.args[0]) : -1L;
        long a1 = valueFilter.args.length > 1 ? read(valueFilter.args[1]) : -1L;
        long a2 = valueFilter.args.length > 2 ? read(valueFilter.args[2]) : -1L;
        // Counted only when the filter hook is actually called.
        workCounters.recordValueFilter();
        return hooks.testFilter(valueFilter.filterId, a0, a1, a2);
    }

    private boolean ctxAccepted(long cand, LmdbNativeKernelIr.Operand target, boolean excludeDefault) {
        // excludeDefault rejects a context id of 0.
        if (excludeDefault && cand == 0L) {
            return false;
        }
        // Without a target operand any remaining context is accepted; otherwise it must equal the
        // operand's value.
        return target == null || cand == read(target);
    }

    private boolean streamingGroups() {
        // Streaming groups are chosen by the kernel's aggregate state mode.
        return kernel.aggregateStateMode == LmdbNativeKernelIr.Kernel.AggregateStateMode.STREAMING_GROUPS;
    }

    private KernelFactorPredicate countPredicate(LmdbNativeKernelIr.FactorCountGuards spec) {
        // Adapts the kernel's count guards to KernelFactorPredicate: test checks one guard against
        // a prefix of factor values, and filter applies the same guard to a batch through
        // KernelIdMasks and the selected array.
        return new KernelFactorPredicate() {
            @Override
            public int guardCount() {
                return spec.guards.length;
            }

            @Override
            public long dependencies(int guard) {
                return spec.dependencies[guard];
            }

            @Override
            public boolean test(int guard, long[] prefix) {
                // test handles the four guard kinds, with FilterInConstants as the final case.
                LmdbNativeKernelIr.Node node = spec.guards[guard];
                if (node instanceof LmdbNativeKernelIr.FilterCompareId filterCompare) {
                    long leftValue = guardScalar(filterCompare.left, prefix, spec);
                    long rightValue = guardScalar(filterCompare.right, prefix, spec);
                    return filterCompare.negated ? leftValue != rightValue : leftValue == rightValue;
                }
                if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible filterEntry) {
                    // Compatibility passes an unbound -1 as in testFilterCondition.
                    long value = guardScalar(filterEntry.value, prefix, spec);
                    return value == -1L || value == context.constants[filterEntry.constant];
                }
                if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned filterRange) {
                    long value = guardScalar(filterRange.value, prefix, spec);
                    return Long.compareUnsigned(value, context.constants[filterRange.lowConstant]) >= 0
                            && Long.compareUnsigned(value, context.constants[filterRange.highConstant]) <= 0;
                }
                LmdbNativeKernelIr.FilterInConstants filterIn = (LmdbNativeKernelIr.FilterInConstants) node;
                long value = guardScalar(filterIn.value, prefix, spec);
                for (int constant : filterIn.constantIndices) {
                    if (value == context.constants[constant]) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void filter(int guard, long[][] columns, long[] prefix, long[] selected, int size) {
                // filter mirrors test for a batch of size values, with each operand given both as
                // a column (or null) and as a scalar.
                LmdbNativeKernelIr.Node node = spec.guards[guard];
                if (node instanceof LmdbNativeKernelIr.FilterCompareId filterCompare) {
                    KernelIdMasks.compare(
                            guardColumn(filterCompare.left, columns, spec),
                            guardScalar(filterCompare.left, prefix, spec),
                            guardColumn(filterCompare.right, columns, spec),
                            guardScalar(filterCompare.right, prefix, spec),
                            filterCompare.negated,
                            selected,
                            size);
                } else if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible filterEntry) {
                    KernelIdMasks.compatible(guardColumn(filterEntry.value, columns, spec),
                            guardScalar(filterEntry.value, prefix, spec),
                            context.constants[filterEntry.constant],
                            selected,
                            size);
                } else if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned filterRange) {
                    KernelIdMasks.range(guardColumn(filterRange.value, columns, spec),
                            guardScalar(filterRange.value, prefix, spec),
                            context.constants[filterRange.lowConstant],
                            context.constants[filterRange.highConstant],
                            selected,
                            size);
                } else {
                    // FilterInConstants is the final case, reached by cast.
                    LmdbNativeKernelIr.FilterInConstants filterIn = (LmdbNativeKernelIr.FilterInConstants) node;
                    int[] indices = filterIn.constantIndices;
                    // Up to four constants; missing slots repeat the first one
                    KernelIdMasks.in4(guardColumn(filterIn.value, columns, spec),
                            guardScalar(filterIn.value, prefix, spec),
                            context.constants[indices[0]],
                            context.constants[indices[indices.length > 1 ? 1 : 0]],
                            context.constants[indices[indices.length > 2 ? 2 : 0]],
                            context.constants[indices[indices.length > 3 ? 3 : 0]],
                            selected,
                            size);
                }
            }
        };
    }

    private Op buildAggregateProjections() {
        // Aggregates directly over a plan's marginal cursor: each projection of plan columns feeds
        // its own aggregate channels with weights, without running a pipeline.
        LmdbNativeKernelIr.AggregateProjections spec = kernel.aggregateProjections;
        LmdbNativeKernelIr.PlanRows plan = spec.input;
        // columns[p] lists the plan output indices of projection p; exact[p] says whether its
        // weights are exact multiplicities.
        int[][] columns = spec.layout.columns();
        boolean[] exact = spec.layout.exactWeights();
        // channels[p] lists the aggregate outputs that projection p feeds.
        int[][] channels = new int[columns.length][];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = spec.layout.channels(i);
        }
        // Flat rows feed every output, so a channel list covering all of them is prepared once.
        int[] allChannels = new int[aggregate.outputs.length];
        for (int i = 0; i < allChannels.length; i++) {
            allChannels[i] = i;
        }
        // Bit c is set when plan output c is used by some projection; as a 64-bit mask it can hold
        // indices 0 to 63.
        long used = 0L;
        for (int[] projection : columns) {
            for (int column : projection) {
                used |= 1L << column;
            }
        }
        long demanded = used;
        // Bit c is set when plan output c is one of the aggregate's group columns.
        long groupMask = 0L;
        for (int c = 0; c < plan.outCols.length; c++) {
            for (int group : aggregate.groupCols) {
                if (plan.outCols[c] == group) {
                    groupMask |= 1L << c;
                }
            }
        }
        long groupedColumns = groupMask;
        // The single non-grouped column of each projection, or -1 if there is none or more than one
        int[] arguments = new int[columns.length];
        Arrays.fill(arguments, -1);
        // E.g. projection columns [0, 2, 3] with column 0 grouped have two ungrouped columns,
        // giving -1, while [0, 2] gives 2.
        for (int p = 0; p < columns.length; p++) {
            for (int c : columns[p]) {
                if ((groupedColumns & 1L << c) == 0L) {
                    if (arguments[p] != -1) {
                        arguments[p] = -1;
                        break;
                    }
                    arguments[p] = c;
                }
            }
        }
        return () -> {
            // The plan's inputs come from the row on every activation.
            KernelPlan bound = context.plans[plan.plan];
            for (int i = 0; i < plan.inputs.length; i++) {
                bound.setInput(i, read(plan.inputs[i]));
            }
            // The marginal cursor serves batches, either as flat rows with weights or per
            // projection.
            KernelMarginalCursor input = KernelMarginalCursor.open(bound, plan.outCols.length, columns, exact, cancel);
            Throwable failure = null;
            try {
                // Prefix partitions are allowed only when the aggregate permits them.
                boolean countPartitions = LmdbNativeKernelIr.permitsPrefixPartitions(aggregate);
                if (countPartitions) {
                    input.permitPrefixPartitions();
                }
                while (input.nextBatch()) {
                    // A flat batch writes only the demanded columns of each row and feeds all
                    // outputs with the row's weight.
                    int flatCount = input.flatRowCount();
                    if (flatCount != 0) {
                        long[] flatValues = input.flatValues();
                        long[] flatWeights = input.flatWeights();
                        for (int row = 0; row < flatCount; row++) {
                            int base = row * plan.outCols.length;
                            // Iterates set bits of the mask: numberOfTrailingZeros gives the
                            // lowest set column, and rest &= rest - 1 clears it.
                            for (long rest = demanded; rest != 0L; rest &= rest - 1L) {
                                int column = Long.numberOfTrailingZeros(rest);
                                v[plan.outCols[column]] = flatValues[base + column];
                            }
                            updateMarginal(allChannels, flatWeights[row]);
                        }
                        input.finishFlat();
                        continue;
                    }
                    // When every grouped column is constant in this batch, one group id serves the
                    // whole projection.
                    boolean constantGroups = (input.constantColumns() & groupedColumns) == groupedColumns;
                    for (int p = 0; p < columns.length; p++) {
                        int group = -1;
                        // Window path: the projection's single argument column streams as windows
                        // of ids with weights under a fixed prefix.
                        if (arguments[p] >= 0 && input.windowColumn(p) == arguments[p]) {
                            long scale = 0L;
                            int size;
                            // nextWindow returns the window size, or 0 when the projection has no
                            // more windows.
                            while ((size = input.nextWindow(p)) != 0) {
                                long[] ids = input.windowValues();
                                long[] weights = input.windowWeights();
                                int start = input.windowStart();
                                int end = start + size;
                                // A changed prefix reloads the other columns and forces a new
                                // group and scale.
                                if (input.windowPrefixChanged()) {
                                    group = -1;
                                    scale = 0L;
                                    for (int column : columns[p]) {
                                        if (column != arguments[p]) {
                                            v[plan.outCols[column]] = input.value(column);
                                        }
                                    }
                                }
                                // The group is resolved lazily, once per prefix.
                                if (group < 0) {
                                    group = marginalGroup();
                                }
                                for (int position = start; position < end; position++) {
                                    v[plan.outCols[arguments[p]]] = ids[position];
                                    long weight = 1L;
                                    // Exact projections use scale times weight only when some
                                    // channel observes the weight. E.g. a scale of 3 and an id
                                    // weight of 2 add 6.
                                    if (exact[p] && marginalWeightObserved(channels[p])) {
                                        if (scale == 0L) {
                                            scale = input.windowScale();
                                        }
                                        weight = Math.multiplyExact(scale, weights[position]);
                                    }
                                    updateMarginal(channels[p], weight, group);
                                }
                            }
                        } else {
                            // Row path: each row writes all of its projection's columns.
                            while (input.next(p)) {
                                for (int column : columns[p]) {
                                    v[plan.outCols[column]] = input.value(column);
                                }
                                // The group is recomputed per row unless the group columns are
                                // constant for the batch.
                                if (group < 0 || !constantGroups) {
                                    group = marginalGroup();
                                }
                                updateMarginal(channels[p],
                                        exact[p] && marginalWeightObserved(channels[p]) ? input.multiplicity() : 1L,
                                        group);
                            }
                        }
                    }
                }
            } catch (RuntimeException | Error problem) {
                failure = problem;
                throw problem;
            } finally {
                // The input is closed even after a failure, and the plan's output columns are
                // reset to their input values or -1.
                Throwable closing = KernelRuntime.closeResource(input, failure);
                for (int col : plan.outCols) {
                    int inputIndex = plan.inputForColumn(col);
                    v[col] = inputIndex < 0 ? -1L : bound.input(inputIndex);
                }
                // A close failure is rethrown only when the body succeeded; otherwise
                // closeResource has already attached it to the primary failure.
                if (failure == null) {
                    KernelRuntime.rethrowCloseFailure(closing);
                }
            }
            return false;
        };
    }

    private boolean marginalWeightObserved(int[] channels) {
        // True when some channel counts rows unconditionally (kind 0) or has a bound argument in
        // the current row.
        for (int channel : channels) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[channel];
            if (output.kind == 0 || KernelHooks.isBoundValue(hooks, v[output.col])) {
                return true;
            }
        }
        return false;
    }

    private int marginalGroup() {
        // -1 with a group sink, which keys groups itself.
        if (groupSink != null) {
            return -1;
        }
        int group;
        // Same group resolution as updateHashed, followed by ensure.
        if (aggregate.groupCols.length == 0) {
            group = 0;
        } else if (aggregate.groupCols.length == 1) {
            group = groups.getOrInsert(v[aggregate.groupCols[0]]);
        } else {
            for (int i = 0; i < aggregate.groupCols.length; i++) {
                groupScratch[i] = v[aggregate.groupCols[i]];
            }
            group = groupKeys.internOrGet(groupScratch, 0);
        }
        ensure(group);
        return group;
    }

    private void updateMarginal(int[] channels, long weight) {
        updateMarginal(channels, weight, -1);
    }

    private void updateMarginal(int[] channels, long weight, int group) {
        // The sink path passes group values and one entry per channel; unbound arguments become
        // -1.
        if (groupSink != null) {
            for (int i = 0; i < aggregate.groupCols.length; i++) {
                boundedGroupInput[i] = v[aggregate.groupCols[i]];
            }
            // With no channels the sink still receives the group, with channel -1, so the group
            // exists in its output.
            if (channels.length == 0) {
                groupSink.addChannel(boundedGroupInput, -1, -1L, 1L);
            }
            for (int channel : channels) {
                LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[channel];
                long value = output.kind == 0 ? 0L : v[output.col];
                groupSink.addChannel(boundedGroupInput, channel,
                        output.kind != 0 && !KernelHooks.isBoundValue(hooks, value) ? -1L : value, weight);
            }
            return;
        }
        // The group is resolved here when the caller did not supply one.
        if (group < 0) {
            group = marginalGroup();
        }
        for (int i : channels) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
            // Outputs without an argument column read 0.
            long value = output.col < 0 ? 0L : v[output.col];
            switch (output.kind) {
                case 0:
                    // Weighted counting uses addExact, so an overflowing count throws instead of
                    // wrapping.
                    agC[i][group] = Math.addExact(agC[i][group], weight);
                    break;
                case 1:
                    if (KernelHooks.isBoundValue(hooks, value)) {
                        agC[i][group] = Math.addExact(agC[i][group], weight);
                    }
                    break;
                // Distinct values ignore the weight: a value counts once however often it occurs.
                case 2:
                    if (KernelHooks.isBoundValue(hooks, value)) {
                        if (output.hookDistinct) {
                            hooks.accumulateDistinct(i, group, value);
                        } else {
                            agD[i][group].add(value);
                        }
                    }
                    break;
                case 3:
                case 6:
                    // Numeric kinds hand the weight to the hooks.
                    if (KernelHooks.isBoundValue(hooks, value)) {
                        hooks.accumulateNumericWeighted(i, group, value, weight);
                    }
                    break;
                case 7:
                case 8:
                    // Winner selection ignores the weight, as in updateHashed.
                    if (KernelHooks.isBoundValue(hooks, value)
                            && (!agB[i][group]
                            || hooks.replacesWinner(value, agW[i][group], output.kind == 7,
                            hooks.aggregatePositionMask(i)))) {
                        agW[i][group] = value;
                        agB[i][group] = true;
                    }
                    break;
                case 9:
                case 10:
                    // Distinct numeric kinds accumulate a value only the first time it is seen.
                    if (KernelHooks.isBoundValue(hooks, value)) {
                        if (output.hookDistinct) {
                            hooks.accumulateDistinct(i, group, value);
                        } else if (agD[i][group].add(value)) {
                            hooks.accumulateNumeric(i, group, value);
                        }
                    }
                    break;
                // Kinds without a weighted form are rejected.
                default:
                    throw new IllegalStateException("unsupported marginal channel");
            }
        }
    }


    private Op buildPlanFactors(LmdbNativeKernelIr.PlanFactors plan, Op next) {
        // Count guards are optional; without them prefixes are never reduced.
        LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
        KernelFactorPredicate predicate = spec == null ? null : countPredicate(spec);
        // Terminal values computed for a reduced prefix, written to the terminal columns before
        // counting.
        long[] terminalValues = spec == null ? null : new long[spec.terminalCols.length];
        return () -> {
            // Plan inputs are read from the row on every activation.
            KernelPlan bound = context.plans[plan.plan];
            for (int i = 0; i < plan.inputs.length; i++) {
                bound.setInput(i, read(plan.inputs[i]));
            }
            KernelFactorCursor cursor = KernelFactorCursor.open(
                    bound, plan.outCols.length, plan.scalarOutputs, cancel);
            // Published so updateTerminal can read the multiplicities of the current position.
            factorCursor = cursor;
            long[] values = cursor.values();
            try {
                // Three modes: ungrouped cursors stream row windows with per-row weights; grouped
                // cursors without folding or guards enumerate bindings; otherwise each prefix is
                // either reduced to a count or enumerated and folded.
                if (!cursor.grouped() || (!factorCountFold && predicate == null)) {
                    if (!cursor.grouped()) {
                        long[] rows = cursor.rowValues();
                        long[] weights = cursor.rowWeights();
                        int n;
                        // nextRowWindow returns the window's row count; only the scalar outputs
                        // are written to the row.
                        while ((n = cursor.nextRowWindow()) != 0) {
                            for (int i = 0; i < n; i++) {
                                int base = i * plan.outCols.length;
                                for (int scalarOutput : plan.scalarOutputs) {
                                    v[plan.outCols[scalarOutput]] = rows[base + scalarOutput];
                                }
                                // The row's weight becomes the fallback weight updateTerminal
                                // uses.
                                factorFallbackWeight = weights[i];
                                if (next.run()) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                    while (cursor.next()) {
                        for (int i = 0; i < plan.scalarOutputs.length; i++) {
                            v[plan.outCols[plan.scalarOutputs[i]]] = values[i];
                        }
                        if (next.run()) {
                            return true;
                        }
                    }
                    return false;
                }
                while (cursor.nextPrefix()) {
                    if (predicate != null) {
                        // exact is true when some output counts rows unconditionally or has a
                        // bound value among the prefix's terminal values.
                        boolean exact = false;
                        for (LmdbNativeKernelIr.AggregateOutput output
                                : ((LmdbNativeKernelIr.Aggregate) kernel.terminal).outputs) {
                            if (output.kind == 0) {
                                exact = true;
                                break;
                            }
                            // binarySearch assumes terminalCols is sorted, with index i pairing
                            // terminalCols[i] with terminalValues[i].
                            int index = Arrays.binarySearch(spec.terminalCols, output.col);
                            if (KernelHooks.isBoundValue(hooks,
                                    guardScalar(spec.terminalValues[index], values, spec))) {
                                exact = true;
                            }
                        }
                        // reduceIndependent returns the prefix's count when the guards allow it; a
                        // negative result means bindings must be enumerated instead.
                        long reduced = cursor.reduceIndependent(predicate, spec.terminalDependencies, exact);
                        if (reduced >= 0L) {
                            // Terminal values are computed first and then written, so every value
                            // is read from the prefix before any column changes.
                            for (int i = 0; i < terminalValues.length; i++) {
                                terminalValues[i] = guardScalar(spec.terminalValues[i], values, spec);
                            }
                            for (int i = 0; i < terminalValues.length; i++) {
                                v[spec.terminalCols[i]] = terminalValues[i];
                            }
                            if (reduced != 0L) {
                                updateTerminalBy(reduced);
                            }
                            continue;
                        }
                    }
                    // Folding sums the opened multiplicity of each binding that reaches the
                    // terminal.
                    factorAccepted = 0L;
                    while (cursor.nextBinding()) {
                        for (int i = 0; i < plan.scalarOutputs.length; i++) {
                            v[plan.outCols[plan.scalarOutputs[i]]] = values[i];
                        }
                        if (next.run()) {
                            return true;
                        }
                    }
                    // E.g. three bindings reaching the terminal with an opened multiplicity of 2
                    // give 6, and a remainder multiplicity of 4 makes 24.
                    if (factorCountFold && factorAccepted != 0L) {
                        updateTerminalBy(Math.multiplyExact(factorAccepted, cursor.remainderMultiplicity()));
                    }
                }
                return false;
            } catch (RuntimeException | Error failure) {
                // The cursor is told about the failure before the finally closes it.
                cursor.closeOnFailure(failure);
                throw failure;
            } finally {
                try {
                    cursor.close();
                } finally {
                    // The field is cleared and the plan's output columns are reset to their inputs
                    // or -1.
                    factorCursor = null;
                    for (int col : plan.outCols) {
                        int input = plan.inputForColumn(col);
                        v[col] = input < 0 ? -1L : bound.input(input);
                    }
                }
            }
        };
    }

	private Op buildEnumerateAdjKeys(LmdbNativeKernelIr.EnumerateAdjKeys enumerate, Op next) {
		// The wildcard form reads a runtime predicate and binds a plane; it is built separately.
		if (enumerate.wildcard) {
			return buildEnumerateWildcardKeys(enumerate, next);
		}
		final NativeLmdbQuerySource.NativeAdjacency adj = context.adjacencies[enumerate.adjacency];
		// The slot exposes the open key cursor to close().
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		// Telemetry counts every key this enumeration drives.
		final int implicitSipSite = telemetry && enumerate.sipDriven ? registerImplicitSipDriven(enumerate) : -1;
		// Without a value column only keys are needed, so they are read in chunks of 256 without
		// touching runs.
		if (enumerate.valueCol < 0) {
			final long[] keyBuffer = new long[256];
			return () -> {
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor ak = adj.openKeyRunCursor();
				if (ak == null) {
					return false;
				}
				slot[0] = ak;
				Throwable cursorFailure = null;
				try {
					int n;
					// fillKeys copies up to 256 keys and returns how many; 0 ends the walk.
					while ((n = ak.fillKeys(keyBuffer, 0, 256)) > 0) {
						poll();
						for (int i = 0; i < n; i++) {
							v[enumerate.keyCol] = keyBuffer[i];
							if (implicitSipSite >= 0) {
								implicitSipDriven[implicitSipSite]++;
							}
							if (next.run()) {
								return true;
							}
						}
					}
					return false;
				} catch (RuntimeException | Error e) {
					cursorFailure = e;
					throw e;
				} finally {
					slot[0] = null;
					KernelRuntime.closeCursor(ak, cursorFailure);
				}
			};
		}
		// keyed neighbors: walk every run, filtering by graph context when one is constrained
		final boolean ctxActive = enumerate.ctxActive();
		// With a value column every run is walked, filtering by graph context when one is
		// constrained.
		return () -> {
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor ak = adj.openKeyRunCursor();
			if (ak == null) {
				return false;
			}
			slot[0] = ak;
			Throwable cursorFailure = null;
			try {
				// Each key advance writes the key once and counts it for telemetry.
				while (ak.advance()) {
					poll();
					v[enumerate.keyCol] = ak.key();
					if (implicitSipSite >= 0) {
						implicitSipDriven[implicitSipSite]++;
					}
					// The run size of the current key bounds the inner loop.
					final long runSize = ak.runSize();
					for (long i = 0; i < runSize; i++) {
						poll();
						if (ctxActive) {
							final long ctx = KernelRuntime.contextInSpan(ak, i, contextSpan);
							if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									i = Math.max(i, contextSpan.end() - 1);
								}
								continue;
							}
							if (enumerate.ctxCol >= 0) {
								v[enumerate.ctxCol] = ctx;
							}
						}
						v[enumerate.valueCol] = ctxActive ? ak.neighborInContextSpan(i) : ak.neighborAt(i);
						if (next.run()) {
							return true;
						}
					}
				}
				return false;
			} catch (RuntimeException | Error e) {
				cursorFailure = e;
				throw e;
			} finally {
				slot[0] = null;
				KernelRuntime.closeCursor(ak, cursorFailure);
			}
		};
	}

	// Key enumeration over the wildcard plane: the runtime predicate selects and binds
	// one predicate plane, whose keys are then walked.
	private Op buildEnumerateWildcardKeys(LmdbNativeKernelIr.EnumerateAdjKeys enumerate, Op next) {
		final NativeLmdbQuerySource.WildcardAdjacency wild = context.wildcardAdjacencies[enumerate.adjacency];
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		final boolean ctxActive = enumerate.ctxActive();
		return () -> {
			// An unbound predicate yields no rows.
			final long p = read(enumerate.runtimePredicate);
			if (p == -1L) {
				return false;
			}
			// A predicate without a plane in this view yields no rows; only a plane that refuses
			// enumeration after a successful bind is an error.
			final int predicateSlot = wild.predicateOrdinal(p);
			if (predicateSlot < 0) {
				return false;
			}
			wild.bind(predicateSlot);
			final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor ak = wild.openKeyRunCursor();
			if (ak == null) {
				throw new IllegalStateException("wildcard plane refused key enumeration after bind");
			}
			slot[0] = ak;
			Throwable cursorFailure = null;
			try {
				while (ak.advance()) {
					poll();
					v[enumerate.keyCol] = ak.key();
					// With a value column each neighbour produces a row; without one each key
					// produces one row.
					if (enumerate.valueCol >= 0) {
						final long runSize = ak.runSize();
						for (long i = 0; i < runSize; i++) {
							poll();
							if (ctxActive) {
								final long ctx = KernelRuntime.contextInSpan(ak, i, contextSpan);
								if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
									if (contextSpan.hasCommonContext()) {
										i = Math.max(i, contextSpan.end() - 1);
									}
									continue;
								}
								if (enumerate.ctxCol >= 0) {
									v[enumerate.ctxCol] = ctx;
								}
							}
							v[enumerate.valueCol] = ctxActive ? ak.neighborInContextSpan(i) : ak.neighborAt(i);
							if (next.run()) {
								return true;
							}
						}
					} else if (next.run()) {
						return true;
					}
				}
				return false;
			} catch (RuntimeException | Error e) {
				cursorFailure = e;
				throw e;
			} finally {
				slot[0] = null;
				KernelRuntime.closeCursor(ak, cursorFailure);
			}
		};
	}

	private Op buildEnumerateDomain(LmdbNativeKernelIr.EnumerateDomain enumerate, Op next) {
		// The domain slice is captured at build time from the bound context.
		final long[] domain = context.keyDomains[enumerate.domain];
		final int domainOffset = context.keyDomainOffsets[enumerate.domain];
		final int domainLength = context.keyDomainLengths[enumerate.domain];
		// Telemetry counts every key this domain drives.
		final int sipSite = telemetry && enumerate.sipDriven ? registerSipDriven(enumerate) : -1;
		return () -> {
			// One row per domain key, in domain order.
			for (int i = 0; i < domainLength; i++) {
				poll();
				if (sipSite >= 0) {
					sipDriven[sipSite]++;
				}
				v[enumerate.col] = domain[domainOffset + i];
				if (next.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildEnumerateNodeDomainIntersection(
			LmdbNativeKernelIr.EnumerateNodeDomainIntersection enumerate, Op next) {
		final NativeLmdbQuerySource.NodeDomainIntersection intersection = context.nodeDomainIntersections[enumerate.view];
		// Counting shortcut, chosen once at build time.
		if (nodeDomainIntersectionBulkCount()) {
			return () -> {
				long count = 0L;
				// Counts each partition in bulk with addExact and adds the total to the terminal,
				// without producing rows.
				for (int partition = 0; partition < intersection.partitionCount(); partition++) {
					poll();
					count = Math.addExact(count, intersection.countPartition(partition));
				}
				updateTerminalBy(count);
				return false;
			};
		}
		return () -> {
			// Otherwise each partition's cursor yields node ids one at a time.
			for (int partition = 0; partition < intersection.partitionCount(); partition++) {
				final NativeLmdbQuerySource.NodeDomainIntersection.Cursor cursor = intersection.cursor(partition);
				while (cursor.next()) {
					poll();
					v[enumerate.col] = cursor.nodeId();
					if (next.run()) {
						return true;
					}
				}
			}
			return false;
		};
	}

	private boolean nodeDomainIntersectionBulkCount() {
		// The shortcut needs a single-node pipeline, an ungrouped aggregate and only kind-0
		// outputs, so no row values are observed.
		if (kernel.pipeline.size() != 1 || aggregate == null || aggregate.groupCols.length != 0
				|| aggregate.outputs.length == 0) {
			return false;
		}
		for (LmdbNativeKernelIr.AggregateOutput out : aggregate.outputs) {
			if (out.kind != 0) {
				return false;
			}
		}
		return true;
	}

	private Op buildEnumerateTerms(LmdbNativeKernelIr.EnumerateTerms terms, Op next) {
		return () -> {
			// All four terms are open, so the scan covers every quad.
			final KernelQuadCursor cur = context.scanner.open(terms.scan, -1L, -1L, -1L, -1L);
			Throwable failure = null;
			try {
				final long[] buffer = scanBuffer(terms.scan);
				// A fresh set per activation, with null hooks, so ids are compared by value.
				final KernelRuntime.LongHashSet seen = new KernelRuntime.LongHashSet(16, null, null,
						KernelRuntime.cancellationPoll(cancel));
				int n;
				while ((n = cur.fill(buffer, 256)) > 0) {
					KernelRuntime.checkCancelled(cancel);
					for (int i = 0; i < n; i++) {
						// Positions 0 and 2 of each quad are offered in turn; -1 and ids already
						// seen are skipped, so each id is produced once per activation.
						final long subject = buffer[i * 4 + 0];
						if (subject != -1L && seen.add(subject)) {
							v[terms.col] = subject;
							if (next.run()) {
								return true;
							}
						}
						final long object = buffer[i * 4 + 2];
						if (object != -1L && seen.add(object)) {
							v[terms.col] = object;
							if (next.run()) {
								return true;
							}
						}
					}
				}
				return false;
			} catch (RuntimeException | Error e) {
				failure = e;
				throw e;
			} finally {
				KernelRuntime.closeScanCursor(cur, failure);
			}
		};
	}

	private Op buildEnumeratePredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate, Op next) {
		if (enumerate.wildcard) {
			return buildEnumerateWildcardPredicates(enumerate, next);
		}
		// The node-predicate view is resolved once at build time.
		final NativeLmdbQuerySource.NodePredicates nodePredicates = context.nodePredicates[enumerate.view];
		final boolean ctxActive = enumerate.ctxActive();
		return () -> {
			// An unbound key yields no rows.
			final long key = read(enumerate.key);
			if (key == -1L) {
				return false;
			}
			// The row cursor stays open across the context loop and is closed by
			// try-with-resources on every exit path.
			try (NativeLmdbQuerySource.NodePredicates.PredicateRowCursor rows = nodePredicates.openRow(key)) {
				// A bound key that the projection refuses is an error, not an empty result.
				if (rows == null) {
					throw new IllegalStateException("node-predicate projection refused a node after kernel bind");
				}
				// Outer loop: one predicate and its run per advance, with a cancellation tick each
				// time.
				while (true) {
					poll();
					if (!rows.advance()) {
						break;
					}
					// The predicate is written once per run; the inner loop writes context and
					// value per row.
					v[enumerate.predicateCol] = rows.predicate();
					final long runHandle = rows.runHandle();
					final long runSize = nodePredicates.size(runHandle);
					for (long i = 0; i < runSize; i++) {
						poll();
						if (ctxActive) {
							final long ctx = KernelRuntime.contextInSpan(nodePredicates, runHandle, i, contextSpan);
							if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									i = Math.max(i, contextSpan.end() - 1);
								}
								continue;
							}
							if (enumerate.ctxCol >= 0) {
								v[enumerate.ctxCol] = ctx;
							}
						}
						v[enumerate.valueCol] = ctxActive ? nodePredicates.neighborInContextSpan(runHandle, i)
								: nodePredicates.neighborAt(runHandle, i);
						if (next.run()) {
							return true;
						}
					}
				}
				return false;
			}
		};
	}

	// Predicate enumeration over the wildcard plane: the outer loop binds each predicate
	// plane in turn and looks up the bound key's run in it.
	private Op buildEnumerateWildcardPredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate, Op next) {
		// Reused one-element arrays for the single-key batch lookup.
		final NativeLmdbQuerySource.WildcardAdjacency wild = context.wildcardAdjacencies[enumerate.view];
		final long[] keys = new long[1];
		final long[] runs = new long[1];
		final boolean ctxActive = enumerate.ctxActive();
		return () -> {
			// The key and an optional target are read once per activation.
			final long key = read(enumerate.key);
			final long target = enumerate.target == null ? -1L : read(enumerate.target);
			if (key == -1L) {
				return false;
			}
			// A declared target that is unbound yields no rows.
			if (enumerate.target != null && target == -1L) {
				return false;
			}
			keys[0] = key;
			final int predicateCount = wild.predicateCount();
			// Each plane is bound and the key is looked up in it; a key without a run moves on.
			for (int predicateSlot = 0; predicateSlot < predicateCount; predicateSlot++) {
				poll();
				wild.bind(predicateSlot);
				wild.findBatch(keys, 0, 1, runs, 0);
				final long run = runs[0];
				if (run <= 0L) {
					continue;
				}
				final long runSize = wild.size(run);
				// Presence demands test the run once and continue downstream at most once per
				// plane.
				if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
						|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
						|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
					if (!hasAcceptedWildcardRun(wild, run, runSize, target, enumerate)) {
						continue;
					}
					// NODE_ANY leaves the predicate column unbound; the other presence demands
					// write it.
					if (enumerate.demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
						v[enumerate.predicateCol] = wild.predicateAt(predicateSlot);
					}
					if (next.run()) {
						return true;
					}
					// NODE_ANY needs one witness overall, so the first plane that passes ends the
					// operator.
					if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
						return false;
					}
					continue;
				}
				// Other demands bind the predicate and walk every row of the run.
				v[enumerate.predicateCol] = wild.predicateAt(predicateSlot);
				for (long i = 0; i < runSize; i++) {
					poll();
					if (ctxActive) {
						final long ctx = KernelRuntime.contextInSpan(wild, run, i, contextSpan);
						if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
							if (contextSpan.hasCommonContext()) {
								i = Math.max(i, contextSpan.end() - 1);
							}
							continue;
						}
						if (enumerate.ctxCol >= 0) {
							v[enumerate.ctxCol] = ctx;
						}
					}
					// The neighbour is read only when a target must be matched or the payload is
					// wanted.
					if (enumerate.target != null || enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						final long neighbor = ctxActive ? wild.neighborInContextSpan(run, i)
								: wild.neighborAt(run, i);
						if (enumerate.target != null && neighbor != target) {
							continue;
						}
						// A PAYLOAD row writes the neighbour only when a value column exists.
						if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD
								&& enumerate.valueCol >= 0) {
							v[enumerate.valueCol] = neighbor;
						}
					}
					if (next.run()) {
						return true;
					}
				}
			}
			return false;
		};
	}

	private boolean hasAcceptedWildcardRun(NativeLmdbQuerySource.WildcardAdjacency wild, long run, long runSize,
			long target, LmdbNativeKernelIr.EnumeratePredicates enumerate) {
		// Without a target or context filter any non-empty run qualifies.
		if (enumerate.target == null && !enumerate.ctxActive()) {
			return runSize > 0L;
		}
		// Otherwise the first row with an accepted context and, if a target is set, a matching
		// neighbour qualifies.
		for (long i = 0; i < runSize; i++) {
			poll();
			if (enumerate.ctxActive()) {
				final long ctx = KernelRuntime.contextInSpan(wild, run, i, contextSpan);
				if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
					if (contextSpan.hasCommonContext()) {
						// A rejected common context skips to the span's last row, and the loop
						// increment then moves past it.
						i = contextSpan.end() - 1;
					}
					continue;
				}
			}
			if (enumerate.target == null || (enumerate.ctxActive() ? wild.neighborInContextSpan(run, i)
					: wild.neighborAt(run, i)) == target) {
				return true;
			}
		}
		return false;
	}

	private Op buildEnumerateWildcard(LmdbNativeKernelIr.EnumerateWildcard enumerate, Op next) {
		// Walks every predicate plane with a key cursor and serves the demand per run.
		final NativeLmdbQuerySource.WildcardAdjacency wild = context.wildcardAdjacencies[enumerate.view];
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		final boolean ctxActive = enumerate.ctxActive();
		return () -> {
			final int planes = wild.predicateCount();
			for (int plane = 0; plane < planes; plane++) {
				poll();
				wild.bind(plane);
				// A plane that refuses key enumeration after binding is an error.
				final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor ak = wild.openKeyRunCursor();
				if (ak == null) {
					throw new IllegalStateException("wildcard plane refused key enumeration after bind");
				}
				slot[0] = ak;
				Throwable cursorFailure = null;
				try {
					while (ak.advance()) {
						poll();
						final long runSize = ak.runSize();
						// Empty runs are skipped before any demand handling.
						if (runSize <= 0L) {
							continue;
						}
						// Any-demands need one accepted run: NODE_ANY ends the operator after the
						// first proof, and PREDICATE_ANY leaves this plane after one.
						if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
								|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
							if (ctxActive && !hasAcceptedContext(ak, runSize, enumerate.ctxMatch,
									enumerate.ctxExcludeDefault)) {
								continue;
							}
							if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY) {
								v[enumerate.predicateCol] = wild.predicateAt(plane);
							}
							if (next.run()) {
								return true;
							}
							if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
								return false;
							}
							// Breaking out of the key loop ends this plane; the finally closes its
							// cursor.
							break;
						}
						// Pair and payload demands bind the key and the predicate for each run.
						v[enumerate.keyCol] = ak.key();
						v[enumerate.predicateCol] = wild.predicateAt(plane);
						// PAIR_PRESENCE continues once per run that has an accepted context.
						if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
							if ((!ctxActive
									|| hasAcceptedContext(ak, runSize, enumerate.ctxMatch,
											enumerate.ctxExcludeDefault)) && next.run()) {
								return true;
							}
							continue;
						}
						for (long i = 0; i < runSize; i++) {
							poll();
							if (ctxActive) {
								final long ctx = KernelRuntime.contextInSpan(ak, i, contextSpan);
								if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
									if (contextSpan.hasCommonContext()) {
										i = Math.max(i, contextSpan.end() - 1);
									}
									continue;
								}
								if (enumerate.ctxCol >= 0) {
									v[enumerate.ctxCol] = ctx;
								}
							}
							// Only PAYLOAD demand writes the value column; other demands run
							// downstream per row without it.
							if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
								v[enumerate.valueCol] = ctxActive ? ak.neighborInContextSpan(i)
										: ak.neighborAt(i);
							}
							if (next.run()) {
								return true;
							}
						}
					}
				} catch (RuntimeException | Error e) {
					cursorFailure = e;
					throw e;
				} finally {
					slot[0] = null;
					KernelRuntime.closeCursor(ak, cursorFailure);
				}
			}
			return false;
		};
	}

	private boolean hasAcceptedContext(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor, long runSize,
			LmdbNativeKernelIr.Operand ctxMatch, boolean ctxExcludeDefault) {
		// Returns at the first accepted context; a rejected common-context span is skipped to its
		// last row.
		for (long i = 0; i < runSize; i++) {
			poll();
			if (ctxAccepted(KernelRuntime.contextInSpan(cursor, i, contextSpan), ctxMatch, ctxExcludeDefault)) {
				return true;
			}
			if (contextSpan.hasCommonContext()) {
				i = contextSpan.end() - 1;
			}
		}
		return false;
	}

	/** Pull stage for a SIP domain probe over a wildcard adjacency, iterating every predicate. */
	private PullStage pullSipDomainWildcard(final LmdbNativeKernelIr.SipDomainWildcard p) {
		// The wildcard view and the domain slice are captured when the stage is built.
		final NativeLmdbQuerySource.WildcardAdjacency wc = context.wildcardAdjacencies[p.wildcardView];
		final long[] dom = context.keyDomains[p.domain];
		final int off = context.keyDomainOffsets[p.domain];
		final int len = context.keyDomainLengths[p.domain];
		final long[] handles = new long[256];
		// State machine: predicate plane, then batches of up to 256 domain keys, then lanes of
		// handles, then rows of a run.
		return new PullStage(p, PullReset.PRESERVES_ROW) {
			int predicateOrdinal;
			int domainPosition;
			int batchBase;
			int batchCount;
			int lane;
			boolean predicateBound;
			long run;
			long position;
			long end;

			@Override
			void reset() {
				predicateOrdinal = 0;
				predicateBound = false;
				lane = 0;
				batchCount = 0;
				batchBase = 0;
				domainPosition = 0;
				run = -1;
				end = 0;
				position = 0;
			}

			@Override
			boolean advance() {
				for (;;) {
					// Rows of the current run are served first.
					if (run > 0 && position < end) {
						poll();
						long row = position++;
						if (p.ctxActive()) {
							long ctx = KernelRuntime.contextInSpan(wc, run, row, contextSpan);
							if (!ctxAccepted(ctx, p.ctxMatch, p.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (p.ctxCol >= 0) {
								v[p.ctxCol] = ctx;
							}
						}
						// batchBase + lane - 1 is the domain key of the run being walked, and
						// predicateOrdinal - 1 is the plane bound for it.
						v[p.keyCol] = dom[off + batchBase + lane - 1];
						v[p.predicateCol] = wc.predicateAt(predicateOrdinal - 1);
						v[p.valueCol] = p.ctxActive()
								? wc.neighborInContextSpan(run, row)
								: wc.neighborAt(run, row);
						return true;
					}
					// The next lane's handle: -2 is a refusal error and non-positive handles are
					// skipped.
					if (lane < batchCount) {
						long handle = handles[lane++];
						if (handle == -2L) {
							throw new IllegalStateException(
									"wildcard adjacency refused a SIP plane after kernel bind");
						}
						run = handle;
						if (run <= 0) {
							continue;
						}
						end = wc.size(run);
						position = 0;
						continue;
					}
					// While the bound plane has domain keys left, the next batch is resolved.
					if (predicateBound && domainPosition < len) {
						batchBase = domainPosition;
						batchCount = Math.min(256, len - domainPosition);
						domainPosition += batchCount;
						lane = 0;
						wc.findBatch(dom, off + batchBase, batchCount, handles, 0);
						poll();
						continue;
					}
					// The plane is used up, so it is marked unbound before the next plane is
					// tried.
					if (predicateBound) {
						predicateBound = false;
					}
					// Once all planes are used up, the stage is done.
					if (predicateOrdinal >= wc.predicateCount()) {
						return false;
					}
					// The next plane is bound and the domain walk starts again from its first key.
					wc.bind(predicateOrdinal++);
					predicateBound = true;
					lane = 0;
					batchCount = 0;
					batchBase = 0;
					domainPosition = 0;
					run = -1;
					end = 0;
					position = 0;
				}
			}
		};
	}

	/** Pull stage for a SIP key probe over a wildcard adjacency, with keys drawn from a domain adjacency. */
	private PullStage pullSipKeyWildcard(final LmdbNativeKernelIr.SipKeyWildcard p) {
		// Keys come from a key cursor over the domain adjacency, reopened per wildcard plane.
		final NativeLmdbQuerySource.NativeAdjacency outer =
				context.adjacencies[p.domainAdjacency];
		final NativeLmdbQuerySource.WildcardAdjacency wc =
				context.wildcardAdjacencies[p.wildcardView];
		// The slot lets close() reach the key cursor this stage has open.
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] activeSlot = keyCursorSlot();
		final long[] keys = new long[256];
		final long[] handles = new long[256];
		return new PullStage(p, PullReset.PRESERVES_ROW) {
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
			int predicateOrdinal;
			int batchCount;
			int lane;
			long run;
			long position;
			long end;

			@Override
			void reset() {
				cursor = null;
				predicateOrdinal = 0;
				lane = 0;
				batchCount = 0;
				run = -1;
				end = 0;
				position = 0;
			}

			@Override
			boolean advance() {
				for (;;) {
					// Rows of the current run are served first, as in the domain form.
					if (run > 0 && position < end) {
						poll();
						long row = position++;
						if (p.ctxActive()) {
							long ctx = KernelRuntime.contextInSpan(wc, run, row, contextSpan);
							if (!ctxAccepted(ctx, p.ctxMatch, p.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (p.ctxCol >= 0) {
								v[p.ctxCol] = ctx;
							}
						}
						// keys[lane - 1] is the key whose run is being walked.
						v[p.keyCol] = keys[lane - 1];
						v[p.predicateCol] = wc.predicateAt(predicateOrdinal - 1);
						v[p.valueCol] = p.ctxActive()
								? wc.neighborInContextSpan(run, row)
								: wc.neighborAt(run, row);
						return true;
					}
					if (lane < batchCount) {
						long handle = handles[lane++];
						if (handle == -2L) {
							throw new IllegalStateException(
									"wildcard adjacency refused a SIP plane after bind");
						}
						run = handle;
						if (run <= 0) {
							continue;
						}
						end = wc.size(run);
						position = 0;
						continue;
					}
					// No cursor means the previous plane is used up: the next plane is bound and a
					// key cursor opened for it.
					if (cursor == null) {
						if (predicateOrdinal >= wc.predicateCount()) {
							return false;
						}
						wc.bind(predicateOrdinal++);
						cursor = outer.openKeyRunCursor();
						// The slot is updated before the null check, so it never holds a stale
						// cursor.
						activeSlot[0] = cursor;
						if (cursor == null) {
							return false;
						}
					}
					// Up to 256 keys per batch; an empty batch closes the cursor and moves on to
					// the next plane.
					batchCount = cursor.fillKeys(keys, 0, keys.length);
					if (batchCount == 0) {
						NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor exhausted = cursor;
						cursor = null;
						activeSlot[0] = null;
						KernelRuntime.closeCursor(exhausted, null);
						continue;
					}
					// The new batch is resolved in one call before its lanes are walked.
					lane = 0;
					wc.findBatch(keys, 0, batchCount, handles, 0);
					poll();
				}
			}

			@Override
			void release() {
				// Cleared from both the field and the slot before closing.
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor c = cursor;
				cursor = null;
				activeSlot[0] = null;
				KernelRuntime.closeCursor(c, null);
			}
		};
	}

	/** Pull stage that writes each value of a freshly opened expansion cursor into {@code column}. */
	private PullStage expansionStage(final LmdbNativeKernelIr.Node node,
			final Supplier<KernelExpansionCursors.Values> factory, final int column) {
		return new PullStage(node, PullReset.PRESERVES_ROW) {
			KernelExpansionCursors.Values cursor;

			@Override
			void reset() {
				// A fresh cursor on every reset, built from the row as it is then.
				cursor = factory.get();
			}

			@Override
			boolean advance() {
				// Each cursor step writes one value; the cursor's end ends the stage.
				if (!cursor.next()) {
					return false;
				}
				v[column] = cursor.value();
				return true;
			}

			@Override
			void release() {
				// Cleared before closing so a failing close leaves no stale reference.
				KernelExpansionCursors.Values owned = cursor;
				cursor = null;
				KernelRuntime.closeCursor(owned, null);
			}
		};
	}

	/** Test hook exposing the retained output row capacity. */
	int retainedRowCapacityForTest() {
		// Zero when no output buffer is held, for example after close.
		return out == null ? 0 : out.length;
	}

	/** Read an operand: a constant, an entry slot, or a row column. */
	private long read(final LmdbNativeKernelIr.Operand o) {
		// Operands are read at run time, so their values follow the current row and bound context.
		return switch (o.kind) {
			case 0 -> context.constants[o.index];
			case 1 -> context.entrySlots[o.index];
			default -> v[o.index];
		};
	}

	/** Count the left-group operators in a pipeline, including nested pipelines. */
	private static int countLeftGroups(final List<LmdbNativeKernelIr.Node> pipeline) {
		// Counts slots statically; bindOpen takes the larger of this count and the slots handed
		// out during building.
		int count = 0;
		for (final LmdbNativeKernelIr.Node node : pipeline) {
			// Nested left groups inside an arm are counted as well.
			if (node instanceof LmdbNativeKernelIr.LeftGroup g) {
				count += 1 + countLeftGroups(g.arm);
			} else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin j) {
				count += countLeftGroups(j.left) + countLeftGroups(j.right);
			} else if (node instanceof LmdbNativeKernelIr.Exists ex) {
				count += countLeftGroups(ex.pipeline);
			} else if (node instanceof LmdbNativeKernelIr.Union u) {
				for (final List<LmdbNativeKernelIr.Node> b : u.branches) {
					count += countLeftGroups(b);
				}
			} else if (node instanceof LmdbNativeKernelIr.HashBuild hb) {
				count += countLeftGroups(hb.pipeline);
			}
		}
		return count;
	}

	/** Allocation of hash-join tables and scratch arrays, sized from the pipeline's scratch layouts. */
	private void allocateHashTables() {
		// arrays are indexed by scratch id directly, sized up to the highest id
		final SortedMap<Integer, int[]> layouts = LmdbNativeKernelIr.hashScratchLayouts(kernel.pipeline);
		// Arrays are indexed directly by scratch id. E.g. layouts for ids 0 and 3 give arrays of
		// length 4, with ids 1 and 2 left empty.
		final int n = layouts.isEmpty() ? 0 : Math.addExact(layouts.lastKey(), 1);
		hashTables = new KernelRuntime.LongRowMap[n];
		hashKeyScratch = new long[n][];
		hashPayloadScratch = new long[n][];
		// Each layout gives the key width at index 0 and the payload width at index 1.
		for (final Map.Entry<Integer, int[]> e : layouts.entrySet()) {
			hashKeyScratch[e.getKey()] = new long[e.getValue()[0]];
			hashPayloadScratch[e.getKey()] = new long[e.getValue()[1]];
		}
	}

	/** Chain {@code seq[idx..]} into a single {@link Op} ending at {@code cont}. Boolean mode stops at the first
		emitted proof. */
	private Op build(final List<LmdbNativeKernelIr.Node> seq, final int idx, final Op cont, final boolean booleanMode) {
		// Past the end of the sequence the continuation itself is the op.
		if (idx >= seq.size()) {
			return cont;
		}
		// A node that heads a producer schedule is built twice: as a projection program and as the
		// ordinary per-node chain.
		final LmdbNativeProducerSchedule schedule = kernel.producerSchedules.get(seq, seq.get(idx));
		if (schedule != null) {
			// rootContinuation continues after the scheduled span, at schedule.nextIndex.
			final Op rootContinuation = build(seq, schedule.nextIndex, cont, booleanMode);
			// deferred is the ordinary chain starting at this node, used whenever projection is
			// not possible.
			final Op deferred = buildNode(seq.get(idx), build(seq, idx + 1, cont, booleanMode), booleanMode);
			final ProjectionProgram projection = new ProjectionProgram(schedule);
			return () -> {
				// Weighted numeric schedules need hook support; without it the ordinary chain
				// runs.
				if (schedule.weightedNumeric && !hooks.supportsWeightedNumericAggregates()) {
					return deferred.run();
				}
				// A null projection cursor also falls back to the ordinary chain.
				final KernelProjectionCursor cursor = projection.open();
				if (cursor == null) {
					return deferred.run();
				}
				try (cursor) {
					while (cursor.advance()) {
						// Aggregate schedules feed the terminal directly per delivered grain and
						// weight instead of continuing the pipeline.
						if (schedule.aggregate) {
							updateMarginal(schedule.channels[cursor.grain()], cursor.weight());
							continue;
						}
						if (rootContinuation.run()) {
							return true;  // boolean early exit
						}
					}
					return false;
				} finally {
					// The projection cursor is released on every exit.
					projection.closeCursor();
				}
			};
		}
		// Ordinary node: the rest of the sequence is built first and becomes this node's
		// continuation.
		final Op here = build(seq, idx + 1, cont, booleanMode);
		// a final top-level Intersect in a counting tail counts groups directly
		if (!booleanMode && seq == kernel.pipeline && idx == seq.size() - 1 && seq.get(idx) instanceof LmdbNativeKernelIr.Intersect ix
				&& LmdbNativeKernelIr.intersectionCountTail(kernel)) {
			// Counting mode for intersections, applied only to the last node of the top-level
			// pipeline and outside boolean mode.
			return buildIntersect(ix, here, true);
		}
		return buildNode(seq.get(idx), here, booleanMode);
	}

	/** Build the {@link Op} for one node; {@code next} is the following op. */
	private Op buildNode(final LmdbNativeKernelIr.Node node, final Op next, final boolean booleanMode) {
		// Maps each node kind to its push builder; an unknown kind is an error at build time, not
		// at run time.
		if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys g) {
			return buildEnumerateAdjKeys(g, next);
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateDomain g) {
			return buildEnumerateDomain(g, next);
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection g) {
			return buildEnumerateNodeDomainIntersection(g, next);
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateEntry) {
			// adds no iteration of its own -> fall through to the next op
			return next;
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateTerms g) {
			return buildEnumerateTerms(g, next);
		}
		if (node instanceof LmdbNativeKernelIr.EnumeratePredicates g) {
			return buildEnumeratePredicates(g, next);
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateWildcard g) {
			return buildEnumerateWildcard(g, next);
		}
		if (node instanceof LmdbNativeKernelIr.Probe p) {
			return buildProbe(p, next);
		}
		if (node instanceof LmdbNativeKernelIr.ProbeVariable p) {
			return buildProbeVariable(p, next);
		}
		if (node instanceof LmdbNativeKernelIr.ProbeClose p) {
			// Only the close probe and the grouping nodes need boolean mode: the close probe to
			// collapse multiplicity, the groups to pass it into their nested pipelines.
			return buildProbeClose(p, next, booleanMode);
		}
		if (node instanceof LmdbNativeKernelIr.SipDomainProbe p) {
			return buildSipDomainProbe(p, next);
		}
		if (node instanceof LmdbNativeKernelIr.SipKeyProbe p) {
			return buildSipKeyProbe(p, next);
		}
		if (node instanceof LmdbNativeKernelIr.SipDomainWildcard p) {
			return buildSipDomainWildcard(p, next);
		}
		if (node instanceof LmdbNativeKernelIr.SipKeyWildcard p) {
			return buildSipKeyWildcard(p, next);
		}
		if (node instanceof LmdbNativeKernelIr.ScanQuad s) {
			return buildScanQuad(s, next);
		}
		if (node instanceof LmdbNativeKernelIr.PlanFactors plan) {
			return buildPlanFactors(plan, next);
		}
		if (node instanceof LmdbNativeKernelIr.PlanRows pr) {
			return buildPlanRows(pr, next);
		}
		if (node instanceof LmdbNativeKernelIr.Intersect ix) {
			return buildIntersect(ix, next);
		}
		if (node instanceof LmdbNativeKernelIr.LeftProbe lp) {
			return buildLeftProbe(lp, next);
		}
		if (node instanceof LmdbNativeKernelIr.PathExpand pe) {
			return buildPathExpand(pe, next);
		}
		if (node instanceof LmdbNativeKernelIr.LeftGroup lg) {
			return buildLeftGroup(lg, next, booleanMode);
		}
		if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lj) {
			return buildLexicalFrameLeftJoin(lj, next, booleanMode);
		}
		if (node instanceof LmdbNativeKernelIr.Exists ex) {
			return buildExists(ex, next);
		}
		if (node instanceof LmdbNativeKernelIr.Union un) {
			return buildUnion(un, next, booleanMode);
		}
		if (node instanceof LmdbNativeKernelIr.HashBuild hb) {
			return buildHashBuild(hb, next);
		}
		if (node instanceof LmdbNativeKernelIr.HashProbe hp) {
			return buildHashProbe(hp, next);
		}
		if (node instanceof LmdbNativeKernelIr.BindAlias ba) {
			// BindAlias copies an operand into its destination column and continues.
			return () -> {
				v[ba.dstCol] = read(ba.source);
				return next.run();
			};
		}
		if (node instanceof LmdbNativeKernelIr.BindHook b) {
			if (b.args.length > 2) { // general arity; 0..2 arguments use the direct call below
				// Binds with more than two arguments stage each input in the hooks, then compute
				// the row value.
				return () -> {
					for (int i = 0; i < b.args.length; i++) {
						hooks.setBindInput(b.bindId, i, read(b.args[i]));
					}
					workCounters.recordBind();
					v[b.dstCol] = hooks.computeBindRow(b.bindId);
					return next.run();
				};
			}
			return () -> {
				// Missing arguments are passed as -1.
				final long a0 = b.args.length > 0 ? read(b.args[0]) : -1;
				final long a1 = b.args.length > 1 ? read(b.args[1]) : -1;
				workCounters.recordBind();
				v[b.dstCol] = hooks.computeBind(b.bindId, a0, a1);
				return next.run();
			};
		}
		if (node instanceof LmdbNativeKernelIr.FilterResidual fr) {
			return buildFilterResidual(fr, next);
		}
		if (LmdbNativeKernelIr.isFilter(node) || node instanceof LmdbNativeKernelIr.FilterEntryCompatible) {
			return buildFilterGuard(node, next);
		}
		// Reaching here means the node kind has no push builder.
		throw new IllegalStateException("unknown IR node " + node.getClass().getSimpleName());
	}

	/** Register a single-slot cursor holder tracked in {@link #activeKeyCursors}. */
	private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] keyCursorSlot() {
		// Each slot is tracked so close() can close a cursor an operator still holds.
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = new NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[1];
		activeKeyCursors.add(slot);
		return slot;
	}

	/**
	 * Drives one producer schedule through a KernelProjectionCursor. The cursor calls enter per
	 * level, restore to undo levels and acceptsPage to prune pages. Five level programs test the
	 * row at each level, and saved columns let restore rebuild the row.
	 */
	private final class ProjectionProgram implements KernelProjectionCursor.Program {
		final LmdbNativeProducerSchedule schedule;
		/**
		 * One boolean-mode program per level, 0 to 4.
		 */
		final Op[] entry = new Op[5];
		/**
		 * Per level, the columns captured after a successful enter and written back by restore.
		 */
		final long[][] saved = new long[5][];
		/**
		 * Readers that turn a value filter's argument into a term-kind mask from the current page
		 * header.
		 */
		final Map<LmdbNativeKernelIr.FilterValue, IntUnaryOperator> pageReaders = new IdentityHashMap<>();
		/**
		 * Readers that turn a value filter's argument into a term-kind mask from the id in the
		 * row.
		 */
		final Map<LmdbNativeKernelIr.FilterValue, IntUnaryOperator> idReaders = new IdentityHashMap<>();
		/**
		 * Outcome of each value filter's page proof for the current page; cleared whenever the
		 * page or predicate changes.
		 */
		final Map<LmdbNativeKernelIr.FilterValue, Integer> pageFacts = new IdentityHashMap<>();
		/**
		 * Page being evaluated; set only during acceptsPage, since pageArgumentMask reads it.
		 */
		NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor proofPage;
		/**
		 * Open projection cursor, or null.
		 */
		KernelProjectionCursor cursor;
		/**
		 * Reusable owner kept across activations for sources that support reuse.
		 */
		KernelProjectionCursor.Owner owner;

		ProjectionProgram(final LmdbNativeProducerSchedule schedule) {
			this.schedule = schedule;
			for (int level = 0; level < entry.length; level++) {
				// Level programs run in boolean mode with a true continuation, so a program
				// reports whether the row passes that level.
				entry[level] = build(schedule.programs.get(level), 0, () -> true, true);
				saved[level] = new long[schedule.savedColumns[level].length];
				for (final LmdbNativeKernelIr.Node node : schedule.programs.get(level)) {
					// Only value filters with a page proof get readers.
					if (node instanceof LmdbNativeKernelIr.FilterValue filter && filter.pageProof != null) {
						pageReaders.put(filter, argument -> pageArgumentMask(filter.args[argument]));
						idReaders.put(filter, argument -> idArgumentMask(filter.args[argument]));
					}
				}
			}
			// Registration lets close() release programs whose activation did not close its
			// cursor.
			projectionPrograms.add(this);
		}

		private void clearPageFacts() {
			if (!pageFacts.isEmpty()) {
				pageFacts.clear();
			}
		}

		KernelProjectionCursor open() {
			// Facts from a previous activation do not apply to the new one.
			clearPageFacts();
			final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			// Level 0 saves the program inputs from the row as it is at open.
			final int[] inputs = schedule.savedColumns[0];
			for (int index = 0; index < inputs.length; index++) {
				saved[0][index] = v[inputs[index]];
			}
			if (reusableSource()) {
				// The owner is opened once and reused; a null owner means no projection, and the
				// caller falls back.
				if (owner == null) {
					owner = KernelProjectionCursor.Owner.open(context.groupMemoryLedger(),
							schedule.retainedColumns());
					if (owner == null) {
						return null;
					}
				}
				// Reusable activation: the owner's source is rebound, with the context match
				// operand read now, or -1 when absent.
				cursor = owner.activate(source(owner), this, schedule.outputMask, schedule.programMask(),
						layout.deliveryGrain(), layout.neighborCol() < 0, schedule.contextObserved,
						layout.contextMatch() != null,
						layout.contextMatch() == null ? -1L : read(layout.contextMatch()), layout.excludeDefault(),
						cancel);
			} else {
				// Non-reusable sources open a standalone cursor with the same settings plus the
				// ledger and retained columns.
				cursor = KernelProjectionCursor.open(source(), this, schedule.outputMask, schedule.programMask(),
						layout.deliveryGrain(), layout.neighborCol() < 0, schedule.contextObserved,
						layout.contextMatch() != null,
						layout.contextMatch() == null ? -1L : read(layout.contextMatch()), layout.excludeDefault(),
						cancel, context.groupMemoryLedger(), schedule.retainedColumns());
			}
			return cursor;
		}

		void closeCursor() {
			// Cleared before closing; the work counters record the projection even when
			// closeActivation throws.
			final KernelProjectionCursor current = cursor;
			cursor = null;
			if (current != null) {
				try {
					current.closeActivation();
				} finally {
					workCounters.addProjection(current);
				}
			}
		}

		void close() {
			// A cursor close failure is kept and the owner is closed anyway; the result is
			// rethrown once.
			Throwable failure = null;
			try {
				closeCursor();
			} catch (final Throwable projectionFailure) {
				failure = projectionFailure;
			}
			final KernelProjectionCursor.Owner reusable = owner;
			owner = null;
			failure = KernelRuntime.closeResource(reusable, failure);
			KernelRuntime.rethrowCloseFailure(failure);
		}

		private KernelProjectionCursor.Source source() {
			return source(null);
		}

		private boolean reusableSource() {
			// Sources that can be reused: a probe whose bound cursor is registered, a variable
			// probe, or a predicate enumeration.
			return schedule.producer instanceof LmdbNativeKernelIr.Probe probe
					&& boundCursorSites.containsKey(probe)
					|| schedule.producer instanceof LmdbNativeKernelIr.ProbeVariable
					|| schedule.producer instanceof LmdbNativeKernelIr.EnumeratePredicates;
		}

		private KernelProjectionCursor.Source source(final KernelProjectionCursor.Owner reusable) {
			final LmdbNativeKernelIr.Node producer = schedule.producer;
			// Each producer kind maps to its physical source; key and wildcard enumerations have
			// no reusable form.
			if (producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys) {
				return keys.wildcard
						? KernelProjectionCursor.wildcardKeys(context.wildcardAdjacencies[keys.adjacency],
								read(keys.runtimePredicate))
						: KernelProjectionCursor.fixed(context.adjacencies[keys.adjacency]);
			}
			if (producer instanceof LmdbNativeKernelIr.EnumerateWildcard wildcard) {
				return KernelProjectionCursor.wildcard(context.wildcardAdjacencies[wildcard.view]);
			}
			if (producer instanceof LmdbNativeKernelIr.Probe probe) {
				// A probe reuses its registered bound cursor only through an owner.
				final NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor bound = boundCursorSites.get(probe);
				return reusable != null && bound != null
					? KernelProjectionCursor.probe(reusable, bound, read(probe.key))
					: KernelProjectionCursor.probe(context.adjacencies[probe.adjacency], read(probe.key));
			}
			if (producer instanceof LmdbNativeKernelIr.ProbeVariable probe) {
				return reusable != null
					? KernelProjectionCursor.dynamic(reusable, context.dynamicAdjacencies[probe.view],
						read(probe.key), read(probe.predicate))
					: KernelProjectionCursor.dynamic(context.dynamicAdjacencies[probe.view],
						read(probe.key), read(probe.predicate));
			}
			if (producer instanceof LmdbNativeKernelIr.EnumeratePredicates predicates) {
				if (predicates.wildcard) {
					return reusable != null
						? KernelProjectionCursor.predicates(reusable,
							context.wildcardAdjacencies[predicates.view], read(predicates.key))
						: KernelProjectionCursor.predicates(context.wildcardAdjacencies[predicates.view],
							read(predicates.key));
				}
				return reusable != null
					? KernelProjectionCursor.predicates(reusable,
						context.nodePredicates[predicates.view], read(predicates.key))
					: KernelProjectionCursor.predicates(context.nodePredicates[predicates.view],
						read(predicates.key));
			}
			// Any other producer kind cannot be scheduled.
			throw new IllegalStateException("scheduled producer has no physical source");
		}

		@Override
		public boolean enter(final int level, final long predicate, final KernelAdjacencyCursor physical) {
			final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			// Levels 1 to 4 first write their layout column: predicate, root, neighbour and
			// context. Level 0 writes none.
			switch (level) {
			case 1:
				clearPageFacts();
				if (layout.predicateCol() >= 0) {
					v[layout.predicateCol()] = predicate;
				}
				break;
			case 2:
				if (layout.rootCol() >= 0) {
					v[layout.rootCol()] = physical.rootId();
				}
				break;
			case 3:
				if (layout.neighborCol() >= 0) {
					v[layout.neighborCol()] = physical.neighborId();
				}
				break;
			case 4:
				if (layout.contextCol() >= 0) {
					v[layout.contextCol()] = physical.contextId();
				}
				break;
			default:
				break;
			}
			// activeProjection is set while the level program runs and restored afterwards, so
			// nested programs do not lose the outer one.
			final ProjectionProgram previous = activeProjection;
			activeProjection = this;
			try {
				// A failing level program rejects the row and leaves nothing saved.
				if (!entry[level].run()) {
					return false;
				}
			} finally {
				activeProjection = previous;
			}
			// Columns are saved only after the program accepted, for later restores.
			final int[] columns = schedule.savedColumns[level];
			for (int index = 0; index < columns.length; index++) {
				saved[level][index] = v[columns[index]];
			}
			return true;
		}

		@Override
		public void restore(final int level) {
			// Restores levels 0 up to the given level in order; e.g. restore(2) rewrites levels 0,
			// 1 and 2.
			for (int g = 0; g <= level; g++) {
				final int[] columns = schedule.savedColumns[g];
				for (int index = 0; index < columns.length; index++) {
					v[columns[index]] = saved[g][index];
				}
			}
		}

		@Override
		public boolean acceptsPage(final long predicate,
				final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page) {
			// The row is reset to level 1 before the page's predicate is applied.
			restore(1);
			if (schedule.layout.predicateCol() >= 0) {
				v[schedule.layout.predicateCol()] = predicate;
			}
			// Facts from the previous page are dropped before this page is evaluated.
			clearPageFacts();
			proofPage = page;
			try {
				for (final Map.Entry<LmdbNativeKernelIr.FilterValue, IntUnaryOperator> proof : pageReaders
						.entrySet()) {
					// Each proof's outcome is stored for testFilterCondition and checked at once.
					final int outcomes = proof.getKey().pageProof.evaluate(proof.getValue());
					pageFacts.put(proof.getKey(), outcomes);
					// A proof ruling out any pass rejects the whole page without reading its rows.
					if ((outcomes & 0b001) == 0) {
						return false;
					}
				}
				return true;
			} finally {
				// The page reference is cleared so later readers cannot see a page that is no
				// longer current.
				proofPage = null;
			}
		}

		private int pageArgumentMask(final LmdbNativeKernelIr.Operand argument) {
			// Only row-column arguments can be described by the page; others get the fixed
			// fallback mask.
			if (argument.kind != 2) {
				return 63;
			}
			final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			// Root and neighbour masks come from the page header's term-kind summary.
			if (argument.index == layout.rootCol()) {
				return proofPage.headerTermKindMask(
						NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor.TermKindColumn.ROW);
			}
			if (argument.index == layout.neighborCol()) {
				return proofPage.headerTermKindMask(
						NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor.TermKindColumn.NEIGHBOR);
			}
			// The context column is known only when the page shares one context.
			if (argument.index == layout.contextCol()) {
				return proofPage.hasCommonContext()
					? KernelTermKindProof.maskForId(proofPage.commonContext())
					: 63;
			}
			// The predicate is already in the row, so its mask comes from its id.
			if (argument.index == layout.predicateCol()) {
				return KernelTermKindProof.maskForId(read(argument));
			}
			return 63;
		}

		private int idArgumentMask(final LmdbNativeKernelIr.Operand argument) {
			// For the four layout columns the id in the row decides the mask; others get the fixed
			// fallback mask.
			if (argument.kind == 2) {
				final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
				if (argument.index == layout.rootCol() || argument.index == layout.neighborCol()
						|| argument.index == layout.predicateCol() || argument.index == layout.contextCol()) {
					return KernelTermKindProof.maskForId(read(argument));
				}
			}
			return 63;
		}
	}

	/// Restores a chosen set of row columns from a saved copy of the row.
	abstract static class PullRestore {
		/**
		 * Shared descriptor for "restore nothing".
		 */
		private static final PullRestore EMPTY = new RangePullRestore(0, 0);

		/**
		 * Number of restored columns; installRestore compares it with the kernel's width.
		 */
		final int count;

		private PullRestore(final int count) {
			this.count = count;
		}

		private static PullRestore wholeRow(final int width) {
			return new RangePullRestore(0, width);
		}

		/**
		 * Chooses the cheapest form. E.g. in a row of width 8, {1, 2, 3} becomes a range, {1, 3,
		 * 5} a scattered list, {1, 2, 5} the spans [1, 2, 5, 1], and all 8 columns the whole row.
		 */
		static PullRestore of(final BitSet columns, final int width) {
			final int count = columns.cardinality();
			if (count == 0) {
				return EMPTY;
			}
			// A column beyond the width also falls back to the whole row.
			if (count == width || columns.length() > width) {
				return wholeRow(width);
			}
			final int first = columns.nextSetBit(0);
			// A contiguous set is one range.
			if (columns.length() - first == count) {
				return new RangePullRestore(first, count);
			}
			// Counts runs of consecutive columns by jumping from each run's start to the next set
			// bit after its end.
			int runs = 0;
			for (int set = first; set >= 0; set = columns.nextSetBit(columns.nextClearBit(set))) {
				runs++;
			}
			// As many runs as columns means no two columns are adjacent, so a plain list is used.
			if (runs == count) {
				return new ScatteredPullRestore(columns.stream().toArray());
			}
			// Otherwise each run is stored as a start and a length.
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
			// Single-column and empty ranges avoid arraycopy.
			if (count == 1) {
				row[first] = saved[first];
			} else if (count != 0) {
				System.arraycopy(saved, first, row, first, count);
			}
		}

		@Override
		int[] columns() {
			// Expands the range into column indices for reporting.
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
			// Two columns are restored without the loop.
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
			// A copy, so callers cannot alter the descriptor.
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
			// Single-column spans assign directly; longer spans use arraycopy.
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
			// Expands the spans into column indices for reporting.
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

	private LmdbNativeKernelInterpreter(LmdbNativeKernelIr.Kernel kernel) {
		// Production construction uses the default restore mode.
		this(kernel, null);
	}

	private LmdbNativeKernelInterpreter(LmdbNativeKernelIr.Kernel kernel, PullRestoreTestMode pullRestoreTestMode) {
		this.kernel = kernel;
		this.pullRestoreTestMode = pullRestoreTestMode;
		// Count folding is decided once from the kernel.
		factorCountFold = LmdbNativeKernelIr.foldFactorCounts(kernel);
		this.aggregate = kernel.terminal instanceof LmdbNativeKernelIr.Aggregate
				? (LmdbNativeKernelIr.Aggregate) kernel.terminal
				: null;
		this.emit = kernel.terminal instanceof LmdbNativeKernelIr.Emit
				? (LmdbNativeKernelIr.Emit) kernel.terminal
				: null;
		// stride is fixed per kernel, so row sizes never change between binds.
		this.stride = kernel.stride();
		// Telemetry is on only for the FULL mode.
		this.telemetry = kernel.telemetryMode == LmdbNativeKernelIr.Kernel.TelemetryMode.FULL;
	}

	/**
	 * The kernel whose nodes are interpreted; fixed for the interpreter's lifetime.
	 */
	private final LmdbNativeKernelIr.Kernel kernel;
	/**
	 * Whether updateTerminal folds factor counts through factorAccepted.
	 */
	private final boolean factorCountFold;

	/** Checks for cancellation once every 1024 polls. */
	private void poll() {
		// pollTick is reset at bind, so the first check comes on the 1024th poll after binding.
		if ((++pollTick & 1023) == 0) {
			KernelRuntime.checkCancelled(cancel);
		}
	}

	@Override
	public KernelWorkCounters workCounters() {
		// The counters live as long as the interpreter, across binds.
		return workCounters;
	}

	@Override
	public void bind(KernelContext c) {
		// Rebinding closes the previous state first; closed is then cleared so the new bind counts
		// as open.
		if (context != null || aggregateMemory != null) {
			close();
		}
		closed = false;
		try {
			bindOpen(c);
		} catch (RuntimeException | Error failure) {
			// A failed bind closes whatever it had set up before rethrowing.
			KernelRuntime.closeAfterFailure(this, failure);
			throw failure;
		}
	}

	private void bindOpen(KernelContext c) {
		// The context must be set first, because every later step reads it.
		this.context = c;
		// The memory handle must exist before anything charges aggregate arrays, including the
		// output buffer below.
		aggregateMemory = KernelRuntime.AggregateMemory.forLedger(
				c.groupMemoryLedger());
		// Per-run counters and flags are reset for the new bind.
		ran = false;
		outCount = 0;
		outPos = 0;
		pollTick = 0;
		nextLeftGroupId = 0;
		factorFallbackWeight = 0;
		factorAccepted = 0;
		factorCandidates = 0;
		factorRejected = 0;
		pullAccepted = 0;
		pullDone = false;
		contiguousDistinctColumn = -1;
		hooks = c.hooks;
		// Key semantics come from the hooks and are null when there are no hooks.
		keyHooks = hooks == null ? null : hooks.keySemantics();
		cancel = c.cancellation;
		// Every column starts unbound.
		v = new long[kernel.columnCount];
		Arrays.fill(v, -1L);
		rowScratch = new long[stride];
		// Bounded groups try a sink; when tryCreate returns null, the in-memory state is used
		// instead.
		if (kernel.boundedGroups) {
			int width = aggregate == null ? emit.cols.length : aggregate.groupCols.length;
			boolean[] distinct = new boolean[aggregate == null ? 0 : aggregate.outputs.length];
			for (int i = 0; i < distinct.length; i++) {
				distinct[i] = aggregate.outputs[i].kind == 2;
			}
			LmdbNativeKernelIr.OutputMods mods = kernel.terminal.mods;
			// The sink receives ordering, slicing and HAVING settings, so it can produce final
			// rows itself.
			groupSink = KernelGroupSink.tryCreate(c, width, distinct, mods.orderKeys, mods.descending,
					mods.valueOrder, mods.offset, mods.limit,
					aggregate != null && aggregate.having != null ? aggregate.having.outputIndex : -1,
					aggregate != null && aggregate.having != null ? aggregate.having.op : 0,
					aggregate != null && aggregate.having != null ? aggregate.having.threshold : 0L);
			if (groupSink != null) {
				boundedGroupInput = new long[width];
				boundedCountInput = new long[distinct.length];
			}
		}
		// Demand-driven rows: an emit terminal without ORDER BY on a resumable kernel whose nodes
		// all have pull stages.
		boolean demandDriven = emit != null && emit.mods.orderKeys == null && kernel.resumable
				&& pullSupported(kernel.pipeline);
		// Only hashed aggregates that buffer their own output charge it to memory.
		chargeAggregateOutput = aggregate != null && !streamingGroups() && groupSink == null
				&& !kernel.boundedOrder && !demandDriven;
		// Output is preallocated only when rows are buffered in out. E.g. stride 3 gives max(192,
		// 64) = 192 longs.
		int preallocatedOutput = !kernel.boundedOrder && !demandDriven && groupSink == null
				? Math.max(stride * 64, 64)
				: 0;
		// A charged buffer gets its capacity from the runtime and is reserved before allocation.
		if (chargeAggregateOutput) {
			preallocatedOutput = KernelRuntime.aggregateOutputCapacity(stride);
			reserveAggregateArray(preallocatedOutput, Long.BYTES);
		}
		out = new long[preallocatedOutput];
		// A bounded order keeps rows in the order sink instead of out.
		if (kernel.boundedOrder) {
			LmdbNativeKernelIr.OutputMods mods = kernel.terminal.mods;
			orderedRows = new KernelOrderSink(stride, mods.orderKeys, mods.descending,
					mods.valueOrder ? hooks : null, cancel, mods.offset, mods.limit);
		}
		// Arrays that builders capture or index must exist before building starts.
		planCursors = new KernelPlan.Cursor[kernel.requirements.plans];
		scanBuffers = new long[kernel.requirements.scans][];
		planBuffers = new long[kernel.requirements.plans][];
		// Hash tables and scratch must exist before building, since buildHashBuild captures the
		// scratch arrays.
		allocateHashTables();
		// Counted before building; the flags array is sized after building.
		int leftGroups = countLeftGroups(kernel.pipeline);
		// The replay budget is set before building, because the left-group builders capture it.
		optionalReplayBudget = KernelOptionalReplay.budgetFor(c, aggregateMemory);
		if (demandDriven) {
			pullRows = pullPipeline(kernel.pipeline);
			// The distinct column is computed only without DISTINCT and before installRestores
			// drops the write sets it reads.
			if (!emit.distinct) {
				contiguousDistinctColumn = pullRows.contiguousDistinctColumn();
			}
			// Descriptors are installed once, after the whole pipeline is built.
			pullRows.installRestores();
		} else {
			// Aggregate projections run directly over the plan when weights are usable; otherwise
			// the pipeline is built with the aggregate or row terminal.
			root = kernel.aggregateProjections != null
					&& (!kernel.aggregateProjections.weightedNumeric
							|| hooks.supportsWeightedNumericAggregates())
									? buildAggregateProjections()
									: build(kernel.pipeline, 0,
											aggregate != null ? this::updateTerminal : this::emitRowTerminal, false);
		}
		// Slots are assigned during building, so the larger of the static count and the slots
		// actually handed out sizes the flags.
		leftGroupFlags = new boolean[Math.max(leftGroups, nextLeftGroupId)];
		// Counter arrays are sized from the sites registered during building.
		rfTest = new long[filterSites.size()];
		rfAccept = new long[filterSites.size()];
		sipTest = new long[sipFilterSites.size()];
		sipReject = new long[sipFilterSites.size()];
		sipDriven = new long[sipDrivenSites.size()];
		implicitSipDriven = new long[implicitSipDrivenSites.size()];
		sipBatchTests = new long[sipBatchProbeSites.size()];
		sipBatchRejects = new long[sipBatchProbeSites.size()];
		// Terminal state comes last, once the building steps that fix its needs are done.
		if (aggregate != null) {
			allocateAggregateState();
		} else {
			allocateEmitState();
		}
		// Bind telemetry is sent once the sites and domains are known.
		fireBindTelemetry();
	}

	private void allocateEmitState() {
		if (groupSink != null) {
			return;
		}
		// A group sink handles DISTINCT itself, so only the in-memory path needs dedup state.
		if (emit.distinct) {
			// Residual columns are those past the aligned prefix; they need a set.
			int residual = emit.cols.length - emit.alignedCount;
			if (residual > 0) {
				dedup = new KernelRuntime.RowSet(residual, 16,
						kernel.requirements.semanticKeys ? keyHooks : keyHooks == hooks ? null : keyHooks,
						null, KernelRuntime.cancellationPoll(cancel));
			}
			if (emit.alignedCount > 0) {
				dal = new long[emit.alignedCount];
				dseen = false;
			}
		}
		LmdbNativeKernelIr.OutputMods mods = emit.mods;
		emitCutoffCap = (mods.limit >= 0 && mods.orderKeys == null)
				? NativeSliceMath.limitPlusOffset(mods.limit, mods.offset)
				: -1;
	}

	/// ==== rows path ====

	@Override
	public int fill(long[] dest, int maxRows) {
		if (maxRows <= 0) {
			return 0;
		}
		try {
			return fillOpen(dest, maxRows);
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeAfterFailure(this, failure);
			throw failure;
		}
	}

	private int fillOpen(long[] dest, int maxRows) {
		if (closed) {
			return 0;
		}
		if (maxRows * (long) stride > dest.length) {
			throw new IllegalArgumentException("row buffer too small");
		}
		if (kernel.terminal.mods.limit == 0) {
			return 0;
		}
		if (pullRows != null) {
			return fillPull(dest, maxRows);
		}
		if (!ran) {
			ran = true;
			root.run();
			flush();
		}
		if (groupSink != null) {
			return groupSink.fill(dest, maxRows);
		}
		if (orderedRows != null) {
			return orderedRows.fill(dest, maxRows);
		}
		int remaining = outCount - outPos;
		int n = Math.min(remaining, maxRows);
		if (n <= 0) {
			return 0;
		}
		System.arraycopy(out, outPos * stride, dest, 0, n * stride);
		outPos += n;
		return n;
	}
}

package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQuadCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;

@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {
	private final LmdbNativeKernelIr.Kernel kernel;
	private final boolean telemetry;
	private KernelContext context;
	private KernelCancellation cancel;
	private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
	private long[] v;
	private final List<NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursors = new ArrayList<>();
	private final IdentityHashMap<LmdbNativeKernelIr.Node, NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursorSites = new IdentityHashMap<>();
	private final KernelWorkCounters workCounters = new KernelWorkCounters();
	private KernelRuntime.LongRowMap[] hashTables;
	private long[][] hashKeyScratch;
	private KernelOptionalReplay.Budget optionalReplayBudget;
	private long[] sipDriven;
	private long[] implicitSipDriven;

	private interface Op {
		boolean run();
	}

	private enum PullReset {
		PRESERVES_ROW,
		MAY_WRITE_ROW
	}

	/**
	 * Builds the pull stage for one node. reset() binds the stage to the current row, and
	 * advance() writes the next output into v. A stage sets exhausted when it already knows that
	 * no further row follows the one just written.
	 */
	private PullStage pullStage(LmdbNativeKernelIr.Node node) {
		if (node instanceof LmdbNativeKernelIr.PlanRows plan) {
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				// At least one slot, so that fill(values, 1) has room even when the plan outputs
				// no columns.
				final long[] values = new long[Math.max(1, plan.outCols.length)];
				KernelPlan.Cursor cursor;

				@Override
				void reset() {
					KernelPlan owner = context.plans[plan.plan];
					for (int i = 0; i < plan.inputs.length; i++) {
						owner.setInput(i, read(plan.inputs[i]));
					}
					cursor = owner.open();
				}

				@Override
				boolean advance() {
					KernelRuntime.checkCancelled(cancel);
					int count = cursor.fill(values, 1);
					if (count == 0) {
						return false;
					}
					// Rows are pulled with a demand of one. A larger count would mean the cursor
					// ignored that demand and rows would be lost.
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
					// The field is cleared before closing, so a close that throws cannot leave a
					// cursor that a later release would close a second time.
					KernelPlan.Cursor owned = cursor;
					cursor = null;
					KernelRuntime.closePlanCursor(owned, null);
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection domain) {
			return expansionStage(node, () -> new KernelExpansionCursors.Domains(
					context.nodeDomainIntersections[domain.view], cancel), domain.col);
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateTerms terms) {
			return expansionStage(node, () -> new KernelExpansionCursors.Terms(context.scanner, terms.scan, cancel),
					terms.col);
		}
		if (node instanceof LmdbNativeKernelIr.PathExpand path) {
			return expansionStage(node, () -> {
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
			NativeLmdbQuerySource.DynamicAdjacency view = context.dynamicAdjacencies[probe.view];
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				long handle, position, end;

				@Override
				void reset() {
					end = 0;
					position = 0;
					long key = read(probe.key);
					long predicate = read(probe.predicate);
					// -1L marks an unbound term: nothing to probe
					if (key == -1L || predicate == -1L) {
						return;
					}
					handle = view.runFor(key, predicate);
					// -2L is a refusal and is an error. Only a positive handle has a run, and any
					// other value leaves end at 0, which gives no rows.
					if (handle == -2L) {
						throw new IllegalStateException(
								"dynamic adjacency refused a runtime predicate after kernel bind");
					}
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
							long ctx = KernelRuntime.contextInSpan(view, handle, at, contextSpan);
							if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
								// When a whole span shares one rejected context, the rest of that
								// span is skipped. Math.max keeps position from moving backwards.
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
						// Computed after the increment: true once the last entry of the run has
						// been emitted.
						exhausted = position == end;
						return true;
					}
					return false;
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.LeftProbe probe) {
			// The cursor is opened once, when the stage is built, and is rebound on every reset.
			// Its closing is left to whatever drains boundCursors.
			NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor = context.adjacencies[probe.adjacency]
					.openBoundRunCursor();
			boundCursors.add(cursor);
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
					if (position < end) {
						v[probe.valueCol] = cursor.neighborAt(position++);
						exhausted = position == end;
						return true;
					}
					// Optional semantics: an unbound key or an empty run still yields a row, with
					// valueCol set to -1L and the stage marked exhausted.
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
			// Counting happens only with telemetry on and for SIP-driven domains. A site of -1
			// disables the counter.
			int site = telemetry && domain.sipDriven ? registerSipDriven(domain) : -1;
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				int position;

				@Override
				void reset() {
					position = 0;
				}

				@Override
				boolean advance() {
					// Domain values sit in a shared array starting at an offset. For example,
					// offset 10 and length 3 read indices 10, 11 and 12.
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
			NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor = context.adjacencies[probe.adjacency]
					.openBoundRunCursor();
			boundCursors.add(cursor);
			// Identity map: two equal-looking nodes still keep separate cursors.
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
					// A non-wildcard node walks every key of the adjacency. A wildcard node first
					// binds the runtime predicate's ordinal. An unbound or unknown predicate
					// leaves cursor null, so no rows are produced.
					if (!keys.wildcard) {
						cursor = context.adjacencies[keys.adjacency].openKeyRunCursor();
						return;
					}
					NativeLmdbQuerySource.WildcardAdjacency view = context.wildcardAdjacencies[keys.adjacency];
					long predicate = read(keys.runtimePredicate);
					int ordinal = predicate == -1L ? -1 : view.predicateOrdinal(predicate);
					if (ordinal < 0) {
						cursor = null;
						return;
					}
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
					// The inner run of values for the current key is drained first. Only then does
					// the key cursor move on and the next run size get loaded.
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
						// With no value column only keys are wanted, so one row is emitted per key
						// and its run is never scanned.
						if (keys.valueCol < 0) {
							v[keys.keyCol] = key;
							return true;
						}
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
					// A null term is passed as -1, leaving that quad position unconstrained.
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
						// A negative output column means that quad position is not written into
						// the row.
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
			PullPipeline[] branches = new PullPipeline[union.branches.size()];
			for (int i = 0; i < branches.length; i++) {
				branches[i] = pullPipeline(union.branches.get(i));
			}
			int[] resetColumns = union.resetColumns();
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
					while (branch < branches.length) {
						if (!opened) {
							// Reset columns are cleared before each branch opens, so bindings from
							// an earlier branch do not leak into the next.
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
						// The row is restored from saved so the next branch starts from the same
						// input.
						System.arraycopy(saved, 0, v, 0, v.length);
						branch++;
						opened = false;
					}
					return false;
				}

				@Override
				void release() {
					// Earlier branches were already closed when they ran out. Only the branch
					// still open is closed here.
					if (opened && branch < branches.length) {
						branches[branch].close();
					}
				}
			};
		}
		if (node instanceof LmdbNativeKernelIr.LeftGroup left) {
			PullPipeline arm = pullPipeline(left.arm);
			boolean canProveExhaustion = arm.canProveExhaustion();
			int[] resetColumns = left.resetColumns();
			// memo may be null. When it is present, it records arm rows per input row and can
			// replay them instead of reopening the arm.
			KernelOptionalReplay memo = LmdbNativeOptionalReplay.create(left, kernel, optionalReplayBudget);
			return new PullStage(node, List.of(arm), PullReset.PRESERVES_ROW, new int[][] { resetColumns }) {
				boolean matched;
				KernelOptionalReplay.Rows replay;
				int replayOffset;

				@Override
				void reset() {
					matched = false;
					replayOffset = 0;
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
						if (replayOffset < replay.length()) {
							replayOffset = memo.replay(replay, replayOffset, v);
							matched = true;
							exhausted = replayOffset == replay.length();
							return true;
						}
					} else if (arm.next()) {
						matched = true;
						// Exhaustion is reported only when the arm can prove it. Otherwise another
						// advance is needed to find out.
						exhausted = canProveExhaustion && arm.exhaustedAfterOutput();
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
					// Optional semantics: an arm with no match still yields one row. That row is
					// the input with the reset columns unbound. The restore is needed because the
					// failed arm.next() may have written columns.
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
					if (memo != null) {
						memo.abandon();
					}
					// The arm is closed only when it was actually opened, that is, when nothing
					// was replayed.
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
			return new PullStage(node, List.of(left, right), PullReset.MAY_WRITE_ROW, resetColumns,
					lexical.problemCols) {
				// Snapshot of the current left row, used when the right side produces nothing.
				final long[] leftRow = new long[kernel.columnCount];
				boolean rightActive, rightExists;

				@Override
				void reset() {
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
								boolean compatible = true;
								for (int col : lexical.problemCols) {
									long expected = saved[col];
									long actual = v[col];
									// A right row is compatible when, in every problem column,
									// either side is unbound or both values are equal. Compatible
									// rows take the saved values in those columns.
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
							// A left row with no right rows at all is emitted with its reset
							// columns unbound. If right rows existed but none were compatible, the
							// left row is dropped.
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
						// The frame is cleared before the left pull and again before the right
						// reset, so neither side sees stale frame values.
						clearLexicalFrame(lexical.problemCols);
						if (!left.next()) {
							return false;
						}
						System.arraycopy(v, 0, leftRow, 0, v.length);
						clearLexicalFrame(lexical.problemCols);
						right.reset();
						rightActive = true;
						rightExists = false;
					}
				}

				@Override
				void release() {
					// Both sides are always closed. The first failure is rethrown with the second
					// one suppressed, and the identity check avoids suppressing a throwable into
					// itself.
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
					table = hashTables[probe.tableId];
					// A per-table scratch key is reused, so a probe allocates nothing per reset.
					long[] key = hashKeyScratch[probe.tableId];
					for (int i = 0; i < probe.keys.length; i++) {
						key[i] = read(probe.keys[i]);
					}
					match = table.lookup(key);
				}

				@Override
				boolean advance() {
					// A negative match means no hit or the end of the chain. table.next walks the
					// further rows stored under the same key.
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
			// These nodes produce at most one row per reset. exhausted is set before the run, so
			// the caller never asks for a second row.
			Op scalar = buildNode(node, () -> true, false);
			return new PullStage(node, PullReset.PRESERVES_ROW) {
				@Override
				boolean advance() {
					exhausted = true;
					return scalar.run();
				}
			};
		}
		// Other nodes are run push-style once per reset and their rows buffered for pulling
		return new PullStage(node) {
			final List<long[]> rows = new ArrayList<>();
			final Op collect = buildNode(node, () -> {
				// The row is copied because v is overwritten as evaluation continues.
				rows.add(v.clone());
				return false;
			}, false);
			int position;

			@Override
			void reset() {
				position = 0;
				// Rows are cleared first so that a new reset never replays rows from the previous
				// input.
				rows.clear();
				collect.run();
			}

			@Override
			boolean advance() {
				if (position == rows.size()) {
					return false;
				}
				System.arraycopy(rows.get(position++), 0, v, 0, v.length);
				return true;
			}

			@Override
			void release() {
				rows.clear();
			}
		};
	}
}

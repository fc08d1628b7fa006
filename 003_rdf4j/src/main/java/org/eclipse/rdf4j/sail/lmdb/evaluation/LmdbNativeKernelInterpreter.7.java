package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelProjectionCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;

/**
 * Interprets a kernel IR pipeline directly by chaining one Op per node, each calling the next op
 * for every row it produces. Row state lives in shared buffers, so each op overwrites only its own
 * columns.
 */
@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {
	private final LmdbNativeKernelIr.Kernel kernel;

	/** The bound per-execution context. */
	private KernelContext context;
	private KernelHooks hooks;

	/** Reused record populated by {@code contextInSpan}; no per-row heap allocation. */
	private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();

	/** Row buffer for the current binding. */
	private long[] v;

	/** Projection output row. */
	private long[] out;

	/** Key cursors owned by pull stages; each slot holds the one live cursor opened by its stage. */
	private final List<NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[]> activeKeyCursors = new ArrayList<>();

	/** Work counters for the kernel. */
	private final KernelWorkCounters workCounters = new KernelWorkCounters();

	/** Hash-join build tables, indexed by scratch id. */
	private KernelRuntime.LongRowMap[] hashTables;

	/** Per-table insert-key scratch, sized from the pipeline's scratch layouts. */
	private long[][] hashKeyScratch;

	/** Per-table insert-payload scratch, sized from the pipeline's scratch layouts. */
	private long[][] hashPayloadScratch;

	/** One operator in the chained pipeline; returns true to stop enumeration early. */
	private interface Op {
		boolean run();
	}

	/** Pull stage for a SIP domain probe over a wildcard adjacency, iterating every predicate. */
	private PullStage pullSipDomainWildcard(final LmdbNativeKernelIr.SipDomainWildcard p) {
		final NativeLmdbQuerySource.WildcardAdjacency wc = context.wildcardAdjacencies[p.wildcardView];
		final long[] dom = context.keyDomains[p.domain];
		final int off = context.keyDomainOffsets[p.domain];
		final int len = context.keyDomainLengths[p.domain];
		final long[] handles = new long[256];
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
					if (run > 0 && position < end) {
						poll();
						long row = position++;
						if (p.ctxActive()) {
							// Fills the reused contextSpan so a rejected context can skip its
							// whole span instead of testing row by row.
							long ctx = KernelRuntime.contextInSpan(wc, run, row, contextSpan);
							if (!ctxAccepted(ctx, p.ctxMatch, p.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									// When every row in the span shares the rejected context, jump
									// to the span end; max keeps the position from moving
									// backward.
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (p.ctxCol >= 0) {
								v[p.ctxCol] = ctx;
							}
						}
						// lane was post-incremented when its handle was taken, so lane - 1 is the
						// key behind the current run. With batchBase 256 and handles[2] taken,
						// lane is 3 and this reads dom[off + 258].
						v[p.keyCol] = dom[off + batchBase + lane - 1];
						// bind() post-incremented predicateOrdinal, so the predicate being
						// enumerated is at ordinal - 1.
						v[p.predicateCol] = wc.predicateAt(predicateOrdinal - 1);
						v[p.valueCol] = p.ctxActive()
								? wc.neighborInContextSpan(run, row)
								: wc.neighborAt(run, row);
						return true;
					}
					if (lane < batchCount) {
						long handle = handles[lane++];
						// A handle of -2 aborts the query. Any other non-positive handle is
						// skipped without emitting a row.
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
					if (predicateBound && domainPosition < len) {
						batchBase = domainPosition;
						// Batches are capped at 256 to match the handles array. A domain of 600
						// keys is probed as 256, 256 and 88.
						batchCount = Math.min(256, len - domainPosition);
						domainPosition += batchCount;
						lane = 0;
						wc.findBatch(dom, off + batchBase, batchCount, handles, 0);
						poll();
						continue;
					}
					// The domain is exhausted for this predicate, so move on to the next
					// predicate.
					if (predicateBound) {
						predicateBound = false;
					}
					if (predicateOrdinal >= wc.predicateCount()) {
						return false;
					}
					// Binding a predicate resets all batch state, so the whole domain is probed
					// again under each predicate.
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
		final NativeLmdbQuerySource.NativeAdjacency outer =
				context.adjacencies[p.domainAdjacency];
		final NativeLmdbQuerySource.WildcardAdjacency wc =
				context.wildcardAdjacencies[p.wildcardView];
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
						// Same post-increment rule as lane: keys[lane - 1] is the key whose handle
						// produced the current run.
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
					if (cursor == null) {
						if (predicateOrdinal >= wc.predicateCount()) {
							return false;
						}
						wc.bind(predicateOrdinal++);
						// A fresh outer key cursor is opened for each predicate. The slot is set
						// before the null check so it always mirrors the field.
						cursor = outer.openKeyRunCursor();
						activeSlot[0] = cursor;
						if (cursor == null) {
							// A missing key cursor ends the stage with no rows.
							return false;
						}
					}
					batchCount = cursor.fillKeys(keys, 0, keys.length);
					if (batchCount == 0) {
						// Fields are cleared before closing, so neither the stage nor its tracked
						// slot keeps a reference to a closed cursor.
						NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor exhausted = cursor;
						cursor = null;
						activeSlot[0] = null;
						KernelRuntime.closeCursor(exhausted, null);
						continue;
					}
					lane = 0;
					wc.findBatch(keys, 0, batchCount, handles, 0);
					poll();
				}
			}

			@Override
			void release() {
				// Same ordering as on exhaustion: detach from the field and the tracked slot, then
				// close.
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
				// Each reset opens a new cursor, so advance() relies on reset() having run first.
				cursor = factory.get();
			}

			@Override
			boolean advance() {
				if (!cursor.next()) {
					return false;
				}
				v[column] = cursor.value();
				return true;
			}

			@Override
			void release() {
				KernelExpansionCursors.Values owned = cursor;
				cursor = null;
				KernelRuntime.closeCursor(owned, null);
			}
		};
	}

	/** Test hook exposing the retained output row capacity. */
	int retainedRowCapacityForTest() {
		return out == null ? 0 : out.length;
	}

	/** Read an operand: a constant, an entry slot, or a row column. */
	private long read(final LmdbNativeKernelIr.Operand o) {
		// Kind 0 reads a constant, kind 1 an entry slot, and any other kind a column of the
		// current row.
		return switch (o.kind) {
			case 0 -> context.constants[o.index];
			case 1 -> context.entrySlots[o.index];
			default -> v[o.index];
		};
	}

	/** Count the left-group operators in a pipeline, including nested pipelines. */
	private static int countLeftGroups(final List<LmdbNativeKernelIr.Node> pipeline) {
		int count = 0;
		for (final LmdbNativeKernelIr.Node node : pipeline) {
			if (node instanceof LmdbNativeKernelIr.LeftGroup g) {
				// A left group counts itself plus any groups nested in its arm. The other
				// containers only add their nested counts.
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
		// Ids index the arrays directly, so the size is the highest id plus one; addExact throws
		// rather than wrapping. Ids {0, 3} give size 4, with slots 1 and 2 left null.
		final int n = layouts.isEmpty() ? 0 : Math.addExact(layouts.lastKey(), 1);
		hashTables = new KernelRuntime.LongRowMap[n];
		hashKeyScratch = new long[n][];
		hashPayloadScratch = new long[n][];
		for (final Map.Entry<Integer, int[]> e : layouts.entrySet()) {
			// Layout element 0 is the key width and element 1 is the payload width.
			hashKeyScratch[e.getKey()] = new long[e.getValue()[0]];
			hashPayloadScratch[e.getKey()] = new long[e.getValue()[1]];
		}
	}

	/** Chain {@code seq[idx..]} into a single {@link Op} ending at {@code cont}. Boolean mode stops at the first
		emitted proof. */
	private Op build(final List<LmdbNativeKernelIr.Node> seq, final int idx, final Op cont, final boolean booleanMode) {
		if (idx >= seq.size()) {
			return cont;
		}
		final LmdbNativeProducerSchedule schedule = kernel.producerSchedules.get(seq, seq.get(idx));
		if (schedule != null) {
			// A scheduled producer resumes the pipeline at schedule.nextIndex, skipping the nodes
			// the projection already covers.
			final Op rootContinuation = build(seq, schedule.nextIndex, cont, booleanMode);
			// Fallback that runs the node through the normal chain when the projection path cannot
			// be used.
			final Op deferred = buildNode(seq.get(idx), build(seq, idx + 1, cont, booleanMode), booleanMode);
			final ProjectionProgram projection = new ProjectionProgram(schedule);
			return () -> {
				// Weighted numeric schedules need hook support; without it the plain chain is
				// used.
				if (schedule.weightedNumeric && !hooks.supportsWeightedNumericAggregates()) {
					return deferred.run();
				}
				final KernelProjectionCursor cursor = projection.open();
				if (cursor == null) {
					return deferred.run();
				}
				try (cursor) {
					while (cursor.advance()) {
						if (schedule.aggregate) {
							// In aggregate mode each projected row only feeds a marginal, and the
							// continuation is never called.
							updateMarginal(schedule.channels[cursor.grain()], cursor.weight());
							continue;
						}
						if (rootContinuation.run()) {
							return true;  // boolean early exit
						}
					}
					return false;
				} finally {
					// Runs after try-with-resources has closed the cursor, so the projection is
					// closed last.
					projection.closeCursor();
				}
			};
		}
		final Op here = build(seq, idx + 1, cont, booleanMode);
		// a final top-level Intersect in a counting tail counts groups directly
		if (!booleanMode && seq == kernel.pipeline && idx == seq.size() - 1 && seq.get(idx) instanceof LmdbNativeKernelIr.Intersect ix
				&& LmdbNativeKernelIr.intersectionCountTail(kernel)) {
			return buildIntersect(ix, here, true);
		}
		return buildNode(seq.get(idx), here, booleanMode);
	}

	/** Build the {@link Op} for one node; {@code next} is the following op. */
	private Op buildNode(final LmdbNativeKernelIr.Node node, final Op next, final boolean booleanMode) {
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
			return () -> {
				v[ba.dstCol] = read(ba.source);
				return next.run();
			};
		}
		if (node instanceof LmdbNativeKernelIr.BindHook b) {
			// Up to two arguments go straight into computeBind. Wider calls stage each input
			// through setBindInput first.
			if (b.args.length > 2) { // general arity; 0..2 arguments use the direct call below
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
				// An absent argument is passed as -1.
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
		// Any node type without a branch here fails while the chain is built, before any row is
		// enumerated.
		throw new IllegalStateException("unknown IR node " + node.getClass().getSimpleName());
	}

	/** Register a single-slot cursor holder tracked in {@link #activeKeyCursors}. */
	private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] keyCursorSlot() {
		// The one-element holder is registered in activeKeyCursors so a stage's live cursor stays
		// reachable from outside the stage.
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = new NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[1];
		activeKeyCursors.add(slot);
		return slot;
	}

	private enum PullReset {
		PRESERVES_ROW,
		MAY_WRITE_ROW
	}
}

package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;

@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {
	private final LmdbNativeKernelIr.Kernel kernel;
	/**
	 * Whether per-site runtime telemetry is enabled for this kernel.
	 */
	private final boolean telemetry;

	// engine context and hooks
	private KernelContext context;
	private KernelHooks hooks;

	// per-run scratch
	private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
	private long[] v; // the variable array
	private long[] out; // retained row storage
	// One-slot holders for the currently open key-run cursors, one per enumeration site.
	private final List<NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[]> activeKeyCursors = new ArrayList<>();
	/**
	 * Work counters recorded during execution.
	 */
	private final KernelWorkCounters workCounters = new KernelWorkCounters();
	/** Materialized hash tables, one per hash slot; null until allocated. */
	private KernelRuntime.LongRowMap[] hashTables;

	/**
	 * Per hash table reusable key and payload scratch, sized from the kernel's hash scratch layouts.
	 */
	private long[][] hashKeyScratch;
	private long[][] hashPayloadScratch;

	/**
	 * Per-site counters of rows driven by implicit SIP.
	 */
	private long[] implicitSipDriven;

	// =========================================================================
	// Operation tree
	// =========================================================================

	private interface Op {
		/**
		 * @return true if the caller should stop producing
		 */
		boolean run();
	}

	private abstract class PullStage {
		/**
		 * Snapshot of the variable array taken at open(); each next() starts from these bindings,
		 * so values written by earlier rows or downstream ops never leak into the next row.
		 */
		final long[] saved = new long[kernel.columnCount];
		boolean active;

		final void open() {
			System.arraycopy(v, 0, saved, 0, v.length);
			active = true;
			reset();
		}

		final boolean next() {
			System.arraycopy(saved, 0, v, 0, v.length);
			poll();
			return advance();
		}

		/**
		 * Idempotent: only the first close after open releases. The finally restores the snapshot
		 * even if release() throws.
		 */
		final void close() {
			if (!active) {
				return;
			}
			active = false;
			try {
				release();
			} finally {
				System.arraycopy(saved, 0, v, 0, v.length);
			}
		}

		void reset() {
		}

		abstract boolean advance();

		void release() {
		}
	}

	/**
	 * Pull-based form of a SIP key wildcard: emits one binding per advance() instead of pushing
	 * rows, so the caller can interleave it with other stages.
	 */
	private PullStage pullSipKeyWildcard(LmdbNativeKernelIr.SipKeyWildcard probe) {
		var domain = context.adjacencies[probe.domainAdjacency];
		var wildcard = context.wildcardAdjacencies[probe.wildcardView];
		var slot = keyCursorSlot();
		// Keys and their run handles travel in batches of 256; handles[i] belongs to keys[i].
		var keys = new long[256];
		var handles = new long[256];
		return new PullStage() {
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
				// No run is current, so the first advance() falls through to the batch and cursor
				// steps.
				run = -1;
				end = 0;
				position = 0;
			}

			@Override
			boolean advance() {
				// Three nested levels: rows of the current run, then the next handle in the batch,
				// then a new key batch, and after a drained cursor the next predicate.
				while (true) {
					if (run > 0 && position < end) {
						poll();
						long at = position++;
						if (probe.ctxActive()) {
							long ctx = KernelRuntime.contextInSpan(wildcard, run, at, contextSpan);
							if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
								// skip the rest of a rejected span that shares one context
								if (contextSpan.hasCommonContext()) {
									// position was already advanced past at, so jumping straight
									// to the span end skips every remaining row of the rejected
									// span.
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (probe.ctxCol >= 0) {
								v[probe.ctxCol] = ctx;
							}
						}
						// lane and predicateOrdinal were incremented when consumed, so the current
						// key and predicate sit one slot behind.
						v[probe.keyCol] = keys[lane - 1];
						v[probe.predicateCol] = wildcard.predicateAt(predicateOrdinal - 1);
						v[probe.valueCol] = probe.ctxActive()
								? wildcard.neighborInContextSpan(run, at)
								: wildcard.neighborAt(run, at);
						return true;
					}
					if (lane < batchCount) {
						long current = handles[lane++];
						// -2 is the only handle that fails; other values of zero or below mean the
						// key has no run and are skipped.
						if (current == -2L) {
							throw new IllegalStateException(
									"wildcard adjacency refused a SIP plane after bind");
						}
						run = current;
						if (run <= 0) {
							continue;
						}
						end = wildcard.size(run);
						position = 0;
						continue;
					}
					// A predicate is bound before its key cursor opens, and a null cursor ends the
					// whole stage.
					if (cursor == null) {
						if (predicateOrdinal >= wildcard.predicateCount()) {
							return false;
						}
						wildcard.bind(predicateOrdinal++);
						cursor = domain.openKeyRunCursor();
						slot[0] = cursor;
						if (cursor == null) {
							return false;
						}
					}
					batchCount = cursor.fillKeys(keys, 0, 256);
					// An empty batch means this cursor is drained; it is closed and cleared so the
					// next loop binds the next predicate.
					if (batchCount == 0) {
						var owned = cursor;
						cursor = null;
						slot[0] = null;
						KernelRuntime.closeCursor(owned, null);
						continue;
					}
					lane = 0;
					wildcard.findBatch(keys, 0, batchCount, handles, 0);
					poll();
				}
			}

			@Override
			void release() {
				var owned = cursor;
				cursor = null;
				slot[0] = null;
				KernelRuntime.closeCursor(owned, null);
			}
		};
	}

	private PullStage expansionStage(Supplier<KernelExpansionCursors.Values> factory, int column) {
		return new PullStage() {
			KernelExpansionCursors.Values cursor;

			@Override
			void reset() {
				// A fresh cursor per open(), so every outer binding gets its own expansion.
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
				var owned = cursor;
				cursor = null;
				KernelRuntime.closeCursor(owned, null);
			}
		};
	}

	/** Retained row capacity, exposed for tests. */
	int retainedRowCapacityForTest() {
		return out == null ? 0 : out.length;
	}

	private long read(LmdbNativeKernelIr.Operand o) {
		// kind 0: constant, kind 1: entry slot, otherwise a column of the variable array
		switch (o.kind) {
		case 0:
			return context.constants[o.index];
		case 1:
			return context.entrySlots[o.index];
		default:
			return v[o.index];
		}
	}

	// =========================================================================
	// Compilation
	// =========================================================================

	/** Total LeftGroups in a pipeline, nested arms/branches included. */
	private static int countLeftGroups(List<LmdbNativeKernelIr.Node> pipeline) {
		int n = 0;
		for (var nd : pipeline) {
			if (nd instanceof LmdbNativeKernelIr.LeftGroup g) {
				n += 1 + countLeftGroups(g.arm);
			} else if (nd instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lexical) {
				n += countLeftGroups(lexical.left) + countLeftGroups(lexical.right);
			} else if (nd instanceof LmdbNativeKernelIr.Exists e) {
				n += countLeftGroups(e.pipeline);
			} else if (nd instanceof LmdbNativeKernelIr.Union u) {
				for (var b : u.branches) {
					n += countLeftGroups(b);
				}
			} else if (nd instanceof LmdbNativeKernelIr.HashBuild hb) {
				// count the LeftGroups nested in the HashBuild's pipeline
				n += countLeftGroups(hb.pipeline);
			}
		}
		return n;
	}

	private void allocateHashTables() {
		var layouts = LmdbNativeKernelIr.hashScratchLayouts(kernel.pipeline);
		// Table count is the highest slot plus one, so slots may be sparse; for layouts {0:[2,1],
		// 3:[1,0]} there are 4 tables, and slots 1 and 2 keep null scratch. addExact throws rather
		// than wrap on a slot of Integer.MAX_VALUE.
		int tables = layouts.isEmpty() ? 0 : Math.addExact(layouts.lastKey(), 1);
		hashTables = new KernelRuntime.LongRowMap[tables];
		hashKeyScratch = new long[tables][];
		hashPayloadScratch = new long[tables][];
		for (var entry : layouts.entrySet()) {
			// Element 0 of a layout is the key width and element 1 is the payload width.
			hashKeyScratch[entry.getKey()] = new long[entry.getValue()[0]];
			hashPayloadScratch[entry.getKey()] = new long[entry.getValue()[1]];
		}
	}

	/** Compiles the pipeline suffix starting at idx into an operation. */
	private Op build(List<LmdbNativeKernelIr.Node> nodes, int idx, Op terminal, boolean booleanMode) {
		if (idx >= nodes.size()) {
			return terminal;
		}
		var schedule = kernel.producerSchedules.get(nodes, nodes.get(idx));
		if (schedule != null) {
			// The schedule covers nodes up to nextIndex, so its continuation resumes there. The
			// fallback rebuilds the same suffix node by node.
			var continuation = build(nodes, schedule.nextIndex, terminal, booleanMode);
			var fallback = buildNode(nodes.get(idx), build(nodes, idx + 1, terminal, booleanMode), booleanMode);
			var program = new ProjectionProgram(schedule);
			return () -> {
				// Weighted numeric schedules need hook support; without it, or when the program
				// cannot open, the plain pipeline gives the same rows.
				if (schedule.weightedNumeric && !hooks.supportsWeightedNumericAggregates()) {
					return fallback.run();
				}
				var cursor = program.open();
				if (cursor == null) {
					return fallback.run();
				}
				try (cursor) {
					while (cursor.advance()) {
						// Aggregate schedules only feed marginals and never run the continuation,
						// so they cannot stop early.
						if (schedule.aggregate) {
							updateMarginal(schedule.channels[cursor.grain()], cursor.weight());
						} else if (continuation.run()) {
							return true;
						}
					}
					return false;
				} finally {
					program.closeCursor();
				}
			};
		}
		Op next = build(nodes, idx + 1, terminal, booleanMode);
		// The counting form of Intersect applies only to the last node of the top-level pipeline
		// outside boolean mode.
		if (!booleanMode
				&& nodes == kernel.pipeline
				&& idx == nodes.size() - 1
				&& nodes.get(idx) instanceof LmdbNativeKernelIr.Intersect i
				&& LmdbNativeKernelIr.intersectionCountTail(kernel)) {
			return buildIntersect(i, next, true);
		}
		return buildNode(nodes.get(idx), next, booleanMode);
	}

	private Op buildNode(LmdbNativeKernelIr.Node n, Op next, boolean booleanMode) {
		if (n instanceof LmdbNativeKernelIr.EnumerateAdjKeys e) {
			return buildEnumerateAdjKeys(e, next);
		}
		if (n instanceof LmdbNativeKernelIr.EnumerateDomain e) {
			return buildEnumerateDomain(e, next);
		}
		if (n instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection e) {
			return buildEnumerateNodeDomainIntersection(e, next);
		}
		// entry values are read through KernelContext.entrySlots
		if (n instanceof LmdbNativeKernelIr.EnumerateEntry) {
			return next;
		}
		if (n instanceof LmdbNativeKernelIr.EnumerateTerms e) {
			return buildEnumerateTerms(e, next);
		}
		if (n instanceof LmdbNativeKernelIr.EnumeratePredicates e) {
			return buildEnumeratePredicates(e, next);
		}
		if (n instanceof LmdbNativeKernelIr.EnumerateWildcard e) {
			return buildEnumerateWildcard(e, next);
		}
		if (n instanceof LmdbNativeKernelIr.Probe p) {
			return buildProbe(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.ProbeVariable p) {
			return buildProbeVariable(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.ProbeClose p) {
			return buildProbeClose(p, next, booleanMode);
		}
		if (n instanceof LmdbNativeKernelIr.SipDomainProbe p) {
			return buildSipDomainProbe(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.SipKeyProbe p) {
			return buildSipKeyProbe(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.SipDomainWildcard p) {
			return buildSipDomainWildcard(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.SipKeyWildcard p) {
			return buildSipKeyWildcard(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.ScanQuad s) {
			return buildScanQuad(s, next);
		}
		if (n instanceof LmdbNativeKernelIr.PlanFactors p) {
			return buildPlanFactors(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.PlanRows r) {
			return buildPlanRows(r, next);
		}
		if (n instanceof LmdbNativeKernelIr.Intersect i) {
			return buildIntersect(i, next);
		}
		if (n instanceof LmdbNativeKernelIr.LeftProbe p) {
			return buildLeftProbe(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.PathExpand p) {
			return buildPathExpand(p, next);
		}
		if (n instanceof LmdbNativeKernelIr.LeftGroup g) {
			return buildLeftGroup(g, next, booleanMode);
		}
		if (n instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lexical) {
			return buildLexicalFrameLeftJoin(lexical, next, booleanMode);
		}
		if (n instanceof LmdbNativeKernelIr.Exists e) {
			return buildExists(e, next);
		}
		if (n instanceof LmdbNativeKernelIr.Union u) {
			return buildUnion(u, next, booleanMode);
		}
		if (n instanceof LmdbNativeKernelIr.HashBuild h) {
			return buildHashBuild(h, next);
		}
		if (n instanceof LmdbNativeKernelIr.HashProbe h) {
			return buildHashProbe(h, next);
		}
		if (n instanceof LmdbNativeKernelIr.BindAlias b) {
			return () -> {
				v[b.dstCol] = read(b.source);
				return next.run();
			};
		}
		if (n instanceof LmdbNativeKernelIr.BindHook b) {
			// More than two arguments go through setBindInput one by one. Otherwise absent
			// arguments are passed as -1.
			if (b.args.length > 2) {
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
				long a0 = b.args.length > 0 ? read(b.args[0]) : -1;
				long a1 = b.args.length > 1 ? read(b.args[1]) : -1;
				workCounters.recordBind();
				v[b.dstCol] = hooks.computeBind(b.bindId, a0, a1);
				return next.run();
			};
		}
		if (n instanceof LmdbNativeKernelIr.FilterResidual r) {
			return buildFilterResidual(r, next);
		}
		if (LmdbNativeKernelIr.isFilter(n) || n instanceof LmdbNativeKernelIr.FilterEntryCompatible) {
			return buildFilterGuard(n, next);
		}
		throw new IllegalStateException("unknown IR node " + n.getClass().getSimpleName());
	}

	/**
	 * One slot per enumeration site, created at build time and registered in activeKeyCursors, so
	 * a cursor opened inside an Op stays reachable outside it.
	 */
	private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] keyCursorSlot() {
		var slot = new NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[1];
		activeKeyCursors.add(slot);
		return slot;
	}

	// --- enumerate family ---

	private Op buildEnumerateAdjKeys(LmdbNativeKernelIr.EnumerateAdjKeys e, Op next) {
		if (e.wildcard) {
			return buildEnumerateWildcardKeys(e, next);
		}
		var adjacency = context.adjacencies[e.adjacency];
		var slot = keyCursorSlot();
		// -1 disables counting; a site is registered only with telemetry on and a SIP-driven
		// enumeration.
		int implicitSipSite = telemetry && e.sipDriven ? registerImplicitSipDriven(e) : -1;
		if (e.valueCol < 0) {
			// Key-only enumeration: fill keys in batches instead of walking each run.
			long[] keyBuffer = new long[256];
			return () -> {
				var ak = adjacency.openKeyRunCursor();
				if (ak == null) {
					return false;
				}
				slot[0] = ak;
				Throwable cursorFailure = null;
				try {
					int kn;
					while ((kn = ak.fillKeys(keyBuffer, 0, 256)) > 0) {
						// poll() runs once per batch of up to 256 keys, not per key.
						poll();
						for (int kj = 0; kj < kn; kj++) {
							v[e.keyCol] = keyBuffer[kj];
							if (implicitSipSite >= 0) {
								implicitSipDriven[implicitSipSite]++;
							}
							if (next.run()) {
								return true;
							}
						}
					}
					return false;
				} catch (RuntimeException | Error failure) {
					cursorFailure = failure;
					throw failure;
				} finally {
					slot[0] = null;
					KernelRuntime.closeCursor(ak, cursorFailure);
				}
			};
		}
		boolean ctxActive = e.ctxActive();
		return () -> {
			var ak = adjacency.openKeyRunCursor();
			if (ak == null) {
				return false;
			}
			slot[0] = ak;
			Throwable cursorFailure = null;
			try {
				while (ak.advance()) {
					poll();
					v[e.keyCol] = ak.key();
					if (implicitSipSite >= 0) {
						implicitSipDriven[implicitSipSite]++;
					}
					long end = ak.runSize();
					for (long i = 0; i < end; i++) {
						poll();
						if (ctxActive) {
							long ctx = KernelRuntime.contextInSpan(ak, i, contextSpan);
							if (!ctxAccepted(ctx, e.ctxMatch, e.ctxExcludeDefault)) {
								// skip the rest of a rejected span that shares one context
								if (contextSpan.hasCommonContext()) {
									// The for-loop increments i afterwards, so end - 1 lands the
									// next row exactly on the span end.
									i = Math.max(i, contextSpan.end() - 1);
								}
								continue;
							}
							if (e.ctxCol >= 0) {
								v[e.ctxCol] = ctx;
							}
						}
						v[e.valueCol] = ctxActive ? ak.neighborInContextSpan(i) : ak.neighborAt(i);
						if (next.run()) {
							return true;
						}
					}
				}
				return false;
			} catch (RuntimeException | Error failure) {
				cursorFailure = failure;
				throw failure;
			} finally {
				slot[0] = null;
				KernelRuntime.closeCursor(ak, cursorFailure);
			}
		};
	}

}

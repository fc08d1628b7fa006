package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQuadCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

	private final LmdbNativeKernelIr.Kernel kernel;
	private final LmdbNativeKernelIr.Aggregate aggregate;
	private final boolean telemetry;

	private KernelContext context;
	private KernelCancellation cancel;
	private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
	/**
	 * Column registers. Each step writes its columns before calling next, and later steps read
	 * them through read().
	 */
	private long[] v;
	private final List<NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursors = new ArrayList<>();
	private final IdentityHashMap<LmdbNativeKernelIr.Node, NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursorSites = new IdentityHashMap<>();
	/**
	 * Per-domain counters for sip-driven enumerations, registered only when telemetry is enabled.
	 */
	private long[] sipDriven;

	/**
	 * Returns true to stop the whole pipeline. Every builder returns true as soon as its next step
	 * does.
	 */
	private interface Op {
		boolean run();
	}
	private Op buildEnumerateWildcardKeys(LmdbNativeKernelIr.EnumerateAdjKeys enumerate, Op next) {
		NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[enumerate.adjacency];
		// Single-element holder that exposes the currently open key cursor. It is null whenever no
		// enumeration is running.
		NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		boolean ctxActive = enumerate.ctxActive();
		return () -> {
			long pred = read(enumerate.runtimePredicate);
			// -1L marks an unbound operand. An unbound predicate yields no rows.
			if (pred == -1L) {
				return false;
			}
			int predicateOrdinal = wildcard.predicateOrdinal(pred);
			if (predicateOrdinal < 0) {
				return false;
			}
			wildcard.bind(predicateOrdinal);
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = wildcard.openKeyRunCursor();
			if (cursor == null) {
				// A null cursor right after a successful bind is treated as an invariant
				// violation, not as an empty result.
				throw new IllegalStateException("wildcard plane refused key enumeration after bind");
			}
			slot[0] = cursor;
			Throwable failure = null;
			try {
				while (cursor.advance()) {
					poll();
					v[enumerate.keyCol] = cursor.key();
					if (enumerate.valueCol >= 0) {
						long size = cursor.runSize();
						for (long ri = 0; ri < size; ri++) {
							poll();
							if (ctxActive) {
								long ctx = KernelRuntime.contextInSpan(cursor, ri, contextSpan);
								if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
									if (contextSpan.hasCommonContext()) {
										// When the context is rejected and the whole span shares
										// one context, jump to the span's last index so the loop's
										// increment lands on its end. For example, with span [4,
										// 9) and ri = 4, ri becomes 8 and then 9. Math.max keeps
										// the index from moving backwards.
										ri = Math.max(ri, contextSpan.end() - 1);
									}
									continue;
								}
								if (enumerate.ctxCol >= 0) {
									v[enumerate.ctxCol] = ctx;
								}
							}
							v[enumerate.valueCol] = ctxActive
									? cursor.neighborInContextSpan(ri)
									: cursor.neighborAt(ri);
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
				failure = e;
				throw e;
			} finally {
				slot[0] = null;
				KernelRuntime.closeCursor(cursor, failure);
			}
		};
	}

	private Op buildEnumerateDomain(LmdbNativeKernelIr.EnumerateDomain enumerate, Op next) {
		long[] domain = context.keyDomains[enumerate.domain];
		int offset = context.keyDomainOffsets[enumerate.domain];
		int length = context.keyDomainLengths[enumerate.domain];
		int sipIndex = telemetry && enumerate.sipDriven
				? registerSipDriven(enumerate)
				: -1;
		return () -> {
			for (int i = 0; i < length; i++) {
				poll();
				if (sipIndex >= 0) {
					sipDriven[sipIndex]++;
				}
				// The domain is a window of length entries starting at offset within a shared
				// array.
				v[enumerate.col] = domain[offset + i];
				if (next.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildEnumerateNodeDomainIntersection(LmdbNativeKernelIr.EnumerateNodeDomainIntersection enumerate,
			Op next) {
		NativeLmdbQuerySource.NodeDomainIntersection view = context.nodeDomainIntersections[enumerate.view];
		// Bulk path: the pipeline is this single step feeding an ungrouped aggregate. Partition
		// counts are summed straight into the terminal without binding any rows. Math.addExact
		// throws on overflow instead of wrapping. The path returns false because nothing
		// downstream can stop it early.
		if (nodeDomainIntersectionBulkCount()) {
			return () -> {
				long count = 0L;
				for (int partition = 0; partition < view.partitionCount(); partition++) {
					poll();
					count = Math.addExact(count, view.countPartition(partition));
				}
				updateTerminalBy(count);
				return false;
			};
		}
		return () -> {
			for (int partition = 0; partition < view.partitionCount(); partition++) {
				NativeLmdbQuerySource.NodeDomainIntersection.Cursor cursor = view.cursor(partition);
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

	/**
	 * The bulk count applies only to a one-step pipeline whose aggregate has no group columns, at
	 * least one output, and every output of kind 0.
	 */
	private boolean nodeDomainIntersectionBulkCount() {
		if (kernel.pipeline.size() != 1 || aggregate == null || aggregate.groupCols.length != 0
				|| aggregate.outputs.length == 0) {
			return false;
		}
		for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
			if (output.kind != 0) {
				return false;
			}
		}
		return true;
	}
	private Op buildEnumerateTerms(LmdbNativeKernelIr.EnumerateTerms enumerate, Op next) {
		return () -> {
			// The seen set lives across every fill: a term re-appears across batches.
			KernelQuadCursor cursor = context.scanner.open(enumerate.scan, -1L, -1L, -1L, -1L);
			Throwable failure = null;
			try {
				// The buffer holds 4 longs per quad; the subject is at offset 0 and the object at
				// offset 2. One seen set covers both positions, so each term is emitted once even
				// if it appears in both.
				long[] quads = scanBuffer(enumerate.scan);
				KernelRuntime.LongHashSet seen = new KernelRuntime.LongHashSet(16, null, null,
						KernelRuntime.cancellationPoll(cancel));
				int n;
				while ((n = cursor.fill(quads, 256)) > 0) {
					// Cancellation is checked once per filled batch of up to 256 quads.
					KernelRuntime.checkCancelled(cancel);
					for (int i = 0; i < n; i++) {
						long subject = quads[i * 4 + 0];
						if (subject != -1L && seen.add(subject)) {
							v[enumerate.col] = subject;
							if (next.run()) {
								return true;
							}
						}
						long object = quads[i * 4 + 2];
						if (object != -1L && seen.add(object)) {
							v[enumerate.col] = object;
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
				KernelRuntime.closeScanCursor(cursor, failure);
			}
		};
	}

	private Op buildEnumeratePredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate, Op next) {
		if (enumerate.wildcard) {
			return buildEnumerateWildcardPredicates(enumerate, next);
		}
		NativeLmdbQuerySource.NodePredicates view = context.nodePredicates[enumerate.view];
		boolean ctxActive = enumerate.ctxActive();
		return () -> {
			long node = read(enumerate.key);
			if (node == -1L) {
				return false;
			}
			// Java skips close() on a null resource, so a null cursor reaches the explicit check
			// below. Any other cursor is closed on every exit, including early returns.
			try (NativeLmdbQuerySource.NodePredicates.PredicateRowCursor cursor = view.openRow(node)) {
				if (cursor == null) {
					throw new IllegalStateException("node-predicate projection refused a node after kernel bind");
				}
				// Polling before each advance keeps long predicate rows cancellable even when
				// their runs are empty.
				while (true) {
					poll();
					if (!cursor.advance()) {
						return false;
					}
					v[enumerate.predicateCol] = cursor.predicate();
					long runHandle = cursor.runHandle();
					long size = view.size(runHandle);
					for (long i = 0; i < size; i++) {
						poll();
						if (ctxActive) {
							long ctx = KernelRuntime.contextInSpan(view, runHandle, i, contextSpan);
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
						v[enumerate.valueCol] = ctxActive
								? view.neighborInContextSpan(runHandle, i)
								: view.neighborAt(runHandle, i);
						if (next.run()) {
							return true;
						}
					}
				}
			}
		};
	}

	private Op buildEnumerateWildcardPredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate, Op next) {
		NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[enumerate.view];
		long[] subject = new long[1];
		long[] run = new long[1];
		boolean ctxActive = enumerate.ctxActive();
		return () -> {
			long node = read(enumerate.key);
			// The target is optional. When it is present but unbound (-1L), no row can match, so
			// nothing is emitted.
			long target = enumerate.target == null
					? -1L
					: read(enumerate.target);
			if (node == -1L) {
				return false;
			}
			if (enumerate.target != null && target == -1L) {
				return false;
			}
			subject[0] = node;
			int predicates = wildcard.predicateCount();
			for (int predicate = 0; predicate < predicates; predicate++) {
				poll();
				wildcard.bind(predicate);
				// A batch of one: the single subject is looked up, and a run id of zero or less
				// means that subject has no edges under this predicate.
				wildcard.findBatch(subject, 0, 1, run, 0);
				if (run[0] <= 0) {
					continue;
				}
				long size = wildcard.size(run[0]);
				// Existence demands emit at most one row per predicate, and only if some entry
				// passes the context and target filters. NODE_ANY emits a single row overall and
				// never binds the predicate column.
				if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
						|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
						|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
					if (!hasAcceptedWildcardRun(wildcard, run[0], size, target, enumerate)) {
						continue;
					}
					if (enumerate.demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
						v[enumerate.predicateCol] = wildcard.predicateAt(predicate);
					}
					if (next.run()) {
						return true;
					}
					if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
						return false;
					}
					continue;
				}
				v[enumerate.predicateCol] = wildcard.predicateAt(predicate);
				for (long i = 0; i < size; i++) {
					poll();
					if (ctxActive) {
						long ctx = KernelRuntime.contextInSpan(wildcard, run[0], i, contextSpan);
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
					// The neighbor is read only when it is needed, either to match the target or
					// to fill the payload column.
					if (enumerate.target != null
							|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						long neighbor = ctxActive
								? wildcard.neighborInContextSpan(run[0], i)
								: wildcard.neighborAt(run[0], i);
						if (enumerate.target != null && neighbor != target) {
							continue;
						}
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

	private boolean hasAcceptedWildcardRun(NativeLmdbQuerySource.WildcardAdjacency wildcard, long run, long size,
			long target, LmdbNativeKernelIr.EnumeratePredicates enumerate) {
		// Without target or context filters, any non-empty run is accepted without reading its
		// entries.
		if (enumerate.target == null && !enumerate.ctxActive()) {
			return size > 0;
		}
		for (long i = 0; i < size; i++) {
			poll();
			if (enumerate.ctxActive()) {
				long graph = KernelRuntime.contextInSpan(wildcard, run, i, contextSpan);
				if (!ctxAccepted(graph, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
					if (contextSpan.hasCommonContext()) {
						// Skips the rest of a rejected span shared by one context. Unlike the
						// enumerators, there is no Math.max guard here, so this relies on end()
						// being past i.
						i = contextSpan.end() - 1;
					}
					continue;
				}
			}
			long neighbor = enumerate.target == null
					? -1L
					: enumerate.ctxActive()
							? wildcard.neighborInContextSpan(run, i)
							: wildcard.neighborAt(run, i);
			if (enumerate.target == null || neighbor == target) {
				return true;
			}
		}
		return false;
	}

	private Op buildEnumerateWildcard(LmdbNativeKernelIr.EnumerateWildcard enumerate, Op next) {
		NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[enumerate.view];
		NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		boolean ctxActive = enumerate.ctxActive();
		return () -> {
			int predicates = wildcard.predicateCount();
			for (int predicate = 0; predicate < predicates; predicate++) {
				poll();
				wildcard.bind(predicate);
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = wildcard.openKeyRunCursor();
				if (cursor == null) {
					throw new IllegalStateException("wildcard plane refused key enumeration after bind");
				}
				slot[0] = cursor;
				Throwable failure = null;
				try {
					while (cursor.advance()) {
						poll();
						long size = cursor.runSize();
						// Empty runs produce no rows under any demand.
						if (size <= 0L) {
							continue;
						}
						if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
								|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
							if (ctxActive && !hasAcceptedContext(cursor, size, enumerate.ctxMatch,
									enumerate.ctxExcludeDefault)) {
								continue;
							}
							// PREDICATE_ANY: one row per predicate
							// NODE_ANY: a single row overall
							if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY) {
								v[enumerate.predicateCol] = wildcard.predicateAt(predicate);
							}
							if (next.run()) {
								return true;
							}
							if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
								return false;
							}
							// PREDICATE_ANY: move on to the next predicate
							break;
						}
						v[enumerate.keyCol] = cursor.key();
						v[enumerate.predicateCol] = wildcard.predicateAt(predicate);
						// PAIR_PRESENCE emits one row per key and predicate pair, provided at
						// least one context is accepted when context filtering is active.
						if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
							if ((!ctxActive || hasAcceptedContext(cursor, size, enumerate.ctxMatch,
									enumerate.ctxExcludeDefault)) && next.run()) {
								return true;
							}
							continue;
						}
						for (long i = 0; i < size; i++) {
							poll();
							if (ctxActive) {
								long ctx = KernelRuntime.contextInSpan(cursor, i, contextSpan);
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
							if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
								v[enumerate.valueCol] = ctxActive
										? cursor.neighborInContextSpan(i)
										: cursor.neighborAt(i);
							}
							if (next.run()) {
								return true;
							}
						}
					}
				} catch (RuntimeException | Error e) {
					failure = e;
					throw e;
				} finally {
					slot[0] = null;
					KernelRuntime.closeCursor(cursor, failure);
				}
			}
			return false;
		};
	}

	private boolean hasAcceptedContext(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor, long size,
			LmdbNativeKernelIr.Operand ctxMatch, boolean ctxExcludeDefault) {
		for (long i = 0; i < size; i++) {
			poll();
			long ctx = KernelRuntime.contextInSpan(cursor, i, contextSpan);
			if (ctxAccepted(ctx, ctxMatch, ctxExcludeDefault)) {
				return true;
			}
			if (contextSpan.hasCommonContext()) {
				// Once one context in a shared span is rejected, the rest of that span is skipped,
				// because every entry in it has the same context.
				i = contextSpan.end() - 1;
			}
		}
		return false;
	}

	/**
	 * Opened once per probe site when the kernel is built, then rebound for each key. It is also
	 * recorded by node identity so the probe's cursor can be found later.
	 */
	private Op buildProbe(LmdbNativeKernelIr.Probe probe, Op next) {
		NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor = context.adjacencies[probe.adjacency]
				.openBoundRunCursor();
		boundCursors.add(cursor);
		boundCursorSites.put(probe, cursor);
		boolean ctxActive = probe.ctxActive();
		return () -> {
			long key = read(probe.key);
			if (key == -1L) {
				return false;
			}
			long size = cursor.bind(key);
			if (size <= 0) {
				return false;
			}
			for (long i = 0; i < size; i++) {
				poll();
				if (ctxActive) {
					long ctx = KernelRuntime.contextInSpan(cursor, i, contextSpan);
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
				v[probe.valueCol] = ctxActive
						? cursor.neighborInContextSpan(i)
						: cursor.neighborAt(i);
				if (next.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildProbeVariable(LmdbNativeKernelIr.ProbeVariable probe, Op next) {
		NativeLmdbQuerySource.DynamicAdjacency view = context.dynamicAdjacencies[probe.view];
		boolean ctxActive = probe.ctxActive();
		return () -> {
			long key = read(probe.key);
			long pred = read(probe.predicate);
			if (key == -1L || pred == -1L) {
				return false;
			}
			long runId = view.runFor(key, pred);
			// -2 means the view refused the predicate, which is treated as a broken bind. Other
			// non-positive ids mean there is simply no run, and yield no rows.
			if (runId == -2) {
				throw new IllegalStateException("dynamic adjacency refused a runtime predicate after kernel bind");
			}
			if (runId <= 0) {
				return false;
			}
			long size = view.size(runId);
			for (long i = 0; i < size; i++) {
				poll();
				if (ctxActive) {
					long ctx = KernelRuntime.contextInSpan(view, runId, i, contextSpan);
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
				v[probe.valueCol] = ctxActive
						? view.neighborInContextSpan(runId, i)
						: view.neighborAt(runId, i);
				if (next.run()) {
					return true;
				}
			}
			return false;
		};
	}

	private Op buildProbeClose(LmdbNativeKernelIr.ProbeClose close, Op next, boolean booleanMode) {
		NativeLmdbQuerySource.RunView view = close.dynamic
				? context.dynamicAdjacencies[close.adjacency]
				: context.adjacencies[close.adjacency];
		return () -> {
			long key = read(close.key);
			long target = read(close.target);
			if (key == -1L || target == -1L) {
				return false;
			}
			long runId;
			if (close.dynamic) {
				long pred = read(close.predicate);
				if (pred == -1L) {
					return false;
				}
				runId = context.dynamicAdjacencies[close.adjacency].runFor(key, pred);
				if (runId == -2) {
					throw new IllegalStateException(
							"dynamic adjacency refused a runtime predicate after kernel bind");
				}
			} else {
				runId = context.adjacencies[close.adjacency].find(key);
			}
			if (runId <= 0) {
				return false;
			}
			long matches = 0;
			long size = view.size(runId);
			if (close.seek) {
				// A non-negative lower bound lets matches be counted from that index until the
				// first different neighbor. This assumes equal neighbors sit together in the run.
				// A negative result falls back to a full linear scan.
				long lower = view.lowerBound(runId, 0, target, 0);
				if (lower >= 0) {
					for (long i = lower; i < size && view.neighborAt(runId, i) == target; i++) {
						poll();
						matches++;
					}
				} else {
					for (long i = 0; i < size; i++) {
						poll();
						if (view.neighborAt(runId, i) == target) {
							matches++;
						}
					}
				}
			} else {
				for (long i = 0; i < size; i++) {
					poll();
					if (view.neighborAt(runId, i) == target) {
						matches++;
					}
				}
			}
			// With multiplicity, next runs once per matching neighbor, so duplicate edges yield
			// duplicate rows. Otherwise, and always in boolean mode, next runs at most once.
			if (close.multiplicity && !booleanMode) {
				for (long i = 0; i < matches; i++) {
					poll();
					if (next.run()) {
						return true;
					}
				}
			} else if (matches > 0) {
				return next.run();
			}
			return false;
		};
	}

}

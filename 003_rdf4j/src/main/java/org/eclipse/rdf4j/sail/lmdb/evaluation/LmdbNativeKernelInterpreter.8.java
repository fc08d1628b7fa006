package org.eclipse.rdf4j.sail.lmdb.evaluation;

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

	/**
	 * Scratch span shared by every enumerator and overwritten on each contextInSpan call.
	 */
	private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();

	/**
	 * Row registers indexed by column. Each enumerator overwrites its own columns before calling
	 * the next op.
	 */
	private long[] v;
	/**
	 * Telemetry counters indexed by the site chosen at build time; a site of -1 means that op does
	 * not count.
	 */
	private long[] sipDriven;
	private long[] implicitSipDriven;

	private interface Op {

		/**
		 * Returns true when evaluation must stop, and false when this op has run out of rows.
		 */
		boolean run();
	}

	private Op buildEnumerateAdjKeys(LmdbNativeKernelIr.EnumerateAdjKeys enumerate, Op next) {
		if (enumerate.wildcard) {
			return buildEnumerateWildcardKeys(enumerate, next);
		}
		final NativeLmdbQuerySource.NativeAdjacency adj = context.adjacencies[enumerate.adjacency];
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		final int implicitSipSite = telemetry && enumerate.sipDriven ? registerImplicitSipDriven(enumerate) : -1;
		if (enumerate.valueCol < 0) {
			// The buffer is allocated once per built op and reused on every run; keys are read 256
			// at a time, and cancellation is polled once per batch.
			final long[] keyBuffer = new long[256];
			return () -> {
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor ak = adj.openKeyRunCursor();
				// A null cursor means there is nothing to enumerate, so no rows are produced.
				if (ak == null) {
					return false;
				}
				slot[0] = ak;
				Throwable cursorFailure = null;
				try {
					int n;
					while ((n = ak.fillKeys(keyBuffer, 0, 256)) > 0) {
						poll();
						for (int i = 0; i < n; i++) {
							v[enumerate.keyCol] = keyBuffer[i];
							if (implicitSipSite >= 0) {
								implicitSipDriven[implicitSipSite]++;
							}
							// A true result from the downstream op means stop everything; it is
							// passed straight up without reading further keys.
							if (next.run()) {
								return true;
							}
						}
					}
					return false;
				} catch (RuntimeException | Error e) {
					// The failure is kept so closeCursor knows the body threw, and it is rethrown
					// unchanged.
					cursorFailure = e;
					throw e;
				} finally {
					// The slot is cleared before the cursor is closed, so it never refers to a
					// closed cursor.
					slot[0] = null;
					KernelRuntime.closeCursor(ak, cursorFailure);
				}
			};
		}
		// keyed neighbors: walk every run, filtering by graph context when one is constrained
		final boolean ctxActive = enumerate.ctxActive();
		return () -> {
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor ak = adj.openKeyRunCursor();
			if (ak == null) {
				return false;
			}
			slot[0] = ak;
			Throwable cursorFailure = null;
			try {
				while (ak.advance()) {
					poll();
					v[enumerate.keyCol] = ak.key();
					if (implicitSipSite >= 0) {
						implicitSipDriven[implicitSipSite]++;
					}
					final long runSize = ak.runSize();
					for (long i = 0; i < runSize; i++) {
						poll();
						if (ctxActive) {
							// contextInSpan rewrites the shared contextSpan scratch object, so the
							// span must be read here before the next call for any other position.
							final long ctx = KernelRuntime.contextInSpan(ak, i, contextSpan);
							if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									// The rejected context is shared across a span of positions,
									// so jump to the span's last index; the loop's increment then
									// resumes at the span end. Math.max keeps the index from
									// moving backwards.
									i = Math.max(i, contextSpan.end() - 1);
								}
								continue;
							}
							if (enumerate.ctxCol >= 0) {
								// The context column is written only for accepted contexts.
								v[enumerate.ctxCol] = ctx;
							}
						}
						// The context-span accessor is used only after contextInSpan was called
						// for this index; the plain accessor serves the unconstrained case.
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
			final long p = read(enumerate.runtimePredicate);
			// An unbound runtime predicate (-1) or one with no wildcard plane gives no rows.
			if (p == -1L) {
				return false;
			}
			final int predicateSlot = wild.predicateOrdinal(p);
			if (predicateSlot < 0) {
				return false;
			}
			wild.bind(predicateSlot);
			final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor ak = wild.openKeyRunCursor();
			if (ak == null) {
				// Binding a known predicate must yield a key cursor, so null here is a state
				// error, not an empty result.
				throw new IllegalStateException("wildcard plane refused key enumeration after bind");
			}
			slot[0] = ak;
			Throwable cursorFailure = null;
			try {
				while (ak.advance()) {
					poll();
					v[enumerate.keyCol] = ak.key();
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
		final long[] domain = context.keyDomains[enumerate.domain];
		final int domainOffset = context.keyDomainOffsets[enumerate.domain];
		final int domainLength = context.keyDomainLengths[enumerate.domain];
		final int sipSite = telemetry && enumerate.sipDriven ? registerSipDriven(enumerate) : -1;
		return () -> {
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
		// With a single pipeline step, no grouping and only kind-0 outputs, partitions are counted
		// directly and no node is bound. addExact throws on long overflow rather than wrapping.
		// The op returns false because no row was emitted that could stop evaluation.
		if (nodeDomainIntersectionBulkCount()) {
			return () -> {
				long count = 0L;
				for (int partition = 0; partition < intersection.partitionCount(); partition++) {
					poll();
					count = Math.addExact(count, intersection.countPartition(partition));
				}
				updateTerminalBy(count);
				return false;
			};
		}
		return () -> {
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

	/**
	 * Bulk counting is allowed only when the intersection is the sole pipeline step and every
	 * aggregate output is of kind 0.
	 */
	private boolean nodeDomainIntersectionBulkCount() {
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
			final KernelQuadCursor cur = context.scanner.open(terms.scan, -1L, -1L, -1L, -1L);
			Throwable failure = null;
			try {
				final long[] buffer = scanBuffer(terms.scan);
				final KernelRuntime.LongHashSet seen = new KernelRuntime.LongHashSet(16, null, null,
						KernelRuntime.cancellationPoll(cancel));
				int n;
				while ((n = cur.fill(buffer, 256)) > 0) {
					KernelRuntime.checkCancelled(cancel);
					for (int i = 0; i < n; i++) {
						// Each scanned quad takes four longs; slot 0 is the subject and slot 2 the
						// object, and -1 marks an absent term.
						final long subject = buffer[i * 4 + 0];
						// The seen set makes each term appear once even when it occurs in both
						// positions. For quads (a,p,b) and (b,p,c) the column gets a, b, c.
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
		final NativeLmdbQuerySource.NodePredicates nodePredicates = context.nodePredicates[enumerate.view];
		final boolean ctxActive = enumerate.ctxActive();
		return () -> {
			final long key = read(enumerate.key);
			if (key == -1L) {
				return false;
			}
			// The row cursor stays open across the context loop and is closed by
			// try-with-resources on every exit path.
			try (NativeLmdbQuerySource.NodePredicates.PredicateRowCursor rows = nodePredicates.openRow(key)) {
				if (rows == null) {
					throw new IllegalStateException("node-predicate projection refused a node after kernel bind");
				}
				while (true) {
					poll();
					if (!rows.advance()) {
						break;
					}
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
		final NativeLmdbQuerySource.WildcardAdjacency wild = context.wildcardAdjacencies[enumerate.view];
		// Length-one arrays, reused on every run, act as the input and output buffers for a
		// single-key findBatch lookup.
		final long[] keys = new long[1];
		final long[] runs = new long[1];
		final boolean ctxActive = enumerate.ctxActive();
		return () -> {
			final long key = read(enumerate.key);
			final long target = enumerate.target == null ? -1L : read(enumerate.target);
			if (key == -1L) {
				return false;
			}
			// A target operand that is present but unbound cannot match any neighbor.
			if (enumerate.target != null && target == -1L) {
				return false;
			}
			keys[0] = key;
			final int predicateCount = wild.predicateCount();
			for (int predicateSlot = 0; predicateSlot < predicateCount; predicateSlot++) {
				poll();
				wild.bind(predicateSlot);
				wild.findBatch(keys, 0, 1, runs, 0);
				final long run = runs[0];
				// A non-positive run handle means the key has no run in this plane.
				if (run <= 0L) {
					continue;
				}
				final long runSize = wild.size(run);
				if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
						|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
						|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
					if (!hasAcceptedWildcardRun(wild, run, runSize, target, enumerate)) {
						continue;
					}
					if (enumerate.demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
						// NODE_ANY leaves the predicate column unwritten.
						v[enumerate.predicateCol] = wild.predicateAt(predicateSlot);
					}
					if (next.run()) {
						return true;
					}
					// NODE_ANY needs only one accepted predicate for the key, so after one row the
					// whole enumeration ends.
					if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
						return false;
					}
					// PREDICATE_ANY and PAIR_PRESENCE give one row per accepted plane, without
					// walking each neighbor.
					continue;
				}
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
					if (enumerate.target != null || enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						final long neighbor = ctxActive ? wild.neighborInContextSpan(run, i)
								: wild.neighborAt(run, i);
						// With a target, only positions whose neighbor equals it produce rows.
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

	private boolean hasAcceptedWildcardRun(NativeLmdbQuerySource.WildcardAdjacency wild, long run, long runSize,
			long target, LmdbNativeKernelIr.EnumeratePredicates enumerate) {
		// With no target and no context filter, any non-empty run counts as a match.
		if (enumerate.target == null && !enumerate.ctxActive()) {
			return runSize > 0L;
		}
		for (long i = 0; i < runSize; i++) {
			poll();
			if (enumerate.ctxActive()) {
				final long ctx = KernelRuntime.contextInSpan(wild, run, i, contextSpan);
				if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
					if (contextSpan.hasCommonContext()) {
						// Same span skip as in the enumerators, so positions under one rejected
						// context are tested once rather than one by one.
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
		final NativeLmdbQuerySource.WildcardAdjacency wild = context.wildcardAdjacencies[enumerate.view];
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		final boolean ctxActive = enumerate.ctxActive();
		return () -> {
			final int planes = wild.predicateCount();
			for (int plane = 0; plane < planes; plane++) {
				poll();
				wild.bind(plane);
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
						// Empty runs are skipped before any demand-specific handling.
						if (runSize <= 0L) {
							continue;
						}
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
							// NODE_ANY stops after its first row; PREDICATE_ANY breaks out to the
							// next plane, giving at most one row per plane.
							if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
								return false;
							}
							break;
						}
						v[enumerate.keyCol] = ak.key();
						v[enumerate.predicateCol] = wild.predicateAt(plane);
						// PAIR_PRESENCE gives one row per key and plane, once any position has an
						// accepted context.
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
							// The value column is written only for PAYLOAD; other demands bind
							// just the key and predicate.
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
		for (long i = 0; i < runSize; i++) {
			poll();
			if (ctxAccepted(KernelRuntime.contextInSpan(cursor, i, contextSpan), ctxMatch, ctxExcludeDefault)) {
				return true;
			}
			if (contextSpan.hasCommonContext()) {
				// A rejected context shared across a span rules out the whole span; jumping to its
				// last index lets the increment land on the span end.
				i = contextSpan.end() - 1;
			}
		}
		return false;
	}

}

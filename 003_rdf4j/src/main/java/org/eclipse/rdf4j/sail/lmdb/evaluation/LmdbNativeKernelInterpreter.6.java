package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

	private enum PullReset {
		PRESERVES_ROW,
		MAY_WRITE_ROW
	}

	private final boolean telemetry;
	private KernelContext context;
	private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
	private long[] v;
	private long[] sipBatchTests;
	private long[] sipBatchRejects;

	private PullStage pullProbeClose(LmdbNativeKernelIr.ProbeClose close) {
		final NativeLmdbQuerySource.RunView view = close.dynamic
				? context.dynamicAdjacencies[close.adjacency]
				: context.adjacencies[close.adjacency];
		// This stage writes no columns. Each successful advance only confirms that the bound key
		// already reaches the bound target.
		return new PullStage(close, PullReset.PRESERVES_ROW) {
			long remaining;

			@Override
			void reset() {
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
				// A run of zero or less means the key has no neighbors here.
				if (run <= 0L) {
					return;
				}
				final long end = view.size(run);
				// Seeking gives the first index whose neighbor is not below the target, or a
				// negative value when not seeking, which falls back to scanning the whole run.
				final long start = close.seek ? view.lowerBound(run, 0L, target, 0L) : -1L;
				if (start >= 0L) {
					// The run is ordered for the seek, so equal neighbors sit next to each other
					// and the count stops at the first different one. For example, neighbors
					// 2,5,5,7 with target 5 start at index 1 and count 2.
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
				// Without multiplicity, repeated matching neighbors collapse to one row: a count
				// of 3 becomes 1, so a match is emitted at most once.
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
				// The stage is marked exhausted as the last counted match is handed out, not on a
				// later call that returns false.
				exhausted = remaining == 0L;
				return true;
			}
		};
	}

	private PullStage pullEnumeratePredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate) {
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
				cursor = key == -1L ? null : predicates.openRow(key);
				// A null cursor is allowed only for an unbound key, which yields no rows. A bound
				// key that the projection refuses is an error.
				if (key != -1L && cursor == null) {
					throw new IllegalStateException(
							"node-predicate projection refused a node after kernel bind");
				}
			}

			@Override
			boolean advance() {
				while (cursor != null) {
					while (position < end) {
						poll();
						final long at = position++;
						if (enumerate.ctxActive()) {
							final long ctx = KernelRuntime.contextInSpan(predicates, run, at, contextSpan);
							if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									// When the whole span shares one rejected context, the rest of
									// the span is skipped. Math.max keeps the position from ever
									// moving backwards.
									position = Math.max(position, contextSpan.end());
								}
								continue;
							}
							if (enumerate.ctxCol >= 0) {
								v[enumerate.ctxCol] = ctx;
							}
						}
						v[enumerate.predicateCol] = predicate;
						v[enumerate.valueCol] = enumerate.ctxActive()
								? predicates.neighborInContextSpan(run, at)
								: predicates.neighborAt(run, at);
						return true;
					}
					if (!cursor.advance()) {
						return false;
					}
					predicate = cursor.predicate();
					// The predicate column is written again on every row, because context
					// filtering may skip rows in between.
					v[enumerate.predicateCol] = predicate;
					run = cursor.runHandle();
					end = predicates.size(run);
					position = 0L;
				}
				return false;
			}

			@Override
			void release() {
				// The field is cleared before closing, so repeated release calls close the cursor
				// at most once.
				final NativeLmdbQuerySource.NodePredicates.PredicateRowCursor owned = cursor;
				cursor = null;
				KernelRuntime.closeCursor(owned, null);
			}
		};
	}

	private PullStage pullEnumerateWildcardPredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate) {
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
				// A null target means any neighbor matches. Otherwise neighbors are filtered
				// against it below.
				target = enumerate.target == null ? -1L : read(enumerate.target);
				if (key == -1L || enumerate.target != null && target == -1L) {
					// An unbound key, or an unbound target when a target is required, sets the
					// ordinal past the end. The first advance then returns false without binding
					// any predicate.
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
						// The ordinal was incremented when its predicate was bound, so the
						// predicate of the current run is at ordinal minus one.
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
					wildcard.bind(current);
					keys[0] = key;
					// The one-element key and run arrays are allocated once per stage and reused
					// on every bind.
					wildcard.findBatch(keys, 0, 1, runs, 0);
					run = runs[0];
					if (run == -2L) {
						throw new IllegalStateException(
								"wildcard adjacency refused a node after kernel bind");
					}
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
					if (cursor != null) {
						if (cursor.advance()) {
							key = cursor.key();
							end = cursor.runSize();
							position = 0L;
							continue;
						}
						// The cursor field is cleared before the close, so a later release does
						// not close the exhausted cursor a second time.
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
					// A predicate whose plane has no keys is skipped and the next predicate is
					// bound.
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
		final NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.probeAdjacency];
		final long[] domain = context.keyDomains[probe.domain];
		final int domainOffset = context.keyDomainOffsets[probe.domain];
		final int domainLength = context.keyDomainLengths[probe.domain];
		final long[] handles = new long[256];
		final int site = registerSipBatchProbe(probe);
		return new PullStage(probe, PullReset.PRESERVES_ROW) {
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
						// The lane was incremented when its handle was taken, so lane minus one is
						// the domain entry that produced the current run.
						v[probe.keyCol] = domain[domainOffset + batchBase + lane - 1];
						v[probe.valueCol] = probe.ctxActive()
								? adjacency.neighborInContextSpan(run, at)
								: adjacency.neighborAt(run, at);
						return true;
					}
					if (lane < batchCount) {
						run = handles[lane++];
						// A handle of zero or less means the key has no run in the probe
						// adjacency, so the next lane is tried.
						if (run <= 0L) {
							continue;
						}
						end = adjacency.size(run);
						position = 0L;
						continue;
					}
					if (domainPosition >= domainLength) {
						return false;
					}
					batchBase = domainPosition;
					// Batches are capped at the size of the handles array. For example, a domain
					// length of 600 is probed as 256, 256 and 88.
					batchCount = Math.min(256, domainLength - domainPosition);
					domainPosition += batchCount;
					lane = 0;
					poll();
					final int found = adjacency.findBatch(
							domain, domainOffset + batchBase, batchCount, handles, 0);
					if (telemetry) {
						sipBatchTests[site] += batchCount;
						// Rejects are the keys tested in the batch minus the runs that findBatch
						// found.
						sipBatchRejects[site] += batchCount - found;
					}
				}
			}
		};
	}

	private PullStage pullSipKeyProbe(LmdbNativeKernelIr.SipKeyProbe probe) {
		final NativeLmdbQuerySource.NativeAdjacency domain = context.adjacencies[probe.domainAdjacency];
		final NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.probeAdjacency];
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
				cursor = domain.openKeyRunCursor();
				// The slot exposes the live key cursor outside this stage. Release clears it
				// together with the field.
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
					// A zero fill means the domain cursor is exhausted. No further batches are
					// probed.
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
				final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor owned = cursor;
				cursor = null;
				slot[0] = null;
				KernelRuntime.closeCursor(owned, null);
			}
		};
	}

}

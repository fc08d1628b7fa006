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

/**
 * Interprets a kernel by chaining Op closures. Each Op writes its output columns into the shared
 * row array v and then calls the next Op. Row state is overwritten in place, so a column holds
 * only the value of the row currently being passed downstream.
 */
@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

	/// One fused operator: runs the pipeline suffix it owns and returns whether the downstream asked to stop early.
	@FunctionalInterface
	private interface Op {

		boolean run();
	}

	private final LmdbNativeKernelIr.Kernel kernel;
	private final LmdbNativeKernelIr.Aggregate aggregate;
	private final boolean telemetry;
	private KernelContext context;
	private KernelCancellation cancel;
	private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
	private long[] v;
	private final List<NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursors = new ArrayList<>();
	/**
	 * Keyed by node identity, so two equal but distinct nodes keep separate cursors.
	 */
	private final IdentityHashMap<LmdbNativeKernelIr.Node, NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursorSites = new IdentityHashMap<>();
	private long[][] scanBuffers;
	private long[] sipBatchTests;
	private long[] sipBatchRejects;

	private Op buildProbe(LmdbNativeKernelIr.Probe probe, Op next) {
		// The cursor is opened once, when the Op is built, and re-bound to each new key. It is
		// recorded both in the list and by probe node.
		NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor = context.adjacencies[probe.adjacency]
				.openBoundRunCursor();
		boundCursors.add(cursor);
		boundCursorSites.put(probe, cursor);
		boolean ctxActive = probe.ctxActive();
		return () -> {
			long key = read(probe.key);

			// -1 marks an unset slot, which yields no rows.
			if (key == -1L) {
				return false;
			}

			long end = cursor.bind(key);

			// A non-positive end means the key has no run.
			if (end <= 0L) {
				return false;
			}

			for (long i = 0; i < end; i++) {
				poll();

				if (ctxActive) {
					long ctx = KernelRuntime.contextInSpan(cursor, i, contextSpan);

					if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
						if (contextSpan.hasCommonContext()) {
							// Every entry in a common-context span carries the same context, so a
							// rejected context skips the rest of the span. Jumping to end - 1
							// makes the loop's i++ land on the span end, and Math.max keeps i from
							// ever moving backwards.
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

				// A true result means the downstream asked to stop, so the stop propagates without
				// finishing the run.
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

			long rh = view.runFor(key, pred);

			// The -2 check must precede the <= 0 check, which would otherwise treat a refusal as
			// an empty run.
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
		// The view is chosen once at build time; the run itself is resolved on every call.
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

			long m = 0L;
			long end = view.size(rh);

			if (close.seek) {
				// The loop from off stops at the first neighbour not equal to target, so it relies
				// on the equal neighbours being contiguous from the seek offset. A negative offset
				// falls back to a full count.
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

			// Each parallel edge becomes its own downstream row with unchanged columns; 3 edges to
			// target means 3 calls to next.
			if (close.multiplicity && !booleanMode) {
				for (long r = 0; r < m; r++) {
					poll();
					if (next.run()) {
						return true;
					}
				}
				return false;
			} else {
				// Under boolean demand or without multiplicity, at most one row is emitted, and
				// next runs only when at least one edge matched.
				return m > 0L && next.run();
			}
		};
	}

	/// SIP domain probe: resolves the runs of the domain keys in batches of 256, then walks only the runs that were
	/// found.
	private Op buildSipDomainProbe(LmdbNativeKernelIr.SipDomainProbe probe, Op next) {
		NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.probeAdjacency];
		long[] dom = context.keyDomains[probe.domain];
		int domO = context.keyDomainOffsets[probe.domain];
		int domL = context.keyDomainLengths[probe.domain];
		// One handle buffer serves every batch and every call of this Op.
		long[] handles = new long[256];
		int site = registerSipBatchProbe(probe);
		boolean ctxActive = probe.ctxActive();

		return () -> {
			// The domain is consumed in slices of at most 256; a length of 600 gives counts 256,
			// 256 and 88.
			for (int base = 0; base < domL; base += 256) {
				int count = Math.min(256, domL - base);

				int found = adjacency.findBatch(dom, domO + base, count, handles, 0);
				if (telemetry) {
					sipBatchTests[site] += count;
					// found counts the keys that resolved to a run, so count - found is the number
					// rejected in this batch.
					sipBatchRejects[site] += (count - found);
				}

				for (int index = 0; index < count; index++) {
					long rh = handles[index];

					if (rh <= 0L) {
						continue;
					}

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

		NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		long[] keys = new long[256];
		long[] handles = new long[256];
		int site = registerSipBatchProbe(probe);
		boolean ctxActive = probe.ctxActive();

		return () -> {
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = domainAdj.openKeyRunCursor();
			if (cursor == null) {
				return false;
			}

			// The slot holds the cursor only while it is open. The finally block clears it before
			// closing, on both normal and failing exits.
			slot[0] = cursor;
			Throwable cursorFailure = null;

			try {
				int count;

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
				slot[0] = null;
				KernelRuntime.closeCursor(cursor, cursorFailure);
			}
		};
	}

	private Op buildSipDomainWildcard(LmdbNativeKernelIr.SipDomainWildcard probe, Op next) {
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

				// Batching for a predicate stops as soon as an any-demand is satisfied.
				for (int base = 0; base < length && !predicateSatisfied; base += 256) {
					int count = Math.min(256, length - base);
					wildcard.findBatch(domain, offset + base, count, handles, 0);
					int status = runWildcardSipBatch(probe, wildcard, domain, offset + base, count, handles,
							predicateOrdinal, probe.demand, probe.keyCol, probe.predicateCol, probe.valueCol,
							probe.ctxCol, probe.ctxMatch, probe.ctxExcludeDefault, next);
					if (status == 2) {
						return true;
					}
					predicateSatisfied = status == 1;
				}
				// Under NODE_ANY one accepted match for any predicate settles the node, so the
				// remaining predicates are skipped. This returns false because the stop is not a
				// downstream early stop.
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
				// The key cursor is reopened for every predicate ordinal because each pass walks
				// the whole key stream. A null cursor ends the Op for all remaining predicates.
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = domain.openKeyRunCursor();
				if (cursor == null) {
					return false;
				}
				slot[0] = cursor;
				boolean predicateSatisfied = false;
				Throwable cursorFailure = null;
				try {
					int count;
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
		boolean ctxActive = ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		for (int lane = 0; lane < count; lane++) {
			long run = handles[lane];
			// A -2 handle is an error, checked before the <= 0 test that skips keys without a run.
			if (run == -2L) {
				throw new IllegalStateException("wildcard adjacency refused a SIP plane after kernel" +
						" bind");
			}
			if (run <= 0L) {
				continue;
			}
			long end = wildcard.size(run);
			v[keyCol] = keys[keyOffset + lane];
			// When this wildcard is the pipeline tail, each found run is handed to
			// updateTerminalBy as its size alone. Nothing downstream is called and no edge is
			// walked, so a run of 5 edges passes 5.
			if (demand == LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY
					&& wildcardMultiplicityTail(producer)) {
				v[predicateCol] = wildcard.predicateAt(predicateOrdinal);
				updateTerminalBy(end);
				continue;
			}
			if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
				// Presence demands emit at most one row per key. They first scan the run only to
				// find one accepted context.
				if (ctxActive && !hasAcceptedWildcardSipContext(wildcard, run, end, ctxMatch,
						ctxExcludeDefault)) {
					continue;
				}
				// NODE_ANY never writes the predicate column.
				if (demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
					v[predicateCol] = wildcard.predicateAt(predicateOrdinal);
				}
				if (next.run()) {
					return 2;
				}
				// Both any-demands end the whole batch after their first emitted row.
				// PAIR_PRESENCE instead moves on, emitting one row per key whose run has an
				// accepted context.
				if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
						|| demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY) {
					return 1;
				}
				continue;
			}
			// Only PAYLOAD writes the value column; the other demands leave it as it was.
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
		if (aggregate == null || kernel.pipeline.isEmpty()
				|| kernel.pipeline.get(kernel.pipeline.size() - 1) != producer) {
			return false;
		}
		int valueCol;
		int ctxCol;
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
		for (int groupCol : aggregate.groupCols) {
			if (groupCol == valueCol || groupCol == ctxCol) {
				return false;
			}
		}
		for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
			// Kind 0 outputs are always allowed; kind 1 is allowed only on a column other than the
			// value or context column. Any other kind rules out size-only counting.
			if (output.kind != 0 && (output.kind != 1 || output.col == valueCol
					|| output.col == ctxCol)) {
				return false;
			}
		}
		return true;
	}

	private boolean hasAcceptedWildcardSipContext(NativeLmdbQuerySource.WildcardAdjacency wildcard, long run,
			long end, LmdbNativeKernelIr.Operand ctxMatch, boolean ctxExcludeDefault) {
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
		long[] buffer = scanBuffers[scan];
		if (buffer == null) {
			// The buffer is allocated on first use and then reused for every open of this scan
			// index: 256 rows × 4 terms = 1024 slots.
			buffer = new long[1024]; // 256 rows of four packed terms
			scanBuffers[scan] = buffer;
		}
		return buffer;
	}

	private Op buildScanQuad(LmdbNativeKernelIr.ScanQuad scan, Op next) {
		return () -> {
			// An absent term is passed to the scanner as -1, the same value used for unset slots.
			long t0 = scan.terms[0] == null ? -1L : read(scan.terms[0]);
			long t1 = scan.terms[1] == null ? -1L : read(scan.terms[1]);
			long t2 = scan.terms[2] == null ? -1L : read(scan.terms[2]);
			long t3 = scan.terms[3] == null ? -1L : read(scan.terms[3]);
			KernelQuadCursor cur = context.scanner.open(scan.scan, t0, t1, t2, t3);
			Throwable failure = null;
			try {
				long[] buffer = scanBuffer(scan.scan);
				int n;
				while ((n = cur.fill(buffer, 256)) > 0) {
					// Cancellation is checked once per filled batch rather than per row.
					KernelRuntime.checkCancelled(cancel);
					for (int i = 0; i < n; i++) {
						// copy each of the row's four terms into its output column, if it has one
						for (int position = 0; position < 4; position++) {
							int col = scan.outCols[position];
							if (col >= 0) {
								// Row i's term at position p sits at i * 4 + p; row 2, position 3
								// is slot 11.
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
				// The scan cursor is closed on every exit, including an early stop and a thrown
				// failure.
				KernelRuntime.closeScanCursor(cur, failure);
			}
		};
	}

	private long guardScalar(LmdbNativeKernelIr.Operand operand, long[] prefix,
			LmdbNativeKernelIr.FactorCountGuards spec) {
		int position = spec.position(operand);
		// An operand with a guard position takes its value from the prefix; otherwise it is read
		// from its slot.
		return position < 0 ? read(operand) : prefix[position];
	}

	private long[] guardColumn(LmdbNativeKernelIr.Operand operand, long[][] columns,
			LmdbNativeKernelIr.FactorCountGuards spec) {
		int position = spec.position(operand);
		// null means the operand has no guard position and no column.
		return position < 0 ? null : columns[position];
	}
}

package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorPredicate;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelIdMasks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQuadCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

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
	private long[][] scanBuffers;
	private long[] sipBatchTests;
	private long[] sipBatchRejects;

	// ---- SIP probe --------------------------------------------------------------------------

	private Op buildSipDomainProbe(LmdbNativeKernelIr.SipDomainProbe n, Op next) {
		NativeLmdbQuerySource.NativeAdjacency adj = context.adjacencies[n.probeAdjacency];
		final long[] dom = context.keyDomains[n.domain];
		final int d0 = context.keyDomainOffsets[n.domain];
		final int dn = context.keyDomainLengths[n.domain];
		// Allocated once per built op and reused on every run, so each run overwrites the previous
		// batch.
		final long[] handles = new long[256];
		final int sid = registerSipBatchProbe(n);
		final boolean ca = n.ctxActive();
		return () -> {
			// Walks the key domain in chunks of 256 to match the handles buffer. For example, dn =
			// 600 gives chunks of 256, 256 and 88.
			for (int base = 0; base < dn; base += 256) {
				final int len = Math.min(256, dn - base);
				final int hits = adj.findBatch(dom, d0 + base, len, handles, 0);
				if (telemetry) {
					sipBatchTests[sid] += len;
					sipBatchRejects[sid] += len - hits;
				}
				for (int j = 0; j < len; j++) {
					final long rh = handles[j];
					// A handle of zero or below means the key has no run in the probe adjacency.
					// These keys count toward rejects (len - hits).
					if (rh <= 0) {
						continue;
					}
					v[n.keyCol] = dom[d0 + base + j];
					final long sz = adj.size(rh);
					for (long x = 0; x < sz; x++) {
						poll();
						if (ca) {
							final long c = KernelRuntime.contextInSpan(adj, rh, x, contextSpan);
							if (!ctxAccepted(c, n.ctxMatch, n.ctxExcludeDefault)) {
								if (contextSpan.hasCommonContext()) {
									// A rejected context that covers a common span applies to
									// every ordinal in it, so jump to the span's last ordinal and
									// let x++ land on its end. Math.max keeps x from moving
									// backwards when the span ends before x.
									x = Math.max(x, contextSpan.end() - 1);
								}
								continue;
							}
							if (n.ctxCol >= 0) {
								v[n.ctxCol] = c;
							}
						}
						// neighborInContextSpan reads the span that contextInSpan filled above, so
						// the context step must run first for the same x.
						v[n.valueCol] = ca ? adj.neighborInContextSpan(rh, x) : adj.neighborAt(rh, x);
						if (next.run()) {
							return true;
						}
					}
				}
			}
			return false;
		};
	}

	private Op buildSipKeyProbe(LmdbNativeKernelIr.SipKeyProbe n, Op next) {
		NativeLmdbQuerySource.NativeAdjacency domain = context.adjacencies[n.domainAdjacency];
		NativeLmdbQuerySource.NativeAdjacency adj = context.adjacencies[n.probeAdjacency];
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		final long[] keys = new long[256];
		final long[] handles = new long[256];
		final int sid = registerSipBatchProbe(n);
		final boolean ca = n.ctxActive();
		return () -> {
			final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cur = domain.openKeyRunCursor();
			if (cur == null) {
				return false;
			}
			// The slot refers to the cursor only while this op runs. It is cleared before closing,
			// so it never holds a closed cursor.
			slot[0] = cur;
			// Set only when the body throws, so closeCursor sees the primary failure while the
			// original exception still propagates.
			Throwable failed = null;
			try {
				int got;
				while ((got = cur.fillKeys(keys, 0, 256)) > 0) {
					poll();
					final int hits = adj.findBatch(keys, 0, got, handles, 0);
					if (telemetry) {
						sipBatchTests[sid] += got;
						sipBatchRejects[sid] += got - hits;
					}
					for (int j = 0; j < got; j++) {
						final long rh = handles[j];
						// A handle of zero or below means the key has no run. Such keys count as
						// rejects (got - hits).
						if (rh <= 0) {
							continue;
						}
						v[n.keyCol] = keys[j];
						final long sz = adj.size(rh);
						for (long x = 0; x < sz; x++) {
							poll();
							if (ca) {
								final long c = KernelRuntime.contextInSpan(adj, rh, x, contextSpan);
								if (!ctxAccepted(c, n.ctxMatch, n.ctxExcludeDefault)) {
									if (contextSpan.hasCommonContext()) {
										// A rejected context that covers a common span applies to
										// every ordinal in it, so jump to the span's last ordinal
										// and let x++ land on its end. Math.max keeps x from
										// moving backwards.
										x = Math.max(x, contextSpan.end() - 1);
									}
									continue;
								}
								if (n.ctxCol >= 0) {
									v[n.ctxCol] = c;
								}
							}
							v[n.valueCol] = ca ? adj.neighborInContextSpan(rh, x) : adj.neighborAt(rh, x);
							if (next.run()) {
								return true;
							}
						}
					}
				}
				return false;
			} catch (RuntimeException | Error e) {
				failed = e;
				throw e;
			} finally {
				slot[0] = null;
				KernelRuntime.closeCursor(cur, failed);
			}
		};
	}

	// ---- Predicate-wildcard SIP -------------------------------------------------------------

	private Op buildSipDomainWildcard(LmdbNativeKernelIr.SipDomainWildcard n, Op next) {
		NativeLmdbQuerySource.WildcardAdjacency wc = context.wildcardAdjacencies[n.wildcardView];
		final long[] dom = context.keyDomains[n.domain];
		final int d0 = context.keyDomainOffsets[n.domain];
		final int dn = context.keyDomainLengths[n.domain];
		final long[] handles = new long[256];
		return () -> {
			for (int plane = 0; plane < wc.predicateCount(); plane++) {
				poll();
				wc.bind(plane);
				boolean predicateDone = false;
				for (int base = 0; base < dn && !predicateDone; base += 256) {
					final int len = Math.min(256, dn - base);
					wc.findBatch(dom, d0 + base, len, handles, 0);
					final int status = runWildcardSipBatch(n, wc, dom, d0 + base, len, handles, plane, n.demand, n.keyCol,
							n.predicateCol, n.valueCol, n.ctxCol, n.ctxMatch, n.ctxExcludeDefault, next);
					if (status == 2) {
						return true;
					}
					// Status 1 closes this plane, and no further key batches are read for it.
					predicateDone = status == 1;
				}
				// Under NODE_ANY, one emission on any plane answers the whole probe, so the
				// remaining planes are skipped. PREDICATE_ANY moves on to the next plane instead.
				if (predicateDone && n.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
					return false;
				}
			}
			return false;
		};
	}

	private Op buildSipKeyWildcard(LmdbNativeKernelIr.SipKeyWildcard n, Op next) {
		NativeLmdbQuerySource.NativeAdjacency domain = context.adjacencies[n.domainAdjacency];
		NativeLmdbQuerySource.WildcardAdjacency wc = context.wildcardAdjacencies[n.wildcardView];
		final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
		final long[] keys = new long[256];
		final long[] handles = new long[256];
		return () -> {
			for (int plane = 0; plane < wc.predicateCount(); plane++) {
				poll();
				wc.bind(plane);
				final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cur = domain.openKeyRunCursor();
				if (cur == null) {
					// A null cursor ends the whole op, including any planes not yet visited.
					return false;
				}
				slot[0] = cur;
				boolean predicateDone = false;
				Throwable failed = null;
				try {
					int got;
					while (!predicateDone && (got = cur.fillKeys(keys, 0, 256)) > 0) {
						wc.findBatch(keys, 0, got, handles, 0);
						final int status = runWildcardSipBatch(n, wc, keys, 0, got, handles, plane, n.demand, n.keyCol,
								n.predicateCol, n.valueCol, n.ctxCol, n.ctxMatch, n.ctxExcludeDefault, next);
						if (status == 2) {
							return true;
						}
						predicateDone = status == 1;
					}
				} catch (RuntimeException | Error e) {
					failed = e;
					throw e;
				} finally {
					slot[0] = null;
					KernelRuntime.closeCursor(cur, failed);
				}
				if (predicateDone && n.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
					return false;
				}
			}
			return false;
		};
	}

	/**
	 * Drives one SIP-probe batch against the current wildcard plane. PAYLOAD additionally binds the neighbour of
	 * every accepted ordinal of the resolved run (the ordinal advances by the common-context skip); NODE_ANY and
	 * PREDICATE_ANY stop after the first emitted pair; PAIR_PRESENCE emits once per resolved pair.
	 *
	 * @return {@code 2} when the downstream step asked to stop, {@code 1} once a lane emitted through a
	 *         NODE_ANY/PREDICATE_ANY tail (the caller closes the plane), {@code 0} otherwise.
	 */
	private int runWildcardSipBatch(final LmdbNativeKernelIr.Node node, final NativeLmdbQuerySource.WildcardAdjacency wc,
			final long[] keys, final int keyOff, final int got, final long[] handles, final int plane,
			final LmdbWildcardPhysicalDemand.Demand demand, final int keyCol, final int predicateCol, final int valueCol,
			final int ctxCol, final LmdbNativeKernelIr.Operand ctxMatch, final boolean ctxExcludeDefault, final Op next) {
		// Context checks are derived from the parameters, so the multiplicity shortcut above runs
		// before any context filtering.
		final boolean ca = ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		for (int j = 0; j < got; j++) {
			final long h = handles[j];
			// A handle of -2 means the plane was refused after bind already succeeded. The kernel
			// cannot continue in that state, so it fails instead of skipping the key.
			if (h == -2) {
				throw new IllegalStateException("wildcard adjacency refused a SIP plane after kernel bind");
			}
			if (h <= 0) {
				continue;
			}
			final long sz = wc.size(h);
			v[keyCol] = keys[keyOff + j];
			// In this case the whole run counts at once: the run length goes to the terminal and
			// next is never called, so value and context columns stay unbound.
			if (demand == LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY && wildcardMultiplicityTail(node)) {
				v[predicateCol] = wc.predicateAt(plane);
				updateTerminalBy(sz);
				continue;
			}
			if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
					|| demand == LmdbWildcardPhysicalDemand.Demand.PAIR_PRESENCE) {
				if (ca && !hasAcceptedWildcardSipContext(wc, h, sz, ctxMatch, ctxExcludeDefault)) {
					continue;
				}
				// NODE_ANY binds only the key. The predicate column is left as is.
				if (demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
					v[predicateCol] = wc.predicateAt(plane);
				}
				if (next.run()) {
					return 2;
				}
				if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
						|| demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY) {
					return 1;
				}
				continue;
			}
			v[predicateCol] = wc.predicateAt(plane);
			for (long x = 0; x < sz; x++) {
				poll();
				if (ca) {
					final long c = KernelRuntime.contextInSpan(wc, h, x, contextSpan);
					if (!ctxAccepted(c, ctxMatch, ctxExcludeDefault)) {
						if (contextSpan.hasCommonContext()) {
							// A rejected context that covers a common span applies to every
							// ordinal in it, so jump to the span's last ordinal; x++ then lands on
							// its end.
							x = Math.max(x, contextSpan.end() - 1);
						}
						continue;
					}
					if (ctxCol >= 0) {
						v[ctxCol] = c;
					}
				}
				if (demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
					v[valueCol] = ca ? wc.neighborInContextSpan(h, x) : wc.neighborAt(h, x);
				}
				if (next.run()) {
					return 2;
				}
			}
		}
		return 0;
	}

	// True when the node is the last pipeline step of an aggregating kernel, is a context-free
	// pair-multiplicity wildcard leg, and no aggregate reads its value or context column; the
	// whole run length can then be added to the terminal at once.
	private boolean wildcardMultiplicityTail(final LmdbNativeKernelIr.Node node) {
		// The shortcut applies only to the final pipeline step of an aggregating kernel.
		if (aggregate == null || kernel.pipeline.isEmpty()
				|| kernel.pipeline.get(kernel.pipeline.size() - 1) != node) {
			return false;
		}
		final int valueCol;
		final int ctxCol;
		if (node instanceof LmdbNativeKernelIr.SipDomainWildcard sd) {
			if (sd.demand != LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY || sd.ctxActive()) {
				return false;
			}
			valueCol = sd.valueCol;
			ctxCol = sd.ctxCol;
		} else if (node instanceof LmdbNativeKernelIr.SipKeyWildcard sk) {
			if (sk.demand != LmdbWildcardPhysicalDemand.Demand.PAIR_MULTIPLICITY || sk.ctxActive()) {
				return false;
			}
			valueCol = sk.valueCol;
			ctxCol = sk.ctxCol;
		} else {
			return false;
		}
		// No group key and no aggregate output may read the leg's value or context column.
		for (final int g : aggregate.groupCols) {
			if (g == valueCol || g == ctxCol) {
				return false;
			}
		}
		for (final LmdbNativeKernelIr.AggregateOutput out : aggregate.outputs) {
			// Kind 0 never reads a column. Kind 1 is allowed only when it reads neither column,
			// and any other kind blocks the shortcut.
			if (out.kind == 0) {
				continue;
			}
			if (out.kind == 1 && out.col != valueCol && out.col != ctxCol) {
				continue;
			}
			return false;
		}
		return true;
	}

	private boolean hasAcceptedWildcardSipContext(final NativeLmdbQuerySource.WildcardAdjacency wc, final long h,
			final long sz, final LmdbNativeKernelIr.Operand ctxMatch, final boolean ctxExcludeDefault) {
		// Stops at the first accepted ordinal. Unlike the payload loop, it does not use the
		// common-context skip, so it may walk the whole run, at worst sz ordinals.
		for (long x = 0; x < sz; x++) {
			poll();
			final long c = KernelRuntime.contextInSpan(wc, h, x, contextSpan);
			if (ctxAccepted(c, ctxMatch, ctxExcludeDefault)) {
				return true;
			}
		}
		return false;
	}

	// ---- scans ------------------------------------------------------------------------------

	private long[] scanBuffer(final int scan) {
		long[] buffer = scanBuffers[scan];
		if (buffer == null) {
			// 1024 longs hold the 256 rows asked from fill, at 4 ids per quad. The buffer is
			// created lazily per scan index and reused on later runs.
			buffer = new long[1024];
			scanBuffers[scan] = buffer;
		}
		return buffer;
	}

	private Op buildScanQuad(LmdbNativeKernelIr.ScanQuad n, Op next) {
		return () -> {
			// An unbound term is passed to the scanner as -1.
			final long s = n.terms[0] == null ? -1 : read(n.terms[0]);
			final long p = n.terms[1] == null ? -1 : read(n.terms[1]);
			final long o = n.terms[2] == null ? -1 : read(n.terms[2]);
			final long c = n.terms[3] == null ? -1 : read(n.terms[3]);
			final KernelQuadCursor cur = context.scanner.open(n.scan, s, p, o, c);
			Throwable failed = null;
			try {
				final long[] buf = scanBuffer(n.scan);
				int got;
				while ((got = cur.fill(buf, 256)) > 0) {
					// Cancellation is checked once per filled batch, not per row.
					KernelRuntime.checkCancelled(cancel);
					for (int i = 0; i < got; i++) {
						for (int j = 0; j < 4; j++) {
							// A negative output column means that quad position is not bound.
							if (n.outCols[j] >= 0) {
								v[n.outCols[j]] = buf[i * 4 + j];
							}
						}
						if (next.run()) {
							return true;
						}
					}
				}
				return false;
			} catch (RuntimeException | Error e) {
				failed = e;
				throw e;
			} finally {
				KernelRuntime.closeScanCursor(cur, failed);
			}
		};
	}

	// ---- factor prefix predicates ------------------------------------------------------------

	private long guardScalar(final LmdbNativeKernelIr.Operand operand, final long[] values,
			final LmdbNativeKernelIr.FactorCountGuards factor) {
		final int position = factor.position(operand);
		// Operands that are not batched columns of the factor are read from the current row.
		return position < 0 ? read(operand) : values[position];
	}

	private long[] guardColumn(final LmdbNativeKernelIr.Operand operand, final long[][] batch,
			final LmdbNativeKernelIr.FactorCountGuards factor) {
		final int position = factor.position(operand);
		// Null tells the mask kernel to use the scalar form of the operand.
		return position < 0 ? null : batch[position];
	}

	private KernelFactorPredicate countPredicate(final LmdbNativeKernelIr.FactorCountGuards factor) {
		return new KernelFactorPredicate() {
			@Override
			public int guardCount() {
				return factor.guards.length;
			}

			@Override
			public long dependencies(final int guard) {
				return factor.dependencies[guard];
			}

			@Override
			public boolean test(final int guard, final long[] values) {
				final LmdbNativeKernelIr.Node node = factor.guards[guard];
				if (node instanceof LmdbNativeKernelIr.FilterCompareId compare) {
					final long lhs = guardScalar(compare.left, values, factor);
					final long rhs = guardScalar(compare.right, values, factor);
					return compare.negated ? lhs != rhs : lhs == rhs;
				}
				if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible compat) {
					final long value = guardScalar(compat.value, values, factor);
					// An unbound value (-1) is compatible with any constant.
					return value == -1 || value == context.constants[compat.constant];
				}
				if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned range) {
					final long value = guardScalar(range.value, values, factor);
					// Inclusive bounds in unsigned order, so -1 sorts above every other id rather
					// than below zero.
					return Long.compareUnsigned(value, context.constants[range.lowConstant]) >= 0
							&& Long.compareUnsigned(value, context.constants[range.highConstant]) <= 0;
				}
				// Every guard not matched above must be a FilterInConstants, or the cast fails.
				final LmdbNativeKernelIr.FilterInConstants membership = (LmdbNativeKernelIr.FilterInConstants) node;
				final long value = guardScalar(membership.value, values, factor);
				for (final int constant : membership.constantIndices) {
					if (value == context.constants[constant]) {
						return true;
					}
				}
				// An empty constant list never matches.
				return false;
			}

			@Override
			public void filter(final int guard, final long[][] columns, final long[] bound, final long[] selection,
					final int count) {
				final LmdbNativeKernelIr.Node node = factor.guards[guard];
				if (node instanceof LmdbNativeKernelIr.FilterCompareId compare) {
					KernelIdMasks.compare(guardColumn(compare.left, columns, factor),
							guardScalar(compare.left, bound, factor), guardColumn(compare.right, columns, factor),
							guardScalar(compare.right, bound, factor), compare.negated,
							selection, count);
					return;
				}
				if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible compat) {
					KernelIdMasks.compatible(guardColumn(compat.value, columns, factor),
							guardScalar(compat.value, bound, factor), context.constants[compat.constant],
							selection, count);
					return;
				}
				if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned range) {
					KernelIdMasks.range(guardColumn(range.value, columns, factor),
							guardScalar(range.value, bound, factor), context.constants[range.lowConstant],
							context.constants[range.highConstant], selection, count);
					return;
				}
				final LmdbNativeKernelIr.FilterInConstants membership = (LmdbNativeKernelIr.FilterInConstants) node;
				final int[] constants = membership.constantIndices;
				// in4 takes exactly four constants; shorter lists repeat the first one
				KernelIdMasks.in4(guardColumn(membership.value, columns, factor),
						guardScalar(membership.value, bound, factor),
						context.constants[constants[0]],
						context.constants[constants[constants.length > 1 ? 1 : 0]],
						context.constants[constants[constants.length > 2 ? 2 : 0]],
						context.constants[constants[constants.length > 3 ? 3 : 0]], selection, count);
			}
		};
	}

}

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

/**
 * Interprets a native kernel IR tree. Scalar nodes run as continuations; row-producing nodes are driven as pull
 * stages.
 */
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
	private KernelRuntime.LongRowMap[] hashTables;
	private long[][] hashKeyScratch;
	private long[] sipDriven;
	/**
	 * Telemetry counters, indexed by the site numbers assigned when stages are built.
	 */
	private long[] implicitSipDriven;

	private interface Op {

		boolean run();
	}

	/**
	 * One pull stage per row-producing node. It snapshots v on open and restores it before each
	 * advance and on close, so each row starts from the parent bindings.
	 */
	private abstract class PullStage {

		final long[] saved = new long[kernel.columnCount];
		boolean active;

		final void open() {
			System.arraycopy(v, 0, saved, 0, v.length);
			active = true;
			reset();
		}

		final boolean next() {
			// Columns written for the previous row are discarded before the next one is produced.
			System.arraycopy(saved, 0, v, 0, v.length);
			poll();
			return advance();
		}

		final void close() {
			// Close runs at most once per open.
			if (!active) {
				return;
			}
			active = false;
			try {
				release();
			} finally {
				// The parent row is restored even if releasing the underlying cursor throws.
				System.arraycopy(saved, 0, v, 0, v.length);
			}
		}

		void reset() {
		}

		abstract boolean advance();

		void release() {
		}
	}

	private PullStage pullStage(final LmdbNativeKernelIr.Node node) {
		if (node instanceof final LmdbNativeKernelIr.PlanRows plan) {
			return new PullStage() {

				// At least one slot is kept so fill has a buffer even when the plan has no output
				// columns.
				final long[] values = new long[Math.max(1, plan.outCols.length)];
				KernelPlan.Cursor cursor;

				@Override
				void reset() {
					final KernelPlan owner = context.plans[plan.plan];
					for (int i = 0; i < plan.inputs.length; i++) {
						owner.setInput(i, read(plan.inputs[i]));
					}
					cursor = owner.open();
				}

				@Override
				boolean advance() {
					KernelRuntime.checkCancelled(cancel);
					// Rows are pulled one at a time. Any count above the requested one is a
					// contract violation.
					final int count = cursor.fill(values, 1);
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
					// The field is cleared before closing so a later release does not hand the
					// same cursor over again.
					final KernelPlan.Cursor owned = cursor;
					cursor = null;
					KernelRuntime.closePlanCursor(owned, null);
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.EnumerateNodeDomainIntersection domainIntersection) {
			return expansionStage(
					() -> new KernelExpansionCursors.Domains(
							context.nodeDomainIntersections[domainIntersection.view],
							cancel),
					domainIntersection.col);
		}
		if (node instanceof final LmdbNativeKernelIr.EnumerateTerms terms) {
			return expansionStage(
					() -> new KernelExpansionCursors.Terms(context.scanner, terms.scan, cancel),
					terms.col);
		}
		if (node instanceof final LmdbNativeKernelIr.PathExpand path) {
			return expansionStage(
					() -> {
						final long[] contexts = new long[path.contexts.length];
						for (int j = 0; j < contexts.length; j++) {
							contexts[j] = read(path.contexts[j]);
						}
						return new KernelExpansionCursors.Path(
								context.adjacencies[path.adjacency],
								read(path.source),
								path.minHops,
								contexts,
								cancel);
					},
					path.dstCol);
		}
		if (node instanceof final LmdbNativeKernelIr.Intersect intersect) {
			return expansionStage(
					() -> {
						final NativeLmdbQuerySource.NativeAdjacency[] views = new NativeLmdbQuerySource.NativeAdjacency[intersect.adjacencies.length];
						final long[] keyValues = new long[views.length];
						for (int j = 0; j < views.length; j++) {
							views[j] = context.adjacencies[intersect.adjacencies[j]];
							keyValues[j] = read(intersect.keys[j]);
						}
						return new KernelExpansionCursors.Intersection(views, keyValues, cancel);
					},
					intersect.valueCol);
		}
		if (node instanceof final LmdbNativeKernelIr.ProbeVariable probe) {
			final NativeLmdbQuerySource.DynamicAdjacency view = context.dynamicAdjacencies[probe.view];
			return new PullStage() {

				long handle;
				long position;
				long end;

				@Override
				void reset() {
					end = 0L;
					position = 0L;
					final long key = read(probe.key);
					final long predicate = read(probe.predicate);
					// An unbound key or predicate (-1) leaves end at 0, so the stage yields no
					// rows and no lookup is made.
					if (key == -1L || predicate == -1L) {
						return;
					}
					handle = view.runFor(key, predicate);
					// -2 marks a predicate the view refuses. Only a positive handle has a run; any
					// other value leaves end at 0.
					if (handle == -2L) {
						throw new IllegalStateException(
								"dynamic adjacency refused a runtime predicate after kernel bind");
					}
					if (handle > 0L) {
						end = view.size(handle);
					}
				}

				@Override
				boolean advance() {
					while (position < end) {
						poll();
						final long at = position++;
						if (probe.ctxActive()) {
							final long ctx = KernelRuntime.contextInSpan(view, handle, at, contextSpan);
							if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
								// When the whole span shares one rejected context, the rest of the
								// span is skipped at once. For example, at=4 with a span ending at
								// 10 moves position to 10. Math.max keeps position from moving
								// backwards.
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
						return true;
					}
					return false;
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.LeftProbe leftProbe) {
			final NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor = context.adjacencies[leftProbe.adjacency]
					.openBoundRunCursor();
			boundCursors.add(cursor);
			return new PullStage() {

				long position;
				long end;
				boolean nullSent;

				@Override
				void reset() {
					position = 0L;
					nullSent = false;
					final long key = read(leftProbe.key);
					end = key == -1L ? 0L : cursor.bind(key);
				}

				@Override
				boolean advance() {
					if (position < end) {
						v[leftProbe.valueCol] = cursor.neighborAt(position++);
						return true;
					}
					// Optional semantics: an empty run, including one from an unbound key, yields
					// exactly one row with the value column set to -1.
					if (end <= 0L && !nullSent) {
						nullSent = true;
						v[leftProbe.valueCol] = -1L;
						return true;
					}
					return false;
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.EnumerateDomain enumerateDomain) {
			// A telemetry counter slot is registered only when telemetry is on and the domain is
			// SIP-driven. Otherwise site is -1 and no counting happens.
			final int site = telemetry && enumerateDomain.sipDriven ? registerSipDriven(enumerateDomain) : -1;
			return new PullStage() {

				int position;

				@Override
				void reset() {
					position = 0;
				}

				@Override
				boolean advance() {
					if (position >= context.keyDomainLengths[enumerateDomain.domain]) {
						return false;
					}
					// Each domain is a slice of a shared array starting at its offset, with its
					// own length.
					v[enumerateDomain.col] = context.keyDomains[enumerateDomain.domain][context.keyDomainOffsets[enumerateDomain.domain]
							+ position++];
					if (site >= 0) {
						sipDriven[site]++;
					}
					return true;
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.Probe probe) {
			final NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor cursor = context.adjacencies[probe.adjacency]
					.openBoundRunCursor();
			boundCursors.add(cursor);
			// The cursor is recorded against this probe node by identity.
			boundCursorSites.put(probe, cursor);
			return new PullStage() {

				long position;
				long end;

				@Override
				void reset() {
					position = 0L;
					final long key = read(probe.key);
					end = key == -1L ? 0L : cursor.bind(key);
				}

				@Override
				boolean advance() {
					while (position < end) {
						poll();
						final long at = position++;
						if (probe.ctxActive()) {
							final long ctx = KernelRuntime.contextInSpan(cursor, at, contextSpan);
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
						return true;
					}
					return false;
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.EnumerateAdjKeys keys) {
			final int site = telemetry && keys.sipDriven ? registerImplicitSipDriven(keys) : -1;
			return new PullStage() {

				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
				long key;
				long position;
				long end;

				@Override
				void reset() {
					position = 0L;
					end = 0L;
					// A non-wildcard adjacency opens a fresh key cursor on every reset.
					if (!keys.wildcard) {
						cursor = context.adjacencies[keys.adjacency].openKeyRunCursor();
						return;
					}
					final NativeLmdbQuerySource.WildcardAdjacency view = context.wildcardAdjacencies[keys.adjacency];
					final long predicate = read(keys.runtimePredicate);
					// An unbound runtime predicate, or one the wildcard plane has no ordinal for,
					// leaves the cursor null, so this stage yields no rows.
					final int ordinal = predicate == -1L ? -1 : view.predicateOrdinal(predicate);
					if (ordinal < 0) {
						cursor = null;
						return;
					}
					// The ordinal must be bound before the key cursor is opened. A null cursor
					// after a successful bind is a broken contract.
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
					while (true) {
						if (position < end) {
							poll();
							final long at = position++;
							if (keys.ctxActive()) {
								final long ctx = KernelRuntime.contextInSpan(cursor, at, contextSpan);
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
							// The key is written on every row because next() restores v from the
							// snapshot before each advance.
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
						// With no value column, only keys are produced, one row per key, and the
						// key's run is not walked.
						if (keys.valueCol < 0) {
							v[keys.keyCol] = key;
							return true;
						}
						position = 0L;
						end = cursor.runSize();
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
		if (node instanceof final LmdbNativeKernelIr.ScanQuad scan) {
			return new PullStage() {

				final long[] values = new long[4];
				KernelQuadCursor cursor;

				@Override
				void reset() {
					// A missing term is passed as -1, which leaves that quad position unbound.
					cursor = context.scanner.open(scan.scan,
							scan.terms[0] == null ? -1L : read(scan.terms[0]),
							scan.terms[1] == null ? -1L : read(scan.terms[1]),
							scan.terms[2] == null ? -1L : read(scan.terms[2]),
							scan.terms[3] == null ? -1L : read(scan.terms[3]));
				}

				@Override
				boolean advance() {
					KernelRuntime.checkCancelled(cancel);
					final int count = cursor.fill(values, 1);
					if (count == 0) {
						return false;
					}
					if (count != 1) {
						throw new IllegalStateException("scan cursor exceeded row demand");
					}
					for (int i = 0; i < 4; i++) {
						if (scan.outCols[i] >= 0) {
							v[scan.outCols[i]] = values[i];
						}
					}
					return true;
				}

				@Override
				void release() {
					final KernelQuadCursor owned = cursor;
					cursor = null;
					KernelRuntime.closeScanCursor(owned, null);
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.Union union) {
			final PullPipeline[] pipelines = new PullPipeline[union.branches.size()];
			for (int i = 0; i < pipelines.length; i++) {
				pipelines[i] = new PullPipeline(union.branches.get(i));
			}
			return new PullStage() {

				int index;
				boolean opened;

				@Override
				void reset() {
					index = 0;
					opened = false;
				}

				@Override
				boolean advance() {
					while (index < pipelines.length) {
						if (!opened) {
							// Columns bound by a previous branch are cleared to -1 so they do not
							// leak into the next branch's rows.
							for (final int column : union.resetColumns()) {
								v[column] = -1L;
							}
							pipelines[index].reset();
							opened = true;
						}
						if (pipelines[index].next()) {
							return true;
						}
						pipelines[index].close();
						// The parent row is restored so the next branch starts from the same
						// bindings as the first.
						System.arraycopy(saved, 0, v, 0, v.length);
						index++;
						opened = false;
					}
					return false;
				}

				@Override
				void release() {
					// Only the branch currently open needs closing. Finished branches were closed
					// as they ran out.
					if (opened && index < pipelines.length) {
						pipelines[index].close();
					}
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.LeftGroup left) {
			final PullPipeline arm = new PullPipeline(left.arm);
			return new PullStage() {

				boolean matched;
				boolean nullSent;

				@Override
				void reset() {
					nullSent = false;
					matched = false;
					arm.reset();
				}

				@Override
				boolean advance() {
					if (arm.next()) {
						matched = true;
						return true;
					}
					arm.close();
					if (!matched && !nullSent) {
						nullSent = true;
						System.arraycopy(saved, 0, v, 0, v.length);
						// The arm produced no row for this parent, so one row is emitted with the
						// parent bindings and the arm's columns set to -1.
						for (final int c : left.resetColumns()) {
							v[c] = -1L;
						}
						return true;
					}
					return false;
				}

				@Override
				void release() {
					arm.close();
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.LexicalFrameLeftJoin lexical) {
			final PullPipeline leftPipeline = new PullPipeline(lexical.left);
			final PullPipeline right = new PullPipeline(lexical.right);
			return new PullStage() {

				final long[] leftRow = new long[kernel.columnCount];
				boolean rightActive;
				boolean rightExists;

				@Override
				void reset() {
					rightExists = false;
					rightActive = false;
					clearLexicalFrame(lexical.problemCols);
					leftPipeline.reset();
				}

				@Override
				boolean advance() {
					while (true) {
						if (rightActive) {
							while (right.next()) {
								rightExists = true;
								boolean compatible = true;
								for (final int column : lexical.problemCols) {
									// A problem column conflicts only when both the outer binding
									// and the right-side value are bound (not -1) and differ. A
									// compatible row gets the outer value put back, so a column
									// the right side left unbound still carries the outer binding.
									final long expected = saved[column];
									final long actual = v[column];
									if (expected != -1L && actual != -1L && expected != actual) {
										compatible = false;
										break;
									}
								}
								if (compatible) {
									for (final int column : lexical.problemCols) {
										v[column] = saved[column];
									}
									return true;
								}
							}
							right.close();
							rightActive = false;
							// The fallback row is emitted only when the right side produced no
							// rows at all. If it produced rows but none were compatible, this left
							// row yields nothing.
							if (!rightExists) {
								System.arraycopy(leftRow, 0, v, 0, v.length);
								for (final int column : lexical.resetColumns()) {
									v[column] = -1L;
								}
								for (final int column : lexical.problemCols) {
									v[column] = saved[column];
								}
								return true;
							}
						}
						clearLexicalFrame(lexical.problemCols);
						if (!leftPipeline.next()) {
							return false;
						}
						// The left row is copied before the problem columns are cleared, so the
						// fallback row can be rebuilt from it once the right side runs dry.
						System.arraycopy(v, 0, leftRow, 0, v.length);
						clearLexicalFrame(lexical.problemCols);
						right.reset();
						rightActive = true;
						rightExists = false;
					}
				}

				@Override
				void release() {
					Throwable failure = null;
					try {
						right.close();
					} catch (RuntimeException | Error problem) {
						failure = problem;
					}
					try {
						leftPipeline.close();
					} catch (RuntimeException | Error problem) {
						// The first failure is rethrown and later ones are attached as suppressed.
						// The identity check avoids adding a throwable to itself, which
						// addSuppressed rejects.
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
		if (node instanceof final LmdbNativeKernelIr.HashProbe hashProbe) {
			return new PullStage() {

				KernelRuntime.LongRowMap table;
				int match;

				@Override
				void reset() {
					// The key scratch array is per table and is overwritten on every reset.
					table = hashTables[hashProbe.tableId];
					final long[] key = hashKeyScratch[hashProbe.tableId];
					for (int i = 0; i < hashProbe.keys.length; i++) {
						key[i] = read(hashProbe.keys[i]);
					}
					// A negative match means no row. table.next walks the remaining rows that
					// share the key.
					match = table.lookup(key);
				}

				@Override
				boolean advance() {
					if (match < 0) {
						return false;
					}
					for (int i = 0; i < hashProbe.dstCols.length; i++) {
						v[hashProbe.dstCols[i]] = table.payload(match, i);
					}
					match = table.next(match);
					return true;
				}
			};
		}
		if (node instanceof final LmdbNativeKernelIr.EnumeratePredicates enumeratePredicates
				&& enumeratePredicates.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			return pullEnumeratePredicates(enumeratePredicates);
		}
		if (node instanceof final LmdbNativeKernelIr.EnumerateWildcard enumerateWildcard
				&& enumerateWildcard.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			return pullEnumerateWildcard(enumerateWildcard);
		}
		if (node instanceof final LmdbNativeKernelIr.ProbeClose probeClose) {
			return pullProbeClose(probeClose);
		}
		if (node instanceof final LmdbNativeKernelIr.SipDomainProbe sipDomainProbe) {
			return pullSipDomainProbe(sipDomainProbe);
		}
		if (node instanceof final LmdbNativeKernelIr.SipKeyProbe sipKeyProbe) {
			return pullSipKeyProbe(sipKeyProbe);
		}
		if (node instanceof final LmdbNativeKernelIr.SipDomainWildcard sipDomainWildcard
				&& sipDomainWildcard.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			return pullSipDomainWildcard(sipDomainWildcard);
		}
		if (node instanceof final LmdbNativeKernelIr.SipKeyWildcard sipKeyWildcard
				&& sipKeyWildcard.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			return pullSipKeyWildcard(sipKeyWildcard);
		}
		if (node instanceof LmdbNativeKernelIr.EnumerateEntry
				|| node instanceof LmdbNativeKernelIr.BindAlias
				|| node instanceof LmdbNativeKernelIr.BindHook
				|| node instanceof LmdbNativeKernelIr.FilterResidual
				|| LmdbNativeKernelIr.isFilter(node)
				|| node instanceof LmdbNativeKernelIr.FilterEntryCompatible
				|| node instanceof LmdbNativeKernelIr.Exists
				|| node instanceof LmdbNativeKernelIr.HashBuild) {
			return new PullStage() {

				// A scalar node becomes a single-shot stage: its continuation accepts immediately,
				// so the stage yields at most one row per parent row.
				private final Op scalar = buildNode(node, () -> true, false);
				boolean done;

				@Override
				void reset() {
					done = false;
				}

				@Override
				boolean advance() {
					if (done) {
						return false;
					}
					done = true;
					return scalar.run();
				}
			};
		}
		// Other row-producing nodes are materialized into a row list per parent row.
		return new PullStage() {

			final List<long[]> rows = new ArrayList<>();
			// The continuation snapshots each row and returns false so the producer keeps
			// enumerating. Reset therefore runs the whole subtree eagerly.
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

package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelAdjacencyCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelProjectionCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;

@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {
	private KernelContext context;
	private KernelCancellation cancel;
	private long[] v;
	private final IdentityHashMap<LmdbNativeKernelIr.Node, NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursorSites = new IdentityHashMap<>();
	private final List<ProjectionProgram> projectionPrograms = new ArrayList<>();
	private final KernelWorkCounters workCounters = new KernelWorkCounters();
	private ProjectionProgram activeProjection;

	/** One built level routine of a projection program. */
	private interface Op {
		/** Runs the routine for the current binding, returning false when the binding is rejected. */
		boolean run();
	}

	private final class ProjectionProgram implements KernelProjectionCursor.Program {
		final LmdbNativeProducerSchedule schedule;
		final Op[] entry = new Op[5];
		final long[][] saved = new long[5][];
		final Map<LmdbNativeKernelIr.FilterValue, IntUnaryOperator> pageReaders = new IdentityHashMap<>();
		final Map<LmdbNativeKernelIr.FilterValue, IntUnaryOperator> idReaders = new IdentityHashMap<>();
		final Map<LmdbNativeKernelIr.FilterValue, Integer> pageFacts = new IdentityHashMap<>();
		NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor proofPage;
		KernelProjectionCursor cursor;
		KernelProjectionCursor.Owner owner;

		ProjectionProgram(final LmdbNativeProducerSchedule schedule) {
			this.schedule = schedule;
			for (int level = 0; level < entry.length; level++) {
				// Builds one routine for each of the five levels; only filters with a page proof
				// get page and id readers.
				entry[level] = build(schedule.programs.get(level), 0, () -> true, true);
				saved[level] = new long[schedule.savedColumns[level].length];
				for (final LmdbNativeKernelIr.Node node : schedule.programs.get(level)) {
					if (node instanceof LmdbNativeKernelIr.FilterValue filter && filter.pageProof != null) {
						pageReaders.put(filter, argument -> pageArgumentMask(filter.args[argument]));
						idReaders.put(filter, argument -> idArgumentMask(filter.args[argument]));
					}
				}
			}
			// Registers the program with the interpreter as soon as it is built.
			projectionPrograms.add(this);
		}

		private void clearPageFacts() {
			if (!pageFacts.isEmpty()) {
				pageFacts.clear();
			}
		}

		KernelProjectionCursor open() {
			clearPageFacts();
			final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			final int[] inputs = schedule.savedColumns[0];
			// Copies the level-0 inputs from v before the cursor starts, so restore can bring them
			// back.
			for (int index = 0; index < inputs.length; index++) {
				saved[0][index] = v[inputs[index]];
			}
			if (reusableSource()) {
				// The owner is opened once and kept across opens; a null owner makes open return
				// null without a cursor.
				if (owner == null) {
					owner = KernelProjectionCursor.Owner.open(context.groupMemoryLedger(),
							schedule.retainedColumns());
					if (owner == null) {
						return null;
					}
				}
				cursor = owner.activate(source(owner), this, schedule.outputMask, schedule.programMask(),
						layout.deliveryGrain(), layout.neighborCol() < 0, schedule.contextObserved,
						layout.contextMatch() != null,
						layout.contextMatch() == null ? -1L : read(layout.contextMatch()), layout.excludeDefault(),
						cancel);
			} else {
				cursor = KernelProjectionCursor.open(source(), this, schedule.outputMask, schedule.programMask(),
						layout.deliveryGrain(), layout.neighborCol() < 0, schedule.contextObserved,
						layout.contextMatch() != null,
						layout.contextMatch() == null ? -1L : read(layout.contextMatch()), layout.excludeDefault(),
						cancel, context.groupMemoryLedger(), schedule.retainedColumns());
			}
			return cursor;
		}

		void closeCursor() {
			final KernelProjectionCursor current = cursor;
			// The field is cleared before closing, so a second call does nothing; the counters are
			// still added if closeActivation throws.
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
			Throwable failure = null;
			try {
				closeCursor();
			} catch (final Throwable projectionFailure) {
				failure = projectionFailure;
			}
			// The owner is closed even when closing the cursor failed, and both failures are
			// combined before rethrowing.
			final KernelProjectionCursor.Owner reusable = owner;
			owner = null;
			failure = KernelRuntime.closeResource(reusable, failure);
			KernelRuntime.rethrowCloseFailure(failure);
		}

		private KernelProjectionCursor.Source source() {
			return source(null);
		}

		private boolean reusableSource() {
			// && binds tighter than ||, so a Probe is reusable only when it has a bound cursor
			// site; ProbeVariable and EnumeratePredicates always are.
			return schedule.producer instanceof LmdbNativeKernelIr.Probe probe
					&& boundCursorSites.containsKey(probe)
					|| schedule.producer instanceof LmdbNativeKernelIr.ProbeVariable
					|| schedule.producer instanceof LmdbNativeKernelIr.EnumeratePredicates;
		}

		private KernelProjectionCursor.Source source(final KernelProjectionCursor.Owner reusable) {
			final LmdbNativeKernelIr.Node producer = schedule.producer;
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
			throw new IllegalStateException("scheduled producer has no physical source");
		}

		@Override
		public boolean enter(final int level, final long predicate, final KernelAdjacencyCursor physical) {
			final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			switch (level) {
			case 1:
				// A new predicate starts at level 1, so facts recorded for the previous page are
				// dropped.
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
			// The previous active program is put back in the finally, so nested or failing runs
			// leave the outer program active.
			final ProjectionProgram previous = activeProjection;
			activeProjection = this;
			try {
				if (!entry[level].run()) {
					return false;
				}
			} finally {
				activeProjection = previous;
			}
			// Columns are saved only after the level routine accepts, so restore returns to the
			// last accepted binding.
			final int[] columns = schedule.savedColumns[level];
			for (int index = 0; index < columns.length; index++) {
				saved[level][index] = v[columns[index]];
			}
			return true;
		}

		@Override
		public void restore(final int level) {
			// Levels are restored from 0 upward, so a column saved at several levels ends with its
			// value from the highest level.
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
			// Resets v to the values accepted at levels 0 and 1, so the proofs do not see root,
			// neighbor or context values left by a previous page.
			restore(1);
			if (schedule.layout.predicateCol() >= 0) {
				v[schedule.layout.predicateCol()] = predicate;
			}
			clearPageFacts();
			proofPage = page;
			// Page proofs run with proofPage set and it is cleared in the finally, so the readers
			// never see a page from an earlier call.
			try {
				for (final Map.Entry<LmdbNativeKernelIr.FilterValue, IntUnaryOperator> proof : pageReaders
						.entrySet()) {
					final int outcomes = proof.getKey().pageProof.evaluate(proof.getValue());
					pageFacts.put(proof.getKey(), outcomes);
					// Bit 0b001 clear means the proof allows no passing outcome for this page, so
					// the page is skipped; the facts recorded so far stay in pageFacts.
					if ((outcomes & 0b001) == 0) {
						return false;
					}
				}
				return true;
			} finally {
				proofPage = null;
			}
		}

		private int pageArgumentMask(final LmdbNativeKernelIr.Operand argument) {
			if (argument.kind != 2) {
				return 63;
			}
			final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			if (argument.index == layout.rootCol()) {
				return proofPage.headerTermKindMask(
						NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor.TermKindColumn.ROW);
			}
			if (argument.index == layout.neighborCol()) {
				return proofPage.headerTermKindMask(
						NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor.TermKindColumn.NEIGHBOR);
			}
			// The context is taken from the page only when all rows share one context; otherwise
			// 63 is returned, as for any other column.
			if (argument.index == layout.contextCol()) {
				return proofPage.hasCommonContext()
					? KernelTermKindProof.maskForId(proofPage.commonContext())
					: 63;
			}
			// Reads the predicate that acceptsPage has just written into v.
			if (argument.index == layout.predicateCol()) {
				return KernelTermKindProof.maskForId(read(argument));
			}
			return 63;
		}

		private int idArgumentMask(final LmdbNativeKernelIr.Operand argument) {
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
}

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

	private final LmdbNativeKernelIr.Kernel kernel;
	private final LmdbNativeKernelIr.Emit emit;
	private final int stride;
	private KernelContext context;
	private KernelCancellation cancel;
	private long[] v;
	private long[] rowScratch;
	private final IdentityHashMap<LmdbNativeKernelIr.Node, NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor> boundCursorSites = new IdentityHashMap<>();
	private final List<ProjectionProgram> projectionPrograms = new ArrayList<>();
	private final KernelWorkCounters workCounters = new KernelWorkCounters();
	private ProjectionProgram activeProjection;
	private long emitCutoffCap = -1L;
	private PullPipeline pullRows;
	private long pullAccepted;
	private boolean pullDone;

	// ---------------- pull pipeline ----------------

	/**
	 * Whether the whole body can run pull-driven. Union, left-group and lexical-frame branches are checked
	 * recursively; wildcard and predicate enumerations qualify only with payload demand.
	 */
	private static boolean pullSupported(final List<LmdbNativeKernelIr.Node> nodes) {
		for (final LmdbNativeKernelIr.Node n : nodes) {
			if (n instanceof LmdbNativeKernelIr.Union union) {
				for (final List<LmdbNativeKernelIr.Node> branch : union.branches) {
					if (!pullSupported(branch)) {
						return false;
					}
				}
			} else if (n instanceof LmdbNativeKernelIr.LeftGroup lg) {
				if (!pullSupported(lg.arm)) {
					return false;
				}
			} else if (n instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin lf) {
				if (!pullSupported(lf.left) || !pullSupported(lf.right)) {
					return false;
				}
			} else if (!(n instanceof LmdbNativeKernelIr.Exists) && !(n instanceof LmdbNativeKernelIr.HashBuild)

					&& !(n instanceof LmdbNativeKernelIr.PlanRows)

					&& !(n instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection)

					&& !(n instanceof LmdbNativeKernelIr.EnumerateTerms)

					&& !(n instanceof LmdbNativeKernelIr.PathExpand)

					&& !(n instanceof LmdbNativeKernelIr.Intersect)

					&& !(n instanceof LmdbNativeKernelIr.ProbeVariable)

					&& !(n instanceof LmdbNativeKernelIr.LeftProbe)

					&& !(n instanceof LmdbNativeKernelIr.EnumerateDomain)

					&& !(n instanceof LmdbNativeKernelIr.Probe) && !(n instanceof LmdbNativeKernelIr.EnumerateAdjKeys)

					&& !(n instanceof LmdbNativeKernelIr.ScanQuad) && !(n instanceof LmdbNativeKernelIr.HashProbe)

					&& !(n instanceof LmdbNativeKernelIr.ProbeClose)

					&& !(n instanceof LmdbNativeKernelIr.SipDomainProbe)
					&& !(n instanceof LmdbNativeKernelIr.SipKeyProbe)

					&& !(n instanceof LmdbNativeKernelIr.EnumerateEntry)
					&& !(n instanceof LmdbNativeKernelIr.BindAlias)
					&& !(n instanceof LmdbNativeKernelIr.BindHook)
					&& !(n instanceof LmdbNativeKernelIr.FilterCompareId)

					&& !(n instanceof LmdbNativeKernelIr.FilterEntryCompatible)

					&& !(n instanceof LmdbNativeKernelIr.FilterInConstants) &&

					!(n instanceof LmdbNativeKernelIr.FilterRangeUnsigned) &&
					!(n instanceof LmdbNativeKernelIr.FilterDateCompare) &&
					!(n instanceof LmdbNativeKernelIr.FilterFragmentCompare) &&
					!(n instanceof LmdbNativeKernelIr.FilterValue) && !(n instanceof LmdbNativeKernelIr.FilterResidual)) {
				// Nodes outside the accepted list are pull-capable only if they are one of these
				// four wildcard-style kinds with payload demand.
				if (n instanceof LmdbNativeKernelIr.EnumeratePredicates predicates) {
					if (predicates.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						return false;
					}
				} else if (n instanceof LmdbNativeKernelIr.EnumerateWildcard wildcard) {
					if (wildcard.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						return false;
					}
				} else if (n instanceof LmdbNativeKernelIr.SipDomainWildcard wildcard) {
					if (wildcard.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						return false;
					}
				} else if (n instanceof LmdbNativeKernelIr.SipKeyWildcard wildcard) {
					if (wildcard.demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
						return false;
					}
				} else {
					return false;
				}
			}
		}
		// An empty node list counts as supported.
		return true;
	}

	/**
	 * Fills {@code target} with up to {@code maximum} pulled rows, applying the offset, the emit cutoff cap and
	 * cancellation.
	 */
	private int fillPull(final long[] target, final int maximum) {
		if (pullDone) {
			return 0;
		}
		// A zero limit ends the pull before any row is read and releases the pipeline at once.
		if (emit.mods.limit == 0L) {
			pullDone = true;
			pullRows.close();
			return 0;
		}
		KernelRuntime.checkCancelled(cancel);
		int count = 0;
		while (count < maximum) {
			// A negative cap means no cutoff applies.
			if (emitCutoffCap >= 0L && pullAccepted >= emitCutoffCap) {
				pullDone = true;
				pullRows.close();
				break;
			}
			if (!pullRows.next()) {
				pullDone = true;
				pullRows.close();
				break;
			}
			if (!prepareEmitRow()) {
				continue;
			}
			// pullAccepted counts every row that passes prepareEmitRow, including rows skipped by
			// the offset, so the cutoff cap is measured against offset plus delivered rows. For
			// example, with offset 2 and cap 5, at most three rows reach target.
			final long position = pullAccepted++;
			if (position < emit.mods.offset) {
				continue;
			}
			// Rows are packed back to back, stride longs each, so target must hold at least
			// maximum * stride values.
			System.arraycopy(rowScratch, 0, target, count * stride, stride);
			count++;
		}
		return count;
	}

	/**
	 * An operator compiled from IR nodes.
	 */
	private interface Op {
		boolean run();
	}

	/**
	 * One stage of a pull pipeline. It saves the binding columns when opened and restores them before each advance
	 * and when closed.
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
			// Each advance starts from the bindings present when the stage opened, discarding
			// columns written by the previous advance or by deeper stages.
			System.arraycopy(saved, 0, v, 0, v.length);
			poll();
			return advance();
		}

		final void close() {
			if (!active) {
				return;
			}
			active = false;
			try {
				release();
			} finally {
				// Bindings are restored even when release throws; the active flag makes a second
				// close a no-op.
				System.arraycopy(saved, 0, v, 0, v.length);
			}
		}

		void reset() {
		}

		abstract boolean advance();

		void release() {
		}

	}

	private final class PullPipeline implements AutoCloseable {

		final PullStage[] stages;
		int depth;
		boolean output;
		boolean done;

		PullPipeline(final List<LmdbNativeKernelIr.Node> nodes) {
			final List<PullStage> compiled = new ArrayList<>();
			int i = 0;
			while (i < nodes.size()) {
				final LmdbNativeProducerSchedule schedule = kernel.producerSchedules.get(nodes, nodes.get(i));
				if (schedule == null) {
					compiled.add(pullStage(nodes.get(i++)));
				} else {
					// The scheduled run of nodes also gets an ordinary pipeline, used when the
					// projection cursor cannot be opened; the run resumes at nextIndex.
					compiled.add(pullProjection(schedule, List.copyOf(nodes.subList(i, schedule.nextIndex))));
					i = schedule.nextIndex;
				}
			}
			this.stages = compiled.toArray(PullStage[]::new);
		}

		void reset() {
			depth = 0;
			output = false;
			done = false;
		}

		/** Drive to the next complete row. */
		boolean next() {
			if (done) {
				return false;
			}
			// A true return leaves depth at stages.length with output set; the next call steps
			// back one level so the deepest stage advances again, which is depth-first
			// backtracking. With no stages the first call yields one empty row and the second ends
			// the pipeline.
			if (output) {
				// Resume the deepest stage that produced the previous row.
				output = false;
				depth--;
			}
			// A stage that fails to advance is closed and control returns to its parent; once the
			// first stage is exhausted, depth drops below zero and the pipeline stays done.
			while (depth >= 0) {
				if (depth == stages.length) {
					output = true;
					return true;
				}
				final PullStage stage = stages[depth];
				if (!stage.active) {
					stage.open();
				}
				if (stage.next()) {
					depth++;
				} else {
					stage.close();
					depth--;
				}
			}
			done = true;
			return false;
		}

		@Override
		public void close() {
			done = true;
			// Every stage is closed even if a peer throws; the first failure is rethrown
			// with later ones suppressed.
			Throwable failure = null;
			// Stages close deepest first, the reverse of their opening order.
			for (int i = stages.length - 1; i >= 0; i--) {
				try {
					stages[i].close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (problem != failure) {
						failure.addSuppressed(problem);
					}
				}
			}
			KernelRuntime.rethrowCloseFailure(failure);
		}

	}

	private PullStage pullProjection(final LmdbNativeProducerSchedule schedule,
			final List<LmdbNativeKernelIr.Node> ordinary) {
		final ProjectionProgram program = new ProjectionProgram(schedule);
		final PullPipeline fallback = new PullPipeline(ordinary);
		return new PullStage() {

			boolean ordinaryActive;

			@Override
			void reset() {
				// A null cursor from open switches this stage to the ordinary fallback until the
				// next reset.
				ordinaryActive = program.open() == null;
				if (ordinaryActive) {
					fallback.reset();
				}
			}

			@Override
			boolean advance() {
				return ordinaryActive ? fallback.next() : program.cursor.advance();
			}

			@Override
			void release() {
				if (ordinaryActive) {
					fallback.close();
				} else if (program.cursor != null) {
					program.closeCursor();
				}
			}
		};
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
				// Five levels, 0 to 4, match the cases handled in enter; each level's program is
				// built once and reused on every entry.
				entry[level] = build(schedule.programs.get(level), 0, () -> true, true);
				saved[level] = new long[schedule.savedColumns[level].length];
				for (final LmdbNativeKernelIr.Node node : schedule.programs.get(level)) {
					if (node instanceof LmdbNativeKernelIr.FilterValue filter && filter.pageProof != null) {
						pageReaders.put(filter,
								argument -> pageArgumentMask(filter.args[argument]));
						idReaders.put(filter, argument -> idArgumentMask(filter.args[argument]));
					}
				}
			}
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
			for (int index = 0; index < inputs.length; index++) {
				saved[0][index] = v[inputs[index]];
			}
			if (reusableSource()) {
				// The owner is created once and reused by later opens; only the activation is per
				// open. A null owner makes open return null.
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
						layout.contextMatch() == null ? -1L : read(layout.contextMatch()),
						layout.excludeDefault(), cancel);
			} else {
				cursor = KernelProjectionCursor.open(source(), this, schedule.outputMask, schedule.programMask(),
						layout.deliveryGrain(), layout.neighborCol() < 0, schedule.contextObserved,
						layout.contextMatch() != null,
						layout.contextMatch() == null ? -1L : read(layout.contextMatch()),
						layout.excludeDefault(), cancel, context.groupMemoryLedger(), schedule.retainedColumns());
			}
			return cursor;
		}

		void closeCursor() {
			final KernelProjectionCursor owned = cursor;
			// The field is cleared before closing, so a throwing closeActivation never leaves a
			// stale cursor, and work counters are added either way.
			cursor = null;
			if (owned != null) {
				try {
					owned.closeActivation();
				} finally {
					workCounters.addProjection(owned);
				}
			}
		}

		void close() {
			Throwable failure = null;
			try {
				closeCursor();
			} catch (final Throwable problem) {
				failure = problem;
			}
			final KernelProjectionCursor.Owner owned = owner;
			owner = null;
			failure = KernelRuntime.closeResource(owned, failure);
			KernelRuntime.rethrowCloseFailure(failure);
		}

		private KernelProjectionCursor.Source source() {
			return source(null);
		}

		private boolean reusableSource() {
			// A Probe is reusable only when a bound run cursor was registered for that node.
			return (schedule.producer instanceof LmdbNativeKernelIr.Probe probe
					&& boundCursorSites.containsKey(probe)) || schedule.producer instanceof LmdbNativeKernelIr.ProbeVariable
					|| schedule.producer instanceof LmdbNativeKernelIr.EnumeratePredicates;
		}

		private KernelProjectionCursor.Source source(final KernelProjectionCursor.Owner reusableOwner) {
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
				return reusableOwner != null && bound != null
						? KernelProjectionCursor.probe(reusableOwner, bound,
								read(probe.key))
						: KernelProjectionCursor.probe(context.adjacencies[probe.adjacency],
								read(probe.key));
			}
			if (producer instanceof LmdbNativeKernelIr.ProbeVariable probe) {
				return reusableOwner != null
						? KernelProjectionCursor.dynamic(reusableOwner,
								context.dynamicAdjacencies[probe.view], read(probe.key),
								read(probe.predicate))
						: KernelProjectionCursor.dynamic(context.dynamicAdjacencies[probe.view],
								read(probe.key), read(probe.predicate));
			}
			if (producer instanceof LmdbNativeKernelIr.EnumeratePredicates predicates) {
				if (predicates.wildcard) {
					return reusableOwner != null
							? KernelProjectionCursor.predicates(reusableOwner,
									context.wildcardAdjacencies[predicates.view], read(predicates.key))
							: KernelProjectionCursor.predicates(context.wildcardAdjacencies[predicates.view],
									read(predicates.key));
				}
				return reusableOwner != null
						? KernelProjectionCursor.predicates(reusableOwner,
								context.nodePredicates[predicates.view], read(predicates.key))
						: KernelProjectionCursor.predicates(context.nodePredicates[predicates.view],
								read(predicates.key));
			}
			// Only the producer kinds above have a physical cursor; any other scheduled producer
			// is an error.
			throw new IllegalStateException("scheduled producer has no physical source");
		}

		@Override
		public boolean enter(final int level, final long predicate, final KernelAdjacencyCursor physical) {
			final LmdbNativeProducerSchedule.Layout layout = schedule.layout;
			switch (level) {
			case 1:
				// A new predicate begins at level 1, so page facts from the previous predicate no
				// longer hold.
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
			// The outer active projection is restored even if an entry program throws, so nested
			// projection programs see their own layout again.
			final ProjectionProgram previous = activeProjection;
			activeProjection = this;
			try {
				if (!entry[level].run()) {
					return false;
				}
			} finally {
				activeProjection = previous;
			}
			// Columns are saved only when the level's program accepts, so restore replays the
			// bindings of the last accepted entry.
			final int[] columns = schedule.savedColumns[level];
			for (int index = 0; index < columns.length; index++) {
				saved[level][index] = v[columns[index]];
			}
			return true;
		}

		@Override
		public void restore(final int level) {
			// Restoring is cumulative: level n reapplies levels 0 through n, because deeper levels
			// may overwrite columns of shallower ones.
			for (int g = 0; g <= level; g++) { // restore the saved columns of every level up to this one
				final int[] columns = schedule.savedColumns[g];
				for (int index = 0; index < columns.length; index++) {
					v[columns[index]] = saved[g][index];
				}
			}
		}

		@Override
		public boolean acceptsPage(final long predicate,
				final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page) {
			// Bindings are reset to the state saved after level 1 before the page's predicate is
			// written, so values from earlier pages do not leak into the proofs.
			restore(1);
			if (schedule.layout.predicateCol() >= 0) {
				v[schedule.layout.predicateCol()] = predicate;
			}
			clearPageFacts();
			// proofPage is read by pageArgumentMask and is valid only while the proofs evaluate;
			// the finally block clears it.
			proofPage = page;
			try {
				for (final Map.Entry<LmdbNativeKernelIr.FilterValue, IntUnaryOperator> proof : pageReaders.entrySet()) {
					final int outcomes = proof.getKey().pageProof.evaluate(proof.getValue());
					pageFacts.put(proof.getKey(), outcomes);
					// The page is rejected once a proof clears bit 0.
					if ((outcomes & 1) == 0) {
						return false;
					}
				}
				return true;
			} finally {
				proofPage = null;
			}
		}

		private int pageArgumentMask(final LmdbNativeKernelIr.Operand argument) {
			// Only operands of kind 2 are mapped to page header masks; any other operand, or a
			// column this layout does not deliver from the page, gets 63.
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
			if (argument.index == layout.contextCol()) {
				// The context column has a page-wide mask only when the whole page shares one
				// context.
				return proofPage.hasCommonContext() ? KernelTermKindProof.maskForId(proofPage.commonContext())
						: 63;
			}
			// The predicate is already bound in v by acceptsPage, so its mask comes from the id
			// itself.
			if (argument.index == layout.predicateCol()) {
				return KernelTermKindProof.maskForId(read(argument));
			}
			return 63;
		}

		private int idArgumentMask(final LmdbNativeKernelIr.Operand argument) {
			// Unlike pageArgumentMask, this reads the currently bound id for every layout column.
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

/*
 * Wraps the native filters of a plan segment so the planner can try the segment and then settle
 * what it built. Borrowing walks a SlotPlan tree and rebuilds each known node around facades.
 * Recording and EXISTS filters become new owned attempts, and every other filter is shared as it
 * is. Each facade marks its entry used when it is evaluated, forked or closed. The first call to
 * commit, abort or discard finalizes the lease and closes attempts in reverse order of creation.
 * Later finalizing calls do nothing, and borrowing afterwards throws.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;

/** Planner-local proxy that reports final ownership after a plan segment succeeds or fails. */
final class NativeFilterLease {
	/**
	 * Keyed by identity, so a filter borrowed twice maps to one Entry and the same facade, even if
	 * its class overrides equals.
	 */
	private final IdentityHashMap<NativeBooleanFilter, Entry> borrowed = new IdentityHashMap<>();
	/**
	 * Kept in creation order. Inner filters are borrowed before their wrapper, so iterating in
	 * reverse closes each wrapper before the attempts it wraps.
	 */
	private final ArrayList<Entry> entries = new ArrayList<>();
	/**
	 * When set, commit publishes no feedback, and finish closes every entry whether or not it is
	 * owned or used.
	 */
	private final boolean suppressFeedback;
	/**
	 * Set by the first finalizing call. It turns later finalizations into no-ops and makes borrow
	 * throw.
	 */
	private boolean finished;

	NativeFilterLease() {
		this(false);
	}

	NativeFilterLease(boolean suppressFeedback) {
		this.suppressFeedback = suppressFeedback;
	}

	/**
	 * Strips facades and PlannedNativeBooleanFilter layers until a filter of another type remains.
	 * It reads the entry's attempt directly, so inspecting never marks an entry used.
	 */
	static NativeBooleanFilter inspect(NativeBooleanFilter filter) {
		for (;;) {
			if (filter instanceof BorrowedFilter borrowed) {
				filter = borrowed.entry.attempt;
			} else if (filter instanceof PlannedNativeBooleanFilter planned) {
				filter = planned.delegate;
			} else {
				return filter;
			}
		}
	}

	NativeBooleanFilter borrow(NativeBooleanFilter original) {
		if (finished) {
			throw new IllegalStateException("native filter lease is already finalized");
		}
		// Returning the cached facade keeps one Entry per original filter, so a subfilter shared
		// across the plan is closed at most once by this lease.
		Entry existing = borrowed.get(original);
		if (existing != null) {
			return existing.facade;
		}
		NativeBooleanFilter attempt;
		RecordingNativeBooleanFilter recorder = null;
		if (original instanceof RecordingNativeBooleanFilter recording) {
			// The delegate is borrowed first, so its entry precedes this one and the new recorder
			// evaluates through the delegate's facade.
			NativeBooleanFilter inner = borrow(recording.delegate);
			recorder = new RecordingNativeBooleanFilter(inner, recording.filter, recording.statistics,
					recording.adaptive);
			attempt = recorder;
		} else if (original instanceof ExistsFilter exists) {
			attempt = new ExistsFilter(borrow(exists.subPlan), exists.retainedBindingNames);
		} else {
			attempt = original;
		}
		// An entry counts as owned only when a new wrapper was built. A shared original is closed
		// only when feedback is suppressed.
		Entry entry = new Entry(attempt, recorder, attempt != original);
		borrowed.put(original, entry);
		entries.add(entry);
		return entry.facade;
	}

	/**
	 * Rebuilds each recognised node with its child plans and filters borrowed and copies its other
	 * fields. Any other plan type is returned unchanged, so filters inside it are not leased.
	 */
	SlotPlan borrow(SlotPlan plan) {
		if (plan instanceof MultiJoinPlan multiJoin) {
			return borrow(multiJoin);
		}
		if (plan instanceof FilterPlan filter) {
			return new FilterPlan(borrow(filter.arg), borrow(filter.filter), filter.filterMask,
					filter.termKindFilter);
		}
		if (plan instanceof EntryBindingCompatibilityPlan entry) {
			return new EntryBindingCompatibilityPlan(borrow(entry.arg), entry.slots, entry.ids,
					entry.restoredMask);
		}
		if (plan instanceof NativeAliasJoinPlan alias) {
			return alias.clonePlan(borrow(alias.original.left), borrow(alias.original.right));
		}
		if (plan instanceof NativeAliasJoinMemoPlan memo) {
			return new NativeAliasJoinMemoPlan(
					new JoinPlan(borrow(memo.original.left), borrow(memo.original.right)));
		}
		if (plan instanceof JoinPlan join) {
			return SlotPlan.join(borrow(join.left), borrow(join.right));
		}
		if (plan instanceof LeftJoinPlan leftJoin) {
			return new LeftJoinPlan(borrow(leftJoin.left), borrow(leftJoin.right), leftJoin.lexicalSharedSlots,
					leftJoin.lexicalHashKeys, leftJoin.lexicalProblemSlots);
		}
		if (plan instanceof UnionPlan union) {
			return new UnionPlan(borrow(union.left), borrow(union.right));
		}
		if (plan instanceof OrderedUnionPlan union) {
			return new OrderedUnionPlan(borrow(union.left), borrow(union.right), union.orderSlots);
		}
		if (plan instanceof RowDistinctPlan distinct) {
			return new RowDistinctPlan(borrow(distinct.arg), distinct.slots);
		}
		if (plan instanceof DrainGuardPlan guard) {
			return new DrainGuardPlan(borrow(guard.delegate), borrow(guard.drained),
					guard.drainBeforeDelegate);
		}
		if (plan instanceof MinusPlan minus) {
			return new MinusPlan(borrow(minus.left), borrow(minus.right), minus.sharedMask);
		}
		if (plan instanceof ExtensionPlan extension) {
			return new ExtensionPlan(borrow(extension.arg), extension.copies);
		}
		return plan;
	}

	/**
	 * Every child plan is borrowed, and each masked filter is rewrapped with its mask, adaptive
	 * flag and planned depth kept.
	 */
	MultiJoinPlan borrow(MultiJoinPlan plan) {
		SlotPlan[] children = new SlotPlan[plan.children.length];
		for (int i = 0; i < children.length; i++) {
			children[i] = borrow(plan.children[i]);
		}
		MaskedFilter[] filters = new MaskedFilter[plan.filters.length];
		for (int i = 0; i < filters.length; i++) {
			MaskedFilter filter = plan.filters[i];
			filters[i] = new MaskedFilter(borrow(filter.filter), filter.mask, filter.adaptive,
					filter.plannedDepth);
		}
		return new MultiJoinPlan(children, filters);
	}

	/**
	 * If closing fails, the first failure is thrown, with any later ones attached as suppressed.
	 */
	void commit() {
		finish(!suppressFeedback, null);
	}

	/**
	 * Drops every recorder's outcomes and closes only owned, used attempts that are not recorders.
	 * Unused or shared attempts are not closed here.
	 */
	void discard() {
		if (finished) {
			return;
		}
		finished = true;
		Throwable failure = null;
		for (int i = entries.size() - 1; i >= 0; i--) {
			Entry entry = entries.get(i);
			if (entry.recorder != null) {
				entry.recorder.discardOutcomes();
			}
			if (entry.used && entry.owned) {
				if (entry.recorder != null) {
					continue;
				}
				try {
					entry.attempt.close();
				} catch (RuntimeException | Error closeFailure) {
					failure = addFailure(failure, closeFailure);
				}
			}
		}
		if (failure != null) {
			rethrow(failure);
		}
	}

	/**
	 * Closes without publishing feedback. Close failures are attached to primary as suppressed and
	 * nothing is thrown, so the caller propagates primary.
	 */
	void abort(Throwable primary) {
		finish(false, primary);
	}

	private void finish(boolean publishFeedback, Throwable primary) {
		if (finished) {
			return;
		}
		finished = true;
		Throwable failure = primary;
		for (int i = entries.size() - 1; i >= 0; i--) {
			Entry entry = entries.get(i);
			// Closes only owned entries the plan touched, or every entry when feedback is suppressed.
			if (entry.owned && entry.used || suppressFeedback) {
				// On a publishing commit the recorder keeps its outcomes through close; otherwise
				// they are dropped first.
				if (!publishFeedback && entry.recorder != null) {
					entry.recorder.discardOutcomes();
				}
				try {
					entry.attempt.close();
				} catch (RuntimeException | Error closeFailure) {
					failure = addFailure(failure, closeFailure);
				}
			}
		}
		if (primary == null && failure != null) {
			rethrow(failure);
		}
	}

	/**
	 * The identity check stops a throwable from being added to itself, which
	 * Throwable.addSuppressed rejects with an exception.
	 */
	private static Throwable addFailure(Throwable primary, Throwable later) {
		if (primary == null) {
			return later;
		}
		if (primary != later) {
			primary.addSuppressed(later);
		}
		return primary;
	}

	/**
	 * Only caught RuntimeException or Error values arrive here, so the cast rethrows an Error
	 * without a checked declaration.
	 */
	private static void rethrow(Throwable failure) {
		if (failure instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}
		throw (Error) failure;
	}

	private static final class Entry {
		final NativeBooleanFilter attempt;
		final RecordingNativeBooleanFilter recorder;
		final boolean owned;
		/**
		 * Created with the entry, so every borrow of the same original returns this one object.
		 */
		final NativeBooleanFilter facade = new BorrowedFilter(this);
		boolean used;

		Entry(NativeBooleanFilter attempt, RecordingNativeBooleanFilter recorder, boolean owned) {
			this.attempt = attempt;
			this.recorder = recorder;
			this.owned = owned;
		}
	}

	/**
	 * Forwards to the entry's attempt. Calls that evaluate, fork or close mark the entry used,
	 * while mask, capability and proof queries do not.
	 */
	private static final class BorrowedFilter implements NativeBooleanFilter {
		private final Entry entry;

		BorrowedFilter(Entry entry) {
			this.entry = entry;
		}

		@Override
		public boolean accept(RowState row) {
			entry.used = true;
			return entry.attempt.accept(row);
		}

		@Override
		public int selectBatch(NativeBatch batch, int[] sel, int n, RowState scratch) {
			entry.used = true;
			return entry.attempt.selectBatch(batch, sel, n, scratch);
		}

		@Override
		public long batchReadMask() {
			return entry.attempt.batchReadMask();
		}

		@Override
		public NativePredicateCapabilities capabilities() {
			return entry.attempt.capabilities();
		}

		@Override
		public boolean parallelWorkerForkable() {
			return entry.attempt.parallelWorkerForkable();
		}

		@Override
		public KernelTermKindProof pageProof(int[] argSlots) {
			return entry.attempt.pageProof(argSlots);
		}

		@Override
		public NativeBooleanFilter forkForParallelWorker() {
			entry.used = true;
			if (entry.recorder != null) {
				// When a recorder exists it is also the attempt, and it is forked with itself as
				// the argument.
				return entry.recorder.forkForParallelWorker(entry.recorder);
			}
			return entry.attempt.forkForParallelWorker();
		}

		@Override
		public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
			entry.used = true;
			return entry.attempt.forkForParallelWorker(context);
		}

		@Override
		public void close() {
			// Closing a facade only records use. The attempt itself is closed when the lease
			// finishes, so an early close by the plan does not release it before then.
			entry.used = true;
		}
	}
}

/*
 * Answers one path pattern over LMDB statement ids and binds its subject and object slots one row
 * per next() call. Each level of a search applies every step to the whole frontier and pools the
 * results, so the steps act as alternatives at each hop rather than as one hop each. The
 * constructor fixes the mode from which endpoint ids are -1, and next() first rolls back the
 * previous row's bindings. Single-source and all-pairs searches share startBfs, expandNext and the
 * pending queue, while existence tries a bidirectional meet first. close() releases every view,
 * probe and enumeration, then publishes the counters.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;

/**
 * Emits the endpoint bindings of a fixed-sequence property path. With both endpoints bound it checks existence, with
 * one endpoint bound it searches level by level from that endpoint, and with none bound it enumerates start nodes and
 * searches from each of them. A search may stop early once every requested distinct target has been found.
 */
@Experimental
final class PathCursor implements RowCursor {

	/**
	 * Search modes, chosen by the constructor from which endpoint ids are -1; -1 marks an unbound
	 * endpoint throughout this class.
	 */
	static final int MODE_FORWARD = 0;
	static final int MODE_BACKWARD = 1;
	static final int MODE_EXISTENCE = 2;
	static final int MODE_ALL_PAIRS = 3;
	/**
	 * Results of tryBidirectionalExistence; UNAVAILABLE makes nextExistence fall back to the
	 * one-directional level search.
	 */
	static final int BIDIRECTIONAL_UNAVAILABLE = -1;
	static final int BIDIRECTIONAL_NOT_FOUND = 0;
	static final int BIDIRECTIONAL_FOUND = 1;

	final PathPlan plan;
	final RowState row;
	final int mode;
	final long startId;
	final long targetId;
	final boolean backward;
	/**
	 * Shared scratch space of 1024 longs. Probe fills use up to 256 rows of four ids, with the
	 * context in the fourth slot. Run copies put ids in 0..255 and contexts from 256. Batch
	 * lookups put run handles in 768..1023.
	 */
	final long[] buffer = new long[1024];

	/**
	 * Opened lazily by probe() when the constructor gets none; close() closes it only in that
	 * case.
	 */
	NativeLmdbQuerySource.NativeProbe probe;
	/**
	 * One adjacency view per step, opened at most once by loadAdjacency; a null entry with
	 * adjacencyChecked set means no view exists, and it is not retried.
	 */
	final NativeLmdbQuerySource.NativeAdjacency[] adjacencies;
	final boolean[] adjacencyChecked;
	/**
	 * Decline reason captured from the adjacency callback, used in plan reports when a view is
	 * null.
	 */
	final String[] adjacencyReasons;
	/**
	 * Keeps frontierAdjacency from reporting the same step more than once.
	 */
	final boolean[] frontierAdjacencyReported;
	PathParallelExpansion parallelExpansion;

	/** Ids already discovered by the current search. */
	PathDiscoveredRuns discovered;
	static final long[] EMPTY_FRONTIER = new long[0];

	/**
	 * Ids to expand at the next level; emptied at a target cutoff so that expandNext stops.
	 */
	long[] frontier = EMPTY_FRONTIER;
	/**
	 * Raw far ids of the level in progress, duplicates included, until finishNextLevel sorts and
	 * filters them.
	 */
	long[] nextLevel = new long[64];
	int nextLevelSize;
	/** Finished result ids not yet offered to the row state. */
	long[] pending = new long[64];
	/**
	 * Read position in pending. The array itself is never compacted, so after a full search
	 * pending[0..pendingSize) holds every id the search produced, which is what
	 * storeMemoizedResult saves.
	 */
	int pendingHead;
	int pendingSize;
	/**
	 * Existence mode emits at most one row; existenceEmitted ends the cursor on the following
	 * call.
	 */
	boolean existenceEmitted;
	boolean existenceFound;

	/** Scan over one step's statements used to enumerate start nodes and identity vertices. */
	NativeLmdbQuerySource.NativeProbe enumerationProbe;
	PatternCursor enumerationCursor;
	/**
	 * Union of the steps' adjacency keys, used as start ids in all-pairs mode when every step has
	 * a key-enumerable view.
	 */
	LmdbNativeIdDomain adjacencySeedDomain;
	boolean adjacencySeedAttempted;
	boolean adjacencySeedSelected;
	/**
	 * Dedupe sets: starts across all scanned steps, and identity vertices from both ends of each
	 * scanned row.
	 */
	LongHashSet enumeratedStarts;
	LongHashSet enumeratedVertices;
	boolean identitiesDone;
	/**
	 * Object id of the last enumerated row, offered as an identity on the next loop after its
	 * subject.
	 */
	boolean secondVertexPending;
	long secondVertex;
	/**
	 * Start of the all-pairs search in progress; -1 until nextStart has returned one.
	 */
	long currentStart = -1;
	/**
	 * Index of the step whose statements nextStart is scanning when no seed domain is used.
	 */
	int enumerationStep;

	/** Mark taken when the current row's path variables were bound, rolled back before the next row. */
	int activeMark = -1;
	boolean done;

	final PathResultMemo memo;
	final PathTargetSet targets;
	/**
	 * True when the constructor got no probe, so this cursor must close the one probe() opens.
	 */
	final boolean ownsProbe;
	/** Precomputed distinct result ids replayed instead of traversing the graph. */
	long[] memoized;
	int memoIndex;
	/**
	 * Keeps storeMemoizedResult from storing the same result twice.
	 */
	boolean memoStored;
	/** Distinct explicit endpoints not yet found, or {@code -1} without explicit endpoints. */
	int remainingTargets;
	/** Pending explicit identity rows, or {@code -1} when identity rows are not target-selected. */
	int remainingIdentityTargets;
	/** Set when every explicit target has been reached; no frontier can contain useful work afterwards. */
	boolean targetCutoffReached;

	/** Endpoint sources expanded by the fixed-sequence algorithm. */
	long expansions;
	/**
	 * Counters published as runtime metrics by close(); the bidirectional ones count work done
	 * before any fallback.
	 */
	long frontierLevels;
	long maximumFrontierWidth;
	long csrFrontierLevels;
	long parallelFrontierLevels;
	long parallelWorkers;
	long targetCutoffs;
	long startRowsScanned;
	long adjacencySeedKeys;
	long enumeratedStartCount;
	long bidirectionalDirectHits;
	long bidirectionalSearches;
	long bidirectionalForwardExpansions;
	long bidirectionalBackwardExpansions;
	/**
	 * Set by expandBidirectionalLevel when one side reaches an id the other side has already seen.
	 */
	boolean bidirectionalMeet;
	boolean closed;

	/**
	 * No shared probe, memo or target set: this cursor opens and owns its own probe.
	 */
	PathCursor(PathPlan plan, RowState row, long start, long target) {
		this(plan, row, start, target, null, null);
	}

	PathCursor(PathPlan plan, RowState row, long start, long target, NativeLmdbQuerySource.NativeProbe probe,
			PathResultMemo memo) {
		this(plan, row, start, target, probe, memo, null);
	}

	PathCursor(PathPlan plan, RowState row, long start, long target, NativeLmdbQuerySource.NativeProbe probe,
			PathResultMemo memo, PathTargetSet targets) {
		this.plan = plan;
		this.row = row;
		this.startId = start;
		this.targetId = target;
		this.probe = probe;
		this.ownsProbe = probe == null;
		// Example: start 7 and target -1 select forward mode; both -1 select all-pairs, which also
		// searches forward.
		if (start != -1L && target != -1L) {
			mode = MODE_EXISTENCE;
			backward = false;
		} else if (start != -1L) {
			mode = MODE_FORWARD;
			backward = false;
		} else if (target != -1L) {
			mode = MODE_BACKWARD;
			backward = true;
		} else {
			mode = MODE_ALL_PAIRS;
			backward = false;
		}
		adjacencies = new NativeLmdbQuerySource.NativeAdjacency[plan.steps.length];
		adjacencyChecked = new boolean[plan.steps.length];
		adjacencyReasons = new String[plan.steps.length];
		frontierAdjacencyReported = new boolean[plan.steps.length];
		// Slot of the endpoint the search discovers; existence has none, so -1 and any target set
		// is dropped.
		final int farSlot = mode == MODE_BACKWARD ? plan.subjSlot
				: mode == MODE_FORWARD || mode == MODE_ALL_PAIRS ? plan.objSlot : -1;
		// A target set is used only when it belongs to this plan and restricts that discovered
		// slot.
		this.targets = targets != null && targets.path == plan && targets.targetSlot == farSlot ? targets : null;
		// A memo is ignored when targets filter the output, since a target-filtered result is not
		// the full set for the source.
		this.memo = this.targets == null ? memo : null;
		this.remainingIdentityTargets = this.targets == null ? -1 : this.targets.size();
		// An empty target set can match nothing, so the cursor is finished before any work.
		this.done = this.targets != null && this.targets.size() == 0;
		if (this.memo != null && (mode == MODE_FORWARD || mode == MODE_BACKWARD)) {
			final long source = mode == MODE_FORWARD ? startId : targetId;
			// A null lookup leaves memoized null, and nextSingleSource traverses and may store the
			// result later.
			memoized = this.memo.lookup(plan, mode, source);
		}
	}

	@Override
	public boolean next() throws IOException {
		// Undoes the bindings of the row returned last, so every row starts from the caller's
		// bindings.
		release();
		if (done) {
			return false;
		}
		switch (mode) {
		case MODE_EXISTENCE:
			return nextExistence();
		case MODE_FORWARD:
		case MODE_BACKWARD:
			return nextSingleSource();
		default:
			return nextAllPairs();
		}
	}

	boolean nextExistence() throws IOException {
		if (existenceEmitted) {
			done = true;
			return false;
		}
		if (!existenceFound) {
			// A zero-length path links equal endpoints with no statement lookup.
			if (plan.zeroLength && startId == targetId) {
				existenceFound = true;
			} else {
				final int bidirectional = tryBidirectionalExistence();
				if (bidirectional != BIDIRECTIONAL_UNAVAILABLE) {
					existenceFound = bidirectional == BIDIRECTIONAL_FOUND;
				} else {
					// The source is neither emitted nor marked discovered, so a cycle that leads
					// back to the start (start equals target) is still reported.
					startBfs(startId, false);
					// Search level by level but stop as soon as the single requested target appears.
					while (!existenceFound && expandNext()) {
						// Stops at the first match; ids after it in pending are left unread, since
						// only one row is emitted.
						while (pendingHead < pendingSize) {
							if (pending[pendingHead++] == targetId) {
								existenceFound = true;
								break;
							}
						}
					}
					// Drain any ids still pending once no level can be expanded.
					while (!existenceFound && pendingHead < pendingSize) {
						if (pending[pendingHead++] == targetId) {
							existenceFound = true;
						}
					}
				}
			}
		}
		if (!existenceFound) {
			done = true;
			return false;
		}
		existenceEmitted = true;
		// The mark is kept in activeMark so the next call or close() rolls back these bindings.
		final int mark = row.mark();
		if (bindEndpoints(startId, targetId)) {
			activeMark = mark;
			return true;
		}
		row.rollback(mark);
		done = true;
		return false;
	}

	private int tryBidirectionalExistence() throws IOException {
		if (!PathPlan.bidirectionalEnabled()) {
			reportBidirectionalDecline("FEATURE_DISABLED[rdf4j.lmdb.nativePath.bidirectional.enabled=false]");
			return BIDIRECTIONAL_UNAVAILABLE;
		}
		// Equal endpoints go to the level search, as the decline reason states.
		if (startId == targetId) {
			reportBidirectionalDecline("SAME_ENDPOINT_REQUIRES_NON_ZERO_CYCLE_SEARCH");
			return BIDIRECTIONAL_UNAVAILABLE;
		}

		// The forward views are separate from the adjacencies cache and are closed in the finally
		// block below.
		final NativeLmdbQuerySource.NativeAdjacency[] forward = new NativeLmdbQuerySource.NativeAdjacency[plan.steps.length];
		NativeLmdbQuerySource.NativeAdjacency[] backwardViews = null;
		try {
			final String[] forwardReasons = new String[plan.steps.length];
			boolean forwardComplete = true;
			for (int i = 0; i < plan.steps.length; i++) {
				final int stepIndex = i;
				final PathStep step = plan.steps[i];
				// A step whose near position is 0 is looked up by subject; the callback records
				// why a view was declined.
				final boolean forwardBySubject = step.nearPos(false) == 0;
				forward[i] = probe().adjacency(
						step.predicate,
						forwardBySubject,
						(used, reason, requestedOrder, subj, pred, obj, context) -> forwardReasons[stepIndex] = reason);
				forwardComplete &= forward[i] != null;
			}
			// With any forward view missing, every step is reported and the caller falls back;
			// backward views are never opened in this case.
			if (!forwardComplete) {
				for (int i = 0; i < plan.steps.length; i++) {
					reportBidirectionalAdjacency(
							i,
							false,
							false,
							bidirectionalUnavailableReason(
									"FORWARD",
									i,
									forward[i],
									forwardReasons[i]));
					reportBidirectionalAdjacency(
							i,
							true,
							false,
							bidirectionalNotUsedReason(
									"BACKWARD",
									i,
									true,
									"FORWARD_VIEW_SET_INCOMPLETE"));
				}
				return BIDIRECTIONAL_UNAVAILABLE;
			}

			// Cheap single-hop check before the two-sided search: any step linking start directly
			// to target proves existence.
			final int directHitStep = directForwardHitStep(forward);
			if (directHitStep >= 0) {
				bidirectionalDirectHits++;
				for (int i = 0; i < plan.steps.length; i++) {
					// Steps up to the hit were probed; later steps were never consulted.
					final boolean checked = i <= directHitStep;
					final String forwardReason = i == directHitStep
							? "PATH_BIDIRECTIONAL_DIRECT_FORWARD_HIT[step=" + i + ",direction="
									+ direction(i, false) + "]"
							: checked
									? "PATH_BIDIRECTIONAL_DIRECT_FORWARD_PROBE_MISS[step=" + i
											+ ",direction=" + direction(i, false) + "]"
									: bidirectionalNotUsedReason(
											"FORWARD",
											i,
											false,
											"DIRECT_FORWARD_HIT_AT_STEP_" + directHitStep);
					reportBidirectionalAdjacency(i, false, checked, forwardReason);
					reportBidirectionalAdjacency(
							i,
							true,
							false,
							bidirectionalNotUsedReason(
									"BACKWARD",
									i,
									true,
									"DIRECT_FORWARD_HIT_AT_STEP_" + directHitStep));
				}
				return BIDIRECTIONAL_FOUND;
			}

			// Backward views are opened only after the direct check has missed.
			backwardViews = new NativeLmdbQuerySource.NativeAdjacency[plan.steps.length];
			final String[] backwardReasons = new String[plan.steps.length];
			boolean backwardComplete = true;
			for (int i = 0; i < plan.steps.length; i++) {
				final int stepIndex = i;
				final PathStep step = plan.steps[i];
				final boolean backwardBySubject = step.nearPos(true) == 0;
				backwardViews[i] = probe().adjacency(
						step.predicate,
						backwardBySubject,
						(used, reason, requestedOrder, subj, pred, obj, context) -> backwardReasons[stepIndex] = reason);
				backwardComplete &= backwardViews[i] != null;
			}
			if (!backwardComplete) {
				for (int i = 0; i < plan.steps.length; i++) {
					reportBidirectionalAdjacency(
							i,
							false,
							false,
							bidirectionalUnavailableReason(
									"FORWARD",
									i,
									forward[i],
									forwardReasons[i]));
					reportBidirectionalAdjacency(
							i,
							true,
							false,
							bidirectionalUnavailableReason(
									"BACKWARD",
									i,
									backwardViews[i],
									backwardReasons[i]));
				}
				return BIDIRECTIONAL_UNAVAILABLE;
			}
			for (int i = 0; i < plan.steps.length; i++) {
				reportBidirectionalAdjacency(
						i,
						false,
						true,
						"PATH_BIDIRECTIONAL_FORWARD_ADJACENCY[step=" + i + ",direction=" + direction(i, false) + "]");
				reportBidirectionalAdjacency(
						i,
						true,
						true,
						"PATH_BIDIRECTIONAL_BACKWARD_ADJACENCY[step=" + i + ",direction=" + direction(i, true) + "]");
			}

			// Seeding each seen set with its own endpoint lets a hop onto the opposite endpoint
			// count as a meet.
			bidirectionalSearches++;
			final LongHashSet forwardSeen = new LongHashSet(64);
			final LongHashSet backwardSeen = new LongHashSet(64);
			forwardSeen.add(startId);
			backwardSeen.add(targetId);
			long[] forwardFrontier = new long[] { startId };
			long[] backwardFrontier = new long[] { targetId };
			while (forwardFrontier.length > 0 && backwardFrontier.length > 0) {
				// The smaller frontier is expanded, with ties going forward. Example: both sides
				// width 1 → forward expands; if it yields 5 ids, the backward side (1) expands
				// next.
				final boolean expandForward = forwardFrontier.length <= backwardFrontier.length;
				if (expandForward) {
					forwardFrontier = expandBidirectionalLevel(
							forwardFrontier,
							forwardSeen,
							backwardSeen,
							forward,
							false);
				} else {
					backwardFrontier = expandBidirectionalLevel(
							backwardFrontier,
							backwardSeen,
							forwardSeen,
							backwardViews,
							true);
				}
				if (bidirectionalMeet) {
					return BIDIRECTIONAL_FOUND;
				}
			}
			// A side ran out of new ids without meeting the other, so no path exists.
			return BIDIRECTIONAL_NOT_FOUND;
		} finally {
			// Both view sets are closed on every exit, the backward ones first, and a failure from
			// the first close is carried into the second.
			Throwable failure = PathPlan.closeAdjacencies(backwardViews, null);
			failure = PathPlan.closeAdjacencies(forward, failure);
			if (failure != null) {
				rethrowCloseFailure(failure);
			}
		}
	}

	private int directForwardHitStep(final NativeLmdbQuerySource.NativeAdjacency[] forward) {
		// The direct check is counted as one adjacency level of width 1 expanded from the start.
		frontierLevels++;
		csrFrontierLevels++;
		expansions++;
		maximumFrontierWidth = Math.max(maximumFrontierWidth, 1L);
		for (int stepIndex = 0; stepIndex < plan.steps.length; stepIndex++) {
			PathPlan.ADJACENCY_EXPANSIONS.incrementAndGet();
			final NativeLmdbQuerySource.NativeAdjacency view = forward[stepIndex];
			// A run handle of zero or less is treated as no run for this key.
			final long run = view.find(startId);
			if (run <= 0L) {
				continue;
			}
			final long runSize = view.size(run);
			final boolean withContexts = !plan.acceptsAllContexts();
			final NativeLmdbQuerySource.RunView.ContextSpan span = new NativeLmdbQuerySource.RunView.ContextSpan();
			// The offset advances to the span end set by copyRunBatch, not by the count copied.
			for (long offset = 0L; offset < runSize; offset = span.end()) {
				// At most 256 ids per batch, so that ids and contexts stay in their halves of the
				// buffer.
				final int batch = (int) Math.min(256L, runSize - offset);
				final int copied = PathPlan.copyRunBatch(view, run, offset, batch, buffer, plan, span);
				if (copied <= 0) {
					break;
				}
				for (int i = 0; i < copied; i++) {
					// A hit counts when contexts are unrestricted, when the span reports a common
					// context, or when this row's context at 256+i is accepted.
					if (buffer[i] == targetId
							&& (!withContexts
									|| span.hasCommonContext()
									|| plan.acceptsContext(buffer[256 + i]))) {
						return stepIndex;
					}
				}
			}
		}
		return -1;
	}

	private long[] expandBidirectionalLevel(
			final long[] current,
			final LongHashSet ownSeen,
			final LongHashSet oppositeSeen,
			final NativeLmdbQuerySource.NativeAdjacency[] views,
			final boolean searchBackward) {
		frontierLevels++;
		csrFrontierLevels++;
		// Each frontier id counts as one expansion for the side being expanded.
		expansions += current.length;
		maximumFrontierWidth = Math.max(maximumFrontierWidth, current.length);
		if (searchBackward) {
			bidirectionalBackwardExpansions += current.length;
		} else {
			bidirectionalForwardExpansions += current.length;
		}
		// Capacity starts at the frontier width, with a floor of 16, and doubles when full.
		long[] next = new long[Math.max(16, current.length)];
		int nextSize = 0;
		// Run handles go to the tail of the buffer, clear of the copied ids and their contexts.
		final int handleOffset = 768;
		for (int stepIndex = 0; stepIndex < plan.steps.length; stepIndex++) {
			PathPlan.ADJACENCY_EXPANSIONS.addAndGet(current.length);
			final NativeLmdbQuerySource.NativeAdjacency view = views[stepIndex];
			final boolean withContexts = !plan.acceptsAllContexts();
			final NativeLmdbQuerySource.RunView.ContextSpan span = new NativeLmdbQuerySource.RunView.ContextSpan();
			// Keys are looked up in chunks that fit the handle area of the buffer.
			for (int keyBase = 0; keyBase < current.length; keyBase += 256) {
				final int keys = Math.min(256, current.length - keyBase);
				view.findBatch(current, keyBase, keys, buffer, handleOffset);
				for (int keyIndex = 0; keyIndex < keys; keyIndex++) {
					final long run = buffer[handleOffset + keyIndex];
					if (run <= 0L) {
						continue;
					}
					final long runSize = view.size(run);
					for (long offset = 0L; offset < runSize; offset = span.end()) {
						final int batch = (int) Math.min(256L, runSize - offset);
						final int copied = PathPlan.copyRunBatch(view, run, offset, batch, buffer, plan, span);
						if (copied <= 0) {
							break;
						}
						for (int i = 0; i < copied; i++) {
							if (withContexts
									&& !span.hasCommonContext()
									&& !plan.acceptsContext(buffer[256 + i])) {
								continue;
							}
							final long far = buffer[i];
							// add both dedupes and marks the id as seen on this side; ids already
							// seen are skipped before the meet test.
							if (!ownSeen.add(far)) {
								continue;
							}
							if (oppositeSeen.contains(far)) {
								// The flag, not the empty array, tells the caller the sides met;
								// an empty array with no flag means this side is exhausted.
								bidirectionalMeet = true;
								return EMPTY_FRONTIER;
							}
							if (nextSize == next.length) {
								next = Arrays.copyOf(next, nextSize * 2);
							}
							next[nextSize++] = far;
						}
					}
				}
			}
		}
		return nextSize == 0 ? EMPTY_FRONTIER : Arrays.copyOf(next, nextSize);
	}

	private String bidirectionalUnavailableReason(
			final String side,
			final int stepIndex,
			final NativeLmdbQuerySource.NativeAdjacency view,
			final String reason) {
		// BACKWARD uses the backward direction of the step, anything else the forward one.
		final String direction = direction(stepIndex, "BACKWARD".equals(side));
		// A null view was declined, with its recorded reason; a present view went unused only
		// because another step's view was missing.
		return view == null
				? "PATH_BIDIRECTIONAL_" + side + "_ADJACENCY_UNAVAILABLE[step=" + stepIndex
						+ ",direction=" + direction + ",reason="
						+ (reason == null ? "NO_REASON_REPORTED" : reason) + "]"
				: "PATH_BIDIRECTIONAL_" + side + "_ADJACENCY_NOT_USED[step=" + stepIndex
						+ ",direction=" + direction + ",reason=INCOMPLETE_BIDIRECTIONAL_VIEW_SET]";
	}

	private String bidirectionalNotUsedReason(
			final String side,
			final int stepIndex,
			final boolean searchBackward,
			final String reason) {
		return "PATH_BIDIRECTIONAL_" + side + "_ADJACENCY_NOT_USED[step=" + stepIndex
				+ ",direction=" + direction(stepIndex, searchBackward) + ",reason=" + reason + "]";
	}

	private void reportBidirectionalDecline(final String reason) {
		// Reports go nowhere when the row has no runtime plan; the first step's predicate tags the
		// decline.
		if (row.runtimePlan == null) {
			return;
		}
		final PathStep step = plan.steps[0];
		row.runtimePlan.adjacencyAccessAt("Path.bidirectional").access(
				false,
				reason,
				null,
				-1L,
				step.predicate,
				-1L,
				-1L);
	}

	private void reportBidirectionalAdjacency(
			final int stepIndex,
			final boolean searchBackward,
			final boolean used,
			final String reason) {
		if (row.runtimePlan == null) {
			return;
		}
		final PathStep step = plan.steps[stepIndex];
		// The reported order is S when the view is keyed by subject, O otherwise.
		final boolean bySubject = step.nearPos(searchBackward) == 0;
		final String side = searchBackward ? "backward" : "forward";
		row.runtimePlan.adjacencyAccessAt("Path.bidirectional." + side + "[step=" + stepIndex + "]")
				.access(
						used,
						reason,
						bySubject ? StatementOrder.S : StatementOrder.O,
						-1L,
						step.predicate,
						-1L,
						-1L);
	}

	boolean nextSingleSource() throws IOException {
		if (memoized != null) {
			return nextMemoizedSingleSource();
		}
		// discovered is null only before the first call, so the search starts once per cursor.
		if (discovered == null) {
			final long source = mode == MODE_FORWARD ? startId : targetId;
			if (memo != null) {
				memo.recordTraversal();
			}
			// For zero-length paths the source itself is the first result.
			startBfs(source, plan.zeroLength);
		}
		while (true) {
			if (pendingHead >= pendingSize) {
				if (!expandNext()) {
					// Only reached after a full search, so the saved pending list is the complete
					// result for this source.
					storeMemoizedResult();
					done = true;
					return false;
				}
				continue;
			}
			final long found = pending[pendingHead++];
			final int mark = row.mark();
			// Example: forward from 7 finding 9 binds (7, 9); backward to 7 finding 9 binds (9,
			// 7).
			final long subjId = mode == MODE_FORWARD ? startId : found;
			final long objId = mode == MODE_FORWARD ? found : targetId;
			if (bindEndpoints(subjId, objId)) {
				activeMark = mark;
				return true;
			}
			// A rejected binding is undone and the next pending id is tried.
			row.rollback(mark);
		}
	}

	/** Replays a memoized result instead of expanding the frontier again. */
	boolean nextMemoizedSingleSource() {
		while (memoIndex < memoized.length) {
			final long found = memoized[memoIndex++];
			final int mark = row.mark();
			final long subjId = mode == MODE_FORWARD ? startId : found;
			final long objId = mode == MODE_FORWARD ? found : targetId;
			if (bindEndpoints(subjId, objId)) {
				activeMark = mark;
				return true;
			}
			row.rollback(mark);
		}
		done = true;
		return false;
	}

	/** Only a fully expanded result set is safe to reuse for a later endpoint lookup. */
	void storeMemoizedResult() {
		if (memo == null || memoStored) {
			return;
		}
		memoStored = true;
		final long source = mode == MODE_FORWARD ? startId : targetId;
		// pending holds every produced id from index 0, including ids already emitted, regardless
		// of pendingHead.
		memo.store(plan, mode, source, pending, pendingSize);
	}

	boolean nextAllPairs() throws IOException {
		while (true) {
			// Identity rows of every enumerated vertex come before any start search.
			if (plan.zeroLength && !identitiesDone) {
				final long identity = nextIdentity();
				if (identity != -1L) {
					final int mark = row.mark();
					if (bindEndpoints(identity, identity)) {
						activeMark = mark;
						return true;
					}
					row.rollback(mark);
					continue;
				}
				identitiesDone = true;
				// The start enumeration reuses the same enumeration fields, so the identity scan
				// is closed first.
				closeEnumeration();
			}
			if (pendingHead >= pendingSize) {
				// The current start's search goes on while it can produce another level;
				// afterwards the next start is taken.
				if (currentStart != -1L && expandNext()) {
					continue;
				}
				currentStart = nextStart();
				if (currentStart == -1L) {
					done = true;
					closeEnumeration();
					return false;
				}
				// No up-front emission: in zero-length all-pairs startBfs only marks the start
				// discovered, since its identity row was already emitted.
				startBfs(currentStart, false);
				continue;
			}
			final long found = pending[pendingHead++];
			// Zero-length paths emit the identity pair of every node once; skip a self pair the
			// search finds again for that start.
			if (plan.zeroLength && found == currentStart && currentStart != -1L) {
				continue;
			}
			final long subjId = currentStart != -1L ? currentStart : found;
			final long objId = found;
			final int mark = row.mark();
			if (bindEndpoints(subjId, objId)) {
				activeMark = mark;
				return true;
			}
			row.rollback(mark);
		}
	}

	/** Returns the next distinct vertex for a zero-length identity row, or {@code -1} when exhausted. */
	long nextIdentity() throws IOException {
		// All explicit target identities have been emitted, so the scan is not opened or
		// continued.
		if (remainingIdentityTargets == 0) {
			return -1L;
		}
		if (enumeratedVertices == null) {
			enumeratedVertices = new LongHashSet(256);
			// Predicate argument -1, unlike nextStart, which passes the step's predicate.
			openEnumeration(plan.steps[0], -1L);
		}
		while (true) {
			if (secondVertexPending) {
				secondVertexPending = false;
				final long candidate = secondVertex;
				if (acceptIdentity(candidate)) {
					return candidate;
				}
				continue;
			}
			// One row of four ids per fill; the subject is in slot 0 and the object in slot 2.
			if (enumerationCursor.fill(buffer, 1) == 0) {
				return -1L;
			}
			startRowsScanned++;
			// In named-context scope, rows whose context slot is 0 are skipped.
			if (plan.namedContextScope && buffer[3] == 0L) {
				continue;
			}
			// Example: row (a, p, b, c) offers a now and b on the next loop; each vertex is
			// offered only once.
			secondVertex = buffer[2];
			secondVertexPending = true;
			if (acceptIdentity(buffer[0])) {
				return buffer[0];
			}
		}
	}

	boolean acceptIdentity(final long candidate) {
		// Adding first means a vertex rejected by the targets is never re-examined.
		if (!enumeratedVertices.add(candidate)) {
			return false;
		}
		if (targets != null && !targets.contains(candidate)) {
			return false;
		}
		// After the last target identity the scan is closed and the held second vertex dropped, so
		// later calls return -1 at the counter check.
		if (targets != null && --remainingIdentityTargets == 0) {
			secondVertexPending = false;
			closeEnumeration();
		}
		return true;
	}

	/** Returns the next distinct predicate-start identity, or {@code -1} when exhausted. */
	long nextStart() throws IOException {
		// The seed domain is tried once; if it is unavailable the step scan below is used for the
		// rest of the cursor.
		if (!adjacencySeedAttempted) {
			adjacencySeedAttempted = true;
			adjacencySeedDomain = tryOpenAdjacencySeedDomain();
			adjacencySeedSelected = adjacencySeedDomain != null;
		}
		if (adjacencySeedSelected) {
			if (!adjacencySeedDomain.advance()) {
				closeAdjacencySeedDomain();
				return -1L;
			}
			adjacencySeedKeys++;
			enumeratedStartCount++;
			// Seed keys are returned as they come, without the dedupe set used by the scan path.
			return adjacencySeedDomain.current();
		}
		if (enumeratedStarts == null) {
			enumeratedStarts = new LongHashSet(256);
			enumerationStep = 0;
			// Scans statements of one step at a time, moving to the next step when a scan runs
			// dry.
			openEnumeration(plan.steps[enumerationStep], plan.steps[enumerationStep].predicate);
		}
		while (true) {
			if (enumerationCursor.fill(buffer, 1) == 0) {
				if (++enumerationStep >= plan.steps.length) {
					return -1L;
				}
				openEnumeration(plan.steps[enumerationStep], plan.steps[enumerationStep].predicate);
				continue;
			}
			startRowsScanned++;
			if (plan.namedContextScope && buffer[3] == 0L) {
				continue;
			}
			// The step's subject position supplies the start id; enumeratedStarts drops ids
			// already returned from earlier steps.
			final long candidate = buffer[plan.steps[enumerationStep].subjPos];
			if (enumeratedStarts.add(candidate)) {
				enumeratedStartCount++;
				return candidate;
			}
		}
	}

	LmdbNativeIdDomain tryOpenAdjacencySeedDomain() throws IOException {
		if (!PathPlan.adjacencySeedsEnabled()) {
			reportSeedFeatureDisabled();
			return null;
		}

		// created counts the domains opened so far and bounds what gets closed on failure.
		final LmdbNativeIdDomain[] domains = new LmdbNativeIdDomain[plan.steps.length];
		int created = 0;
		try {
			for (; created < plan.steps.length; created++) {
				// loadAdjacency caches the view in adjacencies, so close() closes the views, while
				// the domains are closed here or by closeAdjacencySeedDomain.
				final NativeLmdbQuerySource.NativeAdjacency cached = loadAdjacency(created);
				domains[created] = LmdbNativeIdDomain.adjacencyKeys(cached);
				if (domains[created] == null) {
					reportSeedUnavailable(
							created,
							cached != null ? "KEY_ENUMERATION_UNSUPPORTED" : adjacencyReasons[created]);
					closeSeedDomains(domains, created, null);
					return null;
				}
			}
			for (int stepIndex = 0; stepIndex < plan.steps.length; stepIndex++) {
				reportPathAdjacency(
						stepIndex,
						true,
						"PATH_SEED_KEY_ENUMERATION[step=" + stepIndex + ",direction="
								+ direction(stepIndex) + "]",
						"Path.seed[step=" + stepIndex + "]");
			}
			// Seeds are the union of keys over all steps, matching the way a level expands every
			// step.
			return LmdbNativeIdDomain.union(domains);
		} catch (IOException | RuntimeException | Error failure) {
			// Opened domains are closed with close failures added to the original error, which is
			// then rethrown.
			closeSeedDomains(domains, created, failure);
			throw failure;
		}
	}

	private void reportSeedFeatureDisabled() {
		if (row.runtimePlan == null) {
			return;
		}
		final PathStep step = plan.steps[0];
		row.runtimePlan.adjacencyAccessAt("Path.seed").access(
				false,
				"FEATURE_DISABLED[rdf4j.lmdb.nativePath.adjacencySeeds.enabled=false]",
				null,
				-1L,
				step.predicate,
				-1L,
				-1L);
	}

	private void reportSeedUnavailable(final int stepIndex, final String reason) {
		reportPathAdjacency(
				stepIndex,
				false,
				"PATH_SEED_KEY_ENUMERATION_UNAVAILABLE[step=" + stepIndex + ",direction="
						+ direction(stepIndex) + ",reason="
						+ (reason == null ? "NO_REASON_REPORTED" : reason) + "]",
				"Path.seed[step=" + stepIndex + "]");
	}

	private static void closeSeedDomains(
			final LmdbNativeIdDomain[] domains,
			final int last,
			final Throwable primary) {
		Throwable failure = primary;
		// last is inclusive and bounded by the array length, so an index equal to the step count
		// is allowed.
		for (int i = 0; i <= last && i < domains.length; i++) {
			if (domains[i] == null) {
				continue;
			}
			try {
				domains[i].close();
			} catch (RuntimeException | Error closeFailure) {
				failure = addCloseFailure(failure, closeFailure);
			}
		}
		// A primary failure is rethrown by the caller.
		if (primary == null && failure != null) {
			rethrowCloseFailure(failure);
		}
	}

	void closeAdjacencySeedDomain() {
		final LmdbNativeIdDomain domain = adjacencySeedDomain;
		// The field is cleared before close, so a second call or close() cannot close the domain
		// again.
		adjacencySeedDomain = null;
		if (domain != null) {
			domain.close();
		}
	}

	void openEnumeration(final PathStep step, final long predicate) throws IOException {
		closeEnumeration();
		// The enumeration gets its own probe, distinct from the search probe, and closeEnumeration
		// closes both.
		enumerationProbe = row.source.newProbe();
		enumerationCursor = plan.openStep(
				row.source,
				enumerationProbe,
				-1L,
				step.subjPos,
				predicate);
	}

	void closeEnumeration() {
		Throwable failure = null;
		// Each resource is detached before close, and the probe is still closed when the cursor
		// close fails; a second failure is added as suppressed.
		if (enumerationCursor != null) {
			final PatternCursor cursor = enumerationCursor;
			enumerationCursor = null;
			try {
				cursor.close();
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
		}
		if (enumerationProbe != null) {
			final NativeLmdbQuerySource.NativeProbe ownedProbe = enumerationProbe;
			enumerationProbe = null;
			try {
				ownedProbe.close();
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
		}
		if (failure != null) {
			rethrowCloseFailure(failure);
		}
	}

	/**
	 * Starts a new search from {@code source}. For zero-length paths the source itself counts as discovered, and it
	 * is emitted up front when requested.
	 */
	void startBfs(final long source, final boolean emitSourceUpFront) {
		// A fresh discovered set per search, so ids reached from an earlier start do not hide
		// results of this one.
		discovered = new PathDiscoveredRuns();
		frontier = new long[] { source };
		nextLevelSize = 0;
		pendingHead = 0;
		pendingSize = 0;
		// -1 disables counting when no target set is present.
		remainingTargets = targets == null ? -1 : targets.size();
		targetCutoffReached = false;
		// Example: targets {5} and source 5 → the only target is already counted, the cutoff
		// fires, and the frontier is emptied below.
		if (mode == MODE_ALL_PAIRS && plan.zeroLength) {
			discovered.addSortedDistinct(new long[] { source });
			if (targets == null || targets.contains(source)) {
				foundTarget();
			}
		} else if (emitSourceUpFront) {
			discovered.addSortedDistinct(new long[] { source });
			if (targets == null || targets.contains(source)) {
				pushPending(source);
				foundTarget();
			}
		}
		if (targetCutoffReached) {
			frontier = EMPTY_FRONTIER;
		}
	}

	/**
	 * Expands one frontier level of the fixed sequence and stages the distinct ids it discovers for emission. Returns
	 * {@code false} when no level can be expanded, meaning the traversal is exhausted.
	 */
	boolean expandNext() throws IOException {
		// A cutoff or an empty frontier means no further level.
		if (targetCutoffReached || frontier.length == 0) {
			return false;
		}
		final long[] currentLevel = frontier;
		// Cleared first, so an exception during expansion leaves no frontier to retry.
		frontier = EMPTY_FRONTIER;
		nextLevelSize = 0;
		frontierLevels++;
		maximumFrontierWidth = Math.max(maximumFrontierWidth, currentLevel.length);
		// A single-id level always runs serially; existence mode never gets a parallel expansion.
		final PathParallelExpansion parallel = currentLevel.length >= 2
				? parallelExpansion(currentLevel.length)
				: null;
		final long[] next;
		if (parallel != null) {
			final PathParallelExpansion.ParallelLevel level = parallel.expand(currentLevel, discovered);
			expansions += currentLevel.length;
			parallelFrontierLevels++;
			parallelWorkers = Math.max(parallelWorkers, parallel.workerCount());
			if (level.csr) {
				csrFrontierLevels++;
			}
			next = level.ids;
		} else {
			expansions += currentLevel.length;
			if (expandSerialLevel(currentLevel)) {
				csrFrontierLevels++;
			}
			next = finishNextLevel();
		}
		// Marked discovered before the next level, so later levels skip these ids.
		discovered.addSortedDistinct(next);
		// Only target-set members are emitted, but every new id stays in the frontier to reach
		// targets further on.
		for (final long found : next) {
			if (targets == null || targets.contains(found)) {
				pushPending(found);
				foundTarget();
			}
		}
		frontier = targetCutoffReached ? EMPTY_FRONTIER : next;
		return true;
	}

	/**
	 * Expands a level in the caller's thread, using adjacency views where available and falling back to probe scans.
	 * Returns whether every step used an adjacency view.
	 */
	boolean expandSerialLevel(final long[] currentLevel) throws IOException {
		boolean allCsr = true;
		// Every step is applied to the whole level and all far ids are pooled into nextLevel.
		for (int stepIndex = 0; stepIndex < plan.steps.length; stepIndex++) {
			final PathStep step = plan.steps[stepIndex];
			final NativeLmdbQuerySource.NativeAdjacency cached = frontierAdjacency(stepIndex);
			if (cached == null) {
				allCsr = false;
				expandProbeLevel(currentLevel, step);
			} else {
				expandCachedLevel(currentLevel, cached);
			}
		}
		return allCsr;
	}

	void expandProbeLevel(final long[] currentLevel, final PathStep step) throws IOException {
		// The bound and produced positions swap when searching backward.
		final int nearPos = step.nearPos(backward);
		final int farPos = step.farPos(backward);

		// Prefer a frontier sweep when one can be opened; otherwise fall back to one cursor per frontier id.
		try (PathFrontierSweep sweep = PathFrontierSweep.tryOpen(plan, row.source, step, backward)) {
			if (sweep != null) {
				final long[] swept = sweep.expand(currentLevel, 0, currentLevel.length, discovered);
				if (swept != null) {
					PathPlan.SWEEP_EXPANSIONS.addAndGet(currentLevel.length);
					for (final long far : swept) {
						pushNextLevel(far);
					}
					return;
				}
			}
		}

		PathPlan.CURSOR_EXPANSIONS.addAndGet(currentLevel.length);
		for (final long near : currentLevel) {
			// One cursor per frontier id with that id bound at the near position.
			try (PatternCursor cursor = plan.openStep(row.source, probe(), near, nearPos, step.predicate)) {
				int rows;
				while ((rows = cursor.fill(buffer, 256)) > 0) {
					for (int i = 0; i < rows; i++) {
						// Rows are four longs; slot 3 holds the context checked against the plan.
						final int base = i * 4;
						if (plan.acceptsContext(buffer[base + 3])) {
							final long far = buffer[base + farPos];
							// Only already-discovered ids are dropped here; duplicates within the
							// level are removed by finishNextLevel.
							if (!discovered.contains(far)) {
								pushNextLevel(far);
							}
						}
					}
				}
			}
		}
	}

	void expandCachedLevel(
			final long[] currentLevel,
			final NativeLmdbQuerySource.NativeAdjacency cached) {
		PathPlan.ADJACENCY_EXPANSIONS.addAndGet(currentLevel.length);
		final boolean withContexts = !plan.acceptsAllContexts();
		final NativeLmdbQuerySource.RunView.ContextSpan span = new NativeLmdbQuerySource.RunView.ContextSpan();
		// Run handles go to the tail of the buffer, as in the bidirectional expansion.
		final int handleOffset = 768;
		for (int keyBase = 0; keyBase < currentLevel.length; keyBase += 256) {
			final int keys = Math.min(256, currentLevel.length - keyBase);
			cached.findBatch(currentLevel, keyBase, keys, buffer, handleOffset);
			for (int keyIndex = 0; keyIndex < keys; keyIndex++) {
				final long run = buffer[handleOffset + keyIndex];
				if (run <= 0L) {
					continue;
				}
				final long runSize = cached.size(run);
				for (long offset = 0L; offset < runSize; offset = span.end()) {
					final int batch = (int) Math.min(256L, runSize - offset);
					final int copied = PathPlan.copyRunBatch(cached, run, offset, batch, buffer, plan, span);
					if (copied <= 0) {
						break;
					}
					for (int i = 0; i < copied; i++) {
						if (withContexts
								&& !span.hasCommonContext()
								&& !plan.acceptsContext(buffer[256 + i])) {
							continue;
						}
						final long far = buffer[i];
						// Unlike the bidirectional search, there is no seen set; duplicates within
						// a level are removed later by finishNextLevel.
						if (!discovered.contains(far)) {
							pushNextLevel(far);
						}
					}
				}
			}
		}
	}

	long[] finishNextLevel() {
		if (nextLevelSize == 0) {
			return EMPTY_FRONTIER;
		}
		// Example: [9, 3, 9, 5] with 5 discovered sorts to [3, 5, 9, 9] and keeps [3, 9];
		// compaction is done in place since distinct never passes i.
		final long[] sorted = Arrays.copyOf(nextLevel, nextLevelSize);
		LmdbNativeChunkPipeline.sortUnsigned(sorted);
		int distinct = 0;
		for (int i = 0; i < nextLevelSize; i++) {
			final long value = sorted[i];
			if ((distinct == 0 || sorted[distinct - 1] != value) && !discovered.contains(value)) {
				sorted[distinct++] = value;
			}
		}
		return distinct == 0 ? EMPTY_FRONTIER : Arrays.copyOf(sorted, distinct);
	}

	/** Counts a found target and cuts the search off once every explicit target has been found. */
	void foundTarget() {
		// remainingTargets is -1 without targets; with two targets the second call reaches 0 and
		// cuts the search off.
		if (targets != null && --remainingTargets == 0) {
			targetCutoffReached = true;
			frontier = EMPTY_FRONTIER;
			targetCutoffs++;
		}
	}

	/** Returns the probe, opening one lazily on first use. */
	NativeLmdbQuerySource.NativeProbe probe() {
		if (probe == null) {
			probe = row.source.newProbe();
		}
		return probe;
	}

	/** Lazily opens the adjacency view for one path step, remembering why it is unavailable. */
	NativeLmdbQuerySource.NativeAdjacency loadAdjacency(final int stepIndex) throws IOException {
		if (!adjacencyChecked[stepIndex]) {
			adjacencyChecked[stepIndex] = true;
			final PathStep step = plan.steps[stepIndex];
			// The direction follows the cursor's own mode; the bidirectional search opens its
			// views separately, with either direction.
			final boolean bySubject = step.nearPos(backward) == 0;
			adjacencies[stepIndex] = probe().adjacency(
					step.predicate,
					bySubject,
					(used, reason, requestedOrder, subj, pred, obj, context)
							-> adjacencyReasons[stepIndex] = reason);
		}
		return adjacencies[stepIndex];
	}

	NativeLmdbQuerySource.NativeAdjacency frontierAdjacency(final int stepIndex) throws IOException {
		// Reports availability once per step, with the captured reason or NO_REASON_REPORTED when
		// none was given.
		final NativeLmdbQuerySource.NativeAdjacency cached = loadAdjacency(stepIndex);
		if (!frontierAdjacencyReported[stepIndex]) {
			frontierAdjacencyReported[stepIndex] = true;
			final String reason = cached != null
					? "PATH_FRONTIER_ADJACENCY[step=" + stepIndex + ",direction="
							+ direction(stepIndex) + "]"
					: "PATH_FRONTIER_ADJACENCY_UNAVAILABLE[step=" + stepIndex + ",direction="
							+ direction(stepIndex) + ",reason="
							+ (adjacencyReasons[stepIndex] == null
									? "NO_REASON_REPORTED"
									: adjacencyReasons[stepIndex]) + "]";
			reportPathAdjacency(
					stepIndex,
					cached != null,
					reason,
					"Path.frontier[step=" + stepIndex + "]");
		}
		return cached;
	}

	private String direction(final int stepIndex) {
		return direction(stepIndex, backward);
	}

	private String direction(final int stepIndex, final boolean searchBackward) {
		// A near position of 0 means the walk goes from subject to object.
		return plan.steps[stepIndex].nearPos(searchBackward) == 0
				? "subject-to-object" : "object-to-subject";
	}

	private void reportPathAdjacency(
			final int stepIndex,
			final boolean used,
			final String reason,
			final String where) {
		if (row.runtimePlan == null) {
			return;
		}
		final PathStep step = plan.steps[stepIndex];
		final boolean bySubject = step.nearPos(backward) == 0;
		row.runtimePlan.adjacencyAccessAt(where).access(
				used,
				reason,
				bySubject ? StatementOrder.S : StatementOrder.O,
				-1L,
				step.predicate,
				-1L,
				-1L);
	}

	PathParallelExpansion parallelExpansion(final int frontierWidth) throws IOException {
		if (mode == MODE_EXISTENCE) {
			return null;
		}
		// Opened with the width of the first wide level; a null result is not remembered, so the
		// open is tried again on the next wide level.
		if (parallelExpansion == null) {
			parallelExpansion = PathParallelExpansion.tryOpen(plan, row.source, backward, frontierWidth,
					row.runtimePlan);
		}
		return parallelExpansion;
	}

	/** Applies the current row's endpoint bindings and drops a binding that contradicts a value already bound. */
	boolean bindEndpoints(final long subjId, final long objId) {
		if (targets != null) {
			// Only the discovered endpoint is checked against the targets; it may be the subject
			// or object slot.
			final long farEndpoint = targets.targetSlot == plan.subjSlot ? subjId : objId;
			if (!targets.contains(farEndpoint)) {
				return false;
			}
		}
		// A negative slot has no variable to bind; a failed bind leaves earlier bindings for the
		// caller to roll back to its mark.
		if (plan.subjSlot >= 0 && !row.bind(plan.subjSlot, subjId)) {
			return false;
		}
		return plan.objSlot < 0 || row.bind(plan.objSlot, objId);
	}

	void pushNextLevel(final long id) {
		// Initial capacity 64, doubled when full.
		if (nextLevelSize == nextLevel.length) {
			nextLevel = Arrays.copyOf(nextLevel, nextLevelSize * 2);
		}
		nextLevel[nextLevelSize++] = id;
	}

	void pushPending(final long id) {
		if (pendingSize == pending.length) {
			pending = Arrays.copyOf(pending, pendingSize * 2);
		}
		pending[pendingSize++] = id;
	}

	void release() {
		// A negative mark means no row is bound.
		if (activeMark >= 0) {
			row.rollback(activeMark);
			activeMark = -1;
		}
	}

	@Override
	public void close() {
		// Idempotent: a second close does nothing.
		if (closed) {
			return;
		}
		closed = true;
		release();
		done = true;
		Throwable failure = null;
		// Each resource is closed even when an earlier close failed; the first failure is kept and
		// later ones are added as suppressed.
		try {
			closeEnumeration();
		} catch (RuntimeException | Error problem) {
			failure = problem;
		}
		try {
			closeAdjacencySeedDomain();
		} catch (RuntimeException | Error problem) {
			failure = addCloseFailure(failure, problem);
		}
		failure = PathPlan.closeAdjacencies(adjacencies, failure);
		if (parallelExpansion != null) {
			final PathParallelExpansion expansion = parallelExpansion;
			parallelExpansion = null;
			try {
				expansion.close();
			} catch (RuntimeException | Error problem) {
				failure = addCloseFailure(failure, problem);
			}
		}
		// A probe passed in by the caller is left open.
		if (ownsProbe && probe != null) {
			final NativeLmdbQuerySource.NativeProbe ownedProbe = probe;
			probe = null;
			try {
				ownedProbe.close();
			} catch (RuntimeException | Error problem) {
				failure = addCloseFailure(failure, problem);
			}
		}
		// Metrics are published before any close failure is rethrown.
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathExpansionsActual",
				expansions);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathFrontierLevelsActual",
				frontierLevels);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathMaximumFrontierWidthActual",
				maximumFrontierWidth);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathCsrFrontierLevelsActual",
				csrFrontierLevels);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathParallelFrontierLevelsActual",
				parallelFrontierLevels);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathParallelWorkersActual",
				parallelWorkers);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathTargetCutoffsActual",
				targetCutoffs);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathStartRowsScannedActual",
				startRowsScanned);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathAdjacencySeedKeysActual",
				adjacencySeedKeys);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathStartsActual",
				enumeratedStartCount);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathBidirectionalDirectHitsActual",
				bidirectionalDirectHits);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathBidirectionalSearchesActual",
				bidirectionalSearches);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathBidirectionalForwardExpansionsActual",
				bidirectionalForwardExpansions);
		LmdbNativeExplain.addRuntimeMetric(
				row.telemetryTarget,
				"nativePathBidirectionalBackwardExpansionsActual",
				bidirectionalBackwardExpansions);
		if (failure != null) {
			rethrowCloseFailure(failure);
		}
	}

	private static Throwable addCloseFailure(Throwable failure, final Throwable problem) {
		if (failure == null) {
			return problem;
		}
		// Skips adding a throwable to itself, which addSuppressed rejects.
		if (failure != problem) {
			failure.addSuppressed(problem);
		}
		return failure;
	}

	private static void rethrowCloseFailure(final Throwable failure) {
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		// Only RuntimeException or Error values reach here, since those are the only types the
		// close paths catch.
		throw (RuntimeException) failure;
	}
}

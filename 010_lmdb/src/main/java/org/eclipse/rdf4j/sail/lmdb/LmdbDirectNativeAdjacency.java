/*
 * Answers adjacency queries for one predicate and plane of a read snapshot by layering the overlay
 * generations that apply to the snapshot on top of an immutable base index. A key is looked up
 * newest generation first, and the base is consulted only when no applicable overlay row decides
 * it. The resulting run handles feed the run accessors, which decode neighbors and contexts
 * through a shared one-run prologue cache and either a fully materialized buffer or a sliding
 * decode window. Key enumeration, ordinals and root scans merge the sorted base keys with a lazily
 * built, unsigned-sorted list of changed keys. Base probes are counted while the snapshot is
 * base-only and reported to a shared partition lookup when predicate state is released.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

/**
 * Direct adjacency source for one snapshot and one query predicate/plane.
 *
 * Run handles pack a source index above {@link #SOURCE_SHIFT} bits: source 0 is the base index and source
 * {@code i + 1} is applicable overlay generation {@code i}. The key domain folds the applicable overlay changes over
 * the sorted base key domain and is prepared lazily on first use.
 */

final class LmdbDirectNativeAdjacency implements NativeLmdbQuerySource.NativeAdjacency {

	/**
	 * Top 16 bits hold the source index plus one, so every packed handle from packHandle is
	 * nonzero and, for source indexes below 32766, positive; the low 48 bits hold the source-local
	 * run reference.
	 */
	private static final int SOURCE_SHIFT = 48;
	/**
	 * Selects the low 48 bits, the source-local part of a packed handle.
	 */
	private static final long LOCAL_MASK = 0x0000_ffff_ffff_ffffL;
	private static final long[] NO_KEYS = new long[0];
	/**
	 * Run hint stored for a changed key that has no run at this snapshot; it is negative, so every
	 * "run > 0" check skips it.
	 */
	private static final long DOMAIN_TOMBSTONE = -1L;
	/**
	 * Probe totals below this threshold are dropped on release instead of being reported to the
	 * shared partition lookup.
	 */
	private static final long MIN_SHARED_OBSERVATION = 64L;
	// Materialization bounds: one exact small run, or one decode window for large runs.
	private static final int MATERIALIZE_MAX_EDGES = 8_192;
	/**
	 * Window size used when a run exceeds MATERIALIZE_MAX_EDGES; neighbors or contexts are then
	 * decoded 4,096 at a time from the requested offset.
	 */
	private static final int MATERIALIZE_WINDOW_EDGES = 4_096;

	private final LmdbAdjacencyReadView readView;
	private final LmdbInMemoryAdjacencyIndex base;
	private final LmdbAdjacencyOverlaySet overlays;
	private final long snapshotRevision;
	private final long lifetimeId;
	/**
	 * Number of overlay generations whose revision is at or below the snapshot revision;
	 * generations at index i for i below this count are visible.
	 */
	private final int applicableGenerationCount;
	/**
	 * True when no overlay generation applies, so every answer comes from the base and probe
	 * counting is enabled.
	 */
	private final boolean baseOnly;
	/**
	 * Set when the base predicate ordinal is negative, meaning the base holds nothing for this
	 * predicate; base lookups then return absent without probing.
	 */
	private boolean baseAbsent;
	private long predicate;
	private long basePredicateOrdinal;
	private final int plane;
	private ImmutablePagedQuadCsfIndex.KeyDomain baseKeys;
	private final LmdbAdjacencyArenaCatalog[] sources;
	private final ContextCatalog contexts;
	private ImmutablePagedQuadCsfIndex baseCsf;
	private final Executor adaptiveExecutor;
	/**
	 * Created on first use by partitionLookup and owned by this instance; releasePredicateState
	 * closes it and clears the field.
	 */
	private ImmutablePagedQuadCsfIndex.PartitionLookup basePartitionLookup;
	private boolean closed;

	/** One-entry memo of the last find result, so a repeated key costs a single compare. */
	private boolean memoValid;
	private long memoKey;
	private long memoRun;

	/** Next adjacency in the probe chain this one was attached to. */
	private LmdbDirectNativeAdjacency probeNext;
	/**
	 * Guards attachToProbe so this adjacency is linked into at most one probe chain.
	 */
	private boolean probeOwned;

	/** Lookup scratch reused across base probes. */
	private final LmdbAdjacencyLookupContext searchContext = new LmdbAdjacencyLookupContext();
	/** Decode cursor reused across run resolves (see LmdbAdjacencyRunCodec). */
	private final LmdbAdjacencyRunCodec.RunCursor runCursor = new LmdbAdjacencyRunCodec.RunCursor();
	/** Latest-row lookup result reused by this snapshot. */
	private final LmdbAdjacencyOverlaySet.LatestRowLookup latestRowLookup =
			new LmdbAdjacencyOverlaySet.LatestRowLookup();
	/** Row cursor reused by {@link #orderedIntegerDomain(String)}, created on first use. */
	private ImmutablePagedQuadCsfIndex.RowCursor orderedDomainRowCursor;
	/** The last resolved run's prologue; keyed by the packed handle so a repeat resolve is one compare. */
	private long cachedHandle = Long.MIN_VALUE;
	/**
	 * Edge count of the cached run; -1 until a run is resolved.
	 */
	private long cachedSize = -1L;
	private int cachedCount = -1;
	/**
	 * Whether neighborBuf or contextBuf hold the whole cached run starting at index 0; reset
	 * whenever another run is resolved.
	 */
	private boolean neighborsMaterialized;
	private boolean contextsMaterialized;
	/**
	 * Holds either the whole cached run (when materialized) or the current decode window starting
	 * at neighborWindowStart; the same array serves both uses.
	 */
	private long[] neighborBuf;
	private long[] contextBuf;
	/**
	 * Run offset that neighborBuf[0] corresponds to in window mode, or -1 when no window is
	 * loaded.
	 */
	private long neighborWindowStart = -1L;
	private int neighborWindowCount;
	private long contextWindowStart = -1L;
	private int contextWindowCount;

	/**
	 * Distinct changed keys in unsigned ascending order; null until prepareKeyDomain runs, NO_KEYS
	 * when nothing changed.
	 */
	private long[] domainChangeKeys;
	/** Packed result hint for changed subjects, or {@link #DOMAIN_TOMBSTONE} for subjects absent at this snapshot. */
	private long[] domainChangeRuns;
	/** Presence deltas before each changed key, in the iterated base domain. */
	private int[] domainCountDeltaPrefix;
	/**
	 * Number of keys present at this snapshot: the base count adjusted by every presence delta.
	 */
	private long domainKeyCount;
	/**
	 * Ordinal of the last key produced by the forward merge in keyAt, or -1 before the first step.
	 */
	private long enumeratedOrdinal = -1L;
	private long enumerationBaseOrdinal;
	private int enumerationChangeIndex;
	private long enumeratedKey;
	/** Base probes counted while base-only; reported to the shared partition lookup on release. */
	private long observedBaseProbes;

	LmdbDirectNativeAdjacency(LmdbAdjacencyReadView view, long predicate, long basePredicateOrdinal, int plane,
			LmdbAdjacencyArenaCatalog[] sources, ContextCatalog contexts, Executor adaptiveExecutor) {
		this.readView = view;
		this.base = view.state().base();
		this.overlays = view.state().overlays();
		this.snapshotRevision = view.snapshotRevision();
		this.lifetimeId = view.lifetimeId();
		// Computed once per instance because the snapshot revision never changes; rebind keeps it.
		this.applicableGenerationCount = applicableGenerationCount(overlays, snapshotRevision);
		this.baseOnly = applicableGenerationCount == 0;
		this.plane = plane;
		this.sources = sources;
		this.contexts = contexts;
		this.adaptiveExecutor = Objects.requireNonNull(adaptiveExecutor, "adaptiveExecutor");
		bindPredicateState(predicate, basePredicateOrdinal);
	}

	/**
	 * Rebinds this adjacency to another predicate within the same snapshot. The previous predicate state is released
	 * before the new one is bound; an unchanged predicate is a no-op.
	 */
	void rebind(long newPredicate, long newBasePredicateOrdinal) {
		ensureOpen();
		// Rebinding to the same predicate and ordinal keeps all caches, memo and domain state
		// intact.
		if (predicate == newPredicate && basePredicateOrdinal == newBasePredicateOrdinal) {
			return;
		}
		releasePredicateState();
		bindPredicateState(newPredicate, newBasePredicateOrdinal);
	}

	/**
	 * Called from the constructor and from rebind after releasePredicateState, so every
	 * predicate-scoped cache starts empty when this runs.
	 */
	private void bindPredicateState(long newPredicate, long newBasePredicateOrdinal) {
		this.predicate = newPredicate;
		this.basePredicateOrdinal = newBasePredicateOrdinal;
		// A negative ordinal leaves baseCsf null, which in turn disables partitionLookup and probe
		// counting for this predicate.
		baseAbsent = newBasePredicateOrdinal < 0L;
		baseKeys = base.keyDomain(newBasePredicateOrdinal, plane);
		baseCsf = baseAbsent ? null : base.csfBase();
	}

	/**
	 * Upper-bound binary search over generations ordered by revision, returning how many have
	 * revision at or below the snapshot. Example: revisions 3, 5, 9 and snapshot 6 give low=0,
	 * high=3; middle 1 (5 ≤ 6) makes low 2; middle 2 (9 > 6) makes high 2; result 2.
	 */
	private static int applicableGenerationCount(LmdbAdjacencyOverlaySet overlays, long snapshotRevision) {
		if (overlays == null) {
			return 0;
		}
		int low = 0;
		int high = overlays.generationCount();
		while (low < high) {
			int middle = (low + high) >>> 1;
			// Equal revisions count as visible, so a generation committed at exactly the snapshot
			// revision applies.
			if (overlays.generation(middle).revision() <= snapshotRevision) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return low;
	}

	/**
	 * The source index is stored plus one so that no packed handle is zero. Example: packHandle(0,
	 * 5) is (1 << 48) | 5, and sourceIndexOf recovers 1 - 1 = 0. The run handle must fit in the
	 * low 48 bits or it spills into the source field.
	 */
	static long packHandle(int sourceIndex, long runHandle) {
		return ((long) (sourceIndex + 1)) << SOURCE_SHIFT | runHandle;
	}

	/**
	 * Inverts packHandle: source 0 is the base catalog, source i + 1 is overlay generation i.
	 */
	private LmdbAdjacencyArenaCatalog catalogOf(long kernelHandle) {
		int source = (int) (kernelHandle >>> SOURCE_SHIFT) - 1;
		return sources[source];
	}

	static int sourceIndexOf(long kernelHandle) {
		return (int) (kernelHandle >>> SOURCE_SHIFT) - 1;
	}

	static long localOf(long kernelHandle) {
		return kernelHandle & LOCAL_MASK;
	}

	/**
	 * Keys 0 and -1 are never looked up and always report absent; any other key consults the
	 * one-entry memo before doing the layered lookup.
	 */
	@Override
	public long find(long key) {
		ensureOpen();
		if (key == 0L || key == -1L) {
			return -1L;
		}
		// The memo also holds results stored by findBatch and by RootScanCursor.advance, so a find
		// right after a scan step on the same key costs one compare.
		if (memoValid && memoKey == key) {
			return memoRun;
		}
		long result = findUnmemoized(key);
		rememberFind(key, result);
		return result;
	}

	private long findUnmemoized(long key) {
		// Source ordinal 0 is the kernel base and applicable generations follow revision, which is also precedence.
		// When every generation applies, the latest-row directory answers directly and the base is consulted only
		// when no overlay row exists. Historical snapshots walk the applicable generations newest first.
		if (overlays != null && applicableGenerationCount == overlays.generationCount()) {
			if (overlays.findLatest(key, plane, predicate, latestRowLookup)) {
				long handle = latestRowLookup.generation().handleAt(latestRowLookup.rowIndex());
				// A latest row whose handle is -4 reports the key absent without consulting older
				// generations or the base; any other handle is packed with its generation's source
				// index.
				return handle == -4L
						? -1L
						: packHandle(latestRowLookup.generationIndex() + 1, handle);
			}
			if (baseAbsent) {
				return -1L;
			}
		} else {
			// Historical snapshot: generations are tried from the newest visible one down, and the
			// first one that has a row for the key decides.
			for (int i = applicableGenerationCount - 1; i >= 0; i--) {
				long found = overlays.generation(i).find(key, plane, predicate);
				// -4 ends the search as absent, shadowing older generations and the base; -3 means
				// this generation has no row, so the walk continues.
				if (found == -4L) {
					return -1L;
				}
				if (found != -3L) {
					return packHandle(i + 1, found);
				}
			}
		}
		if (baseAbsent) {
			return -1L;
		}
		// Reached only when no visible overlay decided the key; -1 from the base means absent and
		// -2 breaks the rule that the base covers every row.
		long handle = base.findRunByOrdinal(key, plane, basePredicateOrdinal, searchContext);
		recordBaseProbes(1L);
		// -2 is treated as a broken invariant rather than a miss, so the lookup fails loudly
		// instead of reporting an absent key.
		if (handle == -2L) {
			throw new IllegalStateException(
					"kernel adjacency observed an uncovered row despite the completeness rule");
		}
		return handle == -1L
				? -1L
				: packHandle(0, handle);
	}

	/**
	 * Fills runHandles[runOffset..runOffset+count) with packed handles, or -1 where absent, and
	 * returns how many are present. Base results are computed first for the whole batch, then each
	 * key is re-examined against the visible overlays, so an overlay row replaces the base answer.
	 */
	@Override
	public int findBatch(long[] keys, int keyOffset, int count, long[] runHandles, int runOffset) {
		ensureOpen();
		if (keys == null || runHandles == null) {
			throw new NullPointerException(keys == null ? "keys" : "runHandles");
		}
		// Comparing offsets against length - count instead of offset + count avoids int overflow
		// for large counts.
		if (keyOffset < 0 || count < 0 || keyOffset > keys.length - count
				|| runOffset < 0 || runOffset > runHandles.length - count) {
			throw new IllegalArgumentException("invalid adjacency batch range");
		}
		if (count == 0) {
			return 0;
		}
		// A non-null partition lookup answers the whole batch from the base index in one call; 0
		// in its output means absent.
		ImmutablePagedQuadCsfIndex.PartitionLookup direct = partitionLookup();
		if (direct != null) {
			direct.findBatch(keys, keyOffset, count, runHandles, runOffset);
			recordBaseProbes(count);
			for (int i = 0; i < count; i++) {
				int at = runOffset + i;
				long localReference = runHandles[at];
				// Local references are turned into base catalog handles first, then packed with
				// source 0.
				runHandles[at] = localReference == 0L ? -1L
						: packHandle(0, sources[0].packCsfHandle(localReference));
			}
		} else if (baseAbsent) {
			// No base rows for this predicate: every slot starts absent, and the overlay pass
			// below may still fill some in.
			Arrays.fill(runHandles, runOffset, runOffset + count, -1L);
		} else {
			for (int i = 0; i < count; i++) {
				long key = keys[keyOffset + i];
				long handle = key == 0L
						|| key == -1L
						? -1L
						: base.findRunByOrdinal(key, plane, basePredicateOrdinal, searchContext);
				if (handle == -2L) {
					throw new IllegalStateException(
							"kernel adjacency observed an uncovered row despite the completeness rule");
				}
				runHandles[runOffset + i] = handle == -1L
						? -1L : packHandle(0, handle);
			}
			recordBaseProbes(count);
		}
		// Overlay pass mirroring findUnmemoized's historical walk; slots whose generations all
		// return -3 keep the base answer written above.
		if (!baseOnly) {
			for (int i = 0; i < count; i++) {
				long key = keys[keyOffset + i];
				if (key == 0L
						|| key == -1L) {
					runHandles[runOffset + i] = -1L;
					continue;
				}
				for (int generationIndex = applicableGenerationCount - 1; generationIndex >= 0; generationIndex--) {
					long found = overlays.generation(generationIndex).find(key, plane, predicate);
					if (found == -4L) {
						runHandles[runOffset + i] = -1L;
						break;
					}
					if (found != -3L) {
						runHandles[runOffset + i] = packHandle(generationIndex + 1, found);
						break;
					}
				}
			}
		}
		// Positive handles count as present, because packed handles have the source field set and
		// absence is -1.
		int found = 0;
		for (int i = 0; i < count; i++) {
			if (runHandles[runOffset + i] > 0L) {
				found++;
			}
		}
		// Only the last key of the batch is memoized, so a follow-up find on that key is a single
		// compare.
		rememberFind(keys[keyOffset + count - 1], runHandles[runOffset + count - 1]);
		return found;
	}


	private void rememberFind(long key, long run) {
		memoKey = key;
		memoRun = run;
		memoValid = true;
	}

	/**
	 * Counts only while base-only with a base index present; the sum saturates at Long.MAX_VALUE
	 * instead of overflowing.
	 */
	private void recordBaseProbes(long probes) {
		if (!baseOnly || baseCsf == null || probes <= 0L) {
			return;
		}
		long current = observedBaseProbes;
		observedBaseProbes = current > Long.MAX_VALUE - probes ? Long.MAX_VALUE : current + probes;
	}

	private void ensureOpen() {
		if (closed) {
			throw new IllegalStateException("native adjacency is closed");
		}
	}

	/**
	 * Returns null when the base is absent, so callers fall back to per-key probing; otherwise the
	 * lookup is created once per bound predicate and reused.
	 */
	private ImmutablePagedQuadCsfIndex.PartitionLookup partitionLookup() {
		ImmutablePagedQuadCsfIndex csf = baseCsf;
		if (csf == null) {
			return null;
		}
		ensureOpen();
		ImmutablePagedQuadCsfIndex.PartitionLookup lookup = basePartitionLookup;
		if (lookup == null) {
			lookup = csf.partitionLookup(basePredicateOrdinal, plane);
			basePartitionLookup = lookup;
		}
		return lookup;
	}

	/**
	 * Idempotent: a second close returns at once, and every other public entry that calls
	 * ensureOpen fails after the first.
	 */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		releasePredicateState();
		closed = true;
		neighborBuf = null;
		contextBuf = null;
	}

	/**
	 * Shared by close and rebind: reports accumulated base probes, closes the owned partition
	 * lookup and lookup context, and resets every predicate-scoped cache so stale handles,
	 * ordinals or windows are never reused for another predicate.
	 */
	private void releasePredicateState() {
		long probes = observedBaseProbes;
		observedBaseProbes = 0L;
		// Small totals, overlay-layered snapshots and absent bases are not reported; the counter
		// is zeroed either way so nothing is reported twice.
		if (probes >= MIN_SHARED_OBSERVATION && baseOnly && baseCsf != null) {
			baseCsf.sharedPartitionLookup(basePredicateOrdinal, plane)
					.observeQuery(probes, lifetimeId, adaptiveExecutor);
		}
		// The field is cleared before closing so the closed lookup cannot be handed out again by
		// partitionLookup.
		ImmutablePagedQuadCsfIndex.PartitionLookup lookup = basePartitionLookup;
		basePartitionLookup = null;
		if (lookup != null) {
			lookup.close();
		}
		searchContext.close();
		// Clearing domainChangeKeys makes the next key-domain query rebuild it for the newly bound
		// predicate.
		memoValid = false;
		domainChangeKeys = null;
		domainChangeRuns = null;
		domainCountDeltaPrefix = null;
		domainKeyCount = 0L;
		enumeratedOrdinal = -1L;
		enumerationBaseOrdinal = 0L;
		enumerationChangeIndex = 0;
		orderedDomainRowCursor = null;
		cachedHandle = Long.MIN_VALUE;
		cachedSize = -1L;
		cachedCount = -1;
		neighborsMaterialized = false;
		contextsMaterialized = false;
		neighborWindowStart = -1L;
		neighborWindowCount = 0;
		contextWindowStart = -1L;
		contextWindowCount = 0;
	}

	/**
	 * Links this adjacency in front of {@code head} the first time it is attached; an already attached adjacency
	 * leaves the chain unchanged and returns {@code head}.
	 */
	LmdbDirectNativeAdjacency attachToProbe(LmdbDirectNativeAdjacency head) {
		// The first call makes this adjacency the new head, pointing at the previous head; later
		// calls return the given head, so one adjacency never appears twice in a chain.
		if (!probeOwned) {
			probeOwned = true;
			probeNext = head;
			return this;
		}
		return head;
	}

	LmdbDirectNativeAdjacency probeNext() {
		return probeNext;
	}

	// ---- run addressing ---------------------------------------------------------------------

	private void resolve(long runHandle) {
		// A repeated handle keeps the decoded prologue and any materialized buffers or windows; a
		// new handle decodes the run metadata into runCursor and invalidates them.
		if (runHandle == cachedHandle) {
			return;
		}
		ensureOpen();
		LmdbAdjacencyArenaCatalog catalog = catalogOf(runHandle);
		long local = localOf(runHandle);
		LmdbAdjacencyRunCodec.resolveContextMetadata(catalog, local, runCursor);
		cachedHandle = runHandle;
		cachedSize = runCursor.edgeCount();
		// Runs up to 8,192 edges get an exact int count and may be materialized; larger runs get
		// -1 and use windowed decoding instead.
		cachedCount = cachedSize <= MATERIALIZE_MAX_EDGES ? (int) cachedSize : -1;
		neighborsMaterialized = false;
		contextsMaterialized = false;
		neighborWindowStart = -1L;
		neighborWindowCount = 0;
		contextWindowStart = -1L;
		contextWindowCount = 0;
	}

	/**
	 * Bulk-materializes the cached run's neighbors in one block decode; false when the run is too large to
	 * materialize.
	 */
	private boolean materializeNeighbors(long runHandle) {
		// Returns true when neighborBuf holds the whole run from index 0. For runs above
		// MATERIALIZE_MAX_EDGES it returns false on every call, without decoding.
		if (runHandle == cachedHandle && neighborsMaterialized) {
			return true;
		}
		resolve(runHandle);
		if (cachedCount < 0) {
			return false;
		}
		if (neighborsMaterialized) {
			return true;
		}
		// The buffer is kept across runs and only grown, so a smaller later run reuses it.
		if (neighborBuf == null || neighborBuf.length < cachedCount) {
			int capacity = materializedCapacity(cachedCount);
			neighborBuf = new long[capacity];
		}
		// A short decode is treated as corruption, because cachedCount edges were promised by the
		// run metadata.
		int copied = LmdbAdjacencyRunCodec.copy(contexts, runCursor, 0L, cachedCount, neighborBuf, 0, null, 0);
		if (copied != cachedCount) {
			throw new IllegalStateException("neighbor decode returned " + copied + " of " + cachedCount + " edges");
		}
		neighborsMaterialized = true;
		// The whole run counts as probed once, at materialization time; later reads from the
		// buffer add nothing.
		recordBaseProbes(cachedCount);
		return true;
	}

	/**
	 * Same contract as materializeNeighbors, filling contextBuf; probes are not counted for
	 * contexts.
	 */
	private boolean materializeContexts(long runHandle) {
		if (runHandle == cachedHandle && contextsMaterialized) {
			return true;
		}
		resolve(runHandle);
		if (cachedCount < 0) {
			return false;
		}
		if (contextsMaterialized) {
			return true;
		}
		if (contextBuf == null || contextBuf.length < cachedCount) {
			contextBuf = new long[materializedCapacity(cachedCount)];
		}
		int copied = LmdbAdjacencyRunCodec.copy(contexts, runCursor, 0L, cachedCount, null, 0, contextBuf, 0);
		if (copied != cachedCount) {
			throw new IllegalStateException("context decode returned " + copied + " of " + cachedCount + " edges");
		}
		contextsMaterialized = true;
		return true;
	}

	/**
	 * Rounds up to the next power of two with a floor of 64. Example: count 100 gives
	 * highestOneBit(99) = 64, shifted to 128; count 128 gives 64 shifted to 128; counts 0 and 1
	 * both give 64.
	 */
	private static int materializedCapacity(int count) {
		return Math.max(64, Integer.highestOneBit(count - 1) << 1);
	}

	/**
	 * Opens a borrowed factor source over this snapshot's run arenas.
	 */
	@Override
	public BorrowedFactorBatch.Source openFactorSource() {
		ensureOpen();
		return new LmdbBorrowedAdjacencySource(readView, sources, contexts);
	}

	@Override
	public boolean borrowRun(long runHandle, BorrowedFactorBatch target, int lane) {
		ensureOpen();
		// A batch whose source was opened by another snapshot's view is rejected, since its arenas
		// would not match these handles.
		if (!(target.source() instanceof LmdbBorrowedAdjacencySource owner) || owner.view != readView) {
			throw new IllegalArgumentException("factor source belongs to another snapshot");
		}
		owner.checkOpen();
		// Absent handles (-1) and other non-positive values borrow nothing and report false.
		if (runHandle <= 0L) {
			return false;
		}
		resolve(runHandle);
		runCursor.borrow(runHandle, target, lane);
		return true;
	}

	/**
	 * Offsets are checked against the whole run size, so one read is one counted base probe.
	 */
	@Override
	public long neighborInContextSpan(long runHandle, long offset) {
		resolve(runHandle);
		checkElementOffset(offset);
		recordBaseProbes(1L);
		return LmdbAdjacencyRunCodec.neighborAt(runCursor, offset);
	}

	@Override
	public long contextInContextSpan(long runHandle, long offset) {
		resolve(runHandle);
		checkElementOffset(offset);
		return LmdbAdjacencyRunCodec.contextAt(contexts, runCursor, offset);
	}

	@Override
	public void contextSpan(long runHandle, long fromOffset, NativeLmdbQuerySource.RunView.ContextSpan target) {
		resolve(runHandle);
		LmdbAdjacencyRunCodec.contextSpan(runCursor, fromOffset, target);
	}

	@Override
	public int copyContextSpan(long runHandle, long fromOffset, int length, long[] neighbors, int neighborOffset,
			long[] graphIds, int contextOffset) {
		resolve(runHandle);
		// When neighbors is null the context array bounds the copy; otherwise the neighbor array
		// does, and the codec receives both targets.
		int count = neighbors == null
				? checkedCopyCount(fromOffset, length, graphIds, contextOffset)
				: checkedCopyCount(fromOffset, length, neighbors, neighborOffset);
		int copied = LmdbAdjacencyRunCodec.copy(contexts, runCursor, fromOffset, count,
				neighbors, neighborOffset, graphIds, contextOffset);
		recordBaseProbes(copied);
		return copied;
	}

	/**
	 * Counts edges of the run whose context matches rawContext; with existenceOnly the codec may
	 * stop at the first match.
	 */
	long countContext(long runHandle, long rawContext, boolean existenceOnly) {
		resolve(runHandle);
		return LmdbAdjacencyRunCodec.countContext(contexts, runCursor, rawContext, existenceOnly);
	}

	@Override
	public long size(long runHandle) {
		// Answers from the prologue cache without decoding when the handle was resolved last.
		if (runHandle == cachedHandle) {
			return cachedSize;
		}
		resolve(runHandle);
		return cachedSize;
	}

	@Override
	public long neighborAt(long runHandle, long runOffset) {
		resolve(runHandle);
		checkElementOffset(runOffset);
		// Small runs are answered from the fully materialized buffer; large runs try the current
		// window and decode a new one on a miss.
		if (materializeNeighbors(runHandle)) {
			return neighborBuf[(int) runOffset];
		}
		// Window hit test: offset must lie in [neighborWindowStart, neighborWindowStart +
		// neighborWindowCount).
		if (neighborWindowStart >= 0L && runOffset >= neighborWindowStart
				&& runOffset - neighborWindowStart < neighborWindowCount) {
			return neighborBuf[(int) (runOffset - neighborWindowStart)];
		}
		return fillNeighborWindow(runOffset);
	}

	private long fillNeighborWindow(long runOffset) {
		// The window starts at the requested offset and is clipped at the run end. Example: size
		// 10,000 and offset 9,000 decode 1,000 edges.
		int count = (int) Math.min(MATERIALIZE_WINDOW_EDGES, cachedSize - runOffset);
		if (neighborBuf == null || neighborBuf.length < count) {
			neighborBuf = new long[materializedCapacity(count)];
		}
		int copied = LmdbAdjacencyRunCodec.copy(contexts, runCursor, runOffset, count, neighborBuf, 0, null, 0);
		// When the bulk decode yields nothing, the window is cleared and a single neighbor is
		// decoded directly.
		if (copied <= 0) {
			neighborWindowStart = -1L;
			neighborWindowCount = 0;
			long neighbor = LmdbAdjacencyRunCodec.neighborAt(runCursor, runOffset);
			recordBaseProbes(1L);
			return neighbor;
		}
		neighborWindowStart = runOffset;
		neighborWindowCount = copied;
		recordBaseProbes(copied);
		return neighborBuf[0];
	}

	/**
	 * Same strategy as neighborAt, using contextBuf and the context window.
	 */
	@Override
	public long contextAt(long runHandle, long runOffset) {
		resolve(runHandle);
		checkElementOffset(runOffset);
		if (materializeContexts(runHandle)) {
			return contextBuf[(int) runOffset];
		}
		if (contextWindowStart >= 0L && runOffset >= contextWindowStart
				&& runOffset - contextWindowStart < contextWindowCount) {
			return contextBuf[(int) (runOffset - contextWindowStart)];
		}
		return fillContextWindow(runOffset);
	}

	/**
	 * Mirror of fillNeighborWindow for contexts; context window decodes are not counted as probes.
	 */
	private long fillContextWindow(long runOffset) {
		int count = (int) Math.min(MATERIALIZE_WINDOW_EDGES, cachedSize - runOffset);
		if (contextBuf == null || contextBuf.length < count) {
			contextBuf = new long[materializedCapacity(count)];
		}
		int copied = LmdbAdjacencyRunCodec.copy(contexts, runCursor, runOffset, count, null, 0, contextBuf, 0);
		if (copied <= 0) {
			contextWindowStart = -1L;
			contextWindowCount = 0;
			return LmdbAdjacencyRunCodec.contextAt(contexts, runCursor, runOffset);
		}
		contextWindowStart = runOffset;
		contextWindowCount = copied;
		return contextBuf[0];
	}

	@Override
	public int copyNeighbors(long runHandle, long runOffset, int length, long[] target, int targetOffset) {
		resolve(runHandle);
		int copied = checkedCopyCount(runOffset, length, target, targetOffset);
		// Materialization works on the whole run, so the requested slice is copied from the buffer
		// without decoding again.
		if (materializeNeighbors(runHandle)) {
			if (copied > 0) {
				System.arraycopy(neighborBuf, (int) runOffset, target, targetOffset, copied);
			}
			return copied;
		}
		// Large runs decode straight into the caller's array, bypassing the window buffer.
		int decoded = LmdbAdjacencyRunCodec.copy(contexts, runCursor, runOffset, copied, target, targetOffset, null, 0);
		recordBaseProbes(decoded);
		return decoded;
	}

	/**
	 * Same flow as copyNeighbors without probe counting.
	 */
	@Override
	public int copyContexts(long runHandle, long runOffset, int length, long[] target, int targetOffset) {
		resolve(runHandle);
		int copied = checkedCopyCount(runOffset, length, target, targetOffset);
		if (materializeContexts(runHandle)) {
			if (copied > 0) {
				System.arraycopy(contextBuf, (int) runOffset, target, targetOffset, copied);
			}
			return copied;
		}
		return LmdbAdjacencyRunCodec.copy(contexts, runCursor, runOffset, copied, null, 0, target, targetOffset);
	}

	private int copyPairs(long runHandle, long runOffset, int length,
			long[] neighborTarget, int neighborOffset, long[] contextTarget, int contextOffset) {
		resolve(runHandle);
		int copied = checkedCopyCount(runOffset, length, neighborTarget, neighborOffset);
		if (contextTarget == null) {
			throw new NullPointerException("contextTarget");
		}
		// The neighbor range is validated by checkedCopyCount; the context target gets the same
		// bounds check with the already clamped count.
		if (contextOffset < 0 || contextOffset > contextTarget.length
				|| copied > contextTarget.length - contextOffset) {
			throw new IllegalArgumentException("context target range out of bounds: offset " + contextOffset
					+ ", length " + copied + ", capacity " + contextTarget.length);
		}
		return LmdbAdjacencyRunCodec.copy(contexts, runCursor, runOffset, copied,
				neighborTarget, neighborOffset, contextTarget, contextOffset);
	}

	@Override
	public long lowerBoundKeyOrdinal(long key) {
		ensureOpen();
		prepareKeyDomain();
		// Ordinal of the first present key not below key: the base lower bound plus the net
		// presence changes of all changed keys below it.
		long baseOrdinal = baseKeys == null ? 0L : baseKeys.lowerBoundOrdinal(key);
		if (domainChangeKeys.length == 0) {
			return baseOrdinal;
		}
		// Example: base keys 10, 20, 30 with 15 added and 20 removed give prefix 0, 1, 0. For key
		// 18 the base ordinal is 1 and the insertion point is 1, so the answer is 1 + 1 = 2,
		// matching the merged domain 10, 15, 30.
		int low = 0;
		int high = domainChangeKeys.length;
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (Long.compareUnsigned(domainChangeKeys[middle], key) < 0) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		// Change keys are sorted unsigned, so the insertion point selects the presence delta before the key.
		return Math.addExact(baseOrdinal, domainCountDeltaPrefix[low]);
	}

	@Override
	public KeyRunCursor openKeyRunCursor() {
		return rootScanCursor(0L, keyCount());
	}

	/**
	 * Page-level access is only offered for base-only snapshots; null tells callers to fall back
	 * to key-run cursors.
	 */
	@Override
	public DirectPageCursor openPageCursor() {
		ensureOpen();
		if (!baseOnly || baseKeys == null) {
			return null;
		}
		return new DirectPageCursor(baseKeys.pageCursor());
	}

	/**
	 * -1 signals that page counts are unavailable because overlays apply or the base is absent.
	 */
	@Override
	public long pageCount() {
		ensureOpen();
		return baseOnly && baseKeys != null ? baseKeys.pageCount() : -1L;
	}

	@Override
	public long quadCount() {
		ensureOpen();
		return baseOnly && baseCsf != null ? baseCsf.quadCount(basePredicateOrdinal, plane) : -1L;
	}

	@Override
	public AdjacencyPageCursor openPageCursor(long fromPage, long toPage) {
		ensureOpen();
		if (!baseOnly || baseKeys == null) {
			return null;
		}
		return new DirectPageCursor(baseKeys.pageCursor(fromPage, toPage));
	}

	/**
	 * The window is in merged key ordinals, [fromOrdinal, toOrdinal), and must lie within
	 * keyCount.
	 */
	@Override
	public KeyRunCursor openKeyRunCursor(long fromOrdinal, long toOrdinal) {
		long count = keyCount();
		if (fromOrdinal < 0L || toOrdinal < fromOrdinal || toOrdinal > count) {
			throw new IllegalArgumentException("invalid key-run window: [" + fromOrdinal + ", " + toOrdinal
					+ ") of " + count);
		}
		return rootScanCursor(fromOrdinal, toOrdinal);
	}

	RootScanCursor rootScanCursor() {
		return rootScanCursor(0L, keyCount());
	}

	/**
	 * A negative rawContext means no context binding and falls back to a plain scan over all keys.
	 */
	RootScanCursor rootScanCursor(long rawContext) {
		if (rawContext < 0L) {
			return rootScanCursor();
		}
		prepareKeyDomain();
		// In the base, only keys that may hold rawContext are candidates; each emitted run is
		// re-resolved against the context in advance, and runs with no matching edge are skipped.
		ImmutablePagedQuadCsfIndex.KeyCursor baseCursor = baseKeys == null
				? null : baseKeys.contextCandidateCursor(rawContext);
		return new RootScanCursor(baseCursor, 0L, keyCount(),
				domainChangeKeys.length != 0, rawContext);
	}

	RootScanCursor rootScanCursor(long fromOrdinal, long toOrdinal) {
		prepareKeyDomain();
		// When changes exist, base ordinals no longer equal merged ordinals, so the base cursor
		// spans the whole base domain and advance skips ordinals below fromOrdinal.
		boolean merged = domainChangeKeys.length != 0;
		long baseCount = baseKeys == null ? 0L : baseKeys.keyCount();
		ImmutablePagedQuadCsfIndex.KeyCursor baseCursor = baseKeys == null
				? null : baseKeys.cursor(merged ? 0L : fromOrdinal, merged ? baseCount : toOrdinal);
		return new RootScanCursor(baseCursor, fromOrdinal, toOrdinal, merged, -1L);
	}


	/**
	 * Adapter exposing a base page cursor under the row/fiber vocabulary, where rows are the base
	 * cursor's roots.
	 */
	static final class DirectPageCursor implements AdjacencyPageCursor {

		private final ImmutablePagedQuadCsfIndex.PageCursor delegate;

		DirectPageCursor(ImmutablePagedQuadCsfIndex.PageCursor delegate) {
			this.delegate = delegate;
		}

		long countContext(long context, boolean existenceOnly) {
			return delegate.countContext(context, existenceOnly);
		}

		@Override
		public boolean advance() {
			return delegate.advance();
		}

		@Override
		public int rowCount() {
			return delegate.roots();
		}

		@Override
		public int fiberCount() {
			return delegate.fibers();
		}

		@Override
		public long quadCount() {
			return delegate.quads();
		}

		@Override
		public long firstRow() {
			return delegate.firstRoot();
		}

		@Override
		public long firstNeighbor() {
			return delegate.firstNeighbor();
		}

		@Override
		public int headerTermKindMask(TermKindColumn column) {
			Objects.requireNonNull(column, "column");
			// Row queries inspect roots and fiber queries inspect neighbors; an empty column
			// reports mask 0.
			int count = column == TermKindColumn.ROW ? delegate.roots() : delegate.fibers();
			if (count == 0) {
				return 0;
			}
			boolean uniform = column == TermKindColumn.ROW
					? delegate.rowsHaveUniformTermKind() : delegate.neighborsHaveUniformTermKind();
			if (!uniform) {
				return 63;
			}
			long first = column == TermKindColumn.ROW
					? delegate.firstRoot() : delegate.firstNeighbor();
			// Non-uniform columns report 63, all six low bits set. A uniform column with kind k
			// from 1 to 4 reports 1 << k, for example kind 2 gives 4.
			int termKind = ValueIds.termKind(first);
			// A uniform header with a known kind yields a single-bit mask; anything else reports every kind.
			return termKind > 0 && termKind <= 4 ? 1 << termKind
					: 63;
		}

		@Override
		public boolean hasCommonContext() {
			return delegate.hasCommonContext();
		}

		@Override
		public long commonContext() {
			return delegate.commonContext();
		}

		@Override
		public int copyRowQuads(int rowIndex, int fromQuad, int length,
				long[] neighbors, long[] contexts) {
			return delegate.copyRootQuads(rowIndex, fromQuad, length, neighbors, contexts);
		}

		@Override
		public int copyRootCounts(int fromRow, int length, long[] rootTarget, int rootOffset,
				long[] countTarget, int countOffset) {
			return delegate.copyRootCounts(fromRow, length,
					rootTarget, rootOffset, countTarget, countOffset);
		}

		@Override
		public boolean supportsContextAccess() {
			return true;
		}

		@Override
		public long rowAt(int rowIndex) {
			return delegate.rootAt(rowIndex);
		}

		@Override
		public long rowQuadCount(int rowIndex) {
			return delegate.rootQuadCount(rowIndex);
		}

		@Override
		public int rowFiberCount(int rowIndex) {
			return delegate.rootFiberCount(rowIndex);
		}

		@Override
		public long neighborAt(int rowIndex, int localFiber) {
			return delegate.neighborAt(rowIndex, localFiber);
		}

		@Override
		public long fiberContextCount(int rowIndex, int localFiber) {
			return delegate.neighborContextCount(rowIndex, localFiber);
		}

		@Override
		public int copyRowFibers(int rowIndex, int fromFiber, int length,
				long[] neighborTarget, int neighborOffset,
				long[] multiplicityTarget, int multiplicityOffset) {
			return delegate.copyRootFibers(rowIndex, fromFiber, length,
					neighborTarget, neighborOffset, multiplicityTarget, multiplicityOffset);
		}

		@Override
		public boolean uniformRowTermKind() {
			return delegate.rowsHaveUniformTermKind();
		}

		@Override
		public boolean uniformRowLiteralDatatype() {
			return delegate.rowsHaveUniformLiteralDatatype();
		}

		@Override
		public boolean uniformNeighborTermKind() {
			return delegate.neighborsHaveUniformTermKind();
		}

		@Override
		public boolean uniformNeighborLiteralDatatype() {
			return delegate.neighborsHaveUniformLiteralDatatype();
		}

	}

	/**
	 * Returns the smallest and largest ordered-integer neighbor over every run, or null if any run
	 * lacks an ordered integer domain, any endpoint is not an ordered integer, or no non-empty run
	 * exists. Only the first and last neighbor of each run are read, which relies on runs being
	 * neighbor ordered.
	 */
	NativeLmdbQuerySource.OrderedIntegerDomain orderedIntegerDomain(String indexName) {
		ensureOpen();
		long minimum = Long.MAX_VALUE;
		long maximum = Long.MIN_VALUE;
		boolean found = false;
		RootScanCursor cursor = rootScanCursor();
		while (cursor.advance()) {
			long first;
			long last;
			// Base runs are read through the base index's row cursor; overlay runs go through
			// their catalog and the run codec.
			if (cursor.directBaseRun) {
				ImmutablePagedQuadCsfIndex.RowCursor row = orderedDomainRowCursor;
				if (row == null) {
					row = new ImmutablePagedQuadCsfIndex.RowCursor();
					orderedDomainRowCursor = row;
				}
				// The row cursor is allocated once and reused for every base run in this and later
				// scans.
				baseCsf.resolve(cursor.baseCursor.localReference(), row);
				// A single run without an ordered integer domain disqualifies the whole index.
				if (!row.orderedIntegerDomain()) {
					return null;
				}
				long size = row.edgeCount();
				if (size == 0L) {
					continue;
				}
				first = row.neighborAt(0L);
				last = row.neighborAt(size - 1L);
			} else {
				LmdbAdjacencyArenaCatalog catalog = catalogOf(cursor.run());
				long localRun = localOf(cursor.run());
				if (!LmdbAdjacencyRunCodec.orderedIntegerDomain(catalog, localRun)) {
					return null;
				}
				long size = LmdbAdjacencyRunCodec.edgeCount(catalog, localRun);
				if (size == 0L) {
					continue;
				}
				first = LmdbAdjacencyRunCodec.neighborAt(catalog, localRun, 0L);
				last = LmdbAdjacencyRunCodec.neighborAt(catalog, localRun, size - 1L);
			}
			if (!ValueIds.isOrderedInteger(first) || !ValueIds.isOrderedInteger(last)) {
				return null;
			}
			minimum = Math.min(minimum, ValueIds.orderedIntegerValue(first));
			maximum = Math.max(maximum, ValueIds.orderedIntegerValue(last));
			found = true;
		}
		// Without any non-empty run the initial MAX/MIN pair would be meaningless, so null is
		// returned.
		return found ? new NativeLmdbQuerySource.OrderedIntegerDomain(indexName, minimum, maximum) : null;
	}

	/**
	 * Key-run cursor over the merged domain, optionally bound to one context. It yields present
	 * keys in unsigned order with their packed run handles. Accessors route to the
	 * context-restricted run cursor when bound, to the base key cursor for unbound base runs, and
	 * otherwise to the outer adjacency's resolved-run methods.
	 */
	final class RootScanCursor implements KeyRunCursor {

		/**
		 * Sentinel meaning the current run's size has not been computed yet.
		 */
		private static final long SIZE_UNKNOWN = Long.MIN_VALUE;

		private final ImmutablePagedQuadCsfIndex.KeyCursor baseCursor;
		private final long fromOrdinal;
		private final long toOrdinal;
		/**
		 * True when changed keys exist and must be merged with the base cursor.
		 */
		private final boolean merged;
		private final long boundContext;
		private final LmdbAdjacencyRunCodec.RunCursor contextRun;
		/**
		 * Next merged ordinal to emit; starts at 0 when merged because the base cursor then starts
		 * at the first base key.
		 */
		private long emittedOrdinal;
		private int changeIndex;
		/**
		 * True when the base cursor is positioned on a key that has not yet been emitted or
		 * skipped.
		 */
		private boolean baseReady;
		private long key;
		private long run;
		private long size = SIZE_UNKNOWN;
		/**
		 * End offset of the context candidate span found last by nextContextCandidate.
		 */
		private long contextSpanEnd;
		/**
		 * True when the current run is an unbound base run, so reads can go straight to baseCursor
		 * without resolving a handle.
		 */
		private boolean directBaseRun;

		private RootScanCursor(ImmutablePagedQuadCsfIndex.KeyCursor baseCursor, long fromOrdinal,
				long toOrdinal, boolean merged, long boundContext) {
			this.baseCursor = baseCursor;
			this.fromOrdinal = fromOrdinal;
			this.toOrdinal = toOrdinal;
			this.merged = merged;
			this.boundContext = boundContext;
			this.contextRun = boundContext < 0L ? null : new LmdbAdjacencyRunCodec.RunCursor();
			emittedOrdinal = merged ? 0L : fromOrdinal;
		}

		@Override
		public boolean contextSpan(long offset, NativeLmdbQuerySource.RunView.ContextSpan target) {
			if (contextRun != null) {
				LmdbAdjacencyRunCodec.contextSpan(contextRun, offset, target);
			} else {
				LmdbDirectNativeAdjacency.this.contextSpan(run, offset, target);
			}
			return true;
		}

		@Override
		public long neighborInContextSpan(long offset) {
			return contextRun == null
					? LmdbDirectNativeAdjacency.this.neighborInContextSpan(run, offset)
					: LmdbAdjacencyRunCodec.neighborAt(contextRun, offset);
		}

		@Override
		public long contextInContextSpan(long offset) {
			return contextRun == null
					? LmdbDirectNativeAdjacency.this.contextInContextSpan(run, offset)
					: LmdbAdjacencyRunCodec.contextAt(contexts, contextRun, offset);
		}

		@Override
		public int copyContextSpan(long offset, int length, long[] neighbors, int neighborOffset,
				long[] graphs, int contextOffset) {
			return contextRun == null
					? LmdbDirectNativeAdjacency.this.copyContextSpan(run, offset, length, neighbors,
					neighborOffset, graphs, contextOffset)
					: LmdbAdjacencyRunCodec.copy(contexts, contextRun, offset, length,
					neighbors, neighborOffset, graphs, contextOffset);
		}

		/**
		 * Ordinals below fromOrdinal and tombstoned or absent runs are consumed without being
		 * returned. A context-bound run with zero matching edges also consumes its ordinal but is
		 * skipped.
		 */
		@Override
		public boolean advance() {
			while (emittedOrdinal < toOrdinal && nextCandidate()) {
				long ordinal = emittedOrdinal++;
				if (ordinal >= fromOrdinal && run > 0L) {
					if (contextRun != null) {
						LmdbAdjacencyRunCodec.resolve(catalogOf(run), localOf(run),
								contextRun, boundContext);
						size = contextRun.edgeCount();
						contextSpanEnd = 0L;
						// In a context-bound scan a key may be a candidate yet have no edge in the
						// context, so it is skipped.
						if (size == 0L) {
							continue;
						}
					}
					// Memoizing the emitted key lets a following find on the same key answer
					// without a lookup.
					rememberFind(key, run);
					return true;
				}
			}
			return false;
		}

		private boolean nextCandidate() {
			// Without changes the base cursor is the whole domain, so each base key is the next
			// candidate.
			if (!merged) {
				if (baseCursor != null && baseCursor.advance()) {
					bindBaseCandidate();
					return true;
				}
				return false;
			}
			// Two-way merge in unsigned order. A smaller base key is emitted from the base, a
			// smaller changed key is emitted only if its run is positive, and on equal keys both
			// are consumed with the changed run taking precedence, so a tombstone hides the base
			// key.
			while (true) {
				if (!baseReady && baseCursor != null) {
					baseReady = baseCursor.advance();
				}
				boolean hasChange = changeIndex < domainChangeKeys.length;
				if (!baseReady && !hasChange) {
					return false;
				}
				if (!hasChange) {
					bindBaseCandidate();
					baseReady = false;
					return true;
				}
				long changedKey = domainChangeKeys[changeIndex];
				// The base is exhausted, so remaining changes are drained in order, skipping
				// tombstones.
				if (!baseReady) {
					long changedRun = domainChangeRuns[changeIndex++];
					if (changedRun > 0L) {
						bindChangedCandidate(changedKey, changedRun);
						return true;
					}
					continue;
				}
				long baseKey = baseCursor.key();
				int comparison = Long.compareUnsigned(baseKey, changedKey);
				if (comparison < 0) {
					bindBaseCandidate();
					baseReady = false;
					return true;
				}
				if (comparison > 0) {
					long changedRun = domainChangeRuns[changeIndex++];
					if (changedRun > 0L) {
						bindChangedCandidate(changedKey, changedRun);
						return true;
					}
					continue;
				}
				// Equal keys: the base entry is dropped and the change decides; a tombstone drops
				// both and the loop continues.
				baseReady = false;
				long changedRun = domainChangeRuns[changeIndex++];
				if (changedRun > 0L) {
					bindChangedCandidate(changedKey, changedRun);
					return true;
				}
			}
		}

		private void bindBaseCandidate() {
			key = baseCursor.key();
			// Context-bound scans read through contextRun, so the direct base path is disabled for
			// them.
			directBaseRun = contextRun == null;
			// The base cursor's local reference is converted to a catalog handle so the run can
			// also be addressed through the outer adjacency.
			run = packHandle(0, sources[0].packCsfHandle(baseCursor.localReference()));
			size = SIZE_UNKNOWN;
		}

		private void bindChangedCandidate(long changedKey, long changedRun) {
			key = changedKey;
			directBaseRun = false;
			run = changedRun;
			size = SIZE_UNKNOWN;
		}

		@Override
		public long key() {
			return key;
		}

		/**
		 * The bulk path copies base roots and counts directly, valid only for an unmerged, unbound
		 * scan; other scans use the interface's default.
		 */
		@Override
		public int fillRootCounts(long[] rootTarget, int rootOffset, long[] countTarget, int countOffset,
				int maximum) {
			if (merged || contextRun != null) {
				return KeyRunCursor.super.fillRootCounts(rootTarget, rootOffset, countTarget, countOffset, maximum);
			}
			if (baseCursor == null) {
				return 0;
			}
			int copied = baseCursor.fillRootCounts(rootTarget, rootOffset, countTarget, countOffset,
					maximum);
			// Bulk copies move the base cursor, so emittedOrdinal is advanced by the same amount
			// to keep advance's bound accurate.
			emittedOrdinal += copied;
			return copied;
		}

		@Override
		public long runHandle() {
			return run;
		}

		long run() {
			return run;
		}

		/**
		 * Computed lazily once per candidate; base runs ask the base cursor, others resolve
		 * through the outer size.
		 */
		@Override
		public long runSize() {
			long current = size;
			if (current == SIZE_UNKNOWN) {
				current = directBaseRun ? baseCursor.edgeCount() : LmdbDirectNativeAdjacency.this.size(run);
				size = current;
			}
			return current;
		}

		/**
		 * Distinct neighbor counts are known only for direct base runs; -1 means unknown.
		 */
		@Override
		public long distinctNeighborCount() {
			return directBaseRun ? baseCursor.distinctNeighborCount() : -1L;
		}

		/**
		 * Context-bound scans cannot borrow, because the factor batch would expose edges outside
		 * the bound context.
		 */
		@Override
		public boolean borrow(BorrowedFactorBatch target, int lane) {
			if (contextRun != null) {
				return false;
			}
			if (!(target.source() instanceof LmdbBorrowedAdjacencySource owner)
					|| owner.view != readView) {
				throw new IllegalArgumentException("factor source belongs to another snapshot");
			}
			owner.checkOpen();
			if (!directBaseRun) {
				return borrowRun(run, target, lane);
			}
			// Direct base runs bind the base page memory natively, with one of two kinds depending
			// on whether the run fits in a single page row.
			target.bindNative(lane,
					baseCursor.singlePageRow() ? (byte) 3 : (byte) 4,
					baseCursor.firstPageAddress(), run,
					baseCursor.firstLocalRow(), runSize());
			return true;
		}

		long size() {
			return runSize();
		}

		/**
		 * Finds the next offset whose context may match the bound context and records where that
		 * candidate span ends; offsets still inside the current span, and unbound scans, return
		 * the offset unchanged.
		 */
		long nextContextCandidate(long offset) {
			if (contextRun != null && offset >= contextSpanEnd) {
				long candidate = LmdbAdjacencyRunCodec.nextContextCandidate(contextRun, offset);
				contextSpanEnd = contextRun.contextCandidateEnd();
				return candidate;
			}
			return offset;
		}

		/**
		 * Unbound scans treat the whole run as one candidate span.
		 */
		long contextCandidateEnd() {
			return contextRun == null ? runSize() : contextSpanEnd;
		}

		/**
		 * Copies from offset 0 of both targets; the caller must size them for length.
		 */
		int copyPairs(long runOffset, int length, long[] neighborTarget, long[] contextTarget) {
			if (contextRun != null) {
				return LmdbAdjacencyRunCodec.copy(contexts, contextRun, runOffset, length,
						neighborTarget, 0, contextTarget, 0);
			}
			return directBaseRun
					? baseCursor.copyPairs(runOffset, length, neighborTarget, 0, contextTarget, 0)
					: LmdbDirectNativeAdjacency.this.copyPairs(run, runOffset, length,
					neighborTarget, 0, contextTarget, 0);
		}

		@Override
		public int copyNeighbors(long runOffset, int length, long[] target, int targetOffset) {
			if (contextRun != null) {
				return LmdbAdjacencyRunCodec.copy(contexts, contextRun, runOffset, length,
						target, targetOffset, null, 0);
			}
			return directBaseRun
					? baseCursor.copyPairs(runOffset, length, target, targetOffset, null, 0)
					: LmdbDirectNativeAdjacency.this.copyNeighbors(run, runOffset, length, target, targetOffset);
		}

		@Override
		public int copyContexts(long runOffset, int length, long[] target, int targetOffset) {
			if (contextRun != null) {
				return LmdbAdjacencyRunCodec.copy(contexts, contextRun, runOffset, length,
						null, 0, target, targetOffset);
			}
			return directBaseRun
					? baseCursor.copyPairs(runOffset, length, null, 0, target, targetOffset)
					: LmdbDirectNativeAdjacency.this.copyContexts(run, runOffset, length, target, targetOffset);
		}

		@Override
		public long neighborAt(long runOffset) {
			if (contextRun != null) {
				return LmdbAdjacencyRunCodec.neighborAt(contextRun, runOffset);
			}
			return directBaseRun
					? baseCursor.neighborAt(runOffset)
					: LmdbDirectNativeAdjacency.this.neighborAt(run, runOffset);
		}

		@Override
		public long contextAt(long runOffset) {
			if (contextRun != null) {
				return LmdbAdjacencyRunCodec.contextAt(contexts, contextRun, runOffset);
			}
			return directBaseRun
					? baseCursor.contextAt(runOffset)
					: LmdbDirectNativeAdjacency.this.contextAt(run, runOffset);
		}

		@Override
		public int fillFibers(FiberBatch target) {
			return fillFibers(target, true);
		}

		/**
		 * Only direct base runs take the physical fast path; other runs use the interface's
		 * default.
		 */
		@Override
		public int fillFibers(FiberBatch target, boolean classifyTermTraits) {
			if (!directBaseRun) {
				return KeyRunCursor.super.fillFibers(target);
			}
			long currentRunSize = runSize();
			// The batch is prepared with the current run before copying so it can tell where this
			// run continues from.
			target.preparePhysical(this, key, run, currentRunSize);
			int copied = baseCursor.copyFibers(target.nextRunOffset(), target.capacity(),
					target.neighborIds(), 0, target.contextMultiplicities(), 0);
			target.commitPhysical(copied, classifyTermTraits);
			return target.size();
		}

		@Override
		public int copyFibers(long runOffset, int length,
				long[] neighborTarget, int neighborOffset,
				long[] multiplicityTarget, int multiplicityOffset) {
			if (!directBaseRun) {
				return KeyRunCursor.super.copyFibers(runOffset, length,
						neighborTarget, neighborOffset, multiplicityTarget, multiplicityOffset);
			}
			return baseCursor.copyFibers(runOffset, length, neighborTarget, neighborOffset,
					multiplicityTarget, multiplicityOffset);
		}
	}


	/**
	 * Valid element offsets are 0 to cachedSize - 1, so resolve must have run for the intended
	 * handle first.
	 */
	private void checkElementOffset(long runOffset) {
		if (runOffset < 0L || runOffset >= cachedSize) {
			throw new IllegalArgumentException("run offset out of range: " + runOffset + " of " + cachedSize);
		}
	}

	/**
	 * Returns how many edges can be copied: length clamped to the edges left after runOffset.
	 * runOffset may equal the run size, which yields 0. Example: size 10, offset 7, length 5 gives
	 * 3.
	 */
	private int checkedCopyCount(long runOffset, int length, long[] target, int targetOffset) {
		if (length < 0) {
			throw new IllegalArgumentException("length must not be negative: " + length);
		}
		if (runOffset < 0L || runOffset > cachedSize) {
			throw new IllegalArgumentException("run offset out of range: " + runOffset + " of " + cachedSize);
		}
		if (target == null) {
			throw new NullPointerException("target");
		}
		int copied = (int) Math.min(length, cachedSize - runOffset);
		// Only the clamped count must fit in the target, so oversized length requests near the run
		// end succeed.
		if (targetOffset < 0 || targetOffset > target.length || copied > target.length - targetOffset) {
			throw new IllegalArgumentException("target range out of bounds: offset " + targetOffset
					+ ", length " + copied + ", capacity " + target.length);
		}
		return copied;
	}

	// ---- membership seek ----------------------------------------------------------------------

	/**
	 * Membership seek: a materialized run is searched in memory from the given offset; only a run too large to
	 * materialize falls back to the codec's compressed seek.
	 */
	@Override
	public long lowerBound(long runHandle, long fromOffset, long neighbor, long context) {
		// Negative contexts search as context 0, the lowest unsigned value, giving the first edge
		// of the neighbor.
		long rawContext = Math.max(0L, context);
		// Both buffers are materialized only for runs up to MATERIALIZE_MAX_EDGES; each call is a
		// no-op once its buffer holds the run.
		if (materializeNeighbors(runHandle) && materializeContexts(runHandle)) {
			// Lower-bound search over (neighbor, context) pairs compared unsigned, neighbor first,
			// starting at fromOffset clamped to 0. It returns the first offset whose pair is not
			// below the target, or cachedCount when every pair is below.
			long low = Math.max(0L, fromOffset);
			long high = cachedCount;
			while (low < high) {
				long mid = (low + high) >>> 1;
				int at = (int) mid;
				int cmp = Long.compareUnsigned(neighborBuf[at], neighbor);
				if (cmp == 0) {
					cmp = Long.compareUnsigned(contextBuf[at], rawContext);
				}
				if (cmp < 0) {
					low = mid + 1;
				} else {
					high = mid;
				}
			}
			return low;
		}
		// Large runs are searched by the codec over the compressed run from fromOffset.
		return LmdbAdjacencyRunCodec.lowerBound(contexts, runCursor, fromOffset, neighbor, rawContext);
	}

	// ---- key enumeration ----------------------------------------------------------------------
	//
	// Only the overlay changes applicable to this snapshot are folded over the immutable sorted base key domain.
	// Key count and lower-bound ordinals are answered with prefix-delta arithmetic; the k-th key is found by a
	// forward merge of the base keys and the changed keys.

	@Override
	public boolean supportsKeyEnumeration() {
		return true;
	}

	/**
	 * Holds because the key domain drops keys whose run is absent or tombstoned at this snapshot.
	 */
	@Override
	public boolean keysImplyNonEmptyRuns() {
		return true;
	}

	@Override
	public long keyCount() {
		ensureOpen();
		prepareKeyDomain();
		return domainKeyCount;
	}

	@Override
	public long keyAt(long keyOrdinal) {
		ensureOpen();
		prepareKeyDomain();
		if (keyOrdinal < 0L || keyOrdinal >= domainKeyCount) {
			throw new IllegalArgumentException("key ordinal out of range: " + keyOrdinal + " of " + domainKeyCount);
		}
		// With no changes, merged ordinals equal base ordinals, so the base answers directly.
		if (domainChangeKeys.length == 0) {
			return baseKeys.keyAt(keyOrdinal);
		}
		// The merge state only moves forward; sequential calls cost one merge step, any other
		// ordinal replays from the first key.
		if (keyOrdinal != enumeratedOrdinal + 1L) {
			// Non-sequential access restarts the forward merge from the first key.
			enumeratedOrdinal = -1L;
			enumerationBaseOrdinal = 0L;
			enumerationChangeIndex = 0;
		}
		while (enumeratedOrdinal < keyOrdinal) {
			advanceKeyEnumeration();
		}
		return enumeratedKey;
	}

	/**
	 * Builds the changed-key list once per bound predicate. Every overlay row for this plane and
	 * predicate yields a candidate key, duplicates collapse, and each key's run at this snapshot
	 * is found through the layered lookup. The run hint, presence delta against the base and
	 * cumulative prefix are stored, giving keyCount and lowerBoundKeyOrdinal in constant or
	 * logarithmic time.
	 */
	private void prepareKeyDomain() {
		if (domainChangeKeys != null) {
			return;
		}
		long baseCount = baseKeys == null ? 0L : baseKeys.keyCount();
		// No visible overlays: the domain is the base domain and the single prefix entry is 0.
		if (applicableGenerationCount == 0) {
			domainChangeKeys = NO_KEYS;
			domainChangeRuns = NO_KEYS;
			domainCountDeltaPrefix = new int[1];
			domainKeyCount = baseCount;
			return;
		}

		// A historical reader can see rows hidden by newer latest-wins winners, so it cannot reuse the live-latest
		// directory. Enumerate only this exact plane/predicate in the applicable generations instead.
		boolean latestSnapshot = applicableGenerationCount == overlays.generationCount();
		int candidateCount;
		if (latestSnapshot) {
			candidateCount = overlays.latestRowCount(plane, predicate);
		} else {
			// Counting pass sizing the candidate array; the filling pass below must use the same
			// filter so the counts match.
			candidateCount = 0;
			for (int generationIndex = 0; generationIndex < applicableGenerationCount; generationIndex++) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(generationIndex);
				for (int row = 0; row < generation.rowCount(); row++) {
					if (generation.rowPlaneAt(row) == plane && generation.rowPredicateAt(row) == predicate) {
						candidateCount = Math.incrementExact(candidateCount);
					}
				}
			}
		}
		if (candidateCount == 0) {
			domainChangeKeys = NO_KEYS;
			domainChangeRuns = NO_KEYS;
			domainCountDeltaPrefix = new int[1];
			domainKeyCount = baseCount;
			return;
		}

		long[] candidates = new long[candidateCount];
		if (latestSnapshot) {
			int[] candidate = new int[] { 0 };
			// The latest-row directory supplies the candidate keys for a snapshot that sees every
			// generation; they are not sorted here, unlike the historical path.
			overlays.forEachLatestRow((generation, generationIndex, row) -> {
				if (generation.rowPlaneAt(row) == plane && generation.rowPredicateAt(row) == predicate) {
					candidates[candidate[0]++] = generation.rowKeyAt(row);
				}
			});
		} else {
			int candidate = 0;
			for (int generationIndex = 0; generationIndex < applicableGenerationCount; generationIndex++) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(generationIndex);
				for (int row = 0; row < generation.rowCount(); row++) {
					if (generation.rowPlaneAt(row) == plane && generation.rowPredicateAt(row) == predicate) {
						candidates[candidate++] = generation.rowKeyAt(row);
					}
				}
			}
			// Historical candidates come from several generations in row order, so they are sorted
			// unsigned to allow merging and duplicate collapsing.
			sortUnsigned(candidates);
		}

		long[] changedKeys = new long[candidates.length];
		long[] changedRuns = new long[candidates.length];
		// Entry j + 1 holds the net presence change over the first j + 1 changed keys; entry 0
		// stays 0.
		int[] changedDeltaPrefix = new int[candidates.length + 1];
		int changed = 0;
		int cumulativeDelta = 0;
		long count = baseCount;
		for (int i = 0; i < candidates.length;) {
			long key = candidates[i];
			// Skips adjacent duplicates of the same key, for example a key written in several
			// generations.
			do {
				i++;
			} while (i < candidates.length && candidates[i] == key);

			// Calls the layered lookup without the memo, so building the domain leaves the
			// caller's memo untouched.
			long run = findUnmemoized(key);
			boolean presentAtSnapshot = run > 0L;
			// A key changes the count only when its presence differs between base and snapshot.
			// Example: a key present in the base and deleted by a generation contributes -1 and a
			// tombstone hint; a key present in both contributes 0 but keeps its overlay run.
			boolean presentInBase = baseKeys != null && baseKeys.contains(key);
			changedKeys[changed] = key;
			changedRuns[changed] = presentAtSnapshot ? run : DOMAIN_TOMBSTONE;
			if (presentAtSnapshot != presentInBase) {
				int delta = presentAtSnapshot ? 1 : -1;
				cumulativeDelta = Math.addExact(cumulativeDelta, delta);
				count = presentAtSnapshot ? Math.incrementExact(count) : Math.decrementExact(count);
			}
			changed++;
			// The prefix is recorded for every changed key, including zero-delta ones, so it lines
			// up with the binary-search insertion point in lowerBoundKeyOrdinal.
			changedDeltaPrefix[changed] = cumulativeDelta;
		}
		// Arrays are trimmed to the number of distinct keys.
		domainChangeKeys = changed == 0 ? NO_KEYS : Arrays.copyOf(changedKeys, changed);
		domainChangeRuns = changed == 0 ? NO_KEYS : Arrays.copyOf(changedRuns, changed);
		domainCountDeltaPrefix = changed == 0 ? new int[1] : Arrays.copyOf(changedDeltaPrefix, changed + 1);
		domainKeyCount = count;
	}

	/**
	 * Emits exactly one present key per call, using the same unsigned merge and precedence as
	 * RootScanCursor.nextCandidate.
	 */
	private void advanceKeyEnumeration() {
		long baseCount = baseKeys == null ? 0L : baseKeys.keyCount();
		while (true) {
			// Running out of both inputs before the requested ordinal means keyCount disagrees
			// with the merge, which is reported as a broken invariant.
			boolean hasBase = enumerationBaseOrdinal < baseCount;
			boolean hasChange = enumerationChangeIndex < domainChangeKeys.length;
			if (!hasBase && !hasChange) {
				throw new IllegalStateException("key-domain merge ended before ordinal " + (enumeratedOrdinal + 1L));
			}

			if (!hasChange) {
				emitEnumeratedKey(baseKeys.keyAt(enumerationBaseOrdinal++));
				return;
			}

			long changedKey = domainChangeKeys[enumerationChangeIndex];
			long changedRun = domainChangeRuns[enumerationChangeIndex];
			// Base exhausted: tombstoned changes are skipped until a present one appears.
			if (!hasBase) {
				enumerationChangeIndex++;
				if (changedRun > 0L) {
					emitEnumeratedKey(changedKey);
					return;
				}
				continue;
			}

			long baseKey = baseKeys.keyAt(enumerationBaseOrdinal);
			int comparison = Long.compareUnsigned(baseKey, changedKey);
			// The base key sorts first and has no change entry, so it is emitted unchanged.
			if (comparison < 0) {
				enumerationBaseOrdinal++;
				emitEnumeratedKey(baseKey);
				return;
			}
			if (comparison > 0) {
				enumerationChangeIndex++;
				if (changedRun > 0L) {
					emitEnumeratedKey(changedKey);
					return;
				}
				continue;
			}
			// Equal keys: both sides advance and the change decides whether the key is emitted.
			enumerationBaseOrdinal++;
			enumerationChangeIndex++;
			if (changedRun > 0L) {
				emitEnumeratedKey(changedKey);
				return;
			}
		}
	}

	private void emitEnumeratedKey(long key) {
		enumeratedKey = key;
		enumeratedOrdinal++;
	}

	/**
	 * Flipping the sign bit maps unsigned order onto signed order, so Arrays.sort yields unsigned
	 * ascending order after flipping back. Example: 1 becomes MIN_VALUE + 1 and -1 becomes
	 * MAX_VALUE, so -1 sorts last.
	 */
	private static void sortUnsigned(long[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] ^= Long.MIN_VALUE;
		}
		Arrays.sort(values);
		for (int i = 0; i < values.length; i++) {
			values[i] ^= Long.MIN_VALUE;
		}
	}

	/**
	 * The binary search in lowerBound and the first/last reads in orderedIntegerDomain depend on
	 * this order.
	 */
	@Override
	public boolean runsNeighborOrdered() {
		return true;
	}
}

package org.eclipse.rdf4j.sail.lmdb;

import java.util.List;

/**
 * Store policy for one adjacency index family.
 *
 * <p>
 * Implementations supply the store-specific pieces: materializing sealed commit records, merging and folding
 * generations, and reference accounting for bases, overlay lists and generations.
 *
 * @param <B> immutable base representation
 * @param <O> immutable overlay-list representation
 * @param <G> immutable overlay-generation representation
 */
interface AdjacencyIndexOps<B, O, G> {

	/** A built base, its overlays, the revision of the base and the revision applied through. */
	record Candidate<B, O>(B base, O overlays, long baseRevision, long appliedThrough) {
	}

	/** A folded base plus the revision through which overlays were folded into it. */
	record Fold<B>(B base, long foldedThroughRevision) {
	}

	/**
	 * Describes how an overlay list changed: {@code prefixCount} unchanged leading generations, followed by
	 * {@code removedCount} removed and {@code addedCount} added generations. A prefix count of -1 means no change.
	 */
	record Transition(int prefixCount, int removedCount, int addedCount) {
		/**
		 * Prefix count -1 is the only marker for "nothing changed"; removed and added are both
		 * zero.
		 */
		static Transition noChange() {
			return new Transition(-1, 0, 0);
		}

		/**
		 * Every previous generation stays as the prefix and one is added, so 3 generations give
		 * (3, 0, 1).
		 */
		static Transition append(int previousCount) {
			return new Transition(previousCount, 0, 1);
		}

		/**
		 * Prefix 0 means the whole previous list counts as removed and the whole next list as
		 * added.
		 */
		static Transition install(int previousCount, int nextCount) {
			return new Transition(0, previousCount, nextCount);
		}

		/**
		 * Generations [from, toInclusive] collapse into one, so range(2, 4) gives (2, 3, 1);
		 * generations after toInclusive are not counted.
		 */
		static Transition range(int from, int toInclusive) {
			return new Transition(from, toInclusive - from + 1, 1);
		}

		/**
		 * Drops the leading count generations and adds nothing, as after a fold.
		 */
		static Transition prefixRemoval(int count) {
			return new Transition(0, count, 0);
		}
	}

	/** Materializes a sealed commit as one immutable delta. */
	G prepare(AdjacencyCommitLog.Record record, B base, O overlays) throws Exception;

	/**
	 * Builds the first serving base from a snapshot bound to the given retention hold.
	 */
	Candidate<B, O> build(AdjacencyRetentionHold hold) throws Exception;

	/** Whether a sealed commit of {@code sealedBytes} should be prepared inline. */
	default boolean prepareInline(long sealedBytes) {
		// By default no commit is prepared inline, whatever its size.
		return false;
	}

	/** Whether several sealed commits may be prepared together into one generation. */
	default boolean coalesces() {
		return false;
	}

	/** Upper bound on the sealed bytes coalesced into one generation. */
	default long coalesceMaxBytes() {
		return Long.MAX_VALUE;
	}

	/** Materializes several sealed commits as one delta. The default does not support coalescing. */
	default G prepare(List<AdjacencyCommitLog.Record> records, B base, O overlays) throws Exception {
		// An implementation whose coalesces() returns true must override this, or coalesced
		// preparation throws.
		throw new UnsupportedOperationException("coalesced preparation is not supported");
	}

	/** Empty overlay list for a base. */
	O emptyOverlays(B base);

	/** Returns a new immutable list with {@code generation} appended. */
	O append(O overlays, G generation);

	/** Number of overlays in {@code overlays}. */
	int generationCount(O overlays);

	/**
	 * Physical identity of overlay {@code index}, compared by reference between two list versions.
	 */
	Object generationIdentity(O overlays, int index);

	/**
	 * True when overlays {@code [0, count)} are physically identical in both lists, false when either list is shorter.
	 * The default implementation checks every index.
	 */
	default boolean prefixIdentical(O premise, O current, int count) {
		// Checking both lengths first keeps generationIdentity within both lists; a count of 0 is
		// true for any two lists.
		if (generationCount(premise) < count || generationCount(current) < count) {
			return false;
		}
		for (int index = 0; index < count; index++) {
			// Reference comparison: equal-valued but distinct generations count as different.
			if (generationIdentity(premise, index) != generationIdentity(current, index)) {
				return false;
			}
		}
		return true;
	}

	/** Revision covered by the generation at {@code index}. */
	long generationRevisionAt(O overlays, int index);

	/**
	 * Whether {@code overlays} must be split for a snapshot at {@code snapshotRevision}.
	 */
	default boolean splitsSnapshot(O overlays, long snapshotRevision) {
		// The default never asks for a split.
		return false;
	}

	/**
	 * Merges overlays {@code [from, to]}, oldest first, into one generation.
	 */
	G merge(B base, O overlays, int from, int to) throws Exception;

	/**
	 * Returns {@code overlays} with the range {@code [from, to]} replaced by {@code replacement}.
	 */
	O replaceRange(O overlays, int from, int to, G replacement);

	/**
	 * Folds the oldest {@code prefixSize} overlays of {@code overlays} into a new base.
	 */
	Fold<B> fold(B base, O overlays, int prefixSize) throws Exception;

	/** Returns {@code overlays} without its first {@code count} entries. */
	O removePrefix(O overlays, int count);

	/**
	 * Whether two copies of {@code base} fit on the heap for concurrent fold/merge building.
	 */
	boolean secondBaseFits(B base);

	/** Adds one reference to the base. */
	void retainBase(B base);

	/** Releases one reference to the base. */
	void releaseBase(B base);

	/** Adds one reference to an overlay list. */
	void retainOverlays(O snapshot);

	/** Removes one reference from an overlay list. */
	void releaseOverlays(O snapshot);

	/** Releases the references held by a generation. */
	void releaseGeneration(G generation);

	/** Called before a new overlay list is published. */
	default void beforePublish(O previous, O published, Transition transition) {
	}

	/** Called after a new overlay list is published. */
	default void afterPublish(O confirmedPrevious, O published, Transition transition) {
	}

	/** Called after a new state replaced {@code previous}. */
	default void published(AdjacencyState<B, O> previous, AdjacencyState<B, O> published) {
	}

	/** Whether a build failure means the build is unavailable. */
	default boolean buildUnavailable(Throwable failure) {
		// By default a build failure falls into none of the failure categories.
		return false;
	}

	/** Whether a build failure means the build was invalidated. */
	default boolean buildInvalidated(Throwable failure) {
		return false;
	}

	/** Whether a failure is a transient refusal. */
	default boolean transientRefusal(Throwable failure) {
		return false;
	}

	/**
	 * Whether a refused compaction of {@code overlays} should trigger a rebuild.
	 */
	default boolean rebuildOnRefusedCompaction(O overlays) {
		// By default a refused compaction never leads to a rebuild.
		return false;
	}
}

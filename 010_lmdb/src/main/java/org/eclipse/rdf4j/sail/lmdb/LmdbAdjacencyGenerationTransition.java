/*
 * Callers apply a transition to an old and a new overlay set in order: `validate`, then
 * `activateAdditions`, then either `deactivateRemovals` to finish or `rollbackAdditions` to undo.
 * A null overlay set counts as zero generations. A prefix of -1 marks the no-change case, where
 * the counts must match and the activation methods do nothing.
 */
package org.eclipse.rdf4j.sail.lmdb;

/**
 * Describes an overlay replacement as a shared prefix followed by a removed and an added range of generations, and
 * validates, activates and rolls back the changed generations.
 */
final class LmdbAdjacencyGenerationTransition {

	/**
	 * The -1 prefix is a sentinel that only this shared instance uses.
	 */
	private static final LmdbAdjacencyGenerationTransition NO_CHANGE = new LmdbAdjacencyGenerationTransition(-1, 0, 0);

	private final int prefixCount;
	private final int removedCount;
	private final int addedCount;

	private LmdbAdjacencyGenerationTransition(int prefixCount, int removedCount, int addedCount) {
		if (prefixCount < -1 || removedCount < 0 || addedCount < 0) {
			throw new IllegalArgumentException("invalid generation transition range");
		}
		this.prefixCount = prefixCount;
		this.removedCount = removedCount;
		this.addedCount = addedCount;
	}

	static LmdbAdjacencyGenerationTransition noChange() {
		return NO_CHANGE;
	}

	static LmdbAdjacencyGenerationTransition append(int previousCount) {
		return rangeReplacement(previousCount, 0, 1);
	}

	static LmdbAdjacencyGenerationTransition rangeReplacement(int prefixCount, int removedCount, int addedCount) {
		return new LmdbAdjacencyGenerationTransition(prefixCount, removedCount, addedCount);
	}

	static LmdbAdjacencyGenerationTransition prefixRemoval(int removedCount) {
		return rangeReplacement(0, removedCount, 0);
	}

	/**
	 * Replaces every old generation; `closeReset` is the case where nothing is added.
	 */
	static LmdbAdjacencyGenerationTransition rebuildInstall(int oldCount, int newCount) {
		return rangeReplacement(0, oldCount, newCount);
	}

	static LmdbAdjacencyGenerationTransition closeReset(int oldCount) {
		return rebuildInstall(oldCount, 0);
	}

	void validate(LmdbAdjacencyOverlaySet oldOverlays, LmdbAdjacencyOverlaySet newOverlays) {
		int oldCount = generationCount(oldOverlays);
		int newCount = generationCount(newOverlays);
		if (prefixCount < 0) {
			if (oldCount != newCount) {
				throw invalid(oldCount, newCount);
			}
			validateUnchangedBoundaries(oldOverlays, newOverlays, oldCount);
			return;
		}
		// The untouched suffix must have the same length on both sides. For example, old 5, prefix
		// 2, removed 1, added 3 leaves a suffix of 2, so the new count must be 7.
		if (prefixCount > oldCount || prefixCount > newCount || prefixCount + removedCount > oldCount
				|| prefixCount + addedCount > newCount
				|| oldCount - prefixCount - removedCount != newCount - prefixCount - addedCount) {
			throw invalid(oldCount, newCount);
		}
		// Checks only generation identity at the last prefix slot and the first and last suffix
		// slots, not every shared slot. With prefix 0, the index -1 is skipped.
		validateSharedBoundary(oldOverlays, newOverlays, prefixCount - 1, prefixCount - 1);
		int oldSuffixCount = oldCount - prefixCount - removedCount;
		if (oldSuffixCount > 0) {
			validateSharedBoundary(oldOverlays, newOverlays, prefixCount + removedCount,
					prefixCount + addedCount);
			validateSharedBoundary(oldOverlays, newOverlays, oldCount - 1, newCount - 1);
		}
	}

	void activateAdditions(LmdbAdjacencyOverlaySet newOverlays) {
		if (prefixCount < 0) {
			return;
		}
		int activated = 0;
		try {
			// Additions activate in ascending order; a failure deactivates those already
			// activated, in reverse.
			for (; activated < addedCount; activated++) {
				newOverlays.generation(prefixCount + activated).activateCurrent();
			}
		} catch (RuntimeException | Error failure) {
			rollbackAdditions(newOverlays, activated, failure);
			throw failure;
		}
	}

	void rollbackAdditions(LmdbAdjacencyOverlaySet newOverlays) {
		rollbackAdditions(newOverlays, addedCount, null);
	}

	void deactivateRemovals(LmdbAdjacencyOverlaySet oldOverlays) {
		if (prefixCount < 0) {
			return;
		}
		// Removals deactivate from last to first.
		for (int index = removedCount - 1; index >= 0; index--) {
			oldOverlays.generation(prefixCount + index).deactivateCurrent();
		}
	}

	/**
	 * With no original failure, as in an explicit rollback, the first deactivation error is thrown
	 * and stops the loop. Otherwise each error is suppressed onto the failure and the loop
	 * continues.
	 */
	private void rollbackAdditions(LmdbAdjacencyOverlaySet newOverlays, int activated, Throwable failure) {
		for (int index = activated; index > 0;) {
			try {
				newOverlays.generation(prefixCount + --index).deactivateCurrent();
			} catch (RuntimeException | Error rollbackFailure) {
				if (failure == null) {
					throw rollbackFailure;
				}
				failure.addSuppressed(rollbackFailure);
			}
		}
	}

	private static void validateUnchangedBoundaries(LmdbAdjacencyOverlaySet oldOverlays,
			LmdbAdjacencyOverlaySet newOverlays, int count) {
		// The same set instance, or an empty one, shares every boundary trivially.
		if (oldOverlays == newOverlays || count == 0) {
			return;
		}
		validateSharedBoundary(oldOverlays, newOverlays, 0, 0);
		if (count > 1) {
			validateSharedBoundary(oldOverlays, newOverlays, count - 1, count - 1);
		}
	}

	private static void validateSharedBoundary(LmdbAdjacencyOverlaySet oldOverlays,
			LmdbAdjacencyOverlaySet newOverlays, int oldIndex, int newIndex) {
		if (oldIndex >= 0 && oldOverlays.generation(oldIndex) != newOverlays.generation(newIndex)) {
			throw new IllegalStateException("generation transition does not preserve its declared shared boundary");
		}
	}

	private IllegalStateException invalid(int oldCount, int newCount) {
		return new IllegalStateException("generation transition [prefix=" + prefixCount + ", removed=" + removedCount
				+ ", added=" + addedCount + "] cannot transform " + oldCount + " generations into " + newCount);
	}

	private static int generationCount(LmdbAdjacencyOverlaySet overlays) {
		return overlays == null ? 0 : overlays.generationCount();
	}
}

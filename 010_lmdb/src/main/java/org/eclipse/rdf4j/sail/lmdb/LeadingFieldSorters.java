package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;

final class LeadingFieldSorters {

	/**
	 * Inputs up to this length use insertion sort instead of radix passes.
	 */
	private static final int LSD_RADIX_THRESHOLD = 96;

	private LeadingFieldSorters() {
	}

	/**
	 * Stably sorts parallel arrays by their leading field values, moving each statement index along with its value.
	 *
	 * <p>
	 * Short inputs use insertion sort; longer inputs use a byte-wise LSD radix sort that skips bytes on which all
	 * values agree. Scratch arrays must be at least {@code length} long; {@code counts} and {@code offsets} must hold
	 * 256 entries, and {@code counts} is cleared before each counting pass.
	 */
	public static void lsdRadixSort(final int[] statementIndices, final long[] leadingValues, final int length,
			final int[] scratchIndices, final long[] scratchValues, final int[] counts, final int[] offsets) {
		if (length < 2) {
			return;
		}

		// Input that is already sorted costs one scan and no writes.
		if (isSorted(leadingValues, 0, length)) {
			return;
		}

		if (length <= LSD_RADIX_THRESHOLD) {
			unguardedInsertionSort(statementIndices, leadingValues, 0, length);
			return;
		}

		// The OR of each value XORed with the first marks every bit where values differ. For
		// example, 0x0100 and 0x0200 give a spread of 0x0300, so only byte 1 needs a pass.
		long spread = 0L;
		final long base = leadingValues[0];
		for (int i = 1; i < length; i++) {
			spread |= base ^ leadingValues[i];
		}
		if (spread == 0L) {
			return;
		}

		int numPasses = 0;
		for (int b = 0; b < 64; b += 8) {
			if (((spread >>> b) & 0xFFL) != 0L) {
				numPasses++;
			}
		}

		int[] sourceIndices = statementIndices;
		long[] sourceValues = leadingValues;
		int[] destinationIndices = scratchIndices;
		long[] destinationValues = scratchValues;

		// With an odd number of passes, start from the scratch copy so the result ends in the caller's arrays.
		if ((numPasses & 1) != 0) {
			System.arraycopy(statementIndices, 0, scratchIndices, 0, length);
			System.arraycopy(leadingValues, 0, scratchValues, 0, length);
			sourceIndices = scratchIndices;
			sourceValues = scratchValues;
			destinationIndices = statementIndices;
			destinationValues = leadingValues;
		}

		// Passes run from the least to the most significant byte. Each pass is stable, which is
		// what lets later bytes override earlier ones correctly.
		for (int shift = 0; shift < 64; shift += 8) {
			final int byteMask = 0xFF;
			if (((spread >>> shift) & byteMask) == 0L) {
				continue;
			}

			// counts is reused across passes, so it must be zeroed each time. Its length (256)
			// bounds the prefix-sum loop.
			Arrays.fill(counts, 0);
			for (int i = 0; i < length; i++) {
				counts[(int) ((sourceValues[i] >>> shift) & byteMask)]++;
			}

			int offset = 0;
			for (int i = 0; i < counts.length; i++) {
				offsets[i] = offset;
				offset += counts[i];
			}

			// Scanning the source in order keeps equal keys in their prior order, which earlier
			// passes rely on.
			for (int i = 0; i < length; i++) {
				final int bucket = (int) ((sourceValues[i] >>> shift) & byteMask);
				final int target = offsets[bucket]++;
				destinationIndices[target] = sourceIndices[i];
				destinationValues[target] = sourceValues[i];
			}

			// Swap roles so the next pass reads what this pass wrote. After numPasses swaps, the
			// data sits in the caller's arrays.
			final int[] indexSwap = sourceIndices;
			sourceIndices = destinationIndices;
			destinationIndices = indexSwap;

			final long[] valueSwap = sourceValues;
			sourceValues = destinationValues;
			destinationValues = valueSwap;
		}
	}

	/**
	 * Sorts the range [from, to). The minimum placed at from stops the inner loop, so it needs no
	 * lower-bound check.
	 */
	private static void unguardedInsertionSort(final int[] statementIndices, final long[] leadingValues, final int from,
			final int to) {
		if (to - from < 2) {
			return;
		}

		// Move the minimum to the front so it acts as a sentinel for the inner loop.
		int minimumIndex = from;
		long minimumValue = leadingValues[from];
		for (int i = from + 1; i < to; i++) {
			final long value = leadingValues[i];
			// Strict < picks the first of equal minimums, and shifting the others right keeps
			// their order, so the sort stays stable.
			if (value < minimumValue) {
				minimumValue = value;
				minimumIndex = i;
			}
		}

		if (minimumIndex != from) {
			final int statementIndex = statementIndices[minimumIndex];
			for (int i = minimumIndex; i > from; i--) {
				statementIndices[i] = statementIndices[i - 1];
				leadingValues[i] = leadingValues[i - 1];
			}
			statementIndices[from] = statementIndex;
			leadingValues[from] = minimumValue;
		}

		for (int i = from + 1; i < to; i++) {
			final int statementIndex = statementIndices[i];
			final long leadingValue = leadingValues[i];
			int cursor = i;

			// Strict < stops at equal keys, so equal values keep their input order.
			while (leadingValue < leadingValues[cursor - 1]) {
				statementIndices[cursor] = statementIndices[cursor - 1];
				leadingValues[cursor] = leadingValues[cursor - 1];
				cursor--;
			}

			statementIndices[cursor] = statementIndex;
			leadingValues[cursor] = leadingValue;
		}
	}

	private static boolean isSorted(final long[] leadingValues, final int from, final int to) {
		for (int i = from + 1; i < to; i++) {
			if (leadingValues[i - 1] > leadingValues[i]) {
				return false;
			}
		}
		return true;
	}
}

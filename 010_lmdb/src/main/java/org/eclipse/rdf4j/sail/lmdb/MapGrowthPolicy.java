/*
 * Decides when an LMDB memory map must grow and picks the grown size, from a ratio held as a
 * BigDecimal. requiresGrowth first applies the hard check: the projected use plus a fixed
 * 524288-byte reserve must fit. It then applies the soft check, a watermark of ceil(ratio ×
 * mapBytes). grownMapSize and minimumMapSize return page-aligned sizes for which ratio × size is
 * strictly greater than the projected use plus the reserve. The watermark for the most recent map
 * size is cached in one volatile field and recomputed under the instance lock when the map size
 * changes.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Computes map-growth decisions and grown map sizes without Java floating-point rounding.
 */
final class MapGrowthPolicy {

	private final BigDecimal decimalRatio;
	/**
	 * Holds the map size and its watermark in one object, so a single volatile read sees a
	 * matching pair.
	 */
	private volatile SoftWatermark cachedSoftWatermark;

	MapGrowthPolicy(double ratio) {
		if (!Double.isFinite(ratio) || ratio <= 0.0 || ratio >= 1.0) {
			throw new IllegalArgumentException("growth threshold must be finite and strictly between 0.0 and 1.0");
		}
		// BigDecimal.valueOf goes through Double.toString, so 0.9 is stored as exactly 0.9 and not
		// as its binary expansion.
		this.decimalRatio = BigDecimal.valueOf(ratio);
	}

	boolean requiresGrowth(long mapBytes, long occupiedBytes, long projectedBytes) {
		validateUsage(mapBytes, occupiedBytes, projectedBytes);

		if (hardCapacityRequired(mapBytes, occupiedBytes, projectedBytes)) {
			return true;
		}

		long softWatermarkBytes = softWatermarkBytes(mapBytes);
		// When the second test runs, occupiedBytes is below the watermark, so the subtraction
		// cannot go negative and never computes occupied plus projected. Example: map 10,000,000
		// and ratio 0.9 give a watermark of 9,000,000. With occupied 8,000,000 and projected
		// 1,000,000, the hard check leaves 1,000,000 spare and passes, but 1,000,000 >= 1,000,000
		// requires growth.
		return occupiedBytes >= softWatermarkBytes || projectedBytes >= softWatermarkBytes - occupiedBytes;
	}

	/**
	 * @return {@code true} when the projected use does not fit into the map together with the growth reserve
	 */
	boolean hardCapacityRequired(long mapBytes, long occupiedBytes, long projectedBytes) {
		validateUsage(mapBytes, occupiedBytes, projectedBytes);

		if (occupiedBytes >= mapBytes) {
			return true;
		}

		// Only reached when occupied < mapBytes, so remainingBytes is at least 1.
		long remainingBytes = mapBytes - occupiedBytes;
		if (projectedBytes > remainingBytes) {
			return true;
		}

		// Less than 512 KiB left after the projected use counts as a hard shortage.
		return remainingBytes - projectedBytes < 524288L;
	}

	/**
	 * Checks the mandatory growth reserve without forward-projected additional demand.
	 *
	 * @param mapBytes  the active map size in bytes
	 * @param usedBytes bytes currently occupied
	 * @return {@code true} when the occupied bytes plus the reserve stay below the soft watermark
	 */
	boolean retainsGrowthReserve(long mapBytes, long usedBytes) {
		validateUsage(mapBytes, usedBytes, 0L);
		// The comparison is strict, so reaching the watermark exactly does not count as keeping
		// the reserve.
		return LmdbUtil.saturatedAdd(usedBytes, 524288L) < softWatermarkBytes(mapBytes);
	}

	/**
	 * Computes a page-aligned map size under which the projected use plus the reserve stays below the threshold.
	 */
	long grownMapSize(long mapBytes, long pageBytes, long projectedUsedBytes) {
		if (mapBytes <= 0L) {
			throw new IllegalArgumentException("mapBytes must be positive");
		}
		if (pageBytes <= 0L) {
			throw new IllegalArgumentException("pageBytes must be positive");
		}
		if (projectedUsedBytes < 0L) {
			throw new IllegalArgumentException("projectedUsedBytes must not be negative");
		}

		try {
			// Any overflow here or below raises ArithmeticException, which becomes an
			// IllegalArgumentException at the catch.
			long projectedWithReserve = Math.addExact(projectedUsedBytes, 524288L);

			// The map at least doubles. Larger projections are sized directly from the smallest strictly valid
			// map size, using exact decimal arithmetic.
			long doubledMapBytes = alignUpToPage(Math.multiplyExact(mapBytes, 2L), pageBytes);
			// floor(x / ratio) + 1 is the smallest integer n with ratio × n > x. Example: x =
			// 1,000,000 and ratio 0.8 give 1,250,001, which aligns up to 1,253,376 with 4096-byte
			// pages.
			long minimumStrictMapBytes = decimalDivide(projectedWithReserve, RoundingMode.FLOOR).longValueExact();
			minimumStrictMapBytes = Math.addExact(minimumStrictMapBytes, 1L);
			long requiredMapBytes = alignUpToPage(minimumStrictMapBytes, pageBytes);
			long grownMapBytes = Math.max(doubledMapBytes, requiredMapBytes);

			// Checks the strict inequality once more, on the final size taken after the max.
			if (decimalRatio.multiply(BigDecimal.valueOf(grownMapBytes))
					.compareTo(BigDecimal.valueOf(projectedWithReserve)) <= 0) {
				throw new IllegalArgumentException(
						"grown map size cannot leave the projected use below the threshold");
			}

			return grownMapBytes;
		} catch (ArithmeticException e) {
			throw new IllegalArgumentException("grown map size cannot be represented as a page-aligned long", e);
		}
	}

	private BigDecimal decimalDivide(long value, RoundingMode roundingMode) {
		// Scale 0 yields an integer quotient rounded by the given mode.
		return BigDecimal.valueOf(value).divide(decimalRatio, 0, roundingMode);
	}

	/**
	 * Uses the same strict minimum as grownMapSize, but bounds it below by the page-aligned floor
	 * instead of by doubling.
	 */
	long minimumMapSize(long floorBytes, long pageBytes, long projectedUsedBytes) {
		if (floorBytes <= 0L || pageBytes <= 0L || projectedUsedBytes < 0L) {
			throw new IllegalArgumentException("Capacity floor/page must be positive and projected use nonnegative");
		}
		try {
			long withReserve = Math.addExact(projectedUsedBytes, 524288L);
			long strictBytes = Math.addExact(decimalDivide(withReserve, RoundingMode.FLOOR).longValueExact(), 1L);
			return Math.max(alignUpToPage(floorBytes, pageBytes), alignUpToPage(strictBytes, pageBytes));
		} catch (ArithmeticException overflow) {
			throw new IllegalArgumentException("Requested LMDB capacity is not representable as page-aligned bytes",
					overflow);
		}
	}

	/**
	 * Double-checked caching: a volatile fast path first, then a re-read under the lock before
	 * computing.
	 */
	private long softWatermarkBytes(long mapBytes) {
		SoftWatermark cached = cachedSoftWatermark;
		if (cached != null && cached.mapBytes == mapBytes) {
			return cached.watermarkBytes;
		}

		synchronized (this) {
			cached = cachedSoftWatermark;
			if (cached != null && cached.mapBytes == mapBytes) {
				return cached.watermarkBytes;
			}

			long watermarkBytes;
			try {
				// CEILING makes the watermark the smallest integer at or above ratio × mapBytes,
				// so map 10 and ratio 0.25 give 3.
				watermarkBytes = decimalRatio.multiply(BigDecimal.valueOf(mapBytes))
						.setScale(0, RoundingMode.CEILING)
						.longValueExact();
			} catch (ArithmeticException e) {
				throw new IllegalArgumentException("soft map-growth watermark cannot be represented as a long", e);
			}
			cachedSoftWatermark = new SoftWatermark(mapBytes, watermarkBytes);
			return watermarkBytes;
		}
	}

	private static void validateUsage(long mapBytes, long occupiedBytes, long projectedBytes) {
		if (mapBytes <= 0L) {
			throw new IllegalArgumentException("mapBytes must be positive");
		}
		if (occupiedBytes < 0L) {
			throw new IllegalArgumentException("occupiedBytes must not be negative");
		}
		if (projectedBytes < 0L) {
			throw new IllegalArgumentException("projectedBytes must not be negative");
		}
	}

	/**
	 * Example: size 5000 with page 4096 has remainder 904, so 3192 is added to give 8192. Overflow
	 * throws ArithmeticException.
	 */
	private static long alignUpToPage(long size, long pageBytes) {
		long remainder = size % pageBytes;
		return remainder == 0L ? size : Math.addExact(size, pageBytes - remainder);
	}

	private static final class SoftWatermark {
		private final long mapBytes;
		private final long watermarkBytes;

		private SoftWatermark(long mapBytes, long watermarkBytes) {
			this.mapBytes = mapBytes;
			this.watermarkBytes = watermarkBytes;
		}
	}
}

package org.eclipse.rdf4j.sail.lmdb;

import java.util.EnumMap;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exact memory ownership for in-memory adjacency structures.
 *
 * Allocations are represented by {@link Charge}s. Admission either succeeds within {@link #maxBytes()} or is refused;
 * there is no callback-based reclamation path. Bytes are tracked per {@link MemoryKind}.
 */
final class LmdbAdjacencyMemoryAccount {
	private static final long BYTES_PER_MIB = 1024L * 1024L;
	private static final long PROGRESS_LOG_INTERVAL_BYTES = 128L * BYTES_PER_MIB;
	private static final Logger logger = LoggerFactory.getLogger(LmdbAdjacencyMemoryAccount.class);

	enum MemoryKind {
		BASE,
		DELTA,
		/**
		 * Pending live write/rollback overlay retained before its immutable replacement is published.
		 */
		PENDING,
		/**
		 * Extra immutable state retained by publications that are still alive.
		 */
		RETAINED_SNAPSHOT,
		/**
		 * Temporary build counters and work arrays.
		 */
		BUILD_COUNTERS,
		/**
		 * Primitive output allocated by an in-progress build/load and not yet published.
		 */
		BUILD_OUTPUT,
		/**
		 * Primitive output allocated during pending flush preparation.
		 */
		PREPARATION_OUTPUT,
		/**
		 * Primitive output allocated during compaction/consolidation.
		 */
		CONSOLIDATION_OUTPUT,
		JAVA_METADATA,
		/**
		 * Native node-outgoing-predicate membership bitsets.
		 */
		NODE_PREDICATE_NATIVE,
		/**
		 * Node lookup tables and Java wrappers for node-predicate domains.
		 */
		NODE_PREDICATE_JAVA,
		/**
		 * Label-edge count synopses.
		 */
		LABEL_SYNOPSIS,
		/**
		 * Domain-like value synopses.
		 */
		DOMAIN_SYNOPSIS
	}

	private final long maxBytes;
	private final LmdbAdjacencyMemoryAccount parent;
	/**
	 * Every kind is seeded with 0 in the constructor, so get(kind).longValue() never sees null.
	 */
	private final Map<MemoryKind, Long> chargedByKind = new EnumMap<>(MemoryKind.class);
	private long totalChargedBytes;
	private long highWaterBytes;
	private long unpublishedHighWaterBytes;
	private long nextProgressLogBytes = PROGRESS_LOG_INTERVAL_BYTES;
	private long refusedBytes;
	private long refusedCount;
	private MemoryKind refusedKindForTest;

	void refuseKindForTest(MemoryKind kind) {
		refusedKindForTest = kind;
	}

	void clearRefusalForTest() {
		refusedKindForTest = null;
	}

	/**
	 * Byte-ownership ticket returned by {@link #tryCharge(MemoryKind, long)}. Its bytes can be adjusted, reclassified,
	 * split off or transferred; closing it releases the remaining bytes back to the account.
	 */
	static final class Charge implements AutoCloseable {
		private final LmdbAdjacencyMemoryAccount account;
		private MemoryKind kind;
		private long bytes;

		private boolean closed;

		private Charge(LmdbAdjacencyMemoryAccount account, MemoryKind kind, long bytes) {
			this.account = account;
			this.kind = kind;
			this.bytes = bytes;
		}

		synchronized long bytes() {
			return bytes;
		}

		synchronized MemoryKind kind() {
			return kind;
		}

		/**
		 * Growing reserves only the difference. If that is refused, false is returned and the
		 * charge keeps its old size. Shrinking always succeeds.
		 */
		synchronized boolean adjustTo(long newBytes) {
			ensureOpen();
			requireKindAndNonNegative(kind, newBytes);
			if (newBytes > bytes) {
				if (!account.tryReserve(kind, newBytes - bytes)) {
					return false;
				}
			} else if (newBytes < bytes) {
				account.release(kind, bytes - newBytes);
			}
			bytes = newBytes;
			return true;
		}

		synchronized void reclassify(MemoryKind newKind) {
			ensureOpen();
			requireKindAndNonNegative(newKind, bytes);
			if (newKind != kind) {
				account.reclassify(kind, newKind, bytes);
				kind = newKind;
			}
		}

		/**
		 * Moves all bytes of this charge into a new charge with the same account and kind.
		 *
		 * <p>
		 * This closes {@code this} without releasing its bytes.
		 * </p>
		 */
		synchronized Charge transfer() {
			ensureOpen();
			Charge transferred = new Charge(account, kind, bytes);
			bytes = 0L;
			closed = true;
			return transferred;
		}

		/**
		 * Removes {@code splitBytes} from this charge and returns them as an independently closeable charge.
		 *
		 * <p>
		 * The account totals remain unchanged; only the eventual release ownership moves to the returned charge.
		 * </p>
		 */
		synchronized Charge split(long splitBytes) {
			ensureOpen();
			requireKindAndNonNegative(kind, splitBytes);
			if (splitBytes > bytes) {
				throw new IllegalArgumentException(
						"split of " + splitBytes + " bytes exceeds remaining charge of " + bytes);
			}
			// This charge stays open even when it is left at zero bytes.
			bytes -= splitBytes;
			return new Charge(account, kind, splitBytes);
		}

		@Override
		public synchronized void close() {
			if (closed) {
				return;
			}
			if (bytes > 0) {
				account.release(kind, bytes);
				bytes = 0L;
			}
			closed = true;
		}

		private void ensureOpen() {
			if (closed) {
				throw new IllegalStateException(
						"memory charge ownership has already been transferred or released");
			}
		}
	}

	LmdbAdjacencyMemoryAccount(long maxBytes) {
		this(maxBytes, null);
	}

	/**
	 * A maxBytes of 0 refuses every positive reservation, while zero-byte reservations still
	 * succeed.
	 */
	private LmdbAdjacencyMemoryAccount(long maxBytes, LmdbAdjacencyMemoryAccount parent) {
		if (maxBytes < 0) {
			throw new IllegalArgumentException("maxBytes must not be negative: " + maxBytes);
		}
		this.maxBytes = maxBytes;
		this.parent = parent;
		for (MemoryKind kind : MemoryKind.values()) {
			chargedByKind.put(kind, 0L);
		}
	}

	/**
	 * Creates a child budget under this account. A child can spend only its own byte limit, and every successful
	 * reservation in the child is also reserved in all ancestors.
	 */
	LmdbAdjacencyMemoryAccount childBudget(long childMaxBytes) {
		// A child may be given a larger limit than this account, but the parent's remaining room
		// still caps it.
		return new LmdbAdjacencyMemoryAccount(childMaxBytes, this);
	}

	long maxBytes() {
		return maxBytes;
	}

	synchronized void beginProgressLogging() {
		// Skips any boundary already passed. For example, at 300 MiB charged the next log fires at
		// 384 MiB.
		nextProgressLogBytes = nextProgressBoundary(totalChargedBytes);
	}

	synchronized String memoryUsageSummary() {
		return "memoryUsedBytes=" + totalChargedBytes + " (" + mib(totalChargedBytes) + " MiB)" +
				", highWaterBytes=" + highWaterBytes + " (" + mib(highWaterBytes) + " MiB)" +
				", maxBytes=" + maxBytes + " (" + mib(maxBytes) + " MiB)" +
				", byKind=" + nonZeroKindBreakdown();
	}

	/**
	 * Attempts to reserve accounted bytes; returns {@code null} if the reservation is refused.
	 */
	Charge tryCharge(MemoryKind kind, long bytes) {
		return tryReserve(kind, bytes) ? new Charge(this, kind, bytes) : null;
	}

	/**
	 * Wraps bytes already reserved under this kind, for example through tryReserve, without
	 * reserving them again. Only the kind's total is checked, not whether other charges already
	 * own those bytes.
	 */
	synchronized Charge adoptCharge(MemoryKind kind, long bytes) {
		requireKindAndNonNegative(kind, bytes);
		long reserved = chargedByKind.get(kind).longValue();
		if (bytes > reserved) {
			throw new IllegalStateException(
					"adopting " + bytes + " bytes exceeds the " + reserved + " bytes charged to " + kind);
		}
		return new Charge(this, kind, bytes);
	}

	/**
	 * Reserves accounted bytes without creating a {@link Charge}.
	 */
	synchronized boolean tryReserve(MemoryKind kind, long bytes) {
		requireKindAndNonNegative(kind, bytes);
		// The test hook refuses regardless of remaining room and never consults the parent.
		if (refusedKindForTest != null && refusedKindForTest == kind) {
			refusedBytes += bytes;
			refusedCount++;
			return false;
		}
		// addExact throws ArithmeticException rather than letting a huge request wrap to a
		// negative total that would pass the limit check.
		long newTotal = Math.addExact(totalChargedBytes, bytes);
		if (newTotal > maxBytes) {
			refusedBytes = Math.addExact(refusedBytes, bytes);
			refusedCount++;
			return false;
		}
		// The parent is asked before local totals change, so a parent refusal leaves this account
		// untouched apart from its refusal counters. The parent counts the same refusal too. Locks
		// are taken child before parent.
		if (parent != null && !parent.tryReserve(kind, bytes)) {
			refusedBytes = Math.addExact(refusedBytes, bytes);
			refusedCount++;
			return false;
		}
		totalChargedBytes = newTotal;
		chargedByKind.merge(kind, bytes, Math::addExact);
		observeUnpublishedBytes();
		if (newTotal > highWaterBytes) {
			highWaterBytes = newTotal;
		}
		logMilestoneIfNeeded(kind, bytes, newTotal);
		return true;
	}

	/**
	 * Releases must name the kind the bytes were reserved under. An over-release throws before
	 * this account changes. The parent is released for the same kind.
	 */
	synchronized void release(MemoryKind kind, long bytes) {
		requireKindAndNonNegative(kind, bytes);
		long currentKindBytes = chargedByKind.get(kind).longValue();
		if (bytes > currentKindBytes) {
			throw new IllegalStateException(
					"releasing " + bytes + " bytes exceeds the " + currentKindBytes + " bytes charged to " + kind);
		}
		chargedByKind.put(kind, currentKindBytes - bytes);
		totalChargedBytes -= bytes;
		if (parent != null) {
			parent.release(kind, bytes);
		}
	}

	/**
	 * Moves bytes between kinds without changing the total, so the high-water mark stays put while
	 * the unpublished peak can still rise.
	 */
	synchronized void reclassify(MemoryKind fromKind, MemoryKind toKind, long bytes) {
		requireKindAndNonNegative(fromKind, bytes);
		requireKindAndNonNegative(toKind, bytes);
		long fromBytes = chargedByKind.get(fromKind).longValue();
		if (bytes > fromBytes) {
			throw new IllegalStateException(
					"reclassifying " + bytes + " bytes exceeds the " + fromBytes + " bytes charged to " + fromKind);
		}
		chargedByKind.put(fromKind, fromBytes - bytes);
		chargedByKind.merge(toKind, bytes, Math::addExact);
		observeUnpublishedBytes();
		if (parent != null) {
			parent.reclassify(fromKind, toKind, bytes);
		}
	}

	synchronized long chargedBytes(MemoryKind kind) {
		return chargedByKind.get(kind).longValue();
	}

	synchronized long totalChargedBytes() {
		return totalChargedBytes;
	}

	private void observeUnpublishedBytes() {
		// Peak of PENDING plus PREPARATION_OUTPUT together, sampled after reservations and
		// reclassifications but not after releases.
		unpublishedHighWaterBytes = Math.max(
				unpublishedHighWaterBytes,
				chargedByKind.get(MemoryKind.PENDING).longValue() + chargedByKind.get(MemoryKind.PREPARATION_OUTPUT).longValue());
	}

	synchronized long unpublishedHighWaterBytes() {
		return unpublishedHighWaterBytes;
	}

	synchronized long highWaterBytes() {
		return highWaterBytes;
	}

	synchronized long refusedBytes() {
		return refusedBytes;
	}

	synchronized long refusedCount() {
		return refusedCount;
	}

	private static void requireKindAndNonNegative(MemoryKind kind, long bytes) {
		if (kind == null) {
			throw new IllegalArgumentException("kind must not be null");
		}
		if (bytes < 0) {
			throw new IllegalArgumentException("bytes must not be negative: " + bytes);
		}
	}

	private void logMilestoneIfNeeded(MemoryKind kind, long allocationBytes, long newTotalBytes) {
		// The boundary only advances while INFO is enabled. A single allocation logs once even if
		// it crosses several intervals.
		if (!logger.isInfoEnabled() || newTotalBytes < nextProgressLogBytes) {
			return;
		}
		nextProgressLogBytes = nextProgressBoundary(newTotalBytes);
		logger.info(
				"In-memory adjacency structures memory milestone reached: usedBytes={} ({} MiB), maxBytes={} ({} MiB), kind={}, allocationBytes={}, byKind={}",
				newTotalBytes, mib(newTotalBytes), maxBytes, mib(maxBytes), kind, allocationBytes,
				nonZeroKindBreakdown());
	}

	private String nonZeroKindBreakdown() {
		StringJoiner breakdown = new StringJoiner(", ", "{", "}");
		for (MemoryKind kind : MemoryKind.values()) {
			long bytes = chargedByKind.get(kind).longValue();
			if (bytes != 0L) {
				breakdown.add(kind + "=" + bytes);
			}
		}
		return breakdown.toString();
	}

	private static long nextProgressBoundary(long totalChargedBytes) {
		// Next multiple of 128 MiB strictly above the total: both 128 MiB and 200 MiB charged give
		// 256 MiB.
		long nextIntervalIndex = (totalChargedBytes / PROGRESS_LOG_INTERVAL_BYTES) + 1L;
		// Clamped to Long.MAX_VALUE so the multiplication cannot overflow.
		if (nextIntervalIndex > Long.MAX_VALUE / PROGRESS_LOG_INTERVAL_BYTES) {
			return Long.MAX_VALUE;
		}
		return nextIntervalIndex * PROGRESS_LOG_INTERVAL_BYTES;
	}

	private static long mib(long bytes) {
		return bytes / BYTES_PER_MIB;
	}
}

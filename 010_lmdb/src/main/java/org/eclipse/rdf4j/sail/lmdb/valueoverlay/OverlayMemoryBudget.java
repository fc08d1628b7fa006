package org.eclipse.rdf4j.sail.lmdb.valueoverlay;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Accounts for the heap bytes that value overlays hold, as reservations that grow and shrink with their arrays and are
 * refused past the budget's limit.
 */
final class OverlayMemoryBudget {

	/** What a reservation holds memory for. */
	enum Kind {
		WORKSPACE
	}

	private final long limitBytes;
	private final AtomicLong reservedBytes = new AtomicLong();

	private OverlayMemoryBudget(long limitBytes) {
		this.limitBytes = limitBytes;
	}

	/** A budget without a limit, which still counts what is reserved. */
	static OverlayMemoryBudget unbounded() {
		return new OverlayMemoryBudget(Long.MAX_VALUE);
	}

	/** Heap bytes of an array: a 16-byte header and the elements, rounded up to 8 bytes. */
	static long arrayBytes(int length, int elementBytes) {
		return (16L + (long) length * elementBytes + 7L) & ~7L;
	}

	Reservation reserve(Kind kind, long bytes) {
		Reservation reservation = new Reservation(kind);
		reservation.grow(bytes);
		return reservation;
	}

	/** Bytes that a holder took from the budget, given back on close. */
	final class Reservation implements AutoCloseable {

		private final Kind kind;
		private long bytes;
		private boolean closed;

		private Reservation(Kind kind) {
			this.kind = kind;
		}

		void grow(long delta) {
			long total = reservedBytes.addAndGet(delta);
			if (total > limitBytes || total < 0) {
				reservedBytes.addAndGet(-delta);
				throw new IllegalStateException("Value overlay memory budget exhausted for " + kind + ": " + delta
						+ " more bytes refused");
			}
			bytes += delta;
		}

		void shrink(long delta) {
			long released = Math.min(delta, bytes);
			bytes -= released;
			reservedBytes.addAndGet(-released);
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				shrink(bytes);
			}
		}
	}
}

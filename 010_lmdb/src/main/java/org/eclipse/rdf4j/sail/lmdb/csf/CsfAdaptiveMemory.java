package org.eclipse.rdf4j.sail.lmdb.csf;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The heap that CSF pages may spend on optional accelerators (search tables, prefix arrays), which speed up lookups
 * but can always be rebuilt or done without. Claims are granted within a budget, a share of the maximum heap
 * ({@code rdf4j.lmdb.csf.adaptiveMemoryPercent}, default 10), and arrays are only allocated while the heap has room
 * to spare; under pressure callers drop what they hold.
 */
final class CsfAdaptiveMemory {

	private static final long BUDGET_BYTES = Runtime.getRuntime().maxMemory() / 100
			* Math.max(1, Math.min(90, Integer.getInteger("rdf4j.lmdb.csf.adaptiveMemoryPercent", 10)));
	private static final AtomicLong CLAIMED = new AtomicLong();
	private static final AtomicLong PROMOTIONS = new AtomicLong();
	private static final AtomicLong REFUSALS = new AtomicLong();
	private static final AtomicLong RELEASES = new AtomicLong();

	private CsfAdaptiveMemory() {
	}

	static long longArrayBytes(int length) {
		return arrayBytes(length, Long.BYTES);
	}

	static long intArrayBytes(int length) {
		return arrayBytes(length, Integer.BYTES);
	}

	static long shortArrayBytes(int length) {
		return arrayBytes(length, Short.BYTES);
	}

	private static long arrayBytes(int length, int elementBytes) {
		return (16L + (long) length * elementBytes + 7L) & ~7L;
	}

	/** Claims bytes of the budget; gives the claim, or 0 when the budget cannot grant it. */
	static long tryClaim(long bytes) {
		if (bytes <= 0L) {
			return 0L;
		}
		for (;;) {
			long claimed = CLAIMED.get();
			if (claimed + bytes > BUDGET_BYTES) {
				REFUSALS.incrementAndGet();
				return 0L;
			}
			if (CLAIMED.compareAndSet(claimed, claimed + bytes)) {
				return bytes;
			}
		}
	}

	static void releaseClaim(long claim) {
		if (claim > 0L) {
			CLAIMED.addAndGet(-claim);
			RELEASES.incrementAndGet();
		}
	}

	/** True when more than three quarters of the budget are claimed or the heap is nearly full. */
	static boolean underPressure() {
		return CLAIMED.get() > BUDGET_BYTES / 4 * 3 || !heapHasRoom(0L);
	}

	/** Whether an optional object of about {@code bytes} may be allocated now. */
	static boolean admitOptionalObject(long bytes) {
		if (heapHasRoom(bytes)) {
			return true;
		}
		REFUSALS.incrementAndGet();
		return false;
	}

	private static boolean heapHasRoom(long bytes) {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		return used + bytes < runtime.maxMemory() / 10 * 9;
	}

	static void recordPromotion() {
		PROMOTIONS.incrementAndGet();
	}

	static void recordRefusal() {
		REFUSALS.incrementAndGet();
	}

	/** Notes that a holder dropped an accelerator under pressure. */
	static void released() {
		RELEASES.incrementAndGet();
	}

	/** The array itself when it holds {@code length} elements already, else a new one if the heap allows. */
	static long[] tryLongArray(long[] reuse, int length) {
		if (reuse != null && reuse.length >= length) {
			return reuse;
		}
		return admitArray(longArrayBytes(length)) ? new long[length] : null;
	}

	static int[] tryIntArray(int[] reuse, int length) {
		if (reuse != null && reuse.length >= length) {
			return reuse;
		}
		return admitArray(intArrayBytes(length)) ? new int[length] : null;
	}

	static short[] tryShortArray(short[] reuse, int length) {
		if (reuse != null && reuse.length >= length) {
			return reuse;
		}
		return admitArray(shortArrayBytes(length)) ? new short[length] : null;
	}

	static byte[] tryByteArray(byte[] reuse, int length) {
		if (reuse != null && reuse.length >= length) {
			return reuse;
		}
		return admitArray(arrayBytes(length, 1)) ? new byte[length] : null;
	}

	private static boolean admitArray(long bytes) {
		if (!admitOptionalObject(bytes)) {
			return false;
		}
		PROMOTIONS.incrementAndGet();
		return true;
	}
}

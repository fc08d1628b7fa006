/*
 * Implements a bounded key/value cache behind one API, with three storage layouts built on a
 * four-way set-associative table. The constructors pick exactly one layout: the sequence-stamped
 * buckets, the lock-striped key tracker over a map, or the weight-bounded table. Every public
 * method checks which of the three storage fields is non-null and delegates to that layout. Only
 * the lock-based and weighted layouts call the overridable onEntryRemoval and cleanUp hooks, so a
 * subclass always gets one of those two. Keys and values must be non-null in every write path.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.ToLongBiFunction;

import org.eclipse.rdf4j.common.annotation.Experimental;

import sun.misc.Unsafe;

/**
 * Bounded concurrent cache with three 4-way set-associative layouts:
 *
 * <ul>
 * <li>The default layout keeps per-set buckets holding fingerprint tags, a sequence counter and four key/value
 * references. Readers validate what they read against one sequence stamp; writers bump the stamp around their
 * updates. A read that overlaps a write is reported as a miss.
 * <li>The legacy layout, used for subclasses, for non-positive capacities or on request, tracks keys per set under
 * striped locks and keeps the values in a {@link ConcurrentHashMap}.
 * <li>{@link #ConcurrentCache(int, long, ToLongBiFunction)} stores weighted entries containing key, value,
 * hash/generation and computed weight, and additionally bounds the total weight. A per-set rotating cursor picks
 * eviction victims.
 * </ul>
 */
public class ConcurrentCache<K, V> implements LmdbCache<K, V> {

	/**
	 * Capacities above this are rejected, which keeps the rounding to the next power of two (1 <<
	 * 30 at most) within a positive int.
	 */
	private static final int MAX_CAPACITY = 1 << 30;

	/**
	 * Exactly one of these three fields is non-null after construction, and every operation
	 * dispatches on which one it is.
	 */
	private final Storage<K, V> storage;
	private final LegacyStorage<K, V> legacy;
	private final WeightedStorage<K, V> weighted;
	/**
	 * Backing cache used for map operations and for testing.
	 */
	protected final ConcurrentHashMap<K, V> cache;

	/**
	 * Construct a new {@link ConcurrentCache}.
	 *
	 * @param capacity The maximum number of resources allowed in the cache.
	 */
	public ConcurrentCache(int capacity) {
		this(capacity, false);
	}

	/**
	 * Construct a new {@link ConcurrentCache}, optionally using the lock-based implementation.
	 */
	public ConcurrentCache(int capacity, boolean useLegacyStorage) {
		this.weighted = null;
		if (capacity > MAX_CAPACITY) {
			throw new IllegalArgumentException("Capacity exceeds " + MAX_CAPACITY + ": " + capacity);
		}
		// Only the exact class gets the bucket layout; a subclass is sent to the legacy layout,
		// because the bucket layout never calls onEntryRemoval or cleanUp.
		if (capacity > 0 && !useLegacyStorage && getClass() == ConcurrentCache.class) {
			this.storage = new Storage<>(capacity);
			this.legacy = null;
			// The bucket layout keeps its entries in the buckets, so its own code never writes to
			// this map.
			this.cache = new ConcurrentHashMap<>(1);
		} else {
			this.storage = null;
			// With a capacity of zero or less the legacy layout has no slots and behaves as an
			// unbounded map.
			this.legacy = new LegacyStorage<>(capacity, this);
			this.cache = legacy.cache;
		}
	}

	/**
	 * Construct a weighted cache that also bounds the total weight of its live entries to {@code maxBytes}.
	 */
	@Experimental
	public ConcurrentCache(int capacity, long maxBytes, ToLongBiFunction<? super K, ? super V> weigher) {
		if (capacity > MAX_CAPACITY) {
			throw new IllegalArgumentException("Capacity exceeds " + MAX_CAPACITY + ": " + capacity);
		}
		this.storage = null;
		this.legacy = null;
		this.weighted = new WeightedStorage<>(capacity, maxBytes, weigher, this);
		this.cache = weighted.cache;
	}

	int capacity() {
		// For the bucket layout this is the slot count after rounding, so a requested capacity of
		// 10 reports 16.
		return weighted != null ? weighted.capacity() : (storage != null ? storage.setCount * 4 : legacy.keys.length);
	}

	long usedBytes() {
		return weighted == null ? 0L : weighted.usedBytes();
	}

	/**
	 * Get the associated {@link V} for the given {@code key}.
	 */
	@Override
	public V get(Object key) {
		return weighted != null ? weighted.get(key) : (storage != null ? storage.get(key) : legacy.get(key));
	}

	/**
	 * Store {@code value} under {@code key}.
	 */
	public V put(K key, V value) {
		return weighted != null ? weighted.put(key, value)
				: (storage != null ? storage.put(key, value) : legacy.put(key, value));
	}

	/**
	 * Best-effort insert: the default layout gives up instead of retrying when the bucket is being written
	 * concurrently; the other layouts delegate to {@link #put(Object, Object)}.
	 */
	@Override
	public void admit(K key, V value) {
		if (storage != null) {
			// The result of offer is dropped, so in the default layout an insert that meets a busy
			// bucket is silently lost.
			offer(key, value);
		} else {
			put(key, value);
		}
	}

	public boolean offer(K key, V value) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);
		// Non-default layouts return false without storing anything. In the default layout true
		// means the write completed, or the key already held this same value reference.
		return storage != null && storage.offer(key, value);
	}

	/**
	 * Clear the cache.
	 */
	@Override
	public void clear() {
		if (weighted != null) {
			weighted.clear();
		} else if (storage != null) {
			storage.clear();
		} else {
			legacy.clear();
		}
	}

	/**
	 * Handle the removal of an entry from the cache.
	 *
	 * @param key The {@link K} key to be removed.
	 * @return {@code true} if it should be removed, else {@code false}.
	 */
	protected boolean onEntryRemoval(K key) {
		// Returning false vetoes evicting this key. The legacy and weighted layouts then try
		// another victim, or leave the new entry untracked or unstored.
		return true;
	}

	/**
	 * Hook invoked before each write to the lock-based and weighted layouts.
	 *
	 * Defaults to a no-op.
	 */
	protected void cleanUp() {
		// no-op
	}

	int sizeForTesting() {
		return storage != null ? storage.sizeForTesting() : cache.size();
	}

	boolean unsafeForTesting() {
		// True only when the static initializer validated the field-offset path for bucket slot
		// access.
		return storage != null && Storage.Bucket.U != null;
	}

	private static final class Storage<K, V> {

		/**
		 * Sentinel returned when a read or write overlapped an active writer. It can never equal a
		 * stored value, since values are non-null and this object is private.
		 */
		private static final Object RETRY = new Object();
		/**
		 * Gives acquire and CAS access to table slots, so a bucket published by CAS is seen with
		 * the fields written before publication.
		 */
		private static final VarHandle ELEMENT = MethodHandles.arrayElementVarHandle(Bucket[].class);

		private final int setCount;
		private final int setMask;
		private final int setShift;
		/**
		 * Each operation reads this once and works on that array. clear swaps in a new array, so a
		 * write racing with clear may land in the discarded one.
		 */
		private volatile Bucket[] table;

		Storage(int maxEntries) {
			// Rounds the slot count up to a power of two of at least 4. For maxEntries 10: 9 has
			// 28 leading zeros, giving 1 << 4 = 16 slots, 4 sets, setMask 3 and setShift 2.
			int slots = 1 << 32
					- Integer.numberOfLeadingZeros(Math.max(4, maxEntries) - 1);
			this.setCount = slots / 4;
			this.setMask = setCount - 1;
			// Hash bits above the set index form the suffix used for the fingerprint and the
			// preferred slot. This keeps them independent of which set was chosen.
			this.setShift = Integer.numberOfTrailingZeros(setCount);
			this.table = new Bucket[setCount];
		}

		V get(Object key) {
			Objects.requireNonNull(key);
			Bucket[] current = table; // load the table once for coherent reads
			int hash = key.hashCode();
			// Folds the high half into the low half so that the low set-index bits depend on the
			// whole hash code.
			hash ^= hash >>> 16;
			Bucket bucket = (Bucket) ELEMENT.getAcquire(current, hash & setMask);
			if (bucket == null) {
				return null;
			}
			Object result = bucket.tryGet(key, hash >>> setShift);
			// An overlap with a writer is reported as a miss rather than retried.
			return result == RETRY ? null : (V) result;
		}

		V put(K key, V value) {
			Objects.requireNonNull(key);
			Objects.requireNonNull(value);
			Bucket[] current = table; // load the table once for coherent reads
			int hash = key.hashCode();
			hash ^= hash >>> 16;
			int index = hash & setMask;
			Bucket bucket = (Bucket) ELEMENT.getAcquire(current, index);
			if (bucket == null) {
				// The first write to a set creates its bucket.
				return (V) initialize(current, index, key, value, hash);
			}
			Object result = bucket.tryPut(key, value, hash >>> setShift);
			if (result != RETRY) {
				return (V) result;
			}
			// The fast attempt hit an active writer, so putSlow retries until a write succeeds.
			return (V) putSlow(bucket, key, value, hash >>> setShift);
		}

		/**
		 * Fills a private bucket before publishing it, so readers never see it half built. Its seq
		 * starts at 0, which is even, meaning stable. The tag sits in the slot's 16-bit lane; slot
		 * 2 uses bits 32-47.
		 */
		private Object initialize(Bucket[] current, int index, Object key, Object value, int hash) {
			Bucket candidate = new IsolatedBucket();
			int slot = (hash >>> setShift) & 3;
			candidate.set(slot, key, value);
			candidate.tags = Bucket.fingerprint(hash >>> setShift) << (slot * 16);
			candidate.used = 1 << slot;
			Bucket winner = (Bucket) ELEMENT.compareAndExchange(current, index, null, candidate);
			// If another thread installed a bucket first, compareAndExchange returns that bucket
			// and the write is retried into it. Otherwise null means there was no previous value.
			return winner == null ? null : putSlow(winner, key, value, hash >>> setShift);
		}

		/**
		 * A single attempt with no retry. It returns false if another thread publishes the set's
		 * bucket first or the bucket is being written.
		 */
		boolean offer(K key, V value) {
			Bucket[] current = table;
			int hash = key.hashCode();
			hash ^= hash >>> 16;
			int index = hash & setMask;
			Bucket bucket = (Bucket) ELEMENT.getAcquire(current, index);
			if (bucket == null) {
				Bucket candidate = new IsolatedBucket();
				int slot = (hash >>> setShift) & 3;
				candidate.set(slot, key, value);
				candidate.tags = Bucket.fingerprint(hash >>> setShift) << (slot * 16);
				candidate.used = 1 << slot;
				return ELEMENT.compareAndSet(current, index, null, candidate);
			}
			// Passing false returns at once when the stored value is already this reference,
			// without checking the stamp again.
			return bucket.tryWrite(key, value, hash >>> setShift, false) != RETRY;
		}

		private static Object putSlow(Bucket bucket, Object key, Object value, int hash) {
			int failures = 0;
			while (true) {
				Object result = bucket.tryPut(key, value, hash);
				if (result != RETRY) {
					return result;
				}
				pause(failures++);
			}
		}

		/**
		 * Busy-waits for the first 64 failures, then parks for a nanosecond per attempt to give
		 * the CPU back to the writer.
		 */
		private static void pause(int failures) {
			if (failures < 64) {
				Thread.onSpinWait();
			} else {
				LockSupport.parkNanos(1L);
			}
		}

		void clear() {
			// Does not wait for in-flight writers; readers that already loaded the old array keep
			// using it until their call ends.
			this.table = new Bucket[setCount];
		}

		int sizeForTesting() {
			int size = 0;
			for (Bucket bucket : table) {
				if (bucket != null) {
					// Only the low four bits are occupancy; the bits above hold the overwrite
					// cursor.
					size += Integer.bitCount(bucket.used & 0xF);
				}
			}
			return size;
		}

		private static class BucketLeftPadding {
			// Padding before the hot fields so they do not share cache lines with neighbouring objects.
			private byte p000, p001, p002, p003, p004, p005, p006, p007, p008, p009, p010, p011, p012, p013, p014,
					p015, p016, p017, p018, p019, p020, p021, p022, p023, p024, p025, p026, p027, p028, p029, p030,
					p031, p032, p033, p034, p035, p036, p037, p038, p039, p040, p041, p042, p043, p044, p045, p046,
					p047, p048, p049, p050, p051, p052, p053, p054, p055, p056, p057, p058, p059, p060, p061, p062,
					p063, p064, p065, p066, p067, p068, p069, p070, p071, p072, p073, p074, p075, p076, p077, p078,
					p079, p080, p081, p082, p083, p084, p085, p086, p087, p088, p089, p090, p091, p092, p093, p094,
					p095, p096, p097, p098, p099, p100, p101, p102, p103, p104, p105, p106, p107, p108, p109, p110,
					p111, p112, p113, p114, p115, p116, p117, p118, p119, p120, p121, p122, p123, p124, p125, p126,
					p127;
		}

		private static final class IsolatedBucket extends Bucket {
			// Trailing padding so that adjacently allocated buckets do not share cache lines.
			private byte p000, p001, p002, p003, p004, p005, p006, p007, p008, p009, p010, p011, p012, p013, p014,
					p015, p016, p017, p018, p019, p020, p021, p022, p023, p024, p025, p026, p027, p028, p029, p030,
					p031, p032, p033, p034, p035, p036, p037, p038, p039, p040, p041, p042, p043, p044, p045, p046,
					p047, p048, p049, p050, p051, p052, p053, p054, p055, p056, p057, p058, p059, p060, p061, p062,
					p063, p064, p065, p066, p067, p068, p069, p070, p071, p072, p073, p074, p075, p076, p077, p078,
					p079, p080, p081, p082, p083, p084, p085, p086, p087, p088, p089, p090, p091, p092, p093, p094,
					p095, p096, p097, p098, p099, p100, p101, p102, p103, p104, p105, p106, p107, p108, p109, p110,
					p111, p112, p113, p114, p115, p116, p117, p118, p119, p120, p121, p122, p123, p124, p125, p126,
					p127;
		}

		private static class Bucket extends BucketLeftPadding {

			// low 4 bits: occupied slots; bits 4-5: next slot to overwrite once all slots are occupied
			private int used;
			// four 16-bit tags; high bit means occupied, low 15 bits are the key fingerprint
			private long tags;
			// even: stable, odd: writer active
			private volatile long seq;
			/**
			 * Declared in slot order so the Unsafe path can address slot i at a base offset plus i
			 * times the reference size. They are plain fields, and reads are checked against seq
			 * afterwards.
			 */
			private Object k0, k1, k2, k3;
			private Object v0, v1, v2, v3;

			/**
			 * LOW selects the low 15 bits of each of the four 16-bit lanes. Multiplying by ONES
			 * copies a 16-bit value into all four lanes.
			 */
			private static final long LOW = 0x7FFF_7FFF_7FFF_7FFFL;
			private static final long ONES = 0x0001_0001_0001_0001L;
			private static final VarHandle SEQ;
			/**
			 * Null when offsets could not be validated or the property disables it; the
			 * switch-based accessors are then used.
			 */
			private static final Unsafe U;
			private static final long KEY_BASE;
			private static final long VALUE_BASE;
			private static final int REF_SHIFT;

			static {
				try {
					SEQ = MethodHandles.lookup().findVarHandle(Bucket.class, "seq", long.class);
					Unsafe candidate = null;
					long kb = 0;
					long vb = 0;
					long scale = 0;
					try {
						if (!Boolean.getBoolean("rdf4j.cache.disableUnsafe")) {
							Field f = Unsafe.class.getDeclaredField("theUnsafe");
							f.setAccessible(true);
							Unsafe u = (Unsafe) f.get(null);
							kb = u.objectFieldOffset(Bucket.class.getDeclaredField("k0"));
							vb = u.objectFieldOffset(Bucket.class.getDeclaredField("v0"));
							scale = u.objectFieldOffset(Bucket.class.getDeclaredField("k1")) - kb;
							// The reference stride must be 4 or 8 bytes, and every k_i and v_i
							// must sit exactly i strides past k0 and v0.
							boolean valid = scale == 4 || scale == 8;
							for (int i = 0; i < 4; i++) {
								valid &= u.objectFieldOffset(Bucket.class.getDeclaredField("k" + i)) == kb + i * scale;
								valid &= u.objectFieldOffset(Bucket.class.getDeclaredField("v" + i)) == vb + i * scale;
							}
							if (valid) {
								// A write-then-read round trip through the offsets must land in k0
								// and v0 before the Unsafe path is trusted.
								var probe = new Bucket();
								var token = new Object();
								u.putObject(probe, kb, token);
								u.putObject(probe, vb, token);
								if (u.getObject(probe, kb) == token && probe.k0 == token && probe.v0 == token) {
									candidate = u;
								}
							}
						}
					} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
						candidate = null;
					}
					U = candidate;
					KEY_BASE = kb;
					VALUE_BASE = vb;
					// Turns slot into a byte offset by shifting: slot << 2 is slot * 4 and slot <<
					// 3 is slot * 8.
					REF_SHIFT = scale == 4 ? 2 : 3;
				} catch (ReflectiveOperationException e) {
					// Only the seq handle lookup can reach here, since the inner catch absorbs
					// every other reflective failure.
					throw new ExceptionInInitializerError(e);
				}
			}

			/**
			 * Folds the suffix to 15 bits and sets bit 15, so an occupied tag is never zero. For
			 * suffix 0x12345: 0x12345 ^ 0x2 = 0x12347, masked to 0x2347, giving tag 0xA347.
			 */
			static long fingerprint(int suffix) {
				return ((suffix ^ (suffix >>> 15)) & 0x7FFF) | 0x8000L;
			}

			/**
			 * Sets bit 15 of every lane whose 16 bits equal the fingerprint. XOR zeroes matching
			 * lanes, and (x & LOW) + LOW carries into bit 15 only if a low bit is set. An empty
			 * lane has bit 15 clear, so it never matches a fingerprint, which always has bit 15
			 * set.
			 */
			private static long matches(long tags, long fingerprint) {
				long x = tags ^ fingerprint * ONES;
				return ~((x & LOW) + LOW | x | LOW);
			}

			/**
			 * The acquire fence keeps the earlier plain reads of tags, keys and values from moving
			 * past this re-read. An unchanged even stamp means no write began in between.
			 */
			private boolean validate(long stamp) {
				VarHandle.acquireFence();
				return stamp == seq;
			}

			Object tryGet(Object key, int suffix) {
				long stamp = seq;
				// An odd stamp means a writer holds the bucket, so this returns a plain miss at
				// once.
				if ((stamp & 1) != 0) {
					return null;
				}
				long candidates = matches(tags, fingerprint(suffix));
				if (candidates == 0) {
					return null;
				}
				// The lowest set match bit is bit 16*slot+15, so shifting its index right by four
				// gives the slot; bit 47 gives slot 2.
				int slot = Long.numberOfTrailingZeros(candidates) >>> 4;
				Object k = key(slot);
				Object v = value(slot);
				if (!validate(stamp)) {
					return RETRY;
				}
				// The key is compared only after validation, so equals runs on a key/value pair
				// read from one stable state.
				if (key == k || (k != null && key.equals(k))) {
					return v;
				}
				// A 15-bit fingerprint can match more than one lane, so the remaining matches are
				// checked with the lowest bit cleared.
				return getCollision(key, candidates & (candidates - 1), stamp);
			}

			private Object getCollision(Object key, long candidates, long stamp) {
				while (candidates != 0) {
					int slot = Long.numberOfTrailingZeros(candidates) >>> 4;
					Object k = key(slot);
					Object v = value(slot);
					if (!validate(stamp)) {
						return RETRY;
					}
					if (key == k || (k != null && key.equals(k))) {
						return v;
					}
					candidates &= candidates - 1;
				}
				// A miss is trusted only if the bucket stayed unchanged for the whole scan.
				return validate(stamp) ? null : RETRY;
			}

			Object tryPut(Object key, Object value, int suffix) {
				return tryWrite(key, value, suffix, true);
			}

			/**
			 * Returns the previous value, null for a new insert, or RETRY if the bucket was or
			 * became busy.
			 */
			Object tryWrite(Object key, Object value, int suffix, boolean publishSameReference) {
				long stamp = seq;
				if ((stamp & 1) != 0) {
					return RETRY;
				}
				long tag = fingerprint(suffix);
				long candidates = matches(tags, tag);
				if (candidates == 0) {
					return insert(key, value, suffix, tag, stamp);
				}
				int slot = Long.numberOfTrailingZeros(candidates) >>> 4;
				Object k = key(slot);
				Object old = value(slot);
				if (!validate(stamp)) {
					return RETRY;
				}
				if (key == k || (k != null && key.equals(k))) {
					return update(slot, value, old, stamp, publishSameReference);
				}
				return putCollision(key, value, suffix, tag, candidates & (candidates - 1), stamp,
						publishSameReference);
			}

			private Object putCollision(Object key, Object value, int suffix, long tag, long candidates, long stamp,
					boolean publishSameReference) {
				while (candidates != 0) {
					int slot = Long.numberOfTrailingZeros(candidates) >>> 4;
					Object k = key(slot);
					Object old = value(slot);
					if (!validate(stamp)) {
						return RETRY;
					}
					if (key == k || (k != null && key.equals(k))) {
						return update(slot, value, old, stamp, publishSameReference);
					}
					candidates &= candidates - 1;
				}
				return insert(key, value, suffix, tag, stamp);
			}

			private Object update(int slot, Object value, Object old, long stamp, boolean publishSameReference) {
				if (old == value) {
					if (!publishSameReference) {
						return old;
					}
					// The value is unchanged, so nothing is written. A CAS from stamp to stamp
					// succeeds only if no writer ran since the read, which confirms the returned
					// value.
					return SEQ.compareAndSet(this, stamp, stamp) ? old : RETRY;
				}
				// Moving the stamp to odd claims the bucket; losing this CAS means another writer
				// got there first.
				if (!SEQ.compareAndSet(this, stamp, stamp + 1)) {
					return RETRY;
				}
				VarHandle.storeStoreFence();
				try {
					value(slot, value);
				} finally {
					// Runs in finally, so the stamp always returns to an even value and readers
					// and writers are never blocked for good.
					SEQ.setRelease(this, stamp + 2);
				}
				return old;
			}

			private Object insert(Object key, Object value, int suffix, long tag, long stamp) {
				if (!SEQ.compareAndSet(this, stamp, stamp + 1)) {
					return RETRY;
				}
				VarHandle.storeStoreFence();
				try {
					// Free slots are the clear bits among the low four bits of used.
					int free = ~used & 0xF;
					int slot;
					if (free != 0) {
						int preferred = suffix & 3;
						// Rotates the free mask so the first free slot at or after the preferred
						// slot comes out lowest. With used 0101 (free 1010) and preferred 2, the
						// rotated mask is 1010, trailing zeros 1, so slot 3.
						int rotated = ((free | (free << 4)) >>> preferred) & 0xF;
						slot = (preferred + Integer.numberOfTrailingZeros(rotated)) & 3;
						used |= 1 << slot;
					} else {
						// All slots occupied: overwrite the round-robin slot and advance the cursor.
						slot = used >>> 4;
						// Takes the cursor slot and advances the cursor mod 4 while keeping all
						// four occupancy bits. From cursor 3, slot 3 is overwritten and used
						// becomes 0x0F.
						used = (slot + 1 & 3) << 4 | 0xF;
					}
					set(slot, key, value);
					// Clears the slot's old 16-bit lane before OR-ing in the new tag.
					tags = tags & ~(0xFFFFL << (slot * 16)) | (tag << (slot * 16));
					// Reports no previous value even when an existing entry in the slot was
					// overwritten.
					return null;
				} finally {
					SEQ.setRelease(this, stamp + 2);
				}
			}

			private Object key(int slot) {
				if (U != null) {
					return U.getObject(this, KEY_BASE + ((long) slot << REF_SHIFT));
				}
				return switch (slot) {
				case 0 -> k0;
				case 1 -> k1;
				case 2 -> k2;
				default -> k3;
				};
			}

			private Object value(int slot) {
				if (U != null) {
					return U.getObject(this, VALUE_BASE + ((long) slot << REF_SHIFT));
				}
				return switch (slot) {
				case 0 -> v0;
				case 1 -> v1;
				case 2 -> v2;
				default -> v3;
				};
			}

			private void value(int slot, Object value) {
				if (U != null) {
					U.putObject(this, VALUE_BASE + ((long) slot << REF_SHIFT), value);
					return;
				}
				switch (slot) {
				case 0 -> v0 = value;
				case 1 -> v1 = value;
				case 2 -> v2 = value;
				default -> v3 = value;
				}
			}

			private void set(int slot, Object key, Object value) {
				if (U != null) {
					long offset = (long) slot << REF_SHIFT;
					U.putObject(this, KEY_BASE + offset, key);
					U.putObject(this, VALUE_BASE + offset, value);
					return;
				}
				switch (slot) {
				case 0 -> {
					k0 = key;
					v0 = value;
				}
				case 1 -> {
					k1 = key;
					v1 = value;
				}
				case 2 -> {
					k2 = key;
					v2 = value;
				}
				default -> {
					k3 = key;
					v3 = value;
				}
				}
			}
		}
	}

	/**
	 * Records which keys occupy each four-way set, while the values live in a ConcurrentHashMap.
	 * Writes to a set take one of up to 64 striped locks; reads go straight to the map.
	 */
	private static final class LegacyStorage<K, V> {

		private final ConcurrentCache<K, V> owner;
		private static final int WAYS = 4;
		private static final int WAY_MASK = WAYS - 1;
		/**
		 * Bit 2 of a set's policy byte marks that the set's map keys may not all be tracked. Bits
		 * 0-1 hold the round-robin eviction cursor.
		 */
		private static final int UNTRACKED = 1 << 2;
		private static final int MAX_STRIPES = 64;
		private static final int MAX_CAPACITY = 1 << 30;

		private final K[] keys;
		private final int[] hashes;
		private final byte[] policy;
		private final ReentrantLock[] locks;
		private final int setMask;
		private final int setShift;
		private final int lockMask;
		protected final ConcurrentHashMap<K, V> cache;

		@SuppressWarnings("unchecked")
		LegacyStorage(int maxEntries, ConcurrentCache<K, V> owner) {
			this.owner = owner;
			if (maxEntries > MAX_CAPACITY) {
				throw new IllegalArgumentException("Capacity exceeds " + MAX_CAPACITY + ": " + maxEntries);
			}
			this.cache = new ConcurrentHashMap<>(Math.max(1, maxEntries));
			// No slots for a non-positive capacity; put then writes straight to the map with no
			// bound.
			int slots = maxEntries <= 0 ? 0 : nextPowerOfTwo(Math.max(WAYS, maxEntries));
			int sets = slots / WAYS;
			this.keys = (K[]) new Object[slots];
			this.hashes = new int[slots];
			this.policy = new byte[sets];
			this.setMask = sets == 0 ? 0 : sets - 1;
			this.setShift = sets == 0 ? 0 : Integer.numberOfTrailingZeros(sets);

			// Sets is a power of two, so with at most 64 stripes lockMask maps a set to its
			// stripe. Zero sets give zero locks, but put then returns early.
			this.locks = new ReentrantLock[Math.min(MAX_STRIPES, sets)];
			for (int i = 0; i < locks.length; i++) {
				locks[i] = new ReentrantLock();
			}
			this.lockMask = locks.length - 1;
		}

		public V get(Object key) {
			return cache.get(key);
		}

		public V put(K key, V value) {
			Objects.requireNonNull(key);
			Objects.requireNonNull(value);
			// The hook runs before each write, outside the stripe lock.
			cleanUp();
			if (keys.length == 0) {
				return cache.put(key, value);
			}

			int hash = spread(key.hashCode());
			int set = hash & setMask;
			ReentrantLock lock = locks[set & lockMask];
			lock.lock();
			try {
				V previous = cache.put(key, value);
				int state = policy[set];
				// New keys are tracked. Once a set is flagged untracked, existing keys are
				// re-checked too, since the map may hold keys the set does not record.
				if (previous == null || (state & UNTRACKED) != 0) {
					track(key, hash, set, state);
				}
				return previous;
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Returns at once if the key is already recorded, otherwise takes the first empty way from
		 * the preferred one. With all ways full it evicts round-robin from the cursor, skipping
		 * vetoed victims. If all four are vetoed the key stays in the map untracked and the set is
		 * flagged.
		 */
		private void track(K key, int hash, int set, int state) {
			int base = set * WAYS;
			int preferred = (hash >>> setShift) & WAY_MASK;
			int empty = -1;
			for (int i = 0; i < WAYS; i++) {
				int slot = base + ((preferred + i) & WAY_MASK);
				K candidate = keys[slot];
				if (candidate == null) {
					if (empty < 0) {
						empty = slot;
					}
					continue;
				}
				if (hashes[slot] == hash && (key == candidate || key.equals(candidate))) {
					return;
				}
			}

			if (empty >= 0) {
				keys[empty] = key;
				hashes[empty] = hash;
				return;
			}

			int firstVictim = state & WAY_MASK;
			try {
				for (int i = 0; i < WAYS; i++) {
					int offset = (firstVictim + i) & WAY_MASK;
					int slot = base + offset;
					K victim = keys[slot];
					if (onEntryRemoval(victim)) {
						// The victim leaves the map before its slot is reused, so the map stays
						// within the tracked keys for this set.
						cache.remove(victim);
						keys[slot] = key;
						hashes[slot] = hash;
						// Advances the cursor past the evicted way and keeps any existing
						// untracked flag.
						policy[set] = (byte) ((state & UNTRACKED) | ((offset + 1) & WAY_MASK));
						return;
					}
				}
			} catch (RuntimeException | Error failure) {
				// A hook failure flags the set before rethrowing, because the new key is already
				// in the map but not recorded.
				policy[set] = (byte) (state | UNTRACKED);
				throw failure;
			}
			policy[set] = (byte) (state | UNTRACKED);
		}

		public void clear() {
			// Takes every stripe in ascending order and releases in reverse, so no put runs while
			// the map and arrays are reset.
			for (ReentrantLock lock : locks) {
				lock.lock();
			}
			try {
				cache.clear();
				Arrays.fill(keys, null);
				Arrays.fill(policy, (byte) 0);
			} finally {
				for (int i = locks.length - 1; i >= 0; i--) {
					locks[i].unlock();
				}
			}
		}

		protected boolean onEntryRemoval(K k) {
			return owner.onEntryRemoval(k);
		}

		protected void cleanUp() {
			owner.cleanUp();
		}

		private static int spread(int value) {
			return value ^ (value >>> 16);
		}

		private static int nextPowerOfTwo(int capacity) {
			return 1 << (32 - Integer.numberOfLeadingZeros(capacity - 1));
		}
	}

	/**
	 * Adds a byte budget on top of the four-way sets. Writes are serialized on this object, and
	 * reads are lock-free. A generation stamp lets clear invalidate entries that a concurrent
	 * reader may still see.
	 */
	private static final class WeightedStorage<K, V> {
		private final ConcurrentCache<K, V> owner;
		private static final int WAYS = 4;
		private static final float LOAD_FACTOR = 0.75f;

		private final Entry<K, V>[] entries;
		private final int[] nextVictim;
		private final int setMask;
		private final int setShift;
		private final long maxBytes;
		private final ToLongBiFunction<? super K, ? super V> weigher;
		protected final ConcurrentHashMap<K, V> cache;
		/**
		 * Entries from an older generation are treated as absent. clear increments it and skips 0
		 * on wraparound.
		 */
		private volatile long generation = 1;
		/**
		 * Guarded by this object's monitor, like byteVictim and nextVictim.
		 */
		private long usedBytes;
		/**
		 * Global cursor over all slots for weight-driven eviction; it is masked on use, so
		 * overflow only wraps it.
		 */
		private int byteVictim;

		@Experimental
		WeightedStorage(int maxEntries, long maxBytes, ToLongBiFunction<? super K, ? super V> weigher,
				ConcurrentCache<K, V> owner) {
			this.owner = owner;
			if (maxBytes < 0) {
				throw new IllegalArgumentException("maxBytes must not be negative");
			}
			this.maxBytes = maxBytes;
			this.weigher = Objects.requireNonNull(weigher);
			// Sized so the expected entries fit under the 0.75 load factor without resizing.
			this.cache = new ConcurrentHashMap<>((int) (Math.max(1, maxEntries) / LOAD_FACTOR), LOAD_FACTOR);
			if (maxEntries <= 0) {
				this.entries = new Entry[0];
				this.nextVictim = new int[0];
				this.setMask = 0;
				this.setShift = 0;
				return;
			}
			int slots = nextPowerOfTwo(Math.max(WAYS, maxEntries));
			int sets = slots / WAYS;
			this.entries = new Entry[slots];
			this.nextVictim = new int[sets];
			this.setMask = sets - 1;
			this.setShift = Integer.numberOfTrailingZeros(sets);
		}

		public V get(Object key) {
			Objects.requireNonNull(key);
			if (entries.length == 0) {
				return cache.get(key);
			}
			int hash = spread(key.hashCode());
			int base = setBase(hash), preferredOffset = preferredOffset(hash);
			// Read once so the whole scan compares against one generation.
			long currentGeneration = generation;
			for (int i = 0; i < WAYS; i++) {
				Entry<K, V> entry = entries[base + ((preferredOffset + i) & (WAYS - 1))];
				if (entry != null && entry.hash == hash && entry.generation == currentGeneration
						&& sameKey(key, entry.key)) {
					return entry.value;
				}
			}
			// Not found in its set: fall back to the map.
			return cache.get(key);
		}

		int capacity() {
			return entries.length;
		}

		synchronized long usedBytes() {
			return usedBytes;
		}

		public synchronized V put(K key, V value) {
			Objects.requireNonNull(key);
			Objects.requireNonNull(value);
			cleanUp();

			// Read before any change and returned on every path, including those that store
			// nothing.
			V previous = cache.get(key);
			long weight = weigher.applyAsLong(key, value);
			if (weight < 0) {
				throw new IllegalArgumentException("cache entry weight must not be negative");
			}
			// Without slots the value is stored only when the byte budget is unbounded; otherwise
			// the key is dropped.
			if (entries.length == 0) {
				if (maxBytes == Long.MAX_VALUE) {
					return cache.put(key, value);
				}
				cache.remove(key);
				return previous;
			}

			int hash = spread(key.hashCode());
			int setIndex = hash & setMask;
			int base = setIndex * WAYS;
			int preferredOffset = preferredOffset(hash);
			long currentGeneration = generation;
			int emptySlot = -1, matchingSlot = -1;
			for (int i = 0; i < WAYS; i++) {
				int slot = base + ((preferredOffset + i) & (WAYS - 1));
				Entry<K, V> entry = entries[slot];
				if (entry == null) {
					if (emptySlot < 0) {
						emptySlot = slot;
					}
					continue;
				}
				if (entry.hash == hash && entry.generation == currentGeneration && sameKey(key, entry.key)) {
					matchingSlot = slot;
					break;
				}
			}

			if (weight > maxBytes) {
				// An entry heavier than the whole byte budget is never cached.
				if (matchingSlot >= 0) {
					removeSlot(matchingSlot);
				} else {
					cache.remove(key);
				}
				return previous;
			}

			if (matchingSlot >= 0) {
				Entry<K, V> entry = entries[matchingSlot];
				// Only growth needs room: replacing weight 10 with 25 asks for 15 bytes, while a
				// shrink asks for 0 and usedBytes drops by the difference.
				long additional = Math.max(0, weight - entry.weight);
				// The matched slot is excluded, so the entry being replaced is not evicted to make
				// room for itself. If room cannot be made, the old entry is kept.
				if (!makeRoom(additional, matchingSlot)) {
					return previous;
				}
				cache.put(key, value);
				entries[matchingSlot] = new Entry<>(key, value, hash, currentGeneration, weight);
				usedBytes += weight - entry.weight;
				return previous;
			}

			if (emptySlot >= 0) {
				if (!makeRoom(weight, -1)) {
					return previous;
				}
				cache.put(key, value);
				entries[emptySlot] = new Entry<>(key, value, hash, currentGeneration, weight);
				usedBytes += weight;
				return previous;
			}

			// The set is full: victims are tried round-robin from the set's cursor, skipping
			// vetoed keys. If all four are vetoed nothing is stored.
			int firstVictim = nextVictim[setIndex] & (WAYS - 1);
			for (int i = 0; i < WAYS; i++) {
				int offset = (firstVictim + i) & (WAYS - 1);
				int slot = base + offset;
				Entry<K, V> victim = entries[slot];
				if (victim == null || victim.generation != currentGeneration || onEntryRemoval(victim.key)) {
					// A stale-generation victim no longer counts toward usedBytes, so it frees
					// nothing.
					long victimWeight = victim == null || victim.generation != currentGeneration ? 0 : victim.weight;
					// The victim's slot is excluded from makeRoom because removeSlot below frees
					// its weight, so usedBytes changes by weight minus victimWeight.
					if (!makeRoom(Math.max(0, weight - victimWeight), slot)) {
						return previous;
					}
					if (victim != null) {
						removeSlot(slot);
					}
					cache.put(key, value);
					entries[slot] = new Entry<>(key, value, hash, currentGeneration, weight);
					usedBytes += weight;
					nextVictim[setIndex] = (offset + 1) & (WAYS - 1);
					return previous;
				}
			}
			return previous;
		}

		public synchronized void clear() {
			long nextGeneration = generation + 1;
			generation = nextGeneration == 0 ? 1 : nextGeneration;
			cache.clear();
			Arrays.fill(entries, null);
			Arrays.fill(nextVictim, 0);
			usedBytes = 0;
			byteVictim = 0;
		}

		protected boolean onEntryRemoval(K k) {
			return owner.onEntryRemoval(k);
		}

		protected void cleanUp() {
			owner.cleanUp();
		}

		/**
		 * Evicts entries in any set, walking slots with the global cursor. scanned counts
		 * consecutive slots that freed nothing and resets after each eviction. It stops after a
		 * full pass without progress. With maxBytes 100, usedBytes 90 and additional 30, eviction
		 * continues until usedBytes is at most 70.
		 */
		private boolean makeRoom(long additional, int excludedSlot) {
			if (additional <= maxBytes - usedBytes) {
				return true;
			}

			int scanned = 0;
			while (additional > maxBytes - usedBytes && scanned < entries.length) {
				// entries.length is a power of two, so masking keeps the wrapped cursor in range.
				int slot = byteVictim++ & (entries.length - 1);
				if (slot == excludedSlot) {
					scanned++;
					continue;
				}
				Entry<K, V> victim = entries[slot];
				if (victim == null || victim.generation != generation) {
					scanned++;
					continue;
				}
				if (!onEntryRemoval(victim.key)) {
					scanned++;
					continue;
				}
				removeSlot(slot);
				scanned = 0;
			}
			return additional <= maxBytes - usedBytes;
		}

		private void removeSlot(int slot) {
			Entry<K, V> entry = entries[slot];
			entries[slot] = null;
			if (entry != null && entry.generation == generation) {
				// The two-argument remove deletes the mapping only if it still holds this value.
				// The weight is subtracted only for current-generation entries, since clear
				// already zeroed the total for older ones.
				cache.remove(entry.key, entry.value);
				usedBytes -= entry.weight;
			}
		}

		private int setBase(int hash) {
			return (hash & setMask) * WAYS;
		}

		private int preferredOffset(int hash) {
			return (hash >>> setShift) & (WAYS - 1);
		}

		private static int spread(int value) {
			return value ^ (value >>> 16);
		}

		private static boolean sameKey(Object key, Object stored) {
			return key == stored || key.equals(stored);
		}

		private static int nextPowerOfTwo(int capacity) {
			return 1 << (32 - Integer.numberOfLeadingZeros(capacity - 1));
		}

		/**
		 * Entries are replaced, never changed. Final record fields mean a lock-free reader that
		 * sees an Entry reference also sees its fields fully set.
		 */
		private record Entry<K, V>(K key, V value, int hash, long generation, long weight) {
		}
	}

}

/*
 * Maps keys to values in a fixed number of four-entry sets, where a full set overwrites its
 * entries in round-robin order and a write can be dropped when another thread changes the same set
 * first. Each set is an immutable Snapshot held in one array slot. offer builds a replacement
 * Snapshot and installs it with compare-and-set, while get reads the slot with acquire semantics
 * and searches it through 16-bit tags packed into a long. A key written a second time moves into a
 * hot cell, whose value later writes change in place without a new Snapshot. A capacity of zero or
 * below switches to a plain ConcurrentHashMap, and very large capacities split the table into
 * lazily created segments of 1024 sets.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class LossyConcurrentCache<K, V> implements LmdbCache<K, V> {

    /**
     * Each set's snapshot reference sits at its own index, STRIDE array slots from the next, so
     * the other 31 slots of each stride stay null; every array also keeps one spare stride before
     * the first set and one after the last.
     */
    private static final int STRIDE = 32;
    /**
     * Segmented tables hold 2^10 = 1024 sets per segment: the low 10 bits of a set number pick its
     * place in the segment, and the remaining bits pick the segment.
     */
    private static final int SEGMENT_SHIFT = 10;
    private static final int SEGMENT_SETS = 1 << SEGMENT_SHIFT;
    private static final int SEGMENT_MASK = SEGMENT_SETS - 1;
    /**
     * Gives acquire reads and compare-and-set on single Snapshot references inside a table or
     * segment array; SEGMENT does the same for the entries of the outer segment array.
     */
    private static final VarHandle ELEMENT =
            MethodHandles.arrayElementVarHandle(Snapshot[].class);
    private static final VarHandle SEGMENT =
            MethodHandles.arrayElementVarHandle(Snapshot[][].class);

    /**
     * sets is the number of four-entry sets, a power of two or 0 in unbounded mode. mask picks a
     * set from the low hash bits, and shift drops those bits so that the remaining bits form the
     * suffix used for tags and slot preference.
     */
    private final int sets;
    private final int mask;
    private final int shift;
    private final boolean segmented;
    /**
     * Only one of table, segments and unbounded is used, as chosen by the constructor; clear swaps
     * in a fresh instance of that one.
     */
    private volatile Snapshot[] table;
    private volatile Snapshot[][] segments;
    private volatile ConcurrentHashMap<K, V> unbounded;

    public LossyConcurrentCache(int capacity) {
        // Capacities above 2^30 are rejected because the power-of-two rounding below would
        // overflow: 2^30 + 1 would round to 1 << 31, which is negative.
        if (capacity > 1 << 30) {
            throw new IllegalArgumentException("Capacity exceeds " + (1 << 30) + ": " + capacity);
        }
        if (capacity <= 0) {
            shift = 0;
            mask = 0;
            sets = 0;
            segmented = false;
            unbounded = new ConcurrentHashMap<>();
            return;
        }
        // Rounds max(4, capacity) up to a power of two and gives each set four entries. For
        // example, capacity 100 gives 128 slots, 32 sets, mask 31 and shift 5, while capacity 4
        // gives one set with mask 0.
        var slots = 1 << (32 - Integer.numberOfLeadingZeros(Math.max(4, capacity) - 1));
        sets = slots >>> 2;
        mask = sets - 1;
        shift = Integer.numberOfTrailingZeros(sets);
        // The flat table needs (sets + 2) * 32 entries, which exceeds Integer.MAX_VALUE once sets
        // reaches 2^26 (capacity above 2^27); the long operand keeps the product itself from
        // overflowing.
        segmented = (sets + 2L) * STRIDE > Integer.MAX_VALUE;
        if (segmented) {
            // Creates one outer entry per 1024 sets, rounded up; the inner arrays are created by
            // offerSegmented on the first write to them.
            segments = new Snapshot[(sets + SEGMENT_MASK) >>> SEGMENT_SHIFT][];
        } else {
            table = new Snapshot[(sets + 2) * STRIDE];
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        // Null keys are rejected in every mode, including the unbounded map.
        Objects.requireNonNull(key);
        if (sets == 0) {
            return unbounded.get(key);
        }
        if (segmented) {
            return getSegmented(key);
        }
        // The table field is read once into a local, so a concurrent clear cannot mix two arrays
        // within one lookup.
        var current = table;
        var h = key.hashCode();
        // Folds the high 16 bits into the low ones, so the set index, taken from the low bits,
        // also depends on the upper half of the hash.
        h ^= h >>> 16;
        // Set s lives at index (s + 1) * STRIDE, which skips the first spare stride. For example,
        // with mask 31 and a folded hash of 0x1234, set 20 is read at index 672.
        var s = (Snapshot) ELEMENT.getAcquire(current, ((h & mask) + 1) * STRIDE);
        if (s == null) {
            return null;
        }
        // The suffix is the hash bits above the set index; find compares their fingerprint before
        // it checks keys with equals.
        var c = s.find(key, h >>> shift);
        return c == null ? null : (V) c.value();
    }

    @Override
    public void admit(K key, V value) {
        offer(key, value);
    }

    /**
     * Returns false only when the write was dropped: either another thread replaced the set's
     * snapshot between the read and the compare-and-set, or it won the race to create the segment.
     * Otherwise it returns true, including in unbounded mode.
     */
    public boolean offer(K key, V value) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);
        if (sets == 0) {
            unbounded.put(key, value);
            return true;
        }
        if (segmented) {
            return offerSegmented(key, value);
        }
        var current = table;
        var h = key.hashCode();
        h ^= h >>> 16;
        var index = ((h & mask) + 1) * STRIDE;
        var suffix = h >>> shift;
        return offer(current, index, key, value, suffix);
    }

    /**
     * Builds the next snapshot for one set from the snapshot currently at index, then publishes it
     * with a single compare-and-set against that exact old snapshot. A concurrent change to the
     * same set therefore makes this write fail rather than be merged.
     */
    private boolean offer(Snapshot[] current, int index, K key, V value, int suffix) {
        var old = (Snapshot) ELEMENT.getAcquire(current, index);
        var found = old == null ? null : old.find(key, suffix);
        var used = old == null ? 0 : old.used;
        var tags = old == null ? 0L : old.tags;
        Cell cell;
        int slot;
        if (found != null) {
            cell = found;
            // The same value object is already stored. Identity decides this, not equals, so an
            // equal but distinct value still goes on to the update paths.
            if (cell.value() == value) {
                return true;
            }
            // A hot cell is updated in place with a release store, which needs no new snapshot and
            // no compare-and-set, so this path never reports a lost write.
            if (cell instanceof HotCell hot) {
                hot.publish(value);
                return true;
            }
            // A plain cell's second write promotes the key to an IsolatedHotCell in the same slot,
            // keeping its tag unchanged.
            cell = new IsolatedHotCell(cell.key, value);
            slot = old.c0 == found ? 0 : old.c1 == found ? 1 : old.c2 == found ? 2 : 3;
        } else {
            // The low four bits of used mark occupied slots, and bits 4–5 hold the next slot to
            // evict once all four are taken.
            var free = ~used & 15;
            if (free != 0) {
                var preferred = suffix & 3;
                // Finds the first free slot starting at suffix & 3 and wrapping around: free is
                // repeated into eight bits, shifted right by preferred, and its trailing zeros are
                // counted. For example, free 0b0110 with preferred 3 gives (0b01100110 >>> 3) & 15
                // = 0b1100, which has two trailing zeros, so the slot is (3 + 2) & 3 = 1.
                slot = (preferred + Integer.numberOfTrailingZeros(((free | (free << 4)) >>> preferred) & 15)) & 3;
                used |= 1 << slot;
            } else {
                // All four slots are full, so the slot named by the counter is evicted and the
                // counter advances modulo 4. For example, used 0b101111 evicts slot 2 and becomes
                // 0b111111.
                slot = used >>> 4;
                used = (((slot + 1) & 3) << 4) | 15;
            }
            cell = new Cell(key, value);
            // Replaces this slot's 16-bit lane in tags with the new key's fingerprint, dropping
            // the evicted key's tag.
            tags = (tags & ~(65535L << (slot * 16)))
                    | (fingerprint(suffix) << (slot * 16));
        }
        var next = new Snapshot(old, cell, slot, used, tags);
        // Fails if another thread installed a different snapshot here after old was read; the new
        // cell is then dropped.
        return (boolean) ELEMENT.compareAndSet(current, index, old, next);
    }

    @Override
    public void clear() {
        // Drops all entries by replacing the backing structure; a get that has already read the
        // old array may still return its entries.
        if (sets == 0) {
            unbounded = new ConcurrentHashMap<>();
        } else if (segmented) {
            segments = new Snapshot[(sets + SEGMENT_MASK) >>> SEGMENT_SHIFT][];
        } else {
            table = new Snapshot[(sets + 2) * STRIDE];
        }
    }

    /**
     * Counts occupied slots from each snapshot's used bits and skips segments not yet created;
     * under concurrent writes the total is only approximate.
     */
    int sizeForTesting() {
        if (sets == 0) {
            return unbounded.size();
        }
        if (segmented) {
            var n = 0;
            var current = segments;
            for (var i = 0; i < current.length; i++) {
                var segment = (Snapshot[]) SEGMENT.getAcquire(current, i);
                if (segment != null) {
                    n += size(segment);
                }
            }
            return n;
        }
        return size(table);
    }

    @SuppressWarnings("unchecked")
    private V getSegmented(Object key) {
        var current = segments;
        var h = key.hashCode();
        h ^= h >>> 16;
        // The upper bits of the set number choose the segment, and its low 10 bits choose the
        // stride within it. For example, set 5000 is in segment 4 as local set 904, at index 905 *
        // 32.
        var set = h & mask;
        var segment = (Snapshot[]) SEGMENT.getAcquire(current, set >>> SEGMENT_SHIFT);
        if (segment == null) {
            return null;
        }
        var snapshot = (Snapshot) ELEMENT.getAcquire(
                segment, ((set & SEGMENT_MASK) + 1) * STRIDE);
        var cell = snapshot == null ? null : snapshot.find(key, h >>> shift);
        return cell == null ? null : (V) cell.value();
    }

    /**
     * Creates the segment on the first write with compare-and-set. If another thread installs one
     * first, this write is dropped and returns false instead of retrying on the winner's segment.
     */
    private boolean offerSegmented(K key, V value) {
        var current = segments;
        var h = key.hashCode();
        h ^= h >>> 16;
        var set = h & mask;
        var segmentIndex = set >>> SEGMENT_SHIFT;
        var segment = (Snapshot[]) SEGMENT.getAcquire(current, segmentIndex);
        if (segment == null) {
            // Each segment has the same layout as a flat table of 1024 sets, spare strides
            // included.
            segment = new Snapshot[(SEGMENT_SETS + 2) * STRIDE];
            if (!(boolean) SEGMENT.compareAndSet(current, segmentIndex, null, segment)) {
                return false;
            }
        }
        return offer(segment, ((set & SEGMENT_MASK) + 1) * STRIDE, key, value, h >>> shift);
    }

    private static int size(Snapshot[] current) {
        var n = 0;
        // Visits indexes STRIDE through sets * STRIDE, one entry per set, so the spare strides at
        // both ends are skipped.
        for (var i = STRIDE; i < current.length - STRIDE; i += STRIDE) {
            var s = (Snapshot) ELEMENT.getAcquire(current, i);
            if (s != null) {
                // Only the four occupancy bits are counted; the eviction counter in bits 4–5 is
                // masked off.
                n += Integer.bitCount(s.used & 15);
            }
        }
        return n;
    }

    /**
     * Makes a 16-bit tag from the suffix: 15 bits mix its low and high halves, and bit 15 is
     * always set, so no tag equals 0, the value of an empty lane.
     */
    private static long fingerprint(int suffix) {
        return ((suffix ^ (suffix >>> 15)) & 0x7fffL) | 0x8000L;
    }

    /**
     * Holds a key and the value it was stored with. This value never changes, so a plain cell that
     * needs a new value is replaced by a hot cell.
     */
    private static class Cell {
        final Object key;
        private final Object initialValue;

        Cell(Object key, Object value) {
            this.key = key;
            initialValue = value;
        }

        Object value() {
            return initialValue;
        }
    }

    /**
     * Adds 128 byte fields to every cell derived from it; no shown code reads or writes them.
     */
    @SuppressWarnings("unused")
    private static class LeftGuard extends Cell {

        private byte p000;
        private byte p001;
        private byte p002;
        private byte p003;
        private byte p004;
        private byte p005;
        private byte p006;
        private byte p007;
        private byte p008;
        private byte p009;
        private byte p010;
        private byte p011;
        private byte p012;
        private byte p013;
        private byte p014;
        private byte p015;
        private byte p016;
        private byte p017;
        private byte p018;
        private byte p019;
        private byte p020;
        private byte p021;
        private byte p022;
        private byte p023;
        private byte p024;
        private byte p025;
        private byte p026;
        private byte p027;
        private byte p028;
        private byte p029;
        private byte p030;
        private byte p031;
        private byte p032;
        private byte p033;
        private byte p034;
        private byte p035;
        private byte p036;
        private byte p037;
        private byte p038;
        private byte p039;
        private byte p040;
        private byte p041;
        private byte p042;
        private byte p043;
        private byte p044;
        private byte p045;
        private byte p046;
        private byte p047;
        private byte p048;
        private byte p049;
        private byte p050;
        private byte p051;
        private byte p052;
        private byte p053;
        private byte p054;
        private byte p055;
        private byte p056;
        private byte p057;
        private byte p058;
        private byte p059;
        private byte p060;
        private byte p061;
        private byte p062;
        private byte p063;
        private byte p064;
        private byte p065;
        private byte p066;
        private byte p067;
        private byte p068;
        private byte p069;
        private byte p070;
        private byte p071;
        private byte p072;
        private byte p073;
        private byte p074;
        private byte p075;
        private byte p076;
        private byte p077;
        private byte p078;
        private byte p079;
        private byte p080;
        private byte p081;
        private byte p082;
        private byte p083;
        private byte p084;
        private byte p085;
        private byte p086;
        private byte p087;
        private byte p088;
        private byte p089;
        private byte p090;
        private byte p091;
        private byte p092;
        private byte p093;
        private byte p094;
        private byte p095;
        private byte p096;
        private byte p097;
        private byte p098;
        private byte p099;
        private byte p100;
        private byte p101;
        private byte p102;
        private byte p103;
        private byte p104;
        private byte p105;
        private byte p106;
        private byte p107;
        private byte p108;
        private byte p109;
        private byte p110;
        private byte p111;
        private byte p112;
        private byte p113;
        private byte p114;
        private byte p115;
        private byte p116;
        private byte p117;
        private byte p118;
        private byte p119;
        private byte p120;
        private byte p121;
        private byte p122;
        private byte p123;
        private byte p124;
        private byte p125;
        private byte p126;
        private byte p127;

        LeftGuard(Object key, Object value) {
            super(key, value);
        }
    }

    /**
     * A cell whose value lives in its own field that can be overwritten after the cell is shared.
     * super receives null, so initialValue goes unused, and every read and write goes through
     * VALUE with acquire/release ordering.
     */
    private static class HotCell extends LeftGuard {
        private static final VarHandle VALUE;

        static {
            try {
                VALUE = MethodHandles.lookup()
                        .findVarHandle(HotCell.class, "value", Object.class);
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        @SuppressWarnings("unused")
        private Object value;

        HotCell(Object key, Object value) {
            super(key, null);
            this.value = value;
        }

        @Override
        Object value() {
            // Pairs with setRelease in publish, so a reader that sees a new value also sees the
            // writes made before it was published.
            return VALUE.getAcquire(this);
        }

        void publish(Object next) {
            VALUE.setRelease(this, next);
        }
    }

    /**
     * The only hot cell type that offer creates; it adds another 128 unused byte fields on top of
     * HotCell.
     */
    @SuppressWarnings("unused")
    private static final class IsolatedHotCell extends HotCell {

        private byte p000;
        private byte p001;
        private byte p002;
        private byte p003;
        private byte p004;
        private byte p005;
        private byte p006;
        private byte p007;
        private byte p008;
        private byte p009;
        private byte p010;
        private byte p011;
        private byte p012;
        private byte p013;
        private byte p014;
        private byte p015;
        private byte p016;
        private byte p017;
        private byte p018;
        private byte p019;
        private byte p020;
        private byte p021;
        private byte p022;
        private byte p023;
        private byte p024;
        private byte p025;
        private byte p026;
        private byte p027;
        private byte p028;
        private byte p029;
        private byte p030;
        private byte p031;
        private byte p032;
        private byte p033;
        private byte p034;
        private byte p035;
        private byte p036;
        private byte p037;
        private byte p038;
        private byte p039;
        private byte p040;
        private byte p041;
        private byte p042;
        private byte p043;
        private byte p044;
        private byte p045;
        private byte p046;
        private byte p047;
        private byte p048;
        private byte p049;
        private byte p050;
        private byte p051;
        private byte p052;
        private byte p053;
        private byte p054;
        private byte p055;
        private byte p056;
        private byte p057;
        private byte p058;
        private byte p059;
        private byte p060;
        private byte p061;
        private byte p062;
        private byte p063;
        private byte p064;
        private byte p065;
        private byte p066;
        private byte p067;
        private byte p068;
        private byte p069;
        private byte p070;
        private byte p071;
        private byte p072;
        private byte p073;
        private byte p074;
        private byte p075;
        private byte p076;
        private byte p077;
        private byte p078;
        private byte p079;
        private byte p080;
        private byte p081;
        private byte p082;
        private byte p083;
        private byte p084;
        private byte p085;
        private byte p086;
        private byte p087;
        private byte p088;
        private byte p089;
        private byte p090;
        private byte p091;
        private byte p092;
        private byte p093;
        private byte p094;
        private byte p095;
        private byte p096;
        private byte p097;
        private byte p098;
        private byte p099;
        private byte p100;
        private byte p101;
        private byte p102;
        private byte p103;
        private byte p104;
        private byte p105;
        private byte p106;
        private byte p107;
        private byte p108;
        private byte p109;
        private byte p110;
        private byte p111;
        private byte p112;
        private byte p113;
        private byte p114;
        private byte p115;
        private byte p116;
        private byte p117;
        private byte p118;
        private byte p119;
        private byte p120;
        private byte p121;
        private byte p122;
        private byte p123;
        private byte p124;
        private byte p125;
        private byte p126;
        private byte p127;

        IsolatedHotCell(Object key, Object value) {
            super(key, value);
        }
    }

    /**
     * The immutable contents of one set: up to four cells, their occupancy and eviction counter in
     * used, and one 16-bit tag per slot in tags, with slot i in bits 16i to 16i + 15.
     */
    private static final class Snapshot {
        final int used;
        final long tags;
        final Cell c0;
        final Cell c1;
        final Cell c2;
        final Cell c3;

        /**
         * Copies every cell of s except the one at slot, which becomes cell; a null s starts from
         * an empty set.
         */
        Snapshot(Snapshot s, Cell cell, int slot, int used, long tags) {
            this.used = used;
            this.tags = tags;
            c0 = slot == 0 ? cell : s == null ? null : s.c0;
            c1 = slot == 1 ? cell : s == null ? null : s.c1;
            c2 = slot == 2 ? cell : s == null ? null : s.c2;
            c3 = slot == 3 ? cell : s == null ? null : s.c3;
        }

        /**
         * Checks all four tag lanes at once: a lane of x is zero exactly where its stored tag
         * equals the fingerprint. Adding low to a lane's low 15 bits sets bit 15 unless those bits
         * were all zero, and x supplies its own bit 15. After the complement, bit 15 therefore
         * stays set only in fully zero lanes. The sum never exceeds 0xfffe, so no carry reaches
         * the next lane.
         */
        Cell find(Object key, int suffix) {
            final long low = 0x7fff7fff7fff7fffL;
            var x = tags ^ (fingerprint(suffix) * 0x0001000100010001L);
            var candidates = ~((((x & low) + low) | x) | low);
            while (candidates != 0) {
                // Bit 15 of lane i is bit 16i + 15, so the trailing-zero count shifted right by 4
                // gives i.
                var slot = Long.numberOfTrailingZeros(candidates) >>> 4;
                var c = cell(slot);
                // Matching tags can come from different keys, so the key is still compared, first
                // by identity and then with equals.
                if (key == c.key || key.equals(c.key)) {
                    return c;
                }
                // Clears the lowest candidate bit so the next matching lane is tried.
                candidates &= candidates - 1;
            }
            return null;
        }

        Cell cell(int i) {
            return switch (i) {
                case 0 -> c0;
                case 1 -> c1;
                case 2 -> c2;
                default -> c3;
            };
        }
    }
}

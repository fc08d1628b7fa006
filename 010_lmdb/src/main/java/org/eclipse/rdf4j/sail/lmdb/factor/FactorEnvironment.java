package org.eclipse.rdf4j.sail.lmdb.factor;

/**
 * The deferred columns of one factorized row: each slot in {@link #mask()} holds a lane of a borrowed batch
 * instead of a single value, so the row stands for the product of those lanes. A factor records the slots it
 * depends on; a factor that depends on no other factor leads a group of its own.
 */
public final class FactorEnvironment {

	private final BorrowedFactorBatch[] batches;
	private final int[] lanes;
	private final long[] dependencies;
	private long mask;

	public FactorEnvironment(int slots) {
		batches = new BorrowedFactorBatch[slots];
		lanes = new int[slots];
		dependencies = new long[slots];
	}

	/** Defers a slot to a lane of the batch; the dependency mask names the slots the lane was chosen by. */
	public void bind(int slot, BorrowedFactorBatch batch, int lane, long dependencyMask) {
		batches[slot] = batch;
		lanes[slot] = lane;
		dependencies[slot] = dependencyMask;
		mask |= 1L << slot;
	}

	/** Adds the factors of another environment; a dependency mask of -1 keeps each factor's own. */
	public void append(FactorEnvironment other, long dependencyMask) {
		for (long rest = other.mask; rest != 0L; rest &= rest - 1L) {
			int slot = Long.numberOfTrailingZeros(rest);
			bind(slot, other.batches[slot], other.lanes[slot],
					dependencyMask == -1L ? other.dependencies[slot] : dependencyMask);
		}
	}

	/** Drops the factors outside the selection. */
	public void retain(long selection) {
		for (long rest = mask & ~selection; rest != 0L; rest &= rest - 1L) {
			batches[Long.numberOfTrailingZeros(rest)] = null;
		}
		mask &= selection;
	}

	public void clear() {
		for (long rest = mask; rest != 0L; rest &= rest - 1L) {
			batches[Long.numberOfTrailingZeros(rest)] = null;
		}
		mask = 0L;
	}

	public long mask() {
		return mask;
	}

	/** The factors that depend on no other factor of this row. */
	public long groupLeaders() {
		long leaders = 0L;
		for (long rest = mask; rest != 0L; rest &= rest - 1L) {
			int slot = Long.numberOfTrailingZeros(rest);
			if ((dependencies[slot] & mask) == 0L) {
				leaders |= 1L << slot;
			}
		}
		return leaders;
	}

	/** The number of edges of a deferred slot's lane. */
	public long count(int slot) {
		return batches[slot].count(lanes[slot]);
	}

	/** The multiplicity times the counts of the deferred slots in the selection. */
	public long countProduct(long selection, long multiplicity) {
		long product = multiplicity;
		for (long rest = mask & selection; rest != 0L && product != 0L; rest &= rest - 1L) {
			product = Math.multiplyExact(product, count(Long.numberOfTrailingZeros(rest)));
		}
		return product;
	}

	BorrowedFactorBatch batch(int slot) {
		return batches[slot];
	}

	int lane(int slot) {
		return lanes[slot];
	}
}

/*
 * Chooses the merge key in merge. When all children report the same physical index name, rows
 * compare on all four components in that name's order and the name is kept. Otherwise only the
 * component of the requested StatementOrder is compared, under a "merged-" name. next hands out
 * the smallest head and advances its child only on the following call. seekForward moves heads
 * that lie behind a target. Any failure closes every child, and close reports the first close
 * failure with later ones suppressed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.EmptyRecordIterator;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Streams a globally ordered {@link StatementOrder} over several physical LMDB access paths without duplicating or
 * materializing the ranges. Each child already delivers its private order; a priority queue therefore only needs to
 * select the next head. Child-index ordinal is the final tie-breaker so the merged order remains deterministic.
 */
final class OrderedRecordIterator implements RecordIterator {
	/**
	 * Position in this list is the ordinal stored in each Head.
	 */
	private final List<RecordIterator> iterators;
	private final PriorityQueue<Head> heads;
	private final int[] components;
	private final String indexName;
	/**
	 * Head whose row was returned last. It is out of the heap until its child is advanced.
	 */
	private Head pendingAdvance;
	private boolean closed;

	/**
	 * Primes one head per child; children that are empty from the start never enter the heap.
	 */
	private OrderedRecordIterator(List<RecordIterator> iterators, MergeOrder order) {
		this.iterators = iterators;
		this.components = order.components;
		this.indexName = order.indexName;
		heads = new PriorityQueue<>((left, right) -> compare(left, right, components));
		try {
			for (int i = 0; i < iterators.size(); i++) {
				long[] row = iterators.get(i).next();
				if (row != null) {
					heads.add(new Head(i, row));
				}
			}
		} catch (RuntimeException | Error e) {
			closePreserving(e);
			throw e;
		}
	}

	/**
	 * No children gives the shared empty iterator; one child is returned as is, without a merge
	 * wrapper.
	 */
	static RecordIterator merge(List<RecordIterator> iterators, StatementOrder order) {
		if (iterators.isEmpty()) {
			return EmptyRecordIterator.INSTANCE;
		}
		if (iterators.size() == 1) {
			return iterators.getFirst();
		}
		List<RecordIterator> owned = new ArrayList<>(iterators);
		// Until the merged iterator owns the children, a failure closes each of them here; the constructor closes
		// them itself on failure.
		MergeOrder mergeOrder;
		try {
			mergeOrder = mergeOrder(owned, order);
		} catch (RuntimeException | Error e) {
			closeIterators(owned, e);
			throw e;
		}
		return new OrderedRecordIterator(owned, mergeOrder);
	}

	/**
	 * Ids compare unsigned, so an id with the high bit set sorts after every id without it. On
	 * equal keys the lower child ordinal wins.
	 */
	private static int compare(Head left, Head right, int[] components) {
		for (int component : components) {
			int comparison = Long.compareUnsigned(left.row[component], right.row[component]);
			if (comparison != 0) {
				return comparison;
			}
		}
		return Integer.compare(left.ordinal, right.ordinal);
	}

	/**
	 * Example: children all on "spoc" give components {0,1,2,3}; a "spoc" child next to a "posc"
	 * child falls back to the requested order.
	 */
	private static MergeOrder mergeOrder(List<RecordIterator> iterators, StatementOrder fallback) {
		String index = iterators.getFirst().getIndexName();
		for (int i = 1; i < iterators.size(); i++) {
			if (!index.equals(iterators.get(i).getIndexName())) {
				return requestedOrder(fallback);
			}
		}
		if (!isPhysicalIndexName(index)) {
			return requestedOrder(fallback);
		}
		int[] components = new int[4];
		for (int i = 0; i < components.length; i++) {
			components[i] = switch (index.charAt(i)) {
			case 's' -> 0;
			case 'p' -> 1;
			case 'o' -> 2;
			case 'c' -> 3;
			default -> throw new AssertionError(index);
			};
		}
		return new MergeOrder(components, index);
	}

	/**
	 * Example: order O gives components {2} and name "merged-o".
	 */
	private static MergeOrder requestedOrder(StatementOrder order) {
		return new MergeOrder(new int[] { component(order) }, mergedIndexName(order));
	}

	static String mergedIndexName(StatementOrder order) {
		return "merged-" + Character.toLowerCase(order.name().charAt(0));
	}

	/**
	 * True only for a 4-letter permutation of s, p, o and c. Example: "spoc" sets bits 1, 2, 4 and
	 * 8 to 0x0f; "spoo" fails on the repeated bit and "spo" on length.
	 */
	static boolean isPhysicalIndexName(String index) {
		if (index.length() != 4) {
			return false;
		}
		int seen = 0;
		for (int i = 0; i < index.length(); i++) {
			int bit = switch (index.charAt(i)) {
			case 's' -> 1;
			case 'p' -> 2;
			case 'o' -> 4;
			case 'c' -> 8;
			default -> 0;
			};
			if (bit == 0 || (seen & bit) != 0) {
				return false;
			}
			seen |= bit;
		}
		return seen == 0x0f;
	}

	private static int component(StatementOrder order) {
		return switch (order) {
		case S -> 0;
		case P -> 1;
		case O -> 2;
		case C -> 3;
		};
	}

	@Override
	public long[] next() {
		if (closed) {
			return null;
		}
		try {
			if (pendingAdvance != null) {
				// The row returned by the previous call stays valid until this call, so its source is advanced
				// only now, reusing the heap slot.
				Head head = pendingAdvance;
				head.row = iterators.get(head.ordinal).next();
				if (head.row != null) {
					heads.add(head);
				}
				pendingAdvance = null;
			}
			// Closing on exhaustion releases the children at once; later calls return null through
			// the closed flag.
			if (heads.isEmpty()) {
				close();
				return null;
			}
			Head minimum = heads.remove();
			pendingAdvance = minimum;
			return minimum.row;
		} catch (RuntimeException | Error e) {
			closePreserving(e);
			throw e;
		}
	}

	@Override
	public String getIndexName() {
		return indexName;
	}

	@Override
	public boolean seekForward(long subj, long pred, long obj, long context) {
		if (closed) {
			return false;
		}
		try {
			if (pendingAdvance != null) {
				/*
				 * The last returned row is consumed. Its source is advanced to the target, seeking only when that
				 * row lies behind it.
				 */
				Head pending = pendingAdvance;
				pendingAdvance = null;
				// If the consumed row already lies at or past the target, no seek is needed, but
				// refill still reads past it.
				if (compare(pending.row, subj, pred, obj, context) < 0) {
					seekAndRefill(pending, subj, pred, obj, context);
				} else {
					refill(pending, subj, pred, obj, context);
				}
			}
			// Only heads behind the target are sought, so children already at or past it keep
			// their position.
			while (!heads.isEmpty() && compare(heads.peek().row, subj, pred, obj, context) < 0) {
				Head stale = heads.remove();
				seekAndRefill(stale, subj, pred, obj, context);
			}
			if (!heads.isEmpty()) {
				return true;
			}
			close();
			return false;
		} catch (RuntimeException | Error e) {
			// Close every child and rethrow the fault.
			closePreserving(e);
			throw e;
		}
	}

	/**
	 * The child's own seek result is ignored; refill reads the rows that follow and skips any
	 * still behind the target.
	 */
	private void seekAndRefill(Head head, long subj, long pred, long obj, long context) {
		RecordIterator iterator = iterators.get(head.ordinal);
		iterator.seekForward(subj, pred, obj, context);
		refill(head, subj, pred, obj, context);
	}

	private void refill(Head head, long subj, long pred, long obj, long context) {
		RecordIterator iterator = iterators.get(head.ordinal);
		do {
			head.row = iterator.next();
		} while (head.row != null && compare(head.row, subj, pred, obj, context) < 0);
		if (head.row != null) {
			heads.add(head);
		}
	}

	/**
	 * Compares only the merge components, so with a requested-order key a row equal on that one
	 * component counts as reaching the target.
	 */
	private int compare(long[] row, long subj, long pred, long obj, long context) {
		for (int component : components) {
			long target = switch (component) {
			case 0 -> subj;
			case 1 -> pred;
			case 2 -> obj;
			case 3 -> context;
			default -> throw new AssertionError(component);
			};
			int comparison = Long.compareUnsigned(row[component], target);
			if (comparison != 0) {
				return comparison;
			}
		}
		return 0;
	}

	/**
	 * closeOwned only gathers RuntimeException or Error, so the cast cannot fail.
	 */
	@Override
	public void close() {
		Throwable failure = closeOwned(null);
		if (failure instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (failure != null) {
			throw (Error) failure;
		}
	}

	private void closePreserving(Throwable primary) {
		closeOwned(primary);
	}

	/**
	 * The closed flag makes this idempotent; a repeat returns the primary unchanged.
	 */
	private Throwable closeOwned(Throwable primary) {
		if (closed) {
			// `next()` may already have closed the exhausted merge; a later close is redundant.
			return primary;
		}
		closed = true;
		Throwable failure = closeIterators(iterators, primary);
		pendingAdvance = null;
		heads.clear();
		return failure;
	}

	/**
	 * Keeps the primary or first close failure and attaches the rest as suppressed. Every child
	 * gets a close attempt even after a failure.
	 */
	private static Throwable closeIterators(List<RecordIterator> iterators, Throwable primary) {
		Throwable failure = primary;
		for (RecordIterator iterator : iterators) {
			try {
				iterator.close();
			} catch (RuntimeException | Error closeFailure) {
				if (failure == null) {
					failure = closeFailure;
				} else if (failure != closeFailure) {
					/* A throwable cannot suppress itself. */
					failure.addSuppressed(closeFailure);
				}
			}
		}
		return failure;
	}

	private record MergeOrder(int[] components, String indexName) {
	}

	/**
	 * Its row is replaced as its child advances, so each child reuses one Head.
	 */
	private static final class Head {
		private final int ordinal;
		private long[] row;

		private Head(int ordinal, long[] row) {
			this.ordinal = ordinal;
			this.row = row;
		}
	}
}

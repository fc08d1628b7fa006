/*
 * Merges several sorted record iterators into one ordered stream, keeping the current row of each
 * child in a priority queue. The sort key is either all four columns in the order of a shared
 * physical index name such as "spoc", or a single column for the requested StatementOrder when the
 * names differ or are not physical. next returns the smallest head's current row and advances that
 * child only on the following next or seekForward call. Cancellation is checkpointed on each call,
 * and exhaustion or any failure closes all children while preserving the first error.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.EmptyRecordIterator;
import org.eclipse.rdf4j.sail.lmdb.RecordCursorCancellation;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/** Ordered k-way merge of record iterators. */
final class OrderedRecordIterator implements RecordIterator {

	/**
	 * A head's ordinal is its index in this list.
	 */
	private final List<RecordIterator> iterators;
	private final PriorityQueue<Head> heads;
	/**
	 * Column indexes compared in order: 0 is subject, 1 predicate, 2 object and 3 context.
	 */
	private final int[] components;
	private final String indexName;
	private NativeLmdbQuerySource.CursorCancellation cancellation;

	/**
	 * The head whose row was returned last. It stays out of the queue until its child is advanced.
	 */
	private Head pendingAdvance;
	private volatile boolean closed;
	private final RecordCursorCancellation request = RecordCursorCancellation.active();

	private OrderedRecordIterator(List<RecordIterator> iterators, MergeOrder order,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		this.cancellation = cancellation == null ? null : cancellation.forWorker();
		this.iterators = iterators;
		this.components = order.components;
		this.indexName = order.indexName;
		this.heads = new PriorityQueue<>((left, right) -> compare(left, right, components));
		try {
			// Primes the queue with the first row of each child; children that start empty never
			// enter it.
			for (int i = 0; i < iterators.size(); i++) {
				checkpointCancellation();
				long[] next = iterators.get(i).next();
				if (next != null) {
					heads.add(new Head(i, next));
				}
			}
		} catch (RuntimeException | Error primary) {
			closePreserving(primary);
			throw primary;
		}
	}

	static RecordIterator merge(List<RecordIterator> input, StatementOrder order) {
		return merge(input, order, null);
	}

	static RecordIterator merge(List<RecordIterator> input, StatementOrder order,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		// With no inputs the result is empty. A single input is returned as is, without a copy or
		// cancellation wrapping.
		if (input.isEmpty()) {
			return EmptyRecordIterator.INSTANCE;
		}
		if (input.size() == 1) {
			return input.getFirst();
		}
		List<RecordIterator> owned = new ArrayList<>(input);
		MergeOrder mergeOrder;
		try {
			mergeOrder = mergeOrder(owned, order);
		} catch (RuntimeException | Error primary) {
			Throwable failure = primary;
			for (RecordIterator child : owned) {
				failure = KernelRuntime.closeResource(child, failure);
			}
			KernelRuntime.rethrowCloseFailureIfNotPrimary(failure, primary);
			throw primary;
		}
		return new OrderedRecordIterator(owned, mergeOrder, cancellation);
	}

	private static int compare(Head first, Head second, int[] components) {
		for (int component : components) {
			// Unsigned comparison, so an id with the high bit set sorts after every id without it.
			int comparison = Long.compareUnsigned(first.row[component], second.row[component]);
			if (comparison != 0) {
				return comparison;
			}
		}
		// Ties go to the lower ordinal, so equal rows come out in input list order; duplicates are
		// not removed.
		return Integer.compare(first.ordinal, second.ordinal);
	}

	private static MergeOrder mergeOrder(List<RecordIterator> iterators, StatementOrder requestedOrder) {
		// When every child reports the same physical name, its letters give the full key. For
		// example, "posc" yields [1, 2, 0, 3].
		String name = iterators.getFirst().getIndexName();
		for (int i = 1; i < iterators.size(); i++) {
			if (!name.equals(iterators.get(i).getIndexName())) {
				return requestedOrder(requestedOrder);
			}
		}
		if (!isPhysicalIndexName(name)) {
			return requestedOrder(requestedOrder);
		}
		int[] components = new int[4];
		for (int i = 0; i < components.length; i++) {
			components[i] = switch (name.charAt(i)) {
				case 's' -> 0;
				case 'p' -> 1;
				case 'o' -> 2;
				case 'c' -> 3;
				default -> throw new AssertionError(name);
			};
		}
		return new MergeOrder(components, name);
	}

	private static MergeOrder requestedOrder(StatementOrder order) {
		// One-column key. For example, order O gives components [2] and the name "merged-o".
		return new MergeOrder(new int[] { component(order) }, mergedIndexName(order));
	}

	static String mergedIndexName(StatementOrder order) {
		return "merged-" + Character.toLowerCase(order.name().charAt(0));
	}

	/** True only for a four-letter permutation of s, p, o and c. */
	static boolean isPhysicalIndexName(String name) {
		// Examples: "spoc" passes; "spos" fails at the repeated s; "spo" fails on length.
		if (name.length() != 4) {
			return false;
		}
		int seen = 0;
		for (int i = 0; i < name.length(); i++) {
			int bit = switch (name.charAt(i)) {
				case 's' -> 0b0001;
				case 'p' -> 0b0010;
				case 'o' -> 0b0100;
				case 'c' -> 0b1000;
				default -> 0;
			};
			if (bit == 0 || (seen & bit) != 0) {
				return false;
			}
			seen |= bit;
		}
		return seen == 0b1111;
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
	public boolean requestCancellation() {
		// Only the first successful request forwards cancellation to the children.
		if (!request.request()) {
			return false;
		}
		for (RecordIterator child : iterators) {
			CooperativeCancellation.forward(child);
		}
		return true;
	}

	@Override
	public long[] next() {
		if (closed) {
			return null;
		}
		try {
			enterCancellation();
			// Advances the child whose row was returned last; a child that runs dry drops out of
			// the merge.
			if (pendingAdvance != null) {
				pendingAdvance.row = iterators.get(pendingAdvance.ordinal).next();
				if (pendingAdvance.row != null) {
					heads.add(pendingAdvance);
				}
				pendingAdvance = null;
			}
			// Once every child is drained, exhaustion is sealed, one last checkpoint runs, and the
			// iterator closes itself, so later calls return null.
			if (heads.isEmpty()) {
				request.sealExhaustion();
				checkpointCancellation();
				close();
				return null;
			}
			checkpointCancellation();
			Head head = heads.remove();
			pendingAdvance = head;
			return head.row;
		} catch (RuntimeException | Error primary) {
			closePreserving(primary);
			throw primary;
		}
	}

	@Override
	public String getIndexName() {
		return indexName;
	}

	@Override
	public boolean seekForward(long targetS, long targetP, long targetO, long targetC) {
		if (closed) {
			return false;
		}
		try {
			enterCancellation();
			if (pendingAdvance != null) {
				Head pending = pendingAdvance;
				pendingAdvance = null;
				// The pending row was already returned. If it is before the target, the child
				// seeks first; otherwise refill only reads past it.
				if (compare(pending.row, targetS, targetP, targetO, targetC) < 0) {
					seekAndRefill(pending, targetS, targetP, targetO, targetC);
				} else {
					refill(pending, targetS, targetP, targetO, targetC);
				}
			}
			// Heads that are still below the target are removed, seeked and refilled until the
			// smallest head reaches the target.
			while (!heads.isEmpty() &&
					compare(heads.peek().row, targetS, targetP, targetO, targetC) < 0) {
				Head stale = heads.remove();
				seekAndRefill(stale, targetS, targetP, targetO, targetC);
			}
			if (heads.isEmpty()) {
				request.sealExhaustion();
				checkpointCancellation();
				close();
				return false;
			}
			checkpointCancellation();
			return true;
		} catch (RuntimeException | Error primary) {
			closePreserving(primary);
			throw primary;
		}
	}

	private void seekAndRefill(Head head,
			long targetS, long targetP, long targetO, long targetC) {
		RecordIterator iterator = iterators.get(head.ordinal);
		iterator.seekForward(targetS, targetP, targetO, targetC);
		refill(head, targetS, targetP, targetO, targetC);
	}

	/**
	 * Reads rows until one reaches the target or the child ends, and puts a surviving head back in
	 * the queue. Cancellation is checked on reads 0, 1024, 2048 and so on.
	 */
	private void refill(Head head,
			long targetS, long targetP, long targetO, long targetC) {
		RecordIterator iterator = iterators.get(head.ordinal);
		int consumed = 0;
		do {
			if ((consumed++ & 1023) == 0) {
				checkpointCancellation();
			}
			head.row = iterator.next();
		} while (head.row != null && compare(head.row, targetS, targetP, targetO, targetC) < 0);
		if (head.row != null) {
			heads.add(head);
		}
	}

	/**
	 * Refreshes the worker view of the cancellation on each public call before checking it.
	 */
	private void enterCancellation() {
		if (cancellation != null) {
			cancellation = cancellation.forWorker();
		}
		checkpointCancellation();
	}

	private void checkpointCancellation() {
		request.checkpoint(cancellation);
	}

	/**
	 * Compares only the merge-key columns. For a "merged-o" key, just the object id is compared
	 * with targetO.
	 */
	private int compare(long[] row, long targetS, long targetP, long targetO, long targetC) {
		for (int component : components) {
			long target = switch (component) {
				case 0 -> targetS;
				case 1 -> targetP;
				case 2 -> targetO;
				case 3 -> targetC;
				default -> throw new AssertionError(component);
			};
			int comparison = Long.compareUnsigned(row[component], target);
			if (comparison != 0) {
				return comparison;
			}
		}
		return 0;
	}

	@Override
	public void close() {
		// Rethrows any failure raised while closing the children.
		Throwable failure = closeOwned(null);
		if (failure instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (failure != null) {
			throw (Error) failure;
		}
	}

	private void closePreserving(Throwable primary) {
		KernelRuntime.rethrowCloseFailureIfNotPrimary(closeOwned(primary), primary);
	}

	private Throwable closeOwned(Throwable primary) {
		// Repeated closes do nothing and return the given primary unchanged.
		if (closed) {
			return primary;
		}
		request.close();
		closed = true;
		Throwable failure = closeIterators(iterators, primary);
		pendingAdvance = null;
		heads.clear();
		return failure;
	}

	/** Closes every child iterator and returns the resulting failure, if any. */
	private static Throwable closeIterators(List<RecordIterator> iterators, Throwable primary) {
		Throwable failure = primary;
		for (RecordIterator iterator : iterators) {
			failure = KernelRuntime.closeResource(iterator, failure);
		}
		return failure;
	}

	private record MergeOrder(int[] components, String indexName) {
	}

	/**
	 * The ordinal is fixed, and row is overwritten in place as the child advances.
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

/*
 * Joins each left solution against right-side rows that are read once, kept, and replayed for
 * every left row. On the first call, getNextElement builds a ReplayResources holder that owns the
 * right iteration and a row store, then streams the left rows. For each left row it pulls
 * candidate right rows, merges compatible bindings and filters them by the condition; a left join
 * also emits a left row that had no match. lifecycleLock guards publication of leftIter,
 * activeIteration and replay against requestCancellation, which may run on another thread and is
 * forwarded to whichever iteration is being read. Closing, on request or after a failure, releases
 * the left iteration, the right iteration, the row store and the collection factory, attaching
 * later failures as suppressed exceptions.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.eclipse.rdf4j.collection.factory.api.BindingSetCompatibilityIndex;
import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.collection.factory.impl.DefaultCollectionFactory;
import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

/**
 * Experimental join that materializes the right-hand side and replays it for every left solution.
 * <p>
 * By default, right rows are read lazily while the left side is streamed and are retained in a map obtained from the
 * collection factory. When experimental query optimizations are enabled, the right side is drained completely into a
 * binding-set compatibility index before the left side is evaluated, and candidate rows are looked up in that index.
 */
@Experimental
public class MaterializedReplayJoinIterator extends LookAheadIteration<BindingSet>
		implements CooperativeCancellation {

	private final QueryEvaluationStep left;
	private final QueryEvaluationStep right;
	private final QueryValueEvaluationStep condition;
	private final BindingSet bindings;
	private final boolean leftJoin;
	/**
	 * Handed to the compatibility index in indexed mode; the lazy map path ignores it.
	 */
	private final List<String> sharedBindingNames;
	private final Supplier<CollectionFactory> collectionFactorySupplier;
	/**
	 * Taken from the execution policy: when true, the whole right side is drained into the index
	 * before the left side is evaluated.
	 */
	private final boolean indexedReplay;

	private final Object lifecycleLock = new Object();
	private volatile CloseableIteration<BindingSet> leftIter;
	/**
	 * The iteration currently being read, either left or right, so that requestCancellation can
	 * forward the request to it while a hasNext call blocks.
	 */
	private volatile CloseableIteration<?> activeIteration;
	private volatile ReplayResources replay;
	/**
	 * currentLeft, candidateRows and currentLeftMatched are used by the consuming thread and reset
	 * by closeOwnedResources.
	 */
	private BindingSet currentLeft;
	private Iterator<BindingSet> candidateRows;
	private boolean currentLeftMatched;
	private volatile boolean cancellationRequested;
	/**
	 * Once set, requestCancellation no longer closes directly; it only sets the flag and forwards
	 * the request.
	 */
	private boolean evaluationStarted;

	public MaterializedReplayJoinIterator(
			QueryEvaluationStep left,
			QueryEvaluationStep right,
			QueryValueEvaluationStep condition,
			BindingSet bindings,
			boolean leftJoin) {
		// No shared binding names, and a new DefaultCollectionFactory for each supplier call.
		this(left, right, condition, bindings, leftJoin, List.of(), DefaultCollectionFactory::new);
	}

	public MaterializedReplayJoinIterator(
			QueryEvaluationStep left,
			QueryEvaluationStep right,
			QueryValueEvaluationStep condition,
			BindingSet bindings,
			boolean leftJoin,
			List<String> sharedBindingNames,
			Supplier<CollectionFactory> collectionFactorySupplier) {
		this(left, right, condition, bindings, leftJoin, sharedBindingNames, collectionFactorySupplier,
				QueryExecutionPolicy.DEFAULT);
	}

	public MaterializedReplayJoinIterator(
			QueryEvaluationStep left,
			QueryEvaluationStep right,
			QueryValueEvaluationStep condition,
			BindingSet bindings,
			boolean leftJoin,
			List<String> sharedBindingNames,
			Supplier<CollectionFactory> collectionFactorySupplier,
			QueryExecutionPolicy policy) {
		this.left = left;
		this.right = right;
		this.condition = condition;
		this.bindings = bindings;
		this.leftJoin = leftJoin;
		this.sharedBindingNames = List.copyOf(sharedBindingNames);
		this.collectionFactorySupplier = collectionFactorySupplier;
		this.indexedReplay = policy.experimentalQueryOptimizations();
	}

	@Override
	protected BindingSet getNextElement() {
		try {
			// replay is null before the first call and again after closing; in the second case
			// cancellationRequested is already set, so stopIfCancelled ends iteration.
			if (replay == null) {
				synchronized (lifecycleLock) {
					evaluationStarted = true;
				}
				if (stopIfCancelled()) {
					return null;
				}
				initialize();
				// initialize returns without setting replay if cancellation arrived during setup.
				if (replay == null || stopIfCancelled()) {
					return null;
				}
			}

			while (true) {
				if (stopIfCancelled()) {
					return null;
				}
				if (currentLeft == null) {
					publishActive(leftIter);
					boolean hasLeft = leftIter.hasNext();
					if (stopIfCancelled()) {
						return null;
					}
					if (!hasLeft) {
						// In lazy mode the remaining right rows are read without being kept, so
						// the right side runs to exhaustion and is closed; in indexed mode it is
						// already exhausted and this returns at once.
						replay.drain(false);
						return null;
					}
					BindingSet nextLeft = leftIter.next();
					if (stopIfCancelled()) {
						return null;
					}
					currentLeft = nextLeft;
					// Indexed mode asks the index for candidates; lazy mode replays stored rows
					// first and then reads further right rows on demand.
					candidateRows = replay.candidateRows(currentLeft);
					currentLeftMatched = false;
				}

				while (candidateRows.hasNext()) {
					if (stopIfCancelled()) {
						return null;
					}
					BindingSet right = candidateRows.next();
					if (stopIfCancelled()) {
						return null;
					}
					BindingSet merged = merge(currentLeft, right);
					if (merged == null) {
						continue;
					}
					if (condition != null) {
						if (stopIfCancelled()) {
							return null;
						}
						// An evaluation error counts as false, so the merged row is skipped.
						boolean keep = conditionHolds(merged);
						if (stopIfCancelled()) {
							return null;
						}
						if (!keep) {
							continue;
						}
					}
					if (stopIfCancelled()) {
						return null;
					}
					currentLeftMatched = true;
					return merged;
				}

				// A left row with no surviving candidate is emitted once, unchanged, for a left
				// join and dropped for an inner join.
				BindingSet unmatched = leftJoin && !currentLeftMatched ? currentLeft : null;
				currentLeft = null;
				candidateRows = null;
				if (unmatched != null) {
					if (stopIfCancelled()) {
						return null;
					}
					return unmatched;
				}
			}
		} catch (RuntimeException | Error t) {
			// Resources are closed with t as the primary failure, so close errors are added to it
			// as suppressed before it is rethrown.
			closeAfterFailure(t);
			throw t;
		}
	}

	private void initialize() {
		if (stopIfCancelled()) {
			return;
		}
		ReplayResources resources = new ReplayResources(collectionFactorySupplier.get(), sharedBindingNames,
				indexedReplay);
		// Becomes true once replay is published; ownership then moves to closeOwnedResources, and
		// the finally block stops closing the resources itself.
		boolean published = false;
		Throwable original = null;
		try {
			if (stopIfCancelled()) {
				return;
			}
			CloseableIteration<BindingSet> rightIter = right.evaluate(bindings);
			resources.rightIter = rightIter;
			// The right iteration is published as active so that a cancellation request can reach
			// it while it is being drained.
			if (indexedReplay) {
				if (!publishActive(rightIter)) {
					return;
				}
				try {
					if (stopIfCancelled()) {
						return;
					}
					resources.drain(true);
				} finally {
					detachActive(rightIter);
				}
			}
			if (stopIfCancelled() || !publishResources(resources)) {
				return;
			}
			published = true;
			CloseableIteration<BindingSet> left = this.left.evaluate(bindings);
			// If cancellation won the race, no field holds the new left iteration, so it must be
			// closed here before close() releases the published replay.
			if (!publishLeft(left)) {
				try {
					closeUnpublished(left);
				} catch (RuntimeException | Error closeFailure) {
					closeAfterFailure(closeFailure);
					throw closeFailure;
				}
				close();
				return;
			}
			if (stopIfCancelled()) {
				return;
			}
		} catch (RuntimeException | Error t) {
			original = t;
			throw t;
		} finally {
			// If the resources were never published, they are closed here; with a pending
			// exception any close failure is suppressed into it, otherwise it is thrown.
			if (!published) {
				Throwable closeFailure = resources.close(original);
				if (original == null) {
					throwCloseFailure(closeFailure);
				}
			}
		}
	}

	private boolean publishResources(ReplayResources resources) {
		// closeOwnedResources sets the flag under this same lock before it reads the fields.
		// Anything published earlier is therefore closed there, and any later publish attempt is
		// refused.
		synchronized (lifecycleLock) {
			if (cancellationRequested) {
				return false;
			}
			replay = resources;
			return true;
		}
	}

	private boolean publishActive(CloseableIteration<?> iteration) {
		synchronized (lifecycleLock) {
			if (cancellationRequested) {
				return false;
			}
			activeIteration = iteration;
			return true;
		}
	}

	private boolean publishLeft(CloseableIteration<BindingSet> iteration) {
		synchronized (lifecycleLock) {
			if (cancellationRequested) {
				return false;
			}
			leftIter = iteration;
			activeIteration = iteration;
			return true;
		}
	}

	private void detachActive(CloseableIteration<?> iteration) {
		synchronized (lifecycleLock) {
			if (activeIteration == iteration) {
				activeIteration = null;
			}
		}
	}

	/**
	 * Closing happens on the consuming thread, whose calls to this method notice a request set by
	 * another thread.
	 */
	private boolean stopIfCancelled() {
		if (!cancellationRequested) {
			return false;
		}
		close();
		return true;
	}

	private void closeUnpublished(CloseableIteration<BindingSet> iteration) {
		if (iteration != null) {
			iteration.close();
		}
	}

	/**
	 * A failure thrown by close() is also suppressed into original unless it is the same
	 * throwable.
	 */
	private void closeAfterFailure(Throwable original) {
		closeOwnedResources(original);
		try {
			close();
		} catch (Throwable closeFailure) {
			if (closeFailure != original) {
				original.addSuppressed(closeFailure);
			}
		}
	}

	/**
	 * Example: left {x=1}, right {x=1,y=2} gives {x=1,y=2}; right {x=3} conflicts on x and gives
	 * null.
	 */
	private static BindingSet merge(BindingSet left, BindingSet right) {
		QueryBindingSet result = new QueryBindingSet(left);
		for (Binding binding : right) {
			Value existing = result.getValue(binding.getName());
			if (existing == null) {
				result.addBinding(binding);
			} else if (!existing.equals(binding.getValue())) {
				return null;
			}
		}
		return result;
	}

	private boolean conditionHolds(BindingSet bs) {
		try {
			Value value = condition.evaluate(bs);
			// An empty effective boolean value is treated as false.
			return QueryEvaluationUtility.getEffectiveBooleanValue(value).orElse(false);
		} catch (ValueExprEvaluationException e) {
			return false;
		}
	}

	@Override
	protected void handleClose() {
		// Only RuntimeException or Error can be collected, so rethrowing covers every failure;
		// null means every close succeeded.
		throwCloseFailure(closeOwnedResources(null));
	}

	private Throwable closeOwnedResources(Throwable original) {
		CloseableIteration<BindingSet> left;
		ReplayResources currentReplay;
		synchronized (lifecycleLock) {
			cancellationRequested = true;
			left = leftIter;
			leftIter = null;
			// If the right iteration is active, it is cleared instead by closeRight during
			// currentReplay.close.
			if (activeIteration == left) {
				activeIteration = null;
			}
			currentLeft = null;
			candidateRows = null;
			currentLeftMatched = false;
			currentReplay = replay;
			replay = null;
		}
		if (left != null) {
			try {
				left.close();
			} catch (RuntimeException | Error closeFailure) {
				original = combineFailures(original, closeFailure);
			}
		}
		if (currentReplay != null) {
			original = currentReplay.close(original);
		}
		return original;
	}

	/**
	 * Example: original A with close failure B returns A with B suppressed; original null with B
	 * returns B.
	 */
	private static Throwable combineFailures(Throwable original, Throwable closeFailure) {
		if (original == null) {
			return closeFailure;
		}
		if (closeFailure != null && closeFailure != original) {
			original.addSuppressed(closeFailure);
		}
		return original;
	}

	/**
	 * A null argument does nothing.
	 */
	private static void throwCloseFailure(Throwable closeFailure) {
		if (closeFailure instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}
		if (closeFailure instanceof Error error) {
			throw error;
		}
	}

	@Override
	public boolean requestCancellation() {
		CloseableIteration<?> iteration;
		boolean closeUnstarted;
		synchronized (lifecycleLock) {
			cancellationRequested = true;
			iteration = activeIteration;
			closeUnstarted = !evaluationStarted;
		}
		if (closeUnstarted) {
			close();
			return true;
		}
		if (iteration instanceof CooperativeCancellation cancellable) {
			cancellable.requestCancellation();
		}
		return true;
	}

	/**
	 * Owns the collection factory, the row store and the right iteration; the closed flag makes
	 * close run its work at most once.
	 */
	private final class ReplayResources {

		private final CollectionFactory collectionFactory;
		private final BindingSetCompatibilityIndex index;
		/**
		 * Keyed by arrival order 0..rowCount-1, so every left row replays the right rows in the
		 * same order.
		 */
		private final Map<Long, BindingSet> sequentialRows;
		private final AtomicBoolean closed = new AtomicBoolean();
		private CloseableIteration<BindingSet> rightIter;
		private long rowCount;
		private boolean rightExhausted;

		private ReplayResources(CollectionFactory collectionFactory, List<String> sharedBindingNames,
				boolean indexed) {
			this.collectionFactory = collectionFactory;
			try {
				// Exactly one of index and sequentialRows is non-null; if creation fails, the
				// factory is closed before the failure is rethrown.
				this.index = indexed ? collectionFactory.createBindingSetCompatibilityIndex(sharedBindingNames) : null;
				this.sequentialRows = indexed ? null : collectionFactory.createMap();
			} catch (RuntimeException | Error failure) {
				try {
					collectionFactory.close();
				} catch (Throwable closeFailure) {
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				}
				throw failure;
			}
		}

		private Iterator<BindingSet> candidateRows(BindingSet leftRow) {
			if (index != null) {
				return index.candidateRows(leftRow);
			}
			return new Iterator<>() {
				private long position;

				@Override
				public boolean hasNext() {
					// Example: with three stored rows, positions 0 to 2 are replayed; at position
					// 3 readNext fetches a fourth row into slot 3, or returns false.
					return position < rowCount || readNext();
				}

				@Override
				public BindingSet next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					return sequentialRows.get(position++);
				}
			};
		}

		private boolean readNext() {
			return readNext(true);
		}

		private boolean readNext(boolean retainRows) {
			// Returns false once the right side is exhausted, closed or cancelled; each successful
			// call stores at most one row.
			if (rightExhausted || closed.get() || cancellationRequested) {
				return false;
			}
			CloseableIteration<BindingSet> iteration;
			synchronized (lifecycleLock) {
				iteration = rightIter;
			}
			if (iteration == null || !publishActive(iteration)) {
				return false;
			}
			try {
				boolean hasNext = iteration.hasNext();
				// Checked again because hasNext may block while cancellation or closing happens.
				if (cancellationRequested || closed.get()) {
					return false;
				}
				if (!hasNext) {
					rightExhausted = true;
					closeRight();
					return false;
				}
				BindingSet next = iteration.next();
				if (cancellationRequested || closed.get()) {
					return false;
				}
				if (retainRows) {
					if (index != null) {
						index.add(next);
					} else {
						// The row is copied into a QueryBindingSet before it is stored.
						sequentialRows.put(rowCount++, new QueryBindingSet(next));
					}
				}
				return true;
			} finally {
				detachActive(iteration);
			}
		}

		private void drain(boolean retainRows) {
			while (readNext(retainRows)) {
				// read until the right side is exhausted, closed or cancelled
			}
		}

		/**
		 * rightIter is cleared under the lock before closing, so a repeated call finds null and
		 * closes nothing.
		 */
		private void closeRight() {
			CloseableIteration<BindingSet> iteration;
			synchronized (lifecycleLock) {
				iteration = rightIter;
				rightIter = null;
				if (activeIteration == iteration) {
					activeIteration = null;
				}
			}
			if (iteration != null) {
				iteration.close();
			}
		}

		/**
		 * The right iteration, row store and factory are closed in that order; store and factory
		 * failures are combined, then attached to original.
		 */
		private Throwable close(Throwable original) {
			if (!closed.compareAndSet(false, true)) {
				return original;
			}
			try {
				closeRight();
			} catch (RuntimeException | Error closeFailure) {
				original = combineFailures(original, closeFailure);
			}
			Throwable resourceFailure = null;
			try {
				if (index != null) {
					index.close();
				} else {
					sequentialRows.clear();
				}
			} catch (RuntimeException | Error closeFailure) {
				resourceFailure = closeFailure;
			}
			try {
				collectionFactory.close();
			} catch (RuntimeException | Error closeFailure) {
				resourceFailure = combineFailures(resourceFailure, closeFailure);
			}
			return combineFailures(original, resourceFailure);
		}
	}
}

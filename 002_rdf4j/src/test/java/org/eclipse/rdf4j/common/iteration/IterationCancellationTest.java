/*
 * Tests how iterations are stopped. An endless iteration ends when a time limit interrupts the
 * thread, when a linked signal is cancelled from another thread, or when a cancellation request
 * reaches it through a wrapper. Other tests check that the thread's ambient signal is restored.
 * They also check that delayed, filtering and converting iterations create their source lazily,
 * exactly once, and close it when drained.
 */
package org.eclipse.rdf4j.common.iteration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Time limits and cancellation stop long iterations; the iteration contracts they rest on.
 */
class IterationCancellationTest {

	/**
	 * An endless iteration that checks cancellation, the thread's interrupt flag and a signal, like the
	 * evaluation iterations do.
	 */
	private static final class Endless extends LookAheadIteration<Integer> {

		/**
		 * Checked for every element, so cancelling it ends the iteration at the next lookahead.
		 */
		private final CancellationSignal signal;
		private int next;
		/**
		 * Counts handleClose calls, to show that close runs once however often it is requested.
		 */
		private int closes;

		Endless(CancellationSignal signal) {
			this.signal = signal;
		}

		@Override
		protected Integer getNextElement() {
			// Returning null tells LookAheadIteration there are no more elements. Any one of the
			// three stop conditions ends the iteration; otherwise it counts up without end.
			if (isCancellationRequested() || signal.isCancelled() || Thread.currentThread().isInterrupted()) {
				return null;
			}
			return next++;
		}

		@Override
		protected boolean forwardCancellation() {
			// Opts in to receiving cancellation requests, so a request made on a wrapper reaches
			// this iteration.
			return true;
		}

		@Override
		protected void handleClose() {
			closes++;
		}
	}

	/**
	 * Counts elements until hasNext is false. On an endless iteration it returns only after a stop
	 * condition holds.
	 */
	private static int drain(CloseableIteration<Integer> iteration) {
		int count = 0;
		while (iteration.hasNext()) {
			iteration.next();
			count++;
		}
		return count;
	}

	@Test
	void timeLimitInterruptsALongIteration() {
		Endless iteration = new Endless(CancellationSignal.NONE);
		long start = System.nanoTime();
		// With a 50 ms limit the loop spins until the limit's interrupt sets the thread flag that
		// getNextElement checks.
		try (InterruptingTimeLimit limit = InterruptingTimeLimit.start(50)) {
			assertTrue(drain(iteration) > 0);
			assertTrue(limit.fired());
		}
		// Draining cannot have ended before the 50 ms limit fired.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50));
		// Closing the limit consumes its interrupt, and the finished iteration closed itself once.
		assertFalse(Thread.currentThread().isInterrupted());
		// Running to the end closed the iteration once, and the explicit close that follows leaves
		// the count unchanged.
		assertEquals(1, iteration.closes);
		iteration.close();
		assertEquals(1, iteration.closes);
	}

	@Test
	void timeLimitClosedInTimeNeverInterrupts() throws InterruptedException {
		try (InterruptingTimeLimit limit = InterruptingTimeLimit.start(30)) {
			// The time remaining never exceeds the limit that was set.
			assertTrue(limit.remainingMillis() <= 30);
		}
		// Sleeping well past the 30 ms limit shows that no interrupt arrives once the limit is
		// closed.
		Thread.sleep(60);
		assertFalse(Thread.currentThread().isInterrupted());
	}

	@Test
	void cancelledSignalStopsAnIterationOnAnotherThread() throws Exception {
		CancellationSignal query = new CancellationSignal();
		// operator is linked to query, so cancelling query also cancels operator.
		CancellationSignal operator = new CancellationSignal(query);
		CompletableFuture<Integer> rows = CompletableFuture.supplyAsync(() -> drain(new Endless(operator)));
		// Gives the other thread time to start iterating; it must still be running then.
		Thread.sleep(20);
		assertFalse(rows.isDone());
		query.cancel();
		// Waits at most 5 seconds for the drain on the other thread to end, with a positive count.
		assertTrue(rows.get(5, TimeUnit.SECONDS) > 0);
		assertTrue(operator.isCancelled());
		// A combined signal is cancelled when any of its parts is, and it rejects a direct cancel.
		CancellationSignal combined = CancellationSignal.combine(new CancellationSignal(), operator);
		assertTrue(combined.isCancelled());
		assertThrows(UnsupportedOperationException.class, combined::cancel);
	}

	@Test
	void ambientSignalIsRestoredAfterUse() {
		CancellationSignal signal = new CancellationSignal();
		// swapCurrent returns the previous ambient signal, which the finally puts back.
		CancellationSignal previous = CancellationSignal.swapCurrent(signal);
		try {
			assertEquals(signal, CancellationSignal.current());
		} finally {
			CancellationSignal.restoreCurrent(previous);
		}
		// With no signal set before the test, restoring leaves the default NONE current.
		assertEquals(CancellationSignal.NONE, CancellationSignal.current());
	}

	@Test
	void cancellationRequestIsForwardedThroughWrappers() {
		Endless inner = new Endless(CancellationSignal.NONE);
		IterationWrapper<Integer> outer = new IterationWrapper<>(inner) {
		};
		// hasNext looks ahead and buffers element 0 before the request is made.
		assertTrue(outer.hasNext());
		assertTrue(outer.requestCancellation());
		// The buffered element is still delivered; only then does the request end the iteration
		// and close the inner one once.
		outer.next();
		assertFalse(outer.hasNext());
		assertEquals(1, inner.closes);
		// Given an empty iteration, forwardAll reports false.
		assertFalse(CooperativeCancellation.forwardAll(new EmptyIteration<>(), null));
	}

	@Test
	void wrappingIterationsCloseTheirSource() {
		AtomicInteger created = new AtomicInteger();
		// createIteration runs only on first use, and the counter shows it runs exactly once.
		DelayedIteration<Integer> delayed = new DelayedIteration<>() {
			@Override
			protected CloseableIteration<? extends Integer> createIteration() {
				created.incrementAndGet();
				return new CloseableIteratorIteration<>(List.of(1, 2, 3, 4).iterator());
			}
		};
		FilterIteration<Integer> even = new FilterIteration<>(delayed) {
			@Override
			protected boolean accept(Integer value) {
				return value % 2 == 0;
			}
		};
		ConvertingIteration<Integer, String> text = new ConvertingIteration<>(even) {
			@Override
			protected String convert(Integer value) {
				return "n" + value;
			}
		};
		// Building the chain creates nothing yet.
		assertEquals(0, created.get());
		// The filter keeps 2 and 4, and the conversion prefixes each with n. asList drains the
		// whole chain.
		assertEquals(List.of("n2", "n4"), Iterations.asList(text));
		assertEquals(1, created.get());
		// Draining to the end closed the innermost iteration, so next then throws
		// NoSuchElementException.
		assertTrue(delayed.isClosed());
		assertThrows(NoSuchElementException.class, delayed::next);
		// A singleton yields its one element and then reports none left.
		SingletonIteration<String> single = new SingletonIteration<>("x");
		assertEquals("x", single.next());
		assertFalse(single.hasNext());
	}
}

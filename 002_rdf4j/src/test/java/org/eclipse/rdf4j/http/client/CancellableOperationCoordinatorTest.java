/*
 * These tests drive a coordinator that registers cancellable operations under string ids, runs
 * work for a handle on a repository connection, cancels by id, and shuts down. The first test
 * blocks a task on a worker thread and uses a latch to wait until it is running. It then cancels
 * from the test thread and checks the worker's interrupt, the remote-cancel callback, the request
 * id seen inside the task, and that the connection closes. The second test covers the registration
 * rules, retries of a failing remote cancel, a handle cancelled before it runs, and shutdown.
 */
package org.eclipse.rdf4j.http.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.Test;

class CancellableOperationCoordinatorTest {

	/**
	 * Polls every 10 ms for up to 10 seconds, then asserts once more so that a timeout fails the
	 * test. It is used where an effect happens on another thread after the triggering call has
	 * returned.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
			Thread.sleep(10);
		}
		assertThat(condition.getAsBoolean()).isTrue();
	}

	@Test
	void cancelByRequestIdInterruptsWorkerRunsRemoteCancelAndClosesConnection() throws Exception {
		CancellableOperationCoordinator coordinator = new CancellableOperationCoordinator();
		SailRepository repository = new SailRepository(new MemoryStore());
		repository.init();
		RepositoryConnection connection = repository.getConnection();
		AtomicInteger remoteCancels = new AtomicInteger();
		// The id is given with surrounding spaces, yet cancel uses "q1" and the task sees "q1", so
		// the coordinator trims it.
		CancellableOperationCoordinator.Handle handle = coordinator.register("repo", " q1 ",
				remoteCancels::incrementAndGet);
		AtomicReference<String> seenId = new AtomicReference<>();
		AtomicReference<Object> outcome = new AtomicReference<>();
		CountDownLatch running = new CountDownLatch(1);
		Thread worker = new Thread(() -> {
			try {
				outcome.set(coordinator.execute(handle, connection,
						current -> QueryRequestContext.activate(current.getRequestId())::close, () -> {
							seenId.set(QueryRequestContext.getQueryRequestId());
							running.countDown();
							// Sleeps for a minute so that only the cancel's interrupt, not normal
							// completion, can end the task within the 10-second join.
							Thread.sleep(60_000);
							return "finished";
						}));
			} catch (InterruptedException e) {
				outcome.set(e);
			}
		});
		worker.start();
		// Waits until the task body is running, so the cancel hits an executing operation rather
		// than one still pending.
		assertThat(running.await(10, TimeUnit.SECONDS)).isTrue();

		assertThat(coordinator.cancel("repo", "q1")).isTrue();
		worker.join(10_000);
		assertThat(outcome.get()).isInstanceOf(InterruptedException.class);
		assertThat(seenId.get()).isEqualTo("q1");
		assertThat(remoteCancels.get()).isEqualTo(1);
		// Closing the connection is polled for rather than asserted at once.
		await(() -> !connection.isOpen());
		// A second cancel of the same id returns false because the operation is no longer
		// registered.
		assertThat(coordinator.cancel("repo", "q1")).isFalse();
		// Registering "q1" again succeeds, which shows the id was released.
		coordinator.complete(coordinator.register("repo", "q1", null));
		repository.shutDown();
	}

	@Test
	void failedRemoteCancelIsRetriedAndRegistrationRulesHold() throws Exception {
		CancellableOperationCoordinator coordinator = new CancellableOperationCoordinator();
		AtomicInteger attempts = new AtomicInteger();
		// The remote cancel throws on its first two calls and succeeds on the third; waiting for
		// attempts to reach 3 shows the coordinator retries it.
		CancellableOperationCoordinator.Handle failing = coordinator.register("a", () -> {
			if (attempts.incrementAndGet() < 3) {
				throw new IllegalStateException("server down");
			}
		});
		// A second registration of an active id is refused, and a blank id is rejected outright.
		assertThatThrownBy(() -> coordinator.register("a")).isInstanceOf(IllegalStateException.class);
		assertThatThrownBy(() -> coordinator.register(" ")).isInstanceOf(IllegalArgumentException.class);
		// Cancel reports the failed remote call as CancellationException, but the handle is
		// already inactive afterwards.
		assertThatThrownBy(() -> coordinator.cancel("a"))
				.isInstanceOf(CancellableOperationCoordinator.CancellationException.class);
		assertThat(failing.isActive()).isFalse();
		await(() -> attempts.get() == 3);
		// Once a retry succeeds, the entry is removed and cancel returns false.
		await(() -> !coordinator.cancel("a"));

		// The handle is cancelled before execute, so execute returns null and never calls the
		// supplier; runs stays at zero.
		CancellableOperationCoordinator.Handle cancelledFirst = coordinator.register("b");
		coordinator.cancel("b");
		AtomicInteger runs = new AtomicInteger();
		SailRepository repository = new SailRepository(new MemoryStore());
		repository.init();
		try (RepositoryConnection connection = repository.getConnection()) {
			assertThat(coordinator.<Integer, RuntimeException>execute(cancelledFirst, connection,
					runs::incrementAndGet)).isNull();
		}
		assertThat(runs.get()).isZero();
		repository.shutDown();

		CancellableOperationCoordinator.Handle open = coordinator.register("c");
		// Shutdown deactivates open handles and refuses any later registration.
		coordinator.shutdown();
		assertThat(open.isActive()).isFalse();
		assertThatThrownBy(() -> coordinator.register("d")).isInstanceOf(IllegalStateException.class);
	}
}

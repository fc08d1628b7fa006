/*
 * Tests how a circuit-breaker handle activated on the current thread stops work at the next
 * checkpoint once the handle is interrupted, or once an operator is marked heavy under a zero heap
 * limit, and how the active ids reach the logging context.
 */
package org.eclipse.rdf4j.http.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.junit.jupiter.api.Test;

class QueryExecutionContextTest {

	@Test
	void interruptedOrHeavyExecutionStopsAtItsNextCheckpointAndIsLogged() {
		QueryCircuitBreakerHandle handle = new QueryCircuitBreakerHandle("repo", "e1",
				QueryCircuitBreakerHandle.Source.HTTP, "h1");
		try (QueryExecutionContext.Activation ignored = QueryExecutionContext.activate(handle);
				QueryRequestContext.Activation request = QueryRequestContext.activate("q1")) {
			// A checkpoint on an uninterrupted handle passes.
			QueryExecutionContext.checkpoint("scan", 1);
			assertThat(QueryLoggingContext.capture()).containsEntry("repositoryId", "repo")
					.containsEntry("executionId", "e1")
					.containsEntry("executionSource", "HTTP")
					.containsEntry("queryRequestId", "q1");

			// Interrupting the active handle makes the next checkpoint throw with the given reason
			// and sets the thread's interrupt flag; Thread.interrupted both reads and clears that
			// flag.
			handle.interrupt("cancelled by client");
			assertThatThrownBy(() -> QueryExecutionContext.checkpoint("scan", 1))
					.isInstanceOf(QueryInterruptedException.class)
					.hasMessageContaining("cancelled by client");
			assertThat(Thread.interrupted()).isTrue();
		}
		assertThat(QueryExecutionContext.getHandle()).isNull();
		// After the activation is closed, the handle no longer reaches this thread, so
		// interrupting it leaves the flag clear.
		handle.interrupt("cancelled after this thread's part");
		assertThat(Thread.interrupted()).isFalse();

		QueryCircuitBreakerHandle heavy = new QueryCircuitBreakerHandle("repo", "e2",
				QueryCircuitBreakerHandle.Source.LOCAL, "h2");
		// A heap limit of "0" makes an operator marked heavy trip the breaker at its next
		// checkpoint.
		System.setProperty(QueryCircuitBreaker.HEAP_LIMIT_PROPERTY, "0");
		try (QueryExecutionContext.Activation ignored = QueryExecutionContext.activate(heavy)) {
			QueryExecutionContext.markHeavy("hash join");
			assertThatThrownBy(() -> QueryExecutionContext.checkpoint("probe", 1))
					.isInstanceOf(QueryInterruptedException.class)
					.hasMessageContaining("hash join");
		} finally {
			// Removes the property, has the breaker re-read its heavy-operator state and clears
			// the interrupt flag, so later tests start from a clean state.
			System.clearProperty(QueryCircuitBreaker.HEAP_LIMIT_PROPERTY);
			QueryCircuitBreaker.getInstance().refreshHeavyOperatorExecutionState();
			Thread.interrupted();
		}
	}
}

package org.eclipse.rdf4j.http.client;

import org.eclipse.rdf4j.query.QueryInterruptedException;

/**
 * Stops query executions: one that was interrupted stops at its next checkpoint, and while the heap is nearly full,
 * executions that run a heavy operator stop too. The heap share at which heavy operators are disabled is read from the
 * system property {@value #HEAP_LIMIT_PROPERTY} (default 0.9).
 */
public final class QueryCircuitBreaker {

	static final String HEAP_LIMIT_PROPERTY = "org.eclipse.rdf4j.http.client.heavyOperatorHeapLimit";

	private static final QueryCircuitBreaker INSTANCE = new QueryCircuitBreaker();

	private QueryCircuitBreaker() {
	}

	public static QueryCircuitBreaker getInstance() {
		return INSTANCE;
	}

	/**
	 * Enables heavy operators while the used heap stays below the limit, and disables them above it.
	 */
	public void refreshHeavyOperatorExecutionState() {
		Runtime runtime = Runtime.getRuntime();
		double used = (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
		QueryExecutionContext.setHeavyOperatorExecutionEnabled(
				used < Double.parseDouble(System.getProperty(HEAP_LIMIT_PROPERTY, "0.9")));
	}

	public void markHeavy(QueryCircuitBreakerHandle handle, String operator) {
		handle.markHeavy(operator);
	}

	public void checkpoint(QueryCircuitBreakerHandle handle, String operator) throws QueryInterruptedException {
		if (handle.getInterruptReason() == null && handle.getHeavyOperator() != null) {
			refreshHeavyOperatorExecutionState();
			QueryExecutionContext.throwIfHeavyOperatorExecutionDisabled(handle.getHeavyOperator());
		}
		String reason = handle.getInterruptReason();
		if (reason != null) {
			throw new QueryInterruptedException(reason + " (at " + operator + ")");
		}
	}

	public void interruptForCriticalHeavyOperator(QueryCircuitBreakerHandle handle, String operator)
			throws QueryInterruptedException {
		handle.interrupt("Heavy operator execution is disabled while the heap is nearly full: " + operator);
		throw new QueryInterruptedException(handle.getInterruptReason());
	}
}

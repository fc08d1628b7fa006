package org.eclipse.rdf4j.sail.helpers;

import org.eclipse.rdf4j.query.Query;

/**
 * The query that the current thread evaluates through a store connection, with the requests that came with it.
 */
public final class SlowQueryContextHolder {

	private static final ThreadLocal<SlowQueryContext> CURRENT = new ThreadLocal<>();

	private SlowQueryContextHolder() {
	}

	public static SlowQueryContext get() {
		return CURRENT.get();
	}

	/**
	 * Makes the context the current thread's; null clears it.
	 */
	public static void restore(SlowQueryContext context) {
		if (context == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(context);
		}
	}

	/**
	 * A query's text and type, whether its result may be served from and kept in a result cache, and the execution
	 * strategy that was forced for it, if any.
	 */
	public static final class SlowQueryContext {

		private final String queryText;

		private final Query.QueryType queryType;

		private final boolean resultCacheRequested;

		private final String forcedExecutionStrategy;

		public SlowQueryContext(String queryText, Query.QueryType queryType, boolean resultCacheRequested,
				String forcedExecutionStrategy) {
			this.queryText = queryText;
			this.queryType = queryType;
			this.resultCacheRequested = resultCacheRequested;
			this.forcedExecutionStrategy = forcedExecutionStrategy;
		}

		public String getQueryText() {
			return queryText;
		}

		public Query.QueryType getQueryType() {
			return queryType;
		}

		public boolean isResultCacheRequested() {
			return resultCacheRequested;
		}

		public String getForcedExecutionStrategy() {
			return forcedExecutionStrategy;
		}
	}
}

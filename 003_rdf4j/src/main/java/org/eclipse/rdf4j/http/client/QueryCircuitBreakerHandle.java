package org.eclipse.rdf4j.http.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One running query execution as the {@link QueryCircuitBreaker} sees it: what runs, since when, on which threads,
 * and whether it was interrupted.
 */
public final class QueryCircuitBreakerHandle {

	/**
	 * Where the execution came from.
	 */
	public enum Source {
		HTTP,
		LOCAL
	}

	private final String repositoryId;
	private final String executionId;
	private final Source source;
	private final String queryHash;
	private final long startTimeMillis = System.currentTimeMillis();
	private final Set<Thread> threads = ConcurrentHashMap.newKeySet();
	private volatile String heavyOperator;
	private volatile String interruptReason;

	public QueryCircuitBreakerHandle(String repositoryId, String executionId, Source source, String queryHash) {
		this.repositoryId = repositoryId;
		this.executionId = executionId;
		this.source = source;
		this.queryHash = queryHash;
	}

	/**
	 * Records the calling thread as working for this execution, so an interrupt reaches it. The owner, if any, is
	 * the party on whose behalf the thread works; it is not needed to interrupt.
	 */
	public void attachCurrentThread(Object owner) {
		Thread thread = Thread.currentThread();
		threads.add(thread);
		if (interruptReason != null) {
			thread.interrupt();
		}
	}

	/**
	 * Forgets the calling thread once its work for this execution is done, so a later interrupt no longer reaches it.
	 */
	public void detachCurrentThread() {
		threads.remove(Thread.currentThread());
	}

	/**
	 * Marks the execution as interrupted and interrupts its threads. The first reason stays.
	 */
	void interrupt(String reason) {
		synchronized (this) {
			if (interruptReason == null) {
				interruptReason = reason;
			}
		}
		threads.forEach(Thread::interrupt);
	}

	String getInterruptReason() {
		return interruptReason;
	}

	void markHeavy(String operator) {
		heavyOperator = operator;
	}

	String getHeavyOperator() {
		return heavyOperator;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getExecutionId() {
		return executionId;
	}

	public Source getSource() {
		return source;
	}

	public String getQueryHash() {
		return queryHash;
	}

	public long getStartTimeMillis() {
		return startTimeMillis;
	}
}

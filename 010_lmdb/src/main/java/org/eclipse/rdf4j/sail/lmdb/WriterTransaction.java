/*
 * Tracks the writer transaction active on the current thread and a per-thread request to skip
 * commits that change nothing. invoke installs a transaction for the length of one operation, and
 * admitted reuses that one or creates a fresh one.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;

final class WriterTransaction {

	@FunctionalInterface
	interface Operation {
		void run() throws IOException;
	}

	private static final ThreadLocal<WriterTransaction> invocation = new ThreadLocal<>();

	volatile TxnReplayPolicy.Decision replayDecision;

	private Thread skippingThread;
	private boolean skipped;

	static WriterTransaction current() {
		return invocation.get();
	}

	static WriterTransaction admitted() {
		WriterTransaction requested = current();
		return requested == null ? new WriterTransaction() : requested;
	}

	void invoke(Operation operation) throws IOException {
		WriterTransaction previous = invocation.get();
		invocation.set(this);
		try {
			operation.run();
		} finally {
			// Restoring the previous value lets invocations nest.
			invocation.set(previous);
		}
	}

	void requestSkipIfUnchanged() {
		skippingThread = Thread.currentThread();
		skipped = false;
	}

	void endSkipRequest() {
		skippingThread = null;
		skipped = false;
	}

	boolean skipsUnchanged() {
		return skippingThread == Thread.currentThread();
	}

	void commitSkipped() {
		skipped = true;
	}

	boolean commitWasSkipped() {
		// A skip counts only for the thread that made the request.
		return skipped && skipsUnchanged();
	}
}

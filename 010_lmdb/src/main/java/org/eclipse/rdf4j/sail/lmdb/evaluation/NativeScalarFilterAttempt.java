/*
 * Counts scalar-filter invocations for one attempt, in a chain of nested attempts. On acceptance
 * the count moves up to the parent, or at the root it is reported as a runtime metric on the
 * target. A recorded failure freezes the attempt: later counts are ignored and accept reports
 * nothing.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

@Experimental
final class NativeScalarFilterAttempt {

	static final String METRIC = "nativeScalarFilterInvocationsActual";

	private final TupleExpr telemetryTarget;
	private final NativeScalarFilterAttempt parent;
	private long calls;
	private boolean accepted;
	private Throwable failure;

	NativeScalarFilterAttempt(TupleExpr telemetryTarget, NativeScalarFilterAttempt parent) {
		this.telemetryTarget = telemetryTarget;
		this.parent = parent;
	}

	NativeScalarFilterAttempt parent() {
		return parent;
	}

	/**
	 * Ignores non-positive counts and counts after a failure; addExact throws on overflow.
	 */
	synchronized void record(long additionalCalls) {
		if (additionalCalls <= 0 || failure != null) {
			return;
		}
		if (accepted) {
			throw new IllegalStateException("Scalar-filter calls arrived after their attempt was accepted");
		}
		calls = Math.addExact(calls, additionalCalls);
	}

	/**
	 * Keeps only the first failure. When propagate is set, the failure is pushed up every
	 * ancestor, and each ancestor also keeps its own first.
	 */
	void fail(Throwable problem, boolean propagate) {
		if (problem == null) {
			return;
		}
		synchronized (this) {
			if (failure == null) {
				failure = problem;
			}
		}
		if (propagate && parent != null) {
			parent.fail(problem, true);
		}
	}

	/**
	 * Takes effect once. The count is captured under the lock, and the parent or metric call is
	 * made outside it.
	 */
	void accept() {
		long acceptedCalls;
		synchronized (this) {
			if (accepted || failure != null) {
				return;
			}
			accepted = true;
			acceptedCalls = calls;
		}
		if (acceptedCalls == 0) {
			return;
		}
		if (parent != null) {
			parent.record(acceptedCalls);
		} else {
			LmdbNativeExplain.addRuntimeMetric(telemetryTarget, METRIC, acceptedCalls);
		}
	}
}

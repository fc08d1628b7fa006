/*
 * Wraps a row cursor so that closing it also closes the filter session and settles the lease:
 * commit plus telemetry after a clean close, abort with the failure otherwise. A failure thrown by
 * next closes everything at once, aborts the lease with that failure and rethrows it; the closed
 * flag makes later close calls no-ops. The static helpers forward filter-stage choices and
 * measurements to LmdbFusedKernelRuntime.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class AdaptiveOwningCursor implements RowCursor {

	final RowCursor arg;
	final AdaptiveFilterSession session;
	final NativeFilterLease lease;
	boolean closed;

	AdaptiveOwningCursor(final RowCursor arg, final AdaptiveFilterSession session,
			final NativeFilterLease lease) {
		this.arg = arg;
		this.session = session;
		this.lease = lease;
	}

	@Override
	public boolean next() throws IOException {
		try {
			return arg.next();
		} catch (final IOException | RuntimeException | Error failure) {
			closeAfterFailure(failure);
			throw failure;
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		Throwable failure = null;
		// Both closes are attempted even if the first throws; the first failure is kept and later
		// ones are added to it as suppressed.
		try {
			arg.close();
		} catch (final RuntimeException | Error problem) {
			failure = problem;
		}
		try {
			session.close();
		} catch (final RuntimeException | Error problem) {
			failure = addFailure(failure, problem);
		}
		if (failure == null) {
			lease.commit();
			session.publishTelemetry();
			return;
		}
		lease.abort(failure);
		rethrow(failure);
	}

	private void closeAfterFailure(final Throwable primary) {
		if (closed) {
			return;
		}
		closed = true;
		try {
			arg.close();
		} catch (final RuntimeException | Error problem) {
			// Secondary failures are attached to the primary as suppressed; next then rethrows the
			// primary itself.
			addFailure(primary, problem);
		}
		try {
			session.close();
		} catch (final RuntimeException | Error problem) {
			addFailure(primary, problem);
		}
		lease.abort(primary);
	}

	private static Throwable addFailure(Throwable primary, final Throwable later) {
		if (primary == null) {
			return later;
		} else if (primary != later) {
			primary.addSuppressed(later);
		}
		return primary;
	}

	private static void rethrow(final Throwable failure) {
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		// Only RuntimeException and Error are ever collected, so this cast holds.
		throw (Error) failure;
	}

	static int chooseFactorizedStage(final int filterKey, final int fallbackStage) {
		return LmdbFusedKernelRuntime.preferredFilterStage(filterKey, fallbackStage);
	}

	static void observeFactorizedFilter(final int filterKey, final int stage, final long tested,
			final long accepted, final long elapsedNanos, final long downstreamRowsAvoided) {
		LmdbFusedKernelRuntime.observeFilterVector(filterKey, stage, tested, accepted, elapsedNanos,
				downstreamRowsAvoided);
	}
}

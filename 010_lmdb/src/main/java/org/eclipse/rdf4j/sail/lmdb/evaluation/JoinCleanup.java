/*
 * Merges a primary failure with a cleanup failure into one throwable to rethrow, preferring the
 * failure that realFailureInControlGraph finds and attaching the other as suppressed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class JoinCleanup {
	static Throwable close(AutoCloseable resource, Throwable failure) {
		// combine treats a null closeResource result as a clean close and returns failure
		// unchanged.
		return combine(failure, KernelRuntime.closeResource(resource, null));
	}

	static Throwable combine(Throwable failure, Throwable cleanup) {
		if (cleanup == null) {
			return failure;
		}
		if (failure == null || failure == cleanup) {
			return cleanup;
		}
		final Throwable realFailure = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(failure);
		final Throwable realCleanup = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(cleanup);
		// When only the cleanup holds a real failure, that one becomes the primary and the
		// original failure is suppressed under it.
		if (realFailure == null) {
			if (realCleanup == null) {
				return failure;
			}
			addSuppressed(realCleanup, failure);
			return realCleanup;
		}
		if (realCleanup != null) {
			addSuppressed(realFailure, realCleanup);
		} else {
			addSuppressed(realFailure, cleanup);
		}
		return realFailure;
	}

	private static void addSuppressed(Throwable primary, Throwable secondary) {
		if (primary == secondary) {
			return;
		}
		// Skips a throwable already attached, so combining the same pair twice adds it only once.
		for (final Throwable existing : primary.getSuppressed()) {
			if (existing == secondary) {
				return;
			}
		}
		primary.addSuppressed(secondary);
	}
}

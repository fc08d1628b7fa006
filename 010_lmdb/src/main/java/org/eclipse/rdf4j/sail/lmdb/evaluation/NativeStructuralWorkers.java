package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

// Future wait and teardown hooks used to make one parallel-structure call safe.
final class NativeStructuralWorkers {
    private NativeStructuralWorkers() {
    }

    /**
     * Any failure while waiting, including an interrupt, cancels sibling workers before the same
     * throwable is rethrown unchanged.
     */
    static <T> T await(Future<T> future, NativeCancellationToken cancellation)
            throws InterruptedException, ExecutionException {
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException | RuntimeException | Error failure) {
            cancellation.requestCancellation();
            throw failure;
        }
    }

    static Throwable drain(
            List<? extends Future<?>> futures, // The function iterates over this collection to drain completed futures.
            NativeLmdbQuerySource.ParallelSource[] sources, // All operator-owned sources are closed, but only after
                                                            // every worker has stopped.
            NativeCancellationToken cancellation, Throwable failure) {
        /*
         * Draining every worker is a hard contract. Closing a source while a sibling may still be entering native code
         * would trade an exception for use-after-close memory corruption.
         */
        boolean interrupted = Thread.interrupted();
        // The interrupt flag was cleared just above so each get below blocks until the worker ends
        // instead of throwing at once; the flag is restored once every source is closed.
        if (failure != null || interrupted) {
            cancellation.requestCancellation();
        }
        for (Future<?> future : futures) {
            // Only an interrupt loops back to this same future; any other outcome means the worker
            // has finished, so the loop moves on.
            while (true) {
                try {
                    future.get();
                    break;
                } catch (InterruptedException problem) {
                    interrupted = true;
                    cancellation.requestCancellation();
                    failure = combine(failure, new QueryEvaluationException(problem), cancellation);
                    // Future.get cleared the interrupt before throwing, so the worker may still be running.
                    // Immediately keep waiting to establish the quiescence barrier the closes require.
                } catch (ExecutionException problem) {
                    failure = combine(failure, problem.getCause() == null ? problem : problem.getCause(), cancellation);
                    cancellation.requestCancellation();
                    break;
                } catch (RuntimeException | Error problem) {
                    failure = combine(failure, problem, cancellation);
                    cancellation.requestCancellation();
                    break;
                }
            }
        }
        if (sources != null) {
            for (NativeLmdbQuerySource.ParallelSource source : sources) {
                // Close every source even after an earlier failure; leaving the remaining sources open can turn one
                // query error into persistent transaction/environment exhaustion.
                failure = KernelRuntime.closeResource(source, failure);
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return failure;
    }

    private static Throwable combine(
            Throwable primary, // Existing failure is kept unless next outranks it.
            Throwable next,
            NativeCancellationToken cancellation) {
        if (primary == null) {
            return next;
        }
        // Skips an exact repeat, or a wrapper already holding next as its cause, such as the
        // unwrapped ExecutionException cause.
        if (primary == next || primary.getCause() == next) {
            return primary;
        }
        Throwable primaryReal = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(primary);
        Throwable nextReal = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(next);
        if (primaryReal == null && nextReal != null) {
            // An aggregate/plain control completion must not survive beside a real error that arrived later.
            nextReal.addSuppressed(primary);
            return nextReal;
        }
        if (primaryReal == null && nextReal == null) {
            int primaryControl = controlPriority(primary, cancellation);
            int nextControl = controlPriority(next, cancellation);
            // Ranks are -1 for no control signal, 0 for this query's own cancellation, 1 for a
            // kernel cancel or probe deadline, and 2 for a cancellation from another origin. For
            // example, own cancellation (0) followed by a deadline (1) keeps only the deadline.
            if (primaryControl >= 0 && nextControl > primaryControl) {
                return next;
            }
        }
        for (Throwable attached : primary.getSuppressed()) {
            if (attached == next) {
                return primary;
            }
        }
        // Two control completions are never chained together; the higher-ranked one, or the
        // earlier one on a tie, stands alone.
        if (primaryReal != null || nextReal != null) {
            primary.addSuppressed(next);
        }
        return primary;
    }

    private static int controlPriority(Throwable failure, NativeCancellationToken cancellation) {
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // The identity set ends the walk if a cause chain loops back on itself.
        for (Throwable cursor = failure; cursor != null && visited.add(cursor); cursor = cursor.getCause()) {
            if (cursor instanceof KernelQueryCancelledException cancelled) {
                return cancelled.origin() == cancellation ? 0 : 2;
            }
            if (cursor instanceof KernelCancelledException
                    || cursor instanceof LmdbNativeProbeDeadlineExceeded) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * A null failure returns normally; a checked throwable is wrapped in QueryEvaluationException.
     */
    static void rethrow(Throwable failure) {
        if (failure instanceof RuntimeException problem) {
            throw problem;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        if (failure != null) {
            throw new QueryEvaluationException(failure);
        }
    }
}

/*
 * Pull-based row source: next returns rows until it returns null, close releases the cursor, and
 * cancellation requests go to its token.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;

interface NativeResultCursor
        extends AutoCloseable, NativeExecutionContextCarrier, CooperativeCancellation {
    NativeResultRow next();

    NativeCancellationToken cancellation();

    @Override
    default boolean requestCancellation() {
        cancellation().requestCancellation();
        return true;
    }

    @Override
    void close();
}

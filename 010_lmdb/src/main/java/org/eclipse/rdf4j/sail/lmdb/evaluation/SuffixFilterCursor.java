/*
 * Yields only the child rows the filter accepts, advancing the child until the filter accepts the
 * row state or the child runs out; closing releases both.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Applies a native boolean filter to each row produced by a child cursor.
 */
@Experimental
final class SuffixFilterCursor implements RowCursor {

    final RowCursor arg;
    final NativeBooleanFilter filter;
    final RowState row;

    SuffixFilterCursor(final RowCursor arg, final NativeBooleanFilter filter, final RowState row) {
        this.arg = arg;
        this.filter = filter;
        this.row = row;
    }

    @Override
    public boolean next() throws IOException {
        // Rejected rows are skipped inside the loop, so one call may advance the child many times.
        while (arg.next()) {
            if (filter.accept(row)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        // Both are closed even if the first fails; the first failure is rethrown, with a later
        // distinct one added as suppressed.
        Throwable cleanup = null;
        try {
            arg.close();
        } catch (final RuntimeException | Error e) {
            cleanup = e;
        }
        try {
            filter.close();
        } catch (final RuntimeException | Error e) {
            if (cleanup == null) {
                cleanup = e;
            } else if (cleanup != e) {
                cleanup.addSuppressed(e);
            }
        }
        if (cleanup instanceof Error error) {
            throw error;
        }
        if (cleanup != null) {
            throw (RuntimeException) cleanup;
        }
    }
}

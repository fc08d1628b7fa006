/*
 * Reads every batch from the left cursor, then from the right, closing the left as soon as it
 * fills no rows. close shuts both sides once and closes the right even if closing the left throws.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class UnionBatchCursor implements BatchCursor {
	private final BatchCursor left;
	private final BatchCursor right;
	private BatchCursor current;
	private boolean rightActive;
	private boolean leftClosed;
	private boolean closed;

	UnionBatchCursor(BatchCursor left, BatchCursor right) {
		this.left = left;
		this.right = right;
		current = left;
	}

	@Override
	public int fill(NativeBatch batch) throws IOException {
		// After close, fill clears the batch and reports zero rows.
		if (closed) {
			batch.clear();
			return 0;
		}
		int count = current.fill(batch);
		// The switch happens only once; after it, a zero count from the right is returned as is.
		if (count <= 0 && !rightActive) {
			// Left branch is exhausted: release it before reading from the right branch.
			left.close();
			leftClosed = true;
			rightActive = true;
			current = right;
			return current.fill(batch);
		}
		return count;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			try {
				if (!leftClosed) {
					left.close();
				}
			} finally {
				right.close();
			}
		}
	}
}

/*
 * Concatenates the rows of several pattern alternatives: each alternative is opened against the
 * shared row only after the previous cursor runs dry, so at most one cursor is open at a time.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class MultiValuePatternCursor implements RowCursor {
	final PatternPlan[] alternatives;
	final RowState row;
	int index;
	RowCursor current;

	MultiValuePatternCursor(PatternPlan[] alternatives, RowState row) {
		this.alternatives = alternatives;
		this.row = row;
	}

	@Override
	public boolean next() throws IOException {
		while (current == null || !current.next()) {
			closeCurrent();
			if (index >= alternatives.length) {
				return false;
			}
			current = alternatives[index++].open(row);
		}
		return true;
	}

	@Override
	public void close() {
		closeCurrent();
		// Pushing the index past the end makes any later next call return false instead of opening
		// further alternatives.
		index = alternatives.length;
	}

	void closeCurrent() {
		if (current != null) {
			current.close();
			current = null;
		}
	}
}

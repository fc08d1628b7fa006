/*
 * Filters the wrapped cursor's rows against fixed ids in given slots. A slot already bound must
 * equal its id. A free slot is bound to the id for the current row only, and those bindings are
 * rolled back before the next advance and on close.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class EntryBindingCompatibilityCursor implements FactorizedRowCursor {
	final RowCursor arg;
	final RowState row;
	final int[] slots;
	final long[] ids;
	/**
	 * -1 means this cursor holds no bindings that need rolling back.
	 */
	int restoreMark = -1;

	EntryBindingCompatibilityCursor(RowCursor arg, RowState row, int[] slots, long[] ids) {
		this.arg = arg;
		this.row = row;
		this.slots = slots;
		this.ids = ids;
	}

	@Override
	public boolean next() throws IOException {
		releaseRestoredBindings();
		while (arg.next()) {
			boolean compatible = true;
			for (int i = 0; i < slots.length; i++) {
				long current = row.slots[slots[i]];
				// -1L marks an unbound slot, which is compatible with any id.
				if (current != -1L && current != ids[i]) {
					compatible = false;
					break;
				}
			}
			if (!compatible) {
				continue;
			}
			// Marking before binding lets a rollback undo exactly what this cursor bound and
			// nothing the source bound.
			restoreMark = row.mark();
			for (int i = 0; i < slots.length; i++) {
				// If bind refuses, the partial bindings are undone and the row is skipped.
				if (row.slots[slots[i]] == -1L && !row.bind(slots[i], ids[i])) {
					row.rollback(restoreMark);
					restoreMark = -1;
					compatible = false;
					break;
				}
			}
			if (compatible) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void close() {
		try {
			releaseRestoredBindings();
		} finally {
			arg.close();
		}
	}

	@Override
	public long multiplicity() {
		return arg instanceof FactorizedRowCursor factorized ? factorized.multiplicity() : 1L;
	}

	private void releaseRestoredBindings() {
		if (restoreMark >= 0) {
			row.rollback(restoreMark);
			restoreMark = -1;
		}
	}
}

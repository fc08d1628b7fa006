/*
 * Drains an unordered native input into a flat long array of row slots, up to a row cap, and
 * returns a new input that replays those copies through the same shared row state. Each drained
 * row is reported to the cost observation, the deadline is polled per row, and going past the cap
 * throws. Draining and discarding both snapshot the row's mark and slot contents first and restore
 * them afterwards, so the caller's row state is the same whether the call returns or throws.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class NativeProbeBufferHarness implements LmdbNativeProbeHarness<NativeUnorderedInput> {
	@Override
	public NativeUnorderedInput drainBounded(
			NativeUnorderedInput input, LmdbNativeCostObservation observation, int rowCap)
			throws IOException {
		var row = input.row;
		int width = row.slots.length;
		int mark = row.mark();
		long[] entrySnapshot = row.slots.clone();
		RowCursor rows = input.materializedRows();
		boolean closeAttempted = false;
		try {
			// Start with room for at most 256 rows but never less than one row; e.g. width 3 and
			// cap 1000 give 768 longs, grown below on demand.
			long[] arena = new long[Math.max(width, Math.min(rowCap, 256) * width)];
			int count = 0;
			int tick = 0;
			while (rows.next()) {
				if (count == 0) {
					observation.firstOutput();
				}
				observation.addProducedRow();
				// The row past the cap is still recorded as produced before the capacity error is
				// thrown.
				if (count >= rowCap) {
					throw LmdbNativeProbeDeadline.capacityExhausted();
				}
				int offset = count * width;
				if (offset + width > arena.length) {
					// Doubles the arena but never past rowCap*width, which always fits the next
					// row because count < rowCap here; long math avoids int overflow. E.g. width
					// 3, arena 768, cap 1000: offset 768 needs 771, doubling gives 1536.
					int newLength = (int) Math.min((long) rowCap * width,
							Math.max(arena.length * 2L, (long) offset + width));
					long[] grown = new long[newLength];
					System.arraycopy(arena, 0, grown, 0, offset);
					arena = grown;
				}
				System.arraycopy(row.slots, 0, arena, offset, width);
				count++;
				tick++;
				LmdbNativeProbeDeadline.poll(tick);
			}
			// Set before close so that a failure thrown by close itself does not lead to a second
			// close in the catch block.
			closeAttempted = true;
			rows.close();
			var replay = NativeUnorderedInput.rows(
					row, new NativeProbeReplayCursor(row, arena, count, width));
			replay.scalarFilterAttempt = input.scalarFilterAttempt;
			return replay;
		} catch (IOException | RuntimeException | Error exception) {
			// Before the close attempt, the cursor is closed through KernelRuntime.closeResource
			// with the original exception, and the throwable it returns is rethrown under its own
			// type.
			var cleanupFailure = closeAttempted ? exception
					: KernelRuntime.closeResource(rows, exception);
			if (cleanupFailure instanceof IOException ioException) {
				throw ioException;
			}
			if (cleanupFailure instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			if (cleanupFailure instanceof Error error) {
				throw error;
			}
			throw new IOException("bounded native probe cleanup failed", cleanupFailure);
		} finally {
			// Draining overwrote the shared row's slots, so the entry state is put back even on
			// success.
			restore(row, mark, entrySnapshot);
		}
	}

	@Override
	public void discard(NativeUnorderedInput input) {
		var row = input.row;
		int mark = row.mark();
		long[] entrySnapshot = row.slots.clone();
		try {
			input.close(false);
		} finally {
			restore(row, mark, entrySnapshot);
		}
	}

	/**
	 * The bound mask is rebuilt after the slot copy so that it matches the restored contents.
	 */
	private static void restore(RowState row, int mark, long[] entrySnapshot) {
		row.rollback(mark);
		System.arraycopy(entrySnapshot, 0, row.slots, 0, entrySnapshot.length);
		row.recomputeBoundMask();
	}
}

package org.eclipse.rdf4j.common.iteration;

import java.util.function.IntSupplier;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Exposes a source for the number of rows currently buffered by an iteration.
 */
@InternalUseOnly
public interface BufferedIteration {

	/**
	 * Implemented by iterations that can report how many rows they hold at the moment.
	 */
	IntSupplier bufferedRowsSource();

	/**
	 * Returns null when the iteration does not implement this interface, so callers must handle a
	 * missing source.
	 */
	static IntSupplier bufferedRowsSource(CloseableIteration<?> iteration) {
		if (iteration instanceof BufferedIteration bi) {
			return bi.bufferedRowsSource();
		}
		return null;
	}
}

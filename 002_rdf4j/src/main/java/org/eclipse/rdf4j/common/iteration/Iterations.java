package org.eclipse.rdf4j.common.iteration;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for iterations.
 */
public final class Iterations {

	private Iterations() {
	}

	/**
	 * The remaining elements of the iteration, which is closed afterwards.
	 */
	public static <E> List<E> asList(CloseableIteration<? extends E> iteration) {
		try (iteration) {
			List<E> result = new ArrayList<>();
			iteration.forEachRemaining(result::add);
			return result;
		}
	}
}

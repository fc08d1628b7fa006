package org.eclipse.rdf4j.sail.features;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;

/**
 * A connection whose results hold values that are read lazily from its store: it makes the values that a result
 * hands out readable outside the read that produced them.
 */
public interface SailResultValueExposure {

	/**
	 * The source's results, each with the values that the extractor finds made readable before it is handed out.
	 */
	<T> CloseableIteration<? extends T> exposeIteration(CloseableIteration<? extends T> source,
			SailResultValueExtractor<T> extractor);

	/**
	 * The value, with the values that the extractor finds in it made readable.
	 */
	<T> T exposeValue(T value, SailResultValueExtractor<? super T> extractor);
}

package org.eclipse.rdf4j.common.iteration;

import java.util.Iterator;

/**
 * An iterator over query results or statements that holds resources until it is closed. Closing twice does nothing;
 * an iteration that has run out may close itself.
 */
public interface CloseableIteration<E> extends Iterator<E>, AutoCloseable {

	@Override
	void close();
}

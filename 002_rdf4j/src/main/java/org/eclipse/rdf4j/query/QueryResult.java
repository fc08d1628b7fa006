package org.eclipse.rdf4j.query;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;

/**
 * The result of a query, read once, front to back. Closing it releases what the evaluation holds.
 */
public interface QueryResult<T> extends CloseableIteration<T>, Iterable<T> {

	@Override
	default Iterator<T> iterator() {
		return this;
	}

	/**
	 * The remaining elements as a stream that closes this result when it is closed.
	 */
	default Stream<T> stream() {
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this, Spliterator.ORDERED), false)
				.onClose(this::close);
	}
}

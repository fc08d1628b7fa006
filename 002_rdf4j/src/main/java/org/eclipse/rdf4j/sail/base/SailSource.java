package org.eclipse.rdf4j.sail.base;

import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.sail.SailException;

/**
 * A source of statements and namespaces, read through {@link SailDataset}s and changed through {@link SailSink}s.
 */
public interface SailSource extends SailClosable {

	/**
	 * A branch of this source: its changes stay in the branch until the branch is flushed into this source.
	 */
	SailSource fork();

	SailSink sink(IsolationLevel level) throws SailException;

	SailDataset dataset(IsolationLevel level) throws SailException;

	/**
	 * Checks that the pending changes can be flushed; throws a conflict where they can't. A source without
	 * transactions of its own has nothing to check.
	 */
	default void prepare() throws SailException {
	}

	/**
	 * Hands the pending changes on to the source that this one was forked from.
	 */
	void flush() throws SailException;

	default void abandonUnobserved() throws SailException {
		close();
	}
}

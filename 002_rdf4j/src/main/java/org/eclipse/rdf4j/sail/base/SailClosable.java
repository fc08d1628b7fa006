package org.eclipse.rdf4j.sail.base;

import org.eclipse.rdf4j.sail.SailException;

/**
 * A resource of the store's base layer that is released by closing it.
 */
@FunctionalInterface
public interface SailClosable extends AutoCloseable {

	@Override
	void close() throws SailException;
}

package org.eclipse.rdf4j.sail.base;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.SailException;

/**
 * Takes the changes of a transaction to a {@link SailSource}: they become visible there when the sink is flushed.
 */
public interface SailSink extends SailClosable {

	void flush() throws SailException;

	void setNamespace(String prefix, String name) throws SailException;

	void removeNamespace(String prefix) throws SailException;

	void clearNamespaces() throws SailException;

	/**
	 * Removes all statements of the given contexts, of all contexts where none is given.
	 */
	void clear(Resource... contexts) throws SailException;

	void approve(Resource subj, IRI pred, Value obj, Resource ctx) throws SailException;

	void deprecate(Statement statement) throws SailException;
}

/*
 * Declares how a client works with a store through one connection: query evaluation and
 * explanation; reads of statements, contexts and namespaces; transaction control; and changes to
 * statements and namespaces. Statement changes come either plain or tied to an UpdateContext, with
 * startUpdate and endUpdate taking the same context. Only hasStatement has a body, and it rests on
 * getStatements, so an implementation that answers getStatements gets hasStatement without further
 * code.
 */
package org.eclipse.rdf4j.sail;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.explanation.Explanation;

/**
 * A connection to a store: reads, queries and, inside a transaction, changes its statements and namespaces.
 */
public interface SailConnection extends AutoCloseable {

	boolean isOpen() throws SailException;

	/**
	 * Narrows AutoCloseable's close to SailException, so a try-with-resources over a connection
	 * only has to handle that exception.
	 */
	@Override
	void close() throws SailException;

	CloseableIteration<? extends BindingSet> evaluate(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings,
			boolean includeInferred) throws SailException;

	/**
	 * The plan of the query tree at the given level; from {@link Explanation.Level#Executed} on, the query is run,
	 * for at most the given number of seconds where that is above zero.
	 */
	Explanation explain(Explanation.Level level, TupleExpr tupleExpr, Dataset dataset, BindingSet bindings,
			boolean includeInferred, int timeoutSeconds);

	CloseableIteration<? extends Resource> getContextIDs() throws SailException;

	CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj, boolean includeInferred,
			Resource... contexts) throws SailException;

	default boolean hasStatement(Resource subj, IRI pred, Value obj, boolean includeInferred, Resource... contexts)
			throws SailException {
		// Asks for the same pattern and reports whether at least one statement comes back. The
		// try-with-resources closes the iteration on return or failure, even though only its first
		// element is looked at.
		try (CloseableIteration<? extends Statement> statements = getStatements(subj, pred, obj, includeInferred,
				contexts)) {
			return statements.hasNext();
		}
	}

	long size(Resource... contexts) throws SailException;

	void begin() throws SailException;

	void begin(IsolationLevel level) throws SailException;

	boolean isActive() throws SailException;

	void flush() throws SailException;

	void prepare() throws SailException;

	void commit() throws SailException;

	void rollback() throws SailException;

	void addStatement(Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException;

	void removeStatements(Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException;

	void startUpdate(UpdateContext op) throws SailException;

	void addStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException;

	void removeStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException;

	void endUpdate(UpdateContext op) throws SailException;

	void clear(Resource... contexts) throws SailException;

	CloseableIteration<? extends Namespace> getNamespaces() throws SailException;

	String getNamespace(String prefix) throws SailException;

	void setNamespace(String prefix, String name) throws SailException;

	void removeNamespace(String prefix) throws SailException;

	void clearNamespaces() throws SailException;
}

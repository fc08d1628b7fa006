package org.eclipse.rdf4j.sail.base;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.SailException;

/**
 * A state of a {@link SailSource} that can be read: its statements, contexts and namespaces.
 */
public interface SailDataset extends SailClosable {

	/**
	 * Closes the dataset when none of what it returned was looked at.
	 */
	default void abandonUnobserved() throws SailException {
		close();
	}

	CloseableIteration<? extends Namespace> getNamespaces() throws SailException;

	String getNamespace(String prefix) throws SailException;

	CloseableIteration<? extends Resource> getContextIDs() throws SailException;

	CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException;

	/**
	 * Statements in the given order; only an order of {@link #getSupportedOrders} may be asked for.
	 */
	default CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, Resource... contexts) throws SailException {
		throw new SailException("Statement order " + order + " is not supported by this dataset");
	}

	default Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
		return Set.of();
	}

	/**
	 * The order of values in ordered statement reads, or null where there are none.
	 */
	default Comparator<Value> getComparator() {
		return null;
	}

	default long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException {
		long count = 0;
		try (CloseableIteration<? extends Statement> statements = getStatements(subj, pred, obj, contexts)) {
			while (statements.hasNext()) {
				statements.next();
				count++;
			}
		}
		return count;
	}

	/**
	 * The triple terms that statements of this dataset hold as subject or object and that match the pattern.
	 */
	default CloseableIteration<? extends TripleTerm> getTriples(Resource subj, IRI pred, Value obj)
			throws SailException {
		Set<TripleTerm> triples = new LinkedHashSet<>();
		try (CloseableIteration<? extends Statement> statements = getStatements(null, null, null)) {
			while (statements.hasNext()) {
				Statement statement = statements.next();
				for (Value value : new Value[] { statement.getSubject(), statement.getObject() }) {
					if (value instanceof TripleTerm triple && (subj == null || subj.equals(triple.getSubject()))
							&& (pred == null || pred.equals(triple.getPredicate()))
							&& (obj == null || obj.equals(triple.getObject()))) {
						triples.add(triple);
					}
				}
			}
		}
		return new CloseableIteratorIteration<>(triples.iterator());
	}

	/**
	 * Turns a value into the form that this dataset's reads match fastest.
	 */
	default Function<Value, Value> getValuePreparer() {
		return Function.identity();
	}

	/**
	 * Turns a value read from this dataset into one that stays valid after the dataset is closed.
	 */
	default Function<Value, Value> getValueCapturer() {
		return Function.identity();
	}

	default boolean isSnapshotCurrent() {
		return true;
	}

	default boolean isSnapshotCompatibleWithCurrentAdmission() {
		return true;
	}
}

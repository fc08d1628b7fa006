package org.eclipse.rdf4j.query.algebra.evaluation;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.StatementFieldSelection;

/**
 * The statements that a query is evaluated against.
 */
public interface TripleSource extends StatementPattern.SupportedOrdersSource {

	/**
	 * An iteration without statements; closing it does nothing, so it can be shared.
	 */
	CloseableIteration<Statement> EMPTY_ITERATION = new EmptyIteration<>();

	/**
	 * The statements that match the pattern; a null term matches any value, no context any graph.
	 */
	CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws QueryEvaluationException;

	/**
	 * The matching statements in the given order, which must be one of {@link #getSupportedOrders}.
	 */
	default CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, Resource... contexts) throws QueryEvaluationException {
		throw new UnsupportedOperationException("This triple source cannot order statements by " + order);
	}

	/**
	 * The orders in which {@link #getStatements(StatementOrder, Resource, IRI, Value, Resource...)} can return the
	 * matching statements; none by default.
	 */
	@Override
	default Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
		return Set.of();
	}

	/**
	 * The comparator of the values that the ordered statements are sorted by, or null when the source sorts none.
	 */
	default Comparator<Value> getComparator() {
		return null;
	}

	/**
	 * The matching statements for an evaluation that may leave the fields of the demand unread, which an iteration
	 * that can defer them does not materialize.
	 */
	default CloseableIteration<? extends Statement> getStatementsForEvaluation(StatementFieldSelection.Demand demand,
			Resource subj, IRI pred, Value obj, Resource... contexts) throws QueryEvaluationException {
		CloseableIteration<? extends Statement> statements = getStatements(subj, pred, obj, contexts);
		StatementFieldSelection.forward(statements, demand);
		return statements;
	}

	/**
	 * Whether any statement matches.
	 */
	default boolean hasStatements(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws QueryEvaluationException {
		try (CloseableIteration<? extends Statement> statements = getStatements(subj, pred, obj, contexts)) {
			return statements.hasNext();
		}
	}

	/**
	 * The number of matching statements, counted by reading them.
	 */
	default long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws QueryEvaluationException {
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
	 * The named graphs that hold statements, found by reading them.
	 */
	default CloseableIteration<? extends Resource> getContextIDs() throws QueryEvaluationException {
		Set<Resource> contexts = new HashSet<>();
		try (CloseableIteration<? extends Statement> statements = getStatements(null, null, null)) {
			while (statements.hasNext()) {
				Resource context = statements.next().getContext();
				if (context != null) {
					contexts.add(context);
				}
			}
		}
		return new org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration<>(contexts.iterator());
	}

	ValueFactory getValueFactory();

	/**
	 * Turns a value of the query into the form that this source matches fastest; the identity by default.
	 */
	default Function<Value, Value> getValuePreparer() {
		return Function.identity();
	}

	/**
	 * Turns a value that this source returned into one that stays valid after the source is closed; the identity by
	 * default.
	 */
	default Function<Value, Value> getValueCapturer() {
		return Function.identity();
	}
}

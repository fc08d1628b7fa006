/*
 * Wraps another triple source and forwards each method it declares to it unchanged, with the same
 * arguments and result; methods not declared here keep the TripleSource interface's own behaviour.
 * LmdbDistinctAnchorJoinOptimizer hands this wrapper to its join-ordering superclass, while its
 * order-marking step reads the unwrapped source.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.StatementFieldSelection;

/**
 * The store's triple source as the standard optimizers see it: the same statements, counts and values, but no
 * supported statement orders, so that only the LMDB optimizers plan ordered evaluation.
 */
final class LmdbOrderBlindTripleSource implements TripleSource {

	/**
	 * The only state; every call ends here, so statements, counts, contexts and values match the
	 * wrapped store's.
	 */
	private final TripleSource delegate;

	LmdbOrderBlindTripleSource(TripleSource delegate) {
		this.delegate = delegate;
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) throws QueryEvaluationException {
		return delegate.getStatements(subj, pred, obj, contexts);
	}

	@Override
	public CloseableIteration<? extends Statement> getStatementsForEvaluation(StatementFieldSelection.Demand demand,
			Resource subj, IRI pred, Value obj, Resource... contexts) throws QueryEvaluationException {
		// The demand is passed on as given, so the delegate selects fields exactly as it would
		// unwrapped.
		return delegate.getStatementsForEvaluation(demand, subj, pred, obj, contexts);
	}

	@Override
	public boolean hasStatements(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws QueryEvaluationException {
		return delegate.hasStatements(subj, pred, obj, contexts);
	}

	@Override
	public long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws QueryEvaluationException {
		return delegate.getStatementCount(subj, pred, obj, contexts);
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() throws QueryEvaluationException {
		return delegate.getContextIDs();
	}

	@Override
	public ValueFactory getValueFactory() {
		return delegate.getValueFactory();
	}

	@Override
	public Function<Value, Value> getValuePreparer() {
		// Returned as the delegate gives it, so any value conversion is the store's own.
		return delegate.getValuePreparer();
	}

	@Override
	public Function<Value, Value> getValueCapturer() {
		return delegate.getValueCapturer();
	}
}

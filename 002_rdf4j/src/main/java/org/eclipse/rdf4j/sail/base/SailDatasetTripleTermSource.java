/*
 * Adapts a SailDataset to the triple source that query evaluation reads from. Each statement,
 * context and triple-term read is forwarded to the dataset, and a SailException becomes a
 * QueryEvaluationException. It can also walk the datasets nested inside that one, depth-first from
 * the outermost, to hand out those of a given type or to learn whether a transaction's uncommitted
 * statement changes are in view.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.NativeTripleTermSource;
import org.eclipse.rdf4j.sail.SailException;

/**
 * The triple source that a query is evaluated against: the statements of one {@link SailDataset}.
 */
public class SailDatasetTripleTermSource implements NativeTripleTermSource {

	/**
	 * Only handed out by getValueFactory. The statements themselves come from the dataset.
	 */
	private final ValueFactory vf;

	private final SailDataset dataset;

	public SailDatasetTripleTermSource(ValueFactory vf, SailDataset dataset) {
		this.vf = vf;
		this.dataset = dataset;
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) throws QueryEvaluationException {
		// Wrapping keeps the SailException as cause, so callers of query evaluation see one
		// exception type.
		try {
			return dataset.getStatements(subj, pred, obj, contexts);
		} catch (SailException e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, Resource... contexts) throws QueryEvaluationException {
		try {
			return dataset.getStatements(order, subj, pred, obj, contexts);
		} catch (SailException e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
		// Not wrapped, since neither this nor getComparator declares a SailException.
		return dataset.getSupportedOrders(subj, pred, obj, contexts);
	}

	@Override
	public Comparator<Value> getComparator() {
		return dataset.getComparator();
	}

	@Override
	public long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws QueryEvaluationException {
		try {
			return dataset.getStatementCount(subj, pred, obj, contexts);
		} catch (SailException e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() throws QueryEvaluationException {
		try {
			return dataset.getContextIDs();
		} catch (SailException e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public CloseableIteration<? extends TripleTerm> getTripleTerms(Resource subj, IRI pred, Value obj)
			throws QueryEvaluationException {
		// Where the dataset keeps the interface's default, this scans every statement of the
		// dataset to collect the matching triple terms.
		try {
			return dataset.getTriples(subj, pred, obj);
		} catch (SailException e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public ValueFactory getValueFactory() {
		return vf;
	}

	@Override
	public Function<Value, Value> getValuePreparer() {
		return dataset.getValuePreparer();
	}

	@Override
	public Function<Value, Value> getValueCapturer() {
		return dataset.getValueCapturer();
	}

	/**
	 * The datasets of the given type that this source's dataset is made of, outermost first.
	 */
	public <T> List<T> getDatasets(Class<T> type) {
		// Order follows chain(). For a union of a SailDatasetImpl derived from A and a dataset B,
		// the chain is union, impl, A, B, and each instance of the type is kept in that order.
		List<T> found = new ArrayList<>();
		for (SailDataset part : chain()) {
			if (type.isInstance(part)) {
				found.add(type.cast(part));
			}
		}
		return found;
	}

	/**
	 * Whether the dataset holds statement changes of a transaction that are not yet committed.
	 */
	public boolean hasPendingStatementChanges() {
		for (SailDataset part : chain()) {
			// Only SailDatasetImpl parts can answer this. The first one with statement changes
			// ends the walk.
			if (part instanceof SailDatasetImpl branch && branch.hasStatementChanges()) {
				return true;
			}
		}
		return false;
	}

	private List<SailDataset> chain() {
		List<SailDataset> chain = new ArrayList<>();
		collect(dataset, chain);
		return chain;
	}

	/**
	 * Pre-order and depth-first. A union walks its explicit side fully before its inferred side,
	 * and recursion stops at any dataset that is none of the three handled kinds.
	 */
	private static void collect(SailDataset current, List<SailDataset> chain) {
		chain.add(current);
		if (current instanceof SailDatasetImpl branch) {
			collect(branch.getDerivedFrom(), chain);
		} else if (current instanceof DelegatingSailDataset delegating) {
			collect(delegating.getDelegate(), chain);
		} else if (current instanceof UnionSailDataset union) {
			collect(union.explicit, chain);
			collect(union.inferred, chain);
		}
	}
}

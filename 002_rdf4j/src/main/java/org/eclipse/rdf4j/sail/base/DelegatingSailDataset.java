/*
 * Forwards every read, close and snapshot query unchanged to one wrapped dataset, so a subclass
 * can override a single method and keep the rest. The branch in SailSourceBranch does this,
 * turning close and abandonUnobserved into no-ops so that its shared snapshot outlives each read.
 * getDelegate lets SailDatasetTripleTermSource walk from this wrapper to the dataset inside.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.SailException;

/**
 * A dataset that hands every call on to another one.
 */
public class DelegatingSailDataset implements SailDataset {

	private final SailDataset delegate;

	public DelegatingSailDataset(SailDataset delegate) {
		this.delegate = delegate;
	}

	/**
	 * Package-private. SailDatasetTripleTermSource.collect uses it to step through wrappers when
	 * it lists the datasets that a read is made of.
	 */
	SailDataset getDelegate() {
		return delegate;
	}

	/**
	 * Passes the request on only where the direct delegate is a TreeOwnedDataset. For any other
	 * delegate, a nested DelegatingSailDataset included, the call does nothing.
	 */
	public void cursorsCloseBeforeDataset() {
		if (delegate instanceof TreeOwnedDataset tree) {
			tree.cursorsCloseBeforeDataset();
		}
	}

	@Override
	public void close() throws SailException {
		// Closing the wrapper closes the delegate, unless a subclass overrides this, as the
		// branch's snapshot wrapper does.
		delegate.close();
	}

	@Override
	public void abandonUnobserved() throws SailException {
		delegate.abandonUnobserved();
	}

	@Override
	public CloseableIteration<? extends Namespace> getNamespaces() throws SailException {
		return delegate.getNamespaces();
	}

	@Override
	public String getNamespace(String prefix) throws SailException {
		return delegate.getNamespace(prefix);
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() throws SailException {
		return delegate.getContextIDs();
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) throws SailException {
		return delegate.getStatements(subj, pred, obj, contexts);
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, Resource... contexts) throws SailException {
		// The order must be one that the delegate supports. With the interface's default the
		// delegate throws, whatever order is given.
		return delegate.getStatements(order, subj, pred, obj, contexts);
	}

	@Override
	public Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
		return delegate.getSupportedOrders(subj, pred, obj, contexts);
	}

	@Override
	public Comparator<Value> getComparator() {
		// May return null, as with the interface's default, meaning the delegate has no ordered
		// reads.
		return delegate.getComparator();
	}

	@Override
	public long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException {
		return delegate.getStatementCount(subj, pred, obj, contexts);
	}

	@Override
	public CloseableIteration<? extends TripleTerm> getTriples(Resource subj, IRI pred, Value obj)
			throws SailException {
		return delegate.getTriples(subj, pred, obj);
	}

	@Override
	public Function<Value, Value> getValuePreparer() {
		return delegate.getValuePreparer();
	}

	@Override
	public Function<Value, Value> getValueCapturer() {
		return delegate.getValueCapturer();
	}

	@Override
	public boolean isSnapshotCurrent() {
		return delegate.isSnapshotCurrent();
	}

	@Override
	public boolean isSnapshotCompatibleWithCurrentAdmission() {
		return delegate.isSnapshotCompatibleWithCurrentAdmission();
	}
}

/*
 * Wraps a SailDataset so that every query and metadata call passes through one DatasetLifetime.
 * Calls that return a cursor go through lifetime.open, and calls that return a plain value go
 * through lifetime.call. Both ways of ending, close and abandonUnobserved, end in lifetime.close,
 * and its flag picks whether the delegate is abandoned or closed. closeWithObservations runs the
 * closing of a second dataset inside the same lifetime.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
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
 * Runs every operation and cursor of the delegate under a {@link DatasetLifetime}, which closes or abandons the
 * delegate when this dataset is closed or abandoned.
 */
final class RetainedSailDataset extends DelegatingSailDataset implements TreeOwnedDataset {

	private final DatasetLifetime lifetime;

	RetainedSailDataset(final SailDataset delegate) {
		super(Objects.requireNonNull(delegate, "delegate"));
		// The callback gets the flag passed to lifetime.close: false from close(), which closes
		// the delegate, and true from abandonUnobserved(), which abandons it instead.
		lifetime = new DatasetLifetime(discard -> {
			if (discard) {
				delegate.abandonUnobserved();
			} else {
				delegate.close();
			}
		});
	}

	/**
	 * Closes or abandons {@code observing} within this dataset's lifetime.
	 */
	void closeWithObservations(final SailDataset observing, final boolean discard) {
		// Running inside lifetime.call makes closing the observing dataset obey the same lifetime
		// as this dataset's own calls. The null return only satisfies call's need for a result.
		lifetime.call(() -> {
			if (discard) {
				observing.abandonUnobserved();
			} else {
				observing.close();
			}
			return null;
		});
	}

	@Override
	public void cursorsCloseBeforeDataset() {
		// The lifetime is told first, and only then is the rule passed on to the delegate through
		// the superclass.
		lifetime.cursorsCloseBeforeOwner();
		super.cursorsCloseBeforeDataset();
	}

	@Override
	public void close() throws SailException {
		// false selects the close branch of the callback set up in the constructor.
		lifetime.close(false);
	}

	@Override
	@InternalUseOnly
	public void abandonUnobserved() throws SailException {
		// true selects the abandon branch, so the delegate is abandoned rather than closed.
		lifetime.close(true);
	}

	@Override
	public CloseableIteration<? extends Namespace> getNamespaces() throws SailException {
		// open is used rather than call because the result is a cursor that outlives this call.
		return lifetime.open(super::getNamespaces);
	}

	@Override
	public String getNamespace(String prefix) throws SailException {
		return lifetime.call(() -> super.getNamespace(prefix));
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() throws SailException {
		return lifetime.open(super::getContextIDs);
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		return lifetime.open(() -> super.getStatements(subj, pred, obj, contexts));
	}

	@Override
	public long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException {
		// A count is a plain value with nothing left open afterwards, so call is enough.
		return lifetime.call(() -> super.getStatementCount(subj, pred, obj, contexts));
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(StatementOrder statementOrder, Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		return lifetime.open(() -> super.getStatements(statementOrder, subj, pred, obj, contexts));
	}

	@Override
	public CloseableIteration<? extends TripleTerm> getTriples(Resource subj, IRI pred, Value obj) throws SailException {
		return lifetime.open(() -> super.getTriples(subj, pred, obj));
	}

	@Override
	public Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
		return lifetime.call(() -> super.getSupportedOrders(subj, pred, obj, contexts));
	}

	@Override
	public Comparator<Value> getComparator() {
		return lifetime.call(super::getComparator);
	}

	@Override
	public Function<Value, Value> getValuePreparer() {
		return lifetime.call(super::getValuePreparer);
	}

	@Override
	public Function<Value, Value> getValueCapturer() {
		return lifetime.call(super::getValueCapturer);
	}

	@Override
	public boolean isSnapshotCurrent() {
		return lifetime.call(super::isSnapshotCurrent);
	}

	@Override
	public boolean isSnapshotCompatibleWithCurrentAdmission() {
		return lifetime.call(super::isSnapshotCompatibleWithCurrentAdmission);
	}
}

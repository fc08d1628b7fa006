package org.eclipse.rdf4j.sail.memory;

import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategyFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategyFactory;
import org.eclipse.rdf4j.sail.NotifyingSailConnection;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.helpers.AbstractNotifyingSail;
import org.eclipse.rdf4j.sail.helpers.DefaultSailChangedEvent;

/**
 * A store that holds its statements and namespaces in memory. Each commit makes a new state of them; a transaction
 * reads the committed state that its isolation level gives, with its own changes on top.
 */
public class MemoryStore extends AbstractNotifyingSail {

	private final ValueFactory vf = SimpleValueFactory.getInstance();

	private final EvaluationStrategyFactory evalFactory = new DefaultEvaluationStrategyFactory();

	private volatile MemorySailStore store;

	/**
	 * The number of solutions from which the store's query evaluation caches intermediate results.
	 */
	public void setIterationCacheSyncThreshold(long threshold) {
		evalFactory.setQuerySolutionCacheThreshold(threshold);
	}

	@Override
	protected void initializeInternal() throws SailException {
		store = new MemorySailStore(vf);
	}

	@Override
	protected void shutDownInternal() throws SailException {
		store.close();
		store = null;
	}

	@Override
	public boolean isWritable() throws SailException {
		return true;
	}

	@Override
	public ValueFactory getValueFactory() {
		return vf;
	}

	@Override
	protected NotifyingSailConnection getConnectionInternal() throws SailException {
		return new SailSourceConnection(this, store, evalFactory) {
			@Override
			protected void commitInternal() throws SailException {
				DefaultSailChangedEvent changes = getSailChangedEvent();
				super.commitInternal();
				if (changes.statementsAdded() || changes.statementsRemoved()) {
					notifySailChanged(changes);
				}
			}
		};
	}
}

/*
 * Pairs two independent in-memory sources, one for explicit and one for inferred statements, built
 * on the same value factory. One EvaluationStatistics instance is created with the store and
 * returned on every request.
 */
package org.eclipse.rdf4j.sail.memory;

import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailSource;
import org.eclipse.rdf4j.sail.base.SailStore;

/**
 * The explicit and the inferred statements of a {@link MemoryStore}.
 */
final class MemorySailStore implements SailStore {

	private final ValueFactory vf;

	private final MemorySailSource explicit;

	private final MemorySailSource inferred;

	private final EvaluationStatistics statistics = new EvaluationStatistics();

	MemorySailStore(ValueFactory vf) {
		this.vf = vf;
		this.explicit = new MemorySailSource(vf);
		this.inferred = new MemorySailSource(vf);
	}

	@Override
	public ValueFactory getValueFactory() {
		return vf;
	}

	@Override
	public EvaluationStatistics getEvaluationStatistics() {
		return statistics;
	}

	@Override
	public SailSource getExplicitSailSource() {
		return explicit;
	}

	@Override
	public SailSource getInferredSailSource() {
		return inferred;
	}

	@Override
	public void close() throws SailException {
		try {
			// The finally closes the inferred source even if closing the explicit one throws; that
			// exception still propagates afterwards.
			explicit.close();
		} finally {
			inferred.close();
		}
	}
}

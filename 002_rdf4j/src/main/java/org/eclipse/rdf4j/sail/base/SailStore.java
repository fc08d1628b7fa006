package org.eclipse.rdf4j.sail.base;

import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;

/**
 * The storage of a store: its explicit and inferred statements, each as a {@link SailSource}.
 */
public interface SailStore extends SailClosable {

	ValueFactory getValueFactory();

	EvaluationStatistics getEvaluationStatistics();

	SailSource getExplicitSailSource();

	SailSource getInferredSailSource();
}

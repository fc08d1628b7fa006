/*
 * Declares where a sketch-based join estimator reads statements from: a lookup matching subject,
 * predicate, object and contexts, plus the value factory for building values.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;

/**
 * The statements that a {@link SketchBasedJoinEstimator} builds its sketches from.
 */
public interface SketchStatementSource {

	/**
	 * The result is closeable, so callers close it after reading.
	 */
	CloseableIteration<? extends Statement> getStatements(Resource subject, IRI predicate, Value object,
			Resource... contexts);

	ValueFactory getValueFactory();
}

package org.eclipse.rdf4j.query.algebra.evaluation;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * A triple source that also lists the triple terms it holds, so that a triple pattern over triple terms is matched
 * without reading every statement.
 */
public interface NativeTripleTermSource extends TripleSource {

	/**
	 * The triple terms whose subject, predicate and object match; a null term matches any value.
	 */
	CloseableIteration<? extends TripleTerm> getTripleTerms(Resource subj, IRI pred, Value obj)
			throws QueryEvaluationException;
}

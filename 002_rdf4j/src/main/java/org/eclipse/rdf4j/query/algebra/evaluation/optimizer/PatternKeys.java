package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF;

/**
 * Helpers for {@link PatternKey}.
 */
final class PatternKeys {

	private PatternKeys() {
	}

	/**
	 * The predicate that statistics are kept under. An {@code rdf:type} pattern with a constant class gets a key of its
	 * own per class, since class sizes differ widely; every other pattern is keyed by its predicate.
	 */
	static IRI predicateKey(IRI predicate, Value object) {
		if (RDF.TYPE.equals(predicate) && object instanceof IRI) {
			return SimpleValueFactory.getInstance().createIRI(predicate.stringValue() + "|" + object.stringValue());
		}
		return predicate;
	}
}

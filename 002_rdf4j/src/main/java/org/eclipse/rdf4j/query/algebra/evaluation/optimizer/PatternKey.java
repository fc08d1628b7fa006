package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.model.IRI;

/**
 * The shape of a statement pattern that selectivity statistics are kept for: its statistics predicate (null when the
 * predicate is a variable) and which of subject (4), predicate (2) and object (1) are bound.
 */
public record PatternKey(IRI predicate, int boundMask) {
}

package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;

/**
 * A {@link TripleSource} paired with an opaque relation identity; both are required.
 */
@InternalUseOnly
public record StatementRestrictionSourceView(TripleSource source, Object relationIdentity) {

	/**
	 * Throws NullPointerException at construction when either component is null.
	 */
	public StatementRestrictionSourceView {
		Objects.requireNonNull(source);
		Objects.requireNonNull(relationIdentity);
	}
}

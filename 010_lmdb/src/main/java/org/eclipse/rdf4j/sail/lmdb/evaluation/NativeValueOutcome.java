/*
 * Carries a value together with whether it is bound, unbound or an error, with shared instances
 * for the two valueless kinds.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;

/** Tri-state outcome of a value: bound, unbound or error. */
@Experimental
record NativeValueOutcome(
		NativeValueOutcome.Kind kind, Value value) {
	enum Kind {
		BOUND, UNBOUND, ERROR
	}

	static final NativeValueOutcome UNBOUND = new NativeValueOutcome(Kind.UNBOUND, null);
	static final NativeValueOutcome ERROR = new NativeValueOutcome(Kind.ERROR, null);

	static NativeValueOutcome bound(Value value) {
		// A null value yields the shared UNBOUND instance, never a BOUND outcome without a value.
		return value == null ? UNBOUND : new NativeValueOutcome(Kind.BOUND, value);
	}

	boolean isBound() {
		return kind == Kind.BOUND;
	}
}

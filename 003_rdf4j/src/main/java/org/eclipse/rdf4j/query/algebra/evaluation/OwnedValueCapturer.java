package org.eclipse.rdf4j.query.algebra.evaluation;

import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Value;

/**
 * Empty-solution evaluation view for a value inserted onto an {@code EmptyBindingSet}.
 */
@InternalUseOnly
public interface OwnedValueCapturer extends Function<Value, Value> {

	/** Return true only when this evaluation view owns {@code value}. */
	boolean owns(Value value);

	/**
	 * Allows insertion of an owned value to omit both the value and its unused statement when the solution is
	 * empty.
	 */
	default boolean canOmitUnusedStatementBindings() {
		// Without an override, owned values and their statements are kept even on an empty
		// solution.
		return false;
	}

	/**
	 * Returns a replay token for this statement scope's ordered blank-node registry, or {@code null}.
	 */
	default Object replayOwnershipToken() {
		// Null means this scope offers no replay token.
		return null;
	}
}

/*
 * Records which blank-node effects a function or transform has: fresh allocation, use of a
 * solution occurrence, or foreign import, plus an optional foreign scope compared by identity. The
 * constants cover the single-flag cases, and foreign attaches a scope. merge combines two records,
 * and of reads a record from any object that implements Provider.
 */
package org.eclipse.rdf4j.query;

import java.util.Objects;

/**
 * Typed blank-node effects that cross a function or result-transform boundary.
 */
public record BlankNodeEffects(boolean allocatesFresh, boolean usesSolutionOccurrence, boolean importsForeign,
		Object foreignScope) {

	public static final BlankNodeEffects NONE = new BlankNodeEffects(false, false, false, null);
	public static final BlankNodeEffects FRESH = new BlankNodeEffects(true, false, false, null);
	public static final BlankNodeEffects LABELLED = new BlankNodeEffects(false, true, false, null);
	public static final BlankNodeEffects FOREIGN = new BlankNodeEffects(false, false, true, null);

	/**
	 * A scope is only allowed with importsForeign, so a non-foreign record always has a null
	 * scope.
	 */
	public BlankNodeEffects {
		if (!importsForeign && foreignScope != null) {
			throw new IllegalArgumentException("A foreign result scope requires a foreign blank-node effect");
		}
	}

	/**
	 * Creates foreign-scope effects. Scopes are compared by identity, so distinct scopes yield unequal effects.
	 */
	public static BlankNodeEffects foreign(Object scope) {
		return new BlankNodeEffects(false, false, true, Objects.requireNonNull(scope));
	}

	public boolean isEmpty() {
		return !allocatesFresh && !usesSolutionOccurrence && !importsForeign;
	}

	@Override
	public boolean equals(Object o) {
		// The scope is compared with == rather than equals, so two records whose scopes are
		// distinct but equal objects are not equal.
		return this == o || (o instanceof BlankNodeEffects that
				&& allocatesFresh == that.allocatesFresh
				&& usesSolutionOccurrence == that.usesSolutionOccurrence
				&& importsForeign == that.importsForeign
				&& foreignScope == that.foreignScope);
	}

	@Override
	public int hashCode() {
		// The weights 1, 2 and 4 give each flag combination its own code from 0 to 7.
		// identityHashCode keeps the hash consistent with the identity-based equals.
		int innerHash = (allocatesFresh ? 1 : 0) + (usesSolutionOccurrence ? 2 : 0) + (importsForeign ? 4 : 0);
		return 31 * innerHash + System.identityHashCode(foreignScope);
	}

	/**
	 * Flags are ORed together. For example, foreign(a).merge(FRESH) gives fresh and foreign with
	 * scope a, while foreign(a).merge(foreign(b)) keeps foreign but drops to a null scope.
	 */
	public BlankNodeEffects merge(BlankNodeEffects other) {
		if (isEmpty()) {
			return other;
		}
		if (other.isEmpty() || equals(other)) {
			return this;
		}
		Object mergedScope;
		if (importsForeign && other.importsForeign) {
			mergedScope = foreignScope == other.foreignScope ? foreignScope : null;
		} else if (importsForeign) {
			mergedScope = foreignScope;
		} else {
			// In this branch only other can import, or neither does, in which case other's scope
			// is null by the constructor rule.
			mergedScope = other.foreignScope;
		}
		return new BlankNodeEffects(allocatesFresh || other.allocatesFresh,
				usesSolutionOccurrence || other.usesSolutionOccurrence,
				importsForeign || other.importsForeign, mergedScope);
	}

	/** Reads a supplied declaration. Function implementations may choose to implement this interface. */
	public static BlankNodeEffects of(Object implementation) {
		// A Provider that returns null makes this throw NullPointerException with the message
		// "blankNodeEffects". Any other object, including null, yields NONE.
		return implementation instanceof Provider provider
				? Objects.requireNonNull(provider.blankNodeEffects(), "blankNodeEffects")
				: NONE;
	}

	@FunctionalInterface
	public interface Provider {
		BlankNodeEffects blankNodeEffects();
	}
}

package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Calls back into RDF4J evaluation/model code so the generated engine never hard-codes term semantics: value
 * comparisons, numeric aggregation, computed BIND values and FILTERs.
 */
@Experimental
@InternalUseOnly
public interface KernelHooks {

	/** Returns the hooks that define key semantics; by default this instance. */
	default KernelHooks keySemantics() {
		// Callers compare keys through the returned hooks, so an override can route key semantics
		// to another implementation.
		return this;
	}

	/**
	 * Returns whether two carrier values denote the same RDF value/bound state. The default is exact carrier equality.
	 */
	default boolean sameRdfTerm(final long left, final long right) {
		return left == right;
	}

	/** Returns whether {@code id} is a bound value under this hook implementation's carrier representation. */
	default boolean isBoundValue(final long id) {
		// By default -1 is the unbound carrier; any other id counts as bound.
		return id != -1L;
	}

	/** Null-safe bound-state test shared by callers that may run without an RDF4J hook object. */
	static boolean isBoundValue(final KernelHooks hooks, final long id) {
		// With no hooks this uses the same -1 rule as the default method, so both paths agree.
		return hooks == null ? id != -1L : hooks.isBoundValue(id);
	}

	/** Returns a 64-bit hash of the value; by default the id itself. */
	default long rdfTermHash(final long id) {
		return id;
	}

	/**
	 * Returns the key used for the value in hash containers; by default {@link #rdfTermHash(long)}.
	 */
	default long termHashKey(final long id) {
		// Overriding rdfTermHash also changes the container key unless this method is overridden
		// as well.
		return rdfTermHash(id);
	}

	/** Reports whether this hook supplies canonical term keys through {@link #canonicalTermKey(long)}. */
	default boolean supportsCanonicalTermKeys() {
		// Callers must check this before calling canonicalTermKey, which throws by default.
		return false;
	}

	/** Returns the canonical key of a value; not available by default. */
	default long canonicalTermKey(final long id) {
		throw new UnsupportedOperationException("canonical term keys are not available");
	}

	/**
	 * Returns {@code sourceId} translated into this hook implementation's carrier encoding. The default is an identity
	 * for engines that already share one value encoding.
	 */
	default long importRdfTerm(final KernelHooks source, final long sourceId) {
		return sourceId;
	}

	/** Evaluates a FILTER. */
	boolean testFilter(int filterId, long varA, long varB, long constC);

	/** Evaluates the fragment escape site {@code canonicalSite}; not supported by default. */
	default boolean testFragment(final int canonicalSite, final long a0, final long a1, final long a2) {
		throw new UnsupportedOperationException(
				"fragment escape sites are not supported by this hook implementation");
	}

	/** Computes a BIND value from an input value and a constant. */
	long computeBind(int bindId, long sourceSlot, long constC);

	/**
	 * Records the value of argument {@code argument} of an arbitrary-arity BIND, read by
	 * {@link #computeBindRow(int)}.
	 */
	default void setBindInput(final int bindId, final int argument, final long value) {
		// Inputs are stored per hook instance and read by the next computeBindRow, so every
		// argument must be set before that call.
		throw new UnsupportedOperationException("arbitrary-arity bindings are not supported");
	}

	/**
	 * Computes the arbitrary-arity BIND {@code bindId} from the arguments recorded through
	 * {@link #setBindInput(int, int, long)}.
	 */
	default long computeBindRow(final int bindId) {
		throw new UnsupportedOperationException("arbitrary-arity bindings are not supported");
	}

	/**
	 * Compares two values. Returns negative/zero/positive.
	 */
	int compareValues(long left, long right);

	/** Known value-domain flags for a column; 0 when nothing is known. */
	default int positionMask(final int column) {
		return 0;
	}

	/** Known value-domain flags for an output column; by default {@link #positionMask(int)}. */
	default int outputPositionMask(final int column) {
		return positionMask(column);
	}

	/** Known value-domain flags for an aggregate input; 0 when nothing is known. */
	default int aggregatePositionMask(final int aggregate) {
		return 0;
	}

	/**
	 * Compares two values with known position masks; by default the masks are ignored.
	 */
	default int compareValues(final long left, final int leftPositionMask, final long right,
			final int rightPositionMask) {
		return compareValues(left, right);
	}

	/**
	 * Compares two values of an output column using that column's position mask.
	 */
	default int compareOutputValues(final long left, final long right, final int column) {
		final int mask = outputPositionMask(column);
		// Both sides belong to one column, so the same mask is passed for each.
		return compareValues(left, mask, right, mask);
	}

	/**
	 * MIN/MAX replacement policy. A representative changes only when the candidate strictly beats it; equality retains
	 * the incumbent.
	 */
	default boolean replacesWinner(final long candidate, final long incumbent, final boolean min) {
		// Only a strict win replaces the incumbent. Among equal values, the first one seen stays
		// the representative.
		final int comparison = compareValues(candidate, incumbent);
		return min ? comparison < 0 : comparison > 0;
	}

	/** Replacement policy with an explicit position mask; by default the mask is ignored. */
	default boolean replacesWinner(final long candidate, final long incumbent, final boolean min,
			final int positionMask) {
		return replacesWinner(candidate, incumbent, min);
	}

	/** True for numeric-tower literals. */
	boolean isNumeric(long id);

	/** Numeric test under a position mask; by default the mask is ignored. */
	default boolean isNumeric(final long id, final int positionMask) {
		return isNumeric(id);
	}

	/** The numeric value of a literal (for AVG / SUM). */
	double doubleValue(long id);

	/** Numeric projection under a position mask; by default the mask is ignored. */
	default double doubleValue(final long id, final int positionMask) {
		return doubleValue(id);
	}

	/** Adds literal {@code valueId} into aggregate {@code aggregateId} of group {@code groupId}. */
	void accumulateNumeric(int aggregateId, int groupId, long valueId);

	/**
	 * Whether this hook implements weighted numeric accumulation.
	 */
	default boolean supportsWeightedNumericAggregates() {
		return false;
	}

	/** Adds a numeric value with a row multiplicity; the default only accepts a weight of 1. */
	default void accumulateNumericWeighted(final int aggregateId, final int groupId, final long valueId,
			final long weight) {
		// Without weighted support, only a weight of 1 is accepted. Callers should check
		// supportsWeightedNumericAggregates before passing other weights.
		if (weight != 1L) {
			throw new UnsupportedOperationException("weighted numeric aggregate");
		}
		accumulateNumeric(aggregateId, groupId, valueId);
	}

	/** Records the input value of row aggregate column {@code column}. */
	default void setAggregateInput(final int column, final long value) {
		throw new UnsupportedOperationException("row aggregate inputs are not supported");
	}

	/** Joins the current arbitrary-arity row into aggregate {@code aggregateId}/{@code groupId}. */
	default void accumulateRow(final int aggregateId, final int groupId) {
		throw new UnsupportedOperationException("row aggregates are not supported");
	}

	/**
	 * Adds a value to the distinct channel of an aggregate and group.
	 *
	 * @return true only for a first channel hit.
	 */
	default boolean accumulateDistinct(final int aggregateId, final int groupId, final long valueId) {
		throw new UnsupportedOperationException("distinct channels are not supported by this hook implementation");
	}

	/** Stores the value of external kernel slot {@code engineSlot} for the next residual call. */
	default void residualSlot(final int engineSlot, final long id) {
		// Slot values are stored on the hook instance and read by the next testResidual call.
		throw new UnsupportedOperationException("residual filters are not supported by this hook implementation");
	}

	/**
	 * Evaluates the residual expression {@code residualId} using the slots last supplied through
	 * {@link #residualSlot(int, long)}.
	 *
	 * @return the expression's effective boolean value
	 */
	default boolean testResidual(final int residualId) {
		throw new UnsupportedOperationException("residual filters are not supported by this hook implementation");
	}
}

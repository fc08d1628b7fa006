/*
 * Describes what a planner may do with one native predicate. It records which correlation slots
 * the predicate reads, as a bitmask where -1 means unknown. It also records the predicate's effect
 * class, and flags for fixed placement, replay safety, worker binding and query scope. Factories
 * cover opaque, scalar-plan and snapshot predicates, and and() merges two predicates.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.EffectClass;

/** Planner capabilities of one native predicate. */
record NativePredicateCapabilities(long correlationReads,
		EffectClass effects,
		boolean fixedPlacement,
		boolean replaySafe,
		boolean workerBindable,
		boolean requiresQueryScope) {

	/** Side-effecting predicate: fixed placement, neither replay-safe nor worker-bindable. */
	static NativePredicateCapabilities opaque(long reads) {
		return new NativePredicateCapabilities(reads, EffectClass.SIDE_EFFECTING_OR_UNSUPPORTED,
				true, false, false, false);
	}

	static NativePredicateCapabilities scalar(NativeScalarPlan plan) {
		if (plan == null) {
			// Without a plan the reads are unknown, so the predicate is treated as opaque.
			return opaque(-1L);
		}
		return new NativePredicateCapabilities(plan.dependencyMask(), plan.effect(), false,
				plan.canReuseAcrossSolutions(true), plan.workerBindable(),
				plan.effect() == EffectClass.QUERY_STABLE);
	}

	static NativePredicateCapabilities snapshot(long reads, boolean replaySafe, boolean workerBindable) {
		return new NativePredicateCapabilities(reads, EffectClass.QUERY_STABLE, true, replaySafe,
				workerBindable, false);
	}

	NativePredicateCapabilities atPlacement(long placementMask) {
		// Only a negative placement mask fixes placement; any other mask frees it, even when this
		// predicate was fixed.
		return new NativePredicateCapabilities(correlationReads, effects, placementMask < 0L, replaySafe,
				workerBindable, requiresQueryScope);
	}

	NativePredicateCapabilities and(NativePredicateCapabilities other) {
		// An unknown read set on either side makes the union unknown too.
		long reads = correlationReads >= 0L && other.correlationReads >= 0L
				? correlationReads | other.correlationReads
				: -1L;
		// Keeps the effect class with the higher ordinal of the two.
		EffectClass effect = effects.ordinal() >= other.effects.ordinal()
				? effects
				: other.effects;
		// Restrictions add up: either side fixes placement or needs query scope, and both must
		// allow replay and worker binding.
		return new NativePredicateCapabilities(reads, effect,
				fixedPlacement || other.fixedPlacement,
				replaySafe && other.replaySafe,
				workerBindable && other.workerBindable,
				requiresQueryScope || other.requiresQueryScope);
	}
}

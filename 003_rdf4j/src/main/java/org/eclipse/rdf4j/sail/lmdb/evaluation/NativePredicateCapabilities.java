package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.EffectClass;

/**
 * Predicate semantics consumed by conservative runtime scheduling.
 *
 * @param correlationReads required bindings read by the predicate
 * @param effects conservative predicate effects
 * @param fixedPlacement whether the predicate must remain in a grouped join group
 * @param replaySafe whether repeated and reordered evaluation is semantically allowed, not merely cheap
 * @param workerBindable whether the predicate can be bound for worker execution
 * @param requiresQueryScope whether evaluation needs query-stable term authority
 * @param requiresCompleteReads whether every declared read must be assigned to grouped execution
 */
record NativePredicateCapabilities(
		long correlationReads,
		EffectClass effects,
		boolean fixedPlacement,
		boolean replaySafe,
		boolean workerBindable,
		boolean requiresQueryScope,
		boolean requiresCompleteReads) {

	/**
	 * Placement is pinned and the predicate is neither replay-safe nor worker-bindable. The read
	 * mask is kept exactly as given, including -1.
	 */
	static NativePredicateCapabilities opaque(long reads) {
		return new NativePredicateCapabilities(reads, EffectClass.SIDE_EFFECTING_OR_UNSUPPORTED, true, false, false,
				false, false);
	}

	/**
	 * Same as opaque, except that every declared read must be assigned to grouped execution.
	 */
	static NativePredicateCapabilities semantic(long reads) {
		return new NativePredicateCapabilities(reads, EffectClass.SIDE_EFFECTING_OR_UNSUPPORTED, true, false, false,
				false, true);
	}

	static NativePredicateCapabilities scalar(NativeScalarPlan plan) {
		if (plan == null) {
			// With no plan, the reads are unknown, so a negative mask is used together with the
			// most conservative flags.
			return opaque(-1L);
		}
		return new NativePredicateCapabilities(plan.dependencyMask(), plan.effect(), false, plan.canReuseAcrossSolutions(true),
				plan.workerBindable(), plan.effect() == EffectClass.QUERY_STABLE, false);
	}

	static NativePredicateCapabilities snapshot(long reads, boolean replaySafe, boolean workerBindable) {
		return new NativePredicateCapabilities(reads, EffectClass.QUERY_STABLE, true, replaySafe, workerBindable, false,
				true);
	}

	NativePredicateCapabilities atPlacement(long placementMask) {
		// Only a negative placement mask pins the predicate to its group. Every other field is
		// copied unchanged.
		return new NativePredicateCapabilities(correlationReads, effects, placementMask < 0, replaySafe, workerBindable,
				requiresQueryScope, requiresCompleteReads);
	}

	NativePredicateCapabilities withRuntimeReads(NativePredicateCapabilities underlying) {
		// The underlying reads are merged only when the underlying predicate demands complete
		// reads. A negative mask on either side makes the result -1.
		if (!underlying.requiresCompleteReads) {
			return this;
		}
		long reads = correlationReads >= 0 && underlying.correlationReads >= 0
				? correlationReads | underlying.correlationReads : -1L;
		return new NativePredicateCapabilities(reads, effects, fixedPlacement, replaySafe, workerBindable,
				requiresQueryScope, true);
	}

	long groupedReadMask(long placementMask) {
		// Unknown reads cannot be assigned completely, so grouped execution gets -1.
		if (requiresCompleteReads && correlationReads < 0) {
			return -1L;
		}
		if (placementMask >= 0) {
			// For example, placement 0b0101 with reads 0b0010 gives 0b0111. Unknown reads leave
			// the placement mask as it is.
			return correlationReads >= 0 ? placementMask | correlationReads : placementMask;
		}
		// Without a placement, only a replay-safe predicate may report its own reads.
		return replaySafe ? correlationReads : -1L;
	}

	static long groupedReadMask(NativeBooleanFilter filter, long placementMask) {
		return filter.capabilities().groupedReadMask(placementMask);
	}

	NativePredicateCapabilities and(NativePredicateCapabilities other) {
		long reads = correlationReads >= 0 && other.correlationReads >= 0
				? correlationReads | other.correlationReads
				: -1L;
		// The effect with the higher ordinal wins, so the declaration order of EffectClass decides
		// which effect dominates.
		EffectClass effect = effects.ordinal() >= other.effects.ordinal() ? effects : other.effects;
		return new NativePredicateCapabilities(reads, effect,
				fixedPlacement || other.fixedPlacement,
				replaySafe && other.replaySafe,
				workerBindable && other.workerBindable,
				requiresQueryScope || other.requiresQueryScope,
				requiresCompleteReads || other.requiresCompleteReads);
	}
}

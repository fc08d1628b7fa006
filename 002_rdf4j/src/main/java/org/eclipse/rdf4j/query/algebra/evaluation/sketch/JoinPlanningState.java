package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

/**
 * One step of a partial join order, linked to the state it extends, so that orders with a common prefix share it.
 * Each step is an action: placing a factor (its index) or applying a deferred filter (an index past the factors).
 */
final class JoinPlanningState {

	private final long factorMask;
	private final JoinPlanningState parent;
	private final int lastFactor;
	private final int lastAction;
	private final int orderedFactorCount;
	private final long appliedDeferredFilterMask;
	private final int planStepCount;
	private final long boundVarMask;

	private JoinPlanningState(long factorMask, JoinPlanningState parent, int lastFactor, int lastAction,
			int orderedFactorCount, long appliedDeferredFilterMask, int planStepCount, long boundVarMask) {
		this.factorMask = factorMask;
		this.parent = parent;
		this.lastFactor = lastFactor;
		this.lastAction = lastAction;
		this.orderedFactorCount = orderedFactorCount;
		this.appliedDeferredFilterMask = appliedDeferredFilterMask;
		this.planStepCount = planStepCount;
		this.boundVarMask = boundVarMask;
	}

	/**
	 * @param lastFactor the factor this step places, -1 for a filter step
	 */
	static JoinPlanningState append(long factorMask, JoinPlanningState parent, int lastFactor, int lastAction,
			int orderedFactorCount, long appliedDeferredFilterMask, int planStepCount, long boundVarMask) {
		return new JoinPlanningState(factorMask, parent, lastFactor, lastAction, orderedFactorCount,
				appliedDeferredFilterMask, planStepCount, boundVarMask);
	}

	/** The key of the states that placed the same factors and applied the same filters. */
	static long memoGroupKey(long factorMask, long appliedFilterMask, int factorCount) {
		return factorMask | appliedFilterMask << factorCount;
	}

	long factorMask() {
		return factorMask;
	}

	int orderedFactorCount() {
		return orderedFactorCount;
	}

	long appliedDeferredFilterMask() {
		return appliedDeferredFilterMask;
	}

	int planStepCount() {
		return planStepCount;
	}

	long boundVarMask() {
		return boundVarMask;
	}

	/** The factor placed at position {@code index} of the order. */
	int orderedFactorAt(int index) {
		if (index < 0 || index >= orderedFactorCount) {
			throw new IndexOutOfBoundsException(index);
		}
		JoinPlanningState state = this;
		while (state.lastFactor < 0 || state.orderedFactorCount - 1 != index) {
			state = state.parent;
		}
		return state.lastFactor;
	}

	/** The action of step {@code index}. */
	int actionAt(int index) {
		if (index < 0 || index >= planStepCount) {
			throw new IndexOutOfBoundsException(index);
		}
		JoinPlanningState state = this;
		while (state.planStepCount - 1 != index) {
			state = state.parent;
		}
		return state.lastAction;
	}
}

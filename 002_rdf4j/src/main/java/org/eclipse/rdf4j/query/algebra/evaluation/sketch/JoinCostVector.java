package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

/**
 * The costs of a (partial) join order that the planner weighs against each other: the rows of work in total, the
 * rows it ends with, its largest intermediate result, the rows by which the estimates may be wrong, and the work
 * spent on cartesian products. Lower is better in each.
 */
record JoinCostVector(double totalWorkRows, double finalRows, double maxIntermediateRows, double uncertaintyRows,
		double cartesianWorkRows) {

	static JoinCostVector of(double totalWorkRows, double finalRows, double maxIntermediateRows,
			double uncertaintyRows, double cartesianWorkRows) {
		return new JoinCostVector(totalWorkRows, finalRows, maxIntermediateRows, uncertaintyRows, cartesianWorkRows);
	}

	/** Whether this vector is no worse than {@code other} in every cost and better in at least one. */
	boolean dominates(JoinCostVector other) {
		double[] mine = values();
		double[] theirs = other.values();
		boolean better = false;
		for (int i = 0; i < mine.length; i++) {
			if (mine[i] > theirs[i]) {
				return false;
			}
			better |= mine[i] < theirs[i];
		}
		return better;
	}

	/** Orders by total work first, then the other costs in their order. */
	int compareScalar(JoinCostVector other) {
		double[] mine = values();
		double[] theirs = other.values();
		for (int i = 0; i < mine.length; i++) {
			int cmp = Double.compare(mine[i], theirs[i]);
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	private double[] values() {
		return new double[] { sanitize(totalWorkRows), sanitize(finalRows), sanitize(maxIntermediateRows),
				sanitize(uncertaintyRows), sanitize(cartesianWorkRows) };
	}

	/** An unknown cost (NaN) counts as the worst. */
	private static double sanitize(double value) {
		return Double.isNaN(value) ? Double.POSITIVE_INFINITY : value;
	}
}

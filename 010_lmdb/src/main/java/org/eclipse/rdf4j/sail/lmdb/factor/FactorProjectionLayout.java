package org.eclipse.rdf4j.sail.lmdb.factor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The marginal projections that grouped aggregates over a factorized input need: one projection per distinct
 * argument slot, over the group slots plus that argument (the group slots alone for an aggregate without one), and
 * for each the aggregate channels it updates. A projection needs exact weights when one of its channels does.
 */
public final class FactorProjectionLayout {

	private final int[][] columns;
	private final int[][] channels;
	private final boolean[] exactWeights;

	public FactorProjectionLayout(int[] groups, int[] arguments, boolean[] needsWeight) {
		List<Integer> projectionArguments = new ArrayList<>();
		List<List<Integer>> projectionChannels = new ArrayList<>();
		for (int channel = 0; channel < arguments.length; channel++) {
			int argument = arguments[channel] < 0 ? -1 : arguments[channel];
			int projection = projectionArguments.indexOf(argument);
			if (projection < 0) {
				projection = projectionArguments.size();
				projectionArguments.add(argument);
				projectionChannels.add(new ArrayList<>());
			}
			projectionChannels.get(projection).add(channel);
		}
		int size = projectionArguments.size();
		columns = new int[size][];
		channels = new int[size][];
		exactWeights = new boolean[size];
		for (int p = 0; p < size; p++) {
			int argument = projectionArguments.get(p);
			boolean grouped = argument < 0 || Arrays.stream(groups).anyMatch(slot -> slot == argument);
			columns[p] = grouped ? groups.clone() : Arrays.copyOf(groups, groups.length + 1);
			if (!grouped) {
				columns[p][groups.length] = argument;
			}
			channels[p] = projectionChannels.get(p).stream().mapToInt(Integer::intValue).toArray();
			for (int channel : channels[p]) {
				exactWeights[p] |= needsWeight[channel];
			}
		}
	}

	public int size() {
		return columns.length;
	}

	public int[][] columns() {
		return columns;
	}

	public int[] columns(int projection) {
		return columns[projection];
	}

	/** The aggregate channels that a projection updates. */
	public int[] channels(int projection) {
		return channels[projection];
	}

	public boolean[] exactWeights() {
		return exactWeights;
	}
}

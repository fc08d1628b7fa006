/*
 * Assigns a shared DISTINCT channel to each DISTINCT COUNT, SUM, AVG or GROUP_CONCAT spec that has
 * no row slots, keyed by its (slot, constant) argument. Every other spec gets -1. The sequential
 * plan marks constant-argument channels CONSTANT_ONCE and the others HASH; the all-hash plan makes
 * every channel HASH. withModes swaps only the mode array and shares the rest.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * DISTINCT channel plan for aggregate specifications. Specifications with the same distinct argument share one
 * channel; channels are numbered in order of first use.
 */
@Experimental
final class AggregateDistinctChannels {

	/**
	 * Indexed by spec position; holds the channel number, or -1 when the spec takes no channel.
	 */
	final int[] specChannels;
	final int[] slots;
	final long[] constants;
	final NativeDistinctChannelMode[] modes;

	AggregateDistinctChannels(int[] specChannels, int[] slots, long[] constants, NativeDistinctChannelMode[] modes) {
		this.specChannels = specChannels;
		this.slots = slots;
		this.constants = constants;
		this.modes = modes;
	}

	static AggregateDistinctChannels sequential(AggregateSpec[] specs) {
		return build(specs, false);
	}

	static AggregateDistinctChannels allHash(AggregateSpec[] specs) {
		return build(specs, true);
	}

	private static AggregateDistinctChannels build(AggregateSpec[] specs, boolean constantsUseHash) {
		int[] specChannels = new int[specs.length];
		Arrays.fill(specChannels, -1);
		ArrayList<Integer> slots = new ArrayList<>();
		ArrayList<Long> constants = new ArrayList<>();
		HashMap<DistinctArgument, Integer> indexes = new HashMap<>();
		for (int i = 0; i < specs.length; i++) {
			AggregateSpec spec = specs[i];
			// Skips non-distinct specs, MIN, MAX, SAMPLE and CUSTOM, and full-row forms that carry
			// row slots.
			if (!spec.distinct || (spec.kind != AggKind.COUNT && spec.kind != AggKind.SUM && spec.kind != AggKind.AVG
					&& spec.kind != AggKind.GROUP_CONCAT) || spec.rowSlots != null) {
				continue;
			}
			// For example, COUNT(DISTINCT ?x) and SUM(DISTINCT ?x) both on slot 3 with constant -1
			// produce the same key and share channel 0.
			DistinctArgument argument = new DistinctArgument(spec.slot, spec.constant);
			Integer channel = indexes.get(argument);
			if (channel == null) {
				channel = slots.size();
				indexes.put(argument, channel);
				slots.add(spec.slot);
				constants.add(spec.constant);
			}
			specChannels[i] = channel;
		}

		int[] channelSlots = new int[slots.size()];
		long[] channelConstants = new long[slots.size()];
		NativeDistinctChannelMode[] modes = new NativeDistinctChannelMode[slots.size()];
		for (int i = 0; i < slots.size(); i++) {
			channelSlots[i] = slots.get(i);
			channelConstants[i] = constants.get(i);
			// A negative slot means the argument is the constant.
			modes[i] = channelSlots[i] < 0 && !constantsUseHash ? NativeDistinctChannelMode.CONSTANT_ONCE
					: NativeDistinctChannelMode.HASH;
		}
		return new AggregateDistinctChannels(specChannels, channelSlots, channelConstants, modes);
	}

	AggregateDistinctChannels withModes(NativeDistinctChannelMode[] replacements) {
		return new AggregateDistinctChannels(specChannels, slots, constants, replacements);
	}

	int channelCount() {
		return slots.length;
	}

	private record DistinctArgument(int slot, long constant) {
	}
}

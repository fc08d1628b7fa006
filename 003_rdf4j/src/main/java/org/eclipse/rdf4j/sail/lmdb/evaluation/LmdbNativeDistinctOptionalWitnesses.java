/*
 * Rewrites slot plans that contain an optional join without lexical slot sets, so that pattern
 * children of a multi-join whose slots are not needed above are taken out of the join and re-added
 * as existence filters. rewriteScoped walks the plan tree and widens the retained slot mask with
 * what siblings read and produce, what filters read and what extensions copy. rewritePatterns then
 * does the split, using witness components from LmdbNativeKernelLowering. A subtree that is not
 * changed is returned as the same object, so untouched plans are never rebuilt.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rewrites plans that contain an optional join so that join patterns whose slots are not retained are moved out of the
 * producing join and checked only for existence, through witness filters.
 */
final class LmdbNativeDistinctOptionalWitnesses {

	private LmdbNativeDistinctOptionalWitnesses() {
	}

	/**
	 * The retained value is a bit mask in which bit n stands for slot n.
	 */
	static SlotPlan rewrite(SlotPlan plan, long retained) {
		return hasOptional(plan) ? rewriteScoped(plan, retained) : plan;
	}

	private static boolean hasOptional(SlotPlan plan) {
		return switch (plan) {
		// An optional join that has lexical slot sets is not counted, and its operands are not
		// searched.
		case LeftJoinPlan optional -> optional.lexicalProblemSlots == null && optional.lexicalSharedSlots == null;
		case JoinPlan join -> hasOptional(join.left) || hasOptional(join.right);
		case UnionPlan union -> hasOptional(union.left) || hasOptional(union.right);
		case MinusPlan minus -> hasOptional(minus.left) || hasOptional(minus.right);
		case FilterPlan filter -> hasOptional(filter.arg);
		case ExtensionPlan extension -> hasOptional(extension.arg);
		default -> false;
		};
	}

	private static SlotPlan rewriteScoped(SlotPlan plan, long retained) {
		return switch (plan) {
		// An optional join that carries lexical slot sets skips this case.
		case LeftJoinPlan optional when optional.lexicalProblemSlots == null
				&& optional.lexicalSharedSlots == null -> {
			SlotPlan left = rewriteOperand(optional.left, optional.right, retained);
			SlotPlan right = rewriteOperand(optional.right, optional.left, retained);
			yield left == optional.left && right == optional.right ? plan : new LeftJoinPlan(left, right);
		}
		case JoinPlan join -> {
			SlotPlan left = rewriteOperand(join.left, join.right, retained);
			SlotPlan right = rewriteOperand(join.right, join.left, retained);
			yield left == join.left && right == join.right ? plan : new JoinPlan(left, right);
		}
		case UnionPlan union -> {
			SlotPlan left = rewriteScoped(union.left, retained);
			SlotPlan right = rewriteScoped(union.right, retained);
			yield left == union.left && right == union.right ? plan : new UnionPlan(left, right);
		}
		case MinusPlan minus -> {
			// The left side keeps the shared slots because MINUS compares them, while the right
			// side needs only those shared slots.
			SlotPlan left = rewriteOperand(minus.left, minus.right, retained | minus.sharedMask);
			SlotPlan right = rewriteOperand(minus.right, minus.left, minus.sharedMask);
			yield left == minus.left && right == minus.right ? plan
					: new MinusPlan(left, right, minus.sharedMask);
		}
		// A negative grouped read mask means the filter's reads cannot be expressed as a mask, so
		// this case is skipped.
		case FilterPlan filter when filter.groupedReadMask() >= 0 -> {
			SlotPlan arg = rewriteScoped(filter.arg, retained | filter.groupedReadMask());
			yield arg == filter.arg ? plan
					: new FilterPlan(arg, filter.filter, filter.filterMask, filter.termKindFilter);
		}
		case ExtensionPlan extension -> rewriteExtension(extension, retained);
		case MultiJoinPlan join -> rewritePatterns(join, retained);
		default -> plan;
		};
	}

	private static SlotPlan rewriteOperand(SlotPlan plan, SlotPlan sibling, long retained) {
		// Unknown sibling reads (negative) leave the operand unchanged; otherwise the sibling's
		// reads and produced slots are retained so the slots joining the two sides stay bound.
		long reads = LmdbNativeAggregateCompiler.memoReadMask(sibling);
		return reads < 0 ? plan : rewriteScoped(plan, retained | reads | sibling.producedMask());
	}

	private static SlotPlan rewriteExtension(ExtensionPlan extension, long retained) {
		for (CopyBinding copy : extension.copies) {
			// A computed copy has reads that are not tracked here, so the extension and its
			// argument are left as they are.
			if (copy.computed != null || copy.computedValue != null || copy.semanticValue != null) {
				return extension;
			}
			// For example, a copy from slot 2 to slot 5 adds bits 2 and 5 (mask 36).
			retained |= 1L << copy.targetSlot;
			if (copy.sourceSlot >= 0) {
				retained |= 1L << copy.sourceSlot;
			}
		}
		SlotPlan arg = rewriteScoped(extension.arg, retained);
		return arg == extension.arg ? extension : new ExtensionPlan(arg, extension.copies);
	}

	private static SlotPlan rewritePatterns(MultiJoinPlan join, long retained) {
		for (MaskedFilter filter : join.filters) {
			long reads = NativePredicateCapabilities.groupedReadMask(filter.filter, filter.mask);
			// One filter with unknown reads stops the whole rewrite.
			if (reads < 0) {
				return join;
			}
			retained |= reads;
		}

		int size = join.children.length;
		long[] slotsByChild = new long[size];
		long used = 0;
		long shared = 0;
		for (int i = 0; i < size; i++) {
			SlotPlan child = join.children[i];
			if (!(child instanceof PatternPlan)) {
				return join;
			}
			long slots = child.producedMask();
			slotsByChild[i] = slots;
			// Collects slots produced by more than one child; for children producing 0b011 and
			// 0b110, shared becomes 0b010 and used becomes 0b111.
			shared |= used & slots;
			used |= slots;
		}
		// children that alone produce a retained slot must stay in the join
		long requiredProducers = retained & used & ~shared;
		// The spine gathers every slot of the children that must stay.
		long spine = 0;
		for (long slots : slotsByChild) {
			if ((slots & requiredProducers) != 0) {
				spine |= slots;
			}
		}
		LmdbNativeKernelLowering.WitnessComponents components = LmdbNativeKernelLowering.witnessComponents(slotsByChild,
				retained | spine);
		int[] roots = components.roots();
		long[] componentSlots = components.slotsByRoot();
		boolean[] keep = new boolean[size];
		for (int i = 0; i < size; i++) {
			int component = roots[i];
			// A negative root means the child belongs to no witness component, so its slots join
			// the spine.
			if (component < 0) {
				spine |= slotsByChild[i];
			} else {
				PatternPlan pattern = (PatternPlan) join.children[i];
				keep[component] |= pattern.s.bindConstant
						|| pattern.p.bindConstant
						|| pattern.o.bindConstant
						|| pattern.c.bindConstant;
			}
		}
		long initialSpine = spine;
		for (int i = 0; i < size; i++) {
			// The check uses initialSpine, so components kept during this loop do not change the
			// result for later components.
			if (keep[i] || components.hasUnprovidedSlots(i, retained, initialSpine)) {
				keep[i] = true;
				spine |= componentSlots[i];
			}
		}

		List<SlotPlan> producers = new ArrayList<>(size);
		Map<Integer, List<SlotPlan>> witnesses = new LinkedHashMap<>();
		// number of children removed up to and including each position
		int[] removedAt = new int[size];
		for (int i = 0; i < size; i++) {
			int component = roots[i];
			// A child becomes a witness only if its component is not kept and shares slots with
			// the spine.
			if (component >= 0 && !keep[component] && (componentSlots[component] & spine) != 0) {
				witnesses.computeIfAbsent(component, key -> new ArrayList<>()).add(join.children[i]);
			} else {
				producers.add(join.children[i]);
			}
			// For a witness child followed by a producer child, removedAt becomes [1, 1].
			removedAt[i] = i + 1 - producers.size();
		}
		// Nothing was moved, so the original join is kept.
		if (producers.size() == size) {
			return join;
		}

		List<MaskedFilter> filters = new ArrayList<>();
		for (MaskedFilter filter : join.filters) {
			// For plannedDepth 2 with one child removed up to position 2, the offset is -1 and the
			// filter moves to depth 1.
			int depth = Math.min(filter.plannedDepth, size - 1);
			filters.add(depth < 0 ? filter : filter.withDepthOffset(depth - removedAt[depth] - filter.plannedDepth));
		}
		for (Map.Entry<Integer, List<SlotPlan>> entry : witnesses.entrySet()) {
			List<SlotPlan> patterns = entry.getValue();
			SlotPlan witness = patterns.size() == 1 ? patterns.getFirst()
					: new MultiJoinPlan(patterns.toArray(SlotPlan[]::new), new MaskedFilter[0]);
			// Each existence filter reads only the component slots shared with the spine and runs
			// after the last producer, when all of those slots are bound.
			filters.add(MultiJoinPlan.compiledFilter(new ExistsFilter(witness),
					componentSlots[entry.getKey()] & spine, producers.size() - 1));
		}
		return new MultiJoinPlan(producers.toArray(SlotPlan[]::new), filters.toArray(MaskedFilter[]::new));
	}
}

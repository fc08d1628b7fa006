package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

import org.eclipse.rdf4j.query.BindingSet;

/**
 * Which computed assignments of a DISTINCT or GROUP BY step may take generated keys: ids interned in the query's
 * runtime-value table without a store look-up. An assignment qualifies when it sits in the extension right below
 * the step, computes its value, and fills a slot that only the step's keys read; then every id of that slot comes
 * from the same authority and equal values meet under one key. An assignment of that extension whose slot nothing
 * reads is discarded. Assignments are recognised by their {@link CopyBinding#generatedKeyProof proof}, which worker
 * copies of a binding share.
 */
final class NativeGeneratedKeyPlan {

	static final NativeGeneratedKeyPlan NONE = new NativeGeneratedKeyPlan(Set.of(), Set.of(), 0L);

	private final Set<Object> accepted;
	private final Set<Object> discarded;
	private final long keySlots;
	private final LongAdder activations = new LongAdder();

	private NativeGeneratedKeyPlan(Set<Object> accepted, Set<Object> discarded, long keySlots) {
		this.accepted = accepted;
		this.discarded = discarded;
		this.keySlots = keySlots;
	}

	static NativeGeneratedKeyPlan distinct(SlotPlan arg, int[] sourceSlots) {
		return plan(arg, sourceSlots, new AggregateSpec[0]);
	}

	static NativeGeneratedKeyPlan group(SlotPlan arg, int[] groupSlots, AggregateSpec[] aggregates) {
		return plan(arg, groupSlots, aggregates);
	}

	private static NativeGeneratedKeyPlan plan(SlotPlan arg, int[] keySlots, AggregateSpec[] aggregates) {
		if (!(arg instanceof ExtensionPlan extension) || keySlots == null) {
			return NONE;
		}
		long keys = 0L;
		for (int slot : keySlots) {
			if (slot >= 0 && slot < 64) {
				keys |= 1L << slot;
			}
		}
		long read = 0L;
		for (AggregateSpec aggregate : aggregates) {
			if (aggregate.slot >= 0 && aggregate.slot < 64) {
				read |= 1L << aggregate.slot;
			}
			if (aggregate.rowSlots != null) {
				for (int slot : aggregate.rowSlots) {
					read |= slot >= 0 && slot < 64 ? 1L << slot : 0L;
				}
			}
		}
		for (CopyBinding copy : extension.copies) {
			if (copy.sourceSlot >= 0 && copy.sourceSlot < 64) {
				read |= 1L << copy.sourceSlot;
			}
		}
		Set<Object> accepted = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<Object> discarded = Collections.newSetFromMap(new IdentityHashMap<>());
		long produced = extension.arg.producedMask();
		long acceptedSlots = 0L;
		for (CopyBinding copy : extension.copies) {
			long bit = copy.targetSlot < 64 ? 1L << copy.targetSlot : 0L;
			if (bit == 0L || (produced & bit) != 0L || (read & bit) != 0L || !computed(copy)) {
				continue;
			}
			if ((keys & bit) != 0L) {
				accepted.add(copy.generatedKeyProof);
				acceptedSlots |= bit;
			} else if (countComputed(extension.copies) == 1) {
				// Only this copy computes, so no other expression can read the slot it fills.
				discarded.add(copy.generatedKeyProof);
			}
		}
		if (accepted.isEmpty() && discarded.isEmpty()) {
			return NONE;
		}
		return new NativeGeneratedKeyPlan(accepted, discarded, acceptedSlots);
	}

	private static boolean computed(CopyBinding copy) {
		return copy.computedValue != null || copy.semanticValue != null;
	}

	private static int countComputed(CopyBinding[] copies) {
		int count = 0;
		for (CopyBinding copy : copies) {
			count += computed(copy) ? 1 : 0;
		}
		return count;
	}

	boolean isEmpty() {
		return accepted.isEmpty() && discarded.isEmpty();
	}

	boolean accepts(CopyBinding assignment) {
		return accepted.contains(assignment.generatedKeyProof);
	}

	boolean discards(CopyBinding assignment) {
		return discarded.contains(assignment.generatedKeyProof);
	}

	/** False when an incoming binding already fills one of the key slots, whose ids then come from the store. */
	boolean enabled(NativeSlotLayout layout, BindingSet bindings) {
		if (isEmpty()) {
			return false;
		}
		if (bindings != null) {
			for (String name : bindings.getBindingNames()) {
				Integer slot = layout.slot(name);
				if (slot != null && slot < 64 && (keySlots & (1L << slot)) != 0L) {
					return false;
				}
			}
		}
		return true;
	}

	void activated() {
		activations.increment();
	}
}

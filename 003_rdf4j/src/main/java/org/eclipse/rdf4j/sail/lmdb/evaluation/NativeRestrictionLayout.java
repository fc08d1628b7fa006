/*
 * Maps native runtime slots onto the outer restriction layout and turns a restriction frame into
 * store ids. The constructor records, for each native slot, its outer frame slot and whether any
 * pattern uses it as subject or predicate. resolve walks native slots in order, converting each
 * fixed value to a store id and setting its bit in the restricted mask. It stops early with EMPTY,
 * UNSUPPORTED or DICTIONARY_MISS, discarding ids already collected.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionFrame;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionLayout;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

/**
 * Immutable mapping from the outer restriction frame into native runtime slots.
 *
 * <p>
 * Do not add per-execution state to this class.
 */
final class NativeRestrictionLayout {

	private final int[] frameSlots;
	/**
	 * Bits are ORed across all patterns, so a slot used as both subject and predicate holds 3.
	 */
	private final int[] positions; // bit0 subject, bit1 predicate

	NativeRestrictionLayout(RestrictionLayout frameLayout, NativeSlotLayout nativeLayout,
			PatternPlan[] patterns) {
		frameSlots = new int[nativeLayout.slotNames().length];
		positions = new int[frameSlots.length];
		for (var i = 0; i < frameSlots.length; i++) {
			// resolve treats a negative frame slot as a native slot with no outer restriction and
			// skips it.
			frameSlots[i] = frameLayout.slot(nativeLayout.slotName(i));
		}
		for (var pattern : patterns) {
			recordPosition(pattern.s, 1);
			recordPosition(pattern.p, 2);
		}
	}

	private void recordPosition(Term term, int position) {
		if (term.hasSlot()) {
			positions[term.slot] |= position;
		}
	}

	NativeRestrictionFrame resolve(RestrictionFrame frame, NativeValueResolver resolver) {
		var ids = new long[frameSlots.length];
		// -1 marks free slots, the same value idFor reports for unrestricted variables.
		Arrays.fill(ids, -1L);
		long restrictedMask = 0;
		for (int slot = 0; slot < frameSlots.length; slot++) {
			int frameSlot = frameSlots[slot];
			if (frameSlot < 0) {
				continue;
			}
			if (frame.unboundOnly(frameSlot)) {
				return NativeRestrictionFrame.EMPTY;
			}
			var value = frame.value(frameSlot);
			if (value == null) {
				continue;
			}
			// Checks run in a fixed order: representability, then position legality, then the
			// dictionary lookup. A remote blank node therefore never reaches the resolver.
			if (!representable(value)) {
				return NativeRestrictionFrame.UNSUPPORTED;
			}
			if (!legalAt(slot, value)) {
				return NativeRestrictionFrame.EMPTY;
			}
			long id = resolver.storeId(value);
			if (id == -1L) {
				return NativeRestrictionFrame.DICTIONARY_MISS;
			}
			ids[slot] = id;
			// For example, a fixed value in slot 2 sets bit 4 of the mask.
			restrictedMask |= 1L << slot;
		}
		return new NativeRestrictionFrame(ids, restrictedMask);
	}

	boolean legalAt(int slot, Value value) {
		// For example, a slot with positions 3 accepts only an IRI, and a literal in a subject
		// slot is rejected.
		return ((positions[slot] & 1) == 0 || value.isResource())
				&& ((positions[slot] & 2) == 0 || value.isIRI());
	}

	static boolean representable(Value value) {
		// Blank nodes carrying a remote identity have no store id; avoid converting them.
		return value != null && !RemoteBNode.containsRemoteIdentity(value);
	}
}

package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * An immutable set of per-slot restrictions over a RestrictionLayout: an active bit and an optional term per slot.
 * Frames are compared by value.
 */
@InternalUseOnly
public final class RestrictionFrame {
	private final RestrictionLayout layout;
	/**
	 * Holds one bit per slot in 64-bit words. Slot s lives in word s >>> 6, and 1L << s uses only
	 * the low six bits. Example: slot 70 sits in word 1 at bit 6.
	 */
	private final long[] active;
	/**
	 * A null term on an active slot marks a contradiction or an unbound-only restriction.
	 */
	private final Value[] terms;

	RestrictionFrame(RestrictionLayout layout, long[] active, Value[] terms) {
		this.layout = layout;
		this.active = active;
		this.terms = terms;
	}

	public RestrictionLayout layout() {
		return layout;
	}

	public Value value(int slot) {
		return terms[slot];
	}

	/** Whether the slot is active but carries no term. */
	public boolean unboundOnly(int slot) {
		return terms[slot] == null && (active[slot >>> 6] & (1L << slot)) != 0L;
	}

	/** Whether this is the layout's unrestricted frame. */
	public boolean isUnrestricted() {
		// This is an identity test. capture and transfer return the layout's shared instance
		// whenever no slot is active.
		return this == layout.unrestricted();
	}

	public static boolean sameTerm(Value left, Value right) {
		return Objects.equals(left, right);
	}

	/**
	 * A row passes when every active slot is either unbound in the row or equal to its term. An
	 * active slot with a null term rejects any bound value.
	 */
	public boolean accepts(BindingSet bindings) {
		for (int w = 0; w < active.length; w++)
			for (long bits = active[w]; bits != 0; bits &= bits - 1) {
				int slot = (w << 6) + Long.numberOfTrailingZeros(bits);
				Value actual = layout.get(slot, bindings);
				if (actual != null
						&& !sameTerm(actual, terms[slot]))
					return false;
			}
		return true;
	}

	/**
	 * Returns this frame with the slot restricted to the given value.
	 */
	public RestrictionFrame restrict(int slot, Value value) {
		// A contradicted slot stays contradicted, so restricting it again changes nothing.
		if (unboundOnly(slot))
			return this;
		if (terms[slot] != null && sameTerm(terms[slot], value))
			return this;
		long[] a = active.clone();
		Value[] t = terms.clone();
		// A conflicting term leaves the slot active without a term.
		t[slot] = terms[slot] == null ? value : null;
		a[slot >>> 6] |= (1L << slot);
		return new RestrictionFrame(layout, a, t);
	}

	/**
	 * Conjoins two frames over the same layout: each cell takes the other's non-conflicting value, and a term
	 * contradiction leaves the cell active with a null term.
	 */
	public RestrictionFrame conjoin(RestrictionFrame other) {
		if (layout != other.layout)
			throw new IllegalArgumentException("Conjunction requires the same restriction layout");
		if (isUnrestricted())
			return other;
		if (other.isUnrestricted() || other == this)
			return this;
		long[] a = active.clone();
		Value[] t = terms.clone();
		for (int w = 0; w < a.length; w++)
			for (long bits = other.active[w]; bits != 0; bits &= bits - 1) {
				int slot = (w << 6) + Long.numberOfTrailingZeros(bits);
				// a still holds only this frame's bits here, so a slot that is active only in
				// other takes other's term.
				if ((a[w] & (1L << slot)) == 0)
					t[slot] = other.terms[slot];
				else if (!sameTerm(t[slot], other.terms[slot]))
					t[slot] = null;
			}
		for (int w = 0; w < a.length; w++)
			a[w] |= other.active[w];
		return new RestrictionFrame(layout, a, t);
	}

	/**
	 * Projects this frame into another layout using a source-to-target slot table, where -1 drops a slot;
	 * contributions landing in one destination slot conjoin as described above.
	 */
	public RestrictionFrame transfer(RestrictionLayout target, int[] targetSlots) {
		if (targetSlots.length != layout.size()) {
			throw new IllegalArgumentException("Slot transfer does not match the restriction layout");
		}
		long[] a = null;
		Value[] t = null;
		for (int w = 0; w < active.length; w++) {
			for (long bits = active[w]; bits != 0; bits &= bits - 1) {
				int source = (w << 6) + Long.numberOfTrailingZeros(bits);
				int dest = targetSlots[source];
				if (dest == -1) {
					continue;
				}
				Objects.checkIndex(dest, target.size());
				if (a == null) {
					a = new long[(target.size() + Long.SIZE - 1) >>> 6];
					t = new Value[target.size()];
				}
				int word = dest >>> 6;
				long bit = 1L << dest;
				if ((a[word] & bit) == 0) {
					a[word] |= bit;
					t[dest] = terms[source];
				} else if (!sameTerm(t[dest], terms[source])) {
					t[dest] = null;
				}
			}
		}
		return a == null ? target.unrestricted() : new RestrictionFrame(target, a, t);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RestrictionFrame frame
				&& layout == frame.layout
				&& Arrays.equals(active, frame.active)
				&& Arrays.equals(terms, frame.terms);
	}

	@Override
	public int hashCode() {
		return (31 * System.identityHashCode(layout) + Arrays.hashCode(active)) * 31 + Arrays.hashCode(terms);
	}
}

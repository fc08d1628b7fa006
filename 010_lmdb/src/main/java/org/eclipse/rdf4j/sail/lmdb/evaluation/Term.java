package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A pattern term for one quad position: unbound, a slot, a constant encoded id, or a constant that is also bound to a
 * slot. {@code -1} marks a missing slot or constant.
 */
@Experimental
final class Term {

    final int slot;
    final long constant;
    final boolean bindConstant;

    Term(final int slot, final long constant, final boolean bindConstant) {
        this.slot = slot;
        this.constant = constant;
        this.bindConstant = bindConstant;
    }

    static Term unbound() {
        return new Term(-1, -1L, false);
    }

    static Term slot(final int slot) {
        return new Term(slot, -1L, false);
    }

    static Term constant(final long constant) {
        return new Term(-1, constant, false);
    }

    static Term constantSlot(final int slot, final long constant) {
        return new Term(slot, constant, true);
    }

    boolean hasSlot() {
        return slot >= 0;
    }

    boolean isConstant() {
        // -1 means "no constant", so -1 can never serve as a constant id.
        return constant != -1L;
    }

    /**
     * A constant wins over its slot. A term with neither yields the wildcard -1.
     */
    long lookup(final long[] slots) {
        if (isConstant()) {
            return constant;
        }
        return slot >= 0 ? slots[slot] : -1L;
    }

    /** A constant bound to an already bound slot must agree with that slot's value. */
    boolean agreesWithBoundSlot(final RowState row) {
        // Agreement is automatic without bindConstant, without a slot, or when the slot is still
        // unbound (-1). Otherwise bindOrCheckTerm decides.
        return !bindConstant || slot < 0 || row.slots[slot] == -1L
                || row.bindOrCheckTerm(slot, constant);
    }

    static boolean boundConstantsAgree(final PatternPlan pattern, final RowState row) {
        // Short-circuits at the first disagreeing term, so later terms are not checked.
        return pattern.s.agreesWithBoundSlot(row)
                && pattern.p.agreesWithBoundSlot(row)
                && pattern.o.agreesWithBoundSlot(row)
                && pattern.c.agreesWithBoundSlot(row);
    }
}

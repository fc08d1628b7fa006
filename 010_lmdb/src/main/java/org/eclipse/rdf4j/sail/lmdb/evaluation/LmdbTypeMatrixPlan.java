/*
 * Recognizes one join shape and keeps the values needed for a two-key grouped count over it.
 * tryCreate returns null unless the join has two or three pattern children: one edge pattern with
 * slots in subject, predicate and object, and one or two type patterns with a constant predicate
 * whose subject slot is the edge subject or edge object. The group keys must be the subject type's
 * object slot plus either the object type's object slot or the edge predicate slot. Filters may
 * read only the edge predicate, and aggregates must be non-distinct COUNTs. linkage reports
 * whether an object type pattern was found.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A two-slot grouped COUNT over an edge joined to one or two role-specific type predicates.
 */
final class LmdbTypeMatrixPlan {

	final MultiJoinPlan join;
	final long subjectTypePredicate;
	/**
	 * Constant predicate id of the object type pattern, or -1 when there is none; linkage() tests
	 * this.
	 */
	final long objectTypePredicate;
	/**
	 * Index, 0 or 1, within groupSlots at which the subject type slot appears.
	 */
	final int subjectTypeKeyPosition;
	final MaskedFilter[] predicateFilters;
	final int edgePredicateSlot;

	private LmdbTypeMatrixPlan(MultiJoinPlan join, long subjectTypePredicate, long objectTypePredicate,
			int subjectTypeKeyPosition, MaskedFilter[] predicateFilters, int edgePredicateSlot) {
		this.join = join;
		this.subjectTypePredicate = subjectTypePredicate;
		this.objectTypePredicate = objectTypePredicate;
		this.subjectTypeKeyPosition = subjectTypeKeyPosition;
		this.predicateFilters = predicateFilters;
		this.edgePredicateSlot = edgePredicateSlot;
	}

	boolean linkage() {
		return objectTypePredicate != -1L;
	}

	static LmdbTypeMatrixPlan tryCreate(SlotPlan plan, int[] groupSlots, AggregateSpec[] aggregates) {
		if (groupSlots.length != 2 || aggregates.length == 0 || !(plan instanceof MultiJoinPlan)) {
			return null;
		}
		MultiJoinPlan join = (MultiJoinPlan) plan;
		// Two children mean edge plus subject type; three mean edge plus subject type plus object
		// type.
		if (join.children.length < 2 || join.children.length > 3) {
			return null;
		}
		PatternPlan[] patterns = new PatternPlan[join.children.length];
		HashSet<Integer> seenSlots = new HashSet<>();
		for (int i = 0; i < join.children.length; i++) {
			if (!(join.children[i] instanceof PatternPlan)) {
				return null;
			}
			PatternPlan pattern = (PatternPlan) join.children[i];
			// Every pattern must have neither a context slot nor a constant context, no range
			// restriction, and pass prefixSafePattern.
			if (!prefixSafePattern(pattern) || pattern.range != null || pattern.c.hasSlot()
					|| pattern.c.isConstant()) {
				return null;
			}
			patterns[i] = pattern;
		}

		PatternPlan edge = null;
		ArrayList<PatternPlan> typePatterns = new ArrayList<>();
		for (PatternPlan pattern : patterns) {
			// A constant predicate with slotted subject and object makes a type pattern; fully
			// slotted patterns are edges, and only one edge is allowed. Any other pattern shape
			// rejects the plan.
			if (pattern.p.isConstant() && pattern.s.hasSlot() && pattern.o.hasSlot()) {
				typePatterns.add(pattern);
			} else if (pattern.s.hasSlot() && pattern.p.hasSlot() && pattern.o.hasSlot()) {
				if (edge != null) {
					return null;
				}
				edge = pattern;
			} else {
				return null;
			}
		}
		if (edge == null || typePatterns.size() != join.children.length - 1) {
			return null;
		}
		PatternPlan subjectType = null;
		PatternPlan objectType = null;
		for (PatternPlan typePattern : typePatterns) {
			// Roles are assigned by matching the type pattern's subject slot against the edge's
			// subject or object slot; a second pattern for the same role rejects the plan.
			if (typePattern.s.slot == edge.s.slot) {
				if (subjectType != null) {
					return null;
				}
				subjectType = typePattern;
			} else if (typePattern.s.slot == edge.o.slot) {
				if (objectType != null) {
					return null;
				}
				objectType = typePattern;
			} else {
				return null;
			}
		}
		if (subjectType == null || (join.children.length == 3 && objectType == null)) {
			return null;
		}

		int subjectTypeSlot = subjectType.o.slot;
		// Without an object type pattern, the edge predicate is used as the second group key. The
		// two keys must be different slots and both must be grouped.
		int secondKeySlot = objectType == null ? edge.p.slot : objectType.o.slot;
		if (!contains(groupSlots, subjectTypeSlot) || !contains(groupSlots, secondKeySlot)
				|| subjectTypeSlot == secondKeySlot) {
			return null;
		}
		// All role slots must be distinct. seenSlots, filled here, is then used to check which
		// slots the COUNT aggregates may refer to.
		int[] roleSlots = objectType == null
				? new int[] { edge.s.slot, edge.p.slot, edge.o.slot, subjectTypeSlot }
				: new int[] { edge.s.slot, edge.p.slot, edge.o.slot, subjectTypeSlot, objectType.o.slot };
		for (int slot : roleSlots) {
			if (!seenSlots.add(slot)) {
				return null;
			}
		}
		for (MaskedFilter filter : join.filters) {
			// A filter may only depend on the edge predicate bit. For example, with the predicate
			// in slot 2, only masks 0 and 0b100 pass; a negative mask (sign bit set) is rejected.
			if (filter.mask < 0 || (filter.mask & ~(1L << edge.p.slot)) != 0) {
				return null;
			}
		}
		for (AggregateSpec aggregate : aggregates) {
			// A negative aggregate slot is accepted without the membership check; a non-negative
			// one must be a role slot.
			if (aggregate.kind != AggKind.COUNT || aggregate.distinct
					|| (aggregate.slot >= 0 && !seenSlots.contains(aggregate.slot))) {
				return null;
			}
		}
		// Example: groupSlots {7, 3} with the subject type in slot 7 gives position 0.
		int subjectTypeKeyPosition = groupSlots[0] == subjectTypeSlot ? 0 : 1;
		return new LmdbTypeMatrixPlan(join, subjectType.p.constant,
				objectType == null ? -1L : objectType.p.constant, subjectTypeKeyPosition, join.filters,
				edge.p.slot);
	}

	/**
	 * Rejects patterns that repeat a slot, use named context scope, have fixed contexts, or reject
	 * a null context at bind time.
	 */
	private static boolean prefixSafePattern(PatternPlan pattern) {
		return !pattern.hasRepeatedSlot()
				&& !pattern.namedContextScope
				&& !pattern.contexts.isFixed()
				&& !pattern.rejectsNullContextAtBind();
	}

	private static boolean contains(int[] values, int wanted) {
		for (int value : values) {
			if (value == wanted) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Captures the shape of a SlotPlan tree as value records, so a later plan can be checked against
 * it with matches. Patterns, extensions over a capturable child, VALUES tables, lexical
 * subqueries, singletons and empty plans are supported. Anything else, or an extension with a copy
 * that cannot be described, captures as null, and a null capture never matches. Arrays are turned
 * into lists because record equality compares lists element by element, but arrays only by
 * identity.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;

final class NativePhysicalInputRecipe {
	private final Kind kind;
	/**
	 * description holds the kind-specific record or list, and child is set only for EXTENSION.
	 */
	private final Object description;
	private final NativePhysicalInputRecipe child;

	private enum Kind {
		PATTERN,
		EXTENSION,
		VALUES,
		LEXICAL,
		SINGLETON,
		EMPTY
	}

	private record TermRecipe(int slot, long constant, boolean bindConstant) {
		static TermRecipe of(Term term) {
			return new TermRecipe(term.slot, term.constant, term.bindConstant);
		}
	}

	private record PatternRecipe(
			TermRecipe subject,
			TermRecipe predicate,
			TermRecipe object,
			TermRecipe context,
			List<Long> contexts,
			boolean unrestricted,
			boolean named,
			LmdbKeyRange range) {
	}

	private record OrderedPattern(PatternRecipe semantics, StatementOrder order, String index) {
	}

	private record Assignment(int target, int source, long constant, boolean checked, boolean nullOnError,
			boolean replaySafe, NativeScalarPlan scalar) {
	}

	private record ValueRow(List<Integer> slots, List<Long> values) {
	}

	private NativePhysicalInputRecipe(Kind kind, Object description, NativePhysicalInputRecipe child) {
		this.kind = kind;
		this.description = description;
		this.child = child;
	}

	static NativePhysicalInputRecipe capture(SlotPlan plan) {
		if (plan instanceof PatternPlan pattern) {
			// A null id array becomes an empty list with unrestricted true, which keeps it
			// distinct from an empty array: that gives an empty list with unrestricted false.
			List<Long> contexts = pattern.contexts.ids == null
					? List.of()
					: Arrays.stream(pattern.contexts.ids).boxed().toList();
			return new NativePhysicalInputRecipe(Kind.PATTERN, new OrderedPattern(new PatternRecipe(
					TermRecipe.of(pattern.s), TermRecipe.of(pattern.p), TermRecipe.of(pattern.o),
					TermRecipe.of(pattern.c), contexts, pattern.contexts.ids == null, pattern.namedContextScope,
					pattern.range),
					pattern.statementOrder, pattern.indexName), null);
		}
		if (plan instanceof ExtensionPlan extension) {
			NativePhysicalInputRecipe child = capture(extension.arg);
			if (child == null) {
				return null;
			}
			List<Assignment> assignments = new ArrayList<>(extension.copies.length);
			for (CopyBinding copy : extension.copies) {
				NativeScalarPlan scalar = copy.scalarPlan();
				// A copy with a semantic value, or a computed copy without a scalar plan, cannot
				// be described, so the whole capture returns null.
				if (copy.semanticValue != null || ((copy.computed != null || copy.computedValue != null)
						&& scalar == null)) {
					return null;
				}
				assignments.add(new Assignment(copy.targetSlot, copy.sourceSlot, copy.constant, copy.termChecked,
						copy.setNullOnError, copy.encounterOrderReplaySafe, scalar));
			}
			return new NativePhysicalInputRecipe(Kind.EXTENSION, List.copyOf(assignments), child);
		}
		if (plan instanceof ValuesPlan values) {
			List<ValueRow> rows = new ArrayList<>(values.rows.length);
			for (ValuesRow row : values.rows) {
				rows.add(new ValueRow(Arrays.stream(row.slots).boxed().toList(),
						Arrays.stream(row.values).boxed().toList()));
			}
			return new NativePhysicalInputRecipe(Kind.VALUES, List.copyOf(rows), null);
		}
		if (plan instanceof NativeSubqueryPlan lexical) {
			return new NativePhysicalInputRecipe(Kind.LEXICAL, lexical.boundaryStructure(), null);
		}
		if (plan instanceof SingletonPlan) {
			return new NativePhysicalInputRecipe(Kind.SINGLETON, List.of(), null);
		}
		if (plan instanceof EmptyPlan) {
			return new NativePhysicalInputRecipe(Kind.EMPTY, List.of(), null);
		}
		return null;
	}

	boolean matches(SlotPlan actual) {
		return equalsRecipe(capture(actual));
	}

	private boolean equalsRecipe(NativePhysicalInputRecipe actual) {
		if (actual == null || kind != actual.kind) {
			return false;
		}
		// For patterns only the semantics are compared; statement order and index name are
		// ignored, so the same pattern read through another index still matches.
		boolean same = kind == Kind.PATTERN
				? ((OrderedPattern) description).semantics.equals(((OrderedPattern) actual.description).semantics)
				: description.equals(actual.description);
		// Children are compared recursively. For example, an extension over a pattern matches only
		// an extension with equal assignments over an equal pattern.
		return same && (child == null ? actual.child == null : child.equalsRecipe(actual.child));
	}
}

/*
 * Estimates the extra work of scalar copies attached to slot plans as cost vectors over
 * interpreted-row and decoded-row features. `additionalCopies` sums per-copy costs, with
 * `expression` walking a scalar expression to count operators and the slots lexical functions must
 * decode. `additionalForPlan` recurses through the plan tree and repeats a copy's cost once per
 * estimated input row. An `Execution` limits the count to the copies a kernel's bind hooks run,
 * except under plans listed in its plan requests, where all copies count.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.IRIFunction;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * Cost skeleton for post-root scalar copies.
 */
final class NativeScalarCosts {
	private NativeScalarCosts() {
	}

	/**
	 * Adds one interpreted row per copy on top of the expression costs; three copies add a point
	 * of 3.
	 */
	static LmdbNativeCostVector copies(CopyBinding[] copies) {
		return additionalCopies(copies).plus(LmdbNativeCostVector.point(
				LmdbNativeCostVector.Feature.INTERPRETED_ROW, copies.length));
	}

	static LmdbNativeCostVector additionalCopies(CopyBinding[] copies) {
		return additionalCopies(copies, copy -> true);
	}

	static LmdbNativeCostVector additionalCopies(CopyBinding[] copies, Predicate<CopyBinding> included) {
		LmdbNativeCostVector total = LmdbNativeCostVector.zero();
		for (CopyBinding copy : copies) {
			if (!included.test(copy)) {
				continue;
			}
			NativeScalarPlan scalar = copy.scalarPlan();
			if (scalar != null) {
				total = total.plus(expression(scalar));
			} else if (copy.computed != null || copy.computedValue != null || copy.semanticValue != null) {
				total = total.plus(LmdbNativeCostVector.bounds(
						LmdbNativeCostVector.Feature.INTERPRETED_ROW, 0D, 0D, Double.POSITIVE_INFINITY));
			}
		}
		return total;
	}

	/**
	 * Every value-expression node except variables and constants counts as one operator. Str,
	 * FunctionCall, Regex and IRIFunction make the work variable, giving an infinite last value.
	 * Unbound variables beneath them set their slot's bit as decoded. STR(?x) with ?x in slot 2
	 * gives interpreted values 0, 1, infinity and one decoded slot.
	 */
	private static LmdbNativeCostVector expression(NativeScalarPlan scalar) {
		final class Operations extends AbstractQueryModelVisitor<RuntimeException> {
			double operators;
			long decodedSlots;
			boolean variableWork;
			int lexicalDepth;

			@Override
			protected void meetNode(QueryModelNode node) {
				if (node instanceof ValueExpr && !(node instanceof Var) && !(node instanceof ValueConstant)) {
					operators++;
				}
				boolean lexical = node instanceof Str || node instanceof FunctionCall || node instanceof Regex
						|| node instanceof IRIFunction;
				if (lexical) {
					variableWork = true;
					lexicalDepth++;
				}
				// lexicalDepth is raised before `super.meetNode` visits the children and lowered
				// after, so it is positive exactly while inside a lexical node.
				if (lexicalDepth > 0 && node instanceof Var variable && !variable.hasValue()) {
					Integer slot = scalar.slotMapping().get(variable.getName());
					if (slot != null) {
						decodedSlots |= 1L << slot;
					}
				}
				super.meetNode(node);
				if (lexical) {
					lexicalDepth--;
				}
			}

			/**
			 * Counts EXISTS as one variable-cost operator without visiting its subquery, since
			 * neither `meetNode` nor the children are reached.
			 */
			@Override
			public void meet(Exists exists) {
				operators++;
				variableWork = true;
			}
		}
		Operations operations = new Operations();
		scalar.expression().visit(operations);
		return LmdbNativeCostVector.builder()
				.add(LmdbNativeCostVector.Feature.INTERPRETED_ROW, 0D, operations.operators,
						operations.variableWork ? Double.POSITIVE_INFINITY : operations.operators)
				.add(LmdbNativeCostVector.Feature.DECODED_ROW, 0D, Long.bitCount(operations.decodedSlots),
						Long.bitCount(operations.decodedSlots))
				.build();
	}

	/**
	 * Zero work is returned as is; otherwise the work is repeated by the input's row estimate,
	 * with a non-finite estimate replaced by 0 and the row bounds passed separately.
	 */
	static LmdbNativeCostVector forInput(LmdbNativeCostVector work, SlotPlan input, RowState row, long mask) {
		if (work.isZero()) {
			return work;
		}
		double rows = LmdbNativeCostVectors.rows(input, row, mask);
		return LmdbNativeCostVectors.repeated(work, Double.isFinite(rows) ? rows : 0D,
				LmdbNativeCostVectors.rowBounds(input, row, mask));
	}

	static LmdbNativeCostVector additionalForPlan(SlotPlan plan, RowState row, long mask) {
		return additionalForPlan(plan, row, mask, Execution.ALL);
	}

	/**
	 * Prices only the scalar copies that the given bind hooks execute.
	 */
	static LmdbNativeCostVector additionalForKernel(SlotPlan plan, RowState row, long mask,
			LmdbNativeKernelBindings.BindHook[] hooks) {
		return additionalForPlan(plan, row, mask, execution(hooks));
	}

	static LmdbNativeCostVector additionalForKernel(SlotPlan plan, RowState row, long mask,
			LmdbNativeKernelBindings bindings) {
		return additionalForPlan(plan, row, mask, execution(bindings));
	}

	/**
	 * With hooks alone there are no native plans, so only copies the hooks name are priced, at
	 * every depth.
	 */
	static Execution execution(LmdbNativeKernelBindings.BindHook[] hooks) {
		return new Execution(executedCopies(hooks), Set.of());
	}

	static Execution execution(LmdbNativeKernelBindings bindings) {
		Set<SlotPlan> nativePlans = Collections.newSetFromMap(new IdentityHashMap<>());
		for (LmdbNativeKernelBindings.PlanRequest request : bindings.planRequests) {
			nativePlans.add(request.plan);
		}
		return new Execution(executedCopies(bindings.bindHooks), Collections.unmodifiableSet(nativePlans));
	}

	/**
	 * Identity sets: a copy counts if it, its computed or its computedValue object appears in a
	 * hook; semanticValue is not matched.
	 */
	static Predicate<CopyBinding> executedCopies(LmdbNativeKernelBindings.BindHook[] hooks) {
		Set<Object> executed = Collections.newSetFromMap(new IdentityHashMap<>());
		for (LmdbNativeKernelBindings.BindHook hook : hooks) {
			if (hook.copy != null) {
				executed.add(hook.copy);
			}
			if (hook.computed != null) {
				executed.add(hook.computed);
			}
			if (hook.computedValue != null) {
				executed.add(hook.computedValue);
			}
		}
		return copy -> executed.contains(copy) || executed.contains(copy.computed)
				|| executed.contains(copy.computedValue);
	}

	/** The copies and native plans whose scalar work is executed. */
	record Execution(Predicate<CopyBinding> copies, Set<SlotPlan> nativePlans) {
		static final Execution ALL = new Execution(copy -> true, Set.of());

		/**
		 * Once recursion reaches a plan from the plan requests, every copy beneath it is priced.
		 */
		Execution at(SlotPlan plan) {
			return nativePlans.contains(plan) ? ALL : this;
		}
	}

	/**
	 * An extension adds its child's cost plus its own copies repeated per child row; filters,
	 * distinct and alias plans pass through, and a union adds both sides.
	 */
	private static LmdbNativeCostVector additionalForPlan(SlotPlan plan, RowState row, long mask,
			Execution execution) {
		execution = execution.at(plan);
		if (plan instanceof ExtensionPlan extension) {
			LmdbNativeCostVector copies = additionalCopies(extension.copies, execution.copies());
			return additionalForPlan(extension.arg, row, mask, execution).plus(
					forInput(copies, extension.arg, row, mask));
		}
		if (plan instanceof FilterPlan filter) {
			return additionalForPlan(filter.arg, row, mask, execution);
		}
		if (plan instanceof RowDistinctPlan distinct) {
			return additionalForPlan(distinct.arg, row, mask, execution);
		}
		if (plan instanceof UnionPlan union) {
			return additionalForPlan(union.left, row, mask, execution)
					.plus(additionalForPlan(union.right, row, mask, execution));
		}
		if (plan instanceof JoinPlan join) {
			return join(join.left, join.right, row, mask, execution);
		}
		if (plan instanceof LeftJoinPlan leftJoin) {
			return join(leftJoin.left, leftJoin.right, row, mask, execution);
		}
		if (plan instanceof LateralPlan lateral) {
			return join(lateral.left, lateral.right, row, mask, execution);
		}
		if (plan instanceof MinusPlan minus) {
			return join(minus.left, minus.right, row, mask, execution);
		}
		// Each child's cost is repeated by the product of earlier children's row estimates in
		// derived order: with row counts 10 and 4, the second child is weighted by 10 and the
		// third by 40. A non-finite estimate resets the product to 0, and the product is capped at
		// Double.MAX_VALUE.
		if (plan instanceof MultiJoinPlan multi) {
			LmdbNativeCostVector total = LmdbNativeCostVector.zero();
			double prefixRows = 1D;
			LmdbNativeWork.RowBounds prefixBounds = LmdbNativeWork.RowBounds.ONE;
			for (SlotPlan child : multi.derivedPlan(mask).order) {
				total = total.plus(LmdbNativeCostVectors.repeated(
						additionalForPlan(child, row, mask, execution), prefixRows, prefixBounds));
				double rows = LmdbNativeCostVectors.rows(child, row, mask);
				prefixRows = Double.isFinite(rows) ? Math.min(Double.MAX_VALUE, prefixRows * rows) : 0D;
				prefixBounds = LmdbNativeCostVectors.productBounds(prefixBounds,
						LmdbNativeCostVectors.rowBounds(child, row, mask));
				mask |= child.producedMask();
			}
			return total;
		}
		if (plan instanceof NativeAliasJoinPlan alias) {
			return additionalForPlan(alias.original, row, mask, execution);
		}
		if (plan instanceof NativeAliasJoinMemoPlan aliasMemo) {
			return additionalForPlan(aliasMemo.original, row, mask, execution);
		}
		// Other plan kinds add no scalar copy cost.
		return LmdbNativeCostVector.zero();
	}

	/**
	 * The right side is priced with the left's produced slots bound and repeated once per left
	 * row.
	 */
	private static LmdbNativeCostVector join(SlotPlan left, SlotPlan right, RowState row, long mask,
			Execution execution) {
		return additionalForPlan(left, row, mask, execution).plus(forInput(
				additionalForPlan(right, row, mask | left.producedMask(), execution), left, row, mask));
	}
}

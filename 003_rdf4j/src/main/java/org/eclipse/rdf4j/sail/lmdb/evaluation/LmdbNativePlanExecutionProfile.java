/*
 * Prices a SlotPlan tree as a LmdbNativeCostVector, which holds low, expected and high amounts per
 * cost feature, under one of three execution modes. The static entry points profile and
 * kernelVector build an instance that carries the row state, mode, scalar-execution setting and
 * cursor-premium flag, and then call price. price recurses over plan node types: join-like nodes
 * charge their right side once per left row, and EXISTS filters and MINUS probes are charged as
 * first-match witnesses. In kernel mode, assuredAfter threads a mask of assured slots through the
 * same tree, and the witness eligibility checks read that mask. Slot masks are longs with one bit
 * per slot.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

final class LmdbNativePlanExecutionProfile {

	/**
	 * Selects which row feature plain per-row work is charged to (see rowFeature). It also decides
	 * whether slot assurance is tracked and whether kernel witnesses can be used.
	 */
	enum Mode {
		SEQUENTIAL,
		BATCH,
		KERNEL
	}

	/**
	 * Row state that every cost helper receives. It supplies the bound mask, the layout for
	 * retained-name lookups and the source for the index access profile.
	 */
	private final RowState row;
	private final Mode mode;
	/**
	 * Scalar execution setting used for extension copies. price switches to a narrower setting
	 * whenever at(plan) returns a different object.
	 */
	private final NativeScalarCosts.Execution scalarExecution;
	/**
	 * Set only by profile in SEQUENTIAL mode. When set, extension scalar costs are scaled down on
	 * INTERPRETED_ROW so that the later premium does not apply to them.
	 */
	private final boolean cursorPremium;

	/**
	 * Used for the nested sequential pricings of witness bodies and fallbacks. These use every
	 * scalar execution and no cursor premium.
	 */
	private LmdbNativePlanExecutionProfile(RowState row, Mode mode) {
		this(row, mode, NativeScalarCosts.Execution.ALL, false);
	}

	/**
	 * Used by the kernelVector overloads, which take their scalar execution from hooks or
	 * bindings. Kernel pricing never uses the cursor premium.
	 */
	private LmdbNativePlanExecutionProfile(
			RowState row,
			Mode mode,
			NativeScalarCosts.Execution scalarExecution) {
		this(row, mode, scalarExecution, false);
	}

	private LmdbNativePlanExecutionProfile(
			RowState row,
			Mode mode,
			NativeScalarCosts.Execution scalarExecution,
			boolean cursorPremium) {
		this.row = row;
		this.mode = mode;
		this.scalarExecution = scalarExecution;
		this.cursorPremium = cursorPremium;
	}

	/**
	 * Prices the whole plan with both the bound mask and the assured mask starting at boundMask.
	 * Only SEQUENTIAL mode sets cursorPremium, and only SEQUENTIAL mode gets the INTERPRETED_ROW
	 * premium afterwards. For example, 100 expected interpreted rows become 165.
	 */
	static LmdbNativeCostVector profile(
			SlotPlan plan,
			RowState row,
			long boundMask,
			Mode mode) {
		LmdbNativeCostVector priced =
				new LmdbNativePlanExecutionProfile(row, mode, NativeScalarCosts.Execution.ALL, mode == Mode.SEQUENTIAL)
						.price(plan, boundMask, boundMask);
		return mode == Mode.SEQUENTIAL ? scaleInterpreted(priced, GENERIC_ROW_PREMIUM) : priced;
	}

	/**
	 * Returns the vector unchanged when it has no INTERPRETED_ROW cost. Otherwise it rebuilds the
	 * vector and scales only INTERPRETED_ROW; every other feature keeps a factor of 1.0. Features
	 * whose high is zero or below are dropped from the rebuilt vector. Low and expected go through
	 * multiply, so NaN stays NaN and overflow is capped at Double.MAX_VALUE. High goes through
	 * upperMultiply. Example with a scale of 1.65: low 10 and expected 20 become 16.5 and 33.
	 */
	private static LmdbNativeCostVector scaleInterpreted(
			LmdbNativeCostVector vector,
			double interpretedScale) {
		if (vector.high(LmdbNativeCostVector.Feature.INTERPRETED_ROW) <= 0.0) {
			return vector;
		}
		LmdbNativeCostVector.Builder builder = LmdbNativeCostVector.builder();
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			if (vector.high(feature) <= 0.0) {
				continue;
			}
			double factor = feature == LmdbNativeCostVector.Feature.INTERPRETED_ROW ? interpretedScale : 1.0;
			builder.add(feature, multiply(vector.low(feature), factor), multiply(vector.expected(feature), factor),
					LmdbNativeCostVector.upperMultiply(vector.high(feature), factor));
		}
		return builder.build();
	}

	/**
	 * Kernel pricing with every scalar execution. The GENERATED_ROW cost is then relabelled to the
	 * row feature the caller asks for.
	 */
	static LmdbNativeCostVector kernelVector(
			SlotPlan plan,
			RowState row,
			long boundMask,
			LmdbNativeCostVector.Feature rowFeature) {
		return kernelRowFeature(profile(plan, row, boundMask, Mode.KERNEL), rowFeature);
	}

	/**
	 * Same as the overload above, except the scalar costs are limited to what the given bind hooks
	 * execute.
	 */
	static LmdbNativeCostVector kernelVector(
			SlotPlan plan,
			RowState row,
			long boundMask,
			LmdbNativeCostVector.Feature rowFeature,
			LmdbNativeKernelBindings.BindHook[] hooks) {
		LmdbNativeCostVector kernel = new LmdbNativePlanExecutionProfile(row, Mode.KERNEL,
				NativeScalarCosts.execution(hooks)).price(plan, boundMask, boundMask);
		return kernelRowFeature(kernel, rowFeature);
	}

	/**
	 * Same as the overload above, except the scalar costs are limited to what the given kernel
	 * bindings execute.
	 */
	static LmdbNativeCostVector kernelVector(
			SlotPlan plan,
			RowState row,
			long boundMask,
			LmdbNativeCostVector.Feature rowFeature,
			LmdbNativeKernelBindings bindings) {
		LmdbNativeCostVector kernel = new LmdbNativePlanExecutionProfile(row, Mode.KERNEL,
				NativeScalarCosts.execution(bindings)).price(plan, boundMask, boundMask);
		return kernelRowFeature(kernel, rowFeature);
	}

	/**
	 * Moves the GENERATED_ROW amounts to rowFeature and copies every other feature that has a
	 * positive high. Asking for GENERATED_ROW returns the input unchanged.
	 */
	private static LmdbNativeCostVector kernelRowFeature(
			LmdbNativeCostVector kernel,
			LmdbNativeCostVector.Feature rowFeature) {
		if (rowFeature == LmdbNativeCostVector.Feature.GENERATED_ROW) {
			return kernel;
		}
		LmdbNativeCostVector.Builder builder = LmdbNativeCostVector.builder();
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			if (kernel.high(feature) > 0.0) {
				builder.add(feature == LmdbNativeCostVector.Feature.GENERATED_ROW ? rowFeature : feature,
						kernel.low(feature), kernel.expected(feature), kernel.high(feature));
			}
		}
		return builder.build();
	}

	/** Whether a plan still contains a runtime witness whose work depends on the incoming row domain. */
	static boolean hasCorrelatedBody(SlotPlan plan) {
		// A filter counts when its own condition contains an EXISTS witness, or when its argument
		// counts.
		if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			return witnessOf(filter.filter) || hasCorrelatedBody(filter.arg);
		}
		// MINUS, left joins and islands always count, because their work depends on each incoming
		// row.
		if (plan instanceof MinusPlan || plan instanceof LeftJoinPlan || isIsland(plan)) {
			return true;
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			return hasCorrelatedBody(join.left) || hasCorrelatedBody(join.right);
		}
		// Checks the join filters first and then every child. A multi-join with no filters and no
		// children yields false.
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
			for (MaskedFilter maskedFilter : multiJoin.filters) {
				if (witnessOf(maskedFilter.filter)) {
					return true;
				}
			}
			for (SlotPlan child : multiJoin.children) {
				if (hasCorrelatedBody(child)) {
					return true;
				}
			}
			return false;
		}
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			return hasCorrelatedBody(union.left) || hasCorrelatedBody(union.right);
		}
		if (plan instanceof ExtensionPlan) {
			return hasCorrelatedBody(((ExtensionPlan) plan).arg);
		}
		if (plan instanceof RowDistinctPlan) {
			return hasCorrelatedBody(((RowDistinctPlan) plan).arg);
		}
		// Leaves, and any node type not listed above, yield false.
		return false;
	}

	/**
	 * Looks through the lease, recording wrappers, negation and both sides of a boolean
	 * combination. Only the two EXISTS filter kinds are witnesses.
	 */
	private static boolean witnessOf(NativeBooleanFilter filter) {
		filter = NativeFilterLease.inspect(filter);
		if (filter instanceof RecordingNativeBooleanFilter) {
			return witnessOf(((RecordingNativeBooleanFilter) filter).delegate);
		}
		if (filter instanceof NegatedNativeBooleanFilter) {
			return witnessOf(((NegatedNativeBooleanFilter) filter).delegate);
		}
		if (filter instanceof BooleanCombinationFilter) {
			BooleanCombinationFilter combination = (BooleanCombinationFilter) filter;
			return witnessOf(combination.left) || witnessOf(combination.right);
		}
		return filter instanceof StatementPatternExistsFilter || filter instanceof ExistsFilter;
	}

	/**
	 * Islands are priced through their own work estimate rather than through the per-node
	 * recursion. They also decide whether a right side can be evaluated once and replayed.
	 */
	static boolean isIsland(SlotPlan plan) {
		return plan instanceof NativeSubqueryPlan
				|| plan instanceof GenericEvalPlan
				|| plan instanceof NativeGraphPlan
				|| plan instanceof PathPlan
				|| plan instanceof TupleFunctionPlan;
	}

	/**
	 * BATCH maps to BATCH_ROW, KERNEL maps to GENERATED_ROW, and SEQUENTIAL maps to
	 * INTERPRETED_ROW.
	 */
	private LmdbNativeCostVector.Feature rowFeature() {
		return mode == Mode.BATCH ? LmdbNativeCostVector.Feature.BATCH_ROW
				: mode == Mode.KERNEL ? LmdbNativeCostVector.Feature.GENERATED_ROW
				: LmdbNativeCostVector.Feature.INTERPRETED_ROW;
	}

	private double rows(SlotPlan plan, long mask) {
		return LmdbNativeCostVectors.rows(plan, row, mask);
	}

	private LmdbNativeCostVector perRow(LmdbNativeCostVector.Feature feature, double count) {
		return LmdbNativeCostVectors.perRow(feature, count, row);
	}

	/**
	 * A single scan charged in place of per-row repetition when a row count is NaN (unknown).
	 */
	private LmdbNativeCostVector sweep() {
		return LmdbNativeCostVectors.sweep(row, rowFeature());
	}

	/**
	 * The mask holds the slots bound on entry. assuredMask holds the subset of slots that kernel
	 * mode treats as assured. The recursion ends only if at(plan) on the returned execution gives
	 * back that same object.
	 */
	private LmdbNativeCostVector price(SlotPlan plan, long mask, long assuredMask) {
		NativeScalarCosts.Execution local = scalarExecution.at(plan);
		if (local != scalarExecution) {
			return new LmdbNativePlanExecutionProfile(row, mode, local, cursorPremium).price(plan, mask, assuredMask);
		}
		// Cost is the argument's cost, plus one interpreted row per input row, plus the witness
		// cost of the condition. The witness is evaluated with the slots the argument binds, and
		// only its expectation is kept.
		if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			return price(filter.arg, mask, assuredMask)
					.plus(LmdbNativeCostVectors.perInputRow(
							LmdbNativeCostVector.Feature.INTERPRETED_ROW, 1.0, filter.arg, row, mask))
					.plus(LmdbNativeCostVectors.expectationOnly(witness(filter.filter, rows(filter.arg, mask),
							mask | filter.arg.producedMask(), assuredAfter(filter.arg, mask, assuredMask))));
		}
		if (plan instanceof MinusPlan) {
			return minus((MinusPlan) plan, mask, assuredMask);
		}
		if (plan instanceof LeftJoinPlan) {
			return leftJoin((LeftJoinPlan) plan, mask, assuredMask);
		}
		// Joins and lateral joins are priced the same way: the left side once, then the right side
		// repeated for each left row.
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			return repeated(price(join.left, mask, assuredMask), join.left, join.right, mask, assuredMask);
		}
		if (plan instanceof LateralPlan) {
			LateralPlan lateral = (LateralPlan) plan;
			return repeated(price(lateral.left, mask, assuredMask), lateral.left, lateral.right, mask, assuredMask);
		}
		if (plan instanceof MultiJoinPlan) {
			return multiJoin((MultiJoinPlan) plan, mask, assuredMask);
		}
		// Both branches run over the same input, so their costs simply add.
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			return price(union.left, mask, assuredMask).plus(price(union.right, mask, assuredMask));
		}
		if (plan instanceof ExtensionPlan) {
			ExtensionPlan extension = (ExtensionPlan) plan;
			// Scalar cost for the extra copies, limited to the copies the current scalar execution
			// covers.
			LmdbNativeCostVector scalar = NativeScalarCosts.additionalCopies(extension.copies,
					scalarExecution.copies());
			// 0.6060606060606061 equals 1 / GENERIC_ROW_PREMIUM. After profile multiplies by 1.65,
			// these scalar interpreted rows therefore come out at their unscaled value.
			if (cursorPremium) {
				scalar = scaleInterpreted(scalar, 0.6060606060606061);
			}
			// Each input row is charged one interpreted row per copy binding. A plan with 3 copies
			// over 10 input rows adds 30 interpreted rows on top of the scalar cost.
			return price(extension.arg, mask, assuredMask)
					.plus(LmdbNativeCostVectors.perInputRow(
							LmdbNativeCostVector.Feature.INTERPRETED_ROW, extension.copies.length, extension.arg,
							row, mask))
					.plus(NativeScalarCosts.forInput(scalar, extension.arg, row, mask));
		}
		// Charges one membership test per input row for the deduplication set.
		if (plan instanceof RowDistinctPlan) {
			return price(((RowDistinctPlan) plan).arg, mask, assuredMask).plus(
					LmdbNativeCostVectors.perInputRow(LmdbNativeCostVector.Feature.MEMBERSHIP_TEST, 1.0,
							((RowDistinctPlan) plan).arg, row, mask));
		}
		// Alias plans cost exactly what the plan they wrap costs.
		if (plan instanceof NativeAliasJoinPlan) {
			return price(((NativeAliasJoinPlan) plan).original, mask, assuredMask);
		}
		if (plan instanceof NativeAliasJoinMemoPlan) {
			return price(((NativeAliasJoinMemoPlan) plan).original, mask, assuredMask);
		}
		if (isIsland(plan)) {
			return island(plan, mask);
		}
		// Leaf plans are priced by the shared helper and charged to this mode's row feature.
		return LmdbNativeCostVectors.plan(plan, row, mask, rowFeature());
	}

	/**
	 * Returns the slots that are assured after plan runs. Outside KERNEL mode the input mask is
	 * returned unchanged, so assurance-based witness checks see only the starting mask.
	 */
	private long assuredAfter(SlotPlan plan, long mask, long assuredMask) {
		if (mode != Mode.KERNEL) {
			return assuredMask;
		}
		if (plan instanceof ExtensionPlan) {
			ExtensionPlan extension = (ExtensionPlan) plan;
			long assured = assuredAfter(extension.arg, mask, assuredMask);
			// A copy makes its target slot assured only when the value is copied as is: nothing is
			// computed or checked, and replay in encounter order is allowed. The source must also
			// be an assured slot or a constant other than -1. Example: with bit 3 assured, a plain
			// copy from slot 3 to slot 5 adds bit 5.
			for (CopyBinding copy : extension.copies) {
				if (copy.computed == null && copy.computedValue == null && copy.semanticValue == null
						&& !copy.termChecked
						&& copy.encounterOrderReplaySafe
						&& (copy.sourceSlot >= 0
								? (assured & (1L << copy.sourceSlot)) != 0
								: copy.constant != -1L)) {
					assured |= 1L << copy.targetSlot;
				}
			}
			return assured;
		}
		if (plan instanceof FilterPlan) {
			return assuredAfter(((FilterPlan) plan).arg, mask, assuredMask);
		}
		if (plan instanceof RowDistinctPlan) {
			return assuredAfter(((RowDistinctPlan) plan).arg, mask, assuredMask);
		}
		if (plan instanceof NativeAliasJoinPlan) {
			return assuredAfter(((NativeAliasJoinPlan) plan).original, mask, assuredMask);
		}
		if (plan instanceof NativeAliasJoinMemoPlan) {
			return assuredAfter(((NativeAliasJoinMemoPlan) plan).original, mask, assuredMask);
		}
		// A slot is assured after a union only if both branches assure it, so the two results are
		// intersected.
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			return assuredAfter(union.left, mask, assuredMask) & assuredAfter(union.right, mask, assuredMask);
		}
		// The left result seeds the right side. The right side also sees the left's produced slots
		// as available.
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			return assuredAfter(join.right, mask | join.left.producedMask(),
					assuredAfter(join.left, mask, assuredMask));
		}
		if (plan instanceof LateralPlan) {
			LateralPlan lateral = (LateralPlan) plan;
			return assuredAfter(lateral.right, mask | lateral.left.producedMask(),
					assuredAfter(lateral.left, mask, assuredMask));
		}
		// Follows the same child order that pricing uses for the current mask, widening the mask
		// after each child.
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
			for (SlotPlan child : multiJoin.derivedPlan(mask).order) {
				assuredMask = assuredAfter(child, mask, assuredMask);
				mask |= child.producedMask();
			}
			return assuredMask;
		}
		// Only the left side counts for left joins and MINUS, because neither has its right side's
		// bindings assured in the output.
		if (plan instanceof LeftJoinPlan) {
			return assuredAfter(((LeftJoinPlan) plan).left, mask, assuredMask);
		}
		if (plan instanceof MinusPlan) {
			return assuredAfter(((MinusPlan) plan).left, mask, assuredMask);
		}
		// Leaves and any other node add their own assured slots.
		return assuredMask | SlotPlan.assuredMask(plan);
	}

	/**
	 * Islands with a known work estimate are quoted from that estimate. Otherwise they get the
	 * helper's unpriced vector for this mode's row feature.
	 */
	private LmdbNativeCostVector island(SlotPlan plan, long mask) {
		LmdbNativeWork work = plan.estimateWork(row, mask);
		return work.known()
				? LmdbNativeCostQuote.ofWork(work, Double.NaN).total()
				: LmdbNativeCostVectors.unpriced(plan, row, mask, rowFeature());
	}

	/**
	 * An island is correlated when it reads a slot bound by the preceding plan prefix rather than
	 * by the row state. Example: mask 0b0110 and a row bound mask of 0b0010 give a prefix of
	 * 0b0100. A read mask of 0b0001 is then not correlated, while an unknown read mask (negative)
	 * is correlated.
	 */
	private boolean correlated(SlotPlan plan, long mask) {
		long readMask = LmdbNativeAggregateCompiler.memoReadMask(plan);
		long prefixBound = mask & ~row.boundMask();
		return readMask < 0 ? prefixBound != 0 : (readMask & prefixBound) != 0;
	}

	private LmdbNativeCostVector repeated(
			LmdbNativeCostVector left,
			SlotPlan leftPlan,
			SlotPlan right,
			long mask,
			long assuredMask) {
		// With an unknown left cardinality, a single sweep is charged instead of repeating the
		// right side.
		double leftRows = rows(leftPlan, mask);
		if (Double.isNaN(leftRows)) {
			return left.plus(sweep());
		}
		return left.plus(child(right, mask | leftPlan.producedMask(), assuredAfter(leftPlan, mask, assuredMask),
				leftRows, LmdbNativeCostVectors.rowBounds(leftPlan, row, mask)));
	}

	/**
	 * An uncorrelated island gives the same rows for every prefix row. It is therefore priced
	 * once, and its output is replayed as decoded rows for each prefix row. Every other plan has
	 * its full price repeated for each prefix row.
	 */
	private LmdbNativeCostVector child(
			SlotPlan plan,
			long mask,
			long assuredMask,
			double prefixRows,
			LmdbNativeWork.RowBounds prefixBounds) {
		if (isIsland(plan) && !correlated(plan, mask)) {
			double replayed = rows(plan, mask);
			// A finite replay count gets the island's row bounds. An infinite or NaN count falls
			// back to a per-row vector.
			LmdbNativeCostVector replay = Double.isFinite(replayed)
					? LmdbNativeCostVectors.boundedRows(LmdbNativeCostVector.Feature.DECODED_ROW,
							replayed, LmdbNativeCostVectors.rowBounds(plan, row, mask))
					: perRow(LmdbNativeCostVector.Feature.DECODED_ROW, replayed);
			return island(plan, mask).plus(LmdbNativeCostVectors.repeated(replay, prefixRows, prefixBounds));
		}
		return LmdbNativeCostVectors.repeated(price(plan, mask, assuredMask), prefixRows, prefixBounds);
	}

	/**
	 * Walks the children in the order derivedPlan picks for the bound mask. Each child is charged
	 * once per row of the prefix built so far. Example: with children of 10 and 4 rows, the first
	 * child is priced against a prefix of 1, the second against 10, and a filter placed after the
	 * second against 40.
	 */
	private LmdbNativeCostVector multiJoin(MultiJoinPlan multiJoin, long boundMask, long assuredMask) {
		MultiJoinPlan.OrderedPlan ordered = multiJoin.derivedPlan(boundMask);
		LmdbNativeCostVector total = LmdbNativeCostVector.zero();
		double prefixRows = 1.0d;
		LmdbNativeWork.RowBounds prefixBounds = LmdbNativeWork.RowBounds.ONE;
		long mask = boundMask;
		for (int i = 0; i < ordered.order.length; i++) {
			SlotPlan child = ordered.order[i];
			total = total.plus(child(child, mask, assuredMask, prefixRows, prefixBounds));
			double childRows = rows(child, mask);
			// An unknown child cardinality stops the walk. Each remaining child gets one sweep per
			// current prefix row, and filters are not charged.
			if (Double.isNaN(childRows)) {
				for (int j = i + 1; j < ordered.order.length; j++) {
					total = total.plus(LmdbNativeCostVectors.repeated(sweep(), prefixRows, prefixBounds));
				}
				return total;
			}
			// The prefix grows after the child is charged, so a child never pays for its own rows.
			// multiply caps the row product at Double.MAX_VALUE.
			prefixBounds = LmdbNativeCostVectors.productBounds(prefixBounds, LmdbNativeCostVectors.rowBounds(child, row, mask));
			prefixRows = multiply(prefixRows, childRows);
			assuredMask = assuredAfter(child, mask, assuredMask);
			mask |= child.producedMask();
			// A filter placed at this depth sees the rows produced so far, including this child's.
			// It may reject every row, so the prefix lower bound drops to zero afterwards.
			for (int f = 0; f < multiJoin.filters.length; f++) {
				if (ordered.filterDepth[f] == i) {
					total = total.plus(LmdbNativeCostVectors.repeated(filter(multiJoin.filters[f].filter, 1.0d,
							mask, assuredMask), prefixRows, prefixBounds));
					prefixBounds = new LmdbNativeWork.RowBounds(0.0d, prefixBounds.high());
				}
			}
		}
		// Filters with a depth outside the child range run once the whole prefix is built.
		for (int f = 0; f < multiJoin.filters.length; f++) {
			if (ordered.filterDepth[f] < 0 || ordered.filterDepth[f] >= ordered.order.length) {
				total = total.plus(LmdbNativeCostVectors.repeated(filter(multiJoin.filters[f].filter, 1.0d, mask,
						assuredMask), prefixRows, prefixBounds));
				prefixBounds = new LmdbNativeWork.RowBounds(0.0d, prefixBounds.high());
			}
		}
		return total;
	}

	/**
	 * Charges interpreted rows for evaluating the condition plus the witness cost, keeping only
	 * the witness's expectation. The walk in multiJoin calls this with one row and then repeats
	 * the result over the prefix.
	 */
	private LmdbNativeCostVector filter(NativeBooleanFilter filter, double rows, long mask, long assuredMask) {
		return perRow(LmdbNativeCostVector.Feature.INTERPRETED_ROW, rows).plus(LmdbNativeCostVectors.expectationOnly(
				witness(filter, rows, mask, assuredMask)));
	}

	private LmdbNativeCostVector witness(
			NativeBooleanFilter filter,
			double rows,
			long mask,
			long assuredMask) {
		// Direct kernel witnesses are used only in KERNEL mode, and only when the whole filter
		// family passes the eligibility check.
		return witness(filter, rows, mask, assuredMask,
				mode == Mode.KERNEL && witnessFamilySupported(filter, false, mask, assuredMask));
	}

	private LmdbNativeCostVector witness(
			NativeBooleanFilter filter,
			double rows,
			long mask,
			long assuredMask,
			boolean directWitness) {
		filter = NativeFilterLease.inspect(filter);
		// An unknown row count cannot scale a witness, so one sweep is charged instead.
		if (Double.isNaN(rows) && witnessOf(filter)) {
			return sweep();
		}
		if (filter instanceof RecordingNativeBooleanFilter) {
			return witness(((RecordingNativeBooleanFilter) filter).delegate, rows, mask, assuredMask, directWitness);
		}
		if (filter instanceof NegatedNativeBooleanFilter) {
			return witness(((NegatedNativeBooleanFilter) filter).delegate, rows, mask, assuredMask, directWitness);
		}
		// Both sides are charged, so pricing does not assume that the boolean evaluation stops
		// early.
		if (filter instanceof BooleanCombinationFilter) {
			BooleanCombinationFilter combination = (BooleanCombinationFilter) filter;
			return witness(combination.left, rows, mask, assuredMask, directWitness)
					.plus(witness(combination.right, rows, mask, assuredMask, directWitness));
		}
		if (filter instanceof StatementPatternExistsFilter) {
			StatementPatternExistsFilter exists = (StatementPatternExistsFilter) filter;
			// The statement-exists filter is rebuilt as a pattern plan so it can be priced with
			// the ordinary pattern cost helper.
			PatternPlan pattern = new PatternPlan(exists.s, exists.p, exists.o, exists.c, exists.contexts,
					exists.namedContextScope, 1.0d);
			if (directWitness) {
				return kernelWitness(pattern, rows, mask);
			}
			// Each row pays the cost of finding the first match in the pattern access, plus one
			// membership test.
			return firstMatch(LmdbNativeCostVectors.pattern(pattern, row, mask)).scale(rows)
					.plus(perRow(LmdbNativeCostVector.Feature.MEMBERSHIP_TEST, rows));
		}
		if (filter instanceof ExistsFilter) {
			SlotPlan subPlan = ((ExistsFilter) filter).subPlan;
			if (directWitness) {
				return kernelWitness(subPlan, rows, mask);
			}
			if (subPlan instanceof PatternPlan
					&& PatternMembershipProbe.tryCreate((PatternPlan) subPlan) != null) {
				return firstMatch(LmdbNativeCostVectors.pattern((PatternPlan) subPlan, row, mask)).scale(rows)
						.plus(perRow(LmdbNativeCostVector.Feature.MEMBERSHIP_TEST, rows));
			}
			// A subplan with a known read mask also pays a membership test per row. A subplan
			// without one is charged only its first-match cost.
			if (LmdbNativeAggregateCompiler.memoReadMask(subPlan) >= 0) {
				return firstMatchPlan(subPlan, mask, assuredMask).scale(rows)
						.plus(perRow(LmdbNativeCostVector.Feature.MEMBERSHIP_TEST, rows));
			}
			return firstMatchPlan(subPlan, mask, assuredMask).scale(rows);
		}
		// Filters without a witness add no cost here; their evaluation is charged per row by the
		// callers.
		return LmdbNativeCostVector.zero();
	}

	/**
	 * Tracks negation parity while unwrapping. A combination qualifies only when it acts as a
	 * conjunction after negation: a plain AND, or a negated OR. Example: NOT(a OR b) has negated
	 * true and conjunction false, so it qualifies.
	 */
	private boolean witnessFamilySupported(
			NativeBooleanFilter filter,
			boolean negated,
			long mask,
			long assuredMask) {
		filter = NativeFilterLease.inspect(filter);
		if (filter instanceof RecordingNativeBooleanFilter) {
			return witnessFamilySupported(((RecordingNativeBooleanFilter) filter).delegate, negated, mask,
					assuredMask);
		}
		if (filter instanceof NegatedNativeBooleanFilter) {
			return witnessFamilySupported(((NegatedNativeBooleanFilter) filter).delegate, !negated, mask,
					assuredMask);
		}
		if (filter instanceof BooleanCombinationFilter) {
			BooleanCombinationFilter combination = (BooleanCombinationFilter) filter;
			return combination.conjunction != negated
					&& witnessFamilySupported(combination.left, negated, mask, assuredMask)
					&& witnessFamilySupported(combination.right, negated, mask, assuredMask);
		}
		if (filter instanceof StatementPatternExistsFilter) {
			StatementPatternExistsFilter exists = (StatementPatternExistsFilter) filter;
			if (!LmdbNativeKernelLowering.statementWitnessEligible(exists)) {
				return false;
			}
			// Only the subject and object slots are counted as reads when checking for a nullable
			// correlation.
			long readMask = (exists.s.hasSlot() ? 1L << exists.s.slot : 0L)
					| (exists.o.hasSlot() ? 1L << exists.o.slot : 0L);
			return !nullableCorrelation(readMask, mask, assuredMask);
		}
		if (filter instanceof ExistsFilter) {
			ExistsFilter exists = (ExistsFilter) filter;
			// A retained mask of -1 leaves every bound slot visible. Otherwise only the retained
			// bindings can correlate the subplan.
			long visibleMask = mask & retainedMask(exists);
			return !requiresNativeWitness(exists.subPlan)
					&& !nullableCorrelation(LmdbNativeAggregateCompiler.memoReadMask(exists.subPlan),
							visibleMask, assuredMask)
					&& !nullableWitnessProducer(exists.subPlan, visibleMask, assuredMask & visibleMask);
		}
		// Any other filter is supported only when it is not under an odd number of negations.
		return !negated;
	}

	/**
	 * True when some pattern in the plan looks up a slot that is available but not assured.
	 * Availability and assurance are threaded left to right, in the same way as assuredAfter.
	 */
	private boolean nullableWitnessProducer(SlotPlan plan, long availableMask, long assuredMask) {
		if (plan instanceof PatternPlan) {
			PatternPlan pattern = (PatternPlan) plan;
			long reads = witnessLookupSlot(pattern.s) | witnessLookupSlot(pattern.p)
					| witnessLookupSlot(pattern.o) | witnessLookupSlot(pattern.c);
			return nullableCorrelation(reads, availableMask, assuredMask);
		}
		// The constrained slot counts only when it is set (zero or above). The fallback plan is
		// checked only when one exists.
		if (plan instanceof MultiValuePatternPlan) {
			MultiValuePatternPlan multi = (MultiValuePatternPlan) plan;
			return (multi.constrainedSlot >= 0
					&& nullableCorrelation(1L << multi.constrainedSlot, availableMask, assuredMask))
					|| (multi.fallback != null && nullableWitnessProducer(multi.fallback, availableMask, assuredMask));
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			return nullableWitnessProducer(join.left, availableMask, assuredMask)
					|| nullableWitnessProducer(join.right, availableMask | join.left.producedMask(),
							assuredAfter(join.left, availableMask, assuredMask));
		}
		if (plan instanceof LeftJoinPlan) {
			LeftJoinPlan leftJoin = (LeftJoinPlan) plan;
			return nullableWitnessProducer(leftJoin.left, availableMask, assuredMask)
					|| nullableWitnessProducer(leftJoin.right, availableMask | leftJoin.left.producedMask(),
							assuredAfter(leftJoin.left, availableMask, assuredMask));
		}
		if (plan instanceof MinusPlan) {
			MinusPlan minus = (MinusPlan) plan;
			return nullableWitnessProducer(minus.left, availableMask, assuredMask)
					|| nullableWitnessProducer(minus.right, availableMask | minus.left.producedMask(),
							assuredAfter(minus.left, availableMask, assuredMask));
		}
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
			for (SlotPlan child : multiJoin.derivedPlan(availableMask).order) {
				if (nullableWitnessProducer(child, availableMask, assuredMask)) {
					return true;
				}
				assuredMask = assuredAfter(child, availableMask, assuredMask);
				availableMask |= child.producedMask();
			}
			return false;
		}
		// Both branches are checked against the same input masks.
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			return nullableWitnessProducer(union.left, availableMask, assuredMask)
					|| nullableWitnessProducer(union.right, availableMask, assuredMask);
		}
		if (plan instanceof ExtensionPlan) {
			return nullableWitnessProducer(((ExtensionPlan) plan).arg, availableMask, assuredMask);
		}
		if (plan instanceof FilterPlan) {
			return nullableWitnessProducer(((FilterPlan) plan).arg, availableMask, assuredMask);
		}
		return false;
	}

	/**
	 * A slot is counted as a lookup unless its term binds a constant.
	 */
	private static long witnessLookupSlot(Term term) {
		return term.hasSlot() && (!term.bindConstant || !term.isConstant()) ? 1L << term.slot : 0L;
	}

	/**
	 * A negative read mask means unknown reads, and it never counts as nullable. Example: reads
	 * 0b110, available 0b111 and assured 0b010 give 0b100, so the result is true.
	 */
	private static boolean nullableCorrelation(long readMask, long availableMask, long assuredMask) {
		return readMask >= 0 && (readMask & availableMask & ~assuredMask) != 0L;
	}

	/**
	 * Returns -1 (no restriction) when there are no retained names or no layout to resolve them.
	 * Names without a slot in the layout are skipped.
	 */
	private long retainedMask(ExistsFilter exists) {
		if (exists.retainedBindingNames == null || row == null || row.layout == null) {
			return -1L;
		}
		long retained = 0L;
		for (String name : exists.retainedBindingNames) {
			Integer slot = row.layout.slot(name);
			if (slot != null) {
				retained |= 1L << slot;
			}
		}
		return retained;
	}

	/**
	 * Plain leaves never need a native witness, while islands always do. Any node type not listed
	 * falls through to true.
	 */
	private static boolean requiresNativeWitness(SlotPlan plan) {
		if (plan instanceof EmptyPlan || plan instanceof SingletonPlan || plan instanceof PatternPlan
				|| plan instanceof MultiValuePatternPlan || plan instanceof ValuesPlan) {
			return false;
		}
		if (isIsland(plan)) {
			return true;
		}
		if (plan instanceof ExtensionPlan) {
			ExtensionPlan extension = (ExtensionPlan) plan;
			for (CopyBinding copy : extension.copies) {
				// A copy that computes, checks or carries a value cannot be reproduced by a kernel
				// witness.
				if (copy.computed != null || copy.computedValue != null || copy.semanticValue != null
						|| copy.termChecked) {
					return true;
				}
			}
			return requiresNativeWitness(extension.arg);
		}
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
			for (SlotPlan child : multiJoin.children) {
				if (requiresNativeWitness(child)) {
					return true;
				}
			}
			return false;
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			return requiresNativeWitness(join.left) || requiresNativeWitness(join.right);
		}
		if (plan instanceof FilterPlan) {
			return requiresNativeWitness(((FilterPlan) plan).arg);
		}
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			return requiresNativeWitness(union.left) || requiresNativeWitness(union.right);
		}
		if (plan instanceof LeftJoinPlan) {
			LeftJoinPlan leftJoin = (LeftJoinPlan) plan;
			return leftJoin.lexicalSharedSlots != null || leftJoin.lexicalProblemSlots != null
					|| requiresNativeWitness(leftJoin.left) || requiresNativeWitness(leftJoin.right);
		}
		if (plan instanceof MinusPlan) {
			MinusPlan minus = (MinusPlan) plan;
			// MINUS needs a native witness when either side leaves a shared slot unassured.
			return (SlotPlan.assuredMask(minus.left) & minus.sharedMask) != minus.sharedMask
					|| (SlotPlan.assuredMask(minus.right) & minus.sharedMask) != minus.sharedMask
					|| requiresNativeWitness(minus.left) || requiresNativeWitness(minus.right);
		}
		return true;
	}

	/**
	 * Each row pays one index seek per pattern, plus one scanned row and one decoded row. Example:
	 * 20 rows over a 3-pattern body give 60 seeks, 20 scanned rows and 20 decoded rows. The count
	 * is held at 1 or more because an empty multi-join counts zero patterns.
	 */
	private LmdbNativeCostVector kernelWitness(SlotPlan body, double rows, long mask) {
		int patterns = Math.max(1, patternCount(body));
		return LmdbNativeCostVectors.perRowProduct(
				LmdbNativeCostVector.Feature.INDEX_SEEK, rows, patterns, row)
				.plus(perRow(LmdbNativeCostVector.Feature.SCANNED_ROW, rows))
				.plus(perRow(LmdbNativeCostVector.Feature.DECODED_ROW, rows));
	}

	/**
	 * Counts pattern leaves through multi-joins, joins, filters, unions, left joins and MINUS.
	 * Every other node counts as 1.
	 */
	private static int patternCount(SlotPlan plan) {
		if (plan instanceof PatternPlan) {
			return 1;
		}
		if (plan instanceof MultiJoinPlan) {
			int count = 0;
			for (SlotPlan child : ((MultiJoinPlan) plan).children) {
				count += patternCount(child);
			}
			return count;
		}
		if (plan instanceof JoinPlan) {
			return patternCount(((JoinPlan) plan).left) + patternCount(((JoinPlan) plan).right);
		}
		if (plan instanceof FilterPlan) {
			return patternCount(((FilterPlan) plan).arg);
		}
		if (plan instanceof UnionPlan) {
			return patternCount(((UnionPlan) plan).left) + patternCount(((UnionPlan) plan).right);
		}
		if (plan instanceof LeftJoinPlan) {
			return patternCount(((LeftJoinPlan) plan).left) + patternCount(((LeftJoinPlan) plan).right);
		}
		if (plan instanceof MinusPlan) {
			return patternCount(((MinusPlan) plan).left) + patternCount(((MinusPlan) plan).right);
		}
		return 1;
	}

	/**
	 * Trims an access cost to what finding one match needs. Decoded rows are capped at 1, and
	 * scanned rows are capped at 1 only for low and expected. The scanned high is kept, because
	 * many rows may be scanned before a match appears. Features whose high is zero or below are
	 * dropped.
	 */
	private static LmdbNativeCostVector firstMatch(LmdbNativeCostVector access) {
		LmdbNativeCostVector.Builder builder = LmdbNativeCostVector.builder();
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			double high = access.high(feature);
			if (high <= 0.0) {
				continue;
			}
			if (feature == LmdbNativeCostVector.Feature.SCANNED_ROW || feature == LmdbNativeCostVector.Feature.DECODED_ROW) {
				builder.add(feature, Math.min(1.0, access.low(feature)), Math.min(1.0, access.expected(feature)),
						feature == LmdbNativeCostVector.Feature.SCANNED_ROW ? high : Math.min(1.0, high));
			} else {
				builder.add(feature, access.low(feature), access.expected(feature), high);
			}
		}
		return builder.build();
	}

	/**
	 * A pattern costs its first match plus one branch opening. Filters and joins combine the
	 * first-match costs of their parts and then widen the bounds with the full sequential body
	 * price.
	 */
	private LmdbNativeCostVector firstMatchPlan(SlotPlan plan, long mask, long assuredMask) {
		if (plan instanceof PatternPlan) {
			return firstMatch(LmdbNativeCostVectors.pattern((PatternPlan) plan, row, mask))
					.plus(LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.BRANCH_OPEN, 1.0d));
		}
		if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			LmdbNativeCostVector first = firstMatchPlan(filter.arg, mask, assuredMask).plus(
					LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.INTERPRETED_ROW, 1.0));
			return withNativeBodyBounds(first, filter, mask, assuredMask);
		}
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
			MultiJoinPlan.OrderedPlan ordered = multiJoin.derivedPlan(mask);
			// When the first child in the order is uncorrelated, the whole body is priced in full,
			// plus one branch opening per pattern.
			if (ordered.order.length > 0 && !correlated(ordered.order[0], mask)) {
				return fullWitnessBody(plan, mask, assuredMask).plus(
						perRow(LmdbNativeCostVector.Feature.BRANCH_OPEN, patternCount(plan)));
			}
			LmdbNativeCostVector total = LmdbNativeCostVector.zero();
			long bound = mask;
			long boundAssured = assuredMask;
			// Otherwise the children's first-match costs are added in order, and each child sees
			// the slots bound by the ones before it.
			for (SlotPlan child : ordered.order) {
				total = total.plus(firstMatchPlan(child, bound, boundAssured));
				boundAssured = assuredAfter(child, bound, boundAssured);
				bound |= child.producedMask();
			}
			total = total.plus(perRow(LmdbNativeCostVector.Feature.INTERPRETED_ROW, multiJoin.filters.length));
			// A lone child with no filters needs no widening.
			if (multiJoin.filters.length == 0 && ordered.order.length <= 1) {
				return total;
			}
			return withNativeBodyBounds(total, multiJoin, mask, assuredMask);
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			LmdbNativeCostVector first = firstMatchPlan(join.left, mask, assuredMask)
					.plus(firstMatchPlan(join.right, mask | join.left.producedMask(),
							assuredAfter(join.left, mask, assuredMask)));
			return withNativeBodyBounds(first, join, mask, assuredMask);
		}
		// Any other plan pays its full body cost plus one branch opening.
		return fullWitnessBody(plan, mask, assuredMask).plus(
				LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.BRANCH_OPEN, 1.0d));
	}

	/**
	 * In KERNEL mode the body is priced by a separate sequential profile. That profile does not
	 * carry the kernel scalar setting, and profile's premium is not applied.
	 */
	private LmdbNativeCostVector fullWitnessBody(SlotPlan plan, long mask, long assuredMask) {
		return mode == Mode.KERNEL
				? new LmdbNativePlanExecutionProfile(row, Mode.SEQUENTIAL).price(plan, mask, assuredMask)
				: price(plan, mask, assuredMask);
	}

	/**
	 * Keeps the first-match expectation but widens low and high to the full sequential body cost.
	 */
	private LmdbNativeCostVector withNativeBodyBounds(
			LmdbNativeCostVector first,
			SlotPlan plan,
			long mask,
			long assuredMask) {
		LmdbNativeCostVector full =
				new LmdbNativePlanExecutionProfile(row, Mode.SEQUENTIAL).price(plan, mask, assuredMask);
		return withFallbackBounds(first, full);
	}

	/**
	 * MINUS costs the left side plus the expected probe work per left row. An unknown left count
	 * gets a single sweep instead.
	 */
	private LmdbNativeCostVector minus(MinusPlan minus, long mask, long assuredMask) {
		LmdbNativeCostVector left = price(minus.left, mask, assuredMask);
		double leftRows = rows(minus.left, mask);
		if (Double.isNaN(leftRows)) {
			return left.plus(sweep());
		}
		return left.plus(LmdbNativeCostVectors.expectationOnly(
				minusProbes(minus, leftRows, mask, assuredMask)));
	}

	private LmdbNativeCostVector minusProbes(
			MinusPlan minus,
			double leftRows,
			long mask,
			long assuredMask) {
		SlotPlan right = minus.right;
		// Probes are correlated only on the shared slots the left side binds, on top of the
		// incoming mask.
		long correlatedMask = mask | (minus.left.producedMask() & minus.sharedMask);
		// In BATCH mode a non-pattern right side costs one interpreted row and one batch row per
		// left row, to convert between representations.
		LmdbNativeCostVector conversion = mode == Mode.BATCH && !(right instanceof PatternPlan)
				? perRow(LmdbNativeCostVector.Feature.INTERPRETED_ROW, leftRows)
						.plus(perRow(LmdbNativeCostVector.Feature.BATCH_ROW, leftRows))
				: LmdbNativeCostVector.zero();
		// With no shared slots the right side does not depend on the left, so it is priced once.
		if (minus.sharedMask == 0L) {
			return price(right, mask, assuredMask).plus(conversion);
		}
		if (mode == Mode.KERNEL) {
			long availableMask = mask | minus.left.producedMask();
			LmdbNativeCostVector nativeProducer =
					nativeMinusProducer(minus, leftRows, availableMask);
			if (!requiresNativeWitness(right)
					&& LmdbNativeKernelLowering.minusWitnessArmSupported(right, availableMask)
					&& LmdbNativeKernelLowering.minusWitnessEligible(minus, availableMask, adjacencyUnavailable())) {
				// An eligible kernel witness keeps its own expectation, with bounds widened by the
				// native producer's cost.
				return withFallbackBounds(kernelWitness(right, leftRows, correlatedMask), nativeProducer);
			}
			return nativeProducer;
		}
		if (right instanceof PatternPlan
				&& PatternMembershipProbe.tryCreate((PatternPlan) right) != null) {
			return firstMatch(LmdbNativeCostVectors.pattern((PatternPlan) right, row, correlatedMask)).scale(leftRows)
					.plus(perRow(LmdbNativeCostVector.Feature.MEMBERSHIP_TEST, leftRows))
					.plus(conversion);
		}
		// When the right side assures every shared slot, each probe stops at its first match.
		// Otherwise each probe pays the full right-side cost plus a branch opening.
		boolean assured = (minus.sharedMask & ~SlotPlan.assuredMask(right)) == 0L;
		LmdbNativeCostVector perProbe = assured
				? firstMatchPlan(right, correlatedMask,
						assuredAfter(minus.left, mask, assuredMask) & correlatedMask)
				: price(right, mask, assuredMask)
						.plus(LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.BRANCH_OPEN, 1.0d));
		LmdbNativeCostVector memo = LmdbNativeAggregateCompiler.memoReadMask(right) >= 0L
				? perRow(LmdbNativeCostVector.Feature.MEMBERSHIP_TEST, leftRows)
				: LmdbNativeCostVector.zero();
		return perProbe.scale(leftRows).plus(memo).plus(conversion);
	}

	/**
	 * Reports unavailable only when an index access profile exists and rules adjacency out. A
	 * missing row, source or profile gives false.
	 */
	private boolean adjacencyUnavailable() {
		NativeLmdbQuerySource.IndexAccessProfile profile =
				row == null || row.source == null ? null : row.source.indexAccessProfile();
		return profile != null && !profile.adjacencyPossible();
	}

	private LmdbNativeCostVector nativeMinusProducer(
			MinusPlan minus,
			double leftRows,
			long availableMask) {
		// Prices one probe as a MINUS over a singleton input, through profile in SEQUENTIAL mode,
		// so the generic row premium applies. The result is then repeated for each left row.
		MinusPlan producer = new MinusPlan(SingletonPlan.INSTANCE, minus.right, minus.sharedMask);
		LmdbNativeCostVector nativeWork = profile(producer, row, availableMask, Mode.SEQUENTIAL)
				.plus(LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.BRANCH_OPEN, 1.0d));
		return nativeWork.scale(leftRows);
	}

	/**
	 * Low takes the smaller value, expected comes from the preferred vector, and high takes the
	 * larger value. Example: preferred (1, 2, 3) with fallback (0, 10, 50) gives (0, 2, 50).
	 */
	private static LmdbNativeCostVector withFallbackBounds(
			LmdbNativeCostVector preferred,
			LmdbNativeCostVector fallback) {
		LmdbNativeCostVector.Builder builder = LmdbNativeCostVector.builder();
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			builder.add(feature, Math.min(preferred.low(feature), fallback.low(feature)),
					preferred.expected(feature), Math.max(preferred.high(feature), fallback.high(feature)));
		}
		return builder.build();
	}

	/**
	 * Same shape as minus: left cost plus expected probe work, or a single sweep when the left
	 * count is unknown.
	 */
	private LmdbNativeCostVector leftJoin(LeftJoinPlan leftJoin, long mask, long assuredMask) {
		LmdbNativeCostVector left = price(leftJoin.left, mask, assuredMask);
		double leftRows = rows(leftJoin.left, mask);
		if (Double.isNaN(leftRows)) {
			return left.plus(sweep());
		}
		return left.plus(LmdbNativeCostVectors.expectationOnly(
				leftJoinProbes(leftJoin, leftRows, mask, assuredMask)));
	}

	private LmdbNativeCostVector leftJoinProbes(
			LeftJoinPlan leftJoin,
			double leftRows,
			long mask,
			long assuredMask) {
		SlotPlan right = leftJoin.right;
		long rightMask = mask | leftJoin.left.producedMask();
		long rightAssuredMask = assuredAfter(leftJoin.left, mask, assuredMask);
		LmdbNativeCostVector conversion = mode == Mode.BATCH && !(right instanceof PatternPlan)
				? perRow(LmdbNativeCostVector.Feature.INTERPRETED_ROW, leftRows)
						.plus(perRow(LmdbNativeCostVector.Feature.BATCH_ROW, leftRows))
				: LmdbNativeCostVector.zero();
		// Lexical slot handling sends the right side through the general repeated-child path.
		if (leftJoin.lexicalSharedSlots != null || leftJoin.lexicalProblemSlots != null) {
			return child(right, rightMask, rightAssuredMask, leftRows,
					LmdbNativeCostVectors.rowBounds(leftJoin.left, row, mask)).plus(conversion);
		}
		boolean patternRight = right instanceof PatternPlan
				|| (right instanceof FilterPlan && ((FilterPlan) right).arg instanceof PatternPlan);
		// A pattern right side, and any right side in KERNEL mode, is priced in full once per left
		// row.
		if (patternRight || mode == Mode.KERNEL) {
			return price(right, rightMask, rightAssuredMask).scale(leftRows).plus(conversion);
		}
		// A right side with known reads that depend on the left side, and that produces slots, is
		// charged its cost and one branch opening per left row. It is also charged decoded rows
		// for its output on every left row.
		long readMask = LmdbNativeAggregateCompiler.memoReadMask(right);
		if (readMask >= 0L && (readMask & leftJoin.left.producedMask()) != 0L
				&& right.producedMask() != 0L) {
			double rightRows = rows(right, rightMask);
			return price(right, rightMask, rightAssuredMask)
					.plus(LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.BRANCH_OPEN, 1.0d))
					.scale(leftRows)
					.plus(LmdbNativeCostVectors.perRowProduct(
							LmdbNativeCostVector.Feature.DECODED_ROW, rightRows, leftRows, row))
					.plus(conversion);
		}
		return child(right, rightMask, rightAssuredMask, leftRows,
				LmdbNativeCostVectors.rowBounds(leftJoin.left, row, mask)).plus(conversion);
	}

	/**
	 * Multiplier applied to INTERPRETED_ROW costs by profile in SEQUENTIAL mode.
	 */
	static final double GENERIC_ROW_PREMIUM = 1.65;

	/**
	 * NaN stays NaN. Finite overflow and infinite values are capped at Double.MAX_VALUE.
	 */
	private static double multiply(double rows, double factor) {
		return Double.isNaN(rows) ? Double.NaN : Math.min(Double.MAX_VALUE, rows * factor);
	}
}

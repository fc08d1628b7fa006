package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * An interval {@code [low, high]} of LMDB work, in rows, for a plan tree evaluated under a mask of bound slots.
 *
 * <p>
 * Two regimes are offered:
 *
 * <p>
 * <strong>Planning</strong> ({@link #planning}) combines leaf seek and scan terms through the plan shape (a join's
 * work is its left's work plus left rows times the right's work; a UNION is the child sum).
 *
 * <p>
 * <strong>Expected</strong> ({@link #chain}/{@link #expectedWork}) uses cardinality estimates to produce a single
 * expected work value, or NaN when no estimate is available.
 *
 * <p>
 * {@link #rowBounds} gives an interval of rows a plan may produce.
 */
@Experimental
record LmdbNativeWork(double low, double high) {

	/** Fixed cost of one index seek. */
	static final double SEEK = 8.0;

	/**
	 * [0, inf] is the no-information interval; known() is false for it.
	 */
	static final LmdbNativeWork UNKNOWN = new LmdbNativeWork(0, Double.POSITIVE_INFINITY);
	static final LmdbNativeWork ZERO = new LmdbNativeWork(0, 0);

	LmdbNativeWork {
		// Written as !(low >= 0) so a NaN low also fails; any malformed interval becomes [0, inf]
		// instead of throwing.
		if (!(low >= 0) || Double.isNaN(high) || high < low) {
			low = 0;
			high = Double.POSITIVE_INFINITY;
		}
	}

	static LmdbNativeWork exact(double workRows) {
		return Double.isFinite(workRows) && workRows >= 0
				? new LmdbNativeWork(workRows, workRows)
				: UNKNOWN;
	}

	static LmdbNativeWork atLeast(double workRows) {
		return Double.isFinite(workRows) && workRows >= 0
				? new LmdbNativeWork(workRows, Double.POSITIVE_INFINITY)
				: UNKNOWN;
	}

	static LmdbNativeWork between(double low, double high) {
		return new LmdbNativeWork(low, high);
	}

	boolean known() {
		return Double.isFinite(high);
	}

	LmdbNativeWork plus(LmdbNativeWork other) {
		return new LmdbNativeWork(low + other.low, high + other.high);
	}

	LmdbNativeWork times(double factor) {
		if (factor < 0 || Double.isNaN(factor)) {
			return UNKNOWN;
		}
		// Zero repetitions cost nothing even for unbounded work; an infinite factor on a zero low
		// yields NaN, which the constructor turns into UNKNOWN.
		if (factor == 0) {
			return ZERO;
		}
		return new LmdbNativeWork(low * factor, high * factor);
	}

	/**
	 * This work repeated once per row within {@code repetitions}; zero factors yield zero terms so that an
	 * unbounded side never turns an empty one into NaN.
	 */
	LmdbNativeWork times(RowBounds repetitions) {
		// No repetitions means no work, however large one run is.
		if (repetitions.high == 0) {
			return ZERO;
		}
		// Each end is zeroed before multiplying because 0 times infinity is NaN: work [0, 0]
		// repeated over [2, inf] rows gives [0, 0], and [8, inf] over [0, 5] rows gives [0, inf].
		double minimum = repetitions.low == 0 ? 0 : low * repetitions.low;
		double maximum = high == 0 ? 0 : high * repetitions.high;
		return new LmdbNativeWork(minimum, maximum);
	}

	/**
	 * Interval of rows a plan may produce.
	 */
	record RowBounds(double low, double high) {

		static final RowBounds ZERO = new RowBounds(0, 0);
		static final RowBounds ONE = new RowBounds(1, 1);
		static final RowBounds UNKNOWN = new RowBounds(0, Double.POSITIVE_INFINITY);

		RowBounds plus(RowBounds other) {
			return new RowBounds(low + other.low, high + other.high);
		}

		RowBounds times(RowBounds other) {
			// An empty side makes the product empty even when the other side is unbounded,
			// avoiding 0 times infinity.
			if (high == 0 || other.high == 0) {
				return ZERO;
			}
			double lowProduct = (low == 0 || other.low == 0) ? 0 : low * other.low;
			return new RowBounds(lowProduct, high * other.high);
		}
	}

	static RowBounds rowBounds(SlotPlan plan, RowState in, long boundMask) {
		if (plan instanceof EmptyPlan) {
			return RowBounds.ZERO;
		}
		if (plan instanceof SingletonPlan) {
			return RowBounds.ONE;
		}
		if (plan instanceof PatternPlan pattern) {
			return pattern.rowBounds(in, boundMask);
		}
		if (plan instanceof ValuesPlan values) {
			// All rows are guaranteed only when the values bind no slots; otherwise rows may be
			// dropped against bound slots, so the lower bound is 0.
			return new RowBounds(values.producedMask == 0 ? values.rows.length : 0, values.rows.length);
		}
		if (plan instanceof UnionPlan union) {
			return rowBounds(union.left, in, boundMask).plus(rowBounds(union.right, in, boundMask));
		}
		if (plan instanceof FilterPlan filter) {
			// A filter may reject every row.
			return new RowBounds(0, rowBounds(filter.arg, in, boundMask).high);
		}
		if (plan instanceof ExtensionPlan extension) {
			RowBounds child = rowBounds(extension.arg, in, boundMask);
			// The lower bound survives only when every copy target is a fresh slot: not bound, not
			// produced by the argument, not copied twice and without a summary cell in the row.
			long bound = boundMask | extension.arg.producedMask();
			// Without a row state the summary cells cannot be checked, so the lower bound is
			// dropped.
			boolean eachInputRowYieldsAtMostOne = in != null;
			for (CopyBinding copy : extension.copies) {
				long bit = 1L << copy.targetSlot;
				if ((bound & bit) != 0 || in == null || in.summaryCell(copy.targetSlot) != null) {
					eachInputRowYieldsAtMostOne = false;
				}
				// Marking the target bound makes a second copy to the same slot fail the freshness
				// check.
				bound |= bit;
			}
			return new RowBounds(eachInputRowYieldsAtMostOne ? child.low : 0, child.high);
		}
		if (plan instanceof JoinPlan join) {
			RowBounds left = rowBounds(join.left, in, boundMask);
			RowBounds right = rowBounds(join.right, in, boundMask | join.left.producedMask());
			// A join may match nothing, so only the product's upper bound is kept; the right side
			// sees the left's slots as bound.
			return new RowBounds(0, left.times(right).high);
		}
		if (plan instanceof MinusPlan minus) {
			return new RowBounds(0, rowBounds(minus.left, in, boundMask).high);
		}
		// Every other plan kind has no bound.
		return RowBounds.UNKNOWN;
	}

	/**
	 * A candidate may be preferred over another only when its complete best-case work is strictly cheaper than
	 * the other's complete worst-case work.
	 */
	boolean beats(LmdbNativeWork other) {
		// Strict and one-sided: [10, 20] beats [25, inf], but not [20, 30]. An unbounded candidate
		// never beats anything.
		return known() && high < other.low;
	}

	/**
	 * Rows this plan will produce under a bound mask. Patterns use their bound-mask row count, multi-joins the
	 * product over their derived order; anything else uses its declared estimate, then its per-row estimate.
	 *
	 * <p>
	 * Returns <strong>NaN</strong> when no non-negative finite count is available.
	 */
	static double rowsOut(SlotPlan plan, RowState in, long boundMask) {
		if (plan instanceof PatternPlan) {
			double work = ((PatternPlan) plan).workRowsForBoundMask(
					boundMask,
					in == null ? null : in.source);
			return Double.isFinite(work) && work >= 0 ? work : Double.NaN;
		}
		if (plan instanceof EmptyPlan) {
			return 0;
		}
		if (plan instanceof SingletonPlan) {
			return 1;
		}
		if (plan instanceof MultiJoinPlan multi) {
			MultiJoinPlan.OrderedPlan resolved = multi.derivedPlan(boundMask);
			return rowsOnlyChain(resolved.order, resolved.order.length, in, boundMask);
		}
		// A declared estimate wins; the per-row estimate needs a row state, so it is NaN without
		// one.
		double declared = plan.estimateRows(in, boundMask);
		if (Double.isFinite(declared) && declared >= 0) {
			return declared;
		}
		if (in == null) {
			return Double.NaN;
		}
		double genericPerRow = plan.estimate(in);
		return Double.isFinite(genericPerRow) && genericPerRow >= 0 ? genericPerRow : Double.NaN;
	}

	/**
	 * Expected work of a plan, or NaN when it cannot be estimated.
	 */
	static double expectedWork(SlotPlan plan, RowState in, long boundMask) {
		return expectedEstimate(plan, in, boundMask).work();
	}

	private static ExpectedEstimate expectedEstimate(SlotPlan plan, RowState in, long boundMask) {
		if (plan instanceof EmptyPlan || plan instanceof SingletonPlan) {
			return new ExpectedEstimate(plan instanceof EmptyPlan ? 0 : 1, 0);
		}
		if (plan instanceof PatternPlan pattern) {
			return expectedPatternEstimate(pattern, in, boundMask);
		}
		if (plan instanceof UnionPlan union) {
			ExpectedEstimate left = expectedEstimate(union.left, in, boundMask);
			ExpectedEstimate right = expectedEstimate(union.right, in, boundMask);
			return new ExpectedEstimate(
					addRows(left.rows(), right.rows()),
					addExpected(left.work(), right.work()));
		}
		if (plan instanceof FilterPlan filter) {
			ExpectedEstimate arg = expectedEstimate(filter.arg, in, boundMask);
			// Filtering costs one evaluation per argument row.
			return new ExpectedEstimate(arg.rows(), addExpected(arg.work(), arg.rows()));
		}
		if (plan instanceof ExtensionPlan extension) {
			ExpectedEstimate arg = expectedEstimate(extension.arg, in, boundMask);
			return new ExpectedEstimate(
					arg.rows(),
					addExpected(arg.work(), multiplyExpected(arg.rows(), extension.copies.length)));
		}
		if (plan instanceof JoinPlan join) {
			return expectedJoinEstimate(join.left, join.right, in, boundMask, false);
		}
		if (plan instanceof LeftJoinPlan left) {
			return expectedJoinEstimate(left.left, left.right, in, boundMask, true);
		}
		if (plan instanceof MultiJoinPlan multi) {
			return expectedMultiJoinEstimate(multi, in, boundMask);
		}
		if (plan instanceof MinusPlan minus) {
			ExpectedEstimate left = expectedEstimate(minus.left, in, boundMask);
			// An empty left leaves nothing to subtract from, so the right is never priced.
			if (left.rows() == 0) {
				return left;
			}
			// With no shared slots the right side is independent of the left row, so it is priced
			// once; otherwise once per left row with the left's slots bound.
			if (minus.sharedMask == 0) {
				ExpectedEstimate right = expectedEstimate(minus.right, in, boundMask);
				return new ExpectedEstimate(left.rows(), addExpected(left.work(), right.work()));
			}
			ExpectedEstimate right = expectedEstimate(minus.right, in, boundMask | minus.left.producedMask());
			return new ExpectedEstimate(
					left.rows(),
					addExpected(left.work(), multiplyExpected(left.rows(), right.work())));
		}
		// Other plans take the midpoint of their work interval, or NaN when it is unbounded.
		double rows = rowsOut(plan, in, boundMask);
		LmdbNativeWork work = plan.estimateWork(in, boundMask);
		if (work.known()) {
			return new ExpectedEstimate(rows, midpoint(work));
		}
		return new ExpectedEstimate(rows, Double.NaN);
	}

	/**
	 * Prices a pattern as one seek plus its expected rows when those rows count scanned rows, otherwise as the
	 * midpoint of its work quote.
	 */
	private static ExpectedEstimate expectedPatternEstimate(PatternPlan pattern, RowState in, long boundMask) {
		LmdbNativeWork work = pattern.estimateWork(in, boundMask);
		double rows = patternRowsOut(pattern, in, boundMask);
		if (work.equals(ZERO)) {
			return new ExpectedEstimate(rows, 0);
		}
		NativeLmdbQuerySource source = in == null ? null : in.source;
		double expectedWork;
		// Seek plus rows is used only when the estimate comes straight from the bound mask and the
		// index scans exactly those rows: 100 rows cost 108.
		if (pattern.hasDirectEstimateForBoundMask(boundMask, source)
				&& expectedRowsRepresentScannedRows(pattern, boundMask)) {
			expectedWork = addExpected(SEEK, rows);
		} else if (work.known()) {
			expectedWork = midpoint(work);
		} else {
			expectedWork = Double.isFinite(rows) && rows >= 0 ? addExpected(SEEK, rows) : Double.NaN;
		}
		return new ExpectedEstimate(rows, expectedWork);
	}

	private static double patternRowsOut(PatternPlan pattern, RowState in, long boundMask) {
		double rows = pattern.workRowsForBoundMask(boundMask, in == null ? null : in.source);
		return Double.isFinite(rows) && rows >= 0 ? rows : Double.NaN;
	}

	private static boolean expectedRowsRepresentScannedRows(PatternPlan pattern, long boundMask) {
		NativeLmdbQuerySource.IndexAccessProfile profile = pattern.accessProfile;
		if (profile == null) {
			// Leaves without an access profile use their structural row counts as scan counts.
			return true;
		}
		if (profile.adjacencyPossible() || pattern.range != null || pattern.namedContextScope) {
			return false;
		}
		// Bits: s is 1, p is 2, o is 4, c is 8; a fixed context set counts as a known c.
		int known = indexFieldKnown(pattern.s, boundMask) ? 1 : 0;
		known |= indexFieldKnown(pattern.p, boundMask) ? 1 << 1 : 0;
		known |= indexFieldKnown(pattern.o, boundMask) ? 1 << 2 : 0;
		known |= indexFieldKnown(pattern.c, boundMask) ? 1 << 3 : 0;
		if (pattern.contexts.isFixed()) {
			known |= 1 << 3;
		}
		int contiguous = profile.prefixMask(pattern.statementOrder, known);
		// True only when the profile reports a non-negative prefix covering every known field.
		// Known 0b0101 (s and o) against prefix 0b0001 leaves o outside, so the rows do not count
		// scanned rows.
		return contiguous >= 0 && (known & ~contiguous) == 0;
	}

	private static boolean indexFieldKnown(Term term, long boundMask) {
		// A field is known when it is constant or its slot is non-negative and set in the mask.
		return term.isConstant() || term.slot >= 0 && (boundMask & (1L << term.slot)) != 0;
	}

	private static ExpectedEstimate expectedMultiJoinEstimate(MultiJoinPlan plan, RowState in, long callerMask) {
		MultiJoinPlan.OrderedPlan ordered = plan.derivedPlan(callerMask);
		ExpectedChain chain = expectedChain(ordered.order, ordered.order.length, in, callerMask);
		double work = chain.estimatedWork();
		for (int i = 0; i < plan.filters.length; i++) {
			// A filter attaches one level below its depth, clamped to [0, length]. Depth 1 charges
			// the rows after the first two children (rowsAtDepth[1]); depth -1 charges one row.
			int attachAt = Math.max(0, Math.min(ordered.order.length, ordered.filterDepth[i] + 1));
			double rowsAtDepth = attachAt == 0 ? 1 : chain.rowsAtDepth()[attachAt - 1];
			work = addExpected(work, rowsAtDepth);
		}
		return new ExpectedEstimate(chain.rows(), work);
	}

	private static ExpectedEstimate expectedJoinEstimate(
			SlotPlan left,
			SlotPlan right,
			RowState in,
			long boundMask,
			boolean optional) {
		ExpectedEstimate leftEstimate = expectedEstimate(left, in, boundMask);
		// The right is skipped entirely when the left yields no rows.
		if (leftEstimate.rows() == 0) {
			return new ExpectedEstimate(0, leftEstimate.work());
		}
		ExpectedEstimate rightEstimate = expectedEstimate(right, in, boundMask | left.producedMask());
		// An optional right keeps every left row: 10 left rows against 0.2 right rows give 10
		// rows, where an inner join gives 2.
		double optionalRightRows = optional ? Math.max(1, rightEstimate.rows()) : rightEstimate.rows();
		double rows = multiplyRows(leftEstimate.rows(), optionalRightRows);
		double work = addExpected(
				leftEstimate.work(),
				multiplyExpected(leftEstimate.rows(), rightEstimate.work()));
		return new ExpectedEstimate(rows, work);
	}

	private static double midpoint(LmdbNativeWork work) {
		// Halving each end first keeps the result finite when low + high would overflow.
		return work.low * 0.5d + work.high * 0.5d;
	}

	private static double addExpected(double left, double right) {
		if (!Double.isFinite(left) || left < 0 || !Double.isFinite(right) || right < 0) {
			return Double.NaN;
		}
		double result = left + right;
		// Overflow to infinity is reported as NaN, so callers see a single "no estimate" value.
		return Double.isFinite(result) ? result : Double.NaN;
	}

	private static double addRows(double left, double right) {
		if (!Double.isFinite(left) || left < 0 || !Double.isFinite(right) || right < 0) {
			return Double.NaN;
		}
		double result = left + right;
		return Double.isFinite(result) ? result : Double.NaN;
	}

	private static double multiplyRows(double left, double right) {
		if (!Double.isFinite(left) || left < 0 || !Double.isFinite(right) || right < 0) {
			return Double.NaN;
		}
		double result = left * right;
		return Double.isFinite(result) ? result : Double.NaN;
	}

	private static double multiplyExpected(double left, double right) {
		if (!Double.isFinite(left) || left < 0) {
			return Double.NaN;
		}
		// Zero input rows mean the right side never runs, so it adds nothing even when its work is
		// NaN.
		if (left == 0) {
			return 0;
		}
		if (!Double.isFinite(right) || right < 0) {
			return Double.NaN;
		}
		double result = left * right;
		return Double.isFinite(result) ? result : Double.NaN;
	}

	/**
	 * Hard work of probing {@code right} once per row {@code left} produces. Not priced: always unknown.
	 */
	static LmdbNativeWork probeChain(SlotPlan left, SlotPlan right, RowState in, long boundMask) {
		return UNKNOWN;
	}

	/**
	 * Hard work of running {@code children[0..length)} as an ordered chain from {@code in}. Only empty and
	 * single-child chains are priced; longer chains are unknown.
	 */
	static LmdbNativeWork chainHard(SlotPlan[] children, int length, RowState in, long boundMask) {
		// An empty chain costs nothing; chains of two or more are never priced.
		if (length <= 0) {
			return ZERO;
		}
		return length == 1 ? children[0].estimateWork(in, boundMask) : UNKNOWN;
	}

	/**
	 * Chain summary: {@code work} is the hard work from {@link #chainHard}; rows, the final bound mask and
	 * {@code estimatedWork} come from the expected-value pass.
	 */
	static Chain chain(SlotPlan[] children, int length, RowState in, long boundMask) {
		ExpectedChain expected = expectedChain(children, length, in, boundMask);
		LmdbNativeWork work = chainHard(children, length, in, boundMask);
		return new Chain(work, expected.rows(), expected.boundMask(), expected.estimatedWork());
	}

	/**
	 * Rows of a full ordered chain: the product of each child's rows under the slots bound before it.
	 */
	private static double rowsOnlyChain(SlotPlan[] children, int length, RowState in, long boundMask) {
		double rows = 1;
		long current = boundMask;
		for (int i = 0; i < length; i++) {
			double childRows = rowsOut(children[i], in, current);
			// NaN from any child makes the whole product NaN, even after a zero.
			rows = Double.isFinite(rows) && Double.isFinite(childRows) ? rows * childRows : Double.NaN;
			current |= children[i].producedMask();
		}
		return rows;
	}

	private static ExpectedChain expectedChain(SlotPlan[] children, int length, RowState in, long callerMask) {
		double rows = 1;
		double work = 0;
		double inputRows = 1;
		double[] rowsAtDepth = new double[length];
		long bound = callerMask;
		for (int i = 0; i < length; i++) {
			SlotPlan child = children[i];
			ExpectedEstimate childEstimate = expectedEstimate(child, in, bound);
			double childRows = childEstimate.rows();
			// Each child's work is paid once per row reaching it. Child 0 with 10 rows and work
			// 20, then child 1 with work 5, gives 20 + 10 * 5 = 70.
			double expectedChildWork = multiplyExpected(inputRows, childEstimate.work());
			work = addExpected(work, expectedChildWork);
			inputRows = multiplyExpected(inputRows, childRows);
			rows = Double.isFinite(rows) && Double.isFinite(childRows) ? rows * childRows : Double.NaN;
			rowsAtDepth[i] = rows;
			bound |= child.producedMask();
		}
		return new ExpectedChain(rows, bound, work, rowsAtDepth);
	}

	private record ExpectedEstimate(double rows, double work) {
	}

	private record ExpectedChain(
			double rows, long boundMask, double estimatedWork,
			double[] rowsAtDepth) {
	}

	record Chain(
			LmdbNativeWork work, double rows, long boundMask,
			double estimatedWork) {
		static final Chain UNKNOWN_CHAIN = new Chain(UNKNOWN, Double.NaN, 0, Double.NaN);

		boolean known() {
			// A chain is known only when its hard work is bounded and its row count is a number.
			return work.known() && !Double.isNaN(rows);
		}

		boolean estimatedPriceable() {
			return Double.isFinite(estimatedWork) && !Double.isNaN(rows);
		}
	}

	/**
	 * Planning work: leaf seek and scan terms and per-row derivation, joined by the nested-loop recurrence.
	 */
	static LmdbNativeWork planning(SlotPlan plan, RowState in, long boundMask) {
		if (plan instanceof EmptyPlan || plan instanceof SingletonPlan) {
			// Producing zero or one row without any index access.
			return ZERO;
		}
		if (plan instanceof PatternPlan pattern) {
			return planningPattern(pattern, in, boundMask);
		}
		if (plan instanceof ValuesPlan values) {
			return exact(values.rows.length);
		}
		if (plan instanceof UnionPlan union) {
			return planning(union.left, in, boundMask).plus(planning(union.right, in, boundMask));
		}
		if (plan instanceof FilterPlan filter) {
			return planningPerRow(filter.arg, in, boundMask, 1);
		}
		if (plan instanceof ExtensionPlan extension) {
			return planningPerRow(extension.arg, in, boundMask, extension.copies.length);
		}
		if (plan instanceof RowDistinctPlan distinct) {
			return planning(distinct.arg, in, boundMask);
		}
		if (plan instanceof JoinPlan join) {
			return planningProbeChain(join.left, join.right, in, boundMask);
		}
		if (plan instanceof LeftJoinPlan left) {
			return planningProbeChain(left.left, left.right, in, boundMask);
		}
		if (plan instanceof LateralPlan lateral) {
			return planningProbeChain(lateral.left, lateral.right, in, boundMask);
		}
		if (plan instanceof MinusPlan minus) {
			return planningProbeChain(minus.left, minus.right, in, boundMask);
		}
		if (plan instanceof MultiJoinPlan multi) {
			MultiJoinPlan.OrderedPlan resolved = multi.derivedPlan(boundMask);
			return planningChain(resolved.order, resolved.order.length, in, boundMask);
		}
		if (plan instanceof NativeAliasJoinPlan alias) {
			return planning(alias.original, in, boundMask);
		}
		if (plan instanceof NativeAliasJoinMemoPlan memo) {
			return planning(memo.original, in, boundMask);
		}
		return plan.estimateWork(in, boundMask);
	}

	private static LmdbNativeWork planningPattern(PatternPlan pattern, RowState in, long boundMask) {
		// A pattern whose work quote is zero costs nothing.
		LmdbNativeWork work = pattern.estimateWork(in, boundMask);
		if (work.equals(ZERO)) {
			return ZERO;
		}
		double rows = planningRows(pattern, in, boundMask);
		if (Double.isNaN(rows)) {
			// Unknown rows still cost at least one seek; otherwise 100 rows cost exactly 108.
			return atLeast(SEEK);
		}
		return exact(SEEK + rows);
	}

	/**
	 * Planning cardinality: a pattern's bound-mask estimate, otherwise {@link #rowsOut}.
	 */
	private static double planningRows(SlotPlan plan, RowState in, long boundMask) {
		if (plan instanceof PatternPlan pattern) {
			double rows = pattern.estimateForBoundMask(
					boundMask,
					in == null ? null : in.source);
			return Double.isFinite(rows) && rows >= 0 ? rows : Double.NaN;
		}
		return rowsOut(plan, in, boundMask);
	}

	private static LmdbNativeWork planningPerRow(SlotPlan arg, RowState in, long boundMask, double perRow) {
		LmdbNativeWork argWork = planning(arg, in, boundMask);
		double argRows = planningRows(arg, in, boundMask);
		// Unknown argument work or rows return the argument's work without the per-row term.
		if (!argWork.known() || Double.isNaN(argRows)) {
			return argWork;
		}
		return argWork.plus(exact(argRows * perRow));
	}

	static LmdbNativeWork planningProbeChain(SlotPlan left, SlotPlan right, RowState in, long boundMask) {
		LmdbNativeWork leftWork = planning(left, in, boundMask);
		double leftRows = planningRows(left, in, boundMask);
		if (leftWork.known() && !Double.isNaN(leftRows)) {
			LmdbNativeWork rightWork = planning(right, in, boundMask | left.producedMask());
			// Left work plus left rows times right work: left [108, 108] with 100 rows and right
			// [9, 9] gives [1008, 1008].
			return leftWork.plus(rightWork.times(leftRows));
		}
		// Unknown left rows still leave the left's own cost as a floor.
		return leftWork.known() ? atLeast(leftWork.low()) : UNKNOWN;
	}

	/**
	 * Planning-work recurrence over an ordered chain; unknown as soon as any child's work or rows are.
	 */
	static LmdbNativeWork planningChain(SlotPlan[] children, int length, RowState in, long boundMask) {
		LmdbNativeWork work = ZERO;
		double rows = 1;
		long bound = boundMask;
		for (int i = 0; i < length; i++) {
			SlotPlan child = children[i];
			LmdbNativeWork childWork = planning(child, in, bound);
			double childRows = planningRows(child, in, bound);
			if (!childWork.known() || Double.isNaN(childRows)) {
				return UNKNOWN;
			}
			// Each child's work is repeated once per row produced by the children before it.
			work = work.plus(childWork.times(rows));
			rows *= childRows;
			// Overflowing row products make the whole chain unknown.
			if (!Double.isFinite(rows)) {
				return UNKNOWN;
			}
			bound |= child.producedMask();
		}
		return work;
	}
}

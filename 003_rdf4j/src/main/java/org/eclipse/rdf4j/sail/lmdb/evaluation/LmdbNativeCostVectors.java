/*
 * Converts SlotPlan trees and algebra TupleExpr trees into LmdbNativeCostVector values that carry
 * low, expected and high amounts per cost feature. The central dispatcher plan() prices each plan
 * type. A pattern gets its access cost from LmdbNativeAccessFacts plus a row fan-out. Joins repeat
 * their right side by the left side's row estimate through probe and chain. Filters, extensions
 * and distinct add work per input row, and other plans fall back to the work model or to unpriced.
 * rows, rowBounds and rowSpread supply the row counts and intervals used as repetition factors;
 * wherever a row count is NaN, a sweep sized from the store's entry count takes its place.
 * Factorized pricing walks LmdbNativeFanOutFacts depth by depth and falls back to factorized()
 * when those facts cannot price; every method is static and no state is shared.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.Var;

/**
 * Converts plans and their {@link LmdbNativeWork} estimates into per-feature cost vectors with low, expected and high
 * bounds.
 */
final class LmdbNativeCostVectors {

	/**
	 * Private constructor, since the class only groups static pricing helpers.
	 */
	private LmdbNativeCostVectors() {
	}

	/** Region with an infinite upper bound, used when no finite profile exists. */
	static LmdbNativeCostVector unbounded() {
		// Only SCANNED_ROW is given the interval [0, 0, +inf], so any amount of scanning stays
		// inside the region.
		return LmdbNativeCostVector.bounds(
				LmdbNativeCostVector.Feature.SCANNED_ROW,
				0.0,
				0.0,
				Double.POSITIVE_INFINITY);
	}

	/** Returns the current store cardinality used as the physical bound for a complete sweep. */
	static double statementCount(final RowState row) {
		// A null row or a row without a source yields no profile, and the method then returns NaN.
		final NativeLmdbQuerySource.IndexAccessProfile profile = row != null && row.source != null
				? row.source.indexAccessProfile()
				: null;
		// A negative entry count is treated as unknown, and callers read NaN as the signal to fall
		// back to unbounded or LmdbNativeWork.UNKNOWN. For example, a profile with 1,000 entries
		// returns 1000.0.
		return profile != null && profile.entries() >= 0L ? profile.entries() : Double.NaN;
	}

	/** Sweep cost over the whole store, for an edge whose row count is unknown. */
	static LmdbNativeCostVector sweep(
			final RowState row,
			final LmdbNativeCostVector.Feature rowFeature) {
		// The NaN count forces the store-sized branch of perRow. With 1,000 entries and rowFeature
		// BATCH_ROW, both SCANNED_ROW and BATCH_ROW get [0, 500, +inf]; a null or SCANNED_ROW
		// feature adds nothing beyond the scan.
		final LmdbNativeCostVector scan = perRow(LmdbNativeCostVector.Feature.SCANNED_ROW,
				Double.NaN,
				row);
		return rowFeature == null || rowFeature == LmdbNativeCostVector.Feature.SCANNED_ROW
				? scan
				: scan.plus(perRow(rowFeature,
						Double.NaN,
						row));
	}

	/** Per-row cost for a count, falling back to a store-sized estimate when the count is NaN. */
	static LmdbNativeCostVector perRow(
			final LmdbNativeCostVector.Feature feature,
			final double count,
			final RowState row) {
		// Any count that is not NaN, including infinite or negative ones, goes to the two-argument
		// overload: non-finite counts become unbounded and counts of zero or less become the zero
		// vector.
		if (!Double.isNaN(count)) {
			return perRow(feature, count);
		}
		// With 1,000 entries, a NaN count gives [0, 500, +inf]: the expected value is half the
		// store and the upper end is left open.
		final double entries = statementCount(row);
		return Double.isNaN(entries)
				? unbounded()
				: LmdbNativeCostVector.bounds(feature,
						0.0,
						entries / 2.0,
						Double.POSITIVE_INFINITY);
	}

	/** Repeats a per-row cost by the input's estimated rows. */
	static LmdbNativeCostVector perInputRow(
			final LmdbNativeCostVector.Feature feature,
			final double perRow,
			final SlotPlan input,
			final RowState row,
			final long mask) {
		// For patterns this is the direct pattern estimate; other plans use the work model's row
		// count.
		final double rows = rows(input, row, mask);
		// With finite rows, the unit cost is repeated by rows, widened by the input's row bounds.
		// For example, a point of 2.0 with 10 rows and bounds [0, 50] gives low 0, expected 20 and
		// high 2.0 × 50 through upperMultiply. Non-finite rows go to perRowProduct, where a NaN
		// product ends in the store-sized estimate.
		return Double.isFinite(rows)
				? repeated(LmdbNativeCostVector.point(feature, perRow),
						rows,
						rowBounds(input, row, mask))
				: perRowProduct(feature, rows, perRow, row);
	}

	/** Keeps the expected values, drops the lower bounds and widens every nonzero upper bound to infinity. */
	static LmdbNativeCostVector expectationOnly(final LmdbNativeCostVector vector) {
		// Features whose high is zero are left out entirely; every other feature becomes [0,
		// expected, +inf], so [2, 5, 9] turns into [0, 5, +inf]. unprovenProbe applies this to the
		// repeated right side.
		final LmdbNativeCostVector.Builder builder = LmdbNativeCostVector.builder();
		for (final LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			if (vector.high(feature) > 0.0) {
				builder.add(feature,
						0.0,
						vector.expected(feature),
						Double.POSITIVE_INFINITY);
			}
		}
		return builder.build();
	}

	/** Per-row cost for {@code rows} times {@code repetitions}. */
	static LmdbNativeCostVector perRowProduct(
			final LmdbNativeCostVector.Feature feature,
			final double rows,
			final double repetitions,
			final RowState row) {
		// When either factor is non-finite, multiply produces NaN or a value capped at
		// Double.MAX_VALUE, and a NaN result falls back to the store-sized estimate in perRow.
		if (!Double.isFinite(rows) || !Double.isFinite(repetitions)) {
			return perRow(feature, multiply(rows, repetitions), row);
		}
		// When both factors are finite, the rows are priced first and then scaled, so 4 rows
		// repeated 3 times scale the point 4 by 3.
		return perRow(feature, rows, row).scale(repetitions);
	}

	/** Work bounds for a full sweep of the store. */
	static LmdbNativeWork sweepWork(final RowState row) {
		// With E store entries, a sweep's work lies between 0 and 2E, so 1,000 entries give the
		// range 0 to 2,000; an unknown store size gives UNKNOWN.
		final double entries = statementCount(row);
		return Double.isNaN(entries) ? LmdbNativeWork.UNKNOWN : LmdbNativeWork.between(0.0, 2.0 * entries);
	}

	/**
	 * Returns {@link LmdbNativeWork#rowsOut}, except that pattern estimates that are negative or not finite become
	 * NaN.
	 */
	static double rows(
			final SlotPlan plan,
			final RowState row,
			final long boundMask) {
		// Pattern plans are estimated directly under the bound mask, with the source passed as
		// null when there is no row state.
		if (plan instanceof PatternPlan) {
			final PatternPlan pattern = (PatternPlan) plan;
			final double rows = pattern.estimateForBoundMask(boundMask, row == null ? null : row.source);
			// Negative, infinite and NaN pattern estimates all become NaN, which sends callers
			// such as probe, chain and unpriced to their sweep fallback.
			return Double.isFinite(rows) && rows >= 0.0 ? rows : Double.NaN;
		}
		// For non-pattern plans the work model's value is returned unfiltered, so it may be
		// infinite, unlike the pattern branch.
		return LmdbNativeWork.rowsOut(plan, row, boundMask);
	}

	/** Row spread of a plan under the given bound mask. */
	static LmdbNativeRowSpread rowSpread(
			final SlotPlan plan,
			final RowState row,
			final long mask) {
		// Empty, singleton and values plans have row counts known before evaluation, so their
		// spread is EXACT.
		if (plan instanceof EmptyPlan || plan instanceof SingletonPlan || plan instanceof ValuesPlan) {
			return LmdbNativeRowSpread.EXACT;
		}
		if (plan instanceof PatternPlan) {
			return ((PatternPlan) plan).rowSpread(mask, row == null ? null : row.source);
		}
		// For a multi-value pattern, the spread starts at EXACT and is widened by every
		// alternative under the same mask.
		if (plan instanceof MultiValuePatternPlan) {
			final MultiValuePatternPlan values = (MultiValuePatternPlan) plan;
			LmdbNativeRowSpread result = LmdbNativeRowSpread.EXACT;
			for (final PatternPlan alternative : values.alternatives) {
				result = result.widest(rowSpread(alternative, row, mask));
			}
			return result;
		}
		// For a multi-join, spreads are multiplied in the order derived for this mask, and each
		// child sees the slots produced by the children before it; chain prices the same order.
		if (plan instanceof MultiJoinPlan) {
			final MultiJoinPlan join = (MultiJoinPlan) plan;
			final MultiJoinPlan.OrderedPlan ordered = join.derivedPlan(mask);
			LmdbNativeRowSpread result = LmdbNativeRowSpread.EXACT;
			long bound = mask;
			for (final SlotPlan child : ordered.order) {
				result = result.times(rowSpread(child, row, bound));
				bound |= child.producedMask();
			}
			return result;
		}
		// For join and lateral plans, the right side is evaluated with the left's produced slots
		// added to the mask, as in nested-loop evaluation.
		if (plan instanceof JoinPlan) {
			final JoinPlan join = (JoinPlan) plan;
			return rowSpread(join.left, row, mask).times(rowSpread(join.right,
					row,
					mask | join.left.producedMask()));
		}
		if (plan instanceof LateralPlan) {
			final LateralPlan join = (LateralPlan) plan;
			return rowSpread(join.left, row, mask).times(rowSpread(join.right,
					row,
					mask | join.left.producedMask()));
		}
		// A union takes the wider spread of its two sides, both under the outer mask.
		if (plan instanceof UnionPlan) {
			final UnionPlan union = (UnionPlan) plan;
			return rowSpread(union.left, row, mask).widest(rowSpread(union.right, row, mask));
		}
		// Filter, distinct and minus keep their input's spread but mark that every row may be
		// removed; an extension passes its argument's spread through unchanged.
		if (plan instanceof FilterPlan) {
			return rowSpread(((FilterPlan) plan).arg, row, mask).mayRejectAll();
		}
		if (plan instanceof RowDistinctPlan) {
			return rowSpread(((RowDistinctPlan) plan).arg, row, mask).mayRejectAll();
		}
		if (plan instanceof ExtensionPlan) {
			return rowSpread(((ExtensionPlan) plan).arg, row, mask);
		}
		if (plan instanceof MinusPlan) {
			return rowSpread(((MinusPlan) plan).left, row, mask).mayRejectAll();
		}
		if (plan instanceof LeftJoinPlan) {
			final LeftJoinPlan join = (LeftJoinPlan) plan;
			// The lower end comes from the left side alone, because an optional join keeps each
			// left row even without a match. The upper end comes from the product with the right
			// side, evaluated with the left's slots bound.
			final LmdbNativeRowSpread left = rowSpread(join.left, row, mask);
			final LmdbNativeRowSpread right = rowSpread(join.right, row, mask | join.left.producedMask());
			return new LmdbNativeRowSpread(left.down(), left.times(right).up());
		}
		// Alias join plans are priced as the plan they wrap.
		if (plan instanceof NativeAliasJoinPlan) {
			return rowSpread(((NativeAliasJoinPlan) plan).original, row, mask);
		}
		if (plan instanceof NativeAliasJoinMemoPlan) {
			return rowSpread(((NativeAliasJoinMemoPlan) plan).original, row, mask);
		}
		// Path, graph and subquery plans return STRUCTURAL; any plan type not listed here returns
		// UNKNOWN.
		if (plan instanceof PathPlan
				|| plan instanceof GeneralPathPlan
				|| plan instanceof ZeroLengthPathPlan
				|| plan instanceof NativeGraphPlan
				|| plan instanceof NativeSubqueryPlan) {
			return LmdbNativeRowSpread.STRUCTURAL;
		}
		return LmdbNativeRowSpread.UNKNOWN;
	}

	/**
	 * Returns the algebra edge's annotated estimate when present, otherwise derives one from its parts. Joins take the
	 * maximum of the two sides.
	 */
	static double algebraRows(
			final TupleExpr expr,
			final NativeLmdbQuerySource source) {
		// A missing expression has no estimate and yields NaN.
		if (expr == null) {
			return Double.NaN;
		}
		final double annotated = expr.getResultSizeEstimate();
		// An annotation that is finite and non-negative wins over any derivation, so a join
		// annotated with 37.0 returns 37.0 without visiting its children.
		if (Double.isFinite(annotated) && annotated >= 0.0) {
			return annotated;
		}
		// Unannotated statement patterns ask the store through patternRows.
		if (expr instanceof StatementPattern) {
			return patternRows((StatementPattern) expr, source);
		}
		if (expr instanceof SingletonSet) {
			return 1.0;
		}
		// The binding sets are counted by iterating over them, so an empty assignment gives 0.
		if (expr instanceof BindingSetAssignment) {
			long count = 0L;
			for (final BindingSet ignored : ((BindingSetAssignment) expr).getBindingSets()) {
				count++;
			}
			return count;
		}
		// A union adds the rows of both sides, and a NaN side makes the sum NaN.
		if (expr instanceof Union) {
			return algebraRows(((Union) expr).getLeftArg(), source) + algebraRows(((Union) expr).getRightArg(), source);
		}
		// A join takes the larger side rather than a product; Math.max returns NaN if either side
		// is NaN.
		if (expr instanceof Join) {
			return Math.max(algebraRows(((Join) expr).getLeftArg(), source),
					algebraRows(((Join) expr).getRightArg(), source));
		}
		// Optional joins and differences are estimated from their left side only.
		if (expr instanceof LeftJoin) {
			return algebraRows(((LeftJoin) expr).getLeftArg(), source);
		}
		if (expr instanceof Difference) {
			return algebraRows(((Difference) expr).getLeftArg(), source);
		}
		// A group without group names produces a single aggregate row.
		if (expr instanceof Group && ((Group) expr).getGroupBindingNames().isEmpty()) {
			return 1.0;
		}
		// With a limit, the row count is capped, so a limit of 10 over 250 rows gives 10; a NaN
		// argument makes Math.min return NaN. A slice without a limit falls through to the unary
		// case.
		if (expr instanceof Slice && ((Slice) expr).hasLimit()) {
			return Math.min(((Slice) expr).getLimit(), algebraRows(((Slice) expr).getArg(), source));
		}
		// Other unary operators pass their argument's rows through; any other expression yields
		// NaN.
		return expr instanceof UnaryTupleOperator
				? algebraRows(((UnaryTupleOperator) expr).getArg(), source)
				: Double.NaN;
	}

	private static double patternRows(
			final StatementPattern pattern,
			final NativeLmdbQuerySource source) {
		// Without a source, constants cannot be turned into ids, so no estimate is possible.
		if (source == null) {
			return Double.NaN;
		}
		// Each position passes a constant id, or -1 for a wildcard, to the store's estimator.
		final double rows = source.estimate(constantId(pattern.getSubjectVar(),
				source),
				constantId(pattern.getPredicateVar(),
						source),
				constantId(pattern.getObjectVar(),
						source),
				constantId(pattern.getContextVar(),
						source));
		// As in rows, negative and non-finite estimates become NaN.
		return Double.isFinite(rows) && rows >= 0.0 ? rows : Double.NaN;
	}

	private static long constantId(
			final Var var,
			final NativeLmdbQuerySource source) {
		// A missing or unbound variable gives -1, and any idOf result below -1 is clamped to -1.
		return var == null || !var.hasValue() ? -1L : Math.max(-1L, source.idOf(var.getValue()));
	}

	/** Derives row bounds per operator, falling back to {@link LmdbNativeWork#rowBounds} for other plans. */
	static LmdbNativeWork.RowBounds rowBounds(
			final SlotPlan plan,
			final RowState row,
			final long mask) {
		// Child intervals are multiplied in the order derived for this mask, each child seeing the
		// slots bound by the children before it.
		if (plan instanceof MultiJoinPlan) {
			final MultiJoinPlan join = (MultiJoinPlan) plan;
			final MultiJoinPlan.OrderedPlan ordered = join.derivedPlan(mask);
			LmdbNativeWork.RowBounds bounds = LmdbNativeWork.RowBounds.ONE;
			long bound = mask;
			for (final SlotPlan child : ordered.order) {
				bounds = productBounds(bounds, rowBounds(child, row, bound));
				bound |= child.producedMask();
			}
			// Only the upper end of the product is kept and the lower end is reset to 0, so
			// children with [1, 3] and [2, 5] give [0, 15].
			return new LmdbNativeWork.RowBounds(0.0, bounds.high());
		}
		// Join and lateral plans share joinedBounds.
		if (plan instanceof JoinPlan) {
			final JoinPlan join = (JoinPlan) plan;
			return joinedBounds(join.left, join.right, row, mask);
		}
		if (plan instanceof LateralPlan) {
			final LateralPlan join = (LateralPlan) plan;
			return joinedBounds(join.left, join.right, row, mask);
		}
		if (plan instanceof UnionPlan) {
			final UnionPlan union = (UnionPlan) plan;
			final LmdbNativeWork.RowBounds left = rowBounds(union.left, row, mask);
			final LmdbNativeWork.RowBounds right = rowBounds(union.right, row, mask);
			// The lower ends are added and capped at Double.MAX_VALUE, while the upper ends use
			// upperAdd, so [1, 4] and [2, 6] have a lower end of 3.
			return new LmdbNativeWork.RowBounds(
					Math.min(Double.MAX_VALUE, left.low() + right.low()),
					LmdbNativeCostVector.upperAdd(left.high(), right.high()));
		}
		if (plan instanceof FilterPlan) {
			// Filter, distinct, extension and minus keep their input's upper row bound and drop
			// the lower bound to 0.
			return new LmdbNativeWork.RowBounds(0.0, rowBounds(((FilterPlan) plan).arg, row, mask).high());
		}
		if (plan instanceof RowDistinctPlan) {
			return new LmdbNativeWork.RowBounds(0.0, rowBounds(((RowDistinctPlan) plan).arg, row, mask).high());
		}
		if (plan instanceof ExtensionPlan) {
			return new LmdbNativeWork.RowBounds(0.0, rowBounds(((ExtensionPlan) plan).arg, row, mask).high());
		}
		if (plan instanceof MinusPlan) {
			return new LmdbNativeWork.RowBounds(0.0, rowBounds(((MinusPlan) plan).left, row, mask).high());
		}
		if (plan instanceof LeftJoinPlan) {
			final LeftJoinPlan join = (LeftJoinPlan) plan;
			final LmdbNativeWork.RowBounds left = rowBounds(join.left, row, mask);
			final LmdbNativeWork.RowBounds right =
					rowBounds(join.right, row, mask | join.left.producedMask());
			// The right side's upper bound is raised to at least 1, because each left row survives
			// even without a match. For example, a left upper bound of 10 with a right upper bound
			// of 0 gives 10, and with a right upper bound of 4 gives 40.
			return new LmdbNativeWork.RowBounds(0.0,
					productBounds(left, new LmdbNativeWork.RowBounds(0.0, Math.max(1.0, right.high()))).high());
		}
		// Alias join plans take the bounds of the plan they wrap.
		if (plan instanceof NativeAliasJoinPlan) {
			return rowBounds(((NativeAliasJoinPlan) plan).original, row, mask);
		}
		if (plan instanceof NativeAliasJoinMemoPlan) {
			return rowBounds(((NativeAliasJoinMemoPlan) plan).original, row, mask);
		}
		// Other plan types use the work model's own row bounds.
		return LmdbNativeWork.rowBounds(plan, row, mask);
	}

	private static LmdbNativeWork.RowBounds joinedBounds(
			final SlotPlan left,
			final SlotPlan right,
			final RowState row,
			final long mask) {
		// Left bounds are taken under the outer mask and right bounds with the left's produced
		// slots added; the lower end is set to 0.
		return new LmdbNativeWork.RowBounds(0.0,
				productBounds(
						rowBounds(left, row, mask),
						rowBounds(right, row, mask | left.producedMask())).high());
	}

	/** Multiplies two row intervals; a side with a zero upper bound makes the product zero. */
	static LmdbNativeWork.RowBounds productBounds(
			final LmdbNativeWork.RowBounds left,
			final LmdbNativeWork.RowBounds right) {
		// An empty side makes the product empty before upperMultiply is reached, even when the
		// other upper bound is infinite.
		if (left.high() == 0.0 || right.high() == 0.0) {
			return LmdbNativeWork.RowBounds.ZERO;
		}
		// Lower ends multiply through multiply and upper ends through upperMultiply, so [2, 3] ×
		// [4, 5] has a lower end of 8.
		return new LmdbNativeWork.RowBounds(
				multiply(left.low(), right.low()),
				LmdbNativeCostVector.upperMultiply(left.high(), right.high()));
	}

	/**
	 * Builds an interval that always contains the expected value. An invalid expected value
	 * becomes 0 and an invalid upper bound becomes +inf; expected 12 with bounds [0, 40] gives [0,
	 * 12, 40], and expected 50 gives [0, 50, 50].
	 */
	static LmdbNativeCostVector boundedRows(
			final LmdbNativeCostVector.Feature feature,
			final double expected,
			final LmdbNativeWork.RowBounds bounds) {
		final double nominal = Double.isFinite(expected) && expected >= 0.0 ? expected : 0.0;
		final double high = Double.isFinite(bounds.high()) && bounds.high() >= 0.0
				? bounds.high()
				: Double.POSITIVE_INFINITY;
		return LmdbNativeCostVector.bounds(
				feature,
				Math.min(nominal, bounds.low()),
				nominal,
				Math.max(nominal, high));
	}

	/** Repeats every feature of a vector by the expected count and by the repetition bounds. */
	static LmdbNativeCostVector repeated(
			final LmdbNativeCostVector vector,
			final double expected,
			final LmdbNativeWork.RowBounds repetitions) {
		// The repetition interval is widened to contain the expected count, and a NaN or infinite
		// upper bound becomes +inf; expected 10 with bounds [20, 30] gives low 10 and high 30.
		final double low = Math.min(expected, repetitions.low());
		final double high = Math.max(expected,
				Double.isFinite(repetitions.high()) ? repetitions.high() : Double.POSITIVE_INFINITY);
		final LmdbNativeCostVector.Builder result = LmdbNativeCostVector.builder();
		for (final LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			// For each feature, low is multiplied by low, expected by expected and high by high,
			// and the finite products are capped at Double.MAX_VALUE.
			final double ceiling = LmdbNativeCostVector.upperMultiply(vector.high(feature), high);
			result.add(feature,
					multiply(vector.low(feature), low),
					multiply(vector.expected(feature), expected),
					ceiling);
		}
		return result.build();
	}

	/** Access cost for a physical pattern at the supplied bound mask. */
	static LmdbNativeCostVector pattern(
			final PatternPlan pattern,
			final RowState row,
			final long boundMask) {
		final LmdbNativeAccessFacts facts = LmdbNativeAccessFacts.forPattern(pattern,
				row == null ? null : row.source);
		// Without access facts, the pattern's own work estimate is priced through
		// LmdbNativeCostQuote. If that estimate is unknown too, unpriced is called with a null row
		// feature, so only scanned rows are charged.
		if (facts == null) {
			final LmdbNativeWork work = pattern.estimateWork(row, boundMask);
			return work.known()
					? LmdbNativeCostQuote.ofWork(work, Double.NaN).total()
					: unpriced(pattern, row, boundMask, null);
		}
		// The slot-level bound mask is translated into the pattern's physical mask, which is the
		// key the access facts are quoted on.
		final int physicalMask = pattern.physicalMask(boundMask);
		final LmdbNativeAccessFacts.Quote quote = facts.quote(physicalMask);
		// When contexts are fixed and the physical mask lacks bit 8, one scan is charged per fixed
		// context id, so 3 ids give 3 scans; otherwise a single scan is charged.
		final int scans = pattern.contexts.isFixed() && (physicalMask & 8) == 0
				? pattern.contexts.ids.length
				: 1;
		return quote.vector(pattern.accessProfile.sources(), scans);
	}

	/** Structural cost vector of a plan under the given bound mask. */
	static LmdbNativeCostVector plan(
			final SlotPlan plan,
			final RowState row,
			final long boundMask,
			final LmdbNativeCostVector.Feature rowFeature) {
		// Empty and singleton plans produce their rows without any access, so they cost nothing.
		if (plan instanceof EmptyPlan || plan instanceof SingletonPlan) {
			return LmdbNativeCostVector.zero();
		}
		if (plan instanceof PatternPlan) {
			final PatternPlan pattern = (PatternPlan) plan;
			// The pattern's fan-out is charged in the caller's row feature: a finite estimate is
			// bounded by rowBounds, and a NaN estimate takes the store-sized estimate.
			final double rows = rows(pattern, row, boundMask);
			final LmdbNativeCostVector fanOut = Double.isFinite(rows)
					? boundedRows(rowFeature, rows, rowBounds(pattern, row, boundMask))
					: perRow(rowFeature, rows, row);
			return pattern(pattern, row, boundMask).plus(fanOut);
		}
		if (plan instanceof ValuesPlan) {
			// One row operation is charged per literal row, and a values plan without rows costs
			// nothing.
			return perRow(rowFeature, ((ValuesPlan) plan).rows.length);
		}
		// This branch requires at least one alternative; a multi-value pattern without
		// alternatives falls through to the work-model fallback at the end.
		if (plan instanceof MultiValuePatternPlan && ((MultiValuePatternPlan) plan).alternatives.length > 0) {
			final MultiValuePatternPlan values = (MultiValuePatternPlan) plan;
			LmdbNativeCostVector query = LmdbNativeCostVector.zero();
			for (final PatternPlan alternative : values.alternatives) {
				query = query.plus(pattern(alternative, row, boundMask));
			}
			// When the constrained slot is already bound, the summed access is divided by the
			// number of alternatives, so 4 alternatives summing to 20 seeks give 5.
			final boolean constrained = values.constrainedSlot >= 0
					&& (boundMask & (1L << values.constrainedSlot)) != 0L;
			if (constrained) {
				query = query.scale(1.0 / values.alternatives.length);
			}
			// Output rows are charged in the caller's row feature at one per estimated row of this
			// plan.
			return query.plus(perInputRow(rowFeature, 1.0, plan, row, boundMask));
		}
		if (plan instanceof UnionPlan) {
			final UnionPlan union = (UnionPlan) plan;
			// A union pays for both sides under the same mask.
			final LmdbNativeCostVector left = plan(union.left, row, boundMask, rowFeature);
			final LmdbNativeCostVector right = plan(union.right, row, boundMask, rowFeature);
			return left.plus(right);
		}
		if (plan instanceof FilterPlan) {
			final FilterPlan filter = (FilterPlan) plan;
			final LmdbNativeCostVector argument = plan(filter.arg, row, boundMask, rowFeature);
			// The filter's condition is charged one interpreted row per argument row, in addition
			// to the argument's own cost.
			final LmdbNativeCostVector evaluation = perInputRow(
					LmdbNativeCostVector.Feature.INTERPRETED_ROW,
					1.0,
					filter.arg,
					row,
					boundMask);
			return argument.plus(evaluation);
		}
		if (plan instanceof ExtensionPlan) {
			final ExtensionPlan extension = (ExtensionPlan) plan;
			final LmdbNativeCostVector argument = plan(extension.arg, row, boundMask, rowFeature);
			// Each argument row pays one interpreted row per copy, so 3 copies over 100 rows give
			// 300. NativeScalarCosts then adds the scalar work for those copies.
			final LmdbNativeCostVector copies = perInputRow(LmdbNativeCostVector.Feature.INTERPRETED_ROW,
					extension.copies.length,
					extension.arg,
					row,
					boundMask);
			return argument.plus(copies)
					.plus(NativeScalarCosts.forInput(
							NativeScalarCosts.additionalCopies(extension.copies),
							extension.arg,
							row,
							boundMask));
		}
		if (plan instanceof RowDistinctPlan) {
			final RowDistinctPlan distinct = (RowDistinctPlan) plan;
			// Distinct adds one membership test per argument row.
			return plan(distinct.arg, row, boundMask, rowFeature)
					.plus(perInputRow(LmdbNativeCostVector.Feature.MEMBERSHIP_TEST, 1.0, distinct.arg, row, boundMask));
		}
		if (plan instanceof JoinPlan) {
			final JoinPlan join = (JoinPlan) plan;
			// Join and lateral plans are priced as full nested-loop probes, while left join and
			// minus use unprovenProbe.
			return probe(join.left, join.right, row, boundMask, rowFeature);
		}
		if (plan instanceof LeftJoinPlan) {
			final LeftJoinPlan leftJoin = (LeftJoinPlan) plan;
			return unprovenProbe(leftJoin.left,
					leftJoin.right,
					row,
					boundMask,
					rowFeature);
		}
		if (plan instanceof LateralPlan) {
			final LateralPlan lateral = (LateralPlan) plan;
			return probe(lateral.left, lateral.right, row, boundMask, rowFeature);
		}
		if (plan instanceof MinusPlan) {
			final MinusPlan minus = (MinusPlan) plan;
			return unprovenProbe(minus.left,
					minus.right,
					row,
					boundMask,
					rowFeature);
		}
		if (plan instanceof MultiJoinPlan) {
			final MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
			// A multi-join is priced as a chain in the order derived for the outer mask.
			final MultiJoinPlan.OrderedPlan ordered = multiJoin.derivedPlan(boundMask);
			return chain(ordered.order, ordered.order.length, row, boundMask, rowFeature);
		}
		// Alias join plans are priced as the plan they wrap.
		if (plan instanceof NativeAliasJoinPlan) {
			return plan(((NativeAliasJoinPlan) plan).original, row, boundMask, rowFeature);
		}
		if (plan instanceof NativeAliasJoinMemoPlan) {
			return plan(((NativeAliasJoinMemoPlan) plan).original, row, boundMask, rowFeature);
		}
		// All other plans use the work model, and unpriced handles the case where that model has
		// no estimate.
		final LmdbNativeWork work = plan.estimateWork(row, boundMask);
		return work.known()
				? LmdbNativeCostQuote.ofWork(work, Double.NaN).total()
				: unpriced(plan, row, boundMask, rowFeature);
	}

	/**
	 * Cost of a plan the work model cannot price: bounded by its row estimate, or a full sweep when that estimate is
	 * missing.
	 */
	static LmdbNativeCostVector unpriced(
			final SlotPlan plan,
			final RowState row,
			final long mask,
			final LmdbNativeCostVector.Feature rowFeature) {
		final double rows = rows(plan, row, mask);
		// A NaN or infinite row estimate replaces the plan's cost with a sweep of the whole store.
		if (!Double.isFinite(rows)) {
			return sweep(row, rowFeature);
		}
		final LmdbNativeWork.RowBounds bounds = rowBounds(plan, row, mask);
		// Scanned rows are always charged, bounded by the plan's row interval; a separate row
		// feature is added with the same interval unless it is null or already SCANNED_ROW.
		final LmdbNativeCostVector scan = boundedRows(
				LmdbNativeCostVector.Feature.SCANNED_ROW,
				rows,
				bounds);
		return rowFeature == null || rowFeature == LmdbNativeCostVector.Feature.SCANNED_ROW
				? scan
				: scan.plus(boundedRows(
						rowFeature,
						rows,
						bounds));
	}

	/** Nested-loop probe: the right side is repeated once per left row. */
	static LmdbNativeCostVector probe(
			final SlotPlan left,
			final SlotPlan right,
			final RowState row,
			final long boundMask,
			final LmdbNativeCostVector.Feature rowFeature) {
		// The left side is priced once, under the outer mask.
		final LmdbNativeCostVector leftVector = plan(left, row, boundMask, rowFeature);
		final double leftRows = rows(left, row, boundMask);
		// When the left row count is unknown, the right side is never priced; a single store sweep
		// replaces it.
		if (Double.isNaN(leftRows)) {
			return leftVector.plus(sweep(row, rowFeature));
		}
		// The right side is priced with the left's produced slots bound, matching nested-loop
		// evaluation where each left row supplies those values.
		final long bound = boundMask | left.producedMask();
		final LmdbNativeCostVector rightVector = plan(right, row, bound, rowFeature);
		// The right vector is repeated per left row. For example, 3 seeks on the right with 10
		// left rows bounded by [0, 40] give 30 expected seeks and an upper end of 3 × 40 through
		// upperMultiply.
		return leftVector.plus(repeated(
				rightVector,
				leftRows,
				rowBounds(left, row, boundMask)));
	}

	/**
	 * Like {@link #probe} for OPTIONAL and MINUS, but keeps only the expectation of the repeated right side and leaves
	 * its upper bound open.
	 */
	private static LmdbNativeCostVector unprovenProbe(
			final SlotPlan left,
			final SlotPlan right,
			final RowState row,
			final long boundMask,
			final LmdbNativeCostVector.Feature rowFeature) {
		// Priced like probe, including the sweep when the left row count is unknown.
		final LmdbNativeCostVector leftVector = plan(left, row, boundMask, rowFeature);
		final double leftRows = rows(left, row, boundMask);
		if (Double.isNaN(leftRows)) {
			return leftVector.plus(sweep(row, rowFeature));
		}
		final long bound = boundMask | left.producedMask();
		final LmdbNativeCostVector rightVector = plan(right, row, bound, rowFeature);
		// The repeated right side keeps its expectation but gets an open upper end, so [0, 30,
		// 120] becomes [0, 30, +inf].
		return leftVector.plus(expectationOnly(repeated(
				rightVector,
				leftRows,
				rowBounds(left, row, boundMask))));
	}

	/** Repeats each participant by the estimated rows of the prefix before it. */
	static LmdbNativeCostVector chain(
			final SlotPlan[] children,
			final int length,
			final RowState row,
			final long boundMask,
			final LmdbNativeCostVector.Feature rowFeature) {
		// The prefix starts at one row with bounds ONE, so the first child is priced exactly once.
		LmdbNativeCostVector total = LmdbNativeCostVector.zero();
		double prefixRows = 1.0;
		LmdbNativeWork.RowBounds prefixBounds = LmdbNativeWork.RowBounds.ONE;
		long mask = boundMask;
		for (int i = 0; i < length; i++) {
			final LmdbNativeCostVector child = plan(children[i], row, mask, rowFeature);
			// Each child is repeated by the rows and bounds of the children before it; children
			// with 10 and 4 rows make the second child repeat 10 times and the third 40 times.
			total = total.plus(repeated(child, prefixRows, prefixBounds));
			final double childRows = rows(children[i], row, mask);
			// When a child's row count is NaN, every later child is replaced by a store sweep
			// repeated by the prefix so far, and pricing stops; the unknown child's rows are not
			// multiplied in.
			if (Double.isNaN(childRows)) {
				for (int j = i + 1; j < length; j++) {
					total = total.plus(repeated(sweep(row, rowFeature),
							prefixRows,
							prefixBounds));
				}
				return total;
			}
			prefixBounds = productBounds(prefixBounds, rowBounds(children[i], row, mask));
			// The prefix row count is capped at Double.MAX_VALUE, so very long chains stay finite.
			prefixRows = Math.min(Double.MAX_VALUE, prefixRows * childRows);
			mask |= children[i].producedMask();
		}
		return total;
	}

	/** How a branch after the factorized prefix is consumed. */
	enum BranchRole {
		/** The branch rows are enumerated. */
		ENUM,
		/** The branch rows are only counted. */
		COUNT,
		/** Only the existence of a branch row is checked. */
		EXISTS
	}

	/** Cost of a factorized evaluation: the prefix is enumerated, then each branch is probed per distinct key. */
	static LmdbNativeCostVector factorizedRows(
			final SlotPlan[] order,
			final int prefixLength,
			final BranchRole[] roles,
			final double depth0Keys,
			final RowState row,
			final long boundMask) {
		// Delegates with emitRows set to true and keeps only the combined vector.
		return factorizedRowsProfile(order, prefixLength, roles, depth0Keys, row, boundMask).vector();
	}

	/** The factorized cost, with the chunked open work kept separate from the streaming part. */
	record FactorizedRowsProfile(
			LmdbNativeCostVector streaming,
			double emittedRows,
			LmdbNativeCostQuote.ChunkedWork existsOpens,
			double emittedRowsHigh) {

		/**
		 * With no chunked open work, the emitted upper bound is left at +inf.
		 */
		FactorizedRowsProfile(final LmdbNativeCostVector streaming, final double emittedRows) {
			this(streaming, emittedRows, null, Double.POSITIVE_INFINITY);
		}

		/** The streaming cost plus the chunked open work, if any. */
		LmdbNativeCostVector vector() {
			// Chunked open work is held apart in the profile and only added here, when the caller
			// asks for one vector.
			return existsOpens == null ? streaming : streaming.plus(existsOpens.vector());
		}
	}

	/** Retains both the cost and the emitted row count that the outer consumer will price. */
	static FactorizedRowsProfile factorizedRowsProfile(
			final SlotPlan[] order,
			final int prefixLength,
			final BranchRole[] roles,
			final double depth0Keys,
			final RowState row,
			final long boundMask) {
		// emitRows is true here, so ceilings, branch opens and emitted batch rows are all
		// included.
		return factorizedRows(order, prefixLength, roles, depth0Keys, row, boundMask, true);
	}

	/**
	 * Factorized access plus materialising every prefix row, sorting them (n*log2(n), with n capped by
	 * {@code emitCap}) and generating the emitted rows.
	 */
	static LmdbNativeCostVector orderedFactorized(
			final SlotPlan[] order,
			final int prefixLength,
			final BranchRole[] roles,
			final double depth0Keys,
			final RowState row,
			final long boundMask,
			final long emitCap,
			final double outputRows) {
		// Access is priced without emitted rows, so the sort, batch and generated terms below
		// replace those charges rather than duplicating them.
		final LmdbNativeCostVector access = factorizedRows(order,
				prefixLength,
				roles,
				depth0Keys,
				row,
				boundMask,
				false).vector();
		final LmdbNativeFanOutFacts facts = LmdbNativeFanOutFacts.forFactorized(order,
				order.length,
				prefixLength,
				row,
				boundMask,
				depth0Keys);
		// When the fan-out facts cannot price, the prefix count becomes NaN, which perRow later
		// turns into the store-sized estimate.
		final double prefixRows = facts.priceable() ? facts.prefixRowsAfterPrefix() : Double.NaN;
		// Without a cap, the output estimate is used; with a cap, the emitted count is the cap or
		// the smaller of the cap and the output, so a cap of 100 over 250 output rows gives 100.
		final double emitted = emitCap == Long.MAX_VALUE
				? outputRows
				: Double.isNaN(outputRows) ? emitCap : Math.min(emitCap, outputRows);
		// The log term uses the cap when there is one, and the prefix rows otherwise. For example,
		// 1,024 prefix rows without a cap give 1,024 × 10 = 10,240 sort units, while a cap of 8
		// gives 1,024 × 3 = 3,072.
		final double bound = emitCap == Long.MAX_VALUE ? prefixRows : emitCap;
		final double sortUnits = Double.isNaN(prefixRows)
				? Double.NaN
				: prefixRows * (Math.log(Math.max(2.0, bound)) / Math.log(2.0));
		// Each added term passes the row state, so a NaN count falls back to a store-sized
		// estimate instead of a point.
		return access
				.plus(perRow(LmdbNativeCostVector.Feature.BATCH_ROW, prefixRows, row))
				.plus(perRow(LmdbNativeCostVector.Feature.SORT_N_LOG2_N, sortUnits, row))
				.plus(perRow(LmdbNativeCostVector.Feature.GENERATED_ROW, emitted, row));
	}

	/** With {@code emitRows}, adds upper ceilings, branch opens and the emitted batch rows. */
	private static FactorizedRowsProfile factorizedRows(
			final SlotPlan[] order,
			final int prefixLength,
			final BranchRole[] roles,
			final double depth0Keys,
			final RowState row,
			final long boundMask,
			final boolean emitRows) {
		// Each branch after the prefix needs exactly one role. A mismatched shape, or a prefix
		// length outside the order, yields an unbounded cost and a NaN emitted count.
		if (prefixLength < 0 || prefixLength > order.length || roles.length != order.length - prefixLength) {
			return new FactorizedRowsProfile(unbounded(), Double.NaN);
		}
		final LmdbNativeFanOutFacts facts = LmdbNativeFanOutFacts.forFactorized(order,
				order.length,
				prefixLength,
				row,
				boundMask,
				depth0Keys);
		if (!facts.priceable()) {
			// Without fan-out facts, fall back to plain factorized repetition.
			return new FactorizedRowsProfile(factorized(order,
					prefixLength,
					row,
					boundMask,
					LmdbNativeCostVector.Feature.BATCH_ROW), Double.NaN);
		}
		LmdbNativeCostVector total = LmdbNativeCostVector.zero();
		// prefixHigh tracks the upper bound on rows produced by the prefix so far, starting from
		// one parent row.
		double prefixHigh = 1.0;
		for (int i = 0; i < prefixLength; i++) {
			final LmdbNativeFanOutFacts.Depth depth = facts.depth(i);
			final LmdbNativeCostVector access;
			if (i == 0 && Double.isFinite(depth0Keys) && depth0Keys >= 0.0
					&& order[0] instanceof PatternPlan) {
				// A known depth-0 key count is priced as one seek plus a scan of those keys.
				final double keys = Math.min(depth0Keys, depth.rowsPerKey());
				access = LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.INDEX_SEEK, 1.0)
						.plus(perRow(LmdbNativeCostVector.Feature.SCANNED_ROW, keys))
						.plus(perRow(LmdbNativeCostVector.Feature.BATCH_ROW, keys));
			} else {
				// Every other prefix depth is priced as a plan under the mask bound before that
				// depth, with BATCH_ROW as its row feature.
				access = plan(order[i], row, depth.maskBefore(), LmdbNativeCostVector.Feature.BATCH_ROW);
			}
			// The expected access is repeated by the facts' expected prefix rows before this
			// depth.
			LmdbNativeCostVector expected = access.scale(depth.prefixRows());
			// rowHigh uses the work model's own row bounds, not the operator-aware rowBounds of
			// this class.
			final double rowsHigh = rowHigh(order[i], row, depth.maskBefore());
			if (emitRows) {
				// The upper bound repeats the access by the prefix's upper row bound.
				final LmdbNativeCostVector ceiling = upperScaled(
						withAccessHigh(access, rowsHigh, true, true),
						prefixHigh);
				expected = withCeilingOf(expected, ceiling);
			}
			total = total.plus(expected);
			// The prefix's upper bound grows by this depth's upper row bound.
			prefixHigh = LmdbNativeCostVector.upperMultiply(prefixHigh, rowsHigh);
		}
		final double prefixRows = facts.prefixRowsAfterPrefix();
		// The emitted count and its upper bounds start from the whole prefix and grow only with
		// enumerated branches.
		double emitted = prefixRows;
		double emittedHigh = prefixHigh;
		double fallbackHigh = prefixHigh;
		boolean canRefuse = false;
		for (int b = prefixLength; b < order.length; b++) {
			// Enumerated branches and non-pattern branches may refuse and fall back.
			canRefuse |= roles[b - prefixLength] == BranchRole.ENUM || !(order[b] instanceof PatternPlan);
		}
		LmdbNativeCostVector retryCeiling = LmdbNativeCostVector.zero();
		// Retry visits start at the prefix's upper bound and are multiplied by each branch's upper
		// row bound as the loop proceeds.
		double retryVisits = prefixHigh;
		LmdbNativeCostQuote.ChunkedWork existsOpens = null;
		for (int b = prefixLength; b < order.length; b++) {
			final LmdbNativeFanOutFacts.Depth depth = facts.depth(b);
			final BranchRole role = roles[b - prefixLength];
			// Distinct and hitting key counts come from the fan-out facts. rawOpens defaults to
			// the distinct keys and is raised only for enumerated pattern branches.
			final double keys = depth.distinctKeys();
			final double hitting = depth.hittingKeys();
			double rawOpens = keys;
			final double rowsHigh = rowHigh(order[b], row, depth.maskBefore());
			// Unlike emittedHigh, the fallback bound multiplies in every branch's upper rows,
			// whatever its role.
			fallbackHigh = LmdbNativeCostVector.upperMultiply(fallbackHigh, rowsHigh);
			final LmdbNativeCostVector probe = branchProbe(order[b], row, depth.maskBefore());
			if (emitRows && canRefuse) {
				// Upper bound for retrying the branch once per possible parent visit.
				retryCeiling = retryCeiling.plus(upperScaled(
						withAccessHigh(probe, rowsHigh, true, true)
								.plus(perRow(LmdbNativeCostVector.Feature.BRANCH_OPEN, 1.0)),
						retryVisits));
				retryVisits = LmdbNativeCostVector.upperMultiply(retryVisits, rowsHigh);
			}
			// When emitting, the probe's scanned-row ceiling is raised to the branch's upper row
			// bound; decoded rows are raised only for enumerated branches, and batch rows are not
			// raised.
			final LmdbNativeCostVector branch = emitRows
					? withAccessHigh(probe, rowsHigh, role == BranchRole.ENUM, false)
					: probe;
			if (emitRows && role == BranchRole.ENUM && order[b] instanceof PatternPlan) {
				// Repeated prefix keys that hit are promoted to additional opens and collections.
				final double promotions = Math.min(hitting,
						Math.max(0.0, prefixRows - keys) * depth.hitProbability());
				final double collections = Math.min(Double.MAX_VALUE, hitting + promotions);
				rawOpens = Math.min(Double.MAX_VALUE, keys + promotions);
				total = total.plus(scaled(branch,
						LmdbNativeCostVector.Feature.INDEX_SEEK,
						rawOpens,
						prefixHigh));
				// Collections pay scanned and decoded rows, plus batch rows of collections ×
				// rowsPerKey, whose upper end is at least prefixHigh × rowsHigh.
				final LmdbNativeCostVector collected = scaled(branch,
						LmdbNativeCostVector.Feature.SCANNED_ROW,
						collections,
						prefixHigh)
						.plus(scaled(branch,
								LmdbNativeCostVector.Feature.DECODED_ROW,
								collections,
								prefixHigh))
						.plus(LmdbNativeCostVector.bounds(LmdbNativeCostVector.Feature.BATCH_ROW, 0.0,
								multiply(collections, depth.rowsPerKey()),
								Math.max(multiply(collections, depth.rowsPerKey()),
										LmdbNativeCostVector.upperMultiply(prefixHigh, rowsHigh))));
				// A positive, finite collection count becomes a ChunkedWork phase and is joined to
				// earlier phases as an independent phase; otherwise the collected cost goes
				// straight into the streaming total.
				if (collections > 0.0 && Double.isFinite(collections)) {
					final LmdbNativeCostQuote.ChunkedWork phase =
							new LmdbNativeCostQuote.ChunkedWork(
									collected,
									collections,
									1);
					existsOpens = existsOpens == null
							? phase
							: existsOpens.withIndependentPhase(phase);
				} else {
					total = total.plus(collected);
				}
			} else if (emitRows && role == BranchRole.EXISTS) {
				// An existence branch pays seeks per distinct key, but its expected scans are at
				// most one row per hitting key.
				total = total
						.plus(scaled(branch,
								LmdbNativeCostVector.Feature.INDEX_SEEK,
								keys,
								prefixHigh))
						// An existence check stops at the first row of each hitting key.
						.plus(LmdbNativeCostVector.bounds(
								LmdbNativeCostVector.Feature.SCANNED_ROW, 0.0,
								Math.min(1.0, branch.expected(LmdbNativeCostVector.Feature.SCANNED_ROW)) * hitting,
								Math.max(hitting, LmdbNativeCostVector.upperMultiply(
										branch.high(LmdbNativeCostVector.Feature.SCANNED_ROW),
										prefixHigh))));
			} else {
				// This covers counted branches, non-pattern enumerated branches, and every branch
				// when emitRows is false. The upper scale is prefixHigh when emitting and the
				// expected prefix rows otherwise.
				total = total.plus(branchAccess(branch,
						role,
						keys,
						hitting,
						emitRows ? prefixHigh : prefixRows));
			}
			if (emitRows && order[b] instanceof PatternPlan) {
				// Branch opens are bounded by the prefix rows and kept as a separate chunked phase.
				if (Double.isFinite(rawOpens) && rawOpens >= 0.0 && Double.isFinite(prefixRows) && prefixRows >= 0.0) {
					// Opens are capped by the expected prefix rows, so 60 raw opens against 100
					// prefix rows stay 60 and 150 become 100; the upper end is at least
					// prefixHigh.
					final double opens = Math.min(rawOpens, prefixRows);
					final LmdbNativeCostVector work = LmdbNativeCostVector.bounds(
							LmdbNativeCostVector.Feature.BRANCH_OPEN,
							0.0,
							opens,
							Math.max(opens, prefixHigh));
					// Positive opens join the chunked phases, while zero opens add only their
					// ceiling to the streaming total.
					if (opens > 0.0) {
						final LmdbNativeCostQuote.ChunkedWork phase =
								new LmdbNativeCostQuote.ChunkedWork(work, opens, 1);
						existsOpens = existsOpens == null
								? phase
								: existsOpens.withIndependentPhase(phase);
					} else {
						total = total.plus(work);
					}
				} else {
					// A non-finite open count or prefix count leaves branch opens open-ended.
					total = total.plus(LmdbNativeCostVector.bounds(
							LmdbNativeCostVector.Feature.BRANCH_OPEN,
							0.0,
							0.0,
							Double.POSITIVE_INFINITY));
				}
			}
			if (role == BranchRole.ENUM) {
				final double rowsPerKey = depth.rowsPerKey();
				// Enumerated pattern branches priced with emitRows already charged batch rows in
				// the collected vector, so only the other cases add them here.
				if (!emitRows || !(order[b] instanceof PatternPlan)) {
					// Enumerated branch rows are batched per hitting key.
					total = total.plus(LmdbNativeCostVector.bounds(LmdbNativeCostVector.Feature.BATCH_ROW, 0.0,
							multiply(hitting, rowsPerKey),
							LmdbNativeCostVector.upperMultiply(Math.max(hitting, prefixRows), rowsPerKey)));
				}
				// Each enumerated branch multiplies the emitted rows by its rows per key, so 100
				// prefix rows with 3 rows per key give 300.
				emitted = multiply(emitted, rowsPerKey);
				emittedHigh = LmdbNativeCostVector.upperMultiply(emittedHigh, rowsHigh);
			}
			final LmdbNativeCostVector lookup = perRow(LmdbNativeCostVector.Feature.HASH_PROBE, prefixRows);
			// Every prefix row probes the branch table; the upper bound follows the prefix's upper row bound.
			total = total.plus(emitRows
					? withCeilingOf(lookup, upperBound(LmdbNativeCostVector.Feature.HASH_PROBE, prefixHigh))
					: lookup);
		}
		// The consumer's upper row bound includes the fallback when a branch may refuse.
		final double consumerHigh = Math.max(emittedHigh, canRefuse ? fallbackHigh : 0.0);
		if (emitRows) {
			// Retry ceilings raise only the high ends of the total; low and expected values stay
			// as computed.
			total = withCeilingOf(total, total.plus(retryCeiling));
			// The emitted rows are charged as batch rows, with an upper end of at least the
			// consumer's upper bound.
			total = total.plus(withCeilingOf(
					perRow(LmdbNativeCostVector.Feature.BATCH_ROW, emitted),
					upperBound(LmdbNativeCostVector.Feature.BATCH_ROW, consumerHigh)));
		}
		return new FactorizedRowsProfile(total, emitted, existsOpens, consumerHigh);
	}

	/** Upper row bound of a plan, infinite when unknown. */
	private static double rowHigh(
			final SlotPlan plan,
			final RowState row,
			final long boundMask) {
		final double high = LmdbNativeWork.rowBounds(plan, row, boundMask).high();
		// Negative, NaN and infinite upper bounds all become +inf.
		return Double.isFinite(high) && high >= 0.0 ? high : Double.POSITIVE_INFINITY;
	}

	private static LmdbNativeCostVector upperBound(
			final LmdbNativeCostVector.Feature feature,
			final double high) {
		// Low and expected are zero, so this vector only contributes a ceiling when passed to
		// withCeilingOf or added.
		return LmdbNativeCostVector.bounds(feature, 0.0, 0.0, high);
	}

	private static LmdbNativeCostVector upperScaled(
			final LmdbNativeCostVector vector,
			final double repetitions) {
		// Every feature gets [0, 0, high × repetitions], so the result only moves ceilings when it
		// is passed to withCeilingOf.
		final LmdbNativeCostVector.Builder result = LmdbNativeCostVector.builder();
		for (final LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			result.add(feature,
					0.0,
					0.0,
					LmdbNativeCostVector.upperMultiply(vector.high(feature), repetitions));
		}
		return result.build();
	}

	/** Adds maximum per-input row fan-out to a conventional access vector without touching Low or Expected. */
	private static LmdbNativeCostVector withAccessHigh(
			final LmdbNativeCostVector access,
			final double rowsHigh,
			final boolean decodes,
			final boolean batches) {
		// With rowsHigh 50, decodes true and batches false, the scanned-row and decoded-row highs
		// of the access are raised to at least 50, and the rest is left unchanged.
		LmdbNativeCostVector ceiling = upperBound(
				LmdbNativeCostVector.Feature.SCANNED_ROW,
				rowsHigh);
		if (decodes) {
			ceiling = ceiling.plus(upperBound(
					LmdbNativeCostVector.Feature.DECODED_ROW,
					rowsHigh));
		}
		if (batches) {
			ceiling = ceiling.plus(upperBound(
					LmdbNativeCostVector.Feature.BATCH_ROW,
					rowsHigh));
		}
		return withCeilingOf(access, ceiling);
	}

	/** Access cost of one probe into a branch. */
	private static LmdbNativeCostVector branchProbe(
			final SlotPlan branch,
			final RowState row,
			final long maskBefore) {
		// A pattern branch is priced by access alone, without fan-out; any other branch goes
		// through plan with SCANNED_ROW as its row feature.
		return branch instanceof PatternPlan
				? pattern((PatternPlan) branch, row, maskBefore)
				: plan(branch, row, maskBefore, LmdbNativeCostVector.Feature.SCANNED_ROW);
	}

	/** Cost of probing a branch once per distinct key, depending on its role. */
	private static LmdbNativeCostVector branchAccess(
			final LmdbNativeCostVector probe,
			final BranchRole role,
			final double keys,
			final double hitting,
			final double prefixRows) {
		// One seek set is charged per distinct key, and the upper end uses the larger of the key
		// count and prefixRows.
		final LmdbNativeCostVector access = scaled(probe,
				LmdbNativeCostVector.Feature.INDEX_SEEK,
				keys,
				prefixRows);
		if (role == BranchRole.EXISTS) {
			// An existence check expects at most one scanned row per hitting key. For example, 20
			// hitting keys with 100 prefix rows expect 20 scanned rows with an upper end of at
			// least 20, and at most 100 for the product.
			return access.plus(LmdbNativeCostVector.bounds(
					LmdbNativeCostVector.Feature.SCANNED_ROW, 0.0,
					Math.min(1.0, probe.expected(LmdbNativeCostVector.Feature.SCANNED_ROW)) * hitting,
					Math.max(hitting, LmdbNativeCostVector.upperMultiply(
							Math.min(1.0,
									probe.high(LmdbNativeCostVector.Feature.SCANNED_ROW)),
							prefixRows))));
		}
		// Counted and enumerated branches both scan the rows of each hitting key.
		LmdbNativeCostVector branch = access.plus(scaled(probe,
				LmdbNativeCostVector.Feature.SCANNED_ROW,
				hitting,
				prefixRows));
		// Only enumerated branches decode their rows.
		if (role == BranchRole.ENUM) {
			branch = branch.plus(scaled(probe,
					LmdbNativeCostVector.Feature.DECODED_ROW,
					hitting,
					prefixRows));
		}
		return branch;
	}

	/**
	 * A branch of a factorized tail: its role, the slot that may be scanned once instead of probed (negative when
	 * absent), and the numbers of value and distinct specs it feeds.
	 */
	record TailBranch(BranchRole role, int scanOnceSlot, int valueSpecs, int distinctSpecs) {
	}

	/**
	 * Prices a factorized aggregation tail: the prefix repeated by its rows, each branch probed per distinct key with
	 * one hash probe per prefix row, the group and distinct updates for the replayed rows, and finally one group update
	 * per prefix row and spec, plus one hash probe per prefix row when {@code grouped}.
	 */
	static LmdbNativeCostVector factorizedTail(
			final SlotPlan[] order,
			final int prefixLength,
			final TailBranch[] branches,
			final int rowSpecs,
			final boolean grouped,
			final double rowsOut,
			final RowState row,
			final long boundMask) {
		// Each branch after the prefix needs one TailBranch; a mismatch, or a prefix length
		// outside the order, yields an unbounded cost.
		if (prefixLength < 0 || prefixLength > order.length || branches.length != order.length - prefixLength) {
			return unbounded();
		}
		final LmdbNativeFanOutFacts facts = LmdbNativeFanOutFacts.forFactorized(order,
				order.length,
				prefixLength,
				row,
				boundMask,
				Double.NaN);
		// Without priceable facts, plain factorized repetition is charged plus one group update
		// per output row; a NaN rowsOut falls back to the store-sized estimate.
		if (!facts.priceable()) {
			return factorized(order, prefixLength, row, boundMask, LmdbNativeCostVector.Feature.BATCH_ROW)
					.plus(perRow(LmdbNativeCostVector.Feature.GROUP_UPDATE, rowsOut, row));
		}
		LmdbNativeCostVector total = LmdbNativeCostVector.zero();
		for (int i = 0; i < prefixLength; i++) {
			final LmdbNativeFanOutFacts.Depth depth = facts.depth(i);
			// Each prefix depth is priced under its own mask and repeated by the expected prefix
			// rows before it.
			total = total.plus(plan(order[i], row, depth.maskBefore(), LmdbNativeCostVector.Feature.BATCH_ROW)
					.scale(depth.prefixRows()));
		}
		final double prefixRows = facts.prefixRowsAfterPrefix();
		for (int b = prefixLength; b < order.length; b++) {
			final LmdbNativeFanOutFacts.Depth depth = facts.depth(b);
			final TailBranch consumer = branches[b - prefixLength];
			final double keys = depth.distinctKeys();
			final LmdbNativeCostVector probe = branchProbe(order[b], row, depth.maskBefore());
			// The per-key form from branchAccess is the default and also serves as the ceiling
			// when a plane scan is chosen.
			final LmdbNativeCostVector memoForm = branchAccess(probe,
					consumer.role(),
					keys,
					depth.hittingKeys(),
					prefixRows);
			LmdbNativeCostVector access = memoForm;
			// A counted branch with many keys may scan its whole plane once instead of probing each key.
			if (consumer.scanOnceSlot() >= 0 && consumer.role() == BranchRole.COUNT
					&& keys > 1024.0 && order[b] instanceof PatternPlan) {
				final PatternPlan pattern = (PatternPlan) order[b];
				final double paidKeys = 1024.0;
				final double rowsPerPaidProbe =
						probe.expected(LmdbNativeCostVector.Feature.SCANNED_ROW)
								* depth.hitProbability();
				// For example, with 1 seek and 4 scanned rows per probe and hit probability 0.5,
				// rowsPerPaidProbe is 2 and probeWork is 1,024 × (8 + 2) = 10,240.
				final double probeWork = paidKeys * (probe.expected(
						LmdbNativeCostVector.Feature.INDEX_SEEK) * 8.0 + rowsPerPaidProbe);
				// The plane is priced as the same pattern with the scan-once slot cleared from the
				// bound mask.
				final LmdbNativeCostVector plane = pattern(pattern,
						row,
						depth.maskBefore() & ~(1L << consumer.scanOnceSlot()));
				final double planeWork = plane.expected(LmdbNativeCostVector.Feature.SCANNED_ROW)
						+ plane.expected(LmdbNativeCostVector.Feature.INDEX_SEEK) * 8.0;
				// In that example, a planeWork of 20,480 or less chooses 1,024 paid probes plus
				// one plane scan, with the per-key form's highs as the ceiling.
				if (planeWork <= 2.0 * probeWork) {
					final LmdbNativeCostVector paid =
							scaled(probe,
									LmdbNativeCostVector.Feature.INDEX_SEEK,
									paidKeys,
									paidKeys)
									.plus(scaled(probe,
											LmdbNativeCostVector.Feature.SCANNED_ROW,
											paidKeys * depth.hitProbability(),
											paidKeys));
					access = withCeilingOf(paid.plus(plane), memoForm);
				} else {
					// Otherwise the per-key form is kept, plus extra scanned rows equal to the
					// smaller of the plane's scans and twice the probe work.
					access = memoForm.plus(perRow(LmdbNativeCostVector.Feature.SCANNED_ROW,
							Math.min(plane.expected(LmdbNativeCostVector.Feature.SCANNED_ROW),
									2.0 * probeWork)));
				}
			}
			// Every prefix row adds one hash probe into the branch table.
			total = total.plus(access)
					.plus(perRow(LmdbNativeCostVector.Feature.HASH_PROBE, prefixRows));
			// Replayed rows are the prefix rows times this branch's rows per key, so 100 prefix
			// rows, 3 rows per key and 2 value specs give 600 group updates.
			final double replayed = prefixRows * depth.rowsPerKey();
			total = total.plus(perRow(LmdbNativeCostVector.Feature.GROUP_UPDATE, replayed * consumer.valueSpecs()))
					.plus(perRow(LmdbNativeCostVector.Feature.DISTINCT_UPDATE,
							replayed * consumer.distinctSpecs()));
		}
		// Each prefix row also pays one group update per row spec; grouped tails add one hash
		// probe per prefix row to find the group.
		total = total.plus(perRow(LmdbNativeCostVector.Feature.GROUP_UPDATE, prefixRows * rowSpecs));
		if (grouped) {
			total = total.plus(perRow(LmdbNativeCostVector.Feature.HASH_PROBE, prefixRows));
		}
		return total;
	}

	/** Keeps low and expected of a vector but raises each high to at least the ceiling's high. */
	private static LmdbNativeCostVector withCeilingOf(
			final LmdbNativeCostVector vector,
			final LmdbNativeCostVector ceiling) {
		// Low and expected come from the vector, and the high is the larger of the two highs, so
		// [1, 2, 3] with a ceiling high of 10 becomes [1, 2, 10].
		final LmdbNativeCostVector.Builder builder = LmdbNativeCostVector.builder();
		for (final LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			final double high = Math.max(vector.high(feature), ceiling.high(feature));
			// A feature whose combined high is zero is left out of the result.
			if (high > 0.0) {
				builder.add(feature, vector.low(feature), vector.expected(feature), high);
			}
		}
		return builder.build();
	}

	/** Repeats one feature by an expected access count and by the larger of that and a maximum access count. */
	private static LmdbNativeCostVector scaled(
			final LmdbNativeCostVector vector,
			final LmdbNativeCostVector.Feature feature,
			final double expectedScale,
			final double highScale) {
		// Low and expected scale by the expected count, and expected is kept at least as large as
		// low.
		final double low = multiply(vector.low(feature), expectedScale);
		final double expected = Math.max(low, multiply(vector.expected(feature), expectedScale));
		// The high scales by the larger of the two counts and is kept at least as large as
		// expected. For example, a one-seek point with 40 keys and highScale 100 gives [40, 40,
		// 100]; a zero high returns the zero vector.
		final double high = Math.max(expected, LmdbNativeCostVector.upperMultiply(vector.high(feature),
				Math.max(expectedScale, highScale)));
		return high > 0.0 ? LmdbNativeCostVector.bounds(feature, low, expected, high)
				: LmdbNativeCostVector.zero();
	}

	/**
	 * Prices the prefix by nested repetition and every branch after it once per prefix row.
	 */
	static LmdbNativeCostVector factorized(
			final SlotPlan[] order,
			final int prefixLength,
			final RowState row,
			final long boundMask,
			final LmdbNativeCostVector.Feature rowFeature) {
		// The prefix length must lie within the order; this method needs no roles.
		if (prefixLength < 0 || prefixLength > order.length) {
			return unbounded();
		}
		LmdbNativeCostVector total = LmdbNativeCostVector.zero();
		double prefixRows = 1.0;
		long mask = boundMask;
		for (int i = 0; i < prefixLength; i++) {
			// Each prefix step is repeated by the product of the rows before it.
			total = total.plus(plan(order[i], row, mask, rowFeature).scale(prefixRows));
			final double childRows = rows(order[i], row, mask);
			// A NaN row count replaces every later entry, including the branches, with a store
			// sweep scaled by the current prefix rows, and the method returns at once.
			if (Double.isNaN(childRows)) {
				for (int j = i + 1; j < order.length; j++) {
					total = total.plus(sweep(row, rowFeature).scale(prefixRows));
				}
				return total;
			}
			// The product is capped at Double.MAX_VALUE to keep later scaling finite.
			prefixRows = Math.min(Double.MAX_VALUE, prefixRows * childRows);
			mask |= order[i].producedMask();
		}
		LmdbNativeCostVector branches = LmdbNativeCostVector.zero();
		for (int i = prefixLength; i < order.length; i++) {
			// Every branch is priced under the full prefix mask and summed before scaling, so two
			// branches of 2 seeks each after 50 prefix rows give 200 seeks.
			branches = branches.plus(plan(order[i], row, mask, rowFeature));
		}
		return total.plus(branches.scale(prefixRows));
	}

	/**
	 * Prices a multi-join evaluated set-at-a-time: every child once under the outer bound mask, a seek penalty for
	 * keys bound by other children, and one row operation per output row.
	 */
	static LmdbNativeCostVector setAtATime(
			final SlotPlan plan,
			final RowState row,
			final long boundMask,
			final LmdbNativeCostVector.Feature rowFeature) {
		// Only multi-joins have a set-at-a-time form; any other plan is priced as a plan.
		if (!(plan instanceof MultiJoinPlan)) {
			return plan(plan, row, boundMask, rowFeature);
		}
		final MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
		LmdbNativeCostVector total = LmdbNativeCostVector.zero();
		double visited = 0.0;
		long produced = 0L;
		for (final SlotPlan child : multiJoin.children) {
			produced |= child.producedMask();
		}
		for (final SlotPlan child : multiJoin.children) {
			// Each child is priced once under the outer mask rather than nested, and an unknown
			// row count adds a sweep and ends pricing.
			total = total.plus(plan(child, row, boundMask, rowFeature));
			final double rows = rows(child, row, boundMask);
			if (Double.isNaN(rows)) {
				return total.plus(sweep(row, rowFeature));
			}
			visited += rows;
			// The mask collects the slots produced by every other child, which the seek penalty
			// checks against.
			long others = 0L;
			for (final SlotPlan other : multiJoin.children) {
				others |= other == child ? 0L : other.producedMask();
			}
			total = total.plus(intersectionSeekPenalty(child,
					row,
					boundMask,
					others,
					rows));
		}
		final double output = LmdbNativeWork.rowsOut(multiJoin, row, boundMask);
		// When the work model has no output count, the sum of the child rows is charged instead,
		// so children of 10 and 30 rows give 40.
		return total.plus(perRow(rowFeature, Double.isNaN(output) ? visited : output));
	}

	/**
	 * Extra scanned rows for a subject or object that another child binds, when the keyed access is neither adjacency
	 * nor a tight index prefix.
	 */
	private static LmdbNativeCostVector intersectionSeekPenalty(
			final SlotPlan child,
			final RowState row,
			final long boundMask,
			final long producedByOthers,
			final double rows) {
		// Only pattern children with an access profile, a positive row count and access facts can
		// incur the penalty; NaN rows fail the positive test.
		if (!(child instanceof PatternPlan)) {
			return LmdbNativeCostVector.zero();
		}
		final PatternPlan pattern = (PatternPlan) child;
		if (pattern.accessProfile == null || !(rows > 0.0)) {
			return LmdbNativeCostVector.zero();
		}
		final LmdbNativeAccessFacts facts = LmdbNativeAccessFacts.forPattern(pattern,
				row == null ? null : row.source);
		if (facts == null) {
			return LmdbNativeCostVector.zero();
		}
		LmdbNativeCostVector penalty = LmdbNativeCostVector.zero();
		// Only the subject and object terms are checked.
		for (final Term term : new Term[]{pattern.s, pattern.o}) {
			// A term qualifies when its slot is free under the outer mask but bound by another
			// child.
			if (term.hasSlot()
					&& (boundMask & (1L << term.slot)) == 0L
					&& (producedByOthers & (1L << term.slot)) != 0L) {
				// The access is quoted as if that slot were bound, giving the keyed lookup another
				// child would drive.
				final LmdbNativeAccessFacts.Quote keyed =
						facts.quote(pattern.physicalMask(boundMask | (1L << term.slot)));
				// When the keyed access is neither adjacency nor a tight index prefix, each child
				// row pays the keyed scan, so 10 rows with 5 scanned rows each add 50.
				if (keyed.selectedSource() != LmdbNativeAccessFacts.Source.ADJACENCY
						&& (keyed.prefixMask() <= 0 || keyed.residualFields() > 0)) {
					penalty = penalty.plus(perRow(LmdbNativeCostVector.Feature.SCANNED_ROW,
							rows * keyed.scannedRows()));
				}
			}
		}
		return penalty;
	}

	/** Point cost for a finite count; zero for non-positive counts. */
	static LmdbNativeCostVector perRow(
			final LmdbNativeCostVector.Feature feature,
			final double count) {
		if (!Double.isFinite(count)) {
			// Without a finite count the only safe region is [0, +inf].
			return unbounded();
		}
		// Counts of zero or less cost nothing, so 0 and -3 give the zero vector and 7 gives the
		// point 7.
		return count <= 0.0 ? LmdbNativeCostVector.zero() : LmdbNativeCostVector.point(feature, count);
	}

	private static double multiply(
			final double rows,
			final double factor) {
		// A NaN row count stays NaN and the finite products are capped at Double.MAX_VALUE; a NaN
		// factor, or an infinite count times zero, also yields NaN through Math.min.
		return Double.isNaN(rows) ? Double.NaN : Math.min(Double.MAX_VALUE, rows * factor);
	}

}

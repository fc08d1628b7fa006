/*
 * Decides a one-slot comparison against a constant id for single rows (accept) and for selected
 * batch rows (selectBatch), and both routes go through nativeDecision first and fallbackDecision
 * only when it yields null. The public constructors resolve the constant's decoded value and
 * store-id status and funnel into one private constructor, which also precomputes the constant's
 * exact integer value. The memo is shared by both decision paths, so a verdict reached by the
 * fallback is also served later by the native path. Forks rebuild the filter from the precomputed
 * fields, so each worker starts with its own empty memo.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Native {@code FILTER} comparison of one slot against a constant. Equality on safe store ids and comparisons of
 * ordered inline integers are decided directly from the ids; other values are decoded and compared, and the verdict is
 * memoised per id unless the id is runtime-scoped. When no native verdict is possible the row fallback predicate is
 * evaluated.
 */
@Experimental
final class CachedCompareFilter implements NativeBooleanFilter {
	/**
	 * The scalar plan that derived this comparison, exposed through {@link #capabilities()}; not used for evaluation.
	 */
	private NativeScalarPlan scalarPlan;

	/**
	 * Tags this filter with its derivation plan (see {@link #scalarPlan}).
	 */
	@Override
	public NativeBooleanFilter plannedBy(NativeScalarPlan plan) {
		this.scalarPlan = plan;
		return this;
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		return scalarPlan == null
				? NativeBooleanFilter.super.capabilities()
				: NativePredicateCapabilities.scalar(scalarPlan);
	}

	final int slot;
	final long constant;
	final boolean constantOnLeft;
	/**
	 * Applied as written, with the slot as left operand; constantOnLeft flips the operand order at
	 * evaluation time rather than rewriting the operator.
	 */
	final Compare.CompareOp op;
	final boolean strict;
	final Predicate<BindingSet> fallback;
	final LmdbNativeValueCodec codec;
	final LmdbNativeValueCodec.DecodedValue constantDecoded;
	/**
	 * Null unless the constant is an ordered inline integer store id or decodes to a numeric value
	 * with an exact long form; a non-null value enables the integer fast path in nativeDecision.
	 */
	final Long constantIntegerValue;
	/**
	 * False only when a synthetic source reports the constant as synthetic; id equality against
	 * row ids is attempted only when this is true.
	 */
	final boolean constantStoreId;
	/**
	 * When set, the unbound marker -1 is rejected before any other check; the short constructors
	 * default it to true.
	 */
	final boolean checkBound;

	/**
	 * Created by the field initializer, so the forks, which call the private constructor, never
	 * share a cache with this instance.
	 */
	final KeyedMatches memo = new KeyedMatches(1, 512).withVerdicts();

	CachedCompareFilter(NativeLmdbQuerySource source, int slot, long constant, boolean constantOnLeft,
			Compare.CompareOp op, boolean strict, Predicate<BindingSet> fallback) {
		this(source, slot, constant, constantOnLeft, op, strict, fallback, true);
	}

	/**
	 * Synthetic constants are decoded through the source's lazy value rather than the codec, and
	 * are marked as not being store ids.
	 */
	CachedCompareFilter(NativeLmdbQuerySource source, int slot, long constant, boolean constantOnLeft,
			Compare.CompareOp op, boolean strict, Predicate<BindingSet> fallback, boolean checkBound) {
		this(slot, constant, constantOnLeft, op, strict, fallback, source.nativeValueCodec(),
				decodeConstant(source, constant), isStoreId(source, constant), checkBound);
	}

	CachedCompareFilter(int slot, long constant, boolean constantOnLeft, Compare.CompareOp op,
			boolean strict, Predicate<BindingSet> fallback, LmdbNativeValueCodec codec) {
		this(slot, constant, constantOnLeft, op, strict, fallback, codec, true);
	}

	/**
	 * Without a source, the constant is always treated as a store id, and a null codec leaves it
	 * undecoded, which sends non-fast-path rows to the fallback.
	 */
	CachedCompareFilter(int slot, long constant, boolean constantOnLeft, Compare.CompareOp op,
			boolean strict, Predicate<BindingSet> fallback, LmdbNativeValueCodec codec, boolean checkBound) {
		this(slot, constant, constantOnLeft, op, strict, fallback, codec,
				codec == null ? null : codec.decode(constant),
				true, checkBound);
	}

	private CachedCompareFilter(int slot, long constant, boolean constantOnLeft, Compare.CompareOp op,
			boolean strict, Predicate<BindingSet> fallback, LmdbNativeValueCodec codec,
			LmdbNativeValueCodec.DecodedValue constantDecoded, boolean constantStoreId, boolean checkBound) {
		this.slot = slot;
		this.constant = constant;
		this.constantOnLeft = constantOnLeft;
		this.op = op;
		this.strict = strict;
		this.fallback = fallback;
		this.codec = codec;
		this.constantDecoded = constantDecoded;
		this.constantIntegerValue = exactIntegerValue(constant, constantDecoded, constantStoreId);
		this.constantStoreId = constantStoreId;
		this.checkBound = checkBound;
	}

	private static LmdbNativeValueCodec.DecodedValue decodeConstant(NativeLmdbQuerySource source, long id) {
		// A synthetic id whose lazy value is null decodes to ERROR, which later makes
		// nativeDecision defer to the fallback predicate.
		if (source instanceof SyntheticValueSource synthetic && synthetic.synthetic(id)) {
			Value value = source.lazyValue(id);
			return value == null
					? LmdbNativeValueCodec.DecodedValue.ERROR
					: LmdbNativeValueCodec.fromValue(value);
		}
		return source.nativeValueCodec().decode(id);
	}

	private static boolean isStoreId(NativeLmdbQuerySource source, long id) {
		return !(source instanceof SyntheticValueSource synthetic && synthetic.synthetic(id));
	}

	/**
	 * Returns the constant's exact long value if one exists: an ordered inline integer id yields
	 * its value directly; otherwise a decoded numeric with no floating value and a decimal such as
	 * 42 yields 42, while 2.5 or a value beyond the long range makes longValueExact throw and
	 * yields null.
	 */
	private static Long exactIntegerValue(long constantId, LmdbNativeValueCodec.DecodedValue decoded,
			boolean constantStoreId) {
		if (constantStoreId && ValueIds.isOrderedInteger(constantId)) {
			return ValueIds.orderedIntegerValue(constantId);
		}
		if (decoded != null && !decoded.error() && decoded.numeric() && decoded.floatingValue() == null
				&& decoded.decimalValue() != null) {
			try {
				return decoded.decimalValue().longValueExact();
			} catch (ArithmeticException ignored) {
				return null;
			}
		}
		return null;
	}

	@Override
	public boolean parallelWorkerForkable() {
		return true;
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker() {
		return new CachedCompareFilter(slot, constant, constantOnLeft, op, strict, fallback, codec,
				constantDecoded, constantStoreId, checkBound).plannedBy(scalarPlan);
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
		// A null return means this filter cannot be forked for that worker context.
		if (context == null) {
			return null;
		}
		LmdbNativeValueCodec workerCodec = context.codec() == null
				? context.source().nativeValueCodec()
				: context.codec();
		if (workerCodec == null) {
			return null;
		}
		return new CachedCompareFilter(slot, constant, constantOnLeft, op, strict, fallback, workerCodec,
				constantDecoded, constantStoreId, checkBound).plannedBy(scalarPlan);
	}

	@Override
	public boolean accept(RowState row) {
		long id = row.slots[slot];
		Boolean decision = nativeDecision(id, row);
		return decision != null ? decision : fallbackDecision(id, row);
	}

	@Override
	public int selectBatch(NativeBatch batch, int[] sel, int n, RowState scratch) {
		int acceptedCount = 0;
		// Batch slots are stored column by column, so this slot's column starts at slot *
		// capacity; with capacity 1024 and slot 2, physical row 5 is read from index 2053.
		int columnOffset = slot * batch.capacity;
		for (int i = 0; i < n; i++) {
			int physicalRow = sel[i];
			long id = batch.slots[columnOffset + physicalRow];
			// The scratch row is filled with the physical row's slots only when the fallback must
			// decide, so the native path costs just the one column read.
			Boolean decision = nativeDecision(id, scratch);
			if (decision == null) {
				batch.copyToRow(physicalRow, scratch.slots);
				scratch.recomputeBoundMask();
				decision = fallbackDecision(id, scratch);
			}
			if (decision) {
				// Compacts the selection in place; acceptedCount never exceeds i, so no unread
				// entry is overwritten.
				sel[acceptedCount++] = physicalRow;
			}
		}
		return acceptedCount;
	}

	@Override
	public long batchReadMask() {
		// Only the compared slot is read from the batch; the fallback copies the whole row before evaluating.
		return 1L << slot;
	}

	/**
	 * The native verdict for {@code id}, or {@code null} when the row fallback must decide. An unbound id is rejected
	 * when {@link #checkBound} is set; verdicts for ids that are not runtime-scoped are memoised.
	 */
	private Boolean nativeDecision(long id, RowState row) {
		if (checkBound && id == -1L) {
			return false;
		}
		NativeTermAuthority authority = row.termAuthority();
		// Without a term authority every id is treated as a store id.
		NativeIdKind idKind = authority == null ? NativeIdKind.STORE : authority.kind(id);
		boolean stableAcrossEvaluations = idKind != NativeIdKind.RUNTIME;
		// Id identity decides EQ/NE only when both the row id and the constant are store ids that
		// safeResourceId accepts; other equal-looking values fall through to value comparison.
		if (constantStoreId && idKind == NativeIdKind.STORE
				&& (op == Compare.CompareOp.EQ || op == Compare.CompareOp.NE)
				&& LmdbNativeAggregateCompiler.safeResourceId(id)
				&& LmdbNativeAggregateCompiler.safeResourceId(constant)) {
			boolean equal = id == constant;
			return op == Compare.CompareOp.EQ ? equal : !equal;
		}
		if (constantIntegerValue != null && idKind == NativeIdKind.STORE
				&& ValueIds.isOrderedInteger(id)) {
			int cmp = Long.compare(ValueIds.orderedIntegerValue(id), constantIntegerValue);
			// Negation restores the written order: for 5 < ?x with ?x = 7, Long.compare(7, 5) is
			// 1, negated to -1, so LT accepts.
			if (constantOnLeft) {
				cmp = -cmp;
			}
			return switch (op) {
			case LT -> cmp < 0;
			case LE -> cmp <= 0;
			case GT -> cmp > 0;
			case GE -> cmp >= 0;
			case EQ -> cmp == 0;
			case NE -> cmp != 0;
			};
		}
		// Looked up only after the two id-only shortcuts, which are cheaper than a memo probe.
		if (stableAcrossEvaluations) {
			Boolean cached = memo.memoGet(id);
			if (cached != null) {
				return cached;
			}
		}
		if (codec == null || constantDecoded == null || constantDecoded.error()) {
			return null;
		}
		// Store ids are decoded by the codec with the slot's position mask; other ids are resolved
		// through the term authority, and a missing value becomes ERROR.
		LmdbNativeValueCodec.DecodedValue value = idKind == NativeIdKind.STORE
				? codec.decode(id, row.positionMask(slot))
				: decodeAuthoritative(authority, id);
		Boolean result = constantOnLeft
				? LmdbNativeExpressionCompiler.compareAsBoolean(constantDecoded, value, op, strict)
				: LmdbNativeExpressionCompiler.compareAsBoolean(value, constantDecoded, op, strict);
		// An undecidable comparison is not memoised, so the fallback sees it and memoises its own
		// verdict instead.
		if (result == null) {
			return null;
		}
		if (stableAcrossEvaluations) {
			memo.memoPut(id, result);
		}
		return result;
	}

	/**
	 * The row-based fallback of {@link #accept(RowState)}/{@link #selectBatch}: evaluates the fallback predicate and
	 * memoises the verdict unless the id is runtime-scoped.
	 */
	private boolean fallbackDecision(long id, RowState fallbackRow) {
		// The memo is keyed by id alone, so this verdict is reused for every later row carrying
		// the same non-runtime id.
		boolean result = fallback.test(fallbackRow.view);
		NativeTermAuthority authority = fallbackRow.termAuthority();
		if (authority == null || authority.kind(id) != NativeIdKind.RUNTIME) {
			memo.memoPut(id, result);
		}
		return result;
	}

	private static LmdbNativeValueCodec.DecodedValue decodeAuthoritative(NativeTermAuthority authority,
			long id) {
		Value value = authority == null ? null : authority.valueOf(id);
		return value == null
				? LmdbNativeValueCodec.DecodedValue.ERROR
				: LmdbNativeValueCodec.fromValue(value);
	}

}

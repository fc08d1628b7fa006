/*
 * Keeps the running results of one group's aggregates (COUNT, SUM, AVG, MIN, MAX, SAMPLE,
 * GROUP_CONCAT and custom ones), with every per-aggregate array indexed by the aggregate's
 * position in specs. Rows enter through add, addProjected, addWeighted or addExternal. For each
 * row, the distinct channels are prepared first so that addOne can skip values a channel has
 * already seen. Instances built by bounded or externalMembership keep membership, sums, extremes
 * and concatenations in native bounded structures, which closeExternal must release. Partition
 * states are combined with mergeFrom, and deferred DISTINCT SUM/AVG results are rebuilt by
 * finishDistinctValueAggregate once all rows are in.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.util.MathUtil;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateCollector;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/** Arrays of per-aggregate state. */
@Experimental
final class AggState {
	/**
	 * Shared empty arrays used when there are no distinct channels, so states without DISTINCT
	 * allocate nothing for channels.
	 */
	private static final LongHashSet[] NO_DISTINCT_SETS = new LongHashSet[0];
	private static final boolean[] NO_CHANNEL_FLAGS = new boolean[0];
	private static final long[] NO_CHANNEL_IDS = new long[0];
	final AggregateSpec[] specs;
	final AggContext ctx;
	/**
	 * Per-aggregate counters for COUNT and for row-slot aggregates; a hash-channel DISTINCT COUNT
	 * reads its set size instead, through count.
	 */
	final long[] counts;
	final AggregateDistinctChannels distinctChannels;
	/**
	 * One heap hash set per HASH channel; entries stay null for other modes and for bounded
	 * membership.
	 */
	final LongHashSet[] channelSets;
	/**
	 * Whether the current row's channel value was new; written by prepareDistinctChannel and read
	 * by addOne for the same row.
	 */
	final boolean[] channelFresh;
	/**
	 * Used by the MONOTONIC and CONSTANT_ONCE channel modes to remember whether, and which, id was
	 * seen last.
	 */
	final boolean[] channelInitialized;
	final long[] channelLastIds;
	/**
	 * Per-aggregate alias of the set of the aggregate's channel; several aggregates can share one
	 * set.
	 */
	final LongHashSet[] distinctSets;
	/**
	 * Heap running sums for both SUM and AVG; AVG divides later by avgCounts.
	 */
	Literal[] sums;
	long[] avgCounts;
	Value[] extremes;
	/**
	 * Id of the current MIN/MAX/SAMPLE value, starting at -1, so addExtreme can skip an id it
	 * already holds without decoding it.
	 */
	long[] extremeIds;
	/**
	 * Sticky per-aggregate flag: once a non-numeric input is seen, SUM/AVG ignore every later
	 * input for that aggregate.
	 */
	boolean[] typeErrors;
	StringBuilder[] concats;
	NativeBoundedConcat[] externalConcats;
	NativeBoundedDistinct[] boundedChannels;
	NativeBoundedDistinct[] boundedRows;
	NativeBoundedReducerValues boundedValues;
	/**
	 * Used when only the lexical length of GROUP_CONCAT is demanded: code-point length and item
	 * count replace the text itself.
	 */
	long[] concatLengths;
	long[] concatItems;
	/**
	 * Per-aggregate trackers of whole-row slot tuples for DISTINCT aggregates that have rowSlots.
	 */
	NativeDistinctTracker[] rowDistinct;
	AggregateCollector[] customCollectors;
	Predicate<?>[] customPredicates;

	/**
	 * Builds heap-only state, with no external or bounded membership.
	 */
	AggState(AggregateSpec[] specs, int expectedDistinctSize, AggContext ctx,
			AggregateDistinctChannels distinctChannels) {
		this(specs, expectedDistinctSize, ctx, distinctChannels, false);
	}

	private AggState(AggregateSpec[] specs, int expectedDistinctSize, AggContext ctx,
			AggregateDistinctChannels distinctChannels, boolean externalMembership) {
		this(specs, expectedDistinctSize, ctx, distinctChannels, externalMembership, false);
	}

	/**
	 * externalMembership suppresses the row-distinct trackers; boundedMembership suppresses both
	 * the heap HASH sets and those trackers, because bounded() installs native replacements.
	 */
	private AggState(AggregateSpec[] specs, int expectedDistinctSize, AggContext ctx,
			AggregateDistinctChannels distinctChannels, boolean externalMembership, boolean boundedMembership) {
		this.specs = specs;
		this.ctx = ctx;
		this.counts = new long[specs.length];
		this.distinctChannels = distinctChannels;
		int channelCount = distinctChannels.channelCount();
		this.channelSets = channelCount == 0 ? NO_DISTINCT_SETS : new LongHashSet[channelCount];
		this.channelFresh = channelCount == 0 ? NO_CHANNEL_FLAGS : new boolean[channelCount];
		this.channelInitialized = channelCount == 0 ? NO_CHANNEL_FLAGS : new boolean[channelCount];
		this.channelLastIds = channelCount == 0 ? NO_CHANNEL_IDS : new long[channelCount];
		this.distinctSets = channelCount == 0 ? NO_DISTINCT_SETS : new LongHashSet[specs.length];
		for (int channel = 0; channel < distinctChannels.channelCount(); channel++) {
			if (!boundedMembership && distinctChannels.modes[channel] == NativeDistinctChannelMode.HASH) {
				channelSets[channel] = new LongHashSet(expectedDistinctSize, ctx.termAuthority);
			}
		}

		boolean anyValueTyped = false;
		boolean anyConcat = false;
		boolean anySummary = false;
		for (int i = 0; i < specs.length; i++) {
			AggKind kind = specs[i].kind;
			int channel = distinctChannels.specChannels[i];
			// A negative channel means the aggregate is not filtered by a distinct channel.
			if (channel >= 0) {
				distinctSets[i] = channelSets[channel];
			}
			// A single non-COUNT aggregate allocates every value array (sums, averages, extremes,
			// errors) for all positions.
			if (kind != AggKind.COUNT) {
				anyValueTyped = true;
			}
			if (kind == AggKind.GROUP_CONCAT) {
				anyConcat = true;
				anySummary |= specs[i].resultDemand == NativeAggregateResultDemand.LEXICAL_LENGTH;
			}
			if (!externalMembership && !boundedMembership && specs[i].distinct && specs[i].rowSlots != null) {
				if (rowDistinct == null) {
					rowDistinct = new NativeDistinctTracker[specs.length];
				}
				// The term authority is passed only when the value source is a
				// SyntheticValueSource; otherwise it is null.
				rowDistinct[i] = new NativeDistinctTracker(specs[i].rowSlots,
						ctx.source instanceof SyntheticValueSource
								? ((SyntheticValueSource) ctx.source).authority()
								: null);
			}
			if (specs[i].custom != null) {
				if (customCollectors == null) {
					customCollectors = new AggregateCollector[specs.length];
					customPredicates = new Predicate<?>[specs.length];
				}
				// Each state gets its own collector and predicate, so partitions never share
				// custom accumulation.
				customCollectors[i] = specs[i].custom.collectorSupplier.get();
				customPredicates[i] = specs[i].custom.newPredicate();
			}
		}
		if (anyConcat) {
			concats = new StringBuilder[specs.length];
		}
		if (anySummary) {
			concatLengths = new long[specs.length];
			concatItems = new long[specs.length];
		}
		if (anyValueTyped) {
			sums = new Literal[specs.length];
			avgCounts = new long[specs.length];
			extremes = new Value[specs.length];
			extremeIds = new long[specs.length];
			// Before any extreme is recorded, the -1 fill keeps extremeIds from matching the
			// incoming id, so the first value always gets decoded.
			Arrays.fill(extremeIds, -1);
			typeErrors = new boolean[specs.length];
		}
	}

	/**
	 * Builds state with zero channels and every spec channel set to -1, so no channel filtering
	 * applies and count always reads counts.
	 */
	static AggState externalMembership(AggregateSpec[] specs, AggContext context) {
		int[] channels = new int[specs.length];
		Arrays.fill(channels, -1);
		return new AggState(specs, 0, context, new AggregateDistinctChannels(channels, new int[0], new long[0],
				new NativeDistinctChannelMode[0]), true);
	}

	/**
	 * Same as the two-argument form, with native storage for values and full-text concatenations
	 * added.
	 */
	static AggState externalMembership(AggregateSpec[] specs, AggContext context,
			NativeCancellationToken cancellation, LmdbQueryMemoryManager.QueryLedger ledger) {
		AggState result = externalMembership(specs, context);
		return boundedConcatenations(result, cancellation, ledger);
	}

	/**
	 * Native distinct sets replace the heap sets for HASH channels and for DISTINCT row-slot
	 * aggregates. If any native allocation fails, closeExternal releases those already made before
	 * the failure is rethrown.
	 */
	static AggState bounded(AggregateSpec[] specs, int expectedDistinctSize, AggContext context,
			AggregateDistinctChannels channels, NativeCancellationToken cancellation,
			LmdbQueryMemoryManager.QueryLedger ledger) {
		AggState result = new AggState(specs, 0, context, channels, false, true);
		try {
			for (int channel = 0; channel < channels.channelCount(); channel++) {
				if (channels.modes[channel] == NativeDistinctChannelMode.HASH) {
					if (result.boundedChannels == null) {
						result.boundedChannels = new NativeBoundedDistinct[channels.channelCount()];
					}
					result.boundedChannels[channel] = new NativeBoundedDistinct(context, null, cancellation, ledger);
				}
			}
			for (int index = 0; index < specs.length; index++) {
				if (specs[index].distinct && specs[index].rowSlots != null) {
					if (result.boundedRows == null) {
						result.boundedRows = new NativeBoundedDistinct[specs.length];
					}
					result.boundedRows[index] = new NativeBoundedDistinct(context, specs[index].rowSlots, cancellation,
							ledger);
				}
			}
			return boundedConcatenations(result, cancellation, ledger);
		} catch (Throwable failure) {
			NativeContextClosingIteration.throwFailure(
					KernelRuntime.closeResource(result::closeExternal, failure));
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * Allocates one shared NativeBoundedReducerValues of 2*n slots when any aggregate is SUM, AVG,
	 * MIN, MAX or SAMPLE: sums at 0..n-1, extremes at n..2n-1. For specs [COUNT, SUM, MAX], the
	 * sum lives at slot 1 and the max at slot 5. FULL_VALUE GROUP_CONCATs get a native
	 * concatenation each.
	 */
	private static AggState boundedConcatenations(AggState result, NativeCancellationToken cancellation,
			LmdbQueryMemoryManager.QueryLedger ledger) {
		AggregateSpec[] specs = result.specs;
		try {
			for (int index = 0; index < specs.length; index++) {
				AggKind kind = specs[index].kind;
				if (kind != AggKind.COUNT && kind != AggKind.GROUP_CONCAT && kind != AggKind.CUSTOM
						&& result.boundedValues == null) {
					result.boundedValues = new NativeBoundedReducerValues(2 * specs.length, result.ctx, cancellation,
							ledger);
				}
				if (specs[index].kind == AggKind.GROUP_CONCAT
						&& specs[index].resultDemand == NativeAggregateResultDemand.FULL_VALUE) {
					if (result.externalConcats == null) {
						result.externalConcats = new NativeBoundedConcat[specs.length];
					}
					result.externalConcats[index] = new NativeBoundedConcat(result.ctx, specs[index], cancellation,
							ledger);
				}
			}
			return result;
		} catch (Throwable failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(result::closeExternal, failure));
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * Decoded values held by the bounded store are released after every contribution, even when
	 * the contribution throws.
	 */
	void addExternal(int index, long value, long weight) {
		try {
			addExternalValue(index, value, weight);
		} finally {
			releaseDecodedValues();
		}
	}

	/**
	 * Weight-1 SUM and AVG take the unweighted paths and skip the multiplication; every other case
	 * goes through addWeighted, except native full-text concatenations, which take the weight
	 * directly.
	 */
	private void addExternalValue(int index, long value, long weight) {
		if (weight <= 0 || specs[index].custom != null) {
			throw new IllegalArgumentException("Invalid external reducer contribution");
		}
		if (specs[index].kind == AggKind.GROUP_CONCAT && externalConcats != null
				&& externalConcats[index] != null) {
			externalConcats[index].add(value, weight);
		} else if (weight == 1 && specs[index].kind == AggKind.SUM) {
			addSum(index, value);
		} else if (weight == 1 && specs[index].kind == AggKind.AVG) {
			addAvg(index, value);
		} else {
			addWeighted(index, value, weight);
		}
	}

	/**
	 * The native concatenation wins when present; with nothing appended the result is the empty
	 * string.
	 */
	String concatValue(int index) {
		return externalConcats != null && externalConcats[index] != null
				? externalConcats[index].materialize() : (concats != null && concats[index] != null
						? concats[index].toString() : "");
	}

	/**
	 * Null means nothing has been summed yet, or that this state holds no value arrays.
	 */
	Literal sumValue(int index) {
		return boundedValues == null ? (sums == null ? null : sums[index]) : (Literal) boundedValues.get(index);
	}

	private void setSumValue(int index, Literal value) {
		if (boundedValues == null) {
			sums[index] = value;
		} else {
			boundedValues.set(index, value);
		}
	}

	/**
	 * With bounded storage, extremes live at offset specs.length within the shared store.
	 */
	Value extremeValue(int index) {
		return boundedValues == null ? (extremes == null ? null : extremes[index])
				: boundedValues.get(specs.length + index);
	}

	void setExtremeValue(int index, Value value) {
		if (boundedValues == null) {
			extremes[index] = value;
		} else {
			boundedValues.set(specs.length + index, value);
		}
	}

	private void releaseDecodedValues() {
		if (boundedValues != null) {
			boundedValues.releaseDecoded();
		}
	}

	/**
	 * Tries to close each native resource, passing the running failure through closeResource so
	 * one failed close does not stop the rest, then throws the combined failure. The fields are
	 * nulled so a second call does not touch them again.
	 */
	void closeExternal() {
		Throwable failure = null;
		if (boundedChannels != null) {
			for (NativeBoundedDistinct membership : boundedChannels) {
				failure = KernelRuntime.closeResource(membership, failure);
			}
			boundedChannels = null;
		}
		if (boundedRows != null) {
			for (NativeBoundedDistinct membership : boundedRows) {
				failure = KernelRuntime.closeResource(membership, failure);
			}
			boundedRows = null;
		}
		failure = KernelRuntime.closeResource(boundedValues, failure);
		boundedValues = null;
		if (externalConcats != null) {
			for (NativeBoundedConcat concat : externalConcats) {
				failure = KernelRuntime.closeResource(concat, failure);
			}
			externalConcats = null;
		}
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	/** One physical row's contribution. */
	void add(RowState row) {
		// Every channel is prepared before any aggregate runs, so all aggregates sharing a channel
		// see the same freshness for this row.
		try {
			for (int channel = 0; channel < distinctChannels.channelCount(); channel++) {
				prepareDistinctChannel(channel, row);
			}
			for (int i = 0; i < specs.length; i++) {
				addOne(i, row);
			}
		} finally {
			releaseDecodedValues();
		}
	}

	/**
	 * Only order-insensitive, single-value aggregates are allowed here. DISTINCT ones are added
	 * once, letting channel freshness decide; the others take the whole weight at once.
	 */
	void addProjected(RowState row, long weight, int[] indices, int[] membershipChannels) {
		if (weight <= 0) {
			throw new IllegalArgumentException("Nonpositive marginal contribution");
		}
		for (int channel : membershipChannels) {
			prepareDistinctChannel(channel, row);
		}
		for (int i : indices) {
			AggregateSpec spec = specs[i];
			if (spec.rowSlots != null || spec.custom != null || spec.kind == AggKind.GROUP_CONCAT
					|| spec.kind == AggKind.SAMPLE) {
				throw new IllegalArgumentException("Order-sensitive or full-row aggregate in a marginal projection");
			}
			if (spec.hasInput(row)) {
				if (spec.distinct) {
					addOne(i, row);
				} else {
					addWeighted(i, spec.value(row), weight);
				}
			}
		}
	}

	/**
	 * The channel value comes from the row slot, or from the channel constant when the slot index
	 * is negative. Ids -1 and 0 are treated as absent and are never fresh.
	 */
	private void prepareDistinctChannel(int channel, RowState row) {
		long value = distinctChannels.slots[channel] >= 0
				? row.slots[distinctChannels.slots[channel]]
				: distinctChannels.constants[channel];
		if (value == -1L || value == 0) {
			channelFresh[channel] = false;
			return;
		}
		// HASH is fresh when the set did not already hold the id. MONOTONIC is fresh when the id
		// differs from the previous row's: ids 5, 5, 7 give fresh, not fresh, fresh. CONSTANT_ONCE
		// is fresh only on the first row with a value.
		channelFresh[channel] = switch (distinctChannels.modes[channel]) {
		case HASH -> boundedChannels != null && boundedChannels[channel] != null
				? boundedChannels[channel].add(value)
				: channelSets[channel].add(value);
		case MONOTONIC -> {
			boolean fresh = !channelInitialized[channel] || !sameRdfTerm(channelLastIds[channel], value);
			channelInitialized[channel] = true;
			channelLastIds[channel] = value;
			yield fresh;
		}
		case CONSTANT_ONCE -> {
			boolean fresh = !channelInitialized[channel];
			channelInitialized[channel] = true;
			yield fresh;
		}
		};
	}

	/**
	 * Row-slot aggregates count whole rows: always when not DISTINCT, otherwise only when the
	 * tracker reports the slot tuple as new.
	 */
	private void addOne(int i, RowState row) {
		if (specs[i].rowSlots != null) {
			if (!specs[i].distinct
					|| (boundedRows != null && boundedRows[i] != null
							? boundedRows[i].add(row.slots) : rowDistinct[i].add(row.slots))) {
				counts[i]++;
			}
			return;
		}
		if (specs[i].custom != null) {
			if (ctx.encounterOrderChanging) {
				throw EncounterOrderFallback.customAggregateOrder();
			}
			specs[i].custom.process(row.view, customPredicates[i], customCollectors[i], ctx);
			return;
		}
		long value = specs[i].value(row);
		// A wildcard COUNT counts rows even when the id is absent; every other aggregate skips ids
		// -1 and 0.
		if (!specs[i].isWildcardCount()) {
			if (value == -1L || value == 0) {
				return;
			}
		}
		int channel = distinctChannels.specChannels[i];
		// A value already seen on this aggregate's channel contributes nothing.
		if (channel >= 0 && !channelFresh[channel]) {
			return;
		}
		switch (specs[i].kind) {
		case COUNT:
			counts[i]++;
			break;
		case SUM:
			// Deferred DISTINCT SUM/AVG accumulate nothing per row; finishDistinctValueAggregate
			// replays the channel set instead.
			if (!deferredDistinctValueAggregate(i)) {
				addSum(i, value);
			}
			break;
		case AVG:
			if (!deferredDistinctValueAggregate(i)) {
				addAvg(i, value);
			}
			break;
		case MIN:
			addExtreme(i, value, true);
			break;
		case MAX:
			addExtreme(i, value, false);
			break;
		case SAMPLE:
			// SAMPLE keeps the first value it decodes and ignores the rest.
			if (extremeValue(i) == null) {
				setExtremeValue(i, ctx.value(value, specs[i].positionMask));
			}
			break;
		case GROUP_CONCAT:
			// The length summary is taken before the order check because length does not depend on
			// encounter order.
			if (specs[i].resultDemand == NativeAggregateResultDemand.LEXICAL_LENGTH) {
				addConcatSummary(i, value, 1);
				break;
			}
			if (ctx.encounterOrderChanging) {
				throw EncounterOrderFallback.groupConcatOrder();
			}
			if (externalConcats != null && externalConcats[i] != null) {
				externalConcats[i].add(value, 1);
				break;
			}
			Value concatValue = ctx.value(value, specs[i].positionMask);
			if (concatValue != null) {
				// The first item starts the builder without a separator; each later one is
				// preceded by the separator.
				if (concats[i] == null) {
					concats[i] = new StringBuilder();
				} else {
					concats[i].append(specs[i].separator);
				}
				concats[i].append(concatValue.stringValue());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Two ids count as the same term when equal, or when the term authority, if there is one, says
	 * they are.
	 */
	private boolean sameRdfTerm(long left, long right) {
		return left == right
				|| (ctx.termAuthority != null && ctx.termAuthority.sameRdfTerm(left, right));
	}

	/**
	 * A value that is not a numeric literal sets the sticky error instead of changing the sum.
	 */
	void addSum(int i, long id) {
		if (typeErrors[i]) {
			return;
		}
		Literal literal = numericLiteral(ctx, id, specs[i].positionMask);
		if (literal == null) {
			typeErrors[i] = true;
			return;
		}
		setSumValue(i, addNumeric(sumValue(i), literal));
	}

	static Literal numericLiteral(AggContext context, long id) {
		return numericLiteral(context, id, 0);
	}

	/**
	 * Returns null for non-literals and for literals whose datatype is not a numeric XSD type.
	 */
	static Literal numericLiteral(AggContext context, long id, int positionMask) {
		Value value = context.value(id, positionMask);
		if (!value.isLiteral()) {
			return null;
		}
		Literal literal = (Literal) value;
		CoreDatatype.XSD coreDatatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
		if (coreDatatype == null || !coreDatatype.isNumericDatatype()) {
			return null;
		}
		context.preserveFloatingEncounterOrder(literal);
		return literal;
	}

	/**
	 * A null running sum starts from integer zero.
	 */
	static Literal addNumeric(Literal sum, Literal literal) {
		return MathUtil.compute(sum == null ? AggContext.INTEGER_ZERO : sum, literal, MathExpr.MathOp.PLUS);
	}

	/**
	 * Adds {@code row} once, then applies {@code weight - 1} further copies per aggregate.
	 */
	void add(RowState row, long weight) {
		// The first copy goes through the normal path, so distinct channels, samples and extremes
		// see the value once; only the remaining weight-1 copies are applied below. With weight 3,
		// a COUNT gets 1 from add and then 2 more.
		add(row); // first copy
		if (weight <= 1) {
			return;
		}
		long extra = weight - 1;
		for (int i = 0; i < specs.length; i++) {
			if (specs[i].custom != null) {
				throw EncounterOrderFallback.customAggregateOrder();
			}
			if (specs[i].rowSlots != null) {
				if (!specs[i].distinct) {
					counts[i] = FactorizedTail.addCounts(counts[i], extra);
				}
				continue;
			}
			long value = specs[i].value(row);
			if (!specs[i].isWildcardCount() && (value == -1L || value == 0)) {
				continue;
			}
			// Channel-filtered aggregates skip extra copies, since a repeated value is never fresh
			// again.
			if (distinctChannels.specChannels[i] >= 0) {
				continue;
			}
			switch (specs[i].kind) {
			case COUNT:
				counts[i] = FactorizedTail.addCounts(counts[i], extra);
				break;
			case SUM:
				if (!deferredDistinctValueAggregate(i)) {
					addSumWeighted(i, value, extra);
				}
				break;
			case AVG:
				if (!deferredDistinctValueAggregate(i)) {
					addAvgWeighted(i, value, extra);
				}
				break;
			case GROUP_CONCAT:
				if (specs[i].resultDemand == NativeAggregateResultDemand.LEXICAL_LENGTH) {
					addConcatSummary(i, value, extra);
				} else {
					appendConcatCopies(i, value, extra);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Contribution for a mathematical bag of {@code weight} equal input values.
	 */
	void addWeighted(int i, long id, long weight) {
		// MIN, MAX and SAMPLE ignore weight, because repeated copies cannot change them.
		switch (specs[i].kind) {

			case COUNT:
				counts[i] = FactorizedTail.addCounts(counts[i], weight);
				break;
			case SUM:
				addSumWeighted(i, id, weight);
				break;
			case AVG:
				addAvgWeighted(i, id, weight);
				break;
			case MIN:
				addExtreme(i, id, true);
				break;
			case MAX:
				addExtreme(i, id, false);
				break;
			case SAMPLE:
				if (extremeValue(i) == null) {
					setExtremeValue(i, ctx.value(id, specs[i].positionMask));
				}
				break;
			case GROUP_CONCAT:
				if (specs[i].resultDemand == NativeAggregateResultDemand.LEXICAL_LENGTH) {
					addConcatSummary(i, id, weight);
				} else {
					if (ctx.encounterOrderChanging) {
						throw EncounterOrderFallback.groupConcatOrder();
					}
					appendConcatCopies(i, id, weight);
				}
				break;
			case CUSTOM:
				throw EncounterOrderFallback.customAggregateOrder();
			}
	}

	/**
	 * Reports whether repeating this value would change the result. That holds only for
	 * weight-sensitive reducers with a present input, and for SUM/AVG only when the value is a
	 * numeric literal.
	 */
	static boolean observesWeight(AggregateSpec spec, AggContext context, long id) {
		if (!spec.reducer.weightSensitive) {
			return false;
		}
		if (!spec.isWildcardCount() && (id == -1L || id == 0)) {
			return false;
		}
		if (spec.kind == AggKind.SUM || spec.kind == AggKind.AVG) {
			Value value = context.value(id, spec.positionMask);
			if (!(value instanceof Literal literal)) {
				return false;
			}
			CoreDatatype.XSD type = literal.getCoreDatatype().asXSDDatatypeOrNull();
			if (type == null || !type.isNumericDatatype()) {
				return false;
			}
			context.preserveFloatingEncounterOrder(literal);
		}
		return true;
	}

	/**
	 * Worked example, separator of one code point: empty state plus "ab" ×3 gives 2 separators and
	 * length 3*2+2=8; adding "c" ×1 then adds 1+1 for a total of 10. Overflow throws
	 * ArithmeticException.
	 */
	private void addConcatSummary(int index, long id, long copies) {
		if (copies <= 0) {
			return;
		}
		Value value = ctx.value(id, specs[index].positionMask);
		if (value == null) {
			return;
		}
		String text = value.stringValue();
		long length = text.codePointCount(0, text.length());
		long separators = concatItems[index] == 0 ? copies - 1 : copies;
		long additional = Math.addExact(Math.multiplyExact(copies, length),
				Math.multiplyExact(separators, specs[index].separatorCodePoints));
		long totalLength = Math.addExact(concatLengths[index], additional);
		long totalItems = Math.addExact(concatItems[index], copies);
		concatLengths[index] = totalLength;
		concatItems[index] = totalItems;
	}

	/**
	 * DISTINCT recomputes the summary from the channel set, which mergeFrom has already merged.
	 * Long.MIN_VALUE marks empty table slots, so its membership comes from containsEmptySentinel.
	 */
	private void mergeConcatSummary(int index, AggState other, NativeCancellationToken cancellation) {
		if (specs[index].distinct) {
			concatLengths[index] = 0;
			concatItems[index] = 0;
			LongHashSet values = channelSets[distinctChannels.specChannels[index]];
			if (values.containsEmptySentinel) {
				addConcatSummary(index, Long.MIN_VALUE, 1);
			}
			int tick = 0;
			for (long id : values.table) {
				cancellation.poll(tick++);
				if (id != Long.MIN_VALUE) {
					addConcatSummary(index, id, 1);
				}
			}
		} else if (other.concatItems[index] != 0) {
			// One separator joins the two halves only when this side already has items: 5 code
			// points and 2 items, plus 3 and 1, with separator 1, gives 9 and 3.
			long separator = concatItems[index] == 0 ? 0 : specs[index].separatorCodePoints;
			long length = Math.addExact(Math.addExact(
					concatLengths[index], other.concatLengths[index]), separator);
			long items = Math.addExact(concatItems[index], other.concatItems[index]);
			concatLengths[index] = length;
			concatItems[index] = items;
		}
	}

	/**
	 * Checks that the total still fits a Java string before appending anything. Example: an empty
	 * builder with "x" ×3 and separator "," gives additional 3+2=5 and the text "x,x,x".
	 */
	private void appendConcatCopies(int index, long id, long copies) {
		if (copies <= 0) {
			return;
		}
		if (externalConcats != null && externalConcats[index] != null) {
			externalConcats[index].add(id, copies);
			return;
		}
		Value value = ctx.value(id, specs[index].positionMask);
		if (value == null) {
			return;
		}
		String text = value.stringValue();
		String separator = String.valueOf(specs[index].separator);
		StringBuilder result = concats[index];
		long separators = result == null ? copies - 1 : copies;
		long additional;
		try {
			additional = Math.addExact(Math.multiplyExact(copies, text.length()),
					Math.multiplyExact(separators, separator.length()));
		} catch (ArithmeticException tooLong) {
			throw new QueryEvaluationException("GROUP_CONCAT exceeds the JVM string length", tooLong);
		}
		if (additional > Integer.MAX_VALUE - (result == null ? 0 : result.length())) {
			throw new QueryEvaluationException("GROUP_CONCAT exceeds the JVM string length");
		}
		// The first copy of a fresh builder has no separator, so one fewer separated copy remains
		// for the loop.
		if (result == null) {
			result = (concats[index] = new StringBuilder());
			result.append(text);
			copies--;
		}
		if (additional == 0) {
			return;
		}
		for (long copy = 0; copy < copies; copy++) {
			ctx.cancellation.poll((int) copy);
			result.append(separator).append(text);
		}
	}

	/**
	 * Adds literal × weight in one step: 2.5 with weight 4 adds 10.0.
	 */
	private void addSumWeighted(int i, long id, long weight) {
		if (typeErrors[i]) {
			return;
		}
		Value v = ctx.value(id, specs[i].positionMask);
		if (!v.isLiteral()) {
			typeErrors[i] = true;
			return;
		}
		Literal literal = (Literal) v;
		CoreDatatype.XSD coreDatatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
		if (coreDatatype != null && coreDatatype.isNumericDatatype()) {
			ctx.preserveFloatingEncounterOrder(literal);
			Literal current = sumValue(i);
			Literal sum = current == null ? AggContext.INTEGER_ZERO : current;
			setSumValue(i, MathUtil.compute(sum, weightedTerm(literal, weight), MathExpr.MathOp.PLUS));
		}
		else {
			typeErrors[i] = true;
		}
	}

	/**
	 * Same as addAvg, but the value is multiplied by weight and avgCounts grows by weight.
	 */
	private void addAvgWeighted(int i, long id, long weight) {
		if (typeErrors[i]) {
			return;
		}
		Value v = ctx.value(id, specs[i].positionMask);
		if (v.isLiteral()) {
			Literal literal = (Literal) v;
			CoreDatatype.XSD coreDatatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
			if (coreDatatype != null && coreDatatype.isNumericDatatype()) {
				ctx.preserveFloatingEncounterOrder(literal);
				Literal current = sumValue(i);
				Literal sum = current == null ? AggContext.INTEGER_ZERO : current;
				setSumValue(i, MathUtil.compute(sum, weightedTerm(literal, weight), MathExpr.MathOp.PLUS));
			}
			else {
				typeErrors[i] = true;
			}
			avgCounts[i] = FactorizedTail.addCounts(avgCounts[i], weight);
		}
		else {
			typeErrors[i] = true;
		}
	}

	/**
	 * Weight 1 returns the literal unchanged and skips an extra computation.
	 */
	private static Literal weightedTerm(Literal literal, long weight) {
		if (weight == 1) {
			return literal;
		}
		return MathUtil.compute(literal, AggContext.integerLiteral(weight), MathExpr.MathOp.MULTIPLY);
	}

	/**
	 * Every literal input raises avgCounts, even when it then sets the type error.
	 */
	void addAvg(int i, long id) {
		if (typeErrors[i]) {
			return;
		}
		Value v = ctx.value(id, specs[i].positionMask);
		if (v.isLiteral()) {
			Literal literal = (Literal) v;
			CoreDatatype.XSD coreDatatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
			if (coreDatatype != null && coreDatatype.isNumericDatatype()) {
				ctx.preserveFloatingEncounterOrder(literal);
				Literal current = sumValue(i);
				Literal sum = current == null ? AggContext.INTEGER_ZERO : current;
				setSumValue(i, MathUtil.compute(sum, literal, MathExpr.MathOp.PLUS));
			}
			else {
				typeErrors[i] = true;
			}
			avgCounts[i] += 1;
		}
		else {
			typeErrors[i] = true;
		}
	}

	/**
	 * An id equal to the current extreme's returns before decoding. Ties keep the current value,
	 * because only a strict comparison replaces it.
	 */
	void addExtreme(int i, long id, boolean min) {
		if (extremeIds[i] == id) {
			return;
		}
		Value v = ctx.value(id, specs[i].positionMask);
		Value current = extremeValue(i);
		if (current == null) {
			setExtremeValue(i, v);
			extremeIds[i] = id;
			return;
		}
		int cmp = ctx.comparator.compare(v, current);
		ctx.preserveExtremaRepresentative(v, current, cmp);
		if (min ? cmp < 0 : cmp > 0) {
			setExtremeValue(i, v);
			extremeIds[i] = id;
		}
	}

	/** DISTINCT COUNT over a hash channel reads the size of that channel's set. */
	long count(int index) {
		// Only HASH channels read a set size; MONOTONIC and CONSTANT_ONCE COUNTs use the counter
		// that addOne raised on fresh values.
		int channel = distinctChannels.specChannels[index];
		return channel >= 0 && distinctChannels.modes[channel] == NativeDistinctChannelMode.HASH
				? (boundedChannels != null && boundedChannels[channel] != null
						? boundedChannels[channel].size() : channelSets[channel].size()) : counts[index];
	}

	/**
	 * Does nothing unless this aggregate was deferred.
	 */
	void finishDistinctValueAggregate(int index) {
		if (deferredDistinctValueAggregate(index)) {
			finishDistinctValueAggregate(index, ctx.cancellation);
		}
	}

	void finishDistinctValueAggregate(int index, NativeCancellationToken cancellation) {
		if (!deferredDistinctValueAggregate(index)) {
			return;
		}
		try (var phase = NativeExecutionPhaseEvent.start("distinct", cancellation)) {
			finishDistinctValueAggregateUnmeasured(index, cancellation);
			phase.complete();
		}
	}

	/**
	 * Clears the sum, count and error, then replays each distinct id of the channel through addSum
	 * or addAvg. The bounded path iterates the native set instead of the heap table.
	 */
	private void finishDistinctValueAggregateUnmeasured(int index, NativeCancellationToken cancellation) {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		setSumValue(index, null);
		avgCounts[index] = 0;
		typeErrors[index] = false;
		int channel = distinctChannels.specChannels[index];
		if (boundedChannels != null && boundedChannels[channel] != null) {
			boundedChannels[channel].forEachId(id -> addDeferredDistinctValue(index, id));
			return;
		}
		LongHashSet values = channelSets[channel];
		if (values.containsEmptySentinel) {
			addDeferredDistinctValue(index, Long.MIN_VALUE);
		}
		int tick = 0;
		for (long value : values.table) {
			cancellation.poll(tick++);
			LmdbNativeProbeDeadline.poll(tick - 1);
			if (value != Long.MIN_VALUE) {
				addDeferredDistinctValue(index, value);
			}
		}
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
	}

	/**
	 * Deferral needs the context flag, DISTINCT, SUM or AVG, and a distinct channel.
	 */
	boolean deferredDistinctValueAggregate(int index) {
		return ctx != null && ctx.deferDistinctValueAggregates
				&& specs[index].distinct
				&& (specs[index].kind == AggKind.SUM || specs[index].kind == AggKind.AVG)
				&& distinctChannels.specChannels[index] >= 0;
	}

	private void addDeferredDistinctValue(int index, long value) {
		if (specs[index].kind == AggKind.SUM) {
			addSum(index, value);
		} else {
			addAvg(index, value);
		}
	}

	/** Merge another partition's state into this one. */
	void mergeFrom(AggState other) {
		mergeFrom(other, ctx.cancellation);
	}

	/**
	 * Bounded membership cannot be merged here, so a parallel-decline exception is thrown. Channel
	 * sets are merged before any aggregate so that distinct summaries read the combined
	 * membership.
	 */
	void mergeFrom(AggState other, NativeCancellationToken cancellation) {
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		if (boundedChannels != null || boundedRows != null
				|| other.boundedChannels != null || other.boundedRows != null) {
			throw new LmdbNativeKernelPartitions.ParallelKernelDecline(
					"bounded-sequential-membership-requires-event-merge");
		}
		for (int channel = 0; channel < channelSets.length; channel++) {
			cancellation.poll(channel);
			LmdbNativeProbeDeadline.poll(channel);
			if (channelSets[channel] != null) {
				channelSets[channel].addAll(other.channelSets[channel], cancellation);
			}
		}
		for (int i = 0; i < specs.length; i++) {
			cancellation.poll(i);
			LmdbNativeProbeDeadline.poll(i);
			switch (specs[i].kind) {
			case COUNT:
				// Channel-filtered COUNTs are not summed, because hash-channel DISTINCT counts
				// come from the merged set sizes.
				if (distinctChannels.specChannels[i] < 0) {
					counts[i] = FactorizedTail.addCounts(counts[i], other.counts[i]);
				}
				break;
			case SUM:
				if (!deferredDistinctValueAggregate(i)) {
					mergeSum(i, other);
				}
				break;
			case AVG:
				if (!deferredDistinctValueAggregate(i)) {
					mergeSum(i, other);
					if (avgCounts != null && other.avgCounts != null) {
						avgCounts[i] = FactorizedTail.addCounts(avgCounts[i], other.avgCounts[i]);
					}
				}
				break;
			case MIN:
				mergeExtreme(i, other, true);
				break;
			case MAX:
				mergeExtreme(i, other, false);
				break;
			case SAMPLE:
				// SAMPLE takes the other side's value only when this side has none.
				if (extremeValue(i) == null && other.extremes != null) {
					setExtremeValue(i, other.extremeValue(i));
					extremeIds[i] = other.extremeIds[i];
				}
				break;
			case GROUP_CONCAT:
				if (specs[i].resultDemand == NativeAggregateResultDemand.LEXICAL_LENGTH) {
					mergeConcatSummary(i, other, cancellation);
				} else {
					// Full-text GROUP_CONCAT and custom aggregates depend on encounter order, so
					// merging them throws a fallback.
					throw EncounterOrderFallback.groupConcatOrder();
				}
				break;
			case CUSTOM:
				throw EncounterOrderFallback.customAggregateOrder();
			}
		}
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
	}

	/**
	 * An error on either side makes the merged SUM/AVG errored. A null on either side keeps the
	 * other side's sum.
	 */
	private void mergeSum(int i, AggState other) {
		Literal otherSum = other.sumValue(i);
		if (otherSum != null) {
			ctx.preserveFloatingEncounterOrder(otherSum);
		}
		if (other.typeErrors != null && other.typeErrors[i]) {
			typeErrors[i] = true;
		}
		if (typeErrors[i]) {
			return;
		}
		if (otherSum == null) {
			return;
		}
		Literal current = sumValue(i);
		setSumValue(i, current == null ? otherSum : MathUtil.compute(current, otherSum, MathExpr.MathOp.PLUS));
	}

	/**
	 * On a tie the value on this side stays, matching addExtreme.
	 */
	private void mergeExtreme(int i, AggState other, boolean min) {
		Value otherExtreme = other.extremeValue(i);
		if (otherExtreme == null) {
			return;
		}
		Value current = extremeValue(i);
		if (current == null) {
			setExtremeValue(i, otherExtreme);
			extremeIds[i] = other.extremeIds[i];
			return;
		}
		int cmp = ctx.comparator.compare(otherExtreme, current);
		ctx.preserveExtremaRepresentative(otherExtreme, current, cmp);
		if (min ? cmp < 0 : cmp > 0) {
			setExtremeValue(i, otherExtreme);
			extremeIds[i] = other.extremeIds[i];
		}
	}
}

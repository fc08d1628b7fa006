/*
 * Builds cost estimates for each candidate strategy of a grouped-aggregate evaluation and records
 * them as JSON runtime telemetry. The constructor captures facts about the owning group iteration
 * and row once: described inputs, distinct-aggregate count, full GROUP_CONCAT demand and retained
 * record width. Each `attach` call prices one strategy proposal through `physicalQuote`, stamps
 * the result onto the proposal as complete or incomplete work, then appends a JSON entry to the
 * telemetry buffer and/or the snapshot list. `describe` recursively turns slot plans into `Input`
 * records of row bounds and inherited costs. `withoutOwnedTotals` drops exact facts for every
 * feature whose totals this class changes.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.rdf4j.query.algebra.TupleExpr;

final class NativeAggregateCostQuotes {
	/**
	 * Runtime metric key used both by `attach` and by `Snapshot.publish`; each write replaces the
	 * whole JSON array.
	 */
	static final String METRIC = "nativeAggregateCostQuotesEstimated";
	private final TupleExpr target;
	private final NativeGroupIteration owner;
	private final RowState row;
	/**
	 * `input` describes `owner.arg` and `dependencyInput` describes the term-domain input under
	 * the row's bound mask. Either is null when `describe` cannot describe its plan, and
	 * `dependencyInput` is also null without a domain.
	 */
	private final Input input, dependencyInput;
	private final NativeTermDomainPlan domain;
	/**
	 * `projectedDomain` suppresses the term-domain sort cost. `ordinaryRows` lets the "nestedLoop"
	 * strategy be priced even without an aggregate plan. `fullConcat` marks a GROUP_CONCAT that
	 * demands its full value.
	 */
	private final boolean projectedDomain, ordinaryRows, fullConcat;
	private final int distinctChannels;
	/**
	 * True when group slots, a DISTINCT aggregate or a full GROUP_CONCAT force groups to be
	 * retained; this gates the spill-sort cost.
	 */
	private final boolean retainedGroups;
	/**
	 * Eight bytes per slot, per domain dependency and for four extra words; for example 6 slots
	 * and 2 dependencies give 8 * (6 + 2 + 4) = 96.
	 */
	private final long recordBytes;
	/**
	 * JSON array that is opened with "[" and never closed in place; each publish appends ']' to a
	 * copy. Null when publishing or telemetry is off.
	 */
	private final StringBuilder telemetry;
	private final List<SnapshotRow> snapshotRows;

	/**
	 * One recorded quote: display tag, the physical estimate (null when none was built) and the
	 * estimate actually attached.
	 */
	private record SnapshotRow(String strategy, NativePhysicalWorkQuote physical, NativePhysicalWorkQuote estimate) {}

	record Snapshot(List<SnapshotRow> rows, long capturedAtMillis, String forcedTag) {
		/**
		 * Copies the list so that later `attach` calls adding to the quoter's live list do not
		 * change a taken snapshot.
		 */
		Snapshot { rows = List.copyOf(rows); }

		/**
		 * Rebuilds the entire array from the frozen rows, independent of any telemetry buffer, and
		 * overwrites the metric.
		 */
		void publish(TupleExpr target) {
			StringBuilder json = new StringBuilder("[");
			for (SnapshotRow row : rows) {
				appendQuote(json, row.strategy(), row.physical(), row.estimate());
			}
			LmdbNativeExplain.setRuntimeMetric(target, METRIC, json.append(']').toString());
		}

		List<String> strategies() { return rows.stream().map(SnapshotRow::strategy).toList(); }

		/**
		 * With no forced tag every strategy may run; otherwise the strategy must match one of the
		 * options the forced tag expands to.
		 */
		boolean canAttempt(String strategy) {
			return forcedTag == null || LmdbNativeForceableStrategies.options(forcedTag).stream()
					.anyMatch(requested -> LmdbNativeForceableStrategies.matches(requested, strategy));
		}
	}

	/**
	 * Returns null when snapshot rows are not being collected, i.e. preview and telemetry are both
	 * off.
	 */
	Snapshot snapshot(String forcedTag) {
		return snapshotRows == null ? null : new Snapshot(snapshotRows, System.currentTimeMillis(), forcedTag);
	}

	NativeAggregateCostQuotes(NativeGroupIteration owner, RowState row) { this(owner, row, null); }

	/**
	 * Passing a shared buffer lets several quoters append into one JSON array.
	 */
	NativeAggregateCostQuotes(NativeGroupIteration owner, RowState row, StringBuilder sharedTelemetry) {
		this(owner, row, sharedTelemetry, true);
	}

	/**
	 * `publish` false suppresses only the telemetry buffer; snapshot rows can still be collected.
	 */
	NativeAggregateCostQuotes(
			NativeGroupIteration owner,
			RowState row,
			StringBuilder sharedTelemetry,
			boolean publish) {
		this.owner = owner;
		this.row = row;
		this.target = owner.explainTarget;
		this.domain = owner.termDomain;
		this.input = describe(owner.arg, row, row.boundMask());
		this.dependencyInput = domain == null ? null : describe(domain.input, row, row.boundMask());
		this.projectedDomain = domain != null && domain.streamsDependencyPrefix(row, row.boundMask());
		// True when encounter order is required, replay is not safe, or factor algebra is
		// disabled.
		this.ordinaryRows = row.encounterOrderRequired
				|| !SlotPlan.encounterOrderReplaySafe(owner.arg)
				|| !LmdbNativeFactorAlgebra.enabled();
		int distinct = 0;
		boolean fullConcat = false;
		for (AggregateSpec aggregate : owner.aggregates) {
			if (aggregate.distinct) {
				distinct++;
			}
			// Any one GROUP_CONCAT with FULL_VALUE demand is enough to set the flag.
			fullConcat |= aggregate.kind == AggKind.GROUP_CONCAT
					&& aggregate.resultDemand == NativeAggregateResultDemand.FULL_VALUE;
		}
		this.distinctChannels = distinct;
		this.fullConcat = fullConcat;
		this.retainedGroups = owner.groupSlots.length != 0 || distinct != 0 || fullConcat;
		this.recordBytes = 8L * (row.slots.length
				+ (domain == null ? 0 : domain.dependencies.length) + 4L);
		// A shared buffer is reused only when publishing is on; a fresh one starts with "[", so
		// `appendQuote` inserts commas only after the first entry.
		this.telemetry = publish && target != null && target.isRuntimeTelemetryEnabled()
				? (sharedTelemetry == null ? new StringBuilder("[") : sharedTelemetry) : null;
		// `&&` binds tighter than `||`: rows are collected when preview is active, or when a
		// target exists and has telemetry enabled.
		this.snapshotRows = LmdbNativeStrategyPreview.active()
				|| target != null && target.isRuntimeTelemetryEnabled() ? new ArrayList<>() : null;
	}

	<T> LmdbNativeStrategyProposal<T> attach(LmdbNativeStrategyProposal<T> proposal) {
		return attach(proposal, proposal.tag);
	}

	<T> LmdbNativeStrategyProposal<T> attach(LmdbNativeStrategyProposal<T> proposal, String displayTag) {
		// With no typed quote, the direct timing quote stands in as a placeholder, and
		// `physicalQuote` is told so that it does not inherit the placeholder's missing proof.
		NativePhysicalWorkQuote legacy = proposal.typedQuote();
		NativeAggregatePhysicalPlan actual = proposal.aggregatePhysicalPlan();
		// The opening event is reported before pricing, so it is observed even when no physical
		// quote results.
		proposal.observeAggregateOpening(NativeAggregateExecutionEvent.describe(owner, displayTag, actual));
		PhysicalQuote quoted = physicalQuote(proposal.tag,
				legacy == null ? proposal.directTimingQuote() : legacy, actual, legacy == null);
		NativePhysicalWorkQuote physical = quoted == null ? null : quoted.estimate();
		// Only producer-backed quotes carry a cold anchor.
		if (quoted != null && quoted.coldAnchor() != null) {
			proposal.withColdAnchor(quoted.coldAnchor());
		}
		// Falls back to the legacy quote when no physical estimate was built.
		NativePhysicalWorkQuote estimate = physical == null ? legacy : physical;
		String representation = physicalRepresentation(actual);
		if (representation != null && estimate == null) {
			estimate = proposal.directTimingQuote();
		}
		// The proposal's quote is replaced only when a physical estimate or a physical
		// representation exists; otherwise it keeps its own quote.
		if (physical != null || representation != null) {
			if (estimate.workEvidence().isComplete()) {
				proposal.withPhysicalQuote(estimate);
			} else {
				proposal.withIncompletePhysicalWork(estimate, estimate.workEvidence().missingProof());
			}
		}
		if (telemetry != null || snapshotRows != null) {
			if (snapshotRows != null) {
				snapshotRows.add(new SnapshotRow(displayTag, physical, estimate));
			}
			if (telemetry != null) {
				appendQuote(telemetry, displayTag, physical, estimate);
				// Appends ']' to a copy, so the buffer stays open for the next strategy's entry.
				LmdbNativeExplain.setRuntimeMetric(target, METRIC, telemetry.toString() + ']');
			}
		}
		return proposal;
	}

	private static void appendQuote(
			StringBuilder json,
			String strategy,
			NativePhysicalWorkQuote physical,
			NativePhysicalWorkQuote estimate) {
		// Length above one means something besides the opening "[" is already present.
		if (json.length() > 1) {
			json.append(',');
		}
		json.append("{\"kind\":\"ESTIMATED\",\"strategy\":");
		string(json, strategy);
		// The total is reported only when the physical estimate's evidence is complete; otherwise
		// `physicalFeaturesKnown` is false and `total` is null.
		LmdbNativeCostVector total = physical == null || !physical.workEvidence().isComplete()
				? null : physical.total();
		json.append(",\"physicalFeaturesKnown\":").append(total != null)
				.append(",\"total\":");
		if (total == null) {
			json.append("null");
		} else {
			vector(json, total);
		}
		json.append(",\"workEvidenceComplete\":").append(estimate != null && estimate.workEvidence().isComplete());
		json.append(",\"partialEstimate\":");
		// `partialEstimate` carries the estimate's total only when its evidence is incomplete.
		if (estimate == null || estimate.workEvidence().isComplete()) {
			json.append("null");
		} else {
			vector(json, estimate.total());
		}
		json.append(",\"missingWorkProof\":");
		String missing = estimate == null ? null : estimate.workEvidence().missingProof();
		if (missing == null) {
			json.append("null");
		} else {
			string(json, missing);
		}
		json.append('}');
	}

	/**
	 * Returns null when inputs need no physical cells, every aggregate demands FULL_VALUE and
	 * there is no plan; `attach` uses only whether the result is null. Example: demands FULL_VALUE
	 * and X with no plan give ";aggregateCells=FULL_VALUE/X;physicalInputs=false".
	 */
	private String physicalRepresentation(NativeAggregatePhysicalPlan actual) {
		boolean summaryInputs = SlotPlan.requiresPhysicalCells(owner.arg);
		boolean summaryResults = false;
		StringBuilder demands = new StringBuilder(";aggregateCells=");
		for (AggregateSpec aggregate : owner.aggregates) {
			// A trailing '=' means no demand has been written yet, so no separator is needed.
			if (demands.charAt(demands.length() - 1) != '=') {
				demands.append('/');
			}
			demands.append(aggregate.resultDemand);
			summaryResults |= aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE;
		}
		if (actual != null) {
			demands.append(";inputGrain=")
					.append(actual.producer() == null ? "ROWS" : "PRODUCER")
					.append(";retention=")
					.append(actual.retention() == null ? "UNKNOWN" : (Object) actual.retention())
					.append(";producer=")
					.append(actual.properties());
		}
		return !summaryInputs && !summaryResults && actual == null
				? null : demands.append(";physicalInputs=").append(summaryInputs).toString();
	}

	/**
	 * Same pricing as `attach`, but never treats the legacy quote as a placeholder and drops the
	 * cold anchor.
	 */
	NativePhysicalWorkQuote physical(
			String strategy,
			NativePhysicalWorkQuote legacy,
			NativeAggregatePhysicalPlan actual) {
		PhysicalQuote quote = physicalQuote(strategy, legacy, actual, false);
		return quote == null ? null : quote.estimate();
	}

	private record PhysicalQuote(
			NativePhysicalWorkQuote estimate,
			NativeAggregatePhysicalPlan.ColdAnchor coldAnchor) {}

	/**
	 * Returns null without a legacy quote, or when there is no domain, ordinary-row or plan basis
	 * and no full GROUP_CONCAT. Otherwise it sums one OPEN, the input's work, producer extras,
	 * term-domain work, sort or spill work, group, distinct and decode updates, and output
	 * materialization.
	 */
	private PhysicalQuote physicalQuote(
			String strategy,
			NativePhysicalWorkQuote legacy,
			NativeAggregatePhysicalPlan actual,
			boolean legacyIsDirectTimingPlaceholder) {
		if (legacy == null) {
			return null;
		}
		boolean dependency = "termDomain".equals(strategy) && domain != null;
		boolean ordinary = "nestedLoop".equals(strategy) && ordinaryRows;
		// An indexed count needs a plan to be priced; without one the legacy numbers are kept but
		// marked incomplete.
		if ("indexedCount".equals(strategy) && actual == null) {
			return incomplete(legacy,
					"The indexed-count proposal has no source-bound typed metadata-operation quote");
		}
		if (!dependency && !ordinary && actual == null) {
			return fullConcat ? incomplete(legacy,
					"FULL GROUP_CONCAT has no additional text-materialization work proof") : null;
		}
		NativeAggregatePhysicalPlan.Work producerWork = actual != null && actual.producer() != null
				? actual.producer().quote(row) : null;
		// A producer that exists but returns no work leaves its grain unproved, so the quote is
		// marked incomplete.
		if (actual != null && actual.producer() != null && producerWork == null) {
			return incomplete(legacy,
					"The selected producer did not certify its input grain and reducer/storage work");
		}
		// Input priority: the producer's own input, then the plan's input, then the domain input
		// for term-domain, then the owner's input.
		Input description = producerWork != null ? producerWork.input()
				: actual != null ? describe(actual.input(), row, row.boundMask())
				: dependency ? dependencyInput : input;
		if (description == null) {
			return incomplete(legacy, "The selected input has no complete physical work description");
		}
		double rows = description.rows;
		LmdbNativeCostVector.Builder total = LmdbNativeCostVector.builder()
				.add(LmdbNativeCostVector.Feature.OPEN, 1.0);
		description.addTo(total);
		if (producerWork != null) {
			total.add(producerWork.extra());
		}
		// Term-domain work is at least one interpreted row whenever any row is possible; other
		// strategies use the low row bound.
		double minimum = dependency ? (description.lowRows > 0.0 ? 1.0 : 0.0) : description.lowRows;
		if (dependency) {
			total.add(LmdbNativeCostVector.Feature.INTERPRETED_ROW, minimum,
					multiply(rows, domain.recipes.length),
					LmdbNativeCostVector.upperMultiply(description.highRows, domain.recipes.length));
			total.add(LmdbNativeCostVectors.repeated(
					NativeScalarCosts.additionalCopies(domain.recipes),
					rows, new LmdbNativeWork.RowBounds(0.0, description.highRows)));
			total.add(LmdbNativeCostVector.Feature.DECODED_ROW, 0.0, multiply(rows, domain.dependencies.length),
					LmdbNativeCostVector.upperMultiply(description.highRows, domain.dependencies.length));
			// Sorting is charged only when the domain does not already stream its dependency
			// prefix. Example: 1000 high rows of 96 bytes against a 4096-byte arena make 24 runs
			// and ceil(log2 24) = 5 merge passes, so high = 7 * n log2 n.
			if (!projectedDomain) {
				double comparisons = sortComparisons(rows);
				double maximumComparisons = upperSortComparisons(description.highRows);
				long arenaBytes = Math.max(4096L, NativeCountGroupStore.configuredMaxBytes() / 2L);
				double runs = Math.max(1.0, Math.ceil(LmdbNativeCostVector.upperMultiply(
						description.highRows, recordBytes) / arenaBytes));
				double mergePasses = Math.ceil(Math.log(runs) / Math.log(2.0));
				total.add(LmdbNativeCostVector.Feature.SORT_N_LOG2_N, 0.0,
						multiply(2.0, comparisons),
						LmdbNativeCostVector.upperMultiply(2.0 + mergePasses, maximumComparisons));
			}
		}
		boolean streaming = actual != null
				&& actual.retention() == NativeAggregatePhysicalPlan.Retention.STREAMING;
		boolean events = actual != null
				&& actual.retention() == NativeAggregatePhysicalPlan.Retention.BOUNDED_EVENTS;
		// Each row can emit up to one event per aggregate plus one. Expected work is two sorts of
		// the maximum events plus one sort of the rows. An event is 2 words per group slot, 5
		// words and the widest distinct row-slot set (at least 1), e.g. 2*2+5+3 = 12 words.
		if (events) {
			double minimumEvents = description.lowRows;
			double maximumEvents = multiply(rows, owner.aggregates.length + 1.0);
			double maximumEventsHigh = LmdbNativeCostVector.upperMultiply(
					description.highRows, owner.aggregates.length + 1.0);
			double minimumSort = sortComparisons(minimumEvents);
			double maximumSort = sortComparisons(maximumEvents);
			double maximumSortHigh = upperSortComparisons(maximumEventsHigh);
			long eventWidth = 2L * owner.groupSlots.length + 5L;
			int membershipWidth = 1;
			for (AggregateSpec aggregate : owner.aggregates) {
				if (aggregate.distinct && aggregate.rowSlots != null) {
					membershipWidth = Math.max(membershipWidth, aggregate.rowSlots.length);
				}
			}
			eventWidth += membershipWidth;
			long arenaBytes = Math.max(4096L, NativeCountGroupStore.configuredMaxBytes() / 3L);
			double runs = Math.max(1.0, Math.ceil(LmdbNativeCostVector.upperMultiply(
					maximumEventsHigh, 8.0 * eventWidth) / arenaBytes));
			double passes = Math.ceil(Math.log(runs) / Math.log(2.0));
			double expected = add(multiply(2.0, maximumSort), sortComparisons(rows));
			total.add(LmdbNativeCostVector.Feature.SORT_N_LOG2_N, Math.min(minimumSort, expected),
					expected, LmdbNativeCostVector.upperMultiply(1.0 + passes,
					LmdbNativeCostVector.upperAdd(
					LmdbNativeCostVector.upperMultiply(2.0, maximumSortHigh),
					upperSortComparisons(description.highRows))));
		} else if (retainedGroups && !streaming && (actual == null
				|| actual.retention() != NativeAggregatePhysicalPlan.Retention.RESIDENT_STATE)) {
			// A finite retained-row figure from the producer caps the rows that must be sorted.
			double retainedRows = producerWork != null && Double.isFinite(producerWork.retainedRows())
					? Math.min(rows, producerWork.retainedRows()) : rows;
			double comparisons = sortComparisons(retainedRows);
			double maximumRetained = producerWork != null && Double.isFinite(producerWork.retainedRows())
					? Math.min(description.highRows, producerWork.retainedRows()) : description.highRows;
			double maximumComparisons = upperSortComparisons(maximumRetained);
			long arenaBytes = Math.max(4096L, NativeCountGroupStore.configuredMaxBytes());
			double runs = Math.max(1.0, Math.ceil(multiply(retainedRows, recordBytes) / arenaBytes));
			double maximumRuns = Math.max(1.0, Math.ceil(LmdbNativeCostVector.upperMultiply(
					maximumRetained, recordBytes) / arenaBytes));
			double passes = Math.ceil(Math.log(maximumRuns) / Math.log(2.0));
			total.add(LmdbNativeCostVector.Feature.SORT_N_LOG2_N, 0.0, runs > 1.0 ? comparisons : 0.0,
					LmdbNativeCostVector.upperMultiply(1.0 + passes, maximumComparisons));
		}
		total.add(LmdbNativeCostVector.Feature.GROUP_UPDATE, minimum, rows,
				description.highRows);
		if (distinctChannels != 0) {
			total.add(LmdbNativeCostVector.Feature.DISTINCT_UPDATE, 0.0, multiply(rows, distinctChannels),
					LmdbNativeCostVector.upperMultiply(description.highRows, distinctChannels));
		}
		// Every non-COUNT aggregate decodes one value per row.
		long valueReads = 0L;
		for (AggregateSpec aggregate : owner.aggregates) {
			if (aggregate.kind != AggKind.COUNT) {
				valueReads++;
			}
		}
		total.add(LmdbNativeCostVector.Feature.DECODED_ROW, 0.0, multiply(rows, valueReads),
				LmdbNativeCostVector.upperMultiply(description.highRows, valueReads));
		// Without group slots exactly one row is expected, with low 1 unless a HAVING could drop
		// it; with grouping, up to `highRows` rows and low 0.
		double outputHigh = owner.groupSlots.length == 0 ? 1.0 : description.highRows;
		double outputExpected = owner.groupSlots.length == 0 ? 1.0 : Math.min(rows, outputHigh);
		double outputLow = owner.groupSlots.length == 0 && owner.havingCondition == null ? 1.0 : 0.0;
		total.add(LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION, outputLow, outputExpected, outputHigh);
		LmdbNativeCostVector operations = total.build();
		NativePhysicalWorkEvidence evidence = description.workEvidence();
		long changed = 0L;
		LmdbNativeCostVector inputOperations = description.operations();
		// Any feature whose totals differ from the input's own operations can no longer claim the
		// input's exact counts, so its bit is removed.
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			if (operations.low(feature) != inputOperations.low(feature)
					|| operations.expected(feature) != inputOperations.expected(feature)
					|| operations.high(feature) != inputOperations.high(feature)) {
				changed |= NativePhysicalWorkEvidence.bit(feature);
			}
		}
		evidence = withoutOwnedTotals(evidence, changed);
		// Missing proof from a direct-timing placeholder is not inherited.
		if (!legacyIsDirectTimingPlaceholder && !legacy.workEvidence().isComplete()) {
			evidence = evidence.withMissingProof(legacy.workEvidence().missingProof());
		}
		if (actual != null && actual.retention() == null) {
			evidence = evidence.withMissingProof(
					"The selected recipe has unknown reducer/storage work");
		}
		// Text work is flagged only when at least one row is possible.
		if (fullConcat && description.highRows > 0.0) {
			evidence = evidence.withMissingProof(
					"FULL GROUP_CONCAT additional text materialization/copy work is unproved");
		}
		NativePhysicalWorkQuote estimate = NativePhysicalWorkQuote.of(LmdbNativeCostVector.builder()
				.add(LmdbNativeCostVector.Feature.OPEN, 1.0).build(), operations, outputExpected, evidence);
		// Output high is 0 only for a grouped query whose input can produce no rows; the quote is
		// then marked as proven empty.
		if (outputHigh == 0.0) {
			estimate = new NativePhysicalWorkQuote(estimate.quote().withProvenEmptyOutput(),
					estimate.workEvidence());
		}
		NativeAggregatePhysicalPlan.ColdAnchor anchor = producerWork == null ? null
				: actual.producer().coldAnchor(row, producerWork);
		return new PhysicalQuote(estimate, anchor);
	}

	/**
	 * Keeps the partial quote's numbers and adds the reason to its evidence.
	 */
	private static PhysicalQuote incomplete(NativePhysicalWorkQuote partial, String reason) {
		return new PhysicalQuote(
				partial.withWorkEvidence(partial.workEvidence().withMissingProof(reason)), null);
	}

	/**
	 * Both sort helpers return 0 for at most one row; 8 rows give 8 * log2 8 = 24 comparisons.
	 */
	private static double upperSortComparisons(double rows) {
		return rows <= 1.0 ? 0.0 : LmdbNativeCostVector.upperMultiply(rows, Math.log(rows) / Math.log(2.0));
	}

	private static double sortComparisons(double rows) {
		return rows <= 1.0 ? 0.0 : multiply(rows, Math.log(rows) / Math.log(2.0));
	}

	/**
	 * Returns null for any plan whose work cannot be described. Transfers unwrap, subqueries
	 * describe themselves, Singleton and Empty give exact 1 or 0 rows, and composites are profiled
	 * but marked incomplete.
	 */
	static Input describe(SlotPlan plan, RowState row, long boundMask) {
		if (plan instanceof NativeLogicalResultTransferPlan transfer) {
			return describe(transfer.input, row, boundMask);
		}
		if (plan instanceof NativeSubqueryPlan subquery) {
			return subquery.physicalInput();
		}
		if (plan instanceof PatternPlan pattern) {
			double rows = pattern.estimateForBoundMask(boundMask, row.source);
			LmdbNativeWork.RowBounds bounds = LmdbNativeCostVectors.rowBounds(pattern, row, boundMask);
			// The bounds are widened to contain the estimate, so low <= rows <= high holds.
			return finite(rows) ? new Input(rows, 0, 0, 0, 0, Math.min(rows, bounds.low()),
					Math.max(rows, bounds.high()), LmdbNativeCostVectors.pattern(pattern, row, boundMask)) : null;
		}
		if (plan instanceof ValuesPlan values) {
			LmdbNativeWork.RowBounds bounds = LmdbNativeCostVectors.rowBounds(values, row, boundMask);
			return new Input(values.rows.length, 0, 0, 0, 0, bounds.low(), bounds.high(),
					LmdbNativeCostVector.zero());
		}
		if (plan instanceof SingletonPlan || plan instanceof EmptyPlan) {
			return new Input(plan instanceof SingletonPlan ? 1.0 : 0.0, 0, 0, 0, 0);
		}
		if (plan instanceof ExtensionPlan extension) {
			Input child = describe(extension.arg, row, boundMask);
			if (child == null) {
				return null;
			}
			for (CopyBinding copy : extension.copies) {
				long dependencies = copy.keyReadMask();
				// Gives up when a copy's key-read mask is negative or its target slot is already
				// bound or produced by the child.
				if (dependencies < 0 || ((boundMask | extension.arg.producedMask()) & (1L << copy.targetSlot)) != 0) {
					return null;
				}
			}
			LmdbNativeCostVector scalar = NativeScalarCosts.forInput(
					NativeScalarCosts.copies(extension.copies), extension.arg, row, boundMask);
			// INTERPRETED_ROW leaves the exact facts when there are copies, and DECODED_ROW leaves
			// them when the scalar cost decodes anything.
			return new Input(child.rows, child.scanned, child.seeks, child.expressions, child.decoded,
					child.lowRows, child.highRows, child.inherited.plus(scalar), withoutOwnedTotals(
							child.workEvidence,
							(extension.copies.length == 0 ? 0L
									: NativePhysicalWorkEvidence.bit(LmdbNativeCostVector.Feature.INTERPRETED_ROW))
									| (scalar.high(LmdbNativeCostVector.Feature.DECODED_ROW) == 0.0 ? 0L
									: NativePhysicalWorkEvidence.bit(LmdbNativeCostVector.Feature.DECODED_ROW))));
		}
		if (plan instanceof JoinPlan || plan instanceof MultiJoinPlan || plan instanceof UnionPlan
				|| plan instanceof FilterPlan || plan instanceof LeftJoinPlan || plan instanceof MinusPlan
				|| plan instanceof LateralPlan || plan instanceof RowDistinctPlan
				|| plan instanceof NativeAliasJoinPlan || plan instanceof NativeAliasJoinMemoPlan) {
			double rows = LmdbNativeCostVectors.rows(plan, row, boundMask);
			if (!finite(rows)) {
				return null;
			}
			LmdbNativeWork.RowBounds bounds = LmdbNativeCostVectors.rowBounds(plan, row, boundMask);
			LmdbNativeCostVector operations = LmdbNativePlanExecutionProfile.profile(
					plan, row, boundMask, LmdbNativePlanExecutionProfile.Mode.SEQUENTIAL);
			return new Input(rows, 0, 0, 0, 0, Math.min(rows, bounds.low()), Math.max(rows, bounds.high()),
					operations, NativePhysicalWorkEvidence.incomplete(
							"Composite input physical grain is not proved"));
		}
		return null;
	}

	/**
	 * Expected rows with low and high bounds, flat counts of scanned rows, seeks, expressions and
	 * decodes, an inherited cost vector, and evidence of how exact these are.
	 */
	record Input(
			double rows,
			double scanned,
			double seeks,
			double expressions,
			double decoded,
			double lowRows,
			double highRows,
			LmdbNativeCostVector inherited,
			NativePhysicalWorkEvidence workEvidence) {
		Input {
			inherited = Objects.requireNonNull(inherited, "inherited");
			workEvidence = Objects.requireNonNull(workEvidence, "workEvidence");
		}
		Input(double rows, double scanned, double seeks, double expressions, double decoded,
				double lowRows, double highRows, LmdbNativeCostVector inherited) {
			this(rows, scanned, seeks, expressions, decoded, lowRows, highRows, inherited,
					NativePhysicalWorkEvidence.complete());
		}
		/**
		 * An exact-count input: both bounds equal `rows`, with no inherited cost and complete
		 * evidence.
		 */
		Input(double rows, double scanned, double seeks, double expressions, double decoded) {
			this(rows, scanned, seeks, expressions, decoded, rows, rows,
					LmdbNativeCostVector.zero());
		}

		/**
		 * Adds `count` interpreted rows for each row across all three bounds, and drops exact
		 * facts for that feature.
		 */
		Input expressions(int count) {
			if (count == 0) {
				return this;
			}
			LmdbNativeCostVector added = LmdbNativeCostVector.bounds(
					LmdbNativeCostVector.Feature.INTERPRETED_ROW,
					multiply(lowRows, count), multiply(rows, count),
					LmdbNativeCostVector.upperMultiply(highRows, count));
			return new Input(rows, scanned, seeks, expressions, decoded, lowRows, highRows,
					inherited.plus(added), withoutOwnedTotals(workEvidence,
							NativePhysicalWorkEvidence.bit(LmdbNativeCostVector.Feature.INTERPRETED_ROW)));
		}

		/**
		 * Expression and decode counts are scaled by low/rows and high/rows; e.g. rows 10, low 5,
		 * high 20 and decoded 30 give 15, 30, 60. Zero rows give zero fractions.
		 */
		void addTo(LmdbNativeCostVector.Builder target) {
			double lowFraction = rows == 0.0 ? 0.0 : lowRows / rows;
			double highFraction = rows == 0.0 ? 0.0 : highRows / rows;
			target.add(inherited)
					.add(LmdbNativeCostVector.Feature.SCANNED_ROW, scanned)
					.add(LmdbNativeCostVector.Feature.INDEX_SEEK, seeks)
					.add(LmdbNativeCostVector.Feature.INTERPRETED_ROW, multiply(expressions, lowFraction),
							expressions, LmdbNativeCostVector.upperMultiply(expressions, highFraction))
					.add(LmdbNativeCostVector.Feature.DECODED_ROW, multiply(decoded, lowFraction), decoded,
							LmdbNativeCostVector.upperMultiply(decoded, highFraction));
		}

		LmdbNativeCostVector operations() {
			LmdbNativeCostVector.Builder operations = LmdbNativeCostVector.builder();
			addTo(operations);
			return operations.build();
		}
	}

	/**
	 * Returns the same evidence when no removed bit is present in either mask; otherwise rebuilds
	 * it, keeping its completeness and missing proof.
	 */
	private static NativePhysicalWorkEvidence withoutOwnedTotals(
			NativePhysicalWorkEvidence evidence, long removed) {
		if (((evidence.fixedFacts().mask() | evidence.fullDrainFacts().mask()) & removed) == 0) {
			return evidence;
		}
		NativePhysicalWorkEvidence.ExactFacts fixed = withoutFacts(
				evidence.fixedFacts(), removed);
		NativePhysicalWorkEvidence.ExactFacts drained = withoutFacts(
				evidence.fullDrainFacts(), removed);
		return evidence.isComplete() ? NativePhysicalWorkEvidence.complete(fixed, drained)
				: NativePhysicalWorkEvidence.incomplete(fixed, drained, evidence.missingProof());
	}

	/**
	 * Keeps only the expected counts of features whose bits survive the removal.
	 */
	private static NativePhysicalWorkEvidence.ExactFacts withoutFacts(
			NativePhysicalWorkEvidence.ExactFacts facts, long removed) {
		long retained = facts.mask() & ~removed;
		LmdbNativeCostVector.Builder counts = LmdbNativeCostVector.builder();
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			if ((retained & NativePhysicalWorkEvidence.bit(feature)) != 0) {
				counts.add(feature, facts.counts().expected(feature));
			}
		}
		return new NativePhysicalWorkEvidence.ExactFacts(retained, counts.build());
	}

	/**
	 * Rejects negative, infinite and NaN estimates.
	 */
	private static boolean finite(double value) { return Double.isFinite(value) && value >= 0.0; }

	/**
	 * Zero short-circuits so that 0 times infinity yields 0 rather than NaN; larger products clamp
	 * to Double.MAX_VALUE.
	 */
	private static double multiply(double left, double right) {
		return left == 0.0 || right == 0.0 ? 0.0 : Math.min(Double.MAX_VALUE, left * right);
	}

	private static double add(double left, double right) {
		return Math.min(Double.MAX_VALUE, left + right);
	}

	/**
	 * Writes one object per feature with low, expected and high; a non-finite high is written as
	 * null.
	 */
	private static void vector(StringBuilder out, LmdbNativeCostVector vector) {
		out.append('{');
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			// A comma is needed unless the buffer ends at the opening brace.
			if (out.charAt(out.length() - 1) != '{') {
				out.append(',');
			}
			string(out, feature.name());
			out.append(":{\"low\":").append(vector.low(feature))
					.append(",\"expected\":").append(vector.expected(feature))
					.append(",\"high\":").append(Double.isFinite(vector.high(feature))
							? Double.toString(vector.high(feature)) : "null").append('}');
		}
		out.append('}');
	}

	private static void string(StringBuilder out, String value) {
		out.append('"');
		for (int index = 0; index < value.length(); index++) {
			char character = value.charAt(index);
			if (character == '"' || character == '\\') {
				out.append('\\').append(character);
			} else if (character < ' ') {
				String hex = Integer.toHexString(character);
				out.append("\\u").append("0".repeat(4 - hex.length())).append(hex);
			} else {
				out.append(character);
			}
		}
		out.append('"');
	}
}

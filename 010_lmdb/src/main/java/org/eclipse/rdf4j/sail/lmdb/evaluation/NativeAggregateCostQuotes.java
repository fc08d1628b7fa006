/*
 * Builds cost quotes for the aggregate strategy proposals offered when one group iteration opens,
 * and records them on the explain target as a JSON array. The constructor derives per-opening
 * facts once from the owner and the row: input descriptions, distinct and concat demands, and the
 * width of a retained record. Each attach call then checks the proposal for dominance by the
 * adjacency aggregate and prices it through physicalQuote, which combines the input description
 * with the aggregate's own grouping, sorting and output work. The resulting estimate is written
 * back onto the proposal and, when enabled, appended to the shared telemetry buffer and to the
 * snapshot rows.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalLong;

import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeCostVector.Feature;

/** Estimated aggregate strategy cost quotes. */
final class NativeAggregateCostQuotes {

	/**
	 * Runtime metric key under which the JSON array of quotes is published, both incrementally by
	 * attach and by Snapshot.publish.
	 */
	static final String METRIC = "nativeAggregateCostQuotesEstimated";

	private final TupleExpr target;
	private final NativeGroupIteration owner;
	private final RowState row;
	/**
	 * Every proposal attached so far, in attach order; dominance proofs and the header-reduction
	 * scan both walk this whole list.
	 */
	private final List<LmdbNativeStrategyProposal<?>> offered = new ArrayList<>();
	/**
	 * The proposal tagged adjacencyAggregate once it has been attached; until then no alternative
	 * can be marked as dominated by it.
	 */
	private LmdbNativeStrategyProposal<?> headerReduction;
	private String catalogReduction;
	/**
	 * Set on the first inspection whose kernel passes the shape checks, so catalogReduction,
	 * possibly null, is then reused for every later wildcard kernel.
	 */
	private boolean inspectedCatalogReduction;
	/**
	 * Describes owner.arg at the row's bound mask; null when the plan shape cannot be described,
	 * which makes physicalQuote report incomplete work.
	 */
	private final Input input;
	private final Input dependencyInput;
	private final NativeTermDomainPlan domain;
	private final boolean projectedDomain;
	/**
	 * When true, the nestedLoop strategy is priced from the ordinary input rows even without a
	 * physical plan.
	 */
	private final boolean ordinaryRows;
	private final int distinctChannels;
	private final boolean retainedGroups;
	private final boolean fullConcat;
	/**
	 * Byte width of one retained record, counted in 8-byte words: one per row slot, one per domain
	 * dependency and 4 more. For example, 3 slots and 2 dependencies give 8 * (3 + 2 + 4) = 72
	 * bytes.
	 */
	private final long recordBytes;
	/**
	 * Open JSON array with no closing bracket, possibly shared with other instances so that their
	 * quotes land in one array; null when this instance does not publish.
	 */
	private final StringBuilder telemetry;
	/**
	 * Collected only when a strategy preview is active or runtime telemetry is on; otherwise null,
	 * and snapshot returns null.
	 */
	private final List<SnapshotRow> snapshotRows;

	private record SnapshotRow(String strategy, LmdbNativeCostEstimate physical,
			LmdbNativeCostEstimate estimate, String dominance,
			LmdbNativeStrategyProposal.ExpectedPlanningPrior expectedPlanningPrior,
			org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelExecution.ExecutionResourceWitness executionResourceWitness) {
	}

	/** Immutable copy of the quoted rows, captured for later publication. */
	record Snapshot(List<SnapshotRow> rows, long capturedAtMillis, String forcedTag) {
		/**
		 * Copies the rows so that quotes attached after the snapshot is taken do not change it.
		 */
		Snapshot {
			rows = List.copyOf(rows);
		}

		/**
		 * Rebuilds the whole array from the captured rows and replaces the metric, so it
		 * overwrites whatever attach published earlier.
		 */
		void publish(TupleExpr target) {
			StringBuilder json = new StringBuilder("[");
			for (SnapshotRow row : rows) {
				appendQuote(json, row.strategy(), row.physical(), row.estimate(), row.dominance(),
						row.expectedPlanningPrior(), row.executionResourceWitness());
			}
			LmdbNativeExplain.setRuntimeMetric(target, METRIC, json.append(']').toString());
		}

		List<String> strategies() {
			return rows.stream().map(SnapshotRow::strategy).toList();
		}

		/**
		 * Without a forced tag every strategy may run; otherwise only strategies whose base tag
		 * equals the forced one may run.
		 */
		boolean canAttempt(String strategy) {
			return forcedTag == null || forcedTag.equals(LmdbNativeStrategyPreference.baseTag(strategy));
		}
	}

	/**
	 * Null when no rows are being collected.
	 */
	Snapshot snapshot(String forcedTag) {
		return snapshotRows == null ? null : new Snapshot(snapshotRows, System.currentTimeMillis(), forcedTag);
	}

	NativeAggregateCostQuotes(NativeGroupIteration owner, RowState row) {
		this(owner, row, null);
	}

	NativeAggregateCostQuotes(NativeGroupIteration owner, RowState row, StringBuilder sharedTelemetry) {
		this(owner, row, sharedTelemetry, true);
	}

	/**
	 * Create per-opening strategy quotes. When {@code publish} is false the telemetry metric is not published by
	 * this instance.
	 */
	NativeAggregateCostQuotes(NativeGroupIteration owner, RowState row, StringBuilder sharedTelemetry,
			boolean publish) {
		this.owner = owner;
		this.row = row;
		target = owner.explainTarget;
		domain = owner.termDomain;
		input = describe(owner.arg, row, row.boundMask());
		dependencyInput = domain == null ? null
				: describe(domain.input, row, row.boundMask());
		projectedDomain = domain != null
				&& domain.streamsDependencyPrefix(row, row.boundMask());
		// Rows must be replayed one by one when encounter order is required, when the argument
		// cannot be replayed safely in encounter order, or when factor algebra is off.
		ordinaryRows = row.encounterOrderRequired || !SlotPlan.encounterOrderReplaySafe(owner.arg)
				|| !LmdbNativeFactorAlgebra.enabled();
		int distinct = 0;
		boolean fullConcat = false;
		for (AggregateSpec aggregate : owner.aggregates) {
			if (aggregate.distinct) {
				distinct++;
			}
			// Only GROUP_CONCAT that demands its full value counts here; summary-only concat
			// demands do not add text-materialization work.
			fullConcat |= aggregate.kind == AggKind.GROUP_CONCAT
					&& aggregate.resultDemand == NativeAggregateResultDemand.FULL_VALUE;
		}
		distinctChannels = distinct;
		this.fullConcat = fullConcat;
		// Grouping keys, distinct channels or full concatenation all force per-group state to be
		// kept, which physicalQuote may price as sorting.
		retainedGroups = owner.groupSlots.length != 0 || distinct != 0 || fullConcat;
		recordBytes = 8L * (row.slots.length
				+ (domain == null ? 0 : domain.dependencies.length) + 4L);
		// Telemetry needs both the publish flag and telemetry enabled on a non-null target; a
		// supplied shared buffer is reused, otherwise a fresh array is opened.
		telemetry = publish && target != null && target.isRuntimeTelemetryEnabled()
				? sharedTelemetry == null ? new StringBuilder("[") : sharedTelemetry
				: null;
		// Because && binds tighter than ||, a null target still collects rows whenever a preview
		// is active.
		snapshotRows = LmdbNativeStrategyPreview.active()
				|| target != null && target.isRuntimeTelemetryEnabled() ? new ArrayList<>() : null;
	}

	<T> LmdbNativeStrategyProposal<T> attach(LmdbNativeStrategyProposal<T> proposal) {
		return attach(proposal, proposal.tag);
	}

	<T> LmdbNativeStrategyProposal<T> attach(LmdbNativeStrategyProposal<T> proposal, String displayTag) {
		// The proposal is added before the header scan so that the scan also covers the proposal
		// being attached.
		offered.add(proposal);
		registerSharedHeaderProof(proposal);
		LmdbNativeCostEstimate legacy = proposal.adaptiveEstimate(-1.0d);
		NativeAggregatePhysicalPlan actual = proposal.aggregatePhysicalPlan();
		proposal.observeAggregateOpening(NativeAggregateExecutionEvent.describe(owner,
				displayTag, actual));
		// When the legacy estimate is missing, the direct timing estimate stands in and is
		// flagged, so its own missing proof is not copied into the physical evidence.
		PhysicalQuote quoted = physicalQuote(proposal.tag, legacy == null ? proposal.directTimingEstimate() : legacy,
				actual, legacy == null);
		LmdbNativeCostEstimate physical = quoted == null ? null : quoted.estimate();
		if (quoted != null && quoted.coldAnchor() != null) {
			proposal.withColdAnchor(quoted.coldAnchor());
		}
		// Falls back to the legacy estimate when no physical quote applies.
		LmdbNativeCostEstimate estimate = physical == null ? legacy : physical;
		// The representation string is appended to the variant key's order and properties, so
		// proposals that differ only in physical form get distinct keys.
		String representation = physicalRepresentation(actual);
		if (representation != null) {
			// A representation exists but neither quote does, so the direct timing estimate is
			// used to carry the physical key.
			if (estimate == null) {
				estimate = proposal.directTimingEstimate();
			}
			LmdbNativePhysicalVariantKey key = estimate.variantKey();
			LmdbNativePhysicalVariantKey.Builder physicalKey = key.toBuilder()
					.physicalOrderAndProperties(key.physicalOrderAndProperties() + representation);
			if (actual != null && actual.keyProperties() != null) {
				physicalKey.groupingMode(actual.keyProperties().groupingMode())
						.requiresHashing(actual.keyProperties().requiresHashing());
			}
			estimate = estimate.withVariantKey(physicalKey.build());
		}
		// The proposal is updated only when something physical was derived; otherwise its legacy
		// estimate stays untouched.
		if (physical != null || representation != null) {
			if (estimate.workEvidence().isComplete()) {
				proposal.withPhysicalEstimate(estimate);
			} else {
				// Incomplete work is kept on the proposal together with the reason it could not be
				// proved.
				proposal.withIncompletePhysicalWork(estimate, estimate.workEvidence().missingProof());
			}
		}
		if (telemetry != null || snapshotRows != null) {
			// The dominance proof is computed against all proposals offered so far, and only when
			// a quote row will actually be recorded.
			String proof = proposal.physicalDominanceProof(offered);
			if (snapshotRows != null) {
				snapshotRows.add(new SnapshotRow(displayTag, physical, estimate, proof,
						proposal.expectedPlanningPrior(), proposal.executionResourceWitness()));
			}
			if (telemetry != null) {
				appendQuote(telemetry, displayTag, physical, estimate, proof,
						proposal.expectedPlanningPrior(), proposal.executionResourceWitness());
				// A bracket is added to a copy of the buffer, so the metric always holds a closed
				// array while the buffer stays open for later quotes.
				LmdbNativeExplain.setRuntimeMetric(target, METRIC, telemetry.toString() + "]");
			}
		}
		return proposal;
	}

	private static void appendQuote(StringBuilder json, String strategy, LmdbNativeCostEstimate physical,
			LmdbNativeCostEstimate estimate, String proof,
			LmdbNativeStrategyProposal.ExpectedPlanningPrior expectedPlanningPrior,
			org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelExecution.ExecutionResourceWitness executionResourceWitness) {
		// The buffer starts with the bracket, so any greater length means an earlier quote needs a
		// separating comma; this also holds for a buffer shared between instances.
		if (json.length() > 1) {
			json.append(',');
		}
		json.append("{\"kind\":\"ESTIMATED\",\"strategy\":");
		string(json, strategy);
		// Physical totals are reported only for a present physical estimate with complete work
		// evidence; otherwise total is null and physicalFeaturesKnown is false.
		LmdbNativeCostVector total = physical == null
				|| !physical.workEvidence().isComplete() ? null : physical.total();
		json.append(",\"physicalFeaturesKnown\":").append(total != null);
		json.append(",\"total\":");
		if (total == null) {
			json.append("null");
		} else {
			vector(json, total);
		}
		json.append(",\"workEvidenceComplete\":").append(estimate != null
				&& estimate.workEvidence().isComplete());
		json.append(",\"partialEstimate\":");
		// A partial vector is reported only when the estimate exists but its work is incomplete.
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
		json.append(",\"physicalDominanceProof\":");
		if (proof == null) {
			json.append("null");
		} else {
			string(json, proof);
		}
		json.append(",\"expectedPlanningPrior\":");
		if (expectedPlanningPrior == null) {
			json.append("null");
		} else {
			json.append("{\"unit\":\"native-work\",\"expectedTotalWork\":")
					.append(expectedPlanningPrior.expectedTotalWork())
					.append(",\"expectedBeforeFirstOutputWork\":")
					.append(expectedPlanningPrior.expectedBeforeFirstOutputWork()).append('}');
		}
		json.append(",\"executionResourceWitness\":");
		if (executionResourceWitness == null) {
			json.append("null");
		} else {
			json.append("{\"queryLedgerBounded\":")
					.append(executionResourceWitness.queryLedgerBounded())
					.append(",\"workerSlotsReservedOnOpen\":")
					.append(executionResourceWitness.workerSlotsReservedOnOpen())
					.append(",\"configuredWorkerSlots\":")
					.append(executionResourceWitness.configuredWorkerSlots())
					.append('}');
		}
		json.append('}');
	}

	/**
	 * Builds a suffix describing aggregate cell demands, input grain, retention and producer
	 * properties. It returns null when the input needs no physical cells, every aggregate demands
	 * its full value and there is no physical plan.
	 */
	private String physicalRepresentation(NativeAggregatePhysicalPlan actual) {
		boolean summaryInputs = SlotPlan.requiresPhysicalCells(owner.arg);
		boolean summaryResults = false;
		StringBuilder demands = new StringBuilder(";aggregateCells=");
		for (AggregateSpec aggregate : owner.aggregates) {
			// A trailing equals sign means no demand has been written yet, so the slash goes only
			// between entries; demands FULL_VALUE and X produce aggregateCells=FULL_VALUE/X.
			if (demands.charAt(demands.length() - 1) != '=') {
				demands.append('/');
			}
			demands.append(aggregate.resultDemand);
			summaryResults |= aggregate.resultDemand != NativeAggregateResultDemand.FULL_VALUE;
		}
		if (actual != null) {
			demands.append(";inputGrain=").append(actual.producer() == null ? "ROWS" : "PRODUCER")
					.append(";retention=")
					.append(actual.retention() == null ? "UNKNOWN" : actual.retention())
					.append(";producer=").append(actual.properties());
		}
		return !summaryInputs && !summaryResults && actual == null
				? null
				: demands.append(";physicalInputs=").append(summaryInputs).toString();
	}

	/**
	 * Mark kernel-backed alternatives as physically dominated by the adjacency aggregate when visible metadata shows
	 * that it answers the same demand.
	 */
	private void registerSharedHeaderProof(LmdbNativeStrategyProposal<?> proposal) {
		// The scan below runs on every attach once the adjacency aggregate is known, so
		// alternatives attached before and after it are both checked.
		if ("adjacencyAggregate".equals(proposal.tag)) {
			headerReduction = proposal;
		}
		if (headerReduction == null) {
			return;
		}
		for (LmdbNativeStrategyProposal<?> alternative : offered) {
			NativeAggregatePhysicalPlan actual = alternative.aggregatePhysicalPlan();
			// Only kernel-backed producers can be proved dominated; plans without a kernel input
			// are skipped.
			if (actual == null || !(actual.producer() instanceof NativeAggregateKernelInput kernel)) {
				continue;
			}
			// Only the first node of the lowered pipeline decides which proof is tried: a
			// non-wildcard key enumeration or a wildcard enumeration.
			LmdbNativeKernelIr.Node producer = kernel.lowered().kernel.pipeline.get(0);
			boolean fixed = producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys && !keys.wildcard;
			boolean wildcard = producer instanceof LmdbNativeKernelIr.EnumerateWildcard;
			if (!fixed && !wildcard) {
				continue;
			}
			// Wildcard kernels try the predicate-catalog proof; fixed key enumerations fall
			// through to the per-predicate header proof.
			String catalogProof = wildcard
					? inspectCatalogReduction(kernel.lowered())
					: null;
			if (catalogProof != null) {
				alternative.physicallyDominatedBy(headerReduction, catalogProof);
				continue;
			}
			HeaderEnumeration enumeration = fixed
					? inspectHeaderEnumeration(kernel.lowered())
					: null;
			if (enumeration != null) {
				alternative.physicallyDominatedBy(headerReduction,
						"same complete visible predicate metadata"
								+ " (predicate=" + enumeration.predicate
								+ ",enumerationDirection=" + (enumeration.bySubject ? "SOC" : "OSC")
								+ "); exact requested domains answer the identical global COUNT demand"
								+ " without opening rows; the lowered EnumerateAdjKeys additionally visits at"
								+ " least " + enumeration.units + " visible root keys");
			}
		}
	}

	/**
	 * Check whether a single wildcard enumeration can be answered by the complete visible predicate catalog. The
	 * result of the first inspection is cached.
	 */
	private String inspectCatalogReduction(LmdbNativeKernelLowering.Lowered lowered) {
		// The kernel shape is checked on every call; only the owner-level verdict below is cached,
		// because it depends on the owner and the row and not on the kernel.
		if (lowered == null || lowered.kernel.pipeline.size() != 1
				|| !(lowered.kernel.pipeline.get(0) instanceof LmdbNativeKernelIr.EnumerateWildcard enumerate)
				|| enumerate.ctxActive() || lowered.bindings.wildcardRequests.length != 1
				|| lowered.kernel.requirements.wildcardViews != 1) {
			return null;
		}
		if (inspectedCatalogReduction) {
			return catalogReduction;
		}
		inspectedCatalogReduction = true;
		// The reduction requires an adjacency aggregate, no HAVING, an empty base, and a plain
		// pattern argument with no runtime-bound or repeated slot, no fixed or named context scope
		// and no range. The aggregate must also reduce the complete visible predicate catalog.
		if (owner.adjacencyAggregate == null || owner.havingCondition != null || !owner.base.isEmpty()
				|| !(owner.arg instanceof PatternPlan pattern)
				|| pattern.hasRuntimeBoundSlot(row) || pattern.hasRepeatedSlot()
				|| pattern.contexts.isFixed() || pattern.namedContextScope || pattern.range != null
				|| !owner.adjacencyAggregate.reducesCompleteVisiblePredicateCatalog(row)) {
			return null;
		}
		// Cancellation is checked before the proof is cached and returned.
		row.cancellation.check();
		catalogReduction = "same complete visible predicate catalog; exact predicate-plane totals answer"
				+ " the identical COUNT/P grouping demand; the actual single EnumerateWildcard additionally"
				+ " opens root/run cursors and visits the demanded members; cardinalities remain unknown";
		return catalogReduction;
	}

	private HeaderEnumeration inspectHeaderEnumeration(LmdbNativeKernelLowering.Lowered lowered) {
		// Same pattern restrictions as the catalog proof, and also a global aggregate with no
		// grouping slots, since the proof answers one global COUNT.
		if (owner.adjacencyAggregate == null || owner.groupSlots.length != 0 || owner.havingCondition != null
				|| !owner.base.isEmpty() || !(owner.arg instanceof PatternPlan pattern)
				|| pattern.hasRuntimeBoundSlot(row) || pattern.hasRepeatedSlot()
				|| pattern.contexts.isFixed() || pattern.namedContextScope || pattern.range != null) {
			return null;
		}
		if (lowered == null || lowered.kernel.pipeline.size() != 1
				|| !(lowered.kernel.pipeline.get(0) instanceof LmdbNativeKernelIr.EnumerateAdjKeys enumerate)
				|| enumerate.wildcard || enumerate.ctxActive() || lowered.bindings.adjacencies.length != 1) {
			return null;
		}
		// The enumeration's adjacency index selects the bound request that supplies the predicate
		// and direction.
		LmdbNativeKernelBindings.AdjacencyRequest request = lowered.bindings.adjacencies[enumerate.adjacency];
		if (!owner.adjacencyAggregate.reducesCompleteVisiblePlaneFromMetadata(row, request.predicate)) {
			return null;
		}
		row.cancellation.check();
		// Cancellation is checked around the cardinality lookup; an unknown or non-positive root
		// count gives no proof, because the message cites the count as a lower bound on visited
		// keys.
		OptionalLong roots = row.source.adjacencyKeyDomainCardinality(
				request.predicate, request.bySubject);
		row.cancellation.check();
		if (roots.isEmpty() || roots.getAsLong() <= 0L) {
			return null;
		}
		return new HeaderEnumeration(request.predicate, request.bySubject, roots.getAsLong());
	}

	private record HeaderEnumeration(long predicate, boolean bySubject, long units) {
	}

	/**
	 * Prices a strategy without the placeholder flag and discards any cold anchor.
	 */
	LmdbNativeCostEstimate physical(String strategy, LmdbNativeCostEstimate legacy,
			NativeAggregatePhysicalPlan actual) {
		PhysicalQuote quote = physicalQuote(strategy, legacy, actual, false);
		return quote == null ? null : quote.estimate();
	}

	private record PhysicalQuote(LmdbNativeCostEstimate estimate,
			NativeAggregatePhysicalPlan.ColdAnchor coldAnchor) {
	}

	/**
	 * Adds the aggregate's own work to the selected input's operations and narrows the input's
	 * exact facts to the features this step leaves unchanged. Reasons for missing work proof
	 * accumulate on the evidence.
	 */
	private PhysicalQuote physicalQuote(String strategy, LmdbNativeCostEstimate legacy,
			NativeAggregatePhysicalPlan actual, boolean legacyIsDirectTimingPlaceholder) {
		if (legacy == null) {
			return null;
		}
		// termDomain is priced over the domain's dependency input, and nestedLoop over ordinary
		// rows, even without a physical plan.
		boolean dependency = "termDomain".equals(strategy) && domain != null;
		boolean ordinary = "nestedLoop".equals(strategy) && ordinaryRows;
		if ("indexedCount".equals(strategy) && actual == null) {
			return incomplete(legacy,
					"The indexed-count proposal has no source-bound typed metadata-operation quote");
		}
		// Any other strategy without a plan is not quoted physically, except that full
		// concatenation marks its legacy estimate incomplete.
		if (!dependency && !ordinary && actual == null) {
			return fullConcat
					? incomplete(legacy,
							"FULL GROUP_CONCAT has no additional text-materialization work proof")
					: null;
		}
		NativeAggregatePhysicalPlan.Work producerWork = actual == null || actual.producer() == null
				? null : actual.producer().quote(row);
		// A producer that declines to quote makes the estimate incomplete instead of silently
		// falling back to the input description.
		if (actual != null && actual.producer() != null && producerWork == null) {
			return incomplete(legacy,
					"The selected producer did not certify its input grain and reducer/storage work");
		}
		// Input is chosen in this order: producer work, the plan's own input, the dependency input
		// for termDomain, then the owner's input.
		Input description = producerWork != null ? producerWork.input() : actual != null
				? describe(actual.input(), row, row.boundMask())
				: dependency ? dependencyInput : input;
		if (description == null) {
			return incomplete(legacy, "The selected input has no complete physical work description");
		}
		double rows = description.rows;
		LmdbNativeCostVector.Builder total = LmdbNativeCostVector.builder()
				.add(Feature.OPEN, 1.0d);
		description.addTo(total);
		if (producerWork != null) {
			total.add(producerWork.extra());
		}
		// A dependency domain with any rows evaluates at least one recipe row; otherwise the low
		// bound follows the input's low row count.
		double minimum = dependency && rows > 0.0d ? 1.0d : description.lowRows;
		if (dependency) {
			// Each row evaluates every domain recipe and decodes every dependency.
			total.add(Feature.INTERPRETED_ROW, minimum, multiply(rows, domain.recipes.length),
					multiply(rows, domain.recipes.length));
			total.add(Feature.DECODED_ROW, 0.0d, multiply(rows, domain.dependencies.length),
					multiply(rows, domain.dependencies.length));
			// A domain that does not stream its dependency prefix must be sorted with an external
			// merge. If configuredMaxBytes were 32768 and there were 1000 rows of 72 bytes, the
			// arena would be 16384, runs 5, passes 3, and the high bound 5 times the 1000 log2
			// 1000 comparisons.
			if (!projectedDomain) {
				double comparisons = multiply(rows, Math.log(Math.max(2.0d, rows)) / Math.log(2.0d));
				long arenaBytes = Math.max(4096L, NativeCountGroupStore.configuredMaxBytes() / 2L);
				double runs = Math.max(1.0d, Math.ceil(multiply(rows, recordBytes) / arenaBytes));
				double mergePasses = Math.ceil(Math.log(runs) / Math.log(2.0d));
				total.add(Feature.SORT_N_LOG2_N, comparisons,
						multiply(2.0d, comparisons),
						multiply(2.0d + mergePasses, comparisons));
			}
		}
		boolean streaming = actual != null && actual.retention()
				== NativeAggregatePhysicalPlan.Retention.STREAMING;
		boolean events = actual != null && actual.retention()
				== NativeAggregatePhysicalPlan.Retention.BOUNDED_EVENTS;
		// Bounded-event retention sorts up to one event per aggregate plus one per input row,
		// which gives highRows * (aggregates + 1) at most.
		if (events) {
			double minimumEvents = description.lowRows;
			double maximumEvents = multiply(description.highRows, owner.aggregates.length + 1.0d);
			double minimumSort = sortComparisons(minimumEvents);
			double maximumSort = sortComparisons(maximumEvents);
			// Event width in 8-byte words: two per grouping slot, 5 fixed words and the widest
			// distinct membership. For example, 2 grouping slots and a distinct aggregate over 3
			// slots give 4 + 5 + 3 = 12 words.
			long eventWidth = 2L * owner.groupSlots.length + 5L;
			int membershipWidth = 1;
			for (AggregateSpec aggregate : owner.aggregates) {
				if (aggregate.distinct && aggregate.rowSlots != null) {
					membershipWidth = Math.max(membershipWidth, aggregate.rowSlots.length);
				}
			}
			eventWidth += membershipWidth;
			long arenaBytes = Math.max(4096L,
					NativeCountGroupStore.configuredMaxBytes() / 3L);
			double runs = Math.max(1.0d, Math.ceil(
					multiply(maximumEvents, 8.0d * eventWidth) / arenaBytes));
			double passes = Math.ceil(Math.log(runs) / Math.log(2.0d));
			// The expected cost covers two passes over the maximum events plus one sort of the
			// expected rows; the high bound multiplies this by one plus the merge passes.
			double expected = add(multiply(2.0d, maximumSort), sortComparisons(rows));
			total.add(Feature.SORT_N_LOG2_N, minimumSort, expected,
					multiply(1.0d + passes, expected));
		} else if (retainedGroups && !streaming
				&& (actual == null || actual.retention()
						!= NativeAggregatePhysicalPlan.Retention.RESIDENT_STATE)) {
			// A finite retained-row count from the producer caps the sorted rows; otherwise every
			// input row is assumed retained.
			double retainedRows = producerWork != null && Double.isFinite(producerWork.retainedRows())
					? Math.min(rows, producerWork.retainedRows()) : rows;
			double comparisons = multiply(retainedRows, Math.log(Math.max(2.0d, retainedRows)) / Math.log(2.0d));
			long arenaBytes = Math.max(4096L, NativeCountGroupStore.configuredMaxBytes());
			double runs = Math.max(1.0d,
					Math.ceil(multiply(retainedRows, recordBytes) / arenaBytes));
			double passes = Math.ceil(Math.log(runs) / Math.log(2.0d));
			total.add(Feature.SORT_N_LOG2_N, 0.0d, runs > 1.0d ? comparisons : 0.0d, multiply(1.0d + passes, comparisons));
		}
		// One group update is charged per input row.
		total.add(Feature.GROUP_UPDATE, minimum, rows, description.highRows);
		if (distinctChannels != 0) {
			total.add(Feature.DISTINCT_UPDATE, 0.0d, multiply(rows, distinctChannels),
					multiply(description.highRows, distinctChannels));
		}
		// Every aggregate other than COUNT decodes one value per row.
		long valueReads = 0L;
		for (AggregateSpec aggregate : owner.aggregates) {
			if (aggregate.kind != AggKind.COUNT) {
				valueReads += 1L;
			}
		}
		total.add(Feature.DECODED_ROW, 0.0d, multiply(rows, valueReads),
				multiply(description.highRows, valueReads));
		// A global aggregate emits exactly one row, with a low bound of 1 unless HAVING may drop
		// it; a grouped one emits up to highRows, expected min(rows, highRows).
		double outputHigh = owner.groupSlots.length == 0 ? 1.0d : description.highRows;
		double outputExpected = owner.groupSlots.length == 0 ? 1.0d : Math.min(rows, outputHigh);
		double outputLow = owner.groupSlots.length == 0 && owner.havingCondition == null ? 1.0d : 0.0d;
		total.add(Feature.OUTPUT_MATERIALIZATION, outputLow, outputExpected, outputHigh);
		LmdbNativeCostVector operations = total.build();
		NativePhysicalWorkEvidence evidence = description.workEvidence();
		long changed = 0L;
		LmdbNativeCostVector inputOperations = description.operations();
		// Every feature whose totals differ from the input's own operations loses its exact facts,
		// because this step added work the input never certified.
		for (Feature feature : Feature.values()) {
			if (operations.low(feature) != inputOperations.low(feature)
					|| operations.expected(feature) != inputOperations.expected(feature)
					|| operations.high(feature) != inputOperations.high(feature)) {
				changed |= NativePhysicalWorkEvidence.bit(feature);
			}
		}
		evidence = withoutOwnedTotals(evidence, changed);
		// A real legacy estimate's missing proof carries over; the direct timing placeholder's
		// does not.
		if (!legacyIsDirectTimingPlaceholder && !legacy.workEvidence().isComplete()) {
			evidence = evidence.withMissingProof(legacy.workEvidence().missingProof());
		}
		if (actual != null && actual.retention() == null) {
			evidence = evidence.withMissingProof(
					"The selected recipe has unknown reducer/storage work");
		}
		if (fullConcat && description.highRows > 0.0d) {
			evidence = evidence.withMissingProof(
					"FULL GROUP_CONCAT additional text materialization/copy work is unproved");
		}
		// The fixed part is a single open; structural uncertainty is pinned to 1 for the
		// dependency domain and otherwise taken from the legacy estimate.
		LmdbNativeCostEstimate estimate = new LmdbNativeCostEstimate(
				legacy.variantKey(),
				LmdbNativeCostVector.builder().add(Feature.OPEN, 1.0d).build(),
				operations,
				outputExpected, dependency ? 1.0d : legacy.structuralUncertainty(), evidence);
		// producerWork is non-null only when actual and its producer are, so the anchor lookup is
		// reached only with a certified producer.
		NativeAggregatePhysicalPlan.ColdAnchor anchor = producerWork == null ? null
				: actual.producer().coldAnchor(row, producerWork);
		return new PhysicalQuote(estimate, anchor);
	}

	/**
	 * Keeps the partial estimate but records why its work is unproved, without a cold anchor.
	 */
	private static PhysicalQuote incomplete(LmdbNativeCostEstimate partial, String reason) {
		return new PhysicalQuote(partial.withWorkEvidence(
				partial.workEvidence().withMissingProof(reason)), null);
	}

	/**
	 * Returns n log2 n, which is zero for one row or fewer; 8 rows give 24.
	 */
	private static double sortComparisons(double rows) {
		return rows <= 1.0d ? 0.0d : multiply(rows, Math.log(rows) / Math.log(2.0d));
	}

	/**
	 * Recursively describes supported plan shapes; any other shape, or an unusable child, yields
	 * null, so callers treat the work as undescribed.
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
			// A pattern costs one seek and scans its estimated rows; a negative or non-finite
			// estimate cannot be described.
			return finite(rows) ? new Input(rows, rows, 1.0d, 0.0d, 0.0d) : null;
		}
		if (plan instanceof ValuesPlan values) {
			// Values and singleton rows are produced without scans or seeks.
			return new Input(values.rows.length, 0.0d, 0.0d, 0.0d, 0.0d);
		}
		if (plan instanceof SingletonPlan || plan instanceof EmptyPlan) {
			return new Input(plan instanceof SingletonPlan ? 1.0d : 0.0d, 0.0d, 0.0d, 0.0d, 0.0d);
		}
		if (plan instanceof ExtensionPlan extension) {
			Input child = describe(extension.arg, row, boundMask);
			if (child == null) {
				return null;
			}
			long reads = 0L;
			for (CopyBinding copy : extension.copies) {
				long dependencies = copy.keyReadMask();
				// A negative read mask, or a copy target already bound or produced by the child,
				// makes the extension undescribable.
				if (dependencies < 0L || ((boundMask | extension.arg.producedMask())
						& (1L << copy.targetSlot)) != 0L) {
					return null;
				}
				reads |= dependencies;
			}
			// Each copy costs one expression per row, and each distinct slot read is decoded once
			// per row. For example, 100 rows with copies reading masks 0b101 and 0b100 add 200
			// expressions and 200 decodes.
			return new Input(child.rows, child.scanned, child.seeks,
					add(child.expressions, multiply(child.rows, extension.copies.length)),
					add(child.decoded, multiply(child.rows, Long.bitCount(reads))),
					child.lowRows, child.highRows, child.inherited,
					withoutOwnedTotals(child.workEvidence,
							(extension.copies.length == 0 ? 0L
									: NativePhysicalWorkEvidence.bit(Feature.INTERPRETED_ROW))
									| (reads == 0L ? 0L
									: NativePhysicalWorkEvidence.bit(Feature.DECODED_ROW))));
		}
		return null;
	}

	/**
	 * Expected rows with low and high bounds, per-row operation totals, inherited child work and
	 * the exact facts certified for them.
	 */
	record Input(double rows, double scanned, double seeks, double expressions, double decoded,
			double lowRows, double highRows, LmdbNativeCostVector inherited,
			NativePhysicalWorkEvidence workEvidence) {
		Input {
			Objects.requireNonNull(inherited, "inherited");
			Objects.requireNonNull(workEvidence, "workEvidence");
		}

		Input(double rows, double scanned, double seeks, double expressions, double decoded,
				double lowRows, double highRows, LmdbNativeCostVector inherited) {
			this(rows, scanned, seeks, expressions, decoded, lowRows, highRows, inherited,
					NativePhysicalWorkEvidence.complete());
		}

		Input(double rows, double scanned, double seeks, double expressions, double decoded) {
			// Exact input: low and high rows equal the expected rows, nothing is inherited and the
			// work is complete.
			this(rows, scanned, seeks, expressions, decoded, rows, rows, LmdbNativeCostVector.zero());
		}

		/**
		 * Adds count expressions per row and drops the exact interpreted-row facts these extra
		 * expressions invalidate.
		 */
		Input expressions(int count) {
			return new Input(rows, scanned, seeks, add(expressions, multiply(rows, count)), decoded,
					lowRows, highRows, inherited,
					count == 0 ? workEvidence : withoutOwnedTotals(workEvidence,
							NativePhysicalWorkEvidence.bit(Feature.INTERPRETED_ROW)));
		}

		/**
		 * Scales expression and decode totals by the low and high row fractions. For example, 100
		 * rows with bounds 50 and 200 and 300 expressions give 150, 300 and 600.
		 */
		void addTo(LmdbNativeCostVector.Builder target) {
			double lowFraction = rows == 0.0d ? 0.0d : lowRows / rows;
			double highFraction = rows == 0.0d ? 0.0d : highRows / rows;
			target.add(inherited)
					.add(Feature.SCANNED_ROW, scanned).add(Feature.INDEX_SEEK, seeks)
					.add(Feature.INTERPRETED_ROW, multiply(expressions, lowFraction), expressions,
							multiply(expressions, highFraction))
					.add(Feature.DECODED_ROW, multiply(decoded, lowFraction), decoded,
							multiply(decoded, highFraction));
		}

		LmdbNativeCostVector operations() {
			LmdbNativeCostVector.Builder operations = LmdbNativeCostVector.builder();
			addTo(operations);
			return operations.build();
		}
	}

	/**
	 * Removes the exact facts for the given feature bits and keeps completeness and any missing
	 * proof; it returns the same evidence when no bit overlaps.
	 */
	private static NativePhysicalWorkEvidence withoutOwnedTotals(
			NativePhysicalWorkEvidence evidence, long removed) {
		if ((evidence.fixedFacts().mask() & removed) == 0L
				&& (evidence.fullDrainFacts().mask() & removed) == 0L) {
			return evidence;
		}
		NativePhysicalWorkEvidence.ExactFacts fixed = withoutFacts(evidence.fixedFacts(), removed);
		NativePhysicalWorkEvidence.ExactFacts drained = withoutFacts(evidence.fullDrainFacts(), removed);
		return evidence.isComplete()
				? NativePhysicalWorkEvidence.complete(fixed, drained)
				: NativePhysicalWorkEvidence.incomplete(fixed, drained, evidence.missingProof());
	}

	private static NativePhysicalWorkEvidence.ExactFacts withoutFacts(
			NativePhysicalWorkEvidence.ExactFacts facts, long removed) {
		// Retained features keep only their expected counts.
		long retained = facts.mask() & ~removed;
		LmdbNativeCostVector.Builder counts = LmdbNativeCostVector.builder();
		for (Feature feature : Feature.values()) {
			if ((retained & NativePhysicalWorkEvidence.bit(feature)) != 0L) {
				counts.add(feature, facts.counts().expected(feature));
			}
		}
		return new NativePhysicalWorkEvidence.ExactFacts(retained, counts.build());
	}

	/**
	 * Rejects NaN, infinities and negative values.
	 */
	private static boolean finite(double value) {
		return Double.isFinite(value) && value >= 0.0d;
	}

	/**
	 * Zero short-circuits so that zero times infinity gives 0 instead of NaN; other products are
	 * capped at Double.MAX_VALUE.
	 */
	private static double multiply(double left, double right) {
		return left == 0.0d || right == 0.0d ? 0.0d : Math.min(Double.MAX_VALUE, left * right);
	}

	private static double add(double left, double right) {
		return Math.min(Double.MAX_VALUE, left + right);
	}

	/**
	 * Writes every feature as an object holding low, expected and high; a trailing brace means the
	 * entry is the first, so no comma precedes it.
	 */
	private static void vector(StringBuilder out, LmdbNativeCostVector vector) {
		out.append('{');
		for (Feature feature : Feature.values()) {
			if (out.charAt(out.length() - 1) != '{') {
				out.append(',');
			}
			string(out, feature.name());
			out.append(":{\"low\":").append(vector.low(feature))
					.append(",\"expected\":").append(vector.expected(feature))
					.append(",\"high\":").append(vector.high(feature)).append('}');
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

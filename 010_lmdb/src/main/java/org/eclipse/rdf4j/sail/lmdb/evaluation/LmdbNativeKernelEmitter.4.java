package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {
	private static final class Emission {

		private final LmdbNativeKernelIr.Kernel kernel;
		private final int stride;
		private final List<LmdbNativeKernelIr.Node> boundRunCursorNodes = new ArrayList<>();
		private final List<LmdbNativeKernelIr.FilterInConstants> sipFilterSites = new ArrayList<>();
		private final List<LmdbNativeKernelIr.EnumerateDomain> sipDrivenSites = new ArrayList<>();
		private final List<LmdbNativeKernelIr.Node> sipBatchProbeSites = new ArrayList<>();
		private final List<LmdbNativeKernelIr.Node> runtimeFilterSites = new ArrayList<>();
		private final List<ProjectionSite> projectionSites = new ArrayList<>();
		private FlatRootExists flatRootExistsShape;

		/**
		 * One projection site, whose id names its generated ppFallback field.
		 */
		private static final class ProjectionSite {

			final int id;
			final LmdbNativeProducerSchedule schedule;
			final List<String> programs;

			ProjectionSite(int id, LmdbNativeProducerSchedule schedule) {
				this.id = id;
				this.schedule = schedule;
				this.programs = new ArrayList<>();
			}
		}

		/**
		 * Appends the generated bind method, which copies the kernel context into the kernel's fields and sets up
		 * its output, dedup and aggregate state.
		 */
		private void emitBind(StringBuilder source) {
			// Rebinding releases any earlier context, cursors or aggregate memory through close()
			// before the new context is installed. After that, closed is reset so the kernel can
			// run again.
			source.append("    public void bind(KernelContext context) {\n")
					.append("        if (this.context != null || aggregateMemory != null) close();\n")
					.append("        closed = false;\n").append("        try {\n");
			// The context is assigned inside the try, so a failure while binding still reaches
			// closeAfterFailure.
			source.append("        this.context = context;\n");
			source.append(
					"        aggregateMemory = KernelRuntime.AggregateMemory.forLedger(context.groupMemoryLedger());\n")
					.append("        aggregateArrayBytes = 0L;\n").append("        ran = false;\n");
			if (flatRootExistsShape == null) {
				source.append("        outCount = 0;\n").append("        outPos = 0;\n");
				if (!kernel.resumable && !kernel.boundedOrder
						&& (!(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate) || streamingGroups())) {
					// For stride 3 this buffer holds 192 longs. A stride of 0 still gets 64.
					source.append("        out = new long[")
							.append(!kernel.resumable && !kernel.boundedOrder ? Math.max(stride * 64, 64) : 0)
							.append("];\n");
				}
			}
			if (flatRootExistsShape == null && kernel.resumable) {
				source.append("        done = false;\n").append("        full = false;\n")
						.append("        sinkRows = 0;\n");
			}
			// The cancel field must be set here, before the order sink, the dedup set and the
			// group maps are built below, because they read cancel when they are created.
			source.append("        cancel = context.cancellation;\n");
			// Every projection site's fallback flag starts false on each bind.
			for (ProjectionSite s : projectionSites) {
				source.append("        ppFallback").append(s.id).append(" = false;\n");
			}
			if (kernel.boundedGroups) {
				emitBoundedGroupBind(source);
			}
			if (flatRootExistsShape == null && kernel.terminal instanceof LmdbNativeKernelIr.Aggregate
					&& !streamingGroups() && !kernel.boundedOrder && !kernel.resumable) {
				// With bounded groups, the output buffer is reserved against the ledger only when
				// there is no groupSink. Otherwise out is an empty array.
				if (kernel.boundedGroups) {
					source.append("        if (groupSink == null) {\n");
				}
				source.append("        int outputCapacity = KernelRuntime.aggregateOutputCapacity(").append(stride)
						.append(");\n").append("        reserveAggregateArray(outputCapacity, Long.BYTES);\n")
						.append("        out = new long[outputCapacity];\n");
				if (kernel.boundedGroups) {
					source.append("        } else { out = new long[0]; }\n");
				}
			}
			if (kernel.boundedOrder) {
				LmdbNativeKernelIr.OutputMods m = kernel.terminal.mods;
				// For example, order keys {2,0} are emitted as "new int[]{2,0}". A null descending
				// array is passed on as null.
				String keys = "new int[]{" + Arrays.stream(m.orderKeys).mapToObj(Integer::toString)
						.collect(Collectors.joining(",")) + "}";
				String desc;
				if (m.descending == null) {
					desc = "null";
				} else {
					desc = "new boolean[]{" + IntStream.range(0, m.descending.length)
							.mapToObj(i -> Boolean.toString(m.descending[i]))
							.collect(Collectors.joining(",")) + "}";
				}
				// This reads context.hooks directly because the hooks field is only assigned
				// further down. The offset and limit are written as long literals, for example
				// offset 10 and limit 5 become "10L, 5L".
				source.append("        orderedRows = new org.eclipse.rdf4j.sail.lmdb.evaluation.KernelOrderSink(")
						.append(stride).append(", ").append(keys).append(", ").append(desc).append(", ")
						.append(m.valueOrder ? "context.hooks" : "null").append(", cancel, ").append(m.offset)
						.append("L, ").append(m.limit).append("L);\n");
			}
			if (telemetryEnabled()) {
				source.append(
						"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.markNestedKernelFactorization();\n");
			}
			// The adjacency fields must be assigned before the cursor openings below, which read
			// them.
			for (int i = 0; i < kernel.requirements.adjacencies; i++) {
				source.append("        a").append(i).append(" = context.adjacencies[").append(i).append("];\n");
			}
			// sipDR is opened only when the probed adjacency is decoded. Otherwise the field keeps
			// its previous value.
			for (int index = 0; index < sipBatchProbeSites.size(); index++) {
				int probeAdjacency = sipBatchProbeAdjacency(sipBatchProbeSites.get(index));
				source.append("        sipDecoded").append(index).append(" = a").append(probeAdjacency)
						.append(" instanceof LmdbDecodedNativeAdjacency;\n").append("        if (sipDecoded")
						.append(index).append(") {\n").append("            sipDR").append(index)
						.append(" = ((LmdbDecodedNativeAdjacency) a").append(probeAdjacency)
						.append(").openDecodedBoundRunCursor();\n").append("        }\n");
			}
			// In the flat root EXISTS shape, decoded cursors are used only when every bound-run
			// adjacency is decoded. For example, with cursors on a0 and a2 the test is "a0
			// instanceof ... && a2 instanceof ...". If any adjacency is not decoded, every cursor
			// falls back to openBoundRunCursor.
			if (flatRootExistsShape != null && !boundRunCursorNodes.isEmpty()) {
				source.append("        flatDecoded = ");
				for (int cursor = 0; cursor < boundRunCursorNodes.size(); cursor++) {
					LmdbNativeKernelIr.Node node = boundRunCursorNodes.get(cursor);
					source.append(cursor == 0 ? "" : " && ").append("a").append(boundRunAdjacency(node))
							.append(" instanceof LmdbDecodedNativeAdjacency");
				}
				source.append(";\n").append("        if (flatDecoded) {\n");
				for (int cursor = 0; cursor < boundRunCursorNodes.size(); cursor++) {
					LmdbNativeKernelIr.Node node = boundRunCursorNodes.get(cursor);
					source.append("            dr").append(cursor).append(" = ((LmdbDecodedNativeAdjacency) a")
							.append(boundRunAdjacency(node)).append(").openDecodedBoundRunCursor();\n");
				}
				source.append("        } else {\n");
				for (int cursor = 0; cursor < boundRunCursorNodes.size(); cursor++) {
					LmdbNativeKernelIr.Node node = boundRunCursorNodes.get(cursor);
					source.append("            ar").append(cursor).append(" = a")
							.append(boundRunAdjacency(node)).append(".openBoundRunCursor();\n");
				}
				source.append("        }\n");
			} else {
				for (int cursor = 0; cursor < boundRunCursorNodes.size(); cursor++) {
					LmdbNativeKernelIr.Node node = boundRunCursorNodes.get(cursor);
					source.append("        ar").append(cursor).append(" = a")
							.append(boundRunAdjacency(node)).append(".openBoundRunCursor();\n");
				}
			}
			for (int i = 0; i < kernel.requirements.nodePredicateViews; i++) {
				source.append("        np").append(i).append(" = context.nodePredicates[").append(i)
						.append("];\n");
			}
			for (int i = 0; i < kernel.requirements.dynamicViews; i++) {
				source.append("        dy").append(i).append(" = context.dynamicAdjacencies[").append(i)
						.append("];\n");
			}
			for (int i = 0; i < kernel.requirements.wildcardViews; i++) {
				source.append("        wa").append(i).append(" = context.wildcardAdjacencies[").append(i)
						.append("];\n");
			}
			for (int i = 0; i < kernel.requirements.nodeDomainIntersections; i++) {
				source.append("        ndi").append(i).append(" = context.nodeDomainIntersections[").append(i)
						.append("];\n");
			}
			for (int i = 0; i < kernel.requirements.constants; i++) {
				source.append("        c").append(i).append(" = context.constants[").append(i).append("];\n");
			}
			for (int i = 0; i < kernel.requirements.entries; i++) {
				source.append("        e").append(i).append(" = context.entrySlots[").append(i).append("];\n");
			}
			for (int i = 0; i < kernel.requirements.domains; i++) {
				source.append("        dom").append(i).append(" = context.keyDomains[").append(i).append("];\n")
						.append("        domO").append(i).append(" = context.keyDomainOffsets[").append(i)
						.append("];\n").append("        domL").append(i)
						.append(" = context.keyDomainLengths[").append(i).append("];\n");
				if (telemetryEnabled()) {
					source.append(
							"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.installExactDomain(")
							.append(i).append(", \"keyDomain[").append(i).append("]\", ")
							.append("\"KernelContext.keyDomains[").append(i).append("]\", dom").append(i)
							.append(", domO").append(i).append(", domL").append(i).append(");\n");
				}
			}
			for (LmdbNativeKernelIr.FilterInConstants filter : sipFilterSites) {
				source.append(
						"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.registerDomainConsumer(")
						.append(filter.domain).append(", \"")
						.append(javaString(filter.consumer == null ? "exact-membership" : filter.consumer))
						.append("\");\n");
			}
			for (LmdbNativeKernelIr.EnumerateDomain enumerate : sipDrivenSites) {
				source.append(
						"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.registerDomainConsumer(")
						.append(enumerate.domain).append(", \"")
						.append(javaString(enumerate.consumer == null ? "domain-driven" : enumerate.consumer))
						.append("\");\n");
			}
			if (telemetryEnabled()) {
				for (LmdbNativeKernelIr.Node execution : sipBatchProbeSites) {
					if (execution instanceof LmdbNativeKernelIr.SipDomainProbe probe) {
						source.append(
								"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.registerDomainConsumer(")
								.append(probe.domain).append(", \"BatchProbe(adjacency=")
								.append(probe.probeAdjacency).append(")\");\n");
					}
				}
			}
			for (int site = 0; site < runtimeFilterSites.size(); site++) {
				LmdbNativeKernelIr.Node filter = runtimeFilterSites.get(site);
				// A negative stage means none was recorded. The selected stage then falls back to
				// the site index, and the original stage falls back to the selected one. For
				// example, at site 2 with both stages at -1, the placement is recorded as 2, 2.
				int selected = filter.selectedFilterStage >= 0 ? filter.selectedFilterStage : site;
				int original = filter.originalFilterStage >= 0 ? filter.originalFilterStage : selected;
				source.append(
						"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordGeneratedFilterPlacement(")
						.append(filterKey(filter)).append(", \"")
						.append(javaString(filterLabel(filter))).append("\", ").append(original).append(", ")
						.append(selected).append(");\n");
			}
			// keyHooks depends on hooks, and both must be set before the dedup set and the group
			// maps below, which take keyHooks.
			source.append("        hooks = context.hooks;\n")
					.append("        keyHooks = hooks == null ? null : hooks.keySemantics();\n");
			if (kernel.requirements.scans > 0) {
				source.append("        scanner = context.scanner;\n");
			}
			for (int i = 0; i < kernel.requirements.plans; i++) {
				source.append("        p").append(i).append(" = context.plans[").append(i).append("];\n");
			}
			// This guard wraps both the dedup setup and the aggregate setup. Its closing brace is
			// emitted further down and must stay paired with it.
			if (kernel.boundedGroups) {
				source.append("        if (groupSink == null) {\n");
			}
			if (isDistinct()) {
				LmdbNativeKernelIr.Emit emit = (LmdbNativeKernelIr.Emit) kernel.terminal;
				// Aligned columns are tracked by dseen alone, and only the remaining columns go
				// into the RowSet. For example, 5 columns with 2 aligned give a RowSet of width 3.
				int residual = emit.cols.length - emit.alignedCount;
				if (residual > 0) {
					source.append("        dedup = new KernelRuntime.RowSet(").append(residual)
							.append(", 16, ")
							.append(kernel.requirements.semanticKeys ? "keyHooks"
									: "keyHooks == hooks ? null : keyHooks")
							.append(", null, KernelRuntime.cancellationPoll(cancel));\n");
				}
				if (emit.alignedCount > 0) {
					source.append("        dseen = false;\n");
				}
			}
			if (kernel.terminal instanceof LmdbNativeKernelIr.Aggregate && flatRootExistsShape == null) {
				LmdbNativeKernelIr.Aggregate agg = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
				if (streamingGroups()) {
					// sgSeen false marks that no group key has been seen yet, so the sgKey value
					// of -1 is never compared as a real key.
					source.append("        sgSeen = false;\n").append("        sgKey = -1L;\n");
					for (int i = 0; i < agg.outputs.length; i++) {
						source.append("        agC").append(i).append(" = 0L;\n");
						if (agg.outputs[i].kind == 2) {
							source.append("        agL").append(i).append(" = -1L;\n")
									.append("        agB").append(i).append(" = false;\n");
						}
					}
				} else {
					if (hasDistinctAggregate(agg)) {
						source.append(
								"        distinctExpected = context.distinctExpected;\n");
					}
					// A single group column uses a LongIntMap, and several columns use a RowSet
					// plus a scratch row. With no group columns, neither is created.
					if (agg.groupCols.length == 1) {
						source.append(
								"        groups = new KernelRuntime.LongIntMap(16, keyHooks, aggregateMemory, KernelRuntime.cancellationPoll(cancel));\n");
					} else if (agg.groupCols.length > 1) {
						source.append(
								"        groupKeys = new KernelRuntime.RowSet(").append(agg.groupCols.length)
								.append(", 16, keyHooks, aggregateMemory, KernelRuntime.cancellationPoll(cancel));\n")
								.append("        groupScratch = newLongAggregateArray(")
								.append(agg.groupCols.length).append(");\n");
					}
					// accCap must match the initial length of 16 used for every per-group array
					// allocated below.
					source.append("        accCap = 16;\n");
					for (int i = 0; i < agg.outputs.length; i++) {
						LmdbNativeKernelIr.AggregateOutput o = agg.outputs[i];
						switch (o.kind) {
						case 0:
						case 1:
							source.append("        agC").append(i).append(" = newLongAggregateArray(16);\n");
							break;
						case 2:
						case 9:
						case 10:
							// Hook-driven distinct outputs get no per-group hash sets here.
							if (o.hookDistinct) {
								break;
							}
							source.append(
									"        reserveAggregateArray(16, Long.BYTES);\n")
									.append("        agD").append(i)
									.append(" = new KernelRuntime.LongHashSet[16];\n");
							// An ordered domain adds count, last-value and flag arrays, plus a
							// check of whether the domain is in unsigned nondecreasing order.
							if (o.kind == 2 && o.orderedDomain >= 0) {
								source.append("        agC").append(i)
										.append(" = newLongAggregateArray(16);\n")
										.append("        agL").append(i)
										.append(" = newLongAggregateArray(16);\n")
										.append("        agB").append(i)
										.append(" = newBooleanAggregateArray(16);\n")
										.append("        agO").append(i)
										.append(" = KernelRuntime.unsignedNondecreasing(dom")
										.append(o.orderedDomain).append(", domO").append(o.orderedDomain)
										.append(", domL").append(o.orderedDomain).append(");\n");
							}
							break;
						case 3:
						case 6:
						case 11:
							break;
						case 7:
						case 8:
							source.append("        agW").append(i).append(" = newLongAggregateArray(16);\n")
									.append("        agB").append(i)
									.append(" = newBooleanAggregateArray(16);\n");
							break;
						default:
							source.append("        agM").append(i).append(" = newDoubleAggregateArray(16);\n")
									.append("        agB").append(i)
									.append(" = newBooleanAggregateArray(16);\n");
						}
					}
				}
			}
			if (kernel.boundedGroups) {
				source.append("        }\n");
			}
			// Both runtime exceptions and errors release whatever was already opened, then the
			// original failure is rethrown.
			source.append("        } catch (RuntimeException failure) {\n")
					.append("            KernelRuntime.closeAfterFailure(this, failure);\n")
					.append("            throw failure;\n").append("        } catch (Error failure) {\n")
					.append("            KernelRuntime.closeAfterFailure(this, failure);\n")
					.append("            throw failure;\n").append("        }\n").append("    }\n\n")
					.append("    @Override\n")
					.append("    public KernelWorkCounters workCounters() { return workCounters; }\n\n");
		}

	}
}

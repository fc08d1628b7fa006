package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {

    /**
     * Holds the per-kernel state gathered while emitting. The site lists and cursor counters
     * decide which telemetry calls and which cursor fields close() emits.
     */
    private static final class Emission {
        private final LmdbNativeKernelIr.Kernel kernel;
        private final int stride;
        private final List<String> expansionCursorTypes = new ArrayList<>();
        private int nextPredicateEnumId;
        private int nextKeyRunCursorId;
        private int nextBoundRunCursorId;
        private final List<LmdbNativeKernelIr.FilterInConstants> sipFilterSites = new ArrayList<>();
        private final List<LmdbNativeKernelIr.EnumerateDomain> sipDrivenSites = new ArrayList<>();
        private final List<LmdbNativeKernelIr.EnumerateAdjKeys> implicitSipDrivenSites = new ArrayList<>();
        private final List<LmdbNativeKernelIr.Node> sipBatchProbeSites = new ArrayList<>();
        private final List<LmdbNativeKernelIr.Node> runtimeFilterSites = new ArrayList<>();
        private final List<ProjectionSite> projectionSites = new ArrayList<>();
        private FlatRootExists flatRootExistsShape;

        /**
         * The id suffixes the generated closeProjection, ppOwner and ppProgram members of one
         * projection site.
         */
        private static final class ProjectionSite {
            final int id;
            final LmdbNativeProducerSchedule schedule;
            final List<String> programs;

            ProjectionSite(final int id, final LmdbNativeProducerSchedule schedule) {
                this.id = id;
                this.schedule = schedule;
                this.programs = new ArrayList<>();
            }
        }

        private void emitClose(final StringBuilder source) {
            source.append("    public void close() {\n")
                    .append("        if (closed) return;\n")
                    .append("        closed = true;\n");
            // Telemetry calls run inside one try that catches RuntimeException and Error, so a
            // failing recorder cannot stop the cursors and buffers below from being released. The
            // first failure is kept, later ones are added as suppressed, and it is rethrown only
            // at the end.
            source.append("        Throwable closeFailure = null;\n")
                    .append("        try {\n");
            for (int i = 0; i < sipFilterSites.size(); i++) {
                final LmdbNativeKernelIr.FilterInConstants filter = sipFilterSites.get(i);
                source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordSipBatch(")
                        .append(filter.domain).append(", \"")
                        .append(javaString(filter.consumer == null ? "exact-membership" : filter.consumer))
                        .append("\", sipTest").append(i).append(", sipReject").append(i)
                        .append(");\n");
            }
            for (int i = 0; i < sipDrivenSites.size(); i++) {
                final LmdbNativeKernelIr.EnumerateDomain enumerate = sipDrivenSites.get(i);
                source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordDomainDriven(")
                        .append(enumerate.domain).append(", \"")
                        .append(javaString(enumerate.consumer == null ? "domain-driven" : enumerate.consumer))
                        .append("\", sipDriven").append(i).append(");\n");
            }
            for (int i = 0; i < implicitSipDrivenSites.size(); i++) {
                final LmdbNativeKernelIr.EnumerateAdjKeys enumerate = implicitSipDrivenSites.get(i);
                source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordImplicitDomainDriven(\"")
                        .append("adjacency-key-domain[a=").append(enumerate.adjacency)
                        .append("]\", \"physical adjacency key cursor\", \"")
                        .append(javaString(enumerate.sipConsumer == null ? "domain-driven probe"
                                : enumerate.sipConsumer))
                        .append("\", \"ADJACENCY_KEY_DOMAIN\", true, Long.MAX_VALUE, implicitSipDriven").append(i)
                        .append(");\n");
            }
            // Batch-probe counters are reported only when telemetry is enabled. The SIP filter,
            // domain-driven and runtime-filter counters above are always reported.
            if (telemetryEnabled()) {
                for (int i = 0; i < sipBatchProbeSites.size(); i++) {
                    final LmdbNativeKernelIr.Node batch = sipBatchProbeSites.get(i);
                    if (batch instanceof LmdbNativeKernelIr.SipDomainProbe) {
                        final LmdbNativeKernelIr.SipDomainProbe probe = (LmdbNativeKernelIr.SipDomainProbe) batch;
                        source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordSipBatch(")
                                .append(probe.domain)
                                .append(", \"BatchProbe(adjacency=").append(probe.probeAdjacency).append(")\", sipBatchTests")
                                .append(i).append(", sipBatchRejects").append(i).append(");\n");
                    } else {
                        // Every entry that is not a SipDomainProbe is cast to SipKeyProbe, so any
                        // other node type in sipBatchProbeSites fails here with
                        // ClassCastException.
                        final LmdbNativeKernelIr.SipKeyProbe probe = (LmdbNativeKernelIr.SipKeyProbe) batch;
                        source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordImplicitSip(\"")
                                .append("adjacency-key-batch[a=").append(probe.domainAdjacency).append("]\", \"physical adjacency key cursor\", \"")
                                .append("BatchProbe(adjacency=").append(probe.probeAdjacency)
                                .append(")\", \"ADJACENCY_BATCH_SEMIJOIN\", true, Long.MAX_VALUE, sipBatchTests")
                                .append(i).append(", sipBatchRejects").append(i).append(");\n");
                    }
                }
            }
            for (int i = 0; i < runtimeFilterSites.size(); i++) {
                final LmdbNativeKernelIr.Node filter = runtimeFilterSites.get(i);
                // A site with no selected stage reports its own index, and a missing original
                // stage falls back to the selected one. For example, site 2 with both stages at -1
                // reports original 2 and selected 2.
                final int sel = filter.selectedFilterStage >= 0 ? filter.selectedFilterStage : i;
                final int orig = filter.originalFilterStage >= 0 ? filter.originalFilterStage : sel;
                // The reject count is computed in the generated code as rfTest - rfAccept. For
                // example, 100 tests and 30 accepts report 70 rejects.
                source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.observeGeneratedFilter(")
                        .append(filterKey(filter)).append(", \"").append(javaString(filterLabel(filter))).append("\", ")
                        .append(orig).append(", ").append(sel).append(", rfTest").append(i)
                        .append(", rfAccept").append(i).append(", 0L, rfTest").append(i).append(" - rfAccept").append(i)
                        .append(");\n");
            }
            if (!runtimeFilterSites.isEmpty()) {
                // Factorized counts are recorded only when runtime filter sites exist. The passed
                // count is factorCandidates - factorRejected.
                source.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordFactorizedLevel(0L, 0L, factorCandidates, factorCandidates - factorRejected, factorRejected, 0L, factorCandidates, 0L);\n");
            }
            source.append("        } catch (RuntimeException failure) { closeFailure = failure; }\n")
                    .append("        catch (Error failure) { closeFailure = failure; }\n");
            for (final ProjectionSite site : projectionSites) {
                source.append("        try { closeProjection").append(site.id)
                        .append("(); } catch (RuntimeException cleanup) { if (closeFailure == null) closeFailure = cleanup; else closeFailure.addSuppressed(cleanup); }\n")
                        .append("        catch (Error cleanup) { if (closeFailure == null) closeFailure = cleanup; else closeFailure.addSuppressed(cleanup); }\n");
                emitCloseResource(source, "ppOwner" + site.id);
                source.append("        ppProgram").append(site.id).append(" = null;\n");
            }
            if (kernel.boundedOrder) {
                emitCloseResource(source, "orderedRows");
            }
            if (kernel.boundedGroups) {
                emitCloseResource(source, "groupSink");
            }
            // The cast assumes that a distinct kernel has an Emit terminal. dedup is released only
            // when fewer columns are aligned than emitted.
            if (isDistinct() && ((LmdbNativeKernelIr.Emit) kernel.terminal).alignedCount
                    < ((LmdbNativeKernelIr.Emit) kernel.terminal).cols.length) {
                emitCloseResource(source, "dedup");
            }
            // Per-group aggregate state is released only for a materialized aggregate: not the
            // flat-root-exists shape and not streaming groups.
            if (kernel.terminal instanceof LmdbNativeKernelIr.Aggregate && flatRootExistsShape == null
                    && !streamingGroups()) {
                final LmdbNativeKernelIr.Aggregate agg = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
                for (int i = 0; i < agg.outputs.length; i++) {
                    if (isGeneratedDistinct(agg.outputs[i])) {
                        // Each generated-distinct output holds one resource per set. Every element
                        // is closed and nulled, and a null array is skipped.
                        source.append("        if (agD").append(i).append(" != null) {\n")
                                .append("            for (int set = 0; set < agD").append(i).append(".length; set++) {\n")
                                .append("                closeFailure = KernelRuntime.closeResource(agD")
                                .append(i).append("[set], closeFailure);\n")
                                .append("                agD").append(i).append("[set] = null;\n")
                                .append("            }\n")
                                .append("        }\n")
                                .append("        agD").append(i).append(" = null;\n");
                    }
                }
                // A single group column keys groups directly, more than one uses groupKeys, and
                // zero group columns has neither to close.
                if (agg.groupCols.length == 1) {
                    emitCloseResource(source, "groups");
                } else if (agg.groupCols.length > 1) {
                    emitCloseResource(source, "groupKeys");
                }
                // Reserved bytes are released before aggregateMemory is closed. The counter is
                // zeroed even if the release throws, so the reservation is never handed back
                // twice.
                source.append("        if (aggregateArrayBytes > 0L) {\n")
                        .append("            try { releaseAggregateBytes(aggregateArrayBytes); }\n")
                        .append("            catch (RuntimeException cleanup) { if (closeFailure == null) closeFailure = cleanup; else closeFailure.addSuppressed(cleanup); }\n")
                        .append("            catch (Error cleanup) { if (closeFailure == null) closeFailure = cleanup; else closeFailure.addSuppressed(cleanup); }\n")
                        .append("        }\n")
                        .append("        aggregateArrayBytes = 0L;\n")
                        .append("        closeFailure = KernelRuntime.closeResource(aggregateMemory, closeFailure);\n")
                        .append("        aggregateMemory = null;\n");
                if (agg.groupCols.length > 1) {
                    source.append("        groupScratch = null;\n");
                }
                for (int i = 0; i < agg.outputs.length; i++) {
                    final LmdbNativeKernelIr.AggregateOutput output = agg.outputs[i];
                    // Kinds 3, 6 and 11 have no per-output arrays to clear here. Every kind not
                    // listed falls to the agM/agB default.
                    switch (output.kind) {
                    case 0:
                    case 1:
                        source.append("        agC").append(i).append(" = null;\n");
                        break;
                    case 2:
                    case 9:
                    case 10:
                        // Outputs marked hookDistinct skip these nulls. A kind-2 output with an
                        // ordered domain also drops agC, agL and agB.
                        if (!output.hookDistinct) {
                            source.append("        agD").append(i).append(" = null;\n");
                            if (output.kind == 2
                                    && output.orderedDomain >= 0) {
                                source.append("        agC").append(i).append(" = null;\n")
                                        .append("        agL").append(i).append(" = null;\n")
                                        .append("        agB").append(i).append(" = null;\n");
                            }
                        }
                        break;
                    case 3:
                    case 6:
                    case 11:
                        break;
                    case 7:
                    case 8:
                        source.append("        agW").append(i).append(" = null;\n")
                                .append("        agB").append(i).append(" = null;\n");
                        break;
                    default:
                        source.append("        agM").append(i).append(" = null;\n")
                                .append("        agB").append(i).append(" = null;\n");
                        break;
                    }
                }
            }
            // This is the exact complement of the materialized-aggregate condition above, so
            // aggregateMemory is closed once on every shape: either inside that block or here.
            if (!(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate) || flatRootExistsShape != null
                    || streamingGroups()) {
                source.append("        closeFailure = KernelRuntime.closeResource(aggregateMemory, closeFailure);\n")
                        .append("        aggregateMemory = null;\n");
            }
            for (int i = 0; i < kernel.requirements.scans; i++) {
                emitCloseResource(source, "sc" + i);
            }
            for (int i = 0; i < expansionCursorTypes.size(); i++) {
                emitCloseResource(source, "xc" + i);
            }
            // ar and dr share the bound-run cursor count, but dr cursors exist only in the
            // flat-root-exists shape.
            for (int i = 0; i < nextBoundRunCursorId; i++) {
                emitCloseResource(source, "ar" + i);
                if (flatRootExistsShape != null) {
                    emitCloseResource(source, "dr" + i);
                }
            }
            for (int i = 0; i < nextKeyRunCursorId; i++) {
                emitCloseResource(source, "ak" + i);
            }
            // Each batch-probe site owns two cursors, sipC and sipDR, and both are released.
            for (int i = 0; i < sipBatchProbeSites.size(); i++) {
                emitCloseResource(source, "sipC" + i);
                emitCloseResource(source, "sipDR" + i);
            }
            // Predicate enumeration cursors are released only for resumable kernels.
            if (kernel.resumable) {
                for (int i = 0; i < nextPredicateEnumId; i++) {
                    emitCloseResource(source, "epC" + i);
                }
            }
            // The factor-plan cursor is named after its plan index. It is released only when the
            // kernel has a factor plan.
            final LmdbNativeKernelIr.PlanFactors closeFactors = LmdbNativeKernelIr.factorPlan(kernel);
            if (closeFactors != null) {
                emitCloseResource(source, "fc" + closeFactors.plan);
            }
            // For each plan, pc is closed before p.
            for (int i = 0; i < kernel.requirements.plans; i++) {
                emitCloseResource(source, "pc" + i);
                emitCloseResource(source, "p" + i);
            }
            // out is nulled only when not in the flat-root-exists shape.
            if (flatRootExistsShape == null) {
                source.append("        out = null;\n");
            }
            // The first close failure is rethrown only after every resource has been released and
            // nulled.
            source.append("        KernelRuntime.rethrowCloseFailure(closeFailure);\n")
                    .append("    }\n\n");
        }

        /**
         * Each resource is closed through closeResource, which carries the accumulated failure
         * forward, and the field is nulled even when the close throws.
         */
        private static void emitCloseResource(final StringBuilder source, final String field) {
            source.append("        closeFailure = KernelRuntime.closeResource(")
                    .append(field).append(", closeFailure); ").append(field).append(" = null;\n");
        }

        private void emitFill(final StringBuilder source) {
            // maxRows of 0 or less returns 0 before any work. Any failure closes the kernel before
            // it propagates, so a failed fill leaves no cursor open.
            source.append("    public int fill(long[] rowBuffer, int maxRows) {\n")
            .append("        if (maxRows <= 0) return 0;\n")
            .append("        try { return fillOpen(rowBuffer, maxRows); }\n")
            .append("        catch (RuntimeException failure) { KernelRuntime.closeAfterFailure(this, failure); throw failure; }\n")
            .append("        catch (Error failure) { KernelRuntime.closeAfterFailure(this, failure); throw failure; }\n")
            .append("    }\n\n");
            if (flatRootExistsShape != null) {
                source.append("    private int fillOpen(long[] rowBuffer, int maxRows) {\n");
                if (kernel.boundedGroups) {
                    // While groupSink is set, it takes precedence over the shape-specific path
                    // below. The size check widens to long so a large maxRows cannot overflow; for
                    // example, 2^30 rows times stride 4 would wrap as an int.
                    source.append("        if (groupSink != null) { if (closed || maxRows <= 0) return 0;")
                            .append(" if ((long)maxRows * ").append(stride)
                            .append(" > rowBuffer.length) throw new IllegalArgumentException(\"row buffer too small\");")
                            .append(kernel.terminal.mods.limit == 0L ? " return 0;"
                                    : " if (!ran) { ran = true; run(); flush(); } return groupSink.fill(rowBuffer, maxRows);")
                            .append(" }\n");
                }
                // The flat-root-exists shape yields exactly one row holding flatCount.
                // flatReturned makes every later call return 0.
                source.append("        if (flatReturned || maxRows <= 0) {\n")
                        .append("            return 0;\n")
                        .append("        }\n")
                        .append("        if (!ran) {\n")
                        .append("            ran = true;\n")
                        .append("            run();\n")
                        .append("        }\n")
                        .append("        rowBuffer[0] = flatCount;\n")
                        .append("        flatReturned = true;\n")
                        .append("        return 1;\n")
                        .append("    }\n\n");
                return;
            }
            if (kernel.resumable) {
                source.append("    private int fillOpen(long[] rowBuffer, int maxRows) {\n");
                if (kernel.boundedGroups) {
                    source.append("        if (groupSink != null) { if (closed || maxRows <= 0) return 0;")
                            .append(" if ((long)maxRows * ").append(stride)
                            .append(" > rowBuffer.length) throw new IllegalArgumentException(\"row buffer too small\");")
                            .append(kernel.terminal.mods.limit == 0L ? " return 0;"
                                    : " if (!ran) { ran = true; run(); flush(); } return groupSink.fill(rowBuffer, maxRows);")
                            .append(" }\n");
                }
                // run() fills at most cap rows and sets full when it stops early. A call that ends
                // with full still false has exhausted the input, so done is set.
                source.append("        if (done || maxRows <= 0) {\n")
                        .append("            return 0;\n")
                        .append("        }\n")
                        .append("        if ((long)maxRows * ").append(stride)
                        .append(" > rowBuffer.length) throw new IllegalArgumentException(\"row buffer too small\");\n")
                        .append(kernel.terminal.mods.limit == 0L
                                ? "        done = true; if (done) return 0;\n"
                                : "")
                        .append("        sink = rowBuffer;\n")
                        .append("        cap = maxRows;\n")
                        .append("        sinkRows = 0;\n")
                        .append("        full = false;\n")
                        .append("        run();\n")
                        .append("        if (!full) {\n")
                        .append("            done = true;\n")
                        .append("        }\n")
                        .append("        return sinkRows;\n")
                        .append("    }\n\n");
                return;
            }
            if (kernel.boundedOrder) {
                source.append("    private int fillOpen(long[] rowBuffer, int maxRows) {\n");
                if (kernel.boundedGroups) {
                    source.append("        if (groupSink != null) { if (closed || maxRows <= 0) return 0;")
                            .append(" if ((long)maxRows * ").append(stride)
                            .append(" > rowBuffer.length) throw new IllegalArgumentException(\"row buffer too small\");")
                            .append(kernel.terminal.mods.limit == 0L ? " return 0;"
                                    : " if (!ran) { ran = true; run(); flush(); } return groupSink.fill(rowBuffer, maxRows);")
                            .append(" }\n");
                }
                // Bounded ordering runs and flushes once, then pages the remaining rows out of
                // orderedRows.
                source.append("        if (closed || maxRows <= 0) return 0;\n")
                        .append("        if ((long)maxRows * ").append(stride)
                        .append(" > rowBuffer.length) throw new IllegalArgumentException(\"row buffer too small\");\n")
                        .append(kernel.terminal.mods.limit == 0L
                                ? "        return 0;\n"
                                : "        if (!ran) { ran = true; run(); flush(); }\n        return orderedRows.fill(rowBuffer, maxRows);\n")
                        .append("    }\n\n");
                return;
            }
            source.append("    private int fillOpen(long[] rowBuffer, int maxRows) {\n");
            if (kernel.boundedGroups) {
                source.append("        if (groupSink != null) { if (closed || maxRows <= 0) return 0;")
                        .append(" if ((long)maxRows * ").append(stride)
                        .append(" > rowBuffer.length) throw new IllegalArgumentException(\"row buffer too small\");")
                        .append(kernel.terminal.mods.limit == 0L ? " return 0;"
                                : " if (!ran) { ran = true; run(); flush(); } return groupSink.fill(rowBuffer, maxRows);")
                        .append(" }\n");
            }
            // The default path materializes every row into out on the first call, then copies
            // successive pages from outPos. For example, outCount 10, outPos 8 and maxRows 5 copy
            // 2 rows.
            source.append("        if (!ran) {\n").append("            ran = true;\n")
                    .append("            run();\n")
                    .append("            flush();\n")
                    .append("        }\n")
                    .append("        int remaining = outCount - outPos;\n")
                    .append("        int rows = remaining < maxRows ? remaining : maxRows;\n")
                    .append("        if (rows <= 0) {\n")
                    .append("            return 0;\n")
                    .append("        }\n")
                    .append("        System.arraycopy(out, outPos * ").append(stride)
                    .append(", rowBuffer, 0, rows * ").append(stride).append(");\n")
                    .append("        outPos += rows;\n")
                    .append("        return rows;\n")
                    .append("    }\n\n");
        }
        private void emitFlush(final StringBuilder source) {
            source.append("    private void flush() {\n");
            if (kernel.boundedGroups) {
                // A group sink finishes on its own, and the modifier pass over out is skipped.
                source.append("        if (groupSink != null) { groupSink.finish(); return; }\n");
            }
            // Aggregate terminal: emit each group, then apply the same modifier pass as the row path.
            if (kernel.terminal instanceof LmdbNativeKernelIr.Aggregate) {
                final LmdbNativeKernelIr.Aggregate agg = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
                if (streamingGroups()) {
                    // With streaming groups, a row is emitted only if a group was seen, so empty
                    // input yields no row.
                    source.append("        if (sgSeen) {\n")
                            .append("            emitGroup(0);\n")
                            .append("        }\n");
                } else if (agg.groupCols.length == 0) {
                    // Without group columns, the single group is emitted unconditionally, so even
                    // empty input yields one row.
                    source.append("        ensure(0);\n").append("        emitGroup(0);\n");
                } else if (agg.groupCols.length == 1) {
                    source.append("        int n = groups.size();\n")
                            .append("        for (int g = 0; g < n; g++) {\n")
                            .append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
                            .append("            emitGroup(g);\n")
                            .append("        }\n");
                } else {
                    source.append("        int n = groupKeys.size();\n")
                            .append("        for (int g = 0; g < n; g++) {\n")
                            .append("            if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
                            .append("            emitGroup(g);\n")
                            .append("        }\n");
                }
            }
            // With bounded ordering, rows go to orderedRows, so the sort, offset and limit over
            // out below are skipped.
            if (kernel.boundedOrder) {
                source.append("        orderedRows.finish();\n")
                        .append("    }\n\n");
                return;
            }
            final LmdbNativeKernelIr.OutputMods mods = kernel.terminal.mods;
            if (mods.orderKeys != null) {
                final StringBuilder keys = new StringBuilder("new int[]{");
                for (int p = 0; p < mods.orderKeys.length; p++) {
                    keys.append(p == 0 ? "" : ", ").append(mods.orderKeys[p]);
                }
                keys.append('}');
                final String desc;
                if (mods.descending == null) {
                    // The cast keeps the null argument typed as boolean[] in the generated call.
                    // The hooks argument is typed the same way.
                    desc = "(boolean[]) null";
                } else {
                    final StringBuilder d = new StringBuilder("new boolean[]{");
                    for (int p = 0; p < mods.descending.length; p++) {
                        d.append(p == 0 ? "" : ", ").append(mods.descending[p]);
                    }
                    d.append('}');
                    desc = d.toString();
                }
                final String hooks = mods.valueOrder ? "hooks" : "(KernelHooks) null";
                if (mods.limit >= 0L) {
                    // With a limit only limit+offset rows can be emitted, so a top-k pass replaces the full sort.
                    final int bound = NativeSliceMath
                            .boundedInt(NativeSliceMath.limitPlusOffset(mods.limit, mods.offset));
                    source.append("        outCount = KernelRuntime.topKRows(out, outCount, ")
                            .append(stride).append(", ").append(keys).append(", ").append(desc)
                            .append(", ").append(hooks).append(", ").append(bound).append(");\n");
                } else {
                    source.append("        KernelRuntime.sortRows(out, outCount, ").append(stride)
                            .append(", ").append(keys).append(", ").append(desc)
                            .append(", ").append(hooks).append(");\n");
                }
            }
            // The offset is applied after sorting and before the limit. drop is capped at
            // outCount, so offset 5 over 3 rows leaves 0 rows rather than a negative count.
            if (mods.offset > 0L) {
                final int skip = NativeSliceMath.boundedInt(mods.offset);
                source.append("        int drop = outCount < ").append(skip).append(" ? outCount : ").append(skip)
                        .append(";\n")
                        .append("        System.arraycopy(out, drop * ").append(stride)
                        .append(", out, 0, (outCount - drop) * ").append(stride).append(");\n")
                        .append("        outCount -= drop;\n");
            }
            // The limit is applied last, to rows that have already had the offset removed.
            if (mods.limit >= 0L) {
                final int cap = NativeSliceMath.boundedInt(mods.limit);
                source.append("        if (outCount > ").append(cap).append(") {\n")
                        .append("            outCount = ").append(cap).append(";\n").append("        }\n");
            }
            source.append("    }\n\n");
        }

    }
}

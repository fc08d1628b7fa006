package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {
    // Builds the pipeline methods, projection cursor support and aggregate update code of a kernel.
    private static final class Emission {
        private final LmdbNativeKernelIr.Kernel kernel;
        private final List<String> methods = new ArrayList<>();
        private int nextPipelineId;
        private int synchronousPipelineDepth;
        private int nextStateId;
        private final BitSet tailmostStateIds = new BitSet();
        private final List<ProjectionSite> projectionSites = new ArrayList<>();
        private ProjectionSite activeProjectionSite;

        /**
         * Holds one scheduled projection. The id is its index in projectionSites and names its
         * generated fields and methods. programs holds the five level-program names in grain
         * order.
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
         * This emits one method per node, each calling the next, and returns the name of the
         * first. In boolean mode a method returns true as soon as a later one does.
         */
        private String emitPipeline(
                List<LmdbNativeKernelIr.Node> nodes,
                String terminalStatement,
                boolean booleanMode,
                boolean statefulTerminal) {
            int pipelineId = nextPipelineId++;
            String prefix = (booleanMode ? "q" : "m") + pipelineId + "_";
            // An empty list still yields one method, prefix0, that only runs the terminal
            // statement, so the returned name always exists.
            if (nodes.isEmpty()) {
                StringBuilder body = new StringBuilder();
                body.append("        ").append(terminalStatement).append('\n');
                methods.add(wrapMethod(prefix + "0", body.toString(), booleanMode, booleanMode));
                return prefix + "0";
            }
            // Only the top-level non-boolean pipeline may end in a vector tail. The tail node
            // receives all remaining nodes as one sublist, so emission stops right after it. For
            // example, 6 nodes with vectorTailIndex 3 give methods 0 to 3, and nodes 4 and 5 are
            // handled inside method 3.
            int tail = nodes == kernel.pipeline && !booleanMode
                    ? kernel.vectorTailIndex
                    : -1;
            int emitted = tail >= 0 ? tail + 1 : nodes.size();
            int i = 0;
            while (i < emitted) {
                String next;
                if (i + 1 < emitted) {
                    next = booleanMode
                            ? "if (" + prefix + (i + 1) + "()) {\n%I%    return true;\n%I%}"
                            : prefix + (i + 1) + "();";
                } else {
                    next = terminalStatement;
                }
                LmdbNativeProducerSchedule schedule = kernel.producerSchedules.get(nodes, nodes.get(i));
                // A schedule is used only when its range ends within the emitted nodes. A schedule
                // that reaches past the vector tail is ignored, and the node is emitted normally.
                if (schedule != null && schedule.nextIndex <= emitted) {
                    String continuationMethod = null;
                    String scheduledNext;
                    if (schedule.nextIndex < emitted) {
                        continuationMethod = prefix + schedule.nextIndex;
                        scheduledNext = booleanMode
                                ? "if (" + continuationMethod + "()) {\n%I%    return true;\n%I%}"
                                : continuationMethod + "();";
                    } else {
                        scheduledNext = terminalStatement;
                    }
                    // The site is registered before the recursive calls, so its id is smaller than
                    // that of any site nested in its fallback or level programs.
                    // activeProjectionSite points at it only while those are emitted, and finally
                    // restores it even if emission throws.
                    ProjectionSite site = new ProjectionSite(projectionSites.size(), schedule);
                    projectionSites.add(site);
                    ProjectionSite previous = activeProjectionSite;
                    activeProjectionSite = site;
                    String fallback;
                    try {
                        // The fallback runs the same node range without the projection and ends in
                        // the same continuation. List.copyOf yields a list that is not
                        // kernel.pipeline, so the fallback never gets a vector tail.
                        fallback = emitPipeline(
                                List.copyOf(nodes.subList(i, schedule.nextIndex)),
                                scheduledNext,
                                booleanMode,
                                statefulTerminal);
                        // This builds one boolean program per grain, 0 to 4. enter() dispatches to
                        // them by index, so exactly five are needed, and they must exist before
                        // emitProjectionSupport runs.
                        for (int level = 0; level < 5; level++) {
                            site.programs.add(emitPipeline(schedule.programs.get(level), "return true;", true));
                        }
                    } finally {
                        activeProjectionSite = previous;
                    }
                    emitProjectionSupport(site);
                    StringBuilder body = new StringBuilder();
                    // Rows must be kept across a pause when the terminal is stateful or the last
                    // scheduled node is not tailmost in this list. Only a stateless tailmost end
                    // lets a paused row count as consumed.
                    boolean retainOnPause = kernel.resumable && !booleanMode
                            && (statefulTerminal || !tailmost(nodes, schedule.nextIndex - 1));
                    emitScheduledProjection(
                            body,
                            site,
                            fallback,
                            scheduledNext,
                            continuationMethod,
                            booleanMode,
                            retainOnPause);
                    methods.add(wrapMethod(prefix + i, body.toString(), booleanMode, booleanMode));
                    // continue with the first node after the scheduled projection
                    i = schedule.nextIndex;
                    continue;
                }
                StringBuilder body = new StringBuilder();
                // Resume state is numbered only for resumable, non-boolean code outside a
                // synchronous pipeline. A value of -1 means the node keeps no state.
                int stateIndex = kernel.resumable && !booleanMode && synchronousPipelineDepth == 0
                        ? nextStateId++
                        : -1;
                if (stateIndex >= 0 && !statefulTerminal && tailmost(nodes, i)) {
                    tailmostStateIds.set(stateIndex);
                }
                if (i == tail) {
                    emitVectorTail(body, nodes.get(i), nodes.subList(i + 1, nodes.size()), next, stateIndex);
                } else {
                    emitNode(body, nodes.get(i), next, booleanMode, stateIndex);
                }
                boolean completes = booleanMode
                        && i + 1 == emitted
                        && "return true;".equals(terminalStatement)
                        && stateIndex < 0
                        && completesBooleanNode(nodes.get(i));
                methods.add(wrapMethod(prefix + i, body.toString(), booleanMode, completes));
                i++;
            }
            return prefix + "0";
        }

        private void emitScheduledProjection(
                StringBuilder body,
                ProjectionSite site,
                String fallback,
                String continuation,
                String continuationMethod,
                boolean booleanMode,
                boolean retainOnPause) {
            LmdbNativeProducerSchedule schedule = site.schedule;
            int siteId = site.id;
            String indent = "        ";
            if (kernel.resumable && !booleanMode) {
                // The cursor is opened lazily on first entry and stays open across pauses. A null
                // open switches this site to the fallback until the fallback completes.
                body.append(indent).append("if (ppCursor").append(siteId)
                        .append(" == null && !ppFallback").append(siteId).append(") {\n");
                body.append(indent).append("    ppCursor").append(siteId)
                        .append(" = openProjection").append(siteId).append("();\n");
                body.append(indent).append("    if (ppCursor").append(siteId)
                        .append(" == null) ppFallback").append(siteId).append(" = true;\n");
                body.append(indent).append("}\n");
                body.append(indent).append("if (ppFallback").append(siteId).append(") {\n");
                body.append(indent).append("    ").append(fallback).append("();\n");
                // Only a fallback that ran to completion clears the flag. If full is set, the
                // fallback paused, so the flag stays and the next call goes back into the fallback
                // instead of trying to open the projection again.
                body.append(indent).append("    if (!full) ppFallback").append(siteId).append(" = false;\n");
                body.append(indent).append("    return;\n");
                body.append(indent).append("}\n");
            } else {
                body.append(indent).append("if (ppCursor").append(siteId).append(" == null) {\n");
                body.append(indent).append("    ppCursor").append(siteId)
                        .append(" = openProjection").append(siteId).append("();\n");
                body.append(indent).append("    if (ppCursor").append(siteId).append(" == null) {\n");
                if (booleanMode) {
                    // In boolean mode the fallback's answer is this method's answer.
                    body.append(indent).append("        return ").append(fallback).append("();\n");
                } else {
                    body.append(indent).append("        ").append(fallback).append("();\n");
                    body.append(indent).append("        return;\n");
                }
                body.append(indent).append("    }\n");
                body.append(indent).append("}\n");
            }
            if (schedule.aggregate) {
                // Aggregate sites drain the cursor into ppUpdate and never call the continuation.
                // Boolean mode then returns false because no row is delivered.
                body.append(indent).append("while (ppCursor").append(siteId).append(".advance()) {\n");
                body.append(indent).append("    ppUpdate").append(siteId)
                        .append("(ppCursor").append(siteId).append(".grain(), ppCursor")
                        .append(siteId).append(".weight());\n");
                body.append(indent).append("}\n");
                body.append(indent).append("closeProjection").append(siteId).append("();\n");
                if (booleanMode) {
                    body.append(indent).append("return false;\n");
                }
            } else if (kernel.resumable && !booleanMode) {
                body.append(indent).append("for (;;) {\n");
                body.append(indent).append("    if (!ppPending").append(siteId).append(") {\n");
                body.append(indent).append("        if (!ppCursor").append(siteId).append(".advance()) {\n");
                body.append(indent).append("            closeProjection").append(siteId).append("();\n");
                body.append(indent).append("            return;\n");
                body.append(indent).append("        }\n");
                body.append(indent).append("        ppPending").append(siteId).append(" = true;\n");
                body.append(indent).append("    } else {\n");
                // A pending row was delivered, but its continuation paused on full. Restoring the
                // saved columns replays that same row instead of advancing past it.
                body.append(indent).append("        ppCursor").append(siteId).append(".restore();\n");
                body.append(indent).append("    }\n");
                if (continuationMethod != null) {
                    body.append(indent).append("    ").append(continuationMethod).append("();\n");
                } else {
                    body.append(next(continuation, indent + "    "));
                }
                body.append(indent).append("    if (full) {\n");
                // With retainOnPause the row stays pending across the pause, so resuming reruns
                // the continuation on it. Otherwise the row counts as consumed and the next call
                // advances. Either way the cursor is not closed on a pause.
                if (!retainOnPause) {
                    body.append(indent).append("        ppPending").append(siteId).append(" = false;\n");
                }
                body.append(indent).append("        return;\n");
                body.append(indent).append("    }\n");
                body.append(indent).append("    ppPending").append(siteId).append(" = false;\n");
                body.append(indent).append('}').append('\n');
            } else {
                body.append(indent).append("while (ppCursor").append(siteId).append(".advance()) {\n");
                if (booleanMode) {
                    if (continuationMethod != null) {
                        // The first accepted continuation ends the search, and the cursor is
                        // closed before returning true so it is not left open.
                        body.append(indent).append("    if (").append(continuationMethod).append("()) {\n");
                        body.append(indent).append("        closeProjection").append(siteId).append("();\n");
                        body.append(indent).append("        return true;\n");
                        body.append(indent).append("    }\n");
                    } else {
                        body.append(indent).append("    closeProjection").append(siteId).append("();\n");
                        body.append(next(continuation, indent + "    "));
                    }
                } else {
                    body.append(next(continuation, indent + "    "));
                }
                body.append(indent).append("}\n");
                body.append(indent).append("closeProjection").append(siteId).append("();\n");
                if (booleanMode) {
                    body.append(indent).append("return false;\n");
                }
            }
        }

        /**
         * Emits openProjection, closeProjection, the per-grain aggregate updates and the per-proof
         * filter methods for one site.
         */
        private void emitProjectionSupport(ProjectionSite site) {
            LmdbNativeProducerSchedule schedule = site.schedule;
            List<LmdbNativeKernelIr.FilterValue> proofs = projectionProofs(schedule);
            int id = site.id;
            StringBuilder open = new StringBuilder();
            open.append("    private KernelProjectionCursor openProjection").append(id).append("() {\n");
            // Opening is idempotent. An open cursor is returned as is, so the saved inputs and
            // facts below are not reset mid-iteration.
            open.append("        if (ppCursor").append(id)
                    .append(" != null) return ppCursor").append(id).append(";\n");
            // The grain 0 snapshot is taken from the current columns at open. Deeper snapshots are
            // written in enter() as each grain is accepted.
            int[] inputColumns = schedule.savedColumns[0];
            for (int i = 0; i < inputColumns.length; i++) {
                open.append("        ppSaved").append(id).append("_0[").append(i).append("] = v")
                        .append(inputColumns[i]).append(";\n");
            }
            // Facts start at ALL_OUTCOMES, which makes ppFilter test each row until acceptsPage
            // proves something narrower.
            for (int i = 0; i < proofs.size(); i++) {
                open.append("        ppFact").append(id).append('_').append(i)
                        .append(" = KernelTermKindProof.ALL_OUTCOMES;\n");
            }
            if (schedule.weightedNumeric) {
                // A null return sends the caller to the fallback pipeline, as does a failed owner
                // open below.
                open.append("        if (!hooks.supportsWeightedNumericAggregates()) return null;\n");
            }
            boolean reusable = reusableProjection(schedule);
            if (reusable) {
                // The owner is opened once per site and kept; each open only activates a cursor on
                // it.
                open.append("        if (ppOwner").append(id).append(" == null) {\n");
                open.append("            ppOwner").append(id)
                        .append(" = KernelProjectionCursor.Owner.open(context.groupMemoryLedger(), ")
                        .append(schedule.retainedColumns()).append(");\n");
                open.append("            if (ppOwner").append(id).append(" == null) return null;\n");
                open.append("        }\n");
            }
            // The program object is built once and reused by every later open.
            open.append("        if (ppProgram").append(id).append(" == null) {\n");
            open.append("            ppProgram").append(id)
                    .append(" = new KernelProjectionCursor.Program() {\n");
            String adjacencyPage = "NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor";
            if (!proofs.isEmpty()) {
                open.append("                private ").append(adjacencyPage).append(" ppPage").append(id)
                        .append(";\n\n");
            }
            open.append("                @Override\n");
            open.append("                public boolean enter(int grain, long predicate, "
                    + "KernelAdjacencyCursor physical) {\n");
            open.append("                    switch (grain) {\n");
            open.append("                    case KernelProjectionCursor.PLANE:\n");
            // Entering a new plane drops facts proven for an earlier page.
            for (int i = 0; i < proofs.size(); i++) {
                open.append("                        ppFact").append(id).append('_').append(i)
                        .append(" = KernelTermKindProof.ALL_OUTCOMES;\n");
            }
            if (schedule.layout.predicateCol() >= 0) {
                open.append("                        v").append(schedule.layout.predicateCol())
                        .append(" = predicate;\n");
            }
            open.append("                        break;\n");
            open.append("                    case KernelProjectionCursor.ROOT:\n");
            // The root, fiber and quad grains need a physical cursor to read ids from, so an entry
            // without one is rejected.
            open.append("                        if (physical == null) return false;\n");
            if (schedule.layout.rootCol() >= 0) {
                open.append("                        v").append(schedule.layout.rootCol())
                        .append(" = physical.rootId();\n");
            }
            open.append("                        break;\n");
            open.append("                    case KernelProjectionCursor.FIBER:\n");
            open.append("                        if (physical == null) return false;\n");
            if (schedule.layout.neighborCol() >= 0) {
                open.append("                        v").append(schedule.layout.neighborCol())
                        .append(" = physical.neighborId();\n");
            }
            open.append("                        break;\n");
            open.append("                    case KernelProjectionCursor.QUAD:\n");
            open.append("                        if (physical == null) return false;\n");
            if (schedule.layout.contextCol() >= 0) {
                open.append("                        v").append(schedule.layout.contextCol())
                        .append(" = physical.contextId();\n");
            }
            open.append("                        break;\n");
            open.append("                    case KernelProjectionCursor.INPUT:\n");
            open.append("                        break;\n");
            open.append("                    default:\n");
            open.append("                        return false;\n");
            open.append("                    }\n");
            open.append("                    boolean accepted;\n");
            open.append("                    switch (grain) {\n");
            for (int depth = 0; depth < 5; depth++) {
                open.append("                    case ").append(depth)
                        .append(": accepted = ").append(site.programs.get(depth))
                        .append("(); break;\n");
            }
            open.append("                    default: return false;\n");
            open.append("                    }\n");
            // Columns are saved only after the level program accepts, so a rejected entry never
            // overwrites the snapshot of the last accepted row.
            open.append("                    if (!accepted) return false;\n");
            for (int depth = 0; depth < 5; depth++) {
                int[] depthColumns = schedule.savedColumns[depth];
                if (depthColumns.length == 0) {
                    continue;
                }
                open.append("                    if (grain == ").append(depth).append(") {\n");
                for (int i = 0; i < depthColumns.length; i++) {
                    open.append("                        ppSaved").append(id).append('_').append(depth)
                            .append('[').append(i).append("] = v")
                            .append(depthColumns[i]).append(";\n");
                }
                open.append("                    }\n");
            }
            open.append("                    return true;\n");
            open.append("                }\n\n");
            open.append("                @Override\n");
            open.append("                public void restore(int grain) {\n");
            for (int depth = 0; depth < 5; depth++) {
                int[] depthColumns = schedule.savedColumns[depth];
                if (depthColumns.length == 0) {
                    continue;
                }
                // Restoring grain g reloads the snapshots of depths 0 to g, since deeper columns
                // are bound on top of shallower ones. For example, restore(2) writes back depths
                // 0, 1 and 2.
                open.append("                    if (grain >= ").append(depth).append(") {\n");
                for (int i = 0; i < depthColumns.length; i++) {
                    open.append("                        v").append(depthColumns[i])
                            .append(" = ppSaved").append(id).append('_').append(depth)
                            .append('[').append(i).append("];\n");
                }
                open.append("                    }\n");
            }
            open.append("                }\n\n");
            for (int i = 0; i < proofs.size(); i++) {
                LmdbNativeKernelIr.FilterValue filter = proofs.get(i);
                open.append("                private final KernelTermKindProof ppProof").append(i)
                        .append(" = ").append(filter.pageProof.javaExpression()).append(";\n");
                open.append("                private final java.util.function.IntUnaryOperator ppReader")
                        .append(i).append(" = new java.util.function.IntUnaryOperator() {\n");
                open.append("                    @Override public int applyAsInt(int argument) {\n");
                open.append("                        switch (argument) {\n");
                for (int argument = 0; argument < filter.args.length; argument++) {
                    open.append("                        case ").append(argument).append(": return ")
                            .append(projectionArgumentMask(schedule, filter.args[argument], id))
                            .append(";\n");
                }
                // An argument index without a mask reads as any term kind, so the proof cannot
                // rule anything out through it.
                open.append("                        default: return KernelTermKindProof.ALL_TERM_KINDS;\n");
                open.append("                        }\n");
                open.append("                    }\n");
                open.append("                };\n");
            }
            if (!proofs.isEmpty()) {
                open.append("\n                @Override\n");
                open.append("                public boolean acceptsPage(long predicate, ").append(adjacencyPage)
                        .append(" page) {\n");
                open.append("                    restore(KernelProjectionCursor.PLANE);\n");
                if (schedule.layout.predicateCol() >= 0) {
                    open.append("                    v").append(schedule.layout.predicateCol())
                            .append(" = predicate;\n");
                }
                open.append("                    ppPage").append(id).append(" = page;\n");
                open.append("                    try {\n");
                for (int i = 0; i < proofs.size(); i++) {
                    open.append("                        ppFact").append(id).append('_').append(i)
                            .append(" = ppProof").append(i).append(".evaluate(ppReader").append(i)
                            .append(");\n");
                    // A fact lacking TRUE_BIT means the filter cannot hold for any row of the
                    // page, so the whole page is skipped.
                    open.append("                        if ((ppFact").append(id).append('_').append(i)
                            .append(" & KernelTermKindProof.TRUE_BIT) == 0) return false;\n");
                }
                open.append("                        return true;\n");
                open.append("                    } finally {\n");
                for (int i = 0; i < proofs.size(); i++) {
                    // A fact of 0 would make ppFilter reject every row, so it is widened back to
                    // ALL_OUTCOMES.
                    open.append("                        if (ppFact").append(id).append('_').append(i)
                            .append(" == 0) ppFact").append(id).append('_').append(i)
                            .append(" = KernelTermKindProof.ALL_OUTCOMES;\n");
                }
                // The page is cleared so the readers never see it after acceptsPage returns.
                open.append("                        ppPage").append(id).append(" = null;\n");
                open.append("                    }\n");
                open.append("                }\n");
            }
            open.append("            };\n");
            open.append("        }\n");
            open.append("        ppCursor").append(id);
            if (reusable) {
                open.append(" = ppOwner").append(id).append(".activate(")
                        .append(projectionSourceExpression(schedule, id)).append(", ppProgram")
                        .append(id).append(", ");
            } else {
                open.append(" = KernelProjectionCursor.open(")
                        .append(projectionSourceExpression(schedule, id)).append(", ppProgram")
                        .append(id).append(", ");
            }
            // Reusable sites already passed the ledger and retained column count to Owner.open, so
            // only the shared arguments follow here. Without a context match the token is -1L and
            // the flag before it is false.
            open.append(schedule.outputMask).append(", ").append(schedule.programMask())
                    .append(", ").append(schedule.layout.deliveryGrain()).append(", ")
                    .append(schedule.layout.neighborCol() < 0).append(", ")
                    .append(schedule.contextObserved).append(", ")
                    .append(schedule.layout.contextMatch() != null).append(", ")
                    .append(schedule.layout.contextMatch() == null
                            ? "-1L"
                            : schedule.layout.contextMatch().token())
                    .append(", ")
                    .append(schedule.layout.excludeDefault())
                    .append(reusable ? ", cancel);\n" : ", cancel, context.groupMemoryLedger(), ")
                    .append(reusable ? "" : Integer.toString(schedule.retainedColumns()))
                    .append(reusable ? "" : ");\n");
            open.append("        return ppCursor").append(id).append(";\n");
            open.append("    }\n\n");
            methods.add(open.toString());

            StringBuilder close = new StringBuilder();
            close.append("    private void closeProjection").append(id).append("() {\n");
            close.append("        KernelProjectionCursor owned = ppCursor").append(id).append(";\n");
            // The field is cleared and the pending flag dropped before close, so a close that
            // throws still leaves the site ready to reopen. The finally block counts the cursor's
            // work even then.
            close.append("        ppCursor").append(id).append(" = null;\n");
            close.append("        ppPending").append(id).append(" = false;\n");
            close.append("        if (owned != null) {\n");
            close.append("            try { owned.close(); } finally { workCounters.addProjection(owned); }\n");
            close.append("        }\n");
            close.append("    }\n\n");
            methods.add(close.toString());

            if (schedule.aggregate) {
                // An aggregate schedule feeds weights to update methods instead of rows to a
                // continuation, so it is valid only under an aggregate terminal.
                if (!(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate)) {
                    throw new IllegalStateException("aggregate producer schedule without aggregate terminal");
                }
                emitMarginalGroupResolver(aggregate);
                for (int grain = 0; grain < 5; grain++) {
                    if (schedule.channels[grain].length > 0) {
                        emitProjectionAggregateUpdate(site, aggregate, grain, schedule.channels[grain]);
                    }
                }
                StringBuilder dispatch = new StringBuilder();
                dispatch.append("    private void ppUpdate").append(id)
                        .append("(int grain, long weight) {\n");
                dispatch.append("        switch (grain) {\n");
                for (int grain = 0; grain < 5; grain++) {
                    if (schedule.channels[grain].length == 0) {
                        continue;
                    }
                    dispatch.append("        case ").append(grain).append(": ppUpdate")
                            .append(id).append('_').append(grain)
                            .append("(weight); return;\n");
                }
                // Grains without channels land here, and their weights are dropped.
                dispatch.append("        default: return;\n");
                dispatch.append("    }\n}\n\n");
                methods.add(dispatch.toString());
            }

            for (int i = 0; i < proofs.size(); i++) {
                LmdbNativeKernelIr.FilterValue filter = proofs.get(i);
                StringBuilder idMethod = new StringBuilder();
                idMethod.append("    private int ppIdFact").append(id).append('_').append(i)
                        .append("(long a0, long a1, long a2) {\n");
                idMethod.append("        ppIdArgs").append(id).append('_').append(i)
                        .append("[0] = a0;\n");
                idMethod.append("        ppIdArgs").append(id).append('_').append(i)
                        .append("[1] = a1;\n");
                idMethod.append("        ppIdArgs").append(id).append('_').append(i)
                        .append("[2] = a2;\n");
                idMethod.append("        return ppIdProof").append(id).append('_').append(i)
                        .append(".evaluate(ppIdReader").append(id).append('_').append(i)
                        .append(");\n");
                idMethod.append("    }\n\n");
                methods.add(idMethod.toString());

                StringBuilder filterMethod = new StringBuilder();
                filterMethod.append("    private boolean ppFilter").append(id).append('_').append(i)
                        .append("(long a0, long a1, long a2) {\n");
                filterMethod.append("        int fact = ppFact").append(id).append('_').append(i)
                        .append(";\n");
                // A fact of exactly TRUE_BIT means every row on the page passes, so no per-row
                // test is needed.
                filterMethod.append("        if (fact == KernelTermKindProof.TRUE_BIT) return true;\n");
                filterMethod.append("        if ((fact & KernelTermKindProof.TRUE_BIT) == 0) return false;\n");
                // Next comes the id-level proof over the three arguments. Only when that proof
                // still leaves both outcomes open is the value test through hooks run and counted.
                filterMethod.append("        int idFact = ppIdFact").append(id).append('_').append(i)
                        .append("(a0, a1, a2);\n");
                filterMethod.append("        if ((idFact & KernelTermKindProof.TRUE_BIT) == 0) ")
                        .append("return false;\n");
                filterMethod.append("        if (idFact == KernelTermKindProof.TRUE_BIT) return true;\n");
                filterMethod.append("        workCounters.recordValueFilter();\n");
                filterMethod.append("        return hooks.testFilter(").append(filter.filterId)
                        .append(", a0, a1, a2);\n");
                filterMethod.append("    }\n\n");
                methods.add(filterMethod.toString());
            }
        }
    }
}

package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {

    /**
     * Per-kernel emission state. The id maps are identity-keyed, so structurally equal nodes still
     * get separate ids, and each list's index equals the id handed out for that node.
     */
    private static final class Emission {
        private final LmdbNativeKernelIr.Kernel kernel;
        private final int stride;
        private final List<String> methods = new ArrayList<>();
        private int nextPipelineId;
        private int nextKeyRunCursorId;
        private final IdentityHashMap<LmdbNativeKernelIr.Node, Integer> keyRunCursorIds = new IdentityHashMap<>();
        private int nextBoundRunCursorId;
        private final IdentityHashMap<LmdbNativeKernelIr.Node, Integer> boundRunCursorIds = new IdentityHashMap<>();
        private final List<LmdbNativeKernelIr.Node> boundRunCursorNodes = new ArrayList<>();
        private final IdentityHashMap<LmdbNativeKernelIr.FilterInConstants, Integer> sipFilterSiteIds = new IdentityHashMap<>();
        private final List<LmdbNativeKernelIr.FilterInConstants> sipFilterSites = new ArrayList<>();
        private final IdentityHashMap<LmdbNativeKernelIr.EnumerateDomain, Integer> sipDrivenSiteIds = new IdentityHashMap<>();
        private final List<LmdbNativeKernelIr.EnumerateDomain> sipDrivenSites = new ArrayList<>();
        private final IdentityHashMap<LmdbNativeKernelIr.EnumerateAdjKeys, Integer> implicitSipDrivenSiteIds = new IdentityHashMap<>();
        private final List<LmdbNativeKernelIr.EnumerateAdjKeys> implicitSipDrivenSites = new ArrayList<>();
        private final IdentityHashMap<LmdbNativeKernelIr.Node, Integer> sipBatchProbeSiteIds = new IdentityHashMap<>();
        private final List<LmdbNativeKernelIr.Node> sipBatchProbeSites = new ArrayList<>();
        private final IdentityHashMap<LmdbNativeKernelIr.Node, Integer> runtimeFilterSiteIds = new IdentityHashMap<>();
        private final List<LmdbNativeKernelIr.Node> runtimeFilterSites = new ArrayList<>();
        private int nextProjectionMarginalId;
        private FlatRootExists flatRootExistsShape;

        Emission(LmdbNativeKernelIr.Kernel kernel) {
            this.kernel = kernel;
            this.stride = kernel.stride();
        }

        private boolean telemetryEnabled() {
            return kernel.telemetryMode == LmdbNativeKernelIr.Kernel.TelemetryMode.FULL;
        }

        private boolean streamingGroups() {
            return kernel.aggregateStateMode == LmdbNativeKernelIr.Kernel.AggregateStateMode.STREAMING_GROUPS;
        }

        String render() {
            String simpleName = kernel.className().substring(kernel.className().lastIndexOf('.') + 1);
            boolean aggregate = kernel.terminal instanceof LmdbNativeKernelIr.Aggregate;
            String terminalCall = aggregate ? "update();" : "emitRow();";
            if (kernel.aggregateProjections != null) {
                // Marginal projection ids start one past the layout's column count. For a 3-column
                // layout the first id is 4.
                nextProjectionMarginalId = kernel.aggregateProjections.layout.columns().length + 1;
            }
            // With a factor plan, each terminal hit carries a weight instead of counting as one
            // row. The weight is the cursor's multiplicity when it is grouped, else fw.
            LmdbNativeKernelIr.PlanFactors factorPlan = LmdbNativeKernelIr.factorPlan(kernel);
            if (factorPlan != null) {
                LmdbNativeKernelIr.Aggregate counts = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
                BitSet counted = new BitSet();
                boolean countStar = false;
                for (LmdbNativeKernelIr.AggregateOutput output : counts.outputs) {
                    // kind 0 is COUNT(*)
                    if (output.kind == 0) {
                        countStar = true;
                    } else {
                        counted.set(output.col);
                    }
                }
                String weight = "(fc" + factorPlan.plan + ".grouped() ? fc" + factorPlan.plan
                        + ".multiplicity() : fw" + factorPlan.plan + ")";
                // Without COUNT(*), the factor weight only applies when at least one counted
                // column is bound. Otherwise the row counts once. For counted columns {2, 5} this
                // yields "(KernelHooks.isBoundValue(hooks, v2) || KernelHooks.isBoundValue(hooks,
                // v5)) ? <weight> : 1L".
                if (!countStar) {
                    StringBuilder bound = new StringBuilder();
                    for (int col = counted.nextSetBit(
                            0); col >= 0; col = counted.nextSetBit(col
                                    + 1)) {
                        if (!bound.isEmpty()) {
                            bound.append(" || ");
                        }
                        bound.append("KernelHooks.isBoundValue(hooks, v").append(col).append(")");
                    }
                    weight = "(" + bound + ") ? " + weight + " : 1L";
                }
                // In folding mode, grouped multiplicities are summed into fa with Math.addExact,
                // so an overflow throws ArithmeticException rather than wrapping.
                terminalCall = LmdbNativeKernelIr.foldFactorCounts(kernel)
                        ? "if (fc" + factorPlan.plan + ".grouped()) { fa" + factorPlan.plan + " = Math.addExact(fa"
                                + factorPlan.plan + ", fc" + factorPlan.plan + ".openedMultiplicity()); }"
                                + " else { updateBy(fw" + factorPlan.plan + "); }"
                        : "updateBy(" + weight + ");";
            }
            FlatRootExists flatRootExists = flatRootExists();
            this.flatRootExistsShape = flatRootExists;
            // The pipeline is emitted before the header is written because emission fills the site
            // lists. The import check below reads sipBatchProbeSites, which would still be empty
            // if this ran later.
            String firstMethod = flatRootExists == null ? emitPipeline(kernel.pipeline, terminalCall, false)
                    : emitFlatRootExists(flatRootExists);
            if (kernel.aggregateProjections != null) {
                firstMethod = emitAggregateProjections(firstMethod);
            }
            StringBuilder source = new StringBuilder(8 * 1024);
            source.append("package org.eclipse.rdf4j.sail.lmdb.gen;\n\n");
            // The decoded-adjacency import is only added when a flat EXISTS method or a SIP batch
            // probe site was generated.
            if (flatRootExists != null || !sipBatchProbeSites.isEmpty()) {
                source.append("import org.eclipse.rdf4j.sail.lmdb.LmdbDecodedNativeAdjacency;\n");
            }
            source.append("import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPlan;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorCursor;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorPredicate;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelIdMasks;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQuadCursor;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelScanner;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelProjectionCursor;\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelAdjacencyCursor;\n\n")
                    .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;\n\n")
                    .append("public final class ").append(simpleName).append(
                            kernel.factorCountGuards == null ? " implements JaninoKernel {\n"
                                    : " implements JaninoKernel, KernelFactorPredicate {\n");
            emitFields(source);
            emitBind(source);
            emitValueFilterMethods();
            emitFill(source);
            emitClose(source);
            source.append("    private void run() {\n")
                    .append("        ").append(firstMethod).append("();\n")
                    .append("    }\n\n");
            // The flat EXISTS shape writes its result straight into flatCount, so it needs no
            // flush, row sink or aggregate support.
            if (flatRootExists == null) {
                emitFlush(source);
                emitRowSink(source);
                if (kernel.terminal instanceof LmdbNativeKernelIr.Aggregate) {
                    emitAggregateSupport(source);
                }
            }
            for (String m : methods) {
                source.append(m);
            }
            if (kernel.factorCountGuards != null) {
                emitFactorPredicate(source);
                if (kernel.compiledCountSpecialization) {
                    emitFusedFactorSums(source);
                }
            }
            source.append("}\n");
            return LmdbNativeGeneratedSourceOptimizer.optimize(source.toString(), telemetryEnabled());
        }

        /**
         * Returns the key-run cursor id bound to {@code producer}, allocating a new id if this producer hasn't been
         * seen before. Identity-based so two distinct nodes on the same adjacency get distinct cursor ids.
         */
        private int keyRunCursorId(LmdbNativeKernelIr.Node producer) {
            Integer existing = keyRunCursorIds.get(producer);
            if (existing != null) {
                return existing;
            }
            int id = nextKeyRunCursorId++;
            keyRunCursorIds.put(producer, id);
            return id;
        }

        private int boundRunCursorId(LmdbNativeKernelIr.Node probe) {
            Integer existing = boundRunCursorIds.get(probe);
            if (existing != null) {
                return existing;
            }
            int id = nextBoundRunCursorId++;
            boundRunCursorIds.put(probe, id);
            boundRunCursorNodes.add(probe);
            return id;
        }

        /**
         * Only Probe and LeftProbe carry a bound adjacency. Any other node type throws.
         */
        private static int boundRunAdjacency(LmdbNativeKernelIr.Node node) {
            if (node instanceof LmdbNativeKernelIr.Probe) {
                return ((LmdbNativeKernelIr.Probe) node).adjacency;
            }
            if (node instanceof LmdbNativeKernelIr.LeftProbe) {
                return ((LmdbNativeKernelIr.LeftProbe) node).adjacency;
            }
            throw new IllegalArgumentException(
                    "node has no bound adjacency: " + node.getClass().getSimpleName());
        }

        /**
         * Returns -1, meaning no counters, when telemetry is off or the filter has no domain
         * (domain < 0). Otherwise ids are dense, in order of first sight.
         */
        private int sipFilterSite(LmdbNativeKernelIr.FilterInConstants filter) {
            if (!telemetryEnabled() || filter.domain < 0) {
                return -1;
            }
            Integer existing = sipFilterSiteIds.get(filter);
            if (existing != null) {
                return existing;
            }
            int id = sipFilterSites.size();
            sipFilterSiteIds.put(filter, id);
            sipFilterSites.add(filter);
            return id;
        }

        /**
         * Returns -1 unless telemetry is on and the enumeration is SIP-driven.
         */
        private int sipDrivenSite(LmdbNativeKernelIr.EnumerateDomain enumerate) {
            if (!telemetryEnabled() || !enumerate.sipDriven) {
                return -1;
            }
            Integer existing = sipDrivenSiteIds.get(enumerate);
            if (existing != null) {
                return existing;
            }
            int id = sipDrivenSites.size();
            sipDrivenSiteIds.put(enumerate, id);
            sipDrivenSites.add(enumerate);
            return id;
        }

        private int implicitSipDrivenSite(LmdbNativeKernelIr.EnumerateAdjKeys enumerate) {
            if (!telemetryEnabled() || !enumerate.sipDriven) {
                return -1;
            }
            Integer existing = implicitSipDrivenSiteIds.get(enumerate);
            if (existing != null) {
                return existing;
            }
            int id = implicitSipDrivenSites.size();
            implicitSipDrivenSiteIds.put(enumerate, id);
            implicitSipDrivenSites.add(enumerate);
            return id;
        }

        /**
         * Any filter node gets a site once telemetry is on. -1 means emit no counters.
         */
        private int runtimeFilterSite(LmdbNativeKernelIr.Node filter) {
            if (!telemetryEnabled()) {
                return -1;
            }
            Integer existing = runtimeFilterSiteIds.get(filter);
            if (existing != null) {
                return existing;
            }
            int id = runtimeFilterSites.size();
            runtimeFilterSiteIds.put(filter, id);
            runtimeFilterSites.add(filter);
            return id;
        }

        /**
         * Unlike the other site allocators, this one does not depend on telemetry, because batch
         * probe sites are needed for the generated code itself.
         */
        private int sipBatchProbeSite(LmdbNativeKernelIr.Node probe) {
            Integer existing = sipBatchProbeSiteIds.get(probe);
            if (existing != null) {
                return existing;
            }
            int id = sipBatchProbeSites.size();
            sipBatchProbeSiteIds.put(probe, id);
            sipBatchProbeSites.add(probe);
            return id;
        }

        /**
         * Anything that is not a SipDomainProbe must be a SipKeyProbe. Any other node type fails
         * the cast.
         */
        private static int sipBatchProbeAdjacency(LmdbNativeKernelIr.Node node) {
            if (node instanceof LmdbNativeKernelIr.SipDomainProbe) {
                return ((LmdbNativeKernelIr.SipDomainProbe) node).probeAdjacency;
            }
            return ((LmdbNativeKernelIr.SipKeyProbe) node).probeAdjacency;
        }

        /**
         * This is 32-bit FNV-1a over the UTF-16 chars of the filter's key string. Equal key
         * strings always give equal hashes, but different strings may collide.
         */
        private static int filterKey(LmdbNativeKernelIr.Node filter) {
            StringBuilder shape = new StringBuilder();
            filter.key(shape);
            int hash = 0x811c9dc5;
            for (int i = 0; i < shape.length(); i++) {
                hash ^= shape.charAt(i);
                hash *= 0x01000193;
            }
            return hash;
        }

        private static String filterLabel(LmdbNativeKernelIr.Node filter) {
            StringBuilder shape = new StringBuilder();
            filter.key(shape);
            // Labels are capped at 160 chars: 157 chars of the key plus "...".
            return shape.length() <= 160 ? shape.toString() : shape.substring(0, 157) + "...";
        }

        /**
         * Escapes a value for use inside a generated Java string literal. Backslashes must be
         * replaced first, or the backslashes added by the later replacements would be doubled. A
         * null value yields an empty literal body.
         */
        private static String javaString(String value) {
            if (value == null) {
                return "";
            }
            return value
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r");
        }

        private static final class FlatRootExists {
            final LmdbNativeKernelIr.EnumerateAdjKeys root;
            final LmdbNativeKernelIr.Exists exists;

            FlatRootExists(LmdbNativeKernelIr.EnumerateAdjKeys root, LmdbNativeKernelIr.Exists exists) {
                this.root = root;
                this.exists = exists;
            }
        }

        /**
         * Matches only a plain ungrouped COUNT(*) with no HAVING, ORDER BY, LIMIT (limit >= 0
         * means one is set) or OFFSET. The pipeline must be exactly a key enumeration with no
         * value column or context, followed by a non-negated EXISTS. Anything else returns null
         * and takes the general pipeline path.
         */
        private FlatRootExists flatRootExists() {
            if (!(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate)) {
                return null;
            }
            LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
            if (aggregate.groupCols.length != 0 || aggregate.outputs.length != 1
                    || aggregate.outputs[0].kind != 0
                    || aggregate.having != null || aggregate.mods.orderKeys != null || aggregate.mods.limit >= 0
                    || aggregate.mods.offset != 0 || kernel.pipeline.size() != 2
                    || !(kernel.pipeline.get(0) instanceof LmdbNativeKernelIr.EnumerateAdjKeys)) {
                return null;
            }
            LmdbNativeKernelIr.EnumerateAdjKeys root = (LmdbNativeKernelIr.EnumerateAdjKeys) kernel.pipeline.get(0);
            if (root.valueCol >= 0 || root.ctxActive() || !(kernel.pipeline.get(1) instanceof LmdbNativeKernelIr.Exists)) {
                return null;
            }
            LmdbNativeKernelIr.Exists exists = (LmdbNativeKernelIr.Exists) kernel.pipeline.get(1);
            if (exists.negated) {
                return null;
            }
            // The EXISTS body may hold only context-free probes, aliases and filters, and at least
            // one probe. A probe-free body would count every root.
            boolean hasProbe = false;
            for (LmdbNativeKernelIr.Node node : exists.pipeline) {
                if (node instanceof LmdbNativeKernelIr.Probe) {
                    LmdbNativeKernelIr.Probe probe = (LmdbNativeKernelIr.Probe) node;
                    if (probe.ctxActive()) {
                        return null;
                    }
                    hasProbe = true;
                } else if (!(node instanceof LmdbNativeKernelIr.BindAlias)
                        && !LmdbNativeKernelIr.isFilter(node)) {
                    return null;
                }
            }
            return hasProbe ? new FlatRootExists(root, exists) : null;
        }

        private String emitFlatRootExists(FlatRootExists shape) {
            int pipelineId = nextPipelineId++;
            String methodName = "fx" + pipelineId;
            // Bound-run cursor ids are registered before either variant is emitted. Both the
            // decoded and generic methods then reuse the same id, differing only in the dr/ar
            // prefix.
            for (LmdbNativeKernelIr.Node node : shape.exists.pipeline) {
                if (node instanceof LmdbNativeKernelIr.Probe) {
                    boundRunCursorId(node);
                }
            }
            String decodedMethod = methodName + "d";
            String genericMethod = methodName + "g";
            // The dispatcher picks the decoded variant at run time from flatDecoded. Both bodies
            // are always generated.
            methods.add("    private void " + methodName + "() {\n"
                    + "        if (flatDecoded) {\n"
                    + "            " + decodedMethod + "();\n"
                    + "        } else {\n"
                    + "            " + genericMethod + "();\n"
                    + "        }\n"
                    + "    }\n\n");
            methods.add(emitFlatRootExistsMethod(shape, decodedMethod, true));
            methods.add(emitFlatRootExistsMethod(shape, genericMethod, false));
            return methodName;
        }

        private String emitFlatRootExistsMethod(FlatRootExists shape, String methodName, boolean decoded) {
            int keyCursorId = keyRunCursorId(shape.root);
            String cursor = "ak" + keyCursorId;
            StringBuilder body = new StringBuilder(2 * 1024);
            // A null key-run cursor means there are no roots, so flatCount ends at 0.
            body.append("    private void ").append(methodName).append("() {\n")
                    .append("        long matchedRoots = 0L;\n")
                    .append("        ").append(cursor).append(" = a")
                    .append(shape.root.adjacency).append(".openKeyRunCursor();\n")
                    .append("        if (").append(cursor).append(" != null) {\n")
                    .append("            long v").append(shape.root.keyCol).append(";\n")
                    .append("            roots: while ((v").append(shape.root.keyCol).append(" = ")
                    .append(cursor).append(".nextKey()) != -1L) {\n")
                    .append("                if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n");
            BitSet bound = new BitSet();
            // The root key column is the only column known to be bound on entry to the EXISTS
            // body.
            bound.set(shape.root.keyCol);
            emitFlatExistsNodesDirect(body, shape.exists.pipeline, 0,
                    "                ", decoded, bound);
            body.append("            }\n")
                    .append("            ").append(cursor).append(".close();\n")
                    .append("            ").append(cursor).append(" = null;\n")
                    .append("        }\n")
                    .append("        flatCount = matchedRoots;\n")
                    .append("    }\n\n");
            return body.toString();
        }

        private void emitFlatExistsNodesDirect(StringBuilder body,
                List<LmdbNativeKernelIr.Node> nodes, int index, String indent,
                boolean decoded, BitSet boundColumns) {
            // Reaching the end of the body means the root has at least one match. It is counted
            // once, and `continue roots` skips its remaining matches, giving EXISTS semantics
            // rather than a join count.
            if (index == nodes.size()) {
                body.append(indent).append("matchedRoots++;\n")
                        .append(indent).append("continue roots;\n");
                return;
            }
            LmdbNativeKernelIr.Node node = nodes.get(index);
            if (node instanceof LmdbNativeKernelIr.Probe) {
                LmdbNativeKernelIr.Probe probe = (LmdbNativeKernelIr.Probe) node;
                int cursorId = boundRunCursorId(probe);
                String cursor = (decoded ? "dr" : "ar") + cursorId;
                String suffix = Integer.toString(index);
                boolean keyBound = operandGuaranteedBound(probe.key, boundColumns);
                String key = probe.key.token();
                // A key that is not provably bound may hold -1L, the unbound marker, and must not
                // be probed. The extra guard adds one indent level, which is removed after the
                // loop.
                if (!keyBound) {
                    body.append(indent).append("if (").append(key).append(" != -1L) {\n");
                    indent = indent + "    ";
                }
                // The decoded cursor exposes int sizes and indexes (bindSize, neighborAtInt). The
                // generic cursor uses long (bind, neighborAt). A size of 0 or less skips the loop.
                if (decoded) {
                    body.append(indent).append("int end").append(suffix).append(" = ").append(cursor)
                            .append(".bindSize(").append(key).append(");\n")
                            .append(indent).append("if (end").append(suffix).append(" > 0) {\n")
                            .append(indent).append("    for (int row").append(suffix).append(" = 0; row")
                            .append(suffix).append(" < end").append(suffix).append("; row")
                            .append(suffix).append("++) {\n")
                            .append(indent).append("        if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
                            .append(indent).append("        long v").append(probe.valueCol).append(" = ")
                            .append(cursor).append(".neighborAtInt(row").append(suffix).append(");\n");
                } else {
                    body.append(indent).append("long end").append(suffix).append(" = ").append(cursor)
                            .append(".bind(").append(key).append(");\n")
                            .append(indent).append("if (end").append(suffix).append(" > 0L) {\n")
                            .append(indent).append("    for (long row").append(suffix).append(" = 0L; row")
                            .append(suffix).append(" < end").append(suffix).append("; row")
                            .append(suffix).append("++) {\n")
                            .append(indent).append("        if ((++pollTick & 1023) == 0) { KernelRuntime.checkCancelled(cancel); }\n")
                            .append(indent).append("        long v").append(probe.valueCol).append(" = ")
                            .append(cursor).append(".neighborAt(row").append(suffix).append(");\n");
                }
                // The set is cloned so the probe's value column counts as bound only inside this
                // loop, not for siblings or callers.
                BitSet nested = (BitSet) boundColumns.clone();
                nested.set(probe.valueCol);
                emitFlatExistsNodesDirect(body, nodes, index + 1, indent + "        ",
                        decoded, nested);
                body.append(indent).append("    }\n")
                        .append(indent).append("}\n");
                if (!keyBound) {
                    indent = indent.substring(0, indent.length() - 4);
                    body.append(indent).append("}\n");
                }
                return;
            }
            if (node instanceof LmdbNativeKernelIr.BindAlias) {
                LmdbNativeKernelIr.BindAlias alias = (LmdbNativeKernelIr.BindAlias) node;
                body.append(indent).append("long v").append(alias.dstCol).append(" = ")
                        .append(alias.source.token()).append(";\n");
                // An alias makes its target column provably bound only if its source is. An alias
                // of an unbound column stays unguaranteed, so a later probe keyed on it keeps its
                // -1L guard.
                BitSet nested = (BitSet) boundColumns.clone();
                if (operandGuaranteedBound(alias.source, boundColumns)) {
                    nested.set(alias.dstCol);
                }
                emitFlatExistsNodesDirect(body, nodes, index + 1, indent, decoded, nested);
                return;
            }
            // Every other node is treated as a scalar filter. Filters bind no columns, so the
            // bound set passes through unchanged.
            int filterSite = runtimeFilterSite(node);
            int sipSite = node instanceof LmdbNativeKernelIr.FilterInConstants
                    ? sipFilterSite((LmdbNativeKernelIr.FilterInConstants) node) : -1;
            // Telemetry counters track tests, accepts and rejects per site. A negative site id
            // means no counters are emitted.
            if (filterSite >= 0) {
                body.append(indent).append("rfTest").append(filterSite).append("++;\n")
                        .append(indent).append("factorCandidates++;\n");
            }
            if (sipSite >= 0) {
                body.append(indent).append("sipTest").append(sipSite).append("++;\n");
            }
            body.append(indent).append("if (").append(scalarFilterCondition(node)).append(") {\n");
            if (filterSite >= 0) {
                body.append(indent).append("    rfAccept").append(filterSite).append("++;\n");
            }
            emitFlatExistsNodesDirect(body, nodes, index + 1, indent + "    ",
                    decoded, boundColumns);
            body.append(indent).append("} else {\n");
            if (filterSite >= 0) {
                body.append(indent).append("    factorRejected++;\n");
            }
            if (sipSite >= 0) {
                body.append(indent).append("    sipReject").append(sipSite).append("++;\n");
            }
            body.append(indent).append("}\n");
        }

        // Operand kind 0 is always bound; kind 2 is bound when its column is.
        private static boolean operandGuaranteedBound(LmdbNativeKernelIr.Operand operand,
                BitSet boundColumns) {
            // `&&` binds tighter than `||`, so this reads as kind 0, or (kind 2 and its column
            // bound).
            return operand.kind == 0
                    || operand.kind == 2
                            && boundColumns.get(operand.index);
        }

    }

}

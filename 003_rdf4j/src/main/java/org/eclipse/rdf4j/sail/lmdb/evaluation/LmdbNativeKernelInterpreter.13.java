package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.runtime.SwitchBootstraps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

    private final LmdbNativeKernelIr.Kernel kernel;
    private final LmdbNativeKernelIr.Aggregate aggregate;
    private final LmdbNativeKernelIr.Emit emit;
    private final int stride;
    private final boolean telemetry;

    private KernelContext context;
    private KernelHooks hooks;
    private KernelCancellation cancel;
    private KernelOrderSink orderedRows;
    private KernelGroupSink groupSink;
    private long[] out;
    private int outCount;
    private long[] rowScratch;

    private KernelRuntime.LongIntMap groups;
    private KernelRuntime.RowSet groupKeys;
    private long[][] agC;
    private KernelRuntime.LongHashSet[][] agD;
    private long[][] agW;
    private double[][] agM;
    private boolean[][] agB;
    private boolean[] agO;
    private boolean chargeAggregateOutput;
    private long[] sgC;
    private boolean sgSeen;
    private long sgKey;

    private final List<LmdbNativeKernelIr.Node> filterSites = new ArrayList<>();
    private long[] rfTest;
    private long[] rfAccept;
    private long factorCandidates;
    private long factorRejected;

    private final List<LmdbNativeKernelIr.FilterInConstants> sipFilterSites = new ArrayList<>();
    private long[] sipTest;
    private long[] sipReject;

    private final List<LmdbNativeKernelIr.EnumerateDomain> sipDrivenSites = new ArrayList<>();
    private long[] sipDriven;

    private final List<LmdbNativeKernelIr.EnumerateAdjKeys> implicitSipDrivenSites = new ArrayList<>();
    private long[] implicitSipDriven;

    private final List<LmdbNativeKernelIr.Node> sipBatchProbeSites = new ArrayList<>();
    private long[] sipBatchTests;
    private long[] sipBatchRejects;

    private void emitStreamingGroup() {
        if (aggregate.having != null
                && !compare(sgC[aggregate.having.outputIndex], aggregate.having.op, aggregate.having.threshold)) {
            return;
        }
        // The streaming group key always goes in slot 0, and each output goes at its outputOffset.
        rowScratch[0] = sgKey;
        for (int column = 0; column < aggregate.outputs.length; column++) {
            rowScratch[aggregate.outputOffset(column)] = sgC[column];
        }
        appendRow();
    }

    private void emitHashedGroup(final int group) {
        if (aggregate.having != null) {
            final int column = aggregate.having.outputIndex;
            // A HAVING condition on a kind-2 output is tested against the distinct count, not
            // against the raw agC value.
            final long count = aggregate.outputs[column].kind == 2
                    ? distinctCount(aggregate.outputs[column], column, group)
                    : agC[column][group];
            if (!compare(count, aggregate.having.op, aggregate.having.threshold)) {
                return;
            }
        }
        // With no grouping columns, no key slot is written. With one column the key comes from
        // groups, and with several it comes from groupKeys.
        if (aggregate.groupCols.length == 1) {
            rowScratch[0] = groups.keyAt(group);
        } else if (aggregate.groupCols.length > 1) {
            for (int column = 0; column < aggregate.groupCols.length; column++) {
                rowScratch[column] = groupKeys.value(group, column);
            }
        }
        for (int column = 0; column < aggregate.outputs.length; column++) {
            final LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[column];
            final int slot = aggregate.outputOffset(column);
            switch (output.kind) {
            case 0:
            case 1:
                rowScratch[slot] = agC[column][group];
                break;
            case 2:
                // When hookDistinct is set, the group index is stored in place of a count.
                rowScratch[slot] = output.hookDistinct ? group : distinctCount(output, column, group);
                break;
            case 3:
            case 6:
            case 9:
            case 10:
            case 11:
                rowScratch[slot] = group;
                break;
            case 7:
            case 8:
                // -1L marks an output for which agB shows no value was recorded.
                rowScratch[slot] = agB[column][group] ? agW[column][group] : -1L;
                break;
            default:
                // Doubles are stored as their raw long bits, and -1L is written when no value was
                // recorded.
                rowScratch[slot] = agB[column][group]
                        ? Double.doubleToLongBits(agM[column][group])
                        : -1L;
                break;
            }
        }
        appendRow();
    }

    private long distinctCount(final LmdbNativeKernelIr.AggregateOutput output, final int column, final int group) {
        // When this holds, agC already holds the count. Otherwise the count is the size of the
        // group's set, and a group with no set counts as 0.
        if (output.orderedDomain >= 0 && agO[column]) {
            return agC[column][group];
        }
        final KernelRuntime.LongHashSet set = agD[column][group];
        return set == null ? 0L : set.size();
    }

    /**
     * Operator codes are 0 ==, 1 !=, 2 <, 3 <=, 4 >, and any other value means >=.
     */
    private static boolean compare(final long left, final int operator, final long right) {
        switch (operator) {
        case 0:
            return left == right;
        case 1:
            return left != right;
        case 2:
            return left < right;
        case 3:
            return left <= right;
        case 4:
            return left > right;
        default:
            return left >= right;
        }
    }

    private void appendRow() {
        // An ordered sink takes every row itself, and the out buffer is never touched.
        // applyOutputMods then only finishes the sink instead of sorting or slicing.
        if (orderedRows != null) {
            orderedRows.add(rowScratch);
            return;
        }
        KernelRuntime.checkMaterializationCapacity(cancel, outCount);
        // The sum is widened to long so it cannot overflow near Integer.MAX_VALUE. out.length /
        // stride is the capacity in rows: with stride 3 and length 12, the buffer holds 4 rows and
        // grows to 24 when the fifth row arrives.
        if (outCount + 1L > out.length / stride) {
            if (!chargeAggregateOutput) {
                out = Arrays.copyOf(out, out.length * 2);
            } else {
                final int oldLength = out.length;
                final int newLength = KernelRuntime.checkedDoubleCapacity(oldLength);
                final long oldBytes = arrayBytes(oldLength, Long.BYTES);
                final long newBytes = arrayBytes(newLength, Long.BYTES);
                // The new array's bytes are reserved before it is allocated. If the copy fails,
                // only that reservation is released and the failure is rethrown. The old array's
                // bytes are released only once the new one has replaced it, so the charge covers
                // both arrays while the copy runs.
                reserveAggregateBytes(newBytes);
                final long[] expanded;
                try {
                    expanded = Arrays.copyOf(out, newLength);
                } catch (RuntimeException | Error failure) {
                    releaseAggregateBytes(newBytes);
                    throw failure;
                }
                out = expanded;
                releaseAggregateBytes(oldBytes);
            }
        }
        // rowScratch is reused for every row, so its contents must be copied into out before the
        // next row overwrites them.
        System.arraycopy(rowScratch, 0, out, outCount * stride, stride);
        outCount++;
    }

    private void flush() {
        // A group sink replaces every other path, so no rows are emitted or sliced here.
        if (groupSink != null) {
            groupSink.finish();
            return;
        }
        if (aggregate == null) {
            applyOutputMods(emit.mods);
            return;
        }
        if (streamingGroups()) {
            // Only the last streaming group is still pending at this point, and only if any input
            // row was seen.
            if (sgSeen) {
                emitStreamingGroup();
            }
        } else if (aggregate.groupCols.length == 0) {
            // Without grouping columns, exactly one row for group 0 is attempted, even when there
            // was no input. HAVING can still reject it.
            ensure(0);
            emitHashedGroup(0);
        } else if (aggregate.groupCols.length == 1) {
            final int groupCount = groups.size();
            for (int group = 0; group < groupCount; group++) {
                poll();
                emitHashedGroup(group);
            }
        } else {
            final int groupCount = groupKeys.size();
            for (int group = 0; group < groupCount; group++) {
                poll();
                emitHashedGroup(group);
            }
        }
        // Modifiers run only after every group has been appended.
        applyOutputMods(aggregate.mods);
    }

    private void applyOutputMods(final LmdbNativeKernelIr.OutputMods modifiers) {
        if (orderedRows != null) {
            orderedRows.finish();
            return;
        }
        // The order of steps is fixed: first sort or top-K, then offset, then limit.
        if (modifiers.orderKeys != null) {
            // Hooks are passed to the comparison only when valueOrder is set; otherwise rows
            // compare without them.
            final KernelHooks comparisonHooks = modifiers.valueOrder ? hooks : null;
            // With a limit, only limit + offset rows are kept by the top-K pass, so the rows that
            // offset later skips still survive. For example, limit 10 with offset 5 keeps 15 rows,
            // drops 5 and returns 10.
            if (modifiers.limit >= 0L) {
                final int bounded = NativeSliceMath.boundedInt(
                        NativeSliceMath.limitPlusOffset(modifiers.limit, modifiers.offset));
                outCount = KernelRuntime.topKRows(out, outCount, stride, modifiers.orderKeys,
                        modifiers.descending, comparisonHooks, bounded);
            } else {
                KernelRuntime.sortRows(out, outCount, stride, modifiers.orderKeys,
                        modifiers.descending, comparisonHooks);
            }
        }
        if (modifiers.offset > 0L) {
            final int offset = NativeSliceMath.boundedInt(modifiers.offset);
            // If offset is at least outCount, every row is dropped and outCount becomes 0.
            final int drop = Math.min(outCount, offset);
            // The rows that remain are shifted to the front of out, because later readers start at
            // index 0.
            System.arraycopy(out, drop * stride, out, 0, (outCount - drop) * stride);
            outCount -= drop;
        }
        if (modifiers.limit >= 0L) {
            final int limit = NativeSliceMath.boundedInt(modifiers.limit);
            if (outCount > limit) {
                outCount = limit;
            }
        }
    }

    /**
     * The returned index is the site number. The same index selects this site's counters in rfTest
     * and rfAccept when telemetry is closed.
     */
    private int registerFilterSite(final LmdbNativeKernelIr.Node predicate) {
        filterSites.add(predicate);
        return filterSites.size() - 1;
    }

    private int registerSipFilter(final LmdbNativeKernelIr.FilterInConstants predicate) {
        sipFilterSites.add(predicate);
        return sipFilterSites.size() - 1;
    }

    private int registerSipDriven(final LmdbNativeKernelIr.EnumerateDomain enumeration) {
        sipDrivenSites.add(enumeration);
        return sipDrivenSites.size() - 1;
    }

    private int registerImplicitSipDriven(final LmdbNativeKernelIr.EnumerateAdjKeys enumeration) {
        implicitSipDrivenSites.add(enumeration);
        return implicitSipDrivenSites.size() - 1;
    }

    private int registerSipBatchProbe(final LmdbNativeKernelIr.Node probe) {
        sipBatchProbeSites.add(probe);
        return sipBatchProbeSites.size() - 1;
    }

    private void fireBindTelemetry() {
        if (!telemetry) {
            return;
        }
        LmdbFusedKernelRuntime.markNestedKernelFactorization();
        for (int slot = 0; slot < kernel.requirements.domains; slot++) {
            LmdbFusedKernelRuntime.installExactDomain(slot, "keyDomain[" + slot + "]",
                    "KernelContext.keyDomains[" + slot + "]", context.keyDomains[slot],
                    context.keyDomainOffsets[slot], context.keyDomainLengths[slot]);
        }
        for (final LmdbNativeKernelIr.FilterInConstants predicate : sipFilterSites) {
            LmdbFusedKernelRuntime.registerDomainConsumer(predicate.domain,
                    predicate.consumer == null ? "exact-membership" : predicate.consumer);
        }
        for (final LmdbNativeKernelIr.EnumerateDomain enumeration : sipDrivenSites) {
            LmdbFusedKernelRuntime.registerDomainConsumer(enumeration.domain,
                    enumeration.consumer == null ? "domain-driven" : enumeration.consumer);
        }
        for (final LmdbNativeKernelIr.Node probe : sipBatchProbeSites) {
            if (probe instanceof LmdbNativeKernelIr.SipDomainProbe domainProbe) {
                LmdbFusedKernelRuntime.registerDomainConsumer(domainProbe.domain,
                        "BatchProbe(adjacency=" + domainProbe.probeAdjacency + ")");
            }
        }
        for (int site = 0; site < filterSites.size(); site++) {
            final LmdbNativeKernelIr.Node filter = filterSites.get(site);
            // A placed stage that is unset defaults to the site index, and an expected stage that
            // is unset defaults to the placed stage.
            final int placed = filter.selectedFilterStage >= 0 ? filter.selectedFilterStage : site;
            final int expected = filter.originalFilterStage >= 0 ? filter.originalFilterStage : placed;
            LmdbFusedKernelRuntime.recordGeneratedFilterPlacement(filterKey(filter), filterLabel(filter),
                    expected, placed);
        }
    }

    private void fireCloseTelemetry() {
        // Nothing is recorded when telemetry is off or context is null.
        if (!telemetry || context == null) {
            return;
        }
        for (int site = 0; site < sipFilterSites.size(); site++) {
            final LmdbNativeKernelIr.FilterInConstants predicate = sipFilterSites.get(site);
            LmdbFusedKernelRuntime.recordSipBatch(predicate.domain,
                    predicate.consumer == null ? "exact-membership" : predicate.consumer,
                    sipTest[site], sipReject[site]);
        }
        for (int site = 0; site < sipDrivenSites.size(); site++) {
            final LmdbNativeKernelIr.EnumerateDomain enumeration = sipDrivenSites.get(site);
            LmdbFusedKernelRuntime.recordDomainDriven(enumeration.domain,
                    enumeration.consumer == null ? "domain-driven" : enumeration.consumer,
                    sipDriven[site]);
        }
        for (int site = 0; site < implicitSipDrivenSites.size(); site++) {
            final LmdbNativeKernelIr.EnumerateAdjKeys enumeration = implicitSipDrivenSites.get(site);
            LmdbFusedKernelRuntime.recordImplicitDomainDriven("adjacency-key-domain[a="
                            + enumeration.adjacency + "]",
                    "physical adjacency key cursor",
                    enumeration.sipConsumer == null ? "domain-driven probe" : enumeration.sipConsumer,
                    "ADJACENCY_KEY_DOMAIN", true, Long.MAX_VALUE, implicitSipDriven[site]);
        }
        for (int site = 0; site < sipBatchProbeSites.size(); site++) {
            final LmdbNativeKernelIr.Node probe = sipBatchProbeSites.get(site);
            if (probe instanceof LmdbNativeKernelIr.SipDomainProbe domainProbe) {
                LmdbFusedKernelRuntime.recordSipBatch(domainProbe.domain,
                        "BatchProbe(adjacency=" + domainProbe.probeAdjacency + ")",
                        sipBatchTests[site], sipBatchRejects[site]);
            } else {
                final LmdbNativeKernelIr.SipKeyProbe keyProbe = (LmdbNativeKernelIr.SipKeyProbe) probe;
                LmdbFusedKernelRuntime.recordImplicitSip("adjacency-key-batch[a="
                                + keyProbe.domainAdjacency + "]",
                        "physical adjacency key cursor",
                        "BatchProbe(adjacency=" + keyProbe.probeAdjacency + ")",
                        "ADJACENCY_BATCH_SEMIJOIN", true, Long.MAX_VALUE,
                        sipBatchTests[site], sipBatchRejects[site]);
            }
        }
        for (int site = 0; site < filterSites.size(); site++) {
            final LmdbNativeKernelIr.Node filter = filterSites.get(site);
            final int placed = filter.selectedFilterStage >= 0 ? filter.selectedFilterStage : site;
            final int expected = filter.originalFilterStage >= 0 ? filter.originalFilterStage : placed;
            LmdbFusedKernelRuntime.observeGeneratedFilter(filterKey(filter), filterLabel(filter),
                    expected, placed, rfTest[site], rfAccept[site], 0L, rfTest[site] - rfAccept[site]);
        }
        if (!filterSites.isEmpty()) {
            LmdbFusedKernelRuntime.recordFactorizedLevel(0L, 0L, factorCandidates,
                    factorCandidates - factorRejected, factorRejected, 0L, factorCandidates, 0L);
        }
    }

    // 32-bit FNV-1a hash of the filter's shape key.
    private static int filterKey(final LmdbNativeKernelIr.Node predicate) {
        final StringBuilder shape = new StringBuilder();
        predicate.key(shape);
        int value = 0x811c9dc5;
        for (int character = 0; character < shape.length(); character++) {
            value ^= shape.charAt(character);
            value *= 0x01000193;
        }
        return value;
    }

    private static String filterLabel(final LmdbNativeKernelIr.Node predicate) {
        final StringBuilder shape = new StringBuilder();
        predicate.key(shape);
        // Longer labels are cut to 157 characters plus "...", which keeps the label at exactly 160
        // characters.
        return shape.length() <= 160 ? shape.toString() : shape.substring(0, 157) + "...";
    }

    // Dispatches on the node's runtime class through a lazily linked SwitchBootstraps.typeSwitch
    // call site; a linkage failure is cached and rethrown on every later call.
    private static int typeSwitch(final LmdbNativeKernelIr.Node value, final int ordinal) {
        // Cell 0 caches the call site and cell 1 caches the bootstrap handle. Both are linked on
        // first use. The position of each class in this list is the index that the switch returns.
        // The first matching label at or after ordinal wins, so reordering these classes changes
        // every case number the caller relies on.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "typeSwitch", switchType(),
                        LmdbNativeKernelIr.PlanRows.class,
                        LmdbNativeKernelIr.Exists.class,
                        LmdbNativeKernelIr.HashBuild.class,
                        LmdbNativeKernelIr.Union.class,
                        LmdbNativeKernelIr.LeftGroup.class,
                        LmdbNativeKernelIr.LexicalFrameLeftJoin.class,
                        LmdbNativeKernelIr.EnumeratePredicates.class,
                        LmdbNativeKernelIr.EnumerateWildcard.class,
                        LmdbNativeKernelIr.SipDomainWildcard.class,
                        LmdbNativeKernelIr.SipKeyWildcard.class,
                        LmdbNativeKernelIr.EnumerateAdjKeys.class,
                        LmdbNativeKernelIr.EnumerateDomain.class,
                        LmdbNativeKernelIr.EnumerateNodeDomainIntersection.class,
                        LmdbNativeKernelIr.EnumerateTerms.class,
                        LmdbNativeKernelIr.SipDomainProbe.class,
                        LmdbNativeKernelIr.SipKeyProbe.class,
                        LmdbNativeKernelIr.Probe.class,
                        LmdbNativeKernelIr.ProbeVariable.class,
                        LmdbNativeKernelIr.ScanQuad.class,
                        LmdbNativeKernelIr.Intersect.class,
                        LmdbNativeKernelIr.LeftProbe.class,
                        LmdbNativeKernelIr.PathExpand.class,
                        LmdbNativeKernelIr.HashProbe.class,
                        LmdbNativeKernelIr.BindAlias.class,
                        LmdbNativeKernelIr.BindHook.class,
                        LmdbNativeKernelIr.EnumerateEntry.class,
                        LmdbNativeKernelIr.ProbeClose.class,
                        LmdbNativeKernelIr.FilterEntryCompatible.class), null);
            } catch (final LinkageError error) {
                // A linkage failure is stored in the cell, so later calls rethrow the same error
                // instead of trying to link again.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            final MethodHandle target = ((CallSite) linkage.get()).getTarget();
            // invokeExact needs the exact (Node, int)int type, so neither the argument types nor
            // the int cast may change.
            return (int) target.invokeExact(value, ordinal);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        SwitchBootstraps.class, "typeSwitch", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                MethodType.class, Object[].class);
    }

    private static MethodType switchType() {
        return MethodType.methodType(int.class, LmdbNativeKernelIr.Node.class, int.class);
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // If threads race, compareAndSet keeps the first stored value, and the returned cell
            // content is that winner for every caller.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType passed to site. A call site whose target has any other
                // type is rejected.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // The bootstrap must take a Lookup as its first parameter and at least two
                // parameters. The result is then converted to the class given in args[2].
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Each later instanceof check overrides the earlier one, and IncompatibleClassChangeError
         * is the fallback. The original cause, or the exception itself if it has none, is kept as
         * the cause.
         */
        static LinkageError failure(final ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        // Rethrows any throwable without wrapping, checked or not.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

/*
 * Wraps a slot plan as a closed logical table whose output slots are proven to carry RDF-term
 * columns that are valid for a given query source. prove() walks the plan recursively: an already
 * closed plan reuses its proof if its evidence fits the source, a subquery plan supplies its own
 * evidence and columns, and an extension plan proves its argument and then derives a column for
 * each copy binding. Any other plan, or any unprovable step, gives null. close() and
 * projectedEvidence build on that proof. Opening rechecks the source scope, and every estimate is
 * delegated to the wrapped plan.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Closed producer region exposed as one logical table with proven output columns.
 */
final class NativeLogicalResultTransferPlan implements SlotPlan {

    final SlotPlan input;
    /**
     * Bit mask of the slots this table exposes; each set bit was checked in close() to have an
     * RDF_TERM column.
     */
    private final long outputMask;
    private final Proof proof;

    private NativeLogicalResultTransferPlan(SlotPlan input, long outputMask, Proof proof) {
        this.input = input;
        this.outputMask = outputMask;
        this.proof = proof;
    }

    static NativeLogicalResultTransferPlan close(SlotPlan input, RowState row, long outputMask) {
        // Uses the query source carried by the row state.
        return close(input, row.source, outputMask);
    }

    static NativeLogicalResultTransferPlan close(SlotPlan input, NativeLmdbQuerySource source, long outputMask) {
        Proof proof = prove(input, source);
        if (proof == null) {
            return null;
        }
        // Visits each set bit and clears the lowest bit each time: mask 0b1010 yields slot 1, then
        // slot 3.
        for (long remaining = outputMask; remaining != 0L; remaining &= remaining - 1L) {
            int slot = Long.numberOfTrailingZeros(remaining);
            NativePhysicalOutputEvidence.Column column = proof.lanes.get(slot);
            // A single unproven or non-RDF_TERM output slot refuses the whole plan.
            if (column == null || column.kind() != NativeResultCell.Kind.RDF_TERM) {
                return null;
            }
        }
        return new NativeLogicalResultTransferPlan(input, outputMask, proof);
    }

    /**
     * Renames proven columns: sourceSlots[i] becomes targetNames[i], in order. A target name may
     * repeat only when it maps to an equal column; otherwise no evidence is returned.
     */
    static NativePhysicalOutputEvidence projectedEvidence(SlotPlan input, NativeLmdbQuerySource source,
            int[] sourceSlots, String[] targetNames, NativeAggregateCostQuotes.Input quote) {
        Proof proof = prove(input, source);
        if (proof == null) {
            return null;
        }
        Map<String, NativePhysicalOutputEvidence.Column> projected = new LinkedHashMap<>();
        for (int index = 0; index < sourceSlots.length; index++) {
            NativePhysicalOutputEvidence.Column column = proof.lanes.get(sourceSlots[index]);
            if (column == null) {
                return null;
            }
            NativePhysicalOutputEvidence.Column previous = projected.putIfAbsent(targetNames[index], column);
            if (previous != null && !previous.equals(column)) {
                return null;
            }
        }
        return proof.evidence.withColumns(quote, projected);
    }

    private static Proof prove(SlotPlan input, NativeLmdbQuerySource source) {
        if (input instanceof NativeLogicalResultTransferPlan closed) {
            // A nested closed plan is reused as is, but only within the source scope its evidence
            // was proven for.
            return closed.proof.evidence.validFor(source) ? closed.proof : null;
        }
        if (input instanceof NativeSubqueryPlan lexical) {
            NativePhysicalOutputEvidence evidence = lexical.outputEvidence();
            Map<Integer, NativePhysicalOutputEvidence.Column> columns = lexical.outputColumns();
            return evidence != null && evidence.validFor(source) && columns != null
                    ? new Proof(evidence, columns)
                    : null;
        }
        // Copies are applied in order to one working map, so a later copy can read a column
        // produced by an earlier one.
        if (input instanceof ExtensionPlan extension) {
            Proof child = prove(extension.arg, source);
            if (child == null) {
                return null;
            }
            Map<Integer, NativePhysicalOutputEvidence.Column> columns = new HashMap<>(child.lanes);
            for (CopyBinding copy : extension.copies) {
                NativePhysicalOutputEvidence.Column output;
                if (copy.sourceSlot >= 0) {
                    output = columns.get(copy.sourceSlot);
                    if (output == null) {
                        return null;
                    }
                } else if (copy.computed == null && copy.computedValue == null) {
                    if (copy.semanticValue != null || copy.termChecked) {
                        return null;
                    }
                    output = rdfColumn(copy.generatedKeyProof);
                } else {
                    NativeScalarPlan scalar = copy.scalarPlan();
                    // A computed copy needs a scalar plan that is replay-safe in encounter order
                    // and reusable across solutions.
                    if (scalar == null || !copy.encounterOrderReplaySafe
                            || !scalar.canReuseAcrossSolutions(true)) {
                        return null;
                    }
                    int lengthSlot = scalar.lexicalLengthInputSlot();
                    boolean readsSummary = false;
                    for (long reads = scalar.dependencyMask(); reads != 0L; reads &= reads - 1L) {
                        int slot = Long.numberOfTrailingZeros(reads);
                        NativePhysicalOutputEvidence.Column column = columns.get(slot);
                        readsSummary |= column != null && column.kind() == NativeResultCell.Kind.LEXICAL_SUMMARY;
                        // A lexical-summary column may be read only through the scalar's length
                        // input. Example: a summary in slot 2 with length slot 2 passes; a summary
                        // in slot 4 returns null.
                        if (column != null && column.kind() == NativeResultCell.Kind.LEXICAL_SUMMARY
                                && slot != lengthSlot) {
                            return null;
                        }
                    }
                    // With a length input, the output is the length column derived from that
                    // argument. Reading a summary without one is refused; otherwise the result is
                    // a plain RDF column.
                    if (lengthSlot >= 0) {
                        NativePhysicalOutputEvidence.Column argument = columns.get(lengthSlot);
                        if (argument == null) {
                            return null;
                        }
                        output = argument.length(copy.generatedKeyProof);
                    } else if (readsSummary) {
                        return null;
                    } else {
                        output = rdfColumn(copy.generatedKeyProof);
                    }
                }
                NativePhysicalOutputEvidence.Column previous = columns.get(copy.targetSlot);
                // Overwriting a lexical-summary slot is refused unless the new column has the
                // identical definition object (compared with !=).
                if (previous != null && previous.kind() == NativeResultCell.Kind.LEXICAL_SUMMARY
                        && previous.definition() != output.definition()) {
                    return null;
                }
                columns.put(copy.targetSlot, output);
            }
            // Map.copyOf gives the proof an immutable snapshot of the derived columns.
            return new Proof(child.evidence, Map.copyOf(columns));
        }
        return null;
    }

    private static NativePhysicalOutputEvidence.Column rdfColumn(Object definition) {
        // A full-value RDF term column whose cells may be bound, unbound or error.
        return new NativePhysicalOutputEvidence.Column(definition, NativeResultCell.Kind.RDF_TERM,
                NativePhysicalOutputEvidence.Domain.RDF_TERM, NativeAggregateResultDemand.FULL_VALUE,
                List.of(NativeResultCell.State.BOUND, NativeResultCell.State.UNBOUND,
                        NativeResultCell.State.ERROR));
    }

    NativePhysicalOutputEvidence evidence() {
        return proof.evidence;
    }

    NativePhysicalOutputEvidence.Column column(int slot) {
        return proof.lanes.get(slot);
    }

    @Override
    public RowCursor open(RowState row) throws IOException {
        // The evidence is rechecked at open time, so a closed plan cannot be run against a
        // different query or source.
        if (!proof.evidence.validFor(row.source)) {
            throw new IllegalStateException("Selected logical result belongs to another query/source scope");
        }
        return input.open(row);
    }

    @Override
    public long producedMask() {
        // Reports the proven output mask, not the wrapped plan's produced mask.
        return outputMask;
    }

    @Override
    public double estimate(RowState row) {
        return input.estimate(row);
    }

    @Override
    public double estimateRows(RowState row, long boundMask) {
        return input.estimateRows(row, boundMask);
    }

    @Override
    public LmdbNativeWork estimateWork(RowState row, long boundMask) {
        return input.estimateWork(row, boundMask);
    }

    private record Proof(NativePhysicalOutputEvidence evidence,
            Map<Integer, NativePhysicalOutputEvidence.Column> lanes) {
    }
}

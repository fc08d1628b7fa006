/*
 * Decides whether one statement pattern can be answered by a prefix-run scan over the native LMDB
 * ids, and builds Scan objects that run it. prepare returns null for any pattern shape, dataset,
 * graph or triple-source state it does not handle. When it succeeds, it resolves constant
 * positions to ids and marks unbound positions with -1. field maps a binding name to a position,
 * plan turns a requested prefix into a Scan, and accepts rechecks the per-evaluation conditions. A
 * Scan opens the cursor, resolves ids to values lazily, counts group sizes, and records index and
 * row telemetry on close.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.base.SailDatasetTripleTermSource;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;

final class LmdbSinglePatternPrefix {
    private final SailDatasetTripleTermSource tripleSource;
    private final NativeLmdbQuerySource source;
    private final QueryEvaluationContext context;
    private final StatementPattern statement;
    /**
     * Ordered subject, predicate, object; positions 0, 1 and 2 are shared by ids, field() and
     * Scan.measureGroupSize.
     */
    private final Var[] fields;
    /**
     * Holds an id per constant position, and -1 where the position has no value.
     */
    private final long[] ids;

    private LmdbSinglePatternPrefix(SailDatasetTripleTermSource tripleSource, NativeLmdbQuerySource source,
            QueryEvaluationContext context, StatementPattern statement, Var[] fields, long[] ids) {
        this.tripleSource = tripleSource;
        this.source = source;
        this.context = context;
        this.statement = statement;
        this.fields = fields;
        this.ids = ids;
    }

    static LmdbSinglePatternPrefix prepare(StatementPattern pattern, QueryEvaluationContext context,
            TripleSource tripleSource) {
        // The || chain relies on short-circuit order: sailSource is bound only once the instanceof
        // test succeeds, so the two conditions after it can use it safely.
        if (pattern.getClass() != StatementPattern.class
                || pattern.getScope() != StatementPattern.Scope.DEFAULT_CONTEXTS
                || pattern.getContextVar() != null
                || !unrestrictedDataset(context.getDataset())
                || context.getActiveGraph() != null
                || !(tripleSource instanceof SailDatasetTripleTermSource sailSource)
                || sailSource.getClass() != SailDatasetTripleTermSource.class
                || sailSource.hasPendingStatementChanges()) {
            return null;
        }

        Var subject = pattern.getSubjectVar();
        Var predicate = pattern.getPredicateVar();
        Var object = pattern.getObjectVar();
        // A constant subject must be a Resource and a constant predicate an IRI; the object may be
        // any value.
        if ((subject.hasValue() && !(subject.getValue() instanceof Resource))
                || (predicate.hasValue() && !(predicate.getValue() instanceof IRI))) {
            return null;
        }
        Var[] fields = new Var[] { subject, predicate, object };

        Set<String> names = new HashSet<>(fields.length);
        for (Var field : fields) {
            // A repeated name, as in ?x ?p ?x, is rejected because add returns false for the
            // second ?x.
            if (!names.add(field.getName())) {
                return null;
            }
        }

        NativeLmdbQuerySource source = CompositeNativeLmdbQuerySource
                .combine(sailSource.getDatasets(NativeLmdbQuerySource.class));
        // Null here means no dataset supplied a native source, or its ids are not canonical;
        // either way the pattern is not prepared.
        if (source == null || !source.hasCanonicalIds()) {
            return null;
        }

        long[] ids = new long[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].hasValue()) {
                ids[i] = source.idOf(fields[i].getValue());
                // idOf returns -1 for a value it has no id for, and such a constant makes the
                // pattern unpreparable.
                if (ids[i] == -1) {
                    return null;
                }
            } else {
                ids[i] = -1;
            }
        }

        return new LmdbSinglePatternPrefix(sailSource, source, context, pattern, fields, ids);
    }

    private static boolean unrestrictedDataset(Dataset dataset) {
        // A null dataset counts as unrestricted. Otherwise the dataset must not be an explicit
        // read dataset and must list no default or named graphs.
        return dataset == null || (!dataset.isExplicitReadDataset()
                && dataset.getDefaultGraphResources().isEmpty()
                && dataset.getNamedGraphResources().isEmpty());
    }

    /**
     * Only positions that are unbound variables match, so a constant position whose name equals
     * bindingName still yields -1.
     */
    int field(String bindingName) {
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].isConstant() && !fields[i].hasValue()
                    && bindingName.equals(fields[i].getName())) {
                return i;
            }
        }
        return -1;
    }

    Scan plan(int... prefix) {
        LmdbPrefixRunPlan plan = source.prefixRunPlan(prefix, ids[0], ids[1], ids[2], -1);
        // A null plan from the source means the requested prefix cannot be served, and the caller
        // then gets null.
        return plan == null ? null : new Scan(source, plan, statement, ids[0], ids[1], ids[2]);
    }

    /**
     * Rechecked per evaluation because prepare only saw the state at preparation time. Input
     * bindings must be empty, and the active graph and pending-change checks repeat those in
     * prepare.
     */
    boolean accepts(BindingSet bindings) {
        return bindings.isEmpty() && context.getActiveGraph() == null
                && !tripleSource.hasPendingStatementChanges();
    }

    record Scan(NativeLmdbQuerySource source, LmdbPrefixRunPlan plan, StatementPattern statement, long subject,
            long predicate, long object) {
        LmdbPrefixRunCursor open() throws IOException {
            return source.prefixRuns(plan, subject, predicate, object, -1, false);
        }

        Value value(long id) {
            return source.lazyValue(id);
        }

        long measureGroupSize(int field, long key) throws IOException {
            // Substitutes key at the chosen position only. For example, field 1 with key 42 counts
            // (subject, 42, object) using the pattern's own ids elsewhere.
            return source.count(field == 0 ? key : subject, field == 1 ? key : predicate, field == 2 ? key : object,
                    -1);
        }

        void close(LmdbPrefixRunCursor cursor) {
            // The finally block records work even when close throws; the shared EMPTY cursor is
            // never recorded.
            try {
                cursor.close();
            } finally {
                if (cursor != LmdbPrefixRunCursor.EMPTY) {
                    recordWork(cursor);
                }
            }
        }

        private void recordWork(LmdbPrefixRunCursor cursor) {
            // The index name is recorded when either telemetry or the execution summary is
            // enabled; row counters are recorded only with runtime telemetry.
            if (!statement.isRuntimeTelemetryEnabled() && !statement.isExecutionSummaryEnabled()) {
                return;
            }
            // Locks the shared statement node so that each read-add-write of its counters is not
            // interleaved with other updates holding the same lock.
            synchronized (statement) {
                String indexName = cursor.getIndexName();
                statement.setIndexName(indexName);
                statement.setStringMetricActual("indexName", indexName);
                if (!statement.isRuntimeTelemetryEnabled()) {
                    return;
                }
                statement.incrementLongMetricActual("indexLookupCountActual");
                // A negative stored count is treated as 0 before the cursor's count is added.
                statement.setSourceRowsScannedActual(Math.max(0L, statement.getSourceRowsScannedActual())
                        + cursor.getSourceRowsScannedActual());
                statement.setSourceRowsMatchedActual(Math.max(0L, statement.getSourceRowsMatchedActual())
                        + cursor.getSourceRowsMatchedActual());
                statement.setSourceRowsFilteredActual(Math.max(0L, statement.getSourceRowsFilteredActual())
                        + cursor.getSourceRowsFilteredActual());
            }
        }
    }
}

package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Evaluates a path whose context slot is a graph variable: the path is expanded once per context, with that context
 * bound, so each result stays within its own graph.
 */
@Experimental
final class GraphVariablePathEvaluation {
	private final RowState row;
	private final GeneralPathPlan plan;
	/**
	 * Room for 8 triples at first. The array doubles whenever it is full.
	 */
	private long[] triples = new long[24]; // (ctx, subj, obj) triples
	private int tripleCount;

	GraphVariablePathEvaluation(RowState row, GeneralPathPlan plan) {
		this.row = row;
		this.plan = plan;
	}

	/**
	 * Expand the path once per context (with {@code ctx} pre-bound), returning the accumulated triples as a
	 * {@code (ctx, subj, obj)*} stride-3 array.
	 */
	long[] evaluate(long subj, long obj) throws IOException {
		for (long context : contexts()) {
			// Each context gets its own mark. The finally block undoes the context binding and
			// anything the path bound, also on a skipped bind or an exception.
			int mark = row.mark();
			try {
				// Binding fails when the slot already holds a different value, and that context is
				// skipped.
				if (!row.bind(plan.ctxSlot, context)) {
					continue;
				}
				// Returns stride-2 (subject, object) pairs for this context.
				long[] pairs = new GeneralPathEvaluation(row, plan).evaluate(subj, obj);
				for (int i = 0; i < pairs.length; i += 2) {
					add(context, pairs[i], pairs[i + 1]);
				}
			} finally {
				row.rollback(mark);
			}
		}
		// Trimmed to exactly tripleCount * 3 entries, and empty when no context yields pairs.
		return Arrays.copyOf(triples, tripleCount * 3);
	}

	/**
	 * The contexts the path can range over: the explicit ids in {@code plan.ctxIds} when present, else every context
	 * with at least one statement. The ids {@code 0} and {@code -1} are skipped.
	 */
	private long[] contexts() throws IOException {
		if (plan.ctxIds != null) {
			// Duplicates are removed, keeping first-occurrence order.
			return Arrays.stream(plan.ctxIds).filter(id -> id != 0L && id != -1L).distinct().toArray();
		}
		LongHashSet contexts = new LongHashSet(8);
		// Scans statements with -1 in every position and keeps each distinct context once.
		try (RecordIterator statements = row.source.statements(-1L, -1L, -1L, -1L)) {
			long[] quad;
			while ((quad = statements.next()) != null) {
				long context = quad[3];
				if (context != 0L && context != -1L) {
					contexts.add(context);
				}
			}
		}
		return contexts.values();
	}

	private void add(long context, long subj, long obj) {
		if (tripleCount * 3 == triples.length) {
			triples = Arrays.copyOf(triples, triples.length * 2);
		}
		int offset = tripleCount * 3;
		triples[offset] = context;
		triples[offset + 1] = subj;
		triples[offset + 2] = obj;
		tripleCount++;
	}
}

/*
 * For each named graph, binds the context slot, runs a GeneralPathEvaluation for the given
 * endpoints and appends each returned (subject, object) pair with its graph id to one flat array,
 * three longs per triple. The row is rolled back after each graph, so no binding carries over to
 * the next one.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/** Collects one path traversal per graph into one buffer of (context, subject, object) triples. */
@Experimental
final class GraphVariablePathEvaluation {
	private final RowState row;
	private final GeneralPathPlan plan;
	/**
	 * Starts with room for 8 triples (24 longs) and doubles when full: at 8 triples it grows to
	 * 48.
	 */
	private long[] triples = new long[8 * 3];
	private int tripleCount;

	GraphVariablePathEvaluation(RowState row, GeneralPathPlan plan) {
		this.row = row;
		this.plan = plan;
	}

	long[] evaluate(long subj, long obj) throws IOException {
		for (long context : contexts()) {
			int mark = row.mark();
			try {
				// A graph id the context slot rejects is skipped; finally still rolls back.
				if (!row.bind(plan.ctxSlot, context)) {
					continue;
				}
				long[] pairs = new GeneralPathEvaluation(row, plan).evaluate(subj, obj);
				// pairs holds subject and object alternately.
				for (int i = 0; i < pairs.length; i += 2) {
					add(context, pairs[i], pairs[i + 1]);
				}
			} finally {
				row.rollback(mark);
			}
		}
		// Trims to the used part: 2 triples give a length of 6.
		return Arrays.copyOf(triples, tripleCount * 3);
	}

	// Graph ids 0 and -1 are not named graphs, so they are skipped.
	private long[] contexts() throws IOException {
		if (plan.ctxIds != null) {
			return Arrays.stream(plan.ctxIds)
					.filter(id -> id != 0L && id != -1L)
					.distinct()
					.toArray();
		}

		LongHashSet contexts = new LongHashSet(8);
		// -1 in every position scans all statements; quad[3] is the graph id.
		try (RecordIterator statements = row.source.statements(-1L, -1L, -1L, -1L, null, row.cursorCancellation())) {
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

/*
 * Declares how statement lookups are served from adjacency data. A caller acquires a read view for
 * a revision, then passes that view to the iterator openers (together with a transaction), to the
 * adjacency, degree and fan-out queries, and to the has and count probes. Metrics snapshots and
 * close cover the provider as a whole.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.OptionalDouble;
import java.util.OptionalLong;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

interface LmdbAdjacencyProvider extends AutoCloseable {

	LmdbAdjacencyReadView acquire(long revision);

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subjectId, long predicateId,
			long objectId, long contextId, boolean inferredOnly) throws IOException;

	RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subjectId,
			long predicateId, long objectId, long contextId, boolean inferredOnly) throws IOException;

	NativeLmdbQuerySource.NativeAdjacency adjacency(LmdbAdjacencyReadView view, long predicateId,
			boolean outgoingAdjacency, boolean inferredOnly);

	OptionalLong exactDegree(LmdbAdjacencyReadView view, long vertexId, long predicateId,
			boolean outgoingAdjacency, boolean inferredOnly);

	OptionalDouble meanFanOut(LmdbAdjacencyReadView view, long predicateId,
			boolean outgoingAdjacency, boolean inferredOnly);

	int tryHas(LmdbAdjacencyReadView view, long subjectId, long predicateId, long objectId, long contextId,
			boolean inferredOnly);

	long tryCount(LmdbAdjacencyReadView view, long subjectId, long predicateId, long objectId, long contextId,
			boolean inferredOnly);

	LmdbAdjacencyMetrics.Snapshot snapshotMetrics();

	/**
	 * Redeclared without a throws clause, so try-with-resources callers need not handle a checked
	 * exception.
	 */
	@Override
	void close();
}

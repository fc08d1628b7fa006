/*
 * Opens a quad cursor for a numbered scan site, choosing on each open between a partitioned read,
 * a forced LMDB read, a ranged read, a reused native probe or an ordered statements iterator. Each
 * site keeps one ReusableCursor whose delegate is swapped on every open, so a cursor returned
 * earlier for that site now reads the new data. Iterators from every path except the probe are
 * held per site and closed when the site reopens or the scanner closes. Probes are created on
 * first use and kept until close. restrictRootScan affects only opens made after it.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.Closeable;
import java.io.IOException;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;
import org.eclipse.rdf4j.sail.lmdb.LmdbRootScanPartition;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQuadCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelScanner;

/**
 * LMDB-backed {@link KernelScanner}: one reusable {@link NativeLmdbQuerySource.NativeProbe} per unordered scan site,
 * or a fresh {@code statements(...)} iterator per open for ordered, ranged, forced or partitioned scan sites.
 */
final class LmdbNativeKernelScanner implements KernelScanner, Closeable {
	private final NativeLmdbQuerySource source;
	private final NativeLmdbQuerySource.CursorCancellation cancellation;
	private final LmdbNativeRuntimePlan.Invocation runtimePlan;
	private final NativeLmdbQuerySource.NativeProbe[] probes;
	private final RecordIterator[] orderedIterators;
	private final ReusableCursor[] cursors;
	private final StatementOrder[] scanOrders;
	private final LmdbNativeKernelBindings.ScanSite[] scanSites;
	/**
	 * -1 means no site is partitioned; only restrictRootScan changes it.
	 */
	private int rootScanId = -1;
	private LmdbRootScanPartition rootPartition;

	LmdbNativeKernelScanner(NativeLmdbQuerySource source, int scanCount) {
		this(source, scanSites(new StatementOrder[scanCount]));
	}

	LmdbNativeKernelScanner(NativeLmdbQuerySource source, StatementOrder[] scanOrders) {
		this(source, scanSites(scanOrders));
	}

	LmdbNativeKernelScanner(NativeLmdbQuerySource source, LmdbNativeKernelBindings.ScanSite[] scanSites) {
		this(source, null, null, scanSites);
	}

	LmdbNativeKernelScanner(RowState row, StatementOrder[] scanOrders) {
		this(row, scanSites(scanOrders));
	}

	LmdbNativeKernelScanner(RowState row, LmdbNativeKernelBindings.ScanSite[] scanSites) {
		this(row.source, row.runtimePlan, row.cursorCancellation(), scanSites);
	}

	private LmdbNativeKernelScanner(NativeLmdbQuerySource source, LmdbNativeRuntimePlan.Invocation runtimePlan,
			NativeLmdbQuerySource.CursorCancellation cancellation, LmdbNativeKernelBindings.ScanSite[] scanSites) {
		this.source = source;
		this.cancellation = cancellation;
		this.runtimePlan = runtimePlan;
		// The copy keeps later writes to the caller's array from changing the sites.
		this.scanSites = scanSites.clone();
		scanOrders = new StatementOrder[scanSites.length];
		for (int i = 0; i < scanSites.length; i++) {
			scanOrders[i] = scanSites[i].order();
		}
		this.probes = new NativeLmdbQuerySource.NativeProbe[scanSites.length];
		this.orderedIterators = new RecordIterator[scanSites.length];
		this.cursors = new ReusableCursor[scanSites.length];
	}

	/**
	 * Builds sites with the given orders and no range; the count constructor passes all-null
	 * orders, so every site is unordered.
	 */
	private static LmdbNativeKernelBindings.ScanSite[] scanSites(StatementOrder[] scanOrders) {
		LmdbNativeKernelBindings.ScanSite[] sites = new LmdbNativeKernelBindings.ScanSite[scanOrders.length];
		for (int i = 0; i < sites.length; i++) {
			sites[i] = new LmdbNativeKernelBindings.ScanSite(scanOrders[i], null);
		}
		return sites;
	}

	/**
	 * Restricts one unordered, unranged scan site to the given root partition; later opens of that site read only the
	 * partition.
	 */
	void restrictRootScan(int scanId, LmdbRootScanPartition partition) {
		if (scanId < 0 || scanId >= scanOrders.length) {
			throw new IllegalArgumentException("scan site out of range: " + scanId);
		}
		// Only sites with a null order and no range can be partitioned; anything else is rejected
		// before state changes.
		if (scanOrders[scanId] != null) {
			throw new IllegalArgumentException("an ordered scan site cannot be range-partitioned: " + scanId);
		}
		if (scanSites[scanId].range() != null) {
			throw new IllegalArgumentException("an already ranged scan site cannot be range-partitioned: " + scanId);
		}
		this.rootScanId = scanId;
		this.rootPartition = partition;
	}

	@Override
	public KernelQuadCursor open(int scanId, long subj, long pred, long obj, long context) {
		try {
			// Observer attributed to this scan site; null when there is no runtime plan.
			NativeLmdbQuerySource.AdjacencyAccessObserver observer = runtimePlan == null
					? null
					: runtimePlan.adjacencyAccessAt("JaninoScan[" + scanId + "]");
			// The cursor is created once per site and reused, so callers must finish reading one
			// open before the next open of the same site.
			ReusableCursor cursor = cursors[scanId];
			if (cursor == null) {
				cursor = new ReusableCursor();
				cursors[scanId] = cursor;
			}
			// The partition check runs first, so a partitioned site bypasses the forceLmdb, range
			// and probe paths; this read passes no observer.
			if (scanId == rootScanId && rootPartition != null) {
				// Closing the previous iterator keeps at most one open iterator per site.
				RecordIterator previous = orderedIterators[scanId];
				if (previous != null) {
					previous.close();
				}
				RecordIterator current = source.partitionStatements(subj, pred, obj, context, rootPartition,
						cancellation);
				orderedIterators[scanId] = current;
				cursor.reset(current);
				return cursor;
			}
			LmdbNativeKernelBindings.ScanSite site = scanSites[scanId];
			LmdbKeyRange range = site.range();
			if (site.forceLmdb()) {
				RecordIterator previous = orderedIterators[scanId];
				if (previous != null) {
					previous.close();
				}
				RecordIterator current = source.lmdbStatements(subj, pred, obj, context, observer, cancellation);
				orderedIterators[scanId] = current;
				cursor.reset(current);
			} else if (range != null) {
				// Checks the bound pattern against the planned range before reading, failing the
				// query instead of scanning the wrong range.
				verifyRange(range, subj, pred, obj, context);
				RecordIterator previous = orderedIterators[scanId];
				if (previous != null) {
					previous.close();
				}
				RecordIterator current = source.statements(subj, pred, obj, context, range, observer, cancellation);
				orderedIterators[scanId] = current;
				cursor.reset(current);
			} else if (site.order() == null) {
				// The probe is reused across opens, and what it opens is not stored in
				// orderedIterators.
				NativeLmdbQuerySource.NativeProbe probe = probes[scanId];
				if (probe == null) {
					probe = source.newProbe(cancellation);
					probes[scanId] = probe;
				}
				cursor.reset(probe.open(subj, pred, obj, context, observer));
			} else {
				RecordIterator previous = orderedIterators[scanId];
				if (previous != null) {
					previous.close();
				}
				RecordIterator current = source.statements(site.order(), subj, pred, obj, context, observer,
						cancellation);
				orderedIterators[scanId] = current;
				cursor.reset(current);
			}
			return cursor;
		} catch (IOException e) {
			// The checked IOException from any read path becomes an unchecked query failure.
			throw new QueryEvaluationException(e);
		}
	}

	private void verifyRange(LmdbKeyRange range, long subj, long pred, long obj, long context) {
		// Example: index "spoc" with subj=5, pred=0 gives 1 (predicate); a planned value of 1
		// passes, 2 throws, and a negative planned value skips the check.
		int selectedFirst = firstVaryingField(range.indexFieldSeq(), subj, pred, obj, context);
		if (range.firstVaryingField() >= 0 && range.firstVaryingField() != selectedFirst) {
			throw new QueryEvaluationException(
					"Generated range scan no longer matches its planned access path: planned=" + range
							+ ", firstVaryingField=" + selectedFirst);
		}
	}

	private static int firstVaryingField(String indexName, long subj, long pred, long obj, long context) {
		for (int i = 0; i < indexName.length(); i++) {
			// An unknown letter maps to -1, is treated as unbound and returns -1 at once.
			int field = switch (indexName.charAt(i)) {
				case 's' -> 0;
				case 'p' -> 1;
				case 'o' -> 2;
				case 'c' -> 3;
				default -> -1;
			};
			boolean bound = switch (field) {
				// Subject, predicate and object count as bound only when positive, but context
				// counts as bound from 0 upward.
				case 0 -> subj > 0L;
				case 1 -> pred > 0L;
				case 2 -> obj > 0L;
				case 3 -> context >= 0L;
				default -> false;
			};
			if (!bound) {
				return field;
			}
		}
		// Every field in the index is bound, so nothing varies.
		return -1;
	}

	@Override
	public void close() {
		// Slots are nulled before closing, so a second close finds nothing to close; emptied
		// cursors then fill 0 rows.
		for (int i = 0; i < probes.length; i++) {
			NativeLmdbQuerySource.NativeProbe probe = probes[i];
			probes[i] = null;
			RecordIterator ordered = orderedIterators[i];
			orderedIterators[i] = null;
			if (cursors[i] != null) {
				cursors[i].reset(null);
			}
			if (probe != null) {
				probe.close();
			}
			if (ordered != null) {
				ordered.close();
			}
		}
	}

	/** Cursor object reused per scan site; only its delegate iterator changes on each open. */
	private static final class ReusableCursor implements KernelQuadCursor {
		private RecordIterator delegate;

		void reset(RecordIterator delegate) {
			this.delegate = delegate;
		}

		@Override
		public int fill(long[] quadBuffer, int maxRows) {
			RecordIterator current = delegate;
			// An open with a null delegate, or one after close, reads as empty.
			if (current == null) {
				return 0;
			}
			return current.fill(quadBuffer, maxRows);
		}

		@Override
		public void close() {
			// Drops only the delegate; the iterator itself stays owned and closed by the scanner.
			delegate = null;
		}
	}
}

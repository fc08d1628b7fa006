/*
 * Opens a cursor for each scan site over LMDB statements so generated kernel code can read quad
 * rows. For each call it picks one source: a root-partition scan, a forced LMDB scan, a key-range
 * scan checked against its plan, a reused unordered probe, or an order-specific iterator. Each
 * scan id owns one ReusableCursor, which every open re-points after closing that site's previous
 * iterator. restrictRootScan must run before open for the partition to apply, and close releases
 * all probes and iterators and detaches the cursors.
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

final class LmdbNativeKernelScanner implements KernelScanner, Closeable {

	private final NativeLmdbQuerySource source;
	private final LmdbNativeRuntimePlan.Invocation runtimePlan;
	private final NativeLmdbQuerySource.NativeProbe[] probes;
	private final RecordIterator[] orderedIterators;
	private final ReusableCursor[] cursors;
	private final StatementOrder[] scanOrders;
	private final LmdbNativeKernelBindings.ScanSite[] scanSites;
	/**
	 * A value of -1 with a null partition means no site is partitioned.
	 */
	private int rootScanId = -1;
	private LmdbRootScanPartition rootPartition;

	LmdbNativeKernelScanner(final NativeLmdbQuerySource source, final int scanCount) {
		// Every site gets a null order and a null range.
		this(source, null, scanSites(new StatementOrder[scanCount]));
	}

	LmdbNativeKernelScanner(final NativeLmdbQuerySource source, final StatementOrder[] scanOrders) {
		this(source, null, scanSites(scanOrders));
	}

	LmdbNativeKernelScanner(final NativeLmdbQuerySource source,
			final LmdbNativeKernelBindings.ScanSite[] scanSites) {
		this(source, null, scanSites);
	}

	LmdbNativeKernelScanner(final RowState row, final StatementOrder[] scanOrders) {
		this(row.source, row.runtimePlan, scanSites(scanOrders));
	}

	LmdbNativeKernelScanner(final RowState row,
			final LmdbNativeKernelBindings.ScanSite[] scanSites) {
		this(row.source, row.runtimePlan, scanSites);
	}

	private LmdbNativeKernelScanner(final NativeLmdbQuerySource source,
			final LmdbNativeRuntimePlan.Invocation runtimePlan,
			final LmdbNativeKernelBindings.ScanSite[] scanSites) {
		this.source = source;
		this.runtimePlan = runtimePlan;
		// The array is copied, so a caller who later changes its array leaves these sites as they
		// were.
		this.scanSites = scanSites.clone();
		// The orders are kept apart from the sites so restrictRootScan can reject ordered sites.
		this.scanOrders = new StatementOrder[scanSites.length];
		for (int i = 0; i < scanSites.length; i++) {
			scanOrders[i] = scanSites[i].order();
		}
		// These three arrays are indexed by scan id and filled lazily by open; close empties them.
		this.probes = new NativeLmdbQuerySource.NativeProbe[scanSites.length];
		this.orderedIterators = new RecordIterator[scanSites.length];
		this.cursors = new ReusableCursor[scanSites.length];
	}

	private static LmdbNativeKernelBindings.ScanSite[] scanSites(final StatementOrder[] scanOrders) {
		final LmdbNativeKernelBindings.ScanSite[] sites =
				new LmdbNativeKernelBindings.ScanSite[scanOrders.length];
		for (int i = 0; i < sites.length; i++) {
			sites[i] = new LmdbNativeKernelBindings.ScanSite(scanOrders[i], null);
		}
		return sites;
	}

	/**
	 * Partitions only an unordered, unranged scan site; ordered and already ranged sites are rejected.
	 */
	void restrictRootScan(final int scanId, final LmdbRootScanPartition partition) {
		if (scanId < 0 || scanId >= scanOrders.length) {
			throw new IllegalArgumentException("scan site out of range: " + scanId);
		}
		if (scanOrders[scanId] != null) {
			throw new IllegalArgumentException("an ordered scan site cannot be range-partitioned: " + scanId);
		}
		if (scanSites[scanId].range() != null) {
			throw new IllegalArgumentException(
					"an already ranged scan site cannot be range-partitioned: " + scanId);
		}
		this.rootScanId = scanId;
		this.rootPartition = partition;
	}

	@Override
	public KernelQuadCursor open(final int scanId, final long subj, final long pred, final long obj,
			final long context) {
		try {
			// An observer exists only when a runtime plan was given, and it is labelled per site,
			// for example "JaninoScan[3]".
			final NativeLmdbQuerySource.AdjacencyAccessObserver observer = runtimePlan == null
					? null
					: runtimePlan.adjacencyAccessAt("JaninoScan[" + scanId + "]");
			ReusableCursor cursor = cursors[scanId];
			if (cursor == null) {
				cursor = new ReusableCursor();
				cursors[scanId] = cursor;
			}
			// The root partition overrides the site's own settings; restrictRootScan has already
			// ensured that this site is unordered and unranged.
			if (scanId == rootScanId && rootPartition != null) {
				RecordIterator previous = orderedIterators[scanId];
				if (previous != null) {
					previous.close();
				}
				final RecordIterator current =
						source.statements(subj, pred, obj, context, rootPartition);
				orderedIterators[scanId] = current;
				cursor.reset(current);
				return cursor;
			}
			final LmdbNativeKernelBindings.ScanSite site = scanSites[scanId];
			final LmdbKeyRange range = site.range();
			// Forcing LMDB takes priority over both a range and an order.
			if (site.forceLmdb()) {
				final RecordIterator previous = orderedIterators[scanId];
				if (previous != null) {
					previous.close();
				}
				final RecordIterator current =
						source.lmdbStatements(subj, pred, obj, context, observer);
				orderedIterators[scanId] = current;
				cursor.reset(current);
			} else if (range != null) {
				// The check runs before the old iterator is closed, so a mismatch leaves the
				// site's previous state in place.
				verifyRange(range, subj, pred, obj, context);
				final RecordIterator previous = orderedIterators[scanId];
				if (previous != null) {
					previous.close();
				}
				final RecordIterator current =
						source.statements(subj, pred, obj, context, range, observer);
				orderedIterators[scanId] = current;
				cursor.reset(current);
			} else if (site.order() == null) {
				// A probe is created once per site and reused across opens; close releases it, not
				// open.
				NativeLmdbQuerySource.NativeProbe probe = probes[scanId];
				if (probe == null) {
					probe = source.newProbe();
					probes[scanId] = probe;
				}
				cursor.reset(probe.open(subj, pred, obj, context, observer));
			} else {
				final RecordIterator previous = orderedIterators[scanId];
				if (previous != null) {
					previous.close();
				}
				final RecordIterator current =
						source.statements(site.order(), subj, pred, obj, context, observer);
				orderedIterators[scanId] = current;
				cursor.reset(current);
			}
			return cursor;
		} catch (final IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	private void verifyRange(final LmdbKeyRange range, final long subj, final long pred, final long obj,
			final long context) {
		final int selectedFirst = firstVaryingField(range.indexFieldSeq(), subj, pred, obj, context);
		// A negative planned field skips the check. Example: with index "spoc", subj=5 and pred=0,
		// the selected field is 1; a plan that recorded 2 throws.
		if (range.firstVaryingField() >= 0 && range.firstVaryingField() != selectedFirst) {
			throw new QueryEvaluationException(
					"Generated range scan no longer matches its planned access path: planned=" + range
							+ ", firstVaryingField=" + selectedFirst);
		}
	}

	// Field numbers: 0 = subject, 1 = predicate, 2 = object, 3 = context.
	private static int firstVaryingField(final String indexName, final long subj, final long pred,
			final long obj, final long context) {
		// Subject, predicate and object count as bound only when positive, but context counts as
		// bound at 0 and above. Example: "posc" with pred=3 and obj=0 returns 2. An unknown letter
		// returns -1 at its position, and -1 is also returned when every field is bound.
		for (int i = 0; i < indexName.length(); i++) {
			final int field = switch (indexName.charAt(i)) {
				case 's' -> 0;
				case 'p' -> 1;
				case 'o' -> 2;
				case 'c' -> 3;
				default -> -1;
			};
			final boolean bound = switch (field) {
				case 0 -> subj > 0;
				case 1 -> pred > 0;
				case 2 -> obj > 0;
				case 3 -> context >= 0;
				default -> false;
			};
			if (!bound) {
				return field;
			}
		}
		return -1;
	}

	@Override
	public void close() {
		// Each slot is cleared before its resource is closed, so an exception from one close
		// leaves no reference behind for that slot.
		for (int i = 0; i < probes.length; i++) {
			final NativeLmdbQuerySource.NativeProbe probe = probes[i];
			probes[i] = null;
			final RecordIterator ordered = orderedIterators[i];
			orderedIterators[i] = null;
			if (cursors[i] != null) {
				// A detached cursor returns 0 from fill, so cursors handed out earlier yield no
				// rows.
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

	/**
	 * One cursor per scan site, re-pointed at a fresh iterator on each open.
	 */
	private static final class ReusableCursor implements KernelQuadCursor {

		private RecordIterator delegate;

		void reset(final RecordIterator delegate) {
			this.delegate = delegate;
		}

		@Override
		public int fill(final long[] quadBuffer, final int maxRows) {
			final RecordIterator current = delegate;
			if (current == null) {
				return 0;
			}
			return current.fill(quadBuffer, maxRows);
		}

		@Override
		public void close() {
			// The iterator is not closed here; the scanner owns it and closes it on the next open
			// or in close.
			delegate = null;
		}
	}
}

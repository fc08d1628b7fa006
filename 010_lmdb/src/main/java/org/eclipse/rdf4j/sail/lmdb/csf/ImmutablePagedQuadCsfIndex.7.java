package org.eclipse.rdf4j.sail.lmdb.csf;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

@Experimental
@InternalUseOnly
public final class ImmutablePagedQuadCsfIndex implements AutoCloseable {

	@Experimental
	public static final class LookupCursor implements AutoCloseable {

		private ImmutablePagedQuadCsfIndex owner;

		private long rowIdsAddress;

		private long rowRadixAddress;

		private long pageFirstRow;

		private long pageLastRow;

		private int partition = -1;

		private int globalPage = -1;

		private int rowCount;

		private int rowRadixBits;

		private int pageLookups;

		private boolean reusablePage;

		private PackedLongVector.NativeSearchState searchState;

		private void pageChanged(final ImmutablePagedQuadCsfIndex owner, final int partition, final int globalPage,
				final long pageAddress) {
			this.owner = owner;
			this.pageFirstRow = UnsafeAccess.getLongLE(pageAddress + 40L);
			this.pageLastRow = UnsafeAccess.getLongLE(pageAddress + 48L);
			this.partition = partition;
			this.globalPage = globalPage;
			this.rowCount = UnsafeAccess.getIntLE(pageAddress + 24L);
			final int rowIdsOffset = UnsafeAccess.getIntLE(pageAddress + 80L);
			this.rowIdsAddress = pageAddress + rowIdsOffset;
			final int descriptor = UnsafeAccess.getIntLE(pageAddress + 156L);
			this.rowRadixBits = CompactCsfPageAccelerators.rowRadixBits(descriptor);
			this.rowRadixAddress = rowRadixBits == 0 ? 0L
					: pageAddress + UnsafeAccess.getIntLE(pageAddress + 148L);
			final int flags = UnsafeAccess.getUnsignedShortLE(pageAddress + 6L);
			// pages with the low flag bit set are not reused across lookups
			this.reusablePage = (flags & 1) == 0;
			this.pageLookups = 0;
			final PackedLongVector.NativeSearchState state = searchState;
			if (state != null) {
				bindSearchState(state);
			}
		}

		private boolean covers(final ImmutablePagedQuadCsfIndex owner, final int partition, final long row) {
			// Row ids compare as unsigned. A page is reused only for the same owner and partition,
			// and only when it is not flagged as non-reusable.
			return reusablePage && this.owner == owner && this.partition == partition
					&& Long.compareUnsigned(pageFirstRow, row) <= 0
					&& Long.compareUnsigned(row, pageLastRow) <= 0;
		}

		private int findRowCached(final long row) {
			final PackedLongVector.NativeSearchState state = searchState;
			if (state != null) {
				return state.binarySearchUnsigned(row);
			}
			final int result = rowRadixBits == 0
					? PackedLongVector.nativeBinarySearchUnsigned(rowIdsAddress, rowCount, row)
					: PackedLongVector.nativeBinarySearchUnsigned(rowIdsAddress, rowCount, row, rowRadixAddress,
							rowRadixBits);
			// A native search state is created on the second lookup of a reusable page with at
			// least 64 rows. It is then kept and rebound on every later page change.
			if (reusablePage && rowCount >= 64 && ++pageLookups == 2) {
				final PackedLongVector.NativeSearchState created = PackedLongVector.tryNativeSearchState();
				if (created != null) {
					searchState = created;
					bindSearchState(created);
				}
			}
			return result;
		}

		private void bindSearchState(final PackedLongVector.NativeSearchState state) {
			if (rowRadixBits == 0) {
				state.bindUnindexedSearch(rowIdsAddress, rowCount);
			} else {
				state.bindNativeSearch(rowIdsAddress, rowCount, rowRadixAddress, rowRadixBits);
			}
		}

		@Override
		public void close() {
			final PackedLongVector.NativeSearchState state = searchState;
			// The field is cleared before closing, so a second close() does not close the state
			// again.
			searchState = null;
			if (state != null) {
				state.close();
			}
			owner = null;
			partition = -1;
			globalPage = -1;
			rowIdsAddress = 0L;
			rowRadixAddress = 0L;
			rowCount = 0;
			pageLookups = 0;
			reusablePage = false;
		}
	}

	static final class AcceleratedLookupCursor extends CompactCsfPageReader {

		private final CsfRowLookupAccelerators.Kind decodedLookupKind;

		private ImmutablePagedQuadCsfIndex owner;

		private long pageFirstRow;

		private long pageLastRow;

		private int partition = -1;

		private int shard = -1;

		private int localPage = -1;

		private int pageLookups;

		private int decodedRowCount;

		private int lastRowOrdinal = -1;

		private boolean reusablePage;

		private long[] decodedRows;

		private CsfRowLookupAccelerators.Index decodedLookup;

		AcceleratedLookupCursor(final CsfRowLookupAccelerators.Kind decodedLookupKind) {
			this.decodedLookupKind = Objects.requireNonNull(decodedLookupKind, "decodedLookupKind");
		}

		private void pageChanged(final ImmutablePagedQuadCsfIndex owner, final int partition, final int shard,
				final int localPage) {
			this.owner = owner;
			this.pageFirstRow = firstRow();
			this.pageLastRow = lastRow();
			this.partition = partition;
			this.shard = shard;
			this.localPage = localPage;
			this.pageLookups = 0;
			this.decodedRowCount = 0;
			this.lastRowOrdinal = -1;
			// Continuation pages are never reused for later lookups.
			this.reusablePage = !continuation();
			this.decodedLookup = null;
		}

		private boolean covers(final ImmutablePagedQuadCsfIndex owner, final int partition, final long row) {
			return reusablePage && this.owner == owner && this.partition == partition
					&& Long.compareUnsigned(pageFirstRow, row) <= 0
					&& Long.compareUnsigned(row, pageLastRow) <= 0;
		}

		private int findRowCached(final long row) {
			if (decodedRowCount != 0) {
				return findDecodedRow(row);
			}
			final int rowCount = rowCount();
			final int packedProbes = 32 - Integer.numberOfLeadingZeros(rowCount);
			// decode the page's rows once the packed probes spent so far reach the row count
			if ((long) pageLookups++ * packedProbes >= rowCount) {
				if (decodedRows == null) {
					// This buffer is allocated once and reused for every later page this cursor
					// decodes.
					decodedRows = new long[1024];
				}
				copyRowsTo(decodedRows);
				decodedRowCount = rowCount;
				if (decodedLookupKind == CsfRowLookupAccelerators.Kind.BINARY) {
					decodedLookup = null;
				} else {
					final CsfRowLookupAccelerators.Index built = CsfRowLookupAccelerators.build(decodedLookupKind,
							decodedRows, rowCount);
					// An index that reports BINARY is dropped, and findDecodedRow falls back to
					// its own binary search.
					decodedLookup = built.kind() == CsfRowLookupAccelerators.Kind.BINARY ? null : built;
				}
				return findDecodedRow(row);
			}
			return super.findRow(row);
		}

		private int findDecodedRow(final long target) {
			int low = 0;
			int high = decodedRowCount - 1;
			if (lastRowOrdinal >= 0) {
				final int comparison = Long.compareUnsigned(decodedRows[lastRowOrdinal], target);
				if (comparison == 0) {
					return lastRowOrdinal;
				}
				final int adjacent = lastRowOrdinal + (comparison < 0 ? 1 : -1);
				if (adjacent >= 0 && adjacent < decodedRowCount) {
					final int adjacentComparison = Long.compareUnsigned(decodedRows[adjacent], target);
					if (adjacentComparison == 0) {
						lastRowOrdinal = adjacent;
						return adjacent;
					}
					// The target would lie strictly between the last hit and its neighbour, so it
					// is absent and no search is needed.
					if (comparison < 0 && adjacentComparison > 0 || comparison > 0 && adjacentComparison < 0) {
						return -1;
					}
				}
				// Only the plain binary search is narrowed. An accelerator index always searches
				// the whole decoded page.
				if (decodedLookup == null) {
					if (comparison < 0) {
						low = Math.min(decodedRowCount, adjacent + 1);
					} else {
						high = Math.max(-1, adjacent - 1);
					}
				}
			}
			final int found = decodedLookup != null ? decodedLookup.find(target)
					: binarySearchUnsigned(decodedRows, low, high, target);
			if (found >= 0) {
				lastRowOrdinal = found;
			}
			return found;
		}

		private static int binarySearchUnsigned(final long[] rows, int low, int high, final long target) {
			while (low <= high) {
				final int mid = (low + high) >>> 1;
				final int comparison = Long.compareUnsigned(rows[mid], target);
				if (comparison < 0) {
					low = mid + 1;
				} else if (comparison > 0) {
					high = mid - 1;
				} else {
					return mid;
				}
			}
			return -1;
		}

		CsfRowLookupAccelerators.Kind selectedKind() {
			return decodedLookup != null ? decodedLookup.kind() : CsfRowLookupAccelerators.Kind.BINARY;
		}
	}

	@Experimental
	public static final class BorrowedPageReader extends CompactCsfPageReader {

		private int row;

		private int nextFiber;

		private int skipContexts;

		private long nextQuad;

		private long edgeCount;

		private long previousNeighbor;

		private boolean bound;

		public void bind(final long pageAddress, final int localRow) {
			// Cleared first so that a throwing bind leaves the reader rejected by copyFibers
			// instead of half bound.
			bound = false;
			bindTrusted(pageAddress);
			row = localRow;
			edgeCount = rowQuadCount(row);
			skipContexts = 0;
			nextFiber = 0;
			previousNeighbor = 0L;
			nextQuad = 0L;
			bound = true;
		}

		public int copyFibers(final long fromQuad, final int maximum, final long[] values,
				final long[] weights) {
			if (!bound || fromQuad < 0L || fromQuad > edgeCount || maximum < 0
					|| maximum > values.length || maximum > weights.length) {
				throw new IllegalArgumentException("invalid borrowed page fiber range");
			}
			// A zero maximum, or a start at the row's end, copies nothing and leaves the position
			// unchanged.
			if (maximum == 0 || fromQuad == edgeCount) {
				return 0;
			}
			if (fromQuad != nextQuad) {
				final boolean forward = fromQuad > nextQuad;
				final int fromFiber = forward ? nextFiber : 0;
				// A forward seek resumes from the current fiber and skips only the gap. A backward
				// seek restarts at fiber 0 and skips fromQuad contexts. toIntExact throws if the
				// skip does not fit in an int.
				final int skip = Math.toIntExact(forward ? fromQuad - nextQuad : fromQuad);
				// high 32 bits hold the fiber, low 32 bits the contexts to skip within it
				final long position = seekFollowingFiber(row, fromFiber, skip);
				final int fiber = (int) (position >>> 32);
				// The running neighbour is carried forward only when seeking forward. A backward
				// seek starts again from 0.
				previousNeighbor = neighborBeforeFollowingFiber(row, fromFiber, fiber,
						forward ? previousNeighbor : 0L);
				nextFiber = fiber;
				skipContexts = (int) position;
				nextQuad = fromQuad;
			}
			final int copied = super.copyFollowingFibers(row, nextFiber, maximum, previousNeighbor, values, 0,
					weights, 0);
			if (copied > 0) {
				// Contexts already skipped inside the first copied fiber are subtracted from its
				// weight, so the weights count quads from fromQuad onward.
				weights[0] -= skipContexts;
				skipContexts = 0;
				for (int i = 0; i < copied; i++) {
					// addExact throws ArithmeticException rather than letting nextQuad wrap.
					nextQuad = Math.addExact(nextQuad, weights[i]);
				}
				nextFiber += copied;
				previousNeighbor = values[copied - 1];
			}
			return copied;
		}
	}
}
